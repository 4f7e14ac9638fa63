/*
 * On the boot broadcast, starts ListenerService unless the saved "boot" setting is off.
 */
package com.wp.callerid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Starts the Caller ID service when the phone boots, if "Start Automatically" ("boot") is on.
 */
public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences settings = context.getSharedPreferences(CallerID.PREFS_NAME, 0);
		// "boot" defaults to true, so the service starts when nothing has been saved yet.
		if (settings.getBoolean("boot", true)) {
			context.startService(new Intent(context, ListenerService.class));
		}
	}
}
