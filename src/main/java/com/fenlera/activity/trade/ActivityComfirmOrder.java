/*
 * Shows the order confirmation screen for the cart items passed in the launching intent, renders
 * receiver, delivery, invoice, products, coupon, gift card, payment and fee breakdown, then
 * submits the order and routes to gift card payment, third-party payment, or the success or
 * failure screen. Every request goes through one HttpHandler that is tagged with an ACTION_
 * constant first. doInBackground parses the JSON into mOrderComfirmDetail, mOrderFee or
 * mOrderPaymentData by that tag, and onPostExecute dispatches on the same tag to update the UI.
 * Address, invoice and coupon sub-screens are started for result, and their handlers patch
 * mOrderComfirmDetail and redraw only the affected parts. Most refresh methods assume
 * mOrderComfirmDetail is already loaded and valid, which is why clicks other than back are ignored
 * until then.
 */
package com.fenlera.activity.trade;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlera.Fenlera;
import com.fenlera.R;
import com.fenlera.activity.BaseLoadingActivity;
import com.fenlera.activity.address.ActivityAddressEdits;
import com.fenlera.activity.address.ActivityAddresses;
import com.fenlera.activity.common.ActivityInvoices;
import com.fenlera.activity.coupon.ActivityUseCopons;
import com.fenlera.bean.Invoice;
import com.fenlera.bean.order.CarriageBean;
import com.fenlera.bean.order.ConfirmOrderFee;
import com.fenlera.bean.order.OrderComfirmDetail;
import com.fenlera.bean.order.OrderProduct;
import com.fenlera.bean.pay.OrderPayResult;
import com.fenlera.bean.pay.OrderPayResultSnap;
import com.fenlera.bean.pay.OrderPaymentData;
import com.fenlera.bean.pay.PayType;
import com.fenlera.bean.pay.PaymentData;
import com.fenlera.dao.Dao;
import com.fenlera.http.HttpRequest;
import com.fenlera.http.Paraser;
import com.fenlera.pay.OnPaymentCompleteListener;
import com.fenlera.pay.OnPaymentSelectedListener;
import com.fenlera.pay.PayUitls;
import com.fenlera.pay.PaymentView;
import com.fenlera.view.DeliveryPopupView;
import com.lib.api.bean.AddressBean;
import com.lib.api.bean.Coupon;
import com.lib.api.http.HttpHandler;
import com.lib.api.http.OnHttpCallbackListener;
import com.tool.Log;
import com.tool.pay.IPayment;
import com.tool.pay.PaymentFactory;
import com.tool.util.UIUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

/**
 * 订单确认页
 */
public class ActivityComfirmOrder extends BaseLoadingActivity implements View.OnClickListener, OnHttpCallbackListener,
		CompoundButton.OnCheckedChangeListener, DeliveryPopupView.OnDeliverySelectedListener, OnPaymentSelectedListener,
		OnPaymentCompleteListener {
	/**
	 * HTML templates passed to Html.fromHtml; ORDER_FEE_DETAIL takes the accumulated rows first
	 * and the red-highlighted total second.
	 */
	private final String RED_COLOR_TEXT = "<font color='#b20700'>%s</font>";
	private final String ORDER_FEE_DETAIL = "%1$s<font color='#b20700'>%2$s</font>";
	private final String INVOICE_VALUE_FORMAT = "<font color='#999999'>%1$s</font>%2$s";
	/**
	 * Each label row and fee row ends with this break, so the label column and the amount column
	 * keep the same row count and line up.
	 */
	private final String HTML_SPACE = "<br>";
	/**
	 * Request codes for startActivityForResult, matched again in onActivityResult.
	 */
	private final int FLAG_ADDRESS_CHOOSE = 9; // 选择地址
	private final int FLAG_ADDRESS_NEW = 10; // 新增地址
	private final int FLAG_INVOICE = 12;
	private final int FLAG_USE_COUPON = 13;
	/**
	 * Tags stored on mHandler before each request and read back as "tage" from the response bundle
	 * to choose the parser and the UI handler; they overlap numerically with the FLAG_ codes but
	 * travel through a separate channel.
	 */
	private final int ACTION_OBTAN_CONFIRM_ORDER = 10;
	private final int ACTION_UPDATE_COMFIRM_ORDER = 11;
	private final int ACTION_SUBMIT_ORDER = 12;
	/**
	 * Indexed by the express value minus one, so express 1 to 3 maps onto these three strings in
	 * refreshDelivery.
	 */
	private final int[] mDeliveryArray = { R.string.delivery_work_day, R.string.delivery_all, R.string.delivery_rest_day };

	/**
	 * Payment availability code copied from the detail in refresh and possibly replaced by the
	 * address support flag in onAddressChanged; it is passed into the payment result objects.
	 */
	private int code;
	/**
	 * Image size sent with the settlement request in load.
	 */
	private int width;
	private int height;
	private String INVOICE_TYPE;
	private String INVOICE_TITLE;
	private String INVOICE_CONTENT;
	boolean isLakalaInstalled;
	/**
	 * Guards against double submission: set in submitOrder when the request goes out, cleared in
	 * handleSubmitOrder or onPaymentUnvailde.
	 */
	private boolean isLoad = false;

	private int IMAGE_HEIGHT;
	private int IMAGE_WIDTH;

	private ViewGroup mLayoutProduct;
	/**
	 * Whether the gift card balance is deducted; refreshGiftCard sets it from balance > 0, and
	 * afterwards it follows the checkbox.
	 */
	private boolean mIsUseGiftCard;
	private TextView mGiftCardDetail;
	private View mLayoutGiftCard;
	private CheckBox mSelectUseGiftCard;
	private TextView mCouponDetail;
	private TextView mDeliveryDetail;
	private TextView mInvoiceDetail;
	private TextView mPayAmount;
	private TextView mPayName;

	// 支付方式
	private PaymentView mPaymentView;
	private TextView mPaymentTip;

	// 收货人地址
	private View mLayoutSelectAddress; // 选择地址
	private View mLayoutAddress; // 地址信息
	private TextView mName;
	private TextView mPhone;
	private TextView mAddressDetail;

	private HttpHandler mHandler;
	/**
	 * Pipe-separated item ids from the intent extra "data", with one trailing pipe stripped in
	 * onCreate.
	 */
	private String mShopDetailIds;

	// 订单费用组件
	private TextView mPaymentDetail;
	private TextView mPaymentFee;

	// 收货地址，发票收货地址
	private AddressBean mReceiveAddress;
	/**
	 * Starts equal to the receive address on load; submitOrder sends its id as the invoice
	 * address, falling back to the receive address when null.
	 */
	private AddressBean mInvoiceAddress;
	/**
	 * Null until the first settlement response is parsed in doInBackground.
	 */
	private OrderComfirmDetail mOrderComfirmDetail;// 确认订单信息
	/**
	 * Fee recalculated by the server after a coupon is applied; when null or invalid, all amounts
	 * fall back to mOrderComfirmDetail.
	 */
	private ConfirmOrderFee mOrderFee;// 设置费用信息
	/**
	 * Parsed response of the submit request, consumed by handleSubmitOrder.
	 */
	private OrderPaymentData mOrderPaymentData;// 提交清算信息

	private DeliveryPopupView mPopupDeliveryView;// 配送方式弹出框
	/**
	 * Currently applied coupon; null means none is applied.
	 */
	private Coupon mCoupon;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comfirm_order);
		Intent data = getIntent();
		mIsUseGiftCard = false;
		// Trailing pipe removal uses lastIndexOf, so "a|b|" becomes "a|b" and only one separator
		// is dropped.
		mShopDetailIds = data.getStringExtra("data");
		if (!TextUtils.isEmpty(mShopDetailIds)) {
			if (mShopDetailIds.endsWith("|")) {
				mShopDetailIds = mShopDetailIds.substring(0, mShopDetailIds.lastIndexOf("|"));
			}
			mIsUseGiftCard = false;
			initView();
		} else {
			Log.w("orderComfirme", "order comfirme information is Illegal!");
			// Calling finish inside onCreate skips onStart and onResume, so load never runs
			// without the handler that initView creates.
			finish();
		}
	}

	/**
	 * 初始化视图
	 */
	private void initView() {

		setContentView(R.layout.activity_comfirm_order);
		// Dimension resources used as the requested image size; IMAGE_WIDTH and IMAGE_HEIGHT below
		// read the same dimensions for product image URLs.
		width = (int) getResources().getDimension(R.dimen.ui_cart_image_w);
		height = (int) getResources().getDimension(R.dimen.ui_cart_image_h);
		View layout = findViewById(R.id.title);
		((TextView) layout.findViewById(R.id.tv_title_center)).setText(R.string.submit_order);
		layout.findViewById(R.id.bt_title_left).setOnClickListener(this);
		mPayAmount = (TextView) findViewById(R.id.pay_amount);
		mPayName = (TextView) findViewById(R.id.pay_name);
		// 选择收货地址
		layout = findViewById(R.id.layout_address_information);
		mLayoutSelectAddress = layout.findViewById(R.id.receive_address);
		mLayoutSelectAddress.setOnClickListener(this);
		// 收货地址
		mLayoutAddress = layout.findViewById(R.id.layout_address);
		mLayoutAddress.setOnClickListener(this);
		mName = (TextView) mLayoutAddress.findViewById(R.id.receive_name);
		mPhone = (TextView) mLayoutAddress.findViewById(R.id.receive_phone);
		mAddressDetail = (TextView) mLayoutAddress.findViewById(R.id.receive_address_detail);
		// 快递状态
		mDeliveryDetail = (TextView) layout.findViewById(R.id.delivery_information);
		mDeliveryDetail.setOnClickListener(this);
		// 发票详情
		layout = findViewById(R.id.layout_invoice_information);
		mInvoiceDetail = (TextView) layout.findViewById(R.id.invoice_information);
		layout.setOnClickListener(this);
		// 商品详情
		layout = findViewById(R.id.layout_product_information);
		mLayoutProduct = (ViewGroup) layout.findViewById(R.id.product_information);
		// 优惠券
		layout.findViewById(R.id.coupon_information).setOnClickListener(this);
		mCouponDetail = (TextView) layout.findViewById(R.id.coupon_detail);
		// 礼品卡
		layout = findViewById(R.id.layout_giftcard_information);
		mLayoutGiftCard = layout;
		mGiftCardDetail = (TextView) layout.findViewById(R.id.giftcard_information);
		mSelectUseGiftCard = (CheckBox) layout.findViewById(R.id.action_choose);
		mSelectUseGiftCard.setOnCheckedChangeListener(this);
		EditText editGiftCardPwd = (EditText) layout.findViewById(R.id.giftcard_input_passwrod);
		editGiftCardPwd.setText(R.string.giftcard_need_input_password);
		// 支付方式
		layout = findViewById(R.id.layout_payment_information);
		mPaymentTip = (TextView) layout.findViewById(R.id.payment_information);
		mPaymentView = (PaymentView) layout.findViewById(R.id.layout_payments);
		mPaymentView.setOnPaymentSelectListener(this);
		mPaymentDetail = (TextView) findViewById(R.id.pay_amount_detail); // 实际付款明细
		mPaymentFee = (TextView) findViewById(R.id.pay_amount_fee); // 费用明细
		findViewById(R.id.action_submit_order).setOnClickListener(this);
		isLoad = false;
		IMAGE_HEIGHT = (int) getResources().getDimension(R.dimen.ui_cart_image_h);
		IMAGE_WIDTH = (int) getResources().getDimension(R.dimen.ui_cart_image_w);

		// 是否扫卡切加载扫卡模块
		IPayment ilaklala = PaymentFactory.createPayment(this, 21, 0);
		isLakalaInstalled = ilaklala.isPaymentVailde(-1);
		ilaklala.onDestory();

		// The handler calls back into this activity; onDestroy releases it.
		mPopupDeliveryView = new DeliveryPopupView(this, this);
		mHandler = new HttpHandler(this, this);
		INVOICE_TYPE = getString(R.string.tip_invoice_type);
		INVOICE_TITLE = getString(R.string.tip_invoice_title);
		INVOICE_CONTENT = getString(R.string.tip_invoice_content);
	}

	@Override
	protected void onResume() {
		// Loads on first display and retries while no valid detail exists; once a valid detail is
		// held, returning from sub-screens keeps the local edits instead of refetching.
		if (mOrderComfirmDetail == null || !mOrderComfirmDetail.isValide()) {
			startLoad();
			load();
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		if (mHandler != null) {
			mHandler.onDestory();
		}
		super.onDestroy();
	}

	/**
	 * 加载确认订单信息
	 */
	@Override
	protected void load() {
		// The tag must be set before the request so the response is routed to the confirm-order
		// parser and handler.
		mHandler.setTage(ACTION_OBTAN_CONFIRM_ORDER);
		HttpRequest.submitSettlement(mHandler, 45000, mShopDetailIds, width, height, 1);
	}

	/**
	 * 刷新操作：收货人、配送方式、发票、商品信息、礼品卡、支付方式和订单费用
	 */
	private void refresh() {
		// Order matters: refreshGiftCard sets mIsUseGiftCard and the payment list is installed
		// before refreshOrderFee reads both, and code is copied from the detail last.
		if (mOrderComfirmDetail.isValide()) {
			refreshAddress();
			refreshDelivery();
			refreshInvoice();
			refreshProduct();
			refreshGiftCard();
			mPaymentView.setPayments(mOrderComfirmDetail.getPayments(), mOrderComfirmDetail.getLastPayment(),
					mOrderComfirmDetail.getCode(), 10);
			refreshOrderFee();
			code = mOrderComfirmDetail.getCode();
		}
	}

	/**
	 * 刷新收货地址
	 */
	private void refreshAddress() {
		if (mReceiveAddress == null) {
			mLayoutSelectAddress.setVisibility(View.VISIBLE);
			mLayoutAddress.setVisibility(View.GONE);
		} else {
			mLayoutSelectAddress.setVisibility(View.GONE);
			mLayoutAddress.setVisibility(View.VISIBLE);
			mName.setText(mReceiveAddress.getName());
			mPhone.setText(mReceiveAddress.getPhone());
			// Province, city, area, town and street are concatenated without separators.
			mAddressDetail.setText(mReceiveAddress.getProvinceName() + mReceiveAddress.getCityName()
					+ mReceiveAddress.getAreaName() + mReceiveAddress.getTownName() + mReceiveAddress.getAddress());
		}
	}

	/**
	 * 刷新配送方式
	 */
	private void refreshDelivery() {
		// For example express 2 gives index 1 and shows delivery_all; 0 or anything above 3 shows
		// the "select delivery" prompt.
		int id = mOrderComfirmDetail.getExpress() - 1;
		if (id >= 0 && id < 3) {
			mDeliveryDetail.setText(mDeliveryArray[id]);
		} else {
			mDeliveryDetail.setText(R.string.select_delivery);
		}
	}

	/**
	 * 刷新发票
	 */
	private void refreshInvoice() {
		Invoice invoice = mOrderComfirmDetail.getInvoice();
		// The default title is written back into the invoice object, so submitOrder later sends it
		// as well.
		if (TextUtils.isEmpty(invoice.getTitle())) {
			invoice.setTitle(getString(R.string.invoice_title_defualt));
		}
		StringBuilder builder = new StringBuilder();
		// Each row is a grey label followed by its value, with rows separated by a line break.
		builder.append(String.format(INVOICE_VALUE_FORMAT, INVOICE_TYPE, invoice.getTypeDes()));
		builder.append(HTML_SPACE);
		builder.append(String.format(INVOICE_VALUE_FORMAT, INVOICE_TITLE, invoice.getTitle()));
		builder.append(HTML_SPACE);
		builder.append(String.format(INVOICE_VALUE_FORMAT, INVOICE_CONTENT, invoice.getContent()));
		Spanned sp = Html.fromHtml(builder.toString());
		mInvoiceDetail.setText(sp);
	}

	/**
	 * 刷新商品列表
	 */
	private void refreshProduct() {
		if (mOrderComfirmDetail.getProduct() != null) {
			// Reuses existing row views: missing ones are inflated, extras are removed, then rows
			// are bound by index; for example 5 rows and 3 products removes rows 4 and 3.
			int childCount = mLayoutProduct.getChildCount();
			int count = mOrderComfirmDetail.getProduct().size();
			if (childCount < count) {
				createAndAddProduct(count - childCount);
			} else if (childCount > count) {
				// 从末尾移除多余的视图，避免下标移位
				for (int i = childCount - 1; i >= count; i--) {
					mLayoutProduct.removeViewAt(i);
				}
			}
			for (int i = 0; i < count; i++) {
				Object tag = mLayoutProduct.getChildAt(i).getTag();
				// Only rows carrying a ViewHolder tag are bound; createAndAddProduct attaches one
				// to every row it inflates.
				if (tag != null && tag instanceof ViewHolder) {
					ViewHolder holder = (ViewHolder) tag;
					OrderProduct product = mOrderComfirmDetail.getProduct().get(i);
					// 构建图片URL
					Dao.buildImageURL(product, IMAGE_WIDTH, IMAGE_HEIGHT);
					bindImage(product.getKey(), product.getUrl(), holder.image, null);
					holder.brandAndName.setText(product.getBrand() + product.getName());
					holder.firstPropAndPrice.setText(product.getFristPropName() + ":" + product.getFristPropValue() + "\n"
							+ getString(R.string.order_product_price, product.getPrice()));
					// The second property is left out when its name is empty, while the count line
					// is always shown.
					holder.secondPropAndCount.setText((TextUtils.isEmpty(product.getSecondPropName()) ? "" : product.getSecondPropName()
							+ ":" + product.getSecondPropValue())
							+ "\n" + getString(R.string.order_product_count, product.getCount()));
				}
			}
		}
	}

	/**
	 * 刷新优惠券
	 * 
	 * @param discount
	 *            使用优惠券省下来的金额
	 */
	private void refreshCoupon(int discount) {
		// With a coupon applied and discount >= 0 the saved amount is shown; otherwise a null
		// coupon list shows "unusable", and a non-null list shows its size in red.
		if (mCoupon != null && discount >= 0) {
			mCouponDetail.setText(getString(R.string.coupon_has, discount));
		} else if (mOrderComfirmDetail.getCoupons() == null) {
			mCouponDetail.setText(R.string.coupon_unuse);
		} else {
			mCouponDetail.setText(Html.fromHtml(getString(R.string.coupon_useable,
					String.format(RED_COLOR_TEXT, mOrderComfirmDetail.getCoupons().size()))));
		}
	}

	/**
	 * 刷新礼品卡的实际支付金额
	 */
	private void refreshGiftCardPayAmount() {
		int giftCartBalance = mOrderComfirmDetail.getGiftCardBalance();
		// The displayed deduction is min(amount, balance); for example balance 50 and amount 30
		// show a balance of 50 and a deduction of 30.
		int amount = (mOrderFee == null || !mOrderFee.isValide()) ? mOrderComfirmDetail.getPayAmount() : mOrderFee.getPayAmount();
		mLayoutGiftCard.setVisibility(View.VISIBLE);
		mGiftCardDetail.setText(getString(R.string.giftcard_detail, giftCartBalance, Math.min(amount, giftCartBalance)));
	}

	/**
	 * 
	 * 显示礼品卡状态
	 */
	private void refreshGiftCard() {
		// Reset on every full refresh; setChecked fires onCheckedChanged when the state changes,
		// which recomputes fees too.
		mIsUseGiftCard = mOrderComfirmDetail.getGiftCardBalance() > 0;
		mSelectUseGiftCard.setChecked(mIsUseGiftCard);
		if (mIsUseGiftCard) {
			refreshGiftCardPayAmount();
		} else {
			mLayoutGiftCard.setVisibility(View.GONE);
		}
	}

	/**
	 * 刷新支付方式
	 */
	private void refreshPayment() {
		PayType pay = mPaymentView.getPayment();
		// The tip shows what remains after the gift card; amount 100 with balance 30 shows 70, and
		// with balance 150 shows 0.
		int payAmount = (mOrderFee == null || !mOrderFee.isValide()) ? mOrderComfirmDetail.getPayAmount() : mOrderFee.getPayAmount();
		if (mIsUseGiftCard) {
			payAmount -= Math.min(payAmount, mOrderComfirmDetail.getGiftCardBalance());
		}
		if (pay != null) {
			mPayName.setText(pay.getName());
			mPaymentTip.setText(getString(R.string.payment_pay_left_amount, pay.getName(), payAmount));
		}
	}

	private void refreshOrderFee() {
		// The gift card row is refreshed whenever a balance exists, whether or not the checkbox is
		// ticked.
		if (mOrderComfirmDetail.getGiftCardBalance() > 0) {
			refreshGiftCardPayAmount();
		}
		refreshPayment();
		CarriageBean carrige = null;
		int payAmount = 0;
		int discountAmount = 0;
		// The gift card deduction is capped at the payable amount in both branches; amount 100
		// with balance 150 gives a deduction of 100 and a payable of 0.
		int giftCardAmount = mIsUseGiftCard ? mOrderComfirmDetail.getGiftCardBalance() : 0;
		if (mOrderFee == null || !mOrderFee.isValide()) {
			payAmount = mOrderComfirmDetail.getPayAmount();
			giftCardAmount = Math.min(giftCardAmount, payAmount);
			payAmount -= giftCardAmount;
			carrige = mOrderComfirmDetail.getCarriage();
		} else {
			// Fee path: carriage falls back to the detail's carriage when the recalculated fee has
			// none, and the coupon discount comes only from this path.
			carrige = mOrderFee.getCarriage();
			if (carrige == null) {
				carrige = mOrderComfirmDetail.getCarriage();
			}
			payAmount = mOrderFee.getPayAmount();
			discountAmount = mOrderFee.getDiscountAmount();
			giftCardAmount = Math.min(giftCardAmount, payAmount);
			payAmount -= giftCardAmount;
		}
		refreshCoupon(discountAmount);
		refreshConfirmOrderFee(mOrderComfirmDetail.getTotalAmount(), payAmount, discountAmount, giftCardAmount, carrige);
	}

	/**
	 * 刷新待支付的金额和费用明细
	 * 
	 * @param totlalAmount
	 *            商品总额
	 * @param payAmount
	 *            实际支付额
	 * @param discountAmount
	 *            优惠券金额
	 * @param giftcardAmount
	 *            礼品卡
	 * @param bean
	 *            运费和优惠费用
	 */
	private void refreshConfirmOrderFee(int totlalAmount, int payAmount, int discountAmount, int giftcardAmount, CarriageBean bean) {
		String payDetail = null;
		String payFee = null;
		// bean must not be null; both the reduction row and its amount depend on it.
		int reduction = bean.getReduction();
		// Labels go to mPaymentDetail and amounts to mPaymentFee; rows are added to both in the
		// same order (total, gift card, coupon, carriage, reduction, then the highlighted pay
		// total) so the columns line up.
		mPayAmount.setText(getString(R.string.pay_amount, payAmount));
		String totalAmount = getString(R.string.order_confirm_mark, getString(R.string.product_amount)) + HTML_SPACE;
		String totalAmountFee = getString(R.string.order_confirm_fee, " ", totlalAmount) + HTML_SPACE;
		String carriage = getString(R.string.order_confirm_mark, getString(R.string.order_carriage)) + HTML_SPACE;
		String carriageFee = getString(R.string.order_confirm_fee, " ", bean.getAmount()) + HTML_SPACE;
		String s = getString(R.string.order_confirm_mark, bean.getDesc()) + HTML_SPACE;
		String s1 = getString(R.string.order_confirm_fee, "-", bean.getReduction()) + HTML_SPACE;
		String s2 = getString(R.string.order_confirm_mark, getString(R.string.order_coupon)) + HTML_SPACE;
		String s3 = getString(R.string.order_confirm_fee, "-", discountAmount) + HTML_SPACE;
		String payAount = getString(R.string.order_confirm_mark, getString(R.string.pay_total_amount));
		String payAountFee = getString(R.string.order_confirm_fee, " ", payAmount);
		String s4 = null, s5 = null;
		if (giftcardAmount > 0) {
			s4 = getString(R.string.order_confirm_mark, getString(R.string.order_giftcard)) + HTML_SPACE;
			s5 = getString(R.string.order_confirm_fee, "-", giftcardAmount) + HTML_SPACE;
		}
		// Gift card, coupon and reduction rows are omitted when their amount is zero or negative;
		// total and carriage always appear.
		payDetail = totalAmount + (giftcardAmount <= 0 ? "" : s4) + (discountAmount <= 0 ? "" : s2) + carriage + (reduction <= 0 ? "" : s);
		payFee = totalAmountFee + (giftcardAmount <= 0 ? "" : s5) + (discountAmount <= 0 ? "" : s3) + carriageFee + (reduction <= 0 ? "" : s1);
		mPaymentDetail.setText(Html.fromHtml(String.format(ORDER_FEE_DETAIL, payDetail, payAount)));
		mPaymentFee.setText(Html.fromHtml(String.format(ORDER_FEE_DETAIL, payFee, payAountFee)));
	}

	/**
	 * 创建并添加商品视图
	 */
	private void createAndAddProduct(int count) {
		for (int i = 0; i < count; i++) {
			ViewHolder holder = new ViewHolder();
			View child = LayoutInflater.from(this).inflate(R.layout.layout_adapter_order_item_view, null);
			child.setBackgroundResource(R.color.bg_activity);
			holder.image = (ImageView) child.findViewById(R.id.image);
			holder.brandAndName = (TextView) child.findViewById(R.id.txt_item_0);
			holder.firstPropAndPrice = (TextView) child.findViewById(R.id.txt_item_1);
			holder.secondPropAndCount = (TextView) child.findViewById(R.id.txt_item_2);
			// The divider is shown on every row of this batch except the last one inflated.
			if (i < count - 1) {
				child.findViewById(R.id.line).setVisibility(View.VISIBLE);
			}
			child.setTag(holder);
			mLayoutProduct.addView(child);
		}
	}

	/**
	 * 填写发票内容
	 */
	private void writeInvoice() {
		Intent i = new Intent(this, ActivityInvoices.class);
		// Passes the current invoice, the invoice address list and the chosen invoice address; the
		// result returns to onActivityResultForInvoice.
		i.putExtra("data", mOrderComfirmDetail.getInvoice());
		if (mOrderComfirmDetail.getInvoiceAddress() != null) {
			i.putExtra("address", mOrderComfirmDetail.getInvoiceAddress());
		}
		if (mInvoiceAddress != null) {
			i.putExtra("desc", mInvoiceAddress);
		}
		startActivityForResult(i, FLAG_INVOICE);
		MobclickAgent.onEvent(this, "Submit_Order_XiuGaiFaPiao");
	}

	/**
	 * 选择收货地址
	 */
	private void selectReceiveAddress() {
		ArrayList<AddressBean> list = mOrderComfirmDetail.getReceiveAddress();
		// With saved addresses the list screen opens; otherwise the editor opens for a new one,
		// and each request code routes to its own result handler.
		if (list != null && !list.isEmpty()) {
			Intent data = new Intent(this, ActivityAddresses.class);
			data.putExtra("data", list);
			data.putExtra("flag", 18);
			data.putExtra("type", false);
			data.putExtra("caller", "Submit_Order_");
			startActivityForResult(data, FLAG_ADDRESS_CHOOSE);
		} else {
			Intent data = new Intent(this, ActivityAddressEdits.class);
			data.putExtra("flag", 23);
			data.putExtra("type", false);
			data.putExtra("caller", "Submit_Order_");
			startActivityForResult(data, FLAG_ADDRESS_NEW);
		}
	}

	/**
	 * 使用优惠券
	 */
	private void useCouponTicketOrCode() {
		// Passes the available coupons, the current coupon and the item ids; the result returns to
		// onActivityResultForCoupon.
		Intent data = new Intent(this, ActivityUseCopons.class);
		if (mOrderComfirmDetail.getCoupons() != null) {
			data.putExtra("extra", mOrderComfirmDetail.getCoupons());
		}
		if (mCoupon != null) {
			data.putExtra("data", mCoupon);
		}
		data.putExtra("id", mOrderComfirmDetail.getShopDetailIds());
		startActivityForResult(data, FLAG_USE_COUPON);
	}

	/**
	 * 更新确认订单费用接口
	 */
	private void updateConfiremOrderFee(Coupon coupon) {
		// Does nothing for a null coupon. Coupon type 2 maps to flag "2" and any other type to
		// "1", the same mapping submitOrder uses; the response is parsed into mOrderFee.
		if (coupon != null) {
			String couponFlag;
			if (coupon.getType() == 2) {
				couponFlag = "2";
			} else {
				couponFlag = "1";
			}
			String couponId = coupon.getId();
			mHandler.setTage(ACTION_UPDATE_COMFIRM_ORDER);
			HttpRequest.updateConfiremOrder(mHandler, 45000, mOrderComfirmDetail.getShopDetailIds(), couponId, couponFlag, "", 2);
		}
	}

	/**
	 * 执行提交订单并支付
	 */
	private void submitOrder() {
		// Runs only when the payment utility accepts the selected payment and no submission is in
		// flight.
		if (PayUitls.getInstance().checkPaymentValideable(this, mPaymentView.getPayment()) && !isLoad) {
			// Checks run in order: a missing address opens the selector, then express < 1 means no
			// delivery method has been chosen.
			if (mReceiveAddress == null) {
				UIUtils.displayToast(this, R.string.tip_must_select_receive_address_first);
				selectReceiveAddress();
			} else if (mOrderComfirmDetail.getExpress() < 1) {
				UIUtils.displayToast(this, R.string.tip_must_select_dilery_first);
			} else {
				// Set before the request so repeated taps are ignored until the response or an
				// unusable-payment callback clears it.
				isLoad = true;
				Fenlera.showProgressbar(this, getString(R.string.tip_processing));
				Invoice invoice = mOrderComfirmDetail.getInvoice();
				String invoiceAddressId = null;
				if (mInvoiceAddress != null) {
					invoiceAddressId = mInvoiceAddress.getId();
				} else {
					invoiceAddressId = mReceiveAddress.getId();
				}
				// Without a coupon, id "0" and an empty flag are sent.
				String couponId = "0";
				String couponFlag = "";
				if (mCoupon != null) {
					couponId = mCoupon.getId();
					if (mCoupon.getType() == 2) {
						couponFlag = "2";
					} else {
						couponFlag = "1";
					}
				}
				mHandler.setTage(ACTION_SUBMIT_ORDER);
				PayType payType = mPaymentView.getPayment();
				// The gift card flag is sent as 1 or 0 together with the selected payment's id and
				// sub-id, the address, express and invoice fields.
				Fenlera.getAPI().submitAndPayOrder(mHandler, 45000, Dao.getUser().getId(), Dao.getUser().getSessionId(), mOrderComfirmDetail.getShopDetailIds(),
						(mIsUseGiftCard ? 1 : 0), payType.getId(), payType.getSubId(), mReceiveAddress.getId(), mOrderComfirmDetail.getExpress(), 1,
						0, invoice.getTitle(), invoice.getContent(), invoiceAddressId, couponId, couponFlag, 2);
				addUMengEvent(payType.getSubId());
			}
		}
	}

	private void addUMengEvent(int subPayId) {
		// The gift card event is sent in addition to any payment event.
		if (mIsUseGiftCard) {
			MobclickAgent.onEvent(this, "Submit_Order_Card");
		}
		String event = null;
		// Maps the selected sub-payment id to an analytics event name; ids not listed send no
		// payment event.
		switch (subPayId) {
		case 38:
			event = "Submit_Order_ZhiFuBao";
			break;
		case 36:
			event = "Submit_Order_YinLian";
			break;
		case 67:
			event = "Submit_Order_HuoDaoPos";
			break;
		case 68:
			event = "Submit_Order_HuoDaoXianJin";
			break;
		case 43:
			event = "Submit_Order_LaKaLa";
			break;
		default:
			break;
		}
		if (!TextUtils.isEmpty(event)) {
			MobclickAgent.onEvent(this, event);
		}
	}

	/**
	 * 支付礼品卡
	 */
	private void payWithGiftCard() {
		Intent data = new Intent(this, ActivityPayGiftCards.class);
		// Builds the pending payment with a one-hour expiry (60 * 60 * 1000 ms), hands it to the
		// gift card payment screen and closes this one.
		OrderPayResult value = new OrderPayResult();
		value.setExpireTime(60 * 60 * 1000L);
		value.setOrderId(mOrderPaymentData.getOrderId());
		value.setAmount(mOrderPaymentData.getAmount());
		value.setDate(mOrderPaymentData.getDate());
		value.setCode(code);
		value.setPayment(mPaymentView.getPayment());
		value.setGiftcard(mOrderPaymentData.getGiftCardBalance());
		value.setPayments(mOrderPaymentData.getPayments());
		value.setType(10);
		data.putExtra("data", value);
		startActivity(data);
		MobclickAgent.onEvent(this, "Submit_Order_Card");
		finish();
	}

	/**
	 * 第三方支付
	 */
	private void payWithThirdPayment(PaymentData detail) {
		MobclickAgent.onEvent(this, "Submit_Order_BuYongCard");
		// Falls back to the selected payment when the response carries none; this activity
		// receives the completion callbacks.
		if (detail.getPayment() == null) {
			detail.setPayment(mPaymentView.getPayment());
		}
		PayUitls.getInstance().startPay(this, this, detail, 10);
	}

	/**
	 * 收货地址改变时刷新可用的支付方式
	 */
	private void onAddressChanged() {
		// Only when the detail's code is 1 does the address decide availability: a supported
		// address keeps 1, otherwise code becomes 0 and the payment list is refreshed.
		if (mReceiveAddress != null && mOrderComfirmDetail.getCode() == 1) {
			code = mReceiveAddress.isSupport() ? 1 : 0;
			mPaymentView.refreshPayment(code);
		}
	}

	/**
	 * 新增地址
	 */
	private void onActivityResultForNewAddress(Intent data) {
		// The new address is appended to the detail's list, so the next selectReceiveAddress opens
		// the list screen instead of the editor.
		if (data.hasExtra("data")) {
			mReceiveAddress = (AddressBean) data.getSerializableExtra("data");// 选择的地址
		}
		if (mReceiveAddress != null) {
			if (mOrderComfirmDetail.getReceiveAddress() == null) {
				mOrderComfirmDetail.setReceiveAddress(new ArrayList<AddressBean>());
			}
			mOrderComfirmDetail.getReceiveAddress().add(mReceiveAddress);
		}
		refreshAddress();
		onAddressChanged();
	}

	/**
	 * 选择地址
	 */
	private void onActivityResultForChooseAddress(Intent data) {
		// The selected address and the possibly edited list are returned separately; each is
		// applied only when present.
		if (data.hasExtra("address")) { // 原始选择的地址
			mReceiveAddress = (AddressBean) data.getSerializableExtra("address");
		}
		if (data.hasExtra("data")) { // 更新的地址列表
			ArrayList<AddressBean> list = (ArrayList<AddressBean>) data.getSerializableExtra("data");
			if (list != null) {
				mOrderComfirmDetail.setReceiveAddress(list);
			}
		}
		refreshAddress();
		onAddressChanged();
	}

	/**
	 * 使用优惠券
	 */
	private void onActivityResultForCoupon(Intent data) {
		// The returned list replaces the detail's coupons, so the selection flags set on the other
		// screen are kept.
		if (data.hasExtra("extra")) {// 更新过的优惠券
			ArrayList<Coupon> list = (ArrayList<Coupon>) data.getSerializableExtra("extra");
			mOrderComfirmDetail.setCoupons(list);
		}

		if (data.hasExtra("data")) {// 选择的优惠券
			Coupon cp = (Coupon) data.getSerializableExtra("data");
			if (cp.isSelected()) {
				// Reselecting the coupon already applied sends no request.
				if (mCoupon == null || !(cp.getId().equals(mCoupon.getId()))) {
					mCoupon = cp;
					// When a type-2 coupon is chosen, the selection flags on the listed coupons
					// are cleared.
					if (cp.getType() == 2 && mOrderComfirmDetail.getCoupons() != null) {
						for (Coupon p : mOrderComfirmDetail.getCoupons()) {
							if (p != null) {
								p.setSelected(false);
							}
						}
					}
					updateConfiremOrderFee(cp);
				}
			} else if (mCoupon != null) {
				mCoupon = null;
				mOrderFee = null;
				refreshOrderFee();
			}
		}
	}

	/**
	 * 选择发票内容
	 */
	private void onActivityResultForInvoice(Intent data) {
		// Invoice, invoice address list and chosen invoice address are each applied only when
		// their extra is present.
		Invoice mInvoice = null;
		if (data.hasExtra("data")) {// 选择的发票
			mInvoice = (Invoice) data.getSerializableExtra("data");
			mOrderComfirmDetail.setInvoice(mInvoice);
		}
		if (data.hasExtra("address")) {// 更新的发票收货地址
			ArrayList<AddressBean> list = (ArrayList<AddressBean>) data.getSerializableExtra("address");
			if (list != null) {
				mOrderComfirmDetail.setInvoiceAddress(list);
			}
		}
		if (data.hasExtra("desc")) { // 原始发票收货地址
			mInvoiceAddress = (AddressBean) data.getSerializableExtra("desc");
		}
		refreshInvoice();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The payment utility sees every result first, including those with null data; the other
		// handlers run only when data is present.
		PayUitls.getInstance().onActivityResult(requestCode, resultCode, data);
		if (data != null) {
			switch (requestCode) {
			case FLAG_ADDRESS_CHOOSE: // 选择刷新地址
				onActivityResultForChooseAddress(data);
				break;
			case FLAG_ADDRESS_NEW: // 新增刷新地址
				onActivityResultForNewAddress(data);
				break;
			case FLAG_INVOICE: // 选择发票内容
				onActivityResultForInvoice(data);
				break;
			case FLAG_USE_COUPON: // 使用优惠券
				// Coupon results are applied only for result code 16.
				if (resultCode == 16 && resultCode == 16) {
					onActivityResultForCoupon(data);
				}
				break;
			default:
				break;
			}
		}
	}

	/** 处理支付成功 */
	@Override
	public void onPaySucceed(OrderPayResultSnap data) {
		// Hands the snapshot to the success screen and closes this one.
		Intent intent = new Intent(getContext(), ActivityPaySucceed.class);
		intent.putExtra("data", data);
		startActivity(intent);
		MobclickAgent.onEvent(this, "Submit_Order_Pay_OK");
		finish();

	}

	/** 处理支付未完成，例如支付中断，用户逃出 */
	@Override
	public void onPayFailed(OrderPayResult data, String error) {
		// Adds a one-hour expiry, the gift card balance and the current code before opening the
		// failure screen.
		data.setExpireTime(60 * 60 * 1000L);
		data.setGiftcard(mOrderComfirmDetail.getGiftCardBalance());
		data.setCode(code);
		Intent intent = new Intent(getContext(), ActivityPayFailed.class);
		intent.putExtra("data", data);
		startActivity(intent);
		MobclickAgent.onEvent(this, "Submit_Order_Pay_ON");
		finish();
	}

	/** 支付方式不可用 */
	@Override
	public void onPaymentUnvailde(int id) {
		// Clears the in-flight flag so the user can pick another payment and resubmit.
		isLoad = false;
		UIUtils.displayToast(this, getString(R.string.error_payment_unuseable, mPaymentView.getPayment().getName()));
	}

	/**
	 * onClickEvent
	 */
	protected void handleOnClickEvent(View v) {
		switch (v.getId()) {
		case R.id.action_submit_order: // 提交订单
			submitOrder();
			break;
		case R.id.layout_invoice_information: // 修改发票类型
			writeInvoice();
			break;
		case R.id.layout_address: // 修改地址
		case R.id.receive_address: // 选择地址
			selectReceiveAddress();
			break;
		case R.id.delivery_information: // 配送方式
			// Tapping the delivery row toggles the popup; a choice comes back through
			// onDeliverySelected.
			if (mPopupDeliveryView.isShowing()) {
				mPopupDeliveryView.dismiss();
				return;
			} else {
				mPopupDeliveryView.setDelivery(mOrderComfirmDetail.getExpress());
				mPopupDeliveryView.show(v);
			}
			break;
		case R.id.coupon_information: // 使用优惠券
			useCouponTicketOrCode();
			break;
		default:
			break;
		}
	}

	/**
	 * 处理确认订单信息
	 */
	protected void handleConfiremOrder(String json) {
		// Overrides the invoice type description set in doInBackground and fills in the default
		// content before the first refresh.
		if (mOrderComfirmDetail.isValide()) {
			mOrderComfirmDetail.getInvoice().setTypeDes(getString(R.string.invoice_title_type));
			mOrderComfirmDetail.getInvoice().setContent(this.getString(R.string.invoice_context_defualt));
			loadFinished();
			refresh();
		} else { // 数据加载失败
			// On an invalid detail the server message is shown, or a fallback string when it is
			// empty, then the screen closes with result 49.
			String str = Paraser.getMessage(json);
			if (TextUtils.isEmpty(str)) {
				str = getString(R.string.tip_data_is_loading);
			}
			UIUtils.displayToast(this, str);
			setResult(49);
			finish();
		}
	}

	/**
	 * 提交订单
	 */
	protected void handleSubmitOrder(String json) {
		// The in-flight flag and progress bar are cleared before branching, so every outcome
		// leaves the screen usable.
		isLoad = false;
		Fenlera.cancelProgressbar();
		if (mOrderPaymentData.isValide()) {
			// On success the locally cached cart count is zeroed and the pending-payment count is
			// incremented.
			Dao.getUserBuyInfo().setCartCount(0);
			Dao.getUserBuyInfo().setWaitPayCount(Dao.getUserBuyInfo().getWaitPayCount() + 1);
			// Routing: a gift card amount > 0 goes to the gift card screen, otherwise a remaining
			// amount > 0 goes to third-party payment, otherwise nothing is left to pay and the
			// order counts as paid.
			if (mOrderPaymentData.getGiftCard() > 0) { // 启动礼品卡支付
				payWithGiftCard();
			} else if (mOrderPaymentData.getAmount() > 0) { // 如果还需要交上游, 则走正常流程
				payWithThirdPayment(mOrderPaymentData);
			} else { // 礼品卡支付成功
				OrderPayResultSnap bean = new OrderPayResultSnap();
				bean.setAmount(mOrderPaymentData.getAmount());
				bean.setOrderId(mOrderPaymentData.getOrderId());
				bean.setDate(mOrderPaymentData.getDate());
				bean.setPayment(mOrderPaymentData.getPayment());
				bean.setType(10);
				onPaySucceed(bean);
			}
		} else {
			// On failure the parsed message or a fallback string is shown; code "3001" only toasts
			// and keeps the screen open, and other codes toast and close it.
			String code = Paraser.getCode(json);
			String error = mOrderPaymentData.getMessage();
			if (TextUtils.isEmpty(error)) {
				error = getString(R.string.tip_submit_order_failed_try_again);
			}
			if ("3001".equals(code)) {
				UIUtils.displayToast(this, error);
			} else if ("3001".equals(code)) {
				OrderPayResult data = new OrderPayResult();
				data.setAmount(mOrderComfirmDetail.getPayAmount());
				data.setCode(mOrderComfirmDetail.getCode());
				data.setDate(Fenlera.formatDate(System.currentTimeMillis(), getString(R.string.format_date)));
				data.setGiftcard(mOrderComfirmDetail.getGiftCardBalance());
				data.setExpireTime(mOrderPaymentData.getExpireTime());
				data.setOrderId(mOrderPaymentData.getOrderId());
				data.setPayment(mPaymentView.getPayment());
				data.setPayments(mOrderComfirmDetail.getPayments());
				data.setType(10);
				onPayFailed(data, error);
			} else {
				UIUtils.displayToast(this, error);
				finish();
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Back always works; other clicks are ignored until a valid detail is loaded.
		if (v.getId() == R.id.bt_title_left) {
			finish();
		} else if (mOrderComfirmDetail != null && mOrderComfirmDetail.isValide()) {
			handleOnClickEvent(v);
		}
	}

	// 异步请求
	@Override
	public void doInBackground(Message msg) {
		// Parses the response into the field that matches the tag; onPostExecute then reads those
		// fields under the same tag.
		Bundle bundle = msg.getData();
		if (bundle != null && bundle.containsKey("data")) { // 有数据
			int tage = bundle.getInt("tage");
			String json = bundle.getString("data");
			switch (tage) {
			case ACTION_OBTAN_CONFIRM_ORDER:
				mOrderComfirmDetail = OrderComfirmDetail.getFromJSONString(json);
				if (mOrderComfirmDetail.isValide()) {
					mOrderComfirmDetail.getInvoice().setTypeDes(getString(R.string.invoice_title));
					// The last used receive address is preselected, and the invoice address starts
					// as the same address.
					mReceiveAddress = mOrderComfirmDetail.getLastReceiveAddress();
					mInvoiceAddress = mReceiveAddress;
				}
				break;

			case ACTION_UPDATE_COMFIRM_ORDER:
				mOrderFee = ConfirmOrderFee.getFromJSONString(json);
				break;
			case ACTION_SUBMIT_ORDER:
				mOrderPaymentData = OrderPaymentData.getFromJSONString(json);
				break;
			default:
				break;
			}

		}
	}

	/**
	 * 根据请求结果更新UI
	 */
	@Override
	public void onPostExecute(Message msg) {
		switch (msg.what) {
		// what -2 cancels the progress bar and closes the screen.
		case -2:
			Fenlera.cancelProgressbar();
			finish();
			break;

		default:
			Bundle bundle = msg.getData();
			if (bundle != null && bundle.containsKey("data")) { // 有数据
				int tage = bundle.getInt("tage");
				String json = bundle.getString("data");
				switch (tage) {
				case ACTION_OBTAN_CONFIRM_ORDER:
					handleConfiremOrder(json);
					break;
				case ACTION_UPDATE_COMFIRM_ORDER:
					// An invalid fee shows the server message, or a coupon-type fallback, and
					// drops the applied coupon.
					if (!mOrderFee.isValide()) {
						String error = Paraser.getMessage(json);
						if (TextUtils.isEmpty(error)) {
							if (mCoupon.getType() == 2) {
								error = getString(R.string.tip_coupon_code_activate_failed);
							} else {
								error = getString(R.string.tip_coupon_ticket_used_failed);
							}
						}
						UIUtils.displayToast(this, error);
						mCoupon = null;
					}
					// A type-2 coupon returned by the server becomes the applied coupon and is
					// marked selected.
					Coupon cp = mOrderFee.getCoupon();
					if (cp != null && cp.getType() == 2) {
						mCoupon = cp;
						mCoupon.setSelected(true);
					}
					refreshOrderFee();
					break;
				case ACTION_SUBMIT_ORDER:
					handleSubmitOrder(json);
					break;
				default:
					break;
				}
			}
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton bt, boolean isChecked) {
		if (bt.getId() == R.id.action_choose) {
			// Toggling the gift card recomputes every amount that depends on the deduction.
			mIsUseGiftCard = isChecked;
			refreshOrderFee();
		}
	}

	/**
	 * 选择快递方式事件
	 * 
	 * @param delivery
	 *            快递方式
	 */
	@Override
	public void onDeliverySelected(int delivery) {
		// Updates the local express value only; it is sent to the server by submitOrder.
		mOrderComfirmDetail.setExpress(delivery);
		refreshDelivery();
	}

	/**
	 * 选择支付方式事件
	 * 
	 * @param payType
	 *            支付方式，见{@link PayType}
	 */
	@Override
	public void onPaymentSelected(PayType payType) {
		// Recomputes the payment name and the remaining-amount tip for the newly selected payment.
		refreshPayment();
	}

}
