/*
 * Unchecked exception with no declared constructor, so only the implicit no-argument one exists.
 */
package base.protocol;

public class BufferingEventObserverException extends RuntimeException
{
}
