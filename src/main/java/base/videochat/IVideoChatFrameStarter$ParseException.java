/*
 * Unchecked exception type with no message or cause, only a no-argument constructor.
 */
package base.videochat;

public class IVideoChatFrameStarter$ParseException extends RuntimeException {
  public IVideoChatFrameStarter$ParseException() {
  }

}
