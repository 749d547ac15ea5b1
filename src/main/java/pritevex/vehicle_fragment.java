/*
 * Runs a vehicle check from a fragment and shows its results for four areas: fault codes, battery,
 * air intake and cooling. A Timer calls DectectVehicle every tick, and that method walks the
 * static DetectAllStep through request, wait and detected states, sending one command to the
 * device for each area. Readings are kept in static fields of Hud_OBDMsgStruct. Updates to views
 * go through mHandler to the thread that built it. A broadcast receiver shows the progress bar on
 * the start action and loads the fault code table from the DTC.xls asset, then hides the bar on
 * the finish action. Each result button opens its detail screen only once DetectAllStep is
 * STEP_DETECT_DONE.
 */
package pritevex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import base.BaseFragment;

import com.example.carhud.R;

import constant.GlobalVariables;

import almeRen.Hud_OBDMsgStruct;
import almeRen.AlmeRen;
import almeRen.AlmeRenState;

import hud_Tools.Hud_Display;

import telvatra.Hud_ReportLib;

import garteria.GarteRia;
import garteria.Hud_MainMsg;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;

import utils.LogUtils;

import solrorio.AirIntakeActivity;
import solrorio.CoolingSysActivity;
import solrorio.DTCListActivity;
import solrorio.PowerSysActivity;

public class vehicle_fragment extends BaseFragment {

	private static final String TAG = "Vehicle Fragment";
	/**
	 * Number of waiting ticks allowed before a step gives up. A wait ends once TimerCount exceeds
	 * this value, on the 11th tick.
	 */
	public static final int DETECK_TIMEOUT = 10; 

	// Request code used when opening the DTC list
	private static final int REQUEST_DTC_LIST = 113;

	View VehicleLayout;
	
	private TextView tvDTCResult;
	private TextView tvBatteryState;
	private TextView tvAirInTakeState;
	private TextView tvCoolingState;

	private RelativeLayout lyDTC;
	private RelativeLayout lyBattery;
	private RelativeLayout lyCooling;
	private RelativeLayout lyAirintake;
	
	private ProgressBar progressBar;

	private Timer mTimer=null;
	private TimerTask mTimerTask=null;
	private Handler   mHandler=null;
	/**
	 * Counts timer ticks spent in the current waiting step. It is volatile because the Timer
	 * thread changes it and the lifecycle methods reset it.
	 */
	private volatile int TimerCount=0;


	/**
	 * Base of the what codes that mHandler handles: 0x1000 is 4096, so the messages below run from
	 * 4097 to 4101.
	 */
	private static final int RENEW_BUTTON = 0x1000;
	private static final int MSG_RENEW_ALLBUTTONS = RENEW_BUTTON+1;
	private static final int MSG_RENEW_BTDTC = RENEW_BUTTON+2;
	private static final int MSG_RENEW_BTPOWER = RENEW_BUTTON+3;
	private static final int MSG_RENEW_BTAIRINTAKE = RENEW_BUTTON+4;
	private static final int MSG_RENEW_BTCOOLING = RENEW_BUTTON+5;

	/**
	 * Base of the detection states: 0x2000 is 8192, so IDLE is 8192 and DONE is 8207. These values
	 * do not overlap the handler codes.
	 */
	public static final int DETECT_STEP = 0x2000;
	public static final int STEP_DETECT_IDLE = DETECT_STEP;
	public static final int STEP_DETECT_START = DETECT_STEP+1;
	public static final int STEP_REQUEST_DTC = DETECT_STEP+2;
	public static final int STEP_WAITING_DTC = DETECT_STEP+3;
	public static final int STEP_DETECTED_DTC = DETECT_STEP+4;

	public static final int STEP_REQUEST_POWER = DETECT_STEP+5;
	public static final int STEP_WAITING_POWER = DETECT_STEP+6;
	public static final int STEP_DETECTED_POWER = DETECT_STEP+7;

	public static final int STEP_REQUEST_AIRINTAKE = DETECT_STEP+8;
	public static final int STEP_WAITING_AIRINTAKE = DETECT_STEP+9;
	public static final int STEP_DETECTED_AIRINTAKE = DETECT_STEP+10;

	public static final int STEP_REQUEST_COOLING = DETECT_STEP+11;
	public static final int STEP_WAITING_COOLING = DETECT_STEP+12;
	public static final int STEP_DETECTED_COOLING = DETECT_STEP+13;

	public static final int STEP_DETECT_FINISHED = DETECT_STEP+14;
	public static final int STEP_DETECT_DONE = DETECT_STEP+15;


	/**
	 * Static, so the state outlives a fragment instance and is shared with any other instance. It
	 * starts at 0, which is neither IDLE nor DONE. On a tick, DectectVehicle then enters its
	 * switch, matches no case and does nothing.
	 */
	public static volatile int DetectAllStep = 0;
	
	@SuppressLint("HandlerLeak") @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LogUtils.i("---vehicle_fragment   extends BaseFragment---");
		Log.i(TAG, "onCreateView ... DetectAllStep" + DetectAllStep);
		
		View v = null;
		// The views and click handlers are set up only for "h2". For any other device type the
		// view fields stay null, and setDetectedState checks lyDTC to detect this.
		if(GlobalVariables.sDeviceType.equals("h2")){
			v = super.onCreateView(inflater, container, savedInstanceState,R.layout.vehicle_fragment);
			v.findViewById(R.id.btn_detectall).setOnClickListener(this);
			v.findViewById(R.id.btn_dtc).setOnClickListener(this);
			v.findViewById(R.id.btn_battery).setOnClickListener(this);
			v.findViewById(R.id.btn_cooling).setOnClickListener(this);
			v.findViewById(R.id.btn_airintake).setOnClickListener(this);

			lyDTC = (RelativeLayout)v.findViewById(R.id.btn_dtc);
			lyBattery = (RelativeLayout)v.findViewById(R.id.btn_battery);
			lyCooling = (RelativeLayout)v.findViewById(R.id.btn_cooling);
			lyAirintake = (RelativeLayout)v.findViewById(R.id.btn_airintake);

			tvDTCResult = (TextView)v.findViewById(R.id.tv_dtc_result);
			tvBatteryState = (TextView)v.findViewById(R.id.tv_battery_state);
			tvAirInTakeState = (TextView)v.findViewById(R.id.tv_airintake_state);
			tvCoolingState = (TextView)v.findViewById(R.id.tv_cooling_state);
			progressBar = (ProgressBar)v.findViewById(R.id.veh_check_loading);
		}else if(GlobalVariables.sDeviceType.equals("h4")){
			// h4 has no layout set up here
		}
		
		// The receiver must be registered before a check starts, or the progress bar and result
		// rows would not react to the start and finish broadcasts.
		getActivity().registerReceiver(vehicleMsgReceiver, makeIntentFilter());
		
		if(mTimer == null)
		{
	    	mTimer = new Timer();
		}

		// The Handler is bound to the thread running onCreateView. The Timer thread posts message
		// codes here, so views are only touched on that thread.
		mHandler = new Handler()  {
		    @Override
			public void handleMessage(Message msg)   {
		    	switch(msg.what)
		    	{
		    	case MSG_RENEW_ALLBUTTONS:
		    		RenewAllButtons();
		    		break;
		    	case MSG_RENEW_BTDTC:
		    		RenewDtcButton();
		    		break;
		    	case MSG_RENEW_BTPOWER:
		    		RenewPowerButton();
		    		break;
		    	case MSG_RENEW_BTAIRINTAKE:
		    		RenewAirInTakeButton();
		    		break;
		    	case MSG_RENEW_BTCOOLING:
		    		RenewCoolingButton();
		    		break;
		    	}
			}
		};

		CreateTask();
		if((mTimer != null) && (mTimerTask != null))
		{
			// The first tick comes after one second and later ticks every 500 ms. A wait of 11
			// ticks therefore lasts about 5.5 seconds.
			mTimer.schedule(mTimerTask, 1000, 500);
		}

		return v;
	}	 

	@Override
	public void onDestroyView(){
		super.onDestroyView();
		LogUtils.i("------onDestroyView");
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

		switch (v.getId()) {
		case R.id.btn_detectall:
			if(GarteRia.isConnected()){
				// Setting the state is enough to start a check. The next timer tick runs the
				// STEP_DETECT_START branch.
				DetectAllStep = STEP_DETECT_START;
			}else{
				Hud_Display.toast("设备未连接，请先建立连接再发送命令！");
			}
			break;
		case R.id.btn_dtc:
			if(DetectAllStep == STEP_DETECT_DONE){
				// TotolDtc stays -1 when no count arrived. In that case neither branch runs and
				// the tap does nothing.
				if(Hud_OBDMsgStruct.TotolDtc > 0){
					Intent serverIntent = new Intent(getActivity(), DTCListActivity.class);
					startActivityForResult(serverIntent, REQUEST_DTC_LIST);
				}else if(Hud_OBDMsgStruct.TotolDtc == 0){
					Hud_Display.toast("车辆状态很好，无故障");
				}
			}else{
				Hud_Display.toast("请先运行车辆检查");
			}
			break;
		case R.id.btn_battery:
			if(DetectAllStep == STEP_DETECT_DONE){
				Log.i(TAG, "Power System ... ");
				// A BVol of -1 means no reading, so the detail screen is not opened. The same rule
				// uses -100 for vTemprature and -1 for Valve below.
				if(Hud_OBDMsgStruct.BVol != -1){
					Intent intent = new Intent();
					intent.setClass(getActivity(), PowerSysActivity.class);
					intent.putExtra("clickble", true);
					startActivity(intent);
				}
			}else{
				Hud_Display.toast("请先运行车辆检查");
			}
			break;
		case R.id.btn_cooling:
			if(DetectAllStep == STEP_DETECT_DONE){
				Log.i(TAG, "Cooling System ... ");
				if(Hud_OBDMsgStruct.vTemprature != -100){
					Intent intent = new Intent();
					intent.setClass(getActivity(), CoolingSysActivity.class);
					intent.putExtra("clickble", true);
					startActivity(intent);
				}
			}else{
				Hud_Display.toast("请先运行车辆检查");
			}
			break;
		case R.id.btn_airintake:
			if(DetectAllStep == STEP_DETECT_DONE){
				Log.i(TAG, "AirIntake System ... ");
				if(Hud_OBDMsgStruct.Valve != -1){
					Intent intent = new Intent();
					intent.setClass(getActivity(), AirIntakeActivity.class);
					intent.putExtra("clickble", true);
					startActivity(intent);
				}
			}else{
				Hud_Display.toast("请先运行车辆检查");
			}
			break;
		}
	}

	public void CreateTask()
	{
		// The task is built only once per lifecycle. onPause sets it back to null, so onResume can
		// build a fresh one, since a cancelled TimerTask cannot be scheduled again.
		if(mTimerTask == null)
		{
			mTimerTask = new TimerTask() {
				@Override
				public void run() {
					DectectVehicle();
				}
	    	 
				};
		}
	}

	@Override
	public void onResume() {
		Log.i(TAG, "onResume ... DetectAllStep" + DetectAllStep);
		// mTimer is null only after onPause, so a fresh timer is started only when the fragment
		// comes back from a pause. On the first resume, the timer from onCreateView keeps running.
		// This timer ticks every second, so a wait of 11 ticks lasts about 11 seconds.
		if(mTimer == null) {
			mTimer = new Timer();
			CreateTask();
			if((mTimer != null) && (mTimerTask != null)) {
				mTimer.schedule(mTimerTask, 1000, 1000);
			}
			TimerCount = 0;
			// A finished result is kept across the pause. A check that was still running is
			// dropped back to IDLE and must be started again with the button.
			if(DetectAllStep != STEP_DETECT_DONE)
			{
				DetectAllStep = STEP_DETECT_IDLE;
			}
		}
		
		setDetectedState();
		
		getActivity().registerReceiver(vehicleMsgReceiver, makeIntentFilter());
		super.onResume();
	}

	@Override
	public void onPause() {
		if(mTimer != null)
		{
			// cancel stops later ticks, and purge removes the cancelled task from the timer queue.
			// The field is then set to null so onResume knows it must build a new timer.
			mTimer.cancel();
			mTimer.purge();
			mTimer = null;
			TimerCount = 0;
			if(DetectAllStep != STEP_DETECT_DONE)
			{
				DetectAllStep = STEP_DETECT_IDLE;
			}
		}
		if(mTimerTask != null)
		{
			mTimerTask.cancel();
			mTimerTask = null;
			TimerCount = 0;
			if(DetectAllStep != STEP_DETECT_DONE)
			{
				DetectAllStep = STEP_DETECT_IDLE;
			}
		}
		
		if(progressBar != null && progressBar.getVisibility() == View.VISIBLE){
			progressBar.setVisibility(View.GONE);
		}
		
		// This balances the registration in onResume, so no broadcast reaches a paused fragment.
		getActivity().unregisterReceiver(vehicleMsgReceiver);
		super.onPause();
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "------->onDestroy");
	    super.onDestroy();
	    // The step is static, so it is reset here. Otherwise a new instance would find a stale
	    // DONE and offer results from an earlier session.
	    DetectAllStep = STEP_DETECT_IDLE;
	}

	/**
	 * Runs on the Timer thread. Each call handles one step and moves DetectAllStep forward. The
	 * order of areas is fixed: DTC, power, air intake, cooling, then finished. Each area goes
	 * REQUEST, then WAITING, then either DETECTED or, after a timeout, on to the next area's
	 * REQUEST.
	 */
	private void DectectVehicle()
	{
		if((DetectAllStep != STEP_DETECT_IDLE) &&(DetectAllStep != STEP_DETECT_DONE))
		{
			switch(DetectAllStep){
			case STEP_DETECT_START:
				Log.i(TAG, "STEP_DETECT_START");
				// The readings are reset to their "not detected" sentinels before anything is
				// requested. Any area that times out then shows "not detected" instead of an old
				// value.
				InitDetectVehicle();
				Hud_OBDMsgStruct.OBDDTCList.clear();
				mHandler.sendEmptyMessage(MSG_RENEW_ALLBUTTONS);
				Hud_MainMsg.sendMsg(Hud_MainMsg.MSG_DETECT_START);
				DetectAllStep = STEP_REQUEST_DTC;
				break;
			case STEP_REQUEST_DTC:
				Log.i(TAG, "STEP_REQUEST_DTC");
				// Before each command is sent, the device state is set to STATE_TRANS_OBD_CMD, and
				// DetectAllStep moves to WAITING first. A DETECTED value set while the command is
				// in flight is then not overwritten by this step.
				AlmeRen.setOBDUpgradeState(AlmeRenState.STATE_TRANS_OBD_CMD);
				DetectAllStep = STEP_WAITING_DTC;
				Hud_ReportLib.SendOBDCmdToHud("AT+GETDTC\r\n");	
				break;
			case STEP_WAITING_DTC:
				Log.i(TAG, "STEP_WAITING_DTC");
				// In this class the waiting step ends only by timeout. On a later tick, if
				// DetectAllStep holds the DETECTED value, that branch resets the count and renews
				// the matching row.
				++TimerCount;
				if(TimerCount > DETECK_TIMEOUT)
				{
					TimerCount =0;
					DetectAllStep = STEP_REQUEST_POWER;
				}
				break;
			case STEP_DETECTED_DTC:
				Log.i(TAG, "STEP_DETECTED_DTC");
				TimerCount = 0;
				mHandler.sendEmptyMessage(MSG_RENEW_BTDTC);
				DetectAllStep = STEP_REQUEST_POWER;
				break;
				
			case STEP_REQUEST_POWER:
				Log.i(TAG, "STEP_REQUEST_POWER");
				AlmeRen.setOBDUpgradeState(AlmeRenState.STATE_TRANS_OBD_CMD);
				DetectAllStep = STEP_WAITING_POWER;
				Hud_ReportLib.SendOBDCmdToHud("AT+VOLT\r\n");	
				break;
			case STEP_WAITING_POWER:
				Log.i(TAG, "STEP_WAITING_POWER");
				++TimerCount;
				if(TimerCount > DETECK_TIMEOUT)
				{
					TimerCount =0;
					DetectAllStep = STEP_REQUEST_AIRINTAKE;
				}
				break;
			case STEP_DETECTED_POWER:
				Log.i(TAG, "STEP_DETECTED_POWER");
				TimerCount = 0;
				mHandler.sendEmptyMessage(MSG_RENEW_BTPOWER);
				DetectAllStep = STEP_REQUEST_AIRINTAKE;
				break;

			case STEP_REQUEST_AIRINTAKE:
				Log.i(TAG, "STEP_REQUEST_AIRINTAKE");
				AlmeRen.setOBDUpgradeState(AlmeRenState.STATE_TRANS_OBD_CMD);
				DetectAllStep = STEP_WAITING_AIRINTAKE;
				Hud_ReportLib.SendOBDCmdToHud("AT+PID17\r\n");	
				break;
			case STEP_WAITING_AIRINTAKE:
				Log.i(TAG, "STEP_WAITING_AIRINTAKE");
				++TimerCount;
				if(TimerCount > DETECK_TIMEOUT)
				{
					TimerCount =0;
					DetectAllStep = STEP_REQUEST_COOLING;
				}
				break;
			case STEP_DETECTED_AIRINTAKE:
				Log.i(TAG, "STEP_DETECTED_AIRINTAKE");
				TimerCount = 0;
				mHandler.sendEmptyMessage(MSG_RENEW_BTAIRINTAKE);
				DetectAllStep = STEP_REQUEST_COOLING;
				break;

			case STEP_REQUEST_COOLING:
				Log.i(TAG, "STEP_REQUEST_COOLING");
				AlmeRen.setOBDUpgradeState(AlmeRenState.STATE_TRANS_OBD_CMD);
				DetectAllStep = STEP_WAITING_COOLING;
				Hud_ReportLib.SendOBDCmdToHud("AT+PID5\r\n");	
				break;
			case STEP_WAITING_COOLING:
				Log.i(TAG, "STEP_WAITING_COOLING");
				++TimerCount;
				if(TimerCount > DETECK_TIMEOUT)
				{
					TimerCount =0;
					DetectAllStep = STEP_DETECT_FINISHED;
				}
				break;
			case STEP_DETECTED_COOLING:
				Log.i(TAG, "STEP_DETECTED_COOLING");
				TimerCount = 0;
				mHandler.sendEmptyMessage(MSG_RENEW_BTCOOLING);
				DetectAllStep = STEP_DETECT_FINISHED;
				break;
				
			case STEP_DETECT_FINISHED:
				Log.i(TAG, "STEP_DETECT_FINISHED");
				Hud_MainMsg.sendMsg(Hud_MainMsg.MSG_DETECT_FINISHED);
				// All four rows are renewed at the end, so any area that timed out shows its
				// sentinel text.
				mHandler.sendEmptyMessage(MSG_RENEW_ALLBUTTONS);
				// DONE makes the guard at the top skip every later tick until a new start.
				DetectAllStep = STEP_DETECT_DONE;
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * 接受到检测完成后，显示检测成功结果
	 */
	private void setDetectedState(){
		// The result rows stay hidden until a full detection has finished. Only "h2" has them.
		if(lyDTC == null){
			return;
		}else if(DetectAllStep == STEP_DETECT_DONE){
			lyDTC.setVisibility(View.VISIBLE);
			lyBattery.setVisibility(View.VISIBLE);
			lyCooling.setVisibility(View.VISIBLE);
			lyAirintake.setVisibility(View.VISIBLE);
		}else{
			lyDTC.setVisibility(View.GONE);
			lyBattery.setVisibility(View.GONE);
			lyCooling.setVisibility(View.GONE);
			lyAirintake.setVisibility(View.GONE);
		}
	}

	/**
	 * Must run on the handler thread, as it sets TextView text. It is reached through
	 * MSG_RENEW_ALLBUTTONS.
	 */
	private void RenewAllButtons()
	{
		RenewDtcButton();
		RenewPowerButton() ;
		RenewAirInTakeButton();
		RenewCoolingButton();
	}

	private void InitDetectVehicle()
	{
		// These sentinels are what the Renew methods and onClick test for "no reading". Cooling
		// uses -100, since a negative temperature could be a real reading.
		Hud_OBDMsgStruct.TotolDtc = -1;
		Hud_OBDMsgStruct.BVol = -1;
		Hud_OBDMsgStruct.Valve = -1;
		Hud_OBDMsgStruct.vTemprature = -100;	
	}
	
	private void RenewDtcButton()
	{
		// For example, a TotolDtc of 3 shows "3" followed by the fault_code string. A value of 0
		// shows the no-fault text, and -1 shows not detected.
		if(Hud_OBDMsgStruct.TotolDtc > 0)
		{
			tvDTCResult.setText(Hud_OBDMsgStruct.TotolDtc + getResources().getString(R.string.fault_code));
		}
		else if(Hud_OBDMsgStruct.TotolDtc == 0)
		{
			tvDTCResult.setText(R.string.str_nodtc);
		}
		else
		{
			tvDTCResult.setText(R.string.str_dtc_not_detect);
		}
	}

	private void RenewPowerButton()
	{
		// The bands are: above 0 and below 10 is low, from 10 to 15 is well, and above 15 is
		// abnormal. A reading of 12 shows well, 9 shows low and 16 shows abnormal. A value of 0,
		// or a negative value other than -1, also shows abnormal.
		if(Hud_OBDMsgStruct.BVol > 0)
		{
			if(Hud_OBDMsgStruct.BVol < 10)
			{
				tvBatteryState.setText(R.string.str_battry_state_low);
			}
			else if(Hud_OBDMsgStruct.BVol > 15)
			{
				tvBatteryState.setText(R.string.str_battry_state_abnormal);
			}
			else
			{
				tvBatteryState.setText(R.string.str_battry_state_well);
			}
		}
		else if(Hud_OBDMsgStruct.BVol == -1)
		{
			tvBatteryState.setText(R.string.str_no_detect);
		}
		else
		{
			tvBatteryState.setText(R.string.str_battry_state_abnormal);
		}	
	}

	private void RenewAirInTakeButton()
	{
		// A value from 1 to 100 is shown as a percentage. For example, 35 gives the restrictor
		// label, then ":35%". A value of 101, 0 or a negative value other than -1 shows abnormal.
		if(Hud_OBDMsgStruct.Valve > 0)
		{
			if(Hud_OBDMsgStruct.Valve <= 100)
			{
				tvAirInTakeState.setText(getResources().getString(R.string.str_restrictor)+ ":" + Hud_OBDMsgStruct.Valve + "%");
			}
			else
			{
				tvAirInTakeState.setText(R.string.str_restrictor_abnormal);
			}
		}
		else if(Hud_OBDMsgStruct.Valve == -1)
		{
			tvAirInTakeState.setText(R.string.str_no_detect);
		}
		else
		{
			tvAirInTakeState.setText(R.string.str_restrictor_abnormal);
		}	
	}

	private void RenewCoolingButton()
	{
		// Both the -100 sentinel and -40 count as no reading. Any other value is shown as degrees
		// Celsius, for example 90 gives "90℃".
		if((Hud_OBDMsgStruct.vTemprature == -100) || (Hud_OBDMsgStruct.vTemprature == -40))
		{
			tvCoolingState.setText(R.string.str_no_detect);
		}
		else
		{
			tvCoolingState.setText(Hud_OBDMsgStruct.vTemprature + "\u2103");
		}	
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// When DTCListActivity returns
		switch (requestCode) { 
		case REQUEST_DTC_LIST:
			if(resultCode == Activity.RESULT_OK)
			{
				// Only when the DTC list returns RESULT_OK, and the device is still in the command
				// state, is that state set back to STATE_IDLE. Other results leave it unchanged.
				if(AlmeRen.isOBDCmdTrasport()){
					// Reset the OBD command state
					AlmeRen.setOBDUpgradeState(AlmeRenState.STATE_IDLE);
				}
			}
		}
	}
	
	private IntentFilter makeIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("garteria.ACTION_HUD_CONNECTION_STATE_CHANGED");
		intentFilter.addAction("garteria.ACTION_OBD_DETECT_START");
		intentFilter.addAction("garteria.ACTION_OBD_DETECTED_DTC");
		intentFilter.addAction("garteria.ACTION_OBD_DETECTED_POWER");
		intentFilter.addAction("garteria.ACTION_OBD_DETECTED_AIRINTAKE");
		intentFilter.addAction("garteria.ACTION_OBD_DETECTED_COOLING");
		// The filter lists seven actions, but the receiver acts only on DETECT_START and
		// DETECT_FINISH. The others are delivered and ignored.
		intentFilter.addAction("garteria.ACTION_OBD_DETECT_FINISH");

		return intentFilter;
	}
	
	private final BroadcastReceiver vehicleMsgReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			//如果开始检测车况，则显示进度条
			if("garteria.ACTION_OBD_DETECT_START".equals(action)){
				// progressBar is assigned only in the "h2" layout.
				progressBar.setVisibility(View.VISIBLE);
				loadDTCxls();
			}else if("garteria.ACTION_OBD_DETECT_FINISH".equals(action)){
				progressBar.setVisibility(View.GONE);
				// On finish, the result rows become visible if the timer has already reached DONE.
				// onResume calls the same method again to cover a finish that arrives first.
				setDetectedState();
			}
		}
	};
	
	private void loadDTCxls() {
		Log.e(TAG, "Loading DTC Start");
		AssetManager am = getActivity().getAssets();
		InputStream dtcIS = null;
		Workbook wb = null;
		try {
			// 初始化DTCExcel文件
			DTCListActivity.al_dtc.clear();
			HashMap<String, String> dtchm = null;
			dtcIS = am.open("DTC.xls");
			wb = Workbook.getWorkbook(dtcIS);
			Cell cellid, celldesc, cellcategory;
			// Reads the first four sheets and skips row 0 of each as a header. From each row it
			// takes column 1 as the code, column 3 as the description and column 4 as the
			// category, all zero-based.
			for (int j = 0; j < 4; j++) {
				Sheet sheet = wb.getSheet(j);
				int row = sheet.getRows();
				for (int i = 1; i < row; i++) {
					cellid = sheet.getCell(1, i);
					celldesc = sheet.getCell(3, i);
					cellcategory = sheet.getCell(4, i);
					dtchm = new HashMap<String, String>();
					dtchm.put(DTCListActivity.DtcIndexName, cellid.getContents());
					dtchm.put(DTCListActivity.DtcDescName, celldesc.getContents());
					dtchm.put(DTCListActivity.DtcCategoryName, cellcategory.getContents());
					DTCListActivity.al_dtc.add(dtchm);
				}
			}
		} catch (Exception e1) {
			Log.e(TAG, "Loading DTC Error :" + e1);
			e1.printStackTrace();
		} finally {
			// The workbook and the asset stream are closed in finally, on both the success path
			// and the error path.
			if (wb != null)
				wb.close();
			try {
				if (dtcIS != null)
					dtcIS.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void setFragmentTitle() {
		// tvTitle may be null before the base class has created its views. The title is then not
		// set.
		if (tvTitle != null) {
			tvTitle.setText(getString(R.string.vehicle));
		}
	}
	
}
