/*
 * Unchecked exception with no state, caught in PerformanceTest's timeout check.
 */
package performancelogging;

public class PerformanceTestException extends RuntimeException {}
