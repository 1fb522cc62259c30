package base;

import base.module.Server;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.DataBuffer;
import java.awt.image.ImageObserver;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.NodeList;

import unnamed.AppletUtils;
import unnamed.GraphicsUtil;
import unnamed.ImageCache2;
import unnamed.ImageObserverProvider;
import unnamed.ImageUsageProvider;
import unnamed.RunnableTimeout;
import unnamed.TextUtils;
import unnamed.TileGrid;

/**
 * This class is a wrapper for Image.
 * <p>
 * It enables on-the-fly manipulations of Images like scaling, graying, recoloring and selecting frames of animated GIFs.
 * For this the data (animated gif) is kept as byte array and can be processed if needed.
 * The real image is used as delegate and is automatically updated if the KImage details were changed.
 */
public class KImage implements ImageUsageProvider {

	/**
	 * Generic static final field which can be used if something is missing instead of null values
	 * so that the real NullPointerExceptions can max be reduced.
	 */
	public static final KImage NULLIMAGE = new KImage((Image)null, "NULLIMAGE");
	public static final BufferedImage NULL_DELEGATE_DEFAULT = new BufferedImage(1, 1, BufferedImage.TYPE_4BYTE_ABGR);
	public static final BufferedImage NULL_DELEGATE_DEBUG = new BufferedImage(20, 20, BufferedImage.TYPE_4BYTE_ABGR);
	static {
		Graphics2D g = (Graphics2D)NULL_DELEGATE_DEBUG.getGraphics();
		g.setColor(Color.WHITE);
		final int last = (NULL_DELEGATE_DEBUG.getWidth() - 1);
		g.fillRect(0, 0, last, last);
		g.setColor(Color.RED);
		g.drawRect(0, 0, last, last);
		g.drawLine(0, 0, last, last);
		g.drawLine(0, last, last, 0);
	}
	private static BufferedImage nullDelegate = NULL_DELEGATE_DEFAULT;


	/**
	 * Special image singleton which can be used generally for background, so the background graphic can be removed
	 * completely and set full-size coloring with a recolor property on a normal image.
	 */
	public static final KImage GRAY_PIXEL = KImage.create(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB) {{
		final Graphics g = getGraphics();
		g.setColor(Color.GRAY);
		g.drawRect(0, 0, getWidth(), getHeight());
	}}, "GRAY_PIXEL");

	public static final KImage LIGHT_GRAY_PIXEL = KImage.create(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB) {{
		final Graphics g = getGraphics();
		g.setColor(Color.LIGHT_GRAY);
		g.drawRect(0, 0, getWidth(), getHeight());
	}}, "GRAY_PIXEL");

	private static final TimeoutQueue taskQueue = new TimeoutQueue();

	// if this one is set to true a bounding box for each image is painted on the screen
	public static boolean debug = false;


	private Image sourceImage;

	/**
	 * The image used for painting: the source image, or the loading or error image
	 */
	private Image delegateImage;

	/**
	 * Key-Value map with filters and other additional properties.
	 */
	private final Hashtable<String, Object> properties = new Hashtable<String, Object>(1);

	private String colorizeMode;
	private Color colorizeColor;
	private TileGrid tileGrid;

	/**
	 * The number of frames of the image data, 0 if not read yet
	 */
	private volatile int frameCount = 0;

	/**
	 * signals if the image data is already loaded
	 */
	private boolean ready = false;


	/**
	 * the original image bytes
	 */
	private byte[] data;

	private String name;

	private final long creationTime = System.currentTimeMillis();
	private Shape clipShape;
	private KImage loadingImage;
	private KImage errorImage;
	private Boolean antialias;
	private final AtomicBoolean loadingAsync = new AtomicBoolean();
	private final AtomicBoolean loadingSync = new AtomicBoolean();

	/**
	 * Instead of <data> and <image> this KImage can also re-use another KImage and copy the data lazy/on-demand.
	 */
	private KImage backingImage;

	private String countdownType;
	private long countdownStart;
	private int countdownDuration;
	private int countdownX;
	private int countdownY;
	private int countdownWidth;
	private int countdownHeight;
	private Color countdownColor;

	private volatile boolean freezePending = false;
	private volatile boolean grayPending = false;
	private volatile boolean saturationPending = false;
	private volatile boolean directorPending = false;
	private volatile boolean recolorPending = false;
	private volatile Set<ImageObserver> pendingObservers;
	private volatile Set<ImageObserver> observers = new CopyOnWriteArraySet<ImageObserver>();

	private int directorFrame = -1;
	private int directorStart = -1;
	private int directorEnd = -1;
	private long directorDelay = 0;
	private ImageReader imageReader = null;
	private volatile Image currentFrame = null;
	private boolean failed;


	/**
	 * Constructor
	 * @param image - the image
	 * @param name - a name or description
	 */
	public KImage(final Image image, final String name) {
		// The literal string "null" is rejected like null, since names may come from string
		// conversion of a missing value.
		if (name == null || "null".equals(name)) {
			throw new NullPointerException();
		}
		setName(name);
		setImage(image);

		if (debug)
			System.out.println("new KImage1: \"" + name + "\" with Image " + image);
	}

	public KImage(final KImage backingImage, final String name) {
		if (name == null || "null".equals(name)) {
			throw new NullPointerException();
		}
		setName(name);

		this.backingImage = backingImage;
		ensureLoaded();

		if (debug)
			System.out.println("new KImage2: \"" + name + "\" backed by " + backingImage);
	}

	public synchronized void setImage(Image image) {
		boolean isReady = false;
		// Setting the same image again does not notify observers or reset readiness, but still
		// clears the loading flags below.
		if (sourceImage != image) {
			sourceImage = image;

			if (image != null) {
				// Readiness counts a single complete frame as ready, so animated images do not
				// wait for every frame.
				isReady = (AppletUtils.getToolkit().checkImage(image, -1, -1, new ImageUpdateObserver()) & (ImageObserver.ALLBITS | ImageObserver.FRAMEBITS)) != 0;
			}
			setReady(isReady);

			updateDelegate();

			// inform listeners...
			notifyObservers();
			GroupChat.updateProfilePics(this);

			if (debug && data != null) {
				System.out.println("  IMAGE READY: " + data.length + " -> " + this);
			}
		}

		// Any non-null image ends both loading states, even when it is the same image as before.
		if (image != null) {
			setLoadingAsync(false);
			setLoadingSync(false);
		}
	}


	public boolean isRenderable() { return isRenderable(-1, -1); }

	public boolean isRenderable(int width, int height) {
		return hasImageForPainting() && (AppletUtils.getToolkit().checkImage(getImage(), width, height, AppletUtils.noOpImageObserver) & (ImageObserver.ALLBITS | ImageObserver.FRAMEBITS)) != 0;
	}

	/**
	 * delegate image with manipulation (effects)
	 */
	public Image getImage() {
		ensureLoaded();

		return delegateImage == null ? nullDelegate : delegateImage;
	}

	public Image getRealImage() {
		ensureLoaded();

		return sourceImage;
	}

	public KImage getLoadingImage() { return loadingImage; }

	public KImage getErrorImage() { return errorImage; }

	public Image getDelegateForDebug() {
		return delegateImage;
	}

	public boolean isValid() {
		return hasImageForPainting() && delegateImage.getWidth(null) > 1 && delegateImage.getHeight(null) > 1;
	}

	public boolean hasImageForPainting() {
		ensureLoaded();

		return delegateImage != null && delegateImage != NULL_DELEGATE_DEFAULT && delegateImage != NULL_DELEGATE_DEBUG;
	}

	/**
	 * @return <code>true</code> if <code>image</code> holds an imagedelegate (source image no null image),
	 *         <code>false</code> otherwise (IMAGE_NOT_FOUND or non-existing image)
	 */
	public boolean hasImage() {
		ensureLoaded();

		return hasRealImage();
	}

	private final boolean hasRealImage() {

		return sourceImage != null && sourceImage != NULL_DELEGATE_DEFAULT && sourceImage != NULL_DELEGATE_DEBUG;
	}

	/**
	 * same as properties.containsKey()
	 * @param key
	 */
	public boolean hasProperty(String key) {
		return properties.containsKey(key);
	}

	/**
	 *
	 * @return the properties table
	 */
	public Hashtable<String, Object> getProperties() {
		return properties;
	}

	public static KImage createNoNull(final Image image, final String name) {
		return image == null ? null : new KImage(image, name);
	}

	public static KImage create(final Image image, final String name) {
		return new KImage(image, name);
	}


	/**
	 * Creates a <code>KImage</code> from a <code>byte[]</code> of image data.
	 * Since the image data must be decoded before it will become fully-ready, the actual image data won't
	 * necessarily be available right away.
	 * @param data the image data
	 * @return the KImage, containing the (future) Image.
	 */
	public static KImage createFromData(final byte[] data, final String name) {
		KImage result = new KImage((Image)null, name);
		result.setData(data);
		return result;
	}

	public KImage copy() {
		return copy(true, true);
	}

	public KImage copy(boolean recreateImage, boolean copyProperties) {
		KImage result;
		if (data != null) {
			// When image data exists the copy decodes its own image from the bytes (unless
			// recreateImage is false); without data it is backed by this instance.
			result = new KImage(recreateImage ? null : sourceImage, name);
			// The frame count is copied so the copy does not parse the bytes again.
			result.frameCount = frameCount;
			result.setData(data);
		}
		else {
			result = new KImage(this, name);
		}
		if (copyProperties) {
			result.properties.putAll(properties);
		}
		return result;
	}


	/**
	 * get a String property value
	 * @param name
	 * @param defaultValue - returned if the value is not set
	 * @return
	 */
	public String getString(String name) {
		return getString(name, null);
	}
	public String getString(String name, String defaultValue) {
		final Object value = properties.get(name);
		if (value == null) {
			return defaultValue;
		}
		// Non-string values are converted once and stored back as strings.
		if (!(value instanceof String)) {
			final String sValue = value.toString();
			properties.put(name, sValue);
			return sValue;
		}
		return (String)value;
	}


	/**
	 * get an Int property value
	 * @param name
	 * @param defaultValue
	 * @return
	 */
	public int getInt(String name) {
		return getInt(name, 0);
	}
	public int getInt(String name, int defaultValue) {
		final Object value = properties.get(name);
		final int result;
		if (value == null) {
			return defaultValue;
		}
		if (!(value instanceof Number)) {
			try {
				result = Integer.parseInt(value.toString());
				// A successfully parsed string is stored back as an Integer so later reads skip
				// parsing.
				properties.put(name, result);
			} catch (NumberFormatException e) {
				return defaultValue;
			}
		} else {
			result = ((Number)value).intValue();
		}
		return result;
	}

	/**
	 * @param propertyName
	 * @return value or the default value if not set
	 */
	public boolean getBoolean(String propertyName) {
		return getBoolean(propertyName, false);
	}
	public boolean getBoolean(String propertyName, boolean defaultValue) {
		final Object value = properties.get(propertyName);
		if (value == null) {
			return defaultValue;
		}
		final boolean b;
		if (value instanceof Boolean) {
			b = (Boolean)value;
		}
		else if (value instanceof Number) {
			// Any number above 0 counts as true; 0 and negative numbers count as false.
			b = ((Number)value).intValue() > 0;
		}
		else if (value instanceof String) {
			b = "true".equalsIgnoreCase((String)value);
		}
		else {
			// Integer.MIN_VALUE stands for "not parseable" here, so the default is used.
			final int intValue = getInt(propertyName, Integer.MIN_VALUE);
			if (intValue != Integer.MIN_VALUE) {
				return intValue > 0;
			}
			return defaultValue;
		}
		return b;
	}

	private final ImageObserver resolveObserver(ImageObserver observer) {
		if (observer instanceof ImageObserverProvider) {
			observer = ((ImageObserverProvider)observer).getImageObserver(getImage());
		}
		if (observer == null) {
			observer = AppletUtils.noOpImageObserver;
		}
		return observer;
	}

	public int getWidth(ImageObserver observer) {
		ensureLoaded();
		return delegateWidth(resolveObserver(observer));
	}
	private final int delegateWidth(ImageObserver observer) {
		return delegateImage == null ? 0 : delegateImage.getWidth(observer);
	}

	public int getHeight(ImageObserver observer) {
		ensureLoaded();
		return delegateHeight(resolveObserver(observer));
	}
	private final int delegateHeight(ImageObserver observer) {
		return delegateImage == null ? 0 : delegateImage.getHeight(observer);
	}

	/**
	 * compares Images or KImages delegate Images
	 * @param first
	 * @param second
	 * @return
	 */
	public static boolean imageEqual(Object first, Object second) {
		if (first == second) return true;
		if (first == null || second == null) {
			return false;
		}
		// Each side that is a KImage is unwrapped to its image before the references are compared.
		if (first instanceof KImage) {
			first = ((KImage)first).getImage();
		}
		if (second instanceof KImage) {
			second = ((KImage)second).getImage();
		}
		return first == second;
	}

	/**
	 * set an Int property value
	 * @param name
	 * @param value
	 */
	public void setInt(String name, int value) {
		properties.put(name, new Integer(value));
	}
	/**
	 * set a String property value
	 * @param name
	 * @param value
	 */
	public void setString(String name, String value) {
		properties.put(name, value);
	}

	public void handleSpecialProperties() {
		checkEffects(null);
	}

	public void initDerivedImages(Server server) {
		if (server != null) {
			errorImage = loadDerivedImage("errorImage", server);
			if (errorImage == null) errorImage = loadDerivedImage("fallbackImage", server);
			loadingImage = loadDerivedImage("loadingImage", server);
			if (loadingImage == null) loadingImage = loadDerivedImage("fallbackImage", server);
			updateDelegate();
		}
	}

	private final KImage loadDerivedImage(String propertyName, Server server) {
		String derivedNamePattern = getString(propertyName, null);
		if (derivedNamePattern == null) {
			return null;
		}

		final StringBuilder derivedImageName = new StringBuilder(name.length());
		derivedImageName.append(derivedNamePattern);
		// A name containing "..." puts the part from "..." up to its last dot in front of the last
		// dot of the pattern.
		final int ellipsisStart = name.indexOf("...");
		if (ellipsisStart > 0) {
			int lastPointIndex = derivedNamePattern.lastIndexOf('.');
			if (lastPointIndex > -1) {
				derivedImageName.insert(lastPointIndex, name.substring(ellipsisStart, name.lastIndexOf('.')));
				// Removes the segment starting with ".<property>_" up to the next unescaped dot; a
				// backslash before a dot keeps that dot inside the segment.
				int escapeIndex = derivedImageName.indexOf("." + propertyName + "_");
				if (escapeIndex > 0) {
					char c, lastChar = ' ';
					for (int i=escapeIndex+1, len=derivedImageName.length(); i<len; i++) {
						c = derivedImageName.charAt(i);
						if (lastChar != '\\' && c == '.') {
							derivedImageName.delete(escapeIndex, i);
							break;
						}
						lastChar = c;
					}
				}

			}
		}
		// Names that are neither absolute URLs nor already under "pics/" are made relative to
		// "pics/".
		if (derivedImageName.indexOf("http") == -1 && derivedImageName.indexOf("pics/") == -1) {
			// build the derived URL relative to the base URL if the name is not absolute
			derivedImageName.insert(0, "pics/");
		}
		return server.getImageFromCacheOrInitAsyncLoading(derivedImageName.toString(), null);
	}



	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * sets the name and extracts extra property values from it
	 * @param name the name to set - same as url for images from server
	 */
	public void setName(String name) {
		if (name == null || "null".equals(name)) {
			throw new NullPointerException();
		}
		this.name = name;
		// parse the property values contained in the name and add them
		Hashtable parsed = AppletUtils.parseDottedKeys(name);
		if (parsed != null) {
			properties.putAll(parsed);
		}
	}


	private final double parseSizeValue(String value, int max) {
		// A value starting with "a" is absolute pixels; otherwise it is a percentage of max, so
		// "50" on width 200 gives 100.0.
		if (value.startsWith("a")) {
			return Double.parseDouble(value.substring(1));
		} else {
			return (max * Double.parseDouble(value) / 100d);
		}
	}


	/**
	 * draw image
	 * @param g - the graphics
	 * @param x - min x position
	 * @param y - min y position
	 * @param observer - the observer
	 * @return true if image was fully drawn
	 */
	public boolean paint(final Graphics g, final int x, final int y, final ImageObserver observer) {
		final int _auto = PaintParams.AUTO;
		return drawImpl(g, observer, x, y, _auto, _auto, 0, 0,  _auto, _auto, null, null, null);
	}

	/**
	 * draw image - scaling any given existing scale setting
	 * @param g - the graphics
	 * @param x - min x position
	 * @param y - min y position
	 * @param width - the target width (will be scaled; keep ratio for not altering image)
	 * @param height - the target height (will be scaled; keep ratio for not altering image)
	 * @param observer - the observer
	 * @return true if image was fully drawn
	 */
	public boolean paint(final Graphics g, final int x, final int y, final int width, final int height, final ImageObserver observer) {
		final int auto = PaintParams.AUTO;
		return drawImpl(g, observer, x, y, x+width, y+height, 0, 0, auto, auto, null, null, null);
	}

	/**
	 * draw image
	 * params arg must have been initialized to meaningful values!
	 * warning. will directly use reference of passed observer, modifications may yield to undefined behavior,
	 *          but params may be reused for drawing!
	 * @param g - the graphics
	 * @param params - helper to avoid long parameter list
	 * @return true if image was fully drawn
	 */
	public boolean paint(final Graphics g, PaintParams params) {
		return drawImpl(g, params.imageObserver, params.dx1, params.dy1, params.dx2, params.dy2, params.sx1, params.sy1, params.sx2, params.sy2, params.textColor, params.textHoverColor, params.backgroundColor);
	}

	/**
	 * draw image
	 * @param graphics - the graphics
	 * @param observer - the observer
	 * @param dx1 - min x position
	 * @param dy1 - min y position
	 * @param dx2 - max x position
	 * @param dy2 - max y position
	 * @param sx1 - minX of segment from src image
	 * @param sy1 - minY of segment from src image
	 * @param sx2 - maxX of segment from src image
	 * @param sy2 - maxY of segment from src image
	 * @param textColor
	 * @param textHoverColor
	 * @param backgroundColor
	 * @return true if image was fully drawn
	 */
	private final boolean drawImpl(final Graphics graphics, ImageObserver observer,
	                               final int dx1, final int dy1, int dx2, int dy2,
	                               final int sx1, final int sy1, int sx2, int sy2,
	                               final Color textColor, final Color textHoverColor, final Color backgroundColor)
	{

		if (textColor != null) {
			KImage textImage;

			// Text-colored variants are drawn through a different cached image whose name carries
			// the actual color; if that image is not cached yet, nothing is drawn.
			if (name.contains(".recolor_T.")) {
				textImage = GroupChat.getImageFromCache(name.replace(".recolor_T.", ".recolor_"+AppletUtils.colorToRgbString(textColor)+"."));
				return textImage != null && textImage.drawImpl(graphics, observer, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, textColor, textHoverColor, backgroundColor);
			}
			else if (name.contains(".recolor_H.")) {
				textImage = GroupChat.getImageFromCache(name.replace(".recolor_H.", ".recolor_"+AppletUtils.colorToRgbString(textHoverColor)+"."));
				return textImage != null && textImage.drawImpl(graphics, observer, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, textColor, textHoverColor, backgroundColor);
			}
			else if (backgroundColor != null && name.contains(".recolor_V.")) {
				Color contrastColor = AppletUtils.contrastingColor(backgroundColor);
				textImage = GroupChat.getImageFromCache(name.replace(".recolor_V.", ".recolor_"+AppletUtils.colorToRgbString(contrastColor)+"."));
				return textImage != null && textImage.drawImpl(graphics, observer, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, textColor, textHoverColor, backgroundColor);
			}
		}

		ensureLoaded();
		Graphics2D g = (Graphics2D)graphics;

		// the image could have been set to final/done effects while this KImage was referenced somewhere else, so do this sync:
		updateDelegate();
		observer = resolveObserver(observer);
		Image srcImage = delegateImage;
		if (srcImage == null) {
			return false;
		}
		int srcImWidth  = srcImage.getWidth(observer);
		int srcImHeight = srcImage.getHeight(observer);
		// AUTO means the natural image size; dx2 then becomes dx1 plus the image width.
		if (dx2 == PaintParams.AUTO) dx2 = dx1 + srcImWidth;
		if (dy2 == PaintParams.AUTO) dy2 = dy1 + srcImHeight;
		if (sx2 == PaintParams.AUTO) sx2 = srcImWidth;
		if (sy2 == PaintParams.AUTO) sy2 = srcImHeight;
		final int boundsWidth  = dx2 - dx1;
		final int boundsHeight = dy2 - dy1;
		final int x = dx1;
		final int y = dy1;

		if (boundsWidth > 0 && boundsHeight > 0) {

			boolean imageUnChanged = srcImage == sourceImage;
			if (imageUnChanged && !isReady() && srcImWidth > 0 && srcImHeight > 0) {
				setReady(true);
			}

			checkEffects(observer);

			if (colorizeMode != null && tileGrid != null) {
				if ("T".equalsIgnoreCase(colorizeMode)) {
					g.setColor(textColor);
				}
				else if ("H".equalsIgnoreCase(colorizeMode)) {
					g.setColor(textHoverColor);
				}
				else {
					g.setColor(colorizeColor);
				}
				drawTiles(g, x, y, boundsWidth, boundsHeight);
			}

			boolean mirror = GraphicsUtil.transformsSupported && getBoolean("mirror");
			if (mirror) {
				// Mirroring reflects around the center of the target box; translating by 2x+width
				// and then scaling by -1 maps x onto x+width.
				g.translate(x + x + boundsWidth, 0);
				GraphicsUtil.applyScale(g, -1, 1);
			}

			boolean mirrorH = GraphicsUtil.transformsSupported && getBoolean("mirrorh");
			if (mirrorH) {
				g.translate(0, y + y + boundsHeight);
				GraphicsUtil.applyScale(g, 1, -1);
			}

			// animated images show the frame selected by directorsCut
			if (currentFrame != null) {
				srcImage = currentFrame;
			}
			Boolean aac = null;
			if (antialias != null) {
				aac = GraphicsUtil.getAntialias(g);
				// The antialias setting is changed only when it differs, and aac then holds the
				// old value so the finally block can restore it.
				if (antialias.booleanValue() == aac.booleanValue()) {
					aac = null;
				}
				else {
					GraphicsUtil.setAntialias(g, antialias);
				}
			}
			try {

				boolean drawn;

				String clippath = getString("clippath", null);
				if (clippath == null || !GraphicsUtil.transformsSupported) {
					drawn = needsAnimationRedraw(dx2 - dx1, dy2 - dy1) | g.drawImage(srcImage, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, observer);
				}
				else {

					g.translate(x, y);
					// The clip shape is built once from the first bounds and cached, so later
					// paints at a different size reuse the old shape.
					if (clipShape == null) {
						GeneralPath clipArea = new GeneralPath();

						if ("oval".equals(clippath)) {
							clipShape = new Ellipse2D.Double(0, 0, boundsWidth, boundsHeight);
						}
						else if ("circle".equals(clippath)) {
							int dia = Math.min(boundsWidth, boundsHeight);
							// The circle uses the shorter side and is centered; bounds 100x60 give
							// diameter 60 at x=20, y=0.
							clipShape = new Ellipse2D.Double((boundsWidth-dia) / 2, (boundsHeight-dia) / 2, dia, dia);
						}
						else if ("roundrect".equals(clippath)) {
							clipShape = new RoundRectangle2D.Double(0, 0, boundsWidth, boundsHeight, 25, 25);
						}
						else {
							// Path syntax: points are split by "/", control points by "~",
							// coordinates by ","; one, two or three points make a line, quad or
							// cubic segment.
							String[] points = clippath.split("/");
							for (int pointIndex=0; pointIndex < points.length; pointIndex++) {
								String[] segment = points[pointIndex].split("~");
								if (pointIndex == 0) {
									String[] s1 = segment[0].split(",");
									clipArea.moveTo(parseSizeValue(s1[0], boundsWidth), parseSizeValue(s1[1], boundsHeight));
								}
								else if (segment.length == 1) {
									String[] s1 = segment[0].split(",");
									clipArea.lineTo(parseSizeValue(s1[0], boundsWidth), parseSizeValue(s1[1], boundsHeight));
								}
								else if (segment.length == 2) {
									String[] s1 = segment[0].split(",");
									String[] s2 = segment[1].split(",");
									clipArea.quadTo(parseSizeValue(s1[0], boundsWidth), parseSizeValue(s1[1], boundsHeight),
											parseSizeValue(s2[0], boundsWidth), parseSizeValue(s2[1], boundsHeight));
								}
								else if (segment.length == 3) {
									String[] s1 = segment[0].split(",");
									String[] s2 = segment[1].split(",");
									String[] s3 = segment[2].split(",");
									clipArea.curveTo(parseSizeValue(s1[0], boundsWidth), parseSizeValue(s1[1], boundsHeight),
											parseSizeValue(s2[0], boundsWidth), parseSizeValue(s2[1], boundsHeight),
											parseSizeValue(s3[0], boundsWidth), parseSizeValue(s3[1], boundsHeight));
								}
							}
							clipArea.closePath();
							clipShape = clipArea;
						}
					}

					Shape clipShape = AppletUtils.intersectShapes(g.getClip(), this.clipShape);
					drawn = clipShape == null || !clipShape.getBounds().isEmpty();
					if (drawn) {
						drawn = needsAnimationRedraw(boundsWidth, boundsHeight);
						// The image is drawn off-screen scaled to the bounds and used as a texture
						// so that only the clip shape is filled, with antialiased edges.
						BufferedImage buffer = new BufferedImage(boundsWidth, boundsHeight, BufferedImage.TYPE_INT_ARGB);
						Graphics2D bufferGraphics = buffer.createGraphics();
						bufferGraphics.setComposite(AlphaComposite.Clear);
						bufferGraphics.fillRect(0, 0, boundsWidth, boundsHeight);
						bufferGraphics.setComposite(AlphaComposite.SrcOver);
						bufferGraphics.drawImage(srcImage, 0, 0, boundsWidth, boundsHeight, sx1, sy1, sx2, sy2, observer);
						g.setPaint(new TexturePaint(buffer, new Rectangle2D.Float(0, 0, boundsWidth, boundsHeight)));
						g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
						g.fill(this.clipShape);
						g.setPaint(null);
					}

					g.translate(-x, -y);
				}

				String countdown = getString("countdown", null);
				final long now = System.currentTimeMillis();
				if (countdown != null) {
					String[] cParams = countdown.split("~");
					if (cParams.length == 7) {
						int pos = 0;
						// The countdown spec "duration~color~type~x~y~w~h" is used once and then
						// removed; the timer starts at the first paint that parses it.
						countdownStart = now;
						countdownDuration = Integer.parseInt(cParams[pos++]);
						countdownColor = AppletUtils.parseNamedColor(cParams[pos++]);
						countdownType  = cParams[pos++];
						countdownX     = Integer.parseInt(cParams[pos++]);
						countdownY     = Integer.parseInt(cParams[pos++]);
						countdownWidth     = Integer.parseInt(cParams[pos++]);
						countdownHeight    = Integer.parseInt(cParams[pos++]);
						getProperties().remove("countdown");
					}
				}
				if (countdownType != null) {
					int countdownLeft = (int)(countdownStart + countdownDuration - now);
					if (countdownLeft > 0) {
						if ("arc".equals(countdownType)) {
							g.setColor(countdownColor);
							// Drawn from 12 o'clock, going clockwise; the arc shrinks as time runs
							// out, e.g. 750 ms left of 1000 ms gives 270 degrees.
							g.fillArc(dx1 + countdownX, dy1 + countdownY, countdownWidth, countdownHeight, 90, -(int)Math.round(360 * ((double)countdownLeft / countdownDuration)));
						}
						// Repaint is requested again every 250 ms until the countdown reaches
						// zero.
						scheduleRepaint(observer);
					}
				}

				if (debug) {
					Color tmpc = g.getColor();
					Stroke tmpStroke = g.getStroke();
					g.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_ROUND, 20f, new float[] {3, 6}, (now/67)%9));
					g.setColor(Color.CYAN);
					g.drawRect(dx1, dy1, dx2 - dx1 - 1, dy2 - dy1 - 1);
					g.drawLine(dx1, dy1, dx2 - 1, dy2 - 1);
					g.drawLine(dx2, dy1, dx1 - 1, dy2 - 1);
					g.setColor(tmpc);
					g.setStroke(tmpStroke);
				}

				// The mirror transform is undone in reverse order of how it was applied so the
				// label below is not mirrored.
				if (mirror) {
					GraphicsUtil.applyScale(g, -1, 1);
					g.translate(-(x + x + boundsWidth), 0);
				}
				if (mirrorH) {
					GraphicsUtil.applyScale(g, 1, -1);
					g.translate(0, -(y + y + boundsHeight));
				}

				// label: between mirror and closing effects
				int labelFontSize = getInt("labelfontsize", 11);
				boolean labelBorder = getBoolean("labelborder", true);
				String labelColor = getString("labelcolor", "");
				String labelText = getString("label");
				if (AppletUtils.loggingEnabled && debug && name != null && !name.contains("transparent")) {
					labelText = GroupChat.extractRealPictureName(name).replaceAll(".*(idx=.+?)([&].*|$)", "$1");
				}
				if (labelText != null) {
					Font origFont = g.getFont();
					Font font = AppletUtils.getDefaultFont(true, false, labelFontSize);
					g.setFont(font);
					Color origColor = null;
					Color color = g.getColor();
					if (!labelColor.isEmpty()) {
						color = AppletUtils.parseNamedColor(labelColor);
						origColor = g.getColor();
						g.setColor(color);
					}
					else if (labelBorder) {
						color = Color.WHITE;
					}
					labelText = labelText.replace("[BR]", "\n");
					FontMetrics fm = TextUtils.getFontMetrics(font);
					int lh = fm.getHeight();
					String[] labels = labelText.split("\n");
					for (int i=0; i < labels.length; i++) {
						String label = labels[i];
						int labelWidth = fm.stringWidth(label);
						int lmx = getInt("lmx", 0);
						int lmy = getInt("lmy", 0);
						// Lines are centered vertically as a block; with 3 lines of height 12 the
						// first line is raised by 12 and the last lowered by 12.
						int lineY = -((labels.length-1) * lh / 2) + i * lh + lmy;
						if (labelBorder) {
							GraphicsUtil.drawOutlinedText(g, 1.0f, label, x + (boundsWidth + 1) / 2 + lmx, y + (boundsHeight + 1) / 2 + 4 + lineY, 1, labelFontSize,  false, false, color, Color.BLACK);
						} else {
							g.drawString(label, x + (boundsWidth + 1 - labelWidth) / 2 + lmx, y + (boundsHeight + labelFontSize) / 2 - 1 + lineY);
						}
					}
					if (!labelColor.isEmpty()) {
						g.setColor(origColor);
					}
					g.setFont(origFont);
				}

				return drawn;
			}
			finally {
				if (aac != null) {
					GraphicsUtil.setAntialias(g, aac);
				}
			}
		}
		return false;
	}

	private final void scheduleRepaint(final ImageObserver observer) {
		AppletUtils.runAfterDelay(250, new Runnable() {
			public void run() {
				observer.imageUpdate(getImage(), ImageObserver.FRAMEBITS, 0, 0, getWidth(observer), getHeight(observer));
			}
		});
	}

	private final boolean needsAnimationRedraw(int width, int height) {
		return
		isAnimated() &&
		(AppletUtils.getToolkit().checkImage(delegateImage, width, height, AppletUtils.noOpImageObserver) & (ImageObserver.ALLBITS | ImageObserver.FRAMEBITS)) != 0;
	}

	private final void drawTiles(Graphics g, int x, int y, int width, int height) {
		g.translate(x, y);
		try {
			TileGrid grid = this.tileGrid;
			int c = 0;
			int r = 0;
			int cols = grid.getColumns();
			int repaintFromCol = -1;
			int len = grid.getCellCount();
			// Cells are scanned row by row; runs of set cells are filled as a single rectangle
			// when a cell is unset or the row ends.
			for (int i=0; i < len; i++) {
				if (grid.isCellSet(i)) {
					if (repaintFromCol < 0) repaintFromCol = c;
				}
				else {
					repaintFromCol = drawTileRun(g, c, r, repaintFromCol, width, height);
				}

				c++;
				if (c >= cols) {
					repaintFromCol = drawTileRun(g, c, r, repaintFromCol, width, height);
					c = 0;
					r++;
				}
			}
		} finally {
			g.translate(-x, -y);
		}
	}

	private final int drawTileRun(Graphics g, int c, int r, int repaintFromCol, int width, int height) {
		if (repaintFromCol >= 0) {
			// Integer scaling spreads rounding across cells so adjacent runs meet without gaps.
			int y1 = r * height / tileGrid.getRows();
			int y2 = (r + 1) * height / tileGrid.getRows();
			int x1 = repaintFromCol * width / tileGrid.getColumns();
			int x2 = c * width / tileGrid.getColumns();
			g.fillRect(x1, y1, x2 - x1, y2 - y1);
			repaintFromCol = -1;
		}
		return repaintFromCol;
	}

	/**
	 * Calculates the mousewidth with reference to width. Negative values are taken relative to maxwidth,
	 * values ending with '%' as percentage of maxwidth
	 * @param width - current selected image width
	 */
	public int getMw(int width, int maxwidth) {
		return resolveSize("mw", width, maxwidth);
	}

	private final int resolveSize(final String key, final int width, final int maxwidth) {
		int result = width;
		final String value = getString(key, null);
		if (value != null) {
			if (value.endsWith("%")) {
				try {
					// A "%" value is a share of maxwidth; "50%" of 400 gives 200. An unparseable
					// value keeps the width.
					result = maxwidth * Integer.parseInt(value.substring(0, value.length()-1)) / 100;
				}
				catch(NumberFormatException e) {
					// keep width
				}
			}
			else {
				result = getInt(key, result);
				// A negative value is counted from maxwidth: -20 with maxwidth 300 gives 280, and
				// results below 0 become 0.
				if (result < 0) {
					result += maxwidth;
				}
				if (result < 0) {
					result = 0;
				}
			}
		}
		return result;
	}

	/**
	 * The mouseheight property, defaulting to height
	 * @param height - current selected image height
	 */
	public int getMh(int height) {
		return getInt("mh", height);
	}


	public int getDrawWidth(ImageObserver observer, int maxwidth) {
		return scaleWidth(getMw(getWidth(observer), maxwidth));
	}
	private final int scaleWidth(int width) {
		int scalew = getInt("scalew", 100);
		// scalew is a percentage: 50 halves the width and 100 leaves it as it is.
		return scalew == 100 ? width : width * scalew / 100;
	}

	public int getDrawHeight(ImageObserver observer) {
		return scaleHeight(getMh(getHeight(observer)));
	}
	private final int scaleHeight(int height) {
		int scaleh = getInt("scaleh", 100);
		return scaleh == 100 ? height : height * scaleh / 100;
	}

	/**
	 *
	 * @param observer - Observer
	 * @param maxWidth - maximum width
	 * @return
	 */
	public int getLayoutWidth(ImageObserver observer, int maxWidth) {
		int w = getImageDrawDimensions(observer, maxWidth).width;
		int wvalue = getInt("w");
		// A negative "w" shrinks the draw width; otherwise "w", then "quadcut", then the draw
		// width is used.
		if (wvalue < 0) {
			w = w + wvalue;
		}
		else {
			w = getInt("w", getInt("quadcut", w));
		}
		return w;
	}

	/**
	 *
	 * @param observer - Observer
	 * @return
	 */
	public int getLayoutHeight(ImageObserver observer) {
		return getLayoutHeight(observer, 10000);
	}
	public int getLayoutHeight(ImageObserver observer, int maxWidth) {
		int h = getImageDrawDimensions(observer, maxWidth).height;
		int hvalue = getInt("h");
		if (hvalue < 0) {
			h = h + hvalue;
		}
		else {
			h = getInt("h", getInt("quadcut", h));
		}
		return h;
	}

	public int getHoverWidth(ImageObserver observer, int maxwidth) {
		if (properties.containsKey("mousew")) {
			int mousew = (getInt("mousew"));
			if (mousew < 0) {
				mousew = maxwidth + mousew;
			}
			return mousew;
		}

		return getMw(getLayoutWidth(observer, maxwidth), maxwidth);
	}

	public int getHoverHeight(ImageObserver observer) {
		return getInt("mouseh", getMh(getLayoutHeight(observer)));
	}

	public Dimension getImageLayoutDimensions(ImageObserver observer, int maxWidth) {
		Dimension d = new Dimension();
		int width = getImageDrawDimensions(observer, maxWidth).width;
		d.width = getLayoutWidth(observer, maxWidth);
		d.height = getLayoutHeight(observer, maxWidth);

		int center = getInt("center", Integer.MIN_VALUE);
		if (center != Integer.MIN_VALUE) {
			// center=1 means center inside the layout width; any other value is the target width
			// to center in.
			if (center == 1) {
				center = d.width;
			}
			// With center 100 and image width 60, mx becomes 20 and is stored as a property.
			int mx = (center - width) / 2;
			int origmx = getInt("mx");
			if (origmx != mx) {
				setInt("mx", mx);
			}
			d.width = mx > 0 ? center : center + mx;
		}
		if (getBoolean("right", false)) {
			setInt("mx", d.width - width);
		}
		return d;
	}


	/**
	 * the draw size after applying quadcut, fit, rmw and rmh
	 * @param observer - Observer
	 * @return
	 */
	public Dimension getImageDrawDimensions(ImageObserver observer, int maxwidth) {
		Dimension d = new Dimension();
		d.width = getDrawWidth(observer, maxwidth);
		d.height = getDrawHeight(observer);

		int quadcut = getInt("quadcut", -1);
		if (quadcut >= 0) {
			d.width = quadcut;
			d.height = quadcut;
		}
		float scale = 1.0f;
		int fit = resolveSize("fit", -1, maxwidth);
		// "fit" scales the longer side to fit; then rmw and rmh can only shrink further, never
		// enlarge.
		if (fit > 0 && d.width > 0 && d.height > 0) {
			scale = (float)fit / Math.max(d.width, d.height);
		}
		int rmw = getInt("rmw", -1);
		if (rmw >= 0 &&  d.width >= 0) {
			scale = Math.min(scale, (float)rmw / d.width);
		}
		int rmh = getInt("rmh", -1);
		if (rmh >= 0 &&  d.height >= 0) {
			scale = Math.min(scale, (float)rmh / d.height);
		}
		if (scale != 1.0f) {
			d.width = Math.round(scale * d.width);
			d.height = Math.round(scale * d.height);
		}
		return d;
	}

	public void setData(byte[] bytes) {
		data = bytes;
		if (bytes != null) {
			backingImage = null;
			// An image already decoded is kept; new bytes only produce an image if none exists.
			if (!hasRealImage()) {
		 		Image tmpImage = AppletUtils.getToolkit().createImage(bytes);
				setImage(tmpImage);
			}
		}
	}


	private final void ensureLoaded() {
		// A backing KImage is copied lazily the first time it has data or an image; if it has
		// failed, this image is marked failed as well.
		if (!hasRealImage() && !failed) {
			if (backingImage != null) {
				backingImage.ensureLoaded(); // make sure it is parsed too
				if (backingImage.isFailed()) {
					setFailed(true);
				}
				else if (backingImage.hasData() || backingImage.hasRealImage()) {
					if (debug) {
						System.out.println("copyFromBackingKImage: " + this + " from " + backingImage);
					}
					copyImage(backingImage);
					// The link is cleared after copying so later calls do not copy again.
					backingImage = null;
				}
			}
		}

		if (failed) {
			if (errorImage != null) {
				errorImage.ensureLoaded();
			}
		}
		else if (!hasRealImage()) {
			// A decoded image is created again from the kept bytes when the source image is
			// missing.
			if (data != null) {
				setData(data);
			}
			else if (loadingImage != null) {
				loadingImage.ensureLoaded();
			}
		}
	}

	/**
	 * @return the orig bytes
	 */
	public byte[] getData() {
		return data;
	}

	/**
	 * @return true if image contains more than one imageFrame
	 */
	public boolean isAnimated() {
		final int frames = getFrames();
		return frames > 1;
	}

	public int getFrames() {
		return getFramesLoad();
	}

	/**
	 * @return the number of frames of an animated gif or -1 if read did fail
	 */
	public int getFramesLoad() {
		long time = System.currentTimeMillis();
		// Double-checked on data: frames are counted once, and concurrent callers wait on the same
		// byte array lock instead of each parsing it.
		if (frameCount == 0 && data != null) {
			synchronized (data) {
				if (frameCount == 0) {
					frameCount = getNumFrames(data);
					if (debug) {
						System.out.println("Reading frames: " + name + " --> " + frameCount + " (" + (System.currentTimeMillis()-time) + "ms)");
					}
				}
			}
		}
		return frameCount;
	}

	/**
	 * @param bytes - original image bytes
	 * @return number of frames or -1 in case of exception
	 *         this method does not use any members or fields!
	 */
	public static int getNumFrames(final byte[] bytes) {
		int frames;
		try {
			ImageInputStream stream = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes));
			Iterator<ImageReader> it = ImageIO.getImageReaders(stream);
			// -1 means no reader understands the bytes; isAnimated then returns false.
			if (! it.hasNext()) {
				return -1;
			}
			ImageReader reader = it.next();
			reader.setInput(stream);
			frames = reader.getNumImages(true);
			reader.dispose();
			return frames;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * should be called after width/height is known
	 * @param observer - the image observer to be informed about delegate changes
	 */
	public void checkEffects(ImageObserver observer) {
		observer = resolveObserver(observer);

		if (!isReady()) return;

		if (antialias == null && hasProperty("aa")) {
			antialias = getBoolean("aa");
		}

		// directorFrame stays -1 until the first DirectorsCutTask has parsed the range; only after
		// that is the frame stepped here on each paint.
		if (directorFrame != -1 && (hasProperty("director") || hasProperty("reverse"))) {
			// While a frame change is queued, further callers are only collected and are notified
			// together when the task runs, so repeated paints do not queue extra tasks.
			if (directorPending) {
				pendingObservers.add(observer);
			}
			else {
				directorPending = true;
				if (hasProperty("reverse")) {
					// Stepping backwards below directorStart wraps to directorEnd, so reverse
					// playback loops the same range as forward playback.
					directorFrame--;
					if (directorFrame < directorStart) {
						directorFrame = directorEnd;
					}
				}
				else {
					directorFrame++;
					if (directorFrame > directorEnd) {
						directorFrame = directorStart;
					}
				}
				pendingObservers.add(observer);
				taskQueue.add(new RunnableTimeout(directorDelay, new DirectorsCutTask()));
			}
		}
		else if (directorFrame == -1 && (hasProperty("director") || hasProperty("reverse"))) {
			// pendingObservers is created here on first use; the branch above depends on this
			// having run before directorFrame leaves -1.
			pendingObservers = new HashSet<ImageObserver>();
			pendingObservers.add(observer);
			directorPending = true;
			taskQueue.add(new RunnableTimeout(0, new DirectorsCutTask()));
		}

		// The freeze task runs at most once at a time, and not at all once frameCount is 1, which
		// freezeFrame sets after it has succeeded.
		if (! freezePending && frameCount != 1 && data != null && hasProperty("freeze")) {
			if (debug) {
				System.out.println("Adding for freeze: " + name);
			}
			freezePending = true;
			taskQueue.add(new RunnableTimeout(0, new Runnable() {
				public void run() {
					freezeFrame();
					freezePending = false;
					updateObservers(null);

				}
			}));
		}

		// The "grayDone", "saturationDone" and "recolorDone" markers stop each effect from being
		// applied again to an image it has already changed.
		if (! grayPending && hasProperty("gray") && !hasProperty("grayDone") && hasRealImage()) {
			if (debug) {
				System.out.println("Adding for makeGray: " + name);
			}
			grayPending = true;
			taskQueue.add(new RunnableTimeout(0, new Runnable() {
				public void run() {
					applyGrayscale();
					grayPending = false;
					updateObservers(null);
				}
			}));
		}

		if (! saturationPending && hasProperty("saturation") && !hasProperty("saturationDone") && hasRealImage()) {
			if (debug) {
				System.out.println("Adding for applySaturation: " + name);
			}
			saturationPending = true;
			taskQueue.add(new RunnableTimeout(0, new Runnable() {
				public void run() {
					applySaturation();
					saturationPending = false;
					updateObservers(null);
				}
			}));
		}

		if (! recolorPending && hasProperty("recolor") && !hasProperty("recolorDone") && hasRealImage()) {
			if (debug) {
				System.out.println("Adding for recolor: " + name);
			}
			recolorPending = true;
			taskQueue.add(new RunnableTimeout(0, new Runnable() {
				public void run() {
					applyRecolor();
					recolorPending = false;
					updateObservers(null);
				}
			}));
		}

		if (tileGrid == null) {
			String ce = getString("colorize", null);
			if (ce != null) {
				colorizeMode = ce;
				colorizeColor = AppletUtils.parseNamedColor(ce);
				tileGrid = ImageCache2.getImageWrapper(this);
			}
		}

		updateObservers(observer);
	}

	/**
	 * Observers are notified only once, either when loading fails or when the image is ready with
	 * no effect task still pending; the set is then dropped, so later observers are never stored.
	 */
	private final void updateObservers(ImageObserver observer) {

		if (observers != null) {
			if (isFailed()) {
				notifyObservers();
				observers = null;
			}
			else if (isReady() && hasRealImage() &&
			         !grayPending && !recolorPending && !saturationPending && !freezePending)
			{
				notifyObservers();
				// Setting observers to null is final; updateObservers and notifyObservers do
				// nothing afterwards.
				observers = null;
			}
			else if (observer != null && observer != AppletUtils.noOpImageObserver) {
				// The no-op observer is never stored because notifying it would have no effect.
				observers.add(observer);
			}
		}
	}

	private final void notifyObservers() {
		Set set = observers;
		if (set != null && !set.isEmpty()) {
			for (Object observerObj : set) {
				if (null != observerObj) {
					ImageObserver observer = (ImageObserver)observerObj;
					observer.imageUpdate(getImage(), ImageObserver.FRAMEBITS, 0, 0, getWidth(observer), getHeight(observer));
				}
			}
		}
	}

	private class DirectorsCutTask implements Runnable {
		public void run() {

			directorsCut();

			directorPending = false;
			Set set = pendingObservers;
			// The set is swapped before iterating, so observers added while the notifications run
			// go into the next batch and are not lost.
			pendingObservers = new CopyOnWriteArraySet<ImageObserver>();
			for (Object observerObj : set) {
				// notify all components which called image render method
				if (null != observerObj) {
					ImageObserver observer = (ImageObserver)observerObj;
					observer.imageUpdate(getImage(), ImageObserver.FRAMEBITS, 0, 0, getWidth(observer), getHeight(observer));
				}
			}
		}
	}


	public void directorsCut() {
		if (frameCount != 1 && data != null) {
			synchronized(data) {
				if (frameCount != 1) {
					try {
						if (directorFrame == -1) {
							getFrames();

							if (hasProperty("director")) {
								// The range is "start:end" in frame indices; "2:5" cycles frames
								// 2, 3, 4, 5 and then wraps back to 2.
								String range = getString("director", "0:" + frameCount);
								String[] startEnd = range.split(":");
								directorStart = Integer.parseInt(startEnd[0]);
								directorEnd = Integer.parseInt(startEnd[1]);
							}
							else {
								directorStart = 0;
								directorEnd = frameCount;
							}
							if (directorStart < 0) directorStart = 0;
							// Clamps the end to the last valid index; without a "director" range,
							// directorEnd starts as frameCount and becomes frameCount - 1 here.
							if (directorEnd >= frameCount) directorEnd = frameCount - 1;

							directorFrame = directorStart;
						}

						if (imageReader == null) {
							ImageInputStream stream  = ImageIO.createImageInputStream(new ByteArrayInputStream(data));
							Iterator<ImageReader> it = ImageIO.getImageReaders(stream);
							if (it.hasNext()) {
								imageReader = it.next();
								imageReader.setInput(stream);
							}
						}

						if (imageReader != null) {
							try {
								ImageReader reader = imageReader;
								frameCount = reader.getNumImages(true);

								if (frameCount > 1) {
									int w = reader.getWidth(0);
									int h = reader.getHeight(0);
									int framew = reader.getWidth(directorFrame);
									int frameh = reader.getHeight(directorFrame);
									FrameMeta m = readFrameMeta(reader.getImageMetadata(directorFrame));
									// GIF delay is in hundredths of a second, so multiplying by 10
									// gives milliseconds; a stored delay of 7 becomes 70 ms before
									// the next frame.
									directorDelay = m.delayTime * 10L;

									// Frames smaller than the logical screen (frame 0) are partial
									// patches, so a full frame has to be composed from the earlier
									// frames instead of read on its own.
									if (h != frameh || w != framew) {
										if ("doNotDispose".equals(m.disposalMethod)) {
											currentFrame = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
											Graphics2D g = (Graphics2D)currentFrame.getGraphics();
											// Frames 0 through directorFrame are all drawn in
											// order at their own offsets, so the cost of composing
											// grows with the index of the frame shown.
											for (int f=0; f <= directorFrame; f++) {
												FrameMeta fm = readFrameMeta(reader.getImageMetadata(f));
												if ("doNotDispose".equals(fm.disposalMethod)) {
													g.drawImage(reader.read(f), null, fm.left, fm.top);
												}
												else {
													GroupChat.debug("Unimplemented disposalMethod (" + getName() + "): " + fm.disposalMethod);
												}
											}
											g.dispose();
										}
										else {
											currentFrame =reader.read(directorFrame);
											GroupChat.debug("Unimplemented disposalMethod (" + getName() + "): " + m.disposalMethod);
										}
									}
									else {
										currentFrame = reader.read(directorFrame);
									}
									// A null frame is turned into an exception so the catch below
									// disposes the reader and the next call opens a fresh one.
									if (currentFrame == null) {
										throw new NullPointerException();
									}
								}
							} catch (Exception exc) {
								imageReader.dispose();
								imageReader = null;
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (hasProperty("gray")) {
					currentFrame = toGrayscale(currentFrame);
				}
			}
		}
	}

	private final synchronized void applyGrayscale() {
		if (hasRealImage() && hasProperty("gray") && !hasProperty("grayDone")) {
			sourceImage = toGrayscale(sourceImage);
		}
	}

	/**
	 *
	 * @param image - the image
	 * @return grayscale representation of given image
	 */
	private final Image toGrayscale(Image image) {
		// Only single-frame images are converted; animated images are returned unchanged.
		if (getFrames() != 1) return image; //only supported for non animated gifs

		int w = image.getWidth(null);
		int h = image.getHeight(null);
		if (w <= 1 || h <= 1) return image;

		// The done marker is set before conversion, so a failed conversion is not retried.
		properties.put("grayDone", 1);
		// to assure the alpha channel is kept make a new BufferedImage and draw the original image to avoid alpha complication
		BufferedImage bufferedImage = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().createCompatibleImage(w, h, Transparency.TRANSLUCENT);
		Graphics g = bufferedImage.createGraphics();
		g.drawImage(image, 0, 0, null);
		g.dispose();

		ColorSpace cs = ColorSpace.getInstance(ColorSpace.CS_GRAY);
		return new ColorConvertOp(cs, null).filter(bufferedImage, null);
	}


	private final synchronized void applyRecolor() {
		if (!hasRealImage() || !hasProperty("recolor") || hasProperty("recolorDone")) {
			return;
		}
		String colorKeyword = getString("recolor");
		if ("T".equals(colorKeyword) || "H".equals(colorKeyword)) {
			// do not process...
			properties.put("recolorDone", 1);
			return;
		}
		Color color = AppletUtils.parseNamedColor(colorKeyword);
		setImage(recolorImage(sourceImage, color));
	}

	/**
	 *
	 * @param image - the image
	 * @param color
	 * @return an image with overwritten colors - sets all visible pixels to the given color
	 */
	private final Image recolorImage(Image image, Color color) {

		if (color == null) {
			AppletUtils.logThrottled("Warn: color is null: " + this);
			return image;
		}

		int w = image.getWidth(null);
		int h = image.getHeight(null);
		if (w <= 1 || h <= 1) {
			AppletUtils.logThrottled("Warn: source image is too small: " + this);
			return image;
		}
		int frames = getFrames();
		if (frames != 1) {
			AppletUtils.logThrottled("Warn: source image has unsupported number of frames: " + frames + ": " + this);
			return image; //only supported for non animated gifs
		}

		// create copy
		BufferedImage bufferedImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bufferedImage.createGraphics();
		// drawImage returns false while the source is still loading; the copy would be incomplete,
		// so the original is kept.
		boolean painted = g.drawImage(image, 0, 0, null);
		g.dispose();
		if (!painted) {
			AppletUtils.logThrottled("Warn: source image not painted completely: " + this);
			return image;
		}

		// create new pixels
		DataBuffer db = bufferedImage.getRaster().getDataBuffer();
		// Keeps each pixel's alpha and replaces only its RGB, so the shape is kept and every
		// visible pixel takes the new color.
		int rgb = color.getRGB() & 0x00FFFFFF;
		for(int i=0; i < db.getSize(); i++) {
			db.setElem(i, db.getElem(i) & 0xFF000000 | rgb);
		}
		// check if image has any opaque pixels:

		long sumAlpha = 0;
		int[] pixel = new int[4];
		WritableRaster raster = bufferedImage.getRaster();
		for(int y=0; y<raster.getHeight(); y++){
			for(int x=0; x<raster.getWidth(); x++){
				pixel = raster.getPixel(x, y, pixel);
				sumAlpha += pixel[3];
			}
		}
		// A fully transparent result would look the same as before, so the original is returned
		// and "recolorDone" is not set.
		if (sumAlpha == 0) {
			// complete transparent image, stop here!
			AppletUtils.logThrottled("Warn: source image is fully transparent: " + this);
			return image;
		}
		properties.put("recolorDone", 1);
		return bufferedImage;
	}


	/**
	 * replaces the source image by its saturated representation
	 */
	private final synchronized void applySaturation() {
		if (hasProperty("saturation") && !hasProperty("saturationDone")) {
			sourceImage = saturateImage(sourceImage);
		}
	}


	/**
	 *
	 * @param image - the image
	 * @return image with the saturation scaled by the "saturation" percentage
	 */
	private final Image saturateImage(Image image) {
		if (getFrames() != 1) return image; //only supported for non animated gifs

		int w = image.getWidth(null);
		int h = image.getHeight(null);
		if (w <= 1 || h <= 1) return image;

		properties.put("saturationDone", 1);
		// to assure the alpha channel is kept make a new BufferedImage and draw the original image to avoid alpha complication
		BufferedImage bufferedImage = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().createCompatibleImage(w, h, Transparency.TRANSLUCENT);
		Graphics g = bufferedImage.createGraphics();
		g.drawImage(image, 0, 0, null);
		g.dispose();

		int percentage = getInt("saturation");
		float[] hsvValues = new float[3];

		for(int x=0; x<bufferedImage.getWidth(); x++){
			for(int y=0; y<bufferedImage.getHeight(); y++){
				int rgb = bufferedImage.getRGB(x, y);
				// The alpha byte is kept apart because the HSB round trip returns an opaque color.
				int a = rgb & 0xFF000000;
				//an “8-bit” value (i.e., in the range 0 to 255)
				int r = 0xFF & (rgb >> 16);
				int gr = 0xFF & (rgb >> 8);
				int b = 0xFF & (rgb);
				hsvValues = Color.RGBtoHSB(r, gr, b, hsvValues);
				// Scales only the HSB saturation; 50 halves it, 0 gives gray, and values above 100
				// can go past 1.0.
				hsvValues[1] = hsvValues[1] * percentage / 100;
				int newRgb = Color.HSBtoRGB(hsvValues[0], hsvValues[1], hsvValues[2]);
				bufferedImage.setRGB(x, y, a | (0x00FFFFFF & newRgb));
			}
		}
		return bufferedImage;
	}


	private final void freezeFrame() {
		if (frameCount == 1 || data == null) {
			return;
		}

		synchronized (data) {
			if (frameCount != 1) {
				try {
					ImageInputStream stream = ImageIO.createImageInputStream(new ByteArrayInputStream(data));
					Iterator<ImageReader> it = ImageIO.getImageReaders(stream);
					while (it.hasNext()) {
						ImageReader reader = it.next();
						try {
							reader.setInput(stream);
							frameCount = reader.getNumImages(true);

							if (frameCount > 1) {
								String freezeStr = getString("freeze");
								int freezeAt;
								if (freezeStr.matches("[0-9]+%")) {
									int percentage = Integer.parseInt(freezeStr.substring(0, freezeStr.length()-1));
									// A percentage is taken of frameCount and truncated; "50%" of
									// 7 frames gives frame 3.
									freezeAt = (int)(frameCount * percentage / 100f);
								}
								else {
									freezeAt = getInt("freeze", 0);
								}
								// Clamps the frozen index into 0 .. frameCount-1, so out-of-range
								// values pick the first or last frame.
								if (freezeAt >= frameCount) {
									freezeAt = frameCount - 1;
								}
								else if (freezeAt < 0) {
									freezeAt = 0;
								}

								int w = reader.getWidth(0);
								int h = reader.getHeight(0);
								int framew = reader.getWidth(freezeAt);
								int frameh = reader.getHeight(freezeAt);
								if (h != frameh || w != framew) {
									FrameMeta m = readFrameMeta(reader.getImageMetadata(freezeAt));
									if ("doNotDispose".equals(m.disposalMethod)) {
										sourceImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
										Graphics2D g = (Graphics2D)sourceImage.getGraphics();
										for (int f=0; f <= freezeAt; f++) {
											FrameMeta fm = readFrameMeta(reader.getImageMetadata(f));
											if ("doNotDispose".equals(fm.disposalMethod)) {
												g.drawImage(reader.read(f), null, fm.left, fm.top);
											}
											else {
												GroupChat.debug("Unimplemented disposalMethod (" + getName() + "): " + fm.disposalMethod);
											}
										}
										g.dispose();
									}
									else {
										sourceImage = reader.read(freezeAt);
										GroupChat.debug("Unimplemented disposalMethod (" + getName() + "): " + m.disposalMethod);
									}
								}
								else {
									sourceImage = reader.read(freezeAt);
								}
								if (sourceImage == null) {
									throw new NullPointerException();
								}
								// After freezing, the image counts as a single still frame; this
								// blocks later freeze and director work and allows the gray,
								// saturation and recolor effects.
								frameCount = 1;
							}
						} finally {
							reader.dispose();
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// Runs after the freeze so a gray image shows the frozen frame in grayscale;
			// toGrayscale does nothing while frameCount is not 1.
			if (hasProperty("gray")) {
				sourceImage = toGrayscale(sourceImage);
			}
		}
	}

	/**
	 *
	 * @param metadata the gif frame metadata
	 * @return the FrameMeta containing disposalMethod, left, top and delayTime
	 */
	private final FrameMeta readFrameMeta(IIOMetadata metadata) {

		// Reads only the GIF native metadata tree; fields missing from it keep the FrameMeta
		// defaults (disposal "none", offsets 0, delay 0).
		FrameMeta result = new FrameMeta();
		IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree("javax_imageio_gif_image_1.0");
		final NodeList nodeList = root.getChildNodes();

		for(int j = 0; j < nodeList.getLength(); j++) {
			IIOMetadataNode nodeItem = (IIOMetadataNode) nodeList.item(j);
			if(nodeItem.getNodeName().equals("GraphicControlExtension")) {
				result.disposalMethod = nodeItem.getAttribute("disposalMethod");
				result.delayTime = Integer.parseInt(nodeItem.getAttribute("delayTime"));
			} else if(nodeItem.getNodeName().equals("ImageDescriptor")) {
				result.left = Integer.parseInt(nodeItem.getAttribute("imageLeftPosition"));
				result.top = Integer.parseInt(nodeItem.getAttribute("imageTopPosition"));
			}
		}

		return result;
	}

	public boolean isReady() {
		return ready;
	}

	public void copyImage(KImage source) {
		backingImage = null;
		if (getBoolean("alwayscopy") && source.data != null) {
			sourceImage = null;
			setData(source.data);
		}
		else {
			data = source.data;
			setImage(source.sourceImage);
		}
	}

	public static boolean toggleImageDebugMode() {
		debug = !debug;
		nullDelegate = debug ? NULL_DELEGATE_DEBUG : NULL_DELEGATE_DEFAULT;
		return debug;
	}

	@Override
	public String toString() {
		return "KImage[" + name + "](" + delegateWidth(null) + "x" + delegateHeight(null)
		+ "; data:" + (data != null ? data.length + "b" : "-")
		+ "; ready:" + isReady() + "" + ")";
	}


	private static final class FrameMeta {
		public String disposalMethod = "none";
		public int left = 0;
		public int top = 0;
		public int delayTime = 0;
	}


	private final class ImageUpdateObserver implements ImageObserver {
		public boolean imageUpdate(Image image, int infoflags, int x, int y, int width, int height) {
			// Updates for an image that has since been replaced are ignored, and returning false
			// stops further updates for it.
			if (sourceImage != image) {
				return false;
			}

			if ((infoflags & (ALLBITS | FRAMEBITS)) != 0) {
				setReady(true);
			}
			if ((infoflags & (ABORT | ERROR)) != 0) {
				setFailed(true);
			}

			// Keeps receiving updates until the image is complete, a frame is ready, or loading
			// fails.
			return (infoflags & (ALLBITS | FRAMEBITS | ABORT | ERROR)) == 0;
		}
	}

	public long getCreationTimestamp() {
		return creationTime;
	}

	public void prepare(ImageObserver... observers) {
		for (ImageObserver observer : observers) {
			if (hasImageForPainting()) {
				observer = resolveObserver(observer);
				if (debug) {
					System.out.println("Prepare Image: " + this + " for " + observer);
				}
				AppletUtils.getToolkit().prepareImage(delegateImage, -1, -1, observer);
			}
		}
	}

	/**
	 * This is to limit re-use of efffects on images. This simple olution can be used for alwaysCopy images.
	 * This newly created images must be prepared as the result image for painting.
	 * Result must not be used for freeze images or images used for further processing.
	 */
	public KImage copyForAlwaysCopy(ImageObserver... observers) {
		// Freeze images are never copied, since a copy would start from the bytes again and lose
		// the frozen frame.
		if (!hasProperty("freeze") && getBoolean("alwayscopy")) {
			KImage copy = copy();
			copy.prepare(observers);
			if (debug) {
				System.out.println("copyForAlwaysCopy(): " + copy);
			}
			return copy;
		}
		return this;
	}

	public void setFailed(boolean failed) {
		this.failed = failed;
		if (failed) {
			setLoadingAsync(false);
			setLoadingSync(false);
			updateObservers(null);
		}
		updateDelegate();
	}

	private synchronized final void updateDelegate() {

		// The source is recreated from the bytes before the delegate is chosen, so data alone is
		// enough to paint.
		if (!hasRealImage() && data != null) {
			setData(data);
		}

		// Order of precedence: the error image if loading failed, then the loading image while
		// there is no real image, otherwise the source.
		if (errorImage != null && isFailed()) {
			delegateImage = errorImage.getImage();
		}
		else if (loadingImage != null && !hasRealImage()) {
			delegateImage = loadingImage.getImage();
		}
		else {
			delegateImage = sourceImage;
		}
	}

	public boolean isFailed() {
		ensureLoaded();

		return failed;
	}

	private final void setReady(boolean ready) {
		this.ready = ready;
		updateDelegate();
		if (ready) {
			checkEffects(null);
		}
	}

	@Override
	public void getAllImagesInUse(Set imagesInUse) {
		if (delegateImage != null) {
			imagesInUse.add(delegateImage);
		}
		if (hasRealImage()) {
			imagesInUse.add(sourceImage);
		}
	}

	/**
	 * Marks itself as being loaded async.
	 * @param value loading or not
	 * @return true if the state changed
	 */
	public boolean setLoadingAsync(boolean value) {
		// Returns true only when the flag actually changed, so two callers cannot both claim the
		// same loading start.
		return loadingAsync.compareAndSet(!value, value);
	}

	public boolean isLoadingAsync() {
		return loadingAsync.get();
	}

	/**
	 * Marks itself as being loaded synchronously.
	 * @param value loading or not
	 * @return true if the state changed
	 */
	public boolean setLoadingSync(boolean value) {
		return loadingSync.compareAndSet(!value, value);
	}

	public boolean isLoadingSync() {
		return loadingSync.get();
	}


	public boolean hasData() {
		ensureLoaded();

		return data != null;
	}

	public KImage getBackingKImage() {
		return backingImage;
	}

	public static class PaintParams {
		public ImageObserver imageObserver;
		public int dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2;
		public Color textColor =  null;
		public Color textHoverColor =  null;
		public Color backgroundColor;
		/**
		 * AUTO is a sentinel meaning "use the image's own size", resolved in drawImpl.
		 */
		public static int AUTO = Integer.MIN_VALUE;

		public PaintParams(ImageObserver o) {
			imageObserver = o;
		}

		public PaintParams setCoords(int x, int y) {
			this.dx1 = x;
			this.dx2 = AUTO;
			this.dy1 = y;
			this.dy2 = AUTO;
			this.sx1 = 0;
			this.sx2 = AUTO;
			this.sy1 = 0;
			this.sy2 = AUTO;
			return this;
		}

		public PaintParams setCoords(int x, int y, int w, int h) {
			this.dx1 = x;
			this.dx2 = x + w;
			this.dy1 = y;
			this.dy2 = y + h;
			this.sx1 = 0;
			this.sx2 = AUTO;
			this.sy1 = 0;
			this.sy2 = AUTO;
			return this;
		}

		public PaintParams setCoords(int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2) {
			this.dx1 = dx1;
			this.dx2 = dx2;
			this.dy1 = dy1;
			this.dy2 = dy2;
			this.sx1 = sx1;
			this.sx2 = sx2;
			this.sy1 = sy1;
			this.sy2 = sy2;
			return this;
		}

		public PaintParams setTextColor(Color textColor) {
			this.textColor = textColor;
			return this;
		}

		public PaintParams setTextHoverColor(Color textHoverColor) {
			this.textHoverColor = textHoverColor;
			return this;
		}

		public PaintParams setBackgroundColor(Color backgroundColor) {
			this.backgroundColor = backgroundColor;
			return this;
		}

		public PaintParams setImageObserver(ImageObserver imageObserver) {
			this.imageObserver = imageObserver;
			return this;
		}
	}

}
