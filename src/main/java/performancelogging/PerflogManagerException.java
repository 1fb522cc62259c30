/*
 * Unchecked exception type with only the implicit default constructor.
 */
package performancelogging;

public class PerflogManagerException extends RuntimeException {}
