/*
 * Frame whose every constructor sets the window icons, using the GroupChat stored by the static
 * setter. That GroupChat is shared by all instances, so setGroupChat has to run before any frame
 * is built; otherwise the icon call receives null.
 */
package unnamed;

import base.GroupChat;

import java.awt.GraphicsConfiguration;
import java.awt.HeadlessException;

public class GroupChatFrame extends OpacityJFrame {
	
	private static final long serialVersionUID = -2186793677057204726L;
	
	/**
	 * Shared by all frames, and the last value set wins; frames built earlier keep the icons they
	 * already got.
	 */
	private static GroupChat groupChat;
	
	public static void setGroupChat(GroupChat groupChat) {
		GroupChatFrame.groupChat = groupChat;
	}
	
	public GroupChatFrame() throws HeadlessException {
		super();
		AppletUtils.setWindowIcons(this, groupChat, AppletUtils.frameIconPaths);
	}

	public GroupChatFrame(GraphicsConfiguration gc) {
		super(gc);
		AppletUtils.setWindowIcons(this, groupChat, AppletUtils.frameIconPaths);
	}

	public GroupChatFrame(String title) throws HeadlessException {
		super(title);
		AppletUtils.setWindowIcons(this, groupChat, AppletUtils.frameIconPaths);
	}

	public GroupChatFrame(String title, GraphicsConfiguration gc) {
		super(title, gc);
		AppletUtils.setWindowIcons(this, groupChat, AppletUtils.frameIconPaths);
	}
	
	

}
