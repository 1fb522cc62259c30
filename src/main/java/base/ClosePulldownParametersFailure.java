package base;

/**
 * Unchecked exception class that declares no members of its own.
 */
public class ClosePulldownParametersFailure extends RuntimeException {
}
