package base;

/**
 * Declares an unchecked exception type with an empty body.
 */
public class CommonTextComponentWrapperFailure extends RuntimeException {
}
