package ani;

import java.awt.Graphics;
import java.awt.image.ImageObserver;

/**
 * Hooks around the painting of a Stage.
 */
public interface PaintListener {

	/**
	 * Called after the background fill and before any sprite, without the stage's scaling.
	 */
	void beforePaint(Graphics g, int width, int height, ImageObserver observer);

	void afterPaint(Graphics g, int width, int height, ImageObserver observer);
}
