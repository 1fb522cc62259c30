/*
 * Unchecked exception type without a message; several ClientConfiguration methods catch it.
 */
package base.extension;

public class ClientConfiguration$Exception extends java.lang.RuntimeException
{
  public ClientConfiguration$Exception() {}
}
