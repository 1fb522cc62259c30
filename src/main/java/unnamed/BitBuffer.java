/*
 * Reads and writes bit fields of any width over a wrapped byte array, most significant bit first,
 * using one cursor (bitPosition) that each read and write advances. readBytes packs the requested
 * bits left-aligned into new bytes, and readBits right-aligns one such field of up to 8 bits.
 * writeBits and writeBitsXor XOR a field into the array at the cursor. Only rewind moves the
 * cursor back, so each call continues where the last one stopped.
 */
package unnamed;

/** A byte buffer decoder/encoder which can read/write arbitrary amounts of bits. */
public class BitBuffer {
	private final byte[] bytes;
	private final int bitLength;
	private int bitPosition;
	
	public BitBuffer(byte[] bytes) {
		this.bytes = bytes;
		this.bitPosition = 0;
		this.bitLength = bytes.length << 3; // << 3 == *8 bits
	}
	
	public byte readBits(int bitLength) {
		if (bitLength > 8) throw new IllegalArgumentException("Can't get single bytes with more than 8 bits");
		// Example: with the cursor at bit 0 of 0b10100000, readBits(3) gets 0b10100000 back from
		// readBytes and shifts it right by 5, returning 5.
		return (byte) ((readBytes(bitLength)[0] & 0xFF) >>> (8 - bitLength));
	}
	
	// Don't forget to rewind the bitPosition!
	public byte[] readBytes(int bitLength) {
		// One byte more than bitLength/8 so a partial last byte fits; bits asked for past the
		// buffer's end stay zero because the loop stops there.
		byte[] newBytes = new byte[(bitLength/8) + 1];
		int skipped = 0, read = 0, t2 = 0, outIndex = 0, offset;
		byte b, mask, t1 = 0;
		while (bitLength > 0 && bitPosition < getBitLength()) {
			b = bytes[bitPosition/8];
			offset = bitPosition % 8;
			// no more bits than the current output byte has room for (t2 of them are taken)
			skipped = Math.max((bitLength >= 8 - offset) ? 0 : 8 - offset - bitLength, t2 - offset);
			// Clears the skipped low bits, moves the wanted bits up past offset, then down by t2
			// so they follow the t2 bits already in t1; the byte cast drops anything shifted above
			// bit 7.
			mask = (byte) ((b & 0xFF) >>> skipped << skipped+offset >>> t2);
			t1 ^= mask;
			read = 8 - offset - skipped;
			bitLength -= read;
			t2 += read;
			bitPosition += read;
			if (t2 >= 8 || bitLength == 0 || bitPosition == getBitLength()) {
				newBytes[outIndex] = t1;
				t1 = 0;
				t2 = 0; // Get ready for next iteration!
				outIndex++;
			}
		}
		return newBytes;
	}
	
	public int getBitLength() { return bitLength; }
	public void rewind() { bitPosition = 0; }
	
	// Changes the current position after writing.
	public void writeBits(byte b, int writeBitLength) { writeBitsXor((byte) (b << 8 - writeBitLength), writeBitLength); }
	public void writeBitsXor(byte b, int writeBitLength) {
		// At most 8 bits per call. Example: writeBits(5, 3) at bit 0 passes 0xA0 here, XORs 101
		// into the top three bits of the first byte and moves the cursor to 3.
		int remainingBits = (writeBitLength > 8) ? 8 : writeBitLength,
				written = 0, skipped, step;
		byte cmask;
		while (remainingBits > 0 && bitPosition < getBitLength()) {
			cmask = bytes[bitPosition/8];
			skipped = (writeBitLength >= 8 - bitPosition % 8) ? 0 : 8 - bitPosition % 8 - writeBitLength;
			bytes[bitPosition/8] = (byte) (cmask ^ (byte) ((b & 0xFF) >>> skipped+bitPosition%8 << skipped+written));
			step = 8 - bitPosition % 8 - skipped - written;
			remainingBits -= step;
			written += step;
			bitPosition += step;
		}
	}
	
	public static String toBitString(byte b) { // Formats a byte as eight binary digits
		char[] bits = new char[8];
		for (int i = 0; i <= 7; i++)
			bits[i] = (byte) ((b & 0xFF) >>> 7-i & 1) == 1 ? '1' : '0';
		return String.valueOf(bits);
	}
	
	public static void main(String[] args) { // Test bitbuffer
		BitBuffer test = new BitBuffer(new byte[] {});
		System.out.println(toBitString(test.readBits(6)));
		System.out.println(toBitString(test.readBits(2)));
		test.rewind();
		for (byte b : test.readBytes(20)) System.out.println(toBitString(b));
		System.out.println("New:");
		byte[] individual = new byte[2];
		BitBuffer individualBuddies = new BitBuffer(individual);
		individualBuddies.writeBitsXor((byte) 64, 2);
		individualBuddies.writeBitsXor((byte) 0, 2);
		individualBuddies.writeBitsXor((byte) (-1 << 6 & -1), 2);
		individualBuddies.writeBitsXor((byte) 20, 6);
		individualBuddies.writeBitsXor((byte) (-1 << 6 & -1), 2);
		individualBuddies.writeBitsXor((byte) (-1 << 6 & -1), 2);
		for (byte b : individual) System.out.println(toBitString(b));
	}
}
