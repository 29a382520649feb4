/*
 * Runs one order payment at a time through a shared singleton. Each start method stores the
 * activity, listener, order and pay type in fields, creates a fresh HttpHandler and swaps pay type
 * 21 for the Alipay type unless checkPaymentsValide found it installed. It then builds an IPayment
 * through PaymentFactory. Server replies come back tagged 10 (order payment data) or 11 (gift card
 * result). doInBackground parses the JSON into fields, and onPostExecute routes it to the handlers
 * that launch payOrderWithThridPayment. The payment app's result must be forwarded through
 * onActivityResult, and every outcome goes to the listener or to a default toast or screen.
 */
package com.fenlera.pay;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.fenlera.Fenlera;
import com.fenlera.R;
import com.fenlera.activity.BaseLoadingActivity;
import com.fenlera.activity.trade.ActivityPaySucceed;
import com.fenlera.bean.card.GiftcardPayresults;
import com.fenlera.bean.pay.OrderPayResult;
import com.fenlera.bean.pay.OrderPayResultSnap;
import com.fenlera.bean.pay.OrderPaymentData;
import com.fenlera.bean.pay.PayType;
import com.fenlera.bean.pay.PaymentData;
import com.fenlera.bean.pay.YIPayBean;
import com.fenlera.bean.pay.YIPayDetails;
import com.fenlera.dao.Dao;
import com.fenlera.http.HttpRequest;
import com.fenlera.http.Paraser;
import com.lib.api.http.HttpHandler;
import com.lib.api.http.OnHttpCallbackListener;
import com.tool.pay.IPayment;
import com.tool.pay.PaymentFactory;
import com.tool.util.UIUtils;

import java.util.List;
import java.util.Properties;

/**
 * 支付工具，封装好各个第三方支付。可以用来使用单一的接口来进行支付。
 */
public class PayUitls implements OnHttpCallbackListener {

	/**
	 * 银联支付结果
	 */
	private static final String PAY_RESULT = "pay_result";
	/**
	 * 支付失败
	 */
	private static final String PAY_FAIL = "fail";
	/**
	 * 支付成功
	 */
	private static final String PAY_SUCCESS = "success";
	/**
	 * 支付取消
	 */
	private static final String PAY_CANCEL = "cancel";

	/**
	 * Set on mHandler before each request and read back from the reply Bundle's "tage" entry, so
	 * doInBackground and onPostExecute know which JSON shape arrived.
	 */
	private static final int TAG_PAY_THIRD_PAYMENT = 10;
	private static final int TAG_PAY_GIFT_CARD = 11;

	/**
	 * hold payment detail
	 */
	private PaymentData paymentDetail;
	/**
	 * Filled only for pay type 24; every other type uses paymentDetail. startPay by order id and
	 * startPayWithGiftcard clear it so one order's data is not reused for the next.
	 */
	private YIPayDetails yipaymentDetail;
	/**
	 * Parsed gift card reply; onPayComplete(3) also reads its amount and pay detail.
	 */
	private GiftcardPayresults giftcardPayresult;
	/**
	 * checkLakalaPaymentVaide may replace it with the Alipay type, so it can differ from the type
	 * the caller passed in.
	 */
	private PayType payType;
	private int orderType;
	private String orderId;
	/**
	 * Written only by checkPaymentsValide and false until then, so until that call any type 21
	 * payment is switched to Alipay at start.
	 */
	private boolean mIsLakalaInstalled;
	/**
	 * Rebuilt by initThirdPayment; the previous object gets onDestory when a new payment starts.
	 */
	private IPayment payment;
	/**
	 * Recreated on each start with this object as its callback; the old handler gets onDestory
	 * first.
	 */
	private HttpHandler mHandler;
	private BaseLoadingActivity act;
	/**
	 * payment result call back listener
	 */
	private OnPaymentCompleteListener listener;
	private static PayUitls mInstance;
	/**
	 * Set by queryOrderPayData to block a second query. It is cleared on completion, failure,
	 * unavailability and data-load errors.
	 */
	private boolean isPaying;

	/**
	 * Lazily creates the one shared instance; the second null check inside the lock stops two
	 * threads from each creating one.
	 */
	public static PayUitls getInstance() {
		if (mInstance == null) {
			synchronized (PayUitls.class) {
				if (mInstance == null) {
					mInstance = new PayUitls();
				}

			}
		}
		return mInstance;
	}

	private PayUitls() {

	}

	/**
	 * 用礼品卡支付
	 * 
	 * @param payType
	 *            支付方式
	 * @param orderType
	 *            订单类型
	 * @param orderId
	 *            订单id
	 * @param password
	 *            礼品卡密码
	 */
	public void startPayWithGiftcard(BaseLoadingActivity act,
			OnPaymentCompleteListener listener, String orderId,
			PayType payType, int orderType, String password) {
		// All order state is overwritten, so a later start call replaces this payment's listener
		// and activity.
		this.act = act;
		this.listener = listener;
		this.orderId = orderId;
		this.payType = payType;
		this.orderType = orderType;
		// An earlier order's payment data must not stand for this one.
		this.paymentDetail = null;
		this.yipaymentDetail = null;
		if (mHandler != null)
			mHandler.onDestory();
		mHandler = new HttpHandler(act, this);

		if (this.payment != null)
			this.payment.onDestory();
		/** 判断拉卡拉是否可用 */
		checkLakalaPaymentVaide();
		Fenlera.showProgressbar(act, act.getString(R.string.tip_processing));
		// The tag must be set before the request so the reply is routed to
		// handleGiftCardPayResult.
		mHandler.setTage(TAG_PAY_GIFT_CARD);
		Fenlera.getAPI().payWithGiftCard(mHandler, 45000,
				Dao.getUser().getId(), Dao.getUser().getSessionId(), password,
				orderId, payType.getId(), payType.getSubId(), 2);
	}

	/**
	 * 使用已有的订单支付数据直接进行支付
	 * 
	 * @param act
	 *            应该有{@link BaseLoadingActivity}来充当加载界面, 提供进度缓缓功能
	 * @param listener
	 *            执行支付后回调{@link OnPaymentCompleteListener}
	 * @param paymentDatail
	 *            订单支付数据
	 * @param orderType
	 *            订单类型,指明哪一种类型
	 */
	public void startPay(BaseLoadingActivity act,
			OnPaymentCompleteListener listener, PaymentData paymentDatail,
			int orderType) {
		// The activity is needed at once for the handler and the payment object, so both are
		// checked before any field changes.
		if (paymentDatail == null || act == null) {
			throw new NullPointerException(
					"payment detail or activity must be not null");
		}
		this.act = act;
		this.listener = listener;
		// Order id and pay type come from the supplied data, so no server query is made. The data
		// goes straight to payOrderWithThridPayment.
		this.orderId = paymentDatail.getOrderId();
		this.payType = paymentDatail.getPayment();
		this.orderType = orderType;
		if (mHandler != null)
			mHandler.onDestory();
		mHandler = new HttpHandler(act, this);

		if (this.payment != null)
			this.payment.onDestory();
		this.paymentDetail = paymentDatail;
		/** 判断拉卡拉是否可用 */
		checkLakalaPaymentVaide();
		initThirdPayment();
		// Proceeds when the factory gave a payment object, or for id 2, which
		// payOrderWithThridPayment completes without one.
		if (this.payment != null || payType.getId() == 2)
			payOrderWithThridPayment();

	}

	/**
	 * 使用指定支付方式购买商品订单的支付，支付所需数据先从服务端申请
	 * 
	 * @param act
	 *            应该有{@link BaseLoadingActivity}来充当加载界面, 提供进度缓缓功能
	 * @param listener
	 *            执行支付后回调{@link OnPaymentCompleteListener}
	 * @param orderId
	 *            订单id
	 * @param payType
	 *            支付方式
	 * @param orderType
	 *            订单类型
	 */
	public void startPay(BaseLoadingActivity act,
			OnPaymentCompleteListener listener, String orderId,
			PayType payType, int orderType) {
		if (TextUtils.isEmpty(orderId) || payType == null || act == null) {
			throw new IllegalArgumentException(
					"orderid or pay type or act must be not null");
		}
		this.act = act;
		this.listener = listener;
		this.orderId = orderId;
		this.payType = payType;
		this.orderType = orderType;
		// An earlier order's payment data must not stand for this one.
		this.paymentDetail = null;
		this.yipaymentDetail = null;
		if (mHandler != null)
			mHandler.onDestory();
		mHandler = new HttpHandler(act, this);

		if (this.payment != null)
			this.payment.onDestory();
		/** 判断拉卡拉是否可用 */
		checkLakalaPaymentVaide();

		initThirdPayment();
		// Same condition as the other startPay, but the payment data is fetched from the server
		// first.
		if (this.payment != null || payType.getId() == 2)
			queryOrderPayData();

	}

	/**
	 * 第三方支付的回调，应该在activity.onActivityResult的时候调用
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes match the numbers initThirdPayment passes to PaymentFactory: 51 for the
		// Alipay default, 33 for type 21 and 35 for type 24. Type 19 passes 0, which falls to the
		// default branch.
		switch (requestCode) {
		case 51: {// 支付宝支付
			boolean alipaySuccess = false;
			if (data != null) {
				String action = data.getAction();
				String status = data.getStringExtra("resultStatus");

				// A null Intent counts as failure. Otherwise either the status extra or the action
				// alone is enough for success.
				alipaySuccess = "9000".equals(status)
						| "com.alipay.android.app.pay.ACTION_PAY_SUCCESS".equals(action);
			}

			if (alipaySuccess)
				onPayComplete(20);
			else
				onPayFailed(20, "alipay failed");
			break;
		}
		case 34:
			// Under request 34, only resultCode 32 is success; both outcomes are reported as type
			// 20.
			if (resultCode == 32) {
				onPayComplete(20);
			} else {
				onPayFailed(20, null);
			}
			break;
		case 33:
			// With no Intent only a toast is shown: no listener call, and isPaying keeps its
			// value.
			if (data == null) {
				UIUtils.displayToast(act, String.format(
						act.getString(R.string.tip_pay_failed),
						act.getString(R.string.tip_repay)));
				return;
			}
			String isTransactionOk = data.getStringExtra("transactionOk");
			// The extra must be the exact string "true"; a missing or other value reports failure
			// for type 21.
			if (!TextUtils.isEmpty(isTransactionOk)
					&& isTransactionOk.equals("true")) {
				onPayComplete(21);
			} else
				onPayFailed(21, null);
			break;
		// Request 35 reports nothing, so the listener gets no outcome from here for type 24.
		case 35:// 易付通支付结果
			break;
		default:
			// The "pay_result" extra decides. "fail" and "cancel" both report failure with that
			// word as the reason, and any other value reports nothing.
			if (data != null && data.hasExtra(PAY_RESULT)) {
				String result = data.getExtras().getString(PAY_RESULT);
				if (result.equals(PAY_SUCCESS)) {
					onPayComplete(19);
				} else if (result.equals(PAY_FAIL)) {
					onPayFailed(19, result);
				} else if (result.equals(PAY_CANCEL)) {
					onPayFailed(19, result);
				}
			}
			break;
		}
	}

	/**
	 * 可以使用指定的activity来检测使用支付是否可用，不可用时去安装
	 * 
	 * @param act
	 *            第三方支付调起的activity
	 * @param pay
	 *            支付方式
	 * @return 支付是否可用
	 */
	public boolean checkPaymentValideable(Activity act, PayType pay) {
		// Overwrites the shared payment field with one built for pay.
		initThirdPayment(act, pay);

		boolean valid = payment.isPaymentVailde(-1);
		if (!valid)
			// 去安装
			payment.installPayment(null);
		return valid;
	}

	/**
	 * 返回支付宝的支付方式
	 * 
	 * @return 支付宝支付方式
	 */
	public PayType getAlipayment() {
		// Id 20 lands in initThirdPayment's default branch, which builds the payment with request
		// code 51.
		PayType pay = new PayType();
		pay.setId(20);
		pay.setName(Fenlera.getContext().getString(R.string.ali_payment));
		return pay;
	}

	@Override
	public final void doInBackground(Message msg) {
		// Only parses. onPostExecute reads the fields set here, so it relies on this running first
		// for the same message.
		Bundle data = msg.getData();
		if (data.containsKey("data")) {
			String json = data.getString("data");
			int tage = data.getInt("tage");
			switch (tage) {
			case TAG_PAY_THIRD_PAYMENT:
				// The target field depends on payType, so payType must stay unchanged between
				// queryOrderPayData and the reply.
				if (payType.getId() == 24) {
					yipaymentDetail = YIPayDetails.getFromJSONString(json);
				} else {
					paymentDetail = OrderPaymentData.getFromJSONString(json);
				}
				break;
			case TAG_PAY_GIFT_CARD:
				giftcardPayresult = GiftcardPayresults.getFromJSONString(json);
				break;

			default:
				break;
			}
		}
	}

	@Override
	public final void onPostExecute(Message msg) {
		// Reports failure under the current pay type id with an empty reason.
		if (msg.what == -2) {
			Fenlera.cancelProgressbar();
			onPayFailed(payType.getId(), "");
		} else {
			Bundle data = msg.getData();
			// A message without "data" leaves the progress bar up and does nothing else.
			if (data.containsKey("data")) {
				Fenlera.cancelProgressbar();
				int tage = data.getInt("tage");
				switch (tage) {
				case TAG_PAY_THIRD_PAYMENT:
					handleThridPaymentData(data);
					break;
				case TAG_PAY_GIFT_CARD:
					handleGiftCardPayResult(data);
					break;
				default:
					break;
				}
			}
		}
	}

	/** 处理通过礼品卡支付后的返回 */
	private void handleGiftCardPayResult(Bundle data) {
		// Code 1 pays the remaining amount with the pay detail in the reply; code 2 completes as a
		// gift card payment (type 3). Any other code makes no further call.
		isPaying = false;
		if (!giftcardPayresult.isValide()) {
			giftCardPayFailed(data.getString("data"));
		}
		switch (giftcardPayresult.getCode()) {
		// 订单还有其他支付方式
		case 1:
			initThirdPayment();
			if ((payment != null) || payType.getId() == 2) {
				// Replacing paymentDetail makes later success or failure reports use the gift card
				// reply's amount and date.
				paymentDetail = giftcardPayresult.getPayDetail();
				if (paymentDetail != null) {
					payOrderWithThridPayment();
				} else {
					giftCardPayFailed(data.getString("data"));
				}
			}
			break;
		// 订单已支付完成
		case 2:
			onPayComplete(3);
			break;

		default:
			break;
		}
	}

	/** 处理第三方支付将订单的支付数据下载下来的返回 */
	private void handleThridPaymentData(Bundle data) {
		// The detail checked depends on type 24. On invalid data the server's message, or a
		// generic load-failure text, is shown and isPaying cleared, but the listener is not told.
		if (payType.getId() == 24) {
			if (yipaymentDetail == null || !yipaymentDetail.isVailde()) {
				String json = data.getString("data");
				String error = Paraser.getMessage(json);
				if (TextUtils.isEmpty(error))
					error = act.getString(R.string.tip_data_load_failed);
				UIUtils.displayToast(act, error);
				isPaying = false;
			} else {
				payOrderWithThridPayment();

			}
		} else {
			if (paymentDetail == null || !paymentDetail.isValide()) {
				String json = data.getString("data");
				String error = Paraser.getMessage(json);
				if (TextUtils.isEmpty(error))
					error = act.getString(R.string.tip_data_load_failed);
				UIUtils.displayToast(act, error);
				isPaying = false;
			} else {
				payOrderWithThridPayment();

			}
		}

	}

	/**
	 * Toast only: neither isPaying nor the listener is touched.
	 */
	private void giftCardPayFailed(String json) {
		String error = Paraser.getMessage(json);
		if (TextUtils.isEmpty(error))
			error = act.getString(R.string.tip_data_load_failed);
		UIUtils.displayToast(act, error);
	}

	/**
	 * 使用当前的activity和支付方式初始化第三方支付
	 */
	private void initThirdPayment() {
		 
		// Reads the act and payType fields, which every start method sets before this call.
		initThirdPayment(act, payType);
	}
 

	private void initThirdPayment(Activity act, PayType pay) {
		// Ids 19, 21 and 24 get their own payment object. Every other id, including 2, gets the
		// Alipay (20) payment with request code 51.
		int paymentId = pay.getId();
		switch (paymentId) {
		case 19:
			payment = PaymentFactory.createPayment(act, paymentId, 0);
			break;
		case 21:
			payment = PaymentFactory.createPayment(act, paymentId, 33);
			break;
		case 24:
			payment = PaymentFactory.createPayment(act, paymentId, 35);
			break;
		default:
			payment = PaymentFactory.createPayment(act, 20, 51);
			break;
		}
	}

	/** 查询订单的支付数据 */
	private void queryOrderPayData() {
		// While a query is in flight, repeat calls do nothing.
		if (!isPaying) {
			isPaying = true;
			mHandler.setTage(TAG_PAY_THIRD_PAYMENT);
			Fenlera.showProgressbar(act, act.getString(R.string.tip_processing));
			// Type 24 sends the product number and signature read by YIPayToken from the activity.
			// Other types send the user id and session id from Dao.
			if (payType.getId() == 24) {
				YIPayBean bean = YIPayToken.read(act);
				HttpRequest.queryOrderYiPaymentData(mHandler,
						45000, orderId,
						String.valueOf(payType.getId()),
						String.valueOf(payType.getSubId()),
						bean.getProductNo(), bean.getSig());
			} else {
				Fenlera.getAPI().queryOrderPaymentData(mHandler,
						112500,
						Dao.getUser().getId(), Dao.getUser().getSessionId(),
						orderId, String.valueOf(payType.getId()),
						String.valueOf(payType.getSubId()), 0);
			}
		}

	}

	/**
	 * pay order with thrid payment
	 */
	private void payOrderWithThridPayment() {
		// A null paymentDetail only shows a toast; isPaying keeps its value and no listener method
		// runs.
		if (paymentDetail == null) {
			UIUtils.displayToast(act, R.string.tip_pay_data_is_invalide);
		} else {
			switch (payType.getId()) {
			case 2:
				// Id 2 completes at once without opening any payment app.
				onPayComplete(2);
				Fenlera.getLogAPI().recordLog("cash_on_delivery_to_pay");
				break;
			case 19:
				if (payment.isPaymentVailde(-1)) {
					// With fewer than two pay args nothing happens, and isPaying stays set.
					if (paymentDetail.getPayArgs().length > 1) {
						payment.pay(paymentDetail.getData());
						Fenlera.getLogAPI().recordLog("unionpay_to_pay");						
					}
				}
				else
				{
					// The Runnable reports failure for type 19; unavailability is also reported
					// right away.
					payment.installPayment(new Runnable() {

						@Override
						public void run() {
							onPayFailed(19, "");
						}
					});
					onPaymentUnvailde(19);
				}
				break;
			case 21: {
				if (payment.isPaymentVailde(-1)) {
					// Needs at least three pay args. The six parameters are order id, amount as
					// text, data, then the first three pay args in order.
					if (paymentDetail.getPayArgs().length > 2) {
						// pay
						String[] params = { paymentDetail.getOrderId(),
								String.valueOf(paymentDetail.getAmount()),
								paymentDetail.getData(),
								paymentDetail.getPayArgs()[0],
								paymentDetail.getPayArgs()[1],
								paymentDetail.getPayArgs()[2] };
						payment.pay(params);
						Fenlera.getLogAPI().recordLog("la_cara_to_pay");						
					}
				}
				else
				{
					payment.installPayment(null);
					onPaymentUnvailde(21);
				}
				break;
			}
			case 24: {
				// Properties属性需要正确设置by 易付通
				if (setProxyable()) {
					Properties prop = System.getProperties(); // 获得系统属性集
					prop.put("http.proxyHost", Proxy.getDefaultHost());
					prop.put("http.proxyPort", String.valueOf(Proxy.getDefaultPort()));
				}
				// 解析易付通返回的订单数据，并调用易付通接口
				String[] params = { yipaymentDetail.partnerid,
						yipaymentDetail.partnername,
						yipaymentDetail.supplyorgcode1,
						yipaymentDetail.supplyorgcode2,
						yipaymentDetail.supplyorgcode3,
						yipaymentDetail.supplyorgcode4,
						yipaymentDetail.productno,
						yipaymentDetail.partnerorderid,
						yipaymentDetail.orderid,
						yipaymentDetail.txnamount,
						yipaymentDetail.rating,
						yipaymentDetail.goodsname,
						yipaymentDetail.goodscount,
						yipaymentDetail.sig };
				// Unlike the other branches, type 24 calls pay without an availability check.
				payment.pay(params);
				Fenlera.getLogAPI().recordLog("yi_to_pay");				
				break;
			}
			default:
				// Ids without their own branch are paid and reported as Alipay, type 20.
				if (payment.isPaymentVailde(-1)) {
					payment.pay(paymentDetail.getData());
					Fenlera.getLogAPI().recordLog("pay_treasure_to_pay");						
				}
				else
				{
					payment.installPayment(null);
					onPaymentUnvailde(20);
				}
				break;
			}
		}
	}

	/**
	 * The type picks the source: 3 uses the gift card reply, 24 uses yipaymentDetail, and anything
	 * else uses paymentDetail and orderId.
	 */
	private void onPayComplete(int type) {
		isPaying = false;
		OrderPayResultSnap bean = new OrderPayResultSnap();
		bean.setType(orderType);
		switch (type) {
		case 3:
			PaymentData paydata = giftcardPayresult.getPayDetail();
			bean.setOrderId(orderId);
			bean.setAmount(giftcardPayresult.getGiftcardAmount());
			if (paydata == null)
				bean.setDate("GiftCard pay and not return order date");
			else
				bean.setDate(paydata.getDate());
			bean.setPayment(getGiftCardPayment());
			break;
		case 24:
			bean.setOrderId(yipaymentDetail.orderid);
			// Divides the integer amount text by 100, so "1250" becomes 12.5.
			bean.setAmount(Integer.valueOf(yipaymentDetail.getTxnamount())/100f);
			bean.setDate(yipaymentDetail.getDate());
			bean.setPayment(payType);
			break;
		default:
			bean.setAmount(paymentDetail.getAmount());
			bean.setOrderId(orderId);
			bean.setDate(paymentDetail.getDate());
			bean.setPayment(payType);
			break;
		}
		/** 由用户决定支付后如何处理 */
		if (listener != null) {
			listener.onPaySucceed(bean);
		} else {
			// 默认的在支付跳转到支付成功界面
			Intent data = new Intent(act, ActivityPaySucceed.class);
			data.putExtra("data", bean);
			act.startActivity(data);
		}
	}

	/**
	 * Without a listener only a toast is shown. Otherwise the result is filled from
	 * yipaymentDetail for type 24, or from paymentDetail when present.
	 */
	private void onPayFailed(int type, String error) {
		isPaying = false;
		if (listener != null) {
			OrderPayResult bean = new OrderPayResult();
			bean.setType(orderType);
			bean.setPayment(payType);
			if(type == 24) {
				if (yipaymentDetail != null) {
					bean.setOrderId(yipaymentDetail.orderid);
					bean.setAmount(Integer.valueOf(yipaymentDetail.getTxnamount())/100f);
					bean.setDate(yipaymentDetail.getDate());
					bean.setExpireTime(yipaymentDetail.getExpireTime());
				}
			} else if (paymentDetail != null) {
				bean.setAmount(paymentDetail.getAmount());
				bean.setOrderId(paymentDetail.getOrderId());
				bean.setDate(paymentDetail.getDate());
				bean.setExpireTime(paymentDetail.getExpireTime());
				bean.setPayments(paymentDetail.getPayments());
			}
			if (TextUtils.isEmpty(bean.getOrderId())) {
				// No payment data came back (a cancelled re-login): the failure screen retries the
				// order being paid.
				bean.setOrderId(orderId);
			}
			listener.onPayFailed(bean, error);
		} else {
			UIUtils.displayToast(act, String.format(
					act.getString(R.string.tip_pay_failed),
					act.getString(R.string.tip_pay_agine)));
		}
	}

	/**
	 * The listener receives the type id. Otherwise the toast names the current payType.
	 */
	private void onPaymentUnvailde(int type) {
		isPaying = false;
		if (listener != null) {
			listener.onPaymentUnvailde(type);
		} else {
			UIUtils.displayToast(act, act.getString(
					R.string.error_payment_unuseable, payType.getName()));
		}
	}

	/** 获取礼品卡的支付信息 */
	private PayType getGiftCardPayment() {
		PayType pay = new PayType();
		// Id 3 marks gift card payments, matching onPayComplete's gift card case.
		pay.setId(3);
		pay.setName(act.getString(R.string.gift_card_payment));
		return pay;
	}

	/**
	 * Returns false with no active network or on Wi-Fi. On a CDMA subtype it is true only when a
	 * default proxy host and port exist. On other networks it needs extra info containing "wap"
	 * and a default host.
	 */
	private boolean setProxyable() {
		boolean proxyable = true;
		ConnectivityManager connectivityManager = (ConnectivityManager) act.getSystemService(act.CONNECTIVITY_SERVICE);
		NetworkInfo mobNetInfo = connectivityManager.getActiveNetworkInfo();
		if (mobNetInfo == null || "WIFI".equals(mobNetInfo.getTypeName())) {
			return !proxyable;
		} else {
			if(mobNetInfo.getSubtypeName().toLowerCase().contains("cdma")) {
				if(Proxy.getDefaultHost()==null || Proxy.getDefaultPort() == -1) {
					return !proxyable;
				}
			} else {
				if (mobNetInfo.getExtraInfo() == null || !mobNetInfo.getExtraInfo().contains("wap") || Proxy.getDefaultHost() == null)
					return !proxyable;
			}
		}
		return proxyable;
	}

	private void checkLakalaPaymentVaide() {
		if (!mIsLakalaInstalled) {
			// The Alipay type then drives initThirdPayment, the payment branch and every report.
			if (payType.getId() == 21) {
				payType = getAlipayment();
			}
		}
	}

	/**
	 * 判断拉卡拉支付是否可用，如果不可用，则将拉卡拉支付在集合中去除
	 * 
	 * @param act
	 * @param payments
	 */
	public List<PayType> checkPaymentsValide(Activity act,
			List<PayType> payments) {
		// A null list is returned unchanged and leaves mIsLakalaInstalled as it was.
		if (payments != null) {
			// A separate type 21 checker is built, queried and destroyed, so the shared payment
			// field stays untouched.
			IPayment checker = PaymentFactory.createPayment(act,
					21,
					33);
			mIsLakalaInstalled = checker
					.isPaymentVailde(-1);
			checker.onDestory();
			if (!mIsLakalaInstalled) {
				PayType removeType = null;
				// Only the first id 21 entry is removed, from the same list that is returned.
				for (PayType type : payments) {
					if (type.getId() == 21) {
						removeType = type;
						break;
					}
				}
				if (removeType != null)
					payments.remove(removeType);
				return payments;
			}
			return payments;
		}
		return payments;
	}

	/**
	 * Result of the last checkPaymentsValide; false before any call.
	 */
	public boolean isLakalaPaymentVailde() {
		return mIsLakalaInstalled;
	}
}
