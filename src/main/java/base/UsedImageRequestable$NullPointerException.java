package base;

/**
 * RuntimeException for the class UsedImageRequestable.
 *
 */
public class UsedImageRequestable$NullPointerException extends java.lang.RuntimeException{}
