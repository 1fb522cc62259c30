/*
 * Unchecked exception with only the implicit no-argument constructor, carrying no message.
 */
package base.extension.typingnotification;

public class TypingNotifySprite$ParseException extends RuntimeException {}
