package hud_mainactivity;

import android.app.Activity;
import android.app.Application;

import garteria.GarteRia;

import utils.AppPref;

import java.util.ArrayList;
import java.util.List;

/**
 * Sets up AppPref and the one GarteRia handler, and counts the started activities for the base
 * classes' onStart/onStop.
 */
public class carHudApplication extends Application {

	private static List<Activity> activityList = new ArrayList<Activity>();
	private GarteRia garteRia;

	@Override
	public void onCreate() {
		super.onCreate();
		AppPref.init(this);
		// Created on the main thread, so its messages are handled there.
		garteRia = new GarteRia();
		garteRia.open(this, garteRia.initBluetoothAdpter(this));
	}

	public static void setCurrentActivity(Activity activity) {
		if (!activityList.contains(activity))
			activityList.add(activity);
	}

	public static void removeCurrentActivity(Activity activity) {
		activityList.remove(activity);
	}

	public static int getActivityStackSize() {
		return activityList.size();
	}
}
