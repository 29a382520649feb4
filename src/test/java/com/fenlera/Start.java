package com.fenlera;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlera.activity.ActivityMain;
import com.fenlera.activity.ActivitySplash;
import com.fenlera.activity.ActivityUserGuide;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host's part of a start: the replacement server runs (ShopTestBase starts it), the launcher
 * {@link ActivitySplash} is launched, the splash hands over (through the user guide on a first run)
 * to {@link ActivityMain}, and once the home tabs and sales have loaded it prints what the home
 * screen shows and writes target/home.png, drawn with native graphics. Not a test (the normal run
 * skips it): run it with {@code mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start extends ShopTestBase {

	@Test
	public void start() throws IOException {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the splash stays two seconds
		Intent next = shadowOf(splash).getNextStartedActivity();
		System.out.println("splash opened " + next.getComponent().getShortClassName());
		if (ActivityUserGuide.class.getName().equals(next.getComponent().getClassName())) {
			// first run: page to the last guide picture and tap it
			ActivityUserGuide guide = Robolectric.buildActivity(ActivityUserGuide.class, next).setup().get();
			ViewPager pager = (ViewPager) guide.findViewById(R.id.guideViewPager);
			pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
			shadowOf(Looper.getMainLooper()).idle();
			for (int i = 0; i < pager.getChildCount(); i++) {
				if (pager.getChildAt(i).hasOnClickListeners()) {
					pager.getChildAt(i).performClick();
				}
			}
			next = shadowOf(guide).getNextStartedActivity();
			System.out.println("guide opened " + next.getComponent().getShortClassName());
		}
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class, next).setup().get();
		View direct = main.findViewById(R.id.iv_main_direct);
		if (direct.getVisibility() == View.VISIBLE) {
			direct.performClick(); // the first-run hint over the home screen: tap it away
		}
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		waitFor("home tabs", () -> pager.getAdapter() != null);
		ListView list = (ListView) pager.findViewById(R.id.page_main_list);
		waitFor("sales", () -> list != null && list.getAdapter() != null && list.getAdapter().getCount() > 2);

		View root = main.getWindow().getDecorView();
		layOut(root);
		waitFor("pictures", () -> pictures(list) > 0);
		layOut(root);

		StringBuilder shown = new StringBuilder("== home screen ==\n");
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			shown.append("tab ").append(i + 1).append(": ").append(pager.getAdapter().getPageTitle(i))
					.append(i == pager.getCurrentItem() ? "  (shown)" : "").append('\n');
		}
		shown.append("sales on the shown tab:\n");
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
			shown.append(texts(list.getAdapter().getView(i, null, list)));
		}
		System.out.print(shown);

		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/home.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("wrote " + png.getAbsolutePath());
	}

	private static void layOut(View root) {
		shadowOf(Looper.getMainLooper()).idle();
		root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
		root.layout(0, 0, root.getWidth(), root.getHeight());
	}

	/** The sale pictures loaded so far in the rows on screen. */
	private static int pictures(ListView list) {
		int n = 0;
		for (int i = 0; i < list.getChildCount(); i++) {
			ImageView img = (ImageView) list.getChildAt(i).findViewById(R.id.content_img);
			if (img != null && img.getDrawable() != null) {
				n++;
			}
		}
		return n;
	}

	/** One line for a row: the visible texts in it. */
	private static String texts(View row) {
		StringBuilder line = new StringBuilder();
		collect(row, line);
		return line.length() == 0 ? "" : "  " + line.substring(0, line.length() - 3) + "\n";
	}

	private static void collect(View v, StringBuilder line) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			line.append(((TextView) v).getText()).append(" | ");
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), line);
			}
		}
	}
}
