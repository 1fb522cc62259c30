/*
 * Unchecked exception with only the implicit no-argument constructor, carrying no message.
 */
package base.protocol;

public class EventTokenFilter$NullPointerException extends RuntimeException {}
