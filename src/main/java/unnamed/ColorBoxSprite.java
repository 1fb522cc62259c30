package unnamed;

import java.awt.Color;

/**
 * A box in one colour, with optional borders (see BorderedBoxSprite).
 */
public class ColorBoxSprite extends BorderedBoxSprite {

	public ColorBoxSprite(int zIndex, String id, Color color, int width, int height) {
		super(zIndex, id, color, width, height);
	}

	public void setColor(Color color) {
		setBackColor(color);
		repaint();
	}
}
