package unnamed;

import java.awt.Color;

/**
 * A box with a background colour and borders on the sides asked for (see BorderedBoxSprite).
 */
public class BoxSprite extends BorderedBoxSprite {

	public BoxSprite(int zIndex, String id, Color backgroundColor, int width, int height) {
		super(zIndex, id, backgroundColor, width, height);
	}

	public void setBorders(boolean top, boolean right, boolean bottom, boolean left) {
		setBorderSides(top, right, bottom, left);
		// A change only shows on the next paint, so each setter repaints.
		repaint();
	}

	public void setBackgroundColor(Color color) {
		setBackColor(color);
		repaint();
	}
}
