/*
 * Unchecked exception type that declares no fields or constructors of its own.
 */
package base.features.mymacro;

public class TextPanelSpriteMyMacroException extends RuntimeException {
}
