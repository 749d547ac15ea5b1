package almeRen;

/**
 * CRC-32C (Castagnoli) of the OBD frames, reflected polynomial 0x82F63B78.
 */
public class Hud_OBDErrorCode {

	/**
	 * Continues from crc over the first len bytes of data; crc 0 starts a new sum. For example,
	 * "123456789" gives 0xE3069283.
	 */
	public static int pub_Crc32c(int crc, byte[] data, int len) {
		crc = ~crc;
		for (int i = 0; i < len; i++) {
			crc ^= data[i] & 0xFF;
			for (int k = 0; k < 8; k++)
				crc = (crc >>> 1) ^ (0x82F63B78 & -(crc & 1));
		}
		return ~crc;
	}
}
