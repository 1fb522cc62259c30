package base;

/**
 * The chat server a login belongs to. Logins and settings are remembered per server setting, and
 * the start screen shows its logo. Being an enum, a setting read back from a file is the same
 * instance, which UserContext.equals relies on.
 */
public enum ServerSetting {
	DE(null, 0, "pics/stapp/logo.png"),
	DEV("developer.chatwelt.example", 1337, "pics/stapp/logo.png");

	final String host;
	final int port;
	private final String logo;

	private ServerSetting(String host, int port, String logo) {
		this.host = host;
		this.port = port;
		this.logo = logo;
	}

	public String getLogo() {
		return logo;
	}

	/**
	 * The setting whose host is the given one, on its port or on a port of 0 (none given). Every
	 * other server counts as DE.
	 */
	public static ServerSetting identify(String host, int[] ports) {
		for (ServerSetting setting : values()) {
			// DE has no host, so it never matches here and is only the fallback. A null host
			// matches no setting either.
			if (setting.host == null || !setting.host.equalsIgnoreCase(host)) {
				continue;
			}
			for (int p : ports) {
				// A 0 in ports matches whatever port the setting has. An empty array matches
				// nothing.
				if (p == 0 || p == setting.port) {
					return setting;
				}
			}
		}
		return DE;
	}
}
