/*
 * Unchecked exception with only the implicit no-argument constructor, carrying no message.
 */
package base.event;

public class EventDelegateTextFieldException extends RuntimeException {}
