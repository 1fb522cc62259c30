/*
 * Animates a glowing heart that floats over a channel list, homes in on the row whose entry starts
 * with the configured name, and then pulses there while a beam runs from the panel's bottom centre
 * to it. drawBackground scrolls the list on the first frame, advances the position through
 * computePosition, and draws a soft shadow of the list items in a small box around the heart.
 * drawSprite then advances the timed phases, dims the rest of the panel and draws the heart and
 * beam. By elapsed time the phases are: fade-in over 1.75 s, flash at 11 s, pulse and settle from
 * 18.7 s, and fade-out from 22 s. drawSprite returns true when the group frame shows another
 * channel or when 80% of the fade-out has run.
 */
package unnamed;

import base.GroupFrame;
import base.HyperList;
import base.KImage;
import base.TextPanelSpriteHeartLight$NullPointerException;
import base.module.Protocol;
import base.module.Server;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.image.ImageObserver;
import java.util.Hashtable;

public class HeartLightSprite extends AbstractSprite {
  // tuning
  private final double swayFactor = 2.0+Math.random();
  /**
   * These, together with swayFactor, are random per instance, so separate hearts do not move in
   * step.
   */
  private final double bobFactor = 2.5+Math.random()*2.0;
  private final double sinkFactor = -0.9-Math.random();

  /**
   * computePosition passes this as the swing cap; before the flash it is divided by 1.5, giving
   * 80.
   */
  private final static double MAX_SWING = 120.0;

  /**
   * Added to fadeOutLeadMillis, this gives a 27000 ms beam duration. Fade-out begins when 5000 ms
   * remain, at 22000 ms elapsed.
   */
  private final static long shakeStartMillis = 22000L;

  private final static float minScale = 0.5f;

  private final static float maxScale = 0.85f;

  private final static long fadeOutLeadMillis = 5000L;

  private final static double fadeInMillis = 1750d;

  private final static int pulsePeriodMillis = 1200;

  // position / movement / animation
  private KImage heartImage;

  private KImage beamImage;

  private long beamDurationMillis;

  private FlyingSprite.Position currentPosition;

  /**
   * Millisecond time of the previous step, shared by computePosition and updateFadeOut so that
   * stepTowards gets the time since the last step.
   */
  private long lastUpdate;

  private long fadeStart;

  private boolean fadingOut = false;

  private float scale = 1.0f;

  private float alpha = 0.f;

  // environment
  private HyperList hyperList;

  private FlyingSprite.Position displayPosition;

  private String entryName;

  private boolean flashed = false;

  /**
   * Vertical goal of the idle drift. It flips between baseDelta and baseDelta plus the panel
   * height whenever the heart comes within 5 px of it.
   */
  private double targetY = 0;

  private boolean firstFrame = true;

  private int baseDelta;

  private FlyingSprite.Position targetPosition;

  private String channelName;

  private long pulseStart;

  /**
   * Cleared after the first feedback message, so at most one is sent.
   */
  private Boolean sendFeedback = false;

  private FlyingSprite.Position anchor;

  private boolean fadingIn = true;

  private GroupFrame groupFrame;

  private boolean pulsing = false;
  
  public HeartLightSprite(Server server, Hashtable params, GroupFrame groupFrame) {
    super(server, params, 0);

    heartImage = server.getImage("pics/features/heart-light/heart_light.png");
    beamImage = server
        .getImage("pics/features/heart-light/beam.png");
    
    // params must hold the HyperList. Name, ChannelName and SendFeedback are optional and keep
    // their defaults when absent.
    hyperList = (HyperList) params.get("HyperList");
    
    this.groupFrame = groupFrame;
    
    if (params.containsKey("Name"))
      entryName = (String) params.get("Name");
    
    if (params.containsKey("ChannelName"))
      channelName = (String) params.get("ChannelName");
    
    if (params.containsKey("SendFeedback"))
      sendFeedback = (Boolean) params.get("SendFeedback");
    
    beamDurationMillis = shakeStartMillis+fadeOutLeadMillis;

    displayPosition = new FlyingSprite.Position(0, 0);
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

  @Override
  public void drawBackground(Graphics g, int panelWidth, int panelHeight, ImageObserver observer) {
    // delta is the list's vertical scroll offset. It is read again after scrollToChannel because
    // that call may have moved the list.
    int delta = hyperList.inhalt.getDelta();
    
    if (firstFrame) {
      firstFrame = false;
      scrollToChannel(panelHeight, delta);
      
      delta = hyperList.inhalt.getDelta();
    }
    
    // On the first call the heart starts at the bottom centre in list coordinates, and the current
    // scroll becomes the base of the up-and-down drift.
    if (currentPosition == null) {
      currentPosition = new FlyingSprite.Position(panelWidth/2, panelHeight+delta);
      displayPosition = currentPosition;
      targetY = delta;
      baseDelta = delta;
    }
    
    targetPosition = currentPosition;
    // While fading out, the heart stops moving and keeps its last position.
    if (!fadingOut)
      targetPosition = computePosition(panelWidth, panelHeight);

    displayPosition.posX = targetPosition.posX - hyperList.inhalt.getDeltaX();
    displayPosition.posY = targetPosition.posY - delta;
    
    float ha = GraphicsUtil.getAlpha(g);
    
    if (fadingOut)
      GraphicsUtil.setAlpha(g, alpha*0.4f);
    
    // The shadow shifts by a fifteenth of the heart's distance from the centre. A heart 150 px
    // right of centre gives xoffs -10, so the items are drawn 10 px to the right.
    int xoffs = (int)(panelWidth/2-displayPosition.posX)/15;
    int yoffs = -4;
    
    Shape oldClip = g.getClip();
    // Clips to a 54x44 box centred on the heart, then draws the list nine times at 1 px offsets
    // with a 13% black colour, giving a blurred shadow only inside that box.
    g.setClip(new Rectangle((int)displayPosition.posX-54/2, (int)displayPosition.posY-44/2, 54, 44));
    
    for (int x=-1; x<2; x++)
      for (int y=-1; y<2; y++)
        hyperList.inhalt.drawAllItems(g, panelWidth, 0, hyperList.inhalt.getEntrys().size(), new Color(0f, 0f, 0f, 0.13f), 0-xoffs+x, yoffs+y);
    
    g.setClip(oldClip);
    
    GraphicsUtil.setAlpha(g, ha);
  }
  
  @Override
  public boolean drawSprite(Graphics g, int xx, int yy, int panelWidth, int panelHeight, ImageObserver observer) {
    GroupFrame frame = groupFrame;
    
    // A changed channel returns true before anything is drawn. A missing ChannelName leaves
    // channelName null, which also returns true on the first frame.
    if (!frame.getChannelName().equals(channelName))
      return true;
    
    cacheImage(heartImage.getImage());
    cacheImage(beamImage.getImage());
    
    if (pulsing && !fadingOut)
      scale = getPulseScale();
    
    int squareSize = Math.round(heartImage.getWidth(observer)*scale);
    int squareSize2 = Math.round(heartImage.getHeight(observer)*scale);
    
    // At 11000 ms elapsed the heart is marked flashed and the pulse clock starts.
    if (!fadingOut && !flashed) {
      float timeFactor = 11000f-(float)getElapsedMillis();
      if (timeFactor <= 0) {
        flashed = true;
        pulseStart = nowNanos();
      }
    }
    
    if (!fadingOut && beamDurationMillis-getElapsedMillis() <= fadeOutLeadMillis) {
      fadingOut = true;
      fadeStart = nowNanos();
    }
    
    if (fadingIn)
      updateFade();
    
    // updateFadeOut returns true once 4000 ms (80% of the 5000 ms lead) have passed.
    if (fadingOut && updateFadeOut())
      return true;
    
    // begin actual drawing, get position
    int xPos = (int)targetPosition.posX-xx;
    // Uses targetPosition from the last drawBackground, offset by the sprite origin, so
    // drawBackground must run before the first drawSprite.
    int yPos = (int)targetPosition.posY-yy;
    
    float oldAlpha = 1.f;
    // Alpha is changed only while fading; the old value is saved and restored after the beam.
    if (fadingOut || fadingIn) {
      oldAlpha = GraphicsUtil.getAlpha(g);
      GraphicsUtil.setAlpha(g, alpha);
    }
    
    drawDarkening(g, panelWidth, panelHeight, squareSize, squareSize2, xPos, yPos);
    
    Graphics2D g2d = (Graphics2D)g.create();
    
    int x = xPos-squareSize/2;
    int y = yPos-squareSize2/2;
    AffineTransform transform = new AffineTransform();
    transform.translate(x, y);
    transform.scale(scale, scale);
    
    GraphicsUtil.setAntialias(g2d, true);
    g2d.drawImage(heartImage.getImage(), transform, observer);
    
    AffineTransform afb = beamTransform(panelWidth, panelHeight, squareSize2, xPos, yPos, observer);
    
    // The beam is left out during the fade-out; g's alpha is put back whenever a fade changed it.
    if (!fadingOut)
      g2d.drawImage(beamImage.getImage(), afb, observer);
    if (fadingOut || fadingIn)
      GraphicsUtil.setAlpha(g, oldAlpha);
    
    GraphicsUtil.setAntialias(g2d, false);
    
    return false;
  }

  /**
   * Maps the beam from the panel's bottom centre up to 50 px above the heart's lower edge. The
   * beam is scaled vertically to that span and sheared so its top is centred on xPos. Example:
   * panelHeight 400, yPos 150 and a 40 px heart give a span of 400-150-20+50 = 280; a 140 px beam
   * is then scaled by 2.
   */
  private final AffineTransform beamTransform(int panelWidth, int panelHeight, int squareSize2, int xPos, int yPos, ImageObserver observer) {
    try {
      int beamBaseWidth = beamImage.getWidth(observer);
      int beamHeight = beamImage.getHeight(observer);
      
      AffineTransform transform = new AffineTransform();
      
      int vSpan = panelHeight - yPos - squareSize2/2 + 50;
      double targetRatio = ((double) vSpan/(double)beamHeight);
      int hSpan = panelWidth/2 - xPos;
      double rotateRelation = (hSpan/(double)beamHeight);
      transform.translate(panelWidth/2-beamBaseWidth/2 - (int)Math.round(beamHeight*rotateRelation), panelHeight - beamHeight*targetRatio);
      transform.scale(1, targetRatio);
      transform.shear(rotateRelation, 0);
      
      return transform;
    } catch (TextPanelSpriteHeartLight$NullPointerException exc) {}
    return null;
  }

  private final void updateFade() {
    try {
      long tick = (long)getElapsedMillis();
      
      // Fade-in progress over 1750 ms. At 1.0 fading in stops and alpha keeps its last value.
      double timeFactor = (double) tick / fadeInMillis;
      if (timeFactor >= 1.0) {
        fadingIn = false;
        return;
      }
      
      // Alpha is carried in the x field of a Position and read back from posX after the lerp.
      FlyingSprite.Position po = FlyingSprite.lerpPosition(1.0, 0.0, 20.0, new FlyingSprite.Position(alpha, 0.0, scale), (float) timeFactor);
      alpha = (float) po.posX;
    } catch (TextPanelSpriteHeartLight$NullPointerException exc) {}
  }

  private final boolean updateFadeOut() {
    try {
      long tickFrom = fadeStart;
      long tick = (long) elapsedMillis(tickFrom);
      
      // Fade-out progress over the 5000 ms lead; the sprite ends at 0.8 rather than waiting for
      // 1.0.
      double timeFactor = (double) tick / (double)fadeOutLeadMillis;
      if (timeFactor >= 0.8) 
        return true;

      // Alpha and scale are stepped together through the Position fields, and lastUpdate is
      // refreshed after the step.
      FlyingSprite.Position po1 = FlyingSprite
          .stepTowards(0d, 0d, 20d, new FlyingSprite.Position(alpha, 0d, scale), (float) timeFactor,
              1.0, nowNanos() / 1000000L, lastUpdate);
      lastUpdate = nowNanos()/1000000L;
      alpha = (float) po1.posX;
      scale = (float) po1.scale;
      return false;
    } catch (TextPanelSpriteHeartLight$NullPointerException exc) {}
    return false;
  }

  /**
   * Covers the panel with black at 70% of the heart's alpha, except for the heart's scaled box.
   * Four rectangles are used: above the box, left of it, below it and right of it.
   */
  private final void drawDarkening(Graphics g, int panelWidth, int panelHeight, int squareSize, int squareSize2, int xPos, int yPos) {
    try {
      g.setColor(new Color(0f, 0f, 0f, 0.7f*alpha));
      // top
      g.fillRect(0, 0, panelWidth, yPos-squareSize2/2);
      g.fillRect(0, yPos-squareSize2/2, xPos-squareSize/2, panelHeight-(yPos-squareSize2/2+1));
      g.fillRect(xPos-squareSize/2, Math.round(yPos+squareSize2/2f) + (squareSize2%2==0?0:0), (int)(panelWidth-(xPos-squareSize/2f+1)), (int)(panelHeight-(yPos+squareSize2/2f+1)));
      g.fillRect((int)(xPos+Math.ceil(squareSize/2f)), (int)Math.ceil(yPos-squareSize2/2f), (int)(panelWidth-(xPos+squareSize/2f)), squareSize2);
    } catch (TextPanelSpriteHeartLight$NullPointerException exc) {}
  }

  /**
   * Scrolls so the matched row sits mid-panel when it lies within one row height of either visible
   * edge, or beyond. pos is index[1] times the largest item height; for example 20*24 = 480, which
   * on a 300 px panel sets delta to 330.
   */
  final private void scrollToChannel(int panelHeight, int delta) {
    int[] index = hyperList.inhalt.getIndicesOfFirstVisibleStartingWith(
        entryName, 0);
    if (index != null) {
      int h = hyperList.inhalt.getMaxItemHeight();

      int pos = index[1] * h;

      if (pos - h <= delta || pos + h >= delta + panelHeight)
        hyperList.inhalt.setDelta(pos - panelHeight / 2);
    }
  }
  
  /**
   * Within each 1200 ms: 1.0 for 150 ms, 1.25 for 250 ms, 1.0 for 250 ms, then 1.25 easing down by
   * 0.25 per 650 ms. For example, x = 975 gives 1.25-0.125 = 1.125, and the period ends near 1.04.
   */
  final private float getPulseScale() {
    try {
      int x = getElapsedMillis() % pulsePeriodMillis;
      int a = 150;
      int b = a + 250;
      int c = b + 250;
      
      if (x < a)
        return 1.f;
      
      if (x < b)
        return 1.25f;
      
      if (x < c)
        return 1.f;
      
      return 1.f + (0.25f - 0.25f * Math.min((x-c)/650.0f, 1.f));
    } catch (TextPanelSpriteHeartLight$NullPointerException exc) {}
    return 0.f;
  }

  private FlyingSprite.Position computePosition(int panelWidth, int panelHeight) {
    // seek towards target
    long tick = nowNanos()/1000000L;
    
    long shakeTimeMillis = beamDurationMillis-5000-tick;

    double preShake = FlyingSprite.lissajousCoord(swayFactor, bobFactor, sinkFactor, shakeTimeMillis);

    double preShake2;
    
    // xx swings between a quarter and three quarters of the width on a sine. Before the flash the
    // sine follows the clock; after it, the phase comes from the time since pulseStart plus an
    // offset fixed by pulseStart.
    if (flashed) {
      double flashTick = elapsedMillis(pulseStart);
      preShake2 = Math.sin(flashTick/400.0 + (pulseStart/1000000L/250.0));
    } else preShake2 = Math.sin(tick/250.0);

    double shakeFactor = 1.0;
    
    // Pulsing starts at 18700 ms elapsed. pulseTimeFactor then grows by 1 every 500 ms, so the
    // move onto the row takes 500 ms.
    float timeFactor = 18700f-(float)getElapsedMillis();
    pulsing = timeFactor <= 0;
    float pulseTimeFactor = Math.abs(timeFactor/500f);

    FlyingSprite.Position newPosition2 = null;
    double xx = panelWidth / 2 + preShake2 * panelWidth / 4.0;
    double yy = targetY;

    int[] index = hyperList.inhalt.getIndicesOfFirstVisibleStartingWith(
        entryName, 0);

    boolean updateXwithConstant = true;
    // After the flash, y targets one row above the matched entry plus half the heart's height.
    // Once pulsing, x moves to half the entry's width, plus 30 px if it has prefix icons, and the
    // feedback message goes out once.
    if (flashed && index != null) {
      if (index != null) {
        if (pulsing) {
          if (anchor == null)
            anchor = currentPosition;
          
          Rectangle bounds = hyperList.inhalt
              .getSizeOfElementAt(index[1]);
          if (bounds != null) {
            int dx = hyperList.inhalt.hasPrefixIcons(index[1]) ? 30 : 0;
            xx = dx + bounds.getWidth()/2;
            updateXwithConstant = false;
            
            if (sendFeedback) {
              sendChannelFeedback(channelName);
              sendFeedback = false;
            }
          }
        }
        yy = (index[1] - 1)
            * hyperList.inhalt.getMaxItemHeight()
            + heartImage.getHeight(null) / 2;
      }
    }

    // While pulsing, the heart lerps from the anchor, where it was when pulsing began, to the row.
    // Otherwise it steps from the current position with a swing cap of 120 after the flash and 80
    // before it.
    if (pulsing && index != null) {
      if (index != null) {
        if (anchor == null)
          anchor = currentPosition;
        newPosition2 = FlyingSprite.lerpPosition(xx, yy, shakeFactor, anchor,
            Math.min(pulseTimeFactor, 1.f));
      }
    }
    else
      newPosition2 = FlyingSprite.stepTowards(xx,
          yy, shakeFactor, currentPosition, 0.1f,
          MAX_SWING/(flashed ? 1.0 : 1.5), tick, lastUpdate);
    
    
    // Unless x came from the row's bounds, x is forced to the sine value, so only y is eased.
    if (updateXwithConstant)
        newPosition2.posX = xx;
    
    lastUpdate = tick;
    
    this.currentPosition = newPosition2;

    if (Math.abs(this.currentPosition.posY - targetY) <= 5) {
      if (targetY == (double) baseDelta)
        targetY = (double) panelHeight + baseDelta;
      else
        targetY = baseDelta;
    }

    return newPosition2;
  }

  /**
   * Builds a HEARTLIGHT_DONE protocol message carrying the channel name and puts it to the server;
   * the caught exception type is dropped.
   */
  public void sendChannelFeedback(String channelName)
  {
    try
    {
      Protocol out = super.server.getProtocolTranscoder().newProtocol_2("HEARTLIGHT_DONE");
      out.setString("CHANNEL_NAME", channelName);
      super.server.put(out);
    }
    catch (TextPanelSpriteHeartLight$NullPointerException exc)
    {
    }
  }

  @Override
  public String getName() {
    return "HeartLight";
  }

}
