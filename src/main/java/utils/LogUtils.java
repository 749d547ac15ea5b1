/*
 * Writes info-level messages to the Android log under one fixed tag.
 */
package utils;

import android.util.Log;

public class LogUtils {
	private static final String TAG = "carhud";

	public static void i(String msg) {
		Log.i(TAG, msg);
	}
}
