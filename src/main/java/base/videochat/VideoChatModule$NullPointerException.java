/*
 * Unchecked exception type with no message or cause, only a no-argument constructor.
 */
package base.videochat;

public class VideoChatModule$NullPointerException extends RuntimeException {
  public VideoChatModule$NullPointerException() {
  }

}
