/*
 * Unchecked despite its name, unlike java.text.ParseException; it adds no members to
 * RuntimeException.
 */
package base;

public class CommonJTextComponentWrapper$ParseException extends RuntimeException {}
