package base;

/**
 * May change a message the user is about to send.
 */
public interface MessageModifier {
	/**
	 * Returns the text to send in place of msg.
	 */
	String processMessage(String msg, boolean tDown, boolean text);
}
