/*
 * Prepares the Robolectric world that StartApp and every test run in. The static server is started
 * once and stays up for later tests in the same JVM. listener is replaced on each launch, and
 * other test classes reach into it. launch depends on boot having cleared AppConfig and AppUpdate
 * and on the service's binder being installed before the launcher activity binds. The other
 * helpers drive what the app would otherwise wait on: activities started from parcelled intents,
 * the main looper run until an activity is asked for, a lookup run on the test thread, a changed
 * lookup URL, and screen captures.
 */
package com.wp.callerid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.TabHost;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import standin.ContactsProvider;
import standin.StandInServer;

/**
 * The phone's part around the app, for the start and the tests: the stand-in server, the contacts
 * provider, the permissions a phone grants at install, the service that a bind creates, the tab
 * activities, and intents parcelled on their way between activities.
 */
public final class Phone {
	/**
	 * Created only on the first boot and never stopped here.
	 */
	static StandInServer server;
	/**
	 * The service built by the most recent launch.
	 */
	static ListenerService listener;

	/** Starts the stand-in server (once), registers the contacts provider and grants the permissions. */
	public static Application boot() throws Exception {
		if (server == null) {
			// The listing and feed files are read relative to the working directory.
			server = new StandInServer(StandInServer.PORT, new File("stubs/listings.xml"), new File("stubs/feed.xml")).start();
		}
		Application app = RuntimeEnvironment.getApplication();
		// Registered under "contacts", the authority the legacy Contacts.People URIs use.
		Robolectric.setupContentProvider(ContactsProvider.class, "contacts");
		// Grants exactly the permissions the manifest requests, as an install would.
		shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		// On a phone, unbinding does not report a lost connection.
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		// A new process starts with no kept configuration or subscription state.
		AppConfig.getInstance(app).destroy();
		// Clearing the static _instance makes the next AppUpdate.getInstance build a new object,
		// as a fresh process would.
		java.lang.reflect.Field kept = AppUpdate.class.getDeclaredField("_instance");
		kept.setAccessible(true);
		kept.set(null, null);
		return app;
	}

	/** Starts the app from the launcher's intent, creating ListenerService for its bind as the system does. */
	public static CallerID launch() throws Exception {
		Application app = boot();
		// The service is created directly. Its onBind binder is then registered for the
		// ListenerService component, so the activity's bind receives this instance.
		listener = Robolectric.buildService(ListenerService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ListenerService.class), listener.onBind(null));
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The activity class comes from the manifest's launcher intent. The cast requires that
		// activity to be CallerID.
		return (CallerID) Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
	}

	/** Opens the activity of the tab with this tag, from the tab's intent. */
	public static Activity openTab(CallerID main, String tag) throws Exception {
		TabHost.TabSpec spec = shadowOf(main.getTabHost()).getSpecByTag(tag);
		return start(shadowOf(spec).getContentAsIntent());
	}

	/** Starts the activity an intent names, parcelled as the system passes it. */
	public static Activity start(Intent intent) throws Exception {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// Parcelling the intent before use means any extra that cannot survive a Parcel fails
		// here, as it would between real activities.
		return Robolectric.buildActivity(type, parcel(intent)).setup().get();
	}

	static Intent parcel(Intent intent) {
		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		// Rewinds to the start; without it, createFromParcel would begin reading where writing
		// ended.
		parcel.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		return copy;
	}

	/** Runs the main looper until the app asks to start an activity (at most 10 s), and returns that intent. */
	public static Intent nextActivity() throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			// Idling each pass runs work posted to the main looper, including work posted from
			// background threads, so a pending startActivity can happen.
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (intent != null)
				return intent;
			Thread.sleep(20);
		}
		// Null after 10 s with no activity request; StartApp checks for this.
		return null;
	}

	/**
	 * What Reverse Phone's Search runs once the number and the licence check have passed: the
	 * lookup, on this thread. Returns the screen it asks for, or null when it only toasts.
	 */
	public static Intent search(ReversePhoneView rp, String number) {
		rp.phNumber = number;
		rp.usageReport = rp.getUsageString();
		// Dialog 1 is opened as Search opens it before the lookup.
		rp.showDialog(1);
		rp.run();
		// Runs what the lookup posted to the main looper, such as toasts and activity starts,
		// before the result is read.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(rp.getApplication()).getNextStartedActivity();
	}

	/** Points the lookup at another URL, as HiddenScreen's Save does; a closed port when url is null. */
	public static void lookupAt(android.content.Context context, String url) throws Exception {
		if (url == null) {
			// Binding port 0 gets a free port, and closing the socket leaves nothing listening
			// there, so requests to the URL fail to connect.
			try (ServerSocket socket = new ServerSocket(0)) {
				url = "http://localhost:" + socket.getLocalPort() + "/lookup";
			}
		}
		AppConfig c = AppConfig.getInstance(context);
		// Every other configuration value is passed back unchanged, so only the lookup URL
		// differs.
		c.onConfigChange(c.getAppId(), c.getAppVer(), c.getSecret(), url, c.getAppSubUrl(), c.getRemDays(), "N");
	}

	/** Saves what the view shows, at a phone's 480x800, as target/screens/NAME.png. */
	public static File screenshot(View view, String name) throws Exception {
		// Width is exactly 480 and height at most 800; the layout then uses whatever height was
		// measured.
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
		view.layout(0, 0, 480, view.getMeasuredHeight());
		// createBitmap rejects a zero height, so a view that measures empty still gets a
		// one-pixel-high image.
		Bitmap bitmap = Bitmap.createBitmap(480, Math.max(1, view.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/**
	 * A phone's check of service intents: an app that targets SDK 20 or lower may bind with an
	 * implicit intent (robolectric.properties puts this in place of Robolectric's stricter one).
	 */
	@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
	public static class ServiceIntents extends ShadowContextImpl {
		@Override
		protected void validateServiceIntent(Intent service) {
			// Apps targeting above 20 get the stricter default check; lower targets skip
			// validation, so implicit intents can bind.
			if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion > 20)
				super.validateServiceIntent(service);
		}
	}
}
