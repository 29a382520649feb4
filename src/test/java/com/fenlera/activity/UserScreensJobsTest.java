/*
 * Exercises the user centre, favourites and toolbar screens against the stub server. Tests seed
 * cart lines, orders, collections and sessions through TestHooks, build activities with
 * Robolectric, click their views, then check started intents, toasts and what Dao holds. A row
 * that needs login is followed through ActivityLogin, whose result is handed back to the screen
 * that asked. Logout is checked for clearing stored preferences and the Weibo token. Two helpers
 * pop the next started activity or service from the shadows and fail unless it is the expected
 * one.
 */
package com.fenlera.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlera.R;
import com.fenlera.ShopTestBase;
import com.fenlera.activity.account.ActivityLogin;
import com.fenlera.activity.account.ActivityRegister;
import com.fenlera.activity.order.ActivityOrder;
import com.fenlera.activity.trade.ActivityCars;
import com.fenlera.adapter.PageMainGridAdapter;
import com.fenlera.bean.ActListItemBean;
import com.fenlera.dao.Dao;
import com.fenlera.global.PreferencesTool;
import com.fenlera.service.LocalPushService;
import com.lib.social.weibo.WeiboAccessToken;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import stubserver.CartLine;
import stubserver.TestHooks;

/** The user's own screens: user centre, settings (log out), favourites and the toolbar on them. */
public class UserScreensJobsTest extends ShopTestBase {

	@Test
	public void userCenterAsksForLoginThenShowsTheUserAndCounters() {
		// Adds a cart line with count 2 for user 10002 straight into the stub's state.
		// TestHooks.read runs the lambda against that state and returns its result.
		TestHooks.read(s -> {
			CartLine line = new CartLine();
			line.id = s.newId("L");
			line.userId = "10002";
			line.sku = "P101-R-S";
			line.productNo = "P101";
			line.count = 2;
			line.addedAt = s.now();
			return s.cart.add(line);
		});
		// One order for the same user, on a different sku. Together these give the cart badge "2"
		// and the unpaid counter "1" checked after the login.
		TestHooks.placeOrder("10002", "P101-R-M", 1);
		ActivityController<ActivityUserCenter> controller = Robolectric.buildActivity(ActivityUserCenter.class).setup();
		ActivityUserCenter center = controller.get();
		// Nobody is logged in yet, so the logged-out layout shows and the logged-in one is hidden.
		assertEquals(View.VISIBLE, center.findViewById(R.id.un_login_layout).getVisibility());
		assertEquals(View.INVISIBLE, center.findViewById(R.id.is_login_layout).getVisibility());
		center.findViewById(R.id.login_btn).performClick();
		assertStarted(center, ActivityLogin.class);
		center.findViewById(R.id.register_btn).performClick();
		assertStarted(center, ActivityRegister.class);

		// A row that needs a login asks for it first, then opens its screen.
		center.findViewById(R.id.user_center_favorite).performClick();
		// Unlike the login and register buttons, which start screens plainly, the favourite row
		// starts the login for a result with request code 21.
		IntentForResult asked = shadowOf(center).getNextStartedActivityForResult();
		assertEquals(ActivityLogin.class.getName(), asked.intent.getComponent().getClassName());
		assertEquals(21, asked.requestCode);
		// The login screen is built from the very intent the centre sent, so its result can be
		// handed straight back.
		ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class, asked.intent).setup().get();
		((TextView) login.findViewById(R.id.layout_account).findViewById(R.id.edit_center)).setText("13900000000");
		((TextView) login.findViewById(R.id.layout_password).findViewById(R.id.edit_center)).setText("abc123");
		login.findViewById(R.id.login).performClick();
		waitFor("login", login::isFinishing);
		// Waits for the buy-info reply after login, so the counters are loaded before the centre
		// resumes. The 2 is the seeded cart line's count.
		waitFor("buy info", () -> Dao.getUserBuyInfo().getCartCount() == 2);
		// 16 is the code the login screen sets on success. Handing it back makes the centre open
		// the favourites screen that the row asked for.
		shadowOf(center).receiveResult(asked.intent, 16, shadowOf(login).getResultIntent());
		assertStarted(center, ActivityFavorite.class);

		// Pausing and resuming makes the centre redraw its header, which now sees the logged-in
		// user.
		controller.pause().resume();
		assertEquals(View.VISIBLE, center.findViewById(R.id.is_login_layout).getVisibility());
		assertEquals("老顾客", text(center, R.id.user_name));
		assertEquals("银卡会员", text(center, R.id.user_level));
		assertEquals(R.drawable.icon_woman,
				shadowOf(center.findViewById(R.id.user_sex_icon).getBackground()).getCreatedFromResId());
		// The cart count shows on the title-bar badge. The unpaid counter shows 1 for the single
		// placed order, while the receive counter is hidden.
		assertEquals("2", text(center.findViewById(R.id.title_bar), R.id.icon_num));
		assertEquals("1", text(center, R.id.un_pay_num));
		assertEquals(View.GONE, center.findViewById(R.id.un_receive_num).getVisibility());

		center.findViewById(R.id.un_pay_layout).performClick();
		Intent orders = assertStarted(center, ActivityOrder.class);
		// The unpaid row opens the order list with type 2.
		assertEquals(2, orders.getIntExtra("type", 0));
		center.findViewById(R.id.user_center_setting).performClick();
		assertStarted(center, ActivitySetting.class);
	}

	@Test
	public void logoutClearsTheSessionAndTokens() {
		login("13800000000", "abc123");
		// A Weibo token is saved as well, so logout is checked for clearing it along with the
		// session.
		WeiboAccessToken token = new WeiboAccessToken("WT1", "3600");
		token.setUId("5001");
		WeiboAccessToken.saveAccessToken(RuntimeEnvironment.getApplication(), token);
		ActivityController<ActivityUserCenter> controller = Robolectric.buildActivity(ActivityUserCenter.class).setup();
		ActivityUserCenter center = controller.get();
		center.findViewById(R.id.user_center_setting).performClick();
		ActivitySetting setting = Robolectric.buildActivity(ActivitySetting.class, assertStarted(center, ActivitySetting.class))
				.setup().get();
		assertEquals(View.VISIBLE, setting.findViewById(R.id.logout_btn).getVisibility());

		setting.findViewById(R.id.logout_btn).performClick();
		assertEquals(setting.getString(R.string.tip_logout_succeed), ShadowToast.getTextOfLatestToast());
		assertTrue(setting.isFinishing());
		assertFalse(Dao.getUser().isLogin());
		// Logout keeps the account name but clears the stored user JSON and token to empty
		// strings.
		assertEquals("13800000000", Dao.getUser().getAccount());
		assertEquals("", PreferencesTool.getString(setting, "sp_user_json"));
		assertEquals("", PreferencesTool.getString(setting, "sp_user_token"));
		assertFalse(WeiboAccessToken.readAccessToken(setting).isSessionValid());
		// Resuming the centre after logout brings back the logged-out layout.
		controller.pause().resume();
		assertEquals(View.VISIBLE, center.findViewById(R.id.un_login_layout).getVisibility());
	}

	@Test
	public void favouritesListsCollectedSalesAndRemovesOne() {
		login("13800000000", "abc123");
		// Two collected sales, S1 and S3, for the logged-in user 10001.
		TestHooks.read(s -> s.collectionOf("10001").put("S1", s.now()));
		TestHooks.read(s -> s.collectionOf("10001").put("S3", s.now()));
		ActivityFavorite favorite = Robolectric.buildActivity(ActivityFavorite.class).setup().get();
		// The list layout becomes visible only once the collection reply has been shown.
		waitFor("list", () -> favorite.findViewById(R.id.list_layout).getVisibility() == View.VISIBLE);
		ListView list = (ListView) favorite.findViewById(R.id.content_list);
		// The ListView wraps its adapter in a HeaderViewListAdapter because it has header or
		// footer views. The grid adapter is unwrapped so that only sale rows are counted.
		PageMainGridAdapter adapter = (PageMainGridAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		assertEquals(2, adapter.getCount());
		// Row 0 is the sale marked as about to start and row 1 the running one; only row 0 has its
		// remove button clicked below.
		View soon = adapter.getView(0, null, list);
		assertEquals("即将开始", text(soon, R.id.head_text));
		assertEquals("正在进行", text(adapter.getView(1, null, list), R.id.head_text));

		assertEquals("运动鞋履特卖", text(soon, R.id.item_1_text));
		// The remove button (item_1_favorite): the adapter gives it the row position as its id.
		((View) soon.findViewById(R.id.item_1_favorite_text).getParent()).performClick();
		// Removing the about-to-start sale leaves one row, the running sale, and the stub's
		// collection then holds only S1.
		waitFor("removed", () -> adapter.getCount() == 1);
		assertEquals(favorite.getString(R.string.change_success), ShadowToast.getTextOfLatestToast());
		assertEquals("正在进行", text(adapter.getView(0, null, list), R.id.head_text));
		assertEquals(Arrays.asList("S1"), TestHooks.collections("10001"));
		// The removal also starts LocalPushService with type 0, carrying the removed sale S3 as
		// its bean.
		Intent reminder = nextService(LocalPushService.class);
		assertEquals(0, reminder.getIntExtra("type", -1));
		assertEquals("S3", ((ActListItemBean) reminder.getSerializableExtra("bean")).getActivityid());
	}

	@Test
	public void toolbarOpensUserCenterAndCartAskingForLogin() {
		login("13800000000", "abc123");
		ActivityFavorite favorite = Robolectric.buildActivity(ActivityFavorite.class).setup().get();
		View bar = favorite.findViewById(R.id.tool_bar);
		// On the favourites screen the toolbar's middle action is hidden. action_1 opens the user
		// centre and action_3 the cart.
		assertEquals(View.GONE, bar.findViewById(R.id.action_2).getVisibility());
		bar.findViewById(R.id.action_1).performClick();
		assertStarted(favorite, ActivityUserCenter.class);
		bar.findViewById(R.id.action_3).performClick();
		assertStarted(favorite, ActivityCars.class);

		// Once logged out, the cart action starts the login screen instead, while the user-centre
		// action still opens without a login.
		Dao.logout();
		bar.findViewById(R.id.action_3).performClick();
		assertStarted(favorite, ActivityLogin.class);
		bar.findViewById(R.id.action_1).performClick();
		assertStarted(favorite, ActivityUserCenter.class);
	}

	// ---- helpers

	private static Intent assertStarted(Activity from, Class<?> screen) {
		// Uses up the next started activity, fails if none was started or it is another screen,
		// and returns the intent so callers can check its extras.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return next;
	}

	private static Intent nextService(Class<?> service) {
		Intent started;
		// Drains the application's started-service queue until a match. Services queued earlier
		// for other classes, and intents without a component, are skipped and dropped. Throws an
		// AssertionError once the queue is empty without a match.
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (started.getComponent() != null && service.getName().equals(started.getComponent().getClassName())) {
				return started;
			}
		}
		throw new AssertionError(service.getName() + " not started");
	}
}
