package unnamed;

import base.GroupChat;
import base.GroupFrame;

import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * The "Hi" box of a channel window (greeting lines, HI_BOX_* messages, HiBoxConfig). Nothing in
 * this client shows the box yet, so hiding and relayout have nothing to do.
 */
public class HiBoxController implements PropertyChangeListener, ComponentListener {

	public HiBoxController(GroupChat chat, GroupFrame frame) {
	}

	public void hide() {
	}

	public void release() {
	}

	public void propertyChange(PropertyChangeEvent evt) {
	}

	public void componentResized(ComponentEvent e) {
	}

	public void componentMoved(ComponentEvent e) {
	}

	public void componentShown(ComponentEvent e) {
	}

	public void componentHidden(ComponentEvent e) {
	}
}
