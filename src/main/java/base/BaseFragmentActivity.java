/*
 * Lifecycle base for the app's fragment-hosting activities. It keeps the same stack, statistics
 * and notification-broadcast bookkeeping as BaseActivity but has no widgets or connection
 * receiver. Subclasses call onCreate(Bundle, int), which always pushes the activity onto
 * ActivityStackManager. onStart and onStop update carHudApplication and broadcast "show" or "home"
 * according to the size read back.
 */
package base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.TextView;

import com.baidu.mobstat.StatService;

import hud_mainactivity.carHudApplication;

import utils.ActivityStackManager;

public class BaseFragmentActivity extends FragmentActivity {
	private static final String TAG = "BaseFragmentActivity";
	protected Context mContext;
	protected TextView tvTitle;

	/**
	 * This overloads onCreate rather than overriding it. Without the call, neither the layout nor
	 * the stack push happens, though onDestroy still pops.
	 */
	protected void onCreate(Bundle savedInstanceState, int layoutId) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "---BaseFragmentActivity extends FragmentActivity ---");
		setContentView(layoutId);

		mContext = getApplicationContext();
		ActivityStackManager.getInstance().pushActivity(this);

		StatService.setSessionTimeOut(30);
	}

	@Override
	protected void onStart() {
		super.onStart();
		carHudApplication.setCurrentActivity(this);
		int nNumCount = carHudApplication.getActivityStackSize();
		if (nNumCount > 0)
			hideNotification();
	}

	/**
	 * StatService is notified before the superclass call here, the reverse of BaseActivity's
	 * order.
	 */
	@Override
	protected void onResume() {
		StatService.onResume(this);

		super.onResume();
	}

	@Override
	protected void onPause() {
		StatService.onPause(this);

		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		carHudApplication.removeCurrentActivity(this);
		int nNumCount = carHudApplication.getActivityStackSize();
		// Zero or less means no counted activity is left, so "home" is broadcast.
		if (nNumCount <= 0)
			startNotification();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityStackManager.getInstance().popActivity(this);
		// Sends "show" again on destroy only while activities are still started, so the "home"
		// that onStop sent for an empty count stands.
		if (carHudApplication.getActivityStackSize() > 0)
			hideNotification();
	}

	private void startNotification() {
		Intent intent = new Intent();// 创建Intent对象
		intent.setAction("com.adayome.notificationservice.home");
		sendBroadcast(intent);
	}

	private void hideNotification() {
		Intent intent = new Intent();// 创建Intent对象
		intent.setAction("com.adayome.notificationservice.show");
		sendBroadcast(intent);
	}

}
