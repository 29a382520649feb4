/*
 * Drives the address book and address editor screens under Robolectric against the stub server,
 * seeding and reading the stored addresses through TestHooks. Every test logs in first through
 * logIn, then builds the screens with the extras their callers pass. Server work is asynchronous,
 * so the tests wait with waitFor before asserting on rows, stored records or a finished screen.
 * Rows come from row, which idles the main looper and asks the adapter for a fresh view. Region
 * choices go through pickRegion, which taps the picker popup's entries by name. Results handed
 * back by a finishing screen are read from the shadow activity's result code and result intent.
 */
package com.fenlera.activity.address;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fenlera.R;
import com.fenlera.ShopTestBase;
import com.lib.api.bean.AddressBean;
import com.lib.api.local.Province;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.TestHooks;

/** Address book and address editor. */
public class AddressJobsTest extends ShopTestBase {

	/**
	 * TestHooks reads and writes addresses under this user id, and the saves and deletes the
	 * screens make must land under it for the assertions to pass after the login in logIn.
	 */
	private static final String UID = "10001";
	/** 广东省 广州市 天河区 石牌街道 / 浙江省 杭州市 上城区 清波街道 */
	private static final int SHIPAI = 440106001, QINGBO = 330102001;

	/**
	 * Runs before each test, so every screen acts for a logged-in account whose server address
	 * book starts from what the test seeds.
	 */
	@Before
	public void logIn() {
		login("13800000000", "abc123");
	}

	@Test
	public void addressBookListsChoosesAndDeletes() throws Exception {
		// addAddress returns the new record's id. The second argument picks the book: false is the
		// regular book and true the invoice book, as the later TestHooks.addresses(UID, false) and
		// addresses(UID, true) reads show.
		String home = TestHooks.addAddress(UID, false, "张三", "13812345678", SHIPAI, "天河路1号", true);
		TestHooks.addAddress(UID, false, "李四", "13887654321", QINGBO, "湖滨路2号", false);

		// From the user centre: the book is loaded from the server, newest first.
		ActivityAddresses book = Robolectric.buildActivity(ActivityAddresses.class,
				new Intent(app(), ActivityAddresses.class).putExtra("caller", "User_Center_")).setup().get();
		ListView list = (ListView) book.findViewById(R.id.list_view);
		// The rows arrive only with the server's reply, so the count is polled rather than
		// asserted right after setup.
		waitFor("address list", () -> list.getAdapter().getCount() == 2);
		// Newest first puts the address added first at position 1 and the later one at position 0.
		View row = row(list, 1);
		assertEquals("张三", text(row, R.id.user_name));
		assertEquals("13812345678", text(row, R.id.user_phone));
		// The row joins the four region names of SHIPAI with no separator and then appends the
		// street.
		assertEquals("广东省广州市天河区石牌街道天河路1号", text(row, R.id.address_info));

		// Delete the first row (李四) after confirming.
		row(list, 0).findViewById(R.id.layout_address_delete).performClick();
		// The delete asks for confirmation in a dialog, and its right button confirms.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_bt_right).performClick();
		// Both waits are needed: the first proves the server record is gone, the second that the
		// adapter dropped the row afterwards.
		waitFor("delete", () -> TestHooks.addresses(UID, false).size() == 1);
		waitFor("row removed", () -> list.getAdapter().getCount() == 1);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_address_delete_succeed),
				ShadowToast.getTextOfLatestToast());

		// From checkout (choose mode): a tap on a row returns it with the list.
		ArrayList<AddressBean> given = new ArrayList<AddressBean>();
		// The bean is parsed from the server's own JSON for the address, so its fields match the
		// stored record.
		given.add(bean(home));
		// No waitFor follows this build; the row is read straight from the list after row idles
		// the looper.
		ActivityAddresses chooser = Robolectric.buildActivity(ActivityAddresses.class,
				new Intent(app(), ActivityAddresses.class).putExtra("data", given).putExtra("flag", 18)
						.putExtra("type", false).putExtra("caller", "Submit_Order_")).setup().get();
		ListView chooserList = (ListView) chooser.findViewById(R.id.list_view);
		row(chooserList, 0).performClick();
		// Idling runs the work the tap posted, so the finish and the result are in place before
		// they are checked.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(chooser.isFinishing());
		// The same result code, 16, comes back from the editor after a save.
		assertEquals(16, shadowOf(chooser).getResultCode());
		AddressBean chosen = (AddressBean) shadowOf(chooser).getResultIntent().getSerializableExtra("address");
		assertEquals(home, chosen.getId());
	}

	@Test
	public void invoiceAddressIsDeletedAsInvoiceAddress() throws Exception {
		// The true flag stores this address in the invoice book.
		String id = TestHooks.addAddress(UID, true, "某某公司", "13812345678", SHIPAI, "天河路1号", false);
		ArrayList<AddressBean> given = new ArrayList<AddressBean>();
		given.add(bean(id));
		// As the invoice screen opens it.
		ActivityAddresses book = Robolectric.buildActivity(ActivityAddresses.class,
				new Intent(app(), ActivityAddresses.class).putExtra("data", given).putExtra("flag", 18)
						.putExtra("type", true).putExtra("caller", "FaPiao_")).setup().get();
		// With type true the title's centre text becomes the invoice address heading.
		assertEquals(app().getString(R.string.invoice_address), text(book.findViewById(R.id.title), R.id.txt_center));
		ListView list = (ListView) book.findViewById(R.id.list_view);
		row(list, 0).findViewById(R.id.layout_address_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_bt_right).performClick();
		// Only the invoice book is polled, which shows the delete went to the invoice side.
		waitFor("invoice address deleted", () -> TestHooks.addresses(UID, true).isEmpty());
		waitFor("row removed", () -> list.getAdapter().getCount() == 0);
	}

	@Test
	public void newAddressIsPickedFromLocalRegionsAndSaved() {
		// As the address book starts it for "add".
		ActivityAddressEdits edit = Robolectric.buildActivity(ActivityAddressEdits.class,
				new Intent(app(), ActivityAddressEdits.class).putExtra("flag", 23).putExtra("type", false)).setup().get();
		setText(edit, R.id.user_name, "王五");
		setText(edit, R.id.user_phone, "13912345678");
		// Each name is tapped at its own level of the picker, from province down to town.
		pickRegion(edit, "广东省", "广州市", "天河区", "石牌街道");
		// The district label separates the names with two spaces, unlike the joined text in a book
		// row.
		assertEquals("广东省  广州市  天河区  石牌街道", text(edit.getWindow().getDecorView(), R.id.tv_district));
		setText(edit, R.id.user_address, "石牌路3号");
		setText(edit, R.id.user_post_code, "510630");
		// tv_status is the editor's save control.
		edit.findViewById(R.id.tv_status).performClick();

		// The save waits for the server, and the editor finishes only once it is stored.
		waitFor("saved", () -> edit.isFinishing());
		assertEquals(1, TestHooks.addresses(UID, false).size());
		// Each stored record reads as its id followed by space-separated fields, so endsWith
		// checks every field but the id.
		assertTrue(TestHooks.addresses(UID, false).get(0)
				.endsWith(" 王五 13912345678 广东省 广州市 天河区 石牌街道 石牌路3号 510630"));
		assertEquals(16, shadowOf(edit).getResultCode());
		AddressBean saved = (AddressBean) shadowOf(edit).getResultIntent().getSerializableExtra("data");
		// The result bean carries the server's new id, which leads the stored record.
		assertTrue(TestHooks.addresses(UID, false).get(0).startsWith(saved.getId() + " "));
		// The saved town code equals SHIPAI, the town picked above.
		assertEquals(440106001, saved.getTownCode());
	}

	@Test
	public void editedAddressIsSaved() {
		TestHooks.addAddress(UID, false, "张三", "13812345678", SHIPAI, "天河路1号", false);
		ActivityAddresses book = Robolectric.buildActivity(ActivityAddresses.class,
				new Intent(app(), ActivityAddresses.class).putExtra("caller", "User_Center_")).setup().get();
		ListView list = (ListView) book.findViewById(R.id.list_view);
		waitFor("address list", () -> list.getAdapter().getCount() == 1);
		// The edit control starts the editor; the looper is idled so the started intent can be
		// read.
		row(list, 0).findViewById(R.id.layout_address_edt).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent toEdit = shadowOf(book).getNextStartedActivity();
		assertEquals(ActivityAddressEdits.class.getName(), toEdit.getComponent().getClassName());

		// Building the editor from that intent hands it the address being edited, so its fields
		// come filled in.
		ActivityAddressEdits edit = Robolectric.buildActivity(ActivityAddressEdits.class, toEdit).setup().get();
		assertEquals("张三", ((EditText) edit.findViewById(R.id.user_name)).getText().toString());
		pickRegion(edit, "浙江省", "杭州市", "上城区", "清波街道");
		setText(edit, R.id.user_address, "湖滨路8号");
		setText(edit, R.id.user_post_code, "310002");
		edit.findViewById(R.id.tv_status).performClick();
		waitFor("saved", () -> edit.isFinishing());
		// get(0) still finds the edit, so the record was replaced rather than a second one added.
		assertTrue(TestHooks.addresses(UID, false).get(0)
				.endsWith(" 张三 13812345678 浙江省 杭州市 上城区 清波街道 湖滨路8号 310002"));

		// The book shows the edited address when the editor's result comes back.
		shadowOf(book).receiveResult(toEdit, 16, shadowOf(edit).getResultIntent());
		// Delivering the editor's result to the book is enough for the row to show the new
		// address.
		assertEquals("浙江省杭州市上城区清波街道湖滨路8号", text(row(list, 0), R.id.address_info));
	}

	@Test
	public void editorChecksItsFieldsInOrder() {
		ActivityAddressEdits edit = Robolectric.buildActivity(ActivityAddressEdits.class,
				new Intent(app(), ActivityAddressEdits.class).putExtra("flag", 23).putExtra("type", true)).setup().get();
		View save = edit.findViewById(R.id.tv_status);
		// An empty name is the first check to fail.
		save.performClick();
		assertToast(R.string.tip_name_is_invalide);
		setText(edit, R.id.user_name, "张三#");
		// A name with '#' fails the same check.
		save.performClick();
		assertToast(R.string.tip_name_is_invalide);
		setText(edit, R.id.user_name, "某某公司");
		setText(edit, R.id.user_phone, "12345");
		// With a valid name, a five-digit phone is the next thing refused.
		save.performClick();
		assertToast(R.string.error_address_phone_is_unvalide);
		setText(edit, R.id.user_phone, "13912345678");
		save.performClick();
		// With no region picked, the message is formatted with the word for invoice because the
		// editor was opened with type true.
		assertEquals(app().getString(R.string.error_address_is_unvalide, app().getString(R.string.invoice)),
				ShadowToast.getTextOfLatestToast());
		pickRegion(edit, "浙江省", "杭州市", "西湖区", "灵隐街道");
		setText(edit, R.id.user_address, "灵隐路1号");
		// A four-digit post code is refused after the region and street pass.
		setText(edit, R.id.user_post_code, "3100");
		save.performClick();
		assertToast(R.string.error_address_post_is_unvalide);
		// None of the refused saves reached the server.
		assertTrue(TestHooks.addresses(UID, true).isEmpty());
		// An invoice address goes to the invoice book.
		setText(edit, R.id.user_post_code, "310013");
		save.performClick();
		waitFor("saved", () -> edit.isFinishing());
		// With type true the save goes to the invoice book only.
		assertEquals(1, TestHooks.addresses(UID, true).size());
		assertTrue(TestHooks.addresses(UID, false).isEmpty());
	}

	@Test
	public void pickerWalksProvinceCityAreaTownOfTheLocalDatabase() {
		ActivityAddressEdits edit = Robolectric.buildActivity(ActivityAddressEdits.class,
				new Intent(app(), ActivityAddressEdits.class).putExtra("flag", 23)).setup().get();
		// Tapping the address field opens the picker popup.
		edit.findViewById(R.id.address_info).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView levels = (ListView) popup.getContentView().findViewById(R.id.pop_list_view);
		TextView label = (TextView) popup.getContentView().findViewById(R.id.tv_select_info);
		assertEquals(names("广东省", "浙江省"), names(levels.getAdapter()));
		// performItemClick takes (view, position, id); the view is null because the listener does
		// not need one here.
		levels.performItemClick(null, 1, 1);
		assertEquals(app().getString(R.string.city), label.getText().toString());
		assertEquals(names("杭州市", "宁波市"), names(levels.getAdapter()));
		levels.performItemClick(null, 0, 0);
		assertEquals(app().getString(R.string.area), label.getText().toString());
		assertEquals(names("上城区", "西湖区"), names(levels.getAdapter()));
		levels.performItemClick(null, 1, 1);
		// The label above the list names the level being chosen.
		assertEquals(app().getString(R.string.town), label.getText().toString());
		assertEquals(names("北山街道", "灵隐街道"), names(levels.getAdapter()));
		levels.performItemClick(null, 0, 0);
		// Choosing a town closes the popup and fills the district label.
		assertFalse(popup.isShowing());
		assertEquals("浙江省  杭州市  西湖区  北山街道", text(edit.getWindow().getDecorView(), R.id.tv_district));
		// Opened again, the picker starts from the provinces; left before a town, the label stays.
		edit.findViewById(R.id.address_info).performClick();
		// Reopened, the picker shows provinces again, not the last level reached.
		assertEquals(names("广东省", "浙江省"), names(levels.getAdapter()));
		levels.performItemClick(null, 0, 0);
		levels.performItemClick(null, 0, 0);
		levels.performItemClick(null, 0, 0);
		// Dismissing after only three levels leaves the earlier town choice in the label.
		popup.dismiss();
		assertEquals("浙江省  杭州市  西湖区  北山街道", text(edit.getWindow().getDecorView(), R.id.tv_district));
	}

	@Test
	public void fullAddressBookRefusesToAdd() {
		// Ten addresses are enough to fill the book.
		for (int i = 0; i < 10; i++) {
			TestHooks.addAddress(UID, false, "张三", "13812345678", SHIPAI, "天河路" + i + "号", false);
		}
		ActivityAddresses book = Robolectric.buildActivity(ActivityAddresses.class,
				new Intent(app(), ActivityAddresses.class).putExtra("caller", "User_Center_")).setup().get();
		ListView list = (ListView) book.findViewById(R.id.list_view);
		waitFor("address list", () -> list.getAdapter().getCount() == 10);
		// The title bar's right control is the add button.
		book.findViewById(R.id.title).findViewById(R.id.tv_right).performClick();
		assertToast(R.string.tip_address_book_is_full_delete_to_add);
		// A full book shows the toast and starts no editor.
		assertNull(shadowOf(book).getNextStartedActivity());
	}

	// ---- helpers

	private static android.app.Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The address as checkout hands it over (parsed from the server's address object). */
	private static AddressBean bean(String id) throws Exception {
		// TestHooks.read runs the lambda over the server state and returns the address's JSON as a
		// string.
		String json = TestHooks.read(s -> s.address(UID, id).toJson(s).toString());
		return AddressBean.getFromJSONObject(new JSONObject(json));
	}

	private static View row(ListView list, int position) {
		// Idling first lets pending adapter updates land before the row is built.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// A null convertView makes the adapter build a new row view for reading.
		return list.getAdapter().getView(position, null, list);
	}

	private static void setText(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static void assertToast(int resId) {
		assertEquals(app().getString(resId), ShadowToast.getTextOfLatestToast());
	}

	/** Opens the picker and taps the four names, level by level. */
	private static void pickRegion(ActivityAddressEdits edit, String... path) {
		edit.findViewById(R.id.address_info).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView levels = (ListView) popup.getContentView().findViewById(R.id.pop_list_view);
		for (String name : path) {
			// The entry is found by its name, and the assertion message names any entry that is
			// missing.
			int position = names(levels.getAdapter()).indexOf(name);
			assertTrue(name, position >= 0);
			levels.performItemClick(null, position, position);
		}
	}

	private static List<String> names(ListAdapter adapter) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Every level of the picker, from province to town, holds Province items.
			out.add(((Province) adapter.getItem(i)).getName());
		}
		return out;
	}

	private static List<String> names(String... names) {
		List<String> out = new ArrayList<String>();
		for (String n : names) {
			out.add(n);
		}
		return out;
	}
}
