package hud_Tools;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * 提示显示。set 之后 toast 可在任意线程调用，提示在主线程弹出。
 */
public class Hud_Display {
	private static Context mContext;
	private static final Handler mHandler = new Handler(Looper.getMainLooper());

	public static void set(Context context) {
		mContext = context;
	}

	public static void toast(final String msg) {
		if (mContext == null)
			return;
		mHandler.post(new Runnable() {
			public void run() {
				Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
