/*
 * Keeps the subscription state (status code, days left and renew/upgrade URL) in one shared
 * instance. It fills that state from an XML answer fetched on a background thread and opens the
 * URL on request. Screens call getInstance with a listener to be told when a check ends, or with
 * null just to read the state. The listener is called after every attempt, whether it succeeded or
 * failed. The getters are synchronized because the worker thread writes the three fields under the
 * same lock.
 */
package com.wp.callerid;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * The subscription check. The status stays EXPIRED until the subscription service answers
 * otherwise; a failed check leaves what was kept.
 */
public class AppUpdate {
	private static AppUpdate _instance = null;

	/**
	 * Holds the application context rather than the caller's activity, since this single instance
	 * outlives any one screen.
	 */
	private final Context context;
	/**
	 * Read by the worker without a lock, so whichever listener is registered when a check ends
	 * gets that call.
	 */
	private IAppUpdateListener listener;
	private int appStatus = IAppUpdateListener.EXPIRED;
	private int daysLeft = 0;
	private String appUpdateUrl = null;

	private AppUpdate(Context context) {
		this.context = context.getApplicationContext();
	}

	/**
	 * Returns the one instance. A listener given replaces the kept one; null keeps it.
	 */
	public static synchronized AppUpdate getInstance(Context context, IAppUpdateListener listener) {
		if (_instance == null) {
			_instance = new AppUpdate(context);
		}
		if (listener != null) {
			_instance.listener = listener;
		}
		return _instance;
	}

	/**
	 * Asks the subscription service on a background thread, keeps its answer, then tells the kept
	 * listener. Does nothing while the service is disabled in the configuration.
	 */
	public void checkForUpates() {
		final AppConfig config = AppConfig.getInstance(context);
		// While disabled, no thread starts and no listener is called, so the stored state stays as
		// it was.
		if (config.isSubServiceDisabled())
			return;

		new Thread(new Runnable() {
			public void run() {
				try {
					// getDeviceId may return null; encode turns that into an empty value.
					String deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
					URL url = new URL(config.getAppSubUrl() + "?appid=" + AppConfig.encode(config.getAppId())
							+ "&subid=" + AppConfig.encode(CallerID.subId) + "&deviceid=" + AppConfig.encode(deviceId));
					// The network fetch and the XML parse both block, which is why this runs on
					// its own thread.
					Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(url.openConnection().getInputStream());
					// If a tag is missing, item(0) is null and getTextContent throws. A
					// non-numeric value throws NumberFormatException. Either way the assignment
					// below is skipped and the previous values stay.
					int status = Integer.parseInt(getValue(doc, "wp:status"));
					int days = Integer.parseInt(getValue(doc, "wp:daysleft"));
					String updateUrl = getValue(doc, "wp:url");
					// All three fields are set under the instance lock, so a reader never sees one
					// answer's status alongside another's days.
					synchronized (AppUpdate.this) {
						appStatus = status;
						daysLeft = days;
						appUpdateUrl = updateUrl;
					}
				} catch (Exception e) {
					Log.d("MS", "AppUpdate :: subscription check failed :: " + e);
				}
				// The listener is called on this worker thread, not the main thread.
				IAppUpdateListener l = listener;
				if (l != null)
					l.onUpdate(AppUpdate.this);
			}
		}, "AppUpdate").start();
	}

	private static String getValue(Document doc, String tag) {
		// Takes the first element with that tag name, trimmed. The factory is not namespace-aware
		// by default, so "wp:" is matched as part of the literal node name.
		return doc.getElementsByTagName(tag).item(0).getTextContent().trim();
	}

	public synchronized int getAppStatus() {
		return appStatus;
	}

	public synchronized int getDaysLeft() {
		return daysLeft;
	}

	public synchronized String getAppUpdateUrl() {
		return appUpdateUrl;
	}

	/**
	 * Opens the renew/upgrade URL that the subscription service gave, when there is one.
	 */
	public void update() {
		String url = getAppUpdateUrl();
		// A null or blank URL returns silently.
		if (url == null || url.trim().length() == 0)
			return;
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// NEW_TASK is required because the stored context is the application context, not an
		// activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
