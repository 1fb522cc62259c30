/*
 * Unchecked exception that openWebview's JavaFX task catches, then stops loading.
 */
package base.webview;

public class WebviewManagerOpenException extends RuntimeException {}
