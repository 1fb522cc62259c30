/*
 * Unchecked exception type that declares no fields or constructors of its own.
 */
package base.extension.typingnotification;

public class TypingNotifySpriteException extends RuntimeException {
}
