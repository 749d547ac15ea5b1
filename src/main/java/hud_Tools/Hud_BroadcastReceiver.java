package hud_Tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import telvatra.Hud_PhoneCallIconType;
import telvatra.Hud_ReportLib;

/**
 * 来电状态转发给 HUD：响铃为来电，摘机为通话中，空闲为无来电。
 */
public class Hud_BroadcastReceiver extends BroadcastReceiver {
	Debug D = new Debug(true, getClass().getSimpleName());

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction()))
			return;
		String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		D.log("电话状态：" + state);
		if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
			Hud_ReportLib.SendPhoneCallIconCmdToHud(Hud_PhoneCallIconType.PHONE_CALL_ICON_INCOMING);
		} else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
			Hud_ReportLib.SendPhoneCallIconCmdToHud(Hud_PhoneCallIconType.PHONE_CALL_ICON_TALKING);
		} else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
			Hud_ReportLib.SendPhoneCallIconCmdToHud(Hud_PhoneCallIconType.PHONE_CALL_ICON_NONE);
		}
	}
}
