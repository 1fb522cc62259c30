package ani.layout;

/**
 * The direction in which a MultiLayout stacks an element.
 */
public enum Orientation {
	/**
	 * Vertical stacks a row of fixed size; Horizontal places a part within its row.
	 */
	Horizontal, Vertical
}
