/*
 * Unchecked exception type with only the implicit default constructor.
 */
package unnamed;

public class BillardManagerException extends RuntimeException {}
