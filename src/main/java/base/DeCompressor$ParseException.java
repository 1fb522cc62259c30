/*
 * Unchecked exception type; DeCompressor's catching methods return null or 0 on it.
 */
package base;

public class DeCompressor$ParseException extends RuntimeException {}
