package stapp.persistence;

import base.JSCallSupport;
import base.ServerSetting;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The remembered values of the applet, kept as cookies of the page through its JavaScript: one
 * cookie per entry, named by LegacyCookies.name, its value serialized in URL-safe Base64. The
 * values are held in a CookieMap too, so they last for the session where the page has no
 * JavaScript (the desktop program's own support answers nothing).
 */
public class LegacyCookies implements IPersistence {

	/**
	 * URLEncoder turns "!" into %21, so the separator never appears inside a part.
	 */
	static final String SEPARATOR = "!";

	/** Only the types the program stores are read back from the page. */
	private static final ObjectInputFilter TYPES = ObjectInputFilter.Config.createFilter("java.lang.*;base.*;[I;!*");

	private final JSCallSupport js;
	private final CookieMap map = new CookieMap();

	/**
	 * The page's cookies are read here and in removeUser only; getters read the map, so cookies
	 * the page changes later aren't seen.
	 */
	public LegacyCookies(JSCallSupport js) {
		this.js = js;
		new PersistenceConverter(map, readCookies()).convertFromLegacyCookies();
	}

	/**
	 * The parts, URL-encoded and joined by the separator: key; server and key; or server, nick and
	 * key. A missing server is an empty part.
	 */
	static String name(Object... parts) {
		// Examples: parts ("a b", null) give "a+b!"; a server, "anna" and "pwd" give the server's
		// name followed by "!anna!pwd".
		StringBuilder sb = new StringBuilder();
		try {
			for (int i = 0; i < parts.length; i++) {
				if (i > 0) {
					sb.append(SEPARATOR);
				}
				Object part = parts[i];
				// A ServerSetting contributes its name(), not toString(); null becomes an empty
				// part.
				String text = part instanceof ServerSetting ? ((ServerSetting) part).name() : part == null ? "" : part.toString();
				sb.append(URLEncoder.encode(text, "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
		}
		return sb.toString();
	}

	/** The page's cookies that hold a readable value, by name. */
	private final Map<String, Object> readCookies() {
		Map<String, Object> cookies = new HashMap<String, Object>();
		// Anything but a String, such as no answer from the page, yields no cookies.
		Object all = js.eval("document.cookie");
		if (!(all instanceof String)) {
			return cookies;
		}
		// document.cookie separates pairs by "; ", hence the trims. Splitting at the first '='
		// keeps the value whole.
		for (String cookie : ((String) all).split(";")) {
			int eq = cookie.indexOf('=');
			if (eq < 0) {
				continue;
			}
			try {
				// A value that isn't Base64 or a serialized object throws and is skipped, so other
				// cookies of the page are ignored.
				ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getUrlDecoder().decode(cookie.substring(eq + 1).trim())));
				// Admits the classes of java.lang and base (".*" doesn't reach subpackages) and
				// int arrays. Any other class fails the read, and the cookie is skipped.
				in.setObjectInputFilter(TYPES);
				cookies.put(cookie.substring(0, eq).trim(), in.readObject());
			} catch (Exception e) {
				// not one of ours
			}
		}
		return cookies;
	}

	/** A null value deletes the cookie. */
	private final void write(String name, Serializable value) {
		// max-age=0 expires the cookie at once; a null value writes just this.
		String cookie = name + "=; max-age=0";
		if (value != null) {
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				ObjectOutputStream out = new ObjectOutputStream(bytes);
				out.writeObject(value);
				out.close();
				// max-age counts seconds: 31536000 is 365 days. The URL alphabet without padding
				// keeps '=', '+' and '/' out of the value.
				cookie = name + "=" + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes.toByteArray()) + "; max-age=31536000";
			} catch (IOException e) {
				e.printStackTrace();
				// Nothing reaches the page then, though the map already holds the value.
				return;
			}
		}
		// Set and delete both use path=/; a deletion only matches a cookie with the same path.
		js.executeJS("document.cookie='" + cookie + "; path=/';");
	}

	public void putEntry(String key, Serializable value) {
		// The map is updated first, so the value is readable this session even if the page keeps
		// no cookie.
		map.putEntry(key, value);
		write(name(key), value);
	}

	public void putServerEntry(ServerSetting server, String key, Serializable value) {
		map.putServerEntry(server, key, value);
		write(name(server, key), value);
	}

	public void putUserEntry(ServerSetting server, String nick, String key, Serializable value) {
		map.putUserEntry(server, nick, key, value);
		// The nick is normalized as in the map, so both name the same entry.
		write(name(server, CookieMap.normalize(nick), key), value);
	}

	public Object getEntry(String key, boolean remove) {
		if (remove) {
			// The cookie is deleted whether or not the map holds the entry.
			write(name(key), null);
		}
		return map.getEntry(key, remove);
	}

	public Object getServerEntry(ServerSetting server, String key, boolean remove) {
		if (remove) {
			write(name(server, key), null);
		}
		return map.getServerEntry(server, key, remove);
	}

	public Object getUserEntry(ServerSetting server, String nick, String key, boolean remove) {
		if (remove) {
			write(name(server, CookieMap.normalize(nick), key), null);
		}
		return map.getUserEntry(server, nick, key, remove);
	}

	public <E extends Serializable> E getEntry(String key, Class<E> clazz, boolean remove) {
		return CookieMap.typed(getEntry(key, remove), clazz);
	}

	public <E extends Serializable> E getServerEntry(ServerSetting server, String key, Class<E> clazz, boolean remove) {
		return CookieMap.typed(getServerEntry(server, key, remove), clazz);
	}

	public <E extends Serializable> E getUserEntry(ServerSetting server, String nick, String key, Class<E> clazz, boolean remove) {
		return CookieMap.typed(getUserEntry(server, nick, key, remove), clazz);
	}

	public List<ServerSetting> getAllServerKeys() {
		return map.getAllServerKeys();
	}

	public Iterable<String> getAllUserKeysPerServer(ServerSetting server) {
		return map.getAllUserKeysPerServer(server);
	}

	public void removeUser(ServerSetting server, String nick) {
		map.removeUser(server, nick);
		// The empty last part leaves the prefix ending in the separator, e.g. "<server>!anna!", so
		// "anna" doesn't match "annabel".
		String prefix = name(server, CookieMap.normalize(nick), "");
		// Only cookies whose values deserialize are listed; others with the prefix stay.
		for (String name : readCookies().keySet()) {
			if (name.startsWith(prefix)) {
				write(name, null);
			}
		}
	}
}
