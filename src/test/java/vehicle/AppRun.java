package vehicle;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import almeRen.AlmeRen;
import almeRen.AlmeRenState;
import constant.GlobalVariables;
import garrezo.Hud_Device;
import garteria.GarteRia;
import hudstandin.HudShadows;
import hudstandin.HudStandIn;
import quareria.Hud_YmodemUpgradeFile;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The app started from its launcher screen with a paired HUD stand-in in range; {@link #main} is the
 * main screen it opens once connected. Every screen opened here is closed after the test.
 */
@Config(shadows = { HudShadows.Device.class, HudShadows.Adapter.class, HudShadows.Gatt.class })
public abstract class AppRun {
	protected HudStandIn hud;
	protected Activity main;
	private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

	@Before
	public void startConnected() {
		hud = new HudStandIn(Hud_YmodemUpgradeFile.HS_E02, 0x0000B00C).pairWithPhone();
		Application app = RuntimeEnvironment.getApplication();
		final Activity first = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		assertTrue("连接 HUD", HudStandIn.waitFor(
				() -> GarteRia.isConnected() && shadowOf(first).peekNextStartedActivity() != null, 30000));
		main = next(first);
	}

	@After
	public void closeAll() {
		for (int i = screens.size() - 1; i >= 0; i--)
			try {
				screens.get(i).pause().stop().destroy();
			} catch (RuntimeException e) {
				// already closed
			}
		HudStandIn.removeAll();
		GarteRia.disConnect();
		// what a new process would start from
		Hud_Device.clearDevice();
		GlobalVariables.bAutoConnect = true;
		GlobalVariables.firstFlag = false;
		GlobalVariables.sIsConnect = false;
		AlmeRen.setOBDUpgradeState(AlmeRenState.STATE_IDLE);
	}

	protected Activity open(Intent i) {
		try {
			ActivityController<? extends Activity> c = Robolectric
					.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup();
			screens.add(c);
			return c.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The screen the given one started last, opened. */
	protected Activity next(Activity from) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertNotNull("没有打开新界面", i);
		return open(i);
	}

	protected static void tap(Activity a, int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Each row of the list as the texts of its visible TextViews joined by "=". */
	protected static List<String> rows(ListView lv) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			StringBuilder b = new StringBuilder();
			collect(lv.getAdapter().getView(i, null, lv), b);
			rows.add(b.toString());
		}
		return rows;
	}

	private static void collect(View v, StringBuilder b) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView)
			b.append(b.length() > 0 ? "=" : "").append(((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), b);
	}
}
