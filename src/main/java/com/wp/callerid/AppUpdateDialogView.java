/*
 * Shows the subscription message, chosen by the stored AppUpdate status and by the build, with an
 * update button and a cancel button. Opened with "showCheckBox" true (the start-up reminder), it
 * first checks the saved hide flag and closes at once if it is set. A click on either button saves
 * the hide flag when the box is ticked, runs AppUpdate.update() for the update button, and then
 * finishes.
 */
package com.wp.callerid;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

/**
 * The subscription dialog: the text by status and build, Renew (Upgrade in the lite build), and
 * Cancel. Opened at start-up with "showCheckBox" true, its ticked checkbox keeps that reminder
 * from showing again.
 */
public class AppUpdateDialogView extends Activity implements View.OnClickListener {

	/**
	 * A key in the CallerID.PREFS_NAME preferences.
	 */
	static final String HIDE_REMINDER = "hideSubscriptionReminder";

	private boolean showCheckBox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showCheckBox = getIntent().getBooleanExtra("showCheckBox", false);
		// The hide flag applies only to the start-up reminder. finish() before setContentView
		// means nothing is shown. Other callers always get the dialog.
		if (showCheckBox && getSharedPreferences(CallerID.PREFS_NAME, 0).getBoolean(HIDE_REMINDER, false)) {
			finish();
			return;
		}
		setContentView(R.layout.app_update_dialog_view);
		setTitle(CallerID.isAppLite ? R.string.app_name_lite : R.string.app_name);

		AppUpdate appUpdate = AppUpdate.getInstance(this, null);
		String text;
		// LIMITED_TIME formats the days left into the text. Otherwise the start-up reminder gets
		// the expired text, and any other opening gets the reverse-phone expired text.
		if (appUpdate.getAppStatus() == IAppUpdateListener.LIMITED_TIME) {
			text = getString(CallerID.isAppLite ? R.string.upgrade_limited_txt_lite : R.string.upgrade_limited_txt, appUpdate.getDaysLeft());
		} else if (showCheckBox) {
			text = getString(CallerID.isAppLite ? R.string.upgrade_expired_txt_lite : R.string.upgrade_expired_txt);
		} else {
			text = getString(CallerID.isAppLite ? R.string.upgrade_reverse_ph_expired_txt_lite : R.string.upgrade_reverse_ph_expired_txt);
		}
		((TextView) findViewById(R.id.app_update_dia_txt)).setText(text);
		// GONE, so the box takes no space when the dialog is opened from elsewhere.
		findViewById(R.id.app_update_dia_ch).setVisibility(showCheckBox ? View.VISIBLE : View.GONE);

		Button updateBtn = (Button) findViewById(R.id.btn_app_update);
		updateBtn.setText(CallerID.isAppLite ? R.string.upgrade_btn_label : R.string.renew_btn_label);
		updateBtn.setOnClickListener(this);
		findViewById(R.id.btn_app_update_cancel).setOnClickListener(this);
	}

	public void onClick(View v) {
		// The flag is saved on either button, so ticking the box and pressing Cancel also hides
		// future reminders.
		if (showCheckBox && ((CheckBox) findViewById(R.id.app_update_dia_ch)).isChecked()) {
			SharedPreferences.Editor ed = getSharedPreferences(CallerID.PREFS_NAME, 0).edit();
			ed.putBoolean(HIDE_REMINDER, true);
			ed.commit();
		}
		if (v.getId() == R.id.btn_app_update) {
			// update() does nothing without a stored URL, and the dialog still closes.
			AppUpdate.getInstance(this, null).update();
		}
		finish();
	}
}
