/*
 * Unchecked exception type with no message or cause, only a no-argument constructor.
 */
package base.webview;

public class DefaultPopupHandler$ParseException extends RuntimeException {
  public DefaultPopupHandler$ParseException() {
  }

}
