/*
 * Event token carrying a frame, a label and two small codes derived from a channel code string. A
 * null or empty string leaves both codes null; otherwise decodeCodes reads the first two
 * characters through DECODE_TABLE.
 */
package unnamed;

import base.GroupFrame;
import base.event.IEventToken;
import base.extension.events.EnterChannelEvent$Exception;

public class ChannelCodeToken implements IEventToken {
	public final GroupFrame frame;
	public Short primaryCode;
	public Short secondaryCode;
	public String label;

	public ChannelCodeToken(GroupFrame frame, String label, String channelCode) {
		this.frame = frame;
		this.label = label;
		if ((channelCode != null) && (channelCode.length() > 0)) {
			short[] codes = decodeCodes(channelCode);
			this.primaryCode = Short.valueOf(codes[0]);
			this.secondaryCode = Short.valueOf(codes[1]);
		} else {
			this.primaryCode = (this.secondaryCode = null);
		}
	}

	public Object getToken() {
		return Token.FIRST;
	}

	private static short[] decodeCodes(String channelCode) {
		try {
			short[] ret = new short[2];
			if ((channelCode == null) || (channelCode.length() == 0)) {
				return ret;
			}
			// Each character indexes the table by its offset from '0'. The second lookup is
			// shifted six bits left and added to the first.
			int val = DECODE_TABLE[(channelCode.charAt(0) - '0')]
					+ (DECODE_TABLE[(channelCode.charAt(1) - '0')] << 6);
			// After a shift, each result is reduced modulo a power of two: the first keeps seven
			// bits (0–127 for a non-negative val), the second two bits (0–3).
			ret[0] = ((short) ((val >> 3) % 128));
			ret[1] = ((short) ((val >> 1) % 4));
			return ret;
		} catch (EnterChannelEvent$Exception e) {
			return null;
		}
	}

	private static int[] DECODE_TABLE = { 11, 12, 13, 14, 59, 60, 38, 39, 40,
			41, 0, 0, 0, 0, 0, 0, 0, 32, 33, 25, 26, 27, 28, 50, 51, 52, 53,
			54, 55, 56, 20, 21, 22, 23, 24, 57, 58, 30, 62, 63, 8, 9, 10, 0, 0,
			0, 0, 43, 0, 34, 35, 61, 29, 15, 16, 17, 18, 19, 4, 5, 6, 7, 36,
			37, 44, 45, 46, 47, 48, 49, 3, 0, 1, 2, 31, 0, 42 };
}
