/*
 * Separate type from java.lang.NullPointerException; catching that one does not catch this.
 */
package base;

public class Compressor$NullPointerException extends RuntimeException {}
