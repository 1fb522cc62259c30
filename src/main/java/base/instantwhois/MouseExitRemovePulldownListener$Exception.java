/*
 * Unchecked exception with only the implicit no-argument constructor, carrying no message.
 */
package base.instantwhois;

public class MouseExitRemovePulldownListener$Exception extends RuntimeException {}
