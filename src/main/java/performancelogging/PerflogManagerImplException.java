/*
 * Unchecked exception carrying no message or state of its own.
 */
package performancelogging;

public class PerflogManagerImplException extends RuntimeException {}
