package unnamed;

import java.awt.Cursor;

/**
 * A text panel sprite that picks the mouse cursor while the pointer is over it.
 */
public interface Sprite2
{
	public Cursor getCursor();
}
