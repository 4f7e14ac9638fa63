package com.wp.callerid;

import android.app.Dialog;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TabHost;

import java.io.FileInputStream;

public class CallerID extends TabActivity implements IAppUpdateListener, OnClickListener{
	/**
	 * Set in onCreate to the most recently created instance.
	 */
	public static CallerID _instance = null;
	public static final String PREFS_NAME = "CallerIDPrefsFile";
	public IListenerService mService = null;
	private boolean isServiceBound = false;
	private boolean startOnConnect = false;
	Handler remoteHandler = new Handler();
	public static boolean isAppLite = false;
	public static String subId = null;

	private ServiceConnection mConnection = new ServiceConnection() {    
	    public void onServiceConnected(ComponentName className, IBinder service) {            
	    	// called when the connection is made.
	        mService = IListenerService.Stub.asInterface(service);
	        // A turnOn that had to bind first starts the service now.
	        if (startOnConnect) {
	        	startOnConnect = false;
	        	turnOn();
	        }
	    }
	    
	    public void onServiceDisconnected(ComponentName className) {
	        // called when the connection with the service disconnects unexpectedly
	        mService = null;
	    }
	};
	
	protected void onCreate(Bundle savedInstanceState) {		
		Log.d("", "CallerID :: onCreate() start");	
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		boolean needToShowAppInstallDialog = settings.getBoolean("isNewAppAvail", false);
		
		// The title is chosen before super.onCreate, and subId is set from the build flag.
		if(CallerID.isAppLite){
			setTitle(R.string.app_name_lite);
			subId = "0f8";			
		}else{
			setTitle(R.string.app_name);	
			subId = "8cf";
		}		
        super.onCreate(savedInstanceState);        
        
        _instance = this;
        TabHost tabHost = getTabHost();
        
        // call log tab
        tabHost.addTab(tabHost.newTabSpec(getString(R.string.call_list)).setIndicator(getString(R.string.call_list), getResources().getDrawable(R.drawable.received_calls)).setContent(new Intent(this, CallLogView.class)));
        // reverse phone tab
        tabHost.addTab(tabHost.newTabSpec(getString(R.string.reverse_phone)).setIndicator(getString(R.string.reverse_phone), getResources().getDrawable(R.drawable.reverse_phone)).setContent(new Intent(this, ReversePhoneView.class)));
        
        tabHost.setBackgroundColor(getResources().getColor(R.color.grey5));
         
        // starting listener service
        Log.d("MS", "CallerID :: onCreate() :: starting listener service");
        try{
        	startService(new Intent(CallerID.this, ListenerService.class));
            // startService runs first so the service keeps running after unbinding. The bind is
            // made by the interface name as action, and BIND_AUTO_CREATE creates the service if
            // needed.
            bindService(new Intent(IListenerService.class.getName()), mConnection, Context.BIND_AUTO_CREATE);
            isServiceBound = true;
        }catch(Throwable t){
        	Log.d("MS", "Exception while starting/binding service");
        }
        
        Log.d("MS", "CallerID :: onCreate()");
        
        // When "isNewAppAvail" is set, only this dialog is shown and the subscription check is
        // skipped.
        if(needToShowAppInstallDialog){        	
    		final Dialog dialog = new Dialog(CallerID.this);
    		dialog.setTitle("Uninstall");
    		dialog.setTitle(R.string.app_name_lite);
    		Log.d("MS", "UpdatedAppAvailDialogView :: onCreate :: set layout ");
    		dialog.setContentView(R.layout.updated_app_avail_dialog_view);    		
			dialog.show();    		
			
			Button closeBtn = (Button)dialog.findViewById(R.id.btn_light_app_close);
			Button uninstallBtn = (Button)dialog.findViewById(R.id.btn_light_app_uninstall);
			
			closeBtn.setOnClickListener(this);
			uninstallBtn.setOnClickListener(this);
    	}else{
    		// check the latest app status of the app
            checkForSubscription();
            Log.d("", "CallerID :: onCreate() end");
    	}        
    }
	
	@Override
	public void onClick(View v) {
		
		Log.d("MS", "UpdatedAppAvailDialogView :: onClick() "+v);
		switch(v.getId()){		
		case R.id.btn_light_app_uninstall:
			// ACTION_DELETE with a package URI opens the system uninstall prompt for that package.
			Intent uninstallIntent = new Intent(Intent.ACTION_DELETE);
	        String packageName = "com.webascender.callerid";
	        Uri packageUri = Uri.fromParts("package", packageName, null);
	        uninstallIntent.setData(packageUri);
	        startActivity(uninstallIntent);
			break;
			
		case R.id.btn_light_app_close:
			this.finish();
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		Log.d("", "CallerID :: onDestroy() start");
		super.onDestroy();
		
		Log.d("MS", "CallerID :: onDestroy()");
		
		// Unbinds whenever bound, whether or not the service is started.
		if(isServiceBound){				
    		unbindService(mConnection);
    		isServiceBound = false;
    	}
		AppConfig.getInstance(CallerID.this).destroy();
		Log.d("", "CallerID :: onDestroy() end");
	}
	
	@Override
	protected void onStart() {
		super.onStart();		
		Log.d("MS", "CallerID :: onStart()");
		
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Log.d("MS", "CallerID :: onStop()");
	}
	
	/**
     * Checks whether the service is started or not.
     * @return Returns true if the service is started otherwise returns false.
     */
    public Boolean isStarted(){
    	// Before onServiceConnected, or after a disconnect, mService is null; the exception is
    	// caught and the service reported as not started.
    	Boolean isServiceStarted = false;
    	try {
    		isServiceStarted = mService.isStarted(); 
        } catch (Exception e) {        	
        	isServiceStarted = false;
        }
        return isServiceStarted;
    }
    
    /**
     * Checks whether the local update file exists.
     * @return Returns true if the update file is found otherwise returns false. 
     */
    public Boolean isUpdateable(){    	
        // Opens and closes the private file "update" just to test that it exists; any failure
        // counts as absent.
        FileInputStream in;
        try { 
            in = openFileInput("update"); 
            in.close();
        }catch (Exception e) {        	
        	return false;
        }         
        return true;
       
    }
    
    private void startService() {
		try {
			if (!isServiceBound) {
				startService(new Intent(CallerID.this, ListenerService.class));
				bindService(new Intent(IListenerService.class.getName()), mConnection, Context.BIND_AUTO_CREATE);
				isServiceBound = true;
			}
		} catch (Throwable t) {
			Log.d("MS", "Exception while starting/binding service "+t);
		}
	}
    
	/**
     * Turns on the service. If the service is not bound then calls startService method 
     * to bind the service first; the service is started once the binding completes.
     */
    public void turnOn() {
        try {
        	Log.d("MS", "turnOn:: isServiceBound");
            if (!isServiceBound) {
            	// Binding completes asynchronously in onServiceConnected, on this thread, which
            	// then calls turnOn again.
            	startOnConnect = true;
            	startService();
            	return;
            }
            mService.start();            
        } catch (RemoteException e) {
        }
        
    }
    
    /**
     * Turns off the service. If the service is started, unbinds it when bound and then stops it.
     * Unbinding failures are logged.
     */
    public void turnOff() {
        Log.d("MS", "turnOff:: isServiceBound "+isServiceBound);
        // Acts only when the service reports started. The unbind comes first, and stop sits in
        // finally so it runs even if the unbind throws.
        if(isStarted()){
	    	try { 
	            if (isServiceBound){
	            	unbindService(mConnection);
	            	isServiceBound = false;       	
	            }
	        } catch (Throwable t) {
	        	Log.d("", "unbind/stop service failed "+t);
	        }finally {
	        	try{
	        		mService.stop();
	        	}catch(Throwable t){
	        		
	        	}
	        }
        }
    }
	
    private void checkForSubscription(){
		AppUpdate appUpdate = AppUpdate.getInstance(CallerID.this, CallerID.this);
		appUpdate.checkForUpates();
		
	}
	@Override
	public void onUpdate(AppUpdate appUpdate) {		
		int appStatus = appUpdate.getAppStatus();
		
		// Status 0 means nothing to show. remoteHandler was created with the activity on the main
		// thread, so posting runs the dialog there whatever thread calls onUpdate.
		if(appStatus!=0){
			remoteHandler.post(mCompleteRunnable);
		}		
	}

    /**
     * Shows the app update dialog. Always call this on the main thread.
     */
    private void onThreadCompleted() {
        Log.d("MS", "CallerID :: onThreadCompleted");
        Intent subsIntent = new Intent(CallerID.this, AppUpdateDialogView.class);
        // Asks the dialog to show its checkbox.
        subsIntent.putExtra("showCheckBox", true);
    	CallerID.this.startActivity(subsIntent);    	
    }

    private final Runnable mCompleteRunnable = new Runnable() {
        public void run() {
            onThreadCompleted();
        }
    };
}
