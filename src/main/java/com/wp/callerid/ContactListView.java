/*
 * Lists the device's contacts from the old Contacts provider, sorted by name, and lets the user
 * pick one to receive the phone number and postal address carried in the launching intent's
 * "datatype" extra. onStart builds the list and stores the intent extras in bunData. mItemClick
 * then passes the picked row id to updateContact, which reads that map, and the activity finishes
 * with RESULT_OK. Pressing back instead returns RESULT_CANCELED. The header indicator mirrors the
 * "startService" preference and opens Preferences when tapped, and the options menu shows an
 * upgrade or renew entry depending on CallerID.isAppLite and AppUpdate.
 */
package com.wp.callerid;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Contacts;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;

@SuppressWarnings("deprecation")
public class ContactListView extends Activity implements View.OnClickListener {

	/**
	 * Extras of the launching intent, captured at the end of onStart; updateContact expects a
	 * serialized String-to-String map under "datatype" here, and any failure reading it is caught
	 * there.
	 */
	private Bundle bunData;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_list_view);

		TextView linkView = (TextView) findViewById(R.id.footer);
		// linkifying privacy policy and terms in footer
		Util.linkifyText(linkView, "privacy", "http://www.directory.example/");
		Util.linkifyText(linkView, "terms", "http://www.directory.example/");

		// The title follows the static lite flag, so both editions share this screen.
		if(CallerID.isAppLite) {
			setTitle(R.string.app_name_lite);
		} else {
			setTitle(R.string.app_name);
		}

		findViewById(R.id.service_indicator).setOnClickListener(this);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.service_indicator:
			Intent settingsActivity = new Intent(this,
					Preferences.class);
			startActivity(settingsActivity);
			break;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		SharedPreferences pref = getSharedPreferences(getString(R.string.PREFS_NAME),
				Context.MODE_PRIVATE);
		// Defaults to true when the preference was never written, so a first run shows the "on"
		// image.
		boolean startService = pref.getBoolean("startService", true);
		ImageView iView = (ImageView) findViewById(R.id.service_indicator);
		if (startService) {
			iView.setImageResource(R.drawable.on);
		} else {
			iView.setImageResource(R.drawable.off);
		}

		ListView contactList = (ListView) findViewById(R.id.contact_list);


		Uri peopleUri = Contacts.People.CONTENT_URI;
		// _ID is fetched alongside the two shown columns; the id that mItemClick receives is
		// treated by updateContact as a People row id.
		String[] projection = new String[] {
				Contacts.People._ID,
                Contacts.People.NAME,
                Contacts.People.NUMBER

        };

		// strings and id are parallel arrays: NAME fills text1 and NUMBER fills text2 of
		// simple_list_item_2.
		String[] strings = new String[]{
                Contacts.People.NAME,
                Contacts.People.NUMBER
        };

        int[] id = new int[]{
                android.R.id.text1,
                android.R.id.text2
        };

		// managedQuery ties the cursor to this activity's lifecycle; rows come back ordered by
		// name ascending.
		Cursor cur = managedQuery(peopleUri, projection, null, null, Contacts.People.NAME + " ASC");
		int count = cur.getCount();
		// With zero contacts no adapter or click listener is set, so the list stays empty and
		// updateContact can never run.
		if (count > 0) {
			ListAdapter mAdapter;
            mAdapter = new ContactListAdapter(this,
                    		android.R.layout.simple_list_item_2,
                    		cur,
                    		strings,
                    		id);   

            contactList.setAdapter(mAdapter);
            contactList.setOnItemClickListener(mItemClick);        
        }

		// Extras are re-read on every onStart, so bunData always reflects the current intent.
		Intent i = getIntent();
		bunData = i.getExtras();

	}
	
	
	/**
	 * Sets RESULT_OK even when updateContact failed, because updateContact swallows its own
	 * errors.
	 */
	private AdapterView.OnItemClickListener mItemClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			updateContact(id);
			setResult(RESULT_OK);
			finish();
		}
	};
	

	/**
	 * Adds the listing's number as a new phone row only if the contact lacks an identical one,
	 * then adds the joined street, city, state and zip as a postal contact method. Any Throwable,
	 * including a missing map or a null "phType", is printed and swallowed, so steps finished
	 * before the failure stay applied.
	 */
	@SuppressWarnings("unchecked")
	private void updateContact(long contactId) {

		try {
			HashMap<String, String> hashWPData = (HashMap<String, String>) bunData
					.getSerializable("datatype");
			String phType = hashWPData.get("phType");
			ContentValues values = new ContentValues();

			// Builds the contact's phones sub-directory, people/<id>/phones, to scan its existing
			// numbers.
			Uri myPerson = ContentUris.withAppendedId(
					Contacts.People.CONTENT_URI, contactId);
			myPerson = Uri.withAppendedPath(myPerson,
					Contacts.People.Phones.CONTENT_DIRECTORY);
			Cursor cur = managedQuery(myPerson, null, null, null, Contacts.People.NAME + " ASC");

            String numberToAdd = hashWPData.get("wp:fullphone");
            Log.d("MS", "ContactListView :: updateContact :: numberToAdd :: "+numberToAdd);
            boolean exists = false;
            // Matching is exact string equality: "555-1234" and "5551234" count as different, so
            // the second would still be inserted.
            if (cur.moveToFirst()) {
            	int numberCol = cur.getColumnIndex(Contacts.People.NUMBER);
                do {
                	Log.d("MS", "ContactListView :: updateContact :: cur.getString(0)  "+cur.getString(numberCol));
                	String existingNo = cur.getString(numberCol);
                    if(existingNo != null && existingNo.equals(numberToAdd)) {
                        exists = true;
                        break;
                    }
                } while (cur.moveToNext());
            }

            
			// Addresses the same person row by its id; the phone and postal inserts below append
			// sub-directories to it.
			Uri uri = Uri.parse("content://contacts/people/" + String.valueOf(contactId));
			Log.d("MS", " ContactListView:: UpdateContact:: exists :: " + exists);

			if (hashWPData.get("wp:fullphone") != null) {
				if(!exists) {
					values.put(Contacts.PhonesColumns.NUMBER, hashWPData.get(
						"wp:fullphone").toString());

					// Type mapping: "home" or "landline" gives TYPE_HOME, "work" gives TYPE_WORK,
					// "mobile" gives TYPE_MOBILE, compared ignoring case. Any other value leaves
					// TYPE unset in the insert.
					if (phType.equalsIgnoreCase("home") || phType.equalsIgnoreCase("landline")) {
						values
								.put(Contacts.PhonesColumns.TYPE,
										Contacts.PhonesColumns.TYPE_HOME);
					} else if (phType.equalsIgnoreCase("work")) {
						values.put(Contacts.PhonesColumns.TYPE,
								Contacts.PhonesColumns.TYPE_WORK);
					} else if (phType.equalsIgnoreCase("mobile")) {
						values.put(Contacts.PhonesColumns.TYPE,
								Contacts.PhonesColumns.TYPE_MOBILE);
					}
					Uri phoneUri = Uri.withAppendedPath(uri,
							Contacts.People.Phones.CONTENT_DIRECTORY);
					getContentResolver().insert(phoneUri, values);
				}

			}

			// values is reused, so the phone columns are cleared before the postal insert is
			// built.
			values.clear();
			// Parts are joined with single spaces: street "1 Main St", city "Springfield", zip
			// "12345" and no state give "1 Main St Springfield 12345"; with no street the result
			// starts with a space.
			String addr = "";

			if (hashWPData.containsKey("wp:fullstreet")
					&& hashWPData.get("wp:fullstreet") != null)
				addr = hashWPData.get("wp:fullstreet");

			if (hashWPData.containsKey("wp:city")
					&& hashWPData.get("wp:city") != null)
				addr += " " + hashWPData.get("wp:city");

			if (hashWPData.containsKey("wp:state")
					&& hashWPData.get("wp:state") != null)
				addr += " " + hashWPData.get("wp:state");

			if (hashWPData.containsKey("wp:zip")
					&& hashWPData.get("wp:zip") != null)
				addr += " " + hashWPData.get("wp:zip");

			// The trim only tests for emptiness; the stored string keeps any leading space.
			if (addr != null && addr.trim().length() > 0) {
				Uri postalUri = Uri.withAppendedPath(uri,
						Contacts.People.ContactMethods.CONTENT_DIRECTORY);
				values.put(Contacts.ContactMethodsColumns.KIND,
						Contacts.KIND_POSTAL);
				values.put(Contacts.ContactMethodsColumns.DATA, addr);
				// Unlike the phone type, "mobile" maps to a home address here; unknown types leave
				// TYPE unset.
				if (phType.equalsIgnoreCase("home") || phType.equalsIgnoreCase("mobile") || phType.equalsIgnoreCase("landline")) {
					values
							.put(Contacts.ContactMethodsColumns.TYPE,
									Contacts.ContactMethodsColumns.TYPE_HOME);
				} else if (phType.equalsIgnoreCase("work")) {
					values.put(Contacts.ContactMethodsColumns.TYPE,
							Contacts.ContactMethodsColumns.TYPE_WORK);
				}
				getContentResolver().insert(postalUri, values);
			}

		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The result is set before the default handling finishes the activity, so the caller sees
		// a cancel.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_CANCELED);

		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The upgrade entry starts hidden. In the lite edition it is shown as "upgrade"; in the full
	 * edition it is shown as "renew" when AppUpdate reports a nonzero status.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.xml.search_menu, menu);
		menu.findItem(R.id.upgrade).setVisible(false);

		if(CallerID.isAppLite) {
			menu.findItem(R.id.upgrade).setVisible(true);
			menu.findItem(R.id.upgrade).setTitle(R.string.upgrade_btn_label);
		} else {
			int appStatus = AppUpdate.getInstance(this, null).getAppStatus();
			if(appStatus != 0){
				menu.findItem(R.id.upgrade).setVisible(true);
				menu.findItem(R.id.upgrade).setTitle(R.string.renew_btn_label);
			}
		}

		return true;
	}

	/**
	 * Returns false for ids not handled here so the framework can keep looking for a handler.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch(item.getItemId()){
		case R.id.upgrade:
			AppUpdate.getInstance(this, null).update();
			break;
		case R.id.settings:
			Intent preferenceActivity = new Intent(this,
					Preferences.class);
			startActivity(preferenceActivity);
			break;
		case R.id.help:
			Intent HelpActivity = new Intent(this, HelpView.class);
			startActivity(HelpActivity);
			break;
		case R.id.about:
			Intent AboutActivity = new Intent(this, AboutView.class);
			startActivity(AboutActivity);
			break;
		default:
			result = false;
			break;
		}
		return result;

	}

	/**
	 * Runs before each display of the menu, recomputing visibility. Unlike onCreateOptionsMenu,
	 * the lite case also needs a non-blank update URL from AppUpdate.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.findItem(R.id.upgrade).setVisible(false);
		Log.d("About", "CallerID.isAppLite :: "+CallerID.isAppLite);
		
		if(CallerID.isAppLite){
			String updateURL = AppUpdate.getInstance(this, null).getAppUpdateUrl();
			if(updateURL != null && updateURL.trim().length()>0){
			menu.findItem(R.id.upgrade).setVisible(true);
			menu.findItem(R.id.upgrade).setTitle(R.string.upgrade_btn_label);
			}
		} else {
			Log.d("About", "AppUpdate.getInstance(this, null).getAppStatus() :: "+AppUpdate.getInstance(this, null).getAppStatus());
			if(AppUpdate.getInstance(this, null).getAppStatus() != 0) {
				menu.findItem(R.id.upgrade).setVisible(true);
				menu.findItem(R.id.upgrade).setTitle(R.string.renew_btn_label);
			}

		}
		return true;
	}
}
