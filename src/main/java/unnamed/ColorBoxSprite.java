package unnamed;

import ani.PaintContext;

import java.awt.Color;

/**
 * A box in one colour, with optional borders (see BorderedBoxSprite).
 */
public class ColorBoxSprite extends BorderedBoxSprite {

	public ColorBoxSprite(int zIndex, String id, Color color, int width, int height) {
		super(zIndex, id, color, width, height);
	}

	/**
	 * The box's own fill leaves its last column to a right border; a plain box fills that column
	 * too, so a box one pixel wide (the sidebar's edge) shows.
	 */
	@Override
	public void paint(PaintContext pc) {
		if (getBackColor() != null) {
			pc.getGraphics().setColor(getBackColor());
			// Painted before super.paint, so a right border, if set, still draws over this column.
			pc.getGraphics().fillRect(getWidth() - 1, 0, 1, getHeight());
		}
		super.paint(pc);
	}

	public void setColor(Color color) {
		setBackColor(color);
		repaint();
	}
}
