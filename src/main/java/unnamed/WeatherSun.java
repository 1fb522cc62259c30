/*
 * Draws an 18 s sun effect. Each frame lays down a white overlay that fades in, holds and fades
 * out, then paints a rotating sun whose position follows three phases, and returns true after
 * endTime. For the first 5 s the sun moves in from the left along a path from
 * FlyingSprite.figureEightPointAt. For the next 8 s it stays where that phase ended. For the last
 * 5 s it moves further right along a second such path. The position is kept in sunX, sunY and
 * sunPlacement between frames, so the middle phase simply reuses it.
 */
package unnamed;

import base.GroupFrame;
import base.KImage;
import base.TextPanel;
import base.TextPanelSpriteWeatherSun$NullPointerException;
import base.module.Server;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.ImageObserver;
import java.util.Hashtable;

public class WeatherSun extends AbstractSprite
{
    private final static long ONE_MILLION = 1000000L;
    private static long oneSecond;
    public final long duration;
    public final long fadeDuration;
    public String sunPath1;
    public String sunPath2;
    private long startTime4;
    private long endTime;
    private long setStartTime;
    public KImage sunRay;
    public KImage sunCore;
    public int sunX;
    public int sunY;
    public FlyingSprite.Position sunPlacement;
    public int setY;
    
    static {
       try {WeatherSun.oneSecond = 1000000000L;} catch(TextPanelSpriteWeatherSun$NullPointerException e){}
    }
    
    public WeatherSun(final GroupFrame groupFrame, final Server server, final TextPanel textPanel, final Hashtable hashtable) {
        super(server, hashtable, 0);
        this.duration = 18 * WeatherSun.oneSecond;
        this.fadeDuration = 8 * WeatherSun.oneSecond;
        this.sunPath1 = "features/wettergott/ft_sonne1.png";
        this.sunPath2 = "features/wettergott/ft_sonne2.png";
        this.sunX = 0;
        this.sunY = 0;
        this.sunPlacement = null;
        this.setY = 0;
        this.startTime4 = nowNanos();
        this.endTime = this.startTime4 + this.duration;
        // Midpoint minus half the fade is 9 − 4 = 5 s after start, so the hold phase lasts from 5
        // s to 13 s.
        this.setStartTime = this.startTime4 + (this.duration / 2L - this.fadeDuration / 2L);
        this.sunRay = this.getPicsImage(this.sunPath1);
        this.sunCore = this.getPicsImage(this.sunPath2);
    }
    
    @Override
    public boolean drawSprite(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final ImageObserver imageObserver) {
        try {
            this.drawFlash(graphics, n3, n4);
            this.drawSun(graphics, n3, n4, imageObserver);
            return nowNanos() > this.endTime;
        }
        catch (TextPanelSpriteWeatherSun$NullPointerException e){
        	return false;
        }
    }
    
    private final void drawSun(final Graphics graphics, final int n, final int n2, final ImageObserver imageObserver) {

        try {
            final Graphics2D graphics2D = (Graphics2D)graphics;
            final AffineTransform transform = graphics2D.getTransform();
            final long nowNanos = nowNanos();
            final double n3 = 0.15;
            // Gives the rays one full turn over the whole duration.
            float n4 = this.progressOf(this.startTime4, (int)(this.duration / ONE_MILLION));
            final float n5 = 0.0f;
            int sunX = this.sunX;
            int sunY = this.sunY;
            FlyingSprite.Position sunPlacement = this.sunPlacement;
            final double n6 = n / 2.0;
            if (nowNanos < this.setStartTime) {
                final float progressOf = this.progressOf(this.startTime4, (int)((this.setStartTime - this.startTime4) / ONE_MILLION));
                // During the first phase, x runs from -300 to -300 + (half width + 80), and the
                // base y is 15% of the height.
                sunX = -300 + (int)((n6 + 80.0) * progressOf);
                sunY = (int)(n2 * n3);
                sunPlacement = FlyingSprite.figureEightPointAt((int)n6, 250, 180, progressOf, null);
            }
            else if (nowNanos > this.setStartTime + this.fadeDuration) {
                if (this.setY == 0) {
                    // Captures the sun's last vertical position once, so the final phase starts
                    // where the sun stood.
                    this.setY = (int)(this.sunY + this.sunPlacement.posY);
                }
                // The final phase lasts duration − (half duration + half fade) = 18 − 13 = 5 s,
                // passed as 5000 ms.
                final float progressOf2 = this.progressOf(this.setStartTime + this.fadeDuration, (int)((this.duration - (this.duration / 2L + this.fadeDuration / 2L)) / ONE_MILLION));
                // Starts at the first phase's end x (-300 + half width + 80) and adds up to half
                // width + 150.
                sunX = -300 + (int)(n6 + 80.0) + (int)((n6 + 150.0) * progressOf2);
                sunY = this.setY;
                sunPlacement = FlyingSprite.figureEightPointAt((int)n6 + 150, -250, -62, progressOf2, null);
            }
            this.sunX = sunX;
            this.sunY = sunY;
            this.sunPlacement = sunPlacement;
            graphics2D.translate(sunX, (int)(sunY + sunPlacement.posY));
            // Rotates about the point (204, 204) in the translated coordinates.
            graphics2D.rotate(n4 * 2.0f * Math.PI, 204.0, 204.0);
            this.cacheImage(this.sunRay.getImage());
            this.sunRay.paint(graphics, 0, 0, imageObserver);
            this.cacheImage(this.sunCore.getImage());
            // This rotation stacks on the first one, so the core's net angle is −2π × progress:
            // the same speed as the rays, in the opposite direction.
            graphics2D.rotate(n4 * -2.0f * 2.0f * Math.PI, 204.0, 204.0);
            this.sunCore.paint(graphics, 0, 0, imageObserver);
            // After the caller's transform is restored, the core is painted once more, unrotated,
            // at the same spot.
            graphics2D.setTransform(transform);
            this.sunCore.paint(graphics, sunX, (int)(sunY + sunPlacement.posY), imageObserver);
        }
        catch (TextPanelSpriteWeatherSun$NullPointerException e){
        	
        }
    }
    
    private final void drawFlash(final Graphics graphics, final int n, final int n2) {
    	try {
            final float progressOf = this.progressOf(this.startTime4, (int)(this.duration / 3L / ONE_MILLION));
            final float progressOf2 = this.progressOf(this.startTime4 + this.duration * 2L / 3L, (int)(this.duration / 3L / ONE_MILLION));
            final Color color = graphics.getColor();
            final float c = GraphicsUtil.getAlpha(graphics);
            // Uses the same thirds scheme as WeatherRain's fade but in white: alpha rises to 0.4
            // over 6 s, holds, then falls over the last 6 s.
            if (nowNanos() > this.startTime4 + this.duration * 2L / 3L) {
                GraphicsUtil.setAlpha(graphics, (float)(0.4 * (1.0f - progressOf2)));
                graphics.setColor(Color.white);
                graphics.fillRect(0, 0, n, n2);
            }
            else if (nowNanos() > this.startTime4 + this.duration / 3L) {
                GraphicsUtil.setAlpha(graphics, 0.4f);
                graphics.setColor(Color.white);
                graphics.fillRect(0, 0, n, n2);
            }
            else {
                GraphicsUtil.setAlpha(graphics, (float)(0.4 * progressOf));
                graphics.setColor(Color.white);
                graphics.fillRect(0, 0, n, n2);
            }
            graphics.setColor(color);
            GraphicsUtil.setAlpha(graphics, c);
        }
        catch (TextPanelSpriteWeatherSun$NullPointerException e){
        	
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
        return "WeatherSun";
    }
}
