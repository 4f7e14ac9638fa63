/*
 * Checks for an app update: a background thread downloads an XML document from a URL kept in a
 * string resource, then compares its wp:version with the installed package's versionCode. If the
 * remote version is newer, the document's wp:uid is written to a private file named "update";
 * otherwise that file is deleted. The service then stops itself. SetUpdate writes mUID, which only
 * IsUpdateable sets, so it must run after IsUpdateable returns true.
 */
package com.wp.callerid;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

public class UpdaterService extends Service {
	
	/**
	 * Holds the uid from the downloaded document, set only when a newer version is found.
	 */
	private String mUID;
	
	Runnable mTask = new Runnable() {

		public void run() {
			if( IsUpdateable() )
				SetUpdate();
			else
				RemoveUpdate();
			UpdaterService.this.stopSelf();
		}
		
	};
	
	@Override
	public void onCreate() {
		// The network check and file work run off the main thread, and the task stops the service
		// when it finishes.
		Thread thr = new Thread(null, mTask, "UpdaterService");
		thr.start();
	}
	
	@Override
	public void onDestroy() {
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

    /**
     * This is the object that receives interactions from clients.
     */
    private final IBinder mBinder = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply,
                int flags) throws RemoteException {
            // Passes every transaction to Binder's default handling without adding any of its own.
            return super.onTransact(code, data, reply, flags);
        }
    };
    
    public Boolean IsUpdateable() {
		Boolean isUpdateable = false;
        try {
        	URL url = new URL(this.getString(R.string.update_service_url));
        	
        	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        	// Do not resolve external entities from the downloaded document
        	try {
        		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        	} catch (ParserConfigurationException ignored) {
        	}
        	DocumentBuilder db = dbf.newDocumentBuilder();
        	InputStream in = url.openConnection().getInputStream();
        	Document doc;
        	try {
        		doc = db.parse( in );
        	} finally {
        		in.close();
        	}
        	
        	PackageManager pm = this.getPackageManager();
        	PackageInfo package_info = pm.getPackageInfo(this.getPackageName(), 0);
        	int app_version = package_info.versionCode;

        	// For example, a remote version of 12 against an installed 11 is updateable, while an
        	// equal 11 is not.
        	if( this.GetVersion(doc) > app_version ) {
        		isUpdateable = Boolean.valueOf(true);
        		mUID = this.GetUID(doc);
        	}
        } catch(Exception exception) {
        	isUpdateable = Boolean.valueOf(false);
        }
    	return isUpdateable; 		
    }
    
    public int GetVersion(Document doc) {
    	// Takes the text of the first child of the first wp:version element; if that element is
    	// missing, this throws, and IsUpdateable catches it.
    	return Integer.parseInt(doc.getElementsByTagName("wp:version")
				  .item(0).getChildNodes().item(0).getNodeValue());
    }
    
    public String GetUID(Document doc) {
    	return doc.getElementsByTagName("wp:uid")
				  .item(0).getChildNodes().item(0).getNodeValue();
    }
    
    public void SetUpdate() {
    	try {
    		// MODE_PRIVATE replaces any earlier contents of the file.
    		FileOutputStream fOut = openFileOutput("update", MODE_PRIVATE);
    		OutputStreamWriter osw = new OutputStreamWriter(fOut);
    		osw.write(mUID);
    		osw.flush();
    		osw.close();
    		fOut.close();
    	} catch (Exception exception) {    		
    		// A failed write is only logged, and the task still stops the service.
    		Log.d("MS", "UpdaterService :: SetUpdate :: writing the update file failed :: " + exception);
    	}
    }
    
    public void RemoveUpdate() {
    	deleteFile("update");
    }
}
