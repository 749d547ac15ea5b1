// A plain stand-in for the HUD device used by runs under Robolectric: the phone's Bluetooth stack as a
// HUD in range meets it (discovery and LE scan find it, pairing is accepted, RFCOMM and GATT reach it).
package hudstandin;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

/** Use with @Config(shadows = {HudShadows.Device.class, HudShadows.Adapter.class, HudShadows.Gatt.class}). */
public class HudShadows {

	static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	/** Sent a moment later on the main thread, unless the run has moved on to another application. */
	static void broadcast(final Intent i) {
		final Application app = RuntimeEnvironment.getApplication();
		post(() -> {
			if (app != null && app == RuntimeEnvironment.getApplication())
				app.sendBroadcast(i);
		});
	}

	/** Discovery and LE scan find the HUDs in range. */
	@Implements(BluetoothAdapter.class)
	public static class Adapter extends ShadowBluetoothAdapter {
		@Implementation
		protected boolean startDiscovery() {
			super.startDiscovery();
			for (HudStandIn h : HudStandIn.inRange())
				if (h.discoverable && !h.ble) {
					Intent i = new Intent(BluetoothDevice.ACTION_FOUND);
					i.putExtra(BluetoothDevice.EXTRA_DEVICE, h.device);
					// The RSSI is fixed at -50 here, unlike Android, where ACTION_FOUND carries
					// the measured signal strength.
					i.putExtra(BluetoothDevice.EXTRA_RSSI, (short) -50);
					RuntimeEnvironment.getApplication().sendBroadcast(i);
				}
			return true;
		}

		@Implementation
		protected boolean startLeScan(UUID[] uuids, final BluetoothAdapter.LeScanCallback cb) {
			if (!super.startLeScan(uuids, cb))
				return false;
			for (final HudStandIn h : HudStandIn.inRange())
				if (h.discoverable && h.ble)
					post(() -> cb.onLeScan(h.device, -50, new byte[0]));
			return true;
		}
	}

	/** The HUD takes the RFCOMM link and accepts pairing. */
	@Implements(BluetoothDevice.class)
	public static class Device extends ShadowBluetoothDevice {
		@RealObject
		BluetoothDevice real;

		@Implementation
		protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
			HudStandIn h = HudStandIn.at(real.getAddress());
			if (h == null || h.ble)
				throw new IOException("设备不在范围内");
			BluetoothSocket s = Shadow.newInstanceOf(BluetoothSocket.class);
			h.accept(s);
			return s;
		}

		@Implementation
		protected boolean createBond() {
			if (HudStandIn.at(real.getAddress()) == null)
				return false;
			bond(real);
			Intent i = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
			i.putExtra(BluetoothDevice.EXTRA_DEVICE, real);
			// Bonding completes at once with one BOND_BONDED broadcast and no previous state,
			// unlike Android, which first reports BOND_BONDING.
			i.putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED);
			broadcast(i);
			return true;
		}
	}

	/** Bonded and in the phone's list of paired devices. */
	static void bond(BluetoothDevice d) {
		((ShadowBluetoothDevice) Shadow.extract(d)).setBondState(BluetoothDevice.BOND_BONDED);
		BluetoothAdapter a = HudStandIn.adapter();
		Set<BluetoothDevice> set = new HashSet<>(a.getBondedDevices());
		set.add(d);
		((ShadowBluetoothAdapter) Shadow.extract(a)).setBondedDevices(set);
	}

	/** Every GATT write of the app reaches the HUD. */
	@Implements(BluetoothGatt.class)
	public static class Gatt extends ShadowBluetoothGatt {
		@RealObject
		BluetoothGatt real;

		@Implementation
		protected boolean writeCharacteristic(BluetoothGattCharacteristic c) {
			HudStandIn.heard(real, c.getValue());
			return super.writeCharacteristic(c);
		}

		@Implementation
		protected int writeCharacteristic(BluetoothGattCharacteristic c, byte[] value, int type) {
			HudStandIn.heard(real, value);
			return super.writeCharacteristic(c, value, type);
		}
	}

	/** A phone with Bluetooth LE: add to @Config(shadows) for BLE runs. */
	@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
	public static class BlePhone extends ShadowApplicationPackageManager {
		@Implementation
		protected boolean hasSystemFeature(String name) {
			return PackageManager.FEATURE_BLUETOOTH_LE.equals(name) || super.hasSystemFeature(name);
		}
	}
}
