/*
 * Describes a chat window exposing its channel, text panel and server, and pasting into its text
 * field.
 */
package base;

import base.module.Server;

public interface ChatWindow {
	PrivateFrameParent getChannel();

	TextPanel getTextPanel();

	void pasteTextInTextField(String masked, boolean print, boolean append, boolean focus);

	Server getServer();
}
