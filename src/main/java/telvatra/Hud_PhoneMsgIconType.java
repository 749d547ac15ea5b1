package telvatra;

/**
 * value is the byte sent in SEND_PHONE_MSG_CMD_TO_HUD, and name goes into its status message.
 */
public enum Hud_PhoneMsgIconType {
	PHONE_MSG_ICON_NONE((byte) 0x00,"无未读短信"), PHONE_MSG_ICON_UNREAD((byte) 0x01,"有未读短信");

	private final byte value;
	private final String name;
	Hud_PhoneMsgIconType(byte v,String name) {
		this.value = v;
		this.name  = name;
	}
	public byte getValue() {
		return value;
	}
    public String getNmae()
    {
        return  name;
    }
}
