/*
 * Robolectric tests drive the subscription reminder and Reverse Phone gate, the options-menu item
 * that reads Renew in the full build and Upgrade when CallerID.isAppLite is set, the Help and
 * About screens, and the hidden configuration screen stored in the hiddenPref preferences. The
 * static helpers read a TextView's text and reopen an activity's options menu on demand, and pick
 * fires a menu item and returns the activity it started after draining older ones. Each test
 * begins from Phone.launch and walks on through the activities it starts. CallerID.isAppLite is a
 * static flag shared with every other test, so each test that sets it restores it in a finally
 * block.
 */
package com.wp.callerid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The subscription dialog and menus, Help and About, the hidden configuration screen. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {
	/**
	 * The renewal address that StandInServer's subscription reply names on its default port 47086;
	 * the Renew button and every upgrade menu item are checked against this exact string.
	 */
	static final String RENEW = "http://localhost:47086/renew";

	static String text(Activity a, int id) {
		// Throws ClassCastException if the view is not a TextView and NullPointerException if the
		// id is not in the activity's layout, so a wrong id fails loudly instead of comparing
		// against nothing.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static Menu menu(Activity a) {
		// Each call closes and then reopens the menu, so titles and visibility are read from this
		// latest opening and reflect the activity's state now, such as a changed isAppLite, rather
		// than an earlier opening.
		a.closeOptionsMenu();
		a.openOptionsMenu();
		return shadowOf(a).getOptionsMenu();
	}

	/** The Upgrade/Renew item's title when shown, else null. */
	static String upgrade(Activity a) {
		// Only a hidden item gives null here; a menu without the upgrade item at all leaves item
		// null and makes the next line throw, so every screen passed in must define it.
		MenuItem item = menu(a).findItem(R.id.upgrade);
		return item.isVisible() ? item.getTitle().toString() : null;
	}

	static Intent pick(Activity a, int id) throws Exception {
		while (shadowOf(a.getApplication()).getNextStartedActivity() != null);
		// Fails the test when the menu reports the action as not performed, for example when it
		// has no item with this id.
		assertTrue(menu(a).performIdentifierAction(id, 0));
		return shadowOf(a.getApplication()).getNextStartedActivity();
	}

	@Test
	public void refusedSubscriptionOpensDialogWhoseRenewOpensTheServicesUrl() throws Exception {
		CallerID main = Phone.launch();
		// The first activity main starts is the subscription reminder; its intent is kept so the
		// same reminder can be started again further down.
		Intent reminder = Phone.nextActivity();
		Activity dialog = Phone.start(reminder);
		// The expired text and Renew label are what this test expects for StandInServer's fixed
		// subscription reply, status 2 with 0 days left.
		assertEquals(main.getString(R.string.upgrade_expired_txt), text(dialog, R.id.app_update_dia_txt));
		// The startup reminder shows its checkbox; the Reverse Phone gate further down must hide
		// it.
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.app_update_dia_ch).getVisibility());
		assertEquals("Renew", text(dialog, R.id.btn_app_update));
		dialog.findViewById(R.id.btn_app_update).performClick();
		// Renew opens the RENEW address as the data of the next started activity and finishes the
		// dialog.
		assertEquals(RENEW, Phone.nextActivity().getDataString());
		assertTrue(dialog.isFinishing());

		// The ticked box keeps the startup reminder away, not the Reverse Phone gate.
		dialog = Phone.start(reminder);
		// Ticking the box and then cancelling, not renewing, is what must stop the reminder: the
		// next start of the same intent finishes at once.
		dialog.findViewById(R.id.app_update_dia_ch).performClick();
		dialog.findViewById(R.id.btn_app_update_cancel).performClick();
		assertTrue(dialog.isFinishing());
		assertTrue(Phone.start(reminder).isFinishing());

		Activity reverse = Phone.openTab(main, "Reverse Phone");
		// The gate is the next activity after opening the tab and stays open, with its own expired
		// text and the checkbox gone.
		Activity gate = Phone.start(Phone.nextActivity());
		assertFalse(gate.isFinishing());
		assertEquals(main.getString(R.string.upgrade_reverse_ph_expired_txt), text(gate, R.id.app_update_dia_txt));
		assertEquals(View.GONE, gate.findViewById(R.id.app_update_dia_ch).getVisibility());
		gate.findViewById(R.id.btn_app_update_cancel).performClick();
		assertTrue(gate.isFinishing());
		// Cancelling the gate starts nothing else, yet a search on the Reverse Phone screen brings
		// the same AppUpdateDialogView back, so the gate appears on every search rather than once.
		assertNull(shadowOf(main.getApplication()).getNextStartedActivity());
		reverse.findViewById(R.id.btn_search).performClick();
		assertEquals(AppUpdateDialogView.class.getName(), Phone.nextActivity().getComponent().getClassName());
	}

	@Test
	public void everyMenuShowsRenewOrUpgradeByBuildAndOpensHelpSettingsAbout() throws Exception {
		CallerID main = Phone.launch();
		// The first started activity is the startup reminder, which this test discards so later
		// intents are the ones it triggers.
		Phone.nextActivity();
		ReversePhoneView reverse = (ReversePhoneView) Phone.openTab(main, "Reverse Phone");
		Activity details = Phone.start(Phone.search(reverse, "2065551234"));
		// The details screen's merge button leads to the merge screen, whose own button is pressed
		// so the activity it starts can be queued further down.
		details.findViewById(R.id.btn_merge_contact).performClick();
		Activity merge = Phone.start(Phone.nextActivity());
		merge.findViewById(R.id.merge_contact_btn).performClick();
		// Screens are walked breadth-first from this queue; Help, Settings and About screens found
		// in their menus are appended, each class only once.
		ArrayDeque<Activity> screens = new ArrayDeque<>();
		screens.add(Phone.openTab(main, "Call List"));
		screens.add(reverse);
		screens.add(details);
		screens.add(Phone.start(Phone.search(reverse, "2065550123")));
		screens.add(merge);
		screens.add(Phone.start(Phone.nextActivity()));
		Set<String> seen = new HashSet<>();
		while (!screens.isEmpty()) {
			Activity a = screens.poll();
			// seen holds simple class names, so two detail screens of the same class count once
			// and a screen reached again through a menu is not queued twice.
			seen.add(a.getClass().getSimpleName());
			// The activity's toString is the assertion message, naming the screen that failed.
			assertEquals(a.toString(), "Renew", upgrade(a));
			// The lite build fixes its flag before any screen opens: a new instance of the screen.
			CallerID.isAppLite = true;
			try {
				// The lite check runs on a new instance started from the same intent, and the
				// finally block resets the flag even when this assertion fails.
				assertEquals(a.toString(), "Upgrade", upgrade(Phone.start(a.getIntent())));
			} finally {
				CallerID.isAppLite = false;
			}
			// The upgrade item of the original full-build instance must open RENEW.
			assertEquals(RENEW, pick(a, R.id.upgrade).getDataString());
			for (int id : new int[] { R.id.help, R.id.settings, R.id.about }) {
				// A screen without a Help, Settings or About item skips that item rather than
				// failing.
				if (menu(a).findItem(id) == null)
					continue;
				Intent opened = pick(a, id);
				String name = Class.forName(opened.getComponent().getClassName()).getSimpleName();
				assertEquals(id == R.id.help ? "HelpView" : id == R.id.settings ? "Preferences" : "AboutView", name);
				// seen.add is false for a class already visited, so Help, Settings and About are
				// each started and walked once and the loop ends.
				if (seen.add(name))
					screens.add(Phone.start(opened));
			}
		}
		// Nine distinct class names: those of the starting screens plus HelpView, Preferences and
		// AboutView; a missing screen or an extra class reached from a menu changes the count.
		assertEquals(9, seen.size());
	}

	@Test
	public void withTheServiceDisabledNothingAnswersAndTheLiteBuildHidesUpgrade() throws Exception {
		CallerID first = Phone.launch();
		Phone.nextActivity();
		Activity hidden = Phone.start(new Intent().setClassName(first, HiddenScreen.class.getName()));
		((TextView) hidden.findViewById(R.id.disable_sub_edit)).setText("Y");
		// Saving Y in the disable field of the hidden screen is what turns the subscription
		// service off for the next launch.
		hidden.findViewById(R.id.btn_save).performClick();
		CallerID main = Phone.launch();
		// The 500 ms sleep and the main-looper idle let work begun by the launch on other threads
		// post back before checking that no reminder activity was started.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(main.getApplication()).getNextStartedActivity());
		// With the service off the full build still shows Renew; only the lite build hides the
		// item, so upgrade returns null.
		assertEquals("Renew", upgrade(Phone.openTab(main, "Call List")));
		CallerID.isAppLite = true;
		try {
			assertNull(upgrade(Phone.openTab(main, "Call List")));
			// The dialog started directly with showCheckBox in the lite build must carry the lite
			// title, the lite text and the Upgrade label instead of Renew.
			Activity dialog = Phone.start(new Intent(main, AppUpdateDialogView.class).putExtra("showCheckBox", true));
			assertEquals("Caller ID Lite", dialog.getTitle());
			assertEquals(main.getString(R.string.upgrade_expired_txt_lite), text(dialog, R.id.app_update_dia_txt));
			assertEquals("Upgrade", text(dialog, R.id.btn_app_update));
		} finally {
			CallerID.isAppLite = false;
		}
	}

	@Test
	public void helpAndAboutShowTheirTextsAndLinks() throws Exception {
		CallerID main = Phone.launch();
		// Help is reached through the Call List tab's Help menu item.
		Activity help = Phone.start(pick(Phone.openTab(main, "Call List"), R.id.help));
		// Nineteen texts, help_text_0 to help_text_18: each public static HelpView field must
		// equal the text of the view whose R.id field has the same name; a missing field throws
		// NoSuchFieldException.
		for (int i = 0; i <= 18; i++)
			assertEquals(HelpView.class.getField("help_text_" + i).get(null), text(help, R.id.class.getField("help_text_" + i).getInt(null)));
		// Spans are looked up over characters 0 to 100; the first URLSpan of the last help text
		// must be the support mailto link.
		URLSpan[] mail = ((Spanned) ((TextView) help.findViewById(R.id.help_text_18)).getText()).getSpans(0, 100, URLSpan.class);
		assertEquals("mailto:support@callerid.example", mail[0].getURL());
		// The footer's two links must come in this order, privacy first and terms second.
		URLSpan[] links = ((Spanned) ((TextView) help.findViewById(R.id.footer)).getText()).getSpans(0, 100, URLSpan.class);
		assertEquals("http://www.galvanor.com/privacy", links[0].getURL());
		assertEquals("http://www.galvanor.com/terms", links[1].getURL());
		// The service indicator on both Help and About opens Preferences.
		help.findViewById(R.id.service_indicator).performClick();
		assertEquals(Preferences.class.getName(), Phone.nextActivity().getComponent().getClassName());

		// About is reached from Help's own menu and must show the app name and version 1.0.
		Activity about = Phone.start(pick(help, R.id.about));
		assertEquals("Caller ID", text(about, R.id.about_app_name));
		assertEquals("Version 1.0", text(about, R.id.version));
		about.findViewById(R.id.service_indicator).performClick();
		assertEquals(Preferences.class.getName(), Phone.nextActivity().getComponent().getClassName());
	}

	@Test
	public void hiddenScreenSavesTheConfigurationThatTheNextLookupUses() throws Exception {
		CallerID main = Phone.launch();
		Intent direct = new Intent().setClassName(main, HiddenScreen.class.getName());
		Activity hidden = Phone.start(direct);
		// Default configuration before anything is saved: the lookup and subscription URLs on port
		// 47086 and N for the disable flag.
		assertEquals("http://localhost:47086/lookup", text(hidden, R.id.app_url_edit));
		assertEquals("http://localhost:47086/subscription", text(hidden, R.id.app_sub_edit));
		assertEquals("N", text(hidden, R.id.disable_sub_edit));
		((TextView) hidden.findViewById(R.id.app_url_edit)).setText("http://localhost:47086/moved");
		// The lookup URL now points at /moved, a path StandInServer answers with 404; saving
		// closes the screen and writes it under appUrl in hiddenPref.
		hidden.findViewById(R.id.btn_save).performClick();
		assertTrue(hidden.isFinishing());
		assertEquals("http://localhost:47086/moved", main.getSharedPreferences("hiddenPref", 0).getString("appUrl", null));
		ReversePhoneView reverse = (ReversePhoneView) Phone.openTab(main, "Reverse Phone");
		// The next Reverse Phone search uses the saved URL, so the 404 must surface as the
		// network-error toast.
		Phone.search(reverse, "2065551234");
		assertEquals("Network connection error", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void subscriptionUrlWithoutHttpIsRefusedAndCancelSavesNothing() throws Exception {
		CallerID main = Phone.launch();
		Activity hidden = Phone.start(new Intent().setClassName(main, HiddenScreen.class.getName()));
		((TextView) hidden.findViewById(R.id.app_sub_edit)).setText("localhost:47086/subscription");
		((TextView) hidden.findViewById(R.id.app_url_edit)).setText("http://localhost:47086/moved");
		// The subscription URL lacks http, so saving must raise the invalid-URL alert and leave
		// the screen open.
		hidden.findViewById(R.id.btn_save).performClick();
		assertEquals("Please enter valid Url!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(hidden.isFinishing());
		// Cancel then closes it without saving anything: hiddenPref stays empty, so the valid
		// lookup URL typed in the same form is dropped too and AppConfig still gives the default.
		hidden.findViewById(R.id.btn_cancel).performClick();
		assertTrue(hidden.isFinishing());
		assertTrue(main.getSharedPreferences("hiddenPref", 0).getAll().isEmpty());
		assertEquals("http://localhost:47086/lookup", AppConfig.getInstance(main).getAppUrl());
	}
}
