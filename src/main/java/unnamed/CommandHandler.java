/*
 * Contract for a chat command: it receives the command text with its chat and frame, accepts
 * tokenized arguments, and runs.
 */
package unnamed;

import base.GroupChat;
import base.GroupFrame;

import java.util.StringTokenizer;

public interface CommandHandler {
	public void handleCommand(GroupChat chat, GroupFrame frame, String text);
	public void handleArguments(StringTokenizer params);
	public void execute();
}
