/*
 * Holds the lookup and subscription settings as one lazily created instance, read from the
 * "hiddenPref" preferences with built-in defaults on the first getInstance. onConfigChange
 * replaces every value at once, both when the constructor loads them and when callers pass new
 * ones; destroy makes the next getInstance read the stored preferences again. getCompleteUrl
 * builds the signed lookup URL from these values, and encode is the URL-escaping helper that
 * AppUpdate also uses for its subscription request.
 */
package com.wp.callerid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;

/**
 * The app's configuration: the lookup and subscription URLs and the values sent with them. One
 * instance, loaded from the "hiddenPref" values that HiddenScreen saves, over the defaults.
 */
public class AppConfig {
	/**
	 * Shared across threads: getInstance and destroy both lock on AppConfig.class.
	 */
	private static AppConfig _instance = null;

	private String appId;
	private String appVer;
	private String secret;
	private String appUrl;
	private String appSubUrl;
	private String remDays;
	/**
	 * Parsed from a stored text flag; only "Y", in either case, means disabled.
	 */
	private boolean isSubDisabled;

	private AppConfig(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("hiddenPref", 0);
		// Every value is stored as a string, including the day count and the flag.
		onConfigChange(prefs.getString("appId", "callerid"),
				prefs.getString("appVer", "1.0"),
				prefs.getString("secret", "callerid-secret"),
				prefs.getString("appUrl", "http://localhost:47086/lookup"),
				prefs.getString("appSubUrl", "http://localhost:47086/subscription"),
				prefs.getString("remDays", "7"),
				prefs.getString("isSubDisabled", "N"));
	}

	/**
	 * The context is used only on the first call. Later calls return the same object whatever
	 * context they pass.
	 */
	public static synchronized AppConfig getInstance(Context context) {
		if (_instance == null) {
			_instance = new AppConfig(context);
		}
		return _instance;
	}

	/**
	 * Drops the instance; the next getInstance loads the saved values again.
	 */
	public void destroy() {
		synchronized (AppConfig.class) {
			_instance = null;
		}
	}

	/**
	 * Any flag other than "Y" or "y", including null, leaves the subscription service enabled; for
	 * example "n" gives false.
	 */
	public void onConfigChange(String appId, String appVer, String secret, String appUrl, String appSubUrl, String remDays, String isSubDisabled) {
		this.appId = appId;
		this.appVer = appVer;
		this.secret = secret;
		this.appUrl = appUrl;
		this.appSubUrl = appSubUrl;
		this.remDays = remDays;
		this.isSubDisabled = "Y".equalsIgnoreCase(isSubDisabled);
	}

	/**
	 * The lookup request for the number: the lookup URL with the app id, version, device id (empty
	 * when the phone gives none), time, number, and a signature of them made with the secret.
	 */
	public String getCompleteUrl(String deviceId, long time, String number) {
		// A null id becomes empty. Otherwise string concatenation would put the text "null" into
		// both the signed text and the query.
		if (deviceId == null)
			deviceId = "";
		String sig = "";
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			// The signed text is a plain concatenation with no separators: appId, deviceId, time
			// in decimal, number, then secret.
			byte[] digest = md5.digest((appId + deviceId + time + number + secret).getBytes("UTF-8"));
			// Signum 1 makes BigInteger read the digest as positive. %032x pads with leading
			// zeros, so a digest that starts with zero bytes still gives 32 hex digits.
			sig = String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
		}
		// If the configured URL already has a query, the parameters are joined with "&" instead of
		// a second "?". time and sig are appended unencoded: time is decimal digits and sig is
		// hex.
		return appUrl + (appUrl.contains("?") ? "&" : "?") + "appid=" + encode(appId) + "&ver=" + encode(appVer)
				+ "&deviceid=" + encode(deviceId) + "&time=" + time + "&phone=" + encode(number) + "&sig=" + sig;
	}

	static String encode(String value) {
		try {
			// null becomes an empty parameter value. URLEncoder turns spaces into "+".
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// The Java platform must support UTF-8, so this branch is not reached in practice.
			return "";
		}
	}

	public String getAppId() {
		return appId;
	}

	public String getAppVer() {
		return appVer;
	}

	public String getAppUrl() {
		return appUrl;
	}

	public String getSecret() {
		return secret;
	}

	public String getAppSubUrl() {
		return appSubUrl;
	}

	public String getRemDays() {
		return remDays;
	}

	public boolean isSubServiceDisabled() {
		return isSubDisabled;
	}
}
