/*
 * Holds one nested unchecked exception type that carries no message or cause.
 */
package base.util;

public class AppletUtils {
	public static class ArrayOutOfBoundsException extends RuntimeException {}
}
