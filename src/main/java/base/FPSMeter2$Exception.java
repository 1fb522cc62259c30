/*
 * Declares an unchecked exception type with no members of its own.
 */
package base;

public class FPSMeter2$Exception extends RuntimeException {}
