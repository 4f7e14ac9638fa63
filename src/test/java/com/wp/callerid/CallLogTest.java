/*
 * Robolectric tests for the Call List. Two simulated rings are stored, shown newest first, opened
 * into details, and deleted first one at a time and then all at once. A second test checks the
 * relative-time text of CallLogViewBinder on both sides of each unit boundary. The first
 * nextActivity after launch takes the start-up subscription dialog.
 */
package com.wp.callerid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.MatrixCursor;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallLogTest {

	static String row(ListView list, int position, int id) {
		// Runs pending main-looper work, so the list has built its rows before getChildAt reads
		// them.
		shadowOf(Looper.getMainLooper()).idle();
		return IncomingCallTest.text(list.getChildAt(position), id);
	}

	@Test
	public void callListShowsStoredCallsNewestFirstOpensDetailsAndClears() throws Exception {
		CallerID main = Phone.launch();
		Phone.nextActivity();
		IncomingCallTest.ring("2065551234");
		IncomingCallTest.ring("2065550100");
		assertNotNull(IncomingCallTest.notification());

		Activity calls = Phone.openTab(main, main.getString(R.string.call_list));
		// Opening the Call List tab clears the ring's notification.
		assertNull(IncomingCallTest.notification());
		ListView list = (ListView) calls.findViewById(R.id.calls_list);
		assertEquals(2, list.getChildCount());
		// Newest first: the later ring, 2065550100, is row 0, shown with dashes as 206-555-0100.
		assertEquals("Acme Plumbing", row(list, 0, R.id.calls_text1));
		assertEquals("206-555-0100", row(list, 0, R.id.calls_text3));
		assertTrue(row(list, 0, R.id.calls_text4).endsWith(" secs ago"));
		assertEquals("John Smith", row(list, 1, R.id.calls_text1));

		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		Intent details = Phone.nextActivity();
		assertEquals(ContactDetailsView.class.getName(), details.getComponent().getClassName());
		assertEquals(list.getItemIdAtPosition(0), details.getLongExtra("id", -1));
		// A stored call opens details with reverse_search false; the default true would catch a
		// missing extra.
		assertFalse(details.getBooleanExtra("reverse_search", true));

		// With a trackball or D-pad the second row is selected, then cleared.
		list.requestFocus();
		// D-pad down moves the selection from row 0 to row 1, so clear_call removes John Smith and
		// Acme Plumbing remains.
		calls.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
		shadowOf(calls).clickMenuItem(R.id.clear_call);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Acme Plumbing", row(list, 0, R.id.calls_text1));

		shadowOf(calls).clickMenuItem(R.id.clear_list);
		// An empty list hides the ListView and shows the empty text instead.
		assertEquals(View.GONE, list.getVisibility());
		assertEquals(main.getString(R.string.call_list_empty), IncomingCallTest.text(calls.getWindow().getDecorView(), R.id.calls_text));
	}

	@Test
	public void timesChangeUnitAtEachBoundaryAndShowTheDateFromSevenDays() throws Exception {
		Activity any = Phone.launch();
		CallLogViewBinder binder = new CallLogViewBinder();
		TextView view = new TextView(any);
		view.setId(R.id.calls_text4);
		MatrixCursor cursor = new MatrixCursor(new String[] { "created_date" });
		long now = System.currentTimeMillis();
		// Ages in seconds, in pairs on either side of each boundary: 59/60, 3599/3600,
		// 86399/86400, 604799/604800.
		long[] ages = { 59, 60, 3599, 3600, 86399, 86400, 604799, 604800 };
		for (long age : ages)
			cursor.addRow(new Object[] { String.valueOf(now - age * 1000 - 500) });
		String[] shown = { "59 secs ago", "1 min ago", "59 mins ago", "1 hr ago", "23 hrs ago", "1 day ago", "6 days ago",
				DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.US).format(new Date(now - 604800500)) };
		for (int i = 0; i < ages.length; i++) {
			cursor.moveToPosition(i);
			assertTrue(binder.setViewValue(view, cursor, 0));
			assertEquals(shown[i], view.getText().toString());
		}
		view.setId(R.id.calls_text1);
		// For any view other than calls_text4 the binder returns false, leaving that view to the
		// default binding.
		assertFalse(binder.setViewValue(view, cursor, 0));
	}
}
