/*
 * Declares one callback that paints a background into the given bounds, with an image observer.
 */
package base;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.ImageObserver;

public interface BackgroundPainter {

	public void paintBackground(Graphics g, Rectangle parentBounds, ImageObserver observer);
	
}
