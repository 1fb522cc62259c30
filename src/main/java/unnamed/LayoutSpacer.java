package unnamed;

import ani.Sprite;

/**
 * An empty cell of a MultiLayout: a sprite that paints nothing and only keeps the bounds the
 * layout gives it.
 */
public class LayoutSpacer extends Sprite {

	public LayoutSpacer() {
		// Z-index 0 and no id.
		super(0, null);
		// Preferred size 0x0, so the spacer asks for no room beyond what the layout gives it.
		setPreferredSize(0, 0);
	}
}
