/*
 * Shows one caller's details with a map, taking the data either from a row of the local "calls"
 * table or from a reverse-search result map passed in the launching intent. onStart rebuilds the
 * screen on each visit: it fills the fields, writes a field map keyed "table" back into the
 * intent, then places a marker from stored coordinates or by geocoding the joined address. Buttons
 * dial, open directions, create a contact, or hand the "table" map to a merge screen. The options
 * menu can delete the stored call row by its id.
 */
package com.wp.callerid;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Contacts;
import android.provider.Contacts.People;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Extends MapActivity because the layout holds a MapView; the same instance handles button clicks
 * and touches on the map.
 */
public class ContactDetailsView extends MapActivity implements View.OnClickListener, View.OnTouchListener {

	/**
	 * Row id in the "calls" table. It is read from the extras only on the database path, and is
	 * used by getRecord and by the Clear Details delete.
	 */
	private long mId;
	
	private String mNumber;
	private String mName;
	private String mType;
	/**
	 * Coordinates are kept as strings and parsed to double only when both are non-blank.
	 */
	private String mLat;
	private String mLong;
	private String mStreet;
	private String mCity;
	private String mState;
	private String mZip;
	private String mCarrier;
	
	private MapView mapView;
	private MapController controller;
	private FrameLayout frame;
	/**
	 * Street, city, state and zip joined with spaces. It is used for geocoding, the contact's
	 * postal address and the partial-details layout.
	 */
	private String mLocation;

	private SQLiteDatabase mDatabase;
	/**
	 * Set in onStart; chooses the data source and hides Clear Details in the menu.
	 */
	boolean isFromReverseSearch = false;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_details_layout);
		if(CallerID.isAppLite){
			setTitle(R.string.app_name_lite);
		}else{
			setTitle(R.string.app_name);
		}
		// The indicator opens Preferences through onClick.
		findViewById(R.id.service_indicator).setOnClickListener(this);
	}

	@Override
	public void onStart(){
		// Any exception below, such as absent extras or a non-numeric datatype, stops filling the
		// screen at that point and is only printed; the activity stays open.
		try{
		super.onStart();
		
		findViewById(R.id.btn_call).requestFocus();
		SharedPreferences pref = getSharedPreferences(getString(R.string.PREFS_NAME), 0);
		
		// Defaults to true when the preference was never written; the icon is set to on first,
		// then switched to off.
		Boolean isServiceOn = pref.getBoolean("startService",true);
		((ImageView)findViewById(R.id.service_indicator)).setImageResource(R.drawable.on);
		if(!isServiceOn){
			((ImageView)findViewById(R.id.service_indicator)).setImageResource(R.drawable.off);
		}
		Intent intent = getIntent();
		Bundle bunData = intent.getExtras();
		HashMap<String, String> tb = null;
		// getBoolean yields false when the key is absent, so a missing flag selects the database
		// path.
		isFromReverseSearch = bunData.getBoolean("reverse_search");
		if(!isFromReverseSearch){
			mId = bunData.getLong("id");
			// getRecord fills the fields from the stored row. The map below uses the same "wp:"
			// keys as reverse-search data, so the merge screen receives one format either way.
			getRecord();
			mLocation = "";
			tb = new HashMap<String, String>();
			tb.put("wp:fullstreet", mStreet);
			tb.put("wp:city", mCity);
			tb.put("wp:state", mState);
			tb.put("wp:zip", mZip);
			tb.put("wp:fullphone", mNumber);
			tb.put("phType", mType);
			tb.put("name", mName);
			intent.putExtra("table", tb);
		}else{
			tb = (HashMap<String, String>)bunData.getSerializable("table");
			// Datatype 0 builds the name from first and last name, and 1 uses the business name.
			// Any value other than 0 or 1 leaves mName as it was. Datatype 3 skips every field, so
			// they keep values from an earlier onStart, or null on the first.
			int type = Integer.parseInt(tb.get("datatype"));
			if (type != 3) {
				if (type == 0) {
					mName = tb.get("wp:firstname") + " " + tb.get("wp:lastname");
				} else if (type == 1) {
					mName = tb.get("wp:businessname");
				}
				mType = tb.get("phType");
				mStreet = tb.get("wp:fullstreet");
				mCity = tb.get("wp:city");
				mState = tb.get("wp:state");
				mZip = tb.get("wp:zip");
				mNumber = tb.get("wp:fullphone");
				mLat = tb.get("wp:latitude");
				mLong = tb.get("wp:longitude");
				mLocation = "";
				mCarrier = tb.get("wp:carrier");
				tb.put("name", mName);
			}		
		}
		// Appends each non-null part after a space; blank parts are not skipped here. Example:
		// street "1 Main St", city "Austin", state null, zip "78701" gives "1 Main St Austin
		// 78701".
		if(mStreet!=null) mLocation = mStreet; 
		if(mCity!=null) mLocation = mLocation + " " + mCity;
		if(mState!=null) mLocation = mLocation + " " + mState;
		if(mZip!=null) mLocation = mLocation + " " + mZip;
		
		// The joined address goes into the same map, which is put back into the intent so the
		// merge button can read it later through getIntent.
		tb.put("fullAddr", mLocation);
		intent.putExtra("table", tb);
		Log.d("MS", "ContactDetailsView:: onStart :: Parsed data :: " + tb);
		
		// initMapView has to run first, because initMyLocation and showMap use mapView and
		// controller.
		initMapView();
		initMyLocation(mLat, mLong);
		
		Log.d("MS", "ContactDetailsView:: onStart :: mName :: " + mName);
		Log.d("MS", "ContactDetailsView:: onStart :: phNumber :: " + mNumber);
		
		// A usable name shows the full layout. A null, blank, or "unpublished" placeholder name,
		// compared ignoring case, shows the partial layout with only number, type and location.
		if(mName != null && mName.trim().length() !=0 && !mName.equalsIgnoreCase("Name unpublished or unavailable")) {
			findViewById(R.id.partial_details_layout).setVisibility(View.GONE);
			TextView tvName = (TextView)findViewById(R.id.caller_name) ;
			
			tvName.setText(mName);
			TextView tvPhNumber = (TextView)findViewById(R.id.ph_number) ;
			tvPhNumber.setText(mNumber);
			
			TextView tvStreet = (TextView)findViewById(R.id.caller_street) ;
			// Each address line is hidden when its value is null or blank.
			if (mStreet != null && mStreet.trim().length() > 0) {
				tvStreet.setText(mStreet);
			} else {
				tvStreet.setVisibility(View.GONE);
			}
			
			TextView tvCity = (TextView)findViewById(R.id.caller_city) ;
			if (mCity != null && mCity.trim().length() > 0) {
				tvCity.setText(mCity);
			} else {
				tvCity.setVisibility(View.GONE);
			}
			
			TextView tvState = (TextView)findViewById(R.id.caller_state) ;
			if (mState != null && mState.trim().length() > 0) {
				tvState.setText(mState);
			} else {
				tvState.setVisibility(View.GONE);
			}
			
			TextView tvzip = (TextView)findViewById(R.id.zip) ;
			if (mZip != null && mZip.trim().length() > 0) {
				tvzip.setText(mZip);
			} else {
				tvzip.setVisibility(View.GONE);
			}
			
			// Action buttons get listeners only in this branch; the partial branch hides the
			// layout that holds them.
			findViewById(R.id.btn_call).setOnClickListener(this);
			findViewById(R.id.btn_directions).setOnClickListener(this);
			findViewById(R.id.btn_merge_contact).setOnClickListener(this);
			findViewById(R.id.btn_new_contact).setOnClickListener(this);
			
			TextView linkView = (TextView ) findViewById(R.id.footer);
			Util.linkifyText(linkView, "privacy", "http://www.callerid-site.example/");
			Util.linkifyText(linkView, "terms", "http://www.callerid-site.example/");
			// The map touch listener is attached in both branches.
			findViewById(R.id.map_view).setOnTouchListener(this);
		}else{
			findViewById(R.id.complete_details_layout).setVisibility(View.GONE);
			
			TextView tvNoDtls = (TextView)findViewById(R.id.no_details) ;
			tvNoDtls.setText(mNumber +" is unpublished or unavailable.") ;
			
			TextView tvDtlsType = (TextView)findViewById(R.id.partial_type) ;
			tvDtlsType.setText(mType);
			
			TextView tvDtlsLocation = (TextView)findViewById(R.id.partial_location) ;
			tvDtlsLocation.setText(mLocation);
			
			TextView linkView = (TextView ) findViewById(R.id.footer_1);
			Util.linkifyText(linkView, "privacy", "http://www.callerid-site.example/");
			Util.linkifyText(linkView, "terms", "http://www.callerid-site.example/");
			findViewById(R.id.map_view).setOnTouchListener(this);
		}
		}catch(Throwable t){
			t.printStackTrace();
		}
	}
	
	@Override
	protected boolean isRouteDisplayed() {
		// No route is drawn on the map.
		return false;
	}

	private void initMapView() {
		frame = (FrameLayout) findViewById(R.id.frame);
		mapView = (MapView) findViewById(R.id.map_view);
		controller = mapView.getController();
	}
	
	/**
	 * Queries the legacy People provider for an exact number match; the result is true when at
	 * least one row comes back.
	 */
	public Boolean isInContacts(String number){
		Boolean isMatch = false;
		String[] projection = new String[] {"number"};
		Cursor cursor = getContentResolver().query(People.CONTENT_URI, projection, "number=?", new String[] {number}, null);
		if (cursor.getCount() > 0) isMatch = true;
		cursor.close();
		return isMatch;
	}
	
	/**
	 * Opens a readable database and reads the row whose _id equals mId. If no row matches, the
	 * fields keep their previous values. The cursor and the database are both closed before
	 * return.
	 */
	private void getRecord() {
		mDatabase = new CallDatabase(this).getReadableDatabase();
		
		Cursor cursor = mDatabase.query("calls", 
				new String[] {"number", "type","name","street","city","state","zip", "latitude", "longitude"},  
				"_id=" + mId, null, null, null, "created_date DESC");
		
		if (cursor.moveToFirst()) {
			mNumber = cursor.getString(cursor.getColumnIndex("number"));
			mType = cursor.getString(cursor.getColumnIndex("type"));
			mName = cursor.getString(cursor.getColumnIndex("name"));
			mStreet = cursor.getString(cursor.getColumnIndex("street"));
			mCity = cursor.getString(cursor.getColumnIndex("city"));
			mState = cursor.getString(cursor.getColumnIndex("state"));
			mZip = cursor.getString(cursor.getColumnIndex("zip"));
			mLat = cursor.getString(cursor.getColumnIndex("latitude"));
			mLong = cursor.getString(cursor.getColumnIndex("longitude"));
		}
		cursor.close();
		mDatabase.close();
	}
	
	/**
	 * Creates a person in the My Contacts group, adds a phone row under that person, then adds a
	 * postal address only when mLocation is non-blank.
	 */
	private void addContact() {
		ContentValues values = new ContentValues();
		values.put(People.NAME,mName);
		
		values.put(People.STARRED, false);
		Uri uri = People.createPersonInMyContactsGroup(getContentResolver(), values);
		
		// The same ContentValues is reused, so it is cleared to keep the name and starred columns
		// out of the phone insert.
		values.clear();
		
		Uri numberUri = Uri.withAppendedPath(uri, People.Phones.CONTENT_DIRECTORY);
		values.put(People.Phones.NUMBER,mNumber);
		
		// Phone type: "home" or "landline" map to home, "work" to work, "mobile" to mobile, and
		// any other text falls back to home.
		if (mType.equalsIgnoreCase("home") || mType.equalsIgnoreCase("landline")) {
			values.put(People.Phones.TYPE, People.Phones.TYPE_HOME);
		} else if (mType.equalsIgnoreCase("work")){
			values.put(People.Phones.TYPE, People.Phones.TYPE_WORK);
		} else if (mType.equalsIgnoreCase("mobile")){
			values.put(People.Phones.TYPE, People.Phones.TYPE_MOBILE);
		} else {
			values.put(People.Phones.TYPE, People.Phones.TYPE_HOME);
		}
		
		getContentResolver().insert(numberUri, values);
		
		if (mLocation != null && mLocation.trim().length() > 0) {
			values.clear();
			
			Uri locationUri = Uri.withAppendedPath(uri, Contacts.People.ContactMethods.CONTENT_DIRECTORY);
			values.put(Contacts.ContactMethods.KIND, Contacts.KIND_POSTAL);
			values.put(Contacts.ContactMethods.DATA, mLocation);
			
			// Postal type: home, mobile and landline map to home, and work to work. Other types
			// insert the address with no TYPE value.
			if (mType.equalsIgnoreCase("home") || mType.equalsIgnoreCase("mobile") || mType.equalsIgnoreCase("landline")) {
				values.put(Contacts.ContactMethods.TYPE, Contacts.ContactMethods.TYPE_HOME);
			} else if (mType.equalsIgnoreCase("work")) {
				values.put(Contacts.ContactMethods.TYPE, Contacts.ContactMethods.TYPE_WORK);
			}
			getContentResolver().insert(locationUri, values);
		}
		
		Toast.makeText(this, getString(R.string.contact_created), Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * ACTION_DIAL opens the dialer with the number filled in; the user still places the call.
	 */
	private void call(String number) {
		Uri uri = Uri.parse("tel:" + number);
		Intent intent = new Intent(Intent.ACTION_DIAL);
		intent.setData(uri);

		startActivity(intent);
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_call:
			call(mNumber);
			break;

		case R.id.btn_directions:
			Intent intent = new Intent(ContactDetailsView.this, DirectionsDialogView.class);

			// Unlike mLocation, null and blank parts are skipped here. Example: street "", city
			// "Austin", state "TX" gives " Austin TX", with a leading space.
			String addr = "";
			if (mStreet != null && mStreet.trim().length() > 0) {
				addr = mStreet;
			}
			if (mCity != null && mCity.trim().length() > 0) {
				addr = addr + " " + mCity;			
			}
			if (mState != null && mState.trim().length() > 0) {
				addr = addr + " " + mState;
			}
			if (mZip != null && mZip.trim().length() > 0) {
				addr = addr + " " + mZip;
			}
			intent.putExtra("to", addr);
			startActivity(intent);
			break;
			
		case R.id.btn_new_contact:
			addContact();
			break;
		
		case R.id.btn_merge_contact:
			Intent originatingIntent = ContactDetailsView.this.getIntent();
			Bundle bunData = originatingIntent.getExtras();
			Intent i = new Intent(ContactDetailsView.this, MergeContactDetailView.class);
			// Sends the "table" map that onStart stored in the intent, including fullAddr and
			// name, under the key "datatype". Request code 1 is matched in onActivityResult.
			i.putExtra("datatype", bunData.getSerializable("table"));
			ContactDetailsView.this.startActivityForResult(i, 1);
			break;
		case R.id.service_indicator:
				startActivity(new Intent(this, Preferences.class));
				break;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		Log.d("MS", "ContactDetailsView :: onActivityResult :: requestCode :: " + requestCode);
		
		// A toast appears only for the merge request and only when it returns RESULT_OK.
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				Toast.makeText(this, getString(R.string.contact_updated), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.xml.details_menu, menu);
		
		// Show/hide "Clear Details" based on call details activity access.
		if (isFromReverseSearch) {
			menu.findItem(R.id.clear_details).setVisible(false);
		} else {
			// Show "Clear Details" menu.
			menu.findItem(R.id.clear_details).setVisible(true);
		}
		
		// Show/hide upgrade.
		menu.findItem(R.id.upgrade).setVisible(false);
		
		// The lite build shows Upgrade. Otherwise Renew appears when the app status is non-zero.
		// onPrepareOptionsMenu runs before each display and sets upgrade visibility again.
		if (CallerID.isAppLite) {
			// Display upgrade menu
			menu.findItem(R.id.upgrade).setVisible(true);
			menu.findItem(R.id.upgrade).setTitle(R.string.upgrade_btn_label);
		} else if (AppUpdate.getInstance(this, null).getAppStatus() != 0) {
			// Display renew menu
			menu.findItem(R.id.upgrade).setVisible(true);
			menu.findItem(R.id.upgrade).setTitle(R.string.renew_btn_label);
		}
		
		return true;
	}
	
	/* Handles item selections */
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unhandled item ids return false.
        boolean retValue = false;
    	
    	switch (item.getItemId()) {
        case R.id.help:
        	startActivity(new Intent(this, HelpView.class));
        	retValue = true;
            break;
        case R.id.settings:
        	startActivity(new Intent(this, Preferences.class));
        	retValue = true;
            break;
        case R.id.upgrade:
        	AppUpdate.getInstance(this, null).update();
        	retValue = true;
            break;
        case R.id.clear_details:
        	// Deletes the row for mId and closes the screen. Exceptions are swallowed, and the
        	// database is closed in finally either way.
        	try {
    			mDatabase = new CallDatabase(this).getWritableDatabase();
    			CallDatabase.deleteCall(mDatabase, mId);
    			finish();
    		} catch (Throwable t) {
    		} finally {
    			mDatabase.close();
    		}
            
    		retValue = true;
            break;
        case R.id.about:
        	startActivity(new Intent(this, AboutView.class));
        	retValue = true;
            break;
    	}
        
        return retValue;
    }
	
	/**
	 * Every touch on the map view is consumed, so the map itself gets no touch input. When the
	 * marker came from geocoding, mLat and mLong remain unset, so a tap opens nothing.
	 */
	public boolean onTouch(View view, MotionEvent event) {
		boolean ret = false;
		if (view.getId() == R.id.map_view) {
			// A tap's last event opens the geo view, once.
			if( event.getAction() == MotionEvent.ACTION_UP && mLat != null && mLat.trim().length() > 0 && mLong !=null && mLong.trim().length() > 0) {
				// Each coordinate is parsed and printed back as a double, e.g. "40.7" and "-74"
				// give "geo:40.7,-74.0".
				Uri uri = Uri.parse("geo:" + Double.parseDouble(mLat) +","+Double.parseDouble(mLong));
				Log.d("MS", "uri :: " + uri);
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);       
				startActivity(intent);
			}
			ret = true;
		}
		return ret;
	}
	/**
	 * Stored coordinates come first. Without them, the joined address is geocoded, taking at most
	 * one result. With neither, the map is replaced by a placeholder image.
	 */
	private void initMyLocation(String latitude, String longitude) {
		if(latitude != null && latitude.trim().length() > 0 && longitude !=null && longitude.trim().length() > 0) {
			Location location = new Location("gps");
			location.setLatitude(Double.parseDouble(latitude));
			location.setLongitude(Double.parseDouble(longitude));
			
			showMap(location);
		}else if(mLocation != null && mLocation.trim().length() > 0) {
			Geocoder selectedAddressGeocoder = new Geocoder(this, Locale.getDefault());
			List<Address> addresses;
			try {
				// getFromLocationName blocks until the lookup finishes, and this runs inside
				// onStart.
				addresses = selectedAddressGeocoder.getFromLocationName(mLocation, 1);
				
	            if (!addresses.isEmpty()) 
	            {
	            	Address address = addresses.get(0);
	            	Location location = new Location("gps");
					location.setLatitude(address.getLatitude());
					location.setLongitude(address.getLongitude());
					
					showMap(location);
				}else {
					// No match hides the map and shows the placeholder, the same as having no
					// address.
					mapView.setVisibility(View.GONE);
					findViewById(R.id.no_map_img).setVisibility(View.VISIBLE);
				}
	
	        } catch (IOException e) {
	        	// On an IOException only a log line is written; the map and placeholder keep their
	        	// layout visibility.
	        	Log.d("MS :: ContactDetailsView::initMyLocation:: Contact Location Lookup Failed", e.getMessage());
	        }
		} else {
			mapView.setVisibility(View.GONE);
			findViewById(R.id.no_map_img).setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Draws one marker overlay at the location, centres the map on it at zoom 12, and swaps the
	 * placeholder image for the map.
	 */
	private void showMap(Location location) {
		CustomOverlay co = new CustomOverlay(this) ;
		co.setLocation(location);
       	// GeoPoint takes integer microdegrees, e.g. 40.7128 becomes 40712800; the cast truncates
       	// toward zero.
       	GeoPoint pt = new GeoPoint((int)(location.getLatitude()*1E6), (int)(location.getLongitude()*1E6));

       	// onStart runs again on each return to the screen: the marker replaces the earlier one.
       	mapView.getOverlays().clear();
       	mapView.getOverlays().add(co);
       	controller.animateTo(pt);
       	controller.setZoom(12);
       	mapView.invalidate();
       	mapView.setVisibility(View.VISIBLE);
       	findViewById(R.id.no_map_img).setVisibility(View.GONE);
	}
	
	 @Override
	    public boolean onPrepareOptionsMenu(Menu menu)  {
	    	menu.findItem(R.id.upgrade).setVisible(false);
	    	Log.d("About", "CallerID.isAppLite :: " + CallerID.isAppLite);
	    	if(CallerID.isAppLite) {
	    		if(AppUpdate.getInstance(this, null).getAppUpdateUrl() != null &&
		    				AppUpdate.getInstance(this, null).getAppUpdateUrl().trim().length() > 0) {
	    			menu.findItem(R.id.upgrade).setVisible(true);
	    			menu.findItem(R.id.upgrade).setTitle(R.string.upgrade_btn_label);
	    		}
	    	}else {
	    		Log.d("About", "AppUpdate.getInstance(this, null).getAppStatus() :: " + AppUpdate.getInstance(this, null).getAppStatus());
	    		if(AppUpdate.getInstance(this, null).getAppStatus() != 0) {
		    		menu.findItem(R.id.upgrade).setVisible(true);
		    		menu.findItem(R.id.upgrade).setTitle(R.string.renew_btn_label);
		    	}
	    	}
	    	
	    	return true;
	    }
}
