package ani.layout;

import java.awt.Shape;

import unnamed.Boundable;

/**
 * Something a MultiLayout can place: a sprite, a wrapped component or another layout.
 */
public interface Layoutable extends Boundable {

	/**
	 * An invisible element takes no cell in a MultiLayout's flow.
	 */
	boolean isVisible();

	void setVisible(boolean visible);

	/**
	 * Called by the layout the element is added to, so relayout() can ask it for a new layout.
	 */
	void setLayoutManager(MultiLayout layout);

	void setClip(Shape clip);
}
