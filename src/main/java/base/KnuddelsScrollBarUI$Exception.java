/*
 * Unchecked exception without members; callers need not declare or catch it.
 */
package base;

public class KnuddelsScrollBarUI$Exception extends RuntimeException {}
