/*
 * Drives the gift card screen end to end under Robolectric against StubServer, whose state the
 * tests read and change through TestHooks. Each test logs in, builds ActivityGiftcard with open(),
 * and waits in page() for the fragment placed in android.R.id.content. That fragment shows which
 * step the screen chose from the user's gift card state: bind phone, set pay password, recharge,
 * or history. The tests type into fields with text(), click the step's button, then check the
 * latest toast, the page that follows and the user record on the server. page() reads the shared
 * screen field, so open() has to run before it.
 */
package com.fenlera.activity.giftcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlera.R;
import com.fenlera.ShopTestBase;
import com.fenlera.fragment.GiftCardBindPhoneFragment;
import com.fenlera.fragment.GiftCardHistroyFragment;
import com.fenlera.fragment.GiftCardPayPswFragment;
import com.fenlera.fragment.GiftCardPaymentFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.TestHooks;
import stubserver.User;

/** Gift card: the page chosen by status, each step, resetting the pay password. */
public class GiftcardJobsTest extends ShopTestBase {

	/**
	 * Holds the ActivityGiftcard that open() built last. page() and the result-code check read it,
	 * so each reopen replaces what they see.
	 */
	private ActivityGiftcard screen;

	@Test
	public void newCardIsBoundSetUpRechargedAndShown() {
		// The final check reads user "10001", so this login is expected to be that server user.
		login("13800000000", "abc123");
		open();
		// A freshly logged-in user with no bound phone lands on the bind-phone step.
		Fragment page = page(GiftCardBindPhoneFragment.class);
		text(page, R.id.et_phone_number, "13800000000");
		page.getView().findViewById(R.id.get_sms_code).performClick();
		// The code request is answered asynchronously. Polling until TestHooks has a code for the
		// phone avoids typing null into the field.
		waitFor("sms code", () -> TestHooks.smsCodeFor("13800000000") != null);
		text(page, R.id.sms_code, TestHooks.smsCodeFor("13800000000"));
		page.getView().findViewById(R.id.tv_bindphone).performClick();

		Fragment password = page(GiftCardPayPswFragment.class);
		// A successful bind sets the activity's result code to 32, the same value the pay-password
		// reset test expects.
		assertEquals(32, shadowOf(screen).getResultCode());
		text(password, R.id.et_gift_psw, "abc123");
		text(password, R.id.et_gift_psw_again, "abc123");
		password.getView().findViewById(R.id.tv_setpws).performClick();

		// The server accepts card GC0001 with password 111111 and adds 500 to the balance, as the
		// balance poll and the final read confirm.
		Fragment recharge = page(GiftCardPaymentFragment.class);
		text(recharge, R.id.et_gift_number, "GC0001");
		text(recharge, R.id.et_gift_psw, "111111");
		recharge.getView().findViewById(R.id.tv_recharge).performClick();

		Fragment history = page(GiftCardHistroyFragment.class);
		assertToast(R.string.tip_input_gift_card_successed);
		TextView balance = (TextView) history.getView().findViewById(R.id.giftcard_count);
		// The balance is filled in by a later reply, so it is polled rather than asserted once.
		waitFor("balance", () -> "500".equals(balance.getText().toString()));
		assertEquals(1, ((ListView) history.getView().findViewById(R.id.list_history)).getAdapter().getCount());
		// TestHooks.read runs the lambda on server state. Joining phone, pay password and balance
		// into "13800000000 abc123 500" checks all three in one assertion.
		assertEquals("13800000000 abc123 500", TestHooks.read(s -> {
			User u = s.users.get("10001");
			return u.giftPhone + " " + u.giftPassword + " " + u.giftBalance;
		}));
	}

	@Test
	public void statusPicksThePage() {
		// Reopens the screen after each change of server state. No gift phone gives bind-phone, a
		// phone with an empty password gives pay-password, phone and password give recharge, and a
		// balance after topUpGiftCard of 100 gives history.
		login("13800000000", "abc123");
		open();
		page(GiftCardBindPhoneFragment.class);
		// setGift writes straight into user 10001 on the server, skipping the UI steps.
		setGift("13800000000", "");
		open();
		page(GiftCardPayPswFragment.class);
		setGift("13800000000", "abc123");
		open();
		page(GiftCardPaymentFragment.class);
		TestHooks.topUpGiftCard("10001", 100);
		open();
		page(GiftCardHistroyFragment.class);
	}

	@Test
	public void historyShowsBalanceAndLeadsToAnotherRecharge() {
		// This account already has a 500 balance, so the screen opens straight on history.
		login("13900000000", "abc123");
		open();
		Fragment history = page(GiftCardHistroyFragment.class);
		TextView balance = (TextView) history.getView().findViewById(R.id.giftcard_count);
		waitFor("balance", () -> "500".equals(balance.getText().toString()));
		// The history page's tv_recharge leads back to the recharge page.
		history.getView().findViewById(R.id.tv_recharge).performClick();

		Fragment recharge = page(GiftCardPaymentFragment.class);
		// Card GC0002 with 222222 adds 200: 500 + 200 = 700, and the history gains a second row.
		text(recharge, R.id.et_gift_number, "GC0002");
		text(recharge, R.id.et_gift_psw, "222222");
		recharge.getView().findViewById(R.id.tv_recharge).performClick();
		Fragment again = page(GiftCardHistroyFragment.class);
		TextView newBalance = (TextView) again.getView().findViewById(R.id.giftcard_count);
		waitFor("new balance", () -> "700".equals(newBalance.getText().toString()));
		assertEquals(2, ((ListView) again.getView().findViewById(R.id.list_history)).getAdapter().getCount());
	}

	@Test
	public void eachStepChecksItsInput() {
		// Each step's button is clicked with missing or bad input to check the toast raised before
		// any request. Then one server refusal per step is checked, whose text comes from the
		// server.
		login("13800000000", "abc123");
		open();
		Fragment bind = page(GiftCardBindPhoneFragment.class);
		View getCode = bind.getView().findViewById(R.id.get_sms_code);
		View bindIt = bind.getView().findViewById(R.id.tv_bindphone);
		getCode.performClick();
		// An empty phone gives the first tip, and "13800abc", which has letters, gives the format
		// tip.
		assertToast(R.string.tip_input_phone_number_frist);
		text(bind, R.id.et_phone_number, "13800abc");
		getCode.performClick();
		assertToast(R.string.tip_input_right_phone_number);
		text(bind, R.id.et_phone_number, "13800000000");
		bindIt.performClick();
		// A valid phone with no SMS code is refused locally.
		assertToast(R.string.tip_input_sms_code_frist);
		text(bind, R.id.sms_code, "000000");
		bindIt.performClick();
		// "000000" passes the local checks but not the server's. The toast carries the server's
		// own message, so it is compared as a literal, and polled because the reply is
		// asynchronous.
		waitFor("server refuses the code", () -> "验证码错误或已过期".equals(ShadowToast.getTextOfLatestToast()));

		// An empty pay password on the server makes the reopened screen start at the password
		// step.
		setGift("13800000000", "");
		open();
		Fragment password = page(GiftCardPayPswFragment.class);
		View set = password.getView().findViewById(R.id.tv_setpws);
		set.performClick();
		assertToast(R.string.tip_pay_password_is_empty);
		text(password, R.id.et_gift_psw, "abc-123");
		set.performClick();
		// "abc-123" breaks the format rule while "abc123" passes it. An empty confirm field then
		// gives tip_pay_password_again, and "abc124" gives the mismatch tip.
		assertToast(R.string.tip_pay_password_univalide);
		text(password, R.id.et_gift_psw, "abc123");
		set.performClick();
		assertToast(R.string.tip_pay_password_again);
		text(password, R.id.et_gift_psw_again, "abc124");
		set.performClick();
		assertToast(R.string.tip_comfirm_pay_password_uninvalide);

		setGift("13800000000", "abc123");
		open();
		Fragment recharge = page(GiftCardPaymentFragment.class);
		View charge = recharge.getView().findViewById(R.id.tv_recharge);
		charge.performClick();
		assertToast(R.string.tip_input_gift_card_number);
		text(recharge, R.id.et_gift_number, "GC0001");
		charge.performClick();
		// A card number alone is refused until a card password is typed.
		assertToast(R.string.tip_input_gift_card_psw);
		// The server's refusal is shown as it says.
		text(recharge, R.id.et_gift_psw, "999999");
		charge.performClick();
		waitFor("refused", () -> "礼品卡密码错误".equals(ShadowToast.getTextOfLatestToast()));
		// After a refused recharge the content frame still holds the payment page.
		assertTrue(screen.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof GiftCardPaymentFragment);
	}

	@Test
	public void payPasswordIsResetWithAnSmsCode() {
		// User 10002 is read at the end, so this login is expected to be that user.
		login("13900000000", "abc123");
		// As the gift-card payment screen opens it ("forgot password", no extras).
		ActivityResetPassword reset = Robolectric.buildActivity(ActivityResetPassword.class,
				new Intent(RuntimeEnvironment.getApplication(), ActivityResetPassword.class)).setup().get();
		// The bound phone is shown through the giftcard_bind_phone format string filled with the
		// logged-in user's phone.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.giftcard_bind_phone, "13900000000"),
				((TextView) reset.findViewById(R.id.bind_phone)).getText().toString());
		reset.findViewById(R.id.obtain_sms_code).performClick();
		waitFor("code sent", () -> RuntimeEnvironment.getApplication().getString(R.string.tip_send_sms_code_succeed)
				.equals(ShadowToast.getTextOfLatestToast()));
		View submit = reset.findViewById(R.id.reset_giftcard_password);
		EditText code = (EditText) reset.findViewById(R.id.sms_code);
		EditText password = (EditText) reset.findViewById(R.id.password);
		EditText again = (EditText) reset.findViewById(R.id.password_comfirme);

		submit.performClick();
		assertToast(R.string.hint_input_sms_code);
		// Chooses a code sure to differ from the one sent: 111111 if the server sent 000000, else
		// 000000. This makes the server's refusal below certain.
		code.setText("000000".equals(TestHooks.smsCodeFor("13900000000")) ? "111111" : "000000");
		password.setText("abc12");
		submit.performClick();
		// "abc12" with an empty confirm field fails the confirm check.
		assertToast(R.string.tip_comfirm_pay_password_uninvalide);
		password.setText("abcdefgh");
		again.setText("abcdefgh");
		submit.performClick();
		// "abcdefgh", though confirmed, fails the format rule while "abcd1234" passes, so letters
		// alone are not enough. "abcd1235" then fails the match.
		assertToast(R.string.tip_pay_password_univalide);
		password.setText("abcd1234");
		again.setText("abcd1235");
		submit.performClick();
		assertToast(R.string.tip_comfirm_pay_password_uninvalide);
		again.setText("abcd1234");
		// The server checks the code: the reply to the code request doesn't carry it.
		submit.performClick();
		waitFor("wrong code refused", () -> "验证码错误或已过期".equals(ShadowToast.getTextOfLatestToast()));
		code.setText(TestHooks.smsCodeFor("13900000000"));
		// With the code the server really sent, the reset goes through. The activity finishes with
		// result 32 and the server keeps the new password.
		submit.performClick();

		waitFor("reset", () -> reset.isFinishing());
		assertEquals(32, shadowOf(reset).getResultCode());
		assertEquals("abcd1234", TestHooks.read(s -> s.users.get("10002").giftPassword));
	}

	// ---- helpers

	/** Opens the gift card screen as the user centre does (no extras). */
	private void open() {
		// setup() takes the activity through create, start and resume, so its first page decision
		// has been triggered.
		screen = Robolectric.buildActivity(ActivityGiftcard.class,
				new Intent(RuntimeEnvironment.getApplication(), ActivityGiftcard.class)).setup().get();
	}

	/** Waits until the screen shows a page of that class, and returns it. */
	private Fragment page(Class<? extends Fragment> type) {
		// Waits for the right class and a created view. A fragment whose getView() is still null
		// would break the findViewById calls that follow.
		waitFor(type.getSimpleName(), () -> {
			Fragment f = screen.getSupportFragmentManager().findFragmentById(android.R.id.content);
			return type.isInstance(f) && f.getView() != null;
		});
		return screen.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	/**
	 * Always writes to user "10001", whatever account is logged in.
	 */
	private static void setGift(String phone, String password) {
		TestHooks.read(s -> {
			User u = s.users.get("10001");
			u.giftPhone = phone;
			u.giftPassword = password;
			// The lambda passed to TestHooks.read must return a value, so null is returned after
			// the write.
			return null;
		});
	}

	/**
	 * Casts the found view to EditText, so the id must name a text field in that fragment.
	 */
	private static void text(Fragment page, int id, String text) {
		((EditText) page.getView().findViewById(id)).setText(text);
	}

	private static void assertToast(int resId) {
		// Compares against the resolved string resource. ShadowToast reports only the latest
		// toast, so an earlier toast with the same text would also pass.
		assertEquals(RuntimeEnvironment.getApplication().getString(resId), ShadowToast.getTextOfLatestToast());
	}
}
