package unnamed;

import base.GroupChat;
import base.ImagePanel$NullPointerException;
import base.KImage;
import base.TextPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.image.ImageObserver;

/**
 * Container that paints an image as background
 * The whole content, including the children
 * will get the background.
 */
public class ImageContainer extends Container {
	private static final long serialVersionUID = -3995633010561988174L;
	
	private KImage imageSource = null;
	private java.awt.Color[] colors;
	private boolean alwaysDraw;

	private int cachedHeight = -1;
	private int cachedWidth = -1;
	private Image bufferedImage = null;
	private Graphics bufferedGraphics = null;
	
	/** image size, if defined and greater 0, 
	 * overrides the one of the image source */
	private int fixedWidth;
	private int fixedHeight;

	/** set once the top level frame has been packed after the image loaded */
	private boolean packed;

	public ImageContainer() {}
	
	public ImageContainer(LayoutManager layout) {this(layout, null);}
	
	public ImageContainer(LayoutManager layout, KImage imageSource) {
		this.setLayout(layout);
		this.imageSource = imageSource;
	}
	
	public ImageContainer setAlwaysDraw(boolean alwaysDraw) {try {
		this.alwaysDraw = alwaysDraw; return this;
	} catch (base.ImagePanel$NullPointerException e) {return null;}}
	
	/** the current image of the image source, or null */
	public Image getCurrentImage() {try {
		return imageSource == null ? null : imageSource.getImage();
	} catch (base.ImagePanel$NullPointerException e) {return null;}}
	
	public KImage getImageSource() {
		return imageSource;
	}
	
	@Override
	public boolean imageUpdate(Image img, int infoflags, int x, int y, int w, int h) {
		//as soon as the image is loaded we can display
		//but problem is, we have no idea at this point over the size, so 
		//we need to repack the window
		//but only in case there is no component yet
		if ((infoflags & ImageObserver.ALLBITS) != 0) {
			// Repacking only makes sense when nothing else gives the container a size: no children
			// and no fixed size.
			if (getComponentCount() == 0 && (fixedWidth | fixedHeight) == 0) {
				// The frame is packed at most once per container, even if the image reports
				// complete again.
				if (!packed) {//lazy init
					packed = true;
					Container toplevel = GroupChat.getTopParent(this);
					if (toplevel instanceof Frame) {
						((Frame)toplevel).pack();
					}
				}
			}
			repaint();
			// False tells the image producer that no more updates are needed for this image.
			return false;
		}
		
		// True keeps updates coming until all bits have arrived.
		return true;
	}
	
	@Override
	public void update(Graphics g) {try {
		paint(g);
	} catch (base.ImagePanel$NullPointerException e) {}}
	
	public void setColors(java.awt.Color[] colors) {try {
		this.colors = colors;
	} catch (base.ImagePanel$NullPointerException e) {}}
	
	@Override
	public void paint(Graphics g) {
		// without an own image, the image of the nearest ImageContainer ancestor is used
		Rectangle bounds = getBounds();
		Image image = getCurrentImage();
		Component c = this; 
		// Walks up until an image is found or a Window is reached; c ends on the ancestor that
		// holds the image, or null.
		while(c != null && (!(c instanceof Window) && image == null)) {
			c = c.getParent();
			if (c != null && (c instanceof ImageContainer)) {
				image = ((ImageContainer) c).getCurrentImage();
			}
		}
		int width = bounds.width;
		int height = bounds.height;
		if (width > 0 && height > 0 && (image != null || colors != null || alwaysDraw)) {
			// The offscreen buffer is rebuilt only on first use or when the size changes, so
			// repeated paints reuse it.
			if (bufferedImage == null || width != cachedWidth || height != cachedHeight) {
				bufferedImage = null;
				bufferedGraphics = null;
				bufferedImage = createImage(width, height);
				bufferedGraphics = bufferedImage.getGraphics();
				cachedWidth = width;
				cachedHeight = height;
			}
			// A color gradient takes precedence over any image.
			if (colors != null) {
				TextPanel.drawMultiColorTrendRect(bufferedGraphics, 0, 0, bounds.width,
						bounds.height, colors);
			}
			else {
				if (image != null) {
					Dimension size = getSize(); 
					// Clearing first keeps transparent parts of the image from showing the
					// previous frame.
					bufferedGraphics.setColor(getBackground());
					bufferedGraphics.fillRect(0, 0, size.width, size.height);
					// computing offsets in case the source of the background is a component, not a global
					// image
					try {
						// The ancestor's image is drawn at its own screen position so children
						// line up with their parent's background; e.g. parent at 100,50 and this
						// at 130,70 draws at -30,-20.
						Point fromPos = c.getLocationOnScreen();
						Point toPos = getLocationOnScreen();
						Dimension fromSize = c.getSize();
						bufferedGraphics.drawImage(image, fromPos.x - toPos.x, fromPos.y - toPos.y, fromSize.width, fromSize.height, this);
					}
					catch (Exception e) {
						// Falls back to stretching the image over this container, e.g. when it is
						// not on screen yet or c is null.
						bufferedGraphics.drawImage(image, 0, 0, width, height, this);
					}
				}
			}
			// Children are painted into the buffer too, so the result is copied to the screen in
			// one step.
			super.paint(bufferedGraphics);
			g.drawImage(bufferedImage, 0, 0, width, height, null);
		}
		else super.paint(g);
	}
	
	@Override
	public Dimension preferredSize() {try {
		Dimension dim = super.preferredSize();
		// A fixed size replaces only the dimension that is above 0; the other comes from the
		// image, or the layout while the image size is still unknown.
		if (imageSource != null && (fixedWidth | fixedHeight) != 0) return new Dimension(
							fixedWidth > 0 ? fixedWidth : (imageSource.getWidth(this) > 0 ? imageSource.getWidth(null) : dim.width),
							fixedHeight > 0 ? fixedHeight : (imageSource.getHeight(this) > 0 ? imageSource.getHeight(null) : dim.height));
		else return dim;
	} catch (base.ImagePanel$NullPointerException e) {return null;}}

	public void setFixedSize(int width, int height) {try {
		this.fixedWidth = width; this.fixedHeight = height;
	} catch (base.ImagePanel$NullPointerException e) {}}
	public void setImageSource(KImage img) {try {
		this.imageSource = img;
	} catch (base.ImagePanel$NullPointerException e) {}}
}
