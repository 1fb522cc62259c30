/*
 * Declares an unchecked exception type adding nothing beyond RuntimeException's inherited
 * behaviour.
 */
package base.misc;

public class DelegatingTrustManager$ParseException extends RuntimeException
{
}
