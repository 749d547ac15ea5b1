/*
 * Drives a firmware transfer to the HUD over a YMODEM-style exchange. SendStartUpgradeToHud sends
 * a fixed start packet. Each byte the HUD answers with then goes to receiveUpgradeParseByte, which
 * reads it against upgradeState and sends the next frame. The order is start, file-name header,
 * numbered 1024-byte data packages, an end-of-transfer byte, then an empty header; each step waits
 * for the HUD's request byte or ACK, and a NACK resends the frame of the current state.
 * sendModemParser builds every frame and queues it through Hud_ReportLib, while progress, timeouts
 * and the result go out as Hud_MainMsg messages; all state is static and shared, so one transfer
 * runs at a time.
 */
package quareria;

import debug.LOG;

import hud_Tools.Hud_Display;

import telvatra.Hud_ReceiveLib;
import telvatra.Hud_ReportLib;

import garteria.Hud_MainMsg;

public class Hud_YmodemUpgrade {

	// 升级中包序号
	private static int currentPackageIndex = 0;
	// 升级包总序号
	private static int totalPackageIndex = 0;
	// Modem协议升级状态
	private static Hud_YmodemUpgradeState upgradeState = Hud_YmodemUpgradeState.MODEM_STATE_IDLE;
	// modem升级文件
	private static Hud_YmodemUpgradeFile upgradeFile = Hud_YmodemUpgradeFile.INVALID;
	static LOG L = new LOG(true, "Hud_YmodemUpgrade");
	/**
	 * 初始化
	 */
	public static void init_YmodemUpgrade() {
		// Resets the counters, drops the loaded file bytes and returns to IDLE; unlike
		// close_YmodemUpgrade, this also clears the state.
		currentPackageIndex = 0;
		totalPackageIndex = 0;
		Hud_YmodemUpgradeFile.clearUpgradeFile();
		upgradeState = Hud_YmodemUpgradeState.MODEM_STATE_IDLE;
	}

	/**
	 * 关闭升级功能
	 */
	public static void close_YmodemUpgrade() {
		// Clears the counters and file bytes but leaves upgradeState as it is, so isUpgrading
		// keeps giving its previous answer.
		currentPackageIndex = 0;
		totalPackageIndex = 0;
		Hud_YmodemUpgradeFile.clearUpgradeFile();
	}
	
	/**
     * 判断升级是否处于传输完成，发送下载命令状态
     * 
     * @return true-是 false-否
     */
    public static boolean isUpgradeFinishState() {
        return (upgradeState == Hud_YmodemUpgradeState.MODEM_STATE_FIN);
    }

	/**
	 * 判断升级功能是否使用
	 * 
	 * @return true 在使用
	 */
	public static boolean isUpgrading() {
		// True from START through SOH_FIN, that is, from the start packet until the final ACK is
		// handled.
		return upgradeState != Hud_YmodemUpgradeState.MODEM_STATE_IDLE && upgradeState != Hud_YmodemUpgradeState.MODEM_STATE_FIN;
	}
	
	/**
     * 升级完成,处理升级参数
     */
    public static void upgradeComplete() {
        upgradeState = Hud_YmodemUpgradeState.MODEM_STATE_IDLE;
        currentPackageIndex = 0;
        totalPackageIndex = 0;
    }
	
	/**
	 * 检查HUD版本是否需要升级
	 * 
	 * @param hudModel Hud型号定义
	 * @param hudDeviceName Hud设备名
	 * @param hudVersion Hud版本定义
	 * @return true 需要升级
	 */
	public static boolean upgradeHudCheck(String hudModel, String hudDeviceName, int hudVersion) {
		// Returns false when either name is null, when no entry fits, or when the versions say the
		// HUD is current. As a side effect it sets the shared upgradeFile, which the header step
		// and getUpgradeFile read later.
		boolean needUpgrade = false;
		if(hudModel != null && hudDeviceName != null) {
			
			// Reset first, so a failed match never leaves a file chosen by an earlier check.
			upgradeFile = Hud_YmodemUpgradeFile.INVALID;
			for(Hud_YmodemUpgradeFile item : Hud_YmodemUpgradeFile.values()) {
				// matches needs the whole name to fit. The pattern takes any prefix, then the
				// entry's device name with its last character made repeatable by the trailing *,
				// so "X ADAYO HUD" and "X ADAYO HU" both fit. INVALID's null model never equals,
				// and the first fitting entry wins.
				if(hudModel.equals(item.getFileModel()) && hudDeviceName.matches(".*" + item.getFileDeviceName() + "*")) {
					// 当前文件定义有效，设置为当前升级使用文件
					upgradeFile = item;
					break;
				}
			}
			
			if(upgradeFile != Hud_YmodemUpgradeFile.INVALID) {
				int version = upgradeFile.getFileVersion();
				System.out.println("upgradeHudCheck." + version);
				// HUD版本不低于文件版本，或文件版本无效时无需升级
				if((hudVersion >= version && hudVersion != -1) || version == -1) {
					;
				} else {
					needUpgrade = true;
				}
			}
		}
		return needUpgrade;
	}
	
	/**
	 * 获取当前升级的文件名
	 * 
	 * @return hudUpgradeFile 正在升级的文件
	 */
	public static Hud_YmodemUpgradeFile getUpgradeFile() {
		return upgradeFile;
	}
	
	/**
	 * 解析接收的Modem
	 * 
	 * @param modem Modem命令
	 */
	public static boolean receiveUpgradeParseByte(byte modem) {
		// Unknown bytes stay MODEM_INVALID and fall to the outer default, which returns false;
		// true means the byte was acted on in the current state.
		Hud_YmodemReceiveLib modem_lib = Hud_YmodemReceiveLib.MODEM_INVALID;

		for(Hud_YmodemReceiveLib item : Hud_YmodemReceiveLib.values()) {
			if(modem == item.getLibModem()) {
				modem_lib = item;
				break;
			}
		}
		L.w("receiveUpgradeCmd : Receive " + modem_lib.toString() + " State : " + upgradeState.toString() );
		switch (modem_lib) {
		case MODEM_C:
			switch (upgradeState) {
			case MODEM_STATE_START:
				// 申请发送文件头文件
				SendUpgradeFileHeaderToHud();
				break;
			// The header was ACKed and the HUD now asks for data. Packages are numbered from 1 in
			// 1024-byte steps, rounded up: fileLen 2500 gives 3 packages of 1024, 1024 and 452 bytes,
			// and fileLen 3072 gives 3 full ones.
			case MODEM_STATE_SOH_END:
				// 发送文件
				currentPackageIndex = 1;
				totalPackageIndex = (Hud_YmodemUpgradeFile.fileLen + 1023) / 1024;
				SendUpgradeFilePackageToHud();
				break;
			// A C byte after the end-of-transfer ACK asks for the closing header, which is sent
			// with index 0 like any header.
			case MODEM_STATE_EOT_END:
				currentPackageIndex = 0;
				SendUpgradePackageFinishToHud();
				break;
			default:
				return false;
			}
			break;
		case MODEM_ACK:
			switch (upgradeState) {
			// The header ACK is only recorded here; the data phase starts on the HUD's next C
			// byte.
			case MODEM_STATE_SOH:
				upgradeState = Hud_YmodemUpgradeState.MODEM_STATE_SOH_END;
				break;
			case MODEM_STATE_STX:
				// The index moves only on ACK, so a NACK in this state resends the same package.
				// With 3 packages, the ACK of package 3 makes the index 4, and the end-of-transfer
				// byte goes out.
				currentPackageIndex++;
				if(currentPackageIndex > totalPackageIndex)
					SendUpgradeFileFinishToHud();
				else
					SendUpgradeFilePackageToHud();
				break;
			case MODEM_STATE_EOT:
				upgradeState = Hud_YmodemUpgradeState.MODEM_STATE_EOT_END;
				break;
			case MODEM_STATE_SOH_FIN:
				// 升级完成
				Hud_MainMsg.sendMsg(Hud_MainMsg.MSG_UPGRADE_FINISH);
				// FIN holds only briefly, because upgradeComplete below returns the state to IDLE
				// within the same call.
				upgradeState = Hud_YmodemUpgradeState.MODEM_STATE_FIN;
				Hud_MainMsg.sendMsg(Hud_MainMsg.MSG_UPGRADE_CANCEL_TIMEOUT);
				Hud_ReceiveLib.clearHudVersion();
				Hud_ReceiveLib.ClearExistFlg();
				upgradeComplete();
				Hud_MainMsg.sendMsg(Hud_MainMsg.MSG_COMMUNICATION_SEND_COMMAND, "升级成功！");
				break;
			default:
				return false;
			}
			break;
		case MODEM_NACK:
			switch (upgradeState) {
			case MODEM_STATE_SOH:
				// 重新发送文件头文件
				SendUpgradeFileHeaderToHud();
				break;
			case MODEM_STATE_STX:
				// 发送文件
				SendUpgradeFilePackageToHud();
				break;
			case MODEM_STATE_EOT:
				// 发送包传输完成
				SendUpgradeFileFinishToHud();
				break;
			case MODEM_STATE_SOH_FIN:
				// 所有包传输完成
				SendUpgradePackageFinishToHud();
				break;
			default:
				return false;
			}
			break;
		default:
			return false;
		}
		return true;
	}

	/**
	 * 发送Modem
	 * 
	 * @param reportLib Modem指令定义
	 * @param buff 数据区
	 */
	public static boolean sendModemParser(Hud_YmodemSendLib reportLib, byte[] buff) {
		// Handles five frame kinds and returns true for each; any other kind posts
		// MSG_UPGRADE_ERROR and returns false.
		boolean result = false;

		L.w("sendModemParser : Send " + reportLib.toString() );
		switch(reportLib) {
		case MODEM_SOH:
		case MODEM_STX:
			// A frame is the type byte, the index, its ones' complement, getLibLen data bytes,
			// then two CRC bytes, so its length is getLibLen + 5.
			byte[] sendCmdBuff = new byte[reportLib.getLibLen() + 5];
			// 发送头信息
			sendCmdBuff[0] = reportLib.getLibModem();
			// 信息序号
			sendCmdBuff[1] = (byte) (currentPackageIndex & 0xff);
			// Index 3 gives 0x03 then 0xFC; only the low eight bits are sent, so package 257 goes
			// out as 0x01, just like package 1.
			sendCmdBuff[2] = (byte) (~sendCmdBuff[1]);
			L.w("pakageIndex : " + currentPackageIndex);
			// 传送的信息数据
			int buffLen = 0;
			
			if(buff == null) 
				buffLen = 0;
			else {
				// Data longer than the block is cut to getLibLen; a null buff, as sent for the
				// closing header, leaves an all-zero block.
				if(buff.length <= reportLib.getLibLen())
					buffLen = buff.length;
				else
					buffLen = reportLib.getLibLen();
				System.arraycopy(buff, 0, sendCmdBuff, 3, buffLen);
			}
			// 信息长度不足充填0
			int paddingLen = reportLib.getLibLen() - buffLen;
			// A new Java array is zero-filled, so this copies zeros after the data; for example, a
			// 452-byte last package in a 1024-byte block gets 572 zero bytes.
			if(paddingLen > 0) {
				byte[] padding = new byte[reportLib.getLibLen() - buffLen];
				System.arraycopy(padding, 0, sendCmdBuff, (buffLen + 3), padding.length);
			}
			// 信息CRC校验
			byte[] crc = YmodemCrc(sendCmdBuff, 3, reportLib.getLibLen());
			System.arraycopy(crc, 0, sendCmdBuff, reportLib.getLibLen() + 3, crc.length);

			// 将命令组成的完整buffer加入发送队列
			Hud_ReportLib.addSendBuffer(sendCmdBuff, sendCmdBuff.length);
			result = true;
			break;
		case MODEM_EOT:
			// 发送传输结束符
			sendCmdBuff = new byte[1];
		    sendCmdBuff[0] = reportLib.getLibModem();
			// 将命令组成的完整buffer加入发送队列
			Hud_ReportLib.addSendBuffer(sendCmdBuff, sendCmdBuff.length);
			result = true;
			break;
		// The caller's buffer is queued unchanged, with no framing or CRC, so buff must not be
		// null here.
		case MODEM_START:
			// 将命令组成的完整buffer加入发送队列
			Hud_ReportLib.addSendBuffer(buff, buff.length);
			result = true;
			break;
		case MODEM_TIMEOUT:
			// 发送CAN
			sendCmdBuff = new byte[2];
			// The byte is sent twice, and the upgrade is abandoned: error and version-request
			// messages are posted, a toast is shown, and the state returns to IDLE before the
			// bytes are queued.
			sendCmdBuff[0] = reportLib.getLibModem();
			sendCmdBuff[1] = reportLib.getLibModem();
			Hud_MainMsg.sendMsg(Hud_MainMsg.MSG_UPGRADE_ERROR);
			Hud_MainMsg.sendMsg(Hud_MainMsg.MSG_COMMUNICATION_REQUEST_HUD_VERSION);
			Hud_Display.toast("升级失败，请重新升级");
			upgradeState = Hud_YmodemUpgradeState.MODEM_STATE_IDLE;
			// 将命令组成的完整buffer加入发送队列
			Hud_ReportLib.addSendBuffer(sendCmdBuff, sendCmdBuff.length);
			result = true;
			break;
		default:
			Hud_MainMsg.sendMsg(Hud_MainMsg.MSG_UPGRADE_ERROR);
			break;
		}
		return result;
	}

	/**
	 * Bitwise CRC-16 with polynomial 0x1021 and initial value 0, computed over len bytes from
	 * start, most significant bit first, and returned high byte then low byte. This is the CRC-16
	 * that XMODEM and YMODEM use; a single 0x00 byte gives 0x0000.
	 */
	private static byte[] YmodemCrc(byte []byteArray, int start, int len) {
		short crc = 0;
		for (int i = 0; i < len; i++) {
			// Shifting the byte left 8 sign-extends negative bytes, but the cast to short keeps
			// only the low 16 bits, so only the byte's own eight bits reach the top of crc.
			crc = (short) ((crc) ^ (byteArray[(start + i)] << 8));
			for (int j = 0; j < 8; j++) {
				// crc is a short, and when promoted to int its bit 15 stays bit 15, so this tests
				// the top bit.
				if ((crc & 0x8000) != 0) {
					crc = (short) ((crc << 1) ^ 0x1021);
				} else {
					crc <<= 1;
				}
			}
		}

		byte[] result = { (byte) (crc >> 8 & 0xFF),	(byte) (crc & 0xFF) };
		return result;
	}

	/**
	 * The bytes are queued as they stand through MODEM_START. Only once queued does the state move
	 * to START and the timeout message go out; the HUD's C byte then triggers the header.
	 */
	public static void SendStartUpgradeToHud() {
		// 触发开始升级（0x5A 0xA5 0x07 模组协议版本 Modem协议版本 Modem小版本 HUD版本 校验）
		byte[] byteArray = new byte[10];
		byteArray[0] = 0x5A; // HEAD --> HEAD_UPGRADE
		byteArray[1] = (byte) 0xA5;	// HEAD --> HEAD_UPGRADE
		byteArray[2] = 0x07; // TYPEID
		byteArray[3] = 0x00; // 模组协议
		byteArray[4] = 0x59; // Modem协议版本
		byteArray[5] = (byte) 0xFC;	// Modem协议版本
		byteArray[6] = 0x03; // Modem小版本
		byteArray[7] = (byte) 0xFC; // HUD版本
		byteArray[8] = 0x03; // HUD版本
		byteArray[9] = (byte) 0xA2; // 校验
		
		// 发送至HUD
		if(sendModemParser(Hud_YmodemSendLib.MODEM_START, byteArray) == true) {
			upgradeState = Hud_YmodemUpgradeState.MODEM_STATE_START;
			Hud_MainMsg.sendMsg(Hud_MainMsg.MSG_UPGRADE_STARTED);
			Hud_MainMsg.sendMsg(Hud_MainMsg.MSG_UPGRADE_START_TIMEOUT);
		}
	}

	/**
	 * The header data is the file name's bytes in the platform default charset. With INVALID
	 * selected the name is null, nothing is sent, and the state stays unchanged.
	 */
	private static void SendUpgradeFileHeaderToHud() {
		// 获取要升级文件的文件名
		String nameStr = Hud_YmodemUpgrade.upgradeFile.getFileName();
		
		if(nameStr != null) {
			L.w("SendUpgradeFileHeaderToHud : " + nameStr);
			byte[] fileName = nameStr.getBytes();
			byte[] byteArray = new byte[fileName.length];
			System.arraycopy(fileName, 0, byteArray, 0, fileName.length);
			
			currentPackageIndex = 0;
			
			// 发送至HUD
			if(sendModemParser(Hud_YmodemSendLib.MODEM_SOH, byteArray) == true) {
				upgradeState = Hud_YmodemUpgradeState.MODEM_STATE_SOH;
				Hud_MainMsg.sendMsg(Hud_MainMsg.MSG_UPGRADE_PROGRESS_CHANGED, 0);
			}
		}
	}
	/**
	 * Package n is taken from offset (n-1)*1024, with its length being the remainder capped at
	 * 1024. Both branches give that remainder for the last package, for example 52 bytes for
	 * package 3 when fileLen is 2100. Expects the file bytes to be loaded and currentPackageIndex
	 * to start at 1.
	 */
	private static void SendUpgradeFilePackageToHud() {
		Hud_YmodemSendLib reportLib = Hud_YmodemSendLib.MODEM_STX;
		int packageLen = 0;
		if(currentPackageIndex == totalPackageIndex && (Hud_YmodemUpgradeFile.fileLen - (totalPackageIndex - 1) * 1024) <= 128) {
			packageLen = Hud_YmodemUpgradeFile.fileLen - (totalPackageIndex - 1) * 1024;
		}
		else { 
			if((Hud_YmodemUpgradeFile.fileLen - (currentPackageIndex - 1) * 1024) <= 1024)
				packageLen = Hud_YmodemUpgradeFile.fileLen - (currentPackageIndex - 1) * 1024;
			else
				packageLen = 1024;
		
		}

		byte[] byteArray = new byte[packageLen];
		System.arraycopy(Hud_YmodemUpgradeFile.upgradeFile, ((currentPackageIndex - 1) * 1024 ), byteArray, 0, packageLen);

		if(sendModemParser(reportLib, byteArray) == true) {
			// Progress is the share of packages sent, for example 66 for package 2 of 3; it
			// reaches 100 with the last package.
			int percent = 100;
			if(totalPackageIndex > 0)
				percent = currentPackageIndex * 100 / totalPackageIndex;
			
			upgradeState = Hud_YmodemUpgradeState.MODEM_STATE_STX;
			Hud_MainMsg.sendMsg(Hud_MainMsg.MSG_UPGRADE_PROGRESS_CHANGED, percent);
		}
	}
	private static void SendUpgradeFileFinishToHud() {
		if(sendModemParser(Hud_YmodemSendLib.MODEM_EOT, null) == true) {
			upgradeState = Hud_YmodemUpgradeState.MODEM_STATE_EOT;
			Hud_MainMsg.sendMsg(Hud_MainMsg.MSG_UPGRADE_START_TIMEOUT);
		}
	}

	/**
	 * The closing header carries null data, so it has index 0 and an all-zero block, which in
	 * YMODEM means no further file follows; the HUD's ACK to it ends the upgrade.
	 */
	private static void SendUpgradePackageFinishToHud() {
		if(sendModemParser(Hud_YmodemSendLib.MODEM_SOH, null) == true) {
			upgradeState = Hud_YmodemUpgradeState.MODEM_STATE_SOH_FIN;
			Hud_MainMsg.sendMsg(Hud_MainMsg.MSG_UPGRADE_START_TIMEOUT);
		}
	}
}
