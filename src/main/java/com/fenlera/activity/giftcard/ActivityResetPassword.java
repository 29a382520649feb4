/*
 * Lets the user reset either the gift card pay password (type 1) or the login password (type 2)
 * after SMS verification. obtainSmsCode requests a code and starts a per-second countdown on the
 * button, and resetGiftcardPayPassword checks the inputs locally before sending the reset request.
 * The countdown ticks and both network replies all arrive in onPostExecute through the one
 * HttpHandler. Ticks are told apart by the message what, and replies by the tag set with setTage
 * just before each call. A successful reset finishes the activity with result code 32.
 */
package com.fenlera.activity.giftcard;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fenlera.Fenlera;
import com.fenlera.R;
import com.fenlera.activity.BaseLoadingActivity;
import com.fenlera.dao.Dao;
import com.fenlera.http.Paraser;
import com.lib.api.http.HttpHandler;
import com.lib.api.http.OnHttpCallbackListener;
import com.tool.util.UIUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 重置、找回礼品卡密码
 */
public class ActivityResetPassword extends BaseLoadingActivity implements View.OnClickListener, OnHttpCallbackListener {
    /** 获取验证码后按钮不可用状态 */
    private final int DELAY_TIME_OBTAIN_SMSCODE = 60;
    /** 重置登录密码 */
    private final int RESET_LOGIN_PASSWORD = 2;
    /** 页面类型(1:重置礼品卡支付密码。2:找回登录密码) */
    private int type = 1;

    /**
     * Created at the end of onCreate and released in onDestroy; it carries both the HTTP replies
     * and the countdown messages.
     */
    private HttpHandler handler;

    // View
    private TextView smsCodeTip;
    private EditText smsCode;
    private EditText password; // 密码
    private EditText passwordConfirme; // 密码确认

    // 重置密码网络请求标识
    private static final int TAG_RESET_PASSWORD = 101;

    // 获取验证码网络请求标识
    private static final int TAG_SEND_SMS_CODE = 100;
    
    /**
     * Differs from the -2 failure code, so onPostExecute can tell countdown ticks apart from
     * network results.
     */
    private static final int WHAT_UPDATE_SEND_SMS_CODE = 10; // 更新获取验证码按钮Message标识

    /**
     * For type 2 this comes from the intent extra "data"; for any other type onCreate replaces it
     * with the stored user's phone.
     */
    private String mPhoneNo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);

        // intent参数
        Intent data = getIntent();
        // Any value other than 2 is handled as the gift card pay password case.
        type = data.getIntExtra("type", 1);
        mPhoneNo = data.getStringExtra("data");

        // title
        View layout = findViewById(R.id.title);
        TextView tv = (TextView) layout.findViewById(R.id.tv_title_center); // title
                                                                            // center
        layout.findViewById(R.id.bt_title_left).setOnClickListener(this);
        password = (EditText) findViewById(R.id.password);
        passwordConfirme = (EditText) findViewById(R.id.password_comfirme);

        // The title, hints and confirm-button text depend on type; the bound-phone line below is
        // shown in both modes.
        if (type == RESET_LOGIN_PASSWORD) { // 找回登录密码
            tv.setText(R.string.title_find_password);
            password.setHint(R.string.hint_input_new_password);
            passwordConfirme.setHint(R.string.hint_input_new_password_confirm);
        } else {
            mPhoneNo = Dao.getUser().getPhone();
            tv.setText(R.string.giftcard_forget_pay_password);
        }
        tv = (TextView) findViewById(R.id.bind_phone);
        tv.setText(getString(R.string.giftcard_bind_phone, mPhoneNo));
        smsCodeTip = (TextView) findViewById(R.id.obtain_sms_code);
        smsCodeTip.setOnClickListener(this);
        smsCodeTip.setEnabled(true);
        smsCode = (EditText) findViewById(R.id.sms_code);

        tv = (TextView) findViewById(R.id.reset_giftcard_password);
        if (type == RESET_LOGIN_PASSWORD) {
            tv.setText(R.string.comfirm);
        }
        tv.setOnClickListener(this);
        handler = new HttpHandler(this, this);
    }

    @Override
    protected void onDestroy() {
        handler.onDestory();
        super.onDestroy();
    }

    /**
     * 获取短信验证码
     */
    private void obtainSmsCode() {
        // The button stays disabled until the countdown ends or the SMS request reports failure,
        // which prevents repeated sends.
        smsCodeTip.setEnabled(false);
        // 更新按钮状态
        Message m = handler.obtainMessage(WHAT_UPDATE_SEND_SMS_CODE);
        // The first tick carries 60 and is posted one second later; updateSMSCodeTipView
        // decrements before showing, so the text goes 60, 59, and so on.
        m.arg1 = DELAY_TIME_OBTAIN_SMSCODE;
        smsCodeTip.setText(getString(R.string.xx_second_reobtain, DELAY_TIME_OBTAIN_SMSCODE));
        handler.sendMessageDelayed(m, 1000);
        String userId;
        // Login-password recovery has no logged-in user id, so the phone number is sent in the
        // user id position.
        if (type == RESET_LOGIN_PASSWORD) {
            userId = mPhoneNo;
        } else {
            userId = Dao.getUser().getId();
        }
        // The tag must be set before the request so that its reply carries TAG_SEND_SMS_CODE under
        // "tage" in onPostExecute.
        handler.setTage(TAG_SEND_SMS_CODE);
        Fenlera.getAPI().sendSMSCode(handler, 45000, userId, mPhoneNo, type);
    }

    /**
     * 重置礼品卡支付密码
     * 
     */
    private void resetGiftcardPayPassword() {
        String smscode = smsCode.getText().toString();
        // Checks run in this order: SMS code present, password present, length at least 8,
        // confirmation equal, then a letter and a digit. The first failing check shows its toast
        // and stops.
        if (!TextUtils.isEmpty(smscode)) { // 已输入验证码, 由服务器校验
            String pswd = password.getText().toString();
            if (TextUtils.isEmpty(pswd)) {
                UIUtils.displayToast(this, R.string.tip_need_input_pay_password);
                return;
            } else if (pswd.length() < 8) {
                UIUtils.displayToast(this, R.string.tip_comfirm_pay_password_uninvalide);
                return;
            }
            String pswdConfirm = passwordConfirme.getText().toString();
            if (!pswd.equals(pswdConfirm)) {
                UIUtils.displayToast(this, R.string.tip_comfirm_pay_password_uninvalide);
            } else if (isPasswrodValide(pswd)) { // 合法的密码
                Fenlera.showProgressbar(this, getString(R.string.tip_data_is_loading));
                // Set immediately before the call so the reply is routed to the TAG_RESET_PASSWORD
                // branch.
                handler.setTage(TAG_RESET_PASSWORD);
                if (type == RESET_LOGIN_PASSWORD) {
                    Fenlera.getAPI().resetLoginPassword(handler, 45000, mPhoneNo, smscode, pswd);
                } else {
                    Fenlera.getAPI().resetGiftcardPayPassword(handler, 45000, Dao.getUser().getId(),
                            Dao.getUser().getSessionId(), mPhoneNo, pswd, smscode);
                }
            } else {
                UIUtils.displayToast(this, R.string.tip_pay_password_univalide);
            }
        } else {
            UIUtils.displayToast(this, R.string.hint_input_sms_code);
        }
    }

    /**
     * 更新获取验证码按钮的状态
     * 
     * @param time
     */
    private void updateSMSCodeTipView(int time) {
        // Trace: arg1 1 becomes 0, shows "0" and schedules arg1 0; that tick becomes -1 and
        // restores the button. So about 61 seconds pass from the click until the button is enabled
        // again.
        if (--time >= 0) {
            Message m = handler.obtainMessage(WHAT_UPDATE_SEND_SMS_CODE);
            m.arg1 = time;
            handler.sendMessageDelayed(m, 1000);
            smsCodeTip.setText(getString(R.string.xx_second_reobtain, time));
        } else {
            smsCodeTip.setText(R.string.obtain_sms_code);
            // 取消更新按钮Message
            handler.removeMessages(WHAT_UPDATE_SEND_SMS_CODE);
            smsCodeTip.setEnabled(true);
        }
    }

    /**
     * 密码须同时包含字母和数字
     * 
     * @param password
     * @return
     */
    public static boolean isPasswrodValide(String password) {
        // The two lookaheads require at least one ASCII letter and one digit anywhere in the
        // string, in any order. Because "." excludes line terminators, input containing a newline
        // never matches. The pattern is compiled again on each call.
        Pattern p = Pattern.compile("^(?=.*[a-zA-Z])(?=.*[0-9]).*$");
        Matcher m = p.matcher(password);
        return m.matches();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.obtain_sms_code:
                obtainSmsCode();
                break;
            case R.id.reset_giftcard_password:
                resetGiftcardPayPassword();
                break;
            case R.id.bt_title_left:
                this.finish();
            default:
                break;
        }
    }

    @Override
    public void doInBackground(Message msg) {
    }

    @Override
    public void onPostExecute(Message msg) {
        // A -2 message cancels the progress bar and closes the screen, whichever request was
        // pending.
        if (msg.what == -2) { // 加载数据失败
            Fenlera.cancelProgressbar();
            finish();
            return;
        } else if (msg.what == WHAT_UPDATE_SEND_SMS_CODE) {
            updateSMSCodeTipView(msg.arg1);
            return;
        }
        Bundle data = msg.getData();
        if (data != null && data.containsKey("data")) {
            // Reads the tag set with setTage before the request, so a reply can be matched to the
            // call that caused it.
            int tag = data.getInt("tage");
            String json = data.getString("data");
            // Cancelled for every tagged reply, including SMS replies, which never showed a
            // progress bar here.
            Fenlera.cancelProgressbar();
            switch (tag) {
                case TAG_SEND_SMS_CODE:
                    if (Paraser.isSucceed(json)) {
                        UIUtils.displayToast(this, R.string.tip_send_sms_code_succeed);
                    } else {
                        // On failure the countdown stops and the button resets, so the user can
                        // request a code again at once.
                        handler.removeMessages(WHAT_UPDATE_SEND_SMS_CODE);
                        smsCodeTip.setText(R.string.obtain_sms_code);
                        smsCodeTip.setEnabled(true);
                        String error = Paraser.getMessage(json);
                        // Falls back to a local message when the server reply carries no message
                        // text.
                        if (TextUtils.isEmpty(error)) {
                            error = getString(R.string.tip_send_sms_code_failed);
                        }
                        UIUtils.displayToast(this, error);
                    }
                    break;
                case TAG_RESET_PASSWORD:
                    if (Paraser.isSucceed(json)) {
                        // Result code 32 tells the calling activity that the password was reset.
                        setResult(32);
                        finish();
                    } else {
                        UIUtils.displayToast(this, Paraser.getMessage(json));
                    }
                    break;
            }
        }
    }
}
