/*
 * Lets the user enter three speed calibration values, for 60, 100 and 120, and sends them with
 * Hud_ReportLib.SendSpeedAdjust when the commit button is pressed. A field left blank is sent as
 * 0. Otherwise its text is parsed as a base-10 int.
 */
package speedAdjust;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import base.BaseActivity;

import com.example.carhud.R;

import telvatra.Hud_ReportLib;

public class SpeedAdjustActivity extends BaseActivity {

	private static final String TAG = "SpeedAdjustActivity";
	private EditText etHudSpeed60;
	private EditText etHudSpeed100;
	private EditText etHudSpeed120;
	private Button btnAdjustCommit;

	@Override
	protected void onCreate(Bundle savedInstanceState)  {
		super.onCreate(savedInstanceState, R.layout.speed_adjust);
        initSpeedAdjustUI();
	}
	
	private void initSpeedAdjustUI() {
		// speed fields and submit button
		etHudSpeed60 = (EditText) findViewById(R.id.et_hud_speed_60);
		etHudSpeed100 = (EditText) findViewById(R.id.et_hud_speed_100);
		etHudSpeed120 = (EditText) findViewById(R.id.et_hud_speed_120);
		btnAdjustCommit = (Button) findViewById(R.id.btn_commit_adjust);
		btnAdjustCommit.setOnClickListener(btnAdjustCommitClickListener);
	}
	
	/**
	 * The field initializer runs when the activity is constructed, before onCreate, so the
	 * listener already exists when initSpeedAdjustUI attaches it.
	 */
	private View.OnClickListener btnAdjustCommitClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			int Hud60 = 0;
			int Hud100 = 0;
			int Hud120 = 0;
			String strHud60 = etHudSpeed60.getText().toString();
			String strHud100 = etHudSpeed100.getText().toString();
			String strHud120 = etHudSpeed120.getText().toString();
			// A blank field keeps its default of 0. For example, entering only "58" in the 60
			// field sends (58, 0, 0).
			if (strHud60.length() != 0) {
				Hud60 = Integer.parseInt(strHud60);
			}
			if (strHud100.length() != 0) {
				Hud100 = Integer.parseInt(strHud100);
			}
			if (strHud120.length() != 0) {
				Hud120 = Integer.parseInt(strHud120);
			}
			Log.i(TAG, "HUD 60 : " + Hud60 + " HUD 100 : " + Hud100
					+ " HUD 120 : " + Hud120);
			Hud_ReportLib.SendSpeedAdjust(Hud60, Hud100, Hud120);
		}
	};

	@Override
	public void setTitle() {
		// The title is set only if the inherited tvTitle view is present.
		if (tvTitle != null) {
			tvTitle.setText(getString(R.string.str_tt_speed_adjust));
		}
	}
}
