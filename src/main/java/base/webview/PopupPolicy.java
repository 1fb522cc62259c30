package base.webview;

/**
 * Whether a page in a webview may open pop-up windows: ALLOW hands each one to the panel's popup
 * handler, BLOCK drops it.
 */
public enum PopupPolicy {
	ALLOW, BLOCK
}
