package telvatra;

/**
 * value is the byte sent in SEND_BRIGHTNESS_ADJ_CMD_TO_HUD, and name goes into its status message.
 */
public enum Hud_BrightnessAdjustment {
	BRIGHTNESS_ADJUSTMENT_UP((byte) 0x01,"调高"), BRIGHTNESS_ADJUSTMENT_DOWN((byte) 0x02,"调低");

	private final byte value;
	private final String name;
	Hud_BrightnessAdjustment(byte v,String name) {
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
