/*
 * Unchecked exception type that declares no fields or constructors of its own.
 */
package base.fotomeet;

public class FotoMeetTextPanelSpriteException extends RuntimeException {
}
