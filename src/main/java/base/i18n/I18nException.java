/*
 * Unchecked exception type that declares no fields or constructors of its own.
 */
package base.i18n;

public class I18nException extends RuntimeException {
}
