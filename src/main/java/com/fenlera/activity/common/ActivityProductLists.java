/*
 * Shows the paged product list of one sale, whose id arrives in the "data" intent extra, with a
 * countdown to the sale's start or end, sort, stock and category filters, and a button that
 * collects or uncollects the sale. Each request is preceded by setting a tag on mHandler, and the
 * "tage" value in the reply bundle routes it: doInBackground parses the JSON into fields, then
 * onPostExecute reads those fields on the UI thread. isLoading blocks a second product request
 * until a reply arrives, and isLoadingMore makes a reply append to the list instead of replacing
 * it. Filter and sort changes reset paging through updateViewByFilter before they send page 1
 * again.
 */
package com.fenlera.activity.common;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenlera.Fenlera;
import com.fenlera.R;
import com.fenlera.activity.BaseLoadingActivity;
import com.fenlera.activity.account.ActivityLogin;
import com.fenlera.adapter.AdapterProducts;
import com.fenlera.bean.ActListItemBean;
import com.fenlera.bean.product.ActiveProductBean;
import com.fenlera.bean.product.ActiveProductPairs;
import com.fenlera.bean.product.BaseFilter;
import com.fenlera.bean.product.Filter;
import com.fenlera.bean.product.FilterValue;
import com.fenlera.dao.Dao;
import com.fenlera.global.DialogUtils;
import com.fenlera.global.PreferencesTool;
import com.fenlera.http.HttpRequest;
import com.fenlera.http.Paraser;
import com.fenlera.service.LocalPushService;
import com.fenlera.view.ClassificationViews;
import com.fenlera.view.MarqueeText;
import com.fenlera.view.OnFilterCompleteListener;
import com.fenlera.view.SupernatantToolBar;
import com.lib.api.http.HttpHandler;
import com.lib.api.http.OnHttpCallbackListener;
import com.tool.ui.view.PPListView;
import com.tool.util.NetworkUtils;
import com.tool.util.ToolUtils;
import com.tool.util.UIUtils;
import com.umeng.analytics.MobclickAgent;

import java.net.URLEncoder;
import java.util.List;

public class ActivityProductLists extends BaseLoadingActivity implements
		OnHttpCallbackListener, OnFilterCompleteListener, View.OnClickListener,
		AbsListView.OnScrollListener, PPListView.OnDragListener {

	/**
	 * Tags that route each reply to its parsing and UI branch; the code only compares them with
	 * each other, never with server data.
	 */
	private static final int HANDLER_GET_CLASSFI = 10001;// 分类筛选下标
	private static final int HANDLER_GET_PRODUCT_LIST = 10002;// 请求
	private static final int HANDLER_GET_DELETE_ACTIVE = 10003; // 取消活动收藏
	private static final int HANDLER_COLLECTION_ACTIVE = 10004; // 添加活动收藏

	/**
	 * Request code for the login screen opened when an unlogged user taps the collect button.
	 */
	private static final int REQUEST_CODE_COLLECTION = 10; // 添加活动收藏
	/**
	 * Page length sent with each product request; a reply with fewer products than this ends
	 * paging.
	 */
	private static final int PAGE_SIZE = 20;

	private PPListView mListView;

	/**
	 * Localized day suffix appended to the day count in the countdown text.
	 */
	private String DAY;

	private List<Filter> mFilters;

	private View mEmptyView;

	private AdapterProducts mAdapter;

	private Button btn_top;

	private ImageView iv_direct_list;

	private int orderType = 0, isHaveStock = 0;// 0表示默认排序 1表示价格低到高，2表示价格高到低，3、4表示按折扣排序
	private LinearLayout layout_countdown;
	private ImageView iv_active_status;
	private LinearLayout headerview;
	private String activeBrandName;
	private String mActiveId;
	private String value, name;
	private View mFooter;

	/**
	 * Format strings for the countdown: the second is used before the sale starts and the first
	 * while it runs; ACTIVE_END replaces the countdown when the timer finishes.
	 */
	private  String TIME_COUNTDOWN_1;
	private  String TIME_COUNTDOWN_2;
	private  String ACTIVE_END ;

	private SupernatantToolBar toolBar;
	private MyCount myCount;

	/**
	 * Server times taken from the first page's reply; sysTime is the server's time then, and
	 * MyCount moves it forward to startTime when the start countdown ends.
	 */
	private long startTime, endTime, sysTime;
	private ImageView bt_share, bt_collection;
	private TextView mActiveName;

	private String strTitle;// 标题
	private MarqueeText tv_saleinfo;// 折扣信息

	/**
	 * One-based page number; reset to 1 by every filter change and raised by one for each
	 * load-more.
	 */
	private int PAGE_INDEX = 1;

	private HttpHandler mHandler;
	private ActiveProductBean mActiveData;
	/**
	 * Products parsed in doInBackground and handed to onPostExecute; null means the reply was
	 * invalid.
	 */
	private List<ActiveProductPairs> mTempList = null;
	/** 数据正在加载 */
	private boolean isLoading = false;

	/**
	 * Set from each valid reply: true only if it held at least PAGE_SIZE products.
	 */
	private boolean hasMore = true;
	/** 读取更多中 */
	private boolean isLoadingMore = false;
	private View layout_title;
	private TextView tv_title;

	private TextView tv_by_price, tv_by_sale, tv_empty, tv_classify;

	private RelativeLayout filter_brand, filter_by_price, filter_by_sale;

	private ImageView iv_by_price, iv_by_sale, iv_showall;

	private View mLayoutFilter, show_all;

	private Animation down_in, down_out;

	private ClassificationViews mClassificationView;

	/**
	 * Toggle states: each tap on a control flips its flag, so taps alternate between its two
	 * request variants.
	 */
	private boolean boolByPrice = true, boolShowInstore = true,
			boolByRebate = true;

	private String mTitle;

	/**
	 * Raw text of the last reply, checked by Paraser.isSucceed for the collect and uncollect
	 * replies.
	 */
	private String json;

	private String userId;
	
	/**
	 * Picture key from the intent, used as the share key when the server sends none.
	 */
	private String mKey;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TIME_COUNTDOWN_1 = getString(R.string.tip_timer_countdown_1);
		TIME_COUNTDOWN_2 = getString(R.string.tip_timer_countdown_2);
		ACTIVE_END =  getString(R.string.active_end);
		DAY =  getString(R.string.day);
		MobclickAgent.onEvent(this, "List_Go");
		initView();
	}

	/**
	 * Loads only while the adapter is empty, so returning from another screen keeps the list and
	 * paging position; the collect icon is re-checked each time because the sale may have been
	 * uncollected elsewhere.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		judgeActiveCollectionStatus();
		if (mAdapter.isEmpty()) {
			startLoad();
			if (NetworkUtils.isNetworkAvailable(this)) {
				load();
				loadClassifyInfo();
			} else {
				setNetwork();
			}
		}
		toolBar.updateForAction_3();
		toolBar.setCaller2("List_To_ShouCang");
		toolBar.setCaller3("List_To_Bag");

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_COLLECTION:
			Dao.getUser().isLogin();
			break;
		default:
			break;
		}
	}

	/**
	 * Opens the main screen before the default back handling.
	 */
	@Override
	protected boolean onBackKeyClicked() {
		Fenlera.launchFenlera(this);
		return super.onBackKeyClicked();
	}

	protected void login(int requestCode) {
		Intent intent = new Intent(this, ActivityLogin.class);
		startActivityForResult(intent, requestCode);
	}

	/**
	 * The sale's id is in the cancel list after an uncollect; the icon then returns to the
	 * reminder icon for a sale not yet started, or to the plain favorite icon otherwise.
	 */
	private void judgeActiveCollectionStatus() { // 判断是否取消了收藏
		if (mActiveData != null) {
			boolean isDeleteCollection = Fenlera.checkCancelIdByList(mActiveId);
			if (isDeleteCollection) {
				if (startTime > sysTime) {
					bt_collection.setImageResource(R.drawable.ic_sale_reminder);
				} else {
					bt_collection.setImageResource(R.drawable.global_favorite);
				}
				mActiveData.setCollect(false);
			}
		}
	}

	/**
	 * Reads the intent extras and builds the list with its header, footer and empty view; with no
	 * sale id the screen finishes without building any views.
	 */
	private void initView() {
		setContentView(R.layout.activity_product_lists);
		Intent data = getIntent();
		mActiveId = data.getStringExtra("data");
		mTitle = data.getStringExtra("title");
		activeBrandName = data.getStringExtra("active_brandname");
		mKey = data.getStringExtra("image");
		// callers send the picture's URL; images are cached and shared under its URL-encoded key
		if (mKey != null) {
			mKey = URLEncoder.encode(mKey);
		}
		// TextUtils.isEmpty treats both a missing extra and an empty string as no id.
		if(TextUtils.isEmpty(mActiveId)){
			finish();
		}else{
			mActiveId = mActiveId.trim();
			userId = Dao.getUser().getId();
			
			iv_direct_list = (ImageView) findViewById(R.id.iv_direct_list);
			// The list hint image is shown only while the preference is unset, and the preference
			// is set right away, so it appears at most once.
			if (!PreferencesTool.getDirectProductListIsOpen(this)) {
				iv_direct_list.setOnClickListener(this);
				iv_direct_list.setImageResource(R.drawable.ic_list_direct);
				iv_direct_list.setVisibility(View.VISIBLE);
			}
			if (iv_direct_list.getVisibility() == View.VISIBLE) {
				PreferencesTool.setDirectProductListIsOpen(this, true);
			}
			intiTitleView();
			btn_top = (Button) findViewById(R.id.back_to_top);
			btn_top.setOnClickListener(this);
			
			mListView = (PPListView) findViewById(R.id.list_view);
			mListView.setOnScrollListener(this);
			headerview = (LinearLayout) LayoutInflater.from(this).inflate(
					R.layout.layout_list_headview, null);
			tv_saleinfo = (MarqueeText) headerview
					.findViewById(R.id.salespromotion);
			layout_countdown = (LinearLayout) headerview
					.findViewById(R.id.layout_countdown_time);
			// Countdown label inside the list header, updated by MyCount on each tick.
			tv_countdown = (TextView) layout_countdown
					.findViewById(R.id.countdown_time);
			mListView.addHeaderView(headerview);
			View footerview = LayoutInflater.from(this).inflate(
					R.layout.list_head_foot_view, null);
			mFooter = footerview.findViewById(R.id.header);
			// The footer starts hidden; onPush and the footer tap make it visible.
			refreshFooter(true, false);
			mFooter.setOnClickListener(this);
			mListView.addFooterView(footerview);

			mEmptyView = findViewById(R.id.layout_empty);
			((ImageView) mEmptyView.findViewById(R.id.empty_icon))
					.setImageResource(R.drawable.ic_attention);
			tv_empty = (TextView) mEmptyView.findViewById(R.id.txt_empty_message);
			tv_empty.setText(R.string.loading_product_list_is_empty);
			mListView.setEmptyView(mEmptyView);
			btn_top = (Button) findViewById(R.id.back_to_top);
			btn_top.setOnClickListener(this);
			toolBar = (SupernatantToolBar) findViewById(R.id.tool_bar);
			toolBar.setCheckLogin2(true);// 收藏商品
			toolBar.setCheckLogin3(true);// 购物车
			// intiTitleView must have run already, since it builds strTitle passed here.
			mAdapter = new AdapterProducts(this, mListView, 1, strTitle);

			addLifeCycleMonitor(mAdapter);
			mHandler = new HttpHandler(this, this);
			mListView.setAdapter(mAdapter);
			mListView.setOnDragListener(this);
			mListView.setOnScrollListener(this);
			// Empty category parameters send no category filter until onFilterComplete sets them.
			value = "";
			name = "";
		}
	}

	/**
	 * Builds strTitle as brand name, a space and title, with missing parts turned into empty
	 * strings; for example brand "A" and no title give "A ".
	 */
	private void intiTitleView() {
		down_in = AnimationUtils.loadAnimation(this, R.anim.push_down_in);
		down_out = AnimationUtils.loadAnimation(this, R.anim.push_up_out);
		if (TextUtils.isEmpty(activeBrandName)) {
			activeBrandName = "";
		}
		if (TextUtils.isEmpty(mTitle)) {
			mTitle = "";
		}

		strTitle = new StringBuilder(activeBrandName).append(" ").append(mTitle)
				.toString();

		mActiveName = (TextView) findViewById(R.id.active_name);
		mActiveName.setVisibility(View.GONE);
		mActiveName.setOnClickListener(this);

		View layout = findViewById(R.id.title);
		layout_title = layout.findViewById(R.id.layout_active_name);
		layout_title.setOnClickListener(this);
		tv_title = (TextView) layout.findViewById(R.id.tv_title_center);

		layout.findViewById(R.id.bt_title_left).setOnClickListener(this);

		iv_active_status = (ImageView) findViewById(R.id.iv_active_status);

		bt_share = ((ImageView) findViewById(R.id.bt_title_right_1));
		bt_share.setImageDrawable(getResources().getDrawable(
				R.drawable.ic_share_list));
		bt_share.setOnClickListener(this);
		bt_collection = (ImageView) findViewById(R.id.bt_title_right);
		bt_collection.setOnClickListener(this);
		intiFilterView();
	}

	/**
	 * The filter bar stays hidden until the first product page arrives and refreshView shows it.
	 */
	private void intiFilterView() {
		mLayoutFilter = findViewById(R.id.layout_filter);
		mLayoutFilter.setVisibility(View.GONE);
		show_all = findViewById(R.id.showall);
		iv_showall = (ImageView) findViewById(R.id.iv_showall);
		show_all.setOnClickListener(this);
		filter_brand = (RelativeLayout) mLayoutFilter
				.findViewById(R.id.filter_brand);
		tv_classify = (TextView) findViewById(R.id.tv_classify);
		tv_by_price = (TextView) findViewById(R.id.tv_by_price);
		tv_by_sale = (TextView) findViewById(R.id.tv_by_sale);
		filter_brand.setOnClickListener(this);
		filter_by_price = (RelativeLayout) findViewById(R.id.filter_by_price);
		filter_by_price.setOnClickListener(this);
		filter_by_sale = (RelativeLayout) findViewById(R.id.filter_by_sale);
		filter_by_sale.setOnClickListener(this);
		iv_by_price = (ImageView) findViewById(R.id.iv_by_price);
		iv_by_sale = (ImageView) findViewById(R.id.iv_by_sale);
	}

	/**
	 * Icon choice: collected icon when collected; otherwise the reminder icon if the sale has not
	 * started (startTime > sysTime) or the favorite icon if it has.
	 */
	private void checkActiveCollect() {
		if (mActiveData != null) {
			if (!mActiveData.isCollect()) {// 没有收藏
				if (startTime > sysTime) {
					bt_collection.setImageResource(R.drawable.ic_sale_reminder);
				} else {
					bt_collection.setImageResource(R.drawable.global_favorite);
				}
			} else {
				bt_collection.setImageResource(R.drawable.ic_collected);
			}
		}
	}

	private TextView tv_countdown;

	/**
	 * 显视指定库存状态的商品
	 */
	private void refreshViewByShowInstore() {
		// Each tap flips between in-stock only (isHaveStock 1) and all items (0), starting with
		// in-stock only.
		if (isLoading) {
			return;
		}
		isLoading = true;
		if (boolShowInstore) {
			isHaveStock = 1;
			updateViewByFilter();
			iv_showall.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_radio_clicked));
			// Sent directly rather than through load(), since isLoading is already set and load()
			// would skip the request; updateViewByFilter has already reset the page and tag.
			HttpRequest.getSubjectProductList(mHandler, 45000,
					mActiveId, PAGE_INDEX, PAGE_SIZE, value, name, isHaveStock,
					orderType, userId);
			boolShowInstore = false;
			MobclickAgent.onEvent(this, "List_YouHuo");
		} else {
			isHaveStock = 0;
			updateViewByFilter();
			iv_showall.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_radio));
			HttpRequest.getSubjectProductList(mHandler, 45000,
					mActiveId, PAGE_INDEX, PAGE_SIZE, value, name, isHaveStock,
					orderType, userId);
			boolShowInstore = true;
		}
	}

	/**
	 * hide chooses visibility; clickRefresh chooses the retry text and is the only state in which
	 * the footer is enabled, so tapping it reloads only after a failure message.
	 */
	private void refreshFooter(boolean hide, boolean clickRefresh) {
		int vi = hide ? View.GONE : View.VISIBLE;
		mFooter.setVisibility(vi);
		TextView tv = (TextView) mFooter.findViewById(R.id.header_message);
		if (clickRefresh) {
			tv.setText(R.string.tip_data_load_failed_click_2_retry);
		} else {
			tv.setText(R.string.tip_more_data_is_loading);
		}
		// Tapping the footer runs the R.id.header case of onClick, which reloads the current page.
		mFooter.setEnabled(clickRefresh);
		mFooter.invalidate();
	}

	/**
	 * Resets paging and clears the list before a new page 1 request; callers set isLoading
	 * themselves and send the request after this.
	 */
	private void updateViewByFilter() {
		PAGE_INDEX = 1;
		hasMore = true;
		isLoadingMore = false;
		mListView.onPushComplete();
		mAdapter.clearDataSet();
		startLoad();
		mEmptyView.setVisibility(View.GONE);
		mHandler.setTage(HANDLER_GET_PRODUCT_LIST);
	}

	/**
	 * Requests the current PAGE_INDEX with the current stock, sort and category settings; does
	 * nothing while a product request is pending.
	 */
	@Override
	public void load() {
		if (!isLoading) {
			isLoading = true;
			// Only a first-page load hides the empty view, so load-more keeps the list's current
			// state.
			if (PAGE_INDEX == 1) {
				mEmptyView.setVisibility(View.GONE);
			}
			mHandler.setTage(HANDLER_GET_PRODUCT_LIST);
			HttpRequest.getSubjectProductList(mHandler, 45000,
					mActiveId, PAGE_INDEX, PAGE_SIZE, value, name, isHaveStock,
					orderType, userId);
		}
	}

	/**
	 * The category reply fills mFilters, which the category popup needs; before it arrives a tap
	 * on the category filter shows a toast.
	 */
	public void loadClassifyInfo() {
		mHandler.setTage(HANDLER_GET_CLASSFI);
		HttpRequest.getProductClassify(mHandler, 45000, Dao
				.getUser().getId(), mActiveId);
	}

	@Override
	public void doInBackground(Message msg) {
		// A message with what -2 closes the screen; any other message without a "data" string is
		// ignored.
		if (msg.what == -2) {
			finish();
		} else {
			Bundle data = msg.getData();
			if (data == null || !data.containsKey("data")) {
				return;
			}
			int tage = data.getInt("tage");
			// A local: the category and product replies are parsed on two pool threads at once.
			String json = data.getString("data");
			switch (tage) {
			case HANDLER_GET_CLASSFI:
				BaseFilter mBaseFifter = BaseFilter.fromJSONObject(json);
				if (mBaseFifter.isValide() && mBaseFifter != null) {
					mFilters = mBaseFifter.getmFilters();
				}
				break;
			case HANDLER_GET_PRODUCT_LIST:
				ActiveProductBean productData = ActiveProductBean
						.getFromJSONString(json);
				mTempList = null;
				if (productData.isVailde()) {
					// For example 20 products with PAGE_SIZE 20 keep paging on, while 13 end it.
					hasMore = productData.getRequestProductCount() >= PAGE_SIZE;
					mTempList = ActiveProductBean.getActiveProductArray(productData.getProducts());
				}
				// A load-more reply keeps the first page's sale data and times, so only a page 1
				// reply replaces them.
				if (!isLoadingMore) {// 正在刷新函数据，所以最新的数据也不需要加载更多
					mActiveData = productData;
					startTime = mActiveData.getStartTime();
					endTime = mActiveData.getEndTime();
					sysTime = mActiveData.getSystemTime();
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Runs after doInBackground for the same message and applies its parsed fields to the views.
	 */
	@Override
	public void onPostExecute(Message msg) {
		Bundle data = msg.getData();
		if (data == null || !data.containsKey("data")) {
			return;
		}
		json = data.getString("data");
		int tage = data.getInt("tage");
		switch (tage) {
		case HANDLER_GET_CLASSFI:
			if (mFilters != null) {
				refreshFilterView();
			}
			break;
		case HANDLER_GET_PRODUCT_LIST:
			// Cleared for any product reply, valid or not, so the next request can run.
			isLoading = false;
			if (mTempList != null) {
				if (isLoadingMore) {
					mListView.onPushComplete();
					refreshFooter(true, false);
					mAdapter.addDataSet(mTempList);
					isLoadingMore = false;
				} else {
					refreshView();
				}
			} else {
				// An empty or failed next page hides the footer's bar and message but leaves
				// isLoadingMore set.
				if (isLoadingMore) {
					mFooter.findViewById(R.id.header_bar).setVisibility(
							View.GONE);
					mFooter.findViewById(R.id.header_message).setVisibility(
							View.GONE);
				} else {
					// A valid reply with no products shows the empty view; an invalid one shows
					// the loading failure with the server's message.
					if (mActiveData.isVailde()) {
						mEmptyView.setVisibility(View.VISIBLE);
						loadFinished();
					} else {
						loadFailed(mActiveData.getMessag());
					}
				}
			}
			break;
		case HANDLER_GET_DELETE_ACTIVE:
			Fenlera.cancelProgressbar();
			if (Paraser.isSucceed(json)) {// 删除成功
				mActiveData.setCollect(false);
				bt_collection.setImageResource(R.drawable.global_favorite);
				UIUtils.displayToast(ActivityProductLists.this,
						getString(R.string.active_delete_successed));
			} else {
				UIUtils.displayToast(ActivityProductLists.this,
						getString(R.string.active_delete_failed));
			}
			break;
		case HANDLER_COLLECTION_ACTIVE:
			Fenlera.cancelProgressbar();
			if (Paraser.isSucceed(json)) {
				mActiveData.setCollect(true);
				bt_collection.setImageResource(R.drawable.ic_collected);
				UIUtils.displayToast(ActivityProductLists.this,
						getString(R.string.active_collect_successed));
			} else {
				UIUtils.displayToast(ActivityProductLists.this,
						getString(R.string.active_collect_failed));
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Fills the title, header, countdown and list from mActiveData and mTempList after a page 1
	 * reply.
	 */
	public void refreshView() {
		if (TextUtils.isEmpty(mTitle)) {
			strTitle = new StringBuilder(activeBrandName).append(" ")
					.append(mActiveData.getName()).toString();
		}
		mActiveName.setText(strTitle);
		tv_title.setText(strTitle);
		// Titles of at most nine characters fit the title bar, so tapping shows nothing; for
		// example a twelve-character title makes the bar clickable and shows the arrow.
		if (strTitle.length() <= 9) {
			layout_title.setClickable(false);
			iv_active_status.setVisibility(View.GONE);
		} else {
			layout_title.setClickable(true);
			iv_active_status.setVisibility(View.VISIBLE);
			layout_title.setOnClickListener(this);
		}
		bt_collection.setVisibility(View.VISIBLE);
		bt_share.setVisibility(View.VISIBLE);
		mActiveData.getName();
		if (mLayoutFilter.getVisibility() != View.VISIBLE) {
			mLayoutFilter.setVisibility(View.VISIBLE);
		}
		if (!TextUtils.isEmpty(mActiveData.getActivePromotionDesc()))
			tv_saleinfo.setText(mActiveData.getActivePromotionDesc());
		// Cancels the old timer first so two timers never update the same label.
		if (myCount != null) {
			myCount.cancel();
			myCount = null;
		}
		// Ended sales get no timer; unstarted sales count down to startTime and running ones to
		// endTime, all in milliseconds from server times. For example startTime - sysTime of
		// 90061000 starts a timer showing one day and 01:01:01.
		if (endTime < sysTime) {// 已结束
			mAdapter.setMessage(getString(R.string.sale_has_end));
			layout_countdown.setVisibility(View.GONE);
		} else if (startTime > sysTime) {
			mAdapter.setMessage(getString(R.string.sale_unstart));
			// A new timer is built on each refresh from the current server times.
			myCount = new MyCount(startTime - sysTime, 1000);
		} else {
			mAdapter.setMessage(null);
			myCount = new MyCount(endTime - sysTime, 1000);
		}
		// 已结束的活动没有倒计时
		if (myCount != null) {
			myCount.start();
		}
		// The share dialog reads mActiveData.getKey(), so the intent's key fills it only when the
		// server sent none.
		if (!TextUtils.isEmpty(mKey) && TextUtils.isEmpty(mActiveData.getKey())) {
			mActiveData.setKey(mKey);
		}
		checkActiveCollect();
		mAdapter.updateDataSet(mTempList);
		loadFinished();
	}

	/**
	 * Routes every click listener set in this screen by view id.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_to_top:
			mListView.setSelection(0);
			btn_top.setVisibility(View.GONE);
			break;
		case R.id.iv_direct_list:
			iv_direct_list.setVisibility(View.GONE);
			ToolUtils.recycleBitmap(iv_direct_list);
			break;
		case R.id.showall:
			refreshViewByShowInstore();
			break;
		case R.id.filter_brand:
			MobclickAgent.onEvent(this, "List_FenLei");
			v.setSelected(true);
			v.invalidate();
			refreshShowPop(v);
			break;
		case R.id.filter_by_price:
			refreshViewByPrice();
			break;
		case R.id.filter_by_sale:
			refreshViewByRebate();
			break;
		case R.id.bt_title_left:
			Fenlera.launchFenlera(this);
			finish();
			break;
		case R.id.layout_active_name:
			MobclickAgent.onEvent(this, "List_Title");
			refreshShowTitleName();
			break;
		case R.id.bt_title_right:// 收藏按钮
			if (Dao.getUser().isLogin()) {
				collectionStatus();
				MobclickAgent.onEvent(this, "List_ShouCang");
			} else {
				login(REQUEST_CODE_COLLECTION);
			}
			break;
		case R.id.bt_title_right_1:
			MobclickAgent.onEvent(this, "List_FenXiang");
			DialogUtils.getInstance().showShareDialog(this, mTitle,
					 mActiveData.getKey(),mActiveData.getShareUrl());
			Fenlera.getLogAPI().recordLog("share_sale");
			break;
		// The footer is enabled only in its retry state, so this reloads the page that failed.
		case R.id.header:
			refreshFooter(false, false);
			load();
			break;
		}
	}

	/**
	 * Creates the category popup once with this screen as its listener, then gives it the latest
	 * category data.
	 */
	public void refreshFilterView() {
		if (mClassificationView == null) {
			mClassificationView = new ClassificationViews(this, this);
		}
		if (mFilters != null) {
			mClassificationView.setFilterData(mFilters);
		}
	}

	/**
	 * A popup already showing is dismissed and shown again on v; the category label stays red
	 * until onFilterDismiss.
	 */
	public void refreshShowPop(View v) {
		if (mClassificationView != null) {
			if (mClassificationView.isShowing()) {
				mClassificationView.dismiss();
				tv_classify.setTextColor(getResources().getColor(
						R.color.new_text_black));
			}
			mClassificationView.show(v);
			tv_classify.setTextColor(getResources().getColor(
					R.color.new_text_red));
		} else {
			UIUtils.displayToast(this,
					getString(R.string.classifyinfo_is_empty));
		}
	}

	/**
	 * Shows the full sale name for 2500 ms; the title bar is disabled meanwhile so taps can't
	 * start a second animation.
	 */
	public void refreshShowTitleName() {
		mActiveName.setVisibility(View.VISIBLE);
		layout_title.setEnabled(false);
		iv_active_status.setImageDrawable(getResources().getDrawable(
				R.drawable.ic_active_name_up));
		mActiveName.startAnimation(down_in);
		mActiveName.postDelayed(new Runnable() {

			@Override
			public void run() {
				mActiveName.setVisibility(View.GONE);
				mActiveName.startAnimation(down_out);
				layout_title.setEnabled(true);
				iv_active_status.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_active_name_down));
			}
		}, 2500);
	}

	/**
	 * Taps alternate between orderType 1, price low to high, and 2, high to low; the discount
	 * arrow returns to grey either way.
	 */
	public void refreshViewByPrice() {
		if (isLoading) {
			return;
		}
		isLoading = true;
		updateViewByFilter();

		if (boolByPrice) {
			orderType = 1;
			iv_by_price.setImageResource(R.drawable.ic_up_red_arrow);
			iv_by_sale.setImageResource(R.drawable.ic_up_gray_arrow);
			tv_by_price.setTextColor(getResources().getColor(
					R.color.new_text_red));
			tv_by_sale.setTextColor(getResources().getColor(
					R.color.new_text_black));
			HttpRequest.getSubjectProductList(mHandler, 45000,
					mActiveId, PAGE_INDEX, PAGE_SIZE, value, name, isHaveStock,
					orderType, Dao.getUser().getId());
			boolByPrice = false;
			MobclickAgent.onEvent(this, "List_JiaGeDi");
		} else {
			orderType = 2;
			iv_by_price.setImageResource(R.drawable.ic_down_red_arrow);
			iv_by_sale.setImageResource(R.drawable.ic_up_gray_arrow);
			tv_by_price.setTextColor(getResources().getColor(
					R.color.new_text_red));
			tv_by_sale.setTextColor(getResources().getColor(
					R.color.new_text_black));
			HttpRequest.getSubjectProductList(mHandler, 45000,
					mActiveId, PAGE_INDEX, PAGE_SIZE, value, name, isHaveStock,
					orderType, userId);
			boolByPrice = true;
			MobclickAgent.onEvent(this, "List_JiaGeGao");
		}
	}

	/**
	 * Taps alternate between orderType 3 and 4, the two discount orders, and the price arrow
	 * returns to grey.
	 */
	public void refreshViewByRebate() {
		if (isLoading) {
			return;
		}
		isLoading = true;
		updateViewByFilter();
		if (boolByRebate) {
			orderType = 3;
			iv_by_sale.setImageResource(R.drawable.ic_up_red_arrow);
			tv_by_sale.setTextColor(getResources().getColor(
					R.color.new_text_red));
			iv_by_price.setImageResource(R.drawable.ic_up_gray_arrow);
			tv_by_price.setTextColor(getResources().getColor(
					R.color.new_text_black));
			HttpRequest.getSubjectProductList(mHandler, 45000,
					mActiveId, PAGE_INDEX, PAGE_SIZE, value, name, isHaveStock,
					orderType, userId);
			boolByRebate = false;
			MobclickAgent.onEvent(this, "List_ZheKouDi");
		} else {
			orderType = 4;
			iv_by_sale.setImageResource(R.drawable.ic_down_red_arrow);
			tv_by_sale.setTextColor(getResources().getColor(
					R.color.new_text_red));
			iv_by_price.setImageResource(R.drawable.ic_up_gray_arrow);
			tv_by_price.setTextColor(getResources().getColor(
					R.color.new_text_black));
			HttpRequest.getSubjectProductList(mHandler, 45000,
					mActiveId, PAGE_INDEX, PAGE_SIZE, value, name, isHaveStock,
					orderType, userId);
			boolByRebate = true;
			MobclickAgent.onEvent(this, "List_ZheKouGao");
		}
	}

	/**
	 * Counts down by whole seconds to the sale's start or end; it reads the activity's times, so
	 * the same timer class serves both phases.
	 */
	class MyCount extends CountDownTimer {

		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			if (startTime > sysTime) {
				// The sale has started: its items lose the not-started mark and the timer counts
				// to its end.
				sysTime = startTime;
				mAdapter.setMessage(null);
				mAdapter.notifyDataSetChanged();
				myCount = new MyCount(endTime - sysTime, 1000);
				myCount.start();
				return;
			}
			tv_countdown.setText(ACTIVE_END);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Remaining milliseconds become whole seconds; for example 3725999 ms gives 3725.
			long sl = millisUntilFinished / 1000;
			tv_countdown.setText(dealTime(sl));
		}

		/**
		 * Splits seconds into days, hours, minutes and seconds: 3725 gives no day part, "01:",
		 * "02" and "05". Day and hour parts are left out when zero, minutes and seconds are always
		 * two digits, and the template is chosen by whether the sale has started. The result goes
		 * through Html.fromHtml, so the templates may hold markup.
		 */
		public Spanned dealTime(long times) {
			long day = 0, hours = 0, minute = 0, second = 0;
			day = times / 86400;
			hours = (times % 86400) / 3600;
			minute = ((times % 86400) % 3600) / 60;
			second = ((times % 86400) % 3600) % 60;
			String dayStr = day > 0 ? new StringBuilder(String.valueOf(day))
					.append(DAY).toString() : "";
			String hoursStr = hours > 0 ? new StringBuilder(
					timeStrFormat(String.valueOf(hours))).append(":")
					.toString() : "";
			String minuteStr = timeStrFormat(String.valueOf(minute));
			String secoundStr = timeStrFormat(String.valueOf(second));
			String str1;
			if (startTime > sysTime) {
				str1 = String.format(TIME_COUNTDOWN_2, dayStr, hoursStr,
						minuteStr, secoundStr);
			} else {
				str1 = String.format(TIME_COUNTDOWN_1, dayStr, hoursStr,
						minuteStr, secoundStr);
			}
			Spanned str = Html.fromHtml(str1);
			return str;
		}

		/**
		 * Pads a single digit with a leading zero, so 5 becomes "05" while "12" is unchanged.
		 */
		private String timeStrFormat(String timeStr) {
			switch (timeStr.length()) {
			case 1:
				timeStr = "0" + timeStr;
				break;
			}
			return timeStr;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * The button hides at the top and shows once the first visible item plus the visible count
	 * passes 10, for example 3 + 8; between these it keeps its state.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (firstVisibleItem == 0) {
			btn_top.setVisibility(View.GONE);
		} else if (firstVisibleItem + visibleItemCount > 10) {
			btn_top.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Pull-to-refresh is ended at once; the list reloads only through resume, filters and paging.
	 */
	@Override
	public void onPull() {
		mListView.onPullComplete();
	}

	/**
	 * With no more pages the push ends and the footer shows without its bar or message; otherwise
	 * the next page is requested unless one is already loading.
	 */
	@Override
	public void onPush() {
		if (!hasMore) {// 没有更多了
			mListView.onPushComplete();
			mFooter.setVisibility(View.VISIBLE);
			mFooter.findViewById(R.id.header_bar).setVisibility(View.GONE);
			mFooter.findViewById(R.id.header_message).setVisibility(View.GONE);
		} else {
			if (hasMore && !isLoadingMore) {
				isLoadingMore = true;
				refreshFooter(false, false);
				PAGE_INDEX++;
				load();
			}
		}
	}

	/**
	 * Only type 5 with both a filter and a value applies a category: the filter's value and the
	 * value's id become the category parameters for a new page 1 request with the current stock
	 * and sort settings.
	 */
	@Override
	public void onFilterComplete(int type, Filter mFilter,
			FilterValue mFilterValue) {
		if (mFilter != null && mFilterValue != null) {
			switch (type) {
			case 5:
				if (isLoading) {
					return;
				}
				isLoading = true;
				value = mFilter.getValue();
				name = mFilterValue.getId();
				updateViewByFilter();
				HttpRequest.getSubjectProductList(mHandler, 45000,
						mActiveId, PAGE_INDEX, PAGE_SIZE, value, name,
						isHaveStock, orderType, userId);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Restores the category label colour when the popup closes.
	 */
	@Override
	public void onFilterDismiss(int type) {
		tv_classify.setTextColor(getResources().getColor(
				R.color.new_text_black));
	}

	/**
	 * Sends the collect or uncollect request for the sale, chosen by the current collect state;
	 * mActiveData is dereferenced, so a product page must have arrived first. The progress bar is
	 * cancelled in onPostExecute when the reply arrives.
	 */
	public void collectionStatus() {
		Fenlera.showProgressbar(this, getString(R.string.data_require));

		// The local push service receives the activity id, name and start time. Type 1 schedules a
		// reminder and is sent only when collecting before the start. Type 0 is sent on every
		// uncollect.
		ActListItemBean mActListItemBean = new ActListItemBean();
		mActListItemBean.setActivityid(mActiveId);
		mActListItemBean.setActivityname(mTitle);
		mActListItemBean.setStarttime("" + startTime);
		Intent intent = new Intent(this, LocalPushService.class);
		intent.putExtra("bean", mActListItemBean);
		// Collecting removes the id from the cancel list and uncollecting adds it, which
		// judgeActiveCollectionStatus reads on the next resume.
		if (!mActiveData.isCollect()) {// 没收藏
			mHandler.setTage(HANDLER_COLLECTION_ACTIVE);
			if (startTime > sysTime) {// 提醒，要设置一个提醒设置
				intent.putExtra("type", 1);
				startService(intent);
			}
			Fenlera.delCancelIdFromList(mActiveId);
			HttpRequest.addCollection(mHandler, Dao.getUser().getId(),
					mActiveId);
		} else {
			mHandler.setTage(HANDLER_GET_DELETE_ACTIVE);
			intent.putExtra("type", 0);
			startService(intent);
			Fenlera.addCancelIdToList(mActiveId);
			HttpRequest.deleteCollection(mHandler, Dao.getUser().getId(),
					mActiveId);
		}
	}

	/**
	 * Releases the handler, adapter, timer and category popup; the timer field may hold the
	 * end-phase timer created in MyCount.onFinish.
	 */
	@Override
	protected void onDestroy() {
		if (mHandler != null) {
			mHandler.onDestory();
		}
		if (mAdapter != null) {
			mAdapter.onDestroy();
		}
		if (myCount != null) {
			myCount.cancel();
		}
		if (mClassificationView != null) {
			mClassificationView.clearFilter();
			mClassificationView = null;
		}
		super.onDestroy();
	}

}
