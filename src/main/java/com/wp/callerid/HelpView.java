/*
 * Shows a help screen: onCreate fills a fixed help layout with the string constants below, picks
 * the title from the static CallerID.isAppLite flag, adds word links to the footer and makes the
 * service indicator open Preferences. The options menu offers settings, upgrade and about. The
 * upgrade item starts hidden and is shown as "upgrade" in the lite app or as "renew" when the
 * AppUpdate status is not FULL_IMPL. onCreateOptionsMenu builds the menu once, and
 * onPrepareOptionsMenu re-derives the upgrade item's visibility each time the menu is about to be
 * shown.
 */
package com.wp.callerid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

/**
 * Activity to show help pages for the caller id app
 */
public class HelpView extends Activity implements View.OnClickListener{

	/**
	 * Each constant is written into the TextView whose id has the same name in onCreate, so adding
	 * a help line means adding both a constant here and a matching view id in help_layout.
	 */
	public static final String help_text_0 = "Thank you for using Caller ID by GalvaNor!";	
	public static final String help_text_1 = "How it works:";
	public static final String help_text_2 = "Caller ID will look up incoming calls using GalvaNor and display the name, location, or other information associated with that phone number while the call is ringing.";
	public static final String help_text_3 = "Call List:";
	public static final String help_text_4 = "Scan the Call List to see what numbers Caller ID has identified recently.  Select any name to view detailed information including location and map if available.    Then, you can call the phone number or add it to a new or existing entry in your phone address book.";
	public static final String help_text_5 = "Reverse Phone:";
	public static final String help_text_6 = "Use Reverse Phone  to look up numbers any time, included text messages or missed calls.";
	public static final String help_text_7 = "Settings:";
	public static final String help_text_8 = "Caller ID: Turn Caller ID service on or off for incoming calls";
	public static final String help_text_9 = "Notifications:  If checked, Caller ID will display and icon in the phone system tray icon when a call is identified.   Select the icon to launch the Caller ID app and see more information about the identified call.";
	public static final String help_text_10 = "Use Always:  Choose to look up incoming calls for numbers that are stored in your phone contacts.  If unchecked, no Caller ID window will be shown for numbers in your phone contacts.";
	public static final String help_text_11 = "Start Automatically:  When checked, Caller ID will automatically start when you Power On your phone.";
	
	public static final String help_text_12 = "Telemarketer Alerts:";
	public static final String help_text_13 = "A red \"!\" will show during an incoming call if it is from a suspected telemarketer.";
	
	public static final String help_text_14 = "FAQs/Notes:";
	public static final String help_text_15 = "3G or WiFi coverage is required for instant Caller ID lookups. Reverse Phone lookups do not require 3G or WiFi.";
	public static final String help_text_16 = "If a number is unpublished or unavailable, the best available information will be shown.";
	public static final String help_text_17 = "The full version of Caller ID will match many numbers that are not available in Caller ID Lite.";
	/**
	 * The only line given an auto-link mask in onCreate, so the contact address in it becomes
	 * tappable.
	 */
	public static final String help_text_18 = "For customer support, please contact us at support@callerid.example.";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before any findViewById call below, or those lookups find no
		// views.
		this.setContentView(R.layout.help_layout);
		
		((TextView)findViewById(R.id.help_text_0)).setText(help_text_0);
		((TextView)findViewById(R.id.help_text_1)).setText(help_text_1);
		((TextView)findViewById(R.id.help_text_2)).setText(help_text_2);		
		((TextView)findViewById(R.id.help_text_3)).setText(help_text_3);
		((TextView)findViewById(R.id.help_text_4)).setText(help_text_4);
		((TextView)findViewById(R.id.help_text_5)).setText(help_text_5);
		((TextView)findViewById(R.id.help_text_6)).setText(help_text_6);
		((TextView)findViewById(R.id.help_text_7)).setText(help_text_7);
		((TextView)findViewById(R.id.help_text_8)).setText(help_text_8);
		((TextView)findViewById(R.id.help_text_9)).setText(help_text_9);
		((TextView)findViewById(R.id.help_text_10)).setText(help_text_10);
		((TextView)findViewById(R.id.help_text_11)).setText(help_text_11);
		((TextView)findViewById(R.id.help_text_12)).setText(help_text_12);
		((TextView)findViewById(R.id.help_text_13)).setText(help_text_13);
		((TextView)findViewById(R.id.help_text_14)).setText(help_text_14);
		((TextView)findViewById(R.id.help_text_15)).setText(help_text_15);
		((TextView)findViewById(R.id.help_text_16)).setText(help_text_16);
		((TextView)findViewById(R.id.help_text_17)).setText(help_text_17);
		((TextView)findViewById(R.id.help_text_18)).setAutoLinkMask(Linkify.ALL);
		((TextView)findViewById(R.id.help_text_18)).setText(help_text_18);

		// The lite and full builds share this activity and differ only in the static flag, which
		// selects the title string.
		if (CallerID.isAppLite)
			setTitle(R.string.app_name_lite);
		else
			setTitle(R.string.app_name);
		
		// Both calls work on the same footer view, one for the word "privacy" and one for "terms".
		TextView tx = (TextView)findViewById(R.id.footer);  
		Util.linkifyText(tx, "privacy", "http://www.galvanor.com/");
		Util.linkifyText(tx, "terms", "http://www.galvanor.com/");
		
		// This activity is the listener, and onClick tells views apart by id.
		findViewById(R.id.service_indicator).setOnClickListener(this);
	}

	public void onClick(View v) {
		// Clicks from any other view are ignored.
		if (v.getId() == R.id.service_indicator) {
			Intent myIntent = new Intent(this, Preferences.class);
	        startActivity(myIntent);
		}
	}
	
	/**
	 * The upgrade item is hidden first, so it appears only if one of the branches below shows it.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.xml.help_menu, menu);
		
		menu.findItem(R.id.upgrade).setVisible(false);
		Log.d("", "CallerID.isAppLite :: " + CallerID.isAppLite);
        if (CallerID.isAppLite) {
        		menu.findItem(R.id.upgrade).setVisible(true);
        		menu.findItem(R.id.upgrade).setTitle(R.string.upgrade_btn_label);
        } else {
        	Log.d("", "AppUpdate.getInstance(this, null).getAppStatus() :: " + AppUpdate.getInstance(this, null).getAppStatus());
	       	// Any status other than FULL_IMPL, such as LIMITED_TIME or EXPIRED, shows the item
	       	// with the renew label instead of the upgrade label.
	       	if (AppUpdate.getInstance(this, null).getAppStatus() != IAppUpdateListener.FULL_IMPL) {
        		menu.findItem(R.id.upgrade).setVisible(true);
    			menu.findItem(R.id.upgrade).setTitle(R.string.renew_btn_label);    			
        	}
        }							
		return true;
	}	

	/**
	 * Returns true only for the settings, upgrade and about ids, so any other item is left to the
	 * platform's default handling.
	 */
	public boolean onOptionsItemSelected(MenuItem item){
		boolean handled = false;

		switch(item.getItemId()){
		case R.id.settings:
			Intent myIntent = new Intent(this, Preferences.class);
	        startActivity(myIntent);
			handled = true;
			break;
		case R.id.upgrade:
			// The upgrade action is handed to the AppUpdate singleton; this screen does nothing
			// else with it.
			AppUpdate.getInstance(this, null).update();
			handled = true;
			break;
		case R.id.about:
			startActivity(new Intent(this, AboutView.class));
			handled = true;
			break;							
		}

		return handled;
	}
	
	/**
	 * Runs before each display of the menu, so its visibility rules win over those set in
	 * onCreateOptionsMenu.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.findItem(R.id.upgrade).setVisible(false);
        Log.d("About", "CallerID.isAppLite :: " + CallerID.isAppLite);
        if (CallerID.isAppLite) {
        	// In the lite app, this check also requires a non-blank update URL: a null URL or one
        	// like "  ", which trims to length 0, keeps the upgrade item hidden.
        	if (AppUpdate.getInstance(this, null).getAppUpdateUrl() != null && AppUpdate.getInstance(this, null).getAppUpdateUrl().trim().length() > 0) {
        		menu.findItem(R.id.upgrade).setVisible(true);
        		menu.findItem(R.id.upgrade).setTitle(R.string.upgrade_btn_label);
        	}
        } else {
        	Log.d("About", "AppUpdate.getInstance(this, null).getAppStatus() :: " + AppUpdate.getInstance(this, null).getAppStatus());
	       	if (AppUpdate.getInstance(this, null).getAppStatus() != IAppUpdateListener.FULL_IMPL) {
        		menu.findItem(R.id.upgrade).setVisible(true);
    			menu.findItem(R.id.upgrade).setTitle(R.string.renew_btn_label);
        	}
        }							

		return true;
	}	
}
