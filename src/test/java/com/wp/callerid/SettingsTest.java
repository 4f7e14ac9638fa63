/*
 * Tests the Preferences screen reached from the call list's service indicator, and the response to
 * BOOT_COMPLETED. The first test unticks every setting and checks the results: listening stops,
 * the indicators show off, nothing starts at boot, and the four keys are saved false. It then
 * turns Caller ID back on against a new service and checks that calls are identified again.
 * Preferences is always built from the intent the app asked for, passed through a Parcel. The
 * order of steps matters because saving happens on pause.
 */
package com.wp.callerid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	static int indicator(Activity screen) {
		// The resource id the indicator's drawable was created from, compared with R.drawable.on
		// and R.drawable.off.
		return shadowOf(((ImageView) screen.findViewById(R.id.service_indicator)).getDrawable()).getCreatedFromResId();
	}

	/** Opens the Preferences the app asked for and ticks or unticks the checkboxes at these rows. */
	static ActivityController<Preferences> toggle(Intent intent, int... rows) {
		ActivityController<Preferences> prefs = Robolectric.buildActivity(Preferences.class, Phone.parcel(intent)).setup();
		// Idling lets the preference list fill in before rows are read by index.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = prefs.get().getListView();
		for (int row : rows)
			list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
		return prefs;
	}

	static Intent boot(Application app) {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		// Null when the broadcast asked for no service start.
		return shadowOf(app).getNextStartedService();
	}

	@Test
	public void callerIdSwitchTurnsListenerOffAndOnAndSettingsAreSaved() throws Exception {
		CallerID main = Phone.launch();
		Phone.nextActivity();
		Intent tab = shadowOf(shadowOf(main.getTabHost()).getSpecByTag(main.getString(R.string.call_list))).getContentAsIntent();
		ActivityController<CallLogView> calls = Robolectric.buildActivity(CallLogView.class, Phone.parcel(tab)).setup();
		assertEquals(R.drawable.on, indicator(calls.get()));
		calls.get().findViewById(R.id.service_indicator).performClick();
		Intent settings = Phone.nextActivity();
		calls.pause().stop();
		while (shadowOf(main.getApplication()).getNextStartedService() != null);

		// Untick all four: Caller ID, Notifications, Use Always, Start Automatically.
		ActivityController<Preferences> prefs = toggle(settings, 0, 1, 2, 3);
		// Unticking Caller ID stops listening at once: a ring shows nothing and is not even
		// counted (ic_ct stays -1).
		assertFalse(main.isStarted());
		IncomingCallTest.ringUnseen("2065551234");
		assertEquals(-1, IncomingCallTest.usage("ic_ct"));
		// Pausing the screen saves the settings, so the saved values are read only after this.
		prefs.pause().stop().destroy();

		SharedPreferences saved = main.getSharedPreferences(CallerID.PREFS_NAME, 0);
		for (String key : new String[] { "startService", "notify", "wpInfo", "boot" })
			assertFalse(key, saved.getBoolean(key, true));
		// Restarting runs the start and resume callbacks, so the indicator is read again from the
		// new setting.
		calls.restart();
		assertEquals(R.drawable.off, indicator(calls.get()));
		assertEquals(R.drawable.off, indicator(Phone.openTab(main, main.getString(R.string.reverse_phone))));
		// Null because Start Automatically is now off.
		assertNull(boot(main.getApplication()));

		// Off and unbound, the service may be stopped by the system; one it made while Caller ID
		// was off never listened. The next bind gets a new service.
		Phone.listener.onDestroy();
		Robolectric.buildService(ListenerService.class).create().destroy();
		ListenerService fresh = Robolectric.buildService(ListenerService.class).create().get();
		// Only the new service's binder is registered, so the bind that follows reaches it.
		shadowOf(main.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(main, ListenerService.class), fresh.onBind(null));
		// Ticking only row 0 turns Caller ID back on, leaving the other three off.
		prefs = toggle(settings, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isStarted());
		assertEquals("John Smith", IncomingCallTest.name("2065551234"));
		prefs.pause();
		// The pause saves startService as true.
		assertTrue(saved.getBoolean("startService", false));
	}

	@Test
	public void bootStartsListenerServiceWhenStartAutomaticallyIsOn() throws Exception {
		// Boots without launching, so there are no saved preferences, and the boot broadcast still
		// starts the service.
		Application app = Phone.boot();
		Intent start = boot(app);
		assertEquals(ListenerService.class.getName(), start.getComponent().getClassName());
		// The system creates the service it was asked to start; it listens for calls.
		Robolectric.buildService(ListenerService.class, start).create().startCommand(0, 1);
		assertEquals("John Smith", IncomingCallTest.name("2065551234"));
	}
}
