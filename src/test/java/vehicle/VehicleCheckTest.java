/*
 * Runs the main screen's vehicle check against data set on hud.obd and compares the four row texts
 * that results() reads in ROWS order. detectAll waits first for the loading view and then for the
 * cooling row. Before any check has finished, rowsAskForTheCheck expects each row tap to give only
 * the "run the check first" toast and to start no screen.
 */
package vehicle;

import static hudstandin.HudStandIn.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.example.carhud.R;

import hudstandin.HudStandIn;
import solrorio.AirIntakeActivity;
import solrorio.CoolingSysActivity;
import solrorio.DTCListActivity;
import solrorio.PowerSysActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The vehicle check on the main screen against the HUD stand-in's OBD, and the screens of its rows. */
@RunWith(RobolectricTestRunner.class)
public class VehicleCheckTest extends AppRun {
	private static final int[] ROWS = { R.id.btn_dtc, R.id.btn_battery, R.id.btn_airintake, R.id.btn_cooling };

	/** Taps "detect all" and waits until the result rows show (the check's timer runs in real time). */
	private void detectAll() {
		tap(main, R.id.btn_detectall);
		// The loading view must show within 3 s, so a tap that started no check fails here and not
		// at the 40 s wait below.
		assertTrue("进度条", HudStandIn.waitFor(() -> main.findViewById(R.id.veh_check_loading).isShown(), 3000));
		// The cooling row showing marks the end of the check; 40 s of real time bounds the whole
		// run.
		assertTrue("检测结束", HudStandIn.waitFor(() -> main.findViewById(R.id.btn_cooling).isShown(), 40000));
		assertTrue(main.findViewById(R.id.veh_check_loading).getVisibility() != View.VISIBLE);
	}

	private List<String> results() {
		return Arrays.asList(text(main, R.id.tv_dtc_result), text(main, R.id.tv_battery_state),
				text(main, R.id.tv_airintake_state), text(main, R.id.tv_cooling_state));
	}

	private void rowsAskForTheCheck() {
		for (int row : ROWS) {
			// The toast is reset before each tap, so the assertion reads this row's toast and not
			// one left by the previous row.
			ShadowToast.reset();
			tap(main, row);
			assertEquals("请先运行车辆检查", ShadowToast.getTextOfLatestToast());
		}
		// This is checked once, after all four taps, so none of them may have started a screen.
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void detectAllShowsTheObdDataThenNotDetectedWhenItIsSilent() {
		hud.obd.dtcs = new String[] { "0171", "4035" };
		hud.obd.millivolts = 12600;
		hud.obd.throttlePercent = 45;
		hud.obd.coolantC = 90;
		rowsAskForTheCheck();
		detectAll();
		// ObdStandIn answers AT+PID17 with 450 and AT+PID5 with 130 (90 plus 40), so the app must
		// scale these back to 45% and 90℃.
		assertEquals(Arrays.asList("2个故障码", "电压正常", "节气门开度:45%", "90℃"), results());

		hud.obd.silent = true;
		// The tap is made directly and not through detectAll, because the cooling row is already
		// visible and would end that wait at once.
		tap(main, R.id.btn_detectall);
		rowsAskForTheCheck(); // the rows stay on screen while the new check runs
		assertTrue(HudStandIn.waitFor(() -> main.findViewById(R.id.veh_check_loading).isShown(), 3000));
		// The loading view going away is the only sign that this check has ended.
		assertTrue("检测结束", HudStandIn.waitFor(() -> !main.findViewById(R.id.veh_check_loading).isShown(), 40000));
		// With silent set, ObdStandIn writes no reply, so every row falls back to its not-detected
		// text.
		assertEquals(Arrays.asList("故障码未检测", "未检测", "未检测", "未检测"), results());
	}

	@Test
	public void slowRepliesAreEachWaitedForInFull() {
		hud.obd.dtcs = new String[] { "0171" };
		hud.obd.replyDelayMs = 3000; // 6 of the 11 waiting ticks, for each of the four replies
		detectAll();
		// The other three texts come from ObdStandIn's defaults: 12600 mV, 15% and 90℃.
		assertEquals(Arrays.asList("1个故障码", "电压正常", "节气门开度:15%", "90℃"), results());
	}

	@Test
	public void dtcListShowsTheCodesWithTheirDescriptions() {
		hud.obd.dtcs = new String[] { "0171", "4035", "C100" };
		detectAll();
		assertEquals("3个故障码", text(main, R.id.tv_dtc_result));
		tap(main, R.id.btn_dtc);
		Activity list = next(main);
		assertTrue(list instanceof DTCListActivity);
		// The 4-digit codes 0171, 4035 and C100 are expected to show as P0171, C0035 and U0100.
		assertEquals(Arrays.asList("故障码:P0171=定义:系统过稀（第1排）=范畴:燃油和空气计量",
				"故障码:C0035=定义:左前轮速传感器电路故障=范畴:底盘制动",
				"故障码:U0100=定义:与发动机控制模块失去通信=范畴:网络通信"), rows((ListView) list.findViewById(R.id.dtc_list)));
	}

	@Test
	public void reportScreensShowTheValuesAndVerdicts() {
		hud.obd.millivolts = 9500;
		hud.obd.throttlePercent = 45;
		hud.obd.coolantC = 110;
		detectAll();
		// 9500 mV is expected as 电压偏低, and 110℃ is shown as it is.
		assertEquals(Arrays.asList("电压偏低", "节气门开度:45%", "110℃"), results().subList(1, 4));
		report(R.id.btn_battery, PowerSysActivity.class, "本次检测值=9.5V", "本次检测结果=电压偏低");
		report(R.id.btn_airintake, AirIntakeActivity.class, "本次检测值=45%", "本次检测结果=节气门开度正常");
		report(R.id.btn_cooling, CoolingSysActivity.class, "本次检测值=110℃", "本次检测结果=冷却状态异常");
	}

	/**
	 * Opens a row's report screen and requires both the value text and the verdict text in its
	 * list; the message is the whole list.
	 */
	private void report(int row, Class<?> screen, String value, String verdict) {
		tap(main, row);
		Activity a = next(main);
		assertEquals(screen, a.getClass());
		List<String> rows = rows((ListView) a.findViewById(R.id.lv_report));
		assertTrue(rows.toString(), rows.contains(value) && rows.contains(verdict));
	}
}
