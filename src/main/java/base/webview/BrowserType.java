package base.webview;

import base.module.TokenNameAware;

/**
 * The browser engine of a webview: JFX the JavaFX WebView, JX the Chromium component. The server
 * names one in WEBVIEW_OPEN, and the page learns it through Bridge.getBrowserType.
 */
public enum BrowserType implements TokenNameAware {
	JFX, JX;

	/**
	 * The token is the constant's name, so renaming JFX or JX changes it.
	 */
	public String getTokenName() {
		return name();
	}
}
