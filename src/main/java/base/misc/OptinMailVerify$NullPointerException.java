/*
 * Declares an unchecked exception type that adds no members to RuntimeException.
 */
package base.misc;

public class OptinMailVerify$NullPointerException extends RuntimeException
{
}
