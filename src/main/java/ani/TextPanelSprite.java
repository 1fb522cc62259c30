package ani;

import java.awt.Component;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.Vector;

import ani.layout.Layoutable;

/**
 * Shows a text panel on a stage: paints it at the sprite's bounds and hands it the sprite's
 * mouse events.
 */
public class TextPanelSprite extends Sprite {

	private final Vector<ComponentListener> listeners = new Vector<ComponentListener>();
	private boolean doScale;

	/**
	 * @param server the client the panel belongs to
	 */
	public TextPanelSprite(int zIndex, Object server, String id, int width, int height, Component panel) {
		super(zIndex, id);
		component = panel;
		setSize(width, height);
	}

	/** Whether the panel follows a scale set on the sprite. */
	public void setDoScale(boolean doScale) {
		this.doScale = doScale;
	}

	@Override
	public void setScale(float scale) {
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
		boolean moved = super.setPosition(x, y);
		if (moved)
			fireBounds(ComponentEvent.COMPONENT_MOVED);
		return moved;
	}

	@Override
	public boolean setSize(int width, int height) {
		boolean resized = super.setSize(width, height);
		if (resized)
			fireBounds(ComponentEvent.COMPONENT_RESIZED);
		return resized;
	}

	private void fireBounds(int id) {
		for (ComponentListener l : listeners.toArray(new ComponentListener[0]))
			if (l instanceof Layoutable)
				((Layoutable) l).setBounds(getX(), getY(), getWidth(), getHeight());
			else if (id == ComponentEvent.COMPONENT_RESIZED)
				l.componentResized(new ComponentEvent(component, id));
			else
				l.componentMoved(new ComponentEvent(component, id));
	}
}
