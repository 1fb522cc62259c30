package stapp.persistence;

import base.ServerSetting;

import java.io.Serializable;
import java.util.List;

/**
 * Remembered values: general entries, entries per server and entries per user of a server. Nicks
 * are matched without regard to case. The getters' last argument removes the entry as it is read.
 */
public interface IPersistence {

	/**
	 * Values are serialized when written, so all state they hold must be serializable too.
	 */
	void putEntry(String key, Serializable value);

	void putServerEntry(ServerSetting server, String key, Serializable value);

	void putUserEntry(ServerSetting server, String nick, String key, Serializable value);

	Object getEntry(String key, boolean remove);

	Object getServerEntry(ServerSetting server, String key, boolean remove);

	Object getUserEntry(ServerSetting server, String nick, String key, boolean remove);

	/** Null when the entry is missing or of another class. */
	<E extends Serializable> E getEntry(String key, Class<E> clazz, boolean remove);

	<E extends Serializable> E getServerEntry(ServerSetting server, String key, Class<E> clazz, boolean remove);

	<E extends Serializable> E getUserEntry(ServerSetting server, String nick, String key, Class<E> clazz, boolean remove);

	/** The servers that have user entries. */
	List<ServerSetting> getAllServerKeys();

	/** The normalized nicks that have entries on the server. */
	Iterable<String> getAllUserKeysPerServer(ServerSetting server);

	/**
	 * Drops every entry of the nick on that server, matching the nick without regard to case.
	 */
	void removeUser(ServerSetting server, String nick);
}
