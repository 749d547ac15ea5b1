// Stand-in for the Baidu Mobile Statistics SDK (com.baidu.mobstat), written for this project:
// the SDK is not served by any package registry. It only logs the calls the app makes.
package com.baidu.mobstat;

import android.util.Log;

public class StatService {
	private static final String TAG = "StatService";

	public static void setSessionTimeOut(int seconds) {
		Log.i(TAG, "setSessionTimeOut " + seconds);
	}

	/** page is an Activity or a support Fragment. */
	public static void onResume(Object page) {
		Log.i(TAG, "onResume " + page.getClass().getSimpleName());
	}

	public static void onPause(Object page) {
		Log.i(TAG, "onPause " + page.getClass().getSimpleName());
	}
}
