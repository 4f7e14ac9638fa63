/*
 * Shows the stored calls newest first, or an empty-list message, and opens ContactDetailsView for
 * a tapped row. onStart rebuilds the screen each time the activity becomes visible. It sets the
 * on/off indicator from the startService preference, opens the database, queries and binds the
 * rows, cancels a notification and closes the database. The delete menu items open their own
 * database, change the table and call onStart again to refresh. The upgrade item is shown as
 * upgrade or renew depending on CallerID.isAppLite and AppUpdate's status.
 */
package com.wp.callerid;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

//recent call log view
public class CallLogView extends Activity implements OnClickListener{
	
	/**
	 * Reassigned to a fresh connection by each onStart and each delete action, and closed again
	 * afterwards.
	 */
	private SQLiteDatabase mDatabase;
	/**
	 * The cursor bound to the list, kept so that the next query can stop managing and close it.
	 */
	private Cursor mCursor;
    private OnItemClickListener mItemClick = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(CallLogView.this, ContactDetailsView.class);
        // id is the row id that the adapter reports for the tapped entry, sent as a long extra.
        // reverse_search is false because this is a stored call, not a typed search.
        intent.putExtra("id", id);
        intent.putExtra("reverse_search", false);
        startActivity(intent);
        }
    };

	/** Called when the activity is first created. */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("MS", "CallLogView :: onCreate()");
        // CallerID sets this static flag, so the lite title is shown only in that build mode.
        if(CallerID.isAppLite){
			setTitle(R.string.app_name_lite);
		}else{
			setTitle(R.string.app_name);
		}  
        setContentView(R.layout.calls);

        TextView footer = (TextView) findViewById(R.id.footer);
        // Turns the words privacy and terms in the footer into links.
        Util.linkifyText(footer, "privacy", "http://www.directory.example/");
        Util.linkifyText(footer, "terms", "http://www.directory.example/");
        
        View serviceIndicator = findViewById(R.id.service_indicator);
        // A tap on the indicator reaches onClick, which opens Preferences.
        serviceIndicator.setOnClickListener(this);       
    }

	@Override
	public void onClick(View v) {
		
		if(v.getId() == R.id.service_indicator){
			
			Intent prefIntent = new Intent(CallLogView.this, Preferences.class);
			startActivity(prefIntent);
		}
	}
	
	@Override
	public void onStart() {
		// Any Throwable during setup is swallowed, so the activity still starts. The finally block
		// closes the database in either case.
		try{
			super.onStart();
			Log.d("MS", "CallLogView :: onStart()");
			// Defaults to true, so the indicator shows on until the preference has been written as
			// false.
			Boolean isServiceOn = getSharedPreferences(getString(R.string.PREFS_NAME), 0).getBoolean("startService", true);
			
			ImageView iView = (ImageView)findViewById(R.id.service_indicator);
			if(isServiceOn){				
				iView.setImageResource(R.drawable.on);
			}else{
				iView.setImageResource(R.drawable.off);
			}
	        
	        // getWritableDatabase runs onCreate or onUpgrade the first time it sees a missing or
	        // older schema.
	        mDatabase = (new CallDatabase(this)).getWritableDatabase();	        
	        Cursor cursor = initializeCursor();
	        ListView callsList = (ListView) findViewById(R.id.calls_list);
	        TextView tvCalls = (TextView) findViewById(R.id.calls_text);
	        
	        // With no rows, the list is hidden and the message is shown instead. After clear_list
	        // removes everything, this branch swaps the views back.
	        if(cursor.getCount()>0){	        	
	        	
	        	// Binds name, number and created_date to three text views. _id is in the cursor
	        	// but has no view of its own.
	        	ListAdapter mAdapter = new CallLogAdapter(CallLogView.this, R.layout.call_entry_layout, cursor, 
	        			new String[] { CallDatabase.COLUMN_NAME, CallDatabase.COLUMN_NUMBER, CallDatabase.COLUMN_CREATED_DATE }, 
	        			new int[] { R.id.calls_text1, R.id.calls_text3, R.id.calls_text4 });
	        	callsList.setAdapter(mAdapter);
	        	callsList.setOnItemClickListener(mItemClick);	        	
	        	callsList.setVisibility(View.VISIBLE);
	        	tvCalls.setVisibility(View.GONE);
	        }else{
	        	callsList.setVisibility(View.GONE);
	        	tvCalls.setVisibility(View.VISIBLE);
	        	tvCalls.setText(getString(R.string.call_list_empty));
	        }	        
	        
	        // cancel notification
	        NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	        // Cancels this app's notification whose id is R.id.calls_list.
	        nMgr.cancel(R.id.calls_list);       
		}catch(Throwable t){
		
		}finally{
			 mDatabase.close();
		}
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		Log.d("MS", "CallLogView :: onRestart()");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.d("MS", "CallLogView :: onResume()");
	}
	
	private Cursor initializeCursor() {
        // The projection includes _ID so the adapter can report row ids, which onItemClick and
        // clear_call depend on.
        Cursor cursor = mDatabase.query(CallDatabase.TABLE_CALLS,
                            new String[] { CallDatabase._ID, CallDatabase.COLUMN_NAME,CallDatabase.COLUMN_NUMBER, CallDatabase.COLUMN_CREATED_DATE },
                            null, null, null, null, CallDatabase.SORT_DEFAULT);
        // Ties the cursor's deactivate, requery and close to this activity's lifecycle; the one it
        // replaces is released.
        if (mCursor != null) {
        	stopManagingCursor(mCursor);
        	mCursor.close();
        }
        startManagingCursor(cursor);
        mCursor = cursor;
        return cursor;
        
    }
    
	/**
     * Creates the menu items
     */
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
    	MenuInflater inflater = getMenuInflater();        
    	inflater.inflate(R.xml.menu, menu);
    	// The upgrade item starts hidden. Lite builds always show it as upgrade, and other builds
    	// show it as renew when AppUpdate reports a nonzero status.
    	menu.findItem(R.id.upgrade).setVisible(false);
    	
    	if(CallerID.isAppLite){
    		menu.findItem(R.id.upgrade).setVisible(true);
    		menu.findItem(R.id.upgrade).setTitle(R.string.upgrade_btn_label);
    		
    	}else if(AppUpdate.getInstance(CallLogView.this, null).getAppStatus()!=0){    		
    		menu.findItem(R.id.upgrade).setVisible(true);
    		menu.findItem(R.id.upgrade).setTitle(R.string.renew_btn_label);
    	}
    	
        return true;
    }

    /**
     * Handles item selections
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        
    	// Each handled item returns true, and any other id returns false so default handling can
    	// run.
    	switch(item.getItemId()){    	
    		case R.id.settings:
    			Intent prefIntent = new Intent(CallLogView.this, Preferences.class);
                startActivity(prefIntent);
                return true;
                
            case R.id.help:
        		Intent helpIntent = new Intent(CallLogView.this, HelpView.class);
            	startActivity(helpIntent);
            	return true;
        	
            case R.id.about:
        		Intent aboutIntent = new Intent(CallLogView.this, AboutView.class);
        		startActivity(aboutIntent);
            	return true;
            	
            case R.id.upgrade:            	
            	AppUpdate.getInstance(CallLogView.this, null).update();            	
            	return true;
        	    
            case R.id.clear_call:
            	
            	ListView callsList = (ListView) findViewById(R.id.calls_list);            
				// AdapterView returns INVALID_ROW_ID when no row is selected, as in touch mode;
				// then nothing is deleted.
				long rowID = callsList.getSelectedItemId(); 
        		// Only a real selection is deleted. The row id is the _id used by
        		// CallDatabase.deleteCall.
        		if(rowID!=AdapterView.INVALID_ROW_ID){
        			try{
            			mDatabase = (new CallDatabase(this)).getWritableDatabase();            		
                        CallDatabase.deleteCall(mDatabase, rowID);
                        mDatabase.close();
                        // onStart is called directly to re-query and rebind the list; it reopens
                        // and reassigns mDatabase, so the connection closed above is not reused.
                        this.onStart();
            		}catch(Throwable t){
            			Log.d("MS", "CallLogView :: ClearCall Exception :: "+t);
            			if(mDatabase!=null)
            				mDatabase.close();
            		}
            	}
        		
            	return true; 
            case R.id.clear_list:
            	try{
            		// Deletes every stored call and refreshes through onStart, as clear_call does.
            		// Failures here are not logged.
            		mDatabase = (new CallDatabase(this)).getWritableDatabase();            		
                    CallDatabase.deleteCallList(mDatabase);
                    mDatabase.close();
                    this.onStart();
            	}catch(Throwable t){
            		if(mDatabase!=null)
            			mDatabase.close();
            	}
            	
            	return true;
    		default:
    			return false;
        }
    }
    
    /**
     * Runs before each display of the menu, so visibility reflects the current AppUpdate state.
     * Unlike onCreateOptionsMenu, lite builds show upgrade only when a non-blank update URL
     * exists.
     */
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
    	menu.findItem(R.id.upgrade).setVisible(false);
    	Log.d("About", "CallerID.isAppLite :: "+CallerID.isAppLite);
    	if(CallerID.isAppLite){
    		if(AppUpdate.getInstance(CallLogView.this, null).getAppUpdateUrl()!=null && AppUpdate.getInstance(CallLogView.this, null).getAppUpdateUrl().trim().length()>0){
    			menu.findItem(R.id.upgrade).setVisible(true);
        		menu.findItem(R.id.upgrade).setTitle(R.string.upgrade_btn_label);
    		}    		
    	}else{
    		Log.d("About", "AppUpdate.getInstance(this, null).getAppStatus() :: "+AppUpdate.getInstance(CallLogView.this, null).getAppStatus());
    		if(AppUpdate.getInstance(CallLogView.this, null).getAppStatus()!=0){
    			menu.findItem(R.id.upgrade).setVisible(true);
        		menu.findItem(R.id.upgrade).setTitle(R.string.renew_btn_label);
    		}    		
    	}    	
		return true;
	}
}
