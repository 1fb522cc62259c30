/*
 * Unchecked exception adding no fields, constructors or methods beyond RuntimeException's
 * defaults.
 */
package base;

public class AppletConfigRoot$ArrayOutOfBoundsException extends RuntimeException {}
