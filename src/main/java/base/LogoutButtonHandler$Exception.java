/*
 * Unchecked exception without members; callers need not declare or catch it.
 */
package base;

public class LogoutButtonHandler$Exception extends RuntimeException {}
