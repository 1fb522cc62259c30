/*
 * Unchecked exception type with no message or cause, only a no-argument constructor.
 */
package base.webview;

public class BrowserFactory$ParseException extends RuntimeException {
  public BrowserFactory$ParseException() {
  }

}
