/*
 * Lets the user key in a phone number on an on-screen or hardware keypad, formats it as "(555)
 * 123-4567" while typing, and looks it up on a remote XML service. A search strips the formatting
 * and checks for 10 or 11 digits. It then shows a progress dialog and runs this activity's run
 * method on a worker thread. That thread fetches and parses the response into dataList, starts a
 * list or details screen, and posts its results back through remoteHandler. The typed text
 * survives pause and resume in one preferences file; per-outcome counters in another are appended
 * to the request URL at most once a day and then reset.
 */
package com.wp.callerid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.method.KeyListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ReversePhoneView extends Activity implements View.OnClickListener,KeyListener, Runnable,View.OnKeyListener{

	/**
	 * Filled by parseResponse with one Hashtable per recognised listing. It is replaced by a new
	 * list on every parse, and RetrieveInformation reads it to choose the next screen.
	 */
	ArrayList dataList=null;

	/**
	 * Set on the UI thread to the validated digits before the worker starts; run passes it to
	 * RetrieveInformation.
	 */
	String phNumber;
	/**
	 * 0 for person, 1 for business, 2 for phone and 3 for none, as set by the last listing
	 * parseResponse saw; RetrieveInformation treats 3 as no data.
	 */
	int datatype;
	/**
	 * Written by the worker from RetrieveInformation and read by onThreadCompleted on the UI
	 * thread; null means success.
	 */
	String errorStr;
	Hashtable<Integer, String> keyMap;
	keyAnimation mDTMFDisplayAnimation = null;
	/**
	 * Created once by onCreateDialog for id 1; the worker thread cancels it when the lookup ends.
	 */
	ProgressDialog dialog;
	/**
	 * Created on the UI thread as a field initialiser, so runnables the worker posts to it run on
	 * the UI thread.
	 */
	Handler remoteHandler = new Handler();

	/**
	 * Clears the number field after a lookup that found data. It is posted rather than called
	 * because RetrieveInformation runs off the UI thread.
	 */
	private final Runnable mSuccessResponse = new Runnable() {
		public void run() {
			onSuccessResponse();
		}
	};


	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);


		setContentView(R.layout.reverse_phone_view);

		if(CallerID.isAppLite)
			setTitle(R.string.app_name_lite);
		else
			setTitle(R.string.app_name);


		EditText et = (EditText)findViewById(R.id.edit);

		// Routing keys through this activity's KeyListener methods replaces default editing, so
		// only digits and delete change the text, formatted as typed.
		et.setKeyListener(this);

		findViewById(R.id.btn_search).setOnClickListener(this);


		View clearBtn = findViewById(R.id.clear_button);
		clearBtn.setOnClickListener(this);
		TextView linkView = (TextView)findViewById(R.id.footer);
		Util.linkifyText(linkView, "privacy", "http://www.directory.example/");
		Util.linkifyText(linkView, "terms", "http://www.directory.example/");
		// A tap on the service indicator falls through to the last check in onClick, which opens
		// Preferences.
		findViewById(R.id.service_indicator).setOnClickListener(this);


	}

	public boolean onKey(View v, int keyCode, KeyEvent event) {
		Log.d("MS", "onKey() ::  view "+ v);
		return false;
	}


	protected void onStart(){
		super.onStart();
		Log.d("MS", "ReversePhoneSearch ::  onstart() ");

		SharedPreferences settings = getSharedPreferences(getString(R.string.PREFS_NAME), 0);
		// The indicator defaults to on; only an explicit false "startService" setting switches it
		// to off.
		Boolean serviceOn = settings.getBoolean("startService", true);
		ImageView iv = (ImageView)findViewById(R.id.service_indicator);
		iv.setImageResource(R.drawable.on);

		if(serviceOn == false){
			iv.setImageResource(R.drawable.off);
		}
		//CheckAppStatus to show upgrade dialog view
		if(AppUpdate.getInstance(this, null).getAppStatus() == 2 && dialogCancelled == false){
			// Status 2 opens the update screen without its checkbox; dialogCancelled limits this
			// to once per activity instance, because onStart runs again on every return here.
			Intent i = new Intent(this, AppUpdateDialogView.class);
			i.putExtra("showCheckBox", false);
			startActivity(i);
			dialogCancelled = true;
		}
	}
	/**
	 * Starts false and is set once onStart has shown the update screen.
	 */
	boolean dialogCancelled;

	protected void onResume(){
		super.onResume();


		EditText et = (EditText)findViewById(R.id.edit);


		// Restores what onPause saved. A missing or blank value shows the placeholder "Phone
		// Number", which the key and clear handlers treat as empty text.
		SharedPreferences mPrefs = getSharedPreferences("reversePhState", 0);
		String num = mPrefs.getString("number", "Phone Number");

		if(num.trim().length() == 0)
			num = "Phone Number";

		Log.d("", "num " + num);
		et.setText(num);
	}

	protected void onPause() {

		// store the state of edittext
		SharedPreferences mPrefs = getSharedPreferences("reversePhState", 0);
		EditText et = ((EditText)findViewById(R.id.edit));
		// The raw formatted text is saved, placeholder included; commit writes synchronously
		// before the activity moves on.
		String num =et.getText().toString();


		SharedPreferences.Editor mEditorSharedPrefs = mPrefs.edit();

		mEditorSharedPrefs.putString("number", num);
		mEditorSharedPrefs.commit();

		super.onPause();
	}

	/**
	 * Query-string suffix from getUsageString, captured for each search and cleared by
	 * resetUsageStats once a request carrying it has been answered.
	 */
	String usageReport = "";

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.btn_search ){

			// While the update status is 2, searching is refused and the update screen opens
			// instead.
			if(AppUpdate.getInstance(this, null).getAppStatus() != 2){
				EditText et = (EditText)findViewById(R.id.edit);
				String number = et.getText().toString();


				if(number.trim().length() <= 0){
					Toast.makeText(this, "Invalid number", Toast.LENGTH_SHORT).show();
					return;
				}


				// Strips the keypad formatting. For "(555) 123-4567", dropping through "(" gives
				// "555) 123-4567"; cutting ")" and the character after it gives "555123-4567";
				// removing "-" gives "5551234567". Only the first of each character is removed,
				// and the character after ")" is taken to be the space the keypad inserts.
				int index = number.indexOf("(");
				if(index > -1){
					number = number.substring(index+1);

				}

				index = number.indexOf(")");

				if(index > -1){
					String tempNumber = number;
					number = tempNumber.substring(0, index);
					number = number+tempNumber.substring(index+2);
				}

				index = number.indexOf("-");

				if(index > -1){
					String tempNumber = number;
					number = tempNumber.substring(0, index);
					number = number+tempNumber.substring(index+1);
				}
				Log.d("", "Enterred number " + number);
				// Accepts 10 digits, or 11 with a leading 1 that TrimCountryCode later drops;
				// "555123" or anything with letters is rejected.
				String regex = "\\d{10,11}";

				if(number.matches(regex)){
					phNumber = number;
					// Taken here on the UI thread, so the worker sends the same report that
					// resetUsageStats later clears.
					usageReport = getUsageString();

					// increase counter
					SharedPreferences usagePref = getSharedPreferences("usageStats", 0);
					SharedPreferences.Editor editor = usagePref.edit();
					// rp_rq counts every valid search attempt before the network result is known.
					int counter = usagePref.getInt("rp_rq", 0);
					counter = counter+1;
					Log.d("", " rp_rq :: " + counter);
					editor.putInt("rp_rq", counter);
					editor.commit();

					// The progress dialog is shown before the worker starts, so dialog is already
					// set when run cancels it.
					showDialog(1);
					new Thread(this).start();
				}
				else{
					Toast.makeText(this, "Invalid number", Toast.LENGTH_SHORT).show();
				}

			}
			else{
				Intent i = new Intent(this, AppUpdateDialogView.class);
				i.putExtra("showCheckBox", false);
				startActivity(i);

			}

		}
		else if(v.getId()== R.id.clear_button){
			// Deletes one digit along with the separator before it. "(555) 123-" loses "-" and
			// then "3", giving "(555) 12". Text ending in the space, "(555) ", loses two
			// characters and then one more, giving "(55".
			Editable txt = ((EditText)findViewById(R.id.edit)).getText();
			String text  =  txt.toString();
			EditText editText = (EditText)findViewById(R.id.edit);
			// Empty text returns early, so the charAt calls below never get an index of -1.
			if(txt.length() < 1)
				return;

			if(text.equals("Phone Number")){
				editText.setText("");
				return;
			}

			if(text.charAt(text.length()-1) == '-')
				editText.setText(txt.subSequence(0, txt.length()-1));
			else if(text.charAt(text.length()-1) == ' ')
				editText.setText(txt.subSequence(0, txt.length()-2));



			txt = editText.getText();
			editText.setText(txt.subSequence(0, txt.length()-1));


			// dont show (
			text = editText.getText().toString();


			// Deleting the only digit leaves a lone "(": "(5" becomes "(" and then empty, and the
			// next check turns that into the placeholder.
			if(text.charAt(text.length()-1) == '(')
				editText.setText("");



			if(editText.getText().toString().trim().length() == 0)
				editText.setText("Phone Number");

		}
		else{
			switch(v.getId()){
			case (R.id.digit1):
			case (R.id.digit2):
			case (R.id.digit3):
			case (R.id.digit4):
			case (R.id.digit5):
			case (R.id.digit6):
			case (R.id.digit7):
			case (R.id.digit8):
			case (R.id.digit9):
			case (R.id.digit0):


				// Formats while typing: "(" goes before the first digit, ") " after the third and
				// "-" after the sixth, giving "(555) 123-4567". At 14 characters further digits
				// are ignored, so at most 10 digits fit.
				EditText editView = (EditText)findViewById(R.id.edit);

				if(editView.getText().toString().equals("Phone Number"))
					editView.setText("");

				ColorStateList list = editView.getTextColors();
				Log.d("", "list "+list);

				Editable content = editView.getText();

				if(content.length() >= 14)
					return;

				if(content.length() == 0)
					content.append("(");

				// The clicked view is cast to CustomButton, so every digit id must belong to one;
				// its label is the digit appended.
				content.append(((CustomButton)v).getText());

				if(content.length() == 4){
					content.append(") ");
				}
				else if(content.length() == 9){
					content.append("-");
				}

				v.clearAnimation();
			}
		}

		// This is checked after the chains above, which do nothing for this id because it matches
		// no case.
		if(v.getId() == R.id.service_indicator){
			Intent settingsActivity = new Intent(this, Preferences.class);
			startActivity(settingsActivity);
		}
	}

	/**
	 * Hardware-key counterpart of the button handling in onClick, with the same delete and
	 * formatting rules; it returns false on every path except the placeholder clear.
	 */
	public boolean onKeyDown(View view, Editable text, int keyCode, KeyEvent event){

		switch (keyCode) {


		case KeyEvent.KEYCODE_DEL:
			EditText editText  = (EditText)findViewById(R.id.edit);
			Editable txt = editText.getText();
			String str  =  txt.toString();

			if(str.length() < 1){
				return false;
			}

			if(str.equals("Phone Number")){
				editText.setText("");
				return true;
			}

			if(str.charAt(str.length()-1) == '-')
				editText.setText(txt.subSequence(0, txt.length()-1));
			else if(str.charAt(text.length()-1) == ' ')
				editText.setText(txt.subSequence(0, txt.length()-2));



			txt = editText.getText();
			editText.setText(txt.subSequence(0, txt.length()-1));


			// dont show (
			str = editText.getText().toString();


			if(str.charAt(str.length()-1) == '(')
				editText.setText("");



			if(editText.getText().toString().trim().length() == 0)
				editText.setText("Phone Number");


			break;


		case KeyEvent.KEYCODE_0:
		case KeyEvent.KEYCODE_1:
		case KeyEvent.KEYCODE_2:
		case KeyEvent.KEYCODE_3:
		case KeyEvent.KEYCODE_4:
		case KeyEvent.KEYCODE_5:
		case KeyEvent.KEYCODE_6:
		case KeyEvent.KEYCODE_7:
		case KeyEvent.KEYCODE_8:
		case KeyEvent.KEYCODE_9:


			// Unlike the delete case, which looks up R.id.edit, this edits the view the key was
			// delivered to.
			EditText eView = (EditText)view;

			if(eView.getText().toString().equals("Phone Number"))
				eView.setText("");

			Editable content = eView.getText();

			if(content.length() >= 14)
				return false;

			if(content.length() == 0)
				content.append("(");

			// getDisplayLabel gives the character printed on the key, for example '5' for
			// KEYCODE_5.
			content.append(event.getDisplayLabel());

			if(content.length() == 4){
				content.append(") ");
			}
			else if(content.length() == 9){
				content.append("-");
			}


		}
		// Keys other than delete and the digits leave the text untouched.
		return false;
	}

	public boolean onKeyUp(View view, Editable text, int keyCode, KeyEvent event){
		return false;
	}

	public boolean onKeyOther(View view, Editable text, KeyEvent event){
		return false;
	}




	/**
	 * 0 is InputType.TYPE_NULL, so the field reports no editable content type.
	 */
	public int getInputType(){
		return 0;
	}

	public void clearMetaKeyState(View view, Editable content, int states){

	}




	/**
	 * Only onTouch and onAnimationStart do work. onTouch starts a fresh AlphaAnimation and stamps
	 * startTime; onAnimationStart loops on the calling thread until 500 ms after that stamp, then
	 * drops the animation.
	 */
	public class keyAnimation implements Animation.AnimationListener{

		AlphaAnimation anim = new AlphaAnimation(1, 2);
		long startTime;

		public void onTouch(){
			anim = new AlphaAnimation(0.01f, 10);
			startTime = System.currentTimeMillis();
			anim.start();
		}

		public void onAnimationStart(Animation animation) {
			while(System.currentTimeMillis()-startTime < 500){}
			anim = null;


		}
		public void onAnimationEnd(Animation animation) {}
		public void onAnimationRepeat(Animation animation) {}

	}

	private void onSuccessResponse() {
		EditText edit = ((EditText)findViewById(R.id.edit));
		edit.setText("");
	}

	/**
	 * Runs on the worker thread: builds the request URL, downloads and parses the XML, updates the
	 * usage counters and, when data was found, starts the next activity itself. It returns null on
	 * success or a short message for the toast. A completed download adds to rp_rq_s and then to
	 * rp_rq_m or rp_rq_n; an exception adds to rp_rq_f.
	 */
	public String RetrieveInformation(String incomingNumber){

		String error=null;
		SharedPreferences.Editor editor;
		int counter;

		SharedPreferences usagePref = getSharedPreferences("usageStats", 0);
		try{
			TelephonyManager telManager = (TelephonyManager) (ReversePhoneView.this).getSystemService(Context.TELEPHONY_SERVICE);
			AppConfig config = AppConfig.getInstance(ReversePhoneView.this);
			String strUrl = "";
			// AppConfig combines the device id, the current time and the number without its
			// leading 1 into the full URL.
			strUrl = config.getCompleteUrl(telManager.getDeviceId(),System.currentTimeMillis(), TrimCountryCode(incomingNumber));
			// The usage report is appended only when the URL does not contain the host named in
			// this check.
			if(!strUrl.contains("api.directory.example"))
				strUrl = strUrl+usageReport;

			URL url = new URL(strUrl);
			Log.d("", "Reverse phone url :: " +url);
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder parser = dbf.newDocumentBuilder();
			URLConnection connection = url.openConnection();
			// Connect timeout of 90000 ms, that is 90 seconds.
			connection.setConnectTimeout(90000);
			DataInputStream dataInputStream = new DataInputStream(connection.getInputStream());
			Document doc;
			// The stream is closed whether or not parsing succeeds; a parse failure then reaches
			// the generic catch below.
			try{
				doc = parser.parse(dataInputStream);
			}finally{
				dataInputStream.close();
			}

			Log.d("", "usageReport :: " +usageReport);
			// Once a request that carried the report has been answered, the counters restart from
			// this query and the send time is stamped.
			if(usageReport != null && usageReport.trim().length() > 0){
				resetUsageStats();
			}
			// increas success count

			editor = usagePref.edit();
			// Counted after the reset, so this success belongs to the new reporting period.
			counter = usagePref.getInt("rp_rq_s", 0);
			counter = counter+1;
			Log.d("", " rp_rq_s :: " + counter);
			editor.putInt("rp_rq_s", counter);
			editor.commit();


			// An identified response whose last listing is neither person, business nor phone
			// leaves datatype at 3 and is reported as "Data not Found".
			if(IsIdentified(doc)){
				parseResponse(doc);

				if(datatype != 3){					
					remoteHandler.post(mSuccessResponse);


					// increase full count for multiple data
					if(dataList.size() > 1){
						editor = usagePref.edit();
						counter = usagePref.getInt("rp_rq_m", 0);
						counter = counter+1;
						Log.d("", " rp_rq_m :: " + counter);
						editor.putInt("rp_rq_m", counter);
						editor.commit();

						Intent intent = new Intent(ReversePhoneView.this, SearchListView.class);
						intent.putExtra("reverse_search", true);
						intent.putExtra("response", dataList);
						intent.putExtra("number", phNumber);
						startActivity(intent);
					}
					else{
						Intent intent = new Intent(ReversePhoneView.this, ContactDetailsView.class);
						intent.putExtra("id", -1);
						intent.putExtra("reverse_search", true);

						Hashtable table = (Hashtable) dataList.get(0);

						Log.d("", "table :: " +table);
						String name = "";
						// The display name is the first name for people or the business name.
						// Phone-only listings have neither, keep an empty name and count under
						// rp_rq_m.
						if(table.containsKey("wp:firstname"))
							name = (String)table.get("wp:firstname");
						else if(table.containsKey("wp:businessname")){
							name = (String)table.get("wp:businessname");
						}

						// Names containing "Unknown", "Unnamed" or "Unpublished" count under
						// rp_rq_n instead.
						if(name.trim().length() > 0 && (name.contains("Unknown") || name.contains("Unnamed") || name.contains("Unpublished"))){
							editor = usagePref.edit();
							counter = usagePref.getInt("rp_rq_n", 0);
							counter = counter+1;
							Log.d("", " rp_rq_n :: " + counter);
							editor.putInt("rp_rq_n", counter);
							editor.commit();
						}
						else{
							editor = usagePref.edit();
							counter = usagePref.getInt("rp_rq_m", 0);
							counter = counter+1;
							Log.d("", " rp_rq_m :: " + counter);
							editor.putInt("rp_rq_m", counter);
							editor.commit();	
						}

						intent.putExtra("table", table);
						startActivity(intent);
					}

					// The progress dialog is dismissed as soon as the next screen has been
					// started.
					dialog.cancel();
				}
				else{
					editor = usagePref.edit();
					counter = usagePref.getInt("rp_rq_n", 0);
					counter = counter+1;
					Log.d("", " rp_rq_n :: " + counter);
					editor.putInt("rp_rq_n", counter);
					editor.commit();

					error = "Data not Found";
				}


			}else{
				editor = usagePref.edit();
				counter = usagePref.getInt("rp_rq_n", 0);
				counter = counter+1;
				Log.d("", " rp_rq_n :: " + counter);
				editor.putInt("rp_rq_n", counter);
				editor.commit();
				error = "Unknown Number";
			}

		}catch(IOException e){

			// Network and stream failures, the connect timeout included, count as rp_rq_f and give
			// "Network connection error".
			editor = usagePref.edit();
			counter = usagePref.getInt("rp_rq_f", 0);
			counter = counter+1;
			Log.d("", " rp_rq_f :: " + counter);
			editor.putInt("rp_rq_f", counter);
			editor.commit();

			Log.d("", "Error :: " + e);
			e.printStackTrace();
			Log.d("", "Error in connection :: " + e);
			error = "Network connection error";
		}
		catch(Exception e){
			// Anything else, such as XML that does not parse or a response without wp:result, is
			// counted the same way but reported as "Unknown error".
			editor = usagePref.edit();
			counter = usagePref.getInt("rp_rq_f", 0);
			counter = counter+1;
			Log.d("", " rp_rq_f :: " + counter);
			editor.putInt("rp_rq_f", counter);
			editor.commit();

			e.printStackTrace();
			error = "Unknown error";
		}
		return error;
	}

	/**
	 * Drops one leading "1" if present: "15551234567" becomes "5551234567", while "5551234567" is
	 * returned unchanged.
	 */
	public String TrimCountryCode(String number){

		if(number.startsWith("1") != true){

		}
		else
			number = number.substring(1, number.length());
		return number;
	}

	/**
	 * True only when the wp:code attribute of the first wp:result element equals "found data",
	 * ignoring case. GetResponseCode throws if the document has no wp:result.
	 */
	public Boolean IsIdentified(Document doc){

		String code = GetResponseCode(doc);
		Boolean isIdentified = false; 
		Log.d("", "code :: " + code);
		if(code.equalsIgnoreCase("found data"))
			isIdentified = true;

		Log.d("", "isIdentified :: " + isIdentified);
		return isIdentified;
	}

	/**
	 * True as soon as any network reports that it is connected or connecting.
	 */
	public Boolean IsConnectable(){

		Boolean connected = false;
		ConnectivityManager connManager = (ConnectivityManager) (ReversePhoneView.this).getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] networkInfo=connManager.getAllNetworkInfo();
		for (NetworkInfo activeNetwork : networkInfo)
		{

			if (activeNetwork.isConnectedOrConnecting()){
				connected=true;
				break;
			}
		}
		return connected;
	}

	public String GetResponseCode(Document doc){
		Element node = (Element)doc.getElementsByTagName("wp:result").item(0);
		// getAttribute returns an empty string when the attribute is absent, so a missing code
		// makes IsIdentified false.
		String str = node.getAttribute("wp:code");
		return (str);
	}


	/**
	 * Inflates with no parent view, so the caller must attach the result itself.
	 */
	public View inflateView(int resource) {
		LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return vi.inflate(resource, null);
	}


	public void InsertCall(Document doc,String incomingNumber){

	}

	/**
	 * For home, work or landline types this returns "first last" when a last name exists (the
	 * first name and space only when present), otherwise the business name, otherwise "Landline".
	 * A mobile type gives "Cell Phone" and any other type an empty string.
	 */
	public String GetName(Document doc){

		String name = GetType(doc);
		String val = "";
		if(name.equalsIgnoreCase("home") || name.equalsIgnoreCase("work") || name.equalsIgnoreCase("landline")){
			val = "Landline";
			if(doc.getElementsByTagName("wp:lastname").getLength() > 0){
				if(doc.getElementsByTagName("wp:firstname").getLength() > 0){
					val= doc.getElementsByTagName("wp:firstname").item(0).getChildNodes().item(0).getNodeValue();
					val = val+" ";}
				val=val+doc.getElementsByTagName("wp:lastname").item(0).getChildNodes().item(0).getNodeValue() ;
			}
			else if(doc.getElementsByTagName("wp:businessname").getLength() > 0)
				val= doc.getElementsByTagName("wp:businessname").item(0).getChildNodes().item(0).getNodeValue() ;

		}
		else if(name.equalsIgnoreCase("mobile"))
			val = "Cell Phone";

		return val;
	}

	public String GetLocation(Document doc){

		// Puts the street, if any, on its own line, followed by "City, State". GetCity and
		// GetState read the first element's first child directly and throw when either tag is
		// missing.
		String val = GetStreet(doc);
		if(val != "")
			val = val+"\n";
		val = val+GetCity(doc)+", "+GetState(doc);
		return val;
	}

	public String GetStreet(Document doc){

		String val ="";

		if(doc.getElementsByTagName("wp:fullstreet").getLength()>0)
			val = doc.getElementsByTagName("wp:fullstreet").item(0).getChildNodes().item(0).getNodeValue();
		return val;
	}

	public String GetCity(Document doc){

		return doc.getElementsByTagName("wp:city").item(0).getChildNodes().item(0).getNodeValue();
	}

	public String GetState(Document doc){

		return doc.getElementsByTagName("wp:state").item(0).getChildNodes().item(0).getNodeValue();
	}

	/**
	 * Prefers the text of a wp:type element and falls back to the wp:type attribute of the first
	 * wp:phone element, which is empty when that attribute is missing.
	 */
	public String GetType(Document doc){
		String val;
		if(doc.getElementsByTagName("wp:type").getLength()>0)
			val =  doc.getElementsByTagName("wp:type").item(0).getChildNodes().item(0).getNodeValue() ;
		else{
			Element node = (Element)doc.getElementsByTagName("wp:phone").item(0);
			val = node.getAttribute("wp:type");
		}
		return val;

	}

	public String GetLatitude(Document doc){

		// Returns null when the document has no wp:latitude element, otherwise the first one's
		// text; GetLongitude works the same way.
		NodeList nodelist = doc.getElementsByTagName("wp:latitude");
		String lat = null;
		if (nodelist != null) {
			Node node = nodelist.item(0);
			if (node != null) {
				lat = node.getChildNodes().item(0).getNodeValue();
			}
		}
		return lat;
	}


	public String GetLongitude(Document doc){

		NodeList nodelist = doc.getElementsByTagName("wp:longitude");
		String longitude = null;
		if (nodelist != null) {
			Node node = nodelist.item(0);
			if (node != null) {
				longitude = node.getChildNodes().item(0).getNodeValue();
			}
		}
		return longitude;
	}

	// Parse the listings into dataList, one Hashtable per listing
	private void parseResponse(Document doc){
		// Walks three levels: the document's children (the root), the root's children, and their
		// children. Every node at the third level is flattened into table by readNode; when that
		// node is a wp:listing, the collected keys are copied into a per-listing map and table
		// starts fresh.
		NodeList childList = doc.getChildNodes();
		Hashtable table = new Hashtable();
		dataList = new ArrayList();
		// No listing read yet: a response without any stays "not found", whatever the last search found.
		datatype = 3;
		// Passing the rrot element (here its response)
		for(int i=0;i<childList.getLength();i++) {

			Node firstChild = childList.item(i);

			if(firstChild == null){
				continue;
			}

			NodeList firstList = firstChild.getChildNodes();
			// Passing the firstList contains listings and wp:result
			for(int j=0;j<firstList.getLength();j++) {


				Node parentNode = firstList.item(j);

				if(parentNode == null){
					continue;
				}
				String nodeName = parentNode.getNodeName();



				if(parentNode.hasChildNodes()) {
					NodeList deepNodeList = parentNode.getChildNodes();
					for(int k=0; k<deepNodeList.getLength(); k++) {
						Node currentParent = deepNodeList.item(k);
						readNode(currentParent,table);
						// The key present decides the kind, checked in order: wp:person, then
						// wp:business, then wp:phone. A listing with none of them leaves table as
						// it is, so its keys, and those of non-listing nodes, carry into the next
						// listing's map.
						if(currentParent.getNodeName().equals("wp:listing")){	
							if(table.containsKey("wp:person")){
								datatype = 0;
								Hashtable mapdata = new Hashtable();
								if(table.containsKey("wp:firstname")){
									mapdata.put("wp:firstname", table.get("wp:firstname"));
									// The last name is stored only together with a first name, as
									// an empty string when it is absent.
									if(table.containsKey("wp:lastname"))
										mapdata.put("wp:lastname", table.get("wp:lastname"));
									else
										mapdata.put("wp:lastname", "");
								}
								if(table.containsKey("wp:city"))
									mapdata.put("wp:city", table.get("wp:city"));

								if(table.containsKey("wp:state"))
									mapdata.put("wp:state", table.get("wp:state"));

								if(table.containsKey("wp:fullstreet"))
									mapdata.put("wp:fullstreet", table.get("wp:fullstreet"));

								if(table.containsKey("wp:zip"))
									mapdata.put("wp:zip", table.get("wp:zip"));

								if(table.containsKey("wp:country"))
									mapdata.put("wp:country", table.get("wp:country"));

								if(table.containsKey("wp:latitude"))
									mapdata.put("wp:latitude", table.get("wp:latitude"));

								if(table.containsKey("wp:longitude"))
									mapdata.put("wp:longitude", table.get("wp:longitude"));

								if(table.containsKey("wp:fullphone")){
									mapdata.put("wp:fullphone", table.get("wp:fullphone"));
									// phType comes from the wp:type attribute of a wp:phone
									// element, which readAttributes copies.
									mapdata.put("phType", table.get("phType"));
								}

								if(table.containsKey("wp:carrier")){
									mapdata.put("wp:carrier", table.get("wp:carrier"));
								}
								mapdata.put("datatype", "0");
								dataList.add(mapdata);
								table = new Hashtable();

							}
							else if(table.containsKey("wp:business")){
								datatype = 1;

								Hashtable mapdata = new Hashtable();

								mapdata.put("wp:businessname", table.get("wp:businessname"));
								if(table.containsKey("wp:city"))
									mapdata.put("wp:city", table.get("wp:city"));

								if(table.containsKey("wp:state"))
									mapdata.put("wp:state", table.get("wp:state"));

								if(table.containsKey("wp:fullstreet"))
									mapdata.put("wp:fullstreet", table.get("wp:fullstreet"));

								if(table.containsKey("wp:zip"))
									mapdata.put("wp:zip", table.get("wp:zip"));

								if(table.containsKey("wp:zip4"))
									mapdata.put("wp:zip4", table.get("wp:zip4"));

								if(table.containsKey("wp:country"))
									mapdata.put("wp:country", table.get("wp:country"));

								if(table.containsKey("wp:geoprecision"))
									mapdata.put("wp:geoprecision", table.get("wp:geoprecision"));

								if(table.containsKey("wp:latitude"))
									mapdata.put("wp:latitude", table.get("wp:latitude"));

								if(table.containsKey("wp:longitude"))
									mapdata.put("wp:longitude", table.get("wp:longitude"));

								if(table.containsKey("wp:fullphone")){
									mapdata.put("wp:fullphone", table.get("wp:fullphone"));
									mapdata.put("phType", table.get("phType"));
								}

								if(table.containsKey("wp:carrier")){
									mapdata.put("wp:carrier", table.get("wp:carrier"));
								}


								dataList.add(mapdata);
								mapdata.put("datatype", "1");
								table = new Hashtable();
							}
							else if(table.containsKey("wp:phone")){
								Log.d("", "in phone tag ");
								datatype = 2;
								Hashtable mapdata = new Hashtable();


								if(table.containsKey("wp:city"))
									mapdata.put("wp:city", table.get("wp:city"));

								if(table.containsKey("wp:state"))
									mapdata.put("wp:state", table.get("wp:state"));

								if(table.containsKey("wp:fullstreet"))
									mapdata.put("wp:fullstreet", table.get("wp:fullstreet"));

								if(table.containsKey("wp:zip"))
									mapdata.put("wp:zip", table.get("wp:zip"));

								if(table.containsKey("wp:country"))
									mapdata.put("wp:country", table.get("wp:country"));

								if(table.containsKey("wp:latitude"))
									mapdata.put("wp:latitude", table.get("wp:latitude"));

								if(table.containsKey("wp:longitude"))
									mapdata.put("wp:longitude", table.get("wp:longitude"));

								if(table.containsKey("wp:fullphone")){
									mapdata.put("wp:fullphone", table.get("wp:fullphone"));
									mapdata.put("phType", table.get("phType"));
								}
								if(table.containsKey("wp:carrier")){
									mapdata.put("wp:carrier", table.get("wp:carrier"));
								}

								dataList.add(mapdata);
								mapdata.put("datatype", "2");
								table = new Hashtable();
							}
							else{
								// datatype reflects only the last listing, so a response whose
								// final listing is unrecognised reads as no data even when
								// dataList already holds earlier listings.
								datatype = 3;
							}
						}

					}
				}

			}
		}


		Log.d("", "final dataList :: " + dataList);
	}

	/**
	 * Depth-first copy of a subtree into one flat table: attributes first, then the node's name
	 * mapped to its first child's value, then every child that itself has children. Keys are node
	 * names, so a later element of the same name overwrites an earlier one; <wp:city>X</wp:city>
	 * ends up as "wp:city" mapped to "X". Elements with no children, such as an empty tag, are
	 * never visited, so their attributes are not read.
	 */
	private void readNode(Node node, Hashtable table) {
		readAttributes(table, node);
		if(node.getNodeName() != null){

			if(node.getChildNodes().item(0) != null){
				table.put(node.getNodeName(), node.getChildNodes().item(0).getNodeValue());
				Log.d("", "node.getNodeName() :; " +node.getNodeName());
				Log.d("", "node.getChildNodes().item(0).getNodeValue() :: " +node.getChildNodes().item(0).getNodeValue());
			}
		}
		if(node.hasChildNodes()) {
			NodeList nodeList = node.getChildNodes();
			for(int i=0; i<nodeList.getLength(); i++) {
				Node child = nodeList.item(i);
				if(child.hasChildNodes()) {
					readNode(child, table);
				}
			}
		}
	}

	private void readAttributes(Hashtable table, Node node) {

		// Elements whose name ends in wp:phone also store wp:type as phType and wp:rank as phRank.
		// Those entries survive under their own keys when a later attribute named wp:type
		// overwrites the generic entry.
		NamedNodeMap attribs = node.getAttributes();
		// If the tag doesnt have any attributes then dont try to put them in the table
		// eg: root   <response></response>
		if(attribs != null) {
			int len = attribs.getLength();
			if(node != null){
				if(node.getNodeName().endsWith("wp:phone")){

					for(int i=0;i<len;i++) {
						Node attrib = attribs.item(i);
						String name = attrib.getNodeName();
						String value = attrib.getNodeValue();
						if(name.equals("wp:type")){
							table.put("phType", value);
						}
						else if(name.equals("wp:rank")){
							table.put("phRank", value);
						}
					}

				}
			}
			for(int i=0;i<len;i++) {
				Node attrib = attribs.item(i);
				String name = attrib.getNodeName();
				String value = attrib.getNodeValue();

				table.put(name, value);

			}
		}
	}

	@Override
	public void run() {

		// Worker thread body: performs the lookup, closes the progress dialog and posts
		// onThreadCompleted to the UI thread to show any error.
		errorStr =RetrieveInformation(phNumber);

		dialog.cancel();
		remoteHandler.post(mCompleteRunnable);
	}

	/**
	 * The framework calls this once per id. The ProgressDialog is kept in dialog so the worker can
	 * cancel it, and the user cannot cancel it, so it stays up until the lookup ends.
	 */
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 1:
			dialog = new ProgressDialog(this);
			dialog.setMessage("Searching our records. Please wait...");
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);
			return dialog;
		case 2:

			AlertDialog d = (AlertDialog) new Dialog(this);
			d.setMessage("Expiration Text");
			d.setButton("Upgrade", mDClick);
			d.setCancelable(false);
			return d;
		default:
			return null;
		}
	}

	private DialogInterface.OnClickListener mDClick = new DialogInterface.OnClickListener(){

		public void onClick(DialogInterface dialog, int which) {

			// Asks AppUpdate for its update URL, discards the result, and opens a fixed store
			// search address with ACTION_VIEW.
			AppUpdate update = AppUpdate.getInstance(ReversePhoneView.this, null);

			update.getAppUpdateUrl();

			Uri uri = Uri.parse("http://market.android.com/search?q=pname:edu.mit.locale");


			Intent intent = new Intent(Intent.ACTION_VIEW);

			intent.setData(uri);
			startActivity(intent);
		}

	};

	// ****Options menu ****

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the search menu XML resource.
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.xml.search_menu, menu);
		// The upgrade item starts hidden. Lite builds show it labelled as upgrade; otherwise any
		// non-zero app status shows it labelled as renew.
		menu.findItem(R.id.upgrade).setVisible(false);

		if(CallerID.isAppLite == true){
			menu.findItem(R.id.upgrade).setVisible(true);
			menu.findItem(R.id.upgrade).setTitle(R.string.upgrade_btn_label); 
		}
		else if(AppUpdate.getInstance(this, null).getAppStatus() != 0){
			menu.findItem(R.id.upgrade).setVisible(true);
			menu.findItem(R.id.upgrade).setTitle(R.string.renew_btn_label);
		}

		return true;
	}

	// Handle selections from the settings menu
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = true;

		switch (item.getItemId()) {
		case R.id.about:

			Intent intentAbout = new Intent(this, AboutView.class);
			startActivity(intentAbout);
			break;

		case R.id.settings:
			Intent settingsActivity = new Intent(this, Preferences.class);
			startActivity(settingsActivity);
			break;

		case R.id.upgrade:
			AppUpdate.getInstance(this, null).update();
			break;

		case R.id.help:
			Intent helpActivity = new Intent(this, HelpView.class);
			startActivity(helpActivity);
			break;

		default:

			result = false;
			break;
		}

		return result;
	}

	private final Runnable mCompleteRunnable = new Runnable() {
		public void run() {
			onThreadCompleted();
		}
	};



	private void onThreadCompleted() {
		// A null or blank errorStr means success, and nothing is shown.
		if (errorStr != null && errorStr.trim().length() > 0) {
			Toast.makeText(ReversePhoneView.this, errorStr, Toast.LENGTH_SHORT).show();
		}
	}


	/**
	 * Builds "&rp_rq=..&rp_rq_s=..&rp_rq_f=..&rp_rq_m=..&rp_rq_n=.." from the stored counters when
	 * at least 86400 seconds (one day) have passed since lastTimeReverseDataSent; otherwise it
	 * returns an empty string. The stored default of 0 makes the first ever search include the
	 * report.
	 */
	public String getUsageString(){
		String usage = "";

		SharedPreferences usagePref = getSharedPreferences("usageStats", 0);
		long time = usagePref.getLong("lastTimeReverseDataSent", 0);

		// Converts the milliseconds since the last send to seconds; 90000000 ms elapsed is 90000
		// s, which passes the one-day check.
		time = (System.currentTimeMillis()-time)/1000;
		Log.d("", "System.currentTimeMillis() - time " + (System.currentTimeMillis()-time));
		if(time >= 86400){
			usage = usage+"&rp_rq="+usagePref.getInt("rp_rq", 0);
			usage = usage+"&rp_rq_s="+usagePref.getInt("rp_rq_s", 0);
			usage = usage+"&rp_rq_f="+usagePref.getInt("rp_rq_f", 0);
			usage = usage+"&rp_rq_m="+usagePref.getInt("rp_rq_m", 0);
			usage = usage+"&rp_rq_n="+usagePref.getInt("rp_rq_n", 0);

		}

		return usage;
	}

	/**
	 * Called after a response to a request that carried the report. It zeroes the other counters,
	 * stamps the send time that getUsageString measures from, and clears usageReport so the same
	 * report is not sent again.
	 */
	public void resetUsageStats(){

		SharedPreferences usagePref = getSharedPreferences("usageStats", 0);

		SharedPreferences.Editor editor = usagePref.edit();
		editor.putInt("rp_rq", 1); // 1 for current query
		editor.putInt("rp_rq_s", 0);
		editor.putInt("rp_rq_f", 0);
		editor.putInt("rp_rq_m", 0);
		editor.putInt("rp_rq_n", 0);
		editor.putLong("lastTimeReverseDataSent", System.currentTimeMillis());
		editor.commit();
		usageReport = "";
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs before every menu display, so it overrides onCreateOptionsMenu. Here lite builds
		// show the upgrade item only when AppUpdate has a non-blank update URL.
		menu.findItem(R.id.upgrade).setVisible(false);

		Log.d("About", "CallerID.isAppLite :: " + CallerID.isAppLite);
		if(CallerID.isAppLite == true){
			if(AppUpdate.getInstance(this, null).getAppUpdateUrl() != null && AppUpdate.getInstance(this, null).getAppUpdateUrl().trim().length() > 0){
				menu.findItem(R.id.upgrade).setVisible(true);
				menu.findItem(R.id.upgrade).setTitle(R.string.upgrade_btn_label); 
			}
		}
		else{
			Log.d("About", "AppUpdate.getInstance(this, null).getAppStatus() :: " + AppUpdate.getInstance(this, null).getAppStatus());
			if(AppUpdate.getInstance(this, null).getAppStatus() != 0){
				menu.findItem(R.id.upgrade).setVisible(true);
				menu.findItem(R.id.upgrade).setTitle(R.string.renew_btn_label);
			}
		}
		return true;
	}

}
