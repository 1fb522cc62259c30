/*
 * Unchecked exception with only the implicit no-argument constructor, carrying no message.
 */
package base.pPanel;

public class PPanelMeta$ParseException extends RuntimeException {}
