/*
 * Sets the gift card payment password. The first field must be non-empty and made only of letters
 * and digits; the second must be non-empty and equal to the first. Each failed check shows its own
 * toast and stops there. Only when all checks pass is the password sent to the server, and a
 * successful reply asks the host activity, through OnGiftCardViewChange, to switch to view 3.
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

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 设置充值密码
 */
public class GiftCardPayPswFragment extends BaseFragment implements View.OnClickListener,OnHttpCallbackListener {

    private LinearLayout layout;
    private View mTitle;
    private TextView mTitleCenter;

    private OnGiftCardViewChange listener;

    private EditText et_gift_psw;
    private EditText et_gift_psw_again;

    private HttpHandler mHandler;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement OnGiftCardViewChange, or this cast throws
        // ClassCastException.
        listener=(OnGiftCardViewChange) activity;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        layout=(LinearLayout) inflater.inflate(R.layout.layout_giftcard_setpsd,container,false);
        intiView();
        mHandler=new HttpHandler(getActivity(),this);
        return layout;
    }

    private void intiView(){
        mTitle=layout.findViewById(R.id.layout_title);
        mTitleCenter=(TextView)mTitle.findViewById(R.id.txt_center);
        mTitleCenter.setText(getActivity().getString(R.string.gift_card_title));
        mTitleCenter.setGravity(Gravity.CENTER);
        mTitleCenter.setTextColor(getActivity().getResources().getColor(R.color.new_text_while));
        ImageView iv_left= (ImageView) layout.findViewById(R.id.icon_left);
        iv_left.setImageResource(R.drawable.bt_back);
        iv_left.setOnClickListener(this);

        et_gift_psw=(EditText)layout.findViewById(R.id.et_gift_psw);
        et_gift_psw_again=(EditText)layout.findViewById(R.id.et_gift_psw_again);

        layout.findViewById(R.id.tv_setpws).setOnClickListener(this);
    }


    /**
     * The checks run in a fixed order, so the user sees only the first problem: empty password,
     * then bad characters, then empty confirmation, then mismatch.
     */
    private void setPaymentPsw(){
        String payPassword=et_gift_psw.getText().toString();
        if (TextUtils.isEmpty(payPassword)){
            UIUtils.displayToast(getActivity(),R.string.tip_pay_password_is_empty);
        }else {
            // Length is not checked here; any non-empty run of letters and digits passes.
            if (!isPasswrodValide(payPassword)){
                UIUtils.displayToast(getActivity(),R.string.tip_pay_password_univalide);
            }else {
                String payPasswordAagin=et_gift_psw_again.getText().toString();
                if (TextUtils.isEmpty(payPasswordAagin)){
                    UIUtils.displayToast(getActivity(),R.string.tip_pay_password_again);
                }else {
                    if (!payPassword.equals(payPasswordAagin)){
                        UIUtils.displayToast(getActivity(),R.string.tip_comfirm_pay_password_uninvalide);
                    }else {
                        // The confirmation field is used only for the comparison; only the first
                        // field's value is sent.
                        Fenlera.getAPI().setGiftCardPassword(mHandler,45*1000,Dao.getUser().getId(),Dao.getUser().getSessionId(),payPassword);
                    }
                }
            }
        }
    }

    /**
     * Accepts one or more ASCII letters or digits and nothing else: "abc123" matches, while
     * "abc-123" and "" do not. The pattern is compiled again on every call.
     */
    private boolean isPasswrodValide(String password){
        Pattern p = Pattern.compile("^[a-zA-Z0-9]+$");
        Matcher m = p.matcher(password);
        return m.matches();
    }


    @Override
    public void doInBackground(Message msg) {

    }

    @Override
    public void onPostExecute(Message msg) {
        Bundle data = msg.getData();
        if (data != null && data.containsKey("data")) {
            String json = data.getString("data");
            // Only a successful reply switches the view; any other reply leaves the screen as it
            // is and shows no message.
            if (Paraser.isSucceed(json)){
                listener.onGiftCardViewChange(3);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.icon_left:
                getActivity().finish();
                break;
            case R.id.tv_setpws:
                setPaymentPsw();
                break;
            default:
                break;

        }
    }

    @Override
    public void onDestroy() {
        if(mHandler!=null){
            // Releases the handler when the fragment is destroyed.
            mHandler.onDestory();
        }
        super.onDestroy();
    }
}
