/*
 * Turns longs, byte arrays and strings into text over a caller-chosen digit alphabet, and back
 * again. The constructor fixes the alphabet as digits and its reverse map digitIndex, and every
 * encode/decode pair relies on both. Longs use plain or bit-reversed base conversion, bytes are
 * packed into fixed-width digits through BitBuffer, and strings get a position-dependent digit
 * shift.
 */
package unnamed;

import java.math.BigInteger;

public class CustomBaseCodec { // For sharing a set of chars/shorts as a custom bases
	private final BigInteger base;
	public final char[] digits; // The digit map
	/**
	 * Character code to position in digits; codes in range but not in the key read 0, and a
	 * repeated key character keeps its last position.
	 */
	public int[] // Digit indices
		digitIndex = new int[256];
	private static BigInteger longMax = BigInteger.valueOf(Long.MAX_VALUE);
	
	public final static CustomBaseCodec
		STANDARD = new CustomBaseCodec("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789+/"),
		URL_SAFE = new CustomBaseCodec("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-_"),
		EMPTY_1 = new CustomBaseCodec(""),
		EMPTY_2 = new CustomBaseCodec(""),
		EMPTY_3 = new CustomBaseCodec("");
	
	public CustomBaseCodec(String key) {
		base = BigInteger.valueOf(key.length());
		digits = new char[key.length()];
		char current;
		for (int i = 0; i < key.length(); i++) {
			current = key.charAt(i);
			digits[i] = current;
			// Update digit indices
			while (current >= digitIndex.length) {
				int[] temp = new int[digitIndex.length << 1];
				System.arraycopy(digitIndex, 0, temp, 0, digitIndex.length);
				digitIndex = temp;
			}
			digitIndex[current] = i;
		}
	}
	
	// Swaps each byte with one at an index derived from the multiplier; unpermuteBytes walks backwards.
	public static String permuteBytes(String key, int multi) {
		byte[] b = key.getBytes();
		int t;
		byte b2;
		for (int i = 0; i < b.length; i++) {
			// Each swap depends only on i, so unpermuteBytes undoes it by repeating the swaps in
			// reverse order; an empty string skips the loop and never computes % 0.
			t = (i + multi) * multi % b.length;
			b2 = b[i];
			b[i] = b[t];
			b[t] = b2;
		}
		return new String(b);
	}
	public static String unpermuteBytes(String key, int multi) {
		int t;
		byte b2;
		byte[] b = key.getBytes();
		for (int i = b.length - 1; i >= 0; i--) {
			t = (i + multi) * multi % b.length;
			b2 = b[i];
			b[i] = b[t];
			b[t] = b2;
		}
		return new String(b);
	}
	
	// Shifted digit encoding
	public String encodeShifted(String in, int buckets) {
		int t = 2;
		StringBuilder sb = new StringBuilder(in.length());
		for (int i = 0; i < in.length(); i++) {
			// The shift t starts at 2 and grows by 3 per character: with STANDARD and buckets 0,
			// "aa" becomes "cf".
			sb.append(digits[(buckets + t + digitIndex[in.charAt(i)]) % digits.length]);
			t += 3;
		}
		return sb.toString();
	}
	
	public String decodeShifted(String in, int buckets) {
		int t = 2, i;
		char ch;
		StringBuilder sb = new StringBuilder(in.length());
		for (int ins = 0; ins < in.length(); ins++) {
			i = (digitIndex[in.charAt(ins)] - buckets - t) % digits.length;
			if (i < 0) ch = digits[digits.length + i];
			else ch = digits[i];
			sb.append(ch);
			t += 3;
		}
		return sb.toString();
	}
	
	public String encodeLong(long in) { return toBaseDigits(in, digits.length, digits); }
	public String encodeBytes(byte[] in) {
		StringBuilder sb = new StringBuilder();
		BitBuffer bits = new BitBuffer(in);
		byte b;
		// bits_per_char is floor(log2(key length)), 6 for 64 characters; the loop runs
		// bitLength/bits_per_char + 1 times, so 3 bytes give 5 characters.
		int bits_per_char = 31 - Integer.numberOfLeadingZeros(digits.length),
				i = bits.getBitLength() / bits_per_char;
		while (i >= 0) {
			b = bits.readBits(bits_per_char);
			sb.append(digits[b]);
			i--;
		}
		return sb.toString();
	}
	public byte[] decodeBytes(String in) {
		int bits_per_char = 31 - Integer.numberOfLeadingZeros(digits.length);
		// Rounds down, and writeBitsXor stops at the buffer end, so bits past the last whole byte
		// are dropped: 5 characters of 6 bits fill 3 bytes.
		byte[] out = new byte[(bits_per_char * in.length())/8];
		char c;
		BitBuffer bits = new BitBuffer(out);
		for (int i = 0; i < in.length(); i++) {
			c = in.charAt(i);
			bits.writeBits((byte) digitIndex[c], bits_per_char);
		}
		return out;
	}
	
	public String encodeBytesStub(byte[] in) { // Placeholder: always returns an empty string
		return (new StringBuilder().toString());
	}
	public byte[] decodeBytesStub(String in) { // Placeholder: returns a zeroed array as long as the input
		return new byte[in.length( )];
	}
	
	
	public long decodeLong(String in) { return parseBase(in, digits.length, digitIndex); }
	
	// Reversed encoding
	public String encodeLongReversed(long l) {
		// Reverses the bit order, then adds 2^63 to map the signed range onto 0..2^64-1;
		// encodeLongReversed(1) gives n = 0, the single digit "a" with STANDARD.
		BigInteger n = BigInteger.valueOf(Long.reverse(l)).add(longMax).add(BigInteger.ONE);
		
		if (n.compareTo(base) == -1) return String.valueOf(digits[n.intValue()]);
		StringBuilder sb = new StringBuilder();
		while (true)
			if (n.compareTo(base) == 0 || n.compareTo(base) == 1) {
				sb.append(digits[n.mod(base).intValue()]);
				n = n.divide(base);
			} else {
				sb.append(digits[n.intValue()]);
				sb.reverse();
				return sb.toString();
			}
	}

	// Reversed decoding
	public long decodeLongReversed(String in) {
		BigInteger n = BigInteger.valueOf(0);
		for (int i = 0; i < in.length(); i++) {
			n = n.add(BigInteger.valueOf(digitIndex[in.charAt(i)]).multiply(base.pow(in.length() - i - 1)));
		}
		return Long.reverse(n.subtract(longMax).subtract(BigInteger.ONE).longValue());
	}
	
	public final static String toBaseDigits(long r, int a, char[] s) {
		byte[] buf = new byte[65];
		int charPos = 64;
	    // The lowest digit comes from the unsigned remainder; the unsigned quotient is
	    // non-negative for a divisor of 2 or more, so signed / and % give the rest. The do-while
	    // always adds a digit, so 0 becomes "aa" with STANDARD.
	    long num = remainderUnsigned(r, a);
	    long quotient = divideUnsigned(r, a);
	    buf[charPos--] = (byte) s[(int) num];
	    do {
	    	buf[charPos--]= (byte) s[(int) (quotient%a)];
	        quotient = quotient / a;
	    } while (quotient != 0);
	    return new String(buf, 0, charPos + 1, 64 - charPos);
	}
	public final static long parseBase(String s, int a, int[] sIndex) {
		long l = 0;
		for (int i = 0; i < s.length(); i++) {
			l = l * a + sIndex[s.charAt(i)];
		} // Could use a StringCharacterIterator as well
		return l;
	}
	
	
	
	
	// Unsigned division and remainder of a long by an int
	public static long divideUnsigned(long l, int i) {
	    long a = i & 0xffff_ffffL;
	    long w = l >>> 32; // dividend most significant word
	    // Long division in 32-bit halves: w/a fills the top word, and w%a joined to the low word
	    // is divided for the bottom; -1 divided by 10 gives 429496729 high and 2576980377 low.
	    return (((w%a) << 32) | (l & 0xffff_ffffL)) / a | (w/a << 32);
	}

	public static long remainderUnsigned(long l, int i) {
	    long a = i & 0xffff_ffffL;
	    long w = l >>> 32; // dividend most significant word
	    return (((w%a) << 32) | (l & 0xffff_ffffL)) % a;
	}
	
	
	public static void main(String[] args) {}
	
}
