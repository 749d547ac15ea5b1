package hud_Tools;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import telvatra.Hud_PhoneMsgIconType;
import telvatra.Hud_ReportLib;

/**
 * 短信变化时统计收件箱未读短信，有未读则通知 HUD 显示短信图标，否则清除。
 */
public class Hud_SmsObserver extends ContentObserver {
	private final Context mContext;
	Debug D = new Debug(true, getClass().getSimpleName());

	public Hud_SmsObserver(Context context, Handler handler) {
		super(handler);
		mContext = context;
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		Cursor cursor;
		try {
			cursor = mContext.getContentResolver().query(Uri.parse("content://sms/inbox"),
					new String[] { "_id" }, "read = ?", new String[] { "0" }, null);
		} catch (SecurityException e) {
			D.log("无读取短信权限：" + e);
			return;
		}
		if (cursor == null)
			return;
		int count = cursor.getCount();
		cursor.close();
		D.log("未读短信：" + count);
		Hud_ReportLib.SendPhoneMsgCmdToHud(count > 0 ? Hud_PhoneMsgIconType.PHONE_MSG_ICON_UNREAD
				: Hud_PhoneMsgIconType.PHONE_MSG_ICON_NONE);
	}
}
