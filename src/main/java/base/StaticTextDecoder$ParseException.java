/*
 * Unchecked exception with no state of its own, caught inside StaticTextDecoder's methods.
 */
package base;

public class StaticTextDecoder$ParseException extends RuntimeException {}
