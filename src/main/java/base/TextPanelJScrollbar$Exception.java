/*
 * Unchecked exception with no members of its own.
 */
package base;

public class TextPanelJScrollbar$Exception extends RuntimeException {}
