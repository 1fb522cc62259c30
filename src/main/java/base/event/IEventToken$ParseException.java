/*
 * Unchecked exception type carrying no message, created through its no-argument constructor.
 */
package base.event;

public class IEventToken$ParseException extends java.lang.RuntimeException
{
  public IEventToken$ParseException() {}
}
