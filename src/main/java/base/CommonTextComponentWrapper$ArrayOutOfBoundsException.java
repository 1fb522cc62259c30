/*
 * Empty unchecked exception; the default constructor leaves both message and cause null.
 */
package base;

public class CommonTextComponentWrapper$ArrayOutOfBoundsException extends RuntimeException {}
