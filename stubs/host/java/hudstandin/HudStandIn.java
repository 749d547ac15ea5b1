// A plain stand-in for the HUD device used by runs under Robolectric: it shows up as a Bluetooth device,
// serves the app's RFCOMM or GATT link, decodes the app's frames and answers as a HUD (time request,
// version, model, Ymodem firmware upgrade, OBD channel). The OBD part is ObdStandIn. Static helpers for the
// run: launch/nextScreen (the phone opens screens), text (what a screen shows), waitFor (the main looper runs),
// removeAll (the run ends: the app's state back to what a new process starts from).
package hudstandin;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import almeRen.AlmeRen;
import almeRen.AlmeRenState;
import constant.GlobalVariables;
import garrezo.Hud_Device;
import garteria.GarteRia;
import lorvibex.JalreRaLeService;
import quareria.Hud_YmodemUpgradeFile;
import telvatra.Hud_ReceiveLib;

public class HudStandIn {

	/** A frame the app sent: command id and decoded payload. */
	public static class Frame {
		public final int id;
		public final byte[] data;

		Frame(int id, byte[] data) {
			this.id = id;
			this.data = data;
		}
	}

	private static final List<HudStandIn> IN_RANGE = new ArrayList<>();
	private static final List<ActivityController<? extends Activity>> SCREENS = new ArrayList<>();
	private static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	private static final UUID WRITE = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
	private static final UUID NOTIFY = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
	private static final int FRAMES = 0, YMODEM = 1, CHANNEL = 2;

	public final String model, address;
	public final boolean ble;
	public final BluetoothDevice device;
	public final ObdStandIn obd = new ObdStandIn();
	/** Every frame the app sent, oldest first. */
	public final List<Frame> frames = Collections.synchronizedList(new ArrayList<Frame>());
	private final Application app = RuntimeEnvironment.getApplication();
	boolean discoverable;
	private volatile int version;
	private volatile boolean stalled, drop;
	private volatile boolean up;
	private volatile Thread link;
	private volatile BluetoothGatt gatt;
	private final ConcurrentLinkedQueue<byte[]> heard = new ConcurrentLinkedQueue<>();
	// state of the serving thread
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private byte[] rx = new byte[0];
	private int mode, key, newVersion;
	private boolean timeAnswered;
	private long askTimeAt;

	/** A classic HUD of this model (name and model from the upgrade file table). */
	public HudStandIn(Hud_YmodemUpgradeFile file, int firmwareVersion) {
		this(file, firmwareVersion, false);
	}

	/** ble: a Bluetooth LE HUD, its address ends in 83:15:00. */
	public HudStandIn(Hud_YmodemUpgradeFile file, int firmwareVersion, boolean ble) {
		model = file.getFileModel();
		version = firmwareVersion;
		this.ble = ble;
		address = ble ? "C4:7F:51:83:15:00" : "00:1A:7D:DA:71:13";
		BluetoothAdapter a = adapter();
		shadowOf(a).setEnabled(true);
		if (a.getBondedDevices() == null)
			shadowOf(a).setBondedDevices(new HashSet<BluetoothDevice>());
		device = a.getRemoteDevice(address);
		ShadowBluetoothDevice sd = Shadow.extract(device);
		sd.setName(file.getFileDeviceName());
		if (ble) {
			sd.setGattConnectionInterceptor(this::accept);
			JalreRaLeService svc = Robolectric.setupService(JalreRaLeService.class);
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, JalreRaLeService.class),
					svc.onBind(new Intent(app, JalreRaLeService.class)));
		}
	}

	/** In range and found by the app's discovery or LE scan. */
	public HudStandIn showByDiscovery() {
		discoverable = true;
		synchronized (IN_RANGE) {
			IN_RANGE.add(this);
		}
		return this;
	}

	/** In range, paired with the phone and remembered by the app from an earlier session; not discoverable. */
	public HudStandIn pairWithPhone() {
		HudShadows.bond(device);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("deviceAddress", address).commit();
		synchronized (IN_RANGE) {
			IN_RANGE.add(this);
		}
		return this;
	}

	public boolean isConnected() {
		return up;
	}

	public int firmwareVersion() {
		return version;
	}

	/** Stalled: the HUD hears but answers nothing. */
	public void stall(boolean on) {
		stalled = on;
	}

	/** The radio link breaks; the phone reports it as it does for a lost HUD. */
	public void dropLink() {
		BluetoothGatt g = gatt;
		if (!ble)
			drop = true;
		else if (g != null)
			g.disconnect(); // onConnectionStateChange(.., STATE_DISCONNECTED)
	}

	/** Payload of the latest frame with this id, or null. */
	public byte[] last(int id) {
		synchronized (frames) {
			for (int i = frames.size() - 1; i >= 0; i--)
				if (frames.get(i).id == id)
					return frames.get(i).data;
		}
		return null;
	}

	public int count(int id) {
		int n = 0;
		synchronized (frames) {
			for (Frame f : frames)
				if (f.id == id)
					n++;
		}
		return n;
	}

	/**
	 * Ends the run: the screens launch/nextScreen opened closed, every HUD out of range (its link ends), and the
	 * app's static state back to what a new process starts from (no link, receive buffer empty, no devices found,
	 * flags at their start values, no OBD upgrade).
	 */
	public static void removeAll() {
		for (int i = SCREENS.size() - 1; i >= 0; i--)
			try {
				SCREENS.get(i).pause().stop().destroy();
			} catch (RuntimeException e) {
				// closed already
			}
		SCREENS.clear();
		synchronized (IN_RANGE) {
			for (HudStandIn h : IN_RANGE)
				h.drop = true;
			IN_RANGE.clear();
		}
		GarteRia.disConnect();
		Hud_ReceiveLib.stop();
		AlmeRen.setOBDUpgradeState(AlmeRenState.STATE_IDLE); // first: the receive thread's last pass then leaves sb alone
		Hud_ReceiveLib.sb.setLength(0);
		Hud_ReceiveLib.mcount = 0;
		Hud_Device.clearDevice();
		GlobalVariables.bAutoConnect = true;
		GlobalVariables.firstFlag = false;
		GlobalVariables.sIsConnect = false;
	}

	/** Runs the paused main looper (its clock kept with real time) until cond holds or ms pass. */
	public static boolean waitFor(BooleanSupplier cond, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (cond.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			sleep(10);
		}
	}

	/** Starts the app from the manifest's launcher activity; returns that screen, created and resumed. */
	public static Activity launch() {
		Application a = RuntimeEnvironment.getApplication();
		return open(a.getPackageManager().getLaunchIntentForPackage(a.getPackageName()));
	}

	/** The screen the given one started last, created and resumed, or null. */
	public static Activity nextScreen(Activity from) {
		Intent i = shadowOf(from).getNextStartedActivity();
		return i == null ? null : open(i);
	}

	/** The screen the given one starts within ms (the app running meanwhile), created and resumed; fails if none. */
	public static Activity nextScreen(Activity from, long ms) {
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null, ms);
		Activity a = nextScreen(from);
		assertNotNull("没有打开新界面", a);
		return a;
	}

	/** The text the screen's TextView (or Button) with this id shows. */
	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static Activity open(Intent i) {
		try {
			ActivityController<? extends Activity> c = Robolectric
					.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup();
			SCREENS.add(c);
			return c.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	static BluetoothAdapter adapter() {
		return RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
	}

	/** The HUDs in range of this run's phone (those of an earlier run are gone with it). */
	static List<HudStandIn> inRange() {
		List<HudStandIn> l = new ArrayList<>();
		synchronized (IN_RANGE) {
			for (HudStandIn h : IN_RANGE)
				if (h.app == RuntimeEnvironment.getApplication())
					l.add(h);
		}
		return l;
	}

	static HudStandIn at(String address) {
		for (HudStandIn h : inRange())
			if (h.address.equals(address))
				return h;
		return null;
	}

	static void heard(BluetoothGatt g, byte[] b) {
		for (HudStandIn h : inRange())
			if (h.gatt == g && b != null)
				h.heard.add(b.clone());
	}

	/** Classic: serve the app's RFCOMM socket once it connects. */
	void accept(final BluetoothSocket s) {
		start(() -> {
			for (int i = 0; i < 500 && !s.isConnected(); i++)
				sleep(10);
			if (!s.isConnected())
				return;
			InputStream in = shadowOf(s).getOutputStreamSink();
			OutputStream os = shadowOf(s).getInputStreamFeeder();
			up(true);
			try {
				while (!drop && s.isConnected()) {
					int n = in.available();
					if (n > 0) {
						byte[] b = new byte[n];
						take(b, in.read(b));
						synchronized (in) {
							in.notifyAll(); // a writer waiting for room in the pipe goes on at once
						}
					}
					byte[] o = step();
					if (o.length > 0) {
						os.write(o);
						os.flush(); // wakes the app's reader at once
					}
					sleep(5);
				}
			} catch (Exception e) {
				// the app closed its end
			}
			up(false);
			Intent i = new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			i.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
			if (app == RuntimeEnvironment.getApplication())
				HudShadows.broadcast(i);
		});
	}

	/** BLE: offer service fff0 (fff1 write, fff4 notify); the link comes up after the app's connectGatt. */
	void accept(final BluetoothGatt g) {
		BluetoothGattService sv = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic w = new BluetoothGattCharacteristic(WRITE,
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
				BluetoothGattCharacteristic.PERMISSION_WRITE);
		final BluetoothGattCharacteristic n = new BluetoothGattCharacteristic(NOTIFY,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		sv.addCharacteristic(w);
		sv.addCharacteristic(n);
		final ShadowBluetoothGatt sg = Shadow.extract(g);
		sg.addDiscoverableService(sv);
		sg.allowCharacteristicNotification(n);
		gatt = g;
		start(() -> {
			sleep(100);
			g.connect(); // onConnectionStateChange(GATT_SUCCESS, STATE_CONNECTED) as the link comes up
			while (!drop && gatt == g) {
				if (sg.isConnected() != up)
					up(sg.isConnected());
				for (byte[] b; (b = heard.poll()) != null;)
					take(b, b.length);
				byte[] o = up ? step() : new byte[0];
				for (int i = 0; i < o.length; i += 20) {
					byte[] c = Arrays.copyOfRange(o, i, Math.min(o.length, i + 20));
					n.setValue(c);
					sg.getGattCallback().onCharacteristicChanged(g, n, c);
				}
				sleep(5);
			}
			up(false);
		});
	}

	private void start(final Runnable serve) {
		final Thread old = link;
		drop = true;
		Thread t = new Thread(() -> {
			while (old != null && old.isAlive())
				sleep(5);
			drop = false;
			link = Thread.currentThread();
			serve.run();
		}, "hud-" + address);
		t.setDaemon(true);
		t.start();
	}

	/** The link came up (a fresh session: the HUD asks for the time) or went down. */
	private synchronized void up(boolean on) {
		up = on;
		rx = new byte[0];
		out.reset();
		heard.clear();
		mode = FRAMES;
		timeAnswered = false;
		askTimeAt = System.currentTimeMillis() + 300;
	}

	private synchronized void take(byte[] b, int n) {
		if (n <= 0)
			return;
		byte[] r = Arrays.copyOf(rx, rx.length + n);
		System.arraycopy(b, 0, r, rx.length, n);
		rx = r;
	}

	/** Handles what the app sent so far; returns what the HUD answers now. */
	private synchronized byte[] step() {
		int used;
		while (rx.length > 0 && (used = unit()) > 0)
			rx = Arrays.copyOfRange(rx, used, rx.length);
		if (mode == FRAMES && !timeAnswered && System.currentTimeMillis() >= askTimeAt) {
			send(0x9b, new byte[] { 0 }); // REQUEST_TIME, again each second until the time comes
			askTimeAt = System.currentTimeMillis() + 1000;
		}
		byte[] o = out.toByteArray();
		out.reset();
		return stalled ? new byte[0] : o;
	}

	/** Handles one unit at the start of rx and returns its length, or 0 while it is incomplete. */
	private int unit() {
		int b0 = rx[0] & 0xff;
		if (mode == YMODEM) {
			if (b0 == 0x01) { // SOH: file header, or the closing empty one
				if (rx.length < 133)
					return 0;
				out.write(0x06);
				if (rx[3] == 0) { // all done: reboot into the new firmware
					version = newVersion;
					mode = FRAMES;
					timeAnswered = false;
					askTimeAt = System.currentTimeMillis() + 500;
				} else {
					String name = new String(rx, 3, 128).trim();
					newVersion = (int) Long.parseLong(name.substring(name.lastIndexOf('_') + 1, name.lastIndexOf('.')), 16);
					out.write('C');
				}
				return 133;
			}
			if (b0 == 0x02) { // STX: 1024 data bytes
				if (rx.length < 1029)
					return 0;
				sleep(100); // the HUD writes the package to its flash before it answers
				out.write(0x06);
				return 1029;
			}
			if (b0 == 0x04) { // EOT
				out.write(0x06);
				out.write('C');
			} else if (b0 == 0xCA) // CAN: the app gave up
				mode = FRAMES;
			return 1;
		}
		// 5A A5 LEN KEY ID^KEY^A9 data^KEY^A9.. CHK; in the OBD channel only the mode-0 frame (LEN 4) counts
		boolean head = b0 == 0x5A && (rx.length < 2 || rx[1] == (byte) 0xA5 && (rx.length < 3 || mode != CHANNEL || rx[2] == 4));
		int total = rx.length < 3 ? 7 : (rx[2] & 0xff) + 3;
		if (head && rx.length < total)
			return 0;
		int id = 0;
		byte[] data = null;
		if (head && total >= 6) {
			byte sum = 0;
			for (int i = 2; i < total; i++)
				sum += rx[i];
			data = new byte[total - 6];
			for (int i = 0; i < data.length; i++)
				data[i] = (byte) (rx[5 + i] ^ rx[3] ^ 0xA9);
			id = (rx[4] ^ rx[3] ^ 0xA9) & 0xff;
			if (sum != 0 || mode == CHANNEL && !(id == 0x77 && data[0] == 0))
				data = null;
		}
		if (data == null) {
			int e = 1;
			while (e < rx.length && rx[e] != 0x5A)
				e++;
			if (mode == CHANNEL)
				obd.feed(rx, e, out);
			return e;
		}
		frames.add(new Frame(id, data));
		frame(id, data);
		return total;
	}

	private void frame(int id, byte[] data) {
		switch (id) {
		case 0x00: // REQUEST_HUD_VERSION
			send(0x80, new byte[] { (byte) (version >>> 24), (byte) (version >>> 16), (byte) (version >>> 8), (byte) version });
			break;
		case 0x01: // REQUEST_HUD_MODEL
			send(0x81, model.getBytes());
			break;
		case 0x1B: // SEND_TIME
			timeAnswered = true;
			break;
		case 0x77: // OBD channel on (1) or off (0)
			mode = data[0] == 1 ? CHANNEL : FRAMES;
			send(0xf7, new byte[] { data[0] });
			break;
		case 0x78: // SEND_OBD_CMD
			obd.command(new String(data), out);
			break;
		case 0xF0: // start of a firmware upgrade (5A A5 07 00 59 ..)
			mode = YMODEM;
			out.write('C');
			break;
		}
	}

	/** HUD to app: A5 5A LEN KEY ID^KEY^A9 data^KEY^A9.. CHK. */
	private void send(int id, byte[] data) {
		byte[] f = new byte[data.length + 6];
		f[0] = (byte) 0xA5;
		f[1] = 0x5A;
		f[2] = (byte) (data.length + 3);
		f[3] = (byte) (key += 37);
		f[4] = (byte) (id ^ f[3] ^ 0xA9);
		for (int i = 0; i < data.length; i++)
			f[5 + i] = (byte) (data[i] ^ f[3] ^ 0xA9);
		byte sum = 0;
		for (int i = 2; i < f.length - 1; i++)
			sum += f[i];
		f[f.length - 1] = (byte) -sum;
		out.write(f, 0, f.length);
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
