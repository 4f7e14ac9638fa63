/*
 * Settings screen with four checkboxes defined in the preferences XML resource. Their saved state
 * lives in the PREFS_NAME preferences file under the short keys "boot", "notify", "wpInfo" and
 * "startService", not under the checkbox keys. onCreate reads each stored value, defaulting to
 * true, into a field and then into its checkbox. onPause reads the checkboxes back and commits
 * them. The start-service checkbox also acts at once, calling CallerID._instance.turnOn() or
 * turnOff() from onPreferenceChange.
 */
package com.wp.callerid;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

public class Preferences extends PreferenceActivity implements Preference.OnPreferenceChangeListener
{
    /**
     * Key to save our checkbox preference.
     */
    public static final String KEY_BOOT_CHECKBOX_PREFERENCE = "boot_checkbox_preference";
    /**
     * These keys must match the keys in the preferences XML. findPreference returns null for an
     * unknown key, and the listener calls in onCreate would then throw.
     */
    public static final String KEY_NOTIFY_CHECKBOX_PREFERENCE = "notify_checkbox_preference";
    public static final String KEY_WP_INFO_CHECKBOX_PREFERENCE = "wp_info_checkbox_preference";
    public static final String KEY_START_SERVICE_CHECKBOX_PREFERENCE = "start_service_checkbox_preference";
    
    /**
     * This file name is used by both onCreate and onPause, so the values written on pause are the
     * ones restored on the next create.
     */
    public static final String PREFS_NAME = "CallerIDPrefsFile";
    
    /**
     * The checkbox preference for booting the service
     */
    private CheckBoxPreference mBootCheckBoxPreference;
    private CheckBoxPreference mNotifyCheckBoxPreference;
    private CheckBoxPreference mWpInfoCheckBoxPreference;
    private CheckBoxPreference mStartServiceCheckBoxPreference;
    
    /**
     * The boolean fields carry each checkbox's state between loading in onCreate and saving in
     * onPause.
     */
    private boolean mBoot;  // Whether we're configured to run at startup
    private boolean mNotify;
    private boolean mWpInfo;
    private boolean mStartService;
    
    IListenerService		mService = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        if(CallerID.isAppLite)
        {
        	setTitle(R.string.app_name_lite);
        }
        else
        {
        	setTitle(R.string.app_name);
        }
        

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.preferences);
        
        // Restore state from the settings file.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        // With no saved file, every default is true, so all four boxes start checked.
        mBoot = settings.getBoolean("boot", true);  // Default is true
        mNotify = settings.getBoolean("notify", true);  // Default is true
        mWpInfo = settings.getBoolean("wpInfo", true);  // Default is true
        mStartService = settings.getBoolean("startService", true);

        // Listen for change/click events on the checkbox preference
        mNotifyCheckBoxPreference = (CheckBoxPreference) getPreferenceScreen().findPreference(KEY_NOTIFY_CHECKBOX_PREFERENCE);
        // Every checkbox reports changes here, but onPreferenceChange acts only on the
        // start-service box and returns true for all, so each box keeps the user's new value.
        mNotifyCheckBoxPreference.setOnPreferenceChangeListener(this);
        mNotifyCheckBoxPreference.setChecked(mNotify);
        
        mBootCheckBoxPreference = (CheckBoxPreference) getPreferenceScreen().findPreference(KEY_BOOT_CHECKBOX_PREFERENCE);
        mBootCheckBoxPreference.setOnPreferenceChangeListener(this);
        mBootCheckBoxPreference.setChecked(mBoot);
        
        mStartServiceCheckBoxPreference = (CheckBoxPreference) getPreferenceScreen().findPreference(KEY_START_SERVICE_CHECKBOX_PREFERENCE);
        mStartServiceCheckBoxPreference.setOnPreferenceChangeListener(this);
        mStartServiceCheckBoxPreference.setChecked(mStartService);
        
        mWpInfoCheckBoxPreference = (CheckBoxPreference) getPreferenceScreen().findPreference(KEY_WP_INFO_CHECKBOX_PREFERENCE);
        mWpInfoCheckBoxPreference.setOnPreferenceChangeListener(this);
        mWpInfoCheckBoxPreference.setChecked(mWpInfo);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The values are taken from the checkboxes, not the fields, so any box the user toggled is
        // saved. onPause runs whenever the screen leaves the foreground.
        mBoot = mBootCheckBoxPreference.isChecked();
        mNotify = mNotifyCheckBoxPreference.isChecked();
        mWpInfo = mWpInfoCheckBoxPreference.isChecked();
        mStartService = mStartServiceCheckBoxPreference.isChecked();

        // Save our state in a settings file.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("boot", mBoot);
        editor.putBoolean("notify", mNotify);
        editor.putBoolean("wpInfo", mWpInfo);
        editor.putBoolean("startService", mStartService);
        // commit writes the four values in one step.
        editor.commit();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.xml.settings_menu, menu);
		// Unlike the detail view, this screen has no onPrepareOptionsMenu, so the visibility and
		// title chosen here stay until the menu is created again.
		menu.findItem(R.id.upgrade).setVisible(false);
		
		if(CallerID.isAppLite)
		{
			// The lite app shows "upgrade" only for a non-blank update URL. The full app shows
			// "renew" when getAppStatus() is non-zero.
			String url = AppUpdate.getInstance(this, null).getAppUpdateUrl();
			
			if(url != null && url.trim().length() > 0)
			{
				menu.findItem(R.id.upgrade).setVisible(true);
				menu.findItem(R.id.upgrade).setTitle(R.string.upgrade_btn_label);
			}
		}
		else
		{
			if(AppUpdate.getInstance(this, null).getAppStatus() != 0)
			{
				menu.findItem(R.id.upgrade).setVisible(true);
				menu.findItem(R.id.upgrade).setTitle(R.string.renew_btn_label);
			}
		}

		return true;
	}
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// This menu has no settings item because this is the settings screen. Unhandled ids return
		// false.
		boolean flag = false;
		
		switch(item.getItemId())
		{
			case R.id.help:
				Intent helpIntent = new Intent().setClass(this, HelpView.class);
				startActivity(helpIntent);
				flag = true;
				break;
		
			case R.id.upgrade:
				AppUpdate.getInstance(this, null).update();
		        flag = true;
				break;
				
			case R.id.about:
				Intent launchIntent = new Intent().setClass(this, AboutView.class);
				startActivity(launchIntent);
				flag = true;
				break;
		}

		return flag;
	}

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue)
    {
        // Turning the service checkbox on or off starts or stops the service right away
    	if (preference.compareTo(mStartServiceCheckBoxPreference) == 0)
    	{
    		// newValue is the checkbox's new state as a Boolean. Turning it on starts the service
    		// and turning it off stops it, before the checkbox itself changes. mStartService
    		// follows along, but onPause reads the checkbox again before saving.
    		Boolean val = (Boolean)newValue;
    		if (val)
    		{
    			CallerID._instance.turnOn();
    			mStartService = true;
    		}
    		else
    		{
    			CallerID._instance.turnOff();
    			mStartService = false;
    		}
    	}

        // Indicate that we have handled this event.
        return true;
    }
}
