/*
 * Unchecked exception with only a no-argument constructor, carrying no message.
 */
package base.pPanel;

public class IContentHandlerException extends RuntimeException
{
 public IContentHandlerException()
 {}
}
