/*
 * Scans for Bluetooth LE devices for a fixed ten seconds and keeps only those whose name contains
 * either of the two HUD name constants. Each match goes to Hud_Device.processNewDevice, and a
 * message with the device's name and address is posted only when that returns true. Start and end
 * of the scan are also posted through Hud_MainMsg, and the timed stop runs on the Handler given to
 * the constructor.
 */
package lorvibex;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import debug.LOG;

import hud_Tools.Debug;

import garteria.Hud_MainMsg;

import garrezo.Hud_Device;

@SuppressLint("NewApi")
public class JalreRaLeScan {   

    private BluetoothAdapter mBtAdapter = null; // 蓝牙
	private boolean isScaning = false;// 判断是否查找设备
    private static final long SCAN_PERIOD = 10000;//扫描周期	
    private static String ADAYO_HUD_NAME="ADAYO HUD";//adayo hud
    private static String PIONEER_HUD_NAME="PIONEER HUD";
    
	Debug D=new Debug(true,getClass().getSimpleName());
	LOG L=new LOG(true,getClass().getSimpleName());
    
	private  Handler mHandler;    //传递信息的类
	public JalreRaLeScan(Handler handler,BluetoothAdapter mAdapter){
		mBtAdapter=mAdapter;
		mHandler=handler;
	 }
	    
	    
	// 设备搜索监听器
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			
				L.w("found device: "+device.getName()+"   :  "+ device.getAddress()+"   :",rssi);						
                // Each name constant is wrapped in .* on both sides of a regular expression, so a
                // match anywhere in the device name counts; devices with no name are skipped.
                if(device.getName()!=null&&(device.getName().matches(".*"+ADAYO_HUD_NAME+".*")||device.getName().matches(".*"+PIONEER_HUD_NAME+".*"))){
                
                //存储设备
                if(Hud_Device.processNewDevice(device,rssi)){
                 //发送一个找到设备的信息
                  Hud_MainMsg.sendMsg(Hud_MainMsg.MSG_CONNECTION_SHOW_NEW_DEVICE,device.getName()+ "\n"+device.getAddress());
                }
 
                }
		}
	};

	
	// 扫描函数
	public void scanLeDevice(final boolean enable) {
		if (enable) { // 扫描时间10秒
			// Stops scanning after a pre-defined scan period.利用Handlers来定时
			mHandler.postDelayed(new Runnable() {        
				@Override
				public void run() {
					// Runs once SCAN_PERIOD has passed; the finished message is posted only if no
					// manual stop has cleared isScaning first.
					mBtAdapter.stopLeScan(mLeScanCallback);//终止扫描
					D.log("stopLeScan");
					//发送一个扫描完毕消息
					if(isScaning)                             
						Hud_MainMsg.sendMsg(Hud_MainMsg.MSG_CONNECTION_SEARCH_FINISH);               
					isScaning = false;
				}
			}, SCAN_PERIOD); 
			isScaning = true;            
			mBtAdapter.startLeScan(mLeScanCallback);//开始扫描 
			//发送一个开始扫描消息
			Hud_MainMsg.sendMsg(Hud_MainMsg.MSG_CONNECTION_SEARCH_STARTED);                       
		} else {
			isScaning = false;
			mBtAdapter.stopLeScan(mLeScanCallback);
		}
	}

	
	
   
}
