/*
 * Unchecked exception type with no message or cause, only a no-argument constructor.
 */
package base.webview;

public class BrowserType$Exception extends RuntimeException {
  public BrowserType$Exception() {
  }

}
