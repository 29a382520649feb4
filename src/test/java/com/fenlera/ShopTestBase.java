package com.fenlera;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fenlera.dao.Dao;
import com.lib.api.bean.User;
import com.lib.api.http.HttpHandler;
import com.lib.api.http.OnHttpCallbackListener;
import com.lib.social.weibo.ActivityAuth;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;
import stubserver.TestHooks;

/**
 * Base of the app's tests: the replacement server runs in-process with fresh state for each test, and
 * {@link #waitFor} lets the app's requests (run on its thread pool) come back to the main looper. Conscrypt is off:
 * the server's https listener shares this JVM, and the JDK's TLS can't start with Conscrypt as the first provider.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class ShopTestBase {

	@BeforeClass
	public static void startServer() {
		StubServer.start();
	}

	@Before
	public void resetServer() {
		TestHooks.reset();
	}

	/** Dao keeps the user in a static field, which outlives the application of an earlier test: start logged out. */
	@Before
	public void loggedOut() {
		Dao.getUser().clear();
		Dao.getUserBuyInfo().clear();
	}

	/**
	 * The app's thread pool and the main looper outlive a test: a reply still on its way would be handled in the next
	 * test (its toast, Dao's static user and counters, its follow-up requests against the next test's server state).
	 * Let the requests in flight come back and be handled here (for at most ten seconds).
	 */
	@After
	public void finishRequestsInFlight() {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			if (!requestsInFlight() || System.currentTimeMillis() > end) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Whether the app's request pool (APIRemote's MyThreadPool) still holds a task: queued, or running until its reply is posted. */
	private static boolean requestsInFlight() {
		if (Fenlera.getAPI() == null) {
			return false;
		}
		Object pool = ReflectionHelpers.getField(Fenlera.getAPI(), "mThreadPool");
		synchronized (ReflectionHelpers.<Object>getField(pool, "mLack")) {
			return !ReflectionHelpers.<Map<?, ?>>getField(pool, "mExecuteQueue").isEmpty();
		}
	}

	/**
	 * Logs in through the app's own login request and stores the user as the login screen does, for tests
	 * whose job starts with a logged-in user. Seeded users: 13800000000 and 13900000000, password abc123.
	 */
	public static User login(String account, String password) {
		final String[] reply = new String[1];
		HttpHandler handler = new HttpHandler(RuntimeEnvironment.getApplication(), new OnHttpCallbackListener() {
			public void doInBackground(Message msg) {
			}

			public void onPostExecute(Message msg) {
				reply[0] = msg.getData().getString(HttpHandler.HTTP_DATA);
			}
		});
		Fenlera.getAPI().login(handler, 45000, account, password);
		waitFor("login reply", () -> reply[0] != null);
		User user = User.getFromJSONString(reply[0]);
		user.setType(0);
		user.setAccount(account);
		Dao.setUser(user);
		Dao.storageUser(reply[0]);
		return Dao.getUser();
	}

	/**
	 * Plays the browser's part of the Weibo web sign-in that a screen has just asked for: opens the sign-in page
	 * ActivityAuth, fetches the address its WebView loads from the replacement server and hands the redirect it
	 * answers to the page, then gives the page's result back to the screen. Returns that result code.
	 */
	public static int signInOnWeiboPage(Activity screen) throws IOException {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
		IntentForResult auth = shadowOf(screen).getNextStartedActivityForResult();
		ActivityAuth page = Robolectric.buildActivity(ActivityAuth.class, auth.intent).setup().get();
		WebView web = (WebView) page.findViewById(R.id.web_view);
		HttpURLConnection signIn = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		signIn.setInstanceFollowRedirects(false);
		shadowOf(web).getWebViewClient().onPageStarted(web, signIn.getHeaderField("Location"), null);
		waitFor("Weibo sign-in page closes", page::isFinishing);
		shadowOf(screen).receiveResult(auth.intent, shadowOf(page).getResultCode(), null);
		return shadowOf(page).getResultCode();
	}

	/** Runs what is queued on the main looper now. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds; fails after ten seconds. */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Picks a row of the delivery-time popup that checkout and order details open. */
	public static void chooseDelivery(Activity activity, int row) {
		activity.findViewById(R.id.delivery_information).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(row).performClick();
	}

	/** The text of a TextView on a screen. */
	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The text of a TextView in a row or panel. */
	public static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
