package base.webview;

/**
 * Where a webview is shown; WebviewManager builds each one accordingly.
 */
public enum WebviewMode {
	POPUP, OVERLAY, BACKGROUND, BG_CORNER, HEADERBAR, TOPBAR, CLIENT_CUSTOM
}
