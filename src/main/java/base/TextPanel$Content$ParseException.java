/*
 * Unchecked exception that carries no data beyond what RuntimeException provides.
 */
package base;

public class TextPanel$Content$ParseException extends RuntimeException {}
