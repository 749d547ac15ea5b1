/*
 * Lists the radar warning states, each with the byte it sends and a display label; the constructor
 * only stores both, and the getters return them.
 */
package telvatra;

/**
 * value is the byte sent in SEND_RADAR_INFO_TO_HUD.
 */
public enum Hud_RadarInfo {
	RADAR_INFO_NONE((byte) 0x00,"无预警"), RADAR_INFO_FRONT((byte) 0x01,"前方预警"), RADAR_INFO_REAR((byte) 0x02,"后方预警");

	private final byte value;
	private final String name;
	Hud_RadarInfo(byte v,String name) {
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
