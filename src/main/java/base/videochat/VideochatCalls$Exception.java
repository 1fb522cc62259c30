/*
 * Unchecked exception with no message; VideochatCalls catches it around its protocol sends.
 */
package base.videochat;

public class VideochatCalls$Exception extends RuntimeException {
  public VideochatCalls$Exception() {
  }

}
