/*
 * Draws a 10 s wind effect. Four wind images sweep across the screen at 2, 4, 6 and 8 s in
 * alternating directions, while WindFly objects carry images across in the current direction.
 * drawSprite calls drawFly, drawWindGusts and drawFlies in that order and returns true after
 * endTime. drawWindGusts writes the shared direction field, which the other two read when creating
 * flies, so a fly made by drawFly takes the previous frame's direction. The fly images live in a
 * static array that every instance shares.
 */
package unnamed;

import base.GroupFrame;
import base.KImage;
import base.TextPanel;
import base.TextPanelSpriteWeatherWind$ArrayOutOfBoundsException;
import base.module.Server;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.ImageObserver;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Random;

public class WeatherWind extends AbstractSprite
{
    private static long oneSecond;
    private final static long ONE_MILLION = 1000000;
    public final long duration;
    private Random random;
    private static String windPath1;
    private static String windPath2;
    private static String windPath3;
    private static String windPath4;
    public KImage windImage1;
    public KImage windImage2;
    public KImage windImage3;
    public KImage windImage4;
    private long endTime;
    private long gustStart;
    private long gustStart2;
    private long gustStart3;
    private long gustStart4;
    public String flyPath;
    public KImage flyImage;
    private static String[] assetPaths;
    private static KImage[] assetImages;
    private ArrayList<WindFly> flies;
    public boolean flySpawned;
    public int direction;
    public long lastSpawn;
    
    static {
        try {
        WeatherWind.oneSecond = 1000000000L;
        WeatherWind.windPath1 = "features/wettergott/wind/wind1_l-r.png";
        WeatherWind.windPath2 = "features/wettergott/wind/wind2_r-l.png";
        WeatherWind.windPath3 = "features/wettergott/wind/wind3_l-r.png";
        WeatherWind.windPath4 = "features/wettergott/wind/wind4_r-l.png";
        // The first constructor loads these paths into assetImages, and drawFlies picks among them
        // uniformly.
        WeatherWind.assetPaths = new String[] { "features/wettergott/wind/button1.gif", "features/wettergott/wind/button2.gif", "features/wettergott/wind/button3.gif", "features/wettergott/wind/button4.gif", "features/wettergott/wind/fly_letter_01.png", "features/wettergott/wind/fly_letter_02.png", "features/wettergott/wind/fly_letter_03.png", "features/wettergott/wind/fly_letter_04.png", "features/wettergott/wind/fly_letter_05.png", "features/wettergott/wind/fly_letter_06.png", "features/wettergott/wind/fly_letter_07.png", "features/wettergott/wind/fly_letter_08.png", "features/wettergott/wind/fly_letter_09.png", "features/wettergott/wind/fly_letter_10.png", "features/wettergott/wind/fly_letter_11.png", "features/wettergott/wind/fly_letter_12.png", "features/wettergott/wind/fly_letter_13.png", "features/wettergott/wind/fly_sm_01.png", "features/wettergott/wind/fly_sm_02.png", "features/wettergott/wind/fly_sm_03.png", "features/wettergott/wind/fly_sm_04.png", "features/wettergott/wind/fly_sm_05.png", "features/wettergott/wind/fly_sm_06.png", "features/wettergott/wind/fly_sm_07.png", "features/wettergott/wind/fly_sm_08.png", "features/wettergott/wind/fly_sm_09.png", "features/wettergott/wind/fly_sm_10.png", "features/wettergott/wind/fly_sm_11.png", "features/wettergott/wind/fly_sm_12.png", "features/wettergott/wind/fly_queen.gif", "features/wettergott/wind/fly_vampir.gif" };
        WeatherWind.assetImages = null;
        }
        catch(TextPanelSpriteWeatherWind$ArrayOutOfBoundsException e){
        	
        }
    }
    
    public WeatherWind(final GroupFrame groupFrame, final Server server, final TextPanel textPanel, final Hashtable hashtable) {
        super(server, hashtable, 0);
        this.duration = 10 * WeatherWind.oneSecond;
        this.flies = new ArrayList<WindFly>();
        this.flyPath = "features/wettergott/wind/fly_sm_03...b.h_0.png";
        this.flySpawned = false;
        this.direction = 0;
        this.lastSpawn = 0L;
        final long nowNanos = nowNanos();
        this.endTime = nowNanos + this.duration;
        this.windImage1 = this.getPicsImage(WeatherWind.windPath1);
        this.windImage2 = this.getPicsImage(WeatherWind.windPath2);
        this.windImage3 = this.getPicsImage(WeatherWind.windPath3);
        this.windImage4 = this.getPicsImage(WeatherWind.windPath4);
        // Gust starts are spaced 2 s apart: 2, 4, 6 and 8 s after construction.
        this.gustStart = nowNanos + 2 * WeatherWind.oneSecond;
        this.gustStart2 = this.gustStart + 2 * WeatherWind.oneSecond;
        this.gustStart3 = this.gustStart2 + 2 * WeatherWind.oneSecond;
        this.gustStart4 = this.gustStart3 + 2 * WeatherWind.oneSecond;
        this.random = new Random();
        // Only the first instance loads the images; later instances reuse the static array.
        if (WeatherWind.assetImages == null) {
            WeatherWind.assetImages = new KImage[WeatherWind.assetPaths.length];
            for (int i = 0; i < WeatherWind.assetPaths.length; ++i) {
                WeatherWind.assetImages[i] = this.getPicsImage(WeatherWind.assetPaths[i]);
            }
        }
        this.flyImage = this.getPicsImage(this.flyPath);
    }
    
    @Override
    public boolean drawSprite(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final ImageObserver imageObserver) {
        try{
        	
        	this.drawFly(graphics, n, n2, n3, n4, imageObserver);
            this.drawWindGusts(graphics, n3, n4, imageObserver);
            this.drawFlies(graphics, n3, n4, imageObserver);
            return nowNanos() > this.endTime;
        }
        catch(TextPanelSpriteWeatherWind$ArrayOutOfBoundsException e){
        	return false;
        }
        
    }
    
    private final void drawFly(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final ImageObserver imageObserver) {
        try
        {
            final long nowNanos = nowNanos();
            // Until 3 s (first gust + 1 s), flyImage is painted at the sprite's own position (n,
            // n2 − 2). After that it is replaced, once, by a WindFly with lift n and height ratio
            // n2 / n4. At exactly 3 s neither branch runs.
            if (!this.flySpawned && nowNanos > this.gustStart + 1 * WeatherWind.oneSecond) {
                this.flies.add(new WindFly(this.flyImage, this.direction, true, (n2 / (double)n4), n));
                this.flySpawned = true;
            }
            else if (nowNanos < this.gustStart + 1 * WeatherWind.oneSecond) {
                this.cacheImage(this.flyImage.getImage());
                this.flyImage.paint(graphics, n, n2 - 2, imageObserver);
            }
        }
        catch(TextPanelSpriteWeatherWind$ArrayOutOfBoundsException e){
        	
        }
    }
    
    private final void drawWindGusts(final Graphics graphics, final int n, final int n2, final ImageObserver imageObserver) {
        final long nowNanos = nowNanos();
        float n3 = 0.0f;
        KImage kImage = null;
        // Nothing is drawn after 10 s (last gust + 2 s).
        if (nowNanos <= this.gustStart4 + 2 * WeatherWind.oneSecond) {
            // Gusts are checked newest first, so a later gust takes over as soon as it has
            // started.
            if (nowNanos > this.gustStart4) {
                // Each sweep lasts 1.3 s, passed as 1300 ms.
                n3 = this.progressOf(this.gustStart4, (int)((1.3 * WeatherWind.oneSecond) / ONE_MILLION));
                this.direction = -1;
                kImage = this.windImage4;
            }
            else if (nowNanos > this.gustStart3) {
                n3 = this.progressOf(this.gustStart3, (int)((1.3 * WeatherWind.oneSecond) / ONE_MILLION));
                this.direction = 0;
                kImage = this.windImage3;
            }
            else if (nowNanos > this.gustStart2) {
                n3 = this.progressOf(this.gustStart2, (int)((1.3 * WeatherWind.oneSecond) / ONE_MILLION));
                this.direction = -1;
                kImage = this.windImage2;
            }
            else if (nowNanos > this.gustStart) {
                n3 = this.progressOf(this.gustStart, (int)((1.3 * WeatherWind.oneSecond) / ONE_MILLION));
                this.direction = 0;
                kImage = this.windImage1;
            }
            final FlyingSprite.Position lissajousPoint = new FlyingSprite.Position(0.0, 0.0);
            // The fourth argument grows from 500 by 2000 × progress. Only posY of the result is
            // used, scaled by 50, as the vertical offset.
            FlyingSprite.setLissajousPoint(-5.0, 5.0, 40.0, 500 + (int)(n3 * 2000.0f), lissajousPoint);
            if (kImage != null) {
                this.cacheImage(kImage.getImage());
                // x = −w + (n + w) × t, where t is progress, or 1 − progress when direction is −1.
                // So the image moves from just off one edge to the other. Example: with n 800, w
                // 200 and progress 0.25, x is 50, or 550 for direction −1.
                kImage.paint(graphics, (int)(-1 * kImage.getWidth(imageObserver) + (n + kImage.getWidth(imageObserver)) * ((this.direction == -1) ? (1.0f - n3) : n3)), (int)(n2 * 0.3 + lissajousPoint.posY * 50.0), imageObserver);
            }
        }
    }
    
    private final void drawFlies(final Graphics graphics, final int n, final int n2, final ImageObserver imageObserver) {
        final long nowNanos = nowNanos();
        // The default is one or two flies. From 0.2 s before to 0.5 s after a gust start, the
        // count is fixed (3, 4, 5 or 3 by gust) and those flies start without delay.
        int n3 = this.random.nextInt(2) + 1;
        boolean b = false;
        // The latest gust is tested first, in the same order as drawWindGusts.
        if (nowNanos > this.gustStart4 - 0.2 * WeatherWind.oneSecond && nowNanos < this.gustStart4 + 0.5 * WeatherWind.oneSecond) {
            n3 = 3;
            b = true;
        }
        else if (nowNanos > this.gustStart3 - 0.2 * WeatherWind.oneSecond && nowNanos < this.gustStart3 + 0.5 * WeatherWind.oneSecond) {
            n3 = 5;
            b = true;
        }
        else if (nowNanos > this.gustStart2 - 0.2 * WeatherWind.oneSecond && nowNanos < this.gustStart2 + 0.5 * WeatherWind.oneSecond) {
            n3 = 4;
            b = true;
        }
        else if (nowNanos > this.gustStart - 0.2 * WeatherWind.oneSecond && nowNanos < this.gustStart + 0.5 * WeatherWind.oneSecond) {
            n3 = 3;
            b = true;
        }
        // New flies appear at most once per second, and not within the last second before endTime.
        if (nowNanos < this.endTime - 1 * WeatherWind.oneSecond && nowNanos > this.lastSpawn + 1 * WeatherWind.oneSecond) {
            for (int i = 0; i < n3; ++i) {
                // Each new fly gets the current direction and a random flipped flag.
                this.flies.add(new WindFly(WeatherWind.assetImages[this.random.nextInt(WeatherWind.assetImages.length)], this.direction, this.random.nextBoolean(), b));
            }
            this.lastSpawn = nowNanos;
        }
        final Iterator<WindFly> iterator = this.flies.iterator();
        while (iterator.hasNext()) {
            WeatherWind.WindFly.drawOne(iterator.next(), graphics, n, n2, imageObserver);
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
        return false;
    }
    
    @Override
    public void kill() {
    }
    
    @Override
    public String getName() {
        return "WeatherWind";
    }
    
    /**
     * Gives WindFly access to the sprite's Random, so all flies draw from one sequence.
     */
    public static Random getRandom(final WeatherWind weatherWind) {
        return weatherWind.random;
    }
    
    public static long getOneSecond() {
        return WeatherWind.oneSecond;
    }
    
    private class WindFly
    {
        private long startTime;
        private int seed;
        private final KImage image;
        private double heightRatio;
        private final int direction;
        private final boolean flipped;
        private int lift;
        
        /**
         * This form keeps the given height ratio and lift; drawFly passes the sprite's x position
         * as lift.
         */
        public WindFly(final KImage image, final int direction, final boolean flipped, final double heightRatio, final int lift) {
            this.lift = 0;
            this.image = image;
            this.direction = direction;
            this.flipped = flipped;
            this.heightRatio = heightRatio;
            this.startTime = nowNanos();
            this.seed = WeatherWind.getRandom(WeatherWind.this).nextInt();
            this.lift = lift;
        }
        
        public WindFly(final KImage image, final int direction, final boolean flipped, final boolean b) {
            this.lift = 0;
            this.image = image;
            this.direction = direction;
            this.flipped = flipped;
            final double nextDouble = WeatherWind.getRandom(WeatherWind.this).nextDouble();
            // A draw above 0.7 gives a ratio of 0.3; otherwise the ratio is 0.8 − draw. So
            // heightRatio lies in [0.1, 0.8].
            this.heightRatio = 0.8 - ((nextDouble > 0.7) ? 0.5 : nextDouble);
            // nextInt(1) is always 0, so flies made near a gust start now; other flies start up to
            // 799 ms later.
            this.startTime = nowNanos() + WeatherWind.getRandom(WeatherWind.this).nextInt(b ? 1 : 800) * ONE_MILLION;
            this.seed = WeatherWind.getRandom(WeatherWind.this).nextInt();
        }
        
        private final void draw(final Graphics graphics, final int n, final int n2, final ImageObserver imageObserver) {
        	try {
                final Graphics2D graphics2D = (Graphics2D)graphics;
                final AffineTransform transform = graphics2D.getTransform();
                // Each fly crosses in 1.3 s, measured from its own startTime.
                final float progressOf = AbstractSprite.progressOf(this.startTime, (int)((1.3 * WeatherWind.getOneSecond()) / ONE_MILLION));
                final FlyingSprite.Position lissajousPoint = new FlyingSprite.Position(0.0, 0.0);
                // seed % 100 keeps the sign of seed, so this argument ranges from −99 to 99 and
                // varies from fly to fly.
                FlyingSprite.setLissajousPoint(-5.0, 5.0, this.seed % 100, 500 + (int)(progressOf * 2000.0f), lissajousPoint);
                // x = lift + n × t, with t reversed for direction −1, plus 50 × posX. y = n2 ×
                // heightRatio plus 50 × posY, and is raised by 30 when lift is positive.
                final int n3 = this.lift + (int)(n * ((this.direction == -1) ? (1.0f - progressOf) : progressOf) + lissajousPoint.posX * 50.0);
                int n4 = (int)(n2 * this.heightRatio + lissajousPoint.posY * 50.0);
                if (this.lift > 0.0) {
                    n4 -= 30;
                }
                WeatherWind.this.cacheImage(this.image.getImage());
                if (this.flipped) {
                    // A flipped fly spins one full turn per crossing, about (20, 100) relative to
                    // its position, and the caller's transform is restored afterwards.
                    graphics2D.translate(n3, n4);
                    graphics2D.rotate(progressOf * 2.0f * Math.PI, 20.0, 100.0);
                    this.image.paint(graphics, 0, 0, imageObserver);
                    graphics2D.setTransform(transform);
                }
                else {
                    this.image.paint(graphics, n3, n4, imageObserver);
                }
            }
            catch(TextPanelSpriteWeatherWind$ArrayOutOfBoundsException e){
            	
            }
        }
        
        /**
         * drawFlies calls this for each fly in the list.
         */
        public static void drawOne(final WindFly windFly, final Graphics graphics, final int n, final int n2, final ImageObserver imageObserver) {
        	try {
                windFly.draw(graphics, n, n2, imageObserver);
            }
            catch(TextPanelSpriteWeatherWind$ArrayOutOfBoundsException e){
            	
            }
        }
    }
}
