package base;

import org.json.simple.JSONArray;

/**
 * Receives JSON data loaded in the background: the text as loaded and its parsed array.
 */
public interface JsonCallback {
	/**
	 * On failure TextPanel passes the URL as rawString, and array holds one {error} object.
	 */
	void processResult(String rawString, JSONArray array);
}
