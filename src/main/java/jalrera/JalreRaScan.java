/*
 * Listens for Bluetooth discovery broadcasts and passes found devices on to Hud_Device. Discovery
 * start, discovery finish and accepted new devices become Hud_MainMsg messages. initial registers
 * the receiver once and close removes it. Both are synchronized on the registration flag, so
 * repeated or concurrent calls never register or unregister twice.
 */
package jalrera;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import debug.LOG;

import hud_Tools.Debug;

import garteria.Hud_MainMsg;

import garrezo.Hud_Device;

public class JalreRaScan {
	private static String ADAYO_HUD_NAME = "ADAYO HUD";
	private static String PIONEER_HUD_NAME = "PIONEER HUD";
	private static String DOSTYLE_HUD_NAME = "DOSTYLE HUD";

	private Context mContext = null;
	private boolean isBroadcastReceiverRunning = false;
	Debug D = new Debug(true, getClass().getSimpleName());
	LOG L = new LOG(true, getClass().getSimpleName());

	public JalreRaScan(Context context) {
		mContext = context;
	}
	public synchronized void initial(){
		if (!isBroadcastReceiverRunning){
			//加入广播对象
			mContext.getApplicationContext().registerReceiver(btReceiver, makeIntentFilter());
			isBroadcastReceiverRunning = true;
		}
	}
	public synchronized void close(){
		if (isBroadcastReceiverRunning){
			//删除广播对象
			mContext.getApplicationContext().unregisterReceiver(btReceiver);
			isBroadcastReceiverRunning = false;
		}
	}

	/**
	 * 监听状态
	 */
	private IntentFilter makeIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
		intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		return intentFilter;
	}

	/**
	 * 监听蓝牙状态
	 */
	private final BroadcastReceiver btReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {// 找到设备
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// RSSI is read as a short extra from the found-device intent and passed along with
				// the device.
				int rssi = intent.getExtras().getShort(BluetoothDevice.EXTRA_RSSI);
				L.w("found device: " + device.getName() + "   :  " + device.getAddress()+"   :",rssi);
				//只接收名称为空或名称包含HUD名称的蓝牙设备
				if(device.getName() == null ||
						(device.getName()!= null &&
								(device.getName().matches(".*" + ADAYO_HUD_NAME + ".*") ||
								 device.getName().matches(".*" + PIONEER_HUD_NAME + ".*")||
								 device.getName().matches(".*" + DOSTYLE_HUD_NAME + ".*"))))
				{
					// The device is shown only when Hud_Device.processNewDevice returns true, as
					// its name and address on two lines.
					if(Hud_Device.processNewDevice(device, rssi))
						Hud_MainMsg.sendMsg(Hud_MainMsg.MSG_CONNECTION_SHOW_NEW_DEVICE, device.getName() + "\n" + device.getAddress() );
				}
				
			} else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {// 开始搜索
				Hud_MainMsg.sendMsg(Hud_MainMsg.MSG_CONNECTION_SEARCH_STARTED);
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {// 搜索结束
				Hud_MainMsg.sendMsg(Hud_MainMsg.MSG_CONNECTION_SEARCH_FINISH);
			}
		}
	};
}
