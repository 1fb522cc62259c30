/*
 * Animates a snowball thrown at a nick in the nick list. For the first five seconds drawSprite
 * draws a glove and a snowball in three timed phases. Once appearAtNanos passes, the sprite marks
 * itself started and registers with the nick list, and drawBackground then paints the snow image
 * at a random x on the nick's row. endNanos and fadeStartNanos are set only at that start, so
 * paintSnowball depends on started being true. The sprite's run ends when its life runs out or the
 * channel check reports a change.
 */
package unnamed;

import base.GroupFrame;
import base.HyperList;
import base.KImage;
import base.TextPanel;
import base.TextPanelSpriteSnowball$IOException;
import base.module.Server;

import java.awt.Graphics;
import java.awt.image.ImageObserver;
import java.util.Hashtable;
import java.util.Random;

public class SnowballSprite extends AbstractSprite {
   private static final long NANOS_PER_MILLI = 1000000L;
   /**
    * All timings are in nanoseconds: 5 s until the throw, 900 s (15 min) on screen counted from
    * the start, and 3 s before the glove starts moving.
    */
   public final long appearDelayNanos = 5000000000L;
   public final long lifeNanos = 900000000000L;
   /**
    * The last 300 s of the life fade, so fading begins 600 s after the start.
    */
   public final long fadeNanos = 300000000000L;
   public final long warnNanos = 3000000000L;
   public final long stepNanos = 800000000L;
   private final String gloveImagePath = "features/schneeball/handschuh.gif";
   private final String gloveAnimImagePath = "features/schneeball/handschuh_ani.gif";
   private final String snowballImagePath = "features/schneeball/schneeball.png";
   private final String snowNickImagePath = "features/schneeball/schnee_nick.png";
   /**
    * Set once in the constructor; every glove phase and the start moment are measured against it.
    */
   private long appearAtNanos;
   private long endNanos;
   private long fadeStartNanos;
   private KImage gloveImage;
   private KImage gloveAnimImage;
   private KImage snowballImage;
   private KImage snowNickImage;

   /**
    * Flips once, in drawSprite. It switches drawSprite from the glove animation to the life check
    * and lets drawBackground paint.
    */
   public boolean started = false;
   private HyperList nicklist;
   private int nickY;
   private String nick;
   public int targetY = 0;
   /**
    * -1 means not chosen yet; drawBackground picks it on its first painted frame and keeps it, so
    * the snow stays put.
    */
   public int randomX = -1;
   /**
    * Counts frames on which the static glove was drawn during the middle phase, stopping at two.
    */
   public int gloveFrames;
   private final GroupFrame groupFrame;
   private String channelName;

   public SnowballSprite(GroupFrame groupFrame, Server server, TextPanel target, Hashtable p) {
      super(server, p, 0);
      this.appearAtNanos = nowNanos() + appearDelayNanos;
      this.nicklist = groupFrame.getNicklist();
      this.nick = (String)p.get("nick");
      // nickY is read once here. targetY adds the list's current scroll delta so paintSnowball can
      // subtract the live delta: nickY 40 with delta 100 gives 140, and a later delta of 120
      // paints at y 20.
      this.nickY = nicklist.getYPosOnScreen(nick);
      this.gloveImage = getPicsImage(gloveImagePath);
      this.gloveAnimImage = getPicsImage(gloveAnimImagePath).copy();
      this.snowballImage = getPicsImage(snowballImagePath);
      this.snowNickImage = getPicsImage(snowNickImagePath);
      this.targetY = nickY + nicklist.inhalt.getDelta();
      this.gloveFrames = 0;
      this.groupFrame = groupFrame;
      this.channelName = groupFrame.getChannelName();
   }

   @Override
   public void drawBackground(Graphics g, int pageWidth, int pageHeight, ImageObserver io) {
      try {
         if (!started) {
            return;
         }
         if (randomX == -1) {
            Random r = new Random();
            // nextInt needs a positive bound, so this expects pageWidth above 20; the result lies
            // in 0 to pageWidth-21.
            randomX = r.nextInt(pageWidth - 20);
         }
         paintSnowball(g, pageWidth, pageHeight, io);
      } catch (TextPanelSpriteSnowball$IOException e) {
         return;
      }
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
  public boolean drawSprite(Graphics g, int pageWidth, int pageHeight, int offScreenWidth, int offScreenHeight, ImageObserver io) {
      if (!this.started) {
         this.paintGlove(g, pageWidth, pageHeight, offScreenWidth, offScreenHeight, io);
         long now = nowNanos();
         // On the first frame past appearAtNanos the life window is fixed from this moment and the
         // sprite is added to the nick list, keyed by the current time as a string.
         if (now > appearAtNanos) {
            started = true;
            endNanos = now + lifeNanos;
            fadeStartNanos = endNanos - fadeNanos;
            nicklist.addSprite(now + "", this);
            // true here is the same value returned later when the life ends or the channel
            // changes.
            return true;
         }
      } else {
         return nowNanos() > endNanos || channelChanged();
      }
      // Before the start, the only way to finish is a channel change.
      return this.channelChanged();
   }

   private final boolean channelChanged() {
      try {
         return channelName != groupFrame.getChannelName();
      } catch (TextPanelSpriteSnowball$IOException e) {
         return false;
      }
   }

   private final void paintSnowball(Graphics g, int pageWidth, int pageHeight, ImageObserver io) {
      int deltaY = this.nicklist.inhalt.getDelta();
      long now = nowNanos();
      final float oldAlpha = GraphicsUtil.getAlpha(g);
      // During the last 300 s the alpha is lowered by the progress since fadeStartNanos.
      if (now > fadeStartNanos) {
         GraphicsUtil.setAlpha(g, 1f - progressOf(endNanos - fadeNanos, 300000.0));
      }
      cacheImage(this.snowNickImage.getImage());
      this.snowNickImage.paint(g, (int) (randomX - this.nicklist.inhalt.getDeltaX()), this.targetY - deltaY, io);
      // Restores the alpha read above so later painting on the same Graphics is not faded.
      GraphicsUtil.setAlpha(g, oldAlpha);
   }

   private final void paintGlove(Graphics g, int pageWidth, int pageHeight, int offScreenWidth, int offScreenHeight, ImageObserver io) {
      long now = nowNanos();
      // Last 1.2 s before the throw: the animated glove shows and the snowball follows a
      // figure-eight path whose size comes from the off-screen margin and the nick's distance from
      // the page bottom.
      if (now > (appearAtNanos - 1200000000L)) {
         cacheImage(this.gloveAnimImage.getImage());
         this.gloveAnimImage.paint(g, pageWidth, pageHeight, this.gloveAnimImage.getWidth(io), this.gloveAnimImage.getHeight(io), io);
         float progress = progressOf(appearAtNanos - 1200000000L, (int) (1200000000L / NANOS_PER_MILLI));
         FlyingSprite.Position current = FlyingSprite.figureEightPoint(offScreenWidth - pageWidth + 10, pageHeight - this.nickY, progress, null);
         cacheImage(this.snowballImage.getImage());
         this.snowballImage.paint(g, (int) (pageWidth + current.posX), (int) (pageHeight + current.posY), this.snowballImage.getWidth(io), this.snowballImage.getHeight(io), io);
      } else if (now > (appearAtNanos - appearDelayNanos + warnNanos)) {
         if (this.gloveFrames == 0 || this.gloveFrames == 1) {
            cacheImage(this.gloveImage.getImage());
            this.gloveImage.paint(g, pageWidth, pageHeight, this.gloveImage.getWidth(io), this.gloveImage.getHeight(io), io);
            this.gloveFrames++;
         }
         cacheImage(this.gloveAnimImage.getImage());
         this.gloveAnimImage.paint(g, pageWidth, pageHeight, this.gloveAnimImage.getWidth(io), this.gloveAnimImage.getHeight(io), io);
         float progress = progressOf(appearAtNanos - 2000000000L, 500.0);
         cacheImage(this.snowballImage.getImage());
         this.snowballImage.paint(g, (int) (pageWidth - 2 * progress), (int) (pageHeight + 3 * progress), this.snowballImage.getWidth(io), this.snowballImage.getHeight(io), io);
      } else {
         cacheImage(this.gloveImage.getImage());
         this.gloveImage.paint(g, pageWidth, pageHeight, this.gloveImage.getWidth(io), this.gloveImage.getHeight(io), io);
         cacheImage(this.snowballImage.getImage());
         this.snowballImage.paint(g, pageWidth, pageHeight, this.snowballImage.getWidth(io), this.snowballImage.getHeight(io), io);
      }
   }

   @Override
   public String getName() {
      return "SnowBall";
   }

}
