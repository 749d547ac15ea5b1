/*
 * Runs the app from its launcher screen against one HudStandIn per test. It covers discovery and
 * bonding on a fresh start, a remembered HUD, cancelling a search, disconnecting from the status
 * button, reconnecting after a dropped link, call and SMS icons, and brightness. setUp only
 * creates the HUD; each test decides whether it is discoverable or paired, and tearDown removes
 * it. mainScreen is the shared path to a connected main screen. Frames the HUD received are
 * checked by id with hud.last and hud.count.
 */
package connection;

import static hudstandin.HudStandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.View;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import com.example.carhud.R;

import garteria.GarteRia;
import hud_mainactivity.MainActivity;
import hudstandin.HudShadows;
import hudstandin.HudStandIn;
import pritevex.ConnectActivity;
import quareria.Hud_YmodemUpgradeFile;
import telvatra.Hud_BrightnessAdjustment;
import telvatra.Hud_PhoneCallIconType;
import telvatra.Hud_PhoneMsgIconType;
import telvatra.Hud_ReceiveLib;

/** Start, connect, cancel, disconnect, reconnect, call and SMS icons and brightness, from the launcher screen with a classic HUD stand-in in range. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { HudShadows.Device.class, HudShadows.Adapter.class, HudShadows.Gatt.class })
public class StartConnectTest {

	private HudStandIn hud;

	@Before
	public void setUp() {
		hud = new HudStandIn(Hud_YmodemUpgradeFile.HS_E02, 0x0000B00C);
	}

	@After
	public void tearDown() {
		HudStandIn.removeAll();
	}

	private ConnectActivity start() {
		return (ConnectActivity) HudStandIn.launch();
	}

	/** Connects to the remembered HUD and returns the main screen. */
	private Activity mainScreen() {
		hud.pairWithPhone();
		ConnectActivity c = start();
		// Both the app and the HUD must see the link before the next screen is taken.
		assertTrue(waitFor(() -> GarteRia.isConnected() && hud.isConnected(), 5000));
		return HudStandIn.nextScreen(c);
	}

	@Test
	public void freshStartFindsPairsConnectsAndShowsMainScreen() {
		hud.showByDiscovery();
		ConnectActivity c = start();
		assertTrue(waitFor(GarteRia::isConnected, 15000));
		// Finding the device is not enough: the app must also have bonded with it.
		assertEquals(BluetoothDevice.BOND_BONDED, hud.device.getBondState());
		Activity main = HudStandIn.nextScreen(c);
		assertTrue(main instanceof MainActivity);
		// The connect screen finishes itself once the main screen opens.
		assertTrue(c.isFinishing());
		View status = main.findViewById(R.id.btn_status);
		// The status button is drawn from connect_selector once the link is up.
		assertEquals(R.drawable.connect_selector, shadowOf(status.getBackground()).getCreatedFromResId());
	}

	@Test
	public void rememberedHudIsConnectedWithoutDiscoveryAndKeepsVersionAndModel() {
		assertNotNull(mainScreen()); // the stand-in is paired but not discoverable
		assertTrue(waitFor(() -> Hud_ReceiveLib.GetHudVersion() == 0x0000B00C
				&& "HS-E02".equals(Hud_ReceiveLib.GetHudMode()), 5000));
		byte[] time = hud.last(0x1B); // SEND_TIME answered the time request, on the 24-hour clock
		// Only the hour, the first of the three bytes, is compared with the phone's clock.
		assertEquals(3, time.length);
		assertEquals(Calendar.getInstance().get(Calendar.HOUR_OF_DAY), time[0]);
	}

	@Test
	public void tapWhileSearchingCancelsTheSearch() {
		// With nothing in range the app keeps searching. Tapping the status button must return it
		// to idle, show the cancel toast and stop adapter discovery.
		ConnectActivity c = start(); // no HUD in range
		assertTrue(waitFor(GarteRia::isSearching, 2000));
		c.findViewById(R.id.btn_h2_status).performClick();
		assertTrue(waitFor(GarteRia::isIdleState, 2000));
		assertTrue(ShadowToast.showedToast("取消搜索"));
		Application app = RuntimeEnvironment.getApplication();
		assertFalse(app.getSystemService(BluetoothManager.class).getAdapter().isDiscovering());
	}

	@Test
	public void statusButtonDisconnectsAndReturnsToConnectScreen() {
		Activity main = mainScreen();
		main.findViewById(R.id.btn_status).performClick();
		assertTrue(waitFor(() -> GarteRia.isIdleState() && !hud.isConnected(), 5000));
		assertTrue(main.isFinishing());
		assertTrue(HudStandIn.nextScreen(main) instanceof ConnectActivity);
		// The app must stay idle for a whole second, which shows no new search starts on its own.
		assertFalse(waitFor(() -> !GarteRia.isIdleState(), 1000)); // no new search by itself
	}

	@Test
	public void droppedLinkIsReconnected() {
		mainScreen();
		// The link must first be seen as lost, then come back within 15 s with no tap.
		hud.dropLink();
		assertTrue(waitFor(() -> !GarteRia.isConnected(), 5000));
		assertTrue(waitFor(() -> GarteRia.isConnected() && hud.isConnected(), 15000));
	}

	@Test
	public void ringingPhoneAndUnreadSmsReachTheHud() {
		mainScreen();
		Application app = RuntimeEnvironment.getApplication();
		// The ringing phone-state broadcast must produce the incoming-call icon in frame 0x16.
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
		// Inbox is registered under the sms authority before the change notice. The app's query
		// then returns one unread row, and the unread icon goes out in frame 0x1c.
		Robolectric.setupContentProvider(Inbox.class, "sms");
		app.getContentResolver().notifyChange(Uri.parse("content://sms"), null);
		assertTrue(waitFor(() -> hud.last(0x16) != null && hud.last(0x1c) != null, 3000));
		assertEquals(Hud_PhoneCallIconType.PHONE_CALL_ICON_INCOMING.getValue(), hud.last(0x16)[0]);
		assertEquals(Hud_PhoneMsgIconType.PHONE_MSG_ICON_UNREAD.getValue(), hud.last(0x1c)[0]);
	}

	@Test
	public void brightnessUpIsSentWhenConnectedAndRefusedWhenNot() {
		Activity main = mainScreen();
		main.findViewById(R.id.btn_brightness).performClick();
		// The brightness button opens a popup window, and the up button is looked up inside the
		// popup's content view.
		View up = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.bt_brightness_up);
		up.performClick();
		assertTrue(waitFor(() -> hud.last(0x14) != null, 3000));
		assertEquals(Hud_BrightnessAdjustment.BRIGHTNESS_ADJUSTMENT_UP.getValue(), hud.last(0x14)[0]);
		hud.dropLink();
		assertTrue(waitFor(() -> !GarteRia.isConnected(), 5000));
		// After the drop, the same button shows only the not-connected toast, and the count of
		// 0x14 frames stays at one.
		up.performClick();
		assertTrue(waitFor(() -> ShadowToast.showedToast("设备未连接，请先建立连接再发送命令！"), 1000));
		assertEquals(1, hud.count(0x14));
	}

	/** The phone's SMS store: one unread message in the inbox. */
	public static class Inbox extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { "_id" });
			c.addRow(new Object[] { 1 });
			return c;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
