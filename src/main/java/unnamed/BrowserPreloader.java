package unnamed;

import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.BrowserType;

/**
 * Hands out the Chromium browsers for JxBrowserPanel. The stand-in browser starts at once, so
 * there is nothing to load ahead: each call makes a new browser of the type.
 */
public class BrowserPreloader {

	public static Browser acquireBrowser(BrowserType type, boolean clearDataOnDispose, int timeoutSeconds) {
		// Every call makes a new browser; no browser is shared between panels.
		return new Browser(type);
	}
}
