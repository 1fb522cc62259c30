package unnamed;

/**
 * Formats a duration with a pattern: d days, H hours, m minutes, s seconds, S milliseconds, a
 * repeated letter pads with zeros ("mm" gives "05"), text in single quotes and all other
 * characters are copied. A unit missing from the pattern adds to the next smaller one, so
 * "H'h' m'm'" gives "26h 5m" for one day, two hours and five minutes.
 */
public class DurationFormatter {
	private static final String UNITS = "dHmsS";
	private static final long[] UNIT_MILLIS = { 86400000L, 3600000L, 60000L, 1000L, 1L };

	/**
	 * A negative duration is formatted as zero.
	 */
	public static String format(long millis, String pattern) {
		long[] values = new long[UNITS.length()];
		// A negative duration is taken as zero.
		long rest = Math.max(0, millis);
		for (int u = 0; u < values.length; u++) {
			// Only units in the pattern take a share, so the rest falls to the next smaller unit
			// in use. Without "S" the leftover milliseconds are dropped.
			if (usesUnit(pattern, UNITS.charAt(u))) {
				values[u] = rest / UNIT_MILLIS[u];
				rest %= UNIT_MILLIS[u];
			}
		}
		StringBuilder out = new StringBuilder();
		int i = 0;
		while (i < pattern.length()) {
			char c = pattern.charAt(i);
			int u = UNITS.indexOf(c);
			if (c == '\'') {
				int end = pattern.indexOf('\'', i + 1);
				// An unclosed quote copies the rest of the pattern as text.
				if (end < 0) end = pattern.length();
				// Two quotes in a row copy nothing, not a quote character.
				out.append(pattern, i + 1, end);
				i = end + 1;
			} else if (u >= 0) {
				int run = i;
				while (run < pattern.length() && pattern.charAt(run) == c) run++;
				String value = String.valueOf(values[u]);
				// Pads up to the run length and never cuts, so "m" with 125 minutes gives "125".
				for (int pad = value.length(); pad < run - i; pad++) out.append('0');
				out.append(value);
				i = run;
			} else {
				out.append(c);
				i++;
			}
		}
		return out.toString();
	}

	private static boolean usesUnit(String pattern, char unit) {
		boolean quoted = false;
		for (int i = 0; i < pattern.length(); i++) {
			char c = pattern.charAt(i);
			// Letters inside quotes are not units, so "'s'" alone takes no seconds.
			if (c == '\'') quoted = !quoted;
			else if (c == unit && !quoted) return true;
		}
		return false;
	}
}
