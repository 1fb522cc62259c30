/*
 * Unchecked exception with only the implicit no-argument constructor, carrying no message.
 */
package base.util;

public class TimerFactory$ParseException extends RuntimeException {}
