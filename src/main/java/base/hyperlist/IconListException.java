/*
 * Unchecked exception type that declares no fields or constructors of its own.
 */
package base.hyperlist;

public class IconListException extends RuntimeException {
}
