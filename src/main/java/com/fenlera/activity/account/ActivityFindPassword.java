/*
 * Starts password recovery. The user enters a phone number or e-mail plus an image verify code
 * that is fetched from the server. The Next button is enabled only while both fields hold text.
 * Pressing it checks the account's format, verifies the code on the server, and then moves to the
 * e-mail reset screen or the phone verification screen. One HttpHandler carries both requests, and
 * the tag set with setTage before each call tells onPostExecute which reply arrived.
 * mIsQueryverifyCode keeps a second code request from starting while one is pending, and
 * mIsVerifyCodeRetried allows one automatic retry per run of failures.
 */
package com.fenlera.activity.account;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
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
import com.umeng.analytics.MobclickAgent;

public class ActivityFindPassword extends BaseLoadingActivity implements View.OnClickListener, OnHttpCallbackListener {
	private final String TAG_ACCOUNT = "account";
	private final String TAG_VERIFY = "verify";
	private final int ACTION_QUERY_VERIFY_CODE = 10;
	private final int ACTION_VERIFY_CODE = 11;
	private ImageView mVerifyImage;
	private EditText mAccount;
	private EditText mVerifyCode;
	private HttpHandler mHandler;
	private View mAccountClear;
	private View mVerifyCodeClear;
	private View mNextButton;
	private boolean mIsAccountInput;
	private boolean mIsVerifyInput;
	private boolean mIsQueryverifyCode;
	private boolean mIsVerifyCodeRetried;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The account may be prefilled from the "data" extra. When it is, focus moves straight to
		// the verify-code field.
		String phone = getIntent().getStringExtra("data");
		setContentView(R.layout.activity_find_password);
		View layout = findViewById(R.id.title);
		((TextView) layout.findViewById(R.id.tv_title_center)).setText(R.string.title_find_password);
		layout.findViewById(R.id.bt_title_left).setOnClickListener(this);
		layout = findViewById(R.id.layout_verify);
		initAccount(layout.findViewById(R.id.layout_account));
		initVerifyCode(layout.findViewById(R.id.layout_verify_code));

		mIsVerifyInput = false;
		mIsAccountInput = !TextUtils.isEmpty(phone);
		if (mIsAccountInput) {
			// setText fires the account watcher, but mNextButton is still null here, so the
			// button's state is first worked out by checkEnableNextButton further down.
			mAccount.setText(phone);
			mVerifyCode.requestFocus();
		} else {
			mAccount.requestFocus();
		}
		mVerifyImage = (ImageView) findViewById(R.id.query_verify_code);
		mVerifyImage.setOnClickListener(this);
		mNextButton = findViewById(R.id.next_step);
		mNextButton.setOnClickListener(this);
		// The handler must exist before queryVerifyCode runs at the end of onCreate, because that
		// method passes it to the API.
		mHandler = new HttpHandler(this, this);
		MobclickAgent.onEvent(this, "Key_Sign");
		mIsQueryverifyCode = false;
		checkEnableNextButton();
		queryVerifyCode();
	}

	@Override
	protected void onDestroy() {
		if (mHandler != null)
			mHandler.onDestory();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 52 is the request code used by findPasswordByPhone, and result 32 ends this screen too.
		// Any other result, including cancel or a return from network settings (request 20),
		// fetches a fresh verify code.
		if (52 == requestCode && 32 == resultCode) {
			finish();
		} else {
			queryVerifyCode();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void initAccount(View layout) {
		View tlayout = layout.findViewById(R.id.txt_left);
		tlayout.setVisibility(View.GONE);
		mAccount = (EditText) layout.findViewById(R.id.edit_center);
		mAccount.setHint(R.string.account_hint);
		mAccountClear = layout.findViewById(R.id.ic_right);
		mAccountClear.setOnClickListener(this);
		mAccountClear.setTag(TAG_ACCOUNT);
		mAccountClear.setVisibility(View.INVISIBLE);
		mAccount.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				mIsAccountInput = !TextUtils.isEmpty(s);
				mAccountClear.setVisibility(mIsAccountInput ? View.VISIBLE : View.INVISIBLE);
				checkEnableNextButton();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {}
		});
	}

	private void initVerifyCode(View layout) {
		View tlayout = layout.findViewById(R.id.txt_left);
		tlayout.setVisibility(View.GONE);
		mVerifyCode = (EditText) layout.findViewById(R.id.edit_center);
		mVerifyCode.setHint(R.string.hint_verify_code);
		mVerifyCodeClear = layout.findViewById(R.id.ic_right);
		mVerifyCodeClear.setOnClickListener(this);
		mVerifyCodeClear.setTag(TAG_VERIFY);
		mVerifyCodeClear.setVisibility(View.INVISIBLE);
		mVerifyCode.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				mIsVerifyInput = !TextUtils.isEmpty(s);
				mVerifyCodeClear.setVisibility(mIsVerifyInput ? View.VISIBLE : View.INVISIBLE);
				checkEnableNextButton();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {}
		});
	}

	private void checkVerifyCodeAndStepNext(String verifyCode) {
		if (!NetworkUtils.isNetworkAvailable(this)) {
			setNetwork();
		} else {
			// The tag is set before the call so the reply is routed to the ACTION_VERIFY_CODE
			// branch, and that branch also closes the progress dialog opened here.
			mHandler.setTage(ACTION_VERIFY_CODE);
			DialogUtils.getInstance().showProgressBar(this, getString(R.string.tip_data_is_loading));
			Fenlera.getAPI().checkVerifyCode(mHandler, 45000, verifyCode);
		}
	}

	private void queryVerifyCode() {
		if (!NetworkUtils.isNetworkAvailable(this)) {
			setNetwork();
		} else {
			// The code field is cleared on every call, even when a request is already pending. The
			// watcher then disables Next until a new code is typed.
			mVerifyCode.setText("");
			// The flag is reset in onPostExecute when the reply arrives, so repeated taps on the
			// image send only one request at a time.
			if(!mIsQueryverifyCode){
				mIsQueryverifyCode = true;
				mHandler.setTage(ACTION_QUERY_VERIFY_CODE);
				Fenlera.getAPI().queryVerifyCode(mHandler, 45000);
			}
		}
	}

	private void findPasswordByPhone() {
		String account = mAccount.getText().toString();
		// Phone recovery opens ActivityVerifyAccount with type 2 and request code 52 and keeps
		// this screen open. The e-mail path below finishes this screen.
		startActivityForResult(new Intent(this, ActivityVerifyAccount.class).putExtra("data", account).putExtra("type", 2), 52);
	}

	private void findPasswordByEmail() {
		String account = mAccount.getText().toString();
		startActivity(new Intent(this, ActivityFindPasswordEmail.class).putExtra("data", account));
		finish();
	}

	private void nextStep() {
		String account = mAccount.getText().toString();
		if (StringUtils.isEmail(account)) {
			findPasswordByEmail();
		} else if (StringUtils.isPhone(account)) {
			findPasswordByPhone();
		} else {
			UIUtils.displayToast(this, R.string.tip_input_right_phone_number);
		}
	}

	/**
	 * Both clear icons share the id ic_right, so the tag string set in initAccount or
	 * initVerifyCode tells them apart.
	 */
	private void onClearViewClicked(Object tage) {
		if (TAG_ACCOUNT.equals(tage.toString())) {
			String ac = mAccount.getText().toString();
			if (!TextUtils.isEmpty(ac)) {
				mAccount.setText("");
				mAccountClear.setVisibility(View.INVISIBLE);
			}
		} else if (TAG_VERIFY.equals(tage.toString())) {
			String ps = mVerifyCode.getText().toString();
			if (!TextUtils.isEmpty(ps)) {
				mVerifyCode.setText("");
				mVerifyCodeClear.setVisibility(View.INVISIBLE);
			}
		}
	}

	private void checkEnableNextButton() {
		if (mNextButton != null) {
			boolean enabled = mIsAccountInput && mIsVerifyInput;
			// setSelected follows enabled so the button's drawable can show the state.
			mNextButton.setEnabled(enabled);
			mNextButton.setSelected(enabled);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.next_step:
			// The checks run in this order: empty account, then account format, then empty code.
			// Each shows its own toast, and only input that passes all three reaches the server
			// check.
			String account = mAccount.getText().toString();
			if (TextUtils.isEmpty(account)) {
				UIUtils.displayToast(this, getString(R.string.tip_input_phone_number_frist));
			} else {
				
				if (StringUtils.isEmail(account) || StringUtils.isPhone(account)) {
					String verify = mVerifyCode.getText().toString();
					if(TextUtils.isEmpty(verify)){
						UIUtils.displayToast(this, getString(R.string.tip_input_sms_code_frist));
					}else{
						Fenlera.keyborad(v, false);
						checkVerifyCodeAndStepNext(verify);
					}
				} else {
					UIUtils.displayToast(this, getString(R.string.tip_input_right_phone_or_email));
				}
			}
			break;
		case R.id.query_verify_code:
			queryVerifyCode();
			break;
		case R.id.ic_right:
			Object obj = v.getTag();
			// A clear icon without a tag is ignored.
			if (obj != null)
				onClearViewClicked(obj);
			break;
		case R.id.bt_title_left:
			finish();
			break;
		}
	}

	@Override
	public void doInBackground(Message msg) {
	}

	@Override
	public void onPostExecute(Message msg) {
		Bundle data = msg.getData();
		if (null != data) {
			// "tage" holds the value given to setTage before the request and selects the branch
			// below.
			int tage = data.getInt("tage");
			switch(tage) {
			case ACTION_QUERY_VERIFY_CODE:
				mIsQueryverifyCode = false;
				byte[] datas = data.getByteArray("data");
				// A null image payload counts as a failed fetch.
				if (datas == null) {
					UIUtils.displayToast(this, R.string.tip_query_verify_code_failed);
					// A failure shows a toast and requests again once. After that, tapping the
					// image requests a new code.
					if (!mIsVerifyCodeRetried) {
						mIsVerifyCodeRetried = true;
						queryVerifyCode();
					}
				} else {
					// A success resets the retry flag, so the next failure is again retried
					// automatically once.
					mIsVerifyCodeRetried = false;
					mVerifyImage.setImageBitmap(BitmapUtils.decodeBitmap(datas, 100, 80));
				}
				break;
			case ACTION_VERIFY_CODE:
				// The progress dialog is closed whether or not the check succeeded.
				DialogUtils.getInstance().cancelProgressBar();
				String json = data.getString("data");
				if (Paraser.isSucceed(json)) {
					nextStep();
				} else {
					String error = Paraser.getMessage(json);
					if(TextUtils.isEmpty(error))
						error = getString(R.string.tip_chech_verify_code_failed);
					UIUtils.displayToast(this, error);
					queryVerifyCode();
				}
				break;
			}
		}
	}
}
