/*
 * Paints an ImageBox as a background, tracking a component so that the painted area follows that
 * component's moves and resizes since construction; loadImage can swap the image later.
 */
package unnamed;

import base.BackgroundPainter;
import base.ImageBox;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.ImageObserver;

public class ComponentBackgroundPainter implements BackgroundPainter {
	private ImageBox image;
	private final Rectangle bounds;
	private final Component component;
	private final Rectangle originalBounds;
	
	public ComponentBackgroundPainter(ImageBox image, Rectangle bounds, Component component) {
		this.image = image;
		this.bounds = bounds;
		this.component = component;
		this.originalBounds = (component == null ? null : component.getBounds());
	}

	@Override
	public void paintBackground(Graphics g, Rectangle forBounds, ImageObserver observer) {
		int x, y, width, height;
		// Shifts the stored bounds by the component's change since construction and makes them
		// relative to forBounds. Example: bounds (10,10,100,50), original (0,0,200,100), now
		// (5,0,220,100), forBounds at (2,3) give x 13, y 7, width 120, height 50.
		if (bounds != null && component != null) {
			Rectangle newBounds = component.getBounds();
			x = bounds.x - forBounds.x - originalBounds.x + newBounds.x;
			y = bounds.y - forBounds.y - originalBounds.y + newBounds.y;
			width = bounds.width - originalBounds.width + newBounds.width;
			height = bounds.height - originalBounds.height + newBounds.height;
		}
		else {
			if (component != null) {
				forBounds = component.getBounds();
			}
			x = forBounds.x;
			y = forBounds.y;
			width = forBounds.width;
			height = forBounds.height;
		}
		image.paint(g, x, y, width, height, observer, component);
	}

	/**
	 * not every attempt to load is successful; the current image is only
	 * replaced when a new one was found
	 */
	public void loadImage(String id, int accessModifier) {
		ImageBox image = ImageBox.getInstance(id, accessModifier);
		if (image != null) {
			this.image = image;
		}
	}
}
