/*
 * Declares an unchecked exception type adding nothing beyond RuntimeException's inherited
 * behaviour.
 */
package base.module;

public class Connection$ParseException extends RuntimeException
{
}
