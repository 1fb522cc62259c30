/*
 * Unchecked exception type with no message, built only by its no-argument constructor.
 */
package base.extension;

public class AutologinSupport$ArrayOutOfBoundsException extends java.lang.RuntimeException
{
  public AutologinSupport$ArrayOutOfBoundsException() {}
}
