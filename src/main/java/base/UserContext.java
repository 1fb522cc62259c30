/*
 * Holds one user's login data for one server: nick, password, a temporary password that is not
 * serialized, a store flag and the last login time. Two contexts count as equal when their nicks
 * match ignoring case and they point to the very same ServerSetting instance. The password plays
 * no part in equality or hashing.
 */
package base;

import java.io.Serializable;
import java.util.Locale;

public class UserContext implements Serializable  {
	private static final long serialVersionUID = 2688112087435020417L;
	/** Lookup key for the user context. */
	public static final String KEY_USERCONTEXT = "userContext";
	private String nick, normalizedNick, password;
	/**
	 * transient keeps it out of serialization, so it is null after deserialization.
	 */
	private transient String temporaryPwd;
	private boolean toBeStored = true;
	private ServerSetting serverSetting;
	private long lastLogin = 0;
	private byte authenticity = 0;
	
	public UserContext(String nick, String pwd, ServerSetting serverSetting) {
		setNick(nick);
		setPassword(pwd);
		setServerSetting(serverSetting);
	}

	public boolean isToBeStored() {
		return toBeStored;
	}

	public void setToBeStored(boolean toBeStored) {
		this.toBeStored = toBeStored;
	}

	public String getNormalizedNick(){ return normalizedNick; }
	
	public String getPassword() {
		return password;
	}

	public ServerSetting getServerSetting(){ return serverSetting; }
	
	private final void setNormalizedNick(String nick){
		// Lower-cases with the German locale so the result does not depend on the platform's
		// default locale.
		this.normalizedNick = nick != null ? nick.toLowerCase(Locale.GERMAN) : null;
	}
	
	public void setPassword(String password) {
		this.password = password;
	}

	public void setTemporaryPassword(String password) {
		this.temporaryPwd = password;
	}
	public String getTemporaryPassword(){ return temporaryPwd; }
	
	public void setServerSetting(ServerSetting serverSetting) {
		this.serverSetting = serverSetting;
	}

	public String getNick(){ return nick != null ? nick : normalizedNick; }
	public void setNick(String nick) {
		this.nick = nick;
		setNormalizedNick(nick);
	}

	public void setLastLogin(long lastLogin){ this.lastLogin = lastLogin; }
	public long getLastLogin(){ return lastLogin; }
	
	/**
	 * Uses the same two fields as equals, so equal contexts hash alike.
	 */
	@Override
	public int hashCode(){
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((normalizedNick == null) ? 0 : normalizedNick.hashCode());
		result = prime * result
				+ ((serverSetting == null) ? 0 : serverSetting.hashCode());
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		UserContext other = (UserContext) obj;
		if (normalizedNick == null) {
			if (other.normalizedNick != null)
				return false;
		} else if (!normalizedNick.equals(other.normalizedNick))
			return false;
		// Compares by reference, so equal but separate ServerSetting objects make the contexts
		// unequal.
		if (serverSetting != other.serverSetting)
			return false;
		return true;
	}
}
