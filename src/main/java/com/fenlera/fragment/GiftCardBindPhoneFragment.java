/*
 * Lets the user bind a phone number in the gift card flow: it checks the number, requests an SMS
 * code, runs a one-second countdown on the resend label, then sends the number and code together.
 * Requests and the countdown share one HttpHandler, and all of its messages arrive in
 * onPostExecute. Each request reply is told apart by the tag set with setTage just before that
 * call. After a successful bind the fragment sets activity result 32 and asks the host activity,
 * through OnGiftCardViewChange, to switch to view 1. onCreateView must run before any click or
 * reply, because it builds both the views and the handler.
 */
package com.fenlera.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlera.Fenlera;
import com.fenlera.R;
import com.fenlera.dao.Dao;
import com.fenlera.http.Paraser;
import com.fenlera.view.OnGiftCardViewChange;
import com.lib.api.http.HttpHandler;
import com.lib.api.http.OnHttpCallbackListener;
import com.tool.util.UIUtils;

/**
 * 绑定手机 view
 * listener 的作用 切换view
 */
public class GiftCardBindPhoneFragment extends BaseFragment implements View.OnClickListener, OnHttpCallbackListener {

	private LinearLayout layout;
	private View mTitle;
	private TextView mTitleCenter;

	private OnGiftCardViewChange listener;

	private EditText et_phone_number;
	private EditText sms_code;
	private String phonoNo;
	private String smsCode;
	private TextView tv_get_sms_code;
	/**
	 * Countdown length in seconds; the resend label starts at this value and drops by one each
	 * second.
	 */
	public final int DELAY_TIME_OBTAIN_SMSCODE = 60;

	public static final int WHAT_UPDATE_SEND_SMS_CODE = 10;

	/**
	 * Set when a bind request is sent and cleared when its reply arrives, so repeated taps do not
	 * send parallel bind requests.
	 */
	private boolean isBindingPhone = false;

	public static final int HANDLER_GET_SMS_CODE = 1001;
	public static final int HANLDER_BIND_PHONE = 1002;

	private HttpHandler handler;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement OnGiftCardViewChange, or this cast throws
		// ClassCastException.
		listener = (OnGiftCardViewChange) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		layout = (LinearLayout) inflater.inflate(
				R.layout.layout_giftcard_bindphone, container, false);
		intiBindPhoneView();
		handler = new HttpHandler(getActivity(), this);
		return layout;
	}

	public void intiBindPhoneView() {
		mTitle = layout.findViewById(R.id.layout_title);
		mTitleCenter = (TextView) mTitle.findViewById(R.id.txt_center);
		mTitleCenter.setText(getActivity().getString(R.string.gift_card_title));
		mTitleCenter.setGravity(Gravity.CENTER);
		mTitleCenter.setTextColor(getActivity().getResources().getColor(
				R.color.new_text_while));
		ImageView iv_left = (ImageView) layout.findViewById(R.id.icon_left);
		iv_left.setImageResource(R.drawable.bt_back);
		iv_left.setOnClickListener(this);

		et_phone_number = (EditText) layout.findViewById(R.id.et_phone_number);

		sms_code = (EditText) layout.findViewById(R.id.sms_code);

		tv_get_sms_code = (TextView) layout.findViewById(R.id.get_sms_code);
		tv_get_sms_code.setOnClickListener(this);

		layout.findViewById(R.id.tv_bindphone).setOnClickListener(this);
	}

	@Override
	public void doInBackground(Message msg) {
	}

	@Override
	public void onPostExecute(Message msg) {
		// what == -2 closes the host activity, and WHAT_UPDATE_SEND_SMS_CODE is a countdown tick;
		// every other message is treated as a request reply with JSON under "data" and the request
		// tag under "tage".
		if (msg.what == -2) {
			getActivity().finish();
		} else if (msg.what == WHAT_UPDATE_SEND_SMS_CODE) {
			updateSMSCodeTipView(msg.arg1);
		} else {
			Bundle data = msg.getData();
			if (data != null && data.containsKey("data")) {
				int tag = data.getInt("tage");
				String json = data.getString("data");
				switch (tag) {
				case HANDLER_GET_SMS_CODE:
					// A failed SMS request cancels the pending tick and restores the button at
					// once, so the user can retry without waiting out the countdown.
					if (!Paraser.isSucceed(json)) {
						handler.removeMessages(WHAT_UPDATE_SEND_SMS_CODE);
						tv_get_sms_code.setText(R.string.obtain_sms_code);
						tv_get_sms_code.setEnabled(true);
						UIUtils.displayToast(getActivity(),Paraser.getMessage(json));
					}
					break;
				case HANLDER_BIND_PHONE:
					isBindingPhone = false;
					if (Paraser.isSucceed(json)) {
						getActivity().setResult(32);
						listener.onGiftCardViewChange(1);
					} else {
						UIUtils.displayToast(getActivity(),Paraser.getMessage(json));
					}
					break;

				default:
					break;
				}
			}
		}
	}
	
	
	/**
	 * Takes one second off the remaining time, then either schedules the next tick one second
	 * later or resets the button. Example: getSmsCode sends 60, so the first tick shows 59, the
	 * next 58, and so on. The tick carrying 0 gives -1, which restores the label and enables the
	 * button again.
	 */
	private void updateSMSCodeTipView(int time) {
		-- time;
		if(time >= 0){
			Message m = handler.obtainMessage(WHAT_UPDATE_SEND_SMS_CODE);
			m.arg1 = time;
			handler.sendMessageDelayed(m, 1000);
			tv_get_sms_code.setText(getString(R.string.xx_second_reobtain,time));
		}else{
			tv_get_sms_code.setText(R.string.obtain_sms_code);
			handler.removeMessages(WHAT_UPDATE_SEND_SMS_CODE);
			tv_get_sms_code.setEnabled(true);
		}
	}

	/**
	 * 获取短信验证码
	 */

	public void getSmsCode() {
		phonoNo = et_phone_number.getText().toString();
		if (TextUtils.isEmpty(phonoNo)) {
			UIUtils.displayToast(getActivity(),R.string.tip_input_phone_number_frist);
		} else {
			if (!UIUtils.isPhoneNumber(phonoNo)) {
				UIUtils.displayToast(getActivity(),R.string.tip_input_right_phone_number);
			} else {
				tv_get_sms_code.setEnabled(false);
				
				// The first tick is posted before the request is sent, so the countdown runs while
				// the server call is still pending.
				Message m = handler.obtainMessage(WHAT_UPDATE_SEND_SMS_CODE);
				m.arg1 = DELAY_TIME_OBTAIN_SMSCODE;
				tv_get_sms_code.setText(getString(R.string.xx_second_reobtain, DELAY_TIME_OBTAIN_SMSCODE));
				handler.sendMessageDelayed(m, 1000);
				
				// The tag must be set before the call so that its reply reaches the
				// HANDLER_GET_SMS_CODE branch.
				handler.setTage(HANDLER_GET_SMS_CODE);
				Fenlera.getAPI().sendSMSCode(handler, 45*1000, Dao.getUser().getId(), phonoNo, 1);
			}
		}

	}

	/**
	 * 绑定手机
	 */
	private void tryBindPhone() {
		phonoNo = et_phone_number.getText().toString();
		if (TextUtils.isEmpty(phonoNo)) {
			UIUtils.displayToast(getActivity(),R.string.tip_input_phone_number_frist);
		} else {
			if (!UIUtils.isPhoneNumber(phonoNo)) {
				UIUtils.displayToast(getActivity(),R.string.tip_input_right_phone_number);
			} else {
				smsCode = sms_code.getText().toString();
				if (TextUtils.isEmpty(smsCode)) {
					sms_code.setText("");
					UIUtils.displayToast(handler.getContext(),R.string.tip_input_sms_code_frist);
				} else {
					// 验证码由服务器校验
					if (!isBindingPhone) {
						isBindingPhone = true;
						handler.setTage(HANLDER_BIND_PHONE);
						Fenlera.getAPI().bindPhone(handler, 45 * 1000,
								Dao.getUser().getId(),
								Dao.getUser().getSessionId(), phonoNo,
								smsCode, 1);
					} else {
						// A tap while a bind request is pending only shows a tip and clears the
						// flag, so the tap after that sends a new request.
						UIUtils.displayToast(handler.getContext(),R.string.tip_get_sms_code_again);
						isBindingPhone = false;
					}
				}
			}
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.icon_left:
			getActivity().finish();
			break;
		case R.id.get_sms_code:
			getSmsCode();
			break;
		case R.id.tv_bindphone:
			tryBindPhone();
			break;
		default:
			break;
		}
	}

	@Override
	public void onDestroy() {
		if (handler != null) {
			handler.onDestory();
			// Pending countdown ticks are removed so that none reaches a view after the fragment
			// is gone.
			handler.removeMessages(WHAT_UPDATE_SEND_SMS_CODE);
		}
		super.onDestroy();
	}

}
