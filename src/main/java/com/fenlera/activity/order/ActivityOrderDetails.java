/*
 * Shows one order, lets the user change its receive address, delivery option and invoice while it
 * can still be paid, and then pays for it or cancels it. onResume calls load, which sends
 * queryOrderDetails through the shared HttpHandler. Each reply is parsed in doInBackground, and
 * onPostExecute routes it by its tag to a handle method; refresh then redraws every section from
 * mOrderDetail. isLoading allows only one request at a time. mModifyOrderData keeps the last
 * values the server accepted, and checkOrderInfoChanged compares against it to decide whether
 * modifyOrderInfo must run before payOrder. Payment results come back through onActivityResult and
 * the payment listener callbacks, which call changeOrderStatus.
 */
package com.fenlera.activity.order;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlera.Fenlera;
import com.fenlera.R;
import com.fenlera.activity.BaseLoadingActivity;
import com.fenlera.activity.account.ActivityLogin;
import com.fenlera.activity.address.ActivityAddressEdits;
import com.fenlera.activity.address.ActivityAddresses;
import com.fenlera.activity.common.ActivityInvoices;
import com.fenlera.activity.exchange.ActivityExchangeProduct;
import com.fenlera.activity.logistics.ActivityLogisticsDetails;
import com.fenlera.activity.trade.ActivityPayFailed;
import com.fenlera.activity.trade.ActivityPayGiftCards;
import com.fenlera.activity.trade.ActivityPaySucceed;
import com.fenlera.bean.Invoice;
import com.fenlera.bean.order.CarriageBean;
import com.fenlera.bean.order.OrderDetail;
import com.fenlera.bean.order.OrderProduct;
import com.fenlera.bean.pay.OrderPayResult;
import com.fenlera.bean.pay.OrderPayResultSnap;
import com.fenlera.bean.pay.OrderPaymentData;
import com.fenlera.bean.pay.PayType;
import com.fenlera.bean.pay.PaymentData;
import com.fenlera.dao.Dao;
import com.fenlera.http.Paraser;
import com.fenlera.pay.OnPaymentCompleteListener;
import com.fenlera.pay.OnPaymentSelectedListener;
import com.fenlera.pay.PayUitls;
import com.fenlera.pay.PaymentView;
import com.fenlera.view.DeliveryPopupView;
import com.fenlera.view.TimerTextView;
import com.lib.api.bean.AddressBean;
import com.lib.api.http.HttpHandler;
import com.lib.api.http.OnHttpCallbackListener;
import com.tool.Log;
import com.tool.util.UIUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class ActivityOrderDetails extends BaseLoadingActivity implements View.OnClickListener, OnHttpCallbackListener,
        CompoundButton.OnCheckedChangeListener, DeliveryPopupView.OnDeliverySelectedListener, OnPaymentSelectedListener,
        OnPaymentCompleteListener {
    /**
     * Request codes for startActivityForResult, read only in onActivityResult. FLAG_INVOICE shares
     * the value 10 with TAGE_QUERY_ORDER_DETAILS, but the two groups are compared in different
     * places, so the values do not collide.
     */
    private static final int FLAG_ADDRESS_CHOOSE = 8;
    private static final int FLAG_ADDRESS_NEW = 9;
    private static final int FLAG_INVOICE = 10;
    /**
     * Handler tags: one is set on mHandler before each request and comes back as the "tage" bundle
     * entry, which routes the reply in doInBackground and onPostExecute.
     */
    private static final int TAGE_QUERY_ORDER_DETAILS = 10;
    private static final int TAGE_MODIFY_ORDER_INFORMATION = 11;
    private static final int TAGE_QUERY_ORDER_PAYMENT_DATA = 12;
    private static final int TAGE_CANCEL_ORDER = 13;
    /**
     * Takes two arguments: the HTML lines built so far, then the final line, which is wrapped in a
     * colored font tag.
     */
    private final String ORDER_FEE_DETAIL = "%1$s<font color='#b20700'>%2$s</font>";

    /**
     * Taken from the "data" intent extra; onCreate finishes the screen if it is empty, so it is
     * non-empty whenever views exist.
     */
    private String mOrderId;
    /**
     * Not used here; it is passed on unchanged to the exchange and logistics screens.
     */
    private String mCaller;
    /**
     * Null until the first details reply is parsed, and replaced by each later details reply, so
     * the user's local edits last only until the next load.
     */
    private OrderDetail mOrderDetail;
    /**
     * PIC_W and PIC_H are sent with the details query; IMAGE_WIDTH and IMAGE_HEIGHT are passed to
     * Dao.buildImageURL. All four come from the same two dimension resources.
     */
    private int PIC_W;
    private int PIC_H;
    private int IMAGE_WIDTH;
    private int IMAGE_HEIGHT;

    private DeliveryPopupView mPopupDeliveryView;
    private PaymentView mPaymentView;

    private TextView mPaymentTip;
    private TextView mPaymentDetail;
    private TextView mPaymentFee;

    private TextView mName;
    private TextView mPhone;

    private TextView mAddressDetail;
    private TextView mDeliveryDetail;
    private TextView mInvoiceDetail;

    private TextView mFenleraProductTip;
    private TextView mShangPinProductTip;
    private ViewGroup mLayoutFenleraProduct;
    private ViewGroup mLayoutShangPinProduct;

    private TextView mGiftCardDetail;
    private CheckBox mSelectGiftCard;

    private View mCancelOrder;
    private View mTraceOrder;
    private TimerTextView mTimer;
    private View mExchangeProduct;
    private View mLayoutAction;
    private View mLayoutPay;
    private View mLayoutActionBar;
    private View mLayoutPayment;
    private View mLayoutAddress;
    private View mFenleraProductRoot;
    private View mShangPinProductRoot;
    private View mLayoutGiftCard;
    private View mLayoutSelectAddress;
    private View mAddressIcon;

    private TextView mOrderStatus;
    private TextView mOrderStatusValue;
    /**
     * A two-line label (status name, newline, order number label), built in onCreate and set by
     * refreshStatus.
     */
    private String ORDER_STATUS_NAME;

    /**
     * One handler serves every request, and setTage overwrites its tag. A second request started
     * before the first reply would relabel it, which is why each request method checks isLoading
     * first.
     */
    private HttpHandler mHandler;

    /**
     * Current selections, first taken from the details reply and then replaced by results from the
     * address and invoice screens.
     */
    private AddressBean mReceiveAddress;
    private AddressBean mInvoiceAddress;
    /**
     * Baseline of the express option, invoice and address ids the server last accepted;
     * modifyOrderInfo and checkOrderInfoChanged compare against it.
     */
    private ModifyOrderData mModifyOrderData;

    /**
     * Indexed by express minus one, so express values 1 to 3 map to these strings in order.
     */
    private final int[] mDeliveryArray = {R.string.delivery_work_day, R.string.delivery_all,
            R.string.delivery_rest_day};
    /**
     * Set true when a request starts; cleared by each handle method and by onPaymentUnvailde.
     */
    private boolean isLoading = false;
    /**
     * Whether the gift card balance is applied. refreshGiftCard sets it, the checkbox changes it,
     * and payOrder uses it to choose the payment path.
     */
    private boolean isUseGiftCard;
    /**
     * Starts as the server code on each refresh; onReceiveAddressChanged may override it from the
     * chosen address. It is passed on to the payment screens.
     */
    private int mCode;
    /**
     * Filled in doInBackground and read in handleQuerryOrderPaymentData, so the payment-data reply
     * must be parsed before it is handled.
     */
    private OrderPaymentData mPaymentData;

    private final String SPACE = "&nbsp;";
    private final String ORDER_STATUS_VALUE_FORMAT = "<font color='#de4747'>%1$s</font><br>%2$s";
    /**
     * Set in refresh just before refreshActionBar, so the elapsed time subtracted from the expiry
     * there covers only the time spent in between.
     */
    private long mSysTime;

    /**
     * Inflates the layout and stores view references in the fields that the refresh methods use
     * later. mHandler is created last, after every view the callbacks touch already exists.
     */
    private void initView() {
        setContentView(R.layout.activity_order_details);

        PIC_W = (int) getResources().getDimension(R.dimen.ui_cart_image_w);
        PIC_H = (int) getResources().getDimension(R.dimen.ui_cart_image_h);

        initTitle();

        initOrderBaseInformation();

        // Both product sections share one setup method; the flag chooses which ids to look up and
        // which fields to fill.
        View v_productInformation = findViewById(R.id.layout_root);
        View v_fenlera_product = v_productInformation.findViewById(R.id.layout_fenlera_product_root);
        initProduct(v_fenlera_product, true);
        View v_shangpin_product = v_productInformation.findViewById(R.id.layout_shangpin_product_root);
        initProduct(v_shangpin_product, false);

        initGiftCard();

        initPayments();

        initActionBar();

        mPaymentDetail = (TextView) findViewById(R.id.pay_amount_detail);
        mPaymentFee = (TextView) findViewById(R.id.pay_amount_fee);

        isLoading = false;
        IMAGE_HEIGHT = (int) getResources().getDimension(R.dimen.ui_cart_image_h);
        IMAGE_WIDTH = (int) getResources().getDimension(R.dimen.ui_cart_image_w);

        // The popup reports a choice through onDeliverySelected, because this activity is its
        // listener.
        mPopupDeliveryView = new DeliveryPopupView(this, this);
        mHandler = new HttpHandler(this, this);
    }

    private void initTitle() {
        View v_title = findViewById(R.id.title);
        TextView v_title_name = (TextView) v_title.findViewById(R.id.tv_title_center);
        v_title_name.setText(R.string.title_order_details);
        v_title.findViewById(R.id.bt_title_left).setOnClickListener(this);
        // The right title button serves as the cancel button; refresh makes it visible only when
        // the order can be cancelled.
        mCancelOrder = v_title.findViewById(R.id.bt_title_right);
        mCancelOrder.setBackgroundResource(R.drawable.ic_delete_order);
        mCancelOrder.setOnClickListener(this);
    }

    private void initOrderBaseInformation() {
        View root = findViewById(R.id.layout_order_base_information);
        mLayoutSelectAddress = root.findViewById(R.id.receive_address);
        mLayoutSelectAddress.setOnClickListener(this);
        mLayoutAddress = root.findViewById(R.id.layout_address);
        mLayoutAddress.setOnClickListener(this);
        mAddressIcon = mLayoutAddress.findViewById(R.id.icon_right);
        mName = (TextView) mLayoutAddress.findViewById(R.id.receive_name);
        mPhone = (TextView) mLayoutAddress.findViewById(R.id.receive_phone);
        mAddressDetail = (TextView) mLayoutAddress.findViewById(R.id.receive_address_detail);
        mDeliveryDetail = (TextView) root.findViewById(R.id.delivery_information);
        mDeliveryDetail.setOnClickListener(this);
        mInvoiceDetail = (TextView) root.findViewById(R.id.invoice_information);
        mInvoiceDetail.setOnClickListener(this);
        // root now points to the status sub-layout, so the two status views are looked up inside
        // it.
        root = root.findViewById(R.id.layout_status);
        mOrderStatus = (TextView) root.findViewById(R.id.order_status_left);
        mOrderStatusValue = (TextView) root.findViewById(R.id.order_status_right);
    }

    private void initProduct(View root, boolean isFenleraProduct) {
        // A missing section root is skipped, which leaves that group's fields null.
        if (root != null) {
            TextView v_tip = (TextView) root.findViewById(isFenleraProduct ? R.id.order_fenlera_origin
                    : R.id.order_shangpin_origin);
            ViewGroup v_layout = (ViewGroup) root.findViewById(isFenleraProduct ? R.id.layout_fenlera_product
                    : R.id.layout_shangin_product);
            if (isFenleraProduct) {
                v_tip.setText(R.string.order_fenlera_product);
                mFenleraProductTip = v_tip;
                mLayoutFenleraProduct = v_layout;
                mFenleraProductRoot = root;
            } else {
                v_tip.setText(R.string.order_shangpin_product);
                mShangPinProductTip = v_tip;
                mLayoutShangPinProduct = v_layout;
                mShangPinProductRoot = root;
            }
        }
    }

    private void initGiftCard() {
        View root = findViewById(R.id.layout_giftcard_information);
        mLayoutGiftCard = root;
        mGiftCardDetail = (TextView) root.findViewById(R.id.giftcard_information);
        mSelectGiftCard = (CheckBox) root.findViewById(R.id.action_choose);
        mSelectGiftCard.setOnCheckedChangeListener(this);
    }

    private void initPayments() {
        View root = findViewById(R.id.layout_payment_information);
        mPaymentTip = (TextView) root.findViewById(R.id.payment_information);
        mPaymentView = (PaymentView) root.findViewById(R.id.layout_payments);
        mPaymentView.setOnPaymentSelectListener(this);
        mLayoutPayment = root;
    }

    private void initActionBar() {
        View root = findViewById(R.id.layout_belove);
        mLayoutPay = root.findViewById(R.id.order_pay);
        mLayoutPay.setOnClickListener(this);
        mLayoutAction = root.findViewById(R.id.order_layout_action);
        mTimer = (TimerTextView) root.findViewById(R.id.order_timer);
        mTimer.setPreText(getString(R.string.sheng));
        mTraceOrder = root.findViewById(R.id.order_track);
        mTraceOrder.setOnClickListener(this);
        mExchangeProduct = root.findViewById(R.id.order_exchange);
        mExchangeProduct.setOnClickListener(this);
        mLayoutActionBar = root;
    }

    /**
     * Does nothing until the details are valid. mCode is reset from the server each time, which
     * drops any value set by onReceiveAddressChanged. refreshGiftCard must run before
     * refreshPayments and refreshOrderFee, because it sets isUseGiftCard, which both of them read.
     */
    private void refresh() {
        if (mOrderDetail.isVaild()) {
            mSysTime = System.currentTimeMillis();
            // This only shows the button and never hides it; handleCancelOrder hides it after a
            // successful cancel.
            if (mOrderDetail.isCanCancel())
                mCancelOrder.setVisibility(View.VISIBLE);
            mCode = mOrderDetail.getCode();
            refreshStatus();
            refreshAddress();
            refreshDelivery();
            refreshInvoice();
            refreshProduct();
            refreshGiftCard();
            refreshPayments();
            refreshOrderFee();
            refreshActionBar();
        }
    }

    private void refreshStatus() {
        mOrderStatus.setText(ORDER_STATUS_NAME);
        // Three &nbsp; separate id and date because Html.fromHtml collapses plain spaces.
        mOrderStatusValue.setText(Html.fromHtml(String.format(
                ORDER_STATUS_VALUE_FORMAT,
                mOrderDetail.getStatusDesc(),
                new StringBuilder(String.valueOf(mOrderDetail.getId())).append(SPACE).append(SPACE).append(SPACE)
                        .append(mOrderDetail.getDate()).toString())));
    }

    /**
     * With no receive address, the "select address" row replaces the address block. The address
     * line joins province, city, area, town and street with no separators.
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
            mAddressDetail.setText(new StringBuilder(String.valueOf(mReceiveAddress.getProvinceName()))
                    .append(mReceiveAddress.getCityName()).append(mReceiveAddress.getAreaName())
                    .append(mReceiveAddress.getTownName()).append(mReceiveAddress.getAddress()).toString());
        }
        // INVISIBLE rather than GONE, so the row keeps its layout width when the order can no
        // longer be edited.
        mAddressIcon.setVisibility(mOrderDetail.isCanPay() ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Only applies when the server code is 1. Example: the chosen address reports isSupport false,
     * so mCode becomes 0 and the payment view is refreshed with 0. Any other server code leaves
     * mCode untouched.
     */
    private void onReceiveAddressChanged() {
        if (mReceiveAddress != null && mOrderDetail.getCode() == 1) {
            mCode = mReceiveAddress.isSupport() ? 1 : 0;
            mPaymentView.refreshPayment(mCode);
        }
    }

    private void refreshDelivery() {
        // Example: express 1 gives index 0 and the work-day text; express 0 or 4 falls outside the
        // range and shows the "select delivery" prompt.
        int index = mOrderDetail.getExpress() - 1;
        if (!mOrderDetail.isCanPay()) {
            // Removes the arrow drawable once the order cannot be paid; this method never puts it
            // back.
            mDeliveryDetail.setCompoundDrawables(null, null, null, null);
        }
        if (index >= 0 && index < 3) {
            mDeliveryDetail.setText(mDeliveryArray[index]);
        } else {
            mDeliveryDetail.setText(R.string.select_delivery);
        }
    }

    private void refreshInvoice() {
        Invoice invoice = mOrderDetail.getInvoice();
        // An empty title is replaced with the default title string and written into the invoice
        // object itself.
        if (invoice == null || TextUtils.isEmpty(invoice.getTitle())) {
            invoice.setTitle(getString(R.string.invoice_title_defualt));
        }
        if (!mOrderDetail.isCanPay()) {
            mInvoiceDetail.setCompoundDrawables(null, null, null, null);
        }
        // Shows type description, title and content separated by tabs; the type description was
        // set while the details reply was being parsed.
        mInvoiceDetail.setText(new StringBuilder(String.valueOf(invoice.getTypeDes())).append("\t")
                .append(invoice.getTitle()).append("\t").append(invoice.getContent()).toString());
    }

    private void refreshProduct() {
        // When only one group has products, both headers switch to the generic label, since only
        // the non-empty group will be visible.
        if (mOrderDetail.isFenleraProductEmpty() || mOrderDetail.isShangPinProductEmpty()) {
            mFenleraProductTip.setText(R.string.order_product_information);
            mShangPinProductTip.setText(R.string.order_product_information);
        }
        if (mOrderDetail.isFenleraProductEmpty()) {
            mFenleraProductRoot.setVisibility(View.GONE);
        } else {
            mFenleraProductRoot.setVisibility(View.VISIBLE);
            refreshProduct(mLayoutFenleraProduct, mOrderDetail.getFenleraProduct());
        }
        if (mOrderDetail.isShangPinProductEmpty()) {
            mShangPinProductRoot.setVisibility(View.GONE);
        } else {
            mShangPinProductRoot.setVisibility(View.VISIBLE);
            refreshProduct(mLayoutShangPinProduct, mOrderDetail.getShangPinProduct());
        }
    }

    private void refreshGiftCard() {
        int giftCardAmount = mOrderDetail.getGiftCardAmount();
        int giftCardBalance = mOrderDetail.getGiftCardBalance();
        // The row appears only when the order is payable, no gift card amount is applied yet and
        // there is a positive balance. Example: pay amount 80 and balance 100 show balance 100 and
        // a usable amount of 80.
        if (mOrderDetail.isCanPay() && giftCardAmount < 1 && giftCardBalance > 0) {
            int payAmount = mOrderDetail.getPayAmount();
            mLayoutGiftCard.setVisibility(View.VISIBLE);
            mGiftCardDetail.setText(getString(R.string.giftcard_detail, giftCardBalance,
                    Math.min(payAmount, giftCardBalance)));
            // Checking the box fires onCheckedChanged, which sets isUseGiftCard and redraws the
            // tip and fee early. The next line sets the flag anyway for the case where the box was
            // already checked.
            if (!mSelectGiftCard.isChecked())
                mSelectGiftCard.setChecked(true);
            isUseGiftCard = true;
        } else {
            mLayoutGiftCard.setVisibility(View.GONE);
            isUseGiftCard = false;
        }
    }

    private void refreshPayments() {
        if (mOrderDetail.isCanPay()) {
            PayType payType = mOrderDetail.getPayment();
            // A payment whose id is 2 is replaced with the one from getAlipayment and stored back
            // on the order, so the view below receives the replacement.
            if (payType.getId() == 2) {
                payType = PayUitls.getInstance().getAlipayment();
                mOrderDetail.setPayment(payType);
            }
            mPaymentView.setPayments(mOrderDetail.getPayments(), mOrderDetail.getPayment(), mOrderDetail.getCode(),
                    TAGE_QUERY_ORDER_PAYMENT_DATA);
            mLayoutPayment.setVisibility(View.VISIBLE);
        } else {
            mLayoutPayment.setVisibility(View.GONE);
        }
        refreshPaymentTip();
    }

    /**
     * Shows the amount left to pay by the selected method. Example: pay amount 150 and balance 100
     * with the card applied give 150 - min(150, 100) = 50; a balance of 200 gives 0.
     */
    private void refreshPaymentTip() {
        PayType payType = mPaymentView.getPayment();
        int payment = mOrderDetail.getPayAmount();
        if (isUseGiftCard) {
            payment -= Math.min(payment, mOrderDetail.getGiftCardBalance());
        }
        // Before a payment is selected, the tip keeps its previous text.
        if (payType != null) {
            mPaymentTip.setText(getString(R.string.payment_pay_left_amount, payType.getName(), payment));
        }
    }

    /**
     * Works out the gift card deduction and the remaining pay amount shown in the fee block.
     * Example: payable, none applied, card checked, balance 100, pay 150 gives a card line of 100
     * and pay 50; unchecked gives 0 and 150. When not payable, the server's amounts are shown as
     * they are.
     */
    private void refreshOrderFee() {
        int giftCardAmount = mOrderDetail.getGiftCardAmount();
        int payAmount = mOrderDetail.getPayAmount();
        if (mOrderDetail.isCanPay() && giftCardAmount < 1) {
            giftCardAmount = isUseGiftCard ? mOrderDetail.getGiftCardBalance() : 0;
            if (giftCardAmount > 0) {
                giftCardAmount = Math.min(giftCardAmount, payAmount);
                payAmount -= giftCardAmount;
            }
        }
        refreshConfirmOrderFee(mOrderDetail.getAmount(), payAmount, mOrderDetail.getDiscount(), giftCardAmount,
                mOrderDetail.getCarriage());
    }

    private void refreshActionBar() {
        if (mOrderDetail.isCanPay()) {
            mLayoutPay.setVisibility(View.VISIBLE);
            mLayoutAction.setVisibility(View.GONE);
            // The timer gets the expiry value minus the milliseconds elapsed since mSysTime.
            mTimer.updateTimer(mOrderDetail.getExpireDate() - (System.currentTimeMillis() - mSysTime));
        } else if (mOrderDetail.isCanExchange() || mOrderDetail.isCanLogistics()) {
            // Exchange and tracking share one bar, and each button is shown only when its own flag
            // is set.
            mLayoutAction.setVisibility(View.VISIBLE);
            mLayoutPay.setVisibility(View.GONE);
            mExchangeProduct.setVisibility(mOrderDetail.isCanExchange() ? View.VISIBLE : View.GONE);
            mTraceOrder.setVisibility(mOrderDetail.isCanLogistics() ? View.VISIBLE : View.GONE);
        } else {
            mLayoutActionBar.setVisibility(View.GONE);
        }
    }

    /**
     * Builds two HTML columns, labels and amounts, line by line. The last line of each is the
     * colored pay total, set into two separate TextViews.
     */
    private void refreshConfirmOrderFee(int totlalAmount, int payAmount, int discountAmount, int giftcardAmount,
            CarriageBean carriage) {
        String desc = null;
        int reduction = carriage.getReduction();
        String explainTotalAmount = new StringBuilder(
                getString(R.string.order_confirm_mark, getString(R.string.product_amount)))
                .append("<br>").toString();
        String totalAmountFee = new StringBuilder(getString(R.string.order_confirm_fee, " ", totlalAmount))
                .append("<br>").toString();

        String explainCarriage = new StringBuilder(
                getString(R.string.order_confirm_mark, getString(R.string.order_carriage))).append("<br>")
                .toString();
        String carriageFee = new StringBuilder(getString(R.string.order_confirm_fee, " ", carriage.getAmount()))
                .append("<br>").toString();

        String explainReduction = new StringBuilder(getString(R.string.order_confirm_mark, carriage.getDesc()))
                .append("<br>").toString();
        String reductionFee = new StringBuilder(getString(R.string.order_confirm_fee, "-", carriage.getReduction()))
                .append("<br>").toString();

        String explainDiscount = new StringBuilder(getString(R.string.order_confirm_mark,
                getString(R.string.order_discount))).append("<br>").toString();
        String discountFee = new StringBuilder(getString(R.string.order_confirm_fee, "-", discountAmount)).append(
                "<br>").toString();

        final String explainAount = getString(R.string.order_confirm_mark, getString(R.string.pay_total_amount));
        final String discountAount = getString(R.string.order_confirm_fee, " ", payAmount);

        String explainGiftCardAmount = null;
        String giftCardFee = null;
        if (giftcardAmount > 0) {
            explainGiftCardAmount = new StringBuilder(getString(R.string.order_confirm_mark,
                    getString(R.string.order_giftcard))).append("<br>").toString();
            giftCardFee = new StringBuilder(getString(R.string.order_confirm_fee, "-", giftcardAmount)).append(
                    "<br>").toString();
        }
        // Each optional row is added to both columns under the same condition and in the same
        // order, so labels and amounts stay aligned. Example: card 0, discount 5, reduction 0 give
        // labels product, discount, carriage and amounts total, -5, carriage.
        desc = new StringBuilder(explainTotalAmount).append(giftcardAmount > 0 ? explainGiftCardAmount : "")
                .append(discountAmount > 0 ? explainDiscount : "").append(explainCarriage)
                .append(reduction > 0 ? explainReduction : "").toString();
        final String fee = new StringBuilder(totalAmountFee).append(giftcardAmount > 0 ? giftCardFee : "")
                .append(discountAmount > 0 ? discountFee : "").append(carriageFee)
                .append(reduction > 0 ? reductionFee : "").toString();

        mPaymentDetail.setText(Html.fromHtml(String.format(ORDER_FEE_DETAIL, desc, explainAount)));
        mPaymentFee.setText(Html.fromHtml(String.format(ORDER_FEE_DETAIL, fee, discountAount)));
    }

    /**
     * Reuses the existing child rows. It first adds or removes rows until the count matches the
     * list, then binds each row. Example: 5 rows and 3 products remove the child at index 3 twice.
     */
    private void refreshProduct(ViewGroup layout, List<OrderProduct> product) {
        if (product != null && layout != null) {
            int count = layout.getChildCount();
            int length = product.size();
            if (count < length) {
                createAndAddProduct(layout, length - count);
            } else if (count > length) {
                int i = length;
                while (i < count) {
                    // the surplus children shift down on each removal
                    layout.removeViewAt(length);
                    i++;
                }
            }
            for (int i = 0; i < length; i++) {
                // Rows without a ViewHolder tag are left unbound.
                Object obj = layout.getChildAt(i).getTag();
                if (obj != null && obj instanceof ViewHolder) {
                    ViewHolder holder = (ViewHolder) obj;
                    OrderProduct actionProduct = product.get(i);
                    // The URL must be built with the image size before getUrl is read for
                    // bindImage.
                    Dao.buildImageURL(actionProduct, IMAGE_WIDTH, IMAGE_HEIGHT);
                    bindImage(actionProduct.getKey(), actionProduct.getUrl(), holder.image, null);
                    holder.brandAndName.setText(new StringBuilder(String.valueOf(actionProduct.getBrand())).append(actionProduct.getName()).toString());
                    holder.firstPropAndPrice.setText(new StringBuilder(String.valueOf(actionProduct.getFristPropName())).append(":")
                            .append(actionProduct.getFristPropValue()).append("\n")
                            .append(getString(R.string.order_product_price, actionProduct.getPrice())).toString());
                    // When there is no second property name, the first line is empty and the count
                    // still appears on the second line.
                    holder.secondPropAndCount
                            .setText(new StringBuilder(String.valueOf((TextUtils.isEmpty(actionProduct.getSecondPropName()) ? ""
                                    : new StringBuilder(String.valueOf(actionProduct.getSecondPropName())).append(":")
                                            .append(actionProduct.getSecondPropValue()).toString()))).append("\n")
                                    .append(getString(R.string.order_product_count, actionProduct.getCount())).toString());
                }
            }
        }
    }

    /**
     * Inflates count rows, each tagged with its ViewHolder. The divider is shown on every row of
     * this batch except its last; rows added by earlier calls are not touched.
     */
    private void createAndAddProduct(ViewGroup layout, int count) {
        for (int i = 0; i < count; i++) {
            ViewHolder holder = new ViewHolder();
            View root = LayoutInflater.from(this).inflate(R.layout.layout_adapter_order_item_view, null);
            root.setBackgroundResource(R.color.bg_activity);
            holder.image = (ImageView) root.findViewById(R.id.image);
            holder.brandAndName = (TextView) root.findViewById(R.id.txt_item_0);
            holder.firstPropAndPrice = (TextView) root.findViewById(R.id.txt_item_1);
            holder.secondPropAndCount = (TextView) root.findViewById(R.id.txt_item_2);
            if (i < count - 1) {
                root.findViewById(R.id.line).setVisibility(View.VISIBLE);
            }
            root.setTag(holder);
            layout.addView(root);
        }
    }

    /**
     * Opens the invoice editor with the current invoice, the invoice address list if there is one,
     * and the chosen invoice address. The result returns under the same keys and is read in the
     * FLAG_INVOICE branch of onActivityResult.
     */
    private void modifyInvoiceInfo() {
        MobclickAgent.onEvent(this, "Order_Detail_XiuGai_FaPiao");
        Intent intent = new Intent(this, ActivityInvoices.class);
        intent.putExtra("data", mOrderDetail.getInvoice());
        if (mOrderDetail.getInvoices() != null)
            intent.putExtra("address", mOrderDetail.getInvoices());
        if (mInvoiceAddress != null)
            intent.putExtra("desc", mInvoiceAddress);
        startActivityForResult(intent, FLAG_INVOICE);
    }

    /**
     * With a saved receive list, the chooser opens; with none, the new-address editor opens. The
     * two use different request codes, so onActivityResult can read the result of each.
     */
    private void modifyReceiveAddress() {
        MobclickAgent.onEvent(this, "Order_Detail_XiuGai_DiZhi");
        ArrayList<AddressBean> list = mOrderDetail.getReceives();
        if (list != null) {
            Intent intent = new Intent(this, ActivityAddresses.class);
            intent.putExtra("data", list);
            intent.putExtra("flag", 18);
            intent.putExtra("type", false);
            startActivityForResult(intent, FLAG_ADDRESS_CHOOSE);
        } else {
            Intent intent = new Intent(this, ActivityAddressEdits.class);
            intent.putExtra("flag", 23);
            intent.putExtra("type", false);
            startActivityForResult(intent, FLAG_ADDRESS_NEW);
        }
    }

    /**
     * An empty order id ends the screen before initView runs. Otherwise the request is not sent
     * here; onResume sends it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        mOrderId = intent.getStringExtra("data");
        mCaller = intent.getStringExtra("caller");
        if (!TextUtils.isEmpty(mOrderId)) {
            isLoading = false;
            ORDER_STATUS_NAME = new StringBuilder(getString(R.string.order_status_name)).append("\n")
                    .append(getString(R.string.order_no)).toString();
            mModifyOrderData = new ModifyOrderData();
            initView();
        } else {
            Log.w("orderComfirme", "order id is Illegal!");
            finish();
        }
    }

    @Override
    protected void onResume() {
        // Loads only while there are no valid details, so returning from a child screen after a
        // successful load does not reload and wipe local edits.
        if (mOrderDetail == null || !mOrderDetail.isVaild()) {
            startLoad();
            load();
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // The handler is null when onCreate finished early on an empty order id.
        if (mHandler != null)
            mHandler.onDestory();
        super.onDestroy();
    }

    @Override
    protected void load() {
        // A logged-out user is sent to login; the details stay null, so the next onResume tries
        // again.
        if (Dao.getUser().isLogin()) {
            queryOrderDetails();
        } else {
            startActivity(new Intent(getContext(), ActivityLogin.class));
        }
    }

    /**
     * Request 37 is used by both the gift card screen and the pay-failed screen; a result of 49
     * from either marks the order paid.
     */
    protected void handlePayResult(int request, int code) {
        if (request == 37) {
            if (code == 49) {
                changeOrderStatus(false);
            }
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        // Every result is passed to PayUitls first and then to handlePayResult. Only the address
        // and invoice branches below need a non-null intent.
        PayUitls.getInstance().onActivityResult(request, result, data);
        handlePayResult(request, result);
        if (data != null) {
            switch (request) {
            // The chooser may return the selected address, an updated list, or both; the list
            // replaces the order's list only when it is non-null.
            case FLAG_ADDRESS_CHOOSE:
                if (data.hasExtra("address"))
                    mReceiveAddress = (AddressBean) data.getSerializableExtra("address");
                if (data.hasExtra("data")) {
                    ArrayList<AddressBean> list = (ArrayList<AddressBean>) data.getSerializableExtra("data");
                    if (list != null)
                        mOrderDetail.setReceives(list);
                }
                refreshAddress();
                onReceiveAddressChanged();
                break;
            // A newly created address is appended to the receive list, creating the list if
            // needed, so the next tap opens the chooser.
            case FLAG_ADDRESS_NEW:
                if (data.hasExtra("data")) {
                    mReceiveAddress = (AddressBean) data.getSerializableExtra("data");
                }
                if (mReceiveAddress != null) {
                    if (mOrderDetail.getReceives() == null) {
                        mOrderDetail.setReceives(new ArrayList<AddressBean>());
                    }
                    mOrderDetail.getReceives().add(mReceiveAddress);
                }
                refreshAddress();
                onReceiveAddressChanged();
                break;
            // Updates the invoice, its address list and the invoice address, then redraws the
            // invoice row only.
            case FLAG_INVOICE:
                if (data.hasExtra("data")) {
                    Invoice invoice = (Invoice) data.getSerializableExtra("data");
                    mOrderDetail.setInvoice(invoice);
                }
                if (data.hasExtra("address")) {
                    ArrayList<AddressBean> list = (ArrayList<AddressBean>) data.getSerializableExtra("address");
                    if (list != null)
                        mOrderDetail.setInvoices(list);
                }
                if (data.hasExtra("desc")) {
                    mInvoiceAddress = (AddressBean) data.getSerializableExtra("desc");
                }
                refreshInvoice();
                break;
            }
        }
    }

    /**
     * After a valid reply, the screen is redrawn and the baseline is recorded from it. The address
     * ids are copied only when those addresses exist; if they are missing, checkOrderInfoChanged
     * treats an empty id as a change.
     */
    protected void handleQuerryOrderDetails(String data) {
        isLoading = false;
        if (mOrderDetail.isVaild()) {
            loadFinished();
            refresh();
            mModifyOrderData.express = mOrderDetail.getExpress();
            mModifyOrderData.invoice = mOrderDetail.getInvoice();
            if (mInvoiceAddress != null)
                mModifyOrderData.invoiceAddressId = mInvoiceAddress.getId();
            if (mReceiveAddress != null)
                mModifyOrderData.receiveAddressId = mReceiveAddress.getId();
        } else {
            // Uses the server's message if there is one, otherwise a generic loading text.
            String message = Paraser.getMessage(data);
            if (TextUtils.isEmpty(message)) {
                message = getString(R.string.tip_data_is_loading);
            }
            loadFailed(message);
        }
    }

    /**
     * mPaymentData was parsed in doInBackground; a valid result starts the external payment flow,
     * and an invalid one shows the reply's message or a default one.
     */
    protected void handleQuerryOrderPaymentData(String data) {
        isLoading = false;
        Fenlera.cancelProgressbar();
        if (mPaymentData.isValide()) {
            payWithThirdPayment(mPaymentData);
        } else {
            String detail = mPaymentData.getMessage();
            if (TextUtils.isEmpty(detail))
                detail = getString(R.string.tip_query_payment_data_failed);
            UIUtils.displayToast(this, detail);
        }
    }

    /**
     * This reply to modifyOrderInfo gates payment. Only on success do the sent invoice and
     * express become the baseline, and payment then continues from here.
     */
    protected void handleModifyOrderInformation(String data) {
        isLoading = false;
        Fenlera.cancelProgressbar();
        if (Paraser.isSucceed(data)) {
            mModifyOrderData.invoice = mOrderDetail.getInvoice();
            mModifyOrderData.express = mOrderDetail.getExpress();
            // Payment continues automatically, so one pay tap performs the modification and then
            // the payment.
            payOrder();
        } else {
            String message = Paraser.getMessage(data);
            if (TextUtils.isEmpty(message))
                message = getString(R.string.tip_order_modiy_failed);
            UIUtils.displayToast(this, message);
        }
    }

    /**
     * On success, hides the cancel button, lowers the local wait-pay count by one and marks the
     * order cancelled, which sets result 35 and redraws.
     */
    protected void handleCancelOrder(String data) {
        isLoading = false;
        Fenlera.cancelProgressbar();
        if (Paraser.isSucceed(data)) {
            mCancelOrder.setVisibility(View.INVISIBLE);
            Dao.getUserBuyInfo().setWaitPayCount(Dao.getUserBuyInfo().getWaitPayCount() - 1);
            changeOrderStatus(true);
            UIUtils.displayToast(this, getString(R.string.order_canceled));
        } else {
            String message = Paraser.getMessage(data);
            if (TextUtils.isEmpty(message))
                message = getString(R.string.tip_order_cancel_failed);
            UIUtils.displayToast(this, message);
        }
    }

    @Override
    public void onClick(View v) {
        // Back always works; every other button needs valid details.
        if (v.getId() == R.id.bt_title_left) {
            finish();
        } else if (mOrderDetail != null && mOrderDetail.isVaild()) {
            switch (v.getId()) {
            case R.id.receive_address:
            case R.id.layout_address:
                // Address, delivery and invoice can be edited only while the order can be paid.
                if (mOrderDetail.isCanPay())
                    modifyReceiveAddress();
                break;
            case R.id.delivery_information:
                if (mOrderDetail.isCanPay()) {
                    // A second tap on the delivery row closes the popup instead of reopening it.
                    if (mPopupDeliveryView.isShowing())
                        mPopupDeliveryView.dismiss();
                    else {
                        MobclickAgent.onEvent(this, "Order_Detail_XiuGai_ShouHuo");
                        mPopupDeliveryView.setDelivery(mOrderDetail.getExpress());
                        mPopupDeliveryView.show(v);
                    }
                }
                break;
            case R.id.invoice_information:
                if (mOrderDetail.isCanPay())
                    modifyInvoiceInfo();
                break;
            case R.id.bt_title_right:
                cancelOrder();
                break;
            case R.id.order_pay:
                // If anything differs from the baseline, the modification is sent first and
                // handleModifyOrderInformation then calls payOrder; otherwise payment starts at
                // once.
                if (mOrderDetail.isCanPay()) {
                    if (checkOrderInfoChanged())
                        modifyOrderInfo();
                    else
                        payOrder();
                }
                break;
            case R.id.order_exchange: {
                Intent intent = new Intent(getContext(), ActivityExchangeProduct.class);
                intent.putExtra("data", mOrderDetail.getId());
                intent.putExtra("caller", mCaller);
                startActivity(intent);
                MobclickAgent.onEvent(this, "Order_Detail_ShenQingTuiHuo");
            }
                break;
            case R.id.order_track: {
                Intent intent = new Intent(getContext(), ActivityLogisticsDetails.class);
                intent.putExtra("data", mOrderDetail.getId());
                intent.putExtra("caller", mCaller);
                startActivity(intent);
                MobclickAgent.onEvent(this, "Order_Detail_ChaKanWuLiu");
            }
                break;
            }
        }

    }

    @Override
    public void onCheckedChanged(CompoundButton bt, boolean isCheck) {
        if (bt.getId() == R.id.action_choose) {
            isUseGiftCard = isCheck;
            refreshPaymentTip();
            refreshOrderFee();
        }
    }

    /**
     * Sends the user id, session id, order id and picture size; the reply is routed by
     * TAGE_QUERY_ORDER_DETAILS.
     */
    private void queryOrderDetails() {
        if (!isLoading) {
            isLoading = true;
            mHandler.setTage(TAGE_QUERY_ORDER_DETAILS);
            Fenlera.getAPI().queryOrderDetails(mHandler, 45000, Dao.getUser().getId(),
                    Dao.getUser().getSessionId(), mOrderId, PIC_W, PIC_H, 2);
        }
    }

    /**
     * Sends the selected payment's id and sub id as strings; the reply fills mPaymentData.
     */
    private void queryOrderPaymentData() {
        if (!isLoading) {
            isLoading = true;
            Fenlera.showProgressbar(this, getString(R.string.tip_data_is_loading));
            mHandler.setTage(TAGE_QUERY_ORDER_PAYMENT_DATA);
            PayType payType = mPaymentView.getPayment();
            Fenlera.getAPI().queryOrderPaymentData(mHandler, 45000, Dao.getUser().getId(),
                    Dao.getUser().getSessionId(), mOrderDetail.getId(), String.valueOf(payType.getId()),
                    String.valueOf(payType.getSubId()), 0);
        }
    }

    /**
     * Sends the cancel request for this order and records an analytics event; the reply goes to
     * handleCancelOrder.
     */
    private void cancelOrder() {
        if (!isLoading) {
            isLoading = true;
            Fenlera.showProgressbar(this, getString(R.string.tip_data_is_loading));
            mHandler.setTage(TAGE_CANCEL_ORDER);
            Fenlera.getAPI().cancelMergeOrder(mHandler, 45000, Dao.getUser().getId(),
                    Dao.getUser().getSessionId(), mOrderDetail.getId());
            MobclickAgent.onEvent(this, "Order_Details_QuXiao_Submit");
        }
    }

    /**
     * Sends "-1" for an address id that is unchanged from the baseline or empty, and the new id
     * otherwise. Example: baseline "12" and current "12" send "-1"; current "15" sends "15". The
     * invoice address follows the same rule, and mode is 0 when the invoice equals the baseline
     * and 1 otherwise.
     */
    private void modifyOrderInfo() {
        if (!isLoading) {
            isLoading = true;
            mHandler.setTage(TAGE_MODIFY_ORDER_INFORMATION);
            Fenlera.showProgressbar(this, getString(R.string.tip_data_is_loading));
            String addressId = "-1";
            if (mModifyOrderData.receiveAddressId.equals(mReceiveAddress.getId())) {
                addressId = "-1";
            } else if (TextUtils.isEmpty(mReceiveAddress.getId())) {
                addressId = "-1";
            } else {
                addressId = mReceiveAddress.getId();
            }

            String addID = "-1";
            if (mModifyOrderData.invoiceAddressId.equals(mInvoiceAddress.getId())) {
                addID = "-1";
            } else if (TextUtils.isEmpty(mInvoiceAddress.getId())) {
                addID = "-1";
            } else {
                addID = mInvoiceAddress.getId();
            }

            Invoice invoice = mOrderDetail.getInvoice();
            int mode = invoice.isEqual(mModifyOrderData.invoice) ? 0 : 1;
            Fenlera.getAPI().modifyOrderInfo(mHandler, 45000, Dao.getUser().getId(),
                    Dao.getUser().getSessionId(), mOrderId, addressId, mOrderDetail.getExpress(), invoice.getFlag(),
                    invoice.getType(), invoice.getTitle(), invoice.getContent(), addID, mode, 2);
        }
    }

    /**
     * With the gift card applied, payment goes to the gift card screen; otherwise payment data is
     * fetched for the selected method.
     */
    private void payOrder() {
        MobclickAgent.onEvent(this, "Order_Detail_To_Pay");
        if (isUseGiftCard) {
            payWithGiftCard();
        } else {
            queryOrderPaymentData();
        }
    }

    /**
     * Packs the order's expiry, id, pay amount, date, code, selected payment, card balance and
     * payment list into one result for the gift card screen. Its reply comes back as request 37.
     */
    private void payWithGiftCard() {
        Intent intent = new Intent(this, ActivityPayGiftCards.class);
        OrderPayResult result = new OrderPayResult();
        result.setExpireTime(mOrderDetail.getExpireDate());
        result.setOrderId(mOrderDetail.getId());
        result.setAmount(mOrderDetail.getPayAmount());
        result.setDate(mOrderDetail.getDate());
        result.setCode(mCode);
        result.setPayment(mPaymentView.getPayment());
        result.setGiftcard(mOrderDetail.getGiftCardBalance());
        result.setPayments(mOrderDetail.getPayments());
        result.setType(TAGE_QUERY_ORDER_PAYMENT_DATA);
        intent.putExtra("data", result);
        startActivityForResult(intent, 37);
    }

    /**
     * Uses the payment chosen in the selector when the server's payment data does not carry one.
     */
    private void payWithThirdPayment(PaymentData data) {
        if (data.getPayment() == null)
            data.setPayment(mPaymentView.getPayment());
        PayUitls.getInstance().startPay(this, this, data, TAGE_QUERY_ORDER_PAYMENT_DATA);
    }

    /**
     * Parses each reply before onPostExecute handles it. A valid details reply also sets the
     * invoice type text, takes the receive and invoice addresses, and derives the invoice post
     * type. Cancel and modify replies are not parsed here; their handlers read the raw string.
     */
    @Override
    public void doInBackground(Message msg) {
        Bundle bundle = msg.getData();
        if (bundle != null && bundle.containsKey("data")) {
            int tage = bundle.getInt("tage");
            String data = bundle.getString("data");
            switch (tage) {
            case TAGE_QUERY_ORDER_DETAILS:
                mOrderDetail = OrderDetail.getFromJSONString(data);
                if (mOrderDetail.isVaild()) {
                    mOrderDetail.getInvoice().setTypeDes(getString(R.string.invoice_title_type));
                    mReceiveAddress = mOrderDetail.getReceiveAddress();
                    mInvoiceAddress = mOrderDetail.getInvoiceAddress();
                    checkInvoicePostType();
                }
                break;
            case TAGE_QUERY_ORDER_PAYMENT_DATA:
                mPaymentData = OrderPaymentData.getFromJSONString(data);
                break;
            }
        }
    }

    /**
     * A message with what -2 closes the screen. Any other message is routed by its tag to the
     * matching handle method.
     */
    @Override
    public void onPostExecute(Message msg) {
        switch (msg.what) {
        case -2:
            Fenlera.cancelProgressbar();
            finish();
            break;
        default:
            Bundle bundle = msg.getData();
            if (bundle != null && bundle.containsKey("data")) {
                int tage = bundle.getInt("tage");
                String data = bundle.getString("data");
                switch (tage) {
                case TAGE_QUERY_ORDER_DETAILS:
                    handleQuerryOrderDetails(data);
                    break;
                case TAGE_QUERY_ORDER_PAYMENT_DATA:
                    handleQuerryOrderPaymentData(data);
                    break;
                case TAGE_MODIFY_ORDER_INFORMATION:
                    handleModifyOrderInformation(data);
                    break;
                case TAGE_CANCEL_ORDER:
                    handleCancelOrder(data);
                    break;
                }
            }

            break;
        }
    }

    /**
     * Returns at the first difference, checked in this order: express, receive address id, invoice
     * address id, invoice. An empty baseline id counts as changed. Example: baseline express 1 and
     * current 3 return true without looking at the addresses.
     */
    private boolean checkOrderInfoChanged() {
        boolean isChanged = false;
        if (mModifyOrderData.express != mOrderDetail.getExpress())
            isChanged = true;

        if (!isChanged) {
            isChanged = !TextUtils.isEmpty(mModifyOrderData.receiveAddressId) ? !mModifyOrderData.receiveAddressId
                    .equals(mReceiveAddress.getId()) : true;
        }

        if (!isChanged) {
            isChanged = !TextUtils.isEmpty(mModifyOrderData.invoiceAddressId) ? !mModifyOrderData.invoiceAddressId
                    .equals(mInvoiceAddress.getId()) : true;
        }

        if (!isChanged) {
            isChanged = mModifyOrderData.invoice.isEqual(mOrderDetail.getInvoice()) ? false : true;
        }
        return isChanged;
    }

    /**
     * Sets post type 0 only when province, city, area, town and street all match the receive
     * address, and 1 if any part differs. Nothing is set unless both addresses exist.
     */
    private void checkInvoicePostType() {
        if (mInvoiceAddress != null && mReceiveAddress != null) {
            boolean provinceName = mInvoiceAddress.getProvinceName().equals(mReceiveAddress.getProvinceName());
            boolean cityName = mInvoiceAddress.getCityName().equals(mReceiveAddress.getCityName());
            boolean areaName = mInvoiceAddress.getAreaName().equals(mReceiveAddress.getAreaName());
            boolean townName = mInvoiceAddress.getTownName().equals(mReceiveAddress.getTownName());
            boolean address = mInvoiceAddress.getAddress().equals(mReceiveAddress.getAddress());
            int postFlag = provinceName && cityName && areaName && townName && address ? 0 : 1;
            mOrderDetail.getInvoice().setPostType(postFlag);
        }
    }

    @Override
    public void onDeliverySelected(int delivery) {
        mOrderDetail.setExpress(delivery);
        refreshDelivery();
    }

    @Override
    public void onPaymentSelected(PayType type) {
        // Changing the payment method affects only the tip text.
        refreshPaymentTip();
        MobclickAgent.onEvent(this, "Order_Detail_XiuGai_Pay");
    }

    @Override
    public void onPaySucceed(OrderPayResultSnap data) {
        Intent intent = new Intent(getContext(), ActivityPaySucceed.class);
        intent.putExtra("data", data);
        if (data.getPayment().getId() != 2)
            changeOrderStatus(false);
        startActivity(intent);
    }

    /**
     * Both outcomes turn off paying and cancelling, set a result code for the caller (35
     * cancelled, 49 paid), replace the status text, and redraw.
     */
    private void changeOrderStatus(boolean canceled) {
        if (canceled) {
            setResult(35);
            mOrderDetail.setStatusDesc(getString(R.string.order_canceled));
            mOrderDetail.setCanCancel(false);
            mOrderDetail.setCanPay(false);
        } else {
            setResult(49);
            mOrderDetail.setCanPay(false);
            mOrderDetail.setCanCancel(false);
            mOrderDetail.setStatusDesc(getString(R.string.order_pay_succeed));
        }
        refresh();
    }

    /**
     * Before the failure screen opens, the gift card value is set to 0 and the order's expiry,
     * payments and code are added. The screen uses request 37, so a result of 49 from it marks the
     * order paid.
     */
    @Override
    public void onPayFailed(OrderPayResult data, String message) {
        data.setGiftcard(0);
        data.setExpireTime(mOrderDetail.getExpireDate());
        data.setPayments(mOrderDetail.getPayments());
        data.setCode(mCode);
        Intent intent = new Intent(getContext(), ActivityPayFailed.class);
        intent.putExtra("data", data);
        startActivityForResult(intent, 37);
    }

    @Override
    public void onPaymentUnvailde(int payType) {
        isLoading = false;
        UIUtils.displayToast(this, getString(R.string.error_payment_unuseable, mPaymentView.getPayment().getName()));
    }

}
