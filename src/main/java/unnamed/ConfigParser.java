package unnamed;

import java.io.StringReader;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Reads the CONFIG of a sprite message: "key=value" lines (java.util.Properties syntax), sent as
 * text or as UTF-8 bytes. Values stay strings.
 */
public class ConfigParser {

	/**
	 * An empty table for null or unreadable input.
	 */
	public static Hashtable parse(Object raw) {
		Properties properties = new Properties();
		if (raw != null) {
			try {
				// Bytes are read as UTF-8; anything else goes through toString.
				String text = raw instanceof byte[] ? new String((byte[]) raw, "UTF-8") : raw.toString();
				properties.load(new StringReader(text));
			} catch (Exception e) {
				// A partly loaded table is dropped, so bad input gives the same empty table as
				// null.
				properties.clear();
			}
		}
		return properties;
	}
}
