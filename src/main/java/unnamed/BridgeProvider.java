package unnamed;

/**
 * Argument checks of the webview bridge and the icon list: a null where a value is required
 * fails at once, not later.
 */
public class BridgeProvider {

	public static <T> T requireNonNull(T value) {
		if (value == null) {
			throw new NullPointerException();
		}
		return value;
	}

	/** The webview a bridge is made for. */
	public static <T> T forWebview(T webview) {
		// Returns the webview itself, so the check fits inline in a call.
		return requireNonNull(webview);
	}

	public static void checkImage(Object image) {
		requireNonNull(image);
	}
}
