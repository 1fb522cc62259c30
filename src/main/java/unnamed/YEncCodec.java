/*
 * Text codec that adds 33 to each byte and escapes the results 0, 10, 13, '=' and '\' as '=' plus
 * a second character; decode reverses both forms. ALL_CHARS and excludeChars give the characters
 * 1..255, optionally minus a given set.
 */
package unnamed;

public class YEncCodec {

	public static final String ALL_CHARS;
	
	static {
		StringBuilder sb = new StringBuilder(256);
		for (int i = 1; i < 256; i++) sb.append((char) i);
		ALL_CHARS = sb.toString();
	}
	
	public static String encode(byte b[]) {
		StringBuilder sb = new StringBuilder();
		int c;
		for (int i = 0; i < b.length; i++) {
			c = ((b[i] & 0xFF)+33) % 256;
			if (c != 0 && c != 10 && c != 13 && c != 61 && c != 92) sb.append((char) c);
			else {
				sb.append('=');
				// Example: byte 28 shifts to 61 ('='), so it is written as "=Z" (28 + 62 = 90),
				// and decode takes 90 - 62 back to 28.
				sb.append((char) ((b[i]+62) % 256));
			}
		}
		return sb.toString();
	}
	
	public static byte[] decode(String e) {
		byte[] buf = new byte[e.length()];
		int j = 0;
		for(int i = 0; i < e.length(); i++) {
			char c = e.charAt(i);
			if(c == '=') {
				// A '=' as the last character makes charAt(i+1) throw
				// StringIndexOutOfBoundsException.
				buf[j] = (byte) ((e.charAt(i+1) - 62) % 255);
				i++;
			} else buf[j] = (byte) ((c - 33) % 255); // For anything else
			j++;
		}
		if(j < e.length()) {
			byte[] newBuf = new byte[j];
			System.arraycopy(buf, 0, newBuf, 0, j);
			return newBuf;
		}
		return buf;
	}
	public static char[] excludeChars(String s) {
		StringBuilder sb = new StringBuilder(ALL_CHARS.length());
		char[] toChars = ALL_CHARS.toCharArray();
		char c;
		for (int i = 0; i < toChars.length; i++) {
			c = toChars[i];
			if (s.indexOf(c) == -1) sb.append(c);
		}
		return sb.toString().toCharArray();
	}
	
	public static void main(String[] args) {
		String b = encode(new byte[] {});
		System.out.println(b);
		byte c[] = decode(b);
		System.out.println(c);
	}

}
