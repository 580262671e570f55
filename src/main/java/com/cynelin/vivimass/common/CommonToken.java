/*
 * Rate-limits how often a one-time token can be used and stores token settings in the shared
 * preferences file. Each use is recorded by saveTimeUsingToken or saveTimeUsingSoftoken as a
 * timestamp, under a key built from the token type. The isAllow methods read that timestamp and
 * refuse, with a toast showing the seconds left, until a wait has passed. The wait is one minute
 * for token type 1 and otherwise the interval from ManageSeed.getTimeChange. The limit holds only
 * if a save follows each allowed use. The class also checks for automatic network time and can
 * turn it on.
 */
package com.cynelin.vivimass.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Toast;

import com.cynelin.vivimass.R;
import com.cynelin.vivimass.token.ManageSeed;

public class CommonToken {
	/**
	 * Not final: both isAllow methods overwrite it with the current interval from ManageSeed
	 * before comparing, so its 30 s starting value is replaced.
	 */
	private static long TIME_BETWEEN_USING_SOFT_TOKEN = 30 * 1000L;// 30s
	private static final long TIME_BETWEEN_USING_HARD_TOKEN = 60 * 1000L;// 1 min

	/**
	 * kiem tra xem co duoc phep lay lai softoken chua
	 * @param context
	 * @return
	 */
	public static boolean isAllowUsingSoftToken(Context context) {
		// Always uses type 3 as the soft-token key, whatever token type is stored, to match
		// saveTimeUsingSoftoken.
		String keySaveToken = getKeySaveToken(context, 3);
		long time = context.getSharedPreferences(
				"viviet share preference", 0).getLong(keySaveToken, 0);
		long timeSpam = System.currentTimeMillis() - time;
		// Multiplying by 1000 treats the interval as seconds and turns it into milliseconds, the
		// unit of the elapsed time.
		long timeChange = ManageSeed.getTimeChange(context) * 1000;
		TIME_BETWEEN_USING_SOFT_TOKEN = timeChange;
		if (timeSpam < TIME_BETWEEN_USING_SOFT_TOKEN) {
			// Whole seconds left, with both parts truncated: a 30 s interval with 12.7 s elapsed
			// gives 30 - 12 = 18.
			int timeRemain = (int)TIME_BETWEEN_USING_SOFT_TOKEN/1000 - (int)(timeSpam/1000);
			Toast.makeText(
					context,
					String.format(context.getString(R.string.must_watting_1_minutes), timeRemain),
					Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	/**
	 * kiem tra xem co dung go' gioi han thoi' gian hay khong
	 * @param context
	 * @return
	 */
	public static boolean isAllowUsingToken(Context context) {
		//check with corrent token type
		String keySaveToken = getKeySaveToken(context);
		long time = context.getSharedPreferences(
				"viviet share preference", 0).getLong(keySaveToken, 0);
		long timeSpam = System.currentTimeMillis() - time;
		long timeRemain = 0;
		// Type 1 selects the fixed one-minute wait. Any other value, including -1 when no type is
		// stored, uses the soft-token interval.
		if (getTokenType(context) == 1) {
			timeRemain = TIME_BETWEEN_USING_HARD_TOKEN;
		} else {
			long timeChange = ManageSeed.getTimeChange(context) * 1000;
			TIME_BETWEEN_USING_SOFT_TOKEN = timeChange;
			timeRemain = TIME_BETWEEN_USING_SOFT_TOKEN;
		}
		if (timeSpam < timeRemain) {
			int timeNeedWait = (int)timeRemain/1000 - (int)(timeSpam/1000);
			Toast.makeText(
					context,
					String.format(context.getString(R.string.must_watting_1_minutes), timeNeedWait),
					Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}
	
	private static String getKeySaveToken(Context context) {
		int type = getTokenType(context);
		return getKeySaveToken(context, type);
	}
	
	private static String getKeySaveToken(Context context, int type) {
		// The key is the prefix followed by the type: type 1 gives isAllowUsingToken1, and an
		// unset type gives isAllowUsingToken-1.
		return String.format("%s%d", "isAllowUsingToken", type);
	}

	//luu thoi gian nguoi dung lay lan cuoi cung
	public static void saveTimeUsingSoftoken(Context context) {
		String keySaveToken = getKeySaveToken(context, 3);
		context.getSharedPreferences("viviet share preference", 0).edit().
		putLong(keySaveToken, System.currentTimeMillis()).commit();
	}
	
	//luu thoi gian nguoi dung lay lan cuoi cung
	public static void saveTimeUsingToken(Context context) {
		// The key follows the current token type, so a type change between the check and the save
		// stores the time under a different key.
		String keySaveToken = getKeySaveToken(context);
		context.getSharedPreferences("viviet share preference", 0).edit().
		putLong(keySaveToken, System.currentTimeMillis()).commit();
	}
	
	public static void setHasHardToken(Context context, boolean isHasHardTOken) {
		context.getSharedPreferences("viviet share preference", 0).edit().putBoolean("isHasHardTOken", isHasHardTOken).commit();
	}
	
	public static boolean isHasHardToken(Context context){
		return context.getSharedPreferences("viviet share preference", 0).getBoolean("isHasHardTOken", false);
		
	}
	
	public static void setHasSoftToken(Context context, boolean isHasSoftTOken) {
		context.getSharedPreferences("viviet share preference", 0).edit().putBoolean("setHasSoftToken", isHasSoftTOken).commit();
	}
	
	public static boolean isHasSoftToken(Context context){
		return context.getSharedPreferences("viviet share preference", 0).getBoolean("setHasSoftToken", false);
	}

	public static void setTokenType(Context context, int  tokenType) {
		context.getSharedPreferences("viviet share preference", 0).edit().putInt("tokentype", tokenType).commit();
		
	}
	

	
	public static void setSerialHardToken(Context context, String serialHardTOken) {
		VMLog.d("Common", "setSerialHardToken:" + serialHardTOken);
		context.getSharedPreferences("viviet share preference", 0).edit().putString("setSerialHardToken", serialHardTOken).commit();
	}
	
	public static String getSerialHardToken(Context context){
		// Returns null, not an empty string, when no serial has been saved.
		return context.getSharedPreferences("viviet share preference", 0).getString("setSerialHardToken", null);
	}
	
	
	public static int getTokenType(Context context){
		// A value of -1 means no token type has been saved.
		return context.getSharedPreferences("viviet share preference", 0).getInt("tokentype", -1);
	}
	
	public static String getAccountNo(Context context){
		return context.getSharedPreferences("viviet share preference", 0).getString("remember_account", "");
	}
	
	public static String getAccountFull(Context context){
		return context.getSharedPreferences("viviet share preference", 0).getString("remember_account_full", "");
	}
	
	public static boolean isAutoTimeZone(Context context)
	{
		//mac dinh khong tu dong
		boolean isAutomatic = false;
		try {
			// Reads the automatic-time setting. A missing setting throws SettingNotFoundException,
			// and the catch turns that into false.
			if(Settings.System.getInt(context.getContentResolver(), Settings.System.AUTO_TIME) == 1){
				isAutomatic = true;
			}else{
				isAutomatic  = false;
			}
		} catch (Exception e) {
			return isAutomatic;
		}
		return isAutomatic;
	}
	
	public static boolean setUpAutoTime(boolean isAuto, Context context){
		try {
			// Any exception from the write, such as a missing permission, is caught and reported
			// as false.
			android.provider.Settings.System.putInt(context.getContentResolver(),  
					android.provider.Settings.System.AUTO_TIME, isAuto ? 1 : 0);
		} catch (Exception e) {
			return false;
		}
		return true;
	}
		
	public static void setAutoTime(final Activity activity){
		if (!isAutoTimeZone(activity))
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(activity.getString(R.string.timeZone_not_automatic));
			builder.setPositiveButton(activity.getString(R.string.neutral_button_label),
			new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					// If the setting cannot be written, the user is sent to the system date
					// settings to turn automatic time on by hand.
					if(setUpAutoTime(true,activity))
					{
						Toast.makeText(activity.getApplicationContext(), R.string.timeZone_not_automatic_setting_success, Toast.LENGTH_SHORT).show();
					}
					else
					{
						Toast.makeText(activity.getApplicationContext(), R.string.timeZone_not_automatic_setting_fail, Toast.LENGTH_SHORT).show();
						activity.startActivity(new Intent(Settings.ACTION_DATE_SETTINGS));
						
					}
					
				}
			});
			// Nothing is shown when automatic time is already on; the dialog has a single button.
			builder.show();
		}
	}
}
