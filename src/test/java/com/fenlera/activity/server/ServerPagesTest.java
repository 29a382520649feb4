/*
 * Checks the pages opened from settings and the user centre. Push choices are stored in
 * preferences by ActivitySettingPush and take effect when AppService next polls for pushes. The
 * help page loads the server's help URL and hands in-page links to ActivityWebView. The about page
 * shows the version, the raw about text and contact rows. Feedback is checked locally before the
 * server stores it with the user id.
 */
package com.fenlera.activity.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.fenlera.R;
import com.fenlera.ShopTestBase;
import com.fenlera.activity.common.ActivityWebView;
import com.fenlera.global.PreferencesTool;
import com.fenlera.service.AppService;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;
import stubserver.TestHooks;

/** The pages the settings screen and the user centre open: push settings, help, about, feedback. */
public class ServerPagesTest extends ShopTestBase {

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Each option row marks its choice with the isSelected state of its icon_right child.
	 */
	private static boolean selected(Activity a, int row) {
		return a.findViewById(row).findViewById(R.id.icon_right).isSelected();
	}

	private static void type(Activity a, int id, String s) {
		((TextView) a.findViewById(id)).setText(s);
	}

	@Test
	public void pushSettingsAreKeptAndSentWithTheNextPoll() {
		ActivityController<ActivitySettingPush> controller = Robolectric.buildActivity(ActivitySettingPush.class).setup();
		ActivitySettingPush page = controller.get();
		// By default the push_off and push_all rows are selected.
		assertTrue(selected(page, R.id.push_off) && selected(page, R.id.push_all)); // defaults: on, all
		page.findViewById(R.id.push_on).performClick(); // "关闭推送"
		// Switching pushes off clears the group choice and disables the group rows.
		assertFalse(selected(page, R.id.push_all) || page.findViewById(R.id.push_fmale).isEnabled());
		page.findViewById(R.id.push_off).performClick(); // "开启推送"
		page.findViewById(R.id.push_fmale).performClick();
		assertTrue(selected(page, R.id.push_fmale) && !selected(page, R.id.push_all));
		controller.pause().stop().destroy();
		// The women-only choice is stored as 0 under sp_setting_push_type once the page is torn
		// down. The 2 passed in is only the fallback when nothing is stored.
		assertEquals(0, PreferencesTool.getInt(app(), "sp_setting_push_type", 2));

		ServiceController<AppService> service = Robolectric.buildService(AppService.class).create();
		// Moving the main looper on four seconds lets the service's delayed poll run. The shown
		// notifications are then polled until two pushes arrive, 101 and 103, while 102 stays
		// hidden.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		ShadowNotificationManager shown = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
		waitFor("pushes for women", () -> shown.size() == 2);
		service.destroy();
		assertNotNull(shown.getNotification(101)); // women
		assertNull(shown.getNotification(102)); // men
		assertNotNull(shown.getNotification(103)); // everyone

		// switched off, the service asks for no pushes: a new one stays unshown
		controller = Robolectric.buildActivity(ActivitySettingPush.class).setup();
		controller.get().findViewById(R.id.push_on).performClick();
		controller.pause().stop().destroy();
		// A new push with id 201 is added after pushes were switched off.
		TestHooks.addPush("201", "topic", "S4", "", "专题推荐", 2, 0);
		service = Robolectric.buildService(AppService.class).create();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		// Waiting for the poll's request to finish keeps the null check below from passing only
		// because the reply had not come yet.
		finishRequestsInFlight();
		service.destroy();
		assertNull(shown.getNotification(201));
	}

	@Test
	public void helpShowsTheServersHelpPageAndOpensItsLinksInTheWebScreen() throws Exception {
		ActivityHelp help = Robolectric.buildActivity(ActivityHelp.class).setup().get();
		WebView web = (WebView) help.findViewById(R.id.my_web_view);
		String url = shadowOf(web).getLastLoadedUrl();
		// The help URL carries p=102 and the version 1.0.0 as query parameters.
		assertEquals(StubServer.BASE + "api/aolaihelp?p=102&ver=1.0.0", url);
		try (InputStream in = new URL(url).openStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("帮助中心"));
		}

		String link = StubServer.BASE + "page/info?goodsid=P101";
		// The client returns true for a link, so the app handles it by starting ActivityWebView
		// with type 1 and the link in "data".
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
		Intent opened = shadowOf(help).getNextStartedActivity();
		assertEquals(ActivityWebView.class.getName(), opened.getComponent().getClassName());
		assertEquals(1, opened.getIntExtra("type", 0));
		assertEquals(link, opened.getStringExtra("data"));
	}

	@Test
	public void aboutShowsTheVersionTheTextAndTheContactRows() throws Exception {
		ActivityAbout about = Robolectric.buildActivity(ActivityAbout.class).setup().get();
		assertEquals("分了啦 V1.0.0", text(about, R.id.about_version));
		String raw;
		// The about text must equal the raw about resource in full, read here as UTF-8.
		try (InputStream in = app().getResources().openRawResource(R.raw.about)) {
			raw = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		assertEquals(raw, text(about, R.id.about_context));
		TextView site = (TextView) about.findViewById(R.id.item_1).findViewById(R.id.txt_center);
		assertEquals("官方网站", text(about.findViewById(R.id.item_1), R.id.txt_left));
		assertEquals("http://127.0.0.1:18080/", site.getText().toString());
		assertEquals("@分了啦", ((TextView) about.findViewById(R.id.item_2).findViewById(R.id.txt_center)).getText().toString());
	}

	@Test
	public void feedbackIsCheckedThenKeptByTheServer() {
		// The id returned by login is kept to match the userid stored with the feedback.
		String userId = login("13800000000", "abc123").getId();
		ActivityFeedBack page = Robolectric.buildActivity(ActivityFeedBack.class).setup().get();
		// Local checks run in order: a text under ten characters, then a missing contact, then a
		// contact that is not a phone number, which also clears the contact field.
		type(page, R.id.feed_back_suggestion, "太短了");
		page.findViewById(R.id.commit_btn).performClick();
		assertEquals("意见至少10个字", ShadowToast.getTextOfLatestToast());
		type(page, R.id.feed_back_suggestion, "希望增加更多男装品牌的特卖活动");
		page.findViewById(R.id.commit_btn).performClick();
		assertEquals("请填写联系方式", ShadowToast.getTextOfLatestToast());
		type(page, R.id.feed_back_contact, "12345");
		page.findViewById(R.id.commit_btn).performClick();
		assertEquals("请填写正确的手机号", ShadowToast.getTextOfLatestToast());
		assertEquals("", text(page, R.id.feed_back_contact));

		type(page, R.id.feed_back_contact, "13800000000");
		page.findViewById(R.id.commit_btn).performClick();
		// The server's reply clears the suggestion. The first entry in TestHooks.feedbacks() holds
		// the message, the phone and the user id.
		waitFor("feedback reply", () -> "提交成功，谢谢您的意见".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", text(page, R.id.feed_back_suggestion));
		Map<String, String> kept = TestHooks.feedbacks().get(0);
		assertEquals("希望增加更多男装品牌的特卖活动", kept.get("msg"));
		assertEquals("13800000000", kept.get("phone"));
		assertEquals(userId, kept.get("userid"));
	}
}
