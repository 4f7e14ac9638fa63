/*
 * Lets the app's connection and subscription settings be edited. onCreate fills the edit fields
 * from the AppConfig singleton. Save checks the subscription URL, writes every field as a string
 * to the "hiddenPref" shared preferences and then passes the same values to
 * AppConfig.onConfigChange. Cancel closes the screen without saving anything.
 */
package com.wp.callerid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

/**
 * Hidden activity to edit the app configuration
 */
public class HiddenScreen extends Activity implements View.OnClickListener{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.hidden_screen_layout);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
		findViewById(R.id.btn_save).setOnClickListener(this);
		
		// The subscription-disabled boolean is shown as "Y" or "N" and saved back as whatever text
		// the user typed.
		AppConfig appConfig = AppConfig.getInstance(this);
		((EditText)findViewById(R.id.app_id_edit)).setText(appConfig.getAppId());
		((EditText)findViewById(R.id.app_url_edit)).setText(appConfig.getAppUrl());
		((EditText)findViewById(R.id.app_ver_edit)).setText(appConfig.getAppVer());
		((EditText)findViewById(R.id.secret_edit)).setText(appConfig.getSecret());
		((EditText)findViewById(R.id.app_sub_edit)).setText(appConfig.getAppSubUrl());
		((EditText)findViewById(R.id.rem_days_edit)).setText(appConfig.getRemDays());
		((EditText)findViewById(R.id.disable_sub_edit)).setText(appConfig.isSubServiceDisabled() ? "Y" : "N");
	}

	public void onClick(View v) {
		if (v.getId() == R.id.btn_save) {
			String appSubUrl = ((EditText)findViewById(R.id.app_sub_edit)).getText().toString();
			if (appSubUrl.trim().length() > 0 && !appSubUrl.contains("http://")) {
			  	new AlertDialog.Builder(this)
				.setTitle("CallerID")
				.setMessage("Please enter valid Url!")
				.setPositiveButton("ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
				}).create().show();
			} else {							
				String appId = ((EditText)findViewById(R.id.app_id_edit)).getText().toString();
				String appVer = ((EditText)findViewById(R.id.app_ver_edit)).getText().toString();
				String appUrl = ((EditText)findViewById(R.id.app_url_edit)).getText().toString();
				String secret = ((EditText)findViewById(R.id.secret_edit)).getText().toString();
				appSubUrl = ((EditText)findViewById(R.id.app_sub_edit)).getText().toString();
				String remDays = ((EditText)findViewById(R.id.rem_days_edit)).getText().toString();
				String isSubDisabled = ((EditText)findViewById(R.id.disable_sub_edit)).getText().toString();
				Log.d("", "isSubDisabled :: " + isSubDisabled);
				
				// Mode 0 opens the preferences file as private to the app. commit writes them
				// synchronously, so they are stored before AppConfig is told about the change.
				SharedPreferences mPrefs = getSharedPreferences("hiddenPref", 0);
				SharedPreferences.Editor ed = mPrefs.edit();
				ed.putString("appId", appId);
				ed.putString("appVer", appVer);
				ed.putString("appUrl", appUrl);
				ed.putString("secret", secret);
				ed.putString("appSubUrl", appSubUrl);
				ed.putString("remDays", remDays);
				ed.putString("isSubDisabled", isSubDisabled);
				ed.commit();
				
				// The argument order here (id, version, secret, URL, sub URL, days, flag) differs
				// from the order in which the values were read, so keep it matched to
				// onConfigChange's parameters.
				AppConfig.getInstance(this).onConfigChange(appId, appVer, secret, appUrl, appSubUrl, remDays, isSubDisabled);
				this.finish();
			}
		} else if (v.getId() == R.id.btn_cancel) {
			this.finish();
		}
	}
}
