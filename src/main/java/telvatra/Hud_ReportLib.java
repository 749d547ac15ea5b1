/*
 * Builds framed command packets for a HUD and queues them in a shared circular byte buffer. Each
 * enum constant pairs a command id with a length that counts the id byte plus its payload bytes.
 * The public Send and Request methods pack their arguments into a payload array and pass it with a
 * constant to sendCmdParser. sendCmdParser adds a header, masks the id and payload with a
 * per-frame key, appends a checksum and hands the frame to addSendBuffer. Some senders post a
 * status message, but only when the frame was queued.
 */
package telvatra;

import debug.LOG;

import almeRen.AlmeRen;

import hud_Tools.Hud_Display;
import hud_Tools.Hud_Math;

import garteria.Hud_MainMsg;

import java.util.Random;

/**
 * HUD 发送命令
 */
public enum Hud_ReportLib {
    REQUEST_HUD_VERSION(2, (byte) 0x00),
    REQUEST_HUD_MODEL(2, (byte) 0x01),
    SEND_TURN_ADVISE_TO_HUD(2, (byte) 0x02),
    SEND_TURN_DISTANCE_TO_HUD(6, (byte) 0x03),
    SEND_VEHICLE_SPEED_TO_HUD(5, (byte) 0x05),
    SEND_DEST_DISTANCE_TO_HUD(6, (byte) 0x06),
    SEND_CAM_DISTANCE_TO_HUD(5, (byte) 0x09),
    SEND_CAM_SPEED_LIMIT_TO_HUD(5, (byte) 0x12),
    SEND_ANIMATION_TO_HUD(2, (byte) 0x13),
    SEND_BRIGHTNESS_ADJ_CMD_TO_HUD(2, (byte) 0x14),
    SEND_ICON_DATA_TO_HUD(9, (byte) 0x15),
    SEND_PHONE_CALL_ICON_CMD_TO_HUD(2, (byte) 0x16),
    SEND_TPMS_TO_HUD(5, (byte) 0x17),
    SEND_DEST_REMAIN_TIME_TO_HUD(5, (byte) 0x18),
    SEND_RADAR_INFO_TO_HUD(2, (byte) 0x19),
    SEND_CLR_SCREEN_CMD_TO_HUD(2, (byte) 0x1A),
    SEND_TIME_TO_HUD(4, (byte) 0x1B),
    SEND_PHONE_MSG_CMD_TO_HUD(2, (byte) 0x1c),
    SEND_UI_MODE_TO_HUD(5, (byte) 0x1d),
    SEND_SPEED_ADJUST(4, (byte) 0x1f),
    REQUEST_HUD_BOOT_VER(5, (byte) 0x75), // 请求HUD的BOOT程序版本
    SEND_OBDTRANS_MODE_CMD_TO_HUD(2, (byte) 0x77), // 发送 OBD 传输模式切换指令
    SEND_OBD_CMD(5, (byte) 0x78),
    VALID_COMMAND(0xFF, (byte) 0xFF);

    private final byte cmd_id;

    /**
     * Length of the id byte plus the payload; sendCmdParser needs at least cmd_len - 1 payload
     * bytes and sends exactly that many, e.g. 6 for a five-byte distance payload.
     */
    private final int cmd_len;

    public static final int MAX_SEND_BUFFER_LEN = 10000;
    /**
     * Circular queue shared by all senders; frames are written at sendAddPointer and wrap to index
     * 0 past MAX_SEND_BUFFER_LEN.
     */
    public static byte[] sendBuffer = new byte[MAX_SEND_BUFFER_LEN];
    /**
     * Not changed anywhere in this file; addSendBuffer moves only sendAddPointer.
     */
    public static int sendProcPointer = 0;
    public static int sendAddPointer = 0;


    Hud_ReportLib(int len, byte id) {
        this.cmd_id = id;
        this.cmd_len = len;
    }

    public int getLibLen() {
        return this.cmd_len;
    }

    public byte getLibId() {
        return this.cmd_id;
    }

    static LOG L = new LOG(true, "Hud_ReportLib");

    private static boolean sendCmdParser(Hud_ReportLib reportLib, byte[] buff) {
        int cmdLen;

        cmdLen = reportLib.getLibLen();

        // For id 0x78 the declared length is replaced by the payload size plus the id byte, so
        // non-empty text is sent whole.
        if (0x78 == reportLib.getLibId()) {
            // OBD 命令长度随数据而定
            cmdLen = buff.length + 1;
        }
        // A null payload becomes a zero-filled array of cmd_len - 1 bytes, e.g. a single zero byte
        // for the version request.
        if (buff == null) {
            buff = new byte[cmdLen - 1];
        }
        // A payload shorter than cmd_len - 1 returns false and queues nothing; a longer one is cut
        // to cmd_len - 1 bytes.
        if (buff != null && cmdLen >= 2 && cmdLen <= (buff.length + 1)) { // 消息长度有效
            // Frame layout is two sync bytes, length, key, id, payload and checksum, so cmd_len 2
            // gives a 7-byte frame.
            byte[] sendCmdBuff = new byte[cmdLen + 5];
            int i;
            Random r = new Random();

            sendCmdBuff[0] = 0x5A;
            sendCmdBuff[1] = (byte) 0xA5;
            // Counts the bytes from the length byte through the last payload byte, e.g. 4 for a
            // one-byte payload.
            sendCmdBuff[2] = (byte) (cmdLen + 2);
            // Each frame gets a new key from 0 to 254; XOR with the key and 0xA9 is reversed by
            // applying the same XOR again.
            sendCmdBuff[3] = (byte) r.nextInt(255);
            sendCmdBuff[4] = (byte) (reportLib.getLibId() ^ sendCmdBuff[3] ^ 0xA9);
            for (i = 0; i < cmdLen - 1; i++) {
                sendCmdBuff[i + 5] = (byte) (buff[i] ^ sendCmdBuff[3] ^ 0xA9);
            }
            // The checksum covers cmd_len + 2 bytes starting at index 2, from the length byte
            // through the payload.
            sendCmdBuff[cmdLen + 4] = checkSum(sendCmdBuff, 2, (cmdLen + 2));
            addSendBuffer(sendCmdBuff, sendCmdBuff.length);
            return true;
        }
        return false;
    }

    /**
     * Returns the negated byte sum, so the covered bytes plus the result add to 0 modulo 256;
     * bytes summing to 0x30 give 0xD0.
     */
    private static byte checkSum(byte[] byteArray, int start, int len) {
        byte checkSum = 0;
        for (int i = start; i < (start + len); i++) {
            checkSum += byteArray[i];
        }

        return (byte) (0 - checkSum);
    }

    /**
     * 请求HUd版本号
     */
    public static void RequestHUDVersion() {
        sendCmdParser(REQUEST_HUD_VERSION, null);
    }

    /**
     * 请求HUd型号
     */
    public static void RequestHUDModel() {
        sendCmdParser(REQUEST_HUD_MODEL, null);
    }

    /**
     * 发送转向
     */
    public static void SendTurnAdviseToHud(Hud_TurnAdvise turn_adv) {
        byte[] byteArray = new byte[1];

        byteArray[0] = turn_adv.getValue();

        sendCmdParser(SEND_TURN_ADVISE_TO_HUD, byteArray);
    }

    /**
     * 发送转向距离
     */
    public static void SendTurnDistanceToHud(float distance, Hud_DistanceUnit unit) {
        // The payload is the four bytes from floatToByte followed by the unit byte, five bytes to
        // match cmd_len 6.
        byte[] dis = Hud_Math.floatToByte(distance);
        byte[] u = new byte[1];
        u[0] = unit.getValue();

        byte[] byteArray = new byte[5];
        System.arraycopy(dis, 0, byteArray, 0, 4);
        System.arraycopy(u, 0, byteArray, 4, 1);

        sendCmdParser(SEND_TURN_DISTANCE_TO_HUD, byteArray);
    }

    /**
     * 发送车速
     */
    public static void SendVehicleSpeedToHud(int speed)  {
        // With cmd_len 5 the first four bytes of the converted value are sent; fewer bytes make
        // sendCmdParser reject the call.
        byte[] byteArray = Hud_Math.intToByte(speed);

        sendCmdParser(SEND_VEHICLE_SPEED_TO_HUD, byteArray);
    }

    /**
     * 发送到目的地距离
     */
    public static void SendDestDistanceToHud(float distance, Hud_DistanceUnit unit) {
        byte[] dis = Hud_Math.floatToByte(distance);
        byte[] u = new byte[1];
        u[0] = unit.getValue();
        byte[] byteArray = new byte[5];

        System.arraycopy(dis, 0, byteArray, 0, 4);
        System.arraycopy(u, 0, byteArray, 4, 1);

        sendCmdParser(SEND_DEST_DISTANCE_TO_HUD, byteArray);
    }

    /**
     * 发送摄像距离
     */
    public static void SendCamDistanceToHud(int cam_dist) {
        byte[] byteArray = Hud_Math.intToByte(cam_dist);

        sendCmdParser(SEND_CAM_DISTANCE_TO_HUD, byteArray);
    }

    /**
     * 发送限速
     */
    public static void SendCamSpeedLimitToHud(int speed_limit) {
        byte[] byteArray = Hud_Math.intToByte(speed_limit);

        sendCmdParser(SEND_CAM_SPEED_LIMIT_TO_HUD, byteArray);
    }

    /**
     * 发送动画
     */
    public static void SendAnimationToHud(byte cmd) {
        byte[] byteArray = new byte[1];

        byteArray[0] = cmd;

        // The status message is posted only when the frame was queued.
        if (sendCmdParser(SEND_ANIMATION_TO_HUD, byteArray)) {
            Hud_MainMsg.sendMsg(Hud_MainMsg.MSG_COMMUNICATION_SEND_COMMAND, "动画显示" + cmd);
        }
    }

    /**
     * 亮度调整
     */
    public static void SendBrightnessAdjCmdToHud(Hud_BrightnessAdjustment adj) {
        byte[] byteArray = new byte[1];

        byteArray[0] = adj.getValue();

        if (sendCmdParser(SEND_BRIGHTNESS_ADJ_CMD_TO_HUD, byteArray)) {
            Hud_MainMsg.sendMsg(Hud_MainMsg.MSG_COMMUNICATION_SEND_COMMAND, "亮度" + adj.getNmae());
        }
    }

    /**
     * 发送段码数据
     */
    public static void SendIconDataToHud(byte[] icon_data) {

        // Any length other than 8 is dropped without a message, since cmd_len 9 needs exactly
        // eight bytes.
        if (icon_data.length != 8) {
            return;
        }

        if (sendCmdParser(SEND_ICON_DATA_TO_HUD, icon_data)) {
            Hud_MainMsg.sendMsg(Hud_MainMsg.MSG_COMMUNICATION_SEND_COMMAND, "段码数据");
        }
    }

    /**
     * 发送电话图标
     */
    public static void SendPhoneCallIconCmdToHud(Hud_PhoneCallIconType iconType) {
        byte[] byteArray = new byte[1];

        byteArray[0] = iconType.getValue();

        sendCmdParser(SEND_PHONE_CALL_ICON_CMD_TO_HUD, byteArray);
    }

    /**
     * 发送胎压
     */
    public static void SendTpmsToHud(Hud_TpmsStatus TireFL, Hud_TpmsStatus TireFR, Hud_TpmsStatus TireRL, Hud_TpmsStatus TireRR) {
        byte[] byteArray = {TireFL.getValue(), TireFR.getValue(), TireRL.getValue(), TireRR.getValue()};

        if (sendCmdParser(SEND_TPMS_TO_HUD, byteArray)) {
            Hud_MainMsg.sendMsg(Hud_MainMsg.MSG_COMMUNICATION_SEND_COMMAND, "胎压状态:" +
                    "左前轮（" + TireFL.getNmae() +
                    "）右前轮（" + TireFR.getNmae() +
                    "）左后轮（" + TireRL.getNmae() +
                    "）右后轮（" + TireRR.getNmae() + "）");
        }
    }

    /**
     * 请求HUD BOOT版本号
     */
    public static void RequstHudBootVer() {
        // A fixed four-byte payload, matching cmd_len 5.
        byte[] byteArray = {0x55, (byte) 0xAA, 0x55, (byte) 0xAA};

        sendCmdParser(REQUEST_HUD_BOOT_VER, byteArray);
    }

    /**
     * 发送剩余行车时间
     *
     * @param remainMinutes 剩余分钟
     */
    public static void SendDestRemainTimeToHud(int remainMinutes) {
        byte[] byteArray = Hud_Math.intToByte(remainMinutes);

        sendCmdParser(SEND_DEST_REMAIN_TIME_TO_HUD, byteArray);
    }

    /**
     * 发送雷达预警信息
     */
    public static void SendRadarInfoToHud(Hud_RadarInfo RadarInfo) {
        byte[] byteArray = new byte[1];

        byteArray[0] = RadarInfo.getValue();

        sendCmdParser(SEND_RADAR_INFO_TO_HUD, byteArray);
    }

    /**
     * 发送清屏指令
     */
    public static void SendClrScreenCmdToHud() {
        sendCmdParser(SEND_CLR_SCREEN_CMD_TO_HUD, null);
    }

    public static void SendOBDCmdToHud(String text) {
        L.d(text.getBytes());
        // getBytes uses the platform default charset, and the resulting byte count sets the frame
        // length.
        sendCmdParser(SEND_OBD_CMD, text.getBytes());
    }

    /**
     * 发送当前时间
     *
     * @param currentHour   [0,23]
     * @param currentMinute [0,59]
     */
    public static void SendTimeToHud(int currentHour, int currentMinute, int currentSecond) {
        byte[] timeBuffer = new byte[3];

        // An hour of 24 or more, or a minute or second of 60 or more, drops the command without a
        // message.
        if (currentHour >= 24 || currentMinute >= 60 || currentSecond >= 60) {
            return;
        }

        timeBuffer[0] = (byte) currentHour;
        timeBuffer[1] = (byte) currentMinute;
        timeBuffer[2] = (byte) currentSecond;

        sendCmdParser(SEND_TIME_TO_HUD, timeBuffer);
    }

    /**
     * 菜单模式
     */
    public static void SendUIModeToHud(int UIMode) {
        System.out.println("SendUIModeToHud(int mode)");
        byte[] byteArray = Hud_Math.intToByte(UIMode);

        if (sendCmdParser(SEND_UI_MODE_TO_HUD, byteArray)) {
            Hud_MainMsg.sendMsg(Hud_MainMsg.MSG_COMMUNICATION_SEND_COMMAND, "菜单模式" + UIMode);
        }
    }

    /**
     * 速度校准命令
     */
    public static void SendSpeedAdjust(int speed0, int speed1, int speed2) {
        // Each speed is cast to its low byte, e.g. 300 becomes 44.
        byte[] speedBuff = {(byte) speed0, (byte) speed1, (byte) speed2};

        if (sendCmdParser(SEND_SPEED_ADJUST, speedBuff)) {
            System.out.println("send speed adjust");
        } else {
            System.out.println("send speed adjust fail");
        }
    }

    /**
     * 收件箱图标
     */
    public static void SendPhoneMsgCmdToHud(Hud_PhoneMsgIconType iconType) {
        byte[] byteArray = new byte[1];

        byteArray[0] = iconType.getValue();

        if (sendCmdParser(SEND_PHONE_MSG_CMD_TO_HUD, byteArray)) {
            Hud_MainMsg.sendMsg(Hud_MainMsg.MSG_COMMUNICATION_SEND_COMMAND, "收件箱状态：" + iconType.getNmae());
        }
    }

    /**
     * Builds a frame by hand with the fixed key 0x55 instead of a random one, a length byte of 4,
     * one payload byte and a checksum over indexes 2 to 5. The frame is queued only while no OBD
     * upgrade is running; otherwise a toast is shown and nothing is sent.
     */
    public static void SendCmdtoHudChanOBDMode(byte state) {
        if (false == AlmeRen.isOBDUpgrading()) {
            int i;
            byte[] sendCmdBuff = new byte[7];
            sendCmdBuff[0] = 0x5A;
            sendCmdBuff[1] = (byte) 0xA5;
            sendCmdBuff[2] = 4;
            sendCmdBuff[3] = 0x55;
            sendCmdBuff[4] = (byte)(sendCmdBuff[3] ^ Hud_ReportLib.SEND_OBDTRANS_MODE_CMD_TO_HUD.getLibId() ^ 0xA9);
            for (i = 0; i < 1; i++) {
                sendCmdBuff[i + 5] = (byte) (sendCmdBuff[3] ^ state ^ 0xA9);
            }
            sendCmdBuff[6] = checkSum(sendCmdBuff, 2, 4);

            addSendBuffer(sendCmdBuff, sendCmdBuff.length);
        } else {
            Hud_Display.toast("OBD正在升级，稍安勿燥！");
        }
    }

    /**
     * Copies a frame into the circular buffer at sendAddPointer, splitting it at the end of the
     * array when it does not fit.
     */
    public static void addSendBuffer(byte[] buffer, int bufferLen)  {
        try {
            // An exact fit up to the end leaves the pointer at 10000; the next call then takes the
            // wrap branch with tailLen 0 and writes from index 0.
            if ((sendAddPointer + bufferLen) <= MAX_SEND_BUFFER_LEN) {
                System.arraycopy(buffer, 0, sendBuffer, sendAddPointer, bufferLen);
                sendAddPointer += bufferLen;
            } else {
                // Example: pointer 9995 and 7 bytes give tailLen 5, written at 9995 to 9999, and
                // headLen 2, written at 0 and 1, leaving the pointer at 2.
                int headLen = (sendAddPointer + bufferLen - MAX_SEND_BUFFER_LEN);
                int tailLen = bufferLen - headLen;

                System.arraycopy(buffer, 0, sendBuffer, sendAddPointer, tailLen);
                System.arraycopy(buffer, tailLen, sendBuffer, 0, headLen);
                sendAddPointer = headLen;
            }
        } catch (Exception e) {
            // A failed copy is printed and swallowed, and the pointer is not advanced.
            System.out.println("addSendBuffer Exception:" + e
                    + "\nsendAddPointer:" + sendAddPointer
                    + "\nbufferLen:" + bufferLen);
        }
    }
}
