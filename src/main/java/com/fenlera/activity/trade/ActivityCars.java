/*
 * Shows the shopping cart either as native list views filled from cart JSON, or as a web page
 * loaded into a WebView; initView picks the branch from mIsNativeCar. In the native branch, load
 * sends a cart query tagged ACTION_CARTS, and doInBackground parses each tagged reply into the
 * shared mCartDetail. onPostExecute then routes handler messages to refresh, the per-second
 * countdown, item deletion or total-count changes. In the web branch, login and register requests
 * from the page start account screens, and the callback URL they carry is loaded once that screen
 * returns.
 */
package com.fenlera.activity.trade;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlera.Fenlera;
import com.fenlera.R;
import com.fenlera.activity.ActivityMain;
import com.fenlera.activity.BaseLoadingActivity;
import com.fenlera.activity.account.ActivityLogin;
import com.fenlera.activity.account.ActivityRegister;
import com.fenlera.adapter.AdapterCarts;
import com.fenlera.bean.cart.CartDetail;
import com.fenlera.bean.cart.CartProduct;
import com.fenlera.dao.Dao;
import com.fenlera.global.InterruptUrlUtils;
import com.fenlera.global.WebViewUtils;
import com.fenlera.http.HttpRequest;
import com.lib.api.http.HttpHandler;
import com.lib.api.http.OnHttpCallbackListener;
import com.tool.util.NetworkUtils;
import com.tool.util.UIUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.Map;

public class ActivityCars extends BaseLoadingActivity implements View.OnClickListener, OnHttpCallbackListener, View.OnTouchListener, WebViewUtils.OnLoginListener {

	/**
	 * Filled with the label, the price and the count text; the price sits inside a red font tag,
	 * which Html.fromHtml in refreshCartProductCount turns into colored text.
	 */
	private final String CART_PRODUCT_AMOUNT = "%1$s<font color='#b20700'>%2$s</font> %3$s";
	/**
	 * Minutes and seconds are zero-padded to two digits, so 2 and 5 give "02:05".
	 */
	private final String CART_COUNT_DONW = "%1$02d:%2$02d";

	/**
	 * ACTION_CARTS and ACTION_DELETE are set on mHandler with setTage before a request and read
	 * back as "tage" from the reply bundle; ACTION_COUNT_DOWN is used as a message what code for
	 * the countdown ticks.
	 */
	private final static int ACTION_CARTS = 0;
	private final static int ACTION_DELETE = 1;
	private final static int ACTION_COUNT_DOWN = 2;

	private AdapterCarts mAdapter;
	private ListView mListView;
	private CartDetail mCartDetail;
	private View mEmptyView;
	private TextView mAmount;

	private TextView mCountDown;
	private HttpHandler mHandler;

	private WebView mWebView;
	private String mCallbackUrl;

	private String mUrl;

	/* 横向滑动的起点Y */
	private float mStartY;
	/* 横向滑动的起点X */
	private float mStartX;
	/**
	 * 来源
	 */
	private String mCaller;

	/* 是否是原生购物车 */
	private boolean mIsNativeCar;

	/* 测试 h5购物车地址 */
	private final String API_TEST = "http://192.168.9.36:8080/";
	private final String API_PRODUCT = "http://m.store.example/";

	// 购物车h5地址
	private final String CAR_LINK = "allcartaction!listCart?picw=%1$d&pich=%2$d&shopType=%3$d&isPromotion=1";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set to false before initView, so initView builds the web-view cart, and the mIsNativeCar
		// check in onResume does not reload.
		mIsNativeCar = false;
		try {
			// Session and persistent cookies are cleared before initView, so the first page load
			// starts with an empty cookie store.
			CookieManager.getInstance().removeSessionCookie();
			CookieManager.getInstance().removeAllCookie();
			initView();
		} catch (Exception e) {
			e.printStackTrace();
		}

		MobclickAgent.onEvent(getContext(), "Bag_In");
	}

	@Override
	protected void onResume() {
		// Reloads only when there is no cart or the last parsed cart is not valid; a valid cart
		// from the intent or an earlier load is kept as is.
		if (mIsNativeCar && (mCartDetail == null || !mCartDetail.isValide())) {
			search();
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// mHandler is created only in initNativeCar, so it stays null for the web cart and this
		// cleanup is skipped.
		if (mHandler != null) {
			mHandler.removeMessages(ACTION_CARTS);
			mHandler.removeMessages(ACTION_COUNT_DOWN);
			mHandler.removeMessages(ACTION_DELETE);
			mHandler.onDestory();
		}
		super.onDestroy();
	}

	@Override
	protected boolean onBackKeyClicked() {
		sendCheckUserBuyInfo();
		return super.onBackKeyClicked();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Request code 21 is used by onLogin for both login and register; the stored callback URL
		// is loaded whatever resultCode comes back.
		case 21:
			// 登陆或注册后；web调用回调
			WebViewUtils.getInstance().loadUrl(mWebView, mCallbackUrl);
			break;
		// Request code 36 comes from the settlement click; only result code 49 reloads the cart.
		case 36:
			if (resultCode == 49) {
				// 重新加载购物车
				search();
			}
			break;

		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}

	}

	@Override
	protected void load() {
		// The tag must be set before the request so that doInBackground and handleProduct can tell
		// a cart reply from a delete reply.
		mHandler.setTage(ACTION_CARTS);
		Fenlera.getAPI().queryProductsOfCart(mHandler, 45000, Dao.getUser().getId(),
				Dao.getUser().getSessionId(), mAdapter.getItemMaxImageWidth(), mAdapter.getItemMaxImageHeigth(), 2);
	}

	protected void refresh() {

		// Assumes mCartDetail is non-null and valid; every caller checks isValide first.
		mAdapter.updateDataSet(mCartDetail.getProducts());
		if (mCartDetail.isEmpty()) {
			mAmount.setText("");
			mListView.setVisibility(View.GONE);
			mEmptyView.setVisibility(View.VISIBLE);
			findViewById(R.id.layout_belove).setVisibility(View.GONE);
		} else {
			mListView.setVisibility(View.VISIBLE);
			mEmptyView.setVisibility(View.GONE);
			refreshCartProductCount();

			// Milliseconds left, split into minutes and seconds; for example, 125000 ms gives m =
			// 125000 / 60000 = 2 and s = 5000 / 1000 = 5.
			int timeCountDown = (int) (mCartDetail.getEndTime() - mCartDetail.getSysTime());
			int m = timeCountDown / (1000 * 60);
			int s = timeCountDown % (1000 * 60) / 1000;
			// A pending tick is removed first, so each refresh leaves a single countdown chain;
			// the first tick is sent with no delay.
			mHandler.removeMessages(ACTION_COUNT_DOWN);
			Message msg = mHandler.obtainMessage(ACTION_COUNT_DOWN);
			msg.arg1 = m;
			msg.arg2 = s;
			mHandler.sendMessage(msg);

			findViewById(R.id.layout_belove).setVisibility(View.VISIBLE);
		}

		// This runs after refreshCartProductCount, so the stored cart count ends up as the
		// adapter's row count rather than getTotalCount.
		Dao.getUserBuyInfo().setCartCount(mAdapter.getCount());
	}

	/**
	 * 
	 * 初始化原生购物车
	 * 
	 */
	protected void initNativeCar() {
		mHandler = new HttpHandler(this, this);
		setContentView(R.layout.activity_carts);
		View title = findViewById(R.id.title);
		((TextView) title.findViewById(R.id.tv_title_center)).setText(R.string.title_cart);
		Button bt = (Button) title.findViewById(R.id.bt_title_right);
		bt.setVisibility(View.VISIBLE);
		bt.setText(R.string.to_buy);
		bt.setOnClickListener(this);
		title.findViewById(R.id.bt_title_left).setOnClickListener(this);

		mListView = (ListView) findViewById(R.id.list_view);
		mEmptyView = findViewById(R.id.empty_view);
		((TextView) mEmptyView.findViewById(R.id.txt_empty_message)).setText(R.string.tip_cart_is_empty);
		// The adapter shares mHandler, so messages it posts arrive in onPostExecute.
		mAdapter = new AdapterCarts(this, mListView, mHandler);
		addLifeCycleMonitor(mAdapter);
		mListView.setAdapter(mAdapter);
		mListView.setOnTouchListener(this);

		findViewById(R.id.layout_settlement).setOnClickListener(this);
		mAmount = (TextView) findViewById(R.id.cart_amount);
		mCountDown = (TextView) findViewById(R.id.time_count_down);

		Intent intent = getIntent();
		// A cart passed as JSON under "data" is shown at once when valid, and because it is valid,
		// onResume does not request it again.
		if (intent.hasExtra("data")) {
			String data = intent.getStringExtra("data");
			mCartDetail = CartDetail.getFromJSONString(data);
			if (mCartDetail != null && mCartDetail.isValide()) {

				refresh();
			}
		}
	}

	/**
	 * 使用H5构建购物车
	 */
	protected void initHtmal5Car() {
		setContentView(R.layout.activity_web_view);
		View title = findViewById(R.id.title);
		title.setVisibility(View.VISIBLE);
		((TextView) title.findViewById(R.id.tv_title_center)).setText(R.string.title_cart);
		title.findViewById(R.id.bt_title_left).setOnClickListener(this);
		mWebView = (WebView) findViewById(R.id.my_web_view);
		// 增加相关监听
		WebViewUtils.getInstance().addWebViweClientListener(mWebView, this, null, mCaller);
		findViewById(R.id.toolbar).setVisibility(View.GONE);
		int w = (int) getResources().getDimension(R.dimen.ui_cart_image_w);
		int h = (int) getResources().getDimension(R.dimen.ui_cart_image_h);
		// The image width and height are dimension values in pixels, and shopType is 2, the same
		// value that load passes as its last argument.
		mUrl = API_PRODUCT + String.format(CAR_LINK, w, h, 2);

		WebViewUtils.getInstance().loadUrl(mWebView, mUrl);
	}

	protected void handleProduct(Message msg) {
		Bundle bundle = msg.getData();
		// Replies without a "data" key are ignored, which leaves loading or the progress bar as it
		// was.
		if (bundle != null && bundle.containsKey("data")) {
			int tage = bundle.getInt("tage");
			switch (tage) {

			case ACTION_CARTS:
				// Relies on doInBackground having already replaced mCartDetail with the parsed
				// reply for this tag.
				if (mCartDetail.isValide()) {
					loadFinished();
					refresh();
				} else {
					loadFailed(mCartDetail.getMessage());
				}
				break;

			case ACTION_DELETE:
				Fenlera.cancelProgressbar();
				if (mCartDetail.isValide()) {
					UIUtils.displayToast(ActivityCars.this, R.string.tip_delete_product_succeed);
					refresh();
				} else {
					String msgStr = mCartDetail.getMessage();
					// Falls back to the generic failure text when the server message is empty.
					if (TextUtils.isEmpty(msgStr)) {
						msgStr = getString(R.string.tip_delete_product_failed);
					}
					UIUtils.displayToast(ActivityCars.this, msgStr);
				}
				break;

			}
		}
	}

	/**
	 * 原生购物车
	 * 
	 * 开始滑动item（左右）
	 * 
	 * @param event
	 */
	protected void startSwipeListItem(MotionEvent event) {
		// pointToPosition returns a negative value when no row is under the touch point, and such
		// values are rejected here.
		int position = mListView.pointToPosition((int) event.getX(), (int) event.getY());
		if (position < 0 || position >= mListView.getCount())
			return;

		// getChildAt counts only visible children, so the first visible position is subtracted;
		// for example, position 12 with first visible 10 gives child 2.
		int index = position - mListView.getFirstVisiblePosition();
		View v = mListView.getChildAt(index);
		mAdapter.startSwitcher(v, position);
	}

	/* -----------------private function-------------------------- */
	private void initView() {
		// 来源
		mCaller = getIntent().getStringExtra("caller");

		if (mIsNativeCar) {
			// 原生购物车
			initNativeCar();
		} else {
			// H5购物车
			initHtmal5Car();
		}

	}

	/**
	 * 
	 * 触发检测用户可购买期数与金额
	 * 
	 */
	private void sendCheckUserBuyInfo() {
		Fenlera.queryUserBuyInfo();
	}

	private void search() {
		if (!NetworkUtils.isNetworkAvailable(this)) {
			setNetwork();
		} else {
			startLoad();
			load();
		}
	}

	private void refreshCountDown(int m, int s) {
		String countDown = String.format(CART_COUNT_DONW, m, s);
		mCountDown.setText(countDown);
	}

	private void deteleProductFromCart(String shopDetailIds) {
		Fenlera.showProgressbar(this, getString(R.string.tip_processing));
		mHandler.setTage(ACTION_DELETE);
		HttpRequest.deleteFromCart(mHandler, 45000, shopDetailIds, mAdapter.getItemMaxImageWidth(),
				mAdapter.getItemMaxImageHeigth(), 0);

		Fenlera.getLogAPI().recordLog("delete_items_in_the_shopping_car");
	}

	private void refreshCartProductCount() {
		String desc = getString(R.string.cart_total_amount);
		String p = getString(R.string.price, mCartDetail.getTotalAmount());
		String count = getString(R.string.total_product_count, mCartDetail.getTotalCount());
		// The three strings fill CART_PRODUCT_AMOUNT in order, and the result is parsed as HTML so
		// the price shows in red.
		Spanned span = Html.fromHtml(String.format(CART_PRODUCT_AMOUNT, desc, p, count));
		mAmount.setText(span);
		Dao.getUserBuyInfo().setCartCount(mCartDetail.getTotalCount());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_title_right:
			// 购买更多
			if (mCartDetail == null || !mCartDetail.isValide())
				return;
			Intent intent = new Intent(this, ActivityMain.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			break;
		case R.id.layout_settlement:
			if (mCartDetail == null || !mCartDetail.isValide())
				return;
			sendCheckUserBuyInfo();
			String shopDetailIds = mAdapter.getCartProductSkus();
			intent = new Intent(this, ActivityComfirmOrder.class);
			intent.putExtra("data", shopDetailIds);
			// The result of this screen is handled under request code 36 in onActivityResult.
			startActivityForResult(intent, 36);
			break;

		case R.id.bt_title_left:
			sendCheckUserBuyInfo();
			finish();
			break;
		}

	}

	@Override
	public void doInBackground(Message msg) {
		Bundle bundle = msg.getData();
		if (bundle != null && bundle.containsKey("data")) {
			String data = bundle.getString("data");
			int tage = bundle.getInt("tage");
			switch (tage) {

			case ACTION_CARTS:
			case ACTION_DELETE:
				// Cart replies and delete replies are both parsed as a full cart, replacing the
				// previous mCartDetail.
				mCartDetail = CartDetail.getFromJSONString(data);
				break;

			}
		}
	}

	@Override
	public void onPostExecute(Message msg) {
		switch (msg.what) {

		case -2:
			// Stops the countdown before the screen closes.
			mHandler.removeMessages(ACTION_COUNT_DOWN);
			finish();
			break;

		case ACTION_COUNT_DOWN:

			int m = msg.arg1;
			// Each tick takes one second off; for example, arg1 = 2 and arg2 = 5 give 2:04, which
			// is sent again one second later.
			int s = msg.arg2 - 1;
			// When the time reaches zero, the countdown stops, every item returned by
			// getCartShopDetailIds is deleted, and "00:00" is shown.
			if (m <= 0 && s <= 0) {
				m = 0;
				s = 0;
				mHandler.removeMessages(ACTION_COUNT_DOWN);
				deteleProductFromCart(mAdapter.getCartShopDetailIds());
			} else {
				// Borrows a minute; for example, 1:00 becomes m = 1, s = -1, and then 0:59.
				if (s < 0) {
					s = 59;
					m--;
				}
				Message message = mHandler.obtainMessage(ACTION_COUNT_DOWN);
				message.arg1 = m;
				message.arg2 = s;
				mHandler.sendMessageDelayed(message, 1000);
			}
			refreshCountDown(m, s);
			break;

		case 24:
			// Messages with what code 24 carry the CartProduct to delete in obj.
			CartProduct product = (CartProduct) msg.obj;
			deteleProductFromCart(product.getShopDetailId());
			break;

		case 10000:
			// arg1 of 1 adds one to the total count and 2 takes one away; any other value changes
			// nothing, and there is no lower bound.
			int action = msg.arg1;
			int totalCount = mCartDetail.getTotalCount();
			if (action == 1) {
				// 添加
				totalCount++;
				mCartDetail.setTotalCount(totalCount);
				refreshCartProductCount();
			} else if (action == 2) {
				// 删除
				totalCount--;
				mCartDetail.setTotalCount(totalCount);
				refreshCartProductCount();
			}
			break;

		default:
			handleProduct(msg);
			break;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		if (v.getId() == R.id.list_view) {
			switch (event.getAction()) {

			case MotionEvent.ACTION_DOWN:

				mStartY = event.getY();
				mStartX = event.getX();

				break;

			// The swipe is decided on release: if the horizontal distance is larger than the
			// vertical one, the row is treated as swiped.
			case MotionEvent.ACTION_UP:
				float currentX = event.getX();
				float currentY = event.getY();

				float d_x = Math.abs(currentX - mStartX);
				float d_y = Math.abs(currentY - mStartY);
				if (d_x > d_y) {
					startSwipeListItem(event);
				}
				break;

			}

		}
		// Returns false so the ListView keeps its own scrolling and click handling.
		return false;
	}

	@Override
	public boolean onLogin(String action, Map<String, String> data) {
		// web中 登陆或注册回调
		if (InterruptUrlUtils.ACTION_LOGIN.equals(action)) {
			// 登陆
			Intent intent = new Intent(this, ActivityLogin.class);
			startActivityForResult(intent, 21);
			// Stored for the onActivityResult case 21, which loads it into the web view.
			mCallbackUrl = data.get(InterruptUrlUtils.KEY_CALLBACK);
			return true;

		} else if (InterruptUrlUtils.ACTION_REGISTER.equals(action)) {
			// 注册
			Intent intent = new Intent(this, ActivityRegister.class);
			startActivityForResult(intent, 21);
			mCallbackUrl = data.get(InterruptUrlUtils.KEY_CALLBACK);
			return true;
		}

		// For any other action the callback is cleared, and false reports that the action was not
		// handled here.
		mCallbackUrl = null;
		return false;
	}

}
