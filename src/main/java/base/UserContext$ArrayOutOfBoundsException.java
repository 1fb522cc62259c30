package base;

/**
 * RuntimeException for the class UserContext.
 *
 */
public class UserContext$ArrayOutOfBoundsException extends java.lang.RuntimeException{}
