/*
 * Unchecked exception type without a message; ChannelConfiguration catches and ignores it.
 */
package base.extension;

public class ChannelConfiguration$NullPointerException extends java.lang.RuntimeException
{
  public ChannelConfiguration$NullPointerException() {}
}
