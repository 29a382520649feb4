/*
 * Shows an order whose payment did not complete, with the time left to pay, the amount and a list
 * of payment methods, and lets the user pay again. The order comes as a serializable "data" extra;
 * without it the screen closes. Paying hands the order id, the chosen payment and the order type
 * to the PayUitls singleton, whose results arrive through onPaySucceed, onPayFailed or
 * onPaymentUnvailde. isPay blocks a second start until one of these runs. Leaving with an order of
 * type 10 shows a dialog instead of closing.
 */
package com.fenlera.activity.trade;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlera.R;
import com.fenlera.activity.ActivityMain;
import com.fenlera.activity.BaseLoadingActivity;
import com.fenlera.adapter.AdapterPayment;
import com.fenlera.bean.pay.OrderPayResult;
import com.fenlera.bean.pay.OrderPayResultSnap;
import com.fenlera.pay.OnPaymentCompleteListener;
import com.fenlera.pay.PayUitls;
import com.tool.util.UIUtils;
import com.umeng.analytics.MobclickAgent;

public class ActivityPayFailed extends BaseLoadingActivity implements View.OnClickListener, OnPaymentCompleteListener {

	private OrderPayResult order;

	private AdapterPayment adapter;
	private boolean isPay = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if (intent.hasExtra("data")) {
			order = (OrderPayResult) intent.getSerializableExtra("data");
		}

		if (order != null) {
			PayUitls.getInstance().checkPaymentsValide(this, order.getPayments());
			initView();
		} else {
			finish();
		}
	}

	/**
	 * 
	 * 
	 * 在未付款的状态下要提示用户
	 * 
	 */
	@Override
	protected boolean onBackKeyClicked() {
		checkFinishOrShowDialog();
		// Returns true so default back handling does not run; checkFinishOrShowDialog decides
		// whether to close.
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results are forwarded to PayUitls so a payment flow started by startPay can finish.
		PayUitls.getInstance().onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 检测当订单未付款的时候提示
	 * 
	 * 
	 * 
	 */
	private void checkFinishOrShowDialog() {
		if (order != null && order.getType() == 10) {
			showUnPayOrderDialog();
		} else {
			finish();
		}

	}

	/* -------------------private function-------------------------- */
	private void initView() {

		setContentView(R.layout.activity_pay_failed);
		View title = findViewById(R.id.title);

		title.findViewById(R.id.bt_title_left).setOnClickListener(this);
		findViewById(R.id.pay_contiune).setOnClickListener(this);

		((TextView) title.findViewById(R.id.tv_title_center)).setText(R.string.pay_order_failed);

		TextView statusTip = (TextView) findViewById(R.id.order_status_tip);
		// The expire time in milliseconds is split into hours and minutes; for example, 5400000
		// gives h = 1 and m = 30.
		int h = (int) (order.getExpireTime() / (60 * 60 * 1000));
		int m = (int) (order.getExpireTime() % (60 * 60 * 1000) / (60 * 1000));

		String time;
		// The result is "1" plus the hour text plus "30" plus the minute text; zero minutes are
		// left off when h > 0, and with h = 0 only minutes are shown.
		if (h > 0) {
			time = h + getString(R.string.hour);
			time += (m > 0) ? (m + getString(R.string.minute)) : "";
		} else {
			time = m + getString(R.string.minute);
		}

		statusTip.setText(getString(R.string.tip_pay_order_failed, time));
		TextView tv = (TextView) findViewById(R.id.payment_information);
		// The amount is cut to a whole number before it is formatted.
		tv.setText(getString(R.string.tip_pay_order_amount, (int) order.getAmount()));
		
		ListView listView = (ListView) findViewById(R.id.layout_payments);
		adapter = new AdapterPayment(this, null);
		adapter.setDataSet(order.getPayments());
		// Preselects the payment method and code stored on the order.
		adapter.setDefualtPaymentAndCode(order.getPayment(), order.getCode());
		listView.setAdapter(adapter);
		isPay = false;
	}

	private void showUnPayOrderDialog() {
		// The continue-shopping button returns to the main screen and closes this one; the
		// pay-again button passes no action.
		showDialog(getString(R.string.tip_order_unpay), getString(R.string.shop_continue), new Runnable() {

			@Override
			public void run() {
				Intent intent = new Intent(getContext(), ActivityMain.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				startActivity(intent);
				finish();
			}
		}, getString(R.string.pay_contiune), null, true);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pay_contiune:
			// Ignores repeated taps while a payment is running; each result callback resets the
			// flag.
			if (!isPay) {
				isPay = true;
				MobclickAgent.onEvent(this, "Submit_Order_PayOn_ToPay");
				PayUitls.getInstance().startPay(this, this, order.getOrderId(), adapter.getPayment(), order.getType());
			}

			break;
		case R.id.bt_title_left:
			checkFinishOrShowDialog();
			break;
		}
	}

	@Override
	public void onPaySucceed(OrderPayResultSnap data) {
		isPay = false;
		Intent intent = new Intent(getContext(), ActivityPaySucceed.class);
		intent.putExtra("data", data);
		startActivity(intent);

		// Result code 49 is set only for orders whose type is not 10; ActivityCars reloads its
		// cart on 49 for request code 36.
		if (data.getType() != 10) {
			setResult(49);
		}
		finish();
	}

	@Override
	public void onPayFailed(OrderPayResult data, String tip) {
		isPay = false;
		// Sets result code 25 but keeps the screen open so the user can try again.
		setResult(25);
		UIUtils.displayToast(this, String.format(getString(R.string.tip_pay_failed), getString(R.string.tip_pay_agine)));
	}

	@Override
	public void onPaymentUnvailde(int reason) {
		isPay = false;
		// The message names the payment method currently selected in the adapter.
		UIUtils.displayToast(this, getString(R.string.error_payment_unuseable, adapter.getPayment().getName()));
	}

}
