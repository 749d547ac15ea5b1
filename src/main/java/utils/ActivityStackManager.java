/*
 * Keeps one process-wide list of open activities. Screens add and remove themselves with
 * pushActivity and popActivity, and finishAllActivity closes every one still open. Only
 * getInstance is synchronized; the list itself has no locking.
 */
package utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 记录已打开的界面，断开连接时一次全部关闭。
 */
public class ActivityStackManager {
	private static ActivityStackManager instance;
	private final List<Activity> activities = new ArrayList<Activity>();

	public static synchronized ActivityStackManager getInstance() {
		if (instance == null)
			instance = new ActivityStackManager();
		return instance;
	}

	public void pushActivity(Activity activity) {
		activities.add(activity);
	}

	public void popActivity(Activity activity) {
		activities.remove(activity);
	}

	/**
	 * A copy is walked, since finish() may lead to popActivity.
	 */
	public void finishAllActivity() {
		List<Activity> list = new ArrayList<Activity>(activities);
		// Clearing before finishing leaves the list empty, so any popActivity that finish()
		// triggers finds nothing to remove.
		activities.clear();
		for (Activity activity : list) {
			if (!activity.isFinishing())
				activity.finish();
		}
	}
}
