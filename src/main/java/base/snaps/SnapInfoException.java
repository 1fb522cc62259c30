/*
 * Unchecked exception with no own members; SnapInfo catches it and returns defaults.
 */
package base.snaps;

public class SnapInfoException extends RuntimeException {
}
