package unnamed;

import java.awt.event.KeyEvent;

/**
 * What a chat front end offers to its helpers: sending, function keys and both nickname lists.
 */
public interface ChatView {
	
	/**
	 * Sends a chat message
	 * @param message the message to send
	 * @param additionalInfo additional information
	 */
	public void sendMsg(String message, String additionalInfo);
	
	/**
	 * Handles key events for function keys
	 * @param e the key event
	 */
	public void handleFunctionKeys(KeyEvent e);
	
	/**
	 * Returns the nick names of the chat participants
	 * @return the array of nick names
	 */
	public String[] getNicknames();
	
	/**
	 * Returns the nick names of the conversation participants 
	 * @return the array of nick names
	 */
	public String[] getConversationNicks();

}
