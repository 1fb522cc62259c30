/*
 * Unchecked exception with only the implicit no-argument constructor, carrying no message.
 */
package performancelogging;

public class PerflogManagerImpl$ParseException extends RuntimeException {}
