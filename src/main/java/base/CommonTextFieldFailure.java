package base;

/**
 * Defines an unchecked exception class with no added members.
 */
public class CommonTextFieldFailure extends RuntimeException {
}
