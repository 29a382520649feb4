/*
 * Lets the user pay an order received as the "data" extra, optionally drawing on a gift-card
 * balance that needs a pay password, and hands the request to PayUitls. initView builds the screen
 * once, and the checkbox flag useGiftCard drives both the amount shown by refreshPayamount and
 * which PayUitls call the continue button makes. PayUitls reports back through onPaySucceed and
 * onPayFailed, which open the result screens. When a result screen returns under request code 37,
 * onActivityResult passes on its result code and closes this screen. Orders of type 10 get a
 * confirm dialog instead of a plain exit.
 */
package com.fenlera.activity.trade;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlera.R;
import com.fenlera.activity.ActivityMain;
import com.fenlera.activity.BaseLoadingActivity;
import com.fenlera.activity.giftcard.ActivityResetPassword;
import com.fenlera.adapter.AdapterPayment;
import com.fenlera.bean.pay.OrderPayResult;
import com.fenlera.bean.pay.OrderPayResultSnap;
import com.fenlera.bean.pay.PayType;
import com.fenlera.pay.OnPaymentCompleteListener;
import com.fenlera.pay.OnPaymentSelectedListener;
import com.fenlera.pay.PayUitls;
import com.tool.util.UIUtils;
import com.umeng.analytics.MobclickAgent;

/**
 * 支付页面
 */
public class ActivityPayGiftCards extends BaseLoadingActivity implements
        CompoundButton.OnCheckedChangeListener, View.OnClickListener, OnPaymentCompleteListener,
        OnPaymentSelectedListener {

    private EditText password;
    private OrderPayResult order;
    private AdapterPayment adapter;
    private TextView paymentName;
    /**
     * Mirrors the gift-card checkbox: set true in initView and changed only by onCheckedChanged.
     */
    private boolean useGiftCard;
    private TextView payAmount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent data = getIntent();
        if (data.hasExtra("data"))
            order = (OrderPayResult) data.getSerializableExtra("data");

        // Without a serializable order no later step has data to read, so the screen closes before
        // any view is built.
        if (order == null) {
            finish();
        } else {
            // The order's payment list is checked with this screen as context before the views
            // that show it are created.
            PayUitls.getInstance().checkPaymentsValide(this,order.getPayments());
            initView();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is forwarded to PayUitls first, whatever the request code.
        PayUitls.getInstance().onActivityResult(requestCode, resultCode, data);

        // Code 37 is used for both the success and failure screens; their result code becomes this
        // screen's result, so the caller sees what the result screen decided.
        if (requestCode == 37) {
            setResult(resultCode);
            finish();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // 待付款订单退出
    @Override
    protected boolean onBackKeyClicked() {
        // Type 10 orders ask before leaving and consume the back key; other types keep the base
        // behaviour.
        if (order != null && order.getType() == 10) {
            showUnPayOrderDialog();
            return true;
        }

        return super.onBackKeyClicked();
    }

    private void showUnPayOrderDialog() {
        // The first button clears back to an existing ActivityMain and closes this screen; the
        // second has no action, so the user stays to pay.
        showDialog(getString(R.string.tip_order_unpay),
                getString(R.string.shop_continue), new Runnable() {
                    @Override
                    public void run() {
                        Intent data = new Intent(getContext(),
                                ActivityMain.class);
                        data.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                        startActivity(data);
                        finish();
                    }
                }, getString(R.string.pay_contiune), null, true);
    }

    private void initView() {
        setContentView(R.layout.activity_pay_giftcards);

        View layout = findViewById(R.id.title);
        layout.findViewById(R.id.bt_title_left).setOnClickListener(this);
        findViewById(R.id.pay_contiune).setOnClickListener(this);
        ((TextView) layout.findViewById(R.id.tv_title_center))
                .setText(R.string.submit_order_succeed);

        TextView tipView = (TextView) findViewById(R.id.order_status_tip);
        // Expiry is split into whole hours and leftover minutes: 5,400,000 gives hour 1, min 30
        // and text "1" hour "30" minute; 3,600,000 gives only "1" hour; under 60,000 gives "0"
        // minute.
        int hour = (int) (order.getExpireTime() / 3600000);
        int min = (int) ((order.getExpireTime() % 3600000) / 60000);
        String time;
        if (hour > 0)
            time = hour
                    + getString(R.string.hour)
                    + (min > 0 ? (min + getString(R.string.minute))
                    : "");
        else
            time = min + getString(R.string.minute);

        tipView.setText(getString(R.string.tip_giftcard_pay_order, time));

        TextView amountView = (TextView) findViewById(R.id.pay_amount);
        // The int cast drops any fraction, so an amount of 99.9 is shown as 99.
        amountView.setText(getString(R.string.pay_amount,
                (int) order.getAmount()));

        paymentName = (TextView) findViewById(R.id.pay_name);
        paymentName.setText(order.getPayment().getName());

        // gift card info
        final String SPECIAL_TEXT = "<font color='#de4747'>%s</font>";
        String text;
        layout = findViewById(R.id.layout_giftcard_information);
        layout.findViewById(R.id.layout_forget_password)
                .setVisibility(View.VISIBLE);
        layout.findViewById(R.id.giftcard_tip).setVisibility(View.GONE);
        TextView giftInfoView = (TextView) layout
                .findViewById(R.id.giftcard_information);
        // Doubles the view's height to fit the two lines of text built below.
        giftInfoView.getLayoutParams().height = giftInfoView.getLayoutParams().height * 2;
        // Gift card covers at most the order amount: amount 150 with balance 100 shows 100, with
        // balance 200 shows 150.
        int amount = (int) Math.min(order.getAmount(), order.getGiftcard());
        text = getString(R.string.giftcard_left_amount,
                order.getGiftcard()) + "<br>";
        text += String.format(SPECIAL_TEXT,
                getString(R.string.giftcard_pay_amount, amount));

        giftInfoView.setText(Html.fromHtml(text));

        CheckBox chx = (CheckBox) layout.findViewById(R.id.action_choose);
        // Checked before the listener is attached, so onCheckedChanged does not run while password
        // is still unassigned.
        chx.setChecked(true);
        chx.setOnCheckedChangeListener(this);

        password = (EditText) layout.findViewById(R.id.giftcard_input_passwrod);
        password.setHint(R.string.hint_pay_password);
        password.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD
                | InputType.TYPE_CLASS_TEXT);
        // Password input is capped at 20 characters.
        password.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});

        useGiftCard = true;

        TextView forgetPasswordView = (TextView) layout
                .findViewById(R.id.forget_password);
        forgetPasswordView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        forgetPasswordView.setOnClickListener(this);

        ListView list = (ListView) findViewById(R.id.layout_payments);
        adapter = new AdapterPayment(this, this);
        // The adapter lists the order's payments and starts with the order's own payment and code
        // selected.
        adapter.setDataSet(order.getPayments());
        adapter.setDefualtPaymentAndCode(order.getPayment(), order.getCode());
        list.setAdapter(adapter);

        payAmount = (TextView) findViewById(R.id.payment_information);
        refreshPayamount();
    }

    private void refreshPayamount() {
        if (useGiftCard) {
            // Shows what remains after the gift card: amount 150 with balance 100 leaves 50; a
            // balance of 200 leaves 0.
            int amount = (int) (order.getAmount() - Math.min(order.getAmount(),
                    order.getGiftcard()));
            payAmount.setText(getString(R.string.tip_pay_order_amount, amount));
        } else {
            payAmount.setText(getString(R.string.tip_pay_order_amount,
                    (int) order.getAmount()));
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton chx, boolean isChecked) {
        if (chx.getId() == R.id.action_choose) {
            // Clearing the box disables the password field and switches the shown amount back to
            // the full order amount.
            password.setEnabled(isChecked);
            useGiftCard = isChecked;
            refreshPayamount();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_title_left:
                // The title back button follows the same rule as the back key.
                if (order != null && order.getType() == 10)
                    showUnPayOrderDialog();
                else
                    finish();
                break;
            case R.id.pay_contiune:
                if (useGiftCard) {
                    String pswd = password.getText().toString();
                    // An empty password stops here with a toast, and no payment is started.
                    if (TextUtils.isEmpty(pswd)) {
                        UIUtils.displayToast(this,
                                R.string.tip_need_input_pay_password);
                        break;
                    }

                    // Pays with the payment currently selected in the adapter, which may differ
                    // from order.getPayment().
                    PayUitls.getInstance().startPayWithGiftcard(getContext(),
                            this, order.getOrderId(), adapter.getPayment(),
                            order.getType(), pswd);

                    MobclickAgent.onEvent(ActivityPayGiftCards.this, "Submit_Order_BuYongCard");
                } else {
                    PayUitls.getInstance().startPay(this, this,
                            order.getOrderId(), adapter.getPayment(),
                            order.getType());
                }

                break;
            case R.id.forget_password:
                startActivity(new Intent(getContext(),
                        ActivityResetPassword.class));
                MobclickAgent.onEvent(this, "Key_Pay");
                break;
        }
    }

    @Override
    public void onPaySucceed(OrderPayResultSnap data) {
        // Non-type-10 orders set result 49 now; if the success screen later returns under 37,
        // onActivityResult replaces it with that screen's own code.
        if (data.getType() != 10)
            setResult(49);

        Intent intent = new Intent(getContext(), ActivityPaySucceed.class);
        intent.putExtra("data", data);
        startActivityForResult(intent, 37);
    }

    @Override
    public void onPayFailed(OrderPayResult data, String error) {
        // The failure data is filled from the current order so the failed screen gets the same
        // expiry, payment list and balance.
        data.setExpireTime(order.getExpireTime());
        data.setPayments(order.getPayments());
        data.setGiftcard(order.getGiftcard());

        Intent intent = new Intent(getContext(), ActivityPayFailed.class);
        intent.putExtra("data", data);
        // For type 10 no result is awaited: the failed screen replaces this one.
        if (data.getType() == 10) {
            startActivity(intent);
            finish();
        } else {
            startActivityForResult(intent, 37);
        }
    }

    @Override
    public void onPaymentSelected(PayType payment) {
        // A null selection is ignored; otherwise the shown payment name follows the selection.
        if (payment != null) {
            paymentName.setText(payment.getName());
            MobclickAgent.onEvent(ActivityPayGiftCards.this, "Submit_Order_XiuGaiPay");

        }
    }

    @Override
    public void onPaymentUnvailde(int code) {
        // The code argument is not used; the message names the adapter's currently selected
        // payment.
        UIUtils.displayToast(this,
                getString(R.string.error_payment_unuseable,
                        adapter.getPayment().getName()));
    }
}
