/*
 * Unchecked exception type with no fields or message of its own.
 */
package base.webview;

public class WebviewManagerParseException extends RuntimeException {}
