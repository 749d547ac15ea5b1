package hud_Tools;

/**
 * 字节与数值转换。无 lendian 后缀的为大端（高字节在前）。
 */
public class Hud_Math {

	public static int byteToInt(byte[] b, int offset) {
		return ((b[offset] & 0xFF) << 24) | ((b[offset + 1] & 0xFF) << 16)
				| ((b[offset + 2] & 0xFF) << 8) | (b[offset + 3] & 0xFF);
	}

	public static byte[] intToByte(int value) {
		return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value };
	}

	public static int byteToIntlendian(byte[] b, int offset) {
		return (b[offset] & 0xFF) | ((b[offset + 1] & 0xFF) << 8)
				| ((b[offset + 2] & 0xFF) << 16) | ((b[offset + 3] & 0xFF) << 24);
	}

	public static byte[] intToBytelendian(int value) {
		return new byte[] { (byte) value, (byte) (value >>> 8), (byte) (value >>> 16), (byte) (value >>> 24) };
	}

	public static byte[] floatToByte(float value) {
		return intToByte(Float.floatToIntBits(value));
	}

	/**
	 * Every two hex digits give one byte of out, e.g. "0000D005" gives 00 00 D0 05.
	 */
	public static void hexStringToByteArray(String hex, byte[] out) {
		for (int i = 0; i + 1 < hex.length() && i / 2 < out.length; i += 2) {
			out[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) | Character.digit(hex.charAt(i + 1), 16));
		}
	}

	public static String byteArrayToHexString(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte v : b)
			sb.append(String.format("%02X", v & 0xFF));
		return sb.toString();
	}

	/**
	 * Hex text to int, e.g. "4123" gives 0x4123.
	 */
	public static int String2Hex(String str) {
		return (int) Long.parseLong(str.trim(), 16);
	}
}
