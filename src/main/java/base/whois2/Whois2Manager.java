package base.whois2;

import java.util.Hashtable;

/**
 * Profile (whois) data of the profile windows, kept per nick until the user changes. The profile
 * windows of this client fetch no data yet, so the cache stays empty.
 */
public class Whois2Manager {
	/**
	 * Hashtable is synchronized, so clearCache needs no lock of its own.
	 */
	private final Hashtable<String, Object> cache = new Hashtable<String, Object>();

	public void clearCache() {
		cache.clear();
	}
}
