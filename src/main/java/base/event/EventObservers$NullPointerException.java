/*
 * Unchecked exception type, carrying no message, that EventObservers catches and ignores.
 */
package base.event;

public class EventObservers$NullPointerException extends java.lang.RuntimeException
{
  public EventObservers$NullPointerException() {}
}
