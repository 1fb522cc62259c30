/*
 * Unchecked exception with no members of its own, which Protocol methods catch and then return
 * null or false.
 */
package base.module;

public class ProtocolFault extends RuntimeException
{
}
