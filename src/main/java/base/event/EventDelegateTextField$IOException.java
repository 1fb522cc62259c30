/*
 * Unchecked exception type with no message, built only by its no-argument constructor.
 */
package base.event;

public class EventDelegateTextField$IOException extends java.lang.RuntimeException
{
  public EventDelegateTextField$IOException() {}
}
