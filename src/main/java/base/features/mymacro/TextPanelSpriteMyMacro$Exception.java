/*
 * Unchecked exception with only the implicit no-argument constructor, carrying no message.
 */
package base.features.mymacro;

public class TextPanelSpriteMyMacro$Exception extends RuntimeException {}
