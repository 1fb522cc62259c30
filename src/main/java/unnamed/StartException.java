/*
 * Unchecked exception caught by several Start methods, which then return null or simply return.
 */
package unnamed;

public class StartException extends RuntimeException {}
