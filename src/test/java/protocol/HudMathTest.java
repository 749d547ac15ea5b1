/*
 * Checks Hud_Math's byte conversions and Hud_OBDErrorCode's CRC-32C on fixed inputs, with no
 * Android runtime.
 */
package protocol;

import static org.junit.Assert.*;

import almeRen.Hud_OBDErrorCode;
import hud_Tools.Hud_Math;
import quareria.Hud_YmodemUpgradeFile;

import org.junit.Test;

/** Byte conversions the upgrade and OBD paths rely on. */
public class HudMathTest {

	@Test
	public void fileVersionsRoundTripToTheHexInTheirNames() {
		assertEquals(0xD005, Hud_YmodemUpgradeFile.HS_E01.getFileVersion());
		assertEquals(0xB00D, Hud_YmodemUpgradeFile.HS_E02.getFileVersion());
		assertEquals(0xA00C, Hud_YmodemUpgradeFile.HS_E02_PI.getFileVersion());
		assertEquals(-1, Hud_YmodemUpgradeFile.INVALID.getFileVersion());
		// For each real file, the version written as four big-endian bytes in hex must appear in
		// the file name, and reading the bytes back must give the version again.
		for (Hud_YmodemUpgradeFile f : new Hud_YmodemUpgradeFile[] { Hud_YmodemUpgradeFile.HS_E01,
				Hud_YmodemUpgradeFile.HS_E02, Hud_YmodemUpgradeFile.HS_E02_PI }) {
			byte[] b = Hud_Math.intToByte(f.getFileVersion());
			assertEquals(f.getFileModel() + "_" + Hud_Math.byteArrayToHexString(b) + ".bin", f.getFileName());
			assertEquals(f.getFileVersion(), Hud_Math.byteToInt(b, 0));
		}
	}

	@Test
	public void littleEndianPair() {
		byte[] b = Hud_Math.intToBytelendian(0x11223344);
		assertArrayEquals(new byte[] { 0x44, 0x33, 0x22, 0x11 }, b);
		assertEquals(0x11223344, Hud_Math.byteToIntlendian(b, 0));
		// Reading from offset 1 skips the leading 9; FE FF FF FF read little-endian is 0xFFFFFFFE,
		// which is -2 as an int.
		assertEquals(-2, Hud_Math.byteToIntlendian(new byte[] { 9, (byte) 0xFE, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF }, 1));
	}

	@Test
	public void crc32cCheckValueAndContinuation() {
		byte[] d = "123456789xyz".getBytes();
		// Only the first 9 bytes are used, so the xyz tail has no effect. Passing the CRC of 1234
		// as the start value for 56789 must give the one-pass result.
		assertEquals(0xE3069283, Hud_OBDErrorCode.pub_Crc32c(0, d, 9));
		assertEquals(0xE3069283, Hud_OBDErrorCode.pub_Crc32c(Hud_OBDErrorCode.pub_Crc32c(0, "1234".getBytes(), 4), "56789".getBytes(), 5));
	}
}
