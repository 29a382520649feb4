/*
 * Verifies an account by SMS code: the intent supplies the account string and a flow type, a code
 * is requested as soon as the screen opens, and the resend button runs a 60-second countdown. The
 * countdown and the HTTP replies share one HttpHandler and both arrive in onPostExecute: countdown
 * ticks are told apart by msg.what, and replies by the "tage" int that setTage stamped before each
 * request. Once the server accepts the code, nextStep opens the follow-up screen with request code
 * 52, and a result of 32 from it finishes this screen as well.
 */
package com.fenlera.activity.account;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fenlera.Fenlera;
import com.fenlera.R;
import com.fenlera.activity.BaseLoadingActivity;
import com.fenlera.global.DialogUtils;
import com.fenlera.http.Paraser;
import com.lib.api.http.HttpHandler;
import com.lib.api.http.OnHttpCallbackListener;
import com.lib.api.http.Parser;
import com.tool.util.UIUtils;
import com.tool.util.NetworkUtils;

public class ActivityVerifyAccount extends BaseLoadingActivity implements View.OnClickListener, OnHttpCallbackListener {
	/**
	 * Request tags: set on mHandler just before a call and read back as "tage" in onPostExecute to
	 * route the reply.
	 */
	private static final int	TAG_SEND_SMS_CODE	= 100;

	private static final int	TAG_VALID_SMS_CODE	= 101;
	/**
	 * msg.what for countdown ticks; arg1 holds the seconds to show.
	 */
	private static final int WHAT_UPDATE_SEND_SMS_CODE=10;
	private EditText mVerifyCode;

	private View mVerifyCodeClear;

	private View mNextButton;

	private HttpHandler mHandler;

	/**
	 * True while the code field is non-empty; it alone decides whether the next button is enabled.
	 */
	private boolean mIsVerifyInput;

	/**
	 * True only after the server accepted the current code; checkAndStepNext skips the server
	 * check while it is set.
	 */
	private boolean mSmsValide;

	/** 短信验证码倒计时开始显示的值 */
	private final int DELAY_TIME_OBTAIN_SMSCODE = 60;

	/** 注册页面设置用户密码 */
	private final int TYPE_REGISTER = 0x01;

	/** 密码找回，找回登录密码 */
	private final int TYPE_FIND_LOGIN_PASSOWRD = 0x02;

	/** 密码找回，找回支付密码 */
	private final int TYPE_FIND_PAY_PASSWORD = 0x03;

	private TextView mSmsCodeView;

	private String mAccount;
	/**
	 * 0 means the extra was missing; TYPE_FIND_PAY_PASSWORD has no case in nextStep and lands in
	 * its default.
	 */
	private int type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAccount = getIntent().getStringExtra("data");
		type = getIntent().getIntExtra("type", 0);
		// Without both extras the activity finishes before any view or mHandler is created.
		if (TextUtils.isEmpty(mAccount) || type == 0) {
			Log.d("app_log", "account or phone number must be not null or empty,and type must valide");
			finish();
		} else {
			setContentView(R.layout.activity_verify_account);
			View layout = findViewById(R.id.title);
			((TextView) layout.findViewById(R.id.tv_title_center)).setText(R.string.verify_account);
			layout.findViewById(R.id.bt_title_left).setOnClickListener(this);
			TextView account = (TextView) findViewById(R.id.account);
			account.setText(getString(R.string.input_sms_verify_code, mAccount));
			layout = findViewById(R.id.layout_smscode);
			initVerifyCode(layout.findViewById(R.id.layout_smscode));
			mSmsCodeView = (TextView) layout.findViewById(R.id.bt_sms_code);
			mSmsCodeView.setText(R.string.try_send_sms_code);
			mSmsCodeView.setOnClickListener(this);
			mSmsCodeView.setEnabled(true);
			mNextButton = findViewById(R.id.next_step);
			mNextButton.setOnClickListener(this);
			mHandler = new HttpHandler(this, this);
			mSmsValide = false;
			mIsVerifyInput = false;
			checkEnableNextButton();
			// A code is requested immediately, which also starts the countdown.
			querySmsCode();
		}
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
		// 52: request code of the next step, 32: next step finished successfully
		if (requestCode==52&&resultCode==32) {
			setResult(resultCode);
			finish();
		} else {
			// Any other outcome from the next screen empties the field, so the code must be typed
			// and verified again.
			mVerifyCode.setText("");
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void initVerifyCode(View layout) {
		layout.findViewById(R.id.txt_left).setVisibility(View.GONE);
		mVerifyCode = (EditText) layout.findViewById(R.id.edit_center);
		mVerifyCode.setHint(R.string.input_sms_verify);
		mVerifyCodeClear = layout.findViewById(R.id.ic_right);
		mVerifyCodeClear.setOnClickListener(this);
		mVerifyCodeClear.setVisibility(View.INVISIBLE);
		mVerifyCode.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Runs on every edit, including setText("") calls, keeping the clear icon and next
				// button in step with the text.
				mIsVerifyInput = !TextUtils.isEmpty(s);
				mVerifyCodeClear.setVisibility(!mIsVerifyInput ? View.INVISIBLE : View.VISIBLE);
				checkEnableNextButton();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	private void checkEnableNextButton() {
		mNextButton.setEnabled(mIsVerifyInput);
		mNextButton.setSelected(mIsVerifyInput);
	}

	private void onClearViewClicked() {
		String ps = mVerifyCode.getText().toString();
		if (!TextUtils.isEmpty(ps)) {
			mVerifyCode.setText("");
			mVerifyCodeClear.setVisibility(View.INVISIBLE);
		}
	}

	// 校验验证码是否正确
	private void checkSmsValide(String smsCode) {
		DialogUtils.getInstance().showProgressBar(this, R.string.tip_data_is_loading);
		mHandler.setTage(TAG_VALID_SMS_CODE);
		// The reply comes back tagged TAG_VALID_SMS_CODE and is handled in onPostExecute.
		Fenlera.getAPI().verifySMSCode(mHandler, 45000, mAccount, "", mAccount, smsCode, 2);
	}

	private void nextStep(String smsCode) {
		// Reset so that after returning from the next screen the code is checked with the server
		// again.
		mSmsValide=false;
		switch (type) {
		case TYPE_REGISTER:
			startActivityForResult(
					new Intent(this, ActivityRegisterComplete.class).putExtra("data", mAccount).putExtra("extra", smsCode),
					52);
			break;
		case TYPE_FIND_LOGIN_PASSOWRD:
			startActivityForResult(
					new Intent(this, ActivityResetLoginPassword.class).putExtra("data", mAccount).putExtra("extra", smsCode),
					52);
			break;
		// Also taken for TYPE_FIND_PAY_PASSWORD: the screen just closes.
		default:
			finish();
			break;
		}

	}

	/**
	 * Two passes: with mSmsValide false the code goes to the server; on success onPostExecute
	 * calls back here and nextStep runs.
	 */
	private void checkAndStepNext() {
		String smsCode = mVerifyCode.getText().toString();
		if (TextUtils.isEmpty(smsCode)) {
			UIUtils.displayToast(this, getString(R.string.tip_input_sms_code_frist));
		} else if (mSmsValide) {
			nextStep(smsCode);
		} else {
			checkSmsValide(smsCode);
		}
	}

	private void querySmsCode() {
		// Offline, no countdown starts and the resend button stays enabled.
		if (!NetworkUtils.isNetworkAvailable(this)) {
			setNetwork();
		} else {
			// The label shows 60 now; one second later a tick with arg1 60 shows 59, and so on
			// down to 0.
			mSmsCodeView.setEnabled(false);
			Message m = mHandler.obtainMessage(WHAT_UPDATE_SEND_SMS_CODE);
			m.arg1 = DELAY_TIME_OBTAIN_SMSCODE;
			mSmsCodeView.setText(getString(R.string.xx_second_reobtain, DELAY_TIME_OBTAIN_SMSCODE));
			mHandler.sendMessageDelayed(m, 1000);
			// Set after the countdown message was queued, so the reply to this request is routed
			// to TAG_SEND_SMS_CODE.
			mHandler.setTage(TAG_SEND_SMS_CODE);
			Fenlera.getAPI().sendSMSCode(mHandler, 45000, mAccount, mAccount, 1);
		}
	}

	public void updateSMSCodeTipView(int time) {
		// Shows time minus one and queues the next tick; with time 0, left is -1, so the label
		// resets and the button is enabled again.
		int left = time - 1;
		if (left >= 0) {
			Message m = mHandler.obtainMessage(WHAT_UPDATE_SEND_SMS_CODE);
			m.arg1 = left;
			mHandler.sendMessageDelayed(m, 1000);
			mSmsCodeView.setText(getString(R.string.xx_second_reobtain, left));
		} else {
			mSmsCodeView.setText(R.string.try_send_sms_code);
			mHandler.removeMessages(WHAT_UPDATE_SEND_SMS_CODE);
			mSmsCodeView.setEnabled(true);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.next_step:
			Fenlera.keyborad(v, false);
			checkAndStepNext();
			break;
		case R.id.ic_right:
			onClearViewClicked();
			break;
		case R.id.bt_sms_code:
			querySmsCode();
			break;
		case R.id.bt_title_left:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void doInBackground(Message msg) {
	}

	@Override
	public void onPostExecute(Message msg) {
		// Countdown ticks carry no "tage"; getData gives an empty Bundle for them, so tage reads 0
		// and hits the default case.
		if(msg.what==WHAT_UPDATE_SEND_SMS_CODE){
			updateSMSCodeTipView(msg.arg1);
		}
		Bundle data = msg.getData();
		if (data != null) {
			int tage = data.getInt("tage");
			String json = data.getString("data");
			switch (tage) {
			case TAG_SEND_SMS_CODE: {
				if (Parser.isSucceed(json)) {
					UIUtils.displayToast(this, R.string.tip_send_sms_code_succeed);
				} else {
					// A failed send stops the countdown at once, so a retry is possible without
					// waiting.
					mHandler.removeMessages(WHAT_UPDATE_SEND_SMS_CODE);
					mSmsCodeView.setText(R.string.try_send_sms_code);
					mSmsCodeView.setEnabled(true);
					String error = Paraser.getMessage(json);
					if (TextUtils.isEmpty(error)) {
						error = getString(R.string.tip_send_sms_code_failed);
					}
					UIUtils.displayToast(this, error);
				}
			}
				break;
			case TAG_VALID_SMS_CODE: {
				DialogUtils.getInstance().cancelProgressBar();
				// On success checkAndStepNext rereads the field and, with the flag now set, goes
				// straight to nextStep.
				mSmsValide = Paraser.isSucceed(json);
				if (mSmsValide) {
					checkAndStepNext();
				} else {
					// Clearing the field also disables the next button through the text watcher.
					mVerifyCode.setText("");
					String error = Paraser.getMessage(json);
					if (TextUtils.isEmpty(error)) {
						error = getString(R.string.tip_send_sms_code_failed);
					}
					UIUtils.displayToast(this, error);
				}
			}
				break;
			default:
				break;
			}
		}
	}
}
