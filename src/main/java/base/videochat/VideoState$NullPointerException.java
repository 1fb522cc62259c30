/*
 * Unchecked exception type with no message or cause, only a no-argument constructor.
 */
package base.videochat;

public class VideoState$NullPointerException extends RuntimeException {
  public VideoState$NullPointerException() {
  }

}
