/*
 * Unchecked exception with only the implicit no-argument constructor, carrying no message.
 */
package base.headerbox;

public class HeaderBoxModuleIntern$ArrayOutOfBoundsException extends RuntimeException {}
