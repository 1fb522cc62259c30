/*
 * Unchecked exception type with only the implicit default constructor.
 */
package performancelogging;

public class PerformanceEventException extends RuntimeException {}
