/*
 * Drives ActivityMain against stub server state that TestHooks seeds and changes. It checks the
 * tab pager, the sale list rows and what a tap opens, collecting a sale and its reminder
 * notification, the side menu, quitting, the offline fallbacks and an empty tab. Each test opens
 * the home screen through home(), which waits for the pager's adapter and the first tab's rows.
 * Rows are built from a list's adapter with row() and flattened to their visible texts with
 * texts(). Time-dependent behaviour is steered through stored preferences (the navigation update
 * time and the server time difference) and the TestHooks clock. finally blocks and forgetStatic
 * restore process-wide state (the stub server, Fenlera's statics) that later tests share.
 */
package com.fenlera.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlera.Fenlera;
import com.fenlera.R;
import com.fenlera.ShopTestBase;
import com.fenlera.activity.common.ActivityProductLists;
import com.fenlera.activity.common.ActivityWebView;
import com.fenlera.adapter.PageMainFragmentAdapter;
import com.fenlera.fragment.PageMainGridFragment;
import com.fenlera.fragment.PageMainListFragment;
import com.fenlera.fragment.PageMainWapFragment;
import com.fenlera.global.PreferencesTool;
import com.fenlera.service.LocalPushService;
import com.fenlera.view.MyViewPager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import stubserver.Act;
import stubserver.StubServer;
import stubserver.TestHooks;

/** Jobs of the home screen: the tab pager, the sale lists, collecting a sale, the side menu, quitting. */
public class HomeJobsTest extends ShopTestBase {

	/** A phone's screen is used by touch (Robolectric starts windows out of touch mode, as with a keypad). */
	@Before
	public void touchScreen() {
		((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().setInTouchMode(true);
	}

	/**
	 * Turning the static banner on exposes the banner WebView above the tabs.
	 */
	@Test
	public void homePagerHasOnePagePerServerTabAndTheStaticBanner() {
		TestHooks.showStaticBanner(true);
		ActivityMain main = home();
		PageMainFragmentAdapter tabs = tabs(main);
		// Three server tabs, and the fragment type follows the tab's position: a list, a grid,
		// then a web page.
		assertEquals(3, tabs.getCount());
		assertEquals("今日特卖", tabs.getPageTitle(0));
		assertEquals("开售提醒", tabs.getPageTitle(1));
		assertEquals("品牌故事", tabs.getPageTitle(2));
		assertTrue(tabs.getItem(0) instanceof PageMainListFragment);
		assertTrue(tabs.getItem(1) instanceof PageMainGridFragment);
		assertTrue(tabs.getItem(2) instanceof PageMainWapFragment);

		View banner = main.findViewById(R.id.page_main_wap_layout);
		assertEquals(View.VISIBLE, banner.getVisibility());
		// The banner loads the server's page/banner address.
		assertEquals(StubServer.BASE + "page/banner", shadowOf((WebView) banner.findViewById(R.id.page_main_wap)).getLastLoadedUrl());

		// the grid tab lists the sales starting soon
		ListView grid = list(main, 1);
		// The grid tab also holds a page_main_list ListView; its rows appear once its own request
		// has been answered.
		waitFor("grid", () -> rows(grid) > 0);
		assertTrue(texts(row(grid, 0)), texts(row(grid, 0)).contains("即将开始 | 运动鞋履特卖 | 收藏"));

		// the web tab loads its link with the app's headers
		pager(main).setCurrentItem(2);
		// Running the queue after the page change lets the third page create its view before
		// getView is read.
		idle();
		WebView web = (WebView) tabs.getItem(2).getView().findViewById(R.id.page_main_wap);
		assertEquals(StubServer.BASE + "page/brand", shadowOf(web).getLastLoadedUrl());
		// The web tab sends an origin header of "app" with its load.
		assertEquals("app", shadowOf(web).getLastAdditionalHttpHeaders().get("origin"));
	}

	@Test
	public void saleListGroupsSalesWithBadgesRefreshesAndOpensWhatATapNames() {
		// Adds SX1..SX4 to tab "1", so that the list has enough rows to scroll.
		moreSalesOnTheFirstTab(4);
		ActivityMain main = home();
		ListView list = list(main, 0);
		// carousel, on sale (newest first), starting soon, "discover more"
		assertEquals(9, rows(list));
		// Only the first row of a group carries the group label, which is why row 6 lacks it while
		// rows 1 and 7 have it.
		assertEquals("正在热卖 | 4折起 | 剩1天 | 男士休闲专场 | 休闲4折起", texts(row(list, 1)));
		assertEquals("3折起 | 剩2天 | 春季女装特卖 | 全场3折起，满299包邮", texts(row(list, 6)));
		assertEquals("即将开始 | 5折起 | 开售提醒 | 运动鞋履特卖 | 明日5折起，敬请期待", texts(row(list, 7)));

		// A sale row opens its product list, with the sale id as data and the sale name as title.
		row(list, 6).performClick();
		Intent sale = shadowOf(main).getNextStartedActivity();
		assertEquals(ActivityProductLists.class.getName(), sale.getComponent().getClassName());
		assertEquals("S1", sale.getStringExtra("data"));
		assertEquals("春季女装特卖", sale.getStringExtra("title"));
		Gallery carousel = (Gallery) row(list, 0).findViewById(R.id.topics);
		carousel.performItemClick(null, 0, 0); // the topic page S4
		Intent topic = shadowOf(main).getNextStartedActivity();
		assertEquals(ActivityWebView.class.getName(), topic.getComponent().getClassName());
		// A carousel topic opens the web screen with the topic page's address.
		assertEquals(StubServer.BASE + "page/topic?id=S4", topic.getStringExtra("data"));

		// pull to refresh shows what the server has now
		TestHooks.read(s -> s.acts.get("S2").name = "男士休闲周末场");
		// The pull gesture refreshes the list, and the new name arrives through a fresh request.
		pull(list);
		waitFor("refreshed", () -> texts(row(list, 1)).contains("男士休闲周末场"));
		// a minute after the last look, a pull first asks for the tabs again, then refreshes the page on screen
		PreferencesTool.setLong(app(), "sp_navigation_update_time", System.currentTimeMillis() - 61000);
		// The stored time set just before is 61 s old, past the 60 s window, so this pull also
		// re-asks for the tabs.
		TestHooks.read(s -> s.acts.get("S2").name = "男士休闲夜场");
		pull(list);
		waitFor("refreshed after the tabs", () -> texts(row(list, 1)).contains("男士休闲夜场"));
		// The tab request reset the stored time to within the last minute.
		assertTrue(System.currentTimeMillis() - PreferencesTool.getLong(app(), "sp_navigation_update_time") < 60000);

		// go-top shows past the fourth row and takes the list back up
		list.setSelection(7);
		// The list only settles its scroll position on layout, so it is laid out before go-top is
		// checked.
		layOut(main);
		View goTop = ((View) list.getParent()).findViewById(R.id.go_top);
		assertEquals(View.VISIBLE, goTop.getVisibility());
		goTop.performClick();
		// Gives the scroll back two seconds of looper time before the second layout and the check.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		layOut(main);
		assertEquals(View.GONE, goTop.getVisibility());

		// "discover more" turns to the next tab
		row(list, 8).performClick();
		// Row 8 is "discover more"; it switches the pager to tab index 1.
		assertEquals(1, pager(main).getCurrentItem());

		// the topic S5 names a channel: its page opens
		waitFor("channels", () -> ((ListView) main.findViewById(R.id.global_category)).getAdapter() != null);
		// Position 1 of the carousel is topic S5, which names the channel whose page the menu
		// would also open.
		carousel.performItemClick(null, 1, 1);
		assertEquals(View.VISIBLE, main.findViewById(R.id.category_page_group).getVisibility());
		assertEquals("鞋包", ((TextView) main.findViewById(R.id.title_bar).findViewById(R.id.txt_center)).getText().toString());
	}

	@Test
	public void collectingASaleMarksItsRowAndRemindsFiveMinutesBeforeItStarts() {
		// Collecting needs a logged-in user.
		login("13800000000", "abc123");
		ActivityMain main = home();
		ListView list = list(main, 0);
		badge(row(list, 3)).performClick(); // S3, starting in 3 hours
		// The server now lists S3 among the collections kept under id 10001.
		waitFor("collected", () -> TestHooks.collections("10001").contains("S3"));
		// A collected row's badge stops taking clicks, and it switches to the collected
		// background.
		waitFor("row marked", () -> !badge(row(list, 3)).isClickable());
		assertEquals(R.drawable.sale_reminder_collected, shadowOf(badge(row(list, 3)).getBackground()).getCreatedFromResId());
		assertEquals(main.getString(R.string.collect_success), ShadowToast.getTextOfLatestToast());

		// Collecting starts LocalPushService; the last start recorded for it is the one taken.
		Intent remind = startedService(LocalPushService.class);
		assertEquals(1, remind.getIntExtra("type", -1));
		// Only the start is recorded, so the service is created and given the intent by hand.
		Robolectric.buildService(LocalPushService.class, remind).create().startCommand(0, 1);

		// S3's start time in milliseconds, as the server holds it.
		long start = TestHooks.read(s -> s.acts.get("S3").start);
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Six minutes before the start, a tick produces no notification yet.
		tickAt(start - 6 * 60000); // six minutes before: nothing yet
		assertEquals(0, shadowOf(nm).size());
		// At five minutes before, the tick posts the reminder.
		tickAt(start - 5 * 60000);
		Notification n = shadowOf(nm).getNotification(0);
		// Applies the notification's RemoteViews to get a real view tree whose texts can be read.
		View shown = n.contentView.apply(app(), null);
		assertEquals("运动鞋履特卖", ((TextView) shown.findViewById(R.id.push_act_name)).getText().toString());
		// Tapping the reminder opens the favourites screen.
		assertEquals(ActivityFavorite.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void sideMenuListsChannelsOpensAChannelsSalesAndGoesHome() {
		ActivityMain main = home();
		ListView menu = (ListView) main.findViewById(R.id.global_category);
		// The channel menu is filled by its own request, so its adapter is polled for.
		waitFor("channels", () -> menu.getAdapter() != null);
		// The title bar's left icon opens the side menu.
		main.findViewById(R.id.title_bar).findViewById(R.id.icon_left).performClick();
		// Two fixed entries (home, the other app) followed by the three server channels.
		assertEquals(5, menu.getAdapter().getCount());
		assertEquals("首页 | 去商城 | 女装 | 男装 | 鞋包", menuTexts(menu));

		menu.getAdapter().getView(4, null, menu).performClick(); // 鞋包
		assertEquals("鞋包", ((TextView) main.findViewById(R.id.title_bar).findViewById(R.id.txt_center)).getText().toString());
		// A channel hides the home pager and shows the channel's own page group instead.
		assertEquals(View.GONE, main.findViewById(R.id.page_main).getVisibility());
		ViewGroup channel = (ViewGroup) main.findViewById(R.id.category_page_group);
		assertEquals(View.VISIBLE, channel.getVisibility());
		ListView sales = (ListView) channel.findViewById(R.id.page_main_list);
		// That channel has exactly one sale, S3.
		waitFor("channel sales", () -> rows(sales) == 1);
		assertEquals("5折起 | 开售提醒 | 运动鞋履特卖 | 明日5折起，敬请期待", texts(row(sales, 0)));

		menu.getAdapter().getView(0, null, menu).performClick(); // 首页
		assertEquals(View.VISIBLE, main.findViewById(R.id.page_main).getVisibility());
		assertEquals(View.GONE, channel.getVisibility());
		menu.getAdapter().getView(2, null, menu).performClick(); // 女装, then back goes home too
		// Back while a channel is shown returns to the home pager instead of asking to quit, so no
		// dialog appears.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.VISIBLE, main.findViewById(R.id.page_main).getVisibility());
		assertNull(ShadowDialog.getLatestDialog());

		// the other app: not installed, its download page opens; installed, it gets the launch broadcast
		menu.getAdapter().getView(1, null, menu).performClick();
		// With the other app missing, its download address opens in a viewer.
		Intent download = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertTrue(download.getDataString(), download.getDataString().contains("download.action"));
		PackageInfo other = new PackageInfo();
		other.packageName = "com.shangpin";
		other.versionCode = 5;
		// Registers a package with that name, so the menu's second entry sees it as installed.
		shadowOf(app().getPackageManager()).installPackage(other);
		menu.getAdapter().getView(1, null, menu).performClick();
		List<Intent> sent = shadowOf(app()).getBroadcastIntents();
		// The last broadcast sent is the one the tap produced.
		Intent launch = sent.get(sent.size() - 1);
		assertEquals("com.fenlera.LAUNCH_SHANGPIN", launch.getAction());
		// The broadcast is sent explicitly to the other app's launch receiver.
		assertEquals("com.shangpin.broadcast.LauchAppBroadcastReceiver", launch.getComponent().getClassName());
	}

	@Test
	public void backOnHomeAsksToQuitAndConfirmingShutsTheAppDown() {
		ActivityMain main = home();
		// Marked running, so the test can see the quit clear the flag.
		Fenlera.setRunning(true);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("确定要退出分了啦吗？", ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
		try {
			// The right button confirms the quit.
			dialog.findViewById(R.id.dialog_bt_right).performClick();
			assertFalse(Fenlera.isRunning());
			// The persisted sp_runing flag is cleared as well as the static flag.
			assertFalse(PreferencesTool.getBoolean(app(), "sp_runing"));
			assertTrue(main.isFinishing());
			// The quit kills the process, which Robolectric records rather than performs.
			assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		} finally {
			// the process is gone after a quit; the next test starts a fresh one
			forgetStatic("mAPI");
			// Both statics are cleared in finally, even when an assertion fails.
			forgetStatic("mLoaclAPI");
		}
	}

	// ---- rules

	@Test
	public void withTheServerDownTheHomeShowsTheCachedThenTheBundledTabsAndRetriesOnTap() {
		// The server is down before the home screen opens, so no tab reply can arrive.
		StubServer.stop();
		ActivityMain offline;
		try {
			offline = Robolectric.buildActivity(ActivityMain.class).setup().get();
			waitFor("bundled tabs", () -> pager(offline).getAdapter() != null);
			// The bundled tabs are two, not the server's three.
			assertEquals("今日特卖 | 即将开售", titles(offline));
			ListView menu = (ListView) offline.findViewById(R.id.global_category);
			waitFor("bundled channels", () -> menu.getAdapter() != null);
			assertEquals("首页 | 去商城 | 女装 | 男装 | 家居", menuTexts(menu));
			// The retry panel sits two levels above the first tab's list.
			View retry = ((View) list(offline, 0).getParent().getParent()).findViewById(R.id.ex_layout);
			waitFor("retry panel", () -> retry.getVisibility() == View.VISIBLE);
		} finally {
			// Restarted in finally, so later tests have the server even if an assertion fails.
			StubServer.start();
		}
		// the server is back: a tap on the retry panel loads the sales
		((View) list(offline, 0).getParent().getParent()).findViewById(R.id.ex_layout).performClick();
		// The server is back, so the retry tap loads the first tab's sales.
		waitFor("sales", () -> rows(list(offline, 0)) > 0);

		home(); // a good reply is kept
		// Stopping the server again leaves only what home() received and kept.
		StubServer.stop();
		try {
			ActivityMain cached = Robolectric.buildActivity(ActivityMain.class).setup().get();
			waitFor("cached tabs", () -> pager(cached).getAdapter() != null);
			// The cached tabs are the server's three, not the bundled two.
			assertEquals("今日特卖 | 开售提醒 | 品牌故事", titles(cached));
			ListView menu = (ListView) cached.findViewById(R.id.global_category);
			waitFor("cached channels", () -> menu.getAdapter() != null);
			assertEquals("首页 | 去商城 | 女装 | 男装 | 鞋包", menuTexts(menu));
		} finally {
			StubServer.start();
		}
	}

	@Test
	public void aTabWithNoSalesShowsTheEmptyNotice() {
		// Four hours of server time: S3, which started three hours out, is now running, so no sale
		// is starting soon.
		TestHooks.advanceClock(4 * 3600 * 1000L); // S3 has started: nothing is starting soon
		ActivityMain main = home();
		View page = tabs(main).getItem(1).getView();
		waitFor("empty notice", () -> page.findViewById(R.id.content_empty).getVisibility() == View.VISIBLE);
		// 0 and not −1: the adapter exists but holds no rows.
		assertEquals(0, rows(list(main, 1)));
	}

	// ---- helpers

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Opens the home screen as the splash does and waits for the first tab's sales. */
	private static ActivityMain home() {
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		// The tabs come from a request, so the pager's adapter appears later.
		waitFor("tabs", () -> pager(main).getAdapter() != null);
		// rows returns −1 while the first tab's list is missing or unfilled, so the wait lasts
		// until at least one row exists.
		waitFor("sales", () -> rows(list(main, 0)) > 0);
		return main;
	}

	private static MyViewPager pager(ActivityMain main) {
		return (MyViewPager) main.findViewById(R.id.pager);
	}

	private static PageMainFragmentAdapter tabs(ActivityMain main) {
		return (PageMainFragmentAdapter) pager(main).getAdapter();
	}

	private static String titles(ActivityMain main) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < tabs(main).getCount(); i++) {
			b.append(i > 0 ? " | " : "").append(tabs(main).getPageTitle(i));
		}
		return b.toString();
	}

	private static ListView list(ActivityMain main, int tab) {
		View page = tabs(main).getItem(tab).getView();
		// Null while the tab's fragment has not created its view yet; rows() maps that to −1.
		return page == null ? null : (ListView) page.findViewById(R.id.page_main_list);
	}

	/** Rows of the list's own adapter (without the pull-to-refresh header and footer); -1 before it shows. */
	private static int rows(ListView list) {
		if (list == null || list.getAdapter() == null) {
			return -1;
		}
		// E.g. an adapter of 11 entries with one header and one footer gives 9 rows.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private static View row(ListView list, int position) {
		// The position is shifted past the headers; getView with no recycled view builds a fresh
		// row that is not attached to the window.
		return list.getAdapter().getView(position + list.getHeaderViewsCount(), null, list);
	}

	/** The time / reminder badge of a sale row (the adapter puts the row's position in its id). */
	private static View badge(View row) {
		// The badge is the parent of the on_img_des_txt text.
		return (View) row.findViewById(R.id.on_img_des_txt).getParent();
	}

	/** The texts a row shows, in order, joined by " | ". */
	private static String texts(View v) {
		StringBuilder b = new StringBuilder();
		collect(v, b);
		// Drops the trailing " | " (3 characters) that the last text left.
		return b.length() == 0 ? "" : b.substring(0, b.length() - 3);
	}

	private static void collect(View v, StringBuilder b) {
		// An invisible or gone view hides its whole subtree, so its texts are skipped.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty TextViews add nothing, so they leave no extra separators.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			b.append(((TextView) v).getText()).append(" | ");
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), b);
			}
		}
	}

	private static String menuTexts(ListView menu) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			// Each menu entry is flattened to its texts, and entries are joined with " | ".
			b.append(i > 0 ? " | " : "").append(texts(menu.getAdapter().getView(i, null, menu)));
		}
		return b.toString();
	}

	private static void layOut(ActivityMain main) {
		View root = main.getWindow().getDecorView();
		idle();
		// Measures with EXACTLY the decor view's current size and lays it out, so that
		// scroll-dependent views update.
		root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
		root.layout(0, 0, root.getWidth(), root.getHeight());
	}

	/** A finger drags the list down from its top and lets go. */
	private static void pull(ListView list) {
		// Down at y=100, a 300-pixel move downward 50 ms later, and the finger lifted at 100 ms.
		long t = SystemClock.uptimeMillis();
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 400, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 400, 0));
	}

	/** Copies of the sale S1 on the first tab, so the list is long enough to scroll. */
	private static void moreSalesOnTheFirstTab(int n) {
		// read is used to change the server state; the lambda returns null because there is no
		// value to hand back.
		TestHooks.read(s -> {
			Act s1 = s.acts.get("S1");
			for (int i = 1; i <= n; i++) {
				Act a = new Act();
				a.id = "SX" + i;
				a.name = "加场特卖" + i;
				a.brand = s1.brand;
				// Copy i starts i minutes after S1, so the copies sort above S1 in newest-first
				// order.
				a.start = s1.start + i * 60000L;
				a.end = s1.end;
				a.tabs.add("1");
				s.acts.put(a.id, a);
			}
			return null;
		});
	}

	/** The time tick of the minute holding the time, with the app's clock (corrected by the stored server difference) just past that minute's start. */
	private static void tickAt(long time) {
		// Floors the time to its minute and adds 1 s, then stores the gap to now; e.g.
		// 12:34:56.789 gives an app clock of 12:34:01.000.
		PreferencesTool.setDifferenceTime(app(), time / 60000 * 60000 + 1000 - System.currentTimeMillis());
		// The reminder check runs on the minute tick.
		app().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		idle();
	}

	/** The last start of the service among those started so far. */
	private static Intent startedService(Class<?> service) {
		Intent found = null;
		// Drains every recorded service start and keeps the last one that matches the class.
		for (Intent i = shadowOf(app()).getNextStartedService(); i != null; i = shadowOf(app()).getNextStartedService()) {
			if (service.getName().equals(i.getComponent().getClassName())) {
				found = i;
			}
		}
		assertNotNull(service.getSimpleName() + " started", found);
		return found;
	}

	private static void forgetStatic(String name) {
		try {
			Field f = Fenlera.class.getDeclaredField(name);
			f.setAccessible(true);
			// Static fields take a null target; the field is set to null.
			f.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}
}
