/*
 * Draws a timed rain effect over the whole area. Each drawSprite frame darkens the screen, shows
 * at most one lightning image, then spawns and draws falling drops, and it returns true once
 * cycleEnd has passed. All timing derives from cycleStart, set in the constructor: the darkening
 * fades in over the first third, holds, and fades out over the last third, and the lightning comes
 * near the midpoint. Drops are RainDrop objects kept in one list, each with its own start time,
 * fall time and horizontal ratio.
 */
package unnamed;

import base.GroupFrame;
import base.KImage;
import base.TextPanel;
import base.TextPanelSpriteWeatherRain$ArrayOutOfBoundsException;
import base.module.Server;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.ImageObserver;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Random;

public class WeatherRain extends AbstractSprite {
    private final static long ONE_MILLION = 1000000L;
    /**
     * Clock units per second; every duration in the class is built as a multiple of it.
     */
    private static long oneSecond;
    public final long duration;
    private long dropOffsetShort;
    private long dropOffsetMid;
    private long dropOffsetLong;
    private final long[] dropOffsets;
    private static final String dropPath1 = "features/wettergott/drop_01.png";
    private static final String dropPath2 = "features/wettergott/drop_02.png";
    private static final String dropPath3 = "features/wettergott/drop_03.png";
    private final String[] dropPaths;
    private static final String lightningPath1 = "features/wettergott/blitz1.png";
    private static final String lightningPath2 = "features/wettergott/blitz2.png";
    private static final String lightningPath3 = "features/wettergott/blitz3.png";
    public KImage lightning1;
    public KImage lightning2;
    public KImage lightning3;
    private long cycleStart;
    private long cycleEnd;
    private Random random;
    private ArrayList<RainDrop> drops;
    private long strikeStart1;
    private long strikeStart2;
    private long strikeStart3;
    public double strikeScale1;
    public double strikeScale2;
    public double strikeScale3;
    
    static 
    {
        try {
            oneSecond = 1000000000;
        }
        catch (TextPanelSpriteWeatherRain$ArrayOutOfBoundsException e){
        }
    }
    
    public WeatherRain(GroupFrame groupFrame, Server server, TextPanel textPanel, Hashtable hashtable) {
        super(server, hashtable, 0);
        this.duration = 15 * oneSecond;
        this.dropOffsetShort = (long) (0.5 * oneSecond);
        this.dropOffsetMid = 1 * oneSecond;
        this.dropOffsetLong = (long) (1.3 * oneSecond);
        // Index-aligned with dropPaths, because drawDrops uses the same index for both. So drop_03
        // falls in 0.5 s, drop_02 in 1 s and drop_01 in 1.3 s.
        this.dropOffsets = new long[] { this.dropOffsetShort, this.dropOffsetMid, this.dropOffsetLong };
        this.dropPaths = new String[] { "features/wettergott/drop_03.png", "features/wettergott/drop_02.png", "features/wettergott/drop_01.png" };
        this.strikeScale1 = 0.0;
        this.strikeScale2 = 0.0;
        this.strikeScale3 = 0.0;
        this.cycleStart = nowNanos();
        this.cycleEnd = this.cycleStart + this.duration;
        // With the 15 s duration, the three strikes begin 7.5, 7.9 and 8.1 s in.
        this.strikeStart1 = this.cycleStart + this.duration / 2L;
        this.strikeStart2 = this.cycleStart + this.duration / 2L + (long)(0.4 * oneSecond);
        this.strikeStart3 = this.cycleStart + this.duration / 2L + (long)(0.6 * oneSecond);
        this.random = new Random();
        this.drops = new ArrayList<RainDrop>();
        this.lightning1 = this.getPicsImage("features/wettergott/blitz1.png");
        this.lightning2 = this.getPicsImage("features/wettergott/blitz2.png");
        this.lightning3 = this.getPicsImage("features/wettergott/blitz3.png");
    }
    
    @Override
    public boolean drawSprite(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final ImageObserver imageObserver) {
    	try {
            this.drawFade(graphics, n3, n4);
            this.drawStrikes(graphics, n3, n4, imageObserver);
            this.drawDrops(graphics, n, n2, n3, n4, imageObserver);
            // Returns true once the current time passes cycleEnd; a caught exception yields false.
            return nowNanos() > this.cycleEnd;
        }
        catch (TextPanelSpriteWeatherRain$ArrayOutOfBoundsException e){
        	return false;
        }
    }
    
    private final void drawStrikes(final Graphics graphics, final int n, final int n2, final ImageObserver imageObserver) {
        long nowNanos;
        KImage kImage;
        double n3;
        nowNanos = nowNanos();
        kImage = null;
        n3 = 0.0;
        // Each strike shows for 0.1 s after its start, with the start instant excluded. Later
        // checks would overwrite earlier ones, but with these offsets the three windows do not
        // overlap.
        if (nowNanos <= this.strikeStart1 + (long)(0.1 * oneSecond) && nowNanos > this.strikeStart1) {
            // randomIntensity never returns 0.0, so 0.0 marks an unpicked scale, and each strike's
            // position is chosen once and then kept.
            if (this.strikeScale1 == 0.0) {
                this.strikeScale1 = this.randomIntensity(this.random);
            }
            kImage = this.lightning1;
            n3 = this.strikeScale1;
        }
        if (nowNanos <= this.strikeStart2 + (long)(0.1 * oneSecond) && nowNanos > this.strikeStart2) {
            if (this.strikeScale2 == 0.0) {
                this.strikeScale2 = this.randomIntensity(this.random);
            }
            kImage = this.lightning2;
            n3 = this.strikeScale2;
        }
        if (nowNanos <= this.strikeStart3 + (long)(0.1 * oneSecond) && nowNanos > this.strikeStart3) {
            if (this.strikeScale3 == 0.0) {
                this.strikeScale3 = this.randomIntensity(this.random);
            }
            kImage = this.lightning3;
            n3 = this.strikeScale3;
        }
        if (kImage != null) {
            this.cacheImage(kImage.getImage());
            // Drawn at x = width × scale, where scale lies between 0.05 and just under 1.05. It is
            // placed at y 0 and stretched to the full height n2.
            kImage.paint(graphics, (int)(n * n3), 0, kImage.getWidth(imageObserver), n2, imageObserver);
        }
    }
    
    private final void drawDrops(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final ImageObserver imageObserver) {
        final long nowNanos = nowNanos();
        // Progress across the whole cycle, with the duration converted to 15000 ms.
        final float progressOf = this.progressOf(this.cycleStart, (int)(this.duration / ONE_MILLION));
        boolean b = false;
        int n5 = 1;
        // No new drops start within 1.3 s (the longest fall time) of cycleEnd.
        if (nowNanos < this.cycleEnd - this.dropOffsetLong) {
            final double nextDouble = this.random.nextDouble();
            // The spawn chance ramps. Below 0.3 progress, one drop appears with probability equal
            // to progress. Above 0.7, the probability is 1 − progress. In between, every frame
            // adds 2 to 6 drops. Example: at progress 0.2, about one frame in five adds a drop.
            if (progressOf > 0.7) {
                if (nextDouble > progressOf) {
                    b = true;
                }
            }
            else if (progressOf < 0.3) {
                if (nextDouble < progressOf) {
                    b = true;
                }
            }
            else {
                b = true;
                n5 = this.random.nextInt(5) + 2;
            }
        }
        if (b) {
            for (int i = 0; i < n5; ++i) {
                final double randomIntensity = this.randomIntensity(this.random);
                // The index is the current time modulo 3, so the image and fall time are chosen as
                // a pair. The random intensity becomes the drop's horizontal position ratio.
                this.drops.add(new RainDrop(this.dropPaths[(int)(nowNanos % this.dropPaths.length)], nowNanos, this.dropOffsets[(int)(nowNanos % this.dropOffsets.length)], randomIntensity));
            }
        }
        // Every drop ever added is drawn each frame; RainDrop.draw itself skips drops outside
        // their visible window.
        final Iterator<RainDrop> iterator = this.drops.iterator();
        while (iterator.hasNext()) {
            iterator.next().draw(graphics, n, n2, n3, n4, imageObserver);
        }
    }
    
    private final double randomIntensity(final Random random) {
        // A first draw below 0.1 is replaced by a fresh nextDouble, then 0.05 is added. Results
        // lie in [0.05, 0.95) from the first draw or [0.05, 1.05) from the redraw, and are never
        // 0.
        double n = random.nextDouble() - 0.1;
        if (n < 0.0) {
            n = random.nextDouble();
        }
        final double n2 = n + 0.05;
        return n2;
    }
    
    private final void drawFade(final Graphics graphics, final int n, final int n2) {
    	try {
            // Both fades last a third of the duration, 5000 ms here; the second one starts at two
            // thirds.
            final float progressOf = this.progressOf(this.cycleStart, (int)(this.duration / 3L / ONE_MILLION));
            final float progressOf2 = this.progressOf(this.cycleStart + this.duration * 2L / 3L, (int)(this.duration / 3L / ONE_MILLION));
            final Color color = graphics.getColor();
            final float c = GraphicsUtil.getAlpha(graphics);
            // Black alpha rises from 0 to 0.4 over the first third, holds at 0.4, and falls back
            // over the last third, covering the full n × n2 rectangle.
            if (nowNanos() > this.cycleStart + this.duration * 2L / 3L) {
                GraphicsUtil.setAlpha(graphics, (float)(0.4 * (1.0f - progressOf2)));
                graphics.setColor(Color.black);
                graphics.fillRect(0, 0, n, n2);
            }
            else if (nowNanos() > this.cycleStart + this.duration / 3L) {
                GraphicsUtil.setAlpha(graphics, 0.4f);
                graphics.setColor(Color.black);
                graphics.fillRect(0, 0, n, n2);
            }
            else {
                GraphicsUtil.setAlpha(graphics, (float)(0.4 * progressOf));
                graphics.setColor(Color.black);
                graphics.fillRect(0, 0, n, n2);
            }
            // Restoring the caller's color and alpha keeps the overlay settings from leaking into
            // later drawing.
            graphics.setColor(color);
            GraphicsUtil.setAlpha(graphics, c);
        }
        catch (TextPanelSpriteWeatherRain$ArrayOutOfBoundsException e){
        }
    }
    
    @Override
    public void drawBackground(final Graphics graphics, final int n, final int n2, final ImageObserver imageObserver) {
    }
    
    @Override
    public int getHeight() {
        return 0;
    }
    
    @Override
    public int getWidth() {
        return 0;
    }
    
    @Override
    public boolean isDetachedFromText() {
        return true;
    }
    
    @Override
    public void kill() {
    }
    
    @Override
    public String getName() {
        return "WeatherRain";
    }
    
    public static long getOneSecond() {
        return WeatherRain.oneSecond;
    }
    
    private class RainDrop
    {
        private KImage image;
        private long startTime;
        private long endTime;
        private long duration;
        private double xRatio;
        private double yOffset;
        
        /**
         * The third argument is the fall time in clock units and sets endTime; the fourth is the
         * horizontal ratio.
         */
        public RainDrop(final String s, final long startTime, final long n, final double xRatio) {
            this.yOffset = -10.0;
            this.image = WeatherRain.this.getPicsImage(s);
            this.startTime = startTime;
            this.endTime = startTime + n;
            this.duration = n;
            this.xRatio = xRatio;
        }
        
        public void draw(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final ImageObserver imageObserver) {
            
            try {
                final long nowNanos = nowNanos();
                // A drop is visible after startTime and until 2 s past its endTime.
                if (nowNanos <= this.endTime + 2L * WeatherRain.getOneSecond() && nowNanos > this.startTime) {
                    final float progressOf = AbstractSprite.progressOf(this.startTime, (int)(this.duration / ONE_MILLION));
                    WeatherRain.this.cacheImage(this.image.getImage());
                    // y starts at -10 and advances by progress × (n4 − 15). x starts at n3 ×
                    // xRatio, drifts right by a third of y, and wraps with % n3. Example: with n3
                    // 400, n4 315, xRatio 0.5 and progress 0.5, y = 140 and x = (200 + 46) % 400 =
                    // 246.
                    final int n5 = (int)(this.yOffset + progressOf * (n4 - 15));
                    this.image.paint(graphics, ((int)(n3 * this.xRatio) + n5 / 3) % n3, n5, this.image.getWidth(imageObserver), this.image.getHeight(imageObserver), imageObserver);
                }
            }
            catch (TextPanelSpriteWeatherRain$ArrayOutOfBoundsException e){
            }
        }
    }
    
}
