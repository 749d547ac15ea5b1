/*
 * Runs the About screen's app, HUD and OBD update flows. Five rows react to taps: the HUD and OBD
 * rows check connection and upgrade state, then hand off to Hud_MainMsg or AlmeRen; the app-update
 * and feedback rows call the Pgyer SDK; the version row opens Check_Version_Activity. Outcomes
 * arrive as garteria.* broadcasts, which AboutMsgReceiver turns into confirmation or error dialogs
 * and into showing, hiding and updating the inline progress bar. The receiver is registered in
 * onCreate after the views are set up and unregistered in onDestroy.
 */
package about;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import base.BaseActivity;

import com.example.carhud.R;
import com.pgyersdk.feedback.PgyFeedback;
import com.pgyersdk.feedback.PgyFeedbackShakeManager;
import com.pgyersdk.update.PgyUpdateManager;
import com.pgyersdk.update.UpdateManagerListener;
import com.pgyersdk.views.PgyerDialog;

import almeRen.Hud_OBDMsgStruct;
import almeRen.AlmeRen;
import almeRen.AlmeRenState;

import hud_Tools.Debug;
import hud_Tools.Hud_Display;
import hud_Tools.Hud_Math;

import telvatra.Hud_ReceiveLib;
import telvatra.Hud_ReportLib;

import garteria.GarteRia;
import garteria.Hud_MainMsg;

import garrezo.Hud_Device;

import quareria.Hud_YmodemUpgrade;

import org.json.JSONException;
import org.json.JSONObject;

public class About_Adayo_Hud extends BaseActivity {
	private static final String TAG = "About_Adayo_Hud";
	Debug D = new Debug(true, getClass().getSimpleName());
	/**
	 * Builder for the dialog shown most recently: each show*Box method overwrites it and each of
	 * that dialog's buttons sets it back to null.
	 */
	private AlertDialog.Builder upgrademsgDialog = null;
	/**
	 * Created in initAboutActivity; AboutMsgReceiver dereferences it, so it must exist before the
	 * receiver is registered.
	 */
	private Hud_ProgressBar progress = null;

	/**
	 * Looping progress indicator: a worker thread sweeps the bar while isRunning is true, and the
	 * text view shows the percent taken from progress broadcasts.
	 */
	private class Hud_ProgressBar {
		private Context mContext = null;
		private About_Adayo_Hud fme_priteVex = null;
		private TextView progressText = null;
		private ProgressBar progressBar = null;
		/**
		 * Volatile so the worker thread sees the false written by closeProgressBar and leaves its
		 * loop.
		 */
		private volatile boolean isRunning = false;
		private Thread progessThread = null;

		public Hud_ProgressBar(Context context) {
			mContext = context;
			fme_priteVex = (About_Adayo_Hud)mContext;
			progressText = (TextView)fme_priteVex.findViewById(R.id.bt_progresstext);
			progressBar = (ProgressBar)fme_priteVex.findViewById(R.id.bt_progressbar);
		}

		/**
		 * Each call starts a new thread that advances the bar by one step every 50 ms until
		 * isRunning turns false.
		 */
		private void initProgressBar() {
			progessThread = new Thread(new Runnable() {
				public void run() {
					int state = 0;
					while(isRunning) {
						progressBar.setProgress(state);
						try{
							Thread.sleep(50);	//millisecond
						}
						catch(InterruptedException e) {
							e.printStackTrace();
						}
						// The post-increment compares the old value, so the bar runs 0 through 100
						// and then restarts at 0. That is 101 steps, about 5 s per sweep.
						if(state++ >= 100) {
							state = 0;
						}
					}
				}});
			progessThread.start();
		}
		public void showProgressBar(){
			progressText.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.VISIBLE);
			progressText.setText("");
			// Set before the thread starts so its while test passes on the first check.
			isRunning = true;
			initProgressBar();
		}
		public void closeProgressBar(){
			progressText.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			progressText.setText("");
			// The worker notices this at its next loop check, at most about one 50 ms sleep later.
			isRunning = false;
		}
		/**
		 * For example, 42 shows as "42%".
		 */
		public void setProgressText(int percent){
			String text = percent +"%";
			progressText.setText(text);
		}
	}

	/**
	 * Maps each garteria.* action to a UI reaction. The two HUD dialog calls are wrapped, so an
	 * exception while building their messages is logged instead of leaving onReceive.
	 */
	private final BroadcastReceiver AboutMsgReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			D.log("About_Adayo_Hud_ACTION_HUD_CONNECTION_STATE_CHANGED_action="+action.toString());

			if ("garteria.ACTION_HUD_NEW_FW_FOUND".equals(action)) {
				try {
					showUpgradeCheckBox();
				}catch(Exception e) {
					D.log("About_Adayo_Hud_showUpgradeCheckBox"+e);
				}
			}
			else if ("garteria.ACTION_HUD_FW_SAME".equals(action)) {
				try {
					showFwSameBox();
				}catch(Exception e) {
					D.log("About_Adayo_Hud_showFwSameBox"+e);
				}
			}
			else if ("garteria.ACTION_OBD_NEW_FW_FOUND".equals(action)){
				showOBDUpgradeCheckBox();
			}
			else if ("garteria.ACTION_OBD_FW_SAME".equals(action)){
				showOBDFwSameBox();
			}
			else if ("garteria.ACTION_HUD_FW_MODEL_ERR".equals(action)){
				showFwModelErrBox();
			}
			else if ("garteria.ACTION_QUARERIA_ERROR".equals(action)){
				// The bar is hidden before the error box so it does not keep sweeping behind the
				// dialog.
				progress.closeProgressBar();
				showFwUpdateErrBox();
			}
			else if ("garteria.ACTION_QUARERIA_STARTED".equals(action)){
				progress.showProgressBar();
			}
			else if ("garteria.ACTION_OBD_UPGRADE_ERR".equals(action)){
				// On OBD upgrade failure, sends byte 0 through SendCmdtoHudChanOBDMode, the same
				// call the OBD cancel button makes, then hides the bar.
				Hud_ReportLib.SendCmdtoHudChanOBDMode((byte) 0);
				progress.closeProgressBar();
			}
			else if ("garteria.ACTION_QUARERIA_FINISH".equals(action)){
				progress.closeProgressBar();
			}
			else if ("garteria.ACTION_QUARERIA_ERROR".equals(action)){
				progress.closeProgressBar();
				showFwUpdateErrBox();
			}
			else if ("garteria.ACTION_HUD_PROGRESS_CHANGED".equals(action)){
				// A missing extra gives 0, shown as "0%".
				int percent = intent.getIntExtra("garteria.EXTRA_DATA", 0);
				progress.setProgressText(percent);
			}
		}
	};
	private RelativeLayout version_update_LY, check_version_LY, user_feedback_LY, update_hud_LY, update_obd_LY;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.about_adayo_hud);
		Log.i("About_Adayo_Hud", "onCreate... ");
		// Must run before registerReceiver so progress is non-null when the first broadcast
		// arrives.
		initAboutActivity();
		// From Android 13 registerReceiver takes an export flag; RECEIVER_NOT_EXPORTED keeps
		// broadcasts sent by other apps out.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			this.registerReceiver(AboutMsgReceiver, aboutmakeIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.registerReceiver(AboutMsgReceiver, aboutmakeIntentFilter());
		}

	}
	private void initAboutActivity() {
		progress =	new Hud_ProgressBar(this);
		version_update_LY = (RelativeLayout) findViewById(R.id.version_update_ly);
		version_update_LY.setOnClickListener(VersionUpdateClickListener);
		check_version_LY = (RelativeLayout) findViewById(R.id.check_version_ly);
		check_version_LY.setOnClickListener(CheckVersionClickListener);
		user_feedback_LY = (RelativeLayout) findViewById(R.id.user_feedback_ly);
		user_feedback_LY.setOnClickListener(UserFeedbackClickListener);

		update_hud_LY = (RelativeLayout) findViewById(R.id.update_hud_ly);
		update_hud_LY.setOnClickListener(Update_HudClickListener);

		update_obd_LY = (RelativeLayout) findViewById(R.id.update_obd_ly);
		update_obd_LY.setOnClickListener(Update_ObdClickListener);
	}


	/**
	 * Only actions added here are delivered to AboutMsgReceiver.
	 */
	private IntentFilter aboutmakeIntentFilter() {
		final IntentFilter aboutintentFilter = new IntentFilter();
		aboutintentFilter.addAction("garteria.ACTION_SHOW_HUD_TITLE");
		aboutintentFilter.addAction("garteria.ACTION_HUD_NEW_FW_FOUND");
		aboutintentFilter.addAction("garteria.ACTION_QUARERIA_STARTED");
		aboutintentFilter.addAction("garteria.ACTION_QUARERIA_FINISH");
		aboutintentFilter.addAction("garteria.ACTION_QUARERIA_ERROR");
		aboutintentFilter.addAction("garteria.ACTION_HUD_PROGRESS_CHANGED");
		aboutintentFilter.addAction("garteria.ACTION_HUD_FW_SAME");
		aboutintentFilter.addAction("garteria.ACTION_OBD_FW_SAME");
		aboutintentFilter.addAction("garteria.ACTION_OBD_NEW_FW_FOUND");
		aboutintentFilter.addAction("garteria.ACTION_HUD_FW_MODEL_ERR");
		aboutintentFilter.addAction("garteria.ACTION_OBD_UPGRADE_ERR");
		return aboutintentFilter;
	}

	/**
	 * Shows the HUD's current version next to the upgrade file's version, both turned into hex
	 * text through Hud_Math; confirming starts the HUD upgrade.
	 */
	private void showUpgradeCheckBox(){
		upgrademsgDialog = new AlertDialog.Builder(About_Adayo_Hud.this);
		upgrademsgDialog.setMessage("当前HUD版本："+ Hud_Math.byteArrayToHexString(Hud_Math.intToByte(Hud_ReceiveLib.GetHudVersion())) + "\n" +
				"最新版本："+ Hud_Math.byteArrayToHexString(Hud_Math.intToByte(Hud_YmodemUpgrade.getUpgradeFile().getFileVersion()))+"\n" +"确认升级？");
		upgrademsgDialog.setPositiveButton("确认",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				GarteRia.startHudUpgrade();
				upgrademsgDialog = null;
				// After the upgrade starts, the stored exist flag and HUD version in
				// Hud_ReceiveLib are cleared.
				Hud_ReceiveLib.ClearExistFlg();
				Hud_ReceiveLib.clearHudVersion();
			}
		});
		upgrademsgDialog.setNegativeButton("取消",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				upgrademsgDialog = null;
			}
		});
		upgrademsgDialog.show();
	}

	/**
	 * Confirming moves AlmeRen to STATE_START. Cancelling closes the OBD upgrade module and sends
	 * byte 0 through SendCmdtoHudChanOBDMode.
	 */
	private void showOBDUpgradeCheckBox(){
		upgrademsgDialog = new AlertDialog.Builder(About_Adayo_Hud.this);
		upgrademsgDialog.setMessage("当前OBD版本：V"+Hud_OBDMsgStruct.obdVersion_old+ "\n" +
				"即将升级版本：V"+AlmeRen.OBDBinVer +"\n" +"确认升级？");
		upgrademsgDialog.setPositiveButton("确认",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				AlmeRen.almeRenStateHandle(AlmeRenState.STATE_START);
				upgrademsgDialog = null;
			}
		});
		upgrademsgDialog.setNegativeButton("取消",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AlmeRen.Close_OBDUpgradeModule();
				Hud_ReportLib.SendCmdtoHudChanOBDMode((byte) 0);
				upgrademsgDialog = null;
			}
		});
		upgrademsgDialog.show();
	}

	private void showFwSameBox() {
		Log.i("About_Adayo_Hud", "About_Adayo_Hud_showFwSameBox ... ");
		upgrademsgDialog = new AlertDialog.Builder(About_Adayo_Hud.this);
		upgrademsgDialog.setMessage("HUD 已经是最新版本！\n V"+Hud_ReceiveLib.GetHudVersion1());
		upgrademsgDialog.setNegativeButton("确认", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				upgrademsgDialog = null;
			}
		});
		upgrademsgDialog.show();
	}

	private void showOBDFwSameBox() {
		upgrademsgDialog = new AlertDialog.Builder(About_Adayo_Hud.this);
		upgrademsgDialog.setMessage("OBD 已经是最新版本！\n V"+Hud_OBDMsgStruct.obdVersion_old);
		upgrademsgDialog.setNegativeButton("确认", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				upgrademsgDialog = null;
			}
		});
		upgrademsgDialog.show();
	}

	/**
	 * Acknowledging disconnects the device, in line with the message asking the user to unplug the
	 * HUD power and plug it back in.
	 */
	private void showFwModelErrBox(){
		upgrademsgDialog = new AlertDialog.Builder(About_Adayo_Hud.this);
		upgrademsgDialog.setMessage("没有读取到HUD型号！！ \n请拔掉HUD电源线再重新上电");
		upgrademsgDialog.setNegativeButton("确认",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				upgrademsgDialog = null;
				GarteRia.disconnectDevice();
			}
		});
		upgrademsgDialog.show();
	}

	/**
	 * Same acknowledge-then-disconnect flow as the model error box, for a failed upgrade.
	 */
	private void showFwUpdateErrBox(){
		upgrademsgDialog = new AlertDialog.Builder(About_Adayo_Hud.this);
		upgrademsgDialog.setMessage("升级失败！！ \n请拔掉HUD电源线再重新上电");
		upgrademsgDialog.setNegativeButton("确认",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				upgrademsgDialog = null;
				GarteRia.disconnectDevice();
			}
		});
		upgrademsgDialog.show();
	}

	/**
	 * Registers a Pgyer update check. The listener parses the JSON result and offers a dialog that
	 * starts the download from the result's downloadURL.
	 */
	private OnClickListener VersionUpdateClickListener = new OnClickListener() {
		public void onClick(View v) {

			PgyUpdateManager.register(About_Adayo_Hud.this, "YOUR_PGYER_APP_ID",
					new UpdateManagerListener() {
						public void onUpdateAvailable(final String result) {
							String vername = null;
							String releasenote = null;
							try {
								JSONObject jsonData = new JSONObject(result);
								// Only code "0" fills vername and releasenote; otherwise both stay
								// null, and string concatenation shows them as "null".
								if("0".equals(jsonData.getString("code"))){
									JSONObject jsonObject = jsonData.getJSONObject("data");
									vername = jsonObject.getString("versionName");
									releasenote = jsonObject.getString("releaseNote");
								}

							} catch (JSONException e) {
								e.printStackTrace();
							}
							new AlertDialog.Builder(About_Adayo_Hud.this)
									.setTitle("发现新版本" + vername + "是否前往更新？")
									.setMessage("" + releasenote)
									.setPositiveButton("好的", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											try {
												// The result string is parsed again here because the
												// listener keeps only the raw string, not the
												// earlier parsed object.
												JSONObject jsonData = new JSONObject(result);
												if ("0".equals(jsonData.getString("code"))) {
													String url = jsonData.getJSONObject("data").getString("downloadURL");
													startDownloadTask(About_Adayo_Hud.this, url);
												}
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}
									}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).show();
						}

						@Override
						public void onNoUpdateAvailable() {
							Log.i(TAG, "rrr333function_introduce_LY... ");
							Hud_Display.toast("已经是最新的版本");
						}
					});

			Log.i(TAG, "version_update_LY... ");
		}

	};

	/**
	 * Opens the version screen with the boolean extra "clickble" set to true.
	 */
	private OnClickListener CheckVersionClickListener = new OnClickListener() {
		public void onClick(View v) {
			Log.i(TAG, "check_version_LY ... ");
			Intent intent = new Intent();
			intent.setClass(About_Adayo_Hud.this, Check_Version_Activity.class);
			intent.putExtra("clickble", true);
			startActivity(intent);
		}

	};

	private OnClickListener UserFeedbackClickListener = new OnClickListener() {

		public void onClick(View v) {
			Log.i(TAG, "user_feedback_LY ... ");
			// 弹出反馈对话框
			PgyerDialog.setDialogTitleBackgroundColor("#B0C4DE");
			PgyerDialog.setDialogTitleTextColor("#ffffff");
			// Shows the Pgyer feedback dialog after setting its title background and text colours.
			PgyFeedback.getInstance().show(About_Adayo_Hud.this,"YOUR_PGYER_APP_ID");
		}
	};

	private OnClickListener Update_HudClickListener = new OnClickListener() {

		public void onClick(View v) {
			// The checks run in this order, so an unconnected device is reported before any
			// upgrade-in-progress message.
			if(!GarteRia.isConnected()){
				Hud_Display.toast("设备未连接，请先建立连接再发送命令！");
			}
			else if(GarteRia.isUpgrading()){
				Hud_Display.toast("正在升级，请勿发送命令！");
			}
			else if(AlmeRen.isOBDUpgrading()){
				Hud_Display.toast("OBD正在升级，稍安勿燥！");
			}
			else {
				// MSG_UPGRADE_FW_FOUND is sent when upgradeHudCheck passes. Otherwise a null HUD mode sends
				// MSG_UPGRADE_FW_MODEL_ERR, and any other case sends MSG_UPGRADE_FW_SAME.
				if (Hud_YmodemUpgrade.upgradeHudCheck(Hud_ReceiveLib.GetHudMode(), Hud_Device.getDevice().getName(), Hud_ReceiveLib.GetHudVersion())) {
					Hud_MainMsg.sendMsg(Hud_MainMsg.MSG_UPGRADE_FW_FOUND);
				} else if (Hud_ReceiveLib.GetHudMode() == null) {
					Hud_MainMsg.sendMsg(Hud_MainMsg.MSG_UPGRADE_FW_MODEL_ERR);
				} else {
					Hud_MainMsg.sendMsg(Hud_MainMsg.MSG_UPGRADE_FW_SAME);
				}
			}
		}
	};

	private OnClickListener Update_ObdClickListener = new OnClickListener() {

		public void onClick(View v) {
			if(!GarteRia.isConnected()){
				Hud_Display.toast("设备未连接，请先建立连接再发送命令！");
			}
			else if(GarteRia.isUpgrading()){
				Hud_Display.toast("正在升级，请勿发送命令！");
			}
			else if(AlmeRen.isOBDUpgrading()){
				Hud_Display.toast("OBD正在升级，稍安勿燥！");
			}
			else {
				// Sends MSG_UPGRADE_CANCEL_TIMEOUT, then asks AlmeRen to check the OBD version.
				Hud_MainMsg.sendMsg(Hud_MainMsg.MSG_UPGRADE_CANCEL_TIMEOUT);
				AlmeRen.almeRenStateHandle(AlmeRenState.STATE_CHECK_VER);
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Shake-to-feedback is registered here and unregistered in onPause, so it is active only
		// while this screen is in the foreground.
		PgyFeedbackShakeManager.register(About_Adayo_Hud.this,"YOUR_PGYER_APP_ID");
	}

	@Override
	protected void onPause() {
		super.onPause();
		PgyFeedbackShakeManager.unregister();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate so the receiver does not outlive the activity.
		unregisterReceiver(AboutMsgReceiver);
	}

	@Override
	public void setTitle() {
		tvTitle.setText(getString(R.string.about));
	}
}
