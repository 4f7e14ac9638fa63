/*
 * Robolectric tests drive the daily update check, the app's reaction to package install and
 * removal broadcasts, and the new-app screen. alarm finds the alarm that repeats daily, runs
 * UpdaterService from its saved intent and waits for it to stop itself; broadcast hands a package
 * intent to every receiver the manifest declares for it, one after another on the test thread.
 * Results are read back from CallerID.isUpdateable, the private file named update, the
 * CallerID.PREFS_NAME preferences and the activities and services started. Phone.server and
 * CallerID.isAppLite are static and shared with other tests, so each test that changes them
 * restores them in a finally block.
 */
package com.wp.callerid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/** The daily update check and the package broadcasts with the new-app screen. */
@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {

	/** Runs UpdaterService as the system does when ListenerService's alarm goes off, and waits for it to stop itself. */
	static void alarm(Context context) throws Exception {
		// updater stays null when no alarm repeats daily, and the assertion below then fails with
		// NullPointerException; with several daily alarms the last one listed wins.
		Intent updater = null;
		for (ScheduledAlarm alarm : shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms())
			if (alarm.interval == AlarmManager.INTERVAL_DAY)
				updater = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(UpdaterService.class.getName(), updater.getComponent().getClassName());
		// Only create is driven, not start, so the service is expected to begin its check from
		// onCreate; the loop then polls up to 500 times 20 ms, about 10 seconds, for stopSelf.
		UpdaterService service = Robolectric.buildService(UpdaterService.class, updater).create().get();
		for (int i = 0; i < 500 && !shadowOf(service).isStoppedBySelf(); i++)
			Thread.sleep(20);
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	/** The system's delivery of a package broadcast to the receivers the manifest declares for it. */
	static void broadcast(Context context, String action, String pkg) throws Exception {
		// The package travels in the intent data as a package: URI, the word package, a colon and
		// the package name.
		Intent intent = new Intent(action, Uri.parse("package:" + pkg));
		// Each receiver whose manifest filter matches is made through its no-argument constructor
		// and called directly, so whatever onReceive does itself is visible as soon as this
		// returns.
		for (ResolveInfo r : context.getPackageManager().queryBroadcastReceivers(intent, 0))
			((BroadcastReceiver) Class.forName(r.activityInfo.name).newInstance()).onReceive(context, intent);
	}

	@Test
	public void dailyAlarmRecordsTheNewerVersionInTheFeed() throws Exception {
		CallerID main = Phone.launch();
		alarm(main);
		// The served stubs/feed.xml carries version 2 (the next test rewrites its >2<), so the
		// record must read callerid-2.
		assertTrue(main.isUpdateable());
		assertEquals("callerid-2", new String(Files.readAllBytes(main.getFileStreamPath("update").toPath())));
	}

	@Test
	public void equalVersionOrUnreadableFeedRemovesTheRecord() throws Exception {
		CallerID main = Phone.launch();
		// A temporary copy of the feed lets each round rewrite or delete it; StandInServer reads
		// the feed file anew for every /version request, so a change counts at the next alarm.
		File feed = File.createTempFile("feed", ".xml");
		// The running server is stopped first because the new one binds the same port 47086.
		Phone.server.stop();
		Phone.server = new StandInServer(StandInServer.PORT, new File("stubs/listings.xml"), feed).start();
		try {
			// Each round first records an update from the version-2 feed, then sets the version to
			// 1, empty or x, or deletes the file so /version fails with status 500, and expects
			// the record gone; a null message marks the deletion round.
			for (String version : new String[] { "1", "", "x", null }) {
				Files.copy(new File("stubs/feed.xml").toPath(), feed.toPath(), StandardCopyOption.REPLACE_EXISTING);
				alarm(main);
				assertTrue(main.isUpdateable());
				if (version == null)
					feed.delete();
				else
					Files.writeString(feed.toPath(), Files.readString(feed.toPath()).replace(">2<", ">" + version + "<"));
				alarm(main);
				assertFalse(version, main.isUpdateable());
			}
		} finally {
			// The default server is restored on the same port, after stopping the temporary one,
			// so later tests see the usual listings and feed.
			Phone.server.stop();
			Phone.server = new StandInServer(StandInServer.PORT, new File("stubs/listings.xml"), new File("stubs/feed.xml")).start();
			feed.delete();
		}
	}

	@Test
	public void fullBuildLeavesSettingsAloneAndNewAppScreenOffersUninstall() throws Exception {
		CallerID main = Phone.launch();
		// In the full build, installing or removing the full app's package must leave these
		// preferences empty and main running.
		broadcast(main, Intent.ACTION_PACKAGE_ADDED, "com.galvanor.callerid");
		broadcast(main, Intent.ACTION_PACKAGE_REMOVED, "com.galvanor.callerid");
		assertTrue(main.getSharedPreferences(CallerID.PREFS_NAME, 0).getAll().isEmpty());
		assertFalse(main.isFinishing());
		assertTrue(main.isStarted());

		Intent direct = new Intent().setClassName(main, UpdatedAppAvailDialogView.class.getName());
		UpdatedAppAvailDialogView screen = (UpdatedAppAvailDialogView) Phone.start(direct);
		assertEquals("Caller ID Lite", screen.getTitle());
		assertEquals(main.getString(R.string.updated_app_avail_dia_txt), SubscriptionTest.text(screen, R.id.updated_app_avail_dia));
		assertEquals("Close", SubscriptionTest.text(screen, R.id.btn_light_app_close));
		// Uninstall requests ACTION_DELETE for the lite package and leaves the screen open; only
		// Close finishes it.
		screen.findViewById(R.id.btn_light_app_uninstall).performClick();
		Intent uninstall = shadowOf(main.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:com.webascender.callerid", uninstall.getDataString());
		assertFalse(screen.isFinishing());
		screen.findViewById(R.id.btn_light_app_close).performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void liteBuildStepsAsideForTheFullAppAndBackWhenItIsRemoved() throws Exception {
		CallerID main = Phone.launch();
		Application app = main.getApplication();
		SharedPreferences prefs = main.getSharedPreferences(CallerID.PREFS_NAME, 0);
		CallerID.isAppLite = true;
		try {
			// An unrelated package changes nothing; the full app's package turns startService and
			// boot off, sets isNewAppAvail, and stops and finishes main.
			broadcast(main, Intent.ACTION_PACKAGE_ADDED, "com.other.app");
			assertTrue(prefs.getAll().isEmpty());
			broadcast(main, Intent.ACTION_PACKAGE_ADDED, "com.galvanor.callerid");
			// Each getBoolean default is the opposite of the expected value, so a key that was
			// never written fails the assertion.
			assertFalse(prefs.getBoolean("startService", true));
			assertFalse(prefs.getBoolean("boot", true));
			assertTrue(prefs.getBoolean("isNewAppAvail", false));
			assertFalse(main.isStarted());
			assertTrue(main.isFinishing());

			// The next start shows only the new-app dialog, whose Uninstall asks to remove the lite app.
			main = Phone.launch();
			// The new-app prompt is a Dialog shown over main, not an activity, so it is taken from
			// ShadowDialog.
			Dialog dialog = ShadowDialog.getLatestDialog();
			dialog.findViewById(R.id.btn_light_app_uninstall).performClick();
			assertEquals("package:com.webascender.callerid", shadowOf(app).getNextStartedActivity().getDataString());
			dialog.findViewById(R.id.btn_light_app_close).performClick();
			assertTrue(main.isFinishing());

			while (shadowOf(app).getNextStartedService() != null);
			broadcast(main, Intent.ACTION_PACKAGE_REMOVED, "com.galvanor.callerid");
			// Removing the full app turns the three flags back and starts ListenerService.
			assertTrue(prefs.getBoolean("startService", false));
			assertTrue(prefs.getBoolean("boot", false));
			assertFalse(prefs.getBoolean("isNewAppAvail", true));
			assertEquals(ListenerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		} finally {
			CallerID.isAppLite = false;
		}
	}
}
