/*
 * Asks for start and destination addresses and opens a maps directions page for them. The
 * destination comes from the intent's "to" extra. The start is filled by reverse-geocoding the
 * last known location of the first listed provider. Any failure there leaves the start field
 * empty. The location callbacks only log or do nothing.
 */
package com.wp.callerid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import java.util.List;
import java.util.Locale;

public class DirectionsDialogView extends Activity implements View.OnClickListener, LocationListener {
	
	private LocationManager lManager;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.directions_dialog_view);
		findViewById(R.id.btn_get).setOnClickListener(this);
		if(CallerID.isAppLite) {
			setTitle(R.string.app_name_lite);
		} else {
			setTitle(R.string.app_name);
		}
		
		Intent i = getIntent();
		// This sits outside the try below, so an intent without extras throws here.
		String toAddr = i.getExtras().getString("to");
		EditText e = (EditText)findViewById(R.id.to_edit);
		e.setText(toAddr);
		
		try {
			lManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			List<String> providers = lManager.getAllProviders();
			Log.d("MS", "DirectionsDialogView :: onCreate :: My providers :: "+providers);
			// The first provider is used whether or not it is enabled; a null location throws on
			// the next lines and is swallowed by the outer catch.
			Location lastKnownLoc = lManager.getLastKnownLocation(providers.get(0));
			Log.d("MS", "DirectionsDialogView :: onCreate :: My location :: "+lastKnownLoc);
			Double currLatitude = lastKnownLoc.getLatitude();
			Double currLongitude = lastKnownLoc.getLongitude();
			  List<Address> addresses = null;
		        // Asks for at most two US-locale results; a geocoder error is logged and addresses
		        // stays null, so filling the start field then throws and is caught silently.
		        Geocoder geocoder = new Geocoder(this,Locale.US);
		        try {
		        	addresses = geocoder.getFromLocation(currLatitude,
		        			currLongitude,2);
		        	Log.d("MS", "DirectionsDialogView :: onCreate :: address list :: "+addresses);
		        }
		        catch (Exception e1) {
		        	Log.d("MS","Exception on getting location address "+e1);
		        }
			EditText fromAddr = (EditText)findViewById(R.id.from_edit);
			// A second address line is added only when the geocoder gives one.
			fromAddr.setText(addresses.get(0).getAddressLine(0)+(addresses.get(0).getAddressLine(1) != null ? " "+addresses.get(0).getAddressLine(1) : ""));
		} catch (Throwable t) {
			
		}
	}
	
	/**
	 * Only logs the new location.
	 */
	public void onLocationChanged(Location location) {
		Log.d("MS", "Directions::onLocationChanged:: New  location :: "+location);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onProviderDisabled(String provider) {
	
	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btn_get:
			EditText e = (EditText)findViewById(R.id.from_edit);
			String from = e.getText().toString();
			e = (EditText)findViewById(R.id.to_edit);
			String to = e.getText().toString();
			getDirections(from, to);
			break;
			
		}
		
	}
	
	private void getDirections(String from, String to) {
		 // Uri.encode escapes each address, so "1 Main St" is sent as "1%20Main%20St".
		 Uri uri = Uri.parse("http://maps.google.com/maps?saddr="+Uri.encode(from)+"&daddr="+Uri.encode(to));
         Intent intent = new Intent(android.content.Intent.ACTION_VIEW,   uri);  
         startActivity(intent);
         // Finishing removes this screen, so leaving the maps view returns to the screen that
         // opened this one.
         finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

}
