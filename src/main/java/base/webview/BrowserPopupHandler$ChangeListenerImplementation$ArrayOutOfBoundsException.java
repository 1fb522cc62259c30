/*
 * Unchecked exception type with no message or cause, only a no-argument constructor.
 */
package base.webview;

public class BrowserPopupHandler$ChangeListenerImplementation$ArrayOutOfBoundsException extends RuntimeException {
  public BrowserPopupHandler$ChangeListenerImplementation$ArrayOutOfBoundsException() {
  }

}
