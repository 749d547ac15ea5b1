/*
 * Base for tests that need a connected main screen. startConnected pairs a HudStandIn, launches
 * the app and waits up to 30 s before opening the main screen. tap, next and rows are helpers
 * subclasses use to drive screens and read list contents.
 */
package vehicle;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import garteria.GarteRia;
import hudstandin.HudShadows;
import hudstandin.HudStandIn;
import quareria.Hud_YmodemUpgradeFile;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.annotation.Config;

/**
 * The app started from its launcher screen with a paired HUD stand-in in range; {@link #main} is the
 * main screen it opens once connected. HudStandIn.removeAll ends the run after the test.
 */
@Config(shadows = { HudShadows.Device.class, HudShadows.Adapter.class, HudShadows.Gatt.class })
public abstract class AppRun {
	protected HudStandIn hud;
	protected Activity main;

	@Before
	public void startConnected() {
		hud = new HudStandIn(Hud_YmodemUpgradeFile.HS_E02, 0x0000B00C).pairWithPhone();
		final Activity first = HudStandIn.launch();
		assertTrue("连接 HUD", HudStandIn.waitFor(
				() -> GarteRia.isConnected() && shadowOf(first).peekNextStartedActivity() != null, 30000));
		main = next(first);
	}

	@After
	public void closeAll() {
		HudStandIn.removeAll();
	}

	/** The screen the given one started last, opened; the test fails if there is none. */
	protected static Activity next(Activity from) {
		return HudStandIn.nextScreen(from, 0);
	}

	protected static void tap(Activity a, int id) {
		a.findViewById(id).performClick();
		// Idling the main looper runs whatever the click posted before the test checks the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Each row of the list as the texts of its visible TextViews joined by "=". */
	protected static List<String> rows(ListView lv) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			StringBuilder b = new StringBuilder();
			// Each row view is built fresh from the adapter, so rows reads every row whether or
			// not it is on screen.
			collect(lv.getAdapter().getView(i, null, lv), b);
			rows.add(b.toString());
		}
		return rows;
	}

	private static void collect(View v, StringBuilder b) {
		// A view that is not visible is skipped together with all of its children.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView)
			b.append(b.length() > 0 ? "=" : "").append(((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), b);
	}
}
