/*
 * Shows a successful payment for the OrderPayResultSnap passed as "data", lowering the stored
 * wait-pay count and logging an analytics event. initView picks the title, tip and amount label by
 * payment id and builds a four-row detail text. For type 10 orders the back key is consumed and
 * the title button is hidden, so the exits are track order, which opens logistics and then goes
 * home, and continue shopping. For other types the back key, title button and track button set
 * result 49 before closing, which ActivityPayGiftCards passes on to its own caller.
 */
package com.fenlera.activity.trade;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import com.fenlera.R;
import com.fenlera.activity.ActivityMain;
import com.fenlera.activity.BaseLoadingActivity;
import com.fenlera.activity.logistics.ActivityLogisticsDetails;
import com.fenlera.bean.pay.OrderPayResultSnap;
import com.fenlera.dao.Dao;
import com.umeng.analytics.MobclickAgent;

/**
 * 支付成功页面
 */
public class ActivityPaySucceed extends BaseLoadingActivity implements
        View.OnClickListener {

    private OrderPayResultSnap order;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent data = getIntent();
        if (data.hasExtra("data"))
            order = (OrderPayResultSnap) data.getSerializableExtra("data");

        // The stored wait-pay count drops by one on the first creation with an order.
        if (order != null) {
            // A recreated instance has saved state, so one payment lowers the count only once.
            if (savedInstanceState == null)
                Dao.getUserBuyInfo().setWaitPayCount(
                        Dao.getUserBuyInfo().getWaitPayCount() - 1);
            initView();
            MobclickAgent.onEvent(ActivityPaySucceed.this, "Submit_Order_Pay_OK");
        } else {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Whatever the logistics screen returns, coming back under 53 leads to the home page.
        if (requestCode == 53) {
            jumpHomePage();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected boolean onBackKeyClicked() {
        // Returning true consumes the key, so a type 10 order cannot go back from here.
        if (order != null && order.getType() == 10)
            return true;
        setResult(49);
        return super.onBackKeyClicked();
    }

    private void initView() {
        setContentView(R.layout.activity_pay_succeed);

        View layout = findViewById(R.id.title);
        // For type 10 the button is hidden and gets no listener.
        if (order.getType() == 10)
            layout.findViewById(R.id.bt_title_left).setVisibility(View.INVISIBLE);
        else
            layout.findViewById(R.id.bt_title_left).setOnClickListener(this);

        findViewById(R.id.track_order).setOnClickListener(this);
        findViewById(R.id.shop_contiune).setOnClickListener(this);

        TextView tv = (TextView) layout.findViewById(R.id.tv_title_center);
        TextView statusTip = (TextView) findViewById(R.id.order_status_tip);

        TextView orderDetail = (TextView) findViewById(R.id.order_information);

        // Each detail row is a grey label, two non-breaking spaces and the value, with a line
        // break between rows.
        final String SPECIAL_TEXT = "<font color='#888888'>%s</font>";
        final String NEW_LINE_TEXT = "<br>";
        final String SPACE_TEXT = "&nbsp;&nbsp;";
        // Amount as yen sign plus two decimals: 150.5 becomes "¥150.50".
        final String AMOUNT = "\u00A5%.2f";

        // Payment id 2 reads as an order submitted rather than paid and labels the last row with
        // deliver_order_amount; the other three rows match the else branch.
        if (order.getPayment().getId() == 2) {
            tv.setText(R.string.submit_order_succeed);
            statusTip.setText(R.string.submit_order_succeed_tip);

            Spanned sp = Html
                    .fromHtml(String.format(SPECIAL_TEXT,
                            getString(R.string.pay_order_id))
                            + SPACE_TEXT
                            + order.getOrderId()
                            + NEW_LINE_TEXT
                            + String.format(SPECIAL_TEXT,
                            getString(R.string.pay_order_date))
                            + SPACE_TEXT
                            + order.getDate()
                            + NEW_LINE_TEXT
                            + String.format(SPECIAL_TEXT,
                            getString(R.string.pay_order_payname))
                            + SPACE_TEXT
                            + order.getPayment().getName()
                            + NEW_LINE_TEXT
                            + String.format(SPECIAL_TEXT,
                            getString(R.string.deliver_order_amount))
                            + SPACE_TEXT
                            + String.format(AMOUNT, order.getAmount()));

            orderDetail.setText(sp);
        } else {
            tv.setText(R.string.pay_order_succeed);
            statusTip.setText(R.string.pay_order_succeed_tip);

            Spanned sp = Html
                    .fromHtml(String.format(SPECIAL_TEXT,
                            getString(R.string.pay_order_id))
                            + SPACE_TEXT
                            + order.getOrderId()
                            + NEW_LINE_TEXT
                            + String.format(SPECIAL_TEXT,
                            getString(R.string.pay_order_date))
                            + SPACE_TEXT
                            + order.getDate()
                            + NEW_LINE_TEXT
                            + String.format(SPECIAL_TEXT,
                            getString(R.string.pay_order_payname))
                            + SPACE_TEXT
                            + order.getPayment().getName()
                            + NEW_LINE_TEXT
                            + String.format(SPECIAL_TEXT,
                            getString(R.string.pay_order_amount))
                            + SPACE_TEXT
                            + String.format(AMOUNT, order.getAmount()));

            orderDetail.setText(sp);
        }

    }

    private void jumpHomePage() {
        MobclickAgent.onEvent(this, "Order_PayOk_JiXuGouWu");
        Intent data = new Intent(this, ActivityMain.class);
        // If ActivityMain is already in the task, CLEAR_TOP drops the screens above it; finish
        // also closes this one.
        data.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        startActivity(data);

        finish();
    }

    private void trackOrder() {
        MobclickAgent.onEvent(this, "Order_PayOk_ChaKan");
        // Type 10 opens logistics with the order id and type, awaiting 53; other types return to
        // the caller with 49.
        if (order.getType() == 10) {
            Intent intent = new Intent(this, ActivityLogisticsDetails.class);
            intent.putExtra("data", order.getOrderId());
            intent.putExtra("flag", order.getType());
            startActivityForResult(intent, 53);
        } else {
            setResult(49);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_title_left:
                // Called here for its setResult(49), since this button is only wired for
                // non-type-10 orders; finish then closes the screen.
                onBackKeyClicked();
                finish();
                break;
            case R.id.track_order:
                trackOrder();
                break;
            case R.id.shop_contiune:
                jumpHomePage();
                break;
        }
    }

}
