package base.whois2;

import java.util.Hashtable;

/**
 * Profile (whois) data fetched for nicks, kept until the user changes.
 */
public class Whois2Manager {
	private final Hashtable<String, Object> cache = new Hashtable<String, Object>();

	public void clearCache() {
		cache.clear();
	}
}
