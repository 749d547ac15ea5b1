package hud_mainactivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import base.BaseFragmentActivity;

import com.example.carhud.R;

import pritevex.vehicle_fragment;

import speedAdjust.SpeedAdjustActivity;

/**
 * Main screen: shows vehicle_fragment and opens speed calibration and car model setting.
 */
public class MainActivity extends BaseFragmentActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.activity_main);
		if (savedInstanceState == null)
			getSupportFragmentManager().beginTransaction()
					.add(R.id.realtabcontent, new vehicle_fragment()).commit();
		findViewById(R.id.btn_speed_adjust).setOnClickListener(this);
		findViewById(R.id.btn_vehicle_setting).setOnClickListener(this);
	}

	public void onClick(View v) {
		if (v.getId() == R.id.btn_speed_adjust)
			startActivity(new Intent(this, SpeedAdjustActivity.class));
		else if (v.getId() == R.id.btn_vehicle_setting)
			startActivity(new Intent(this, ModelsetActivity.class));
	}
}
