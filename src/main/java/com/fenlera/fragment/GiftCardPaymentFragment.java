/*
 * Takes a gift card number and password and sends a recharge request for the current user. Both
 * fields must be non-empty, and each is checked in turn with its own toast. A successful reply
 * shows a success toast and asks the host activity, through OnGiftCardViewChange, to switch to
 * view 2. A failed reply shows the server's message.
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
 * 礼品卡输入 信息
 */
public class GiftCardPaymentFragment extends BaseFragment implements View.OnClickListener,OnHttpCallbackListener{
    private LinearLayout layout;
    private View mTitle;
    private TextView mTitleCenter;

    private OnGiftCardViewChange listener;

    private EditText et_gift_number;
    private EditText et_gift_psw;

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
         layout=(LinearLayout) inflater.inflate(R.layout.layout_gift_card_input,container,false);
        intiView();
        mHandler=new HttpHandler(getActivity(),this);
        return layout;
    }


    public void intiView(){
        mTitle=layout.findViewById(R.id.layout_title);
        mTitleCenter=(TextView)mTitle.findViewById(R.id.txt_center);
        mTitleCenter.setText(getActivity().getString(R.string.gift_card_title));
        mTitleCenter.setGravity(Gravity.CENTER);
        mTitleCenter.setTextColor(getActivity().getResources().getColor(R.color.new_text_while));
        ImageView iv_left= (ImageView) layout.findViewById(R.id.icon_left);
        iv_left.setImageResource(R.drawable.bt_back);
        iv_left.setOnClickListener(this);

        et_gift_number=(EditText)layout.findViewById(R.id.et_gift_number);
        et_gift_psw=(EditText)layout.findViewById(R.id.et_gift_psw);

        layout.findViewById(R.id.tv_recharge).setOnClickListener(this);
    }
 
    /**
     * 充值礼品卡余额
     * */
    public void rechargeGiftCard(){
        // Both fields are read when the button is tapped; the user id and session id come from
        // Dao.getUser() when the request is built.
        String cardNumber=et_gift_number.getText().toString();
        if (TextUtils.isEmpty(cardNumber)){
            UIUtils.displayToast(getActivity(),R.string.tip_input_gift_card_number);
        }else {
            String carsPassWord=et_gift_psw.getText().toString();
            if (TextUtils.isEmpty(carsPassWord)){
                UIUtils.displayToast(getActivity(),R.string.tip_input_gift_card_psw);
            }else {
                // The number and password are sent as typed, with no trimming or format check
                // here.
                Fenlera.getAPI().rechargesGiftCard(mHandler,45*1000, Dao.getUser().getId(),Dao.getUser().getSessionId(),cardNumber,carsPassWord);
            }
        }
    }


    @Override
    public void doInBackground(Message msg) {

    }

    @Override
    public void onPostExecute(Message msg) {
        Bundle data = msg.getData();
        // Replies whose bundle has no "data" entry are ignored.
        if (data != null && data.containsKey("data")) {
            String json = data.getString("data");
            if (Paraser.isSucceed(json)){
                UIUtils.displayToast(getActivity(),getActivity().getString(R.string.tip_input_gift_card_successed));
                listener.onGiftCardViewChange(2);
            }else {
                UIUtils.displayToast(getActivity(),Paraser.getMessage(json));
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.icon_left:
                // The back icon closes the whole host activity, not just this fragment.
                getActivity().finish();
                break;
            case R.id.tv_recharge:
                rechargeGiftCard();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
       // Releases the handler when the fragment is destroyed.
       if(mHandler!=null){
           mHandler.onDestory();
       }
        super.onDestroy();
    }
}
