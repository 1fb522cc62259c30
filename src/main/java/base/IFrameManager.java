package base;

import java.awt.Frame;

public interface IFrameManager {

	void moveToFront(Frame window);

	void moveToUniquePosition(Frame window, boolean rememberPosition);

	/**
	 * GroupChatStateListener treats a null result as having no active group frame.
	 */
	GroupFrame getActiveGroupFrame();

	boolean hasActiveGroupFrame();
}
