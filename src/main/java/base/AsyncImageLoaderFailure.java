package base;

/**
 * Declares an unchecked exception type without fields or custom constructors.
 */
public class AsyncImageLoaderFailure extends RuntimeException {

}
