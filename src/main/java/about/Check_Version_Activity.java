/*
 * Shows the app and HUD version strings on demand. onCreate reads the app's versionName from the
 * package manager, and each row fills its text view only when tapped. The HUD row checks the
 * connection first and reads Hud_ReceiveLib's version at click time, so it shows the value current
 * at the tap.
 */
package about;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import base.BaseActivity;

import com.example.carhud.R;

import hud_Tools.Debug;
import hud_Tools.Hud_Display;

import telvatra.Hud_ReceiveLib;

import garteria.GarteRia;

public class Check_Version_Activity extends BaseActivity {
	Debug D = new Debug(true, getClass().getSimpleName());
    private RelativeLayout app_version_ly, hud_version_ly;
    private TextView app_version_show_tv, hud_model_show_tv,hud_version_show_tv;
    private String version;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.version);
        initversionview();
        // Runs after the listeners are attached, which works because version is read only when the
        // row is clicked; if the package lookup fails, version stays null and a click shows
        // "Vnull".
        try {
            PackageManager packageManager = getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void initversionview() {
        app_version_show_tv = (TextView) findViewById(R.id.app_version_show);
        hud_version_show_tv = (TextView) findViewById(R.id.hud_version_show);

        app_version_ly = (RelativeLayout) findViewById(R.id.app_version);
        app_version_ly.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				app_version_show_tv.setText("V"+version);
				
			}
		});
        
        hud_version_ly = (RelativeLayout) findViewById(R.id.hud_version);
        hud_version_ly.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Without a connection only a toast appears, and the HUD text view keeps its
				// previous content.
				if(!GarteRia.isConnected()){
					Hud_Display.toast("设备未连接，请先建立连接再发送命令！");
				}
				else {
					hud_version_show_tv.setText("V"+Hud_ReceiveLib.GetHudVersion1());
				}
			}
		});
    }

    @Override
	public void setTitle() {
		tvTitle.setText(getString(R.string.check_version));
	}
}
