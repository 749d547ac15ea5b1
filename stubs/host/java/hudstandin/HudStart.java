// Part of the plain stand-in for the HUD device used by runs under Robolectric: starts the app from the
// manifest's launcher activity with a HUD in range and prints what the screens show.
// mvn -q test -Dtest=HudStart -Dsurefire.failIfNoSpecifiedTests=false
package hudstandin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import com.example.carhud.R;

import garteria.GarteRia;
import quareria.Hud_YmodemUpgradeFile;
import telvatra.Hud_ReceiveLib;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { HudShadows.Device.class, HudShadows.Adapter.class, HudShadows.Gatt.class })
public class HudStart {

	@Test
	public void start() {
		HudStandIn hud = new HudStandIn(Hud_YmodemUpgradeFile.HS_E02, 0x0000B00C).showByDiscovery();
		hud.obd.dtcs = new String[] { "0301", "C100" };
		Activity first = HudStandIn.launch();
		show(first);
		boolean up = HudStandIn.waitFor(GarteRia::isConnected, 30000);
		show(first);
		Activity main = HudStandIn.nextScreen(first);
		if (!up || main == null) {
			System.out.println("未连接到 HUD");
			HudStandIn.removeAll();
			return;
		}
		HudStandIn.waitFor(() -> Hud_ReceiveLib.GetHudTitle() != null, 5000);
		show(main);
		System.out.println("提示: " + ShadowToast.getTextOfLatestToast());
		System.out.println(Hud_ReceiveLib.GetHudTitle());
		main.findViewById(R.id.btn_detectall).performClick();
		HudStandIn.waitFor(() -> main.findViewById(R.id.btn_dtc).getVisibility() == View.VISIBLE, 20000);
		show(main);
		HudStandIn.removeAll();
	}

	private static void show(Activity a) {
		System.out.println("== " + a.getClass().getSimpleName() + (GarteRia.isConnected() ? " (已连接)" : " (未连接)"));
		dump(a.getWindow().getDecorView());
	}

	private static void dump(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			String s = "  " + ((TextView) v).getText();
			int bg = v.getBackground() == null ? 0 : shadowOf(v.getBackground()).getCreatedFromResId();
			if (bg != 0 && v.getResources().getResourceTypeName(bg).equals("drawable")
					&& v.getResources().getResourcePackageName(bg).equals(v.getContext().getPackageName()))
				s += "  [" + v.getResources().getResourceEntryName(bg) + "]"; // connect_selector: connected
			System.out.println(s);
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				dump(((ViewGroup) v).getChildAt(i));
	}
}
