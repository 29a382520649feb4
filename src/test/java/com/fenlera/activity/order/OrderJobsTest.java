/*
 * Exercises the order screens: the list, the details, Alipay and gift card payment, and the
 * logistics and exchange web pages. TestHooks places, pays, ships and expires orders and sessions
 * on StubServer. Replies arrive asynchronously, so the tests poll with waitFor. Screens started
 * for a result are taken from ShadowActivity's queue, and their results are handed back with
 * receiveResult. Web pages are not rendered: fetch() re-requests the WebView's last URL from
 * StubServer with the same headers, and link() pulls out an href that is passed to the
 * WebViewClient as if tapped.
 */
package com.fenlera.activity.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alipay.android.app.MobilePayActivity;
import com.fenlera.Fenlera;
import com.fenlera.R;
import com.fenlera.ShopTestBase;
import com.fenlera.activity.account.ActivityLogin;
import com.fenlera.activity.exchange.ActivityExchangeProduct;
import com.fenlera.activity.logistics.ActivityLogisticsDetails;
import com.fenlera.activity.trade.ActivityPayFailed;
import com.fenlera.activity.trade.ActivityPayGiftCards;
import com.fenlera.activity.trade.ActivityPaySucceed;
import com.fenlera.bean.pay.OrderPayResult;
import com.fenlera.bean.pay.OrderPayResultSnap;
import com.fenlera.dao.Dao;
import com.fenlera.pay.PayUitls;
import com.tool.cfg.Config;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Order;
import stubserver.StubServer;
import stubserver.TestHooks;

public class OrderJobsTest extends ShopTestBase {

	/**
	 * Server id the orders are placed for. The tests log in as 13800000000, so that account is
	 * expected to be this user.
	 */
	private static final String BUYER = "10001";

	// ---- order list

	@Test
	public void waitPayListPaysAnOrderFromItsRow() {
		// One order is marked paid and one left unpaid. List type 2 shows only the unpaid one, so
		// exactly one row is expected.
		login("13800000000", "abc123");
		TestHooks.markPaid(TestHooks.placeOrder(BUYER, "P102-W-M", 1));
		String id = TestHooks.placeOrder(BUYER, "P101-R-S", 1);
		ActivityOrder a = openList(2);
		assertEquals(1, rowCount(a));
		View row = row(a, 0);
		assertTrue(text(row, R.id.order_status_right).contains("待支付"));
		assertTrue(text(row, R.id.order_status_right).contains(id));
		assertTrue(text(row, R.id.txt_item_0).contains("印花连衣裙"));
		assertEquals("支付宝\n¥209", text(row, R.id.order_payment_right));
		// The countdown cell shows two-digit minutes and seconds, for example 29:59.
		assertTrue(text(row, R.id.order_timer).matches("\\d\\d:\\d\\d"));

		row.findViewById(R.id.order_pay).performClick();
		// Paying from a row starts the Alipay action for a result, with the order id inside the
		// order_info extra.
		Intent pay = waitForNextForResult(a);
		assertEquals("com.alipay.mobilepay.android", pay.getAction());
		assertTrue(pay.getStringExtra("order_info").contains(id));
		// Alipay's activity answers as unpaid. The app then opens ActivityPayFailed with an
		// OrderPayResult for that order, and the server keeps it WAIT_PAY.
		answerAlipay(a, pay);
		Intent failed = waitForNextForResult(a);
		assertEquals(ActivityPayFailed.class.getName(), failed.getComponent().getClassName());
		assertEquals(id, ((OrderPayResult) failed.getSerializableExtra("data")).getOrderId());
		assertEquals(Order.WAIT_PAY, TestHooks.order(id).status);

		// a re-login cancelled while paying another order ends on that order's failure screen
		String other = TestHooks.placeOrder(BUYER, "P102-W-M", 1);
		// With the buyer's sessions expired, startPay has to ask for a login again, which shows
		// the dialog with a password field.
		TestHooks.expireSessions(BUYER);
		PayUitls.getInstance().startPay(a, a, other, PayUitls.getInstance().getAlipayment(), 11);
		waitFor("login dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.password) != null);
		// Cancelling the login dialog with bt_title_right ends on a failure screen whose
		// OrderPayResult names the new order, not the first one.
		ShadowDialog.getLatestDialog().findViewById(R.id.bt_title_right).performClick();
		failed = waitForNextForResult(a);
		assertEquals(other, ((OrderPayResult) failed.getSerializableExtra("data")).getOrderId());
	}

	@Test
	public void listTabsFilterByStatusAndPageByTen() {
		login("13800000000", "abc123");
		// The paid order is placed before ten unpaid ones. List type 1 shows all eleven, ten per
		// page, with the paid one last at position 10.
		String paid = TestHooks.placeOrder(BUYER, "P101-R-S", 1);
		TestHooks.markPaid(paid);
		for (int i = 0; i < 10; i++) {
			TestHooks.placeOrder(BUYER, "P101-B-L", 1);
		}
		ActivityOrder a = openList(1);
		assertEquals(10, rowCount(a));
		// onPush loads the next page. Polling until eleven rows show confirms the second request
		// appended one row.
		a.onPush();
		waitFor("second page", () -> rowCount(a) == 11);
		assertTrue(text(row(a, 10), R.id.order_status_right).contains(paid));

		// coupon_used acts here as the wait-confirm tab, leaving only the paid order.
		a.findViewById(R.id.coupon_used).performClick();
		waitFor("wait-confirm tab", () -> rowCount(a) == 1);
		assertTrue(text(row(a, 0), R.id.order_status_right).contains("已支付，待发货"));
		assertEquals("支付宝\n¥209", text(row(a, 0), R.id.order_payment_right)); // the order's sum, paid since
		assertEquals(View.VISIBLE, row(a, 0).findViewById(R.id.order_track).getVisibility());

		// The server clock moves 2 × 3,600,000 ms, two hours. After that the wait-pay tab is
		// expected to show its empty view, so the ten unpaid orders no longer count as waiting.
		TestHooks.advanceClock(2 * 3600_000L);
		a.findViewById(R.id.coupon_unused).performClick();
		waitFor("wait-pay tab", () -> a.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
		assertEquals(a.getString(R.string.tip_order_wait_pay_empty), text(a.findViewById(R.id.empty_view), R.id.txt_empty_message));
	}

	@Test
	public void rowOpensDetailsAndACancelComesBackToTheList() {
		login("13800000000", "abc123");
		// Two units are ordered. The stock is read after placing, so stock + 2 after the cancel
		// measures what the cancel gave back.
		String id = TestHooks.placeOrder(BUYER, "P101-R-S", 2);
		int stock = TestHooks.read(s -> s.skus.get("P101-R-S").stock);
		ActivityOrder a = openList(2);
		row(a, 0).performClick();
		// A row click starts the details for a result with request code 39 and the order id in
		// "data".
		ShadowActivity.IntentForResult open = waitForNextResult(a);
		assertEquals(39, open.requestCode);
		assertEquals(id, open.intent.getStringExtra("data"));

		ActivityOrderDetails d = openDetails(open.intent);
		// bt_title_right on the details is the cancel action. The reply sets result code 35, hides
		// the lower bar and marks the server order CANCELLED.
		d.findViewById(R.id.bt_title_right).performClick();
		waitFor("cancel reply", () -> text(d, R.id.order_status_right).contains(d.getString(R.string.order_canceled)));
		assertEquals(35, shadowOf(d).getResultCode());
		assertEquals(View.GONE, d.findViewById(R.id.layout_belove).getVisibility());
		assertEquals(Order.CANCELLED, TestHooks.order(id).status);
		assertEquals(stock + 2, (int) TestHooks.read(s -> s.skus.get("P101-R-S").stock));

		// Handing result 35 back to the list makes it reload, and the cancelled order is gone.
		shadowOf(a).receiveResult(open.intent, 35, null);
		assertEquals(0, rowCount(a));
	}

	// ---- order details

	@Test
	public void detailsShowTheOrderWhileItCanBePaid() {
		login("13800000000", "abc123");
		String id = TestHooks.placeOrder(BUYER, "P101-R-S", 1);
		// The details read the order id from "data". "caller" is passed as the order list passes
		// it.
		ActivityOrderDetails d = openDetails(new Intent().putExtra("data", id).putExtra("caller", "order_manager"));
		assertTrue(text(d, R.id.order_status_right).contains("待支付"));
		assertTrue(text(d, R.id.order_status_right).contains(id));
		assertEquals("张三", text(d, R.id.receive_name));
		assertTrue(text(d, R.id.receive_address_detail).contains("中山路1号"));
		assertEquals(d.getString(R.string.delivery_work_day), text(d, R.id.delivery_information));
		assertTrue(text(d, R.id.invoice_information).contains(d.getString(R.string.invoice_title_type)));
		assertTrue(text((View) d.findViewById(R.id.layout_fenlera_product), R.id.txt_item_0).contains("印花连衣裙"));
		// The fee block shows both 199 and 209. The payment line and the list use 209 as the sum
		// to pay.
		assertTrue(text(d, R.id.pay_amount_fee).contains("¥199"));
		assertTrue(text(d, R.id.pay_amount_fee).contains("¥209"));
		assertEquals("使用支付宝还需支付¥209", text(d, R.id.payment_information));
		assertEquals(View.VISIBLE, d.findViewById(R.id.order_pay).getVisibility());
		assertEquals(View.VISIBLE, d.findViewById(R.id.bt_title_right).getVisibility());
		assertEquals(View.GONE, d.findViewById(R.id.layout_giftcard_information).getVisibility());
	}

	@Test
	public void detailsChangeDeliveryBeforePaying() {
		login("13800000000", "abc123");
		String id = TestHooks.placeOrder(BUYER, "P101-R-S", 1);
		ActivityOrderDetails d = openDetails(new Intent().putExtra("data", id));
		// Picking rest_day in the delivery popup only changes the shown text until payment starts.
		chooseDelivery(d, R.id.rest_day);
		assertEquals(d.getString(R.string.delivery_rest_day), text(d, R.id.delivery_information));

		// Pressing pay first saves the delivery change, so the server order's express is 3 before
		// the Alipay intent is captured.
		d.findViewById(R.id.order_pay).performClick();
		Intent pay = waitForNextForResult(d);
		assertEquals(3, TestHooks.order(id).express);
		assertTrue(pay.getStringExtra("order_info").contains(id));
		answerAlipay(d, pay);
		assertEquals(ActivityPayFailed.class.getName(), waitForNextForResult(d).getComponent().getClassName());

		// the order keeps the delivery just saved (the popup marks it), not the one it was loaded with
		d.findViewById(R.id.delivery_information).performClick();
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertTrue(popup.findViewById(R.id.rest_day).findViewById(R.id.icon_right).isSelected());
		assertFalse(popup.findViewById(R.id.all_day).findViewById(R.id.icon_right).isSelected());
	}

	@Test
	public void detailsPayWithGiftCardMarksTheOrderPaid() {
		login("13900000000", "abc123");
		// Buyer 10002 has 500 on the gift card, so the whole 209 can come from it and pay opens
		// ActivityPayGiftCards instead of Alipay.
		String id = TestHooks.placeOrder("10002", "P101-R-S", 1);
		ActivityOrderDetails d = openDetails(new Intent().putExtra("data", id));
		assertEquals("礼品卡余额¥500，本单可用¥209", text(d, R.id.giftcard_information));
		d.findViewById(R.id.order_pay).performClick();
		ShadowActivity.IntentForResult card = waitForNextResult(d);
		assertEquals(ActivityPayGiftCards.class.getName(), card.intent.getComponent().getClassName());

		ActivityPayGiftCards g = Robolectric.buildActivity(ActivityPayGiftCards.class, card.intent).setup().get();
		((EditText) g.findViewById(R.id.giftcard_input_passwrod)).setText("123456");
		// With the card password entered, the payment succeeds. The activity sets result 49, the
		// order becomes PAID and the balance drops by 209: 500 − 209 = 291.
		g.findViewById(R.id.pay_contiune).performClick();
		Intent done = waitForNextForResult(g);
		assertEquals(ActivityPaySucceed.class.getName(), done.getComponent().getClassName());
		assertEquals(49, shadowOf(g).getResultCode());
		assertEquals(Order.PAID, TestHooks.order(id).status);
		assertEquals(291, (int) TestHooks.read(s -> s.users.get("10002").giftBalance));

		// Result 49 passed back to the details is forwarded as its own result and switches it to
		// the paid state without a lower bar.
		shadowOf(d).receiveResult(card.intent, 49, null);
		assertEquals(49, shadowOf(d).getResultCode());
		assertTrue(text(d, R.id.order_status_right).contains(d.getString(R.string.order_pay_succeed)));
		assertEquals(View.GONE, d.findViewById(R.id.layout_belove).getVisibility());
	}

	@Test
	public void detailsRefuseChangeAndCancelOncePaid() {
		login("13800000000", "abc123");
		String id = TestHooks.placeOrder(BUYER, "P101-R-S", 1);
		ActivityOrderDetails d = openDetails(new Intent().putExtra("data", id));
		// The order is paid on the server after the details loaded, so the screen still offers pay
		// and cancel as if unpaid.
		TestHooks.markPaid(id);
		chooseDelivery(d, R.id.rest_day);
		d.findViewById(R.id.order_pay).performClick();
		// Pay first tries to save the delivery change, and the server refuses it. express stays 1,
		// the value it was loaded with.
		waitFor("modify reply", () -> "订单已不能修改".equals(latestToast()));
		assertEquals(1, TestHooks.order(id).express);

		d.findViewById(R.id.bt_title_right).performClick();
		waitFor("cancel reply", () -> "订单已支付，不能取消".equals(latestToast()));
		assertEquals(Order.PAID, TestHooks.order(id).status);
		// The refused cancel leaves the result code at 0, so the list would not be told to reload.
		assertEquals(0, shadowOf(d).getResultCode());
		ActivityOrderDetails paid = openDetails(new Intent().putExtra("data", id));
		assertTrue(text(paid, R.id.pay_amount_fee), text(paid, R.id.pay_amount_fee).contains("¥209"));
	}

	// ---- logistics tracking

	@Test
	public void trackingPageShowsTheShippedParcel() throws Exception {
		login("13800000000", "abc123");
		String id = TestHooks.placeOrder(BUYER, "P101-R-S", 1);
		// A paid and shipped order shows in list type 3 with the shipped status, and its track
		// button starts ActivityLogisticsDetails.
		TestHooks.markPaid(id);
		TestHooks.shipOrder(id);
		ActivityOrder a = openList(3);
		assertTrue(text(row(a, 0), R.id.order_status_right).contains("已发货"));
		row(a, 0).findViewById(R.id.order_track).performClick();
		Intent track = shadowOf(a).getNextStartedActivity();
		assertEquals(ActivityLogisticsDetails.class.getName(), track.getComponent().getClassName());

		ActivityLogisticsDetails l = Robolectric.buildActivity(ActivityLogisticsDetails.class, track).setup().get();
		WebView web = (WebView) l.findViewById(R.id.my_web_view);
		// The WebView loads a fixed host plus the order id. fetch() maps that path onto StubServer
		// to read what the page would show.
		assertEquals("http://m.shop.example/orderLogisticInfo?orderId=" + id, shadowOf(web).getLastLoadedUrl());
		String page = fetch(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastAdditionalHttpHeaders());
		assertTrue(page, page.contains("顺丰速运") && page.contains("快件已揽收") && page.contains("印花连衣裙"));

		// the pay-succeeded screen of a new order opens the same page for its order id
		OrderPayResultSnap snap = new OrderPayResultSnap();
		snap.setOrderId(id);
		snap.setPayment(PayUitls.getInstance().getAlipayment());
		// Type 10 on the snapshot is the value under which the pay-succeeded screen offers
		// track_order.
		snap.setType(10);
		ActivityPaySucceed ok = Robolectric.buildActivity(ActivityPaySucceed.class,
				new Intent().putExtra("data", snap)).setup().get();
		ok.findViewById(R.id.track_order).performClick();
		ShadowActivity.IntentForResult fromPay = shadowOf(ok).getNextStartedActivityForResult();
		assertEquals(ActivityLogisticsDetails.class.getName(), fromPay.intent.getComponent().getClassName());
		assertEquals(id, fromPay.intent.getStringExtra("data"));
	}

	@Test
	public void trackingPageAsksToLogInAndComesBack() throws Exception {
		login("13800000000", "abc123");
		String id = TestHooks.placeOrder(BUYER, "P101-R-S", 1);
		// Expired sessions on the server and a cleared local user make the page offer a login
		// link.
		TestHooks.expireSessions(BUYER);
		ActivityLogisticsDetails l = Robolectric.buildActivity(ActivityLogisticsDetails.class,
				new Intent().putExtra("data", id)).setup().get();
		Dao.getUser().clear();
		WebView web = (WebView) l.findViewById(R.id.my_web_view);
		String page = fetch(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastAdditionalHttpHeaders());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link(page, "登录"));
		ShadowActivity.IntentForResult login = shadowOf(l).getNextStartedActivityForResult();
		assertEquals(ActivityLogin.class.getName(), login.intent.getComponent().getClassName());
		// The login screen is started with request code 21, and RESULT_OK for it makes the page
		// load the same tracking URL again.
		assertEquals(21, login.requestCode);

		login("13800000000", "abc123");
		shadowOf(l).receiveResult(login.intent, Activity.RESULT_OK, null);
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/orderLogisticInfo?orderId=" + id));
		page = fetch(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastAdditionalHttpHeaders());
		// The order was never shipped, so the reloaded page reports that nothing has shipped yet.
		assertTrue(page, page.contains("商品尚未发货") && page.contains(id));
	}

	// ---- exchange

	@Test
	public void exchangePageTakesARequestForAShippedOrder() throws Exception {
		// Setting exchangeFlag in the server's app values is what lets canExchangeProduct turn
		// true once the buyer has a shipped order.
		TestHooks.read(s -> s.app.values.put("exchangeFlag", "1"));
		login("13800000000", "abc123");
		String id = TestHooks.placeOrder(BUYER, "P101-R-S", 1);
		TestHooks.markPaid(id);
		TestHooks.shipOrder(id);
		Fenlera.queryUserBuyInfo();
		waitFor("userbuyinfo", () -> Dao.getUserBuyInfo().canExchangeProduct());

		ActivityExchangeProduct e = Robolectric.buildActivity(ActivityExchangeProduct.class).setup().get();
		assertFalse(e.isFinishing());
		WebView web = (WebView) e.findViewById(R.id.my_web_view);
		String url = shadowOf(web).getLastLoadedUrl();
		// The page URL is the exchange URL from the user buy info with "&p=" and more appended.
		assertTrue(url, url.startsWith(Dao.getUserBuyInfo().getExchangeProductUrl() + "&p="));
		String page = fetch(url, Collections.emptyMap());
		assertTrue(page, page.contains("测试用户") && page.contains(id));

		// Tapping the 申请换货 link loads a new URL. Fetching it is what files the request and sets
		// exchangeAskedAt.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link(page, "申请换货"));
		page = fetch(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastAdditionalHttpHeaders());
		assertTrue(page, page.contains("订单 " + id + " 的换货申请已提交"));
		assertTrue(TestHooks.order(id).exchangeAskedAt > 0);
	}

	@Test
	public void exchangeNeedsTheFlagAndALogin() throws Exception {
		login("13800000000", "abc123");
		Fenlera.queryUserBuyInfo();
		// Without the flag, canExchangeProduct stays false. The stored check time is the sign that
		// the query finished, and the exchange screen then finishes at once.
		waitFor("userbuyinfo", () -> !Config.getString(RuntimeEnvironment.getApplication(), "sp_user_buy_check_time", "").isEmpty());
		assertTrue(Robolectric.buildActivity(ActivityExchangeProduct.class).setup().get().isFinishing());

		TestHooks.read(s -> s.app.values.put("exchangeFlag", "1"));
		String id = TestHooks.placeOrder(BUYER, "P101-R-S", 1);
		TestHooks.markPaid(id);
		TestHooks.shipOrder(id);
		Fenlera.queryUserBuyInfo();
		waitFor("userbuyinfo", () -> Dao.getUserBuyInfo().canExchangeProduct());
		ActivityExchangeProduct e = Robolectric.buildActivity(ActivityExchangeProduct.class).setup().get();
		WebView web = (WebView) e.findViewById(R.id.my_web_view);
		String page = fetch(shadowOf(web).getLastLoadedUrl(), Collections.emptyMap());
		// With no local user, the tapped link starts ActivityLogin instead, and the server records
		// nothing.
		Dao.getUser().clear();
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link(page, "申请换货"));
		ShadowActivity.IntentForResult login = shadowOf(e).getNextStartedActivityForResult();
		assertEquals(ActivityLogin.class.getName(), login.intent.getComponent().getClassName());
		assertEquals(0, TestHooks.order(id).exchangeAskedAt);

		login("13800000000", "abc123");
		shadowOf(e).receiveResult(login.intent, Activity.RESULT_OK, null);
		// After the login result the page reloads, and fetching that URL records the request.
		fetch(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastAdditionalHttpHeaders());
		assertTrue(TestHooks.order(id).exchangeAskedAt > 0);
	}

	// ---- helpers

	private static String latestToast() {
		return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
	}

	private ActivityOrder openList(int type) {
		// The tests use type 1 for all orders, 2 for unpaid and 3 for shipped. The wait ends when
		// layout_error is gone, which the tests take as a loaded list.
		ActivityOrder a = Robolectric.buildActivity(ActivityOrder.class, new Intent().putExtra("type", type)).setup().get();
		waitFor("order list", () -> a.findViewById(R.id.layout_error).getVisibility() == View.GONE);
		return a;
	}

	private static int rowCount(ActivityOrder a) {
		ListView list = (ListView) a.findViewById(R.id.list_view);
		// Footer views count as items in getCount(), so they are taken off. For example, 11 orders
		// plus one footer gives 12 − 1 = 11.
		return list.getCount() - list.getFooterViewsCount();
	}

	/** The list's row at a position, laid out as on a tall screen. */
	private static View row(ActivityOrder a, int position) {
		ListView list = (ListView) a.findViewById(R.id.list_view);
		// A ListView only makes child views for rows that fit. Measuring and laying it out 480 ×
		// 40000 pixels makes room for every row used here, such as position 10.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(40000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 40000);
		// Children are indexed from the first visible position, so it is subtracted to reach the
		// row at that adapter position.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		assertNotNull("row " + position, row);
		return row;
	}

	private ActivityOrderDetails openDetails(Intent intent) {
		ActivityOrderDetails d = Robolectric.buildActivity(ActivityOrderDetails.class, intent).setup().get();
		waitFor("order details", () -> d.findViewById(R.id.layout_error).getVisibility() == View.GONE);
		return d;
	}

	/** Lets the Alipay stand-in answer the pay intent (unpaid) and hands its result back. */
	private static void answerAlipay(Activity caller, Intent pay) {
		// Builds the Alipay activity from a copy of the pay intent, then hands its result code and
		// intent to the caller's onActivityResult.
		MobilePayActivity alipay = Robolectric.buildActivity(MobilePayActivity.class, new Intent(pay)).setup().get();
		shadowOf(caller).receiveResult(pay, shadowOf(alipay).getResultCode(), shadowOf(alipay).getResultIntent());
	}

	private static ShadowActivity.IntentForResult waitForNextResult(Activity a) {
		// The one-element array lets the lambda store what it took. Each poll takes one started
		// activity off the queue.
		final ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
		waitFor("next screen", () -> (next[0] = shadowOf(a).getNextStartedActivityForResult()) != null);
		return next[0];
	}

	private static Intent waitForNextForResult(Activity a) {
		return waitForNextResult(a).intent;
	}

	/** The href of the page's link with that text. */
	private static String link(String page, String text) {
		// The text goes into the pattern unescaped. The href is group 1, and HTML's "&amp;" is
		// turned back into "&".
		Matcher m = Pattern.compile("href=\"([^\"]*)\">" + text + "<").matcher(page);
		assertTrue(page, m.find());
		return m.group(1).replace("&amp;", "&");
	}

	/** Gets a page the way the app's WebView would (its URL's path on the replacement server, with its headers). */
	private static String fetch(String url, Map<String, String> headers) throws Exception {
		URL u = new URL(url);
		// Only path and query are kept. substring(1) drops the leading slash, since BASE ends with
		// one: "/orderLogisticInfo?orderId=X" becomes BASE + "orderLogisticInfo?orderId=X".
		HttpURLConnection c = (HttpURLConnection) new URL(StubServer.BASE + u.getPath().substring(1)
				+ (u.getQuery() == null ? "" : "?" + u.getQuery())).openConnection();
		for (Map.Entry<String, String> e : headers.entrySet()) {
			c.setRequestProperty(e.getKey(), e.getValue());
		}
		// Reads the whole body as UTF-8. A failing HTTP status makes getInputStream throw, which
		// fails the test.
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
