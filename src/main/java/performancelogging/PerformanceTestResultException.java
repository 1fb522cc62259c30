/*
 * Unchecked exception type declaring nothing beyond RuntimeException's default behavior.
 */
package performancelogging;

public class PerformanceTestResultException extends RuntimeException {}
