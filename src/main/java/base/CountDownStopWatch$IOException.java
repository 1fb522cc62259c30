/*
 * Unchecked exception with no state, unrelated to java.io.IOException despite its name.
 */
package base;

public class CountDownStopWatch$IOException extends RuntimeException {}
