/*
 * Drives the account screens end to end against the stub server. It covers password login, Weibo,
 * QQ and Alipay login, registration through captcha and SMS code, password recovery by phone and
 * by mail, and re-login after a session expires. Each test builds real activities from the intents
 * earlier screens started, fills fields through each row's edit_center child and clicks. It then
 * waits for the asynchronous replies before checking Dao, stored preferences and stub state
 * through TestHooks. Screens chained by startActivityForResult are linked by feeding results back
 * through their shadows.
 */
package com.fenlera.activity.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alipay.android.app.IAlixPay;
import com.alipay.android.app.IRemoteServiceCallback;
import com.fenlera.Fenlera;
import com.fenlera.R;
import com.fenlera.ShopTestBase;
import com.fenlera.activity.ActivityFavorite;
import com.fenlera.activity.ActivityUserCenter;
import com.fenlera.dao.Dao;
import com.fenlera.global.PreferencesTool;
import com.lib.api.bean.User;
import com.lib.api.http.HttpHandler;
import com.lib.api.http.OnHttpCallbackListener;
import com.lib.social.qq.ActivityAuthQQ;
import com.lib.social.weibo.ActivityAuth;
import com.lib.social.weibo.WeiboAccessToken;
import com.tencent.tauth.Tencent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.TestHooks;

/** Account jobs: log in, third-party log in, register, find password, re-login. */
public class AccountJobsTest extends ShopTestBase {

	/**
	 * Account phone used by most tests; the re-login tests treat its user id as 10001.
	 */
	private static final String PHONE = "13800000000";

	/**
	 * Tencent's test account is set through a static call, so it is cleared after each test to
	 * keep a QQ user from carrying into the next one.
	 */
	@After
	public void noQqAccount() {
		// All nulls and 0 leave the QQ SDK with no account set.
		Tencent.setTestAccount(null, null, null, null, 0);
	}

	@Test
	public void passwordLoginStoresSessionAndAnswers16() {
		ActivityLogin login = start(ActivityLogin.class, new Intent());
		// a tap on the account field, then a name and "@", offers the mail hosts
		AutoCompleteTextView account = (AutoCompleteTextView) field(login, R.id.layout_account);
		account.performClick();
		account.setText("test@");
		// Suggestions show only after a delay, so the main looper is advanced by exactly that
		// delay before the popup is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ActivityLogin.DELAY_SHOW_SUGGESION));
		assertTrue(account.isPopupShowing());
		// After "test@", five mail hosts are offered; item 1 completes the name with 163.com.
		assertEquals(5, account.getAdapter().getCount());
		assertEquals("test@163.com", account.getAdapter().getItem(1));
		account.setText(PHONE);
		field(login, R.id.layout_password).setText("abc123");
		login.findViewById(R.id.login).performClick();
		waitFor("login reply", login::isFinishing);

		// 16 is the result code the login screen returns on a successful login.
		assertEquals(16, shadowOf(login).getResultCode());
		User user = Dao.getUser();
		assertTrue(user.isLogin());
		assertEquals(0, user.getType());
		assertEquals(PHONE, user.getAccount());
		// The session must exist on the stub side too, and the stored user JSON must contain the
		// session id.
		assertTrue(TestHooks.hasSession(user.getId()));
		assertTrue(PreferencesTool.getString(login, "sp_user_json").contains(user.getSessionId()));
		// Type 0 marks a password login. The later tests show 1 for Weibo, 2 for QQ and 4 for
		// Alipay.
		assertEquals(0, PreferencesTool.getInt(login, "sp_user_type"));
		assertEquals(user.getToken(), PreferencesTool.getString(login, "sp_user_token"));
		assertNotEquals("", user.getToken());
	}

	@Test
	public void loginChecksInputAndShowsServerMessage() {
		ActivityLogin login = start(ActivityLogin.class, new Intent());
		TextView account = field(login, R.id.layout_account);
		TextView password = field(login, R.id.layout_password);
		assertFalse(login.findViewById(R.id.login).isEnabled());
		// Each case is account, password and the expected error toast. The five-character "abc12"
		// is rejected, while the six-character "abc123" logs in elsewhere.
		Object[][] cases = { { "", "abc123", R.string.error_login_account_is_empty },
				{ "abc", "abc123", R.string.error_login_account_is_invalide },
				{ PHONE, "", R.string.error_login_password_is_empty },
				{ PHONE, "abc12", R.string.error_login_password_is_invalide } };
		for (Object[] c : cases) {
			account.setText((String) c[0]);
			password.setText((String) c[1]);
			login.findViewById(R.id.login).performClick();
			assertEquals(login.getString((Integer) c[2]), ShadowToast.getTextOfLatestToast());
		}

		account.setText(PHONE);
		password.setText("abc1234");
		assertTrue(login.findViewById(R.id.login).isEnabled());
		// abc1234 passes the local checks but is the wrong password in the stub. So the server's
		// own message is toasted, the password field is cleared and the screen stays open.
		login.findViewById(R.id.login).performClick();
		waitFor("server message", () -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", password.getText().toString());
		assertFalse(Dao.getUser().isLogin());
		assertFalse(login.isFinishing());
	}

	@Test
	public void weiboLoginThroughItsPageAndThroughAKeptToken() throws Exception {
		ActivityLogin login = start(ActivityLogin.class, new Intent());
		// With no Weibo account signed in, the sign-in page answers access_denied: a cancel, the login screen stays.
		login.findViewById(R.id.login_weibo).performClick();
		// 2 is the sign-in page's cancel or failure code and 1 its success, as the page's direct
		// result checks below show.
		assertEquals(2, signInOnWeiboPage(login));
		assertEquals(login.getString(R.string.tip_autho_canceled), ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());

		// A token that Weibo didn't issue gets no profile.
		login.findViewById(R.id.login_weibo).performClick();
		IntentForResult auth = shadowOf(login).getNextStartedActivityForResult();
		ActivityAuth page = start(ActivityAuth.class, auth.intent);
		WebView web = (WebView) page.findViewById(R.id.web_view);
		// The page first loads the OAuth2 authorize path under the configured Weibo service
		// address.
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(login.getString(R.string.weiboService) + ActivityAuth.URL_OAUTH2_ACCESS_AUTHORIZE));
		String redirect = login.getResources().getStringArray(R.array.third_app_redirect)[0];
		// The redirect address with the token in its fragment is fed to onPageStarted, which is
		// how the page learns sign-in finished; the page then closes on its own.
		shadowOf(web).getWebViewClient().onPageStarted(web, redirect + "#access_token=WT1&expires_in=3600&uid=5001", null);
		waitFor("sign-in page closes", page::isFinishing);
		assertEquals(2, shadowOf(page).getResultCode());
		assertEquals(login.getString(R.string.tip_autho_failed_to_try), ShadowToast.getTextOfLatestToast());
		assertFalse(Dao.getUser().isLogin());

		// Signed in on the page, the profile's name and sex go to thirdlogin.
		TestHooks.setWeiboAccount("5001", "小微", "微博用户", "m");
		login.findViewById(R.id.login_weibo).performClick();
		assertEquals(1, signInOnWeiboPage(login));
		waitFor("thirdlogin reply", login::isFinishing);
		assertEquals(16, shadowOf(login).getResultCode());
		assertEquals(1, Dao.getUser().getType());
		assertEquals(1, PreferencesTool.getInt(login, "sp_user_type"));
		// Third-party ids are kept on the stub user as provider:id, here weibo:5001.
		assertTrue(thirdIdsOf(Dao.getUser().getId()).contains("weibo:5001"));
		assertEquals("微博用户", Dao.getUser().getName());
		ActivityUserCenter center = start(ActivityUserCenter.class, new Intent());
		assertEquals(R.drawable.icon_man, shadowOf(center.findViewById(R.id.user_sex_icon).getBackground()).getCreatedFromResId());

		// With the token kept, the page answers at once.
		login = start(ActivityLogin.class, new Intent());
		login.findViewById(R.id.login_weibo).performClick();
		// Only create() is run, since with a kept token the page finishes during creation with
		// code 1.
		page = Robolectric.buildActivity(ActivityAuth.class, shadowOf(login).getNextStartedActivityForResult().intent).create().get();
		assertTrue(page.isFinishing());
		assertEquals(1, shadowOf(page).getResultCode());
	}

	@Test
	public void qqLoginThroughTheSdk() {
		// The QQ page reads this test account from the SDK; the resulting user is checked for type
		// 2, sex 0 and the id qq:QQ5001.
		Tencent.setTestAccount("QQ5001", "qtoken", "QQ用户", "小Q", 2);
		loginWithQq();

		User user = Dao.getUser();
		assertEquals(2, user.getType());
		assertEquals(0, user.getSex());
		assertTrue(thirdIdsOf(user.getId()).contains("qq:QQ5001"));
	}

	@Test
	@Config(shadows = ShadowContextImplTarget19.class)
	public void alipayFastLoginFromTheReloginScreen() {
		Application app = RuntimeEnvironment.getApplication();
		// A package with the Alipay name and version code 20 is installed in the shadow package
		// manager, so the app finds it.
		PackageInfo alipay = new PackageInfo();
		alipay.packageName = "com.alipay.android.app";
		alipay.versionCode = 20;
		alipay.applicationInfo = new ApplicationInfo();
		alipay.applicationInfo.packageName = alipay.packageName;
		shadowOf(app.getPackageManager()).installPackage(alipay);
		final List<String> asked = new ArrayList<String>();
		// A local binder for the Alipay service records each request and answers with resultStatus
		// 9000, an auth code and an Alipay user id.
		IAlixPay.Stub service = new IAlixPay.Stub() {
			public String Pay(String info) {
				asked.add(info);
				return "resultStatus={9000};memo={};result={auth_code=AC1&alipay_user_id=2088001}";
			}

			public void registerCallback(IRemoteServiceCallback callback) {
			}

			public void unregisterCallback(IRemoteServiceCallback callback) {
			}
		};
		// Binding with the IAlixPay action returns this binder under the package's service
		// component.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.alipay.android.app.IAlixPay"),
				new ComponentName(alipay.packageName, "com.alipay.android.app.MspService"), service);

		// Started with flag third_login and type 4, the screen begins the Alipay login by itself,
		// with no click.
		ActivityLogin login = start(ActivityLogin.class,
				new Intent().putExtra("flag", "third_login").putExtra("type", 4));
		waitFor("Alipay login", login::isFinishing);

		// The first request sent to the binder must carry WAP_FAST_LOGIN.
		assertTrue(asked.get(0).contains("WAP_FAST_LOGIN"));
		assertEquals(16, shadowOf(login).getResultCode());
		assertEquals(4, Dao.getUser().getType());
		assertTrue(thirdIdsOf(Dao.getUser().getId()).contains("zhifubao:2088001"));
	}

	@Test
	public void registerWithCaptchaAndSmsCodeLogsIn() {
		String phone = "13700000000";
		ActivityRegister register = start(ActivityRegister.class, new Intent());
		typeCaptcha(register);
		field(register, R.id.layout_account).setText(phone);
		register.findViewById(R.id.register).performClick();
		// Registration starts the verify screen with type 1; password recovery below uses type 2.
		IntentForResult verify = awaitStartForResult(register);
		assertEquals(1, verify.intent.getIntExtra("type", 0));

		ActivityVerifyAccount sms = start(ActivityVerifyAccount.class, verify.intent);
		// The wait needs both the code stored by the stub for this phone and the sent toast; only
		// then is the code typed.
		waitFor("SMS sent", () -> TestHooks.smsCodeFor(phone) != null
				&& ShadowToast.showedToast(sms.getString(R.string.tip_send_sms_code_succeed)));
		field(sms, R.id.layout_smscode).setText(TestHooks.smsCodeFor(phone));
		sms.findViewById(R.id.next_step).performClick();
		IntentForResult complete = awaitStartForResult(sms);

		ActivityRegisterComplete last = start(ActivityRegisterComplete.class, complete.intent);
		field(last, R.id.layout_password).setText("abc1234");
		// Choosing male is stored in the stub as sex 1, checked below.
		last.findViewById(R.id.sex_male).performClick();
		last.findViewById(R.id.complete_reigster).performClick();
		waitFor("regist reply", last::isFinishing);

		// 32 is the code the last step of register and of recovery ends with. Handing it back up
		// the chain makes the SMS screen and then the register screen finish too.
		assertEquals(32, shadowOf(last).getResultCode());
		User user = Dao.getUser();
		assertTrue(user.isLogin());
		assertEquals(phone, user.getAccount());
		assertEquals(0, user.getType());
		assertEquals(phone, PreferencesTool.getString(last, "sp_user_account"));
		assertEquals(PreferencesTool.getString(last, "sp_user_token"), user.getToken());
		assertEquals(1, (int) TestHooks.read(s -> s.userByLogin(phone).sex));
		shadowOf(sms).receiveResult(complete.intent, 32, null);
		assertTrue(sms.isFinishing());
		shadowOf(register).receiveResult(verify.intent, 32, null);
		assertTrue(register.isFinishing());
	}

	@Test
	public void registerChecksCaptchaAndPassword() {
		ActivityRegister register = start(ActivityRegister.class, new Intent());
		ImageView image = (ImageView) register.findViewById(R.id.query_verify_code);
		// The captcha is fetched asynchronously; the image having a drawable means it has arrived.
		waitFor("captcha", () -> image.getDrawable() != null);
		field(register, R.id.layout_account).setText("13700000000");
		field(register, R.id.layout_verify_code).setText("wrong");
		register.findViewById(R.id.register).performClick();
		waitFor("server message", () -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		// After the wrong code, the screen fetches a fresh captcha, which the stub records.
		waitFor("a new captcha", () -> TestHooks.lastCaptcha() != null);

		// The last step is started directly, with the phone in data and a code in extra, so the
		// password rules can be checked without the SMS step.
		ActivityRegisterComplete last = start(ActivityRegisterComplete.class,
				new Intent().putExtra("data", "13700000000").putExtra("extra", "123456"));
		// Empty, five characters, and seven letters with no digit each give their own error toast.
		Object[][] cases = { { "", R.string.tip_input_password_frist },
				{ "ab123", R.string.error_login_password_is_invalide },
				{ "abcdefg", R.string.error_login_password_is_not_valide } };
		for (Object[] c : cases) {
			field(last, R.id.layout_password).setText((String) c[0]);
			last.findViewById(R.id.complete_reigster).performClick();
			assertEquals(last.getString((Integer) c[1]), ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void findPasswordByPhoneThenLogInWithTheNewOne() {
		// With a phone number in data, recovery goes through the SMS verify screen.
		ActivityFindPassword find = start(ActivityFindPassword.class, new Intent().putExtra("data", PHONE));
		typeCaptcha(find);
		find.findViewById(R.id.next_step).performClick();
		IntentForResult verify = awaitStartForResult(find);
		assertEquals(2, verify.intent.getIntExtra("type", 0));

		ActivityVerifyAccount sms = start(ActivityVerifyAccount.class, verify.intent);
		waitFor("SMS sent", () -> TestHooks.smsCodeFor(PHONE) != null
				&& ShadowToast.showedToast(sms.getString(R.string.tip_send_sms_code_succeed)));
		field(sms, R.id.layout_smscode).setText(TestHooks.smsCodeFor(PHONE));
		sms.findViewById(R.id.next_step).performClick();
		IntentForResult reset = awaitStartForResult(sms);

		ActivityResetLoginPassword last = start(ActivityResetLoginPassword.class, reset.intent);
		field(last, R.id.layout_password).setText("xyz7890");
		last.findViewById(R.id.next_step).performClick();
		waitFor("reset reply", last::isFinishing);
		assertEquals(last.getString(R.string.tip_reset_login_password_succeed), ShadowToast.getTextOfLatestToast());
		assertEquals(32, shadowOf(last).getResultCode());

		// Logging in with the new password shows that the stub stored it.
		assertTrue(login(PHONE, "xyz7890").isLogin());
	}

	@Test
	public void findPasswordByEmailSendsTheMail() {
		// With a mail address in data, the recovery screen finishes and opens the mail screen
		// instead of SMS verification.
		ActivityFindPassword find = start(ActivityFindPassword.class,
				new Intent().putExtra("data", "test@example.com"));
		typeCaptcha(find);
		find.findViewById(R.id.next_step).performClick();
		waitFor("next screen", () -> shadowOf(find).peekNextStartedActivity() != null);
		Intent next = shadowOf(find).getNextStartedActivity();
		assertEquals(ActivityFindPasswordEmail.class.getName(), next.getComponent().getClassName());
		assertTrue(find.isFinishing());

		ActivityFindPasswordEmail mail = start(ActivityFindPasswordEmail.class, next);
		// The private field is read by reflection. The button is tapped only after both the stub
		// has the mail and this flag is set.
		waitFor("mail sent", () -> TestHooks.mails().contains("test@example.com")
				&& ReflectionHelpers.<Boolean>getField(mail, "mSendSucceed"));
		mail.findViewById(R.id.next_step).performClick();
		// The next step opens the web page of the address's mail host and closes the screen.
		assertEquals("http://mail.example.com/", shadowOf(mail).getNextStartedActivity().getDataString());
		assertTrue(mail.isFinishing());
	}

	@Test
	public void reloginAfterTheSessionExpiredReplaysTheRequest() {
		// An account user: the login dialog.
		String oldSession = login(PHONE, "abc123").getSessionId();
		TestHooks.read(s -> s.collectionOf("10001").put("S1", s.now()));
		// With its sessions expired, the favourites query fails, and the login dialog appears
		// filled in with the account.
		TestHooks.expireSessions("10001");
		ActivityFavorite favorite = start(ActivityFavorite.class, new Intent());
		waitFor("login dialog", () -> ShadowDialog.getLatestDialog() != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(PHONE, ((TextView) dialog.findViewById(R.id.account)).getText().toString());
		((TextView) dialog.findViewById(R.id.password)).setText("abc123");
		dialog.findViewById(R.id.login).performClick();
		waitFor("list", () -> favorite.findViewById(R.id.list_layout).getVisibility() == android.view.View.VISIBLE);
		assertTrue(Dao.getUser().isLogin());
		// Re-login issues a new session, and the list loads from the replayed query.
		assertNotEquals(oldSession, Dao.getUser().getSessionId());
		assertEquals(0, Dao.getUser().getType());

		// A Weibo user: thirdlogin again, without asking.
		Dao.getUser().clear();
		WeiboAccessToken token = new WeiboAccessToken("WT1", "3600");
		token.setUId("5001");
		WeiboAccessToken.saveAccessToken(favorite, token);
		ActivityLogin login = start(ActivityLogin.class, new Intent());
		login.findViewById(R.id.login_weibo).performClick();
		IntentForResult auth = shadowOf(login).getNextStartedActivityForResult();
		// Creating the auth page is enough for it to answer from the kept token. Its result 1 is
		// handed to the login screen by hand.
		Robolectric.buildActivity(ActivityAuth.class, auth.intent).create();
		shadowOf(login).receiveResult(auth.intent, 1, null);
		waitFor("weibo login", login::isFinishing);
		String weiboUser = Dao.getUser().getId();
		TestHooks.expireSessions(weiboUser);
		ActivityFavorite again = start(ActivityFavorite.class, new Intent());
		// For a Weibo user no dialog appears: thirdlogin runs again, and the replayed query shows
		// the empty list because this user has no collection.
		waitFor("list", () -> again.findViewById(R.id.content_empty).getVisibility() == android.view.View.VISIBLE);
		assertTrue(TestHooks.hasSession(weiboUser));
		assertEquals(1, Dao.getUser().getType());
	}

	@Test
	public void reloginCancelledOrRefusedTellsTheCallerAndClearsTheSession() {
		Activity screen = start(ActivityUserCenter.class, new Intent());
		List<Integer> told = new ArrayList<Integer>();
		// The caller records each msg.what it is handed, to see which code the re-login path
		// reports.
		HttpHandler caller = new HttpHandler(screen, new OnHttpCallbackListener() {
			public void doInBackground(Message msg) {
			}

			public void onPostExecute(Message msg) {
				told.add(msg.what);
			}
		});

		// Cancel: the caller gets -2.
		login(PHONE, "abc123");
		TestHooks.expireSessions("10001");
		// The favourites query is sent straight through the API with the expired session, so the
		// outcome reaches this caller rather than a screen.
		Fenlera.getAPI().queryCollection(caller, 45000, "10001", Dao.getUser().getSessionId(), "", "", "2", 1, 100, 720, 1080);
		waitFor("login dialog", () -> ShadowDialog.getLatestDialog() != null);
		// The dialog's right title button cancels the re-login.
		ShadowDialog.getLatestDialog().findViewById(R.id.bt_title_right).performClick();
		waitFor("caller told", () -> told.contains(-2));
		assertFalse(Dao.getUser().isLogin());
		// Cancelling also logs out and clears the stored user JSON.
		assertEquals("", PreferencesTool.getString(screen, "sp_user_json"));

		// A refused login: the caller gets -1 and the login screen opens.
		login(PHONE, "abc123");
		TestHooks.expireSessions("10001");
		// Resetting the shadow's dialog record makes the wait see the new dialog rather than the
		// one from the previous step.
		ShadowDialog.reset();
		Fenlera.getAPI().queryCollection(caller, 45000, "10001", Dao.getUser().getSessionId(), "", "", "2", 1, 100, 720, 1080);
		waitFor("login dialog", () -> ShadowDialog.getLatestDialog() != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.password)).setText("wrong12");
		dialog.findViewById(R.id.login).performClick();
		waitFor("caller told", () -> told.contains(-1));
		assertFalse(Dao.getUser().isLogin());
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(ActivityLogin.class.getName(), next.getComponent().getClassName());
		// After a refusal the plain login screen opens, without the flag extra used to start a
		// third-party login.
		assertFalse(next.hasExtra("flag"));

		// The app's own counter query has no screen to show the dialog on: the login screen opens from the
		// Application, in a task of its own.
		// (Fenlera keeps the first test's APIRemote: its re-login listener is this test's Application, as in one process.)
		ReflectionHelpers.setField(Fenlera.getAPI(), "mListener", RuntimeEnvironment.getApplication());
		login(PHONE, "abc123");
		TestHooks.expireSessions("10001");
		ShadowDialog.reset();
		// The buy-info query is started by the app itself, not from any screen.
		Fenlera.queryUserBuyInfo();
		waitFor("login screen", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		assertNull(ShadowDialog.getLatestDialog());
		next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ActivityLogin.class.getName(), next.getComponent().getClassName());
		// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a context that is not an
		// activity, such as the Application.
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		// A QQ user's own counter query logs in again by itself: the replayed query is read as buy info.
		Tencent.setTestAccount("QQ5001", "qtoken", "QQ用户", "小Q", 2);
		loginWithQq();
		// The QQ login's remaining requests and main-looper tasks are settled first, so the
		// buy-info reply awaited next comes from the replayed query.
		finishRequestsInFlight();
		shadowOf(Looper.getMainLooper()).idle();
		String qqUser = Dao.getUser().getId();
		TestHooks.placeOrder(qqUser, "P101-R-M", 1);
		TestHooks.expireSessions(qqUser);
		Fenlera.queryUserBuyInfo();
		// The QQ user's one placed order shows as one unpaid order only if the replayed query's
		// reply was read as buy info.
		waitFor("buy info", () -> Dao.getUserBuyInfo().getWaitPayCount() == 1);
		finishRequestsInFlight();
		assertTrue(Dao.getUser().isLogin());
	}

	// ---- helpers

	/** Logs in from the login screen through QQ's SDK, as the account given to Tencent.setTestAccount. */
	private static void loginWithQq() {
		ActivityLogin login = start(ActivityLogin.class, new Intent());
		// The QQ page finishes on its own with code 1. That code is then handed back to the login
		// screen, which runs thirdlogin.
		login.findViewById(R.id.login_qq).performClick();
		IntentForResult auth = shadowOf(login).getNextStartedActivityForResult();
		ActivityAuthQQ page = start(ActivityAuthQQ.class, auth.intent);
		waitFor("QQ sign-in", page::isFinishing);
		assertEquals(1, shadowOf(page).getResultCode());
		shadowOf(login).receiveResult(auth.intent, 1, null);
		waitFor("thirdlogin reply", login::isFinishing);
	}

	private static <T extends Activity> T start(Class<T> screen, Intent intent) {
		// setup() takes the activity through create, start and resume with the given intent, and
		// the built instance is returned.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** The edit_center field of a row (layout_account, layout_password, ...). */
	private static TextView field(Activity activity, int row) {
		return (TextView) activity.findViewById(row).findViewById(R.id.edit_center);
	}

	/** Waits for the captcha image and types the code it shows. */
	private static void typeCaptcha(Activity activity) {
		ImageView image = (ImageView) activity.findViewById(R.id.query_verify_code);
		waitFor("captcha", () -> image.getDrawable() != null);
		// lastCaptcha is the code the stub issued most recently, so it is read only after the
		// image load that fetched it.
		field(activity, R.id.layout_verify_code).setText(TestHooks.lastCaptcha());
	}

	private static IntentForResult awaitStartForResult(Activity activity) {
		// peek is used first so the wait does not use up the intent. Each step of these flows must
		// use request code 52 and pass the account in data.
		waitFor("next screen", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(52, next.requestCode);
		assertNotNull(next.intent.getStringExtra("data"));
		return next;
	}

	private static List<String> thirdIdsOf(String userId) {
		// The id list is copied inside the read, so the caller holds a separate list. An unknown
		// user id fails with a NullPointerException.
		return TestHooks.read(s -> new ArrayList<String>(s.users.get(userId).third));
	}
}
