/*
 * Unchecked exception type with no message, built only by its no-argument constructor.
 */
package base.extension;

public class CopyOnWriteMap$Exception extends java.lang.RuntimeException
{
  public CopyOnWriteMap$Exception() {}
}
