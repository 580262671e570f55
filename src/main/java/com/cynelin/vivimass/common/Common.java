/*
 * Static helpers shared across the app. Many read or write values in the "viviet share preference"
 * file. Others convert screen units, show or hide the soft keyboard, parse dates, hash strings
 * with MD5 and choose the server base URL. getBaseURL combines the stored URL with network checks:
 * off Wi-Fi, with mobile data connected, it defers to getURLFor3G. Writes use commit, so each is
 * saved before the method returns.
 */
package com.cynelin.vivimass.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.view.inputmethod.InputMethodManager;

import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Common {
	private static final String VIETTEL = "VIETTEL";
	private static final String VINAPHONE = "VINAPHONE";
	private static final String VN_MOBIFONE = "VN MOBIFONE";	
	/**
	 * Both defaults read the same system property with the same fallback, so they hold equal
	 * values.
	 */
	private static final String BASE_URL_DEFAULT = System.getProperty("vivimass.server", "https://app-server.example");
	private static final String BASE_URL_DEFAULT_SECOND = System.getProperty("vivimass.server", "https://app-server.example");
	public static final String KEY_MD5 = "MD5_KEY_PLACEHOLDER";
	
	public static String getAccountNo(Context context){
		// Mode 0 is MODE_PRIVATE; a missing key returns the empty string rather than null.
		return context.getSharedPreferences("viviet share preference", 0).getString("remember_account", "");
	}
	
	public static String getAccountFull(Context context){
		return context.getSharedPreferences("viviet share preference", 0).getString("remember_account_full", "");
	}
	
	public static Date parseDate(String date, String format)
	{
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		// Strict parsing rejects out-of-range fields, such as a day of 32, instead of rolling them
		// over; any text that fails to parse gives null.
		sdf.setLenient(false);

		try
		{
			return sdf.parse(date);
		}
		catch(ParseException e)
		{
			return null;
		}
	}
	
	public static int convertDiptoPix(int dp,Context context){
		// Rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 + 0.5 = 5.0, which becomes 5.
		return (int)(dp * getDensity(context) + 0.5f);
	}
	
	public static int convertPixtoDip(int px,Context context){
		
		return (int) (px * getDensity(context) + 0.5f);
	}
	
	public static float getDensity(Context context){
		return context.getResources().getDisplayMetrics().density;
	}
	
	public static int getTimeLogout(Context context){
		// Returns 10 when no value has been stored.
		return context.getSharedPreferences("viviet share preference", 0).getInt("remember_time_log_out", 10);
	}
	
	public static void hideKeyBoard(Activity context) {
        InputMethodManager imm = (InputMethodManager)context.getSystemService(
                      Context.INPUT_METHOD_SERVICE);
    	// Uses the decor view's window token, so it needs no focused view in the activity.
    	imm.hideSoftInputFromWindow(context.getWindow().getDecorView().getWindowToken(), 0);
    }
	
	public static void showKeyBoard(Context context) {
        InputMethodManager imm = (InputMethodManager)context.getSystemService(
                      Context.INPUT_METHOD_SERVICE);
    	// toggleSoftInput shows the keyboard when it is hidden but hides it when it is already
    	// showing.
    	imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }
	
	public static int getCurrentLanguage(Context context){
		// Returns 0 when no language has been stored.
		return context.getSharedPreferences("viviet share preference", 0).getInt("language", 0);
	}
	public static void setSMSMode(Context context, boolean smsMode) {
		context.getSharedPreferences("viviet share preference", 0).edit().putBoolean("REMEMBER_MODE_SMS_ENABLE", smsMode).commit();
	}
	
	public static boolean getSMSMode(Context context) {
		return context.getSharedPreferences("viviet share preference", 0).getBoolean("REMEMBER_MODE_SMS_ENABLE", false);
	}
	
	/**
	 * Lay du lieu trong setting
	 * @param key Key de lay
	 * @param context Context
	 * @return String
	 */
	public static String getValueSetting(String key, Context context){
		return context.getSharedPreferences("viviet share preference", 0).getString(key, "");
	}
	
	/**
	 * put dự liệu vào setting
	 * @param key
	 * @param value
	 * @param context
	 */
	public static void putSetting(String key, String value, Context context){
		context.getSharedPreferences("viviet share preference", 0).edit().putString(key, value).commit();
	}
	/**
	 * put dự liệu vào setting
	 * @param key
	 * @param value
	 * @param context
	 */
	public static void putSetting(String key, int value, Context context){
		context.getSharedPreferences("viviet share preference", 0).edit().putInt(key, value).commit();
	}
	
	public static int getValueInt(String key, Context context){
		return context.getSharedPreferences("viviet share preference", 0).getInt(key, 0);
	}
	
	public static String getBaseURL(Context context) {
		SharedPreferences spf = context.getSharedPreferences("viviet share preference", 0);
		
		// A missing key yields the default, and the check below also replaces a stored empty
		// string with it.
		String url = spf.getString("BASE_URL", BASE_URL_DEFAULT);
		if (url == null || url.length() == 0)
			url = BASE_URL_DEFAULT;

		
		// On Wi-Fi the stored URL is kept. Off Wi-Fi with mobile data connected, getURLFor3G
		// decides the URL. With neither connection, the stored URL is returned.
		if(!isWifiConnection(context))// khong phai la ket noi wifi
		{
			VMLog.d("test","odayroi");
			if ((is3GConnection(context)))//truong hop ket noi la 3g 
			{
				url = getURLFor3G(context);
				VMLog.d("test","lap vo han");
			}
		}
		return url;
	}
	
	public static boolean is3GConnection(Context context) {
	     ConnectivityManager connec =  (ConnectivityManager)context.getSystemService(context.CONNECTIVITY_SERVICE);
	     // Network type 0 is ConnectivityManager.TYPE_MOBILE. A device without mobile networking
	     // gets null here, so the method returns false.
	     NetworkInfo mobileInfo = connec.getNetworkInfo(0);
	     if ( mobileInfo != null && mobileInfo.getState() == android.net.NetworkInfo.State.CONNECTED ) {
	         return true;
	     }

	     return false;
	}
	
	public static void setBaseURL(Context context, String url) {
		SharedPreferences spf = context.getSharedPreferences("viviet share preference", 0);
		spf.edit().putString("BASE_URL", url).commit();
	}
	
	public static boolean isWifiConnection(Context context)
	{
		 WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		 // Wi-Fi state 3 is WIFI_STATE_ENABLED. The radio being on is not enough: the Wi-Fi
		 // network must also report connected.
		 if(wifiManager.getWifiState() == 3 )
		 {
			 NetworkInfo wifiInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			 return wifiInfo != null && wifiInfo.isConnected();
		 }
		return false;
	}
	private static String getURLFor3G(Context context){
		// read the stored URL directly; calling getBaseURL here would recurse
		String url = context.getSharedPreferences("viviet share preference", 0).getString("BASE_URL", BASE_URL_DEFAULT);
		if (url == null || url.length() == 0)
			url = BASE_URL_DEFAULT;
		TelephonyManager t = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String nhamang = t.getNetworkOperatorName();
		// Any operator name the telephony service reports, even an empty one, replaces the stored
		// URL with the default.
		if(nhamang != null){
			url = BASE_URL_DEFAULT;
		}
		
		return url;
		
	}
	
	public static String getMD5(String password) {
		
    	StringBuffer hexString=new StringBuffer();    	
    	try {
			// Hashes the password's bytes in the platform default charset.
			MessageDigest md=MessageDigest.getInstance("MD5");
			md.update(password.getBytes());

			byte[] md5hash = md.digest();

			for (int i=0; i<md5hash.length; i++) {
			    // Adding 0x100 forces three hex digits, so substring(1) keeps two with any leading
			    // zero. For example, byte 0x0a becomes 0x10a, then "10a", then "0a". The result is
			    // 32 lowercase hex characters.
			    hexString.append(Integer.toString((md5hash[i] & 0xff) + 0x100, 16).substring(1));
			}
    	} catch (Exception e) {

		}
		// The empty buffer is returned if anything inside the try throws, including a null
		// password.
		return hexString.toString();
    }
}
