/*
 * Maps each receive-side YMODEM control code to its byte, with a payload length of zero for all
 * four; 0xff cast to byte holds -1.
 */
package quareria;

public enum Hud_YmodemReceiveLib {
    /**
     * 接收协议通信关键字
     */
    MODEM_ACK ((byte)0x06, 0),
    MODEM_NACK ((byte)0x15, 0),
    MODEM_C ((byte)0x43, 0),
    MODEM_INVALID ((byte)0xff, 0);

    private final byte modem;
    private final int cmd_len;

    Hud_YmodemReceiveLib (byte Modem, int len) {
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
