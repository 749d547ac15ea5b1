/*
 * Drives the about screen row by row. It covers a HUD firmware upgrade that completes, one that
 * stalls into the error dialog, an OBD upgrade, the version screen before and after the link
 * drops, and the app update check against a local HTTP server. openAbout connects, opens the
 * screen and starts recording upgrade broadcasts into seen. close stops the server, clears the
 * update URL property and removes every HudStandIn. Waits use HudStandIn.waitFor conditions rather
 * than fixed sleeps.
 */
package about;

import static hudstandin.HudStandIn.nextScreen;
import static hudstandin.HudStandIn.text;
import static hudstandin.HudStandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.ProgressBar;

import com.example.carhud.R;
import com.sun.net.httpserver.HttpServer;

import almeRen.AlmeRen;
import almeRen.AlmeRenState;
import garteria.GarteRia;
import hudstandin.HudShadows;
import hudstandin.HudStandIn;
import quareria.Hud_YmodemUpgradeFile;
import telvatra.Hud_ReceiveLib;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The about screen, opened from the main screen's title bar with the app connected to an
 * HS-E02 stand-in at firmware 0000B00C (the asset is 0000B00D) whose OBD runs 1.00.36.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { HudShadows.Device.class, HudShadows.Adapter.class, HudShadows.Gatt.class })
public class AboutScreenTest {
	private HudStandIn hud;
	private Activity about;
	/** Broadcasts of the upgrade seen by the app: "N%" as bt_progresstext shows it, then "finish". */
	private final List<String> seen = new ArrayList<>();
	private HttpServer server;

	@Before
	public void openAbout() throws Exception {
		// The HUD is paired before launch, so the app connects to it as a remembered device,
		// without a search.
		hud = new HudStandIn(Hud_YmodemUpgradeFile.HS_E02, 0x0000B00C).pairWithPhone();
		Activity main = nextScreen(HudStandIn.launch(), 15000);
		// The upgrade dialog quotes the HUD's current version, so the test waits until the app has
		// received it before opening the screen.
		assertTrue("HUD 型号和版本", waitFor(() -> Hud_ReceiveLib.GetHudVersion1() != null, 5000));
		main.findViewById(R.id.btn_about).performClick();
		about = nextScreen(main, 0);
		assertTrue(about instanceof About_Adayo_Hud);
		IntentFilter f = new IntentFilter(GarteRia.ACTION_HUD_PROGRESS_CHANGED);
		f.addAction(GarteRia.ACTION_QUARERIA_FINISH);
		// The receiver reads bt_progresstext when each progress broadcast arrives, so seen holds
		// what the user sees, not the broadcast's extras. The finish action is recorded as the
		// word finish.
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent i) {
				seen.add(GarteRia.ACTION_QUARERIA_FINISH.equals(i.getAction()) ? "finish" : text(about, R.id.bt_progresstext));
			}
		}, f);
	}

	@After
	public void close() {
		if (server != null)
			server.stop(0);
		System.clearProperty("pgyer.update.url");
		HudStandIn.removeAll();
	}

	/** Taps the row and waits for a new dialog whose message contains the text. */
	private AlertDialog tapForBox(int row, String message, long ms) {
		// The dialog showing before the tap is remembered, so an older dialog with the same
		// message cannot satisfy the wait.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		about.findViewById(row).performClick();
		assertTrue(message, waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(message), ms));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void tapToast(Activity a, int row, String toast) {
		// Cleared first, so a toast from an earlier step cannot count.
		ShadowToast.reset();
		a.findViewById(row).performClick();
		assertTrue(toast, waitFor(() -> ShadowToast.showedToast(toast), 5000));
	}

	@Test
	public void hudUpgradeRunsFromConfirmToFinishAndTheHudReportsTheNewVersion() throws Exception {
		AlertDialog box = tapForBox(R.id.update_hud_ly, "当前HUD版本：0000B00C\n最新版本：0000B00D", 5000);
		box.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ProgressBar bar = about.findViewById(R.id.bt_progressbar);
		// Every poll records the bar's position, so the test can tell a bar that moved from one
		// that only jumped to the end.
		Set<Integer> sweep = new HashSet<>();
		assertTrue("升级完成", waitFor(() -> {
			sweep.add(bar.getProgress());
			return seen.contains("finish");
		}, 20000));
		// the new firmware is 3 x 1024 bytes: three full packages, no empty fourth one
		assertEquals(List.of("0%", "33%", "66%", "100%", "finish"), seen);
		assertTrue("进度条在动：" + sweep, sweep.size() > 2);
		// After finish the bar must stay still: a sampled value is compared again 200 ms later.
		int stopped = bar.getProgress();
		Thread.sleep(200);
		assertEquals("关闭后不再扫动", stopped, bar.getProgress());
		assertEquals(View.GONE, about.findViewById(R.id.bt_progresstext).getVisibility());
		assertTrue(ShadowToast.showedToast("升级成功！"));
		// The HUD now holds the file's version, and the app's copy changes only once the HUD
		// reports it again.
		assertEquals(0x0000B00D, hud.firmwareVersion());
		assertTrue(waitFor(() -> "0000B00D".equals(Hud_ReceiveLib.GetHudVersion1()), 5000));
		// A second tap finds no newer file and says so.
		tapForBox(R.id.update_hud_ly, "HUD 已经是最新版本！\n V0000B00D", 5000);
	}

	@Test
	public void stalledHudUpgradeEndsInTheErrorBox() {
		// With the HUD stalled, the upgrade still starts (the progress text appears) but must end
		// in the error dialog, with no finish broadcast and the old firmware kept.
		hud.stall(true);
		tapForBox(R.id.update_hud_ly, "确认升级？", 5000).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(waitFor(() -> about.findViewById(R.id.bt_progresstext).isShown(), 3000));
		assertTrue("错误框", waitFor(() -> "升级失败！！ \n请拔掉HUD电源线再重新上电".equals(
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()), 10000));
		assertFalse(about.findViewById(R.id.bt_progresstext).isShown());
		assertFalse(seen.contains("finish"));
		assertEquals(0x0000B00C, hud.firmwareVersion());
	}

	@Test
	public void obdWithAnOlderVersionIsUpgradedThenFoundNewest() {
		// The OBD reports 1.00.36, older than AlmeRen.OBDBinVer, so the dialog offers the upgrade.
		AlertDialog box = tapForBox(R.id.update_obd_ly, "当前OBD版本：V1.00.36\n即将升级版本：V" + AlmeRen.OBDBinVer, 5000);
		box.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue("OBD 升级完成", waitFor(() -> ShadowToast.showedToast("升级OBD成功！版本号为：1.00.37"), 40000));
		assertEquals(AlmeRen.OBDBinVer, hud.obd.version);
		// Unlike the HUD upgrade, no 100% entry comes before finish.
		assertEquals(List.of("0%", "33%", "66%", "finish"), seen);
		// The upgrade state must fall back to idle once the OBD channel closes, or the next check
		// could not start.
		assertTrue("OBD 通道关闭", waitFor(() -> AlmeRen.upgradeState == AlmeRenState.STATE_IDLE, 3000));
		tapForBox(R.id.update_obd_ly, "OBD 已经是最新版本！\n V1.00.37", 5000);
	}

	@Test
	public void checkVersionShowsTheAppVersionAndTheHudVersionOnlyWhenConnected() {
		about.findViewById(R.id.check_version_ly).performClick();
		Activity check = nextScreen(about, 0);
		assertTrue(check instanceof Check_Version_Activity);
		// While connected, the HUD version row shows the version the HUD reported. After dropLink,
		// the same tap gives the not-connected toast instead.
		check.findViewById(R.id.app_version).performClick();
		assertEquals("V1.0", text(check, R.id.app_version_show));
		check.findViewById(R.id.hud_version).performClick();
		assertEquals("V0000B00C", text(check, R.id.hud_version_show));

		hud.dropLink();
		assertTrue(waitFor(() -> !GarteRia.isConnected(), 5000));
		tapToast(check, R.id.hud_version, "设备未连接，请先建立连接再发送命令！");
	}

	@Test
	public void updateCheckOffersANewerReleaseAndSaysNewestForTheSameOne() throws Exception {
		// An array, so the server lambda reads the value the test changes later. versionCode 2
		// answers with release 1.1, and anything else with 1.0.
		final String[] code = { "2" };
		// Port 0 lets the system pick a free port, which is read back from the server's address
		// below.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/update.json", x -> {
			byte[] b = ("{\"code\":\"0\",\"data\":{\"versionName\":\"" + (code[0].equals("2") ? "1.1" : "1.0")
					+ "\",\"versionCode\":\"" + code[0] + "\",\"releaseNote\":\"修复问题\",\"downloadURL\":\"http://127.0.0.1/a.apk\"}}")
					.getBytes("UTF-8");
			x.sendResponseHeaders(200, b.length);
			try (OutputStream o = x.getResponseBody()) {
				o.write(b);
			}
		});
		server.start();
		// The app's update check reads its URL from this property, so it reaches the local server.
		System.setProperty("pgyer.update.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/update.json");

		AlertDialog box = tapForBox(R.id.version_update_ly, "修复问题", 5000);
		assertEquals("发现新版本1.1是否前往更新？", shadowOf(box).getTitle().toString());
		box.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

		// With versionCode 1 the server answers release 1.0, and the same row must now report that
		// the app is already newest.
		code[0] = "1";
		tapToast(about, R.id.version_update_ly, "已经是最新的版本");

		// The feedback row opens a dialog whose positive button is the send button.
		about.findViewById(R.id.user_feedback_ly).performClick();
		assertEquals("发送", ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
	}
}
