/*
 * Unchecked exception with only the implicit no-argument constructor, carrying no message.
 */
package base.extension.tmpl4stage.sprites;

public class TextSprite$Exception extends RuntimeException {}
