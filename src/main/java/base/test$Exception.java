/*
 * Unchecked exception type extending RuntimeException, declaring no members itself.
 */
package base;

public class test$Exception extends java.lang.RuntimeException{}
