package base;

import java.awt.Frame;

public interface AppletCommandObserver {

	/**
	 * Returns whether this observer handled the command.
	 */
	public boolean handle (String cmd, String target, String popupX, Frame hostFrame, String renamePM);
	
}
