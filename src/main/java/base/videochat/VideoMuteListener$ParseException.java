/*
 * Unchecked exception type with no message or cause, only a no-argument constructor.
 */
package base.videochat;

public class VideoMuteListener$ParseException extends RuntimeException {
  public VideoMuteListener$ParseException() {
  }

}
