package pritevex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import base.BaseActivity;

import com.example.carhud.R;

import constant.GlobalVariables;

import garteria.GarteRia;

import hud_mainactivity.MainActivity;

/**
 * Launcher screen: searches for the HUD and opens the main screen once it is connected.
 */
public class ConnectActivity extends BaseActivity {

	private Button btnH2Status;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.activity_connect);
		btnH2Status = (Button) findViewById(R.id.btn_h2_status);
		btnH2Status.setOnClickListener(this);
		registerReceiver(mConnectReceiver, new IntentFilter(GarteRia.ACTION_HUD_CONNECTION_STATE_CHANGED));
		// Only a fresh start searches by itself; after a user disconnect bAutoConnect is false.
		if (GlobalVariables.bAutoConnect && !GarteRia.isConnected())
			GarteRia.startSearchAndConnect();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_h2_status) {
			if (GarteRia.isSearching())
				GarteRia.cancelSearch();
			else if (GarteRia.isConnected())
				openMainScreen();
			else
				GarteRia.startSearchAndConnect();
		} else
			super.onClick(v);
	}

	private final BroadcastReceiver mConnectReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showState();
			// The main screen is opened only once per connection.
			if (GarteRia.isConnected() && !GlobalVariables.firstFlag)
				openMainScreen();
		}
	};

	private void openMainScreen() {
		GlobalVariables.sIsConnect = true;
		GlobalVariables.firstFlag = true;
		startActivity(MainActivity.class);
		finish();
	}

	private void showState() {
		btnH2Status.setBackgroundResource(GarteRia.isConnected() ? R.drawable.connect_selector
				: R.drawable.disconnect_new_selector);
	}

	@Override
	protected void onResume() {
		super.onResume();
		showState();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mConnectReceiver);
		super.onDestroy();
	}

	@Override
	public void setTitle() {
		tvTitle.setText(getString(R.string.app_name));
	}
}
