/*
 * Runs the start-up update check under Robolectric against a stub server whose offered version the
 * tests set through TestHooks, then reads what the check started: the update screen, AppService,
 * or both. The started-intent reads pop recorded intents, so each read comes after a fresh
 * runUpdateCheck. One test follows the screen through download and install and compares the
 * installed file with the served package. The other covers no offer, an older offer and a forced
 * update.
 */
package com.fenlera.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.fenlera.R;
import com.fenlera.ShopTestBase;
import com.fenlera.activity.ActivityMain;
import com.fenlera.activity.server.ActivityUpdate;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowApplication;

import stubserver.StubServer;
import stubserver.TestHooks;

/** The update check at start (FenleRaUpdateService) and the update screen with its download. */
public class UpdateJobsTest extends ShopTestBase {

	/**
	 * Robolectric records on this shadow the activities and services started through the
	 * application, and each getNext call consumes one record.
	 */
	private static ShadowApplication shadowApp() {
		return shadowOf((Application) RuntimeEnvironment.getApplication());
	}

	/** Runs the check ActivityMain starts, 3 s after creation, until the service has stopped itself. */
	private static void runUpdateCheck() {
		ServiceController<FenleRaUpdateService> service = Robolectric.buildService(FenleRaUpdateService.class).create();
		// Moves main-looper time past the 3 s delay so that the delayed start of the check runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		waitFor("update reply", () -> shadowOf(service.get()).isStoppedBySelf());
		// Each call builds and destroys its own service, which lets the second test run the check
		// three times in a row.
		service.destroy();
	}

	/**
	 * Returns the class of the next recorded service start, or null when none was recorded since
	 * the last read.
	 */
	private static String startedServiceClass() {
		Intent i = shadowApp().getNextStartedService();
		return i == null ? null : i.getComponent().getClassName();
	}

	@Test
	public void newerVersionOpensTheUpdateScreenWhichDownloadsAndInstallsThePackage() throws Exception {
		// 1.1.0 is newer than the app's 1.0.0 that the screen shows below.
		TestHooks.setLatestVersion("1.1.0");
		runUpdateCheck();
		Intent update = shadowApp().getNextStartedActivity();
		assertEquals(ActivityUpdate.class.getName(), update.getComponent().getClassName());
		// The default of true makes a missing "data" extra fail, so the extra must be present and
		// false.
		assertFalse(update.getBooleanExtra("data", true));
		// A non-forced update still starts AppService alongside the screen.
		assertEquals(AppService.class.getName(), startedServiceClass());

		ActivityUpdate screen = Robolectric.buildActivity(ActivityUpdate.class, update).setup().get();
		assertEquals("当前版本：1.0.0", ((TextView) screen.findViewById(R.id.tv_current_version)).getText().toString());
		assertEquals("最新版本：1.1.0", ((TextView) screen.findViewById(R.id.tv_online_version)).getText().toString());
		screen.findViewById(R.id.bt_action_download_now).performClick();
		View install = screen.findViewById(R.id.bt_action_install_now);
		// The install button is enabled only once the download is done, so it is polled as the
		// download's end.
		waitFor("download", install::isEnabled);
		install.performClick();

		// The screen started the installer, so its intent is read from the activity's shadow and
		// not from the application's.
		Intent installer = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		byte[] served;
		// The same package is fetched straight from the stub server so it can be compared byte for
		// byte with the file the installer intent points at.
		try (InputStream in = new URL(StubServer.BASE + "download/fenlera-1.1.0.apk").openStream()) {
			served = in.readAllBytes();
		}
		assertArrayEquals(served, Files.readAllBytes(new File(installer.getData().getPath()).toPath()));
	}

	@Test
	public void appServiceStartsUnlessTheUpdateIsForcedAndAForcedUpdateOnlyLetsTheUserQuit() {
		runUpdateCheck(); // no update
		assertNull(shadowApp().getNextStartedActivity());
		assertEquals(AppService.class.getName(), startedServiceClass());

		TestHooks.setLatestVersion("0.9.0"); // offered, but not newer than the app's 1.0.0
		runUpdateCheck();
		assertNull(shadowApp().getNextStartedActivity());
		assertEquals(AppService.class.getName(), startedServiceClass());

		TestHooks.setLatestVersion("2.0.0");
		// Marks the offered update as forced in the stub server's app values.
		TestHooks.read(s -> s.app.values.put("forceUpdate", "1"));
		runUpdateCheck();
		Intent update = shadowApp().getNextStartedActivity();
		assertNotNull(update);
		// A forced update records no AppService start.
		assertNull(startedServiceClass());

		ActivityUpdate screen = Robolectric.buildActivity(ActivityUpdate.class, update).setup().get();
		// The later button is hidden, so the forced update cannot be put off from the screen.
		assertEquals(View.GONE, screen.findViewById(R.id.bt_action_download_later).getVisibility());
		// Back opens a quit dialog, and its right button confirms quitting.
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Dialog quit = ShadowDialog.getLatestDialog();
		quit.findViewById(R.id.dialog_bt_right).performClick();
		Intent main = shadowOf(screen).getNextStartedActivity();
		assertEquals(ActivityMain.class.getName(), main.getComponent().getClassName());
		// Quitting goes through ActivityMain with isCloseApp set, and the default of false makes a
		// missing extra fail.
		assertTrue(main.getBooleanExtra("isCloseApp", false));
		// The click does not finish the screen itself.
		assertFalse(screen.isFinishing());
	}
}
