/*
 * Unchecked exception type adding no fields, constructors or methods.
 */
package base.snaps;

public class SnapStatusException extends RuntimeException {
}
