/*
 * Gives static access to the app's default SharedPreferences for boolean, string, long and int
 * values. init must be called before any getter or setter, because until then instance is null.
 * Each setter writes with commit(), which blocks until the value is stored.
 */
package utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AppPref {
	private static AppPref instance;
	private SharedPreferences mPref;
	
	public final static String KEY_SERIES = "car_series";
	public final static String KEY_TYPE = "car_type";

	public static void init(Context context) {
		// Each call replaces the instance, so the most recent context passed here is the one whose
		// preferences are used.
		instance = new AppPref(context);
	}

	public static boolean getBoolValue(String key, boolean defValue) {
		return instance.mPref.getBoolean(key, defValue);
	}

	public static void setBoolValue(String key, boolean value) {
		// commit() returns whether the write succeeded, and that result is dropped here.
		instance.mPref.edit().putBoolean(key, value).commit();
	}

	public static String getStringValue(String key, String defValue) {
		return instance.mPref.getString(key, defValue);
	}

	public static void setStringValue(String key, String value) {
		instance.mPref.edit().putString(key, value).commit();
	}
	
	public static Long getLongValue(String key, Long defValue) {
		// The boxed default is unboxed for getLong, and the stored long is boxed again on return.
		return instance.mPref.getLong(key, defValue);
	}
	
	public static void setLongValue(String key, Long value) {
		instance.mPref.edit().putLong(key, value).commit();
	}
	
	public static int getIntValue(String key, int defValue) {
		return instance.mPref.getInt(key, defValue);
	}
	
	public static void setIntValue(String key, int value) {
		instance.mPref.edit().putInt(key, value).commit();
	}

	private AppPref(Context context) {
		mPref = PreferenceManager.getDefaultSharedPreferences(context);
	}

}
