package base.snaps;

/**
 * Unchecked exception with only a no-argument constructor, carrying no message.
 */
public class CryptHelperException extends RuntimeException
{
 public CryptHelperException()
 {
 }
}
