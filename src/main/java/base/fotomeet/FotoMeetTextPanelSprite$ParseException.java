/*
 * Unchecked exception with only the implicit no-argument constructor, carrying no message.
 */
package base.fotomeet;

public class FotoMeetTextPanelSprite$ParseException extends RuntimeException {}
