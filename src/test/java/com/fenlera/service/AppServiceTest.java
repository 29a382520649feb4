/*
 * Creates AppService under Robolectric and moves the main looper's clock forward so its timed jobs
 * run. It then checks what those jobs left behind: preference strings, Dao values, posted
 * notifications and the intents inside their pending intents. Each test creates its own service,
 * and stopService destroys it afterwards.
 */
package com.fenlera.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.fenlera.ShopTestBase;
import com.fenlera.activity.ActivitySplash;
import com.fenlera.activity.common.ActivityProductDetails;
import com.fenlera.activity.common.ActivityProductLists;
import com.fenlera.broadcast.LauchAppBroadcastReceiver;
import com.fenlera.dao.Dao;
import com.fenlera.global.PreferencesTool;

import java.net.URLEncoder;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import stubserver.StubServer;
import stubserver.TestHooks;

/** The jobs AppService runs after start: gift-card status, sister-app address, pushes, launch picture. */
public class AppServiceTest extends ShopTestBase {

	private ServiceController<AppService> service;

	@After
	public void stopService() {
		if (service != null) {
			service.destroy();
		}
	}

	/** Creates the service as startService would and lets its first polls (2 s to 5 s after creation) run. */
	private void startAndPoll() {
		service = Robolectric.buildService(AppService.class).create();
		idle(Duration.ofSeconds(5));
	}

	/**
	 * Moves the main looper's clock forward by d, running the tasks that fall due within that
	 * span.
	 */
	private static void idle(Duration d) {
		shadowOf(Looper.getMainLooper()).idleFor(d);
	}

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	private static ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/**
	 * Fails if no notification with that id was posted; otherwise returns the intent saved in its
	 * content PendingIntent.
	 */
	private static Intent intentOf(int id) {
		Notification n = notifications().getNotification(id);
		assertNotNull("notification " + id, n);
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	/**
	 * For a logged-in user, the gift-card status is saved as JSON under sp_giftcard_status_json
	 * and read back through Dao with status 0.
	 */
	@Test
	public void giftCardStatusIsStoredForTheGiftCardScreens() {
		login("13800000000", "abc123");
		startAndPoll();
		waitFor("gift-card status", () -> !PreferencesTool.getString(app(), "sp_giftcard_status_json").isEmpty());
		assertEquals(0, Dao.getGiftCardStatus().getStatus());
		assertEquals("未绑定手机", Dao.getGiftCardStatus().getStatusDesc());
	}

	@Test
	public void sisterAppAddressIsKept() {
		startAndPoll();
		waitFor("download address", () -> !TextUtils.isEmpty(Dao.getAppDownloadUrl()));
		assertEquals(StubServer.BASE + "download/store.apk?ch=5", Dao.getAppDownloadUrl());
	}

	@Test
	public void eachNewPushBecomesANotificationThatOpensItsAction() {
		startAndPoll();
		// Notification ids equal the push ids, so 101 to 103 are read directly.
		waitFor("three pushes", () -> notifications().size() == 3);

		Intent detail = intentOf(101);
		assertEquals(ActivityProductDetails.class.getName(), detail.getComponent().getClassName());
		assertEquals("P101", detail.getStringExtra("data"));
		assertEquals("S1", detail.getStringExtra("categoryno"));
		assertEquals(3, detail.getIntExtra("type", 0));
		assertEquals("印花连衣裙限时3折", detail.getStringExtra("title"));

		Intent sale = intentOf(102);
		assertEquals(ActivityProductLists.class.getName(), sale.getComponent().getClassName());
		assertEquals("S2", sale.getStringExtra("data"));
		assertEquals("push", sale.getStringExtra("caller"));

		// The third push's pending intent sends a broadcast instead of starting an activity.
		assertTrue(shadowOf(notifications().getNotification(103).contentIntent).isBroadcast());
		Intent notice = intentOf(103);
		assertEquals(LauchAppBroadcastReceiver.class.getName(), notice.getComponent().getClassName());
		assertEquals("com.shangpin.LAUNCH_FENLERA", notice.getAction());
	}

	@Test
	public void knownPushesAreNotShownAgainAndOtherActionsOpenTheirTargets() {
		startAndPoll();
		waitFor("first poll", () -> notifications().size() == 3);
		((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		TestHooks.addPush("201", "link", StubServer.BASE + "page/banner", "", "新品上架", 2, 0);
		TestHooks.addPush("202", "topic", "S4", "", "专题推荐", 2, 0);
		TestHooks.addPush("203", "openapp", "FenleRaApp://", "", "打开应用", 2, 0);

		// Ten minutes of looper time are needed before the next poll runs.
		idle(Duration.ofMinutes(10));
		waitFor("second poll", () -> notifications().size() == 3);
		// Pushes already seen are not posted again, and the stored id list puts the new ids ahead
		// of the old ones.
		assertNull(notifications().getNotification(101));
		assertEquals("201,202,203,101,102,103", PreferencesTool.getString(app(), "sp_push"));

		Intent link = intentOf(201);
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals(StubServer.BASE + "page/banner", link.getDataString());
		assertEquals(ActivityProductLists.class.getName(), intentOf(202).getComponent().getClassName());
		assertEquals(ActivitySplash.class.getName(), intentOf(203).getComponent().getClassName());
	}

	@Test
	public void launchPictureIsStoredAndDownloadedForTheNextSplash() {
		startAndPoll();
		DisplayMetrics dm = app().getResources().getDisplayMetrics();
		// The expected address fills in the device's pixel width and height.
		String url = StubServer.BASE + "img/launch.png?w=" + dm.widthPixels + "&h=" + dm.heightPixels;
		// The downloaded picture is looked up under the URL-encoded address.
		waitFor("launch picture", () -> Dao.isImageExists(URLEncoder.encode(url)));
		assertEquals(url, PreferencesTool.getString(app(), "sp_application_laucher"));
		assertFalse(url.contains("{w}"));
	}
}
