/*
 * Runs in the background, watches the phone's call state, and looks up each eligible ringing
 * number on a remote service so a caller-ID toast can be shown over the incoming call. When the
 * service starts, it registers MyPhoneStateListener with the TelephonyManager, opens the call
 * database and schedules a daily UpdaterService alarm; stopListener undoes all three. On each
 * ringing call the listener counts usage in the "usageStats" preferences, shows a "Searching..."
 * toast and hands the number to a Timer thread. That thread fetches an XML document, stores
 * identified callers through CallDatabase, swaps the toast's content and may post a notification.
 * The usageReport field carries the pending usage counters from the ringing handler to the lookup
 * thread.
 */
package com.wp.callerid;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.Contacts;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * ListenerService - This is the background Caller ID service.
 * 
 */
public class ListenerService extends Service
{
	/**
	 * Binder returned from onBind, so bound clients can query the running flag and start or stop
	 * the listener through the IListenerService interface.
	 */
	private final IListenerService.Stub mBinder = new IListenerService.Stub() {

		public boolean isStarted() throws RemoteException
		{
			return isStarted;
		}

		public void start() throws RemoteException
		{
			startListener();
		}
		
		public void stop() throws RemoteException
		{
			stopListener();
		}
		
	};
	
	/**
	 * Preferences file read for the "startService", "wpInfo" and "notify" switches; all three
	 * default to true when unset.
	 */
	public static final String PREFS_NAME = "CallerIDPrefsFile";
	public static final boolean FLAG = false;
	
	/**
	 * Activity class opened from the notification; it stays null if the reflective lookup in
	 * onCreate fails.
	 */
	private Class classValue;
	/**
	 * True only between a completed startListener and the next stopListener; the binder reports it
	 * and stopListener checks it.
	 */
	private boolean isStarted;
	private MyPhoneStateListener phoneListener;
	private TelephonyManager telephonyManager;
	/**
	 * Opened in startListener and closed in stopListener; InsertCall and IsOnlyCall use it from
	 * the lookup thread.
	 */
	private SQLiteDatabase mDatabase;
	/**
	 * Must be created before startAutomaticUpdates runs, because both setting and cancelling the
	 * alarm use this same PendingIntent.
	 */
	private PendingIntent mAlarmSender;
	/**
	 * Query-string fragment of usage counters, set on each ringing call and read by the lookup
	 * thread; it is empty unless a day has passed since the last report.
	 */
	private String usageReport = "";

	/**
	 * Starts the listener right away unless the "startService" preference has been turned off; the
	 * binder's start() can start it later.
	 */
	@Override
	public void onCreate() 
	{
		isStarted = false;
		
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		Boolean startService = settings.getBoolean("startService",true);
		
		Log.d("MS","ListenerService :: onCreate()");
		
		try
		{
			Log.d("MS","CallerI is not lite");
			
			// Resolved by name at runtime; on ClassNotFoundException the error is logged and
			// creation goes on with classValue left null.
			classValue = Class.forName("com.galvanor.callerid.CallerID");
		}
		catch (ClassNotFoundException cnfe)
		{
			Log.d("MS","ListenerService :: onCreate() :: Error :: " + cnfe);
			
			cnfe.printStackTrace();
		}
	
		
		if (startService == true)
		{
			Log.d("MS","ListenerService :: onCreate() starting service");
			
			startListener();
		}
	}
	
	/**
	 * Shutting down the service also unregisters the listener, closes the database and cancels the
	 * update alarm.
	 */
	@Override
	public void onDestroy()
	{
		Log.d("","ListenerService :: onDestroy()");
		
		stopListener();
	}
	
	/**
	 * The database is opened before the listener is registered, because a call-state callback can
	 * arrive as soon as listen() returns.
	 */
	public void startListener()
	{
		mDatabase = new CallDatabase(this).getWritableDatabase();
		
		//Create a new PhoneStateListener
		phoneListener = new MyPhoneStateListener();
		telephonyManager = (TelephonyManager)	getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(phoneListener,PhoneStateListener.LISTEN_CALL_STATE);
		
		// Request code 0 and flags 0 mean a second start gets the matching existing PendingIntent,
		// so stopAutomaticUpdates can cancel it.
		Intent updateIntent = new Intent(this, UpdaterService.class);
		mAlarmSender =
		    PendingIntent.getService(this, 0, updateIntent, 0);
		
		isStarted = true;
		
		// Runs last because it needs mAlarmSender from a few lines above.
		startAutomaticUpdates();
	}
	
	public void stopListener()
	{
		Log.d("MS","in stopListener()");
		
		if(telephonyManager == null)
			Log.d("MS","telephonyManager is null ");
		
		if(phoneListener == null)
			Log.d("MS","phoneListener is null ");
		
		// Nothing to stop when the listener is not running, as when the service was created with
		// "startService" off and startListener never ran.
		if(!isStarted)
			return;
		
		// LISTEN_NONE unregisters the same listener instance that startListener registered.
		telephonyManager.listen(phoneListener,PhoneStateListener.LISTEN_NONE);
		mDatabase.close();
		
		stopAutomaticUpdates();
		
		isStarted = false;
	}
	
	/**
	 * Because the first trigger time is the current elapsed time, UpdaterService is started at
	 * once and then about every 24 hours; the WAKEUP type also fires while the device sleeps.
	 */
	public void startAutomaticUpdates()
	{
		//Alarm will be a 24 hour repeating alarm
	    long firstTime = SystemClock.elapsedRealtime();

	    AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
	    am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
	                    firstTime, AlarmManager.INTERVAL_DAY, mAlarmSender);
	}
	
	public void stopAutomaticUpdates()
	{
	    AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
	    // Cancels every alarm matching mAlarmSender, which stops the daily UpdaterService starts.
	    am.cancel(mAlarmSender);
	}

	@Override
	public IBinder onBind(Intent intent) 
	{
		return mBinder;
	}
	
	/**
	 * Builds the usage report appended to the lookup URL, or returns "" when less than a day has
	 * passed since the last report.
	 */
	public String getUsageString()
	{
		String usage = "";
		
		SharedPreferences usagePref = getSharedPreferences("usageStats",0);
		
		// A missing timestamp reads as 0, so the elapsed time is huge and the first call always
		// carries a report.
		long time = usagePref.getLong("lastTimeIncomingDataSent",0);
		
		//in seconds
		time = (System.currentTimeMillis() - time) / 1000;
		
		Log.d("","System.currentTimeMillis() - time " + (System.currentTimeMillis() - time));
		
		// Seconds per day. For example, a report sent 90000 seconds ago gives
		// "&ic_ct=5&ic_rq=3&ic_rq_s=2&ic_rq_f=1&ic_rq_m=1&ic_rq_n=1" when those are the stored
		// counts.
		long DAY = 86400;
		
		//greater than 24 hours
		if (time >= DAY)
		{
			//usage string to append
			
			//incoming call count
			int ct = usagePref.getInt("ic_ct",0);
			usage = usage + "&ic_ct=" + ct;
			
			int ics = usagePref.getInt("ic_rq",0);
			usage = usage + "&ic_rq=" + ics;
			
			int icss = usagePref.getInt("ic_rq_s",0);
			usage = usage + "&ic_rq_s=" + icss;
			
			int icsf = usagePref.getInt("ic_rq_f",0);
			usage = usage + "&ic_rq_f=" + icsf;
			
			int icsm = usagePref.getInt("ic_rq_m",0);
			usage = usage + "&ic_rq_m=" + icsm;
			
			int icsn = usagePref.getInt("ic_rq_n",0);
			usage = usage + "&ic_rq_n=" + icsn;
			
		}
		
		return usage;
	}
	
	/**
	 * Called from the lookup thread once a request carrying a non-empty report has been parsed, so
	 * the sent counts start over from now.
	 */
	public void resetUsageStats()
	{
		SharedPreferences usagePref = getSharedPreferences("usageStats",0); 
		SharedPreferences.Editor ed = usagePref.edit();
	
		// Set to 1 rather than 0 because the ringing call that carried the report was already
		// counted under both keys before its lookup began.
		ed.putInt("ic_ct", 1);
		ed.putInt("ic_rq", 1);
		ed.putInt("ic_rq_s", 0);
		ed.putInt("ic_rq_f", 0);
		ed.putInt("ic_rq_m", 0);
		ed.putInt("ic_rq_n", 0);
		ed.putLong("lastTimeIncomingDataSent", System.currentTimeMillis());
		
		ed.commit();
		
		// Clearing the field keeps the lookup from sending the same report again before a new day
		// has passed.
		usageReport = "";
	}
	
	/**
	 * Receives call-state callbacks and owns the toast and lookup timers, the XML field readers
	 * and the toast and notification builders.
	 */
	public class MyPhoneStateListener extends PhoneStateListener
	{
		/**
		 * Re-shows callToast every 500 ms from StartToast until StopToast cancels it.
		 */
		private Timer mToastTimer;
		/**
		 * Runs DataTask, so the network lookup happens on this timer's thread and not on the
		 * callback thread.
		 */
		private Timer mDataTimer;
		/**
		 * Guards StopToast so it cancels only a timer that StartToast actually scheduled.
		 */
		private Boolean timerStarted = false;
		
		/**
		 * Same value as TelephonyManager.CALL_STATE_RINGING.
		 */
		private final static int CALL_STATE_RINGING = 1;
		
		/**
		 * One Toast instance is reused; showCallToast replaces its view and the toast timer keeps
		 * showing whatever view it holds at that moment.
		 */
		private Toast callToast = new Toast(ListenerService.this);
		
		@Override
		public void onCallStateChanged(int state,String incomingNumber)
		{
			// "wpInfo" set to true means numbers found in the contacts are looked up too.
			SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
			Boolean priorityOverContactList = settings.getBoolean("wpInfo",true);
			
			if (state == CALL_STATE_RINGING)
			{
				// Captured now so the lookup thread appends the report only to the first lookup
				// after a day has passed.
				usageReport = getUsageString();
				
				SharedPreferences usagePref = getSharedPreferences("usageStats",0); 
				// Every ringing call is counted under "ic_ct", whether or not a lookup follows.
				SharedPreferences.Editor ed = usagePref.edit();
				
				//save incoming call report
				int call_count = usagePref.getInt("ic_ct",0);
				call_count++;
				
				Log.d(""," ic_ct :: " + call_count);
				
				ed.putInt("ic_ct", call_count);
				ed.commit();
				
				//trim plus
				incomingNumber = TrimPlus(incomingNumber);
				
				// Needs 10 or 11 digits after the '+' is removed. The contacts query always runs
				// first, even when "wpInfo" alone would let the lookup go ahead.
				if (IsValidNumber(incomingNumber) && ( ! IsInContacts(incomingNumber) || priorityOverContactList) )
				{
					//save incoming call service report
					ed = usagePref.edit();
					call_count = usagePref.getInt("ic_rq",0);
					call_count++;
					
					Log.d(""," ic_rq :: " + call_count);
					
					ed.putInt("ic_rq", call_count);
					ed.commit();
					
					// Lookups that go ahead are counted under "ic_rq"; when no network is up, the
					// call also counts under "ic_rq_f" and no request is sent.
					if(IsConnectable() == true)
					{
						// The toast content is set before the repeating timer starts, so the first
						// show already has "Searching..."; GetData later replaces it with the
						// result.
						showCallToast("Searching...","");
						StartToast();
						GetData(incomingNumber);
					}
					else
					{
						//save incoming call service report
						ed = usagePref.edit();
						call_count = usagePref.getInt("ic_rq_f",0);
						call_count++;
						
						Log.d(""," ic_rq_f :: " + call_count);
						
						ed.putInt("ic_rq_f", call_count);
						ed.commit();
						
						showCallToast("3G or WiFi connection not found","");
						StartToast();
					}
				} 
			}
			else
			{
				// Idle or off-hook state ends the repeated showing; a toast already on screen
				// stays for its short duration.
				StopToast();
			}
		}
		
		/**
		 * Timer.cancel discards tasks still queued on the earlier timer but lets one already
		 * running finish; each new Timer starts its own background thread.
		 */
		public void GetData(String incomingNumber)
		{
			//Run the lookup on a background timer thread; the previous call's timer is let go
			//once its lookup ends
			if(mDataTimer != null)
				mDataTimer.cancel();
			mDataTimer = new Timer();
			DataTask task = new DataTask();
			task.SetIncomingNumber(incomingNumber);
			
			// A delay of 0 runs the lookup as soon as the timer thread starts.
			mDataTimer.schedule(task,0);
			
		}
		
		public void StartToast()
		{
			try
			{
				//Keep showing the call toast every 500 ms
				mToastTimer = new Timer();
				ToastTask task = new ToastTask();
				
				// Re-showing a short toast every 500 ms keeps the caller card on screen for the
				// whole time the phone rings.
				mToastTimer.scheduleAtFixedRate(task, 0, 500);
				timerStarted = true;
			}
			catch(Exception e)
			{
				timerStarted = false;
				Toast.makeText(ListenerService.this, e.toString(), Toast.LENGTH_LONG);
			}
			
		}
		/**
		 * Cancelling discards the ToastTask; a new StartToast has to create a fresh Timer, since a
		 * cancelled one cannot be reused.
		 */
		public void StopToast()
		{
			if(mToastTimer != null && timerStarted)
			{
				mToastTimer.cancel();
				timerStarted = false;
			}
		}
		
		/**
		 * Carries the number into the timer thread; SetIncomingNumber must be called before the
		 * task is scheduled.
		 */
		public class DataTask extends java.util.TimerTask
		{
			private String incomingNumber;
			
			public void run()
			{
				RetrieveInformation(incomingNumber);
			}
			
			public void SetIncomingNumber(String IncomingNumber)
			{
				incomingNumber = IncomingNumber;
			}
			
		}
		
		/**
		 * Shows the shared toast with whatever view showCallToast last set on it.
		 */
		public class ToastTask extends java.util.TimerTask
		{
			public void run()
			{
				callToast.show();
			}
		}
		
		
		public Boolean IsValidNumber(String number)
		{
			Boolean isValidNumber = true;
			
			// Accepts only 10 or 11 digits, for example "6305551234" or "16305551234"; "5551234"
			// or a string with dashes fails.
			String regex = "\\d{10,11}";
			
			if(!number.matches(regex))
				isValidNumber = false;
			
			return isValidNumber;
		}
		
		/**
		 * Drops one leading '1': "16305551234" becomes "6305551234", while a number without it
		 * comes back unchanged.
		 */
		public String TrimCountryCode(String number)
		{
			if (number.startsWith("1"))
				number = number.substring(1, number.length());
			
			return number;
		}
		
		public String TrimPlus(String number)
		{
			if (number.startsWith("+"))
				number = number.substring(1, number.length());
			
			return number;
		}
		
		/**
		 * Adds a leading '1' only when it is missing, so "6305551234" becomes "16305551234".
		 */
		public String PadCountryCode(String number)
		{
			if (!number.startsWith("1"))
				number = "1" + number;
			
			return number;
		}
		
		/**
		 * Removes the country digit and then the first three digits: "16305551234" becomes
		 * "6305551234" and then "5551234".
		 */
		public String TrimAreaCode(String number)
		{
			number = TrimCountryCode(number);
			// Needs at least three characters after the country digit is trimmed.
			number = number.substring(3, number.length());
			
			return number;
		}
		
		/**
		 * Chooses a format by the first digit and then by length: "16305551234" gives
		 * "1-630-555-1234", "5551234" gives "555-1234", "6305551234" gives "630-555-1234"; other
		 * input is returned as is.
		 */
		public String FormatNumber(String number)
		{
			//format number like 1-800-number
			if(number.startsWith("1"))
				number = number.substring(0,1)+"-"+number.substring(1,4)+"-"+number.substring(4,7)+"-"+number.substring(7,11);
			//format number like local 630-number
			else if(number.length() == 7)
				number = number.substring(0,3)+"-"+number.substring(3,7);
			//format number like 800-number
			else if (IsValidNumber(number))
				number = number.substring(0,3)+"-"+number.substring(3,6)+"-"+number.substring(6,10);
			
			return number;
		}
		
		/**
		 * Builds a LIKE pattern that ignores separators in stored contact numbers: "16305551234"
		 * becomes "5551234", which gives "%555%1234".
		 */
		public String FormatNumberLike(String number)
		{
			// Needs at least seven digits left after trimming, because of the substring calls
			// below.
			String pattern = TrimAreaCode(TrimPlus(number));
			return "%"+ pattern.substring(0, 3) + "%" + pattern.substring(3, 7);
		}
		
		/**
		 * A match on the last seven digits only is enough, so a contact with the same seven digits
		 * under another area code also counts.
		 */
		public Boolean IsInContacts(String incomingNumber) 
		{
			Boolean isMatch = false;
			
			String[] projection = new String[] {
		        Contacts.People.Phones.NUMBER
		    };
			
			// Uses the deprecated Contacts provider and its phone-number column, with the pattern
			// passed as a bound argument.
			Cursor cur = getContentResolver().query(Contacts.Phones.CONTENT_URI,
								projection, 
								"number LIKE ?", 
								new String[] { FormatNumberLike(incomingNumber) }, 
								null);
			
			if(cur.getCount() > 0) 
				isMatch = true;
			
			cur.close();
			
			return isMatch;
		}
		
		/**
		 * A lookup counts as identified when the first result element's code attribute is "found
		 * data", in any letter case.
		 */
		public Boolean IsIdentified(Document doc)
		{
			String code = GetResponseCode(doc);
			Boolean isIdentified = false;
			
			if(code.equalsIgnoreCase("found data"))
				isIdentified = true;
				
			return isIdentified;
		}
		
		public Boolean IsConnectable ()
		{
			Boolean connected = false;
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			// Reports true when any network interface is connected or still connecting, whatever
			// its type.
			NetworkInfo[] infos = cm.getAllNetworkInfo();
			
			for (NetworkInfo info : infos)
			{
				if (info.isConnectedOrConnecting())
				{
					connected = true;
					break;
				}
				
			}
			
		   return connected;
		}
		
		/**
		 * Reads the "wp:code" attribute of the first "wp:result" element; DOM getAttribute returns
		 * "" when the attribute is absent.
		 */
		public String GetResponseCode (Document doc)
		{
			String code = "";
			NodeList nodelist = doc.getElementsByTagName("wp:result");
			Element e = (Element) nodelist.item(0);
			code = e.getAttribute("wp:code");
			
			return code;
		}
		
		/**
		 * Reads the "wp:type" attribute of the first "wp:phone" element; RetrieveInformation logs
		 * it and InsertCall stores it.
		 */
		public String GetType(Document doc) 
		{
			NodeList nodelist = doc.getElementsByTagName("wp:phone");
			String value = "";
			Element e = (Element) nodelist.item(0);
			value = e.getAttribute("wp:type");
			
			return value;
		}
		
		/**
		 * Returns "Unknown Caller" unless the phone type is home, work, landline or mobile, in any
		 * case.
		 */
		public String GetName(Document doc) {
			NodeList nodelist;
			
			String type = GetType(doc);
			String val = "Unknown Caller";
			
			Log.d("Phonetype","Phone type :: " + type);
			
			// With a first name and a last name the result is "first last". With no last-name
			// element, a business name replaces whatever name was chosen.
			if( type.equalsIgnoreCase("home") || type.equalsIgnoreCase("work") || type.equalsIgnoreCase("landline") 
					|| type.equalsIgnoreCase("mobile"))
			{
				if (doc.getElementsByTagName("wp:firstname").getLength() > 0)
					val = doc.getElementsByTagName("wp:firstname").item(0).getChildNodes().item(0).getNodeValue();
				
				nodelist = doc.getElementsByTagName("wp:lastname");
				
				if (nodelist != null && nodelist.getLength() > 0)
				{
					Node thisNode = nodelist.item(0);
					if(thisNode != null)
					{
						NodeList nodes = thisNode.getChildNodes();
						if(nodes != null && nodes.getLength() > 0)
						{
							thisNode = nodes.item(0);
							if(thisNode != null)
								val = val + " " + thisNode.getNodeValue();
						}
					}
				}
				else if (doc.getElementsByTagName("wp:businessname").getLength() > 0)
				{
					val = doc.getElementsByTagName("wp:businessname").item(0).getChildNodes().item(0).getNodeValue();
				}
			}
			
			
			
			return val;
		}
		
		/**
		 * Joins street, city and state: street "1 Main St", city "Springfield" and state "IL" give
		 * "1 Main St\nSpringfield, IL".
		 */
		public String GetLocation(Document doc) {
			// Call on the methods to get the data from the XML
			
			String val = GetStreet(doc);
			if (val != "") 
				val += "\n";
			val += GetCity(doc);
			// The ", state" part is added only when the state is non-empty after trimming.
			if (GetState(doc) != null && GetState(doc).trim().length() > 0)
				val += ", " + GetState(doc);
				
			return val;
			

		}
		
		public String GetStreet(Document doc) {
			String val = "";
			
			if (doc.getElementsByTagName("wp:fullstreet").getLength() > 0)
				val = doc.getElementsByTagName("wp:fullstreet").item(0).getChildNodes().item(0).getNodeValue();
			
			return val;
		}
		
		public String GetCity(Document doc) {
			String val = ""; 
			if (doc.getElementsByTagName("wp:city").getLength() > 0)
				val = doc.getElementsByTagName("wp:city").item(0).getChildNodes().item(0).getNodeValue();
			
			return val;
		}
		
		public String GetState(Document doc) {
			
			String val = ""; 
			if (doc.getElementsByTagName("wp:state").getLength() > 0)
				val = doc.getElementsByTagName("wp:state").item(0).getChildNodes().item(0).getNodeValue();
			
			return val;
		}
		
		/**
		 * Unlike the street, city and state readers, this one and the latitude and longitude
		 * readers return null when the element is absent, and InsertCall passes that null on.
		 */
		public String GetZip(Document doc) {
			
			String val = null; 
			NodeList nodelist = doc.getElementsByTagName("wp:zip");
			
			if(nodelist != null) {
				Node thisNode = nodelist.item(0);
				if(thisNode != null)
				{
					val = thisNode.getChildNodes().item(0).getNodeValue();
				}
			}
			return val;
		}
		
		public String GetLatitude(Document doc) {
			
			String val = null; 
			NodeList nodelist = doc.getElementsByTagName("wp:latitude");
			
			if(nodelist != null) {
				Node thisNode = nodelist.item(0);
				if(thisNode != null)
				{
					val = thisNode.getChildNodes().item(0).getNodeValue();
				}
			}
			return val;
		}
		
		public String GetLongitude(Document doc) {
			
			String val = null; 
			NodeList nodelist = doc.getElementsByTagName("wp:longitude");
			
			if(nodelist != null) {
				Node thisNode = nodelist.item(0);
				if(thisNode != null)
				{
					val = thisNode.getChildNodes().item(0).getNodeValue();
				}
			}
			return val;
		}
		
		/**
		 * Stores the formatted number and the parsed fields in CallDatabase through the service's
		 * open database, so it must run between startListener and stopListener.
		 */
		public void InsertCall(Document doc, String incomingNumber)
		{
			//Set call details for the database insert
			String number = FormatNumber(incomingNumber);
			String callname = GetName(doc);
			String street = GetStreet(doc);
			String city = GetCity(doc);
			String state = GetState(doc);
			String type = GetType(doc);
			String latitude = GetLatitude(doc);
			String longitude = GetLongitude(doc);
			String zip = GetZip(doc);
			
			
			
			CallDatabase.addCall(mDatabase, number, callname, street, city, state, type, latitude, longitude, zip);	
		}
		
		/**
		 * True when the calls table holds zero rows or one; showNotification uses this to pick
		 * between the single-call and multi-call text.
		 */
		public Boolean IsOnlyCall()
		{
			Boolean isOnlyCall = true;
			
			// Reads every row only to count them; the projection and the ordering do not change
			// the count.
			Cursor cursor = mDatabase.query("calls", 
					new String[] { "number","type","name","street","city","state" },
					null, 
					null, 
					null, 
					null, 
					"created_date DESC");
			
			if(cursor.getCount() > 1)
				isOnlyCall = false;
			
			cursor.close();
			
			return isOnlyCall;
		}
		
		/**
		 * Needs classValue to be non-null to build the Intent that opens the activity.
		 */
		public void showNotification(String incomingNumber)
		{
	        NotificationManager mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE); 
	        
	        Log.d("MS","showNotification() :: classValue : "+classValue);
	        
	        Intent intent = new Intent(ListenerService.this, classValue);
	        PendingIntent contentIntent = PendingIntent.getActivity(ListenerService.this, 0, intent, 0);
	        
	        incomingNumber = FormatNumber(incomingNumber);
	        
			String tickerText = "Caller Identified";
	        
	        // Set the info for the views that show in the notification panel.
	        
	        
	        String firstString = "";
	        String secondString = "";
	        
	        // One stored call shows its formatted number, as in "1-630-555-1234"; with more calls
	        // a summary text is shown instead.
	        if(IsOnlyCall())
	        {
	        	firstString = "Identified Call";
	        	secondString = incomingNumber;
	        }
	        else
	        {
	        	firstString = "Identified Calls";
	        	secondString = " Identified Calls";
	        	
	        }
	        
	        Notification notif = new Notification(R.drawable.icon, // the icon for the status bar 
	        	tickerText, // the text to display in the ticker 
	        	System.currentTimeMillis()); // the timestamp for the notification
	        // Uses the older Notification constructor and setLatestEventInfo API.
	        notif.setLatestEventInfo(ListenerService.this, 
	        	firstString,
	        	secondString, contentIntent);
	        // pass in notification id to make updates to this notification later
	        mNM.notify(R.id.calls_list, notif);
	    }
		
		/**
		 * Inflates a fresh layout on each call and puts it on the shared toast; the repeating
		 * ToastTask then shows it on its next tick.
		 */
		public void showCallToast(String name,String location)
		{
			View view = inflateView(R.layout.incoming_call);
			TextView nameText = (TextView) view.findViewById(R.id.incoming_app_name);
			nameText.setText(R.string.app_name);
			nameText = (TextView) view.findViewById(R.id.incoming_extra_info);
			nameText.setVisibility(View.GONE);
			
			// The AppUpdate status chooses the trial note: 1 shows the days left, 2 shows the
			// expired text, and 0 hides it on the plain-name branch.
			AppUpdate update = AppUpdate.getInstance(ListenerService.this, null);
			Log.d("","name :: "+name);
			
			// A name containing "Telemarket" gets the telemarketer label and icon, unless the
			// status is 2; then it is shown as a plain name with the expired note.
			if(name.contains("Telemarket"))
			{
				if(update.getAppStatus() != 2)
				{
					nameText = (TextView) view.findViewById(R.id.incoming_telemarket_name);
					nameText.setText(name);
					nameText.setVisibility(View.VISIBLE);
					
					view.findViewById(R.id.incoming_caller_name).setVisibility(View.GONE);
					//show telemarket icon
					view.findViewById(R.id.tele_icon).setVisibility(View.VISIBLE);
					
					//show trial note end
					if(update.getAppStatus() == 1)
					{
						nameText = (TextView) view.findViewById(R.id.sub_expiration_note);
						nameText.setVisibility(View.VISIBLE);
						nameText.setText("-" + update.getDaysLeft() + " " + getString(R.string.trial_days_left) + "-");
					}
				}
				else
				{
					nameText = (TextView) view.findViewById(R.id.incoming_caller_name);
					nameText.setText(name);
					nameText.setVisibility(View.VISIBLE);
					
					view.findViewById(R.id.incoming_telemarket_name).setVisibility(View.GONE);
					//hide telemarket icon
					view.findViewById(R.id.tele_icon).setVisibility(View.GONE);
					
					//show trial expired note
					nameText = (TextView) view.findViewById(R.id.sub_expiration_note);
					nameText.setVisibility(View.VISIBLE);
					nameText.setText("-" + getString(R.string.trial_expired) + "-");
					
				}
			}
			else
			{
				// Plain-name branch: status 0 hides the trial note, 1 shows the days left, and any
				// other value shows the expired text.
				nameText = (TextView) view.findViewById(R.id.incoming_caller_name);
				nameText.setText(name);
				nameText.setVisibility(View.VISIBLE);
				
				view.findViewById(R.id.incoming_telemarket_name).setVisibility(View.GONE);
				//hide telemarket icon
				view.findViewById(R.id.tele_icon).setVisibility(View.GONE);
				
				//show trial note end
				if(update.getAppStatus() != 0)
				{
					nameText = (TextView) view.findViewById(R.id.sub_expiration_note);
					nameText.setVisibility(View.VISIBLE);
					
					if(update.getAppStatus() == 1)
					{
						nameText.setText("-" + update.getDaysLeft() + " " + getString(R.string.trial_days_left) + "-");
					}
					else
					{
						nameText.setText("-" + getString(R.string.trial_expired) + "-");
					}
					
				}
				else
				{
					view.findViewById(R.id.sub_expiration_note).setVisibility(View.GONE);
				}
			}
			
			// The location line is always set, so "" clears it for the searching, unlisted and
			// error toasts.
			nameText = (TextView) view.findViewById(R.id.incoming_caller_location);
			nameText.setText(location);
			
			// Short duration, repeated by ToastTask every 500 ms; shown at the bottom of the
			// screen.
			callToast.setView(view);
			callToast.setDuration(Toast.LENGTH_SHORT);
			callToast.setGravity(Gravity.BOTTOM, 0, 0);
		}
		
		/**
		 * Inflates with no parent, so the caller's toast becomes the view's only owner.
		 */
		public View inflateView(int resource) {
			LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			return vi.inflate(resource, null);
		}
		
		
		/*
		 * Looks up the incoming number, records usage statistics and
		 * puts the result into the call toast.
		 */
		public void RetrieveInformation(String IncomingNumber)
		{
			// Runs on mDataTimer's thread, and every outcome ends by putting a new view on
			// callToast for the repeating toast to show.
			SharedPreferences usagePref = getSharedPreferences("usageStats",0); 
			
			// Builds the URL from the device ID, the current time and the number without its
			// leading '1'. The usage report is appended unless the URL contains one particular
			// host string.
			try 
			{
				//get preferences
				AppConfig appConfig = AppConfig.getInstance(ListenerService.this);
				
				//get URL
				String strUrl = appConfig.getCompleteUrl((telephonyManager.getDeviceId()), System.currentTimeMillis(),TrimCountryCode(IncomingNumber));
				
				//add usage report string
				if(!strUrl.contains("api.lookup.example"))
					strUrl += usageReport;
				
				URL url = new URL(strUrl);
				
				Log.d("","incoming call lookup url :: " + url);

				//Setup XML Parsers
				DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
				// The stream is parsed straight into a DOM; the finally block closes it even when
				// parsing throws.
				DocumentBuilder parser = builderFactory.newDocumentBuilder();
				
				//create connection object
				URLConnection urlc = url.openConnection();
				
				//Get the stream and read it into a DOM object
				InputStream io = urlc.getInputStream();
				DataInputStream dio = new DataInputStream( io );
				Document doc;
				try
				{
					doc = parser.parse( dio );
				}
				finally
				{
					dio.close();
				}
				
				Log.d("","usageReport :: " + usageReport);
				
				// A report that reached the server is cleared here, after the response has been
				// parsed, so a failed request keeps the counts for the next call.
				if(usageReport != null && usageReport.trim().length() > 0)
				{
					//reset usage report values
					resetUsageStats();
				}
				
				// Each parsed response counts under "ic_rq_s", whether or not the caller was
				// identified.
				SharedPreferences.Editor ed = usagePref.edit();
				int call_count = usagePref.getInt("ic_rq_s",0);
				call_count++;
				
				Log.d("", " ic_rq_s :: " + call_count);
				
				ed.putInt("ic_rq_s", call_count);
				ed.commit();
				
				//if identified
				if(IsIdentified(doc))
				{
					//save it to the db, or update it
					InsertCall(doc,IncomingNumber);
					Log.d("","Name :: " + GetName(doc));
					Log.d("","Location :: " + GetLocation(doc));
					
					// The same name drives the toast and the tally: "Unknown" or "Unknown Caller"
					// counts under "ic_rq_n", any other name under "ic_rq_m".
					String lName = GetName(doc);
					
					showCallToast(lName,GetLocation(doc));
					
					if (lName.equalsIgnoreCase("Unknown") || lName.equalsIgnoreCase("Unknown Caller")) {
						//Save it if we don't know it's a legitimate caller or not
						ed = usagePref.edit();
						call_count = usagePref.getInt("ic_rq_n",0);
						call_count++;
						
						Log.d("", " ic_rq_n :: " + call_count);
						
						ed.putInt("ic_rq_n", call_count);
						ed.commit();
						
					} else {
						
						ed = usagePref.edit();
						call_count = usagePref.getInt("ic_rq_m",0);
						call_count++;
						
						ed.putInt("ic_rq_m", call_count);
						Log.d("","ic_rq_m :: " + call_count);
						
						ed.commit();
					}
					
					// A notification is posted only for identified callers, and only when the
					// "notify" preference is on.
					SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
					Boolean notify = settings.getBoolean("notify",true);
					
					//show notification
					if (notify.booleanValue())
					{
						showNotification(IncomingNumber);
					}
				}
				//if unidentified, save 
				else
				{
					// An unidentified response also counts under "ic_rq_n" and shows "Unlisted
					// caller" with no location.
					ed = usagePref.edit();
					call_count = usagePref.getInt("ic_rq_n",0);
					call_count++;
					
					Log.d("", " ic_rq_n :: " + call_count);
					
					ed.putInt("ic_rq_n", call_count);
					ed.commit();
					
					showCallToast("Unlisted caller","");
				}
			}
			catch (IOException e)
			{
				// Network and stream failures count under "ic_rq_f" and show a network error in
				// place of "Searching...".
				SharedPreferences.Editor ed = usagePref.edit();
				int call_count = usagePref.getInt("ic_rq_f",0);
				call_count++;
				
				Log.d("", " ic_rq_f :: " + call_count);
				
				ed.putInt("ic_rq_f", call_count);
				ed.commit();
				
				//Unable to connect
				showCallToast("Network connection error","");
			}
			catch (Exception e)
			{
				// Any other failure, such as a missing XML element, also counts under "ic_rq_f",
				// shows a generic error and prints the stack trace.
				SharedPreferences.Editor ed = usagePref.edit();
				int call_count = usagePref.getInt("ic_rq_f",0);
				call_count++;
				
				ed.putInt("ic_rq_f", call_count);
				Log.d("", " ic_rq_f :: " + call_count);
				
				ed.commit();
				
				//unknown error
				showCallToast("Unknown error","");
				e.printStackTrace();
			}
			
		}
		
	}
	
	
}
