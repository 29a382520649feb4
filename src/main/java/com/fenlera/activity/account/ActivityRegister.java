/*
 * Runs the first registration step, where the user enters a phone number and the code shown in an
 * image fetched from the server, and the code is checked before moving on. onCreate builds the
 * views and requests an image right away. Both requests go through one HttpHandler, and the tag
 * set just before each call tells onPostExecute which reply it is handling. A passed check opens
 * ActivityVerifyAccount for a result, after which onActivityResult either finishes with a success
 * result or fetches a fresh image. Two text watchers keep one flag per field, and the register
 * button is enabled only when both are set.
 */
package com.fenlera.activity.account;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlera.Fenlera;
import com.fenlera.R;
import com.fenlera.activity.BaseLoadingActivity;
import com.fenlera.global.DialogUtils;
import com.fenlera.http.Paraser;
import com.lib.api.http.HttpHandler;
import com.lib.api.http.OnHttpCallbackListener;
import com.tool.util.BitmapUtils;
import com.tool.util.NetworkUtils;
import com.tool.util.StringUtils;
import com.tool.util.UIUtils;

public class ActivityRegister extends BaseLoadingActivity implements View.OnClickListener, OnHttpCallbackListener {

	/**
	 * Tags set on mHandler before each request. onPostExecute reads them back from the reply
	 * bundle's "tage" entry to choose the branch.
	 */
	private static final int TAG_QUERY_VERIFY_CODE = 100;
	private static final int TAG_CHECK_VERIFY_CODE = 101;
	private AutoCompleteTextView mAccount, mVerifyCode;
	private View mAccountClear, mVerifyCodeClear, mNextButton;
	private ImageView mVerifyImage;
	private HttpHandler mHandler;
	/**
	 * True while an image request is pending, so taps and retries don't start a second one. It is
	 * cleared as soon as the reply arrives.
	 */
	private boolean mIsQueryverifyCode;
	/**
	 * Set by the one automatic retry after a failed image request and cleared by the next success.
	 * This limits a run of failures to a single automatic retry.
	 */
	private boolean mIsVerifyCodeRetried;
	/**
	 * Non-empty flags for the phone field and the code field. checkEnablenextButton enables the
	 * button only when both are true.
	 */
	private boolean mIsAccountInput;
	private boolean mIsPasswordInput;
	/**
	 * Tags for the two clear icons, which share the id ic_right, so onClearViewClicked can tell
	 * which field to empty.
	 */
	private final String CLEAR_ACCOUNT = "account";
	private final String CLEAR_VERIFY = "verify";

	/**
	 * Inflates the layout and points every clickable view at this activity. mHandler is created
	 * last, so anything that sends a request must run after this method.
	 */
	private void initView() {
		setContentView(R.layout.activity_register);

		View title = findViewById(R.id.title);
		((TextView) title.findViewById(R.id.tv_title_center)).setText(R.string.register);
		title.findViewById(R.id.bt_title_left).setOnClickListener(this);

		View v = findViewById(R.id.layout_verify);
		initVerifyCode(v.findViewById(R.id.layout_verify_code));
		initAccount(v.findViewById(R.id.layout_account));

		mVerifyImage = (ImageView) findViewById(R.id.query_verify_code);
		mVerifyImage.setOnClickListener(this);

		TextView tv = (TextView) findViewById(R.id.login);
		tv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		tv.getPaint().setAntiAlias(true);
		tv.setOnClickListener(this);

		mNextButton = findViewById(R.id.register);
		mNextButton.setOnClickListener(this);

		mHandler = new HttpHandler(this, this);
	}

	/**
	 * Sets up the phone row: a numeric keyboard, a filter capping input at 11 characters, the
	 * watcher, and a clear icon that stays hidden until there is text.
	 */
	private void initAccount(View v) {
		TextView tv = (TextView) v.findViewById(R.id.txt_left);
		tv.setText(R.string.phone);

		mAccount = (AutoCompleteTextView) v.findViewById(R.id.edit_center);
		mAccount.setInputType(InputType.TYPE_CLASS_NUMBER);
		InputFilter[] filters = { new InputFilter.LengthFilter(11) };
		mAccount.setFilters(filters);
		mAccount.setHint(R.string.phone);
		mAccount.addTextChangedListener(mAccountTextWatcher);

		mAccountClear = v.findViewById(R.id.ic_right);
		mAccountClear.setOnClickListener(this);
		mAccountClear.setTag(CLEAR_ACCOUNT);
		// Focus starts in the phone field.
		mAccount.requestFocus();
		mAccountClear.setVisibility(View.INVISIBLE);
	}

	private void initVerifyCode(View v) {
		TextView tv = (TextView) v.findViewById(R.id.txt_left);
		tv.setText(R.string.verify_code);

		mVerifyCode = (AutoCompleteTextView) v.findViewById(R.id.edit_center);
		mVerifyCode.setHint(R.string.hint_verify_code);
		mVerifyCode.addTextChangedListener(mVerifyTextWatcher);

		mVerifyCodeClear = v.findViewById(R.id.ic_right);
		mVerifyCodeClear.setOnClickListener(this);
		mVerifyCodeClear.setTag(CLEAR_VERIFY);
		mVerifyCodeClear.setVisibility(View.INVISIBLE);
	}

	private TextWatcher mAccountTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Nothing here.
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// Nothing here.
		}

		// Runs after every edit, including the setText("") done by the clear icon, so the flag,
		// the icon and the button stay in step with the field.
		@Override
		public void afterTextChanged(Editable s) {
			String account = s.toString();
			mIsAccountInput = !TextUtils.isEmpty(account);
			mAccountClear.setVisibility(mIsAccountInput ? View.VISIBLE : View.INVISIBLE);
			checkEnablenextButton();
		}
	};

	private TextWatcher mVerifyTextWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Nothing here.
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// Nothing here.
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			String password = s.toString();
			mIsPasswordInput = !TextUtils.isEmpty(password);
			mVerifyCodeClear.setVisibility(mIsPasswordInput ? View.VISIBLE : View.INVISIBLE);
			checkEnablenextButton();
		}
	};

	/**
	 * Asks the server for a new code image unless one is already pending. With no network it calls
	 * setNetwork instead. The code field is emptied first, so a code typed for the previous image
	 * is not submitted with the new one.
	 */
	private void queryVerifyCode() {
		if (!NetworkUtils.isNetworkAvailable(this)) {
			setNetwork();
		} else {
			mVerifyCode.setText("");
			if (!mIsQueryverifyCode) {
				mIsQueryverifyCode = true;
				mHandler.setTage(TAG_QUERY_VERIFY_CODE);
				Fenlera.getAPI().queryVerifyCode(mHandler, 45000);
			}
		}
	}

	/**
	 * Sends the typed code with a progress dialog showing. The reply comes back tagged
	 * TAG_CHECK_VERIFY_CODE, and onPostExecute dismisses the dialog.
	 */
	private void chechVerifyCode(String verifCode) {
		if (!NetworkUtils.isNetworkAvailable(this)) {
			setNetwork();
		} else {
			DialogUtils.getInstance().showProgressBar(this, getString(R.string.tip_processing));
			mHandler.setTage(TAG_CHECK_VERIFY_CODE);
			Fenlera.getAPI().checkVerifyCode(mHandler, 45000, verifCode);
		}
	}

	/**
	 * Picks the field by the tapped icon's tag and empties it. A field that is already empty is
	 * left alone.
	 */
	private void onClearViewClicked(Object tage) {
		if (CLEAR_ACCOUNT.equals(tage.toString())) {
			String account = mAccount.getText().toString();
			if (!TextUtils.isEmpty(account)) {
				mAccount.setText("");
				mAccountClear.setVisibility(View.INVISIBLE);
			}
		} else if (CLEAR_VERIFY.equals(tage.toString())) {
			String verifyCode = mVerifyCode.getText().toString();
			if (!TextUtils.isEmpty(verifyCode)) {
				mVerifyCode.setText("");
				mVerifyCodeClear.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Enabled and selected are set together, so the button looks active exactly when it can be
	 * pressed. The null check covers calls made before initView assigns mNextButton.
	 */
	private void checkEnablenextButton() {
		if (mNextButton != null) {
			boolean isInputDone = mIsAccountInput && mIsPasswordInput;
			mNextButton.setEnabled(isInputDone);
			mNextButton.setSelected(isInputDone);
		}
	}

	/**
	 * Checks run in this order: network, then phone format via StringUtils.isPhone, then a
	 * non-empty code. The code is sent only when all three pass, and the phone number itself is
	 * not sent at this point.
	 */
	private void chechAndVerifyCode() {
		if (!NetworkUtils.isNetworkAvailable(this)) {
			setNetwork();
		} else {
			String account = mAccount.getText().toString();
			if (!StringUtils.isPhone(account)) {
				UIUtils.displayToast(this, R.string.error_login_account_is_invalide);
			} else {
				String verifyCode = mVerifyCode.getText().toString();
				if (TextUtils.isEmpty(verifyCode)) {
					UIUtils.displayToast(this, R.string.hint_input_smscode_frist);
				} else {
					chechVerifyCode(verifyCode);
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		// The flags are reset after initView, which leaves the button disabled for the empty
		// fields. An image is then requested so the user has a code to read.
		mIsQueryverifyCode = false;
		mIsAccountInput = false;
		mIsPasswordInput = false;
		checkEnablenextButton();
		queryVerifyCode();
        // Writes an "account" log entry each time the screen is created.
        Fenlera.getLogAPI().recordLog("account");
	}

	@Override
	protected void onDestroy() {
		if (mHandler != null) {
			mHandler.onDestory();
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 52 is the request code used in nextStep, and 32 is the result code the account screens
		// set on success; the caller then gets 16, the same "logged in" result login gives. Any
		// other return, including a cancel, fetches a fresh image.
		if (requestCode == 52 && resultCode == 32) {
			setResult(16);
			finish();
		} else {
		    queryVerifyCode();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_title_left:
			finish();
			break;
		// Both clear icons share this id, and the tag set in initAccount or initVerifyCode picks
		// the field.
		case R.id.ic_right:
			Object obj = v.getTag();
			if (obj != null) {
				onClearViewClicked(obj);
			}
			break;
		case R.id.register:
			Fenlera.keyborad(v, false);
			chechAndVerifyCode();
			break;
		case R.id.query_verify_code:
			Fenlera.keyborad(v, false);
			queryVerifyCode();
			break;
		case R.id.login:
			// Opens the login screen with an "extra" flag. This activity finishes immediately
			// afterwards.
			startActivityForResult(new Intent(this, ActivityLogin.class)
			                          .addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)
			                          .putExtra("extra", true),
            					   21);
			finish();
		default:
			break;
		}
	}

	@Override
	public void doInBackground(Message msg) {
	}

	/**
	 * Only bundles that contain a "data" key are handled, and their "tage" entry picks the branch.
	 */
	@Override
	public void onPostExecute(Message msg) {
		Bundle bundle = msg.getData();
		if (bundle != null && bundle.containsKey("data")) {
			int tak = bundle.getInt("tage");
			DialogUtils.getInstance().cancelProgressBar();
			switch (tak) {
			case TAG_QUERY_VERIFY_CODE:
				// Cleared first so the retry below, or a later tap, can start a new request.
				mIsQueryverifyCode = false;
				byte[] data = bundle.getByteArray("data");
				// A failure shows a toast and requests again once. After that, tapping the
				// image requests a new code.
				if (data == null) {
					UIUtils.displayToast(this, R.string.tip_query_verify_code_failed);
					if (!mIsVerifyCodeRetried) {
						mIsVerifyCodeRetried = true;
						queryVerifyCode();
					}
				} else {
					mIsVerifyCodeRetried = false;
					mVerifyImage.setImageBitmap(BitmapUtils.decodeBitmap(data, 100, 80));
				}
				break;
			case TAG_CHECK_VERIFY_CODE:
				DialogUtils.getInstance().cancelProgressBar();
				String data_str = bundle.getString("data");
				// When the code is rejected, the server's message is shown, or a default text if
				// it is empty. A new image is then fetched, which also empties the code field.
				if (Paraser.isSucceed(data_str)) {
					nextStep();
				} else {
					String text = Paraser.getMessage(data_str);
					if (TextUtils.isEmpty(text)) {
						text = getString(R.string.tip_chech_verify_code_failed);
					}
					UIUtils.displayToast(this, text);
					queryVerifyCode();
				}
				break;
			}
		}
	}

	/***
	 * 验证码校验通过后，跳转到验证账号页面；该页面返回后在onActivityResult中决定是否结束当前界面。
     */
    private void nextStep() {
        // Checks the phone number again before passing it as "data" to ActivityVerifyAccount. The
        // result comes back to onActivityResult under request code 52.
        String account = mAccount.getText().toString();
        if (StringUtils.isPhone(account)) { // 跳转到验证账号页面 ActivityVerifyAccount
            startActivityForResult(new Intent(this, ActivityVerifyAccount.class)
                                       .putExtra("data", account)
                                       .putExtra("type", 1),
                                   52);
        }
        else { // 手机号码格式不正确
            UIUtils.displayToast(this, R.string.tip_input_right_phone_number);
		}
	}
}
