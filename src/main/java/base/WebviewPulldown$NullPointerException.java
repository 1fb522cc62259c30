package base;

/**
 * RuntimeException for the class WebviewPulldown.
 *
 */
public class WebviewPulldown$NullPointerException extends java.lang.RuntimeException{}
