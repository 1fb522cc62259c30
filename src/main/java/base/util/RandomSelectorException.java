/*
 * Unchecked exception type adding no fields, constructors or methods.
 */
package base.util;

public class RandomSelectorException extends RuntimeException {
}
