/*
 * Five distinct event tokens created once in the static initializer; the private constructor
 * allows no others. getToken returns the instance itself, so an ObjectTokenFilter built on one of
 * them matches only events carrying that same token.
 */
package unnamed;

import base.event.IEventToken;
import base.protocol.EventTokens$NullPointerException;

public class Token implements IEventToken {

  public static final Token FIRST;
  public static final Token SECOND;
  public static final Token THIRD;
  public static final Token FOURTH;
  public static final Token FIFTH;

  static {
    try {
      FIRST = new Token();
      SECOND = new Token();
      THIRD = new Token();
      FOURTH = new Token();
      FIFTH = new Token();

    } catch (EventTokens$NullPointerException e) {
      throw e;
    }
  }

  private Token() {
  }

  @Override
  public Object getToken() {
    return this;
  }
}
