package stapp.persistence;

import base.ServerSetting;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

/**
 * Fills a CookieMap from legacy cookies: the flat name-to-value map of the old cookies.data file,
 * or the browser's cookies. A name has one part for a general entry, two (server, key) for a
 * server entry and three (server, nick, key) for a user entry, as LegacyCookies.name builds them.
 */
public class PersistenceConverter {

	private final CookieMap map;
	private final Map<String, Object> legacyCookies;

	public PersistenceConverter(CookieMap map, Map<String, Object> legacyCookies) {
		this.map = map;
		this.legacyCookies = legacyCookies;
	}

	/**
	 * Cookies whose name doesn't parse, whose server is unknown or whose value can't be stored
	 * are left out.
	 */
	public void convertFromLegacyCookies() {
		for (Map.Entry<String, Object> cookie : legacyCookies.entrySet()) {
			if (!(cookie.getValue() instanceof Serializable)) {
				continue;
			}
			Serializable value = (Serializable) cookie.getValue();
			try {
				// The limit -1 keeps trailing empty parts, so a name ending in the separator still
				// counts as two or three parts.
				String[] parts = cookie.getKey().split(LegacyCookies.SEPARATOR, -1);
				for (int i = 0; i < parts.length; i++) {
					// A malformed escape throws IllegalArgumentException, which skips this cookie.
					parts[i] = URLDecoder.decode(parts[i], "UTF-8");
				}
				// Names of four or more parts match no branch and are dropped.
				if (parts.length == 1) {
					map.putEntry(parts[0], value);
				} else if (parts.length == 2) {
					map.putServerEntry(server(parts[0]), parts[1], value);
				} else if (parts.length == 3) {
					map.putUserEntry(server(parts[0]), parts[1], parts[2], value);
				}
			} catch (IllegalArgumentException e) {
			} catch (UnsupportedEncodingException e) {
			}
		}
	}

	private static ServerSetting server(String name) {
		// An empty server part gives a null server. An unknown name makes valueOf throw, and that
		// skips the cookie.
		return name.isEmpty() ? null : ServerSetting.valueOf(name);
	}
}
