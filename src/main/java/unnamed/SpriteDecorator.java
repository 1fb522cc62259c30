package unnamed;

import ani.PaintContext;
import ani.Sprite;

/**
 * Paints around a stage sprite, in the sprite's coordinates: before it (e.g. a shadow) and after it.
 */
public interface SpriteDecorator {

	/**
	 * Runs before the sprite paints itself, so what it draws lies underneath.
	 */
	void paintBefore(PaintContext pc, Sprite sprite);

	void paintAfter(PaintContext pc, Sprite sprite);
}
