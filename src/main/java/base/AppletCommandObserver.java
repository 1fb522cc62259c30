/*
 * Declares a handler that receives a command, its arguments, text, frame and extra string, and
 * returns a boolean.
 */
package base;

import java.awt.Frame;

public interface AppletCommandObserver {

	public boolean handle (String cmd, String args, String text, Frame frame, String extra);
	
}
