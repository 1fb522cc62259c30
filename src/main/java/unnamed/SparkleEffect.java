/*
 * Draws animated sparkle images over a line of text, loading them through the GroupChat's image
 * loader with one request per slot delay. Construction queues one timeout per slot on
 * chat.timeoutQueue; each timeout loads its slot's image, and a timeout with the largest delay
 * sets the static finished flag that every instance reads. Only drawHighlight paints: until
 * finished is set it returns true without drawing, and after that it tiles the sparkle across the
 * text width with per-slot vertical offsets and fading alpha. Every other hook reports false
 * except isVisible.
 */
package unnamed;

import base.GlamourPainter$Exception;
import base.GroupChat;
import base.HyperList;
import base.KImage;
import base.Timeoutable;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.HashMap;
import java.util.Map;

/**
 * Sparkle effect.
 * Schedules loading of its sparkle images on the chat's timeout queue; drawing
 * starts once the last of them has been loaded.
 */
public class SparkleEffect implements TextRenderer {
    private final HyperList.Content content;
    private final GroupChat chat;
	/**
	 * Static, so one instance's final timeout switches drawing on for every instance and makes
	 * later instances skip scheduling.
	 */
	public static volatile boolean finished = false;
    /**
     * Set once when the class loads; drawHighlight measures its alpha phase from this point.
     */
    public static long startTime = System.currentTimeMillis();
	/**
	 * Vertical pixel shift for each slot in drawHighlight's wide-text loop.
	 */
	public static int[] frameOffsets = {0, -3, 5, -2, 1};
	
	// delays in seconds after which each sparkle image is loaded
	public static int[] frameDelays = {0, 6000, 2000, 0, 3500};

    /**
     * @param chat A GroupChat object
     * @param content  A HyperList.Content object
     */
    public SparkleEffect(GroupChat chat, HyperList.Content content)
    {
        this.content = content;
        this.chat = chat;
        scheduleTimeouts(chat);
    }

	/**
	 * Always false.
	 */
	@Override
	public boolean isActive()
	{
		return false;
	}

	/**
	 * Always true.
	 */
	@Override
	public boolean isVisible()
	{
		return true;
	}

    /**
     * Does nothing.
     */
    @Override
    public boolean drawLabelBox(Graphics g, String label, String unselectedText, int putx, int puty, int initialIndent, Rectangle bounds, int scroller_current_depth, int ni)
    {
        return false;
    }


    /**
     * Does nothing.
     */
    @Override
    public boolean drawLabel(Graphics g, String label, String unselectedText, int putx, int puty, Rectangle bounds)
    {
        return false;
    }

    /**
     * Does nothing.
     */
    @Override
    public boolean drawIndexedLabel(Graphics g, String label,
                                    String unselectedText, int putx, int puty,
                                    Rectangle bounds, int index)
    {
        return false;
    }


    /**
     * Does nothing.
     */
    @Override
    public boolean isReady()
    {
        return false;
    }

    /**
     * Does nothing.
     */
    @Override
    public boolean drawIndexedHighlight(Graphics g,
                                        String label, String unselectedText,
                                        int putx, int puty, Rectangle clip, int index)
    {
        return false;
    }

    /**
     * Draw sparkles over the given text
     *
     * @param g               The Graphics object
     * @param label           Not used
     * @param unselectedText  The text whose width limits the sparkles
     * @param putx            The unclipped x coordinate for this label
     * @param puty            The unclipped y coordinate for this label
     * @param bounds          The bounds whose width limits the sparkles
     */
    @Override
    public boolean drawHighlight(Graphics g,
                                        String label, String unselectedText,
                                        int putx, int puty, Rectangle bounds)
    {
        try
        {
            // Nothing is drawn until the final timeout has run, yet true is still returned; putx
            // below -1000 is skipped the same way.
            if (!finished || (putx < -1000)) return true;
            FontMetrics fm = TextUtils.getFontMetrics(g.getFont());
            int h = fm.getHeight();

            KImage image = loadImage(0L);
            Shape clip = g.getClip();
            
            int ww = image.getWidth(null);
            int hh = image.getHeight(null);
            Image img = image.getImage();
            // Centres the image on the text line. Example: puty 100, font height 16, image height
            // 10 and descent 4 give y = 100-8-5+4 = 91.
            int y = puty - h / 2 - hh / 2 + fm.getDescent();
            int x = putx;
            int max_x = bounds.width;
            Rectangle clipRect = new Rectangle(x, y, fm.stringWidth(unselectedText), hh);
            g.setClip(clipRect);
            // Text narrower than 1.5 image widths gets plain tiling without any animation.
            if (clipRect.width < 1.5 * ww)
            {
                // The ww > 0 guard skips a zero-width image, and x is compared against
                // bounds.width; the clip trims tiles that fall past the text.
                for (; ww > 0 && x < max_x; x+=Math.max(1, ww))
                    g.drawImage(img, x, y, null);
                g.drawImage(img, x, y, null);
            }
            else
            {
                long curTime = System.currentTimeMillis();
                int prevOff = 0;
                // Steps of two thirds of the image width make neighbouring sparkles overlap, and
                // Math.max keeps the step at 1 when ww is 1.
                for (; ww > 0 && x < max_x;
                        x+=Math.max(1, (ww << 1) / 3))
                {
                    // The slot index advances before use, so slots cycle 1, 2, 3, 4, 0 and then
                    // repeat.
                    prevOff = (prevOff+1) % frameOffsets.length;
                    KImage im = loadImage(frameDelays[prevOff]);
                    // Alpha is min(1, 1.3·|sin((elapsed + slot delay)/3000)|), which fades each
                    // slot with a period of about 9.4 seconds and holds it opaque while |sin|
                    // exceeds about 0.77. Example: slot 0 at 1500 ms gives 1.3·sin(0.5) ≈ 0.62.
                    GraphicsUtil.setAlpha(g, (float) Math.min(1, 1.3f *
                        Math.abs((float)Math.sin((float)((curTime - startTime +
                            frameDelays[prevOff]) / (1000.0*3.0))))));
                    g.drawImage(img, x, y + frameOffsets[prevOff], null);
                }
                // This closing draw still uses the last slot's alpha, without a vertical offset,
                // before alpha is reset to 1.
                g.drawImage(img, x, y, null);
                GraphicsUtil.setAlpha(g, 1);
            }
            g.setClip(clip);
            return true;
        }
        catch(GlamourPainter$Exception e)
        {
            return false;
        }
    }

    public final void scheduleTimeouts(GroupChat chat)
    {
        try
        {
            if (finished) return;
            // With the current delays maxTime is 6000, so only that slot's timeout is the final
            // pass; if several slots shared the maximum, each of them would set finished.
            int maxTime = 0;
            for (int i = 0; i < frameOffsets.length; i++)
                maxTime = Math.max(maxTime, frameDelays[i]);
            // Indexes frameDelays up to frameOffsets.length, so frameDelays needs at least as many
            // entries.
            for (int i = 0; i < frameOffsets.length; i++)
                chat.timeoutQueue.add(new SparkleTimeout(frameDelays[i],
                    frameDelays[i] == maxTime));
        }
        catch(GlamourPainter$Exception e)
        {
        }
    }

    private final KImage loadImage(long milli)
    {
        try
        {
            return loadSparkleImage(chat, milli);
        }
        catch(GlamourPainter$Exception e)
        {
            return null;
        }
    }

    /**
     * Timeout handler for animation
     */
    private class SparkleTimeout extends Timeoutable
    {

        public boolean finalPass = false;
        public SparkleTimeout(long delay, boolean finalPass)
        {
            // Due time is TimeSource.now() plus the delay times one million; the ID is the delay's
            // decimal text, which timeIsUpImpl parses back with Long.parseLong.
            super(TimeSource.now() + (delay * 1000000L),
                "" + delay);
            this.finalPass = finalPass;
        }

        @Override
        public void timeIsUpImpl()
        {
            // The image is requested before finished is set, so the final slot's load starts
            // before any drawing begins.
            loadImageFor(SparkleEffect.this, Long.parseLong(getID()));
            if (finalPass)
                finished = true;
        }
    }

    public static KImage loadImageFor(SparkleEffect effect, long delay)
    {
        try
        {
            return effect.loadImage(delay);
        }
        catch(GlamourPainter$Exception e)
        {
            return null;
        }
    }

    /**
     * Cache of sparkles
     */
    private final Map<String, KImage> imageCache = new HashMap<String, KImage>();

    private final KImage loadSparkleImage(GroupChat chat, long milli) {
        // The delay becomes the ID query value, so each distinct delay gets its own cache key and
        // its own load request.
        String path = "pics/features/pureglamour/pureglamour_sparkle_001.gif?ID="+milli+"&suffix=.gif";

        // Sparkle images are kept in this local cache.
        KImage image = imageCache.get(path);
        // A null from the loader is stored too, and because get then returns null, the next call
        // asks the chat again.
        if(image == null) {
            image = chat.getImageFromCacheOrInitAsyncLoading(path, content);
            imageCache.put(path, image);
        }
        return image;
    }

}
