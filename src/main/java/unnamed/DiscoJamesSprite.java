/*
 * Draws a timed disco scene on a text panel: a disco ball and backlight fade in and out,
 * reflection spots sweep across the background, and a spotlight crosses the panel carrying a
 * dancer whose frame is swapped on background threads. All timing comes from deadlines fixed in
 * the constructor, relative to getStartTime(). drawBackground paints the backlight and reflections
 * first. drawSprite then paints the ball and the spotlight with its dancer, and returns true once
 * the end deadline passes. The dancer fields are shared between the paint path and short-lived
 * loader threads.
 */
package unnamed;

import base.TextPanelSpriteDiscoJames$NullPointerException;
import base.module.Server;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;
import java.util.Hashtable;

public class DiscoJamesSprite  extends AbstractSprite {
  /**
   * Millisecond spans that the constructor turns into deadlines. With these values the wave phase
   * starts at 75000 ms (endMillis minus reserveMillis), fade-out starts at 81000 ms and the sprite
   * ends at 85000 ms.
   */
  public final int fadeInMillis = 7000;
  public final int fadeOutMillis = 4000;
  public final int beamDelayMillis = 15000;
  public final int reserveMillis = 10000;
  
  public final int spotlightPeriodMillis = 60000;
  public final int endMillis = 85000;

  public final int stepMillis = 500;
  public final int reflectionSpan = 135;
  public final int reflectionDepth = 90;
  public final int reflectionMargin = 307;

  public final int discoBallY = 187;
  
  /**
   * Deadlines on the nowNanos() scale, each being the start time plus a millisecond span times
   * 1,000,000.
   */
  public final long fadeInUntil;
  public final long fadeOutFrom;
  public final long endTime;
  public final long spotlightStart;
  public final long wobbleStart;
  
  public Image discoBallImage;
  public Image backlightImage;
  public Image spotlightImage;
  public Image reflectionImage;
  public Image dancerImage;
  public Image fadingImage;
  public Image waveImage;
  
  /**
   * Written by the loader threads and read by the paint path; nextDanceSwitch starts at 0, so the
   * first spotlight frame already triggers a switch.
   */
  public long danceStart;
  public long nextDanceSwitch;
  public long fadeTimeout;
  
  /**
   * -1 means no dance has been chosen yet, so any index passes the first repeat check.
   */
  public int currentDanceIndex = -1;
  
  public String[] danceFrames = new String[] {
    "features/disco_lights/james_dance_001.gif",
    "features/disco_lights/james_dance_002.gif",
    "features/disco_lights/james_dance_003.gif",
    "features/disco_lights/james_dance_004.gif",
  };
  
  public String waveFramePath = "features/disco_lights/sm_james-wave.gif";
  
  public int[] danceDurations = new int[] {
    1600, 1600, 1600, 1600,
  };
  
  public DiscoJamesSprite(Server server, Hashtable params) {
    super(server, params, 0);
    
    // Preloads every dance frame on a daemon thread so construction is not held up; a caught
    // exception only ends the preload early.
    Thread loader = new Thread() {
      public void run() {
        try {
          for (int i=0; i<danceFrames.length; i++)
            getPicsImage(danceFrames[i]);
        } catch (TextPanelSpriteDiscoJames$NullPointerException exc) {}
      }
    };
    loader.setDaemon(true);
    loader.start();
    
    discoBallImage = getPicsImage("features/disco_lights/discoball.gif").getImage();
    backlightImage = getPicsImage("features/disco_lights/backlight.png").getImage();
    spotlightImage = getPicsImage("features/disco_lights/spotlight.png").getImage();
    reflectionImage = getPicsImage("features/disco_lights/reflection.png").getImage();
    
    // Example: fadeInUntil is the start plus 7000 * 1,000,000. The long cast keeps values such as
    // 85000 * 1,000,000 from overflowing int.
    fadeInUntil = getStartTime() + ((long)fadeInMillis)*1000000;
    fadeOutFrom = getStartTime() + ((long)(endMillis-fadeOutMillis))*1000000;
    endTime = getStartTime() + ((long)endMillis)*1000000;
    spotlightStart = getStartTime() + ((long)beamDelayMillis)*1000000;
    wobbleStart = getStartTime() + ((long)(endMillis-reserveMillis))*1000000;
  }
  
  @Override
  public int getHeight() {
    return 0;
  }

  @Override
  public boolean isDetachedFromText() {
    return true;
  }

  @Override
  public int getWidth() {
    return 0;
  }

  @Override
  public void kill() {
  }

  // pre-drawing
  @Override
  public void drawBackground(Graphics g, int panelWidth, int halfPanelHeight, ImageObserver observer) {
    try {
      drawBacklight(g, panelWidth, halfPanelHeight, observer);
      drawReflections(g, panelWidth, halfPanelHeight, observer);
    } catch (TextPanelSpriteDiscoJames$NullPointerException exc) {}
  }
  
  // actual drawing
  @Override
  public boolean drawSprite(Graphics g, int x, int y, int panelWidth, int halfPanelHeight, ImageObserver observer) {
    drawDiscoBall(g, panelWidth, halfPanelHeight, observer);
    drawSpotlightAndDancer(g, panelWidth, halfPanelHeight, observer);
    return nowNanos() > endTime;
  }
  
  final private void drawSpotlightAndDancer(Graphics g, int panelWidth, int halfPanelHeight, ImageObserver observer) {
    long tick = nowNanos();
    
    // For the last reserveMillis the wave frame replaces the spotlight and dancer. It is copied
    // once and aligned to the right edge and to halfPanelHeight.
    if (tick > wobbleStart) {
      if (waveImage == null)
        waveImage = getPicsImage(waveFramePath).copy().getImage();
      g.drawImage(waveImage,
                  panelWidth-waveImage.getWidth(null),
                  halfPanelHeight-waveImage.getHeight(null),
                  observer);
      cacheImage(waveImage);
      return;
    }
    
    float spotlightFactor = progressOf(spotlightStart, spotlightPeriodMillis);
    // The spotlight runs from 140 px left of the panel to 140 px past its right edge. With
    // panelWidth 600 and a factor of 0.5 it sits at 880*0.5-140 = 300, the centre.
    int spotlightPos = (int)(((140+panelWidth+140)*spotlightFactor))-140;
    
    cacheImage(spotlightImage);
    g.drawImage(spotlightImage,
                spotlightPos-spotlightImage.getWidth(null)/2,
                halfPanelHeight-spotlightImage.getHeight(null),
                observer);
    
    // The previous dancer frame stays as an overlay only until fadeTimeout.
    if (fadeTimeout < tick) { 
      fadingImage = null;
    }
    
    // A switch starts 150 ms before it is due. nextDanceSwitch is pushed 900 ms ahead at once, so
    // frames painted while the loader works start no further loaders.
    if (nextDanceSwitch - 150*1000000L < tick) {
      fadingImage = dancerImage;
      fadeTimeout = nextDanceSwitch + 5000*1000000L;
      nextDanceSwitch = tick + 900*1000000L;
      
      Thread loader = new Thread() {
        public void run() {
          // Re-rolls until the index differs from the current one, so no dance plays twice in a
          // row; this needs at least two frames.
          int d = (int)(Math.random() * danceFrames.length);
          while (d == currentDanceIndex)
            d = (int)(Math.random() * danceFrames.length);
          Image image = getPicsImage(danceFrames[d]).copy().getImage();
          // Waits 150 ms, the same as the lead taken above, before publishing the new frame and
          // resetting the timers.
          AppletUtils.sleep(150);
          currentDanceIndex = d;
          dancerImage = image;
          long frameTimeNanos = (long)(danceDurations[d])*1000000L;
          long now = nowNanos();
          danceStart = now;
          // The old frame lingers 100 ms as the overlay, and the next switch is due after this
          // dance's duration (1600 ms for each listed frame).
          fadeTimeout = now + 100*1000000L;
          nextDanceSwitch = now + frameTimeNanos;
        }
      };
      loader.start();
    }
    
    if (fadingImage != null) {
      cacheImage(fadingImage);
      g.drawImage(fadingImage,
                  spotlightPos-dancerImage.getWidth(null)/2,
                  halfPanelHeight-dancerImage.getHeight(null),
                  observer);
    }
    
    if (dancerImage != null) {
      cacheImage(dancerImage);
      g.drawImage(dancerImage,
                  spotlightPos-dancerImage.getWidth(null)/2,
                  halfPanelHeight-dancerImage.getHeight(null),
                  observer);
    }
  }
  
  final private void drawDiscoBall(Graphics g, int panelWidth, int halfPanelHeight, ImageObserver observer) {
    try {
      // The ball drops in with the fade level: at full level its bottom edge is at y 187, and at
      // zero it sits just above the top.
      int y = (int)(getFadeLevel()*discoBallY)-discoBallImage.getHeight(null);
      int x = panelWidth/2-discoBallImage.getWidth(null)/2;
      cacheImage(discoBallImage);
      g.drawImage(discoBallImage, x, y, null);
    } catch (TextPanelSpriteDiscoJames$NullPointerException exc) {}
  }

  final private void drawBacklight(Graphics g, int panelWidth, int halfPanelHeight, ImageObserver observer) {
    float scaleX = 4f;
    float scaleY = 4f;
    // scale is the larger factor, 4. An x of panelWidth/2 minus twice the width centres the
    // 4x-wide image.
    float scale = scaleX < scaleY ? scaleY : scaleX;
    
    cacheImage(backlightImage);
    GraphicsUtil.setAlpha(g, getFadeLevel());
    g.drawImage(backlightImage,
        panelWidth/2-2*backlightImage.getWidth(null),
        0,
        (int)(backlightImage.getWidth(null)*scale),
        (int)(backlightImage.getHeight(null)*scale),
        observer);
    GraphicsUtil.setAlpha(g, 1f);
  }
  
  final private float getFadeLevel() {
    long tick = nowNanos();
    float alpha = 1f;
    // Alpha ramps from 0 to 1 over the first 7000 ms and back down over the last 4000 ms; in
    // between it is 1.
    if (tick < fadeInUntil) {
      float timeFactor = progressOf(getStartTime(), 7000d);
      alpha = timeFactor;
    } else if (tick >= fadeOutFrom) {
      float timeFactor = progressOf(fadeOutFrom, 4000d);
      alpha = 1f-timeFactor;
    }
    return alpha;
  }
  
  private final void drawReflections(Graphics g, int panelWidth, int halfPanelHeight, ImageObserver observer) {
    float alpha = getFadeLevel();
    // Horizon and view height shrink with the fade; at alpha 0.5, horizon is 45 and viewHeight is
    // 67.
    int horizon = (int)(reflectionDepth*alpha);
    int viewHeight = (int)(reflectionSpan*alpha);
    
    int horizontalOffset = panelWidth/2 - 32;
    
    long tick = nowNanos();
    // Snapping time to 500 ms steps makes the spots jump at 2 fps instead of gliding.
    tick -= tick % (1000000L*stepMillis);  // quantize time to 2 fps
    
    float timeFactor = progressOf(tick, 500d);
    
    cacheImage(reflectionImage);
    
    int a = 1535;
    
    // Columns are 55 px apart, shifted by the time factor and drawn at 1535 minus the loop value.
    // Rows are 50 px apart, from 307 px before the horizon to 307 px past it. Each spot is bent by
    // a quadratic in its distance from horizontalOffset, and dimmed by its squared distance from
    // (horizontalOffset, horizon) over 94249, which is 307 squared.
    for (int x=(int)(timeFactor*55f); x<a; x+=55) {
      int y = a-x;
      for (int r=-reflectionMargin; r<horizon+reflectionMargin; r+=50) {
        float dy = (r - viewHeight) / 500f;
        double off = dy * Math.pow(100 * (y-horizontalOffset) / 2020f, 2);
        int py = (int)(off + (r + viewHeight - 150));
        float a2 = 1f - (float)((horizontalOffset-y)*(horizontalOffset-y)+(horizon-py)*(horizon-py)) / 94249f;
        GraphicsUtil.setAlpha(g, alpha*a2);
        g.drawImage(reflectionImage, y, py, observer);
      }
    }
    
    GraphicsUtil.setAlpha(g, 1f);
  }
  
  @Override
  public String getName() {
    return "DiscoJames";
  }

}
