package base.snaps;

public class SnapCacheException extends RuntimeException
{
 public SnapCacheException()
 {
 }
}
