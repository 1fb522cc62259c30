/*
 * Compares the event's getToken() against one fixed object. With a Token constant, only that same
 * instance matches, because Token does not override equals.
 */
package unnamed;

import base.event.IEventToken;
import base.protocol.EventTokenFilter$NullPointerException;

/**
 * Accept all events whose token equals a given object.
 */
public class ObjectTokenFilter implements FilteredObserver.TokenFilter {
  private final Object token;

  public ObjectTokenFilter(Object token) {
    this.token = token;
  }

  @Override
  public boolean matches(IEventToken eventToken) {
    try {
      // The stored object's equals decides, so its class defines what counts as a match.
      return token.equals(eventToken.getToken());
    } catch (EventTokenFilter$NullPointerException e) {
      return false;
    }
  }
}
