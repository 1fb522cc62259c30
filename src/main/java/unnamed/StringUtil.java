package unnamed;

import base.util.StringUtils$ArrayOutOfBoundsException;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Toolkit;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

public class StringUtil {


	/**
	 * Name of the ISO 8859-15 charset, which contains the euro sign.
	 */
	public static final String charsetName = "ISO-8859-15";
	public static final String uDoubleGrave = "\u0215";
	public static final String enDash = "\u2013";
	public static final String emDash = "\u2014";
	public static final String euroSign = "\u20ac";
	public static final String bulletSign = "\u2022";

	public static final long millisecond = 1;
	public static final long second = millisecond * 1000L;
	public static final long minute = second * 60L;
	public static final long hour = minute * 60L;
	public static final long day = hour * 24L;
	public static final long week = day * 7L;

	// kinds of escapes used by escapeJavaScript
	private static final int noEscape = 0;
	private static final int hexEscape = 1;
	private static final int plainEscape = 3;


	public static final String formatDuration(long milis, boolean showMs, boolean showWeeks,
			boolean alwaysShow) {
		StringBuilder out = new StringBuilder(100);

		boolean stop = false;
		boolean negative = milis < 0;
		if (negative) milis = -milis;

		// Weeks are shown only with showWeeks; otherwise they are carried into the day count, so 8
		// days gives "8d".
		if (showWeeks && milis >= week) {
			stop = true;
			long weeks = milis / week;

			// Without alwaysShow a zero count is left out, but its separating space stays; trim
			// removes only the outer ones.
			if (alwaysShow || weeks != 0) {
				// Each shown unit gets its own minus sign: -90,000 ms gives "-1m -30s".
				if (negative) out.append("-");
				out.append(weeks).append("w");
			}

			milis -= weeks * week;
		}

		// Once a larger unit has been shown, every smaller one follows, even at zero; 3,600,000 ms
		// gives "1h 0m 0s".
		if (stop || milis >= day) {
			if (stop) out.append(" ");
			stop = true;
			long days = milis / day;

			if (alwaysShow || days != 0) {
				if (negative) out.append("-");
				out.append(days).append("d");
			}

			milis -= days * day;
		}

		if (stop || milis >= hour) {
			if (stop) out.append(" ");
			stop = true;
			long hours = milis / hour;

			if (alwaysShow || hours != 0) {
				if (negative) out.append("-");
				out.append(hours).append("h");
			}

			milis -= hours * hour;
		}

		if (stop || milis >= minute) {
			if (stop) out.append(" ");
			stop = true;
			long minutes = milis / minute;

			if (alwaysShow || minutes != 0) {
				if (negative) out.append("-");
				out.append(minutes).append("m");
			}

			milis -= minutes * minute;
		}

		if (stop || milis >= second) {
			if (stop) out.append(" ");
			stop = true;
			long seconds = milis / second;

			if (alwaysShow || seconds != 0) {
				if (negative) out.append("-");
				out.append(seconds).append("s");
			}

			milis -= seconds * second;
		}

		// Below one second nothing else is shown, so with showMs off the result can be empty.
		if (stop) out.append(" ");

		if (showMs) {
			long millisec = milis;

			if (negative) out.append("-");
			out.append(millisec).append("ms");
		}

		return out.toString().trim();
	}

	/** Backslash → \\ ; < → \< ; | → \| */
	public static String escapeSpecial(String text) {
		try {
			if (text == null) return null;
			return text.replace("\\", "\\\\").replace("<", "\\<").replace("|", "\\|");
		}
		catch (StringUtils$ArrayOutOfBoundsException e) {
			return null;
		}
	}

	/** Escapes less-than and greater-than signs, quotes, backslashes, "|"-signs
	 * and underscores with a backslash. */
	public static String escapeWikiMarkup(String text) {
		try {
			if (text == null) return null;

			if (text.indexOf('\"') < 0 &&
				text.indexOf('<') < 0 && text.indexOf('>') < 0 && text.indexOf('\\') < 0 &&
				text.indexOf('_') < 0 && text.indexOf('|') < 0)
				return text;

			else {
				int len = text.length();
				StringBuffer out = new StringBuffer(len + 3);

				for (int n = 0; n < len; ++n) {
					char c = text.charAt(n);

					switch (c) {
					case '\\':
					case '<':
					case '>':
					case '\"':
					case '|':
					case '_':
						out.append('\\');
						break;
					}

					out.append(c);
				}

				return out.toString();
			}
		}
		catch (StringUtils$ArrayOutOfBoundsException e) {
			return null;
		}
	}

	public static String unescapeBackslashes(String text) {
		try {
			// Text without a backslash is returned as the same object.
			if (text.indexOf('\\') >= 0) {
				int len = text.length();
				StringBuffer out = new StringBuffer(len);

				for (int r = 0; r < len; ++r) {
					char c = text.charAt(r);

					if (c == '\\') {
						// A backslash is dropped and the next character is kept as it is, so "\\"
						// becomes "\"; a trailing lone backslash is dropped.
						if (++r < len) out.append(text.charAt(r));
					}
					else out.append(c);
				}

				return out.toString();
			}
			else return text;
		}
		catch (StringUtils$ArrayOutOfBoundsException e) {
			return null;
		}
	}

	/**
	 * Splits a stack trace (without reverting its elements'
	 * order) so that the first element is the message, and the second
	 * element is the rest of the stack trace.
	 *
	 * @param e The exception or error.
	 *
	 * @return An array, containing the trace's message and the
	 * 		rest of the trace on the first and second position.
	 **/
	public static String[] splitStackTrace(Throwable e) {
		try {
			String trace = stackTraceToString(e);
			// The trace is cut at its first line break: the first line is the message, the rest
			// the stack.
			String[] ret = splitFirst(trace, '\n', false);
			ret[0] = ret[0].trim();
			ret[1] = ret[1].trim();
			return ret;
		}
		catch (StringUtils$ArrayOutOfBoundsException e1) {
			return null;
		}
	}

	public static String stackTraceToString(Throwable e) {
		try {
			if (e == null) return null;
			else {
				StringWriter	stringWriter = new StringWriter();
				PrintWriter	suckerPrintWriter = new PrintWriter(stringWriter);

				e.printStackTrace(suckerPrintWriter);
				StringBuffer trace = stringWriter.getBuffer();
				return trace.toString();
			}
		}
		catch (StringUtils$ArrayOutOfBoundsException e1) {
			return null;
		}
	}

	public static byte[] readStreamBytes(InputStream is) {
		if (is == null) return null;

		try {
			ByteArrayOutputStream	baos = new ByteArrayOutputStream(128);
			byte[]		buffer = new byte[256];
			int		read;

			// Reads until the end of the stream and closes it on success; on any failure null is
			// returned.
			while ((read = is.read(buffer)) >= 0)
				baos.write(buffer, 0, read);

			is.close();

			return baos.toByteArray();
		}
		catch (Exception e) {
			if (AppletUtils.stopped)
				e.printStackTrace();
			return null;
		}
	}

	/**
	 * Reads all bytes of the stream and decodes them with the given
	 * character set.
	 *
	 * @return The text, or null, if the stream is null or could not
	 *		be read or decoded
	 **/
	public static String readStreamText(InputStream is, String charset) {
		if (is == null) return null;

		try {
			byte[] bytes = readStreamBytes(is);
			// Null from readStreamBytes means the stream could not be read, which is passed on as
			// null.
			return bytes == null ? null : new String(bytes, charset);
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String toPlainText(String markup, boolean keepImages) {
		try {
			return toPlainTextLimited(markup, keepImages, 0);
		}
		catch (StringUtils$ArrayOutOfBoundsException e) {
			return null;
		}
	}

	/** Converts markup into plain text; link texts are kept, images only if requested. */
	public static String toPlainTextLimited(String markup, boolean keepImages,
			int maxLines) {
		if (markup == null) return null;

		String text = "";
		String embedded = "";

		boolean escaped = false;
		boolean htmlEmbed = false;
		boolean imageEmbed = false;
		boolean underline = false;
		boolean quotation = false;

		for (int pos = 0; pos < markup.length(); ++pos) {
			char chr = markup.charAt(pos);

			if (escaped) {
				if (imageEmbed)
					embedded += "\\" + chr;
				else text += "\\" + chr;

				escaped = false;
			}
			else if (chr == '\\') {
				escaped = ! escaped;
			}
			else if (chr == '#') {
				// Inside an embed each '#' becomes a line break while maxLines lasts; everywhere
				// else it is a space.
				if (imageEmbed && maxLines > 0) {
					--maxLines;
					text += '\n';
				}
				else text += " ";
			}
			else if (chr == '§') {
				imageEmbed = false;
			}
			else if (chr == '°') {
				imageEmbed = ! imageEmbed;
				htmlEmbed = false;
				embedded = "";
			}
			else if (! imageEmbed && chr == '_') {
				if (underline) text += "__";
				underline = ! underline;
			}
			else {
				underline = false;

				// A doubled quote is written as two quotes; a single one is dropped.
				if (! imageEmbed && chr == '"') {
					if (quotation) text += "\"\"";
					quotation = ! quotation;
				}
				else {
					quotation = false;

					if (! imageEmbed) {
						htmlEmbed = false;
						text += chr;
					}
					else if (chr == '>') {
						htmlEmbed = true;
						embedded += chr;
					}
					else if (chr == '<') {
						htmlEmbed = false;
						embedded += chr;
						int len = embedded.length();

						// Embeds of up to 6 characters, ones starting with ">{", and ones
						// containing "|/" add nothing to the text.
						if (len > 6 &&
							! embedded.startsWith(">{") && ! embedded.contains("|/")) {
							// The four characters before the closing '<' are taken as the file
							// ending: ">a.gif<" gives ".gif".
							String cmd = embedded.substring(len - 5, len - 1);

							if (cmd.equalsIgnoreCase(".gif") ||
								cmd.equalsIgnoreCase(".jpg") ||
								cmd.equalsIgnoreCase(".png") ||
								cmd.equalsIgnoreCase(".img")) {
								if (keepImages)
									text += "°" + embedded + "°";
							}
							else if (embedded.contains("|")) {
								int to = embedded.indexOf('|');
								String link = embedded.substring(1, to);

								// A link target starting with an underscore loses its first two
								// characters.
								if (link.startsWith("_"))
									link = link.substring(2);
								text += link;
							}
						}

						embedded = "";
					}
					else if (htmlEmbed) embedded += chr;
				}
			}
		}

		return text;
	}

	public static final String joinIterable(String joiner, Iterable<? extends Object> objs) {
		StringBuilder sb = new StringBuilder();
		for(Object obj : objs) {
			// The joiner is added only once something has been written, so leading elements that
			// print as empty get no joiner before them.
			if(sb.length() > 0)
				sb.append(joiner);
			sb.append(obj);
		}
		return sb.toString();
	}

	public static final String joinObjects(String joiner, Object ... objs) {
		StringBuilder sb = new StringBuilder();
		for(Object obj : objs) {
			if(sb.length() > 0)
				sb.append(joiner);
			sb.append(obj);
		}
		return sb.toString();
	}

	public static final String joinInts(String joiner, int ... ints) {
		StringBuilder sb = new StringBuilder();
		// Each int is boxed and appended in order, with the joiner only between them.
		for(Integer obj : ints) {
			if(sb.length() > 0)
				sb.append(joiner);
			sb.append(obj);
		}
		return sb.toString();
	}

	/** Case-sensitively searches for a string in a given list.
	 * @param list The list to search in, may be null
	 * @param searched The string to find, may be null
	 * @return <code>true</code>, if the searched string is found in the list;
	 * 	<code>false</code>, if it is not found, or if one of the arguments is null
	 */
	public static boolean containsString(String[] list, String searched) {
		if (list != null && searched != null) {
			for (String inList : list) {
				if (searched.equals(inList))
					return true;
			}
		}

		return false;
	}

	public static final boolean containsInt(int searched, int ... ints) {
		try {
			if(ints == null) return false;

			for(int i : ints)
				if(i == searched)
					return true;

			return false;
		}
		catch (StringUtils$ArrayOutOfBoundsException e) {
			return false;
		}
	}

	public static final boolean containsAnyInt(int[] searched, int ... ints) {
		try {
			if(searched == null || ints == null) return false;

			for(int i : searched)
				if(containsInt(i, ints))
					return true;

			return false;
		}
		catch (StringUtils$ArrayOutOfBoundsException e) {
			return false;
		}
	}

	public static LinkedHashSet<String> toTrimmedSet(String[] values) {
		LinkedHashSet<String> set = new LinkedHashSet<String>();
		// Nulls and blank entries are dropped; duplicates after trimming are kept once, in order
		// of first appearance.
		for(String item : values) {
			if(item == null) continue;
			String trimmed = item.trim();
			if(! trimmed.isEmpty())
				set.add(trimmed);
		}
		return set;
	}

	public static String toAsciiSlug(String text) {
		try {
			// German lowercase first, so the umlaut replacements also cover capitals; anything
			// left that is not a-z, digit, space or '-' is removed.
			return text.toLowerCase(Locale.GERMANY)
					.replace("ß", "s")
					.replace("ä", "a")
					.replace("ö", "o")
					.replace("ü", "u")
					.replaceAll("[^a-z0-9 -]", "");
		}
		catch (StringUtils$ArrayOutOfBoundsException e) {
			return null;
		}
	}

	public static String toPhoneticKey(String name) {
		try {
			// The order matters: 'd' turns into 't' before pairs like "ae" are merged, 'k' into
			// 'c' after "sch", and doubled letters are collapsed last; sections between '°' signs
			// are removed first.
			return name.toLowerCase(Locale.GERMANY)
					.replaceAll("°[^°]*°", "")
					.replace("^", "").replace("`", "").replace("´", "")
					.replace("'", "").replace("\"", "")
					.replace("ß", "s").replace("ä", "a").replace("ö", "o")
					.replace("ü", "u").replace("ñ", "n").replace("é", "e")
					.replace("è", "e").replace("ê", "e")
					.replace("d", "t").replace("ae", "a").replace("oe", "o")
					.replace("ue", "u").replace("ai", "ei").replace("au", "eu")
					.replace("sch", "ch").replace("sh", "ch")
					.replace("k", "c").replace("y", "i").replace("ie", "i")
					.replace("ah", "a").replace("eh", "e").replace("ih", "i")
					.replace("oh", "o").replace("uh", "u")
					.replaceAll("([a-z])\\1+", "$1");
		}
		catch (StringUtils$ArrayOutOfBoundsException e) {
			return null;
		}
	}

	public static String stackTraceToText(Throwable e) {
		try {
			// A null throwable gives the text "null", not a null reference.
			if(e == null) return "null";

			ByteArrayOutputStream stream = new ByteArrayOutputStream(4096);
			// Auto-flush is on, so the printed trace is in the byte stream before it is turned
			// into text, using the default charset.
			PrintWriter pw = new PrintWriter(stream, true);
			e.printStackTrace(pw);
			return stream.toString();
		}
		catch (StringUtils$ArrayOutOfBoundsException e1) {
			return null;
		}
	}

	public static final String decodeUnderscores(String text) {
		// Text without any underscore needs no decoding and is returned as it is.
		if(text.indexOf('_') < 0) return text;

		StringBuilder sb = new StringBuilder();
		try {
			// A code cut short at the end of the text raises StringIndexOutOfBoundsException,
			// which ends the loop; the result keeps every character decoded before it.
			for(int i = 0; i < text.length(); i++) {
				char c = text.charAt(i);
				if(c == '_') {
					char c1 = text.charAt(i + 1);
					if(c1 == '-') {
						c = ' ';
						i += 1;
					}
					else if(c1 == '_') {
						// A double underscore is followed by four letters, one per hex digit from
						// high to low ('a' is 0, 'p' is 15); "__baaa" gives U+1000.
						c   = (char) (((text.charAt(i + 2) - 'a') << 12) |
								((text.charAt(i + 3) - 'a') << 8) |
								((text.charAt(i + 4) - 'a') << 4) |
								(text.charAt(i + 5) - 'a'));
						i += 5;
					}
					else {
						// A single underscore is followed by two such letters; "_cb" gives 0x21,
						// the character '!'.
						c   = (char) (((text.charAt(i + 1) - 'a') << 4) |
								(text.charAt(i + 2) - 'a'));
						i += 2;
					}
				}
				sb.append(c);
			}
		}
		catch (StringIndexOutOfBoundsException e) {
		}
		return sb.toString();
	}

	/**
	 * Replace every special character (all but upper- and lowercase letters,
	 * and digits) by an "_" followed with two letters denoting the hexa-
	 * decimal character code ('a' to 'p' for each digit). Spaces become "_-",
	 * characters above 255 become "__" followed by four such letters.
	 */
	public static String encodeUnderscores(String text) {
		try {
			StringBuilder out = new StringBuilder();

			for (int pos = 0; pos < text.length(); ++pos) {
				char chr = text.charAt(pos);

				// Only ASCII letters and digits pass through unchanged, so the output holds
				// nothing but those, '_' and '-', and decodeUnderscores turns it back into the
				// input.
				if ((chr >= 'a' && chr <= 'z') ||
					(chr >= 'A' && chr <= 'Z') ||
					(chr >= '0' && chr <= '9')) {
					out.append(chr);
				}
				else if (chr == ' ') {
					out.append("_-");
				}
				else if (chr >= 256) {
					out.append("__");
					out.append((char) ((chr >>> 12 & 0xF) + 'a'));
					out.append((char) ((chr >>> 8  & 0xF) + 'a'));
					out.append((char) ((chr >>> 4  & 0xF) + 'a'));
					out.append((char) ((chr        & 0xF) + 'a'));
				}
				else {
					// Characters below 256 take two letters; '!' (0x21) becomes "_cb".
					out.append('_');
					out.append((char) ((chr >>> 4 & 0xF) + 'a'));
					out.append((char) ((chr       & 0xF) + 'a'));
				}
			}

			return out.toString();
		}
		catch (StringUtils$ArrayOutOfBoundsException e) {
			return null;
		}
	}

	/** Splits at every unescaped occurrence of the given character and unescapes the parts. */
	public static List<String> splitEscaped(String text, char splitAt) {
		List<String> result = new ArrayList<String>();
		int lastSplit = 0;
		int index = -1;

		while (true) {
			// Escaped split characters are skipped; since the parts are only cut at unescaped
			// ones, the backslashes are removed afterwards in each part.
			index = text.indexOf(splitAt, index + 1);

			// The rest of the text is always added as the last part, so an empty text yields one
			// empty part.
			if (index == -1) {
				String part = text.substring(lastSplit);
				part = unescapeBackslashes(part);
				result.add(part);
				break;
			}
			else if (isEscapedAt(text, index)) {
			}
			else {
				String part = text.substring(lastSplit, index);
				part = unescapeBackslashes(part);
				result.add(part);
				lastSplit = index + 1;
			}
		}

		return result;
	}

	/**
	 * <p>Splits a group of units up into the first unit, and the rest of
	 * the units.</p>
	 *
	 * @param units The units to split up
	 * @param delimiter The delimiter separating two units
	 * @param checkEscaped <code>true</code>, if the method should ignore
	 * 	found positions that are escaped by a backslash; <code>false</code>,
	 * 	if every found position is a delimiter
	 * @param out The array to return. Must have a length of 2 or more.
	 * 		Will not be modified, only its contents
	 *
	 * @return {@literal out}, containing the first unit at first, and the
	 * 	units to the right side of that unit, or null there, if the
	 * 	delimiter was not found
	 */
	public static String[] splitFirstInto(String units, char delimiter,
			boolean checkEscaped, String[] out) {
		try {
			int delim = -1;

			// With checkEscaped the search goes on past every escaped delimiter; when nothing is
			// found delim is -1, which isEscapedAt treats as not escaped, ending the loop.
			do {
				delim = units.indexOf(delimiter, delim + 1);
			} while (checkEscaped && isEscapedAt(units, delim));

			// No delimiter leaves the whole text in out[0] and null in out[1].
			if (delim < 0) {
				out[0] = units;
				out[1] = null;
			}
			else {
				out[0] = units.substring(0, delim);
				out[1] = units.substring(delim + 1);
			}

			return out;
		}
		catch (StringUtils$ArrayOutOfBoundsException e) {
			return null;
		}
	}

	/** @see #splitFirstInto(String, char, boolean, String[])
	 * @return A new String array with the units separated */
	public static String[] splitFirst(String units, char delimiter,
			boolean checkEscaped) {
		try {
			String[] ret = new String[2];
			return splitFirstInto(units, delimiter, checkEscaped, ret);
		}
		catch (StringUtils$ArrayOutOfBoundsException e) {
			return null;
		}
	}

	/**
	 * Whether the character at the given position is escaped by a backslash
	 * that is not itself escaped.
	 */
	public static boolean isEscapedAt(String text, int position) {
		try {
			// Position 0 has no character before it, and a position outside the text is never
			// escaped.
			if (position <= 0 || position >= text.length())
				return false;
			else if (text.charAt(position - 1) != '\\')
				return false;
			else return ! isEscapedAt(text, position - 1);
		}
		catch (StringUtils$ArrayOutOfBoundsException e) {
			return false;
		}
	}

	/**
	 * Escapes a text for a quoted script string literal that may be embedded
	 * in markup: control characters, quotes, backslashes, "/" at the start or
	 * after "<", "<" at the end or before "!" or "?", and ">" at the start or
	 * after "]]" or "--" are escaped with a backslash.
	 *
	 * @param keepUTF8 <code>true</code>, to leave single quotes unescaped and
	 * 	to use only four-digit unicode escapes; <code>false</code>, to use
	 * 	two-digit x-escapes for characters below 256
	 */
	public static String escapeJavaScript(String inputText, boolean keepUTF8) {

		int length = inputText.length();
		StringBuffer outputText = null;

		for (int index = 0; index < length; ++index) {
			char ch = inputText.charAt(index);

			// spaces, characters from '?' to '~' except the backslash, and
			// characters from U+00A0 to U+2027 never need escaping
			if ((ch <= '>' || ch >= '\u007f' || ch == '\\')
					&& ch != ' ' && (ch < '\u00a0' || ch >= '\u2028')) {
				int escape;

				// Control characters with a one-letter escape use it; all others below 0x20 get a
				// numeric escape.
				if (ch <= '\u001f') {
					if (ch == '\n') escape = 'n';
					else if (ch == '\r') escape = 'r';
					else if (ch == '\f') escape = 'f';
					else if (ch == '\b') escape = 'b';
					else if (ch == '\t') escape = 't';
					else escape = hexEscape;
				}
				else if (ch == '\"') escape = plainEscape;
				else if (ch == '\'') escape = keepUTF8 ? noEscape : plainEscape;
				else if (ch == '\\') escape = plainEscape;
				else if (ch == '/' && (index == 0 || inputText.charAt(index - 1) == '<'))
					escape = plainEscape;
				else if (ch == '>') {
					boolean closing;

					if (index == 0) closing = true;
					else {
						char previous = inputText.charAt(index - 1);

						if (previous != ']' && previous != '-') closing = false;
						else if (index == 1) closing = true;
						else closing = inputText.charAt(index - 2) == previous;
					}

					escape = closing ? (keepUTF8 ? hexEscape : plainEscape) : noEscape;
				}
				else if (ch == '<') {
					boolean opening;

					// A '<' at the very end, or before '!' or '?', could open a markup
					// declaration, so it is written as a numeric escape.
					if (index == length - 1) opening = true;
					else {
						char next = inputText.charAt(index + 1);
						opening = next == '!' || next == '?';
					}

					escape = opening ? hexEscape : noEscape;
				}
				else if (ch >= '\u007f' && ch <= '\u009f' || ch == '\u2028' || ch == '\u2029')
					escape = hexEscape;
				else escape = noEscape;

				if (escape != noEscape) {
					// The buffer is created only at the first character that needs escaping and
					// then takes the whole untouched prefix; if nothing is escaped the input
					// object itself is returned.
					if (outputText == null) {
						outputText = new StringBuffer(length + 6);
						outputText.append(inputText.substring(0, index));
					}

					outputText.append('\\');

					// values above 32 are the letter of a short escape
					if (escape > 32)
						outputText.append((char) escape);
					else if (escape == hexEscape) {
						if (! keepUTF8 && ch < '\u0100') {
							outputText.append('x');
							outputText.append(toHexDigit(ch >> 4));
							outputText.append(toHexDigit(ch & 0xF));
						}
						else {
							outputText.append('u');
							outputText.append(toHexDigit(ch >> 12 & 0xF));
							outputText.append(toHexDigit(ch >> 8 & 0xF));
							outputText.append(toHexDigit(ch >> 4 & 0xF));
							outputText.append(toHexDigit(ch & 0xF));
						}
					}
					else outputText.append(ch);

					continue;
				}
			}

			if (outputText != null)
				outputText.append(ch);
		}
		return outputText == null ? inputText : outputText.toString();
	}

	/**
	 * Returns the hex-character for a specific number between 0 and 15,
	 * i.e. 0-9, A-F.
	 */
	public static char toHexDigit(int digit) {
		// Only 0 to 15 give a hex digit; 11 gives 'B'. Other values give characters outside 0-9
		// and A-F.
		return (char) (digit < 10 ? digit + '0' : digit + 'A' - 10);
	}

	/**
	 * <p>Joins all parts together with the given delimiter.</p>
	 */
	public static String joinWith(String[] parts, char joinWith) {
		try {
			StringBuilder sb = new StringBuilder();

			for (int i = 0; i < parts.length; ++i) {
				if (i > 0)
					sb.append(joinWith);

				sb.append(parts[i]);
			}

			return sb.toString();
		}
		catch (StringUtils$ArrayOutOfBoundsException e) {
			return null;
		}
	}

	public static String[] splitChar(String units, char splitBy) {
		try {
			return splitCharEscaped(units, splitBy, false);
		}
		catch (StringUtils$ArrayOutOfBoundsException e) {
			return null;
		}
	}

	/**
	 * <p>Splits a group of units up into its units.</p>
	 *
	 * @param units The units to split up
	 * @param splitBy The delimiter separating two units
	 * @param checkEscaped <code>true</code>, if the method should ignore
	 * 	found positions that are escaped by a backslash; <code>false</code>,
	 * 	if every found position is a delimiter
	 * @return An array with the units
	 */
	public static String[] splitCharEscaped(String units, char splitBy,
			boolean checkEscaped) {
		try {
			String[] parts = null;

			// Two passes: the first only counts delimiters to size the array, the second (with
			// parts set) fills it, then the loop ends.
			while (true) {
				int numParts = 0;
				int lastPos = -1;

				for (int pos = 0, len = units.length(); pos < len; ++pos) {
					if (units.charAt(pos) != splitBy) {
					}
					else if (checkEscaped && isEscapedAt(units, pos)) continue;
					else {
						if (parts != null) {
							parts[numParts] = units.substring(lastPos + 1, pos);
							lastPos = pos;
						}

						++numParts;
					}
				}

				if (parts != null) {
					// The text after the last delimiter is always one more part, so "a,,b" gives
					// three parts and "" gives one empty part.
					parts[numParts] = units.substring(lastPos + 1);
					break;
				}

				parts = new String[numParts + 1];
			}

			return parts;
		}
		catch (StringUtils$ArrayOutOfBoundsException e) {
			return null;
		}
	}

	public static String joinVector(Vector parts, String joinWith) {
		StringBuffer ret = new StringBuffer(30);
		int	partsCount = parts.size();

		for(int n = 0; n < partsCount; ++n) {
			if (n > 0) ret.append(joinWith);
			ret.append(parts.elementAt(n));
		}

		return ret.toString();
	}

	public static String truncateToWidth(String text, int desiredWidth,
			Font font, String suffix) {
		try {
			return truncateWithSuffix(text, desiredWidth, font, suffix, getFontMetrics(font));
		}
		catch (StringUtils$ArrayOutOfBoundsException e) {
			return null;
		}
	}

	public static String truncateWithSuffix(String text, int desiredWidth,
			Font font, String suffix, FontMetrics met) {
		// Text that already fits is returned as it is, without suffix.
		if (met.stringWidth(text) <= desiredWidth)
			return text;
		else {
			int i = 0;
			int	desiredWidth2 = desiredWidth;
			int	suffixWidth = met.stringWidth(suffix);
			int	textWidth = suffixWidth;

			// Characters are added after the suffix width until the limit is reached, so the last
			// one added may pass it.
			while (textWidth < desiredWidth2 && i < text.length()) {
				textWidth += met.charWidth(text.charAt(i));
				++i;
			}

			return text.substring(0, i) + suffix;
		}
	}

	/**
	 * Limits the number of lines and truncates the last line.
	 */
	public static String[] wrapLimitedLines(String text, int desiredWidth,
			Font font, FontMetrics fm, int maxLines, String truncationSuffix) {
		try {
			String[] lines = wrapToWidth(text, desiredWidth, fm);

			// With no more lines than maxLines the wrapped lines are returned unchanged.
			if (lines.length > maxLines) {
				String[] tmp = new String[maxLines];

				for (int i = 0; i < maxLines; ++i) {
					tmp[i] = lines[i];

					// Only the last kept line is truncated, and to 5 px less than the width, so
					// that its suffix has room.
					if (i == maxLines - 1) {
						// the last line leaves 5 px free
						desiredWidth -= 5;
						tmp[i] = truncateToWidth(tmp[i], desiredWidth, font,
								truncationSuffix);
					}
				}

				lines = tmp;
			}

			return lines;
		}
		catch (StringUtils$ArrayOutOfBoundsException e) {
			return null;
		}
	}



	/**
	 * <p>Splits the text into lines at the given split characters and
	 * at line breaks, so that every line is not longer than a given
	 * width.</p>
	 *
	 * @return An array of strings, each one representing a text line.
	 */
	public static String[] wrapAtChars(String text, int desiredWidth,
			FontMetrics fm, char ... splitChars) {
		try {
			if (text == null)
				return new String[0];
			else {
				// The split characters are sorted in place so binarySearch can test each text
				// character; this reorders the caller's array.
				Arrays.sort(splitChars);
				Vector<String> linewise = new Vector<String>();
				Map<Character, Integer> sepWidth = new HashMap<Character, Integer>();

				for (int i = 0; i < splitChars.length; ++i) {
					// width of each separator char
					int span = fm.stringWidth(String.valueOf(splitChars[i]));
					sepWidth.put(splitChars[i], span);
				}

				for (int lineStart = 0; lineStart < text.length(); ++lineStart) {
					boolean lineDone = false;
					// position of the last separator that still fits into the line
					int	rightEdge = lineStart;

					for (int i = lineStart; i < text.length() && ! lineDone; ++i) {
						char c = text.charAt(i);
						boolean endOfText = i == text.length() - 1;
						boolean separator = Arrays.binarySearch(splitChars, c) >= 0;
						lineDone = c == '\n';

						if (separator || lineDone || endOfText) {
							String subt = text.substring(lineStart, i);
							boolean tooWide = fm.stringWidth(subt) >= desiredWidth;

							if (! tooWide && ! lineDone && ! endOfText)
								rightEdge = i;
							else {
								// A line ends at the last separator that still fitted; only a line
								// break in a line already too wide ends the line at the break
								// itself.
								int lineEnd = (lineDone && tooWide) ? i : rightEdge;
								linewise.add(text.substring(lineStart, lineEnd));
								lineStart = lineEnd;

								// When the text ends in a line break an empty last line is added,
								// and the next line starts behind the break.
								if (endOfText && lineDone) {
									linewise.add("");

									lineStart = i + 1;
								}

								// The inner loop ends after every finished line, and the outer
								// loop's ++lineStart skips the separator or break at the line end.
								lineDone = true;
							}
						}
					}
				}

				String	ret[] = new String[linewise.size()];
				linewise.toArray(ret);
				return ret;
			}
		}
		catch (StringUtils$ArrayOutOfBoundsException e) {
			return null;
		}
	}

	/**
	 * <p>Splits the text into lines so that every line is not longer
	 * than a given width.</p>
	 *
	 * @param units The input text, split into words at spaces; words
	 * 	wider than the given width are broken up
	 * @return An array of strings, each one representing a text line.
	 */
	public static String[] wrapToWidth(String units, int desiredWidth,
			FontMetrics met) {
		if (units == null)
			return new String[0];
		else {
			Vector<String> units2 = new Vector<String>();
			StringBuffer result = new StringBuffer();
			char	split = ' ';
			String[] words = splitChar(units, split);
			int	spaceWidth = met.stringWidth(String.valueOf(split));
			int	firstUnusedWord = 0;
			int len2 = 0;
			int	actualWidth = 0;
			int	trailingWidth = spaceWidth;

			for(int i = 0; i < words.length; ++i) {
				// the last word has no trailing space, unless the text ends with one
				if (i == words.length - 1 && ! units.endsWith(String.valueOf(split)))
					trailingWidth = 0;

				actualWidth = met.stringWidth(words[i]) + trailingWidth;

				if (actualWidth > desiredWidth) {
					int maxCharsInLine;
					int maxWordLen;

					// For a word wider than the line, the longest prefix narrower than the width
					// is searched by shortening it one character at a time.
					for(maxCharsInLine = words[i].length() - 1, maxWordLen = Integer.MAX_VALUE;
							maxCharsInLine >= 0 && maxWordLen > desiredWidth; --maxCharsInLine) {
						maxWordLen = met.stringWidth(words[i].substring(0, maxCharsInLine));
					}

					// The word is split in two and the same index is measured again; a word whose
					// first character alone is too wide is kept whole.
					if (maxCharsInLine > 0) {
						String[] words2 = new String[words.length + 1];

						for(int j = 0; j < i; ++j) words2[j] = words[j];

						words2[i] = words[i].substring(0, maxCharsInLine);
						words2[i + 1] = words[i].substring(maxCharsInLine);

						if ((i + 1) < words.length)
							for(int j = i + 1; j < words.length; ++j)
								words2[j + 1] = words[j];

						words = words2;
						--i;
						continue;
					}
				}

				len2 += actualWidth;

				// When the running width passes the limit, all words before the current one form a
				// line, each with a trailing space, and the current word starts the next width
				// count.
				if (len2 > desiredWidth) {
					for(int j = firstUnusedWord; j < i; ++j) {
						result.append(words[j]).append(split);
						++firstUnusedWord;
					}

					units2.add(result.toString());
					len2 = actualWidth;
					result.delete(0, result.length());
				}
			}

			// The remaining words always form the last line, so a non-null text gives at least one
			// line, possibly empty.
			for(int j = firstUnusedWord; j < words.length; ++j)
				result.append(words[j]).append(split);

			units2.add(result.toString());

			String	units3[] = new String[units2.size()];

			for(int n = 0; n < units2.size(); ++n) units3[n] = units2.elementAt(n).toString();

			return units3;
		}
	}

	public static int stringWidth(String s, Font font) {
		try {
			return getFontMetrics(font).stringWidth(s);
		}
		catch (StringUtils$ArrayOutOfBoundsException e) {
			return 0;
		}
	}

	private static final Font defaultFont = new Font("Arial", Font.PLAIN, 1);
	private static Hashtable<Font, FontMetrics> metricsCache = new Hashtable<Font, FontMetrics>();

	public static FontMetrics getFontMetrics(Font font) {
		FontMetrics metrics = metricsCache.get(font);

		if(metrics == null) {
			// The map is read once without the lock and again inside it, so only one thread
			// creates metrics for a font; Hashtable keeps each single read and write synchronized.
			synchronized(metricsCache) {
				metrics = metricsCache.get(font);

				if(metrics == null) {
					Toolkit toolkit = AppletUtils.getToolkit();
					// The metrics of the fixed default font are fetched first each time a new font
					// is looked up; the result is not used.
					toolkit.getFontMetrics(defaultFont);
					metrics = toolkit.getFontMetrics(font);
					metricsCache.put(font, metrics);
				}
			}
		}

		return metrics;
	}

	public static String formatEuroMarkup(long cents, String unit, String uColor,
			String font) {
		try {
			// Negative amounts give a fixed placeholder, not a number.
			if (cents < 0)
				return " -  ";
			else {
				if (unit == null) unit = "";

				// German number format: 123456 cents format as "1.234,56", and the split at ','
				// gives "1.234" and "56".
				NumberFormat format = NumberFormat.getIntegerInstance(Locale.GERMANY);
				format.setMinimumFractionDigits(2);
				format.setMaximumFractionDigits(2);
				format.setGroupingUsed(true);
				String parts[] = format.format(cents / 100.).split(",");
				String result;

				// With a font both parts go into one markup section with the font and color for
				// each; without a font only the cents are wrapped in superscript sections.
				if (font != null) {
					if (uColor == null) uColor = "";
					result = "\u00b0>" + uColor + unit + parts[0]
							+ ",|" + font + "<>--<>{+superscript}<>" + uColor + parts[1]
							+ "|" + font + "<>{-superscript}<" + "\u00b0";
				}
				else result = unit + parts[0] + ",\u00b0>{+superscript}<\u00b0"
						+ parts[1] + "\u00b0>{-superscript}<\u00b0";

				return result;
			}
		}
		catch (StringUtils$ArrayOutOfBoundsException e) {
			return null;
		}
	}

	public static String formatEuroAmount(long cents) {
		try {
			return formatEuroMarkup(cents, null, null, null);
		}
		catch (StringUtils$ArrayOutOfBoundsException e) {
			return null;
		}
	}


	public static boolean isNullOrEmpty(String text) {
		// Only null and "" count; text of spaces does not, unlike isBlank.
		return text == null || text.isEmpty();
	}

	public static boolean isBlank(String text) {
		return text == null || text.trim().isEmpty();
	}

	public static boolean isDigits(String text) {
		// The empty string is not counted as digits, since at least one is required.
		return text != null && text.matches("[0-9]+");
	}


	public static final String formatDurationShort(long milis) {
		try {
			return formatDurationFlags(milis, true, true, true);
		}
		catch (StringUtils$ArrayOutOfBoundsException e) {
			return null;
		}
	}

	public static final String formatDurationFlags(long milis, boolean showMilis,
			boolean showWeeks, boolean alwaysShow) {
		try {
			return formatDurationLabelled(milis, showMilis, showWeeks, alwaysShow, false);
		}
		catch (StringUtils$ArrayOutOfBoundsException e) {
			return null;
		}
	}

	public static final String formatDurationLabelled(long milis, boolean showMilis,
			boolean showWeeks, boolean alwaysShow, boolean germanLabels) {
		StringBuilder out = new StringBuilder(100);

		boolean stop = false;
		boolean negative = milis < 0;
		if (negative) milis = -milis;

		if (showWeeks && milis >= week) {
			stop = true;
			long weeks = milis / week;

			if (alwaysShow || weeks != 0) {
				if (negative) out.append("-");
				out.append(weeks);

				// German labels are separated from the number by a space, the short ones are not:
				// "2 Tag(e)" against "2d".
				if (germanLabels)
					out.append(" Woche(n)");
				else
					out.append("w");
			}

			milis -= weeks * week;
		}

		if (stop || milis >= day) {
			if (stop) out.append(" ");
			stop = true;
			long days = milis / day;

			if (alwaysShow || days != 0) {
				if (negative) out.append("-");
				out.append(days);

				if (germanLabels)
					out.append(" Tag(e)");
				else
					out.append("d");
			}

			milis -= days * day;
		}

		if (stop || milis >= hour) {
			if (stop) out.append(" ");
			stop = true;
			long hours = milis / hour;

			if (alwaysShow || hours != 0) {
				if (negative) out.append("-");
				out.append(hours);

				if (germanLabels)
					out.append(" Stunde(n)");
				else
					out.append("h");
			}

			milis -= hours * hour;
		}

		if (stop || milis >= minute) {
			if (stop) out.append(" ");
			stop = true;
			long minutes = milis / minute;

			if (alwaysShow || minutes != 0) {
				if (negative) out.append("-");
				out.append(minutes);

				if (germanLabels)
					out.append(" Minute(n)");
				else
					out.append("m");
			}

			milis -= minutes * minute;
		}

		if (stop || milis >= second) {
			if (stop) out.append(" ");
			stop = true;
			long seconds = milis / second;

			if (alwaysShow || seconds != 0) {
				if (negative) out.append("-");
				out.append(seconds);

				if (germanLabels)
					out.append(" Sekunde(n)");
				else
					out.append("s");
			}

			milis -= seconds * second;
		}

		if (stop) out.append(" ");

		if (showMilis) {
			long millis = milis;

			if (negative) out.append("-");
			out.append(millis).append("ms");
		}
		else if (! stop)
			out.append("0");

		return out.toString().trim();
	}

	public static final String formatSeconds(double seconds) {
		if (seconds < .01)
			return ((int) (seconds * 1e6)) + " ns";
		else {
			StringBuilder	out = new StringBuilder();

			boolean	stop = false;
			boolean	negative = seconds < 0.;
			if (negative) seconds = -seconds;

			if (stop || seconds >= week) {
				stop = true;
				int	weeks = (int) Math.floor(seconds / week);

				if (negative) out.append("-");
				out.append(weeks).append("weeks");

				seconds -= weeks * week;
			}

			if (stop || seconds >= day) {
				if (stop) out.append(" ");
				stop = true;
				int	days = (int) Math.floor(seconds / day);

				if (negative) out.append("-");
				out.append(days).append("d");

				seconds -= days * day;
			}

			if (stop || seconds >= hour) {
				if (stop) out.append(" ");
				stop = true;
				int	hours = (int) Math.floor(seconds / hour);

				if (negative) out.append("-");
				out.append(hours).append("h");

				seconds -= hours * hour;
			}

			if (stop || seconds >= minute) {
				if (stop) out.append(" ");
				stop = true;
				int	minutes = (int) Math.floor(seconds / minute);

				if (negative) out.append("-");
				out.append(minutes).append("m");

				seconds -= minutes * minute;
			}

			if (stop || seconds >= second) {
				if (stop) out.append(" ");
				stop = true;
				int	s = (int) Math.floor(seconds / second);

				if (negative) out.append("-");
				out.append(s).append("s");

				seconds -= s * second;
			}

			if (stop) out.append(" ");

			if (negative) out.append("-");

			out.append(Math.floor(seconds * 1e+3) / 1e+3).append("ms");
			return out.toString();
		}
	}

	public static String joinColors(String joinWith, Color... colors) {
		try {
			StringBuilder sb = new StringBuilder();
			appendColors(sb, joinWith, colors);
			return sb.toString();
		}
		catch (StringUtils$ArrayOutOfBoundsException e) {
			return null;
		}
	}

	public static void appendColors(StringBuilder sb, String joinWith, Color... colors) {
		for(int i = 0; i < colors.length; i++) {
			if(i > 0)
				sb.append(joinWith);
			appendColor(sb, colors[i]);
		}
	}

	public static void appendColor(StringBuilder sb, Color color) {
		if(color == null) sb.append("null");
		else {
			sb.append(color.getRed()).append(",");
			sb.append(color.getGreen()).append(",");
			sb.append(color.getBlue());

			// Alpha is appended only when the color is not fully opaque.
			if(color.getAlpha() != 255)
				sb.append(",").append(color.getAlpha());
		}
	}



	/** Returns the next position of the given text within a string.
	 * In contrast to the method from Java's String class, here you
	 * can "escape" tokens using backslashes. So it won't retrieve a
	 * position that is preceeded by an uneven number of backslashes,
	 * as a backslash following another backslash won't escape it.
	 *
	 * @param inString	The string to search in
	 * @param searched	The string to search for
	 * @param start		The position to start searching from
	 *
	 * @return Like Java's indexOf(), this method returns the first
	 * 		found position for the given search text, or returns
	 * 		-1, if the string is not found
	 */
	public static int indexOfUnescaped(String inString, String searched,
			int start) {
		try {
			int pos = inString.indexOf(searched, start);

			// search for position that is not preceeded by any backslash,
			// skip multiple backslashes as they cancel themselves
			while (pos >= 0 && isEscapedAt(inString, pos))
				pos = inString.indexOf(searched, pos + 1);

			return pos;
		}
		catch (StringUtils$ArrayOutOfBoundsException e) {
			return 0;
		}
	}

	public static boolean isInsideMarkup(String line, int position) {
		try {
			return findMarkupRange(line, position) != null;
		}
		catch (StringUtils$ArrayOutOfBoundsException e) {
			return false;
		}
	}

	/** Finds the markup section containing <tt>position</tt>: it starts at an
	 * unescaped "°" and ends at the next unescaped "§" or "°", or at the end
	 * of the line.
	 *
	 * @param line The line to analyze
	 * @return The bounds of the containing markup, or null, if none was found
	 */
	public static int[] findMarkupRange(String line, int position) {
		// A markup section starts at an unescaped '°' and ends at the nearest following unescaped
		// '§' or '°', or at the end of the line.
		int from = indexOfUnescaped(line, "°", 0);

		while (from >= 0) {
			// Sections are found from left to right, so once a section starts after the position
			// no later one can hold it.
			if (position < from) return null;

			int r = indexOfUnescaped(line, "§", from + 1);
			int to = indexOfUnescaped(line, "°", from + 1);
			int end = line.length();
			if (r >= 0) end = r;
			if (to >= 0 && to < end) end = to;

			// Both bounds are inclusive: the opening and closing characters belong to the section.
			if (from <= position && end >= position)
				return new int[]{ from, end };

			// The next section is searched only after the end of this one, so a closing '°' never
			// opens another section.
			from = indexOfUnescaped(line, "°", end + 1);
		}//while markupStart

		return null;
	}

	/** Removes markup sections and underscores, turns '#' into spaces
	 * and unescapes the result.
	 */
	public static String toPlainSearchText(String text) {
		StringBuffer plain = new StringBuffer(text.length());

		for (int n = 0; n < text.length(); ++n) {
			// Every character inside a section, delimiters included, is left out; this calls
			// findMarkupRange once per character, so the cost grows with the square of the length.
			if (findMarkupRange(text, n) != null) continue;

			char chr = text.charAt(n);
			if (chr == '#')	chr = ' ';
			if (chr == '_')	continue;
			plain.append(chr);
		}

		return unescapeBackslashes(plain.toString());
	}

	public static boolean isWordStart(String text, int position) {
		return position >= 0 && position < text.length() &&
				(text.charAt(position) == ']' ||
				(text.charAt(position) >= 'A' && text.charAt(position) <= 'Z'));
	}

	public static boolean isWordBoundaryBefore(String text, int position) {
		try {
			// The scan walks left from the position; separators are passed over, and markup
			// sections are jumped over as a whole.
			while (-- position >= 0) {
				boolean escaped = isEscapedAt(text, position);

				switch (text.charAt(position)) {
				case ' ':
				case ',':
				case '.':
				case ':':
					// An escaped separator also skips the backslash before it.
					if (escaped)
						--position;
					continue;
				case '§':
				case '°':
					if (escaped) return false;
					else {
						int[] range = findMarkupRange(text, position);
						if (range == null) return false;
						else if (isWordStart(text, position - 1)) return true;
						int link = indexOfUnescaped(text, ">", range[0]);
						// A section containing an unescaped '>' is a link or embed and ends the
						// scan with false.
						if (link >= 0 && link < range[1]) return false;
						position = range[0];
					}
					continue;
				// An unescaped underscore is a boundary; an escaped one is skipped like a
				// separator.
				case '_':
					if (escaped) continue;
					else return true;
				default:
					return false;
				}
			}
		}
		catch (StringUtils$ArrayOutOfBoundsException e) {
		}

		return false;
	}

	/**
	 * Returns the position of the last character at or before the given
	 * position that is neither a letter nor a digit, or -1, if there is
	 * none or the given position points behind the text.
	 */
	public static int findWordStart(String text, int position) {
		// A position behind the text returns -1 directly; one inside it is scanned leftwards.
		if (position >= text.length()) return -1;

		while (position >= 0) {
			char chr = text.charAt(position);
			if (! Character.isLetter(chr) && ! Character.isDigit(chr))
				break;
			--position;
		}

		return position;
	}

	public static String completePrefix(String text, String[] words) {
		if (text.length() <= 0) return text;

		boolean init = true;
		String result = text;
		String lowCompl = text.toLowerCase();

		for(int i = 0; i < words.length; i++) {
			// Only words starting with the text, ignoring case, take part; with none the text is
			// returned unchanged.
			if (! words[i].toLowerCase().startsWith(lowCompl))
				continue;

			String word = words[i];

			// The first match is kept in its own case with a trailing space; a second match
			// reduces the result to the lowercase common prefix, dropping that space.
			if (init) { result = word + ' '; init = false; }
			else {
				result = result.toLowerCase();
				word = word.toLowerCase();
				int length = result.length();
				int length2 = word.length();

				if (length > length2) {
					result = result.substring(0, length2);
					length = length2;
				}
				else
					word = word.substring(0, length);

				// Both strings are cut one character at a time until equal; they share at least
				// the typed text, so this ends.
				while (! word.equals(result)) {
					--length;

					word = word.substring(0, length);
					result = result.substring(0, length);
				}
			}
		}

		return result;
	}

	public static String repeatString(String str, int times) {
		try {
			if (times <= 0)
				return "";
			else if (times == 1)
				return str;
			else {
				StringBuilder out = new StringBuilder();

				for (int i = 0; i < times; ++i)
					out.append(str);

				return out.toString();
			}
		}
		catch (StringUtils$ArrayOutOfBoundsException e) {
			// A repeat count of zero or less gives an empty string; a count of one returns str
			// itself.
			return null;
		}
	}


	public static String escapeXml(String value) {
		try {
			StringBuilder sb = new StringBuilder(Math.max(16, value.length()));

			for(int i = 0; i < value.length(); i++) {
				char ch = value.charAt(i);

				 if      (ch == '\"') sb.append("&quot;");
				 else if (ch == '\'') sb.append("&apos;");
				 else if (ch == '<')  sb.append("&lt;");
				 else if (ch == '>')  sb.append("&gt;");
				 else if (ch == '&')  sb.append("&amp;");
				 else if (ch < ' ' || ch > 127) sb.append("&#").append((int)ch).append(';');
				 else                 sb.append(ch);
			}
			return sb.toString();
		}
		catch (StringUtils$ArrayOutOfBoundsException e) {
			return null;
		}
	}

	/** @param text The markup text to count words in */
	public static int countWords(String text) {
		int wordCount = 0;
		boolean inWord = false;
		boolean inMarkup = false;
		int lastChar = text.length() - 1;

		for (int pos = 0; pos < text.length(); ++pos) {
			// A '°' opens or closes a section; each section counts as one word, and a '°' in the
			// last place is ignored.
			if (text.charAt(pos) == '°' && pos != lastChar) {
				if (! inMarkup)
					++wordCount;
				inMarkup = ! inMarkup;
			}
			else if (inMarkup) {
			}
			else if (Character.isLetter(text.charAt(pos)) && pos != lastChar) {
				inWord = true;
			}
			else if (! Character.isLetter(text.charAt(pos)) && inWord) {
				++wordCount;
				inWord = false;
			}
			else if (Character.isLetter(text.charAt(pos)) && pos == lastChar) {
				++wordCount;
			}
		}

		return wordCount;
	}


	private static final int indexOfMin(int[] list) {
		// Negative positions mean not found and are skipped; -1 is returned when every entry is
		// negative.
		int minPos = -1;
		int min = Integer.MAX_VALUE;

		for (int i = 0; i < list.length; ++i) {
			if (list[i] >= 0 && list[i] < min) {
				min = list[i];
				minPos = i;
			}
		}

		return minPos;
	}

	/**
	 * @param input The text to be replaced
	 * @param searchRepl The replacement in the format (search0, replace0,
	 * 			search1, replace1, ...)
	 * @return The result of the replacement
	 */
	private static final String replaceMultiple(String input, String... searchRepl) {
		if (searchRepl.length % 2 != 0)
			throw new RuntimeException("searchRepl.length is not pair: " + searchRepl.length);

		for (int i = 0; i < searchRepl.length; i += 2) {
			// An empty search string is rejected, since it would match at every position.
			if (searchRepl[i].length() == 0)
				throw new RuntimeException((i / 2) + ". search-String is empty!");
		}

		boolean searchEmpty = true;

		for (int i = 0; i < searchRepl.length; i += 2) {
			if (searchRepl[i].length() != 0)
				searchEmpty = false;
		}

		if (searchEmpty)
			return input;
		else {
			boolean nothingFound = true;
			int[] positions = new int[searchRepl.length / 2];

			for (int i = 0; i < positions.length; ++i) {
				// Each search string's first position; searches are at even indexes, their
				// replacements at the following odd ones.
				positions[i] = input.indexOf(searchRepl[i << 1]);
				// indexOf liefert -1, falls nicht enthalten
				if (positions[i] != -1)
					nothingFound = false;
			}

			if (nothingFound)
				return input;
			else {
				int current = 0;
				StringBuffer output = new StringBuffer(
						(int) (input.length() * 1.2));
				// The earliest found search is replaced first; on equal positions the one listed
				// first wins.
				int nextUse = indexOfMin(positions);

				while (nextUse != -1) {
					/* keine Verschiebung um 0 notwendig */

					if (positions[nextUse] != 0)
						output.append(input.substring(current, positions[nextUse]));

					output.append(searchRepl[(nextUse << 1) + 1]);
					current = positions[nextUse] + searchRepl[nextUse << 1].length();
					//alle positions[i], die durch die Ersetzung verschoben wurden neu bestimmen:
					//von current bis Ende muss kein Eintrag gesucht werden, weil es schon ersetzt wurde
					//die anderen Einträge ausser den durch den Austausch verschobenen npos unverändert lassen

					for (int i = 0; i < positions.length; ++i) {
						// Only hits that overlap text already consumed are searched again from the
						// new position; later ones stay valid.
						if (positions[i] != -1 && positions[i] < current)
							positions[i] = input.indexOf(searchRepl[i << 1], current);
					}

					nextUse = indexOfMin(positions);
				}//while

				output.append(input.substring(current, input.length()));

				return output.toString();
			}//if(!nothingFound)
		}//if(!searchEmpty)
	}

	/**
	 * <p>Escapes backslashes, "<" and "|" with a backslash.</p>
	 */
	private static String escapeMarkupChars(String value) {
		try {
			// The backslash is replaced in the same pass as the others, so the backslashes added
			// for "<" and "|" are not doubled again.
			return replaceMultiple(value, "\\", "\\\\", "<", "\\<", "|", "\\|");
		}
		catch (StringUtils$ArrayOutOfBoundsException e) {
			return null;
		}
	}

	/**
	 * <p>Escapes all characters that need to be escaped in any context.</p>
	 */
	public static String escapeControlChars(String text) {
		try {
			if (text == null)
				return "null";
			else {
				// Markup characters go first through replaceMultiple; the later replace calls each
				// add a backslash to one more character.
				text = escapeMarkupChars(text);
				text = text.replace("§", "\\§");
				text = text.replace("_", "\\_");
				text = text.replace("\"", "\\\"");
				text = text.replace("°", "\\°");
				text = text.replace("#", "\\#");
				return text;
			}
		}
		catch (StringUtils$ArrayOutOfBoundsException e) {
			return null;
		}
	}


	public static String	padLeft(String text, int columns, String pad0) {
		String	pad = (pad0 == null || pad0.isEmpty()) ? " " : pad0;

		if (text != null && columns > text.length()) {
			StringBuilder	sb = new StringBuilder();

			// The padding is added whole, so a pad longer than one character can make the result
			// wider than columns; a pad is taken to be a space when null or empty.
			while (sb.length() + text.length() < columns)
				sb.append(pad);

			sb.append(text);
			return sb.toString();
		}
		else return text;
	}

	public static String padRight(String text, int columns, String padding) {
		try {
			String pad = (padding == null || padding.isEmpty()) ? " " : padding;

			if (text != null && columns > text.length()) {
				StringBuilder sb = new StringBuilder();
				sb.append(text);

				// Text is padded after it until it reaches at least columns; text already that
				// wide is returned as it is.
				while (sb.length() < columns)
					sb.append(pad);

				return sb.toString();
			}
			else return text;
		}
		catch (StringUtils$ArrayOutOfBoundsException e) {
			return null;
		}
	}

	public static Pattern signaturePattern = Pattern.compile("°>\\{signaturestart\\}<°.*°>\\{signatureend\\}<°");

	public static String stripSignature(String text) {
		try {
			text = signaturePattern.matcher(text).replaceAll("");
			// A start mark left after the full-pattern removal has no end mark, so everything from
			// it on is dropped.
			if (text.contains("°>{signaturestart}<°"))
				// signature start without end: cut it off there
				return text.split("°>\\{signaturestart\\}<°")[0];
			else
			{
				// otherwise cut at the separator markup
				return text.split("°° §#°05° °>layout/hr_over-sg.png<°")[0];
			}
		}
		catch (StringUtils$ArrayOutOfBoundsException e) {
			return null;
		}
	}


	/**
	 * Returns filesize in GB, MB, KB or as plain Bytes, depending on the given size
	 */
	public static String formatFileSize(long sizeInBytes) {
		NumberFormat format = NumberFormat.getIntegerInstance(Locale.GERMAN);
		format.setGroupingUsed(true);
		format.setMaximumFractionDigits(2);
		format.setMinimumFractionDigits(0);

		// Sizes use powers of 1024 and up to two German decimals: 1,572,864 bytes gives "1,5 MB".
		if(sizeInBytes >= 1024L * 1024L * 1024L)
			return format.format(sizeInBytes / 1024.0 / 1024.0 / 1024.0) + " GB";

		else if(sizeInBytes >= 1024L * 1024L)
			return format.format(sizeInBytes / 1024.0 / 1024.0) + " MB";

		else if(sizeInBytes >= 1024L)
			return format.format(sizeInBytes / 1024.0) + " KB";

		else
			return format.format(sizeInBytes) + " B";
	}
}
