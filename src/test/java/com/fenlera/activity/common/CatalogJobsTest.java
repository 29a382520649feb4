/*
 * Exercises the catalogue screens end to end under Robolectric against StubServer: a sale's
 * product list, both product detail screens, the cart row's snapshot, the in-app web view, the
 * browsing history and sharing. Tests seed or change server data through TestHooks, build each
 * screen with the extras its caller passes, wait on asynchronous loads with waitFor, then assert
 * on views, started intents, toasts, dialogs and the server's stored cart and collections. List
 * rows are built straight from the adapter with getView, and rows() subtracts header and footer
 * views from the adapter count. Login state is set per test, by login from ShopTestBase and by
 * Dao.logout.
 */
package com.fenlera.activity.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.fenlera.R;
import com.fenlera.ShopTestBase;
import com.fenlera.activity.ActivityMain;
import com.fenlera.activity.ActivityUserCenter;
import com.fenlera.activity.account.ActivityLogin;
import com.fenlera.activity.account.ActivityRegister;
import com.fenlera.activity.server.ActivityShare;
import com.fenlera.activity.trade.ActivityCars;
import com.fenlera.activity.trade.ActivityComfirmOrder;
import com.fenlera.adapter.AdapterCarts;
import com.fenlera.bean.cart.CartProduct;
import com.fenlera.dao.Dao;
import com.fenlera.service.LocalPushService;
import com.lib.api.bean.ImageBean;
import com.lib.social.weibo.WeiboAccessToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tool.ui.view.DotIndicatorView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;
import stubserver.TestHooks;

/**
 * The catalogue's jobs through their screens: a sale's product list (paging, sorting, stock, filter, collect),
 * both product detail screens, adding to the cart, the in-app web view, the snapshot, the history and sharing.
 */
public class CatalogJobsTest extends ShopTestBase {

	/**
	 * The cart and collections TestHooks reads are those of this user, whom login below signs in.
	 */
	private static final String USER = "10001";

	@Test
	public void productListPagesSortsAndOpensDetail() {
		// Adds 22 products to sale S1, named from 测试商品1 up to 测试商品22, as the sort assertions show.
		TestHooks.addProducts("S1", 22);
		ActivityProductLists a = openList("S1", "春季女装特卖", "蓝调");
		ListView list = (ListView) a.findViewById(R.id.list_view);
		assertEquals("蓝调 春季女装特卖", text(a, R.id.tv_title_center));
		assertEquals("全场满299元包邮", text(a, R.id.salespromotion));
		assertTrue(text(a, R.id.countdown_time), text(a, R.id.countdown_time).startsWith("距结束 2天"));
		// The first page shows 10 product rows.
		assertEquals(10, rows(list));

		// onPush asks for the next page; the count is polled because the page arrives from the
		// server.
		a.onPush();
		waitFor("page 2", () -> rows(list) == 13);

		// Each tap on the price filter flips its order: the first sorts cheapest first, the second
		// dearest first.
		a.findViewById(R.id.filter_by_price).performClick();
		waitFor("cheapest first", () -> "测试商品1".equals(firstName(list)));
		a.findViewById(R.id.filter_by_price).performClick();
		waitFor("dearest first", () -> "测试商品22".equals(firstName(list)));
		// The discount filter flips the same way, lowest discount first and then highest.
		a.findViewById(R.id.filter_by_sale).performClick();
		waitFor("lowest discount first", () -> "印花连衣裙".equals(firstName(list)));
		a.findViewById(R.id.filter_by_sale).performClick();
		waitFor("highest discount first", () -> "测试商品22".equals(firstName(list)));
		// A new sort reloads from the first page, so the count is back to 10 after page 2 was
		// loaded.
		assertEquals(10, rows(list));

		// in stock only: 测试商品4, 8, 12, 16, 20 and 百褶半身裙 are sold out
		a.findViewById(R.id.showall).performClick();
		// The first page stays full with sold-out products left out, and the highest-discount
		// product still leads.
		waitFor("in stock", () -> rows(list) == 10 && "测试商品22".equals(firstName(list)));

		// the sale's share carries its picture under the key the image cache names it by
		a.findViewById(R.id.bt_title_right_1).performClick();
		// The share dialog's Weibo button keeps the prepared share intent as its tag.
		Intent share = (Intent) ShadowDialog.getLatestDialog().findViewById(R.id.bt_weibo).getTag();
		// The share's image is the URL-encoded form of the image extra openList passes.
		assertEquals(URLEncoder.encode(StubServer.BASE + "img/S1.png?w=720&h=400"), share.getStringExtra("image"));

		row(list, 1).findViewById(R.id.item_left).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(ActivityProductDetails2.class.getName(), next.getComponent().getClassName());
		// The details receive the product number and the sale's category from the row.
		assertEquals("S1-22", next.getStringExtra("data"));
		assertEquals("K1", next.getStringExtra("categoryno"));
		ActivityProductDetails2 d = Robolectric.buildActivity(ActivityProductDetails2.class, next).setup().get();
		waitFor("details", () -> text(d, R.id.product_name).length() > 0);
		assertEquals("蓝调 春季女装特卖", text(d, R.id.tv_title_center));
		assertEquals("测试商品22", text(d, R.id.product_name));
	}

	@Test
	public void listCollectsSaleWithReminderAndUncollects() {
		// Collecting a sale needs a logged-in user.
		login("13800000000", "abc123");
		ActivityProductLists a = openList("S3", "运动鞋履特卖", "疾风");
		a.findViewById(R.id.bt_title_right).performClick();
		waitFor("collected", () -> a.getString(R.string.active_collect_successed).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("[S3]", TestHooks.collections(USER).toString());
		// Collecting also asks LocalPushService to start; reminder finds that start among the
		// screen's started services.
		Intent remind = reminder(a);
		// Collecting asks with type 1, and uncollecting below with type 0.
		assertEquals(1, remind.getIntExtra("type", -1));
		// The real service is built and the reminder intent is passed to its onStartCommand.
		LocalPushService service = Robolectric.buildService(LocalPushService.class, remind).create().get();
		service.onStartCommand(remind, 0, 1);

		a.findViewById(R.id.bt_title_right).performClick();
		waitFor("uncollected", () -> a.getString(R.string.active_delete_successed).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(TestHooks.collections(USER).isEmpty());
		Intent cancel = reminder(a);
		assertEquals(0, cancel.getIntExtra("type", -1));
		service.onStartCommand(cancel, 0, 2);
	}

	@Test
	public void filterReloadsFirstPageWithCategoryAndSize() {
		ActivityProductLists a;
		// The block must run before any category data arrives, which is why the filter tap shows
		// the empty-category toast.
		synchronized (StubServer.state()) { // the server answers only after this block
			a = Robolectric.buildActivity(ActivityProductLists.class, new Intent().putExtra("data", "S1")).setup().get();
			a.findViewById(R.id.filter_brand).performClick();
			assertEquals(a.getString(R.string.classifyinfo_is_empty), ShadowToast.getTextOfLatestToast());
		}
		ListView list = (ListView) a.findViewById(R.id.list_view);
		waitFor("list", () -> rows(list) == 2);
		// openFilter repeats the filter tap until the popup is showing, since the categories come
		// after the list.
		ViewGroup popup = openFilter(a);
		// The left list picks the category and the right one the size; each tap reloads the first
		// page.
		click(popup, R.id.list_view, 1); // 裙装
		click(popup, R.id.list_view_right, 1); // S
		waitFor("dresses in S", () -> rows(list) == 1);
		assertEquals("印花连衣裙", firstName(list));

		// nothing left: the empty view shows
		TestHooks.setStock("P102-W-L", 0);
		popup = openFilter(a);
		click(popup, R.id.list_view, 2); // 上衣
		click(popup, R.id.list_view_right, 2); // L
		waitFor("tops in L", () -> rows(list) == 1);
		// Switching to in-stock only now leaves no rows.
		a.findViewById(R.id.showall).performClick();
		// The root stays visible while the empty view shows inside it.
		waitFor("empty", () -> a.findViewById(R.id.layout_root).getVisibility() == View.VISIBLE && rows(list) == 0);
		assertEquals(View.VISIBLE, a.findViewById(R.id.layout_empty).getVisibility());
	}

	@Test
	public void productDetailsShowPicturesChoicesPricesAndPage() {
		// as a web link or a push opens it
		ActivityProductDetails d = openDetails(new Intent().putExtra("data", "P101").putExtra("categoryno", "K1"));
		// This details screen shows a fixed title, while the second details screen shows the
		// sale's title.
		assertEquals(d.getString(R.string.title_product_detail), text(d, R.id.txt_center));
		assertEquals("印花连衣裙", text(d, R.id.product_name));
		assertEquals("¥199", text(d, R.id.price));
		assertEquals("¥599", text(d, R.id.original_price));
		// The rebate is 199 / 599 ≈ 0.332 of the full price, shown to one decimal as 3.3折.
		assertEquals("3.3折", text(d, R.id.rebate));
		assertEquals("材质：棉\n产地：广州\n洗涤：手洗", text(d, R.id.product_basic_information));
		assertEquals("[红色, 黑色]", names(d, R.id.layout_frist_properties));
		assertEquals("[S, M, L]", names(d, R.id.layout_second_properties));
		// Choosing the second colour narrows the sizes to those offered with it: S drops out.
		options(d, R.id.layout_frist_properties).get(1).performClick();
		assertEquals("[M, L]", names(d, R.id.layout_second_properties));

		Gallery gallery = (Gallery) d.findViewById(R.id.gallery);
		assertEquals(3, gallery.getAdapter().getCount());
		View viewer = d.findViewById(R.id.big_picture_viewer);
		// Tapping the third thumbnail opens the large viewer at that same picture.
		gallery.performItemClick(null, 2, 2);
		assertEquals(View.VISIBLE, viewer.getVisibility());
		Gallery big = (Gallery) viewer.findViewById(R.id.gallery);
		assertEquals(2, big.getSelectedItemPosition());
		// A tap in the viewer closes it and moves the small gallery to the picture tapped.
		big.performItemClick(null, 1, 1);
		assertEquals(View.GONE, viewer.getVisibility());
		assertEquals(1, gallery.getSelectedItemPosition());

		WebView page = (WebView) d.findViewById(R.id.product_detail_wap);
		// The page below the details loads from the product number.
		assertEquals(StubServer.BASE + "page/info?goodsid=P101", shadowOf(page).getLastLoadedUrl());
		// Opening the details also stores the product in the local product table that the history
		// reads.
		assertEquals("印花连衣裙", Dao.getProductDao().get("P101").getName());
	}

	@Test
	public void imageStyleDotsWithoutImagesDrawTheDotPictures() {
		// With style set to "1" and no images given, measuring must still give the dots a width.
		DotIndicatorView dots = new DotIndicatorView(RuntimeEnvironment.getApplication(),
				Robolectric.buildAttributeSet().addAttribute(R.attr.style, "1").build());
		dots.setSize(3);
		// Zero is MeasureSpec.UNSPECIFIED for both dimensions, so the view picks its own size.
		dots.measure(0, 0);
		assertTrue(dots.getMeasuredWidth() > 0);
	}

	@Test
	public void saleStatesStopBuying() {
		ActivityProductDetails2 d = openDetails2("P301"); // starts in 3 h
		assertEquals(d.getString(R.string.sale_unstart), text(d, R.id.add_product_to_cart));
		assertFalse(d.findViewById(R.id.add_product_to_cart).isEnabled());
		// Before the start the countdown counts down to it; just under three hours remain.
		assertTrue(text(d, R.id.tv_countdowntimer).startsWith("距开始 02:59:"));
		ActivityProductLists list = openList("S3", "运动鞋履特卖", "疾风");
		assertTrue(text(list, R.id.countdown_time).startsWith("距开始 02:59:"));
		// cell reads a view from the first product row of the list.
		assertEquals(list.getString(R.string.sale_unstart), cell(list, R.id.txt_unstart));
		// at its start the sale opens on both pages
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(3));
		assertTrue(d.findViewById(R.id.add_product_to_cart).isEnabled());
		assertTrue(text(d, R.id.tv_countdowntimer), text(d, R.id.tv_countdowntimer).startsWith("距结束"));
		// list is the list helper here, not the activity variable of the same name.
		assertEquals(View.GONE, row(list(list), 1).findViewById(R.id.item_left).findViewById(R.id.txt_unstart).getVisibility());
		d = openDetails2("P601"); // ended
		assertEquals(d.getString(R.string.sale_active_end), text(d, R.id.add_product_to_cart));
		assertFalse(d.findViewById(R.id.add_product_to_cart).isEnabled());
		d = openDetails2("P103"); // sold out
		assertEquals(d.getString(R.string.sale_out), text(d, R.id.add_product_to_cart));
		assertFalse(d.findViewById(R.id.add_product_to_cart).isEnabled());
		// A sold-out product also hides the size table entry.
		assertEquals(View.GONE, d.findViewById(R.id.layout_table_size).getVisibility());

		list = openList("S6", "冬装清仓", "暖冬");
		assertEquals(list.getString(R.string.sale_has_end), cell(list, R.id.txt_unstart));
		// An ended sale hides the countdown and marks its rows as ended.
		assertEquals(View.GONE, list.findViewById(R.id.layout_countdown_time).getVisibility());
		list = openList("S1", "春季女装特卖", "蓝调");
		assertEquals(View.GONE, row(list(list), 1).findViewById(R.id.item_left).findViewById(R.id.txt_unstart).getVisibility());
	}

	@Test
	public void addToCartLoggedOutLogsInAndGoesOn() {
		ActivityProductDetails2 d = openDetails2("P101");
		// The cart badge before the add, to check it rises by one.
		int before = Dao.getUserBuyInfo().getCartCount();
		// the cart icon asks for a login first: cancelled, it stays here; logged in, the cart opens and nothing is added
		d.findViewById(R.id.iv_order_cart).performClick();
		// The cart icon asks for a login for a result before opening the cart.
		IntentForResult toLogin = shadowOf(d).getNextStartedActivityForResult();
		assertEquals(ActivityLogin.class.getName(), toLogin.intent.getComponent().getClassName());
		// Clearing the started activities keeps the next check to what the result itself starts.
		shadowOf(d).clearNextStartedActivities();
		// A cancelled login starts nothing.
		shadowOf(d).receiveResult(toLogin.intent, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(d).getNextStartedActivity());
		d.findViewById(R.id.iv_order_cart).performClick();
		toLogin = shadowOf(d).getNextStartedActivityForResult();
		shadowOf(d).clearNextStartedActivities();
		// Login runs before the result arrives so the screen sees a logged-in user when it handles
		// it.
		login("13800000000", "abc123");
		shadowOf(d).receiveResult(toLogin.intent, 16, null);
		assertEquals(ActivityCars.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());
		idle();
		// Idling lets any pending call finish; the cart stays empty because the cart icon adds
		// nothing.
		assertTrue(TestHooks.cart(USER).isEmpty());
		// Logging out again makes the add button go through the login flow too.
		Dao.logout();

		options(d, R.id.layout_frist_properties).get(0).performClick(); // 红色
		options(d, R.id.layout_second_properties).get(0).performClick(); // S
		d.findViewById(R.id.add_product_to_cart).performClick();
		toLogin = shadowOf(d).getNextStartedActivityForResult();
		assertEquals(ActivityLogin.class.getName(), toLogin.intent.getComponent().getClassName());
		login("13800000000", "abc123");
		shadowOf(d).receiveResult(toLogin.intent, 16, null);
		// The toast quotes the product name; the add completes only after the login result.
		waitFor("added", () -> "“印花连衣裙”已加入购物车".equals(ShadowToast.getTextOfLatestToast()));
		// The cart holds the sku for the red colour in size S, one piece.
		assertEquals("[P101-R-S x 1]", TestHooks.cart(USER).toString());
		assertEquals(String.valueOf(before + 1), text(d, R.id.tv_order_count));
	}

	@Test
	public void detailsOfAProductTheServerRefusesShowItsMessageAndRetry() {
		// S2-01 does not exist on the server yet, so the details request is refused with its
		// message.
		Intent i = new Intent().putExtra("data", "S2-01").putExtra("caller", 1).putExtra("active_title", " ");
		ActivityProductDetails2 d = Robolectric.buildActivity(ActivityProductDetails2.class, i).setup().get();
		waitFor("refused", () -> "商品不存在".equals(text(d, R.id.tv_error)));
		// The content stays hidden while the error shows.
		assertEquals(View.GONE, d.findViewById(R.id.layout_root).getVisibility());
		// share waits for a loaded product, on both details screens
		d.findViewById(R.id.bt_title_right).performClick();
		ActivityProductDetails d1 = Robolectric.buildActivity(ActivityProductDetails.class, new Intent().putExtra("data", "S2-01")).setup().get();
		waitFor("refused", () -> "商品不存在".equals(text(d1, R.id.tv_error)));
		d1.findViewById(R.id.icon_right).performClick();
		// Neither share tap opened a dialog while no product was loaded.
		assertNull(ShadowDialog.getLatestDialog());
		assertFalse(d.isFinishing() || d1.isFinishing());
		// Once the product exists, tapping the error layout retries the load.
		TestHooks.addProducts("S2", 1);
		d.findViewById(R.id.layout_error).performClick();
		waitFor("details", () -> "测试商品1".equals(text(d, R.id.product_name)));
		assertEquals(View.VISIBLE, d.findViewById(R.id.layout_root).getVisibility());
		d.findViewById(R.id.bt_title_right).performClick();
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.bt_weibo));
	}

	@Test
	public void addToCartAsksForColourThenSize() {
		login("13800000000", "abc123");
		ActivityProductDetails d = openDetails(new Intent().putExtra("data", "P101").putExtra("categoryno", "K1"));
		// The colour is asked for before the size.
		d.findViewById(R.id.add_product_to_cart).performClick();
		assertEquals("请先选择颜色", ShadowToast.getTextOfLatestToast());
		options(d, R.id.layout_frist_properties).get(1).performClick(); // 黑色
		d.findViewById(R.id.add_product_to_cart).performClick();
		assertEquals("请先选择尺码", ShadowToast.getTextOfLatestToast());
		assertTrue(TestHooks.cart(USER).isEmpty());
		options(d, R.id.layout_second_properties).get(1).performClick(); // L
		d.findViewById(R.id.add_product_to_cart).performClick();
		waitFor("added", () -> TestHooks.cart(USER).size() == 1);
		assertEquals("[P101-B-L x 1]", TestHooks.cart(USER).toString());

		// a single colour and size are chosen already
		TestHooks.addProducts("S2", 1);
		ActivityProductDetails2 single = openDetails2("S2-01");
		single.findViewById(R.id.add_product_to_cart).performClick();
		waitFor("added", () -> TestHooks.cart(USER).size() == 2);
		// With one colour and one size offered, both are chosen already, so the tap adds sku
		// S2-01-M straight away.
		assertEquals("S2-01-M x 1", TestHooks.cart(USER).get(1));
	}

	@Test
	public void webViewShowsSizeTableAndFollowsAppLinks() throws Exception {
		ActivityProductDetails d = openDetails(new Intent().putExtra("data", "P101").putExtra("categoryno", "K1"));
		d.findViewById(R.id.table_size_entrance).performClick();
		Intent sizes = shadowOf(d).getNextStartedActivity();
		// The size table link carries the product's category and size parameters in the web view's
		// data extra.
		assertEquals(StubServer.BASE + "api/sizecontrast?cate=dress&p=102&ver=1.0.0", sizes.getStringExtra("data"));
		ActivityWebView w = Robolectric.buildActivity(ActivityWebView.class, sizes).setup().get();
		assertEquals("尺码对照表", text(w, R.id.tv_title_center));
		WebView web = (WebView) w.findViewById(R.id.my_web_view);
		assertEquals(sizes.getStringExtra("data"), shadowOf(web).getLastLoadedUrl());
		// fetch reads the page from the stub server over HTTP, since the shadow WebView only
		// records the URL.
		assertTrue(fetch(shadowOf(web).getLastLoadedUrl()).contains("<td>M</td><td>88</td>"));

		// An app link is taken from the topic page's HTML; the &amp; entities are turned back into
		// & before it is followed.
		Matcher link = Pattern.compile("href=\"(shangpinapp://[^\"]*actiongodetail[^\"]*)\"").matcher(fetch(StubServer.BASE + "page/topic?id=S4"));
		assertTrue(link.find());
		Intent next = follow(w, link.group(1).replace("&amp;", "&"));
		assertEquals(ActivityProductDetails.class.getName(), next.getComponent().getClassName());
		assertEquals("P101", next.getStringExtra("data"));
		assertEquals("K1", next.getStringExtra("categoryno"));
		// A sale list link passes its activity id and title through as extras.
		next = follow(w, "shangpinapp://fenlera/actiongoactivitylist?activityid=S2&title=男士休闲专场");
		assertEquals(ActivityProductLists.class.getName(), next.getComponent().getClassName());
		assertEquals("S2", next.getStringExtra("data"));
		assertEquals("男士休闲专场", next.getStringExtra("title"));
		// A web view link opens another web view on the url parameter.
		next = follow(w, "shangpinapp://fenlera/actiongowebview?title=品牌&url=" + StubServer.BASE + "page/brand");
		assertEquals(ActivityWebView.class.getName(), next.getComponent().getClassName());
		assertEquals(StubServer.BASE + "page/brand", next.getStringExtra("data"));
		next = follow(w, "shangpinapp://fenlera/actiongosettlement?shopDetailId=L18uuuuu8L2");
		// A settlement link opens the order confirmation with the ids asserted below.
		assertEquals(ActivityComfirmOrder.class.getName(), next.getComponent().getClassName());
		assertEquals("L1&L2", next.getStringExtra("data"));
		next = follow(w, "shangpinapp://fenlera/actiongoindexpage");
		assertEquals(ActivityMain.class.getName(), next.getComponent().getClassName());

		// log in or register from a page, then its callback is loaded for the user
		String callback = StubServer.BASE + "page/exchange?u=10001";
		// The register link starts the register screen for a result.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "shangpinapp://fenlera/actionregister?callback=" + callback);
		assertEquals(ActivityRegister.class.getName(), shadowOf(w).getNextStartedActivityForResult().intent.getComponent().getClassName());
		// A plain HTTP login URL is intercepted as well and starts the login screen.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, StubServer.BASE + "accountaction!loginui?callback=" + callback);
		IntentForResult toLogin = shadowOf(w).getNextStartedActivityForResult();
		assertEquals(ActivityLogin.class.getName(), toLogin.intent.getComponent().getClassName());
		assertEquals(21, toLogin.requestCode);
		login("13800000000", "abc123");
		shadowOf(w).receiveResult(toLogin.intent, 16, null);
		// After a successful login the callback is loaded with the user's id in a userid header.
		assertEquals(callback, shadowOf(web).getLastLoadedUrl());
		assertEquals(USER, shadowOf(web).getLastAdditionalHttpHeaders().get("userid"));
		// The title's left control closes the web view.
		w.findViewById(R.id.bt_title_left).performClick();
		assertTrue(w.isFinishing());
	}

	@Test
	public void snapshotOfCartRowFlipsSidesAndOpensSizeTable() throws Exception {
		// Viewing the details first stores the product locally.
		openDetails(new Intent().putExtra("data", "P101").putExtra("categoryno", "K1"));
		// a row of the cart, as the cart reply lists it
		CartProduct item = CartProduct.getFromJSONObject_2(new JSONObject("{\"productno\":\"P101\",\"productname\":\"印花连衣裙\","
				+ "\"brandname\":\"蓝调\",\"sku\":\"P101-R-S\",\"price\":\"199\",\"count\":\"2\",\"stock\":\"5\","
				+ "\"pic\":\"" + StubServer.BASE + "img/P101_1.png?w=100&h=133\",\"prop\":[{\"name\":\"颜色\",\"value\":\"红色\"},"
				+ "{\"name\":\"尺码\",\"value\":\"S\"}]}"));
		// A plain activity hosts the cart adapter so the row's click starts the snapshot from it.
		Activity cart = Robolectric.buildActivity(Activity.class).setup().get();
		ListView rows = new ListView(cart);
		AdapterCarts adapter = new AdapterCarts(cart, rows, new Handler(Looper.getMainLooper()));
		adapter.updateDataSet(Collections.singletonList(item));
		adapter.getView(0, null, rows).performClick();

		ActivityProductSnapshot s = Robolectric.buildActivity(ActivityProductSnapshot.class,
				shadowOf(cart).getNextStartedActivity()).setup().get();
		assertFalse(s.isFinishing());
		// The snapshot lists three pictures.
		assertEquals(3, ((ListView) s.findViewById(R.id.list_view)).getAdapter().getCount());
		assertEquals("颜色 : 红色", text(s, R.id.txt_first_property));
		assertEquals("尺码 : S", text(s, R.id.txt_second_property));
		// The line shows the unit price times the cart count.
		assertEquals("¥199 x 2", text(s, R.id.txt_product_count));
		assertEquals("轻盈印花，春日首选", text(s, R.id.txt_buyer));
		assertEquals("材质：棉\n产地：广州\n洗涤：手洗", text(s, R.id.txt_base_info));

		ViewSwitcher sides = (ViewSwitcher) s.findViewById(R.id.switcher);
		View pictures = sides.getCurrentView();
		s.findViewById(R.id.bt_switch).performClick();
		// The switch flips to the other side, and the button then names the side it leads back to.
		assertTrue(sides.getCurrentView() != pictures);
		assertEquals(s.getString(R.string.product_images), text(s, R.id.bt_switch));
		s.findViewById(R.id.bt_switch).performClick();
		assertTrue(sides.getCurrentView() == pictures);
		assertEquals(s.getString(R.string.product_information), text(s, R.id.bt_switch));

		// The snapshot opens the same size table as the details screen.
		s.findViewById(R.id.size_table).performClick();
		assertEquals(StubServer.BASE + "api/sizecontrast?cate=dress&p=102&ver=1.0.0",
				shadowOf(s).getNextStartedActivity().getStringExtra("data"));
		s.findViewById(R.id.bt_title_right).performClick();
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.bt_weibo));
	}

	@Test
	public void historyListsViewedProductsDeletesOneAndClears() {
		Dao.getProductDao().clear(); // Dao keeps its database from an earlier test
		openDetails(new Intent().putExtra("data", "P101").putExtra("categoryno", "K1"));
		// Two products are viewed: P101, then P102.
		openDetails2("P102");
		// the user centre's row opens it without a login
		ActivityUserCenter center = Robolectric.buildActivity(ActivityUserCenter.class).setup().get();
		View entry = center.findViewById(R.id.user_center_history);
		assertEquals("浏览记录", text(entry, R.id.txt_left));
		entry.performClick();
		Intent open = shadowOf(center).getNextStartedActivity();
		assertEquals(ActivityHistory.class.getName(), open.getComponent().getClassName());
		ActivityHistory h = Robolectric.buildActivity(ActivityHistory.class, open).setup().get();
		ListView list = list(h);
		assertEquals(2, rows(list));
		// Position 1 holds the product viewed last, so the history lists newest first.
		View first = row(list, 1);
		assertEquals("蓝调", ((TextView) first.findViewById(R.id.txt_item_0)).getText().toString());
		assertEquals("针织开衫", ((TextView) first.findViewById(R.id.txt_item_1)).getText().toString());
		assertEquals("¥159", ((TextView) first.findViewById(R.id.txt_item_2)).getText().toString());
		assertEquals("¥399", ((TextView) first.findViewById(R.id.txt_item_3)).getText().toString());

		// A long press asks to delete that one entry.
		list.getOnItemLongClickListener().onItemLongClick(list, first, 1, 1);
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals("确定删除“针织开衫”吗？", ((TextView) ask.findViewById(R.id.dialog_message)).getText().toString());
		// Here the left dialog button confirms, and the product is removed from the local table
		// too.
		ask.findViewById(R.id.dialog_bt_left).performClick();
		assertEquals(1, rows(list));
		assertEquals("印花连衣裙", ((TextView) row(list, 1).findViewById(R.id.txt_item_1)).getText().toString());
		assertNull(Dao.getProductDao().get("P102"));

		// The title's right control clears the whole history after confirming.
		h.findViewById(R.id.bt_title_right).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_bt_left).performClick();
		assertEquals(0, rows(list));
		// Idling lets the list show its empty view before it is checked.
		idle();
		assertEquals(View.VISIBLE, list.getEmptyView().getVisibility());
		assertEquals(h.getString(R.string.tip_history_is_empty),
				((TextView) list.getEmptyView().findViewById(R.id.txt_empty_message)).getText().toString());
		assertTrue(list.getEmptyView().getParent() != null);
	}

	@Test
	public void shareSendsProductPictureToWeiboAndWeChat() throws Exception {
		ActivityProductDetails d = openDetails(new Intent().putExtra("data", "P101").putExtra("categoryno", "K1"));
		ImageBean picture = (ImageBean) ((Gallery) d.findViewById(R.id.gallery)).getAdapter().getItem(0);
		// the picture the gallery shows is cached under the name the share reads it by
		File cached = ImageLoader.getInstance().getDiskCache().get(picture.getUrl());
		waitFor("picture cached", cached::exists);
		// The cache file's name matches the file name Dao gives the picture's key, so the share
		// can find it by key.
		assertEquals(new File(Dao.getFilePath(picture.getKey(), true)).getName(), cached.getName());
		String shareUrl = StubServer.BASE + "page/share?goodsid=P101";

		// Weibo, for a user signed in with Weibo before
		WeiboAccessToken token = new WeiboAccessToken("WT1", "3600");
		token.setUId("5001");
		WeiboAccessToken.saveAccessToken(d, token);
		d.findViewById(R.id.icon_right).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.bt_weibo).performClick();
		Intent weibo = shadowOf(d).getNextStartedActivity();
		assertEquals(ActivityShare.class.getName(), weibo.getComponent().getClassName());
		// The share passes the picture's key, not its URL.
		assertEquals(picture.getKey(), weibo.getStringExtra("image"));
		ActivityShare share = Robolectric.buildActivity(ActivityShare.class, weibo).setup().get();
		// The message is formatted from the brand and product name and the product's share page.
		String message = share.getString(R.string.share_attention_us, "蓝调 印花连衣裙", shareUrl);
		assertEquals(message, text(share, R.id.share_contact));
		share.findViewById(R.id.bt_title_right).performClick();
		idle();
		assertEquals(share.getString(R.string.tip_share_succeed), ShadowToast.getTextOfLatestToast());
		assertTrue(share.isFinishing());

		// a sale list opened from a page link has no picture: the text alone is sent, after a Weibo sign-in
		WeiboAccessToken.clear(d);
		// The stub server's Weibo account is used by the sign-in the share page asks for.
		TestHooks.setWeiboAccount("5001", "小微", "微博用户", "f");
		ActivityProductLists list = Robolectric.buildActivity(ActivityProductLists.class,
				new Intent().putExtra("data", "S1").putExtra("title", "春季女装特卖")).setup().get();
		waitFor("product list", () -> list.findViewById(R.id.layout_root).getVisibility() == View.VISIBLE);
		list.findViewById(R.id.bt_title_right_1).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.bt_weibo).performClick();
		ActivityShare textOnly = Robolectric.buildActivity(ActivityShare.class, shadowOf(list).getNextStartedActivity()).setup().get();
		assertEquals(1, signInOnWeiboPage(textOnly));
		// Resetting toasts stops the success check below from passing on the toast of the earlier
		// share.
		ShadowToast.reset();
		textOnly.findViewById(R.id.bt_title_right).performClick();
		idle();
		assertEquals(share.getString(R.string.tip_share_succeed), ShadowToast.getTextOfLatestToast());

		// WeChat friends and moments
		WXAPIFactory.setTestInstalled(true);
		// The finally block resets the installed flag so later tests see no WeChat app.
		try {
			d.findViewById(R.id.icon_right).performClick();
			ShadowDialog.getLatestDialog().findViewById(R.id.bt_wx_friend).performClick();
			SendMessageToWX.Req req = WXAPIFactory.getLastReq();
			// The friend button sends to a chat session.
			assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
			assertEquals("蓝调 印花连衣裙", req.message.description);
			assertEquals(shareUrl, req.message.mediaObject.webpageUrl);
			// The message carries a thumbnail made from the cached picture.
			assertNotNull(req.message.thumbData);
			d.findViewById(R.id.icon_right).performClick();
			ShadowDialog.getLatestDialog().findViewById(R.id.bt_wx_friends).performClick();
			// The moments button sends to the timeline, with the same text as the title.
			assertEquals(SendMessageToWX.Req.WXSceneTimeline, WXAPIFactory.getLastReq().scene);
			assertEquals("蓝调 印花连衣裙", WXAPIFactory.getLastReq().message.title);
		} finally {
			WXAPIFactory.setTestInstalled(false);
		}
	}

	/** Hands a link of the page to the screen's web client, as the page's WebView does; returns the screen it opened. */
	private static Intent follow(ActivityWebView w, String url) {
		WebView web = (WebView) w.findViewById(R.id.my_web_view);
		// Only the web client's decision is exercised; nothing is loaded.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
		return shadowOf(w).getNextStartedActivity();
	}

	private static String fetch(String url) throws Exception {
		// The stream is closed by try-with-resources and the body is read as UTF-8.
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.list_view);
	}

	private static String cell(Activity a, int id) {
		// Reads a view inside the left cell of the first product row.
		return ((TextView) row(list(a), 1).findViewById(R.id.item_left).findViewById(id)).getText().toString();
	}

	/** The option views of a property grid (rows of views). */
	private static List<View> options(Activity a, int gridId) {
		// The grid holds rows of options, so both levels are walked in order to give a flat list.
		List<View> out = new ArrayList<>();
		ViewGroup grid = (ViewGroup) a.findViewById(gridId);
		for (int i = 0; i < grid.getChildCount(); i++) {
			ViewGroup row = (ViewGroup) grid.getChildAt(i);
			for (int k = 0; k < row.getChildCount(); k++) {
				out.add(row.getChildAt(k));
			}
		}
		return out;
	}

	private static String names(Activity a, int gridId) {
		List<String> out = new ArrayList<>();
		for (View v : options(a, gridId)) {
			out.add(((TextView) v.findViewById(R.id.property_name)).getText().toString());
		}
		// The names are returned as a list's toString, such as "[S, M, L]", for comparison.
		return out.toString();
	}

	private static ActivityProductDetails openDetails(Intent i) {
		ActivityProductDetails d = Robolectric.buildActivity(ActivityProductDetails.class, i).setup().get();
		// The screen is ready once its root becomes visible.
		waitFor("details", () -> d.findViewById(R.id.layout_root).getVisibility() == View.VISIBLE);
		return d;
	}

	/** Opened as a row of the product list opens it. */
	private static ActivityProductDetails2 openDetails2(String productNo) {
		// A blank active title is passed, as a list row does.
		Intent i = new Intent().putExtra("data", productNo).putExtra("caller", 1).putExtra("active_title", " ");
		ActivityProductDetails2 d = Robolectric.buildActivity(ActivityProductDetails2.class, i).setup().get();
		waitFor("details", () -> text(d, R.id.product_name).length() > 0);
		return d;
	}

	/** The next LocalPushService start the screen asked for. */
	private static Intent reminder(Activity a) {
		Intent i;
		// Starts of other services are skipped, and null is returned once none remain.
		do {
			i = shadowOf(a).getNextStartedService();
		} while (i != null && !LocalPushService.class.getName().equals(i.getComponent().getClassName()));
		return i;
	}

	private static int rows(ListView list) {
		// Header and footer views count in the adapter, so they are removed; a list with one
		// header and 10 products gives 10.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private static View row(ListView list, int position) {
		// A null convertView gives a new row view built from the current data.
		return list.getAdapter().getView(position, null, list);
	}

	private static String firstName(ListView list) {
		// With no product rows there is no name to read, so null is returned.
		if (rows(list) < 1) {
			return null;
		}
		return ((TextView) row(list, 1).findViewById(R.id.item_left).findViewById(R.id.name)).getText().toString();
	}

	private static ViewGroup openFilter(ActivityProductLists a) {
		// A one-slot array holds the popup because the lambda cannot assign a local variable.
		PopupWindow[] popup = new PopupWindow[1];
		// The filter is tapped on every poll until a popup is showing, since taps before the
		// categories load open none.
		waitFor("filters", () -> {
			a.findViewById(R.id.filter_brand).performClick();
			popup[0] = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			return popup[0] != null && popup[0].isShowing();
		});
		return (ViewGroup) popup[0].getContentView();
	}

	private static void click(ViewGroup popup, int listId, int position) {
		ListView list = (ListView) popup.findViewById(listId);
		// The row view returned by the adapter is clicked, rather than the list item.
		list.getAdapter().getView(position, null, list).performClick();
	}

	private static ActivityProductLists openList(String id, String title, String brand) {
		// The image extra is built from the sale id in the same form the sale share is checked
		// against.
		Intent i = new Intent().putExtra("data", id).putExtra("title", title).putExtra("active_brandname", brand)
				.putExtra("image", StubServer.BASE + "img/" + id + ".png?w=720&h=400");
		ActivityProductLists a = Robolectric.buildActivity(ActivityProductLists.class, i).setup().get();
		// The list is ready once its root becomes visible, which happens after the server reply.
		waitFor("product list", () -> a.findViewById(R.id.layout_root).getVisibility() == View.VISIBLE);
		return a;
	}
}
