/*
 * Unchecked exception with no message; several Bridge methods catch it and return fallbacks.
 */
package base.webview;

public class Bridge$Exception extends RuntimeException {
  public Bridge$Exception() {
  }

}
