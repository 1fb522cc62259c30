/*
 * Pairs an image with an optional background that is painted under it only for the first limit
 * paint calls. Queries for the image and its size go to the front image alone.
 */
package unnamed;

import base.KImage;
import base.KImageMulticast$NullPointerException;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;

public class TwoLayerImage {
	private final int limit;
	private final KImage background;
	private final KImage image;
	private int paintCount;

	public TwoLayerImage(int limit, KImage background, KImage image) {
		this.limit = limit;
		this.background = background;
		this.image = image;
	}

	public boolean paint(Graphics g, int x, int y, ImageObserver observer) {
		try {
			// In this form both layers are drawn at the same point.
			return paint(g, x, y, x, y, observer);
		} catch (KImageMulticast$NullPointerException e) {
			return false;
		}
	}

	public boolean paint(Graphics g, int x, int y, int x2, int y2, ImageObserver observer) {
		try {
			// The background is only painted for the first few calls
			if(background != null) {
				// Example: with limit 2 the background is drawn on the first two paints and after
				// that only the image; a limit of 0 or less never draws it.
				if(paintCount++ < limit) {
					background.paint(g, x, y, observer);
				}
			}
			return image.paint(g, x2, y2, observer);
		} catch (KImageMulticast$NullPointerException e) {
			return false;
		}
	}

	public Image getImage() {
		try {
			return image.getImage();
		} catch (KImageMulticast$NullPointerException e) {
			return null;
		}
	}

	public KImage getKImage() {
		return image;
	}

	/**
	 * Returns 0 on the caught exception, so a caller cannot tell that case apart from an image
	 * with zero height.
	 */
	public int getHeight(ImageObserver observer) {
		try {
			return image.getHeight(observer);
		} catch (KImageMulticast$NullPointerException e) {
			return 0;
		}
	}

	public int getWidth(ImageObserver observer) {
		try {
			return image.getWidth(observer);
		} catch (KImageMulticast$NullPointerException e) {
			return 0;
		}
	}

}
