/*
 * Unchecked exception type that declares no fields or constructors of its own.
 */
package base.extension.tmpl4stage.sprites;

public class ColorBoxSpriteException extends RuntimeException {
}
