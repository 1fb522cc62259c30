package base;

/**
 * Unchecked exception type adding no fields or methods to RuntimeException.
 */
public class TimedIntervalException extends RuntimeException {
}
