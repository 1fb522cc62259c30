/*
 * Unchecked exception type that the Webview wrapper methods catch and silently swallow.
 */
package base.webview;

public class Webview$NullPointerException extends RuntimeException {
}
