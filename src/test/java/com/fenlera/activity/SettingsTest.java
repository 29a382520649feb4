/*
 * Drives the settings screen under Robolectric against the stub server. It checks which screen or
 * intent each row starts, and that logging out finishes the screen and hides its button. It also
 * checks how the update check, run by hand, reacts to the latest version the stub reports. Each
 * test builds its own ActivitySetting and reads the started intents off that screen's shadow
 * queue, in click order.
 */
package com.fenlera.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.fenlera.R;
import com.fenlera.ShopTestBase;
import com.fenlera.activity.account.ActivityLogin;
import com.fenlera.activity.server.ActivityAbout;
import com.fenlera.activity.server.ActivityHelp;
import com.fenlera.activity.server.ActivitySettingPush;
import com.fenlera.activity.server.ActivityUpdate;
import com.fenlera.dao.Dao;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;
import stubserver.TestHooks;

/** The settings screen: its rows, the update check by hand, log out. */
public class SettingsTest extends ShopTestBase {

	/**
	 * Pops the next started intent, so each call uses up one start. It fails with an exception if
	 * nothing was started or the intent has no component.
	 */
	private static String nextStarted(ActivitySetting s) {
		return shadowOf(s).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void rowsOpenTheirPagesRateOpensTheMarketAndPushNeedsLogin() {
		// The login comes before the screen is built: only then do the push row open its page and
		// the logout button show.
		login("13800000000", "abc123");
		ActivitySetting setting = Robolectric.buildActivity(ActivitySetting.class).setup().get();
		setting.findViewById(R.id.setting_push).performClick();
		assertEquals(ActivitySettingPush.class.getName(), nextStarted(setting));
		setting.findViewById(R.id.setting_help).performClick();
		assertEquals(ActivityHelp.class.getName(), nextStarted(setting));
		setting.findViewById(R.id.setting_about).performClick();
		assertEquals(ActivityAbout.class.getName(), nextStarted(setting));
		setting.findViewById(R.id.setting_score).performClick();
		// The rating row starts an ACTION_VIEW on a market URI that has no component, so it is
		// read from the queue directly rather than through nextStarted.
		Intent market = shadowOf(setting).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.fenlera", market.getDataString());

		setting.findViewById(R.id.logout_btn).performClick();
		assertEquals("已退出登录", ShadowToast.getTextOfLatestToast());
		assertTrue(!Dao.getUser().isLogin() && setting.isFinishing());
		// A fresh screen is built because the old one is finishing; only a new one shows the
		// logged-out state from creation, with the button gone and push asking for login.
		setting = Robolectric.buildActivity(ActivitySetting.class).setup().get();
		assertEquals(View.GONE, setting.findViewById(R.id.logout_btn).getVisibility());
		setting.findViewById(R.id.setting_push).performClick();
		assertEquals(ActivityLogin.class.getName(), nextStarted(setting));
	}

	@Test
	public void checkUpdateByHandOpensTheUpdateScreenOrSaysTheAppIsUpToDate() {
		ActivitySetting setting = Robolectric.buildActivity(ActivitySetting.class).setup().get();
		setting.findViewById(R.id.setting_update).performClick();
		// The check replies asynchronously, so the toast is polled. With the stub's default
		// version, nothing is started.
		waitFor("up to date", () -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(null, shadowOf(setting).getNextStartedActivity());

		// Raising the stub's latest version makes the same click start the update screen. The
		// server reply is passed on as the json extra, which carries the download link.
		TestHooks.setLatestVersion("1.1.0");
		setting.findViewById(R.id.setting_update).performClick();
		// peek does not use up the intent, so it is still there for the read that follows.
		waitFor("update screen", () -> shadowOf(setting).peekNextStartedActivity() != null);
		Intent update = shadowOf(setting).getNextStartedActivity();
		assertEquals(ActivityUpdate.class.getName(), update.getComponent().getClassName());
		assertTrue(update.getStringExtra("json").contains(StubServer.BASE + "download/fenlera-1.1.0.apk"));
	}
}
