/*
 * Bytes from the HUD link are written into a 1000-byte ring buffer by addRevBuffer, and the run
 * loop drains that buffer. Each byte goes to one of four places: the Ymodem upgrade parser while
 * an upgrade runs, a four-byte OBD reply assembler, an "$OBD" text-line extractor, or otherwise a
 * frame state machine. Frames are A5 5A, a length byte, a random byte, masked data and a checksum.
 * Each valid frame is unmasked and dispatched on its first byte to one of the enum constants.
 * Handlers cache the HUD version, model and boot version, post display messages and answer time
 * requests.
 */
package telvatra;

import debug.LOG;

import almeRen.Hud_OBDMsgStruct;
import almeRen.AlmeRen;
import almeRen.AlmeRenState;

import hud_Tools.Hud_Math;

import garteria.Hud_MainMsg;

import garrezo.Hud_Device;

import quareria.Hud_YmodemUpgrade;

import java.util.Calendar;

/**
 * Each constant pairs a length with a command id that is matched against the first unmasked data
 * byte. Lookup takes the first constant in declaration order whose id matches, so an id of 0xff
 * lands on VALID_COMMAND and is rejected.
 */
public enum Hud_ReceiveLib {
	SEND_HUD_VERSION	(0x05, (byte)0x80),// 上报HUD版本号
	SEND_HUD_MODEL		(0xff, (byte)0x81),// 上报HUD型号
	REQUEST_TIME		(0x02, (byte)0x9b),// 请求时间且上报获取时间
	SEND_HUD_BOOT		(0x06, (byte)0xf5),// BOOT版本号上报
	RECEIVE_OBDCH_STATE	(0x02, (byte)0xf7),// OBD转发应答通道命令
	VALID_COMMAND		(0xff, (byte)0xff)// 无效命令
	;
	
	/**
	 * One state per frame field; psta keeps the current state between calls, so a frame may arrive
	 * split over many buffer adds.
	 */
	private enum ParseState {
		SYN_A5, SYN_5A, LEN, RANDOM, DATA, CHKSUM;
	}

	private static final int MAX_REV_BUFFER_LEN	= 1000;
	private static final int MAX_REV_LEN		= 200;
	private static final int RECEIVE_DATA_DELAY	= 10;

	private static ParseState psta				= ParseState.SYN_A5;
	/**
	 * Holds the frame being parsed: the length byte at index 0, the random byte at 1 and data from
	 * 2 on; cmdcnt is the next write index.
	 */
	private static byte[] cmdparse				= new byte[MAX_REV_LEN];
	/**
	 * Ring filled by addRevBuffer at recAddPointer and drained by receiveParse at revProcPointer;
	 * the two being equal means nothing is pending.
	 */
	private static byte[] revBuffer				= new byte[MAX_REV_BUFFER_LEN];
	private static int revProcPointer			= 0;
	private static int recAddPointer			= 0;
	private static int cmdcnt					= 0;
	
	/**
	 * -1 means no version has been received yet; clearHudVersion restores it.
	 */
	private static int hudVersion				= -1;
	private static String hudVersionStr			= null;
	private static String hudModel				= null;
	private static String hudModel_tmp				= null;
	private static String hudBootVer			= null;
	private static String hudTitleStr			= null;
	private static String hudTitleStr1			= null;

	private static boolean isRunning = false;
	/**
	 * These flags make each MSG_DISP_STR announcement fire once, until ClearExistFlg resets them.
	 */
	private static int hudModelExist = 0;
	private static int hudVersionExist = 0;
	private static int hudBootVerExist = 0;
	
	public static void ClearExistFlg()
	{
		hudModelExist = 0;
		hudVersionExist = 0;
		hudBootVerExist = 0;
	}
	
	
	public static boolean isHUD_stateTrans = false;
	static LOG					L				= new LOG(true, "Hud_ReceiveLib");

	private final byte cmd_id;
	private final int cmd_len;

	Hud_ReceiveLib(int len, byte id) {
		this.cmd_id = id;
		this.cmd_len = len;
	}

	public int getLibLen() {
		return this.cmd_len;
	}

	public byte getLibId() {
		return this.cmd_id;
	}

	/**
	 * Advances the frame parser by one byte. A wrong second sync byte, or a length below 4, sends
	 * it back to hunting for A5; because the length is a signed byte, values 0x80 and above also
	 * fail. With LEN 4, index 0 gets 4, index 1 the random byte and indices 2 and 3 the data;
	 * cmdcnt then reaches 4 and the next byte is taken as the checksum.
	 */
	private static void receiveParseByte(byte temp) {
		switch (psta) {
		case SYN_A5:
			if (temp == (byte) 0xA5) {
				psta = ParseState.SYN_5A;
			}
			break;
		case SYN_5A:
			if (temp == (byte) 0x5A) {
				psta = ParseState.LEN;
			} else {
				psta = ParseState.SYN_A5;
			}
			break;
		case LEN:
			if (temp >= 4) {
				cmdcnt = 0;
				cmdparse[cmdcnt++] = temp;
				psta = ParseState.RANDOM;
			} else {
				psta = ParseState.SYN_A5;
			}
			break;
		case RANDOM:
			cmdparse[cmdcnt++] = temp;
			psta = ParseState.DATA;
			break;
		case DATA:
			cmdparse[cmdcnt++] = temp;
			if (cmdcnt >= cmdparse[0]) {
				psta = ParseState.CHKSUM;
			}
			break;
		case CHKSUM:
			psta = ParseState.SYN_A5;
			// The checksum covers the length, random and data bytes but not the sync bytes; on a
			// mismatch the frame is silently dropped.
			if (temp == checkSum(cmdparse, 0, cmdcnt)) {
				receiveCmdParser(cmdparse, cmdcnt);
			}
			break;
		}
	}

	/**
	 * Returns the negated byte sum, so the covered bytes plus the checksum add to zero modulo 256.
	 * Example: 04 10 20 30 sum to 0x64, which gives 0x9C.
	 */
	private static byte checkSum(byte[] byteArray, int start, int len) {
		byte checkSum = 0;
		for (int i = start; i < start + len; i++) {
			checkSum += byteArray[i];
		}
		return (byte) (0 - checkSum);
	}

	private static boolean receiveCmdParser(byte[] buff, int len) {
		boolean result = false;
		if (((byte) len == buff[0])) {
			// Drops the length and random bytes and XORs each data byte with the random byte and
			// 0xa9. With LEN 4 this yields two bytes: the command id, then one argument.
			byte[] recBuff = new byte[len - 2];
			for (int i = 0; i < (len - 2); i++) {
				recBuff[i] = (byte) (buff[i + 2] ^ buff[1] ^ 0xa9);
			}
			processReceivedCommand(recBuff);
			return true;
		}
		return result; 
	}

	/**
	 * Runs the handler of the constant whose id equals byte 0. Returns false for unknown ids or
	 * wrong payload lengths, and true otherwise.
	 */
	private static boolean processReceivedCommand(byte[] cmdBuffer) {
		byte cmdID = cmdBuffer[0];
		Hud_ReceiveLib cmd_lib = VALID_COMMAND;
		for (Hud_ReceiveLib lib : Hud_ReceiveLib.values()) {
			if (cmdID == lib.getLibId()) {
				cmd_lib = lib;
				break;
			}
		}
		
		L.d(cmdBuffer);
		switch (cmd_lib) {
		case SEND_HUD_VERSION:
			System.out.println("我進來了"+Hud_Device.getDevice().getAddress());
			// Needs the id plus four version bytes, which is a frame length byte of 7; the four
			// bytes become an int, shown as hex.
			if (cmdBuffer.length != 5) {
				return false;
			}
			hudVersion = Hud_Math.byteToInt(cmdBuffer, 1);
			hudVersionStr = Hud_Math.byteArrayToHexString(Hud_Math.intToByte(hudVersion));
			// The title is sent once both model and version are known and no title exists yet. The
			// model handler makes the same check, so whichever of the two arrives second sends it.
			if (hudModel != null) {
				if (!hudVersionExist()) {
					hudTitleStr = "HUD型号："+hudModel_tmp+"\n"+"HUD版本号："+ hudVersionStr;
					Hud_MainMsg.sendMsg(Hud_MainMsg.MSG_COMMUNICATION_SHOW_HUD_TITLE, hudTitleStr);
					hudTitleStr1 = hudVersionStr;
				}
			}
			if((hudVersionStr != null) && (hudVersionExist== 0))
			{
				hudVersionExist = 1;
				Hud_MainMsg.sendMsg(Hud_MainMsg.MSG_DISP_STR, "HUD  版本号："+hudVersionStr);			
			}
			break;

		case SEND_HUD_MODEL:
			// All bytes after the id are taken as the model text. hudModel_tmp gets a short
			// display name only for three known model strings and otherwise keeps its previous
			// value.
			int modelBufferLen = cmdBuffer.length - 1;
			hudModel = new String(cmdBuffer, 1, modelBufferLen);
			if(hudModel.equals("HS-E01"))
			hudModel_tmp = "H1";
			else if(hudModel.equals("HS-E02"))
			hudModel_tmp = "H2";
			else if(hudModel.equals("HS-E02-PI"))
			hudModel_tmp = "SPX-HUD200";

			if (hudVersionStr != null) {
				if (!hudVersionExist()) {
					hudTitleStr = "HUD型号："+hudModel_tmp+"\n"+"HUD版本号："+ hudVersionStr;
					Hud_MainMsg.sendMsg(Hud_MainMsg.MSG_COMMUNICATION_SHOW_HUD_TITLE, hudTitleStr);
					hudTitleStr1 = hudVersionStr;
				}
			}
			
			if((hudModel!= null) && (hudModelExist== 0))
			{
				hudModelExist = 1;
				Hud_MainMsg.sendMsg(Hud_MainMsg.MSG_DISP_STR, "HUD      型号："+hudModel);			
			}
			break;
		case REQUEST_TIME:		    //获取HUD请求时间
			// A time request carries only its id, which is a frame length byte of 4.
			if (cmdBuffer.length != 2) 
			{
				return false;
			}
			L.w("Run here Receive REQUEST_TIME");
			Calendar time = Calendar.getInstance();
			int chour = time.get(Calendar.HOUR_OF_DAY);
			int cminute = time.get(Calendar.MINUTE);
			int csecond = time.get(Calendar.SECOND);
			Hud_ReportLib.SendTimeToHud(chour, cminute, csecond);
			// After a finished Ymodem upgrade, the cached version, model, title and announce flags
			// are cleared, so the version request below fills them in again and announces them
			// afresh.
			if (Hud_YmodemUpgrade.isUpgradeFinishState()) {
				clearHudVersion();
				ClearExistFlg();
				Hud_YmodemUpgrade.upgradeComplete();
				Hud_MainMsg.sendMsg(Hud_MainMsg.MSG_COMMUNICATION_SEND_COMMAND, "升级成功！");	
			}
			Hud_MainMsg.sendMsg(Hud_MainMsg.MSG_COMMUNICATION_REQUEST_HUD_VERSION);
			break;
		case SEND_HUD_BOOT:		  	//获取HUD  boot版本
			// All bytes after the id are taken as boot version text, announced once per flag
			// reset.
			int bootBufferLen = cmdBuffer.length - 1;
			hudBootVer = new String(cmdBuffer, 1, bootBufferLen);	
			if((hudBootVer != null) && (hudBootVerExist == 0))
			{
				hudBootVerExist = 1;
				Hud_MainMsg.sendMsg(Hud_MainMsg.MSG_DISP_STR, "BOOT版本号："+hudBootVer);			
			}
			break;
		case RECEIVE_OBDCH_STATE:
			L.w("Run here Receive :",cmdBuffer[1]);
			// Byte 1 is the channel state. A 1 sets isHUD_stateTrans and, if an OBD upgrade is at
			// STATE_START, cancels its timeout and moves it to ATCHMODE. A 0 clears the flag and
			// returns OBD handling to idle; other values change nothing.
			if(cmdBuffer[1] == 1){
				isHUD_stateTrans = true;
				if(AlmeRen.upgradeState == AlmeRenState.STATE_START){
					Hud_MainMsg.sendMsg(Hud_MainMsg.MSG_UPGRADE_CANCEL_TIMEOUT); 
					AlmeRen.almeRenStateHandle(AlmeRenState.STATE_ATCHMODE);
					L.w("----------------enter ATCHMODE!");
				}
			}else if(cmdBuffer[1]==0){
				isHUD_stateTrans = false;
				L.w("Run here Receive0 !");
				AlmeRen.almeRenStateHandle(AlmeRenState.STATE_IDLE);
			}
			break;
		default:
			return false;
		}

		return true;
	}

	/**
	 * True only once a version, a model and a composed title are all cached; this check keeps the
	 * title from being sent twice.
	 */
	public static boolean hudVersionExist() {
		return ((hudVersion != -1) && (hudVersionStr != null)
				&& (hudModel != null) && (hudTitleStr != null));
	}

	public static boolean hudModelExist() {
		return hudModel != null;
	}

	
	/**
	 * Leaves hudModel_tmp and the boot version untouched; the announce flags are reset separately
	 * by ClearExistFlg.
	 */
	public static void clearHudVersion() {
		hudVersion = -1;
		hudVersionStr = null;
		hudModel = null;
		hudTitleStr = null;
		hudTitleStr1 = null;
	}

	public static int GetHudVersion() {
		return hudVersion;
	}

	public static String GetHudMode() {
		return hudModel;
	}
	public static String GetHudVersion1() {
		return hudTitleStr1;
	}
	public static String GetHudTitle() {
		return hudTitleStr;
	}

	public static boolean isRunning() {
		return isRunning;
	}

	public static void stop() {
		isRunning = false;
	}
	
	/**
	 * Blocking loop that, every 10 ms, parses all bytes queued since the last pass, until stop()
	 * clears isRunning. Both pointers are reset on entry, so bytes added before the call are
	 * discarded. An interrupt during the sleep is printed and the loop goes on.
	 */
	public static void run() {
		isRunning = true;
		recAddPointer = 0;
		revProcPointer = 0;
		while (isRunning) {
			try {
				Thread.sleep(RECEIVE_DATA_DELAY);
			} catch (InterruptedException e) {
				e.printStackTrace();
				Thread.interrupted();
			}
			// Everything received since the last pass is parsed, not one byte per pause.
			while (isRunning && revProcPointer != recAddPointer)
				receiveParse();
		}
	}

	/**
	 * Consumes pending input for the current mode, one byte per call. The exception is OBD text
	 * mode, which takes everything pending at once and resets both pointers.
	 */
	private static void receiveParse() {
		if (revProcPointer != recAddPointer) {
			if (!Hud_YmodemUpgrade.isUpgrading()) {
				if (AlmeRen.isOBDUpgrading() || AlmeRen.isOBDCmdTrasport()) {
					if (!AlmeRen.isOBDNeedReceiveString() && !AlmeRen.isOBDCmdTrasport()) {  
						// 将OBD升级过程中的四个字节的返回值进行拼装，之后交给receiveOBDParserData处理
						try {

							// Bytes gather in buffer at mcount across calls, and the fourth one
							// triggers the OBD reply parser. A result of 1 re-runs the OBD state
							// handler with its current state; a 0 discards all pending input.
							buffer[mcount++] = revBuffer[revProcPointer++];

							if(mcount == 4)
							{
								mcount = 0;
								byte ret = Hud_OBDMsgStruct.receiveOBDParserData(buffer);
								L.w(buffer);
								if(ret == 1)
								{
									AlmeRen.almeRenStateHandle(AlmeRen.upgradeState);
								}else if(ret == 0)
								{
									recAddPointer = 0;
									revProcPointer = 0;

								}

							}
						} catch (Exception e) {
							System.out.println(" OBD upgrade receiveParse"+e);
						}
					} else {
						int index_OBD;
						int index_CR;
						byte[] tempRecBuffer;

						// Copies the pending span out of the ring, in two pieces when it wraps.
						// Example: reader at 995 and writer at 5 gives 10 bytes, 995..999 then
						// 0..4.
						if (revProcPointer > recAddPointer) {
							tempRecBuffer = new byte[recAddPointer
									- revProcPointer + MAX_REV_BUFFER_LEN];
							System.arraycopy(revBuffer, revProcPointer,
									tempRecBuffer, 0, MAX_REV_BUFFER_LEN - revProcPointer);
							System.arraycopy(revBuffer, 0, tempRecBuffer, MAX_REV_BUFFER_LEN
									- revProcPointer, recAddPointer);
						} else {
							tempRecBuffer = new byte[recAddPointer
									- revProcPointer];
							System.arraycopy(revBuffer, revProcPointer,
									tempRecBuffer, 0, recAddPointer
											- revProcPointer);
						}
						recAddPointer = 0;
						revProcPointer = 0;
						// sb joins a line split over several reads, and anything before the first
						// "$OBD" is dropped. Only the first complete CR LF line is cut out and
						// parsed; the rest stays in sb. A parse error only logs the line.
						sb.append(new String(tempRecBuffer));
						index_OBD = sb.indexOf("$OBD");
						if (index_OBD != -1) {
							if (index_OBD != 0) {
								sb.delete(0, index_OBD);
							}
							index_CR = sb.indexOf("\r\n");
							if (index_CR != -1) {
								String str = sb.substring(0, index_CR + 2);
								sb.delete(0, index_CR + 2);
								try {
									Hud_OBDMsgStruct.parserOBDReceiveString(str);
								} catch (Exception e) {
									L.w(str);
								}
							}
						}
					}
				} else {
					receiveParseByte(revBuffer[revProcPointer++]);
				}
			} else {
				// Ymodem升级接收解析
				Hud_YmodemUpgrade.receiveUpgradeParseByte(revBuffer[revProcPointer++]);
			}
			// Wraps the read index back to 0 after the last slot.
			if (revProcPointer >= MAX_REV_BUFFER_LEN) {
				revProcPointer = 0;
			}
		}
	}
	
	/**
	 * Appends bufferLen bytes at the write index, splitting the copy when it runs past the end.
	 * Example: writer at 990 with 20 bytes puts 10 at 990..999 and 10 at 0..9, leaving the writer
	 * at 10.
	 */
	public static void addRevBuffer(byte[] buffer, int bufferLen) {
		if ((recAddPointer + bufferLen) <= MAX_REV_BUFFER_LEN) {
			System.arraycopy(buffer, 0, revBuffer, recAddPointer, bufferLen);
			recAddPointer += bufferLen;
		} else {
			int len_head = ((recAddPointer + bufferLen) - MAX_REV_BUFFER_LEN);
			int len_tail = bufferLen - len_head;
			System.arraycopy(buffer, 0, revBuffer, recAddPointer, len_tail);
			System.arraycopy(buffer, len_tail, revBuffer, 0, len_head);
			recAddPointer = len_head;
		}
	}
	/**
	 * Holds the OBD four-byte assembly (buffer, filled at mcount) and the OBD text (sb), both kept
	 * between receiveParse calls.
	 */
	private static byte[] buffer = new byte[4]; 
	public static byte mcount = 0;
	public static StringBuffer sb = new StringBuffer();
}
