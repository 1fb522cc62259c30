/*
 * Unchecked exception type with no fields, constructors or methods of its own.
 */
package base.module;

public class ServerFault extends RuntimeException
{
}
