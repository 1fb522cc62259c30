/*
 * Checks that the length prefix written by GroupChat.getSizeBytes is read back by the private
 * ProtocolConnection.readFrame, reached through reflection. The lengths tested lie on both sides
 * of 128 and 8192, plus one far larger.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;

import org.junit.Test;

import base.GroupChat;

public class FrameTest {

	private static byte[] payload(int length) {
		byte[] payload = new byte[length];
		for (int i = 0; i < length; i++) {
			// The bytes depend on both index and length, so a frame read with a wrong length or
			// offset would not match.
			payload[i] = (byte) (i * 31 + length);
		}
		return payload;
	}

	/** GroupChat.getSizeBytes writes the frame prefix that ProtocolConnection.readFrame reads. */
	@Test
	public void framesOfShortAndLongPayloadsReadBack() throws Exception {
		Method readFrame = ProtocolConnection.class.getDeclaredMethod("readFrame", InputStream.class);
		readFrame.setAccessible(true);

		// All frames share one stream, so each read must consume exactly its own prefix and
		// payload.
		int[] lengths = { 1, 20, 128, 129, 8192, 8193, 300000 };
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		for (int length : lengths) {
			stream.write(GroupChat.getSizeBytes(length));
			stream.write(payload(length));
		}
		InputStream in = new ByteArrayInputStream(stream.toByteArray());
		for (int length : lengths) {
			assertArrayEquals(payload(length), (byte[]) readFrame.invoke(null, in));
		}
		// -1 shows nothing is left after the last frame.
		assertEquals(-1, in.read());
	}
}
