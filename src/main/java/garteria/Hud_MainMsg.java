/*
 * Defines the integer codes carried in Message.what to one shared Handler, and posts messages with
 * them. Each code is a group base in the high bits ORed with a small index, and all codes listed
 * here are distinct. setHandler must run before any sendMsg, since every overload dereferences the
 * stored handler. The overloads differ only in the payload placed in the message Bundle.
 */
package garteria;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class Hud_MainMsg {

	private static final int	MSG_TIMER					= 0x8000;

	/**
	 * 0x8000|0x0000 leaves the base itself, 0x8000; the 1-second tick is 0x8001.
	 */
	public static final int	MSG_TIMER_TICK_200MS		= MSG_TIMER|0x0000;

	public static final int	MSG_TIMER_TICK_1S			= MSG_TIMER|0x0001;

	/**
	 * Bundle keys read by the handler; each payload-carrying sendMsg overload fills exactly one of
	 * them.
	 */
	public static final String REVSTR_STR = "msgstr";
	public static final String REVBUF_STR = "msgbuf";
	public static final String REVARG_STR = "msgarg";

	private static final int	MSG_CONNECTION						= 0x1000;
	public static final int	MSG_CONNECTION_START_SEARCH			= MSG_CONNECTION|0x0000;
	public static final int	MSG_CONNECTION_SEARCH_STARTED		= MSG_CONNECTION|0x0001;
	public static final int	MSG_CONNECTION_CANCEL_SEARCH		= MSG_CONNECTION|0x0002;
	public static final int	MSG_CONNECTION_SHOW_NEW_DEVICE		= MSG_CONNECTION|0x0003;
	public static final int	MSG_CONNECTION_SEARCH_FINISH		= MSG_CONNECTION|0x0004;
	public static final int	MSG_CONNECTION_CONNECT_ERROR		= MSG_CONNECTION|0x0005;
	public static final int	MSG_CONNECTION_CONNECTED			= MSG_CONNECTION|0x0006;
	public static final int	MSG_CONNECTION_DISCONNECT_DEVICE	= MSG_CONNECTION|0x0007;
	public static final int	MSG_CONNECTION_DEVICE_DISCONNECTED	= MSG_CONNECTION|0x0008;
	public static final int	MSG_CONNECTION_START_COM			= MSG_CONNECTION|0x0009;
	/**
	 * Indices run in hex, so 0x1000|0x000a gives 0x100a for a pair failure.
	 */
	public static final int	MSG_CONNECTION_PAIR_FAILED			= MSG_CONNECTION|0x000a;
	public static final int	MSG_CONNECTION_CONNECT_DEVICE		= MSG_CONNECTION|0x000b;

	private static final int	MSG_COMMUNICATION					= 0x2000;
	public static final int	MSG_COMMUNICATION_SEND_COMMAND		= MSG_COMMUNICATION|0x0000;
	public static final int	MSG_COMMUNICATION_RECEIVE_COMMAND	= MSG_COMMUNICATION|0x0001;
	public static final int	MSG_COMMUNICATION_REQUEST_HUD_VERSION= MSG_COMMUNICATION|0x0002;
	public static final int	MSG_COMMUNICATION_SHOW_HUD_TITLE	= MSG_COMMUNICATION|0x0003;
	public static final int	MSG_COMMUNICATION_AUTO_SEND_COMMAND	= MSG_COMMUNICATION|0x0004;
	public static final int	MSG_COMMUNICATION_REQUEST_HUD_MODEL	= MSG_COMMUNICATION|0x0005;

	/**
	 * This base is not a single bit: 0xA000 shares bits with 0x8000 and 0x2000. Any index added
	 * here must keep the value clear of codes in those groups.
	 */
	private static final int	MSG_DETECT_VEHICLE				= 0xA000;
	public static final int	MSG_DETECT_START				= MSG_DETECT_VEHICLE|0x0001;
	public static final int	MSG_REQUEST_DTC					= MSG_DETECT_VEHICLE|0x0002;
	public static final int	MSG_DETECTED_DTC				= MSG_DETECT_VEHICLE|0x0003;
	public static final int	MSG_REQUEST_POWER				= MSG_DETECT_VEHICLE|0x0004;
	public static final int	MSG_DETECTED_POWER				= MSG_DETECT_VEHICLE|0x0005;
	public static final int	MSG_REQUEST_AIRINTAKE			= MSG_DETECT_VEHICLE|0x0006;
	public static final int	MSG_DETECTED_AIRINTAKE			= MSG_DETECT_VEHICLE|0x0007;
	public static final int	MSG_REQUEST_COOLING				= MSG_DETECT_VEHICLE|0x0008;
	public static final int	MSG_DETECTED_COOLING			= MSG_DETECT_VEHICLE|0x0009;
	public static final int	MSG_DETECT_FINISHED				= MSG_DETECT_VEHICLE|0x000a;
	
	private static final int	MSG_OBDUPGRADE		= 0x5000;
	public static final int	MSG_OBDUPGRADE_FW_SAME	= MSG_OBDUPGRADE|0x0001;
	public static final int	MSG_OBDUPGRADE_FW_FOUND		= MSG_OBDUPGRADE|0x0002;

	/**
	 * Listing order differs from value order here: STARTED is 0x4003 and FINISH is 0x4004,
	 * although FINISH is declared first.
	 */
	private static final int MSG_UPGRADE			= 0x4000;
	public static final int MSG_UPGRADE_START		= MSG_UPGRADE|0x0000;
	public static final int MSG_UPGRADE_START_TIMEOUT				= MSG_UPGRADE|0x0001;
	public static final int MSG_UPGRADE_CANCEL_TIMEOUT				= MSG_UPGRADE|0x0002;
	public static final int MSG_UPGRADE_FINISH						= MSG_UPGRADE|0x0004;
	public static final int MSG_UPGRADE_STARTED						= MSG_UPGRADE|0x0003;
	public static final int	MSG_UPGRADE_ERROR						= MSG_UPGRADE|0x0005;
	public static final int MSG_UPGRADE_PROGRESS_CHANGED			= MSG_UPGRADE|0x0006;
	public static final int	MSG_UPGRADE_FW_SAME						= MSG_UPGRADE|0x0007;
	public static final int	MSG_UPGRADE_FW_FOUND					= MSG_UPGRADE|0x0008;
	public static final int	MSG_UPGRADE_FW_MODEL_ERR                = MSG_UPGRADE|0x0009;


	private static final int MSG_DISP				= 0x9000;
	public static final int MSG_DISP_STR			= MSG_DISP|0x0001;

	private static final int MSG_TOAST				= 0xF000;
	public static final int MSG_TOAST_DISP			= MSG_TOAST|0x0001;



	/**
	 * A single shared target; calling setHandler again redirects all later messages from every
	 * sender.
	 */
	private static Handler msgHandler;

	public static void setHandler (Handler msghandler){
		msgHandler = msghandler;
	}

	/**
	 * obtainMessage(master) puts the code in what and binds the message to the handler, so the
	 * message is handled on that handler's thread.
	 */
	public static void sendMsg(int master) {
		msgHandler.sendMessage(msgHandler.obtainMessage(master));
	}

	public static void sendMsg(int master, String msgstr) {
		Bundle bundle = new Bundle();
		bundle.putString(REVSTR_STR,msgstr);
		Message msg = msgHandler.obtainMessage(master);
		msg.setData(bundle);
		msgHandler.sendMessage(msg);
	}

	public static void sendMsg(int master, byte[] msgbuf) {
		Bundle bundle = new Bundle();
		bundle.putByteArray(REVBUF_STR,msgbuf);
		Message msg = msgHandler.obtainMessage(master);
		msg.setData(bundle);
		msgHandler.sendMessage(msg);
	}

	/**
	 * The int is stored as a decimal string under REVARG_STR, so the receiver must parse it back;
	 * for 42 the bundle holds "42".
	 */
	public static void sendMsg(int master, int arg) {
		Bundle bundle = new Bundle();
		bundle.putString(REVARG_STR,String.valueOf(arg));
		Message msg = msgHandler.obtainMessage(master);
		msg.setData(bundle);
		msgHandler.sendMessage(msg);
	}

}
