/*
 * Robolectric tests of the coupon screen against the stub server, logged in before each test. Each
 * test builds the activity with start(), waits for the list to load, then clicks tabs or the
 * activation bar and reads back the coupon ids shown through codes(). pushToEnd() imitates a
 * finished swipe so the list asks for its next page, while TestHooks seeds and reads coupons on
 * the server side.
 */
package com.fenlera.activity.coupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

import com.fenlera.R;
import com.fenlera.ShopTestBase;
import com.lib.api.bean.Coupon;
import com.tool.ui.view.PPListView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.TestHooks;

/** My coupons: tabs, paging, activating a code. */
public class CouponJobsTest extends ShopTestBase {

	private ActivityCoupon screen;
	private PPListView list;

	@Before
	public void open() {
		login("13800000000", "abc123");
	}

	/**
	 * Any seeding through TestHooks must come before this call, because setup() runs the lifecycle
	 * and the first page request starts then.
	 */
	private void start() {
		screen = Robolectric.buildActivity(ActivityCoupon.class,
				new Intent(RuntimeEnvironment.getApplication(), ActivityCoupon.class)).setup().get();
		list = (PPListView) screen.findViewById(R.id.coupon_listview);
	}

	@Test
	public void tabsShowUnusedUsedAndExpiredCoupons() {
		start();
		// Loading is not finished when setup() returns, so each check waits until the expected ids
		// appear.
		waitFor("unused", () -> codes().equals(Arrays.asList("C100")));
		View bar = screen.findViewById(R.id.layout_active_coupon_bar);
		assertEquals(View.VISIBLE, bar.getVisibility());

		screen.findViewById(R.id.coupon_used).performClick();
		waitFor("used", () -> codes().equals(Arrays.asList("C101")));
		// On the used tab the activation bar is hidden, and it shows again on the unused tab.
		assertEquals(View.GONE, bar.getVisibility());
		assertTrue(screen.findViewById(R.id.coupon_used).isSelected());

		screen.findViewById(R.id.coupon_expried).performClick();
		waitFor("expired", () -> codes().equals(Arrays.asList("C102")));

		// Back on the first tab its list is shown again from what was loaded.
		screen.findViewById(R.id.coupon_unused).performClick();
		// This check runs without waiting, which proves the tab shows data it already holds rather
		// than reloading it.
		assertEquals(Arrays.asList("C100"), codes());
		assertEquals(View.VISIBLE, bar.getVisibility());
	}

	@Test
	public void activatingACodeAddsItToTheUnusedList() {
		start();
		waitFor("unused", () -> codes().size() == 1);
		EditText input = (EditText) screen.findViewById(R.id.input_coupon);
		View confirm = screen.findViewById(R.id.active_coupon_bar).findViewById(R.id.comfirm);
		input.setText("NEW50");
		confirm.performClick();
		waitFor("activated", () -> codes().contains("NEW50"));
		assertEquals(Arrays.asList("C100", "NEW50"), codes());
		assertToast(R.string.tip_coupon_has_actived);
		// The server side now holds the new code too, in the same order as the list.
		assertEquals(Arrays.asList("C100", "NEW50"), TestHooks.coupons("10001", 0));
	}

	@Test
	public void activationChecksTheCodeAndReportsFailure() {
		start();
		waitFor("unused", () -> codes().size() == 1);
		EditText input = (EditText) screen.findViewById(R.id.input_coupon);
		View confirm = screen.findViewById(R.id.active_coupon_bar).findViewById(R.id.comfirm);
		// An empty field is rejected at once, so the toast is asserted without waiting.
		confirm.performClick();
		assertToast(R.string.tip_input_coupon_ticket_frist);
		// The hyphen fails the format check, and the field is then cleared.
		input.setText("NEW-50");
		confirm.performClick();
		assertToast(R.string.tip_coupon_ticket_unvalide);
		assertEquals("", input.getText().toString());
		// A code the server refuses (here one already used by its owner).
		input.setText("C101");
		confirm.performClick();
		waitFor("refused", () -> RuntimeEnvironment.getApplication().getString(R.string.tip_coupon_ticket_activate_failed)
				.equals(ShadowToast.getTextOfLatestToast()));
		// A refused code leaves the list as it was.
		assertEquals(Arrays.asList("C100"), codes());
	}

	@Test
	public void listLoadsMorePagesAndEachTabStartsAtItsFirstPage() throws Exception {
		// X01 to X45 plus the seeded C100 make 46 unused coupons, so pages of 20 load 20, then 40,
		// then 46.
		for (int i = 1; i <= 45; i++) {
			TestHooks.addCoupon("10001", String.format("X%02d", i), 10, 100);
		}
		start();
		waitFor("page 1", () -> codes().size() == 20);
		pushToEnd();
		waitFor("page 2", () -> codes().size() == 40);
		pushToEnd();
		waitFor("page 3", () -> codes().size() == 46);
		assertEquals(TestHooks.coupons("10001", 0), codes());

		screen.findViewById(R.id.coupon_used).performClick();
		waitFor("used", () -> codes().equals(Arrays.asList("C101")));
	}

	// ---- helpers

	private List<String> codes() {
		// Header or footer rows wrap the adapter, so the inner adapter is read to keep positions
		// aligned with coupons only.
		ListAdapter adapter = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			out.add(((Coupon) adapter.getItem(i)).getId());
		}
		return out;
	}

	/** Scrolls the list to its end and lets the scroll stop there, as the user's swipe does. */
	private void pushToEnd() throws Exception {
		// Selection is applied on the main looper, and measure and layout at 480 by 800 make the
		// list's visible rows reach its last row.
		list.setSelection(list.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		// The listener is read by reflection because AbsListView has no getter for it, and sending
		// it the idle state is what the test relies on to start the next page.
		Field f = AbsListView.class.getDeclaredField("mOnScrollListener");
		f.setAccessible(true);
		((AbsListView.OnScrollListener) f.get(list)).onScrollStateChanged(list,
				AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/**
	 * Only the latest toast is compared, so earlier toasts go unchecked.
	 */
	private static void assertToast(int resId) {
		assertEquals(RuntimeEnvironment.getApplication().getString(resId), ShadowToast.getTextOfLatestToast());
	}
}
