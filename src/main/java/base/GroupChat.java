package base;

import java.applet.Applet;

public class GroupChat extends Applet {

	/**
	 * The length prefix of a frame of len (1 or more) payload bytes, the inverse of
	 * ProtocolConnection.readFrame: up to 128 one byte len-1; above, len-1 in a first byte 1xxvvvvv
	 * with its low 5 bits, followed by xx more bytes (the fewest that fit) with the next 8 bits each.
	 */
	public static byte[] getSizeBytes(int len) {
		if (len <= 128) {
			return new byte[] { (byte) (len - 1) };
		}
		int v = len - 1;
		int extra = v < (1 << 13) ? 1 : v < (1 << 21) ? 2 : 3;
		byte[] b = new byte[1 + extra];
		b[0] = (byte) (0x80 | (extra << 5) | (v & 31));
		for (int i = 1; i <= extra; i++) {
			b[i] = (byte) (v >>> (5 + 8 * (i - 1)));
		}
		return b;
	}
}
