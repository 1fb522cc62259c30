package unnamed;

import java.awt.Frame;

/**
 * What closing the main window of the desktop program does before it exits: the other windows
 * (channels, private chats, pop-ups) are disposed, so each stores its bounds as it does when it
 * is closed on its own.
 */
public class CloseHandler {

	public static void onClose() {
		for (Frame frame : Frame.getFrames()) {
			// Only frames still displayable are disposed. A dispose that throws doesn't stop the
			// others.
			if (frame.isDisplayable()) {
				try {
					frame.dispose();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
