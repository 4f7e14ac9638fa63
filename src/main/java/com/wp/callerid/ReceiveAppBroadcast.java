/*
 * Reacts to package broadcasts about the single package named in the URI checks, and only while
 * CallerID.isAppLite is true. Any action other than removal for that package clears the service
 * and boot flags, sets isNewAppAvail, and turns off and finishes the live CallerID screen. Removal
 * of that package restores both flags, clears isNewAppAvail and starts ListenerService again. Both
 * branches write the same three keys in "CallerIDPrefsFile".
 */
package com.wp.callerid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

public class ReceiveAppBroadcast extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("MS-broadcast", "app isntalled/uninstalled broadcast:: " + intent + " intent.getAction() :: " + intent.getAction() +" CallerID.isAppLite :: "+ CallerID.isAppLite);
		
		// The first branch matches every action except ACTION_PACKAGE_REMOVED, including a null
		// action, so an added or replaced event for that package lands here. compareTo returning 0
		// means the data URI equals the parsed one exactly.
		if (!Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())
				&& intent.getData().compareTo(Uri.parse("package:com.galvanor.callerid"))==0 && CallerID.isAppLite) {
			Log.d("MS-broadcast", "disabling old service");
			// Mode 0 is Context.MODE_PRIVATE.
			SharedPreferences pref = context.getSharedPreferences("CallerIDPrefsFile", 0);
			SharedPreferences.Editor ed = pref.edit();
			ed.putBoolean("startService", false);
			ed.putBoolean("boot", false);
			ed.putBoolean("isNewAppAvail", true);
			// commit writes synchronously, so the flags are stored before the screen is shut down.
			ed.commit();

			// _instance is a static reference that is null when no CallerID screen exists; turnOff
			// runs before finish.
			if (CallerID._instance != null) {
				CallerID._instance.turnOff();
				CallerID._instance.finish();
			}
		} else if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)
				&& intent.getData().compareTo(Uri.parse("package:com.galvanor.callerid"))==0 && CallerID.isAppLite) {
			Log.d("MS-broadcast", "enabling old service");
			SharedPreferences pref = context.getSharedPreferences("CallerIDPrefsFile", 0);
			SharedPreferences.Editor ed = pref.edit();
			ed.putBoolean("startService", true);
			ed.putBoolean("boot", true);
			ed.putBoolean("isNewAppAvail", false);

			ed.commit();

			// Started only after the restored flags are committed.
			context.startService(new Intent(context, ListenerService.class));
		}
	}
}
