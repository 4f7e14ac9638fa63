/*
 * Lists reverse-lookup results handed over in the launching Intent. onStart reads a "response"
 * list of maps and a "number" string, writes a header with the count and the formatted number, and
 * binds each map's "wp:" keys to row views through SearchListAdapter. Tapping a row opens
 * ContactDetailsView with that row's map. The service indicator and the settings item open
 * Preferences. The options menu shows an upgrade or renew item depending on CallerID.isAppLite and
 * AppUpdate state.
 */
package com.wp.callerid;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class SearchListView extends Activity implements View.OnClickListener {

	/**
	 * Set in onStart and read by the row click listener, so a position always indexes the list the
	 * current adapter shows.
	 */
	ArrayList list;
	
	private AdapterView.OnItemClickListener mItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position,
				long id) {
			Intent intent = new Intent(SearchListView.this, ContactDetailsView.class);
			intent.putExtra("id", id);
			intent.putExtra("reverse_search", true);
			// position indexes list directly. The cast selects the Serializable overload of
			// putExtra, so the whole row map travels to the details screen.
			intent.putExtra("table", (HashMap) list.get(position));
			startActivity(intent);
		}
		
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_list_view);
		
		if(CallerID.isAppLite)
			super.setTitle(R.string.app_name_lite);
		else
			super.setTitle(R.string.app_name);
		
		TextView linkView= (TextView) findViewById(R.id.footer);
		// Both the "privacy" and "terms" words in the footer link to the same address.
		Util.linkifyText(linkView,"privacy", "http://www.listings.example/");
		Util.linkifyText(linkView,"terms", "http://www.listings.example/");
		findViewById(R.id.service_indicator).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.service_indicator){
			Intent intent = new Intent(this, Preferences.class);
			startActivity(intent);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		SharedPreferences prefs = getSharedPreferences(getString(R.string.PREFS_NAME), 0);
		// Defaults to true, so the indicator reads "on" until the pref is explicitly written
		// false.
		Boolean isChecked = prefs.getBoolean("startService", true);
		ImageView iv= (ImageView) findViewById(R.id.service_indicator);
		iv.setImageResource(R.drawable.on);
		if(!isChecked){
			iv.setImageResource(R.drawable.off);
		}
		
		ListView searchList = (ListView) findViewById(R.id.search_list);
		
		Intent intent = getIntent();
		Bundle bunData = intent.getExtras();
		// Reread on every onStart, so returning to the screen rebuilds the adapter from the same
		// extras.
		list = bunData.getParcelableArrayList("response"); 
		String number = bunData.getString("number");
		
		// Needs at least six characters or substring throws. For example, "2065551234" becomes
		// "(206) 555-1234".
		StringBuilder str = new StringBuilder();
		str.append("(");
		str.append(number.substring(0, 3));
		str.append(") ");
		str.append(number.substring(3, 6));
		str.append("-");
		str.append(number.substring(6));

		String formattedNo = str.toString();
		
		TextView listHeader = (TextView) findViewById(R.id.list_header);
		listHeader.setText(list.size()+" results for "+formattedNo);
		
		// The key and view-id arrays pair by index, from "wp:firstname" to R.id.name through
		// "wp:fullphone" to R.id.list_ph_number. Both must keep the same length and order.
		ListAdapter adapter = new SearchListAdapter(SearchListView.this, 
        		list, 
        		R.layout.search_list_layout, 
        		new String[] {"wp:firstname","wp:lastname","wp:businessname","wp:fullstreet", "wp:city", "wp:state", "wp:zip", "wp:fullphone"},
        		new int[] {R.id.name,R.id.lastname,R.id.bizName,R.id.full_street, R.id.city, R.id.state, R.id.zip, R.id.list_ph_number});
		searchList.setAdapter(adapter);
        
		searchList.setOnItemClickListener(mItemClick);
	}
	
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater mi = getMenuInflater();
		mi.inflate(R.xml.search_menu, menu);
		// Hidden by default. Lite mode shows it as "upgrade"; otherwise it shows as "renew" only
		// when getAppStatus is non-zero.
		menu.findItem(R.id.upgrade).setVisible(false);
		if(CallerID.isAppLite){
        	menu.findItem(R.id.upgrade).setVisible(true);
        	menu.findItem(R.id.upgrade).setTitle(R.string.upgrade_btn_label);
        }else{
        	if(AppUpdate.getInstance(this, null).getAppStatus()!=0){
                menu.findItem(R.id.upgrade).setVisible(true);
            	menu.findItem(R.id.upgrade).setTitle(R.string.renew_btn_label);
            }
        }
        
        return true;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays false for unhandled ids, so the framework's default handling applies.
		boolean status= false;
		switch(item.getItemId()){
			case R.id.help:
				Intent intent = new Intent(this, HelpView.class);
				startActivity(intent);
				status= true;
				break;
			case R.id.settings:
				Intent in = new Intent(this, Preferences.class);
				startActivity(in);
				status= true;
				break;
			case R.id.upgrade:
				AppUpdate.getInstance(this, null).update();
				status= true;
				break;
			case R.id.about:
				Intent i= new Intent(this, AboutView.class);
				startActivity(i);
				status= true;
				break;
		}
		return status;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.findItem(R.id.upgrade).setVisible(false);
    	Log.d("About","CallerID.isAppLite :: "+CallerID.isAppLite);
    	if(CallerID.isAppLite){
    		if(AppUpdate.getInstance(this, null).getAppUpdateUrl()!=null && AppUpdate.getInstance(this, null).getAppUpdateUrl().trim().length()>0){
    			menu.findItem(R.id.upgrade).setVisible(true);
    			menu.findItem(R.id.upgrade).setTitle(R.string.upgrade_btn_label);
    		}
        }else{
        	Log.d("About","AppUpdate.getInstance(this, null).getAppStatus() :: "+AppUpdate.getInstance(this, null).getAppStatus());
        	if(AppUpdate.getInstance(this, null).getAppStatus()!=0){
        		menu.findItem(R.id.upgrade).setVisible(true);
    			menu.findItem(R.id.upgrade).setTitle(R.string.renew_btn_label);
        	}
        }
		return true;
	}
	
	
	
}
