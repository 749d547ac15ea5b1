package debug;

import android.util.Log;

/**
 * 按类开关的日志，byte[] 以十六进制输出。
 */
public class LOG {
	private final boolean enabled;
	private final String tag;

	public LOG(boolean enabled, String tag) {
		this.enabled = enabled;
		this.tag = tag;
	}

	public void d(String msg) {
		if (enabled)
			Log.d(tag, msg);
	}

	public void d(byte[] buf) {
		d(toHex(buf));
	}

	public void d(String msg, int value) {
		d(msg + value);
	}

	public void w(String msg) {
		if (enabled)
			Log.w(tag, msg);
	}

	public void w(byte[] buf) {
		w(toHex(buf));
	}

	public void w(String msg, int value) {
		w(msg + value);
	}

	private static String toHex(byte[] buf) {
		if (buf == null)
			return "null";
		StringBuilder sb = new StringBuilder();
		for (byte b : buf)
			sb.append(String.format("%02X ", b & 0xFF));
		return sb.toString().trim();
	}
}
