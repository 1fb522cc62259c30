/*
 * Unchecked exception type carrying no message, created through its no-argument constructor.
 */
package base.event;

public class EventObserverAdapter$ArrayOutOfBoundsException extends java.lang.RuntimeException
{
  public EventObserverAdapter$ArrayOutOfBoundsException() {}
}
