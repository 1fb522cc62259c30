/*
 * Tracks the current user context and reads and writes general, per-server and per-user values
 * through an IPersistence, which the constructor sets to LegacyCookies. The per-user and
 * per-server calls key their entries by the current context's server setting and normalized nick,
 * so they follow whatever setUserContext last installed. Saved contexts are stored under the user
 * key "userContext": saveCurrentUserContext writes them, and the lookup and last-login methods
 * read them back. Registered listeners are told about each context change.
 */
package base;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stapp.persistence.IPersistence;
import stapp.persistence.LegacyCookies;

public class ApplicationSession {
	
	/**
	 * The copy-on-write list lets setUserContext iterate over a snapshot, so a listener may add or
	 * remove listeners while it is being notified.
	 */
	private List<IUserContextChangeListener> listeners = new CopyOnWriteArrayList<IUserContextChangeListener>();

	/**
	 * Starts as a context built from three nulls until setUserContext replaces it.
	 */
	private UserContext userContext = new UserContext(null, null, null);
	private IPersistence persistence;
	
	public ApplicationSession(JSCallSupport callSupport) {
		setPersistence(new LegacyCookies(callSupport));
	}
	
	public void setCookie(String key, Serializable value) {
		getPersistence().putEntry(key, value);
	}
	
	public void setCookieForUser(String key, Serializable value) { 
		getPersistence().putUserEntry(getUserContext().getServerSetting(), getUserContext().getNormalizedNick(), key, value);
	}
	
	public void setCookieForServer(String key, Serializable value) { 
		getPersistence().putServerEntry(getUserContext().getServerSetting(), key, value);
	}
	
	public Object getCookie(String key) {
		return getPersistence().getEntry(key, false);
	}
	
	public Object getCookieForUser(String key) {
		return getPersistence().getUserEntry(getUserContext().getServerSetting(), getUserContext().getNormalizedNick(), key, false);
	}
	
	public Object getCookieForServer(String key) { 
		return getPersistence().getServerEntry(getUserContext().getServerSetting(), key, false);
	}
	
	public UserContext getUserContext() {
		return userContext;
	}

	/**
	 * Duplicates, judged by equals, are rejected. The return value says whether the list changed.
	 */
	public boolean addUserContextChangeListener(IUserContextChangeListener listener) {
		if(!listeners.contains(listener)) {
			listeners.add(listener);
			return true;
		}
		return false;
	}
	
	public boolean removeUserContextChangeListener(IUserContextChangeListener listener) {
		if(listeners.contains(listener)) {
			listeners.remove(listener);
			return true;
		}
		return false;
	}
	
	/**
	 * An equal context is ignored and no listener is notified. If the new context has no server
	 * setting, the current one is copied into the argument itself before it is installed, so a
	 * change of nick keeps the same server.
	 */
	public void setUserContext(UserContext userContext) {
		if(this.userContext.equals(userContext)) {
			return;
		}
		if(userContext.getServerSetting() == null) {
			userContext.setServerSetting(this.userContext.getServerSetting());
		}
		this.userContext = userContext;
		for(IUserContextChangeListener listener : listeners) {
			listener.onUserContextChange(userContext);
		}
	}

	public IPersistence getPersistence() {
		return persistence;
	}

	public void setPersistence(IPersistence persistence) {
		this.persistence = persistence;
	}

	public <E extends Serializable> E getCookieForUser(String key, Class<E> clazz) { 
		return getPersistence().getUserEntry(getUserContext().getServerSetting(), getUserContext().getNormalizedNick(), key, clazz, false);
	}

	public <E extends Serializable>  E getCookieForServer(String key, Class<E> clazz) { 
		return getPersistence().getServerEntry(getUserContext().getServerSetting(), key, clazz, false);
	}

	public <E extends Serializable> E getCookie(String key, Class<E> clazz) { 
		return getPersistence().getEntry(key, clazz, false);
	}

	/**
	 * Returns the stored context with the latest login across all servers, or the current context
	 * when none is stored.
	 */
	public UserContext getLastLoginContext() {
		List<UserContext> contexts = getAllUserContextsSorted();
		if(contexts.size() > 0) {
			return contexts.get(0);
		}
		else {
			return userContext;
		}
	}

	/**
	 * Negating Long.compare sorts newest first: a context with lastLogin 200 comes before one with
	 * 100.
	 */
	private Comparator<UserContext> lastLoginComparator = new Comparator<UserContext>() {
		public int compareByLastLogin (final UserContext c1, final UserContext c2) {
			//we want it in descending order
			return -Long.compare(c1.getLastLogin(), c2.getLastLogin());
		}
		public int compare(UserContext o1, UserContext o2) { return compareByLastLogin(o1, o2); }
	};

	/**
	 * Collects every stored "userContext" entry across all servers and their nicks, skipping null
	 * entries. A stored value of another type fails the cast.
	 */
	private final List<UserContext> getAllUserContextsSorted() {
		List<ServerSetting> servers = persistence.getAllServerKeys();
		List<UserContext> userContexts = new ArrayList<UserContext>();
		for(ServerSetting server : servers) {
			for(String nick : persistence.getAllUserKeysPerServer(server)) {
				UserContext userContext = (UserContext)persistence.getUserEntry(server, nick, "userContext", false);
				if(userContext != null)
					userContexts.add(userContext);
			}
		}
		userContexts.sort(lastLoginComparator);
		return userContexts;
	}
	
	public List<UserContext> getLastLoginServerContexts() {
		return getLastLoginContexts(getUserContext().getServerSetting());
	}

	/**
	 * Same as the all-server listing, but limited to the nicks stored under one server.
	 */
	public List<UserContext> getLastLoginContexts(ServerSetting serverSetting) {
		List<UserContext> userContexts= new ArrayList<UserContext>();
		for(String nick : persistence.getAllUserKeysPerServer(serverSetting)) {
			UserContext userContext = (UserContext)persistence.getUserEntry(serverSetting, nick, "userContext", false);
			if(userContext != null)
				userContexts.add(userContext);
		}
		userContexts.sort(lastLoginComparator);
		return userContexts;
	}

	/**
	 * Deletes the current user's stored entries, then installs an empty context. If that empty
	 * context reports no server setting, setUserContext copies the previous server into it.
	 */
	public void removeCurrentContext() {
		persistence.removeUser(userContext.getServerSetting(), userContext.getNormalizedNick());
		setUserContext(new UserContext(null, null, null));
	}

	public UserContext getUserContextForUser(String nickNormalized) {
		return getUserContextForUser(getUserContext().getServerSetting(), nickNormalized);
	}

	/**
	 * A missing entry, or one of another type, yields null here instead of an exception.
	 */
	public UserContext getUserContextForUser(ServerSetting settings, String nickNormalized) {
		Object userContext = persistence.getUserEntry(settings, nickNormalized, "userContext", false);
		if(userContext instanceof UserContext) {
			return (UserContext) userContext;
		}
		return null;
	}

	public UserContext getUserContext(String nickNormalized) {
		return getUserContext(this.userContext.getServerSetting(), nickNormalized);
	}

	/**
	 * Unlike getUserContextForUser, this casts directly, so a stored value of another type throws
	 * ClassCastException.
	 */
	public UserContext getUserContext(ServerSetting settings, String nickNormalized) {
		return (UserContext) persistence.getUserEntry(settings, nickNormalized, "userContext", false);
	}

	/**
	 * Stores only contexts flagged as to be stored, under the current server and nick, which is
	 * where the listing methods look for them.
	 */
	public void saveCurrentUserContext() {
		if(userContext.isToBeStored()) {
			this.setCookieForUser("userContext", this.userContext);
		}
	}

	/**
	 * Switches to the newest stored context, or to the current one if none is stored. Listeners
	 * are notified only if it differs from the current context.
	 */
	public void setLastUsedUserNick() {
		setUserContext(getLastLoginContext());
	}
}
