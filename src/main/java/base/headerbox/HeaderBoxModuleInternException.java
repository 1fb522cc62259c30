/*
 * Unchecked exception type that declares no fields or constructors of its own.
 */
package base.headerbox;

public class HeaderBoxModuleInternException extends RuntimeException {
}
