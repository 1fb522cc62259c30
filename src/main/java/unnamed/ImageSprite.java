package unnamed;

import ani.AlignmentPoint;
import ani.PaintContext;
import ani.Sprite;

import base.KImage;

import java.awt.event.MouseEvent;

/**
 * An image on a stage, placed by its centre unless another alignment point is set. As a button it
 * has a hover image, a pressed image and a click function. Without a layout it takes the size of
 * its image; in a layout it fills its cell, scaled if wanted, otherwise centred at its own size.
 */
public class ImageSprite extends Sprite {
	private KImage image;
	private KImage hoverImage;
	private KImage pressedImage;
	private boolean hoverEnabled;
	private boolean scaleToFit;
	private boolean keepAspectRatio;
	private boolean laidOut;
	private boolean pressed;

	public ImageSprite(int zIndex, KImage image) {
		this(zIndex, null, image, null, null, null);
	}

	public ImageSprite(int zIndex, String id, KImage image) {
		this(zIndex, id, image, null, null, null);
	}

	public ImageSprite(int zIndex, KImage image, KImage hoverImage, KImage pressedImage, String clickFunction) {
		this(zIndex, null, image, hoverImage, pressedImage, clickFunction);
	}

	public ImageSprite(int zIndex, String id, KImage image, KImage hoverImage, KImage pressedImage, String clickFunction) {
		super(zIndex, id);
		this.image = image;
		this.hoverImage = hoverImage;
		this.pressedImage = pressedImage;
		setClickFunction(clickFunction);
		// Centre by default; a later setAlignmentPoint replaces it.
		setAlignmentPoint(AlignmentPoint.CENTER);
	}

	public void setImage(KImage image) {
		this.image = image;
		repaint();
	}

	public void setNormalImage(KImage image) {
		setImage(image);
	}

	/**
	 * The image shown while the pointer is over the sprite.
	 */
	public void setActiveImage(KImage image) {
		hoverImage = image;
		repaint();
	}

	public void setHoverEnabled(boolean hoverEnabled) {
		this.hoverEnabled = hoverEnabled;
	}

	public void setScaleToFit(boolean scaleToFit) {
		this.scaleToFit = scaleToFit;
		repaint();
	}

	public void setKeepAspectRatio(boolean keepAspectRatio) {
		this.keepAspectRatio = keepAspectRatio;
		repaint();
	}

	/**
	 * A layout gives the cell's corner; the position is the sprite's alignment point in it.
	 */
	@Override
	public boolean setBounds(int x, int y, int width, int height) {
		// Once a layout has set the bounds, updateSize no longer takes the image's size.
		laidOut = true;
		final AlignmentPoint a = getAlignmentPoint();
		final boolean moved = setPosition(x + a.getX(width), y + a.getY(height));
		// A plain | so setSize runs even when the position changed.
		return setSize(width, height) | moved;
	}

	@Override
	public void updateSize(PaintContext pc) {
		// The stage is the image observer while the size is read.
		if (!laidOut && image != null)
			setSize(image.getWidth(getStage()), image.getHeight(getStage()));
	}

	@Override
	protected void processMouseEvent(MouseEvent e) {
		// Leaving the sprite also clears pressed, so dragging out does not leave the pressed image
		// showing.
		if (e.getID() == MouseEvent.MOUSE_PRESSED)
			pressed = true;
		else if (e.getID() == MouseEvent.MOUSE_RELEASED || e.getID() == MouseEvent.MOUSE_EXITED)
			pressed = false;
		super.processMouseEvent(e);
		// Repaints after every mouse event, so the hover and pressed images follow the pointer.
		repaint();
	}

	@Override
	protected void doPaint(PaintContext pc) {
		KImage shown = image;
		// The pressed image wins over the hover image, and hover needs hoverEnabled.
		if (pressed && pressedImage != null)
			shown = pressedImage;
		else if (hoverEnabled && hoverImage != null && isOwnedMouseInside(pc))
			shown = hoverImage;
		if (shown == null)
			return;
		final int w = getWidth(), h = getHeight();
		int iw = shown.getWidth(getStage()), ih = shown.getHeight(getStage());
		// An image of zero or unknown size paints nothing.
		if (iw <= 0 || ih <= 0)
			return;
		if (scaleToFit) {
			if (keepAspectRatio) {
				// The largest factor that fits both sides. Example: 200x100 in a 100x100 sprite
				// gives 0.5, so 100x50 with 25 px free above and below.
				final double f = Math.min(w / (double) iw, h / (double) ih);
				iw = (int) Math.round(iw * f);
				ih = (int) Math.round(ih * f);
			} else {
				iw = w;
				ih = h;
			}
		}
		// Centred in the sprite. An unscaled image larger than the sprite gets negative offsets
		// and overflows equally on both sides.
		shown.paint(pc.getGraphics(), (w - iw) / 2, (h - ih) / 2, iw, ih, getStage());
	}

	@Override
	public int computeHash() {
		// Mixes in the images, the scaling flags and the pressed state, so a change to any of them
		// changes the hash.
		return 31 * super.computeHash() + java.util.Objects.hash(image, hoverImage, pressedImage, scaleToFit, keepAspectRatio, pressed);
	}
}
