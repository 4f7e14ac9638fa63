/*
 * Tests the Reverse Phone tab: number entry from the dial pad and keyboard, the number kept across
 * a pause, and the subscription dialog that Search opens instead of looking up. Because Search is
 * gated, lookups are driven through Phone.search. Its result is the ContactDetailsView or
 * SearchListView intent, or null when only a toast was shown. The listing fields are read back
 * from the intent's "table" extra, and the rp_rq counters from "usageStats". Geocoding goes
 * through the PhoneGeocoder shadow from ContactDetailsViewTest.
 */
package com.wp.callerid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ContactDetailsViewTest.PhoneGeocoder.class)
public class ReversePhoneViewTest {

	/** Opens the Reverse Phone tab; the launcher's and the tab's subscription checks each open the dialog. */
	static ReversePhoneView reversePhone(CallerID main) throws Exception {
		ReversePhoneView rp = (ReversePhoneView) Phone.openTab(main, main.getString(R.string.reverse_phone));
		// Taking the dialog intent here keeps the next nextActivity call from returning this
		// dialog instead of what a test waits for.
		assertEquals(AppUpdateDialogView.class.getName(), Phone.nextActivity().getComponent().getClassName());
		return rp;
	}

	static ReversePhoneView reversePhone() throws Exception {
		CallerID main = Phone.launch();
		// Consumes the dialog opened by the launcher's own check.
		Phone.nextActivity();
		return reversePhone(main);
	}

	static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void dial(ReversePhoneView rp, String digits) {
		for (char c : digits.toCharArray())
			rp.findViewById(c == '0' ? R.id.digit0 : R.id.digit1 + c - '1').performClick();
	}

	@Test
	public void dialPadBuildsNumberKeptAcrossPauseSearchGatedThenLookupOpensDetailsOrList() throws Exception {
		CallerID main = Phone.launch();
		Phone.nextActivity();
		ReversePhoneView rp = reversePhone(main);
		assertEquals("Phone Number", text(rp, R.id.edit));
		// Eleven digits are dialed but only ten are kept and formatted; the trailing 9 is dropped.
		dial(rp, "20655512349");
		assertEquals("(206) 555-1234", text(rp, R.id.edit));
		// After the pause, openTab builds a new activity. It shows the same number, so the number
		// must be saved on pause and restored.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(rp);
		rp = reversePhone(main);
		assertEquals("(206) 555-1234", text(rp, R.id.edit));

		rp.findViewById(R.id.btn_search).performClick();
		// The expired trial sends Search to the subscription dialog rather than a lookup.
		assertEquals(AppUpdateDialogView.class.getName(), Phone.nextActivity().getComponent().getClassName());

		Intent details = Phone.search(rp, "2065551234");
		assertEquals(ContactDetailsView.class.getName(), details.getComponent().getClassName());
		assertEquals("John Smith", text(Phone.start(details), R.id.caller_name));
		// This number has several listings, so a list opens instead of details.
		assertEquals(SearchListView.class.getName(), Phone.search(rp, "2065550123").getComponent().getClassName());
		// The first lookup of the day sent the usage report and restarted the counts.
		SharedPreferences usage = rp.getSharedPreferences("usageStats", 0);
		assertEquals(1, usage.getInt("rp_rq", 0));
		assertEquals(2, usage.getInt("rp_rq_s", 0));
		assertEquals(2, usage.getInt("rp_rq_m", 0));
	}

	@Test
	public void severalListingsShowCountAndRowsWithoutEmptyFieldsAndTapOpensThatRow() throws Exception {
		SearchListView list = (SearchListView) Phone.start(Phone.search(reversePhone(), "2065550123"));
		assertEquals("2 results for (206) 555-0123", text(list, R.id.list_header));
		ListView rows = (ListView) list.findViewById(R.id.search_list);
		// Position 1 is the second listing; a null convertView makes the adapter inflate a new
		// row.
		View row = rows.getAdapter().getView(1, null, rows);
		assertEquals("Peter", ((TextView) row.findViewById(R.id.name)).getText().toString());
		assertEquals("1801 Rainier Ave S", ((TextView) row.findViewById(R.id.full_street)).getText().toString());
		// An empty business name hides its field, while the zip is present and shown.
		assertEquals(View.GONE, row.findViewById(R.id.bizName).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.zip).getVisibility());

		rows.performItemClick(row, 1, rows.getItemIdAtPosition(1));
		// The row click asks for ContactDetailsView; nextActivity fetches that intent and start
		// parcels it.
		ContactDetailsView details = (ContactDetailsView) Phone.start(Phone.nextActivity());
		assertEquals("Peter Jones", text(details, R.id.caller_name));
		assertEquals("98144", text(details, R.id.zip));
		// No coordinates, and the geocoder does not know the street: the no-map image.
		assertEquals(View.GONE, details.findViewById(R.id.map_view).getVisibility());
		assertEquals(View.VISIBLE, details.findViewById(R.id.no_map_img).getVisibility());
	}

	@Test
	public void clearKeyTakesSeparatorWithDigitAndKeyboardTypesAndDeletes() throws Exception {
		ReversePhoneView rp = reversePhone();
		dial(rp, "206555");
		// Each clear removes one digit together with any separator before it. "(206) " goes
		// straight to "(20", dropping ") " and the 6 at once. When the last digit goes, the field
		// holds the text "Phone Number", and one more clear empties it.
		String[] after = {"(206) 55", "(206) 5", "(206) ", "(20", "(2", "Phone Number", ""};
		for (String expected : after) {
			rp.findViewById(R.id.clear_button).performClick();
			assertEquals(expected, text(rp, R.id.edit));
		}
		EditText edit = (EditText) rp.findViewById(R.id.edit);
		for (int key : new int[] {KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_DEL})
			edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
		// Typing 3, 1 and 2 and then deleting once leaves "(31", so keyboard input is formatted
		// like the dial pad.
		assertEquals("(31", text(rp, R.id.edit));
	}

	@SuppressWarnings("unchecked")
	static Map<String, String> table(Intent intent) {
		// The lookup passes the parsed listing as a Serializable map under "table".
		return (Map<String, String>) intent.getSerializableExtra("table");
	}

	@Test
	public void parseResponseKeepsPersonBusinessAndPhoneOnlyListingsAndCountsUnpublished() throws Exception {
		ReversePhoneView rp = reversePhone();
		Map<String, String> person = table(Phone.search(rp, "2065551234"));
		// datatype 0 is a person, 1 a business and 2 a phone-only listing.
		assertEquals("0", person.get("datatype"));
		assertEquals("Smith", person.get("wp:lastname"));
		assertEquals("home", person.get("phType"));
		assertEquals("-122.3421", person.get("wp:longitude"));
		Map<String, String> business = table(Phone.search(rp, "2065550100"));
		assertEquals("1", business.get("datatype"));
		assertEquals("Acme Plumbing", business.get("wp:businessname"));
		assertEquals("2200 Westlake Ave N", business.get("wp:fullstreet"));
		// A field the reply lacks is left out of the map, not stored as empty.
		assertFalse(business.containsKey("wp:latitude"));
		Map<String, String> phone = table(Phone.search(rp, "2065550000"));
		assertEquals("2", phone.get("datatype"));
		assertEquals("mobile", phone.get("phType"));
		assertEquals("Example Wireless", phone.get("wp:carrier"));
		assertEquals("(206) 555-0000", phone.get("wp:fullphone"));
		assertFalse(phone.containsKey("wp:firstname") || phone.containsKey("wp:businessname"));

		assertEquals("Unpublished", table(Phone.search(rp, "13125550147")).get("wp:firstname"));
		SharedPreferences usage = rp.getSharedPreferences("usageStats", 0);
		// The three matched listings above count in rp_rq_m; the unpublished one counts in rp_rq_n
		// instead.
		assertEquals(3, usage.getInt("rp_rq_m", 0));
		assertEquals(1, usage.getInt("rp_rq_n", 0));
	}

	@Test
	public void unknownNumberDeadServerAndBadAnswerToastAndCount() throws Exception {
		ReversePhoneView rp = reversePhone();
		SharedPreferences usage = rp.getSharedPreferences("usageStats", 0);
		// Null means the lookup only toasted and asked for no screen.
		assertNull(Phone.search(rp, "2065559999"));
		assertEquals("Unknown Number", ShadowToast.getTextOfLatestToast());
		assertEquals(1, usage.getInt("rp_rq_n", 0));

		// A closed port makes the request fail to connect, counted in rp_rq_f.
		Phone.lookupAt(rp, null);
		assertNull(Phone.search(rp, "2065551234"));
		assertEquals("Network connection error", ShadowToast.getTextOfLatestToast());
		assertEquals(1, usage.getInt("rp_rq_f", 0));

		// The /subscription path answers with a reply the lookup cannot read, giving "Unknown
		// error" and a second failure.
		Phone.lookupAt(rp, "http://localhost:47086/subscription");
		assertNull(Phone.search(rp, "2065551234"));
		assertEquals("Unknown error", ShadowToast.getTextOfLatestToast());
		assertEquals(2, usage.getInt("rp_rq_f", 0));
	}
}
