// A plain stand-in for the OBD part of the HUD device used by runs under Robolectric: answers the app's
// AT commands with "$OBD-..." text lines from vehicle data a run sets, and takes a firmware upgrade
// through the HUD's OBD channel (little-endian word frames, as almeRen.Hud_OBDMsgStruct sends and reads them).
package hudstandin;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.zip.CRC32C;

import almeRen.AlmeRen;

public class ObdStandIn {

	/** Stored trouble codes as 4 hex digits, e.g. "0301" (P0301), "4035" (C0035), "C100" (U0100). */
	public volatile String[] dtcs = {};
	public volatile int millivolts = 12600, throttlePercent = 15, coolantC = 90;
	/** 4-character vehicle type id and the 7-character firmware version. */
	public volatile String vehicleType = "0000", version = "1.00.36";
	/** Silent: the OBD answers nothing. */
	public volatile boolean silent;
	/** How long the OBD takes to answer a command, in ms. */
	public volatile long replyDelayMs;

	private byte[] rx = new byte[0];

	/** A text command the HUD passes on (SEND_OBD_CMD, or a line in the OBD channel). */
	void command(String cmd, ByteArrayOutputStream out) {
		cmd = cmd.trim();
		String a = null;
		if (cmd.equals("AT+GETDTC")) {
			a = "$OBD-GETDTC=" + dtcs.length;
			for (String c : dtcs)
				a += "," + c;
		} else if (cmd.equals("AT+VOLT"))
			a = "$OBD-VOLT=" + millivolts;
		else if (cmd.equals("AT+PID17"))
			a = "$OBD-PID17=" + throttlePercent * 10;
		else if (cmd.equals("AT+PID5"))
			a = "$OBD-PID5=" + (coolantC + 40);
		else if (cmd.equals("AT+GETVTYPE"))
			a = "$OBD-GETVTYPE=" + vehicleType;
		else if (cmd.startsWith("AT+VTYPE") && cmd.length() == 12)
			a = "$OBD-VTYPE=" + (vehicleType = cmd.substring(8));
		else if (cmd.equals("AT+VER"))
			a = String.format("$OBD-VER=%-22s%s", "OBD", version);
		if (a != null && !silent) {
			HudStandIn.sleep(replyDelayMs);
			byte[] t = (a + "\r\n").getBytes();
			out.write(t, 0, t.length);
		}
	}

	/** Raw bytes of the OBD channel: text lines, or frames starting with the word 0xAAAA5555. */
	void feed(byte[] b, int n, ByteArrayOutputStream out) {
		byte[] r = Arrays.copyOf(rx, rx.length + n);
		System.arraycopy(b, 0, r, rx.length, n);
		rx = r;
		while (rx.length > 0) {
			int used;
			if (rx.length >= 4 && word(rx, 0) == 0xAAAA5555) {
				used = rx.length >= 16 ? word(rx, 4) : Integer.MAX_VALUE;
				if (used > rx.length)
					return;
				frame(Arrays.copyOfRange(rx, 16, used - 4), out);
			} else {
				int nl = 0;
				while (nl < rx.length && rx[nl] != '\n')
					nl++;
				if (nl == rx.length)
					return;
				command(new String(rx, 0, nl), out);
				used = nl + 1;
			}
			rx = Arrays.copyOfRange(rx, used, rx.length);
		}
	}

	/**
	 * body words: size, serial, channel, then 0 for the handshake request, or 2, 0x00010002, kind (0 head
	 * info, 1 data), total, length, number for an upgrade package.
	 */
	private void frame(byte[] body, ByteArrayOutputStream out) {
		if (silent || body.length < 24)
			return;
		if (word(body, 12) == 0) { // handshake: answer with the J2534 string (body longer than 24)
			reply(out, Arrays.copyOf("VEHISEN:SAE J2534-1".getBytes(), 24));
			return;
		}
		if (word(body, 20) == 1)
			version = AlmeRen.OBDBinVer; // the new firmware is in
		reply(out, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(body.length > 32 ? word(body, 32) : 0).array());
	}

	/** Frame: signature, size, serial, header checksum, body (size, serial, channel, 0, 0, tail), CRC32C. */
	private void reply(ByteArrayOutputStream out, byte[] tail) {
		int body = 20 + tail.length, serial = 1;
		ByteBuffer f = ByteBuffer.allocate(body + 20).order(ByteOrder.LITTLE_ENDIAN);
		f.putInt(0xAAAA5555).putInt(body + 20).putInt(serial).putInt(0xAAAA5555 + body + 20 + serial);
		f.putInt(body).putInt(serial).putInt(0xFFFFFFFF).putInt(0).putInt(0).put(tail);
		CRC32C crc = new CRC32C();
		crc.update(f.array(), 16, body);
		f.putInt((int) crc.getValue());
		out.write(f.array(), 0, f.capacity());
	}

	private static int word(byte[] b, int off) {
		return ByteBuffer.wrap(b, off, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
	}
}
