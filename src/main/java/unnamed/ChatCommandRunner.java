package unnamed;

import base.GroupChat;
import base.GroupFrame;
import base.webview.Webview;

/**
 * A slash command that a web page sent through the bridge, run as if typed in the webview's
 * channel, or in the active channel when the webview's channel has no open window.
 */
public class ChatCommandRunner implements Runnable {

	private final String command;
	private final GroupChat chat;
	private final Webview webview;

	public ChatCommandRunner(String command, GroupChat chat, Webview webview) {
		this.command = command;
		this.chat = chat;
		this.webview = webview;
	}

	public void run() {
		// A null channel name, or a channel without an open window, falls back to the active
		// window.
		GroupFrame frame = webview.getChannelName() == null ? null : chat.getGroupFrame(webview.getChannelName());
		chat.sendWithAppletCommands(command, frame != null ? frame : chat.getActiveGroupFrame());
	}
}
