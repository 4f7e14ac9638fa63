/*
 * Robolectric tests of saving a listing through the old Contacts provider: New contact on the
 * details screen, Create new on the merge screen, and Merge into a contact picked from the contact
 * list. Each helper drives one step of the chain details → merge → list. returned hands each
 * finished screen's result back the way the system would, using the request intent kept in toMerge
 * or toList. Assertions read provider rows back by path and column, so they check what was
 * actually written, including the phone and postal type codes for each listing type.
 */
package com.wp.callerid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.Contacts.People;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** New contact / Create new, and Merge into a contact, read back from the contacts provider. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
	private CallerID main;
	private MergeContactDetailView merge;
	/**
	 * Kept so each result can be handed back with the same intent that started that screen.
	 */
	private Intent toMerge, toList;

	@Before
	public void launch() throws Exception {
		main = Phone.launch();
		Phone.nextActivity(); // the subscription dialog of the start
	}

	// Where a listing is, as ListenerService stores it: street, city, state, zip, latitude, longitude.
	private static final String[] PINE_ST = {"100 Pine St", "Seattle", "WA", "98101", "47.6101", "-122.3421"}, NOWHERE = {"", "", "", null, null, null};

	/** Stores a call as ListenerService does and taps it in the Call List. */
	private ContactDetailsView storedCall(String number, String name, String type, String... at) throws Exception {
		SQLiteDatabase db = new CallDatabase(main).getWritableDatabase();
		// addCall takes zip last, so at[3] moves to the end.
		CallDatabase.addCall(db, number, name, at[0], at[1], at[2], type, at[4], at[5], at[3]);
		// Closed before the Call List reads the table.
		db.close();
		ListView calls = Phone.openTab(main, main.getString(R.string.call_list)).findViewById(R.id.calls_list);
		// Taps the first row containing the name. Calls build up within a test, so each stored
		// call needs a distinct name.
		shadowOf(calls).clickFirstItemContainingText(name);
		return (ContactDetailsView) Phone.start(Phone.nextActivity());
	}

	/** Reverse Phone's lookup from just behind the subscription check; one listing opens its details. */
	private ContactDetailsView searched(String number) throws Exception {
		ReversePhoneView rp = (ReversePhoneView) Phone.openTab(main, main.getString(R.string.reverse_phone));
		Phone.nextActivity(); // the expired-subscription dialog
		return (ContactDetailsView) Phone.start(Phone.search(rp, number));
	}

	private MergeContactDetailView merge(ContactDetailsView details) throws Exception {
		details.findViewById(R.id.btn_merge_contact).performClick();
		// Keeps both the merge screen and its intent in fields for returned and tap.
		return merge = (MergeContactDetailView) Phone.start(toMerge = Phone.nextActivity());
	}

	private ContactListView list(ContactDetailsView details) throws Exception {
		// The contact list opens from the merge screen's button.
		merge(details).findViewById(R.id.merge_contact_btn).performClick();
		return (ContactListView) Phone.start(toList = Phone.nextActivity());
	}

	/** Create new on the merge screen, its result handed back to the details. */
	private void createNew(ContactDetailsView details) throws Exception {
		merge(details).findViewById(R.id.create_new_btn).performClick();
		// Create new finishes the merge screen at once, without opening the list.
		returned(merge, details, toMerge);
	}

	/** Taps the contact in the list; each finished screen's result goes back as the system hands it. */
	private void tap(ContactListView list, String name, ContactDetailsView details) {
		shadowOf((ListView) list.findViewById(R.id.contact_list)).clickFirstItemContainingText(name);
		// The list's result goes to the merge screen first, then the merge screen's result goes to
		// the details.
		returned(list, merge, toList);
		returned(merge, details, toMerge);
	}

	private static void returned(Activity from, Activity to, Intent request) {
		// Fails unless the screen has finished.
		assertTrue(from.isFinishing());
		shadowOf(to).receiveResult(request, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	private static void back(Activity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/** The rows at content://contacts/PATH, each as its columns' values joined with "|". */
	private static List<String> rows(String path, String... columns) {
		List<String> rows = new ArrayList<>();
		// Sorted by _id, so rows come in insertion order; try-with-resources closes the cursor.
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse("content://contacts/" + path), columns, null, null, "_id")) {
			while (c.moveToNext()) {
				// Every column is read as a string. A null value is appended as the text "null",
				// which the type assertions rely on.
				String row = c.getString(0);
				for (int i = 1; i < columns.length; i++)
					row += "|" + c.getString(i);
				rows.add(row);
			}
		}
		return rows;
	}

	private static List<String> last(int n, String path, String... columns) {
		List<String> all = rows(path, columns);
		// The last n rows; fails if there are fewer than n.
		return all.subList(all.size() - n, all.size());
	}

	/** A contact the user has on the phone, with no phone number. */
	private static void zoe() {
		ContentValues values = new ContentValues();
		// A contact with a name only, so its row in the list shows just the name.
		values.put(People.NAME, "Zoe Adams");
		People.createPersonInMyContactsGroup(RuntimeEnvironment.getApplication().getContentResolver(), values);
	}

	@Test
	public void newContactFromStoredCallAndCreateNewFromSearchResult() throws Exception {
		ContactDetailsView details = storedCall("206-555-1234", "John Smith", "home", PINE_ST);
		details.findViewById(R.id.btn_new_contact).performClick();
		assertEquals("Contact created", ShadowToast.getTextOfLatestToast());
		// New contact writes the person with the number as stored and phone type 1 for "home".
		assertEquals(List.of("1|John Smith|206-555-1234|1"), rows("people", "_id", "name", "number", "type"));
		// The address becomes one contact method, its parts joined by spaces.
		assertEquals(List.of("2|100 Pine St Seattle WA 98101|1"), rows("people/1/contact_methods", "kind", "data", "type"));

		// A search for the same number; its listing shows the number formatted with parentheses.
		details = searched("2065551234");
		merge(details);
		String[] shown = {"John Smith", "(206) 555-1234", "100 Pine St", "Seattle", "WA 98101"};
		int[] views = {R.id.listing_name, R.id.listing_phone, R.id.listing_street, R.id.listing_city, R.id.listing_state_zip};
		for (int i = 0; i < views.length; i++)
			assertEquals(shown[i], ((TextView) merge.findViewById(views[i])).getText().toString());
		// Create new shows "Contact updated" even though it adds a new person.
		createNew(details);
		assertEquals("Contact updated", ShadowToast.getTextOfLatestToast());
		assertEquals("2|John Smith|(206) 555-1234|1", rows("people", "_id", "name", "number", "type").get(1));
		assertEquals(List.of("2|100 Pine St Seattle WA 98101|1"), rows("people/2/contact_methods", "kind", "data", "type"));
		// Both are in the "My Contacts" group (the provider's group 1).
		assertEquals(List.of("1|1", "2|1"), rows("groupmembership", "person", "group_id"));
	}

	@Test
	public void mergeAddsNumberAndAddressToTappedContact() throws Exception {
		zoe();
		ContactDetailsView details = searched("2065551234");
		// New contact is pressed first, so the list shows John Smith with his number and Zoe Adams
		// by name only.
		details.findViewById(R.id.btn_new_contact).performClick();
		ContactListView list = list(details);
		ListView contacts = list.findViewById(R.id.contact_list);
		List<String> shown = new ArrayList<>();
		for (int i = 0; i < contacts.getCount(); i++)
			shown.add(shadowOf(contacts.getAdapter().getView(i, null, contacts)).innerText());
		assertEquals(List.of("John Smith (206) 555-1234", "Zoe Adams"), shown);

		tap(list, "Zoe Adams", details);
		// Tapping a contact ends the merge with RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(merge).getResultCode());
		assertEquals("Contact updated", ShadowToast.getTextOfLatestToast());
		// Zoe Adams is person 1, being the only contact before this test, and gets the number with
		// type 1 and the address.
		assertEquals(List.of("(206) 555-1234|1"), rows("people/1/phones", "number", "type"));
		assertEquals(List.of("2|100 Pine St Seattle WA 98101|1"), rows("people/1/contact_methods", "kind", "data", "type"));
	}

	@Test
	public void phoneAndAddressTypesNoAddressNumberPresentAndBack() throws Exception {
		zoe();
		// For each listing type: New contact, then Create new, then merge into Zoe Adams, checking
		// the three newest phone and address rows.
		String[] types = {"home", "work", "mobile", "landline", "other"};
		// Phone type by New contact and Create new, by a merge; postal type by all three.
		String[] phone = {"1", "3", "2", "1", "1"}, merged = {"1", "3", "2", "1", null}, postal = {"1", "2", "1", "1", null};
		ContactDetailsView details = null;
		for (int i = 0; i < types.length; i++) {
			// The numbers run from 206-555-0100 to 206-555-0104, one per type.
			String number = "206-555-010" + i, name = "Caller " + types[i];
			details = storedCall(number, name, types[i], PINE_ST);
			details.findViewById(R.id.btn_new_contact).performClick();
			createNew(details);
			tap(list(details), "Zoe Adams", details);
			// The type code comes from the tables above. For example, "work" (i = 1) gives phone 3
			// and postal 2, and "landline" uses the same phone code as "home".
			assertEquals(types[i], List.of(name + "|" + number + "|" + phone[i], name + "|" + number + "|" + phone[i], "Zoe Adams|" + number + "|" + merged[i]),
					last(3, "phones", "name", "number", "type"));
			String address = "|100 Pine St Seattle WA 98101|" + postal[i];
			assertEquals(types[i], List.of(name + address, name + address, "Zoe Adams" + address), last(3, "contact_methods", "name", "data", "type"));
		}

		// Merging into the contact New contact made of this listing: it has the number, so only the address is added.
		int phones = rows("phones", "_id").size(), methods = rows("contact_methods", "_id").size();
		// details is still the "Caller other" screen from the last pass of the loop.
		tap(list(details), "Caller other", details);
		assertEquals(phones, rows("phones", "_id").size());
		// The contact already has this number, so no phone is added, only one address, with a null
		// type.
		assertEquals(methods + 1, rows("contact_methods", "_id").size());
		assertEquals(List.of("Caller other|100 Pine St Seattle WA 98101|null"), last(1, "contact_methods", "name", "data", "type"));

		// A listing without an address: numbers only.
		details = storedCall("206-555-0199", "No Address", "home", NOWHERE);
		details.findViewById(R.id.btn_new_contact).performClick();
		createNew(details);
		tap(list(details), "Zoe Adams", details);
		// NOWHERE has no address, so three phones are added and no contact methods.
		assertEquals(phones + 3, rows("phones", "_id").size());
		assertEquals(methods + 1, rows("contact_methods", "_id").size());

		// Back on the list and on the merge screen: cancelled, nothing written, no "Contact updated".
		ShadowToast.reset();
		ContactListView list = list(details);
		back(list);
		// Back on the list ends it with RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(list).getResultCode());
		returned(list, merge, toList);
		// After a cancelled list the merge screen stays open.
		assertFalse(merge.isFinishing());
		back(merge);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(merge).getResultCode());
		returned(merge, details, toMerge);
		// No toast since the reset, so the cancelled path reports nothing.
		assertEquals(0, ShadowToast.shownToastCount());
		assertEquals(phones + 3, rows("phones", "_id").size());
	}
}
