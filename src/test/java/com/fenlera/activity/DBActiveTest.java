/*
 * Opens ActivityDBActive from an invitation link and checks three things: the texts it takes from
 * the link, the channel it puts on later requests, and that both its login and register buttons
 * lead to the home screen once the child screen returns. The channel is observed indirectly:
 * channelOfNextRequest has AppService fetch a download address and reads the channel that the stub
 * server placed in it. The second test also checks that the channel is stored in preferences and
 * is read again by a fresh application start.
 */
package com.fenlera.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlera.Fenlera;
import com.fenlera.R;
import com.fenlera.ShopTestBase;
import com.fenlera.activity.account.ActivityLogin;
import com.fenlera.activity.account.ActivityRegister;
import com.fenlera.activity.account.ActivityVerifyAccount;
import com.fenlera.dao.Dao;
import com.fenlera.service.AppService;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;
import stubserver.TestHooks;

/** The invitation deep link (fenlera://active/<code>/<title>?desc=&loginbtn=&regbtn=&expire=&ch=). */
public class DBActiveTest extends ShopTestBase {

	/**
	 * One day (86400000 ms) after now, in the yyyyMMddHHmm form that the link's expire parameter
	 * carries.
	 */
	private static final String EXPIRE = new SimpleDateFormat("yyyyMMddHHmm").format(new Date(System.currentTimeMillis() + 86400000L));

	/** The API object outlives a test: drop the invitation's channel so later tests send the app's own. */
	@After
	public void dropInvitationChannel() {
		Fenlera.getAPI().setChannel(null, 0);
	}

	private static ActivityDBActive openInvitation() {
		// The builder percent-encodes the title and the texts; ch repeats the code INV7 as the
		// channel, and desc carries bold tags.
		Uri link = new Uri.Builder().scheme("fenlera").authority("active").appendPath("INV7").appendPath("好友邀请")
				.appendQueryParameter("desc", "<b>注册即送50元礼券</b>").appendQueryParameter("loginbtn", "马上登录")
				.appendQueryParameter("regbtn", "立即注册").appendQueryParameter("expire", EXPIRE)
				.appendQueryParameter("ch", "INV7").build();
		return Robolectric.buildActivity(ActivityDBActive.class, new Intent(Intent.ACTION_VIEW, link)).setup().get();
	}

	/** The sister-app address AppService asks for names the channel the request carried. */
	private static String channelOfNextRequest() {
		// Cleared first, so that the wait below only ends on the address this request returns.
		Dao.setAppDownloadUrl("");
		ServiceController<AppService> service = Robolectric.buildService(AppService.class).create();
		// Three seconds of looper time let the service's scheduled work send its request.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		waitFor("download address", () -> !TextUtils.isEmpty(Dao.getAppDownloadUrl()));
		service.destroy();
		// E.g. an address of BASE + "download/store.apk?ch=INV7" leaves "INV7".
		return Dao.getAppDownloadUrl().substring((StubServer.BASE + "download/store.apk?ch=").length());
	}

	/**
	 * Hands the child screen's result to the page; with whatever code the child set, the page must
	 * start the home screen and finish.
	 */
	private static void assertLeadsHome(ActivityDBActive page, Intent started, int resultCode) {
		shadowOf(page).receiveResult(started, resultCode, null);
		Intent home = shadowOf(page).getNextStartedActivity();
		assertEquals(ActivityMain.class.getName(), home.getComponent().getClassName());
		assertTrue(page.isFinishing());
	}

	@Test
	public void invitationShowsItsTextCarriesItsChannelAndLeadsThroughLoginToHome() {
		ActivityDBActive page = openInvitation();
		assertEquals("好友邀请", text(page, R.id.tv_title_center));
		// The bold tags of desc do not appear in the shown text.
		assertEquals("注册即送50元礼券", text(page, R.id.txt_db_active));
		assertEquals("马上登录", text(page, R.id.bt_login));
		assertEquals("立即注册", text(page, R.id.bt_register));
		// The channel comes from the link's ch parameter.
		assertEquals("INV7", channelOfNextRequest());

		page.findViewById(R.id.bt_login).performClick();
		Intent toLogin = shadowOf(page).getNextStartedActivity();
		assertEquals(ActivityLogin.class.getName(), toLogin.getComponent().getClassName());
		ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class, toLogin).setup().get();
		((TextView) login.findViewById(R.id.layout_account).findViewById(R.id.edit_center)).setText("13800000000");
		((TextView) login.findViewById(R.id.layout_password).findViewById(R.id.edit_center)).setText("abc123");
		login.findViewById(R.id.login).performClick();
		// The login screen finishes once its reply has been handled on the looper, so it is polled
		// for.
		waitFor("login", login::isFinishing);
		assertLeadsHome(page, toLogin, shadowOf(login).getResultCode());

		// a link without its text still opens the page
		page = Robolectric.buildActivity(ActivityDBActive.class, new Intent(Intent.ACTION_VIEW, Uri.parse("fenlera://active/INV1/invite"))).setup().get();
		assertEquals("", text(page, R.id.txt_db_active));
	}

	@Test
	public void registeringAlsoLeadsHomeAndTheStoredChannelSurvivesTheNextStart() {
		ActivityDBActive page = openInvitation();
		page.findViewById(R.id.bt_register).performClick();
		Intent toRegister = shadowOf(page).getNextStartedActivity();
		assertEquals(ActivityRegister.class.getName(), toRegister.getComponent().getClassName());
		// The register screen receives the invitation's channel as its data extra.
		assertEquals("INV7", toRegister.getStringExtra("data"));
		ActivityRegister register = Robolectric.buildActivity(ActivityRegister.class, toRegister).setup().get();
		// The captcha image has to be fetched first, so that TestHooks can report the code the
		// server issued for it.
		waitFor("captcha", () -> ((ImageView) register.findViewById(R.id.query_verify_code)).getDrawable() != null);
		((TextView) register.findViewById(R.id.layout_account).findViewById(R.id.edit_center)).setText("13700000000");
		((TextView) register.findViewById(R.id.layout_verify_code).findViewById(R.id.edit_center)).setText(TestHooks.lastCaptcha());
		register.findViewById(R.id.register).performClick();
		// Peeking leaves the intent in place for the get that follows.
		waitFor("next step", () -> shadowOf(register).peekNextStartedActivity() != null);
		Intent toVerify = shadowOf(register).getNextStartedActivity();
		assertEquals(ActivityVerifyAccount.class.getName(), toVerify.getComponent().getClassName());
		shadowOf(register).receiveResult(toVerify, 32, null); // the later steps completed the registration
		// The page is given the register screen's own result code, just as the login path passed
		// the login screen's.
		assertLeadsHome(page, toRegister, shadowOf(register).getResultCode());

		// next start: a new process has no API object yet when Dao reads the stored channel
		Context app = RuntimeEnvironment.getApplication();
		// The channel was stored under sp_db_channel in sp_config.
		assertEquals("INV7", app.getSharedPreferences("sp_config", Context.MODE_PRIVATE).getString("sp_db_channel", ""));
		// With the static API object dropped, onCreate builds a new one as a new process would,
		// and that object must take the stored channel.
		ReflectionHelpers.setStaticField(Fenlera.class, "mAPI", null);
		((Fenlera) app).onCreate();
		assertEquals("INV7", channelOfNextRequest());
	}
}
