/*
 * Shows one product's detail screen: it reads a product id from the launching intent, fetches and
 * parses the product, caches valid results, and fills a picture gallery, prices, a two-level
 * property picker, info sections, a sale countdown and an embedded web page. All network work goes
 * through the single HttpHandler. Callers set its tag and call load(), which sends the matching
 * request. The handler then calls doInBackground, which parses the reply and stores the tag in
 * tage, and afterwards onPostExecute, which reads tage to choose the screen update. Adding to the
 * cart first checks the property choices and requires login; a login started here resumes in
 * onActivityResult through the request codes.
 */
package com.fenlera.activity.common;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fenlera.Fenlera;
import com.fenlera.R;
import com.fenlera.activity.BaseLoadingActivity;
import com.fenlera.activity.account.ActivityLogin;
import com.fenlera.activity.trade.ActivityCars;
import com.fenlera.adapter.AdapterProductDetails;
import com.fenlera.bean.JSONBean;
import com.fenlera.bean.product.FirstProperty;
import com.fenlera.bean.product.ProductDetailBean;
import com.fenlera.bean.product.SecondProperty;
import com.fenlera.dao.Dao;
import com.fenlera.global.DialogUtils;
import com.fenlera.global.PreferencesTool;
import com.fenlera.global.WebViewUtils;
import com.fenlera.http.HttpRequest;
import com.fenlera.http.IKey;
import com.fenlera.http.Paraser;
import com.fenlera.view.BigPictureViewer;
import com.fenlera.view.MyWebView;
import com.fenlera.view.ScrollViewContainer;
import com.lib.api.http.HttpHandler;
import com.lib.api.http.OnHttpCallbackListener;
import com.tool.ui.view.DotIndicatorView;
import com.tool.util.DeviceInfoUtils;
import com.tool.util.ToolUtils;
import com.tool.util.UIUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.List;
import java.util.Map;

/**
 * 商品详情
 */
public class ActivityProductDetails2 extends BaseLoadingActivity implements
		View.OnClickListener, BigPictureViewer.OnViewerClosedListener,
		AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener,
		WebViewUtils.OnLoginListener, OnHttpCallbackListener {
	/**
	 * The only HTTP handler; its tag, set with setTage before each load(), decides which request
	 * load() sends.
	 */
	private HttpHandler mHandler;
	private View mLayoutTitleView;
	private View mLayoutBottomView;
	private TextView mAddCart;
	private ImageView icon_left;
	private Button bt_share;
	private TextView tv_order_count;
	private TextView title_center;
	private View mLayoutBody;

	/**
	 * These three times come from the parsed product and are only compared with each other, so the
	 * countdown follows the server's clock rather than the device's.
	 */
	private long startTime;
	private long endTime;
	private long sysTime;
	private String productId;// 商品id

	private String categoryNo;// 商品分类

	private MyWebView mProductWap;
	private Gallery gallery;
	private AdapterProductDetails adapter;
	private BigPictureViewer bigPictureViewer;
	private DotIndicatorView dotIndicator;
	private TextView product_name;
	private TextView price;
	private TextView originalPrice;
	private TextView tv_rebate;
	private View layout_countdowntimer;
	private TextView tv_countdowntimer;
	private View layout_table_size;
	private LinearLayout fristPropertyLayout;// 尺寸，颜色第一排布局
	private LinearLayout secondPropertyLayout;// 尺寸，颜色第二排布局
	private TextView fristPropertyName;// 第一排名字
	private TextView secondPropertyName;// 第二排名字
	private View secondPropertyRoot;
	private TextView productBasicInformation;// 商品基本信息
	private View layoutEditorRecommend;// 编辑推荐
	private TextView productEditorRecommend;
	private View layoutSpecial;// 特殊说明
	private TextView productSpecialInformation;

	private RelativeLayout mPrictureView;

	private LinearLayout mDetailsLView;

	private ScrollView mScrollView;

	private ScrollViewContainer mScrollViewContainer;

	/**
	 * 当前一级属性 View对象
	 */
	private View currentFirstPropertyView;
	/**
	 * 当前二级属性 View对象
	 */
	private View currentSecondPropertyView;

	/**
	 * These strings are set as the plain tag on every property item view by
	 * createAndAddViewToLayout; the default branch of onClick compares them to tell first-level
	 * items from second-level ones.
	 */
	public static final String TAG_FIRST_PROPERTY = "frist_property";
	public static final String TAG_SECOND_PROPERTY = "second_property";
	/**
	 * The quantity sent with every add-to-cart request.
	 */
	public static int PRODUCT_COUNT = 1; // 加入购物车后购买默认（产品）数量

	private ProductDetailBean product;
	/**
	 * Set by addProductCar just before load(), which reads it for the add-to-cart request.
	 */
	private String sku;
	private String callback;
	private int height_1, height_2;
	private int count;

	/**
	 * Reaching this limit only shows a tip toast in checkAndAddProductCar; the add still goes
	 * ahead after it.
	 */
	private final int BUY_PRODUCTS_LIMIT_AMOUNT_ONE_TIME = 10;
	private MyCount myCount;

	private LinearLayout table_size_entrance;

	private String TIME_COUNTDOWN_1;
	private String TIME_COUNTDOWN_2;
	private String ACTIVE_END;
	private String DAY;

	private String activeName;// 活动名称，用作标题

	/**
	 * The tag read in the last doInBackground; onPostExecute switches on this field, so the two
	 * calls must run in that order for the same message.
	 */
	private int tage;

	private ImageView iv_direct_productdetail;

	private View secondLine;// 二级尺寸选择一级标题底下的分割线

	/**
	 * Tags for the two requests load() can send, matched in doInBackground and onPostExecute.
	 */
	private final int TAG_GET_PRODUCT_DETAIL = 1;
	private final int TAG_ADD_CART = 2;
	/**
	 * Request codes for ActivityLogin, told apart in onActivityResult.
	 */
	private final int REQUEST_CODE_ADD_CART = 10;// 加入购物车
	private final int REQUEST_CODE_JUMP_CART = 11;// 购物车
	private final int RESULT_LOGIN_REGISTER = 100;// 登录

	private int type;
	/**
	 * Copied from type in onCreate and sent with the detail request.
	 */
	private int originalFromType;// 本地原来的type

	/**
	 * The add-to-cart button's look as inflated, saved in initView so MyCount.onFinish can restore
	 * it after the not-started state has greyed the button out.
	 */
	private CharSequence addCartText;
	private Drawable addCartBackground;
	private ColorStateList addCartTextColors;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The duration and countdown strings are read once here, before any timer can tick or any
		// viewer animation starts.
		animationDuration = getResources().getInteger(R.integer.anim_duration);
		TIME_COUNTDOWN_1 = getString(R.string.tip_timer_countdown_1);
		TIME_COUNTDOWN_2 = getString(R.string.tip_timer_countdown_2);
		ACTIVE_END = getString(R.string.active_end);
		DAY = getString(R.string.day);

		boolean valide = true;
		Intent data = getIntent();
		originalFromType = type;
		// The product id comes from the "data" extra; an empty id makes valide false and the
		// activity finishes without building its views.
		productId = data.getStringExtra("data");

		categoryNo = data.getStringExtra("categoryno");
		activeName = data.getStringExtra("active_title");

		if (product != null && product.isValide()) {
			refreshView();
			categoryNo = product.getCategoryNumber();
		}

		// The handler is created before initView because initView and onResume both depend on it
		// being present.
		mHandler = new HttpHandler(this, this);
		if (valide)
			valide = !TextUtils.isEmpty(productId) ? true : false;
		if (!valide)
			finish();
		else {
			initView();
			if (product != null && product.isValide()) {
				refreshView();
				categoryNo = product.getCategoryNumber();
			}
		}
		// Analytics event counting every opening of the detail screen.
		MobclickAgent.onEvent(ActivityProductDetails2.this, "Detail_Go");
	}

	@Override
	protected void onResume() {
		// The detail is fetched only while no valid product is held, so coming back from login or
		// the cart does not refetch it.
		if (product == null || !product.isValide()) {
			mHandler.setTage(TAG_GET_PRODUCT_DETAIL);
			startLoad();
			load();
		}
		// The cart badge is refreshed on every resume from the stored count, which picks up
		// changes made on other screens.
		refreshCarCount(Dao.getUserBuyInfo().getCartCount());
		super.onResume();
	}

	@Override
	protected boolean onBackKeyClicked() {
		// Starts the main screen before the default back handling runs.
		Fenlera.launchFenlera(this);
		return super.onBackKeyClicked();
	}

	private void initView() {
		setContentView(R.layout.activity_product_details2);
		mScrollViewContainer = (ScrollViewContainer) findViewById(R.id.expanded_menu);
		iv_direct_productdetail = (ImageView) findViewById(R.id.iv_product_detail_direct);

		// The guide overlay shows only while the preference is unset; the preference is then set
		// right away, so it appears on the first visit only.
		if (!PreferencesTool
				.getDirectProductDetailIsOpen(ActivityProductDetails2.this)) {
			iv_direct_productdetail.setOnClickListener(this);
			iv_direct_productdetail
					.setImageResource(R.drawable.ic_product_detail_direct);
			iv_direct_productdetail.setVisibility(View.VISIBLE);
		}

		if (iv_direct_productdetail.getVisibility() == View.VISIBLE) {
			PreferencesTool.setDirectProductDetailIsOpen(
					ActivityProductDetails2.this, true);
		}
		intiTitleView();
		mScrollView = (ScrollView) findViewById(R.id.layout_product_body);

		mDetailsLView = (LinearLayout) mScrollView
				.findViewById(R.id.layout_product_details);
		mPrictureView = (RelativeLayout) mScrollView
				.findViewById(R.id.layout_product_picture);

		gallery = (Gallery) findViewById(R.id.gallery);
		adapter = new AdapterProductDetails(this, gallery);
		addLifeCycleMonitor(adapter);

		bigPictureViewer = (BigPictureViewer) findViewById(R.id.big_picture_viewer);
		bigPictureViewer.setOnViewweClosedListener(this);
		bigPictureViewer.setOnBindLoaderListener(adapter);

		gallery.setAdapter(adapter);
		gallery.setOnItemSelectedListener(this);
		gallery.setOnItemClickListener(this);

		ViewGroup.LayoutParams params = gallery.getLayoutParams();
		// The gallery's height is fixed to the tallest image size the adapter reports.
		params.height = adapter.getItemMaxImageHeigth();

		dotIndicator = (DotIndicatorView) findViewById(R.id.dot_indicator);
		layout_table_size = findViewById(R.id.layout_table_size);
		product_name = (TextView) findViewById(R.id.product_name);
		price = (TextView) findViewById(R.id.price);
		originalPrice = (TextView) findViewById(R.id.original_price);
		// Strike-through paint marks the original price as the old price.
		originalPrice.getPaint().setFlags(
				Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
		tv_rebate = (TextView) findViewById(R.id.rebate);

		layout_countdowntimer = findViewById(R.id.layout_countdowntimer);
		tv_countdowntimer = (TextView) findViewById(R.id.tv_countdowntimer);

		productBasicInformation = (TextView) findViewById(R.id.product_basic_information);
		layoutEditorRecommend = findViewById(R.id.layout_editor_recommend);
		productEditorRecommend = (TextView) findViewById(R.id.product_editor_recommend);
		layoutSpecial = findViewById(R.id.layout_special_information);
		productSpecialInformation = (TextView) findViewById(R.id.product_special_information);

		LinearLayout v = (LinearLayout) findViewById(R.id.layout_table_size_color);
		fristPropertyLayout = (LinearLayout) v
				.findViewById(R.id.layout_frist_properties);
		secondPropertyLayout = (LinearLayout) v
				.findViewById(R.id.layout_second_properties);
		fristPropertyName = (TextView) v.findViewById(R.id.frist_property_name);
		secondPropertyName = (TextView) v
				.findViewById(R.id.second_property_name);
		secondPropertyRoot = v
				.findViewById(R.id.layout_product_second_property);
		secondLine = findViewById(R.id.second_line);

		table_size_entrance = (LinearLayout) findViewById(R.id.table_size_entrance);

		mLayoutBottomView = findViewById(R.id.bottom_view);
		tv_order_count = (TextView) mLayoutBottomView
				.findViewById(R.id.tv_order_count);
		mLayoutBottomView.findViewById(R.id.iv_order_cart).setOnClickListener(
				this);
		mAddCart = (TextView) mLayoutBottomView
				.findViewById(R.id.add_product_to_cart);
		mAddCart.setOnClickListener(this);
		// Saved after inflation, before refreshView or the countdown can change the button.
		addCartText = mAddCart.getText();
		addCartBackground = mAddCart.getBackground();
		addCartTextColors = mAddCart.getTextColors();
		mProductWap = (MyWebView) findViewById(R.id.ysnowswebview);
		WebViewUtils.getInstance().addWebViweClientListener(mProductWap, this,
				"");
	}

	private void intiTitleView() {
		mLayoutTitleView = findViewById(R.id.title);
		icon_left = (ImageView) mLayoutTitleView
				.findViewById(R.id.bt_title_left);
		icon_left.setImageResource(R.drawable.bt_back);
		icon_left.setOnClickListener(this);

		title_center = (TextView) mLayoutTitleView
				.findViewById(R.id.tv_title_center);
		title_center.setGravity(Gravity.CENTER);
		title_center.setTextColor(getResources().getColor(
				R.color.new_text_while));
		// The title uses the active_title extra unless that extra is empty or a single space;
		// otherwise the generic product-detail title is shown.
		if (TextUtils.isEmpty(activeName)) {
			title_center.setText(getString(R.string.title_product_detail));
		} else {
			if (activeName.equals(" ")) {
				title_center.setText(getString(R.string.title_product_detail));
			} else {
				title_center.setText(activeName);
			}
		}
		title_center.setEms(8);
		bt_share = (Button) mLayoutTitleView.findViewById(R.id.bt_title_right);
		bt_share.setBackgroundResource(R.drawable.ic_share_list);
		bt_share.setVisibility(View.VISIBLE);
		bt_share.setOnClickListener(this);
	}

	@Override
	public void doInBackground(Message msg) {
		Bundle data = msg.getData();
		if (data != null && data.containsKey("data")) {
			tage = data.getInt("tage");
			String json = data.getString("data");
			JSONBean bean;
			switch (tage) {
			case TAG_GET_PRODUCT_DETAIL:
				// A product is cached under productId together with its raw JSON only when it
				// parses as valid. A category number passed in the intent overrides the parsed
				// one.
				product = Paraser.parseProductDetails(json);
				if (product.isValide()) {
					if (!TextUtils.isEmpty(categoryNo)) {
						product.setCategoryNumber(categoryNo);
					}
					product.setId(productId);
					bean = new JSONBean();
					bean.id = productId;
					bean.json = json;
					Dao.getProductDao().insert(bean);
					// The times are copied here so that refreshCountDownTimer can use them once
					// onPostExecute calls refreshView.
					startTime = product.getStartTime();
					endTime = product.getEndTime();
					sysTime = product.getSysTime();
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onPostExecute(Message msg) {
		Bundle data = msg.getData();
		if (data != null && data.containsKey("data")) {
			switch (tage) {
			case TAG_GET_PRODUCT_DETAIL:
				// An invalid product shows the server's message, or the generic retry text when
				// that message is empty.
				if (product.isValide()) {
					loadFinished();
					refreshView();
				} else {
					String str = product.getMessage();
					if (TextUtils.isEmpty(str)) {
						str = getString(R.string.tip_load_failed_try_again);
					}
					loadFailed(str);
				}
				break;
			case TAG_ADD_CART:
				String json = data.getString("data");
				// The progress shown in checkAndAddProductCar is closed whatever the result.
				Fenlera.cancelProgressbar();
				if (Paraser.isSucceed(json)) {
					// On success the locally stored cart count rises by one. The badge is then
					// redrawn, and the toast names the product.
					int count = Dao.getUserBuyInfo().getCartCount();
					count++;
					Dao.getUserBuyInfo().setCartCount(count);
					refreshCarCount(count);
					String tip = String.format(
							getString(R.string.tip_product_added_to_cart),
							product.getName());
					UIUtils.displayToast(this, tip);
				} else {
					String str = Paraser.getMessage(json);
					if (TextUtils.isEmpty(str)) {
						str = getString(R.string.tip_addcart_failed);
					}
					UIUtils.displayToast(this, str);
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Fills every section from product; it must run after initView because it writes into the
	 * views found there.
	 */
	protected void refreshView() {
		if (product.getImages() != null) {
			adapter.updateDataSet(product.getImages());
			bigPictureViewer.setDataSet(product.getImages());
		}
		dotIndicator.setSize(adapter.getCount());

		product_name.setText(product.getName());

		if (product.getRebateNew() != null)
			tv_rebate.setText(product.getRebateNew());

		refreshPrice();
		// A product with a total count below one is shown as sold out. The size area and the
		// countdown are hidden, and the add button is greyed and disabled.
		if (product.getTotalCount() < 1) {
			layout_table_size.setVisibility(View.GONE);
			mAddCart.setText(R.string.sale_out);
			mAddCart.setBackgroundResource(R.drawable.new_background_normal_button);
			mAddCart.setEnabled(false);
			mAddCart.setTextColor(getResources().getColor(
					R.color.new_text_normal));
			layout_countdowntimer.setVisibility(View.GONE);
		}

		fristPropertyName.setText(product.getFirstPropName());
		// First-level items are built before the second row, since the second row is filled from
		// the first property.
		refreshFristProperty();
		product.getSecondPropName();
		String str = product.getSecondPropName();
		// With no second property name, second property 0 is marked selected, and the second row
		// and its divider are hidden, leaving the user only the first-level choice.
		if (TextUtils.isEmpty(str)) {
			product.setSelectedSecondProperty(0);
			secondPropertyRoot.setVisibility(View.GONE);
			secondLine.setVisibility(View.GONE);
		} else {
			secondPropertyName.setText(str);
			// Before the user picks anything, the second row lists the choices of first property
			// 0.
			refreshSecondProperty(product.getFirstProperty(0));
		}

		// The size-table entrance is shown, and made clickable, only for products that have sizes.
		if (product.isHasSize()) {
			table_size_entrance.setVisibility(View.VISIBLE);
			findViewById(R.id.first_line).setVisibility(View.VISIBLE);
			table_size_entrance.setOnClickListener(this);
		}
		refreshProductBaseInfoDetails();

		refreshCountDownTimer();

		// Product information from a URL is shown in the web view; without a URL the web view is
		// hidden.
		if (!TextUtils.isEmpty(product.getInfourl())) {
			mProductWap.loadUrl(product.getInfourl());
			mProductWap.setVisibility(View.VISIBLE);
		} else {
			mProductWap.setVisibility(View.GONE);
		}

	}

	/**
	 * 刷新商品倒计时
	 */
	protected void refreshCountDownTimer() {
		// Three states, decided by the server's own clock (sysTime), not the device clock: not
		// started, ended, or running. A timer is created only when none exists, so a later refresh
		// never restarts or replaces a running countdown.
		if (startTime > sysTime) {
			// Not started: the button is greyed and disabled. The timer runs for startTime minus
			// sysTime, so with a 60000 ms gap it ticks about once a second for sixty seconds.
			mAddCart.setText(R.string.sale_unstart);
			mAddCart.setBackgroundResource(R.drawable.new_background_normal_button);
			mAddCart.setEnabled(false);
			mAddCart.setTextColor(getResources().getColor(
					R.color.new_text_normal));

			if (myCount == null) {
				myCount = new MyCount(startTime - sysTime, 1000);
				myCount.start();
			}
		} else if (endTime < sysTime) {
			// Ended: only the button changes, and no timer is started.
			mAddCart.setText(R.string.sale_active_end);
			mAddCart.setBackgroundResource(R.drawable.new_background_normal_button);
			mAddCart.setEnabled(false);
			mAddCart.setTextColor(getResources().getColor(
					R.color.new_text_normal));
		} else {
			if (myCount == null) {
				myCount = new MyCount(endTime - sysTime, 1000);
				myCount.start();
			}
		}
	}

	protected void refreshProductBaseInfoDetails() {
		(findViewById(R.id.layout_product_basic)).setVisibility(View.VISIBLE);
		// Base info lines are joined with newlines and the trailing one is removed, so ["a","b"]
		// becomes "a\nb". An empty list gives an empty text.
		String str = "";
		for (String inf : product.getBaseInfos()) {
			str += inf + "\n";
		}
		if (str.endsWith("\n"))
			str = str.substring(0, str.lastIndexOf("\n"));
		productBasicInformation.setText(str);

		str = product.getBuyer();
		// An empty buyer text hides the editor-recommend block together with its divider line.
		if (TextUtils.isEmpty(str)) {
			layoutEditorRecommend.setVisibility(View.GONE);
			findViewById(R.id.four_line).setVisibility(View.GONE);
		} else {
			layoutEditorRecommend.setVisibility(View.VISIBLE);
			productEditorRecommend.setText(str);
		}

		str = product.getSpecialInfo();
		// An empty special-info text hides its block and its divider.
		if (TextUtils.isEmpty(str)) {
			layoutSpecial.setVisibility(View.GONE);
			findViewById(R.id.third_line).setVisibility(View.GONE);
		} else {
			layoutSpecial.setVisibility(View.VISIBLE);
			productSpecialInformation.setText(str);
		}
	}

	private void refreshPrice() {
		String str;
		String formatPrice = getString(R.string.common_list_price);
		str = String.format(formatPrice, product.getPriceNow());
		this.price.setText(str);
		String price = String.format(formatPrice, product.getPricePast());
		originalPrice.setText(price);
		// When both prices format to the same string, the old price is made INVISIBLE, which keeps
		// its space in the layout.
		originalPrice.setVisibility(price.equals(str) ? View.INVISIBLE
				: View.VISIBLE);
	}

	private void refreshCarCount(int count) {
		// A count of zero or less hides the badge but keeps its space.
		if (count > 0) {
			tv_order_count.setVisibility(View.VISIBLE);
			tv_order_count.setText(count + "");
		} else {
			tv_order_count.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 加入购物车前判断是否选择了必要的商品属性
	 */
	protected void checkAndAddProductCar() {
		// A first property must be chosen. A second property is required only when the product
		// names one. Failing either check scrolls to the picker and toasts the missing property's
		// name.
		if (product.getSelectedFirstProperty() == null) {
			String message = String.format(
					getString(R.string.error_must_be_choice_size_first),
					product.getFirstPropName());
			scrolltoCurrentPosition();
			UIUtils.displayToast(this, message);
		} else if (!TextUtils.isEmpty(product.getSecondPropName())
				&& product.getSelectedSecondProperty() == null) {
			String message = String.format(
					getString(R.string.error_must_be_choice_size_first),
					product.getSecondPropName());
			scrolltoCurrentPosition();
			UIUtils.displayToast(this, message);
		} else {
			if (count >= BUY_PRODUCTS_LIMIT_AMOUNT_ONE_TIME) {
				UIUtils.displayToast(this, R.string.tip_buy_product_max_limited);
			}
			// Users who are not logged in go to login with REQUEST_CODE_ADD_CART, and
			// onActivityResult retries the add once they are logged in.
			if (Dao.getUser().isLogin()) {
				Fenlera.showProgressbar(this, getString(R.string.data_require));
				addProductCar();
			} else {
				login(REQUEST_CODE_ADD_CART);
			}
		}
	}

	public void scrolltoCurrentPosition() { // 滚动到商品属性选择区域

		// Scrolls down by the combined heights of the details layout and the picture layout.
		height_1 = mDetailsLView.getHeight();
		height_2 = mPrictureView.getHeight();
		mScrollView.smoothScrollTo(0, height_1 + height_2);

	}

	public void addProductCar() {
		mHandler.setTage(TAG_ADD_CART);

		// A selected second property is required here, because the sku comes from it and load()
		// reads the sku from the field.
		SecondProperty p = product.getSelectedSecondProperty();
		sku = p.getSku();

		load();
	}

	protected void login(int requestCode) {
		startActivityForResult(new Intent(this, ActivityLogin.class),
				requestCode);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position,
			long id) {
		// Keeps the dot indicator on the gallery's selected picture.
		dotIndicator.setCurrentPos(position);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		// Opens the full-size viewer on the clicked picture, fading it from 0.8 to full opacity.
		bigPictureViewer.setVisibility(View.VISIBLE);
		mShowBigPictureViewerAlphaAmimation.setDuration(animationDuration);
		bigPictureViewer.clearAnimation();
		bigPictureViewer.startAnimation(mShowBigPictureViewerAlphaAmimation);
		bigPictureViewer.setCurrentPosition(position);
	}

	/**
	 * The durations are set before each start, because animationDuration is read in onCreate,
	 * after these initializers have run.
	 */
	private AlphaAnimation mShowBigPictureViewerAlphaAmimation = new AlphaAnimation(
			0.8f, 1f);
	private int animationDuration;

	private AlphaAnimation mHideBigPictureViewerAlphaAmimation = new AlphaAnimation(
			1f, 0f);

	@Override
	public void onViewerClosed(int currentPosition) {
		bigPictureViewer.clearAnimation();
		mHideBigPictureViewerAlphaAmimation.setDuration(animationDuration);
		bigPictureViewer.startAnimation(mHideBigPictureViewerAlphaAmimation);
		// Moves the gallery to the picture the viewer was showing when it closed.
		gallery.setSelection(currentPosition);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.table_size_entrance:
			try2ProductSizeTable();

			MobclickAgent.onEvent(ActivityProductDetails2.this, "Detail_Size");
			break;
		case R.id.iv_product_detail_direct:
			// The guide overlay is dismissed and its bitmap recycled.
			iv_direct_productdetail.setVisibility(View.GONE);
			ToolUtils.recycleBitmap(iv_direct_productdetail);
			break;
		case R.id.bt_title_left:
			Fenlera.launchFenlera(this);
			finish();
			break;

		case R.id.bt_title_right:
			// Sharing needs a valid product. It uses the first image's key, or null when the
			// product has no images.
			if (product != null && product.isValide()) {
				DialogUtils.getInstance().showShareDialog(
						ActivityProductDetails2.this,
						product.getBrand() + " " + product.getName(),
						(product.getImages() == null || product.getImages().isEmpty()) ? null : product.getImages().get(0).getKey(), product.getUrl());

				Fenlera.getLogAPI().recordLog("share_detail");

				MobclickAgent.onEvent(ActivityProductDetails2.this,
						"Detail_FenXiang");
			}
			break;

		case R.id.iv_order_cart:
			// Opening the cart needs login; a login started here opens the cart from
			// onActivityResult.
			if (Dao.getUser().isLogin()) {
				Intent i = new Intent(this, ActivityCars.class);
				startActivity(i);
				MobclickAgent.onEvent(ActivityProductDetails2.this,
						"Detail_To_Bag");
			} else {
				login(REQUEST_CODE_JUMP_CART);
			}
			break;
		case R.id.add_product_to_cart:
			if (product != null && product.isValide()
					&& product.getTotalCount() > 0) {
				checkAndAddProductCar();
				MobclickAgent.onEvent(ActivityProductDetails2.this,
						"Detail_Join_bag");
			}
			break;
		default:
			// Property item views carry two tags, the kind string and the item's index under
			// R.string.key_tag_integer. Views that lack either tag are ignored.
			Object tag = v.getTag();
			Object tagIndex = v.getTag(R.string.key_tag_integer);

			if (tag == null || tagIndex == null)
				return;
			if (TAG_FIRST_PROPERTY.equals(tag)) {
				// Only the selected first-level item shows its name, so the previously selected
				// item is cleared and its name hidden.
				if (currentFirstPropertyView != null) {
					currentFirstPropertyView.setSelected(false);
					currentFirstPropertyView.findViewById(R.id.property_name)
							.setVisibility(View.GONE);
				}
				v.setSelected(true);
				currentFirstPropertyView = v;
				currentFirstPropertyView.findViewById(R.id.property_name)
						.setVisibility(View.VISIBLE);
				int firstPropertyIndex = Integer.parseInt(tagIndex.toString());
				product.setSelectedFirstProperty(firstPropertyIndex);
				// With no second property name there is no second picker, so the chosen first
				// property's second property 0 is marked selected here.
				if (TextUtils.isEmpty(product.getSecondPropName())) {
					product.getFirstProperties()
							.get(firstPropertyIndex).getSecondProperties()
							.get(0).setSelected(true);
				}
				// Redraws the second row for the new first choice.
				refreshSecondProperty(product.getSelectedFirstProperty());
			} else if (TAG_SECOND_PROPERTY.equals(tag)) {
				if (currentSecondPropertyView != null) {
					currentSecondPropertyView.setSelected(false);
				}
				v.setSelected(true);
				currentSecondPropertyView = v;
				// The index refers to the selected first property's list of second properties.
				int secondPropertyIndex = Integer.parseInt(tagIndex.toString());
				FirstProperty fp = product.getSelectedFirstProperty();
				product.setSelectedSecondProperty(secondPropertyIndex);
				refreshSecondProperty(fp);
			}
			break;
		}
	}

	private void try2ProductSizeTable() {
		// Builds the size-table URL from the IKey template with the category, a string resource
		// and the app version, then opens it in ActivityWebView with type 1.
		String url = String.format(IKey.SIZE_CONTRAST_API,
				product.getCategory(), getString(R.string.productId),
				DeviceInfoUtils.getVersionName(this));
		Intent i = new Intent(this, ActivityWebView.class);
		i.putExtra("title", getString(R.string.size_table));
		i.putExtra("data", url);
		i.putExtra("type", 1);
		startActivity(i);
	}

	@Override
	public void load() {
		// Sends whichever request matches the handler's tag; callers must set the tag first.
		int tag = mHandler.getTage();
		switch (tag) {
		case TAG_GET_PRODUCT_DETAIL:
			int thubnailw = getResources().getDimensionPixelSize(
					R.dimen.ui_product_frist_property_w);
			// The thumbnail height is the width divided by 0.75, so a 120 px width asks for 160
			// px.
			int thubnailh = (int) ((thubnailw) / 0.75f);
			HttpRequest.getProductDetails(mHandler, productId, categoryNo,
					originalFromType, adapter.getItemMaxImageWidth(),
					adapter.getItemMaxImageHeigth(), thubnailw, thubnailh);
			break;
		case TAG_ADD_CART:
			// Uses the product's id and category number, the sku stored by addProductCar, and
			// PRODUCT_COUNT.
			HttpRequest.addProductCart(mHandler, 45000, product.getId(),
					product.getCategoryNumber(), sku, PRODUCT_COUNT);
			break;
		default:
			break;
		}
	}

	private void loadUrl(String url) {
		WebViewUtils.getInstance().loadUrl(mProductWap, url);
	}

	/**
	 * Children of fristPropertyLayout are row layouts made by createAndAddViewToLayout. The nested
	 * loop walks rows and then items, with index running across rows.
	 */
	private void refreshFristProperty() {
		List<FirstProperty> fristProperties = product.getFirstProperties();
		if (fristProperties != null) {
			int size = fristProperties.size();
			int viewCount = fristPropertyLayout.getChildCount();
			// The existing views are dropped when the layout's child count differs from the
			// property count, and are then rebuilt below.
			if (viewCount != size) {
				fristPropertyLayout.removeAllViews();
			}

			if (fristPropertyLayout.getChildCount() < 1)
				createAndAddViewToLayout(
						fristPropertyLayout,
						TAG_FIRST_PROPERTY,
						size,
						R.layout.layout_product_frist_property_view,
						(int) getResources().getDimension(R.dimen.ui_65_dip),
						getResources().getDimensionPixelSize(R.dimen.ui_8_dip));
			int parentViewCount = fristPropertyLayout.getChildCount();

			for (int i = 0, index = 0; index < size && i < parentViewCount; i++) {
				LinearLayout root = (LinearLayout) fristPropertyLayout
						.getChildAt(i);
				int childViewCount = root.getChildCount();
				for (int k = 0; k < childViewCount && index < size; k++, index++) {
					FirstProperty fristproperty = fristProperties.get(index);
					View layout = root.getChildAt(k);
					TextView tv = (TextView) layout
							.findViewById(R.id.property_name);
					tv.setText(fristproperty.getName());
					// A lone first property is selected on its own, disabled so it cannot be
					// toggled, and its name shown.
					if (size == 1 && i == 0 && k == 0) {
						currentFirstPropertyView = layout;
						currentFirstPropertyView.setSelected(true);
						currentFirstPropertyView.setEnabled(false);
						tv.setVisibility(View.VISIBLE);
					}
					ImageView imageView = (ImageView) layout
							.findViewById(R.id.property_image);

					int width = layout.getLayoutParams().width;
					int heigth = imageView.getLayoutParams().height;
					// The image URL is built for this item's layout width and image height before
					// the image is bound.
					Dao.buildImageURL(fristproperty, width, heigth);

					bindImage(fristproperty.getKey(), fristproperty.getUrl(),
							imageView, null);
				}
			}
		}
	}

	public void refreshSecondProperty(FirstProperty fristProperty) {
		// Draws the second row only when a second property name exists and a first property has
		// been chosen.
		if (!TextUtils.isEmpty(product.getSecondPropName())
				&& fristProperty != null) {
			List<SecondProperty> secondProperties = fristProperty.getSecondProperties();
			int count = secondProperties.size();
			if (count >= 1) {
				// The layout is cleared first, so the rows are rebuilt for the full count on each
				// call.
				secondPropertyLayout.removeAllViews();
				int childCount = secondPropertyLayout.getChildCount();
				if (childCount < count) {
					createAndAddViewToLayout(
									secondPropertyLayout,
									TAG_SECOND_PROPERTY,
									count - childCount,
									R.layout.layout_product_second_property_view,
									(int) getResources().getDimension(
											R.dimen.ui_60_dip),
									(int) getResources().getDimension(
											R.dimen.ui_10_dip));
				} else if (childCount > count) {
					for (int i = count; i < childCount; i++) {
						secondPropertyLayout.removeViewAt(i);
					}
				}

				childCount = secondPropertyLayout.getChildCount();

				int index = 0;
				for (int i = 0; index < count && i < childCount; i++) {
					ViewGroup root = (ViewGroup) secondPropertyLayout
							.getChildAt(i);
					int childViewCount = root.getChildCount();
					for (int k = 0; k < childViewCount && index < count; k++, index++) {
						View layout = root.getChildAt(k);
						SecondProperty secondProperty = secondProperties.get(index);
						TextView tv = (TextView) layout
								.findViewById(R.id.property_name);
						tv.setText(secondProperty.getName());
						// A lone second property is selected on its own and shown in red.
						if (count == 1 && i == 0 && k == 0) {
							secondProperty.setSelected(true);
							currentSecondPropertyView = layout;
							currentSecondPropertyView.setSelected(true);
							tv.setTextColor(getResources().getColor(
									R.color.new_text_red));
						}
						// The view's selected state follows the model's, and selected items get
						// red text.
						layout.setSelected(secondProperty.isSelected());
						if (layout.isSelected()) {
							tv.setTextColor(getResources().getColor(
									R.color.new_text_red));
						}
					}
				}
			}
		}
	}

	public void refreshSecondProperty(int fristPropertyIndex) {
		// The index is checked against the first-property list. Unlike the FirstProperty overload,
		// this one keeps any existing rows and uses 80 and 20 dip sizes.
		if (!TextUtils.isEmpty(product.getSecondPropName())
				&& fristPropertyIndex >= 0
				&& fristPropertyIndex < product.getFirstProperties().size()) {
			FirstProperty fristProperty = product.getFirstProperties().get(
					fristPropertyIndex);
			List<SecondProperty> secondProperties = fristProperty
					.getSecondProperties();
			int count = secondProperties.size();
			int childCount = secondPropertyLayout.getChildCount();
			if (childCount < count) {
				createAndAddViewToLayout(
						secondPropertyLayout,
						TAG_SECOND_PROPERTY,
						count - childCount,
						R.layout.layout_product_second_property_view,
						(int) getResources().getDimension(R.dimen.ui_80_dip),
						(int) getResources().getDimension(R.dimen.ui_20_dip));
			} else if (childCount > count) {
				for (int i = count; i < childCount; i++) {
					secondPropertyLayout.removeViewAt(i);
				}
			}

			int index = 0;
			for (int i = 0; index < count && i < childCount; i++) {
				ViewGroup root = (ViewGroup) secondPropertyLayout.getChildAt(i);
				int childViewCount = root.getChildCount();
				for (int k = 0; k < childViewCount && index < count; k++, index++) {
					View layout = root.getChildAt(k);
					SecondProperty secondProperty = secondProperties.get(index);
					// A lone second property is selected on its own.
					if (count == 1 && i == 0 && k == 0) {
						secondProperty.setSelected(true);
						currentSecondPropertyView = layout;
						currentSecondPropertyView.setSelected(true);
					}
					layout.setSelected(secondProperty.isSelected());
					TextView tv = (TextView) layout
							.findViewById(R.id.property_name);
					tv.setText(secondProperty.getName());
				}
			}
		}
	}

	/**
	 * Lays items out in rows that fill the screen width less three 10-dip margins, and returns the
	 * widened item width.
	 */
	private int createAndAddViewToLayout(LinearLayout rootLayout, String tag,
			int itemSize, int layoutResId, int itemVieWith, int itemViewMargin) {
		int layoutMagin = getResources().getDimensionPixelSize(R.dimen.ui_10_dip);
				
		int viewWidth = getResources().getDisplayMetrics().widthPixels - 3 * layoutMagin;
		int margin = itemViewMargin;
		int itemWidth = itemVieWith;
		// Example: with a 1080 px screen and a 30 px margin, viewWidth is 990. Items of 195 px
		// with a 24 px margin give 1014 / 219 = 4 per row, with 138 px left over, so each item is
		// widened by 138 / 4 = 34 to 229.
		int rowItemsCount = (viewWidth + margin) / (itemWidth + margin);
		int leftViewWidth = (viewWidth + margin) % (itemWidth + margin);
		itemWidth += leftViewWidth / rowItemsCount;

		// Rows are rounded up: 10 items at 4 per row need 3 rows, holding 4, 4 and 2 items.
		int loop = itemSize / rowItemsCount;
		if (itemSize % rowItemsCount != 0)
			loop++;

		for (int i = 0, itemIndex = 0; i < loop && itemIndex < itemSize; i++) {
			LinearLayout root = new LinearLayout(this);
			root.setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					viewWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
			// Every row except the last gets a bottom margin.
			if (i != loop - 1)
				params.setMargins(0, 0, 0, margin);
			else
				params.setMargins(0, 0, 0, 0);
			root.setLayoutParams(params);

			for (int k = 0; k < rowItemsCount && itemIndex < itemSize; k++, itemIndex++) {
				View layout = LayoutInflater.from(this).inflate(layoutResId,
						null, false);
				LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
						itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
				layout.setLayoutParams(params1);
				params1.setMargins(0, 0, margin, 0);
				layout.setOnClickListener(this);
				layout.setTag(tag);
				// The index tag is the item's position across all rows, which onClick uses to pick
				// the property.
				layout.setTag(R.string.key_tag_integer, itemIndex);
				root.addView(layout);
			}
			rootLayout.addView(root);
		}
		return itemWidth;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Login started from an add or cart action: the add is retried, or the cart opened, only if
		// the user is now logged in.
		case REQUEST_CODE_ADD_CART:
			if (Dao.getUser().isLogin()) {
				addProductCar();
			}
			break;
		case REQUEST_CODE_JUMP_CART:
			if (Dao.getUser().isLogin()) {
				startActivity(new Intent(this, ActivityCars.class));
			}
			break;
		// Reloads the callback URL in the web view after login or registration.
		case RESULT_LOGIN_REGISTER:
			loadUrl(callback);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// The timer is cancelled so that no tick or finish writes to views after the screen is
		// gone; the handler is released too.
		if (myCount != null) {
			myCount.cancel();
		}
		if (mHandler != null)
			mHandler.onDestory();
		// Brings up the main screen as this screen closes.
		Fenlera.launchFenlera(this);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Back while the full-size viewer is open closes only the viewer. It is hidden at once and
		// the fade still plays.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN
				&& bigPictureViewer.getVisibility() == View.VISIBLE) {
			handled = true;
			bigPictureViewer.setVisibility(View.GONE);
			bigPictureViewer.clearAnimation();
			bigPictureViewer
					.startAnimation(mHideBigPictureViewerAlphaAmimation);
		} else {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	/**
	 * Reads the outer startTime and sysTime to tell which phase it is counting: before the start
	 * or toward the end.
	 */
	class MyCount extends CountDownTimer {

		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			if (startTime > sysTime) {
				// The sale has started: switch to the countdown to its end.
				sysTime = startTime;
				// Cleared first, because refreshCountDownTimer creates a timer only when none
				// exists. Setting sysTime to startTime makes the next timer run from the start to
				// endTime.
				myCount = null;
				// The saved button look is restored only when stock remains.
				if (product != null && product.getTotalCount() > 0) {
					mAddCart.setText(addCartText);
					mAddCart.setBackgroundDrawable(addCartBackground);
					mAddCart.setTextColor(addCartTextColors);
					mAddCart.setEnabled(true);
				}
				refreshCountDownTimer();
				return;
			}
			// The end-phase timer has run out, so the end text is shown.
			tv_countdowntimer.setText(ACTIVE_END);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// The remaining time is passed on in whole seconds.
			tv_countdowntimer.setText(dealTime(millisUntilFinished / 1000));
		}

		public Spanned dealTime(long time) {
			// 获取 天数

			long day = time / 86400;
			// Example: 90061 seconds gives 1 day, 1 hour, 1 minute and 1 second, shown as "1" plus
			// DAY, "01:", "01" and "01".
			long hours = ((time % 86400) / 3600);
			long minutes = ((time % 86400) % 3600) / 60;
			long second = ((time % 86400) % 3600) % 60;

			String dayStr = "";
			if (day > 0) {
				dayStr = String.valueOf(day) + DAY;
			}
			// The hour part is left out when it is zero, even if days remain.
			String hourStr = hours > 0 ? (timeStrFormat(String.valueOf(hours)) + ":")
					: "";
			String minutesStr = timeStrFormat(String.valueOf(minutes));
			String secondStr = timeStrFormat(String.valueOf(second));

			String str1;
			// The template is chosen by phase, and the result goes through Html.fromHtml, so the
			// templates can contain markup.
			if (startTime > sysTime) {
				// 距离正式开站
				str1 = String.format(TIME_COUNTDOWN_2, dayStr, hourStr,
						minutesStr, secondStr);
			} else {
				// 距离活动结束
				str1 = String.format(TIME_COUNTDOWN_1, dayStr, hourStr,
						minutesStr, secondStr);
			}
			Spanned str = Html.fromHtml(str1);

			return str;
		}

		// 位数不足补0
		private String timeStrFormat(String timeStr) {
			// Pads single digits to two, so "7" becomes "07"; longer strings are returned as they
			// are.
			switch (timeStr.length()) {
			case 1:
				timeStr = "0" + timeStr;
				break;
			}
			return timeStr;
		}
	}

	@Override
	public boolean onLogin(String action, Map<String, String> params) {
		// Returns false for every login action from the web view.
		return false;
	}
}
