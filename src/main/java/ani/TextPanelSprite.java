package ani;

import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.Vector;

import ani.layout.Layoutable;
import base.GroupChat;
import base.TextPanel;
import base.module.Server;

/**
 * Shows a text panel on a stage: paints it at the sprite's bounds and hands it the sprite's
 * mouse events.
 */
public class TextPanelSprite extends Sprite {

	/**
	 * fireBounds reads a copy, so a listener may add or remove listeners while being told.
	 */
	private final Vector<ComponentListener> listeners = new Vector<ComponentListener>();
	private final TextPanel panel;
	private boolean doScale;

	/**
	 * @param server the client the panel belongs to
	 */
	public TextPanelSprite(int zIndex, Server server, String id, int width, int height, TextPanel panel) {
		super(zIndex, id);
		this.panel = panel;
		// The panel is the sprite's component, so events sent to listeners name the panel as their
		// source.
		component = panel;
		// No listener can be added yet, so this first size tells nobody.
		setSize(width, height);
		// A panel wraps its text to whatever width it has, so its own preferred width only echoes
		// its size: the size the sprite is built with is preferred until another is set.
		setPreferredSize(width, height);
	}

	/** Shows a new text panel; the flags and capacity hints are those of the TextPanel constructor. */
	public TextPanelSprite(int zIndex, Server server, String id, int width, int height, boolean formPanel, int lines, int words,
			boolean underlineLinks) {
		this(zIndex, server, id, width, height, formPanel, lines, words, underlineLinks, false);
	}

	public TextPanelSprite(int zIndex, Server server, String id, int width, int height, boolean formPanel, int lines, int words,
			boolean underlineLinks, boolean boxed) {
		// The server must be a GroupChat here; any other Server fails the cast.
		this(zIndex, server, id, width, height, new TextPanel((GroupChat) server, lines, words, formPanel, underlineLinks, boxed));
		// the stage paints the panel: what lies under it shows unless a background colour is set;
		// a panel made here has no scroll bar of its own (a user that wants one adds a bar sprite)
		panel.setTranslutientModeEnabled(true, false);
	}

	public TextPanel getPanel() {
		return panel;
	}

	/** Replaces the panel's text, keeping its scroll position. */
	public void printReplace(String markup) {
		panel.printReplace(markup, false);
	}

	/** The panel's repaints go to the stage the sprite is on. */
	@Override
	public void setStage(Stage stage) {
		super.setStage(stage);
		// A null stage is not passed on to the panel.
		if (stage != null)
			panel.setStage(stage, this);
	}

	/** Whether the panel follows a scale set on the sprite. */
	public void setDoScale(boolean doScale) {
		this.doScale = doScale;
	}

	@Override
	public void setScale(float scale) {
		// Unless setDoScale(true) was called, every scale asked for is set as 1.
		super.setScale(doScale ? scale : 1f);
	}

	/**
	 * Tells the listener about moves and resizes of the sprite; a layout takes the sprite's bounds.
	 */
	public void addComponentListener(ComponentListener l) {
		listeners.add(l);
	}

	@Override
	public boolean setPosition(int x, int y) {
		return fireBounds(super.setPosition(x, y), ComponentEvent.COMPONENT_MOVED);
	}

	@Override
	public boolean setSize(int width, int height) {
		return fireBounds(super.setSize(width, height), ComponentEvent.COMPONENT_RESIZED);
	}

	/** Tells the listeners where the bounds changed; returns changed. */
	private boolean fireBounds(boolean changed, int id) {
		// Only a real change is reported. A Layoutable gets the new bounds and lays itself out;
		// any other listener gets a resize or a move event, matching the call.
		if (changed)
			for (ComponentListener l : listeners.toArray(new ComponentListener[0]))
				if (l instanceof Layoutable)
					((Layoutable) l).setBounds(getX(), getY(), getWidth(), getHeight());
				else if (id == ComponentEvent.COMPONENT_RESIZED)
					l.componentResized(new ComponentEvent(component, id));
				else
					l.componentMoved(new ComponentEvent(component, id));
		return changed;
	}
}
