/*
 * Maps each tyre pressure state to the byte SendTpmsToHud sends and to the Chinese label used in
 * its status message.
 */
package telvatra;

public enum Hud_TpmsStatus {
	TPMS_STATUS_UNDER_PRESSURE((byte) 0x00,"欠压"), TPMS_STATUS_NORMAL((byte) 0x01,"正常"), TPMS_STATUS_OVER_PRESSURE((byte) 0x02,"过压");

	private final byte value;
	private final String name;
	Hud_TpmsStatus(byte v,String name) {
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
