/*
 * Feeds $OBD reply lines straight to Hud_OBDMsgStruct.parserOBDReceiveString and checks what each
 * one changes: the static fields it sets, the vehicle check step it advances and the OBD upgrade
 * state. reset restores all of these to their starting values, since they are static and shared
 * between tests.
 */
package protocol;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import almeRen.AlmeRen;
import almeRen.AlmeRenState;
import almeRen.Hud_OBDMsgStruct;
import garteria.GarteRia;
import pritevex.vehicle_fragment;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** "$OBD-…" replies as Hud_OBDMsgStruct.parserOBDReceiveString reads them. */
@RunWith(RobolectricTestRunner.class)
public class ObdStringTest {

	@After
	public void reset() {
		AlmeRen.setOBDUpgradeState(AlmeRenState.STATE_IDLE);
		vehicle_fragment.DetectAllStep = 0;
		Hud_OBDMsgStruct.OBDDTCList.clear();
		Hud_OBDMsgStruct.TotolDtc = -1;
		Hud_OBDMsgStruct.BVol = -1;
		Hud_OBDMsgStruct.Valve = -1;
		Hud_OBDMsgStruct.vTemprature = -100;
		Hud_OBDMsgStruct.obdVersion_old = null;
		Hud_OBDMsgStruct.obdVersion = null;
	}

	@Test
	public void dtcReplyIsTranslatedAndAdvancesTheCheck() {
		vehicle_fragment.DetectAllStep = vehicle_fragment.STEP_WAITING_DTC;
		AlmeRen.setOBDUpgradeState(AlmeRenState.STATE_TRANS_OBD_CMD);
		// A count of 3 is followed by three four-digit codes. The top two bits of the first hex
		// digit pick P, C, B or U, and the low two bits give the first digit: 0301 becomes P0301,
		// 4035 becomes C0035 and C100 becomes U0100.
		Hud_OBDMsgStruct.parserOBDReceiveString("$OBD-GETDTC=3,0301,4035,C100\r\n");
		assertEquals(Arrays.asList("P0301", "C0035", "U0100"), Hud_OBDMsgStruct.OBDDTCList);
		assertEquals(3, Hud_OBDMsgStruct.TotolDtc);
		assertEquals(vehicle_fragment.STEP_DETECTED_DTC, vehicle_fragment.DetectAllStep);
		// A DTC reply in the command-transfer state also returns the upgrade state to idle.
		assertEquals(AlmeRenState.STATE_IDLE, AlmeRen.upgradeState);

		// A count that is not a number gives 0 and empties the list, and the step stays at
		// detected.
		Hud_OBDMsgStruct.parserOBDReceiveString("$OBD-GETDTC=x,0301\r\n");
		assertEquals(0, Hud_OBDMsgStruct.TotolDtc);
		assertTrue("only the latest reply is kept", Hud_OBDMsgStruct.OBDDTCList.isEmpty());
		assertEquals(vehicle_fragment.STEP_DETECTED_DTC, vehicle_fragment.DetectAllStep);

		Hud_OBDMsgStruct.TotolDtc = -1;
		// A count with no codes after it also ends as 0.
		Hud_OBDMsgStruct.parserOBDReceiveString("$OBD-GETDTC=2\r\n");
		assertEquals(0, Hud_OBDMsgStruct.TotolDtc);
	}

	@Test
	public void batteryThrottleAndCoolantAdvanceTheirSteps() {
		vehicle_fragment.DetectAllStep = vehicle_fragment.STEP_WAITING_POWER;
		// 12600 is read in thousandths: 12600 / 1000 = 12.6.
		Hud_OBDMsgStruct.parserOBDReceiveString("$OBD-VOLT=12600\r\n");
		assertEquals(12.6f, Hud_OBDMsgStruct.BVol, 1e-4);
		assertEquals(vehicle_fragment.STEP_DETECTED_POWER, vehicle_fragment.DetectAllStep);

		vehicle_fragment.DetectAllStep = vehicle_fragment.STEP_WAITING_AIRINTAKE;
		// 456 is stored as 45, a tenth with the remainder dropped.
		Hud_OBDMsgStruct.parserOBDReceiveString("$OBD-PID17=456\r\n");
		assertEquals(45, Hud_OBDMsgStruct.Valve);
		assertEquals(vehicle_fragment.STEP_DETECTED_AIRINTAKE, vehicle_fragment.DetectAllStep);

		vehicle_fragment.DetectAllStep = vehicle_fragment.STEP_WAITING_COOLING;
		// 130 is stored as 90, which is 40 less.
		Hud_OBDMsgStruct.parserOBDReceiveString("$OBD-PID5=130\r\n");
		assertEquals(90, Hud_OBDMsgStruct.vTemprature);
		assertEquals(vehicle_fragment.STEP_DETECTED_COOLING, vehicle_fragment.DetectAllStep);
	}

	@Test
	public void versionCheckTellsNewFromSame() {
		String pad = "0123456789012345678901"; // 22 chars between the marker and the version
		AlmeRen.setOBDUpgradeState(AlmeRenState.STATE_CHECK_VER);
		// A version unlike the app's OBD file keeps the check state open and broadcasts
		// ACTION_OBD_NEW_FW_FOUND. 1.00.37 matches, closes the check as STATE_INVALID and
		// broadcasts ACTION_OBD_FW_SAME after the first broadcast.
		Hud_OBDMsgStruct.parserOBDReceiveString("$OBD-VER=" + pad + "1.00.36\r\n");
		assertEquals("1.00.36", Hud_OBDMsgStruct.obdVersion_old);
		assertEquals(AlmeRenState.STATE_CHECK_VER, AlmeRen.upgradeState);

		Hud_OBDMsgStruct.parserOBDReceiveString("$OBD-VER=" + pad + "1.00.37\r\n");
		assertEquals("1.00.37", Hud_OBDMsgStruct.obdVersion_old);
		assertEquals("same version closes the upgrade", AlmeRenState.STATE_INVALID, AlmeRen.upgradeState);

		// Idling the main looper delivers the broadcasts so they can be listed in order.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.map(i -> i.getAction()).collect(Collectors.toList());
		assertTrue(sent.indexOf(GarteRia.ACTION_OBD_NEW_FW_FOUND) >= 0);
		assertTrue(sent.indexOf(GarteRia.ACTION_OBD_FW_SAME) > sent.indexOf(GarteRia.ACTION_OBD_NEW_FW_FOUND));

		// after an upgrade a new check meets another reply before the version
		Hud_OBDMsgStruct.obdVersion = "1.00.37";
		AlmeRen.setOBDUpgradeState(AlmeRenState.STATE_CHECK_VER);
		// A reply other than the version in the check state leaves both the stored version and the
		// state unchanged.
		Hud_OBDMsgStruct.parserOBDReceiveString("$OBD-VOLT=12600\r\n");
		assertEquals("1.00.37", Hud_OBDMsgStruct.obdVersion_old);
		assertEquals(AlmeRenState.STATE_CHECK_VER, AlmeRen.upgradeState);
	}
}
