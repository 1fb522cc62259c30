/*
 * Unchecked exception type that declares no fields or constructors of its own.
 */
package base.instantwhois;

public class RemovePulldownListenerException extends RuntimeException {
}
