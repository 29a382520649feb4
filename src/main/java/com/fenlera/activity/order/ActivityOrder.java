/*
 * Shows the signed-in user's orders in three tabs: waiting for payment, waiting for confirmation,
 * and all orders. Each tab has its own OrderInfo holding its loaded pages, page index and loading
 * flags. onResume and tab clicks go through orderTypeChanged, which either redisplays cached data
 * or calls search, and search calls load to query the order type of the current mTage.
 * doInBackground parses each reply into the OrderInfo named by its tag; onPostExecute then redraws
 * the page, or only marks the tab refreshed if another tab is showing. mOrderPosition ties the row
 * the user tapped to the later payment and details callbacks, which change that order's status in
 * every loaded list through changeOrderStatus.
 */
package com.fenlera.activity.order;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlera.Fenlera;
import com.fenlera.R;
import com.fenlera.activity.BaseLoadingActivity;
import com.fenlera.activity.account.ActivityLogin;
import com.fenlera.activity.trade.ActivityPayFailed;
import com.fenlera.activity.trade.ActivityPayGiftCards;
import com.fenlera.activity.trade.ActivityPaySucceed;
import com.fenlera.adapter.AdapterOrders;
import com.fenlera.bean.order.OrderManagerBean;
import com.fenlera.bean.order.OrderPaymentBean;
import com.fenlera.bean.pay.OrderPayResult;
import com.fenlera.bean.pay.OrderPayResultSnap;
import com.fenlera.bean.pay.OrderPaymentData;
import com.fenlera.bean.pay.PayType;
import com.fenlera.dao.Dao;
import com.fenlera.global.DialogUtils;
import com.fenlera.http.Paraser;
import com.fenlera.pay.OnPaymentCompleteListener;
import com.fenlera.pay.PayUitls;
import com.lib.api.http.HttpHandler;
import com.lib.api.http.OnHttpCallbackListener;
import com.tool.ui.view.PPListView;
import com.tool.util.NetworkUtils;
import com.tool.util.UIUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

/**
 * The Class ActivityOrder.<br>
 * 功能描述： 用户订单管理页面：待付款、已确认、全部订单 同时，通过 intent 中的 type 字段 选择直接跳到哪个订单分类列表
 */
public class ActivityOrder extends BaseLoadingActivity implements View.OnClickListener, PPListView.OnDragListener, OnHttpCallbackListener, OnPaymentCompleteListener {

    /**
     * The m list view.
     */
    private PPListView mListView;

    /**
     * The m adapter.
     */
    private AdapterOrders mAdapter;

    /**
     * The m footer.
     */
    private View mFooter;

    /**
     * The m handler.
     */
    private HttpHandler mHandler;

    /**
     * The m empty view.
     */
    private View mEmptyView;

    /**
     * The m empty text.
     */
    private TextView mEmptyText;

    /**
     * The m order position.
     */
    private int mOrderPosition;// 需要改变状态的订单对应的列表序号 -1 代表无

    /**
     * The m caller.
     */
    private String mCaller;

    /**
     * The m wait pay order.
     */
    private OrderInfo mWaitPayOrder; // 待付 款的 订 单列 表

    /**
     * The m wait confirm order.
     */
    private OrderInfo mWaitConfirmOrder; // 已确 认的 订 单列 表

    /**
     * The m all order.
     */
    private OrderInfo mAllOrder;// 全部的 订 单列 表

    /**
     * The Class OrderInfo.
     */
    class OrderInfo {
        /**
         * Null until the first valid reply for this tab; later pages are appended into this same
         * bean by saveOrders.
         */
        OrderManagerBean mOrder; // 已加载的订单列表, 未加载时为空
        int mPageIndex; // 当前 页 码
        boolean mSucceed; // 最后一次加载是否成功
        boolean hasMore; // 是否还有更多数据
        boolean isLoadMore; // 是否更多加载
        /**
         * Set by handleJSONResponse when this tab's reply arrives while another tab is shown;
         * orderTypeChanged reads it when the tab is reopened, to apply or retry that reply.
         */
        boolean refreshed; // 请求响应已经接收
        boolean isLoading; // 正在请求
        final int emptyInfoId; // 空数据提示字符串 id

        /**
         * An unloaded list (mOrder null) is not empty, so only a valid reply with no orders brings
         * up the empty view.
         */
        boolean isEmpty() {
            return isValide() && mOrder.isEmpty();
        }

        /**
         * 订单列表是否已初始化.
         */
        boolean isValide() {
            return mOrder != null && mOrder.isValid();
        }

        /**
         * Gives 0 before anything is loaded, so handleJSONResponse can publish a count even when
         * the first reply failed.
         */
        int getOrderSize() {
            return mOrder == null ? 0 : mOrder.getOrderCount();
        }

        /**
         * True only for a loaded, valid list with a non-null order list; the status sync methods
         * check this so they leave unloaded tabs alone.
         */
        boolean hasOrders() {
            return isValide() ? mOrder.getOrders() == null ? false : true : false;
        }

        /**
         * Dereferences mOrder directly, so call only after isValide or hasOrders is true.
         */
        List<OrderPaymentBean> getOrders() {
            return mOrder.getOrders();
        }

        /**
         * Same precondition as getOrders: mOrder must already be set.
         */
        void addOrder(OrderPaymentBean order) {
            mOrder.addOrder(order);
        }

        /**
         * Appends a later page onto the first page's bean; saveOrderInfo calls it only once mOrder
         * exists.
         */
        void saveOrders(List<OrderPaymentBean> orders) {
            mOrder.addOrders(orders);
        }

        /**
         * Starts at page 1 with no data and hasMore true, so loadMore is allowed until a short
         * page arrives.
         */
        OrderInfo(int emptyMessageId) {
            this.emptyInfoId = emptyMessageId;
            mOrder = null;
            mPageIndex = 1;
            mSucceed = false;
            hasMore = true;
            isLoadMore = false;
            refreshed = false;
            isLoading = false;
            currentPosition = 0;
        }

        /**
         * The first visible row, saved by checkAndSaveStatus when leaving the tab and restored by
         * setSelection in orderTypeChanged.
         */
        private int currentPosition; // 当前显示位置
    }

    /**
     * The m view.
     */
    private View[] mView = new View[3];

    /**
     * The TAGE pay_ gift card.
     */
    private final int TAGE_PAY_GIFTCARD = 10;

    /**
     * The TAGE order_ all.
     */
    private final int TAGE_ORDER_ALL = 11;

    /**
     * The TAGE order_ wait pay.
     */
    private final int TAGE_ORDER_WAIT_PAY = 12;

    /**
     * The TAGE order_ wait confirm.
     */
    private final int TAGE_ORDER_WAIT_CONFIRM = 13;

    /**
     * The m tage.
     */
    private int mTage = TAGE_ORDER_ALL;

    /**
     * 每页数量.
     */
    private int mPageSize = 10;

    /**
     * 当前页码.
     */
    private int mPageIndex = 1;

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -1 means no row is waiting for a payment or details result; changeOrderStatus ignores
        // results while it is -1.
        mOrderPosition = -1;
        Intent intent = getIntent();
        mCaller = intent.getStringExtra("caller");
        // The type extra maps to a tab by adding 10: 1 becomes 11 (all), 2 becomes 12 (wait pay),
        // 3 becomes 13 (wait confirm). A missing extra defaults to 1 and so to all orders; any
        // other value matches no tab in initData.
        int type = intent.getIntExtra("type", 1) + 10; // 转换为订单分类标记
        mTage = type;
        // Each tab keeps its own state and its own empty-list message.
        mWaitPayOrder = new OrderInfo(R.string.tip_order_wait_pay_empty);
        mWaitConfirmOrder = new OrderInfo(R.string.tip_order_wait_confirm_empty);
        mAllOrder = new OrderInfo(R.string.tip_order_all_empty);
        // Builds the views and mHandler here because initData, run from onResume, uses mView,
        // mListView and the adapter.
        initView();

    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        // 加载数据
        if (Dao.getUser().isLogin()) {
            // Runs on every resume, so coming back from login, payment or detail pages shows the
            // current tab again; without a login the login page is opened instead.
            initData();
        } else
            startActivity(new Intent(getContext(), ActivityLogin.class));
        super.onResume();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        // Tells the HttpHandler the page is being destroyed.
        if (mHandler != null) {
            mHandler.onDestory();
        }
        super.onDestroy();
    }

    /**
     * 支付凭证成功返回后更新订单状态.
     *
     * @param requestCode the request code
     * @param resultCode the result code
     * @param data the data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to PayUitls first, whatever its request code.
        PayUitls.getInstance().onActivityResult(requestCode, resultCode, data);
        // 39 is the details page and 37 the gift card and pay-failed pages, all started here with
        // startActivityForResult. Result 35 marks the order canceled and 49 marks it paid, since
        // the boolean is isPayCanceled.
        if (requestCode == 39 || requestCode == 37) {
            if (resultCode == 35)
                changeOrderStatus(true);
            else if (resultCode == 49)
                changeOrderStatus(false);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * onNewIntent 用来处理 从其它页面（确认订单，支付成功 ，支付失败...） 通过 singleTop 回到本页面.
     * intent 中带有 flag 字段为 true 时，删除原数据，重新加载。
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // Only a flag extra set to true clears the adapter rows; the OrderInfo caches are not
        // touched.
        if (intent != null && intent.hasExtra("flag")) {
            if (intent.getBooleanExtra("flag", false)) {
                if (mAdapter != null && !mAdapter.isEmpty())
                    mAdapter.clearDataSet();
            }
        }
        super.onNewIntent(intent);
    }

    /**
     * Inits the view.
     */
    private void initView() {
        setContentView(R.layout.activity_order);
        // The activity is the callback listener for every request on this handler; the adapter
        // gets the same handler, and messages 37 and 39 with a row position arrive in
        // onPostExecute.
        mHandler = new HttpHandler(this, this);

        View layout = findViewById(R.id.title);
        layout.findViewById(R.id.bt_title_left).setOnClickListener(this);
        ((TextView) layout.findViewById(R.id.tv_title_center)).setText(R.string.title_order_manager);

        mListView = (PPListView) findViewById(R.id.list_view);
        mListView.setOnDragListener(this);
        // The shared head/foot layout is added as footer, and its R.id.header view is used as the
        // load-more and retry bar.
        layout = LayoutInflater.from(this).inflate(R.layout.list_head_foot_view, null);
        mListView.addFooterView(layout);

        mFooter = layout.findViewById(R.id.header);
        // Starts hidden; it shows only during a page load or after a failed one.
        refreshFooter(true, false);
        // A click reaches the R.id.header case of onClick, which calls reload; refreshFooter
        // enables it only in the failed state.
        mFooter.setOnClickListener(this);

        View emptyView = findViewById(R.id.empty_view);
        ImageView imageView = (ImageView) emptyView.findViewById(R.id.empty_icon);
        imageView.setImageResource(R.drawable.ic_order_is_empty);
        mEmptyText = (TextView) emptyView.findViewById(R.id.txt_empty_message);
        mListView.setEmptyView(emptyView);
        mEmptyView = emptyView;

        mAdapter = new AdapterOrders(this, mHandler, mCaller);
        mListView.setAdapter(mAdapter);

        /* 初始化 tab: 待支付、待确认、全部 */
        int[] ids = {R.id.coupon_unused, R.id.coupon_used, R.id.coupon_expried, };
        // The loop fills mView in the order wait pay, wait confirm, all; orderTypeChanged
        // highlights mView[0..2] in this same order.
        int[] resIds = {R.string.tab_order_wait_pay, R.string.tab_order_wait_confirm, R.string.tab_order_all, };
        TextView tView;
        layout = findViewById(R.id.layout_tab);
        for (int i = 0; i < ids.length; i++) {
            tView = (TextView) layout.findViewById(ids[i]);
            tView.setText(resIds[i]);
            tView.setOnClickListener(this);
            mView[i] = tView;
        }
    }

    /**
     * Inits the data.
     */
    private void initData() {
        // Only tags 11 to 13 pick a tab; any other value leaves the page with nothing loaded.
        switch (mTage) {
            case TAGE_ORDER_WAIT_PAY: // 待支付
                orderTypeChanged(mWaitPayOrder);
                break;
            case TAGE_ORDER_WAIT_CONFIRM: // 待确认
                orderTypeChanged(mWaitConfirmOrder);
                break;
            case TAGE_ORDER_ALL: // 全部
                orderTypeChanged(mAllOrder);
                break;
            default:
                break;
        }
    }

    /**
     * Refresh footer.
     *
     * @param isHiden the is hiden
     * @param bVisibility the b visibility
     */
    private void refreshFooter(boolean isHiden, boolean bVisibility) {
        // isHiden sets visibility, while bVisibility picks the mode: true shows the retry text and
        // makes the bar clickable, false shows the loading text and disables clicks. For example,
        // refreshFooter(false, true) shows a tappable retry bar after a failed page.
        mFooter.setVisibility(isHiden ? View.GONE : View.VISIBLE);
        TextView footerText = (TextView) mFooter.findViewById(R.id.header_message);
        if (bVisibility)
            footerText.setText(R.string.tip_load_failed_try_again);
        else
            footerText.setText(R.string.tip_more_data_is_loading);
        mFooter.setEnabled(bVisibility);
    }

    /**
     * 判断当前数据是否为空 以刷新全部列表.
     */
    private void refresh(OrderInfo info) {
        // Called only after a successful load, so getOrders below sees a set mOrder.
        if (info.isEmpty()) {
            mEmptyText.setText(info.emptyInfoId);
            mListView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mEmptyView.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
            // The adapter gets the whole accumulated list, not just the last page.
            mAdapter.updateDataSet(info.getOrders());
        }
    }

    /**
     * 网络请求响应完成，在主线程中刷新页面.
     *
     * @param tInfo the t info
     * @param json the json
     */
    private void refreshView(OrderInfo tInfo, String json) {
        // Clears both flags first so that later tab switches treat this tab as settled.
        tInfo.isLoading = false;
        tInfo.refreshed = false;
        if (tInfo.mSucceed) { // 最近一次加载是否成功？
            // On success a page append only ends the push state and hides the footer, while a
            // first load ends the loading screen through loadFinished.
            if (tInfo.isLoadMore) {
                tInfo.isLoadMore = false;
                mListView.onPushComplete();
                refreshFooter(true, false);
            } else
                loadFinished();
            refresh(tInfo);
        } else {
            // A failed page append leaves isLoadMore true and shows the retry bar, so the retry
            // asks for the same page again. A failed first load shows the server message or the
            // default text.
            if (tInfo.isLoadMore) {
                refreshFooter(false, true);
            } else {
                String msg = Paraser.getMessage(json);
                if (TextUtils.isEmpty(msg))
                    msg = getString(R.string.tip_load_failed_try_again);
                loadFailed(msg);
            }
        }
    }

    /**
     * 保存网络返回的订单列表数据.
     *
     * @param info the info
     * @param order the order
     */
    private void saveOrderInfo(OrderInfo info, OrderManagerBean order) {
        // An invalid reply only sets mSucceed false; the stored pages and hasMore stay as they
        // were.
        boolean isValid = order.isValid();
        info.mSucceed = isValid;
        if (isValid) {
            // A full page may have more after it: with mPageSize 10, a reply of 10 orders keeps
            // hasMore true, while 7 orders marks the last page.
            info.hasMore = order.getOrderCount() >= mPageSize;
            if (info.mOrder == null)
                info.mOrder = order;
            else
                info.saveOrders(order.getOrders());
        }
    }

    /**
     * Load more.
     */
    private void loadMore(OrderInfo info) {
        // The isLoading guard drops repeated push events while a request is still open.
        if (!info.isLoading) {
            info.isLoading = true;
            if (info.hasMore) {
                // The page advances only when not already in load-more mode. If page 2 failed,
                // isLoadMore is still true, so the next push asks for page 2 again instead of 3.
                if (!info.isLoadMore)
                    ++info.mPageIndex;
                info.isLoadMore = true;
                refreshFooter(false, false);
                search(info);
            } else {
                mListView.onPushComplete();
            }
        }
    }

    /**
     * 缓存当前订单列表的显示位置.
     *
     * @param tage the tage
     */
    private void checkAndSaveStatus(int tage) {
        // Any unknown tag saves into the all-orders state, matching getOrderType's default.
        switch (tage) {
            case TAGE_ORDER_WAIT_PAY: // 待支付
                mWaitPayOrder.currentPosition = mListView.getFirstVisiblePosition();
                break;
            case TAGE_ORDER_WAIT_CONFIRM: // 待确认
                mWaitConfirmOrder.currentPosition = mListView.getFirstVisiblePosition();
                break;
            case TAGE_ORDER_ALL: // 全部
            default:
                mAllOrder.currentPosition = mListView.getFirstVisiblePosition();
                break;
        }
    }

    /**
     * 订单分类列表改变时，重新加载列表数据.
     *
     * @param info：mWaitPayOrder/mWaitConfirmOrder/mAllOrder
     */
    private void orderTypeChanged(OrderInfo info) {
        // Highlights from mTage, so callers must set mTage before calling.
        mView[0].setSelected(TAGE_ORDER_WAIT_PAY == mTage);
        mView[1].setSelected(TAGE_ORDER_WAIT_CONFIRM == mTage);
        mView[2].setSelected(TAGE_ORDER_ALL == mTage);

        // Not loaded yet. If a request is still open and no reply is queued, this only shows its
        // progress: the footer for a page load, or the loading screen for a first load. Otherwise,
        // including a failed reply that came while the tab was hidden, a new search starts.
        if (!info.isValide()) {
            if (info.isLoading && !info.refreshed) {
                if (info.isLoadMore)
                    refreshFooter(false, false);
                else {
                    refreshFooter(true, false);
                    startLoad();
                }
            } else {
                info.refreshed = false;
                search(info);
            }
        } else {
            // A reply came while the tab was hidden; its text is not kept, so refreshView gets an
            // empty string and any failure falls back to the default message.
            if (info.refreshed) // 网络已请求返回，还没有来得及更新页面？
                refreshView(info, "");
            else {
                if (info.isLoadMore)
                    refreshFooter(false, false);
                else { // 已经全部加载
                    refreshFooter(true, false);
                    mListView.onPushComplete();
                    loadFinished();
                }
                refresh(info);
                // Restores the scroll position saved when the user left this tab.
                mListView.setSelection(info.currentPosition);
            }
        }
    }

    /**
     * 当前列表数据加载失败后重新加载数据.
     */
    private void reload() {
        // Used by the footer's retry click; search keeps isLoadMore, so a failed page is retried
        // as a page load and not as a first load.
        switch (mTage) {
            case TAGE_ORDER_WAIT_PAY:
                search(mWaitPayOrder);
                break;
            case TAGE_ORDER_WAIT_CONFIRM:
                search(mWaitConfirmOrder);
                break;
            case TAGE_ORDER_ALL:
                search(mAllOrder);
                break;
            default:
                break;
        }
    }

    /**
     * Search.
     */
    private void search(OrderInfo info) {
        // No network leads to setNetwork, and no login leads to the login page; otherwise the
        // request is sent.
        if (NetworkUtils.isNetworkAvailable(this)) {
            if (Dao.getUser().isLogin()) {
                // Only a first load shows the full loading screen; page loads use the footer.
                if (!info.isLoadMore)
                    startLoad();
                // load reads the activity's mPageIndex and mTage, not info, so info must be the
                // OrderInfo of the current mTage.
                mPageIndex = info.mPageIndex;
                info.isLoading = true;
                load();
            } else
                startActivity(new Intent(getContext(), ActivityLogin.class));
        } else
            setNetwork();
    }

    /**
     * 检索礼品卡支付的订单数据.
     *
     * @param order the order
     */
    private void queryOrderPaymentData(OrderPaymentBean order) {
        // Tags the request TAGE_PAY_GIFTCARD so that handleJSONResponse routes its reply to
        // payWithGiftCard.
        mHandler.setTage(TAGE_PAY_GIFTCARD);
        DialogUtils.getInstance().showProgressBar(this, getString(R.string.tip_data_is_loading));
        PayType type = order.getPayment();
        // Repeats the test of onPostExecute case 37, the only caller, so val is 1 on that path.
        boolean force = (order.getGiftCardAmount() < 1 && order.getGiftCardBalance() > 0); // 是否查询礼品卡支付方式
        int val = force ? 1 : 0;
        Fenlera.getAPI().queryOrderPaymentData(mHandler, 45000, Dao.getUser().getId(),
                Dao.getUser().getSessionId(), order.getId(), String.valueOf(type.getId()), String.valueOf(type.getSubId()), val);
    }

    /**
     * 进入礼品卡支付页面.
     *
     * @param json the json
     */
    private void payWithGiftCard(String json) {
        // mOrderPosition, set in case 37, picks the row whose expiry date and code are copied into
        // the result.
        DialogUtils.getInstance().cancelProgressBar();
        OrderPaymentData data = OrderPaymentData.getFromJSONString(json);
        if (data.isValide()) {
            OrderPaymentBean bean = mAdapter.getItem(mOrderPosition);
            Intent intent = new Intent(ActivityOrder.this, ActivityPayGiftCards.class);
            OrderPayResult result = new OrderPayResult();
            result.setExpireTime(bean.getExpireDate());
            result.setCode(bean.getCode());
            result.setOrderId(data.getOrderId());
            // The cast drops any fraction of the amount, for example 99.9 becomes 99.
            result.setAmount((int) data.getAmount());
            result.setDate(data.getDate());
            result.setPayment(data.getPayment());
            result.setGiftcard(data.getGiftCardBalance());
            result.setPayments(data.getPayments());
            result.setType(11);
            intent.putExtra("data", result);
            // Request code 37 brings the outcome back through onActivityResult.
            startActivityForResult(intent, 37);
        } else {
            String msg = Paraser.getMessage(json);
            if (TextUtils.isEmpty(msg))
                msg = getString(R.string.tip_request_data_failed);
            UIUtils.displayToast(this, msg);
        }
    }

    /**
     * Pay with third payment.
     *
     * @param order the order
     */
    private void payWithThirdPayment(OrderPaymentBean order) {
        PayType type = order.getPayment();
        // Payment id 2 (Alipay) is replaced by the PayType that PayUitls supplies for Alipay.
        if (type.getId() == 2) { // 支付宝
            type = PayUitls.getInstance().getAlipayment();
        }
        // This activity receives onPaySucceed, onPayFailed and onPaymentUnvailde for this payment.
        PayUitls.getInstance().startPay(ActivityOrder.this, this, order.getId(), type, 11);
    }

    /**
     * Gets the order type.
     *
     * @param tage the tage
     * @return the order type
     */
    private String getOrderType(int tage) {
        // Maps the tab tag to the server's order type: wait pay 2, wait confirm 3, and all orders
        // or any unknown tag 1.
        String orderType;
        switch (tage) {
            case TAGE_ORDER_WAIT_PAY:
                orderType = "2";
                break;
            case TAGE_ORDER_WAIT_CONFIRM:
                orderType = "3";
                break;
            case TAGE_ORDER_ALL:
            default:
                orderType = "1";
                break;
        }
        return orderType;
    }

    /**
     * 更新支付成功或者取消支付对应订单的显示状态.
     *
     * @param isPayCanceled the is pay canceled
     */
    private void changeOrderStatus(boolean isPayCanceled) {
        // Ignores a cleared or stale position, for example after onNewIntent emptied the adapter;
        // the position is reset either way.
        if (mOrderPosition == -1 || mAdapter.getCount() <= mOrderPosition) {
            mOrderPosition = -1;
            return;
        }
        String text;
        if (isPayCanceled) {
            text = getString(R.string.order_canceled);
        } else {
            text = getString(R.string.order_pay_succeed);
        }

        // The id is read from the shown row, and the other lists are matched by id because they
        // come from separate replies and hold separate objects.
        OrderPaymentBean orderBean = mAdapter.getItem(mOrderPosition);
        String orderId = orderBean.getId();
        // 支付成功或者取消支付时，同步更新各订单列表数据
        removePaidOrCanceledOrderFromWaitPayOrders(orderId); // 在列表中删除付款后或取消付款的订单数据
        updateOrderStatusOfAllOrders(orderId, text, isPayCanceled); // 同时更新全部订单列表中对应订单的状态

        // Only a paid order moves to the wait-confirm list, and only when that list is already
        // loaded.
        if (!isPayCanceled) {
            AddOrderIntoWaitComfireOrders(orderBean, text);// 订单添加到待确订单列表
        }

        // The wait-pay list already dropped the order above, so on that tab the row is removed
        // from the adapter; the other tabs only redraw the beans that were changed in place.
        if (mTage == TAGE_ORDER_WAIT_PAY) { // 直接删除已支付或取消支付的订单
            mAdapter.remove(mOrderPosition);
        } else
            mAdapter.notifyDataSetChanged();
        mOrderPosition = -1;
    }// end changeOrderStatus

    /**
     * 更新支付成功（或者取消支付）对应订单的显示状态.<br>
     *
     * @param orderBean the order bean
     * @param payStatusName the pay status name
     * @param isPayCanceled the is pay canceled
     */
    private void updateOrderStatus(OrderPaymentBean orderBean, String payStatusName, boolean isPayCanceled) {
        // 重新设置待支付订单的可支付状态、状态描述等
        orderBean.setCanPay(false);// 取消支付、支付成功，不论如何都不可用于支付了
        // Logistics is enabled only after payment; paying and canceling are disabled in both
        // cases.
        if (!isPayCanceled) {
            orderBean.setCanLogistics(true);
        } else {
            orderBean.setCanLogistics(false);
        }
        orderBean.setCanCancel(false);
        // 已使用支付状态文字代替
        orderBean.setStatusDesc(payStatusName);
    }

    /**
     * 添加订单到待确认订单中.<br>
     *
     * @param orderBean the order bean
     * @param platName the plat name
     */
    private void AddOrderIntoWaitComfireOrders(OrderPaymentBean orderBean, String platName) {
        // An unloaded wait-confirm list is left alone; note that the same bean object is shared
        // with the list it came from.
        if (mWaitConfirmOrder.hasOrders()) { // 只能添加到已加载列表中
            updateOrderStatus(orderBean, platName, false);
            mWaitConfirmOrder.addOrder(orderBean);
        }
    }// end AddOrderIntoWaitComfireOrders

    /**
     * 更新全部列表中对应订单的支付状态.
     *
     * @param orderId the order id
     * @param text the text
     * @param isPayCanceled the is pay canceled
     */
    private void updateOrderStatusOfAllOrders(String orderId, String text, boolean isPayCanceled) {
        // 已加载列表才能更新
        if (mAllOrder.hasOrders() && !TextUtils.isEmpty(orderId)) {
            // Skips null entries and updates only the first order with a matching id.
            for (OrderPaymentBean orderBean : mAllOrder.getOrders()) {
                if (orderBean == null)
                    continue;
                if (orderId.equals(orderBean.getId())) { // 只更新第一条匹配的订单
                    updateOrderStatus(orderBean, text, isPayCanceled);
                    break;
                }
            }
        }
    }// end updateOrderStatusOfAllOrders

    /**
     * 删除待支付列表中已支付（或取消）的订单.
     *
     * @param orderId the order id
     */
    private void removePaidOrCanceledOrderFromWaitPayOrders(String orderId) {
        // The match is removed after the loop; removing inside the for-each would throw
        // ConcurrentModificationException.
        if (mWaitPayOrder.hasOrders() && !TextUtils.isEmpty(orderId)) {
            OrderPaymentBean orderToRemove = null;
            for (OrderPaymentBean bean : mWaitPayOrder.getOrders()) {
                if (bean == null)
                    continue;
                if (orderId.equals(bean.getId())) {
                    orderToRemove = bean;
                    break;
                }
            }
            if (orderToRemove != null)
                mWaitPayOrder.getOrders().remove(orderToRemove);
        }
    }

    /**
     * 处理网络请求返回结果.
     *
     * @param msg the msg
     */
    private void handleJSONResponse(Message msg) {
        // Replies without a data entry are ignored.
        Bundle bundle = msg.getData();
        if (!bundle.containsKey("data"))
            return;// 无响应数据包，直接返回
        int tage = bundle.getInt("tage");
        String json = bundle.getString("data");
        switch (tage) {
            case TAGE_PAY_GIFTCARD:
                payWithGiftCard(json);
                break;
            case TAGE_ORDER_WAIT_PAY:
                // doInBackground has already merged the reply, so this count includes the new
                // page; the all-orders tab publishes no count.
                Dao.getUserBuyInfo().setWaitPayCount(mWaitPayOrder.getOrderSize());
                // A reply for a tab that is not shown only sets refreshed, and orderTypeChanged
                // applies it when that tab is opened.
                if (tage == mTage) {
                    refreshView(mWaitPayOrder, json);
                } else
                    mWaitPayOrder.refreshed = true;
                break;
            case TAGE_ORDER_WAIT_CONFIRM:
                Dao.getUserBuyInfo().setDeliverCount(mWaitConfirmOrder.getOrderSize());
                if (tage == mTage) {
                    refreshView(mWaitConfirmOrder, json);
                } else
                    mWaitConfirmOrder.refreshed = true;
                break;
            case TAGE_ORDER_ALL:
                if (tage == mTage) {
                    refreshView(mAllOrder, json);
                } else
                    mAllOrder.refreshed = true;
                break;
            default:
                break;
        }
    }// end handleJSONResponse

    /*
     * (non-Javadoc)
     *
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View view) {
        // Each tab click first saves the scroll position of the tab being left, then sets mTage,
        // and only then calls orderTypeChanged, which needs the new mTage.
        switch (view.getId()) {
            case R.id.coupon_unused: // 待支付
                checkAndSaveStatus(mTage);
                mTage = TAGE_ORDER_WAIT_PAY;
                orderTypeChanged(mWaitPayOrder);
                break;
            case R.id.coupon_used: // 待确认
                checkAndSaveStatus(mTage);
                mTage = TAGE_ORDER_WAIT_CONFIRM;
                orderTypeChanged(mWaitConfirmOrder);
                break;
            case R.id.coupon_expried: // 全部
                checkAndSaveStatus(mTage);
                mTage = TAGE_ORDER_ALL;
                orderTypeChanged(mAllOrder);
                break;
            case R.id.bt_title_left:
                finish();
                break;
            case R.id.header:
                reload();
                break;
            default:
                break;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.tool.ui.view.PPListView.OnDragListener#onPull()
     */
    @Override
    public void onPull() {
        // Pull is ended at once, so a pull does not refresh the list.
        mListView.onPullComplete();
    }

    /*
     * (non-Javadoc)
     * @see com.tool.ui.view.PPListView.OnDragListener#onPush()
     */
    @Override
    public void onPush() {
        // Loads the next page only for the tab that is shown.
        switch (mTage) {
            case TAGE_ORDER_WAIT_PAY:
                loadMore(mWaitPayOrder);
                break;
            case TAGE_ORDER_WAIT_CONFIRM:
                loadMore(mWaitConfirmOrder);
                break;
            case TAGE_ORDER_ALL:
                loadMore(mAllOrder);
                break;
            default:
                break;
        }
    }

    /*
     * (non-Javadoc)
     * @see com.lib.api.http.OnHttpCallbackListener#load()
     */
    @Override
    public void load() {
        // The request is tagged with the tab that is current now, so the reply reaches that tab
        // even if the user switches before it arrives.
        mHandler.setTage(mTage);
        String orderType = getOrderType(mTage);
        Fenlera.getAPI().queryOrders(mHandler, 90000, Dao.getUser().getId(), Dao.getUser().getSessionId(), orderType, mPageIndex, mPageSize,
                mAdapter.getItemMaxImageWidth(), mAdapter.getItemMaxImageHeigth(), 2);
    }// end load

    /*
     * (non-Javadoc)
     * @see com.lib.api.http.OnHttpCallbackListener#doInBackground(android.os.Message)
     */
    @Override
    public void doInBackground(Message msg) {
        // Parses order replies into the OrderInfo named by the tag before onPostExecute runs; gift
        // card replies (tag 10) pass through and are parsed in payWithGiftCard.
        Bundle bundle = msg.getData();
        if (bundle.containsKey("data")) {
            String json = bundle.getString("data");
            int tage = bundle.getInt("tage");
            OrderManagerBean order = OrderManagerBean.getFromJSONString(json);
            switch (tage) {
                case TAGE_ORDER_WAIT_PAY:
                    saveOrderInfo(mWaitPayOrder, order);
                    break;
                case TAGE_ORDER_WAIT_CONFIRM:
                    saveOrderInfo(mWaitConfirmOrder, order);
                    break;
                case TAGE_ORDER_ALL:
                    saveOrderInfo(mAllOrder, order);
                    break;
                default:
                    break;
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see com.lib.api.http.OnHttpCallbackListener#onPostExecute(android.os.Message)
     */
    @Override
    public void onPostExecute(Message msg) {
        // -2 closes the page, -1 clears every tab's loading flag and ends the push, 37 starts a
        // payment and 39 opens details; any other value is treated as a data reply.
        switch (msg.what) {
            case -2:
                loadFinished();
                finish();
                break;
            // -1: the re-login for a request failed, so no reply will come.
            case -1:
                mWaitPayOrder.isLoading = false;
                mWaitConfirmOrder.isLoading = false;
                mAllOrder.isLoading = false;
                mListView.onPushComplete();
                break;
            case 37: // 开始支付：礼品卡或第三方支付
                // arg1 carries the row position, kept for the later payment callbacks and
                // onActivityResult.
                mOrderPosition = msg.arg1;
                OrderPaymentBean bean = mAdapter.getItem(mOrderPosition);
                if (bean.getGiftCardAmount() < 1 && bean.getGiftCardBalance() > 0) {
                    queryOrderPaymentData(bean);
                } else
                    payWithThirdPayment(bean);
                MobclickAgent.onEvent(this, "Submit_To_Pay");
                break;
            case 39:
                // Kept so that a 35 or 49 result from the details page can update this row.
                mOrderPosition = msg.arg1;
                OrderPaymentBean order = mAdapter.getItem(mOrderPosition);
                // 跳转到订单详情页
                Intent intent = new Intent(ActivityOrder.this, ActivityOrderDetails.class);
                intent.putExtra("caller", "order_manager");
                intent.putExtra("data", order.getId());
                startActivityForResult(intent, 39);
                break;
            default:
                handleJSONResponse(msg);
                break;
        }
    }

    /*
     * (non-Javadoc)
     * @see com.fenlera.pay.OnPaymentCompleteListener#onPaySucceed(com.fenlera.bean.pay.OrderPayResultSnap)
     */
    @Override
    public void onPaySucceed(OrderPayResultSnap snap) {
        // For payment id 2 the status is not changed here; every success opens the success page
        // with the snapshot.
        if (snap.getPayment().getId() != 2)
            changeOrderStatus(false);
        Intent intent = new Intent(getContext(), ActivityPaySucceed.class);
        intent.putExtra("data", snap);
        startActivity(intent);
    }

    /*
     * (non-Javadoc)
     * @see com.fenlera.pay.OnPaymentCompleteListener#onPayFailed(com.fenlera.bean.pay.OrderPayResult, java.lang.String)
     */
    @Override
    public void onPayFailed(OrderPayResult result, String msg) {
        // Relies on mOrderPosition still pointing at the paid row; the gift card amount is zeroed
        // and the row's expiry date and code are copied before the failure page opens.
        OrderPaymentBean bean = mAdapter.getItem(mOrderPosition);
        result.setGiftcard(0);
        result.setExpireTime(bean.getExpireDate());
        result.setCode(bean.getCode());
        Intent intent = new Intent(getContext(), ActivityPayFailed.class);
        intent.putExtra("data", result);
        startActivityForResult(intent, 37);
    }

    /*
     * (non-Javadoc)
     * @see com.fenlera.pay.OnPaymentCompleteListener#onPaymentUnvailde(int)
     */
    @Override
    public void onPaymentUnvailde(int tage) {
        // The message names the payment type of the order being paid.
        OrderPaymentBean bean = mAdapter.getItem(mOrderPosition);
        UIUtils.displayToast(this, getString(R.string.error_payment_unuseable, bean.getPayment().getName()));
    }

}
