package unnamed;

import base.webview.BrowserType;
import base.webview.IBrowserPanel;
import base.webview.JFXPanelExt;
import base.webview.Webview;

import javafx.application.Platform;

/**
 * Makes the browser panel of a webview: the Chromium one when it is asked for and can be loaded,
 * else the JavaFX one. Both render off screen, so that flag chooses nothing here.
 */
public class BrowserPanelFactory {

	/** Prints when pages and the bridge start and finish loading. */
	public static boolean debug;

	/**
	 * @param autologCallMethodCalls whether the page gets the bridge to the chat
	 */
	public static IBrowserPanel createPanel(Webview webview, boolean autologCallMethodCalls, boolean isOffscreenRenderingSupported, BrowserType type) {
		// Without this the FX runtime ends with the last webview window, and later panels never
		// load.
		Platform.setImplicitExit(false);
		if (type == BrowserType.JX) {
			// Throwable is caught because a Chromium library that can't be loaded fails with an
			// Error, not an Exception. Either way the JavaFX panel is made instead.
			try {
				return new JxBrowserPanel(webview, false, autologCallMethodCalls);
			} catch (Throwable t) {
				System.err.println("Chromium browser not available, using JavaFX: " + t);
			}
		}
		return new JFXPanelExt(webview, false, autologCallMethodCalls);
	}
}
