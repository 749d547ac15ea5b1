// Stand-in for the Pgyer SDK's update listener (com.pgyersdk.update), written for this project:
// the SDK is not served by any package registry.
package com.pgyersdk.update;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Told by PgyUpdateManager on the main thread whether a newer release exists.
 */
public abstract class UpdateManagerListener {

	/** result is the whole release record, {"code":"0","data":{...}}. */
	public abstract void onUpdateAvailable(String result);

	public abstract void onNoUpdateAvailable();

	/** Hands the download URL to the platform (browser or download handler). */
	public static void startDownloadTask(Activity activity, String url) {
		// Unlike Pgyer's SDK, which downloads the package itself, this stub leaves the download to
		// the app that handles the URL.
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
