/*
 * Unchecked exception type that declares no fields or constructors of its own.
 */
package base;

public class TPTableRow$NullPointerException extends RuntimeException {}
