package base;

/**
 * RuntimeException for the class WashNickPainter.
 *
 */
public class WashNickPainter$NullPointerException extends java.lang.RuntimeException{}
