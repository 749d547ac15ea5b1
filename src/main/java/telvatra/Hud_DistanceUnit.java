package telvatra;

/**
 * value is the unit byte after the 4 distance bytes in SEND_TURN_DISTANCE_TO_HUD and
 * SEND_DEST_DISTANCE_TO_HUD.
 */
public enum Hud_DistanceUnit {
	DISTANCE_UNIT_METER((byte) 0x00,"米"), DISTANCE_UNIT_KILOMETER((byte) 0x01,"公里");

	private final byte value;
	private final String name;
	Hud_DistanceUnit(byte v,String name) {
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
