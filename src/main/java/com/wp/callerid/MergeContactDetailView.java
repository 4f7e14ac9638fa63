/*
 * Shows one listing passed in as a string map under the "datatype" extra and lets the user either
 * save it as a new phone contact or merge it into an existing one. onStart copies the map into the
 * fields and fills the labels. onClick then either forwards the same map to ContactListView for a
 * result or calls addContact, which writes the fields through the legacy Contacts provider. Both
 * paths end with RESULT_OK, while the back key reports RESULT_CANCELED, so the caller can tell
 * whether a contact was saved. The options menu shows an upgrade or renew item depending on
 * CallerID.isAppLite and AppUpdate's state.
 */
package com.wp.callerid;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Contacts;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;

public class MergeContactDetailView extends Activity implements View.OnClickListener
{
	/**
	 * The listing fields are filled in onStart and read again by addContact, so the contact
	 * written is the one shown on screen.
	 */
	String mName = "";	
	String mAddr;
	String mPhone;
	String mZip;
	String mStreet;
	String mCity;
	String mState;
	
	String mAddrType;
	String mPhType;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.merge_contact_detail_view);
		
		TextView footer = (TextView) findViewById(R.id.footer);
		// Both footer words are turned into links by Util.linkifyText.
		Util.linkifyText(footer, "privacy", "http://www.listings.example/");
		Util.linkifyText(footer, "terms", "http://www.listings.example/");
		
        if(CallerID.isAppLite)
        {
        	setTitle(R.string.app_name_lite);
        }
        else
        {
        	setTitle(R.string.app_name);
        }
        
        // The service indicator opens Preferences from onClick.
        findViewById(R.id.service_indicator).setOnClickListener(this);
	}

	/**
	 * Reading the extras here rather than in onCreate refills the labels each time the activity
	 * becomes visible, including after returning from ContactListView.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		
		Intent intent = getIntent();		
		
		// The same serializable map is forwarded unchanged to ContactListView when the user
		// chooses to merge.
		HashMap<String, String> tb = (HashMap<String, String>)intent.getExtras().getSerializable("datatype");

		// mAddrType is derived from mPhType and matches case-insensitively, so "Mobile" gives
		// "home" and "WORK" gives "work". Any other type leaves it empty.
		mAddrType = "";		
		mName = tb.get("name");
		mPhType = tb.get("phType");		
		mPhone = tb.get("wp:fullphone");
		mAddr = tb.get("fullAddr");
		mStreet = tb.get("wp:fullstreet");
		mCity = tb.get("wp:city");
		mState = tb.get("wp:state");
		mZip = tb.get("wp:zip");
		
		if(mPhType.equalsIgnoreCase("home") || mPhType.equalsIgnoreCase("mobile") || mPhType.equalsIgnoreCase("landline"))
		{
			mAddrType = "home";
		}
		else if(mPhType.equalsIgnoreCase("work"))
		{
			mAddrType = "work";
		}
		
		((TextView)findViewById(R.id.listing_name)).setText(mName);
		((TextView)findViewById(R.id.listing_ph_type)).setText("Phone:");		
		((TextView)findViewById(R.id.listing_phone)).setText(mPhone);		
		((TextView)findViewById(R.id.listing_addr_type)).setText("Address:");
		((TextView)findViewById(R.id.listing_street)).setText(mStreet);
		((TextView)findViewById(R.id.listing_city)).setText(mCity);
		
		// State and zip are joined with one space: "WA" and "98101" give "WA 98101", a missing
		// state gives " 98101", and both missing give an empty label.
		String stateZip = "";
		if (mState != null)
			stateZip = mState;
		if (mZip != null)
			stateZip = stateZip + " " + mZip;
		
		((TextView)findViewById(R.id.listing_state_zip)).setText(stateZip);
		
		// Both buttons are wired to this activity's onClick, which tells them apart by view id.
		findViewById(R.id.merge_contact_btn).setOnClickListener(this);
		findViewById(R.id.create_new_btn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.merge_contact_btn:
				Intent intent = getIntent();		
				Bundle bunData = intent.getExtras();
				
				// The request code 1 passed below is the one onActivityResult checks before
				// finishing.
				final Intent localIntent = new Intent(this, ContactListView.class);
			    localIntent.putExtra("datatype", bunData.getSerializable("datatype"));
			    startActivityForResult(localIntent, 1);
				break;
				
			case R.id.create_new_btn:
				addContact();
				// Creating a contact finishes with the same RESULT_OK as a successful merge.
				setResult(RESULT_OK);
				finish();				
				break;
				
			case R.id.service_indicator:
				Intent launchPreferencesIntent = new Intent().setClass(this, Preferences.class);
				startActivity(launchPreferencesIntent);
				break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("MS", "MergeContactDetailView :: merge:: " + requestCode);
		
		// Only an OK from the merge picker closes this screen. A cancelled pick leaves it open so
		// the user can choose again.
		if(requestCode == 1 && resultCode == RESULT_OK)
		{
			setResult(RESULT_OK);
			finish();
		}
	}
	
	/**
	 * Inserts a person into the My Contacts group with the listing name, unstarred. It then
	 * inserts a phone row and, if there is an address, a postal contact-method row under that
	 * person.
	 */
	private void addContact()
	{
		ContentValues values = new ContentValues();
		values.put(Contacts.PeopleColumns.NAME, mName);
        values.put(Contacts.People.STARRED, false);
 
        // Perform the insert and return the URI.
        Uri newContactUri = Contacts.People.createPersonInMyContactsGroup(this.getContentResolver(), values);

        values.clear();
        // Child rows are addressed by appending the provider's sub-directory to the new person's
        // URI.
        Uri phoneUri =  Uri.withAppendedPath(newContactUri, Contacts.People.Phones.CONTENT_DIRECTORY);
        Log.d("MS", "MergeContantDetailView :: AddContact :: mType :: " + mPhType);
        
        // Home, landline and any unrecognised type such as "fax" all become TYPE_HOME. Work and
        // mobile map to their own types.
        if(mPhType.equalsIgnoreCase("home") || mPhType.equalsIgnoreCase("landline"))
        {
        	values.put(Contacts.Phones.TYPE, Contacts.Phones.TYPE_HOME);
        }
        else if(mPhType.equalsIgnoreCase("work"))
        {
        	values.put(Contacts.Phones.TYPE, Contacts.Phones.TYPE_WORK);
        }
        else if(mPhType.equalsIgnoreCase("mobile"))
        {
        	values.put(Contacts.Phones.TYPE, Contacts.Phones.TYPE_MOBILE);
        }
        else
        {
        	values.put(Contacts.Phones.TYPE, Contacts.Phones.TYPE_HOME);
        }

        values.put(Contacts.Phones.NUMBER, mPhone);
        this.getContentResolver().insert(phoneUri, values);
        
        // The postal row uses the combined "fullAddr" value rather than the street, city, state
        // and zip parts shown on screen. It is skipped when that value is null or only whitespace.
        if(mAddr != null && mAddr.trim().length() > 0)
        {
        	values.clear();
	        Uri addrUri  = Uri.withAppendedPath(newContactUri, Contacts.People.ContactMethods.CONTENT_DIRECTORY);

	        values.put(Contacts.ContactMethods.KIND, Contacts.KIND_POSTAL);
	        values.put(Contacts.ContactMethods.DATA, mAddr);

	        // Home, mobile and landline give TYPE_HOME and work gives TYPE_WORK. Other phone types
	        // put no TYPE into the postal row.
	        if(mPhType.equalsIgnoreCase("home") || mPhType.equalsIgnoreCase("mobile") || mPhType.equalsIgnoreCase("landline"))
	        {
	        	values.put(Contacts.ContactMethods.TYPE, Contacts.ContactMethods.TYPE_HOME);
	        }
	        else if(mPhType.equalsIgnoreCase("work"))
	        {
	        	values.put(Contacts.ContactMethods.TYPE, Contacts.ContactMethods.TYPE_WORK);
	        }

	        this.getContentResolver().insert(addrUri, values);
        }        
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			// The result is set before the default handling finishes the activity, so the caller
			// sees RESULT_CANCELED.
			setResult(RESULT_CANCELED);
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.xml.search_menu, menu);
		
		// The upgrade item starts hidden. In the lite app it appears as "upgrade" only when
		// AppUpdate has a non-blank update URL. Otherwise it appears as "renew" when
		// getAppStatus() is non-zero.
		menu.findItem(R.id.upgrade).setVisible(false);
		
		if(CallerID.isAppLite)
		{
		    if(AppUpdate.getInstance(this, null).getAppUpdateUrl() != null && AppUpdate.getInstance(this, null).getAppUpdateUrl().trim().length() > 0)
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
		// Items not handled below return false so the framework can handle them.
		boolean flag = false;
		
		switch(item.getItemId())
		{
			case R.id.help:
				Intent helpIntent = new Intent().setClass(this, HelpView.class);
				startActivity(helpIntent);
				flag = true;
				break;

			case R.id.settings:
				Intent launchPreferencesIntent = new Intent().setClass(this, Preferences.class);
				startActivity(launchPreferencesIntent);
				flag = true;
				break;

			case R.id.upgrade:
				// Upgrade and renew both hand off to AppUpdate.update().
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
    public boolean onPrepareOptionsMenu(Menu menu)
    {
		// The upgrade logic is repeated here because this runs each time the menu is shown, so
		// AppUpdate changes made after the menu was created still show.
		menu.findItem(R.id.upgrade).setVisible(false);
		Log.d("About", "CallerID.isAppLite :: " + CallerID.isAppLite);
		      
		if(CallerID.isAppLite)
		{
		    if(AppUpdate.getInstance(this, null).getAppUpdateUrl() != null && AppUpdate.getInstance(this, null).getAppUpdateUrl().trim().length() > 0)
		    {
		    	menu.findItem(R.id.upgrade).setVisible(true);
		    	menu.findItem(R.id.upgrade).setTitle(R.string.upgrade_btn_label);
		    }
		}
		else
		{
			Log.d("About", "AppUpdate.getInstance(this, null).getAppStatus() :: " + AppUpdate.getInstance(this, null).getAppStatus());
			
			if(AppUpdate.getInstance(this, null).getAppStatus() != 0)
	        {
	        	menu.findItem(R.id.upgrade).setVisible(true);
	        	menu.findItem(R.id.upgrade).setTitle(R.string.renew_btn_label);
	        }
		}
		
        return true;
    }
}
