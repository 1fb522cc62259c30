package base;

/**
 * Holds the exception that unnamed.FlyingSprite catches.
 */
public class SimpleSprite {
	public static class ParseException extends RuntimeException {}
}
