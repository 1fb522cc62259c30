/*
 * Unchecked exception type with no message or cause, only a no-argument constructor.
 */
package base.websocket;

public class WebsocketConnection$Exception extends RuntimeException {
  public WebsocketConnection$Exception() {
  }

}
