/*
 * Tests the frame layer with no connection. takeFrame reads the app's outgoing ring buffer at
 * sendProcPointer the way the HUD decodes it, then advances the pointer, so each test checks what
 * a Hud_ReportLib send queued. hudFrame builds frames in the other direction for Hud_ReceiveLib,
 * which parses on its own thread. reset puts the static pointers, the received version and the
 * flags back, so no test leaks into the next.
 */
package protocol;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import garrezo.Hud_Device;
import garteria.GarteRia;
import hud_Tools.Hud_Math;
import hudstandin.HudStandIn;
import telvatra.Hud_BrightnessAdjustment;
import telvatra.Hud_ReceiveLib;
import telvatra.Hud_ReportLib;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Frames between phone and HUD: what the app queues, and what it accepts from the HUD. */
@RunWith(RobolectricTestRunner.class)
public class HudFrameTest {

	@After
	public void reset() {
		Hud_ReportLib.sendAddPointer = Hud_ReportLib.sendProcPointer = 0;
		Hud_ReceiveLib.clearHudVersion();
		Hud_ReceiveLib.ClearExistFlg();
	}

	/** Reads the frame at sendProcPointer as the HUD must, checks its framing, returns id + payload. */
	private static byte[] takeFrame() {
		int n = Hud_ReportLib.MAX_SEND_BUFFER_LEN, p = Hud_ReportLib.sendProcPointer;
		byte[] b = Hud_ReportLib.sendBuffer;
		assertEquals(0x5A, b[p % n] & 0xFF);
		assertEquals(0xA5, b[(p + 1) % n] & 0xFF);
		// LEN counts itself, KEY and the encoded id and data, so id plus payload is LEN - 2 bytes.
		// Every index is taken modulo the ring size because a frame may wrap.
		int len = b[(p + 2) % n] & 0xFF, key = b[(p + 3) % n], sum = len + key;
		byte[] out = new byte[len - 2];
		for (int i = 0; i < out.length; i++) {
			byte e = b[(p + 4 + i) % n];
			sum += e;
			// Each byte is decoded by XOR with KEY and 0xA9, the same mask hudFrame applies.
			out[i] = (byte) (e ^ key ^ 0xA9);
		}
		// The checksum byte brings LEN, KEY, the encoded bytes and itself to 0 modulo 256.
		assertEquals("checksum", 0, (sum + b[(p + 2 + len) % n]) & 0xFF);
		// A frame takes LEN + 3 bytes: two header bytes, the LEN bytes and the checksum. For
		// example, SendSpeedAdjust has 4 bytes of id and data, so LEN is 6 and the frame is 9
		// bytes.
		Hud_ReportLib.sendProcPointer = (p + len + 3) % n;
		assertEquals("frame ends where the next one starts", Hud_ReportLib.sendAddPointer, Hud_ReportLib.sendProcPointer);
		return out;
	}

	@Test
	public void queuedFramesDecodeAsTheHudReadsThem() {
		Hud_ReportLib.SendSpeedAdjust(60, 80, 300);
		// (byte) 300 is 44: the third speed keeps only its low byte.
		assertArrayEquals(new byte[] { 0x1F, 60, 80, (byte) 300 }, takeFrame());

		// OBD text sets the length itself
		Hud_ReportLib.SendOBDCmdToHud("AT+GETDTC\r\n");
		byte[] obd = takeFrame();
		assertEquals(0x78, obd[0]);
		assertEquals("AT+GETDTC\r\n", new String(obd, 1, obd.length - 1));

		// a 7-byte frame 3 bytes before the end wraps to the start of the ring
		Hud_ReportLib.sendAddPointer = Hud_ReportLib.sendProcPointer = Hud_ReportLib.MAX_SEND_BUFFER_LEN - 3;
		Hud_ReportLib.SendBrightnessAdjCmdToHud(Hud_BrightnessAdjustment.BRIGHTNESS_ADJUSTMENT_UP);
		// A 7-byte frame started 3 bytes before the end puts 3 bytes at the end and 4 at the
		// start, so the add pointer wraps to 4.
		assertEquals(4, Hud_ReportLib.sendAddPointer);
		assertArrayEquals(new byte[] { 0x14, 0x01 }, takeFrame());
	}

	@Test
	public void autoSendCommandTogglesSendingTheTimerCounter() {
		// The first call starts the repeating send and the second stops it. If sendAddPointer does
		// not grow for 600 ms, sending has stopped.
		GarteRia.autoSendCommand();
		assertTrue(HudStandIn.waitFor(() -> Hud_ReportLib.sendAddPointer > 0, 3000));
		GarteRia.autoSendCommand();
		HudStandIn.waitFor(() -> false, 100);
		int end = Hud_ReportLib.sendAddPointer;
		HudStandIn.waitFor(() -> false, 600);
		assertEquals("toggled off again", end, Hud_ReportLib.sendAddPointer);
		// 10 is LEN 7 plus 3, so id and a four-byte counter, and takeFrame's end check holds for
		// that frame alone.
		Hud_ReportLib.sendAddPointer = 10; // the first frame: SEND_CAM_DISTANCE with the 200 ms counter
		byte[] f = takeFrame();
		assertEquals(0x09, f[0]);
		assertTrue(Hud_Math.byteToInt(f, 1) > 0);
	}

	/** A5 5A LEN KEY ID^KEY^A9 data^KEY^A9.. CHK, LEN counting LEN..last data byte. */
	private static byte[] hudFrame(int id, byte... data) {
		int key = 0x3C;
		byte[] f = new byte[data.length + 6];
		f[0] = (byte) 0xA5;
		f[1] = 0x5A;
		// data.length + 3 counts LEN, KEY and ID with the data. Adding the two header bytes and
		// the checksum gives the array size, data.length + 6.
		f[2] = (byte) (data.length + 3);
		f[3] = (byte) key;
		f[4] = (byte) (id ^ key ^ 0xA9);
		for (int i = 0; i < data.length; i++)
			f[5 + i] = (byte) (data[i] ^ key ^ 0xA9);
		byte sum = 0;
		for (int i = 2; i < f.length - 1; i++)
			sum += f[i];
		// The negated sum brings the bytes from LEN through the checksum to 0 modulo 256. The
		// header here is A5 5A, the reverse of the app's outgoing 5A A5.
		f[f.length - 1] = (byte) -sum;
		return f;
	}

	private static void feed(byte[] f) {
		Hud_ReceiveLib.addRevBuffer(f, f.length);
	}

	/**
	 * Polls up to 300 times at 10 ms apart, about 3 s, then checks once more so a timeout fails
	 * with a message.
	 */
	private static void waitFor(BooleanSupplier c) throws InterruptedException {
		for (int i = 0; i < 300 && !c.getAsBoolean(); i++)
			Thread.sleep(10);
		assertTrue("timed out", c.getAsBoolean());
	}

	@Test
	public void receiverKeepsVersionAndModelAndDropsBadChecksum() throws Exception {
		Hud_Device.setDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"), 0, false);
		Hud_ReceiveLib.clearHudVersion();
		Hud_ReceiveLib.ClearExistFlg();
		// Hud_ReceiveLib.run loops on this thread until stop is called in finally; join then waits
		// up to a second for it to end.
		Thread t = new Thread(Hud_ReceiveLib::run);
		t.start();
		try {
			waitFor(Hud_ReceiveLib::isRunning);
			Thread.sleep(50); // run() clears its pointers after raising isRunning
			byte[] version = hudFrame(0x80, (byte) 0, (byte) 0, (byte) 0xB0, (byte) 0x0D);
			byte[] bad = version.clone();
			// Bumping only the checksum makes an otherwise valid version frame that must be
			// dropped. The model frame after it shows the receiver still parses what follows.
			bad[bad.length - 1]++;
			feed(bad);
			feed(hudFrame(0x81, "HS-E02".getBytes()));
			waitFor(() -> Hud_ReceiveLib.GetHudMode() != null);
			assertEquals("HS-E02", Hud_ReceiveLib.GetHudMode());
			assertEquals("bad checksum dropped", -1, Hud_ReceiveLib.GetHudVersion());

			feed(version);
			waitFor(() -> Hud_ReceiveLib.GetHudVersion() != -1);
			// The version bytes 00 00 B0 0D read big-endian as 0xB00D, and the title prints the
			// version as eight hex digits.
			assertEquals(0xB00D, Hud_ReceiveLib.GetHudVersion());
			assertEquals("HUD型号：H2\nHUD版本号：0000B00D", Hud_ReceiveLib.GetHudTitle());
			// Broadcasts posted to the main looper are recorded only after it is idled.
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
					.anyMatch(i -> GarteRia.ACTION_HUD_VERSION_FOUND.equals(i.getAction())));
		} finally {
			Hud_ReceiveLib.stop();
			t.join(1000);
		}
	}
}
