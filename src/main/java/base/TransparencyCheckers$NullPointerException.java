package base;

/**
 * RuntimeException for the class TransparencyCheckers.
 *
 */
public class TransparencyCheckers$NullPointerException extends java.lang.RuntimeException{}
