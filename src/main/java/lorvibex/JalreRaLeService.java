package lorvibex;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import hud_Tools.Debug;

import telvatra.Hud_ReceiveLib;

import garteria.Hud_MainMsg;

import java.util.UUID;

//BLE GATT 服务：连接、接收通知、发送数据
@SuppressLint("NewApi")
public class JalreRaLeService extends Service {

	private static final UUID UUID_SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	private static final UUID UUID_NOTIFY = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
	private static final UUID UUID_WRITE = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
	private static final UUID UUID_CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mBluetoothGatt;
	private final IBinder mBinder = new LocalBinder();
	Debug D = new Debug(true, getClass().getSimpleName());

	public class LocalBinder extends Binder {
		public JalreRaLeService getService() {
			return JalreRaLeService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		close();
		return super.onUnbind(intent);
	}

	private void broadcastUpdate(String action) {
		sendBroadcast(new Intent(action));
	}

	// GATT 回调
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (isOld(gatt))
				return;
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				D.log("GATT已连接");
				broadcastUpdate("lorvibex.ACTION_GATT_CONNECTED");
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				D.log("GATT已断开");
				broadcastUpdate("lorvibex.ACTION_GATT_DISCONNECTED");
				// a lost link is reported like the classic path does
				Hud_MainMsg.sendMsg(Hud_MainMsg.MSG_CONNECTION_DEVICE_DISCONNECTED);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (isOld(gatt))
				return;
			if (status == BluetoothGatt.GATT_SUCCESS)
				broadcastUpdate("lorvibex.ACTION_GATT_SERVICES_DISCOVERED");
			else
				D.log("onServicesDiscovered status: " + status);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			received(characteristic.getValue());
		}

		// API 33+ delivers the value here instead of the older overload
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
			received(value);
		}
	};

	// a replaced GATT client gets no more events, as after close() on a phone
	private boolean isOld(BluetoothGatt gatt) {
		return mBluetoothGatt != null && gatt != mBluetoothGatt;
	}

	private void received(byte[] value) {
		if (value == null)
			return;
		Hud_ReceiveLib.addRevBuffer(value, value.length);
		broadcastUpdate("lorvibex.ACTION_DATA_AVAILABLE");
	}

	public boolean initialize() {
		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		if (bluetoothManager != null)
			mBluetoothAdapter = bluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			D.log("无法获取蓝牙适配器");
			return false;
		}
		return true;
	}

	public boolean connect(String address) {
		if (mBluetoothAdapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
			D.log("地址无效: " + address);
			return false;
		}
		// a repeated connect replaces the previous GATT client
		close();
		mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
		return mBluetoothGatt != null;
	}

	private BluetoothGattCharacteristic getCharacteristic(UUID uuid) {
		if (mBluetoothGatt == null)
			return null;
		BluetoothGattService service = mBluetoothGatt.getService(UUID_SERVICE);
		return service == null ? null : service.getCharacteristic(uuid);
	}

	//打开接收：使能 fff4 的通知
	public boolean StartReceive() {
		BluetoothGattCharacteristic c = getCharacteristic(UUID_NOTIFY);
		if (c == null) {
			D.log("未找到通知特征值");
			return false;
		}
		if (!setCharacteristicNotification(c, true))
			D.log("通知使能失败");
		return true;
	}

	//发送：写入 fff1
	public boolean SendCommand(byte[] data) {
		BluetoothGattCharacteristic c = getCharacteristic(UUID_WRITE);
		if (c == null)
			return false;
		c.setValue(data);
		return wirteCharacteristic(c);
	}

	public boolean wirteCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (mBluetoothGatt == null)
			return false;
		return mBluetoothGatt.writeCharacteristic(characteristic);
	}

	public boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (mBluetoothGatt == null)
			return false;
		return mBluetoothGatt.readCharacteristic(characteristic);
	}

	public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
		if (mBluetoothGatt == null)
			return false;
		boolean result = mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID_CCC);
		if (descriptor != null) {
			descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
					: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			mBluetoothGatt.writeDescriptor(descriptor);
		}
		return result;
	}

	public void disconnect() {
		if (mBluetoothGatt != null)
			mBluetoothGatt.disconnect();
	}

	public void close() {
		if (mBluetoothGatt == null)
			return;
		mBluetoothGatt.close();
		mBluetoothGatt = null;
	}
}
