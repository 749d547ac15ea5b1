/*
 * Supplies the shared setup for the app's plain activities. Subclasses call onCreate(Bundle, int)
 * with a layout id. It inflates the layout, wires the optional back, status and settings buttons
 * to this class's onClick, pushes the activity onto ActivityStackManager and starts listening for
 * connection-state broadcasts. The status button's background follows GarteRia.isConnected() and
 * is set on each onResume and on each broadcast. onStart and onStop update carHudApplication and
 * broadcast the "show" or "home" action depending on the count read back. onDestroy pops the
 * activity and unregisters the receiver.
 */
package base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.example.carhud.R;

import constant.GlobalVariables;

import pritevex.ConnectActivity;

import hud_mainactivity.carHudApplication;

import garteria.GarteRia;
import garteria.Hud_MainMsg;

import utils.ActivityStackManager;
import utils.LogUtils;

public abstract class BaseActivity extends Activity implements View.OnClickListener {

	private static final String TAG = "BaseActivity";

	protected Context mContext;

	protected Button btnBack;
	protected Button btnSettings;
	protected Button btnStatus;
	protected TextView tvTitle;

	/**
	 * This overloads Activity.onCreate(Bundle) with an extra layout id rather than overriding it,
	 * so subclasses must call it themselves or none of this setup runs. initWidgets comes after
	 * setContentView because findViewById needs the layout in place.
	 */
	protected void onCreate(Bundle savedInstanceState, int layoutId) {
		System.out
				.println("---BaseActivity extends Activity implements OnClickListener---");
		super.onCreate(savedInstanceState);

		setContentView(layoutId);
		initWidgets();

		mContext = getApplicationContext();

		// Only activities started without the "connect_status_changed" extra are pushed onto
		// ActivityStackManager. onClick sets that extra on the ConnectActivity it launches just
		// before finishAllActivity.
		Bundle bundle = getIntent().getExtras();
		String s = null;
		if (bundle != null)
			s = bundle.getString("connect_status_changed");
		if (s == null)
			ActivityStackManager.getInstance().pushActivity(this);
		// The receiver is registered here and unregistered in onDestroy, so it stays active for
		// the whole life of the activity, not only while it is visible.
		registerReceiver(mBaseActivityBtReceiver, makeBaseIntentFilter());
		StatService.setSessionTimeOut(30);
	}

	/**
	 * Each view is looked up by a shared id and may be missing from a given layout. When it is,
	 * the field stays null, and every later use checks for null. The title is set to the about
	 * string here; setTitle is called later, in onResume.
	 */
	protected void initWidgets() {
		btnBack = (Button) findViewById(R.id.btn_back);
		if (btnBack != null)
			btnBack.setOnClickListener(this);

		btnStatus = (Button) findViewById(R.id.btn_status);
		if (btnStatus != null)
			btnStatus.setOnClickListener(this);

		btnSettings = (Button) findViewById(R.id.btn_setting);
		if (btnSettings != null)
			btnSettings.setOnClickListener(this);

		tvTitle = (TextView) findViewById(R.id.tv_title);
		if (tvTitle != null) {
			tvTitle.setText(getString(R.string.about));
		}
	}

	/**
	 * Called on every onResume, before the status button is refreshed.
	 */
	public abstract void setTitle();

	/**
	 * Repaints the status button on each connection-state broadcast. It reads the state from
	 * GarteRia.isConnected(), not from the intent.
	 */
	private final BroadcastReceiver mBaseActivityBtReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("garteria.ACTION_HUD_CONNECTION_STATE_CHANGED".equals(action)) {
				if (GarteRia.isConnected()) {
					Log.i(TAG, "Connected");
					if (btnStatus != null)
						btnStatus.setBackgroundResource(R.drawable.connect_selector);
				} else {
					Log.i(TAG, "Disconnected");
					if (btnStatus != null)
						btnStatus.setBackgroundResource(R.drawable.disconnect_new_selector);
				}
			}
		}
	};

	private IntentFilter makeBaseIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter
				.addAction("garteria.ACTION_HUD_CONNECTION_STATE_CHANGED");
		return intentFilter;
	}

	/**
	 * Status button: while connected, the disconnect message is sent only if
	 * GlobalVariables.sIsConnect is also set; otherwise the click does nothing. While not
	 * connected, it always goes to ConnectActivity. Both paths that launch ConnectActivity clear
	 * the three global flags and finish every activity on the stack.
	 */
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.btn_back:
			onBackPressed();
			break;
		case R.id.btn_status:
			LogUtils.i("---BaseActivity extends Activity implements OnClickListener---btn_status"
					+ GlobalVariables.sIsConnect);
			if (GarteRia.isConnected()) {
				if (GlobalVariables.sIsConnect) {
					// disconnect from the HUD
					Hud_MainMsg.sendMsg(Hud_MainMsg.MSG_CONNECTION_DISCONNECT_DEVICE);
					Intent mIntent = new Intent(this, ConnectActivity.class);
					mIntent.putExtra("connect_status_changed", "break");

					this.startActivity(mIntent);
					GlobalVariables.sIsConnect = false;
					GlobalVariables.firstFlag = false;
					GlobalVariables.bAutoConnect = false;
					ActivityStackManager.getInstance().finishAllActivity();
				}
			} else {
				Intent mIntent = new Intent(this, ConnectActivity.class);
				mIntent.putExtra("connect_status_changed", "break");
				this.startActivity(mIntent);
				GlobalVariables.sIsConnect = false;
				GlobalVariables.firstFlag = false;
				GlobalVariables.bAutoConnect = false;
				ActivityStackManager.getInstance().finishAllActivity();
			}
			break;

		default:
			break;
		}

	}

	/**
	 * Convenience overload that starts cls with an explicit intent from this activity.
	 */
	protected void startActivity(Class<?> cls) {
		Intent intent = new Intent(this, cls);
		startActivity(intent);
	}

	protected void onResume() {
		super.onResume();
		setTitle();
		setConnectedState();

		StatService.onResume(this);
	}

	protected void onPause() {

		super.onPause();

		StatService.onPause(this);
	}

	/**
	 * setCurrentActivity and removeCurrentActivity in onStart and onStop bracket each visible
	 * period. getActivityStackSize is read right after each change to choose which notification
	 * action to broadcast.
	 */
	protected void onStart() {
		super.onStart();

		carHudApplication.setCurrentActivity(this);
		int nNumCount = carHudApplication.getActivityStackSize();
		if (nNumCount > 0)
			hideNotification();
	}

	protected void onStop() {
		super.onStop();

		carHudApplication.removeCurrentActivity(this);
		int nNumCount = carHudApplication.getActivityStackSize();
		// When the size read back is zero or less, the "home" action is broadcast; onStart sends
		// "show" whenever it is positive.
		if (nNumCount <= 0) {
			startNotification();
		}
	}

	protected void onDestroy() {

		super.onDestroy();
		// popActivity runs even when onCreate skipped the push because of the extra.
		ActivityStackManager.getInstance().popActivity(this);

		unregisterReceiver(mBaseActivityBtReceiver);
	}

	/**
	 * Uses the same mapping as the receiver; it runs on each resume so the button is correct on
	 * first display as well.
	 */
	private void setConnectedState() {

		if (btnStatus != null) {
			if (GarteRia.isConnected()) {
				btnStatus.setBackgroundResource(R.drawable.connect_selector);
			} else {
				btnStatus
						.setBackgroundResource(R.drawable.disconnect_new_selector);
			}
		}
	}

	/**
	 * Both notification helpers send an implicit broadcast with no extras; only the action
	 * differs.
	 */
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
