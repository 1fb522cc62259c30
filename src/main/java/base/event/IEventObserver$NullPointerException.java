/*
 * Unchecked exception type with no message, built only by its no-argument constructor.
 */
package base.event;

public class IEventObserver$NullPointerException extends java.lang.RuntimeException
{
  public IEventObserver$NullPointerException() {}
}
