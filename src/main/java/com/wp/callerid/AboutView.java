/*
 * Shows the about screen: the app name, the installed version, the footer, and an image that
 * reflects the saved "startService" setting. Tapping that image, or choosing the Settings item,
 * opens Preferences. The image is set in onStart rather than onCreate, so it shows the new state
 * after the user returns from Preferences. The options menu reads the shared AppUpdate instance,
 * so the upgrade item follows whatever the last subscription check stored.
 */
package com.wp.callerid;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * About screen: the app name, the installed version, the footer links and the on/off indicator.
 */
public class AboutView extends Activity implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		// One resource id serves as both the title and the header text. The static
		// CallerID.isAppLite flag picks which one.
		int appName = CallerID.isAppLite ? R.string.app_name_lite : R.string.app_name;
		setTitle(appName);
		((TextView) findViewById(R.id.about_app_name)).setText(appName);
		try {
			// If the package lookup fails, the catch does nothing and the version view keeps the
			// text the layout gave it.
			String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			((TextView) findViewById(R.id.version)).setText("Version " + version);
		} catch (PackageManager.NameNotFoundException e) {
		}

		TextView footer = (TextView) findViewById(R.id.footer);
		Util.linkifyText(footer, "privacy", "http://www.galvanor.com/");
		Util.linkifyText(footer, "terms", "http://www.galvanor.com/");
		// This activity is registered as the indicator's click listener, and onClick routes by
		// view id.
		findViewById(R.id.service_indicator).setOnClickListener(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// "startService" defaults to true, so a fresh install with no saved value shows the on
		// image.
		boolean isServiceOn = getSharedPreferences(CallerID.PREFS_NAME, 0).getBoolean("startService", true);
		((ImageView) findViewById(R.id.service_indicator)).setImageResource(isServiceOn ? R.drawable.on : R.drawable.off);
	}

	public void onClick(View v) {
		if (v.getId() == R.id.service_indicator) {
			startActivity(new Intent(this, Preferences.class));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The menu is inflated from an R.xml resource, not an R.menu one.
		getMenuInflater().inflate(R.xml.about_menu, menu);
		return true;
	}

	/**
	 * The upgrade item as on the other screens: "upgrade" in the lite build when there is an update
	 * URL, "renew" in the full build while the status is not FULL_IMPL.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem upgrade = menu.findItem(R.id.upgrade);
		// The item is hidden first, so it stays hidden when neither branch matches. This method
		// runs before each showing of the menu, so the item always reflects the current AppUpdate
		// state.
		upgrade.setVisible(false);
		AppUpdate appUpdate = AppUpdate.getInstance(this, null);
		if (CallerID.isAppLite) {
			// A URL of only spaces counts as none, the same test that update() applies before
			// opening anything.
			if (appUpdate.getAppUpdateUrl() != null && appUpdate.getAppUpdateUrl().trim().length() > 0) {
				upgrade.setVisible(true);
				upgrade.setTitle(R.string.upgrade_btn_label);
			}
		} else if (appUpdate.getAppStatus() != IAppUpdateListener.FULL_IMPL) {
			upgrade.setVisible(true);
			upgrade.setTitle(R.string.renew_btn_label);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.settings:
			startActivity(new Intent(this, Preferences.class));
			return true;
		case R.id.help:
			startActivity(new Intent(this, HelpView.class));
			return true;
		case R.id.upgrade:
			// update() opens a page only when a URL is stored; with no URL the tap does nothing.
			AppUpdate.getInstance(this, null).update();
			return true;
		}
		// Any other item is reported as not handled.
		return false;
	}
}
