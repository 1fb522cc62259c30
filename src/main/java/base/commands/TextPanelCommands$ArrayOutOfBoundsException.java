/*
 * Unchecked exception type with no message, built only by its no-argument constructor.
 */
package base.commands;

public class TextPanelCommands$ArrayOutOfBoundsException extends java.lang.RuntimeException
{
  public TextPanelCommands$ArrayOutOfBoundsException() {}
}
