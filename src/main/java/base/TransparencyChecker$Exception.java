/*
 * Unchecked exception type adding nothing beyond what RuntimeException provides.
 */
package base;

public class TransparencyChecker$Exception extends java.lang.RuntimeException{}
