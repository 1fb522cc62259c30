package ani;

import java.awt.Insets;

/**
 * A point of a rectangle, given as fractions of its width and height.
 */
public enum AlignmentPoint {
	TOP_LEFT(0, 0), TOP(1, 0), TOP_RIGHT(2, 0), LEFT(0, 1), CENTER(1, 1), RIGHT(2, 1), BOTTOM_LEFT(0, 2), BOTTOM(1, 2), BOTTOM_RIGHT(2, 2);

	private final int fx, fy;

	private AlignmentPoint(int fx, int fy) {
		this.fx = fx;
		this.fy = fy;
	}

	/** The x offset of this point in a box of the given width. */
	public int getX(int width) {
		// fx and fy count halves, so the offset is 0, half or all of the size; integer division
		// rounds down, e.g. width 101 gives 0, 50 or 101.
		return width * fx / 2;
	}

	/** The y offset of this point in a box of the given height. */
	public int getY(int height) {
		return height * fy / 2;
	}

	/**
	 * A margin on the sides this point touches, e.g. top and right for TOP_RIGHT.
	 */
	public Insets getTranslationInsets(int margin) {
		return new Insets(fy == 0 ? margin : 0, fx == 0 ? margin : 0, fy == 2 ? margin : 0, fx == 2 ? margin : 0);
	}
}
