/*
 * Unchecked exception type carrying no message, created through its no-argument constructor.
 */
package base.commands;

public class UtilsCommands$ParseException extends java.lang.RuntimeException
{
  public UtilsCommands$ParseException() {}
}
