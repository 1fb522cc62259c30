/*
 * Action listener that disposes the given frame and removes the given component from its parent,
 * each only if it is present, then asks the GroupChat to rejoin the channel.
 */
package unnamed;

import base.GroupChat;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class RejoinChannelListener implements ActionListener {
	public final GroupChat groupChat;
	public final String channel;
	public final Frame frame;
	public final Component component;

	public RejoinChannelListener(GroupChat groupChat, String channel, Frame frame, Component component) {
		this.groupChat = groupChat;
		this.channel = channel;
		this.frame = frame;
		this.component = component;
	}

	public void actionPerformed(ActionEvent e) {
		if(frame != null) {
			frame.dispose();
		}
		if(component != null) {
			Container parent = component.getParent();
			if(parent != null) {
				parent.remove(component);
			}
		}
		// Runs even when the frame and the component are both null.
		groupChat.rejoinChannel(channel);
	}
	
}
