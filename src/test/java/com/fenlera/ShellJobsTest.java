/*
 * Exercises jobs that the application object and its launch receiver do outside any one screen,
 * each test running against stub server state that ShopTestBase resets. Server state is seeded
 * through TestHooks.read, and the main looper is advanced with idle(Duration) to reach delayed
 * start-up requests. waitFor then polls until the reply from the app's request threads has been
 * handled. Results are read back from views, from started activity intents, or from the uploads
 * and error logs that TestHooks recorded.
 */
package com.fenlera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.widget.TextView;

import com.fenlera.activity.ActivityFavorite;
import com.fenlera.activity.ActivityMain;
import com.fenlera.activity.ActivitySetting;
import com.fenlera.activity.ActivitySplash;
import com.fenlera.activity.ActivityUserCenter;
import com.fenlera.activity.common.ActivityProductLists;
import com.fenlera.dao.Dao;
import com.lib.api.bean.User;
import com.tool.Log;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.CartLine;
import stubserver.Order;
import stubserver.TestHooks;

/** Jobs of the application object and the launch receiver: buy counters, action log, crash report. */
public class ShellJobsTest extends ShopTestBase {

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Advances the main looper's clock by d and runs everything due by then, which is how the
	 * delayed start-up jobs are reached.
	 */
	private static void idle(Duration d) {
		shadowOf(Looper.getMainLooper()).idleFor(d);
	}

	@Test
	public void buyCountersAreFetchedAtStartAndShownInTheUserCentre() {
		// The counters belong to a user, so a logged-in one is needed before the seeded cart line
		// and orders can carry its id.
		User user = login("13800000000", "abc123");
		TestHooks.read(s -> {
			CartLine line = new CartLine();
			line.id = s.newId("L");
			line.userId = user.getId();
			line.sku = "P101-R-S";
			line.count = 2;
			s.cart.add(line);
			// One order per status, one waiting for payment and one shipped, so each of those two
			// counters should read 1.
			for (int status : new int[] {Order.WAIT_PAY, Order.SHIPPED}) {
				Order o = new Order();
				o.id = s.newId("O");
				o.userId = user.getId();
				o.status = status;
				s.orders.add(o);
			}
			return null;
		});

		idle(Duration.ofSeconds(1)); // Fenlera asks userbuyinfo 1 s after start
		// The reply is produced on the request pool, so it is polled for; the cart line's count of
		// 2 becomes a cart count of 2.
		waitFor("buy counters", () -> Dao.getUserBuyInfo().getCartCount() == 2);

		ActivityUserCenter centre = Robolectric.buildActivity(ActivityUserCenter.class).setup().get();
		assertEquals("2", ((TextView) centre.findViewById(R.id.title_bar).findViewById(R.id.icon_num)).getText().toString());
		assertEquals("1", ((TextView) centre.findViewById(R.id.un_pay_num)).getText().toString());
		assertEquals("1", ((TextView) centre.findViewById(R.id.un_receive_num)).getText().toString());
		ActivityFavorite favourites = Robolectric.buildActivity(ActivityFavorite.class).setup().get();
		// The favourites tool bar shows the same cart count as the user centre's title bar.
		assertEquals("2", ((TextView) favourites.findViewById(R.id.tool_bar).findViewById(R.id.action_3_num)).getText().toString());
	}

	@Test
	public void launchBroadcastStartsTheAppOrBringsItsTaskForward() {
		// With no running tasks recorded, the launch action starts the app from its splash screen.
		app().sendBroadcast(new Intent("com.shangpin.LAUNCH_FENLERA"));
		idle(Duration.ZERO);
		Intent started = shadowOf(app()).getNextStartedActivity();
		assertEquals(ActivitySplash.class.getName(), started.getComponent().getClassName());

		// Two fake task lists, one topped by the splash and one by a product list, decide which
		// screen the receiver starts.
		ActivityManager.RunningTaskInfo onSplash = new ActivityManager.RunningTaskInfo();
		onSplash.topActivity = new ComponentName(app(), ActivitySplash.class);
		ActivityManager.RunningTaskInfo onList = new ActivityManager.RunningTaskInfo();
		onList.topActivity = new ComponentName(app(), ActivityProductLists.class);
		ActivityManager am = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);

		shadowOf(am).setTasks(Arrays.asList(onSplash));
		app().sendBroadcast(new Intent("com.shangpin.LAUNCH_FENLERA"));
		idle(Duration.ZERO);
		// While the splash is on top, the home screen is started rather than the splash again.
		assertEquals(ActivityMain.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

		shadowOf(am).setTasks(Arrays.asList(onList));
		app().sendBroadcast(new Intent("com.shangpin.LAUNCH_FENLERA"));
		idle(Duration.ZERO);
		// With another screen on top, that same screen is started, which brings the running task
		// forward.
		assertEquals(ActivityProductLists.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void actionsRecordedWhileRunningAreUploadedAtTheNextStart() {
		ActivitySetting setting = Robolectric.buildActivity(ActivitySetting.class).setup().get();
		// in a time zone where it is now 15 o'clock, the log's times read 15 (a 24-hour clock)
		TimeZone zone = TimeZone.getDefault();
		// The offset is (15 − current UTC hour) hours; e.g. at 09 UTC it is +6 h and at 20 UTC it
		// is −5 h, both giving a local hour of 15.
		TimeZone.setDefault(new SimpleTimeZone((int) (15 - System.currentTimeMillis() / 3600000 % 24) * 3600000, "at 15"));
		setting.findViewById(R.id.setting_help).performClick();
		setting.findViewById(R.id.setting_push).performClick();
		// The default zone is put back right after the two clicks, so that later code reads real
		// local times.
		TimeZone.setDefault(zone);
		Fenlera.getLogAPI().onDestory(); // what the home screen does on quit

		idle(Duration.ofSeconds(2)); // Fenlera sends the log 2 s after start
		// The upload is sent from the request pool, so its arrival is polled for.
		waitFor("log upload", () -> !TestHooks.uploads().isEmpty());
		@SuppressWarnings("unchecked")
		List<String> lines = (List<String>) TestHooks.uploads().get(0).get("lines");
		// Joining with line breaks lets one pattern check that both actions sit on consecutive
		// lines in click order.
		String text = String.join("\n", lines);
		// Each expected line is a 14-digit stamp whose 9th and 10th digits are 15, a bar, then the
		// action name; (?s) lets the outer .* cross line breaks.
		assertTrue(text, text.matches("(?s).*\\d{8}15\\d{4}\\|user_center_goto_help\n\\d{8}15\\d{4}\\|user_center_goto_push_setting.*"));
	}

	@Test
	public void aReleaseBuildReportsACrashToTheServer() {
		// Calling the app's method with a null date gives a real exception whose frames include
		// Fenlera.toDate.
		Throwable crash = null;
		try {
			Fenlera.toDate(null, "yyyyMMddHHmm"); // a crash in the app's own code
		} catch (RuntimeException e) {
			crash = e;
		}
		// a crash with no frame of the app is located by the text in the braces of its message
		Throwable outside = new IllegalStateException("state } of {P101} lost");
		// Its only frame is the looper's, so no frame belongs to the app and the report has to
		// rely on the message.
		outside.setStackTrace(new StackTraceElement[] {new StackTraceElement("android.os.Looper", "loop", "Looper.java", 1)});
		// bool/debug ships true; a release build runs with the debug log off and this handler installed
		Log.enableDubge(false);
		try {
			((Fenlera) app()).uncaughtException(Looper.getMainLooper().getThread(), crash);
			// Waiting for the first report before raising the second keeps the reports in order,
			// so index 0 is the app's own crash.
			waitFor("error log", () -> !TestHooks.errorLogs().isEmpty());
			((Fenlera) app()).uncaughtException(Looper.getMainLooper().getThread(), outside);
		} finally {
			// Restored even if a call throws, so that later tests run with the debug log on as
			// shipped.
			Log.enableDubge(true);
		}
		waitFor("second error log", () -> TestHooks.errorLogs().size() == 2);
		Map<String, String> report = TestHooks.errorLogs().get(0);
		// For a crash in the app, the short text starts with the class name and the method name of
		// its frame, joined by " # ".
		assertTrue(report.get("short"), report.get("short").startsWith(Fenlera.class.getName() + " # toDate # "));
		assertTrue(report.get("long").contains("NullPointerException"));
		assertEquals(Build.MODEL, report.get("model"));
		// The stray closing brace before the pair does not cut the text short: only P101, inside
		// the braces, is reported.
		assertEquals("P101", TestHooks.errorLogs().get(1).get("short"));
	}
}
