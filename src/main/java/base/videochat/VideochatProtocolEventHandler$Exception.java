/*
 * Unchecked exception type with no message or cause, only a no-argument constructor.
 */
package base.videochat;

public class VideochatProtocolEventHandler$Exception extends RuntimeException {
  public VideochatProtocolEventHandler$Exception() {
  }

}
