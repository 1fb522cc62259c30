package base.whois2;

import base.TextPanel;

import java.awt.Component;
import java.awt.Container;

import unnamed.MainWindow;

/**
 * The window in which the user edits the own profile; its text panels are named by their ids.
 */
public class Whois2Edit extends MainWindow {
	private static final long serialVersionUID = 1L;

	public Whois2Edit(String title) {
		super(title);
	}

	/**
	 * This window while it is open, null once it has been disposed.
	 */
	public Whois2Edit getFrameInstance() {
		// isDisplayable is also false before the window is first packed or shown, so this returns
		// null then too.
		return isDisplayable() ? this : null;
	}

	/**
	 * The text panel named id, or null.
	 */
	public TextPanel getPanel(String id) {
		return findPanel(this, id);
	}

	/**
	 * Depth-first in component order; the first match wins. id must not be null once any component
	 * is visited.
	 */
	private static TextPanel findPanel(Container container, String id) {
		for (Component c : container.getComponents()) {
			if (c instanceof TextPanel && id.equals(c.getName())) return (TextPanel) c;
			if (c instanceof Container) {
				TextPanel found = findPanel((Container) c, id);
				if (found != null) return found;
			}
		}
		return null;
	}
}
