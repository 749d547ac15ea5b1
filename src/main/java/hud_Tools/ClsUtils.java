package hud_Tools;

import android.bluetooth.BluetoothDevice;

import java.lang.reflect.Method;

/**
 * 通过反射调用 BluetoothDevice 的配对方法。
 */
public class ClsUtils {

	public static boolean setPin(Class<?> btClass, BluetoothDevice btDevice, String str) throws Exception {
		Method setPin = btClass.getMethod("setPin", byte[].class);
		return (Boolean) setPin.invoke(btDevice, new Object[] { str.getBytes() });
	}

	public static boolean createBond(Class<?> btClass, BluetoothDevice btDevice) throws Exception {
		Method createBond = btClass.getMethod("createBond");
		return (Boolean) createBond.invoke(btDevice);
	}

	public static boolean removeBond(Class<?> btClass, BluetoothDevice btDevice) throws Exception {
		Method removeBond = btClass.getMethod("removeBond");
		return (Boolean) removeBond.invoke(btDevice);
	}
}
