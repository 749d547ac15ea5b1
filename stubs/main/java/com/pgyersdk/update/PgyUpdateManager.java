// Stand-in for the Pgyer SDK's update check (com.pgyersdk.update), written for this project:
// the SDK is not served by any package registry. The release record is read from the URL in the
// system property "pgyer.update.url" (a setting), not from a fixed address.
package com.pgyersdk.update;

import android.app.Activity;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class PgyUpdateManager {
	private static final String TAG = "PgyUpdateManager";
	public static final String URL_PROPERTY = "pgyer.update.url";
	public static final String DEFAULT_URL = "http://localhost:8080/pgyer/update.json";

	/**
	 * Reads {"code":"0","data":{"versionName","versionCode","releaseNote","downloadURL"}} on a
	 * background thread and tells the listener on the main thread. A read error counts as no update.
	 */
	public static void register(final Activity activity, String appId, final UpdateManagerListener listener) {
		new Thread() {
			@Override
			public void run() {
				String text = null;
				try {
					// appId is ignored here: the release record is whatever this URL serves, where
					// Pgyer's SDK looks up the latest build by the app id.
					String result = read(System.getProperty(URL_PROPERTY, DEFAULT_URL));
					JSONObject json = new JSONObject(result);
					int latest = Integer.parseInt(json.getJSONObject("data").getString("versionCode"));
					int current = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
					if ("0".equals(json.getString("code")) && latest > current)
						text = result;
				} catch (Exception e) {
					Log.w(TAG, "update check failed: " + e);
				}
				final String update = text;
				activity.runOnUiThread(new Runnable() {
					public void run() {
						if (update != null)
							listener.onUpdateAvailable(update);
						else
							listener.onNoUpdateAvailable();
					}
				});
			}
		}.start();
	}

	private static String read(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(5000);
		try {
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			in.close();
			return out.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
