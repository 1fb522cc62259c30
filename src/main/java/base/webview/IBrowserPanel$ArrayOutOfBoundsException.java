/*
 * Unchecked exception type with no message or cause, only a no-argument constructor.
 */
package base.webview;

public class IBrowserPanel$ArrayOutOfBoundsException extends RuntimeException {
  public IBrowserPanel$ArrayOutOfBoundsException() {
  }

}
