/*
 * Drives the checkout and payment screens end to end under Robolectric, seeding cart, address,
 * order and gift-card data through TestHooks and reading the stored orders back from the same
 * place. Each test builds a screen, clicks its views and follows the intents it starts. A screen
 * started for a result is built from a copy of that intent, and its result code and intent are
 * handed back with receiveResult, so screens are chained without a real activity stack. Steps that
 * depend on the network are awaited with waitFor before the stored order's amounts, delivery
 * choice and status are checked. The cart page is fetched over HTTP so that links found in its
 * HTML can be handed to the WebView client.
 */
package com.fenlera.activity.trade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.android.app.MobilePayActivity;
import com.fenlera.R;
import com.fenlera.ShopTestBase;
import com.fenlera.activity.ActivityMain;
import com.fenlera.activity.account.ActivityLogin;
import com.fenlera.activity.address.ActivityAddressEdits;
import com.fenlera.activity.address.ActivityAddresses;
import com.fenlera.activity.common.ActivityInvoices;
import com.fenlera.activity.coupon.ActivityUseCopons;
import com.fenlera.activity.logistics.ActivityLogisticsDetails;
import com.fenlera.bean.pay.OrderPayResult;
import com.fenlera.bean.pay.OrderPayResultSnap;
import com.fenlera.dao.Dao;
import com.fenlera.pay.PayUitls;
import com.lakala.android.payplatform.PayByLakalaActivity;
import com.tool.pay.PaymentFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.Order;
import stubserver.StubServer;
import stubserver.TestHooks;

public class TradeJobsTest extends ShopTestBase {

	/**
	 * User ids that the logins with 13800000000 and 13900000000 must map to; the tests compare
	 * them with the userid header and use them to seed and read server data.
	 */
	private static final String BUYER = "10001";
	private static final String CARD_USER = "10002";

	/**
	 * The cart page is loaded into the WebView with a userid header. Fetching the same URL with
	 * the same headers gives the HTML whose settlement link is then passed to the WebView client,
	 * which must start checkout with the two cart line ids joined by a bar.
	 */
	@Test
	public void cartPageSettlementLinkOpensCheckout() throws Exception {
		login("13800000000", "abc123");
		String l1 = TestHooks.addToCart(BUYER, "P101-R-S", 1);
		String l2 = TestHooks.addToCart(BUYER, "P102-W-M", 2);
		ActivityCars cart = Robolectric.buildActivity(ActivityCars.class).setup().get();
		WebView web = (WebView) cart.findViewById(R.id.my_web_view);
		String url = shadowOf(web).getLastLoadedUrl();
		Map<String, String> headers = shadowOf(web).getLastAdditionalHttpHeaders();
		assertEquals(BUYER, headers.get("userid"));

		String page = fetch(url, headers);
		// One P101 costs 199 and one P102 costs 159 (358 - 199 in the coupon test), so one P101
		// plus two P102 gives 199 + 2 × 159 = 517.
		assertTrue(page, page.contains("印花连衣裙") && page.contains("合计 ￥517"));
		// The group captures the whole app-scheme URL up to the closing quote, so the link's query
		// text is kept.
		Matcher m = Pattern.compile("href=\"(shangpinapp://[^\"]*actiongosettlement[^\"]*)\"").matcher(page);
		assertTrue(page, m.find());
		// Hrefs in the HTML carry &amp; for each ampersand; without unescaping, the link handler
		// would be given a different query.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, m.group(1).replace("&amp;", "&"));

		Intent next = shadowOf(cart).getNextStartedActivity();
		assertEquals(ActivityComfirmOrder.class.getName(), next.getComponent().getClassName());
		assertEquals(l1 + "|" + l2, next.getStringExtra("data"));
	}

	/**
	 * Without a login the cart page offers a login link. After the login screen answers RESULT_OK,
	 * the cart must reload the same path and query, this time with the buyer's userid header.
	 */
	@Test
	public void cartPageAsksToLogInFirst() throws Exception {
		ActivityCars cart = Robolectric.buildActivity(ActivityCars.class).setup().get();
		WebView web = (WebView) cart.findViewById(R.id.my_web_view);
		String url = shadowOf(web).getLastLoadedUrl();
		String page = fetch(url, shadowOf(web).getLastAdditionalHttpHeaders());
		Matcher m = Pattern.compile("href=\"(shangpinapp://[^\"]*accountaction!loginui[^\"]*)\"").matcher(page);
		assertTrue(page, m.find());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, m.group(1).replace("&amp;", "&"));
		ShadowActivity.IntentForResult login = shadowOf(cart).getNextStartedActivityForResult();
		assertEquals(ActivityLogin.class.getName(), login.intent.getComponent().getClassName());

		login("13800000000", "abc123");
		shadowOf(cart).receiveResult(login.intent, Activity.RESULT_OK, null);
		String again = shadowOf(web).getLastLoadedUrl();
		// Only the part from /allcartaction onward is compared, so whatever comes before the path
		// in the reloaded URL is ignored.
		assertEquals(url.substring(url.indexOf("/allcartaction")), again.substring(again.indexOf("/allcartaction")));
		assertEquals(BUYER, shadowOf(web).getLastAdditionalHttpHeaders().get("userid"));
	}

	/**
	 * One P101 with the default address: checkout shows 209 to pay and 199 for the goods. The
	 * stored order has amount 199 plus carriage 10, so due() is 209, express is 1 for the all-day
	 * choice, the status is WAIT_PAY and the cart is emptied.
	 */
	@Test
	public void confirmOrderShowsAmountsAndSubmitsTheOrder() {
		login("13800000000", "abc123");
		TestHooks.addAddress(BUYER, false, "张三", "13800000000", 440104001, "中山路1号", true);
		String l1 = TestHooks.addToCart(BUYER, "P101-R-S", 1);
		ActivityComfirmOrder a = openCheckout(l1);
		assertEquals("张三", text(a, R.id.receive_name));
		assertTrue(text(a, R.id.pay_amount).contains("209"));
		assertTrue(text(a, R.id.pay_amount_fee).contains("199"));

		chooseDelivery(a, R.id.all_day);
		a.findViewById(R.id.action_submit_order).performClick();
		// Submitting goes through the network, so the test polls server state until an order
		// exists instead of asserting straight away.
		waitFor("order", () -> TestHooks.read(s -> !s.ordersOf(BUYER).isEmpty()));

		Order o = TestHooks.read(s -> s.ordersOf(BUYER).get(0));
		assertEquals(199, o.amount);
		assertEquals(10, o.carriage);
		assertEquals(209, o.due());
		assertEquals(1, o.express);
		assertEquals(Order.WAIT_PAY, o.status);
		assertTrue(TestHooks.cart(BUYER).isEmpty());
	}

	/**
	 * Picks the non-default address and enters an invoice title in the screens that checkout
	 * starts for results. It then checks both on the stored order, along with the default invoice
	 * content string and express 3 for the rest-day choice.
	 */
	@Test
	public void addressAndInvoiceChoicesReachTheOrder() {
		login("13800000000", "abc123");
		TestHooks.addAddress(BUYER, false, "王五", "13700000000", 440106001, "天河路3号", false);
		TestHooks.addAddress(BUYER, false, "张三", "13800000000", 440104001, "中山路1号", true);
		ActivityComfirmOrder a = openCheckout(TestHooks.addToCart(BUYER, "P102-W-M", 1));
		assertEquals("张三", text(a, R.id.receive_name));

		a.findViewById(R.id.layout_address).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		// The address book gets a copy of the recorded intent, which keeps it apart from the
		// intent passed back to receiveResult below.
		ActivityAddresses book = Robolectric.buildActivity(ActivityAddresses.class, new Intent(pick.intent)).setup().get();
		ListView rows = (ListView) book.findViewById(R.id.list_view);
		// Rows are matched by their visible name. Every row whose name contains the wanted person
		// is clicked, and rows with no user_name view are skipped.
		for (int i = 0; i < rows.getChildCount(); i++) {
			View row = rows.getChildAt(i);
			TextView name = (TextView) row.findViewById(R.id.user_name);
			if (name != null && name.getText().toString().contains("王五")) {
				row.performClick();
			}
		}
		// Runs the work posted by the row click, so the address book has set its result before
		// that result is read.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(a).receiveResult(pick.intent, shadowOf(book).getResultCode(), shadowOf(book).getResultIntent());
		assertEquals("王五", text(a, R.id.receive_name));

		a.findViewById(R.id.layout_invoice_information).performClick();
		ShadowActivity.IntentForResult inv = shadowOf(a).getNextStartedActivityForResult();
		ActivityInvoices invoices = Robolectric.buildActivity(ActivityInvoices.class, new Intent(inv.intent)).setup().get();
		((TextView) invoices.findViewById(R.id.invoice_title)).setText("某某公司");
		invoices.findViewById(R.id.invoice_save).performClick();
		shadowOf(a).receiveResult(inv.intent, shadowOf(invoices).getResultCode(), shadowOf(invoices).getResultIntent());
		assertTrue(text(a, R.id.invoice_information).contains("某某公司"));

		chooseDelivery(a, R.id.rest_day);
		a.findViewById(R.id.action_submit_order).performClick();
		waitFor("order", () -> TestHooks.read(s -> !s.ordersOf(BUYER).isEmpty()));
		Order o = TestHooks.read(s -> s.ordersOf(BUYER).get(0));
		assertTrue(o.receive.toString().contains("王五"));
		assertEquals("某某公司", o.invoiceTitle);
		assertEquals(a.getString(R.string.invoice_context_defualt), o.invoiceContent);
		assertEquals(3, o.express);
	}

	/**
	 * Cash on delivery needs no payment screen: submitting leads straight to the success screen,
	 * which shows 169.00, and the order is stored as PAID.
	 */
	@Test
	public void cashOnDeliverySucceedsAtOnce() {
		login("13800000000", "abc123");
		TestHooks.addAddress(BUYER, false, "张三", "13800000000", 440104001, "中山路1号", true);
		ActivityComfirmOrder a = openCheckout(TestHooks.addToCart(BUYER, "P102-W-M", 1));
		chooseDelivery(a, R.id.work_day);
		clickPayment(a, "货到付款（现金）");
		a.findViewById(R.id.action_submit_order).performClick();
		Intent next = waitForNext(a);
		assertEquals(ActivityPaySucceed.class.getName(), next.getComponent().getClassName());

		ActivityPaySucceed done = Robolectric.buildActivity(ActivityPaySucceed.class, next).setup().get();
		assertEquals(done.getString(R.string.submit_order_succeed), text(done, R.id.tv_title_center));
		assertTrue(text(done, R.id.order_information).contains("¥169.00"));
		assertEquals(Order.PAID, (int) TestHooks.read(s -> s.ordersOf(BUYER).get(0).status));
	}

	/**
	 * With the default payment, the app starts a payment screen for a result, and
	 * MobilePayActivity's unpaid answer leads to the pay-failed screen with 209 due and a one-hour
	 * expiry. Retrying there and getting the same answer shows the retry toast, sets result code
	 * 25 and leaves the order at WAIT_PAY.
	 */
	@Test
	public void alipayStandInUnpaidShowsPayFailedWithRetry() {
		login("13800000000", "abc123");
		TestHooks.addAddress(BUYER, false, "张三", "13800000000", 440104001, "中山路1号", true);
		ActivityComfirmOrder a = openCheckout(TestHooks.addToCart(BUYER, "P101-R-S", 1));
		chooseDelivery(a, R.id.all_day);
		a.findViewById(R.id.action_submit_order).performClick();
		answerFromStandIn(a, MobilePayActivity.class);
		Intent next = waitForNext(a);
		assertEquals(ActivityPayFailed.class.getName(), next.getComponent().getClassName());

		ActivityPayFailed failed = Robolectric.buildActivity(ActivityPayFailed.class, next).setup().get();
		assertTrue(text(failed, R.id.payment_information).contains("209"));
		assertTrue(text(failed, R.id.order_status_tip).contains("1" + failed.getString(R.string.hour)));
		failed.findViewById(R.id.pay_contiune).performClick();
		answerFromStandIn(failed, MobilePayActivity.class);
		assertEquals(failed.getString(R.string.tip_pay_failed, failed.getString(R.string.tip_pay_agine)), ShadowToast.getTextOfLatestToast());
		assertEquals(25, shadowOf(failed).getResultCode());
		assertEquals(Order.WAIT_PAY, (int) TestHooks.read(s -> s.ordersOf(BUYER).get(0).status));
	}

	/**
	 * CARD_USER has a gift-card balance, so checkout starts with the card box ticked and
	 * submitting leads to the gift-card screen. The right password pays all 209, and the balance
	 * then reads 291, which means it started at 500.
	 */
	@Test
	public void giftCardPaysTheOrder() {
		login("13900000000", "abc123");
		TestHooks.addAddress(CARD_USER, false, "李四", "13900000000", 440104001, "中山路2号", true);
		ActivityComfirmOrder a = openCheckout(TestHooks.addToCart(CARD_USER, "P101-R-S", 1));
		assertTrue(((CheckBox) a.findViewById(R.id.action_choose)).isChecked());
		chooseDelivery(a, R.id.all_day);
		a.findViewById(R.id.action_submit_order).performClick();
		Intent next = waitForNext(a);
		assertEquals(ActivityPayGiftCards.class.getName(), next.getComponent().getClassName());

		ActivityPayGiftCards card = Robolectric.buildActivity(ActivityPayGiftCards.class, next).setup().get();
		assertTrue(text(card, R.id.pay_amount).contains("209"));
		((TextView) card.findViewById(R.id.giftcard_input_passwrod)).setText("123456");
		card.findViewById(R.id.pay_contiune).performClick();
		Intent done = waitForNext(card);
		assertEquals(ActivityPaySucceed.class.getName(), done.getComponent().getClassName());
		ActivityPaySucceed ok = Robolectric.buildActivity(ActivityPaySucceed.class, done).setup().get();
		assertTrue(text(ok, R.id.order_information).contains("¥209.00"));

		Order o = TestHooks.read(s -> s.ordersOf(CARD_USER).get(0));
		assertEquals(Order.PAID, o.status);
		assertEquals(209, o.giftCardAmount);
		assertEquals(291, (int) TestHooks.read(s -> s.users.get(CARD_USER).giftBalance));
	}

	/**
	 * With two payment apps installed and Wi-Fi active, neither payment choice pays. The first
	 * choice lands on the pay-failed screen, and the second is answered through answerFromStandIn,
	 * so the order stays at WAIT_PAY with express 3 for rest-day delivery.
	 */
	@Test
	public void otherPaymentStandInsAnswerUnpaid() {
		onWifiWithPaymentApps("com.unionpay.uppay", "com.lakala.android");
		login("13800000000", "abc123");
		TestHooks.addAddress(BUYER, false, "张三", "13800000000", 440104001, "中山路1号", true);
		ActivityComfirmOrder a = openCheckout(TestHooks.addToCart(BUYER, "P102-W-M", 1));
		chooseDelivery(a, R.id.rest_day);
		clickPayment(a, "银联支付");
		a.findViewById(R.id.action_submit_order).performClick();
		Intent next = waitForNext(a);
		assertEquals(ActivityPayFailed.class.getName(), next.getComponent().getClassName());

		ActivityPayFailed failed = Robolectric.buildActivity(ActivityPayFailed.class, next).setup().get();
		clickPayment(failed, "拉卡拉");
		failed.findViewById(R.id.pay_contiune).performClick();
		answerFromStandIn(failed, PayByLakalaActivity.class);
		assertEquals(failed.getString(R.string.tip_pay_failed, failed.getString(R.string.tip_pay_agine)), ShadowToast.getTextOfLatestToast());
		Order o = TestHooks.read(s -> s.ordersOf(BUYER).get(0));
		assertEquals(21, o.payMain);
		assertEquals(3, o.express);
		assertEquals(Order.WAIT_PAY, o.status);

		// a sum with fen reaches Lakala in whole fen
		PaymentFactory.createPayment(failed, PaymentFactory.TYPE_LAKALA, 33).pay("O1", "2.10", "mac", "m", "c", "r");
		assertEquals("210", shadowOf(failed).getNextStartedActivityForResult().intent.getBundleExtra("payInformation").getString("amount"));
	}

	/**
	 * Builds both result screens directly from saved results, with no checkout. The success screen
	 * leads to order tracking for the same id, and to the main screen once tracking is cancelled.
	 * The failed screen shows the 30-minute expiry, and after its back dialog is confirmed it
	 * opens the main screen and finishes.
	 */
	@Test
	public void payResultScreensLeadOn() {
		String id = TestHooks.placeOrder(BUYER, "P102-W-M", 1);
		OrderPayResultSnap snap = new OrderPayResultSnap();
		snap.setOrderId(id);
		snap.setAmount(169);
		snap.setDate("2026-01-01 10:00:00");
		snap.setPayment(PayUitls.getInstance().getAlipayment());
		snap.setType(10);
		// Seeds a wait-pay count of 2 so that the decrement made when a paid order is shown can be
		// measured.
		Dao.getUserBuyInfo().setWaitPayCount(2);
		ActivityPaySucceed ok = Robolectric.buildActivity(ActivityPaySucceed.class, new Intent().putExtra("data", snap)).setup().recreate().get();
		assertEquals(1, Dao.getUserBuyInfo().getWaitPayCount()); // a turned screen counts the paid order once
		assertTrue(text(ok, R.id.order_information).contains(id));
		ok.findViewById(R.id.track_order).performClick();
		ShadowActivity.IntentForResult track = shadowOf(ok).getNextStartedActivityForResult();
		assertEquals(ActivityLogisticsDetails.class.getName(), track.intent.getComponent().getClassName());
		assertEquals(id, track.intent.getStringExtra("data"));
		shadowOf(ok).receiveResult(track.intent, Activity.RESULT_CANCELED, null);
		assertEquals(ActivityMain.class.getName(), shadowOf(ok).getNextStartedActivity().getComponent().getClassName());

		OrderPayResult unpaid = new OrderPayResult();
		unpaid.setOrderId(id);
		unpaid.setAmount(169);
		// The expiry is given in milliseconds: 30 × 60 × 1000 = 1,800,000, which the tip shows as
		// 30.
		unpaid.setExpireTime(30 * 60 * 1000L);
		unpaid.setPayment(PayUitls.getInstance().getAlipayment());
		unpaid.setPayments(new ArrayList<>(Arrays.asList(PayUitls.getInstance().getAlipayment())));
		unpaid.setType(10);
		ActivityPayFailed failed = Robolectric.buildActivity(ActivityPayFailed.class, new Intent().putExtra("data", unpaid)).setup().get();
		assertTrue(text(failed, R.id.order_status_tip).contains("30"));
		failed.findViewById(R.id.bt_title_left).performClick();
		// Back opens a confirm dialog, and its left button is the one that leaves for the main
		// screen.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_bt_left).performClick();
		assertEquals(ActivityMain.class.getName(), shadowOf(failed).getNextStartedActivity().getComponent().getClassName());
		assertTrue(failed.isFinishing());
	}

	/**
	 * Submitting is refused in a fixed order. Without an address, it shows a toast and opens the
	 * address editor. With an address but no delivery choice, it shows the delivery toast. No
	 * order is stored in either case.
	 */
	@Test
	public void submitChecksShowTheirMessages() {
		login("13800000000", "abc123");
		ActivityComfirmOrder a = openCheckout(TestHooks.addToCart(BUYER, "P102-W-M", 1));
		assertEquals(View.VISIBLE, a.findViewById(R.id.receive_address).getVisibility());
		a.findViewById(R.id.action_submit_order).performClick();
		assertEquals(a.getString(R.string.tip_must_select_receive_address_first), ShadowToast.getTextOfLatestToast());
		Intent pick = shadowOf(a).getNextStartedActivity();
		assertEquals(ActivityAddressEdits.class.getName(), pick.getComponent().getClassName());

		TestHooks.addAddress(BUYER, false, "张三", "13800000000", 440104001, "中山路1号", true);
		// The first checkout placed no order, so its cart line is still there and is reused by its
		// id.
		ActivityComfirmOrder b = openCheckout(TestHooks.read(s -> s.cartOf(BUYER).get(0).id));
		assertEquals(b.getString(R.string.select_delivery), text(b, R.id.delivery_information));
		b.findViewById(R.id.action_submit_order).performClick();
		assertEquals(b.getString(R.string.tip_must_select_dilery_first), ShadowToast.getTextOfLatestToast());
		assertTrue(TestHooks.read(s -> s.ordersOf(BUYER).isEmpty()));
	}

	/**
	 * The cart totals 199 + 159 = 358. The coupon in list row 1 lowers it to 338, an unknown code
	 * is refused with a toast, and code NEW50 then gives 308, which is 50 off. The stored order
	 * keeps amount 358 and discount 50, and its carriage is fully cancelled by the reduction, so
	 * due() is 308.
	 */
	@Test
	public void couponsRecomputeTheAmounts() {
		login("13800000000", "abc123");
		TestHooks.addAddress(BUYER, false, "张三", "13800000000", 440104001, "中山路1号", true);
		String l1 = TestHooks.addToCart(BUYER, "P101-R-S", 1);
		String l2 = TestHooks.addToCart(BUYER, "P102-W-M", 1);
		ActivityComfirmOrder a = openCheckout(l1 + "|" + l2);
		assertTrue(text(a, R.id.pay_amount).contains("358"));

		chooseCoupon(a, c -> ((ListView) c.findViewById(R.id.list_view)).getChildAt(1).performClick());
		// Each coupon answer is recomputed over the network, so the amount label is polled.
		waitFor("amount with the coupon", () -> text(a, R.id.pay_amount).contains("338"));
		useCouponCode(a, "NOPE1");
		waitFor("refusal", () -> "优惠码不存在".equals(ShadowToast.getTextOfLatestToast()));
		useCouponCode(a, "NEW50");
		waitFor("new amount", () -> text(a, R.id.pay_amount).contains("308"));
		assertTrue(text(a, R.id.pay_amount_fee).contains("50"));

		chooseDelivery(a, R.id.all_day);
		a.findViewById(R.id.action_submit_order).performClick();
		waitFor("order", () -> TestHooks.read(s -> !s.ordersOf(BUYER).isEmpty()));
		Order o = TestHooks.read(s -> s.ordersOf(BUYER).get(0));
		assertEquals(358, o.amount);
		assertEquals(50, o.discount);
		assertEquals(0, o.carriage - o.carriageReduction);
		assertEquals(308, o.due());
		assertTrue(TestHooks.coupons(BUYER, 1).contains("NEW50"));
		assertTrue(TestHooks.coupons(BUYER, 0).contains("C100"));
	}

	/**
	 * Three P201 with a gift-card balance of 500: checkout shows 217 still to pay. A wrong
	 * password is refused. The right one puts all 500 on the order, and the remaining 217 goes to
	 * the online payment screen, whose unpaid answer leads to pay-failed with 217 still due and a
	 * card balance of zero.
	 */
	@Test
	public void giftCardPartialCoverLeavesTheRestOnline() {
		login("13900000000", "abc123");
		TestHooks.addAddress(CARD_USER, false, "李四", "13900000000", 440104001, "中山路2号", true);
		ActivityComfirmOrder a = openCheckout(TestHooks.addToCart(CARD_USER, "P201-K-30", 3));
		assertTrue(text(a, R.id.pay_amount).contains("217"));
		chooseDelivery(a, R.id.all_day);
		a.findViewById(R.id.action_submit_order).performClick();
		Intent next = waitForNext(a);
		ActivityPayGiftCards card = Robolectric.buildActivity(ActivityPayGiftCards.class, next).setup().get();
		assertTrue(text(card, R.id.payment_information).contains("217"));

		((TextView) card.findViewById(R.id.giftcard_input_passwrod)).setText("000000");
		card.findViewById(R.id.pay_contiune).performClick();
		waitFor("refusal", () -> "礼品卡支付密码错误".equals(ShadowToast.getTextOfLatestToast()));
		((TextView) card.findViewById(R.id.giftcard_input_passwrod)).setText("123456");
		card.findViewById(R.id.pay_contiune).performClick();
		answerFromStandIn(card, MobilePayActivity.class);
		Intent failed = waitForNext(card);
		assertEquals(ActivityPayFailed.class.getName(), failed.getComponent().getClassName());
		ActivityPayFailed f = Robolectric.buildActivity(ActivityPayFailed.class, failed).setup().get();
		assertTrue(text(f, R.id.payment_information).contains("217"));

		Order o = TestHooks.read(s -> s.ordersOf(CARD_USER).get(0));
		assertEquals(500, o.giftCardAmount);
		assertEquals(217, o.left());
		assertEquals(Order.WAIT_PAY, o.status);
		assertEquals(0, (int) TestHooks.read(s -> s.users.get(CARD_USER).giftBalance));
	}

	/**
	 * Appends a bar after the ids, so "L1|L2" is sent as "L1|L2|". It then waits until the
	 * settlement load has hidden the error layout before returning the screen.
	 */
	private ActivityComfirmOrder openCheckout(String ids) {
		Intent i = new Intent().putExtra("data", ids + "|");
		ActivityComfirmOrder a = Robolectric.buildActivity(ActivityComfirmOrder.class, i).setup().get();
		waitFor("settlement", () -> a.findViewById(R.id.layout_error).getVisibility() == View.GONE);
		return a;
	}

	/**
	 * Selects the payment row whose left label starts with the given name, so labels with extra
	 * text after the name still match. The first match wins, and if no row matches an
	 * AssertionError is thrown.
	 */
	private static void clickPayment(Activity a, String name) {
		View list = a.findViewById(R.id.layout_payments);
		// layout_payments may itself be the list or a container whose first child holds the rows;
		// both layouts are handled.
		ViewGroup rows = (ViewGroup) (list instanceof ListView ? list : ((ViewGroup) list).getChildAt(0));
		for (int i = 0; i < rows.getChildCount(); i++) {
			View row = rows.getChildAt(i);
			if (((TextView) row.findViewById(R.id.txt_left)).getText().toString().startsWith(name)) {
				row.performClick();
				return;
			}
		}
		throw new AssertionError("no payment " + name);
	}

	/**
	 * Switches the coupon screen to its code tab, types the code and confirms; chooseCoupon then
	 * passes the coupon screen's result back to checkout.
	 */
	private static void useCouponCode(ActivityComfirmOrder a, String code) {
		chooseCoupon(a, c -> {
			c.findViewById(R.id.tab_coupon_code).performClick();
			View form = c.findViewById(R.id.layout_coupon_code);
			((TextView) form.findViewById(R.id.input_coupon)).setText(code);
			form.findViewById(R.id.comfirm).performClick();
		});
	}

	/** Opens the coupon screen from checkout, acts on it and hands its answer back. */
	private static void chooseCoupon(ActivityComfirmOrder a, Consumer<ActivityUseCopons> act) {
		a.findViewById(R.id.coupon_information).performClick();
		ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		ActivityUseCopons c = Robolectric.buildActivity(ActivityUseCopons.class, new Intent(started.intent)).setup().get();
		act.accept(c);
		shadowOf(a).receiveResult(started.intent, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
	}

	/** The device is on Wi-Fi and has these payment apps installed. */
	private static void onWifiWithPaymentApps(String... packages) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// The factory takes no type-name argument, so the name is written by reflection, and code
		// that reads getTypeName sees WIFI.
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf(cm).setActiveNetworkInfo(wifi);
		for (String p : packages) {
			PackageInfo info = new PackageInfo();
			info.packageName = p;
			info.versionCode = 100;
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		}
	}

	/** Waits for the screen the host starts for a result, runs that stand-in with it and hands its answer back. */
	private static void answerFromStandIn(Activity host, Class<? extends Activity> standIn) {
		// A one-element array lets the lambda hand out the entry it found.
		final ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
		waitFor("a screen started for its result", () -> {
			ShadowActivity.IntentForResult r;
			// Drains the queue: entries with a negative request code are dropped for good, and the
			// first entry with code 0 or higher ends the wait.
			while ((r = shadowOf(host).getNextStartedActivityForResult()) != null) {
				if (r.requestCode >= 0) {
					started[0] = r;
					return true;
				}
			}
			return false;
		});
		// The same launch can also sit at the head of the plain started-activity queue. It is
		// removed there when its intent matches by filterEquals, so a later waitForNext does not
		// return it.
		Intent head = shadowOf(host).peekNextStartedActivity();
		if (head != null && head.filterEquals(started[0].intent)) {
			shadowOf(host).getNextStartedActivity();
		}
		Activity payScreen = Robolectric.buildActivity(standIn, new Intent(started[0].intent)).setup().get();
		shadowOf(host).receiveResult(started[0].intent, shadowOf(payScreen).getResultCode(), shadowOf(payScreen).getResultIntent());
		// Runs the work the host posted while it handled the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Returns the next started intent and removes it from the queue, so two calls give two
	 * different launches.
	 */
	private static Intent waitForNext(Activity a) {
		ShadowActivity sa = shadowOf(a);
		final Intent[] next = new Intent[1];
		waitFor("next screen", () -> (next[0] = sa.getNextStartedActivity()) != null);
		return next[0];
	}

	/** Gets a page the way the app's WebView would (its URL's path on the replacement server, with its headers). */
	private static String fetch(String url, Map<String, String> headers) throws Exception {
		// Rebuilds the address as StubServer.BASE plus the path without its leading slash, plus
		// any query. For example, path /allcartaction with query a=1 becomes BASE +
		// "allcartaction?a=1". The host and port of the given URL are ignored.
		URL u = new URL(url);
		HttpURLConnection c = (HttpURLConnection) new URL(StubServer.BASE + u.getPath().substring(1)
				+ (u.getQuery() == null ? "" : "?" + u.getQuery())).openConnection();
		// Headers such as userid are copied onto the request, so the server sees the same user as
		// the WebView.
		for (Map.Entry<String, String> e : headers.entrySet()) {
			c.setRequestProperty(e.getKey(), e.getValue());
		}
		try (InputStream in = c.getInputStream()) {
			// The body is decoded as UTF-8 so that the text checks on the page can match.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
