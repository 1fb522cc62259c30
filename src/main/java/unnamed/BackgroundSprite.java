package unnamed;

import java.awt.Color;

/**
 * A box that lies under a panel, usually over the whole stage, and takes the clicks that miss the
 * panel (see BorderedBoxSprite).
 */
public class BackgroundSprite extends BorderedBoxSprite {

	public BackgroundSprite(int zIndex, String id, Color color, int width, int height) {
		// All painting and click handling come from BorderedBoxSprite.
		super(zIndex, id, color, width, height);
	}
}
