package com.fenlera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.fenlera.activity.ActivityMain;
import com.fenlera.activity.ActivitySplash;
import com.fenlera.activity.ActivityUserGuide;
import com.fenlera.global.PreferencesTool;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.time.Duration;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

/**
 * The start: the application sets itself up; the splash (with the launch picture an earlier run stored) opens the
 * guide on the first run and the home after.
 * SplashView stays 2 s only when its onCreate took under 1 s of System.currentTimeMillis(); instrumented, it reads
 * Robolectric's clock, which stands still there, instead of the wall clock of a slow or busy test machine.
 */
@Config(instrumentedPackages = "com.fenlera.view.SplashView")
public class StartJobsTest extends ShopTestBase {

	/** The running flag is a static of the process; each test starts as a fresh launch. */
	@Before
	public void notRunning() {
		Fenlera.setRunning(false);
	}

	@Test
	public void splashOpensTheGuideOnTheFirstRunAndTheHomeAfterwards() {
		// the application has set itself up: the API objects, the region database, the image loader
		assertNotNull(Fenlera.getAPI());
		assertTrue(Fenlera.getLocalAPI().getAddressAPI().getProvinces().size() > 0);
		assertTrue(ImageLoader.getInstance().isInited());

		Intent guide = launch(splash -> { });
		assertEquals(ActivityUserGuide.class.getName(), guide.getComponent().getClassName());
		ActivityUserGuide guideScreen = Robolectric.buildActivity(ActivityUserGuide.class, guide).setup().get();
		ViewPager pages = (ViewPager) guideScreen.findViewById(R.id.guideViewPager);
		pages.setCurrentItem(pages.getAdapter().getCount() - 1, false);
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < pages.getChildCount(); i++) {
			if (pages.getChildAt(i).hasOnClickListeners()) {
				pages.getChildAt(i).performClick(); // the last picture
			}
		}
		assertEquals(ActivityMain.class.getName(), shadowOf(guideScreen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(guideScreen.isFinishing());

		// the next launch shows the launch picture an earlier run stored, then opens the home
		Fenlera.setRunning(false);
		PreferencesTool.setString(RuntimeEnvironment.getApplication(), "sp_application_laucher",
				StubServer.BASE + "img/launch.png?w=320&h=470");
		Intent home = launch(splash -> {
			ImageView picture = (ImageView) splash.findViewById(R.id.image_launcher);
			waitFor("launch picture", () -> picture.getDrawable() instanceof BitmapDrawable
					&& ((BitmapDrawable) picture.getDrawable()).getBitmap().getHeight() == 470); // the splash.png is 48x80
		});
		assertEquals(ActivityMain.class.getName(), home.getComponent().getClassName());
	}

	/** Launches the splash and returns what it opens after it has stayed its two seconds. */
	private static Intent launch(Consumer<ActivitySplash> atOneSecond) {
		ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(splash.isFinishing());
		atOneSecond.accept(splash);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(splash.isFinishing());
		return shadowOf(splash).getNextStartedActivity();
	}
}
