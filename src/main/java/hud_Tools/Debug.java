package hud_Tools;

import android.util.Log;

/**
 * 按类开关的调试日志。
 */
public class Debug {
	private final boolean enabled;
	private final String tag;

	public Debug(boolean enabled, String tag) {
		this.enabled = enabled;
		this.tag = tag;
	}

	public void log(String msg) {
		if (enabled)
			Log.d(tag, msg);
	}
}
