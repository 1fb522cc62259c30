package base;

/**
 * RuntimeException for the class TransLabel.
 *
 */
public class TransLabel$NullPointerException extends java.lang.RuntimeException{}
