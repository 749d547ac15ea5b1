/*
 * Checks that a HUD shown for discovery is found by an LE scan and connected in BLE mode. The
 * connect screen then opens the main screen, the app learns the HUD's version, and a 0x1B frame is
 * sent. The BlePhone shadow gives the phone LE support, and tearDown removes every HudStandIn so
 * no link outlives the test.
 */
package connection;

import static hudstandin.HudStandIn.waitFor;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import garteria.GarteRia;
import hud_mainactivity.MainActivity;
import hudstandin.HudShadows;
import hudstandin.HudStandIn;
import pritevex.ConnectActivity;
import quareria.Hud_YmodemUpgradeFile;
import telvatra.Hud_ReceiveLib;

/** Connecting over Bluetooth LE on a phone that has it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { HudShadows.Device.class, HudShadows.Adapter.class, HudShadows.Gatt.class, HudShadows.BlePhone.class })
public class BleConnectTest {

	@After
	public void tearDown() {
		HudStandIn.removeAll();
	}

	@Test
	public void bleHudIsFoundByLeScanAndConnected() {
		HudStandIn hud = new HudStandIn(Hud_YmodemUpgradeFile.HS_E02, 0x0000B00C, true).showByDiscovery();
		ConnectActivity c = (ConnectActivity) HudStandIn.launch();
		assertTrue(waitFor(() -> GarteRia.isConnected() && GarteRia.isBleState(), 15000));
		assertTrue(HudStandIn.nextScreen(c) instanceof MainActivity);
		assertTrue(waitFor(() -> Hud_ReceiveLib.GetHudVersion() == 0x0000B00C, 5000));
		// 0x1B is the time frame the app sends in answer to the HUD's time request.
		assertNotNull(hud.last(0x1B));
	}
}
