/*
 * Unchecked exception type with nothing beyond RuntimeException's own members.
 */
package base;

public class WindowConfig$ParseException extends java.lang.RuntimeException{}
