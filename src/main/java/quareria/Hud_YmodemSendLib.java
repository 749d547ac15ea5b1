/*
 * Maps each send-side YMODEM code to its byte and data length: SOH frames carry 128 bytes, STX
 * frames 1024, and the others none.
 */
package quareria;

public enum Hud_YmodemSendLib {
    /**
     * 发送协议通信关键字
     */
    MODEM_SOH ((byte)0x01, 128),
    MODEM_STX ((byte)0x02, 1024),
    MODEM_EOT ((byte)0x04, 0),
    MODEM_START ((byte)0x80, 0),
    MODEM_TIMEOUT ((byte)0xca, 0);

    private final byte modem;
    private final int cmd_len;
    Hud_YmodemSendLib (byte Modem, int len) {
        modem = Modem;
        cmd_len = len;
    }

    public int getLibLen () {
        return cmd_len;
    }

    public byte getLibModem () {
        return modem;
    }
}
