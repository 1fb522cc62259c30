/*
 * Unchecked despite its name, unlike java.io.IOException, so no throws clause is needed.
 */
package base;

public class ClosePulldownParameters$IOException extends RuntimeException {}
