/*
 * Implements IFrameManager by forwarding calls. moveToFront goes to AppletUtils.showFrame, and the
 * other methods go to chat.getGroupChat(). Two of the methods give null or false when the caught
 * exception occurs.
 */
package unnamed;

import base.FrameManager$ParseException;
import base.GroupFrame;
import base.IFrameManager;
import base.IGroupChat;

import java.awt.Frame;

public class GroupFrameManager implements IFrameManager {

	private final IGroupChat chat;

	public GroupFrameManager(IGroupChat chat) {
		this.chat = chat;
	}

	@Override
	public void moveToFront(Frame frame) {
		AppletUtils.showFrame(frame);
	}

	@Override
	public void moveToUniquePosition(Frame frame, boolean moveAsCloseAsPossibleToParent) {
		try {
			chat.getGroupChat().moveToUniquePosition(frame, moveAsCloseAsPossibleToParent);
		} catch (FrameManager$ParseException e) {

		}
	}

	@Override
	public GroupFrame getActiveGroupFrame() {
		try {
			return chat.getGroupChat().getActiveGroupFrame();
		} catch (FrameManager$ParseException e) {

			return null;
		}
	}

	@Override
	public boolean hasActiveGroupFrame() {
		// Relies on getActiveGroupFrame, so an exception caught there gives null and therefore
		// false here.
		try {
			return getActiveGroupFrame() != null;
		} catch (FrameManager$ParseException e) {

			return false;
		}
	}
}
