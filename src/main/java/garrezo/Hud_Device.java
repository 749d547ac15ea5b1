/*
 * Holds one process-wide selected HUD Bluetooth device in static fields, plus a list of matching
 * devices seen during discovery. processNewDevice filters each scan result by name, marks it BLE
 * or classic from the tail of its address, and records it once per address. It then selects that
 * device unless the device is BLE while the BLE flag is off. clearDevice resets the list and the
 * selection together.
 */
package garrezo;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Hud_Device {

	private static BluetoothDevice btDevice = null;
	private static int deviceRSSI = -100;

	private static boolean isBleDevice = false;

	private static String ADAYO_HUD_NAME = "ADAYO HUD";

	private static String PIONEER_HUD_NAME = "PIONEER HUD";

	private static String DOSTYLE_HUD_NAME = "DOSTYLE HUD";

	/**
	 * Compared with the address from index 9 on, which is the last three colon-separated octets.
	 */
	private static String BLE_DEVICE_ADDRESS = "83:15:00";

	private static final String TAG = Hud_Device.class.getSimpleName();

	
	/**
	 * Writes the shared static fields, so any new instance replaces the current selection.
	 */
	public Hud_Device(BluetoothDevice device, int rssi) {
		btDevice = device;
		deviceRSSI = rssi;
	}

	public static BluetoothDevice getDevice(){
		return btDevice;
	}
	
	public static int getDeviceRSSI(){
		return deviceRSSI;
	}

	public static boolean isBleDevice(){
		return isBleDevice;
	}
	
	public static void setDevice(BluetoothDevice device, int rssi, boolean isBle){
		btDevice = device;
		deviceRSSI = rssi;
		isBleDevice = isBle;
	}
	
	public static void setBleState(boolean isBle){
		isBleDevice = isBle;
	}
	
	/**
	 * Logs the caller's stack trace, then empties the seen list along with the selection.
	 */
	public static void clearDevice() {
		Log.w ("DEVICE", Log.getStackTraceString(new Throwable()));
		device_list.clear();
		btDevice = null;
		deviceRSSI = -100;
		isBleDevice = false;
	}

	public static boolean processNewDevice(BluetoothDevice device, int rssi) {
		    final BluetoothDevice btDevice = device;
			
		    // For "AA:BB:CC:83:15:00" this yields "83:15:00", which marks the device as BLE. It
		    // runs outside the try, so an address under nine characters throws to the caller.
		    String last3num = device.getAddress().substring(9);
			try {
				// A device with no name is accepted; a named one must contain one of the three HUD
				// names.
				if ((btDevice.getName() == null) ||
						(btDevice.getName() != null &&
							(btDevice.getName().matches(".*"+ADAYO_HUD_NAME + ".*") ||
							btDevice.getName().matches(".*"+PIONEER_HUD_NAME + ".*") ||
							btDevice.getName().matches(".*"+DOSTYLE_HUD_NAME + ".*")))){
					boolean isBle = false;
					if (!last3num.equals(BLE_DEVICE_ADDRESS)){
						Log.i(TAG, "Find new BT device:[" + btDevice.getName() + "][" + btDevice.getAddress() + "][" + rssi + "]");
						isBle = false;
					}else{
						Log.i(TAG, "Find new BLE device:[" + btDevice.getName() + "][" + btDevice.getAddress() + "][" + rssi + "]");
						isBle = true;
					}
					Hud_Device.Device_Note dev = new Hud_Device.Device_Note(btDevice,isBle);
					boolean is_add = true;
					// Duplicates are matched by address only; a repeat sighting keeps the first
					// note but still reaches the selection step below with its new RSSI.
					for (Device_Note dnote:device_list){
						if(dnote.getDevice().getAddress().equals(btDevice.getAddress())) {
							is_add = false;
							break;
						}
					}
					if(is_add) {
						device_list.add(dev);
					}
					Log.i(TAG, "device_list size = " + device_list.size()+" flag "+is_add);

					// True means the selection changed: this happens whenever BLE use is on, and
					// otherwise only for classic devices.
					if (Hud_Device.GetBleUseFlg().equals("USE")) {
						Hud_Device.setDevice(btDevice, rssi, isBle);
						return true;
					}else if (!isBle){
						Log.i(TAG, "use noble");
						Hud_Device.setDevice(btDevice, rssi, isBle);
						return true;
					}else{
						return false;
					}
				}else{
					return false;
				}
			} catch (Exception e) {
				Log.i(TAG, "processDeviceName Exception:" + e);
				return false;
			}
	}
	public static class Device_Note{
		private BluetoothDevice device = null;
		private boolean isBle = false;

		public Device_Note(){
		}

		public Device_Note(BluetoothDevice device, boolean isBle) {
			this.device = device;
			this.isBle = isBle;
		}

		public BluetoothDevice getDevice() {
			return device;
		}

		public void setDevice(BluetoothDevice device) {
			this.device = device;
		}

		public boolean isBle() {
			return isBle;
		}

		public void setBle(boolean isBle) {
			this.isBle = isBle;
		}

		@Override
		public String toString() {
			return "Device_Note [device=" + device + ", isBle=" + isBle + "]\n";
		}
	}
	public static List<Hud_Device.Device_Note> device_list = new ArrayList<Device_Note>();

	//BLE蓝牙设备使用状态标识  使用 ：USE , 非使用：NOT USE
	private static String BLE_Device_use = "NOT USE";
	public static void UseBle(){
		BLE_Device_use = "USE";
	}
	public static void NotUseBle(){
		BLE_Device_use = "NOT USE";
	}
	public static String GetBleUseFlg(){
		return BLE_Device_use;
	}

}
