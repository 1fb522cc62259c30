/*
 * Unchecked exception without members; callers need not declare or catch it.
 */
package base;

public class KnuddelsFrame$IOException extends RuntimeException {}
