/*
 * Exercises the app's incoming-call handling under Robolectric. Each test sets the shadow
 * telephony call state to ringing and reads back what the app produced: the toast's fields, the
 * "calls" table, the posted notification and the counters in the "usageStats" preferences. ring,
 * name and ringUnseen always return the phone to idle, so calls within one test follow one another
 * like separate real calls. Each test first calls Phone.launch so ListenerService exists and is
 * bound before anything rings. Counters carry over from one ring to the next within a test, so
 * later assertions depend on the order of the earlier rings.
 */
package com.wp.callerid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Contacts;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {

	/** Rings with the number as the phone delivers it, and returns the call toast's view once the lookup has ended. */
	static View ring(String number) throws InterruptedException {
		ShadowTelephonyManager tm = phone();
		// The shadow hands the new state and number to the phone state listeners registered on
		// this TelephonyManager, which is how the app learns of the call.
		tm.setCallState(TelephonyManager.CALL_STATE_RINGING, number);
		try {
			// Up to 500 checks with a 20 ms sleep after each failed one, about 10 s in all, before
			// giving up.
			for (int i = 0; i < 500; i++, Thread.sleep(20)) {
				Toast toast = ShadowToast.getLatestToast();
				// The toast first reads "Searching..." while the lookup runs. Requiring both the
				// final text and no thread still inside RetrieveInformation keeps the later
				// database, notification and counter checks from reading state the lookup may
				// still be writing.
				if (toast != null && !"Searching...".equals(text(toast.getView(), R.id.incoming_caller_name)) && !lookingUp())
					return toast.getView();
			}
			throw new AssertionError("no answer shown for " + number);
		} finally {
			// Runs even when the AssertionError is thrown, so a failed ring does not leave the
			// phone ringing into the next call.
			tm.setCallState(TelephonyManager.CALL_STATE_IDLE, "");
		}
	}

	/** A call that rings and ends without the app showing anything. */
	static void ringUnseen(String number) {
		ShadowTelephonyManager tm = phone();
		tm.setCallState(TelephonyManager.CALL_STATE_RINGING, number);
		// Checked straight after ringing, with no wait. Because getLatestToast also sees toasts
		// from earlier rings in the same test, this only holds when nothing has been shown earlier
		// in the test.
		assertNull(ShadowToast.getLatestToast());
		tm.setCallState(TelephonyManager.CALL_STATE_IDLE, "");
	}

	static ShadowTelephonyManager phone() {
		// Always the application's own TelephonyManager, so the shadow is the one the app's
		// listener registered with.
		return shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE));
	}

	/** The caller name shown for a call from this number. */
	static String name(String number) throws InterruptedException {
		return text(ring(number), R.id.incoming_caller_name);
	}

	static boolean lookingUp() {
		// Scans every live thread's stack for a frame of a method named RetrieveInformation;
		// finding one means a lookup is still running somewhere.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for (StackTraceElement frame : stack)
				if (frame.getMethodName().equals("RetrieveInformation"))
					return true;
		return false;
	}

	static String text(View view, int id) {
		View v = view.findViewById(id);
		// Any view not VISIBLE (GONE or INVISIBLE) gives null, so assertNull(text(...)) checks
		// that a field is hidden, not that it is empty. The id must exist in the view, or
		// findViewById returns null and this throws.
		return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : null;
	}

	static int usage(String counter) {
		// The -1 default separates a counter that was never written from one reset to 0. For
		// example, ic_rq stays -1 when no lookup was ever made.
		return RuntimeEnvironment.getApplication().getSharedPreferences("usageStats", 0).getInt(counter, -1);
	}

	static Notification notification() {
		// The notification is posted under the id R.id.calls_list; this returns null when none was
		// posted, which a later test relies on when notifications are off.
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.calls_list);
	}

	@Test
	public void ringingCallIsIdentifiedStoredAndNotified() throws Exception {
		CallerID main = Phone.launch();
		View toast = ring("2065551234");

		assertEquals(main.getString(R.string.app_name), text(toast, R.id.incoming_app_name));
		assertNull(text(toast, R.id.incoming_extra_info));
		assertEquals("John Smith", text(toast, R.id.incoming_caller_name));
		assertEquals("100 Pine St\nSeattle, WA", text(toast, R.id.incoming_caller_location));
		assertNull(text(toast, R.id.incoming_telemarket_name));
		assertEquals(View.GONE, toast.findViewById(R.id.tele_icon).getVisibility());
		assertEquals("-trial expired-", text(toast, R.id.sub_expiration_note));

		SQLiteDatabase db = new CallDatabase(main).getReadableDatabase();
		assertEquals(1, DatabaseUtils.queryNumEntries(db, "calls"));
		// Joining the columns with '|' in a fixed order lets one string comparison check all eight
		// of them. The number was rung as ten bare digits but is stored with dashes.
		assertEquals("206-555-1234|John Smith|100 Pine St|Seattle|WA|98101|home|47.6101", DatabaseUtils.stringForQuery(db,
				"SELECT number||'|'||name||'|'||street||'|'||city||'|'||state||'|'||zip||'|'||type||'|'||latitude FROM calls", null));

		Notification n = notification();
		assertEquals("Identified Call", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("206-555-1234", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("com.galvanor.callerid.CallerID", shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

		// The first call of the day sends the day's usage report, then counts afresh from this call.
		for (String counter : new String[] { "ic_ct", "ic_rq", "ic_rq_s", "ic_rq_m" })
			assertEquals(1, usage(counter));
		// The key exists after the reset, so it reads 0 rather than -1; it stays 0 because this
		// number was found.
		assertEquals(0, usage("ic_rq_n"));
		// A positive time here records when the day's report went out.
		assertTrue(main.getSharedPreferences("usageStats", 0).getLong("lastTimeIncomingDataSent", 0) > 0);
	}

	@Test
	public void telemarketerAndNamelessListingsAndALaterCallOfTheDay() throws Exception {
		Phone.launch();
		// This first ring sends the day's report and resets the counters, so the counts below
		// start from it.
		ring("2065551234");

		// The number arrives with a leading "+1" and is still matched to its listing.
		View toast = ring("+18005550199");
		assertEquals("Suspected Telemarketer", text(toast, R.id.incoming_caller_name));
		assertEquals("Omaha, NE", text(toast, R.id.incoming_caller_location));
		assertNull(text(toast, R.id.incoming_telemarket_name));
		// A telemarketer shows its label in the caller-name field; the separate telemarket name
		// and icon stay hidden.
		assertEquals(View.GONE, toast.findViewById(R.id.tele_icon).getVisibility());
		assertEquals("-trial expired-", text(toast, R.id.sub_expiration_note));

		toast = ring("2065550000");
		assertEquals("Unknown Caller", text(toast, R.id.incoming_caller_name));
		assertEquals("Seattle, WA", text(toast, R.id.incoming_caller_location));

		Notification n = notification();
		// The title is plural once the notification covers more than one call.
		assertEquals("Identified Calls", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// No second report within the day: the counters go on from the first call's reset. The
		// nameless listing counts as not known.
		assertEquals(3, usage("ic_ct"));
		assertEquals(3, usage("ic_rq_s"));
		assertEquals(2, usage("ic_rq_m"));
		assertEquals(1, usage("ic_rq_n"));
	}

	@Test
	public void unlistedServerDownBadReplyAndNoNetworkEachShowTheirToast() throws Exception {
		CallerID main = Phone.launch();
		// Notifications are turned off before any call rings, which is why notification() is still
		// null after the next ring.
		main.getSharedPreferences(ListenerService.PREFS_NAME, 0).edit().putBoolean("notify", false).commit();
		// An unlisted number counts both as a successful request (ic_rq_s) and as not found
		// (ic_rq_n).
		assertEquals("Unlisted caller", name("2065559999"));
		assertEquals(1, usage("ic_rq_n"));
		assertEquals(1, usage("ic_rq_s"));

		assertEquals("John Smith", name("2065551234"));
		assertNull(notification());

		// Pairs of lookup URL and expected caller name, which is why the loop steps by 2. A null
		// URL becomes a closed port and gives "Network connection error"; the /version path
		// answers with a reply the lookup cannot use and gives "Unknown error".
		String[] answers = { null, "Network connection error", "http://localhost:47086/version", "Unknown error" };
		for (int i = 0; i < answers.length; i += 2) {
			Phone.lookupAt(main, answers[i]);
			assertEquals(answers[i + 1], name("2065551234"));
		}

		// Airplane mode: every network disconnected.
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Every network is marked DISCONNECTED through its shadow, so the app's connectivity check
		// fails.
		for (NetworkInfo network : cm.getAllNetworkInfo())
			shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		assertEquals("3G or WiFi connection not found", name("2065551234"));
		// Worked count: the three failures are the closed port, the bad reply and no network.
		// ic_rq is 5 because every lookup since the first call's reset is counted: unlisted, John
		// Smith, the two bad URLs and no network.
		assertEquals(3, usage("ic_rq_f"));
		assertEquals(5, usage("ic_rq"));
	}

	@Test
	public void numbersInContactsAreLookedUpOnlyWithUseAlways() throws Exception {
		CallerID main = Phone.launch();
		ContentResolver cr = main.getContentResolver();
		ContentValues row = new ContentValues();
		row.put(Contacts.People.NAME, "John Smith");
		// The contact is inserted through the legacy Contacts provider registered by Phone.boot,
		// with the number stored in a formatted style.
		Uri john = cr.insert(Contacts.People.CONTENT_URI, row);
		row.clear();
		row.put(Contacts.Phones.NUMBER, "(206) 555-1234");
		cr.insert(Uri.withAppendedPath(john, "phones"), row);

		SharedPreferences settings = main.getSharedPreferences(ListenerService.PREFS_NAME, 0);
		settings.edit().putBoolean("wpInfo", false).commit();
		// With wpInfo off, a caller found in contacts is counted (ic_ct 1) but never looked up, so
		// ic_rq is still unwritten (-1). The ring uses "+1" and bare digits while the contact
		// holds "(206) 555-1234", so the contact match works across formats.
		ringUnseen("+12065551234");
		assertEquals(1, usage("ic_ct"));
		assertEquals(-1, usage("ic_rq"));

		settings.edit().putBoolean("wpInfo", true).commit();
		assertEquals("John Smith", name("+12065551234"));
		// A number not in contacts is looked up without "Use Always".
		settings.edit().putBoolean("wpInfo", false).commit();
		assertEquals("Acme Plumbing", name("2065550100"));
	}

	@Test
	public void numberRules() throws Exception {
		Phone.launch();
		// MyPhoneStateListener is an inner class, so it needs the ListenerService that launch
		// stored in Phone.listener.
		ListenerService.MyPhoneStateListener l = Phone.listener.new MyPhoneStateListener();
		// Only 10 digits, or 11 digits starting with 1, pass. Seven digits, twelve digits, dashes
		// and the empty string fail.
		assertTrue(l.IsValidNumber("2065551234"));
		assertTrue(l.IsValidNumber("12065551234"));
		assertFalse(l.IsValidNumber("5551234"));
		assertFalse(l.IsValidNumber("206555123456"));
		assertFalse(l.IsValidNumber("206-555-1234"));
		assertFalse(l.IsValidNumber(""));
		// FormatNumber adds dashes according to length: 11 digits become 1-AAA-BBB-CCCC, 10 become
		// AAA-BBB-CCCC and 7 become BBB-CCCC.
		assertEquals("1-206-555-1234", l.FormatNumber("12065551234"));
		assertEquals("206-555-1234", l.FormatNumber("2065551234"));
		assertEquals("555-1234", l.FormatNumber("5551234"));
		// The leading 1 is removed from an 11-digit number; a 10-digit number comes back
		// unchanged.
		assertEquals("2065551234", l.TrimCountryCode("12065551234"));
		assertEquals("2065551234", l.TrimCountryCode("2065551234"));
	}
}
