/*
 * Keeps remembered values at three levels: global, per server, and per server and lowercased nick.
 * Put methods create the nested maps on demand, then write the whole object through the attached
 * CookiePersistence. Get methods only read unless remove is set, in which case they delete the key
 * and save. The typed getters return null when the value has another class. The inner maps are
 * never handed out; the key-listing methods return copies.
 */
package stapp.persistence;

import base.ServerSetting;
import base.UserContext;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The remembered values of the desktop program, held in maps. The map itself is what the file
 * holds; once it has a CookiePersistence, every change is written to it.
 */
public class CookieMap implements IPersistence, Serializable {

	/**
	 * A fixed id lets files written by earlier builds still deserialize, as long as the fields
	 * stay compatible.
	 */
	private static final long serialVersionUID = 4419572204398551733L;

	/**
	 * Global values, keyed by name alone.
	 */
	private final HashMap<String, Serializable> entries = new HashMap<String, Serializable>();
	private final HashMap<ServerSetting, HashMap<String, Serializable>> serverEntries = new HashMap<ServerSetting, HashMap<String, Serializable>>();
	/**
	 * For each server, a map from the normalized nick to that user's values.
	 */
	private final HashMap<ServerSetting, HashMap<String, HashMap<String, Serializable>>> userEntries = new HashMap<ServerSetting, HashMap<String, HashMap<String, Serializable>>>();
	/**
	 * Transient, so after deserialization nothing is saved until setCookiePersistence is called
	 * again.
	 */
	private transient CookiePersistence cookiePersistence;

	/**
	 * Writes the map at once, so a map converted from the legacy file is kept in the new one.
	 */
	public synchronized void setCookiePersistence(CookiePersistence cookiePersistence) {
		this.cookiePersistence = cookiePersistence;
		save();
	}

	/**
	 * A remembered password that is blank can't log in; it is dropped, so the login screen
	 * doesn't offer it.
	 */
	public synchronized void removeAllInvalidPasswordHashs() {
		// Only per-user values are scanned, and this method does not call save itself.
		for (HashMap<String, HashMap<String, Serializable>> users : userEntries.values()) {
			for (HashMap<String, Serializable> user : users.values()) {
				Object context = user.get(UserContext.KEY_USERCONTEXT);
				if (context instanceof UserContext) {
					String pwd = ((UserContext) context).getPassword();
					// "  " trims to empty and is cleared, null is left alone, and "a " is kept.
					if (pwd != null && pwd.trim().isEmpty()) {
						((UserContext) context).setPassword(null);
					}
				}
			}
		}
	}

	static String normalize(String nick) {
		// A fixed locale makes the lowercasing independent of the default locale, e.g. "Anna"
		// becomes "anna". A null nick maps to "", so all null nicks share one entry.
		return nick == null ? "" : nick.toLowerCase(Locale.GERMAN);
	}

	private final void save() {
		// Without a persistence, changes stay in memory only.
		if (cookiePersistence != null) {
			cookiePersistence.save(this);
		}
	}

	/** The values of a user of a server, created when create is set, else null if none. */
	private final HashMap<String, Serializable> userValues(ServerSetting server, String nick, boolean create) {
		HashMap<String, HashMap<String, Serializable>> users = userEntries.get(server);
		// Without create, a missing server or user gives null and nothing is inserted.
		if (users == null && create) {
			userEntries.put(server, users = new HashMap<String, HashMap<String, Serializable>>());
		}
		HashMap<String, Serializable> user = users == null ? null : users.get(normalize(nick));
		if (user == null && create) {
			// users is non-null here, because this branch runs only when create is true, and then
			// the server map was just made.
			users.put(normalize(nick), user = new HashMap<String, Serializable>());
		}
		return user;
	}

	private final HashMap<String, Serializable> serverValues(ServerSetting server, boolean create) {
		HashMap<String, Serializable> values = serverEntries.get(server);
		if (values == null && create) {
			serverEntries.put(server, values = new HashMap<String, Serializable>());
		}
		return values;
	}

	private final Object get(Map<String, Serializable> map, String key, boolean remove) {
		// A plain read never saves; a remove saves even when the key was absent.
		if (map == null || !remove) {
			return map == null ? null : map.get(key);
		}
		Object value = map.remove(key);
		save();
		return value;
	}

	static <E> E typed(Object value, Class<E> clazz) {
		// Null or a value of another class gives null instead of a ClassCastException.
		return clazz.isInstance(value) ? clazz.cast(value) : null;
	}

	public synchronized void putEntry(String key, Serializable value) {
		entries.put(key, value);
		save();
	}

	public synchronized void putServerEntry(ServerSetting server, String key, Serializable value) {
		serverValues(server, true).put(key, value);
		save();
	}

	public synchronized void putUserEntry(ServerSetting server, String nick, String key, Serializable value) {
		// The nick is normalized, so "Anna" and "ANNA" write to the same values.
		userValues(server, nick, true).put(key, value);
		save();
	}

	public synchronized Object getEntry(String key, boolean remove) {
		return get(entries, key, remove);
	}

	public synchronized Object getServerEntry(ServerSetting server, String key, boolean remove) {
		return get(serverValues(server, false), key, remove);
	}

	public synchronized Object getUserEntry(ServerSetting server, String nick, String key, boolean remove) {
		// With create off, looking up an unknown user adds no empty maps.
		return get(userValues(server, nick, false), key, remove);
	}

	public <E extends Serializable> E getEntry(String key, Class<E> clazz, boolean remove) {
		// Not synchronized itself, but the raw getEntry it calls is.
		return typed(getEntry(key, remove), clazz);
	}

	public <E extends Serializable> E getServerEntry(ServerSetting server, String key, Class<E> clazz, boolean remove) {
		return typed(getServerEntry(server, key, remove), clazz);
	}

	public <E extends Serializable> E getUserEntry(ServerSetting server, String nick, String key, Class<E> clazz, boolean remove) {
		return typed(getUserEntry(server, nick, key, remove), clazz);
	}

	public synchronized List<ServerSetting> getAllServerKeys() {
		// Lists only servers that have user entries; servers with just server entries are not
		// included.
		return new ArrayList<ServerSetting>(userEntries.keySet());
	}

	public synchronized Iterable<String> getAllUserKeysPerServer(ServerSetting server) {
		HashMap<String, HashMap<String, Serializable>> users = userEntries.get(server);
		return users == null ? new ArrayList<String>() : new ArrayList<String>(users.keySet());
	}

	public synchronized void removeUser(ServerSetting server, String nick) {
		HashMap<String, HashMap<String, Serializable>> users = userEntries.get(server);
		// Saves only when a user was actually removed.
		if (users != null && users.remove(normalize(nick)) != null) {
			save();
		}
	}
}
