package unnamed;

import ani.Sprite;

/**
 * A sprite of the template layer (boxes, shapes): it paints itself whole in paint() and tells its
 * looks by computeHash().
 */
public abstract class BaseSprite extends Sprite {

	public BaseSprite(int zIndex, String id) {
		// Passes zIndex and id to Sprite unchanged.
		super(zIndex, id);
	}
}
