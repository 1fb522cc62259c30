/*
 * Unchecked exception type that declares no fields or constructors of its own.
 */
package base.i18n;

public class DE_deException extends RuntimeException {
}
