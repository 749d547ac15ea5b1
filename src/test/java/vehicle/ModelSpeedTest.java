/*
 * Walks two settings screens opened from the main screen. The model test picks a brand from a
 * dialog and a model from CarModelListActivity's list, grouped under pinyin initials. It hands the
 * result back and sends it, expecting the OBD's vehicle type to change once and a repeat send to
 * be refused. The speed test commits three calibration speeds and checks the single 0x1f frame
 * each commit sends.
 */
package vehicle;

import static hudstandin.HudStandIn.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import com.example.carhud.R;

import hud_mainactivity.ModelsetActivity;
import hudstandin.HudStandIn;
import sortlistview.CarModelListActivity;
import speedAdjust.SpeedAdjustActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Opened from the main screen: speed calibration and the car model sent to the OBD. */
@RunWith(RobolectricTestRunner.class)
public class ModelSpeedTest extends AppRun {

	@Test
	public void modelChosenFromThePinyinListIsSetOnTheObdOnce() {
		// The OBD starts with another model code, so the first send has something to change.
		hud.obd.vehicleType = "0101"; // 朗逸
		tap(main, R.id.btn_vehicle_setting);
		Activity set = next(main);
		assertEquals(ModelsetActivity.class, set.getClass());

		tap(set, R.id.VehicleschoiceBtn);
		AlertDialog series = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Arrays.asList("大众", "丰田", "本田"), Arrays.asList(shadowOf(series).getItems()));
		shadowOf(series).clickOnItem(0);
		assertEquals("大众", text(set, R.id.VehicleschoiceBtn));

		tap(set, R.id.ChoosecarsBtn);
		ShadowActivity.IntentForResult asked = shadowOf(set).peekNextStartedActivityForResult();
		Activity list = next(set);
		assertEquals(CarModelListActivity.class, list.getClass());
		ListView lv = (ListView) list.findViewById(R.id.carmodel);
		assertEquals(Arrays.asList("G=高尔夫", "L=朗逸", "M=迈腾", "P=帕萨特", "S=速腾"), rows(lv));
		// Row 3 is 帕萨特 in the rows above; clicking it finishes the list with a result.
		lv.performItemClick(lv.getAdapter().getView(3, null, lv), 3, 3);
		assertTrue(list.isFinishing());
		// Robolectric does not deliver activity results by itself, so the list's result code and
		// intent are handed to the settings screen here.
		shadowOf(set).receiveResult(asked.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		assertEquals("帕萨特", text(set, R.id.ChoosecarsBtn));

		tap(set, R.id.SendIDToOBD);
		assertTrue(HudStandIn.waitFor(() -> ShadowToast.showedToast("车型设置成功！"), 5000));
		// 帕萨特 reaches the OBD as 0102.
		assertEquals("0102", hud.obd.vehicleType);

		// Cleared, so the repeat check cannot see the earlier success toast.
		ShadowToast.reset();
		tap(set, R.id.SendIDToOBD);
		assertTrue(HudStandIn.waitFor(() -> ShadowToast.showedToast("车型已设置，无需重复设置！"), 5000));
		assertEquals("0102", hud.obd.vehicleType);
		assertFalse(ShadowToast.showedToast("车型设置成功！"));
	}

	@Test
	public void speedCalibrationSendsOneFrameWithTheThreeSpeeds() {
		tap(main, R.id.btn_speed_adjust);
		Activity adjust = next(main);
		assertEquals(SpeedAdjustActivity.class, adjust.getClass());
		((EditText) adjust.findViewById(R.id.et_hud_speed_60)).setText("62");
		((EditText) adjust.findViewById(R.id.et_hud_speed_100)).setText("103");
		((EditText) adjust.findViewById(R.id.et_hud_speed_120)).setText("125");
		tap(adjust, R.id.btn_commit_adjust);
		assertTrue(HudStandIn.waitFor(() -> hud.count(0x1f) == 1, 3000));
		assertArrayEquals(new byte[] { 62, 103, (byte) 125 }, hud.last(0x1f));

		((EditText) adjust.findViewById(R.id.et_hud_speed_100)).setText("");
		tap(adjust, R.id.btn_commit_adjust);
		assertTrue(HudStandIn.waitFor(() -> hud.count(0x1f) == 2, 3000));
		assertArrayEquals(new byte[] { 62, 0, (byte) 125 }, hud.last(0x1f));
		// No third frame within 300 ms shows each commit sends exactly one.
		assertFalse(HudStandIn.waitFor(() -> hud.count(0x1f) > 2, 300));
	}
}
