package unnamed;

import base.ITextPanelSprite;
import base.KImage;
import base.TextPanelSpriteAbstract$IOException;
import base.module.Server;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;
import java.util.Hashtable;

/**
 * Abstract class which offers key elements of a graphical sprite which draws
 * something on a provided background.
 */
public abstract class AbstractSprite implements ITextPanelSprite {

	/**
	 * Lock guarding the id counter.
	 */
	public static final Object LOCK = new Object();
	private static int idCounter = 0;
	private int spriteId;
	private boolean paintedFlag;

	public final Hashtable properties;
	public final Server server;

	private Hashtable imageCache;

	private long startTime;

	private boolean autoRepaint = true;
	private boolean slowRepaint = false;

	/**
	 * z-index of the sprite, used to determine the actual painting order at any given time.
	 */
	private final int zIndex;

	/**
	 * @param zIndex Z-index of the sprite. Sprites with a higher index will be drawn ON TOP of sprites with a
	 *               lower index.
	 */
	public AbstractSprite(final Server server, final Hashtable properties, final int zIndex) {
		this.zIndex = zIndex;
		synchronized(LOCK) {
			// Ids are masked to 24 bits, so after 16,777,216 sprites they wrap around to 0 and may
			// repeat.
			spriteId = (idCounter++ & 0xFF_FF_FF);
		}
		this.server = server;
		this.properties = properties;

		// The start time is taken at construction, so all elapsed and progress values count from
		// when the sprite was created.
		this.startTime = nowNanos();
	}

    /**
     * Turn off the TextPanel auto-repaint by setting this flag to false.
     * Default true to reflect behaviour of ITextPanelSprite#wantsAutoRepaint().
     */
    public void setAutoRepaint(boolean b) {
        autoRepaint = b;
    }

    /**
     * Set to true if this sprite is expensive to paint.
     */
    public void setSlowRepaint(boolean w) {
        slowRepaint = w;
    }

    @Override
    public boolean getUseSlowRepaint() {
        return slowRepaint;
    }


    public int getElapsedMillis() {
        return elapsedMillis(this.startTime);
    }

    public float getProgress(int maxMillis) {
        return progressOf(this.startTime, maxMillis);
    }

    public static int elapsedMillis(long startNanos) {
        // Nanoseconds are converted to milliseconds and truncated to int; e.g. 2,500,000 ns gives
        // 2.
        return (int) ((nowNanos() - startNanos)/1000000L);
    }

    public static float progressOf(long startNanos, double maxMillis) {
        // A non-positive duration counts as complete (1.0). The result is not capped, so it goes
        // above 1 after maxMillis; e.g. 1500 ms of 1000 gives 1.5.
        return maxMillis <= 0D ? 1F : (float) elapsedMillis(startNanos)/(float) maxMillis;
    }

    public static float progressSinceMillis(long startMillis, double maxMillis) {
        return maxMillis <= 0D ? 1F : (float) (int) (System.currentTimeMillis() - startMillis)/(float) maxMillis;
    }

    public static long nowNanos() {
        return AppletUtils.currentTimeNanos();
    }
	
	/*
	 * === ITextPanelSprite impl ===
	 */

	@Override
	public int getID() {
		return spriteId;
	}
	
	public long getStartTime() {
		return startTime;
	}

	@Override
	public void setPaintedFlag(final boolean flag) {
		paintedFlag = flag;
	}

	@Override
	public boolean getPaintedFlag() {
		return paintedFlag;
	}

	/*
	 * === Utility methods ===
	 */

	/**
	 * Returns the image with the given name below "pics/", or null on failure.
	 * @param fileName
	 */
	public KImage getPicsImage(String fileName) {
		try {
			return server.getImage("pics/"+fileName);
		} catch(TextPanelSpriteAbstract$IOException e) {
			return null;
		}
	}

    /**
     * Tries to immediately pick up the image from cache. If not cached, start
     * initializing the asynchronous loading.
     */
    public KImage loadImageAsync(final String fileName, final Component panel) {
        try {
            return server.getImageFromCacheOrInitAsyncLoading("pics/" + fileName, panel);
        } catch(TextPanelSpriteAbstract$IOException e) {
            return null;
        }
    }

	/**
	 * Returns a integer property or the default value if
	 * it does not exist.
	 * @param key
	 * @param def
	 */
	public int getIntProperty(String key, int def) {
		try {
			// A missing key unboxes null, and a value of another type fails the cast; both end up
			// returning def.
			return (Integer)properties.get(key);
		} catch(Exception e) {}
		return def;
	}

	/**
	 * Returns a string property or the default value if
	 * it does not exist.
	 * @param key
	 * @param def
	 */
	public String getStringProperty(String key, String def) {
		try {
			if(properties.containsKey(key)) {
				return (String)properties.get(key);
			}
		} catch(Exception e) {}
		return def;
	}

	/**
	 * Returns the image cache passed with the last paint call.
	 * If this returns null, no image cache is used.
	 */
	public Hashtable getImageCache() {
		return imageCache;
	}

	/**
	 * If an image cache is provided, puts an image in the cache.
	 * @param image
	 */
	public void cacheImage(Image image) {
		if(imageCache != null && image != null) {
			// The image is used as its own key, so putting the same image twice keeps one entry.
			imageCache.put(image, image);
		}
	}

	/**
	 * Returns true, if this sprite wants to be repainted automatically.
	 */
	@Override
	public boolean wantsAutoRepaint() {
		return autoRepaint;
	}

	/**
	 * Paints the background which is behind the sprite.
	 * @param g
	 * @param w Area width
	 * @param h Area height
	 * @param observer
	 */
	@Override
	public final void paintOnBackground(Graphics g, int w, int h, ImageObserver observer, Hashtable imageCache) {
		// The cache is stored before drawing, so cacheImage() called inside the draw methods uses
		// this call's cache.
		this.imageCache = imageCache;
		drawBackground(g, w, h, observer);
	}

	/**
	 * Paints the sprite in the current state.
	 * @param g
	 * @param w Area width
	 * @param h Area height
	 * @param observer
	 * @return the result of drawSprite()
	 */
	@Override
	public final boolean paint(Graphics g, int w, int h, int availableWidth, int availableHeight, ImageObserver observer, Hashtable imageCache) {
		this.imageCache = imageCache;
		return drawSprite(g, w, h, availableWidth, availableHeight, observer);
	}

	public abstract void drawBackground(Graphics g, int w, int h, ImageObserver observer);
	public abstract boolean drawSprite(Graphics g, int w, int h, int availableWidth, int availableHeight, ImageObserver observer);

    public int getZIndex() {
	    return this.zIndex;
    }
}
