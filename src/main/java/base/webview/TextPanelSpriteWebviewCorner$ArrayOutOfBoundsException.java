/*
 * Unchecked exception with only the implicit no-argument constructor, carrying no message.
 */
package base.webview;

public class TextPanelSpriteWebviewCorner$ArrayOutOfBoundsException extends RuntimeException {}
