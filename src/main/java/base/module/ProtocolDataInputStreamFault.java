/*
 * Unchecked exception with no members of its own, which the ProtocolDataInputStream readers catch
 * to return zero.
 */
package base.module;

public class ProtocolDataInputStreamFault extends RuntimeException
{
}
