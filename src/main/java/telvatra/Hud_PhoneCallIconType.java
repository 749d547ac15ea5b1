package telvatra;

/**
 * value is the byte sent in SEND_PHONE_CALL_ICON_CMD_TO_HUD.
 */
public enum Hud_PhoneCallIconType {
	PHONE_CALL_ICON_NONE((byte) 0x00,"无来电"), PHONE_CALL_ICON_INCOMING((byte) 0x01,"来电"), PHONE_CALL_ICON_TALKING((byte) 0x02,"通话中");

	private final byte value;
	private final String name;
	Hud_PhoneCallIconType(byte v,String name) {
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
