/*
 * Unchecked exception type with no message or cause, only a no-argument constructor.
 */
package base.webview;

public class DecoupledSlashCommand$Exception extends RuntimeException {
  public DecoupledSlashCommand$Exception() {
  }

}
