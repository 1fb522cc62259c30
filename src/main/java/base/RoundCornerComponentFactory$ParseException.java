/*
 * Unchecked exception without members; callers need not declare or catch it.
 */
package base;

public class RoundCornerComponentFactory$ParseException extends RuntimeException {}
