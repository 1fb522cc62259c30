/*
 * Empty class whose only member is a nested unchecked exception, ParseException.
 */
package base;

public class SimpleSprite {
	public static class ParseException extends RuntimeException {}
}
