/*
 * Lets the user set a new login password for the account passed in the "data" extra. The account
 * is shown in a heading above a password field that has a show-password toggle and a clear icon.
 * The field feeds a single resetUserPassword request. onPostExecute finishes with result 32 on
 * success or shows the server's message on failure. Without the extra, onCreate only logs and
 * inflates nothing.
 */
package com.fenlera.activity.account;

import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.fenlera.Fenlera;
import com.fenlera.R;
import com.fenlera.activity.BaseLoadingActivity;
import com.fenlera.activity.giftcard.ActivityResetPassword;
import com.fenlera.global.DialogUtils;
import com.fenlera.http.Paraser;
import com.lib.api.http.HttpHandler;
import com.lib.api.http.OnHttpCallbackListener;
import com.tool.util.UIUtils;

public class ActivityResetLoginPassword extends BaseLoadingActivity implements View.OnClickListener, OnHttpCallbackListener, CompoundButton.OnCheckedChangeListener {

	private String mAccount;
	private EditText mPassword;
	private View mPasswordClear, mNextButton;
	private HttpHandler mHandler;
	/**
	 * True while the password field has text, and it controls the next button.
	 */
	private boolean mIsPasswordInput;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mAccount = getIntent().getStringExtra("data");
		if (TextUtils.isEmpty(mAccount)) {
			Log.d("demoapp", "account must be not empty or null!");
		} else {
			setContentView(R.layout.activity_reset_login_password);
			View title = findViewById(R.id.title);
			((TextView) title.findViewById(R.id.tv_title_center)).setText(R.string.set_password);
			title.findViewById(R.id.bt_title_left).setOnClickListener(this);

			View v = findViewById(R.id.layout_account);
			TextView account = (TextView) v.findViewById(R.id.account);
			// The account is inserted into input_account_password as the string's format argument.
			account.setText(getString(R.string.input_account_password, mAccount));
			initPassword(v.findViewById(R.id.layout_password));
			
			CheckBox showCb = (CheckBox) findViewById(R.id.show_password);
			// The activity itself handles the toggle, in onCheckedChanged.
			showCb.setOnCheckedChangeListener(this);

			mNextButton = findViewById(R.id.next_step);
			mNextButton.setOnClickListener(this);
			mHandler = new HttpHandler(this, this);
			mIsPasswordInput = false;
			checkEnablenextButton();
		}
	}

	@Override
	protected void onDestroy() {
		if (mHandler != null) {
			mHandler.onDestory();
		}
		super.onDestroy();
	}
	
	/**
	 * Sets up the password row with a 20-character cap and a clear icon that stays hidden until
	 * there is text.
	 */
	private void initPassword(View v) {
		TextView tv = (TextView) v.findViewById(R.id.txt_left);
		tv.setText(R.string.set_password);
		
		mPassword = (EditText) v.findViewById(R.id.edit_center);
		InputFilter[] filters = { new InputFilter.LengthFilter(20) };
		mPassword.setFilters(filters);
		mPassword.setHint(R.string.hint_reset_password);
		
		mPasswordClear = v.findViewById(R.id.ic_right);
		mPasswordClear.setOnClickListener(this);
		mPasswordClear.setVisibility(View.INVISIBLE);
		mPassword.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Recomputes the flag on every change, including the setText("") done by the clear
				// icon.
				String password = s.toString();
				mIsPasswordInput = !TextUtils.isEmpty(password);
				mPasswordClear.setVisibility(mIsPasswordInput ? View.VISIBLE : View.INVISIBLE);
				checkEnablenextButton();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}
	
	/**
	 * Enabled and selected follow the same flag. mNextButton is null until onCreate assigns it.
	 */
	private void checkEnablenextButton() {
		if (mNextButton != null) {
			mNextButton.setEnabled(mIsPasswordInput);
			mNextButton.setSelected(mIsPasswordInput);
		}
	}

	/**
	 * Uses the same checks and messages as registration: non-empty, at least 6 characters, then
	 * ActivityResetPassword.isPasswrodValide. For example, "abc" fails the length check before the
	 * rule check runs. Only a passing password is sent, with a progress dialog showing until
	 * onPostExecute.
	 */
	private void checkAndResetPassword() {
		String password = mPassword.getText().toString();
		if (TextUtils.isEmpty(password)) {
			UIUtils.displayToast(this, R.string.tip_input_password_frist);
		} else if (password.length() < 6) {
			UIUtils.displayToast(this, R.string.error_login_password_is_invalide);
		} else if (!ActivityResetPassword.isPasswrodValide(password)) {
			UIUtils.displayToast(this, R.string.error_login_password_is_not_valide);
		} else {
			DialogUtils.getInstance().showProgressBar(this, R.string.tip_data_is_loading);
			Fenlera.getAPI().resetUserPassword(mHandler, 45000, mAccount, password);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_title_left:
			finish();
			break;
		case R.id.ic_right:
			String account = mPassword.getText().toString();
			if (!TextUtils.isEmpty(account)) {
				mPassword.setText("");
				mPasswordClear.setVisibility(View.INVISIBLE);
			}
			break;
		case R.id.next_step:
			Fenlera.keyborad(v, false);
			checkAndResetPassword();
			break;
		default:
			break;
		}
	}

	/**
	 * Checked shows the password as plain text, and unchecked restores the masked password type.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (!isChecked) {
			mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		} else {
			mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		}
	}
	
	@Override
	public void doInBackground(Message msg) {
	}

	/**
	 * Any non-null bundle is treated as the reset reply, since this screen makes no other request.
	 * Paraser.isSucceed decides the branch.
	 */
	@Override
	public void onPostExecute(Message msg) {
		Bundle bundle = msg.getData();
		if (bundle != null) {
			DialogUtils.getInstance().cancelProgressBar();
			String data = bundle.getString("data");
			if(Paraser.isSucceed(data)){
				UIUtils.displayToast(this, R.string.tip_reset_login_password_succeed);
				this.setResult(32);
				finish();
			} else {
				// Prefers the server's message and falls back to a default failure text. The
				// screen stays open so another password can be tried.
				String text = Paraser.getMessage(data);
				if (TextUtils.isEmpty(text)) {
					text = getString(R.string.tip_reset_login_password_failed);
				}
				UIUtils.displayToast(this, text);
			}

		}
	}
}
