/*
 * Animates snow under one marked nick in a nick list. Flakes fall from that nick's row over the
 * rows below it, down to the row before the next flame- or snow-marked nick or to the list's end.
 * When the run reaches the end, layered piles grow after a delay in its lowest row. drawBackground
 * does all the work on each frame: it checks the markings, scans the list to size the snow area,
 * spawns or stops flakes, and watches the list's last nick so a change there restarts pile growth
 * and fades the old pile out. drawSprite reports true once the channel changes or the nick leaves
 * the list.
 */
package unnamed;

import base.GroupChat;
import base.GroupFrame;
import base.HyperList;
import base.KImage;
import base.TextPanelSpriteSnowNick$IOException;
import base.module.Server;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.image.ImageObserver;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public class SnowNickSprite extends TextPanelSprite {

  private static final long nanosPerMilli = 1000000; // 1 million

  private static final long nanosPerSecond = 1000000000; // 1 billion

  /**
   * Flakes start spawning 4 s after trackStart.
   */
  private static final long spawnDelay = nanosPerSecond * 4;

  /**
   * Piles start growing 8 s after trackStart.
   */
  private static final long flakeHoldTime = nanosPerSecond * 8;

  /**
   * How long an old pile keeps fading after the last nick changes.
   */
  private static final long pileHoldTime = nanosPerSecond * 5;

  /**
   * One layer image per pile index, loaded as pile_0, pile_1 and pile_2.
   */
  private static final String pilePathPrefix = "pics/features/schneewehe/pile_";

  private static final String pileImageExtension = ".png";

  private static final int pileCount = 3;

  private static final int baseIndex = 0;

  private static int[] sinkRange;

  private static final int maxFlakes = 50;

  static {
    try {
      // Bounds of a flake's fall duration, 3500 to 9000, as passed to progressOf.
      sinkRange = new int[] { (int) (1000 * 3.5), (int) (1000 * 9) };
    } catch (TextPanelSpriteSnowNick$IOException e) {
    }
  }

  private static final long fadeDuration = 3 * nanosPerSecond;

  /**
   * Flakes get a random x from 0 up to 150 pixels.
   */
  private static final int maxOffsetX = 150;

  // the snowflake marks are 1-px-wide/high
  private static final int spacing = 1;

  private KImage[] piles;

  /**
   * Height in pixels of each layer, bottom-aligned in the row; replaced by a new zeroed array
   * whenever tracking restarts.
   */
  private int[] pileHeights;

  /**
   * Last nick of the whole list when tracking began.
   */
  private String trackedNick = null;

  /**
   * 0 means not tracking, which blocks spawning.
   */
  private long trackStart = 0;

  /**
   * Start time of the previous pile's fade-out, with sinkHeights holding its layers.
   */
  private long sinkStartTime;

  private int[] sinkHeights;

  private final String nick;

  private final long startTime2;

  private final HyperList list;

  private final GroupFrame frame;

  private final String channelName;

  private ArrayList<Snowflake> flakes;

  /**
   * Set when the nick is no longer found; drawSprite then reports true.
   */
  private boolean nickGone;

  @SuppressWarnings("unchecked")
  public SnowNickSprite(Server server, HyperList list, String nick, GroupFrame frame) {
    super(server, new Hashtable(), 0);

    this.nick = nick;

    startTime2 = nowNanos();

    piles = new KImage[pileCount];

    for (int i = 0; i < piles.length; i++) {
      piles[i] =
          server.getImageFromCacheOrInitAsyncLoading(pilePathPrefix
              + i + pileImageExtension, list);
    }

    pileHeights = new int[piles.length];

    this.list = list;

    // Captured once so drawSprite can detect a channel switch.
    this.channelName = frame.getChannelName();

    this.frame = frame;

    flakes = new ArrayList<Snowflake>();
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
  public void drawBackground(Graphics g, int width,
      int height, ImageObserver obs) {
    // Runs only while the nick has a nicklist effect and none of the listed other markings;
    // otherwise auto-repaint is turned off and nothing is drawn, but the sprite does not end.
    if (list.inhalt.hasNicklistEffekt.contains(nick)
        && !frame.getNicklistMarkings("alien").containsKey(nick)
        && !frame.getNicklistMarkings("dancing")
            .containsKey(nick)
        && !frame.getNicklistMarkings("biglove")
            .containsKey(nick)
        && !list.gc.getNicklistMarkings("butterfly")
            .containsKey(nick)
        && !list.gc.getNicklistMarkings("splashNick")
            .containsKey(nick)
        && !list.gc.getNicklistMarkings("slapPicNick")
            .containsKey(nick)
        && !list.gc.getNicklistMarkings("moskitoBite")
            .containsKey(nick)
        && !list.gc.getNicklistMarkings("monster")
            .containsKey(nick)) {

      setAutoRepaint(true);

      int scroll = list.inhalt.getDelta();

      double offsetX = list.inhalt.getDeltaX();

      String[] items = list.getItems();

      // Expects at least one item; the list's last entry is the nick whose change restarts the
      // piles.
      String lastPersonInList = items[items.length - 1];

      // if person is last: abort
      if (nick.equals(lastPersonInList)) {
        // forget progress
        if (flakes.size() > 0) {
          // With the nick last there are no rows below it, so progress is reset; this only happens
          // when flakes exist.
          flakes.clear();

          trackedNick = null;

          pileHeights = new int[piles.length];

          // stop sinking
          trackStart = 0;
        }

        return;
      }

      // server must be a GroupChat for this cast.
      Hashtable snow =
          ((GroupChat) server).getNicklistMarkings("snowNick");

      // if snow mark is missing, abort
      if (!snow.containsKey(nick)) {
        // forget progress
        if (flakes.size() > 0) {
          flakes.clear();

          trackedNick = null;

          pileHeights = new int[piles.length];

          // stop sinking
          trackStart = 0;
        }

        return;
      }

      Hashtable flameMarks =
          ((GroupChat) server).getNicklistMarkings("flame");

      int nickIndex = -1;

      int lastSnowIndex = 0;

      boolean gotFlame = false;

      boolean trackedNickStillListed = false;

      // Walks down from the nick: lastSnowIndex follows each unmarked row and stops at the row
      // before the first flame- or snow-marked nick, setting gotFlame for either mark. E.g. nick
      // at 2, unmarked rows 3 and 4 and a flame at 5 give lastSnowIndex 4. Because of the break,
      // trackedNickStillListed only sees rows up to that point.
      for (int j = 0; j < items.length; j++) {
        // let see if tracked nick is still in nicklist
        if (trackedNick != null && trackedNick.equals(items[j])) {
          trackedNickStillListed = true;
        }

        // only person (only nick) - starting point
        if (nickIndex == -1) {
          if (nick.equals(items[j])) {
            nickIndex = j;
          }

          // we have found the main person, and look now, how
          // many other persons are following (with snow)
        } else {
          // look for flame
          if (flameMarks.containsKey(items[j])) {
            lastSnowIndex = j - 1;

            gotFlame = true;

            break;
          }

          // look for another snow mark
          if (snow.containsKey(items[j])) {
            lastSnowIndex = j - 1;

            // abort search, we have reached the
            // end
            gotFlame = true;

            break;
          }

          // continue with search
          lastSnowIndex = j;
        }
      }

      // not person (nick) found: abort
      if (nickIndex == -1) {
        nickGone = true;

        return;
      }

      // Equals (lastSnowIndex - nickIndex) rows in pixels: nickIndex 2, lastSnowIndex 5 and row
      // height 20 give 60, the flakes' fall height.
      int itemsUnderMainPerson =
          lastSnowIndex * list.inhalt.getMaxItemHeight()
              - (nickIndex + 1) * list.inhalt.getMaxItemHeight()
              + list.inhalt.getMaxItemHeight();

      long time = nowNanos();

      // Flakes start 3 pixels above the bottom of the nick's own row: (2 + 1) * 20 - 3 = 57 for
      // the example above.
      int baseY =
          (nickIndex + 1) * list.inhalt.getMaxItemHeight() - 3;

      // Works out to about one flake per pixel of fall height: 50 * (60 / 50.0) = 60.
      int maxFlakesAt = (int) (maxFlakes * (itemsUnderMainPerson
          / (double) maxFlakes));

      // instantiate new flakes
      if (flakes.size() < maxFlakesAt && trackStart != 0
          && trackStart + spawnDelay < time) {
        // At most one flake is added per frame, and only once tracking has lasted spawnDelay.
        final Snowflake flake = new Snowflake();

        Snowflake.spawn(flake, time, baseY);

        flakes.add(flake);

        // too many flakes: stop the surplus
      } else if (flakes.size() > maxFlakesAt) {
        // Done flakes are removed along the way. The rest are asked to stop until flakes.size() -
        // maxFlakesAt, counted against the shrinking list, have been stopped. A stopped flake
        // finishes its fall and becomes done at its next reset.
        int stopped = 0;

        Iterator<Snowflake> iter = flakes.iterator();

        while (iter.hasNext()) {
          final Snowflake flake = iter.next();

          if (Snowflake.isDone(flake)) {
            iter.remove();
          }

          if (stopped >= flakes.size() - maxFlakesAt)
            break;

          flake.requestStop();

          stopped++;
        }
      }

      // DRAW SNOWFALL (all flakes)
      Color c = g.getColor();

      g.setColor(Color.white);

      for (final Snowflake flake : flakes) {
        Snowflake.draw(flake, g, itemsUnderMainPerson, time, baseY, offsetX, scroll);
      }

      g.setColor(c);

      String newerTrackedNick;

      // First tracking: spawn and pile timing count from now.
      if (trackedNick == null) {
        newerTrackedNick = lastPersonInList;

        trackedNick = newerTrackedNick;

        // 1. Werden nick verfolgen
        trackStart = time;

        // i. Muss Schneehoehe angefangen werden zu messen.
        pileHeights = new int[piles.length];

        // 2. Andere nick wird verfolgt
      } else if (trackedNick != (newerTrackedNick =
          lastPersonInList)) {
        // make neu (mit stopzeit)
        if (trackedNickStillListed) {
          sinkStartTime = time;

          // sinkHeights keeps the old layer array because pileHeights is pointed at a new zeroed
          // array below, so no copy is needed; the old pile only sinks if its nick is still in the
          // scanned rows.
          sinkHeights = pileHeights;
        }

        trackedNick = newerTrackedNick;

        // i. Muss Schneehoehe neu zaehlen
        // Reset heights
        trackStart = time;

        pileHeights = new int[piles.length];
      }

      // A run that ends at a marked nick gets flakes but no piles.
      if (gotFlame) {
        return;
      }

      // fade out the previous pile while it sinks
      if (sinkStartTime + pileHoldTime > time) {
        // 5000 ms matches pileHoldTime, so the old pile goes from opaque to clear over five
        // seconds, drawn one row above lastSnowIndex.
        double fade = progressOf(sinkStartTime, 5000.0);

        float oldAlpha = GraphicsUtil.getAlpha(g);

        GraphicsUtil.setAlpha(g, (float) (1 - fade));

        drawPiles(g, lastSnowIndex - 1, offsetX, scroll,
            sinkHeights);

        GraphicsUtil.setAlpha(g, oldAlpha);
      }

      // dann anfangen heranzuwachsen
      if (trackStart + flakeHoldTime > time)
        return;

      // Reached only once flakeHoldTime has passed since trackStart.
      updatePiles(g, lastSnowIndex, offsetX, scroll);
    } else {
      setAutoRepaint(false);
    }
  }

  /**
   * Clips to the row at lastSnowIndex and shifts each layer down by the row height minus its layer
   * height, so only its top part shows. With rows 20 high, a layer 5 high is drawn 15 pixels down
   * and 5 pixels stay inside the clip.
   */
  private final void drawPiles(Graphics g, int lastSnowIndex,
      double offsetX, int scroll, int[] srcLayers) {
    try {
      int baseY =
          (lastSnowIndex) * list.inhalt.getMaxItemHeight()
              - scroll;

      int offsetXI = (int) (0 - offsetX - 3);

      Shape oldClip = g.getClip();

      // avoid drawing outside items-part of comp
      g.setClip(new Rectangle(offsetXI, baseY, list.getWidth(),
          list.inhalt.getMaxItemHeight()));

      // draw every layer of pile
      for (int i = 0; i < piles.length; i++) {
        int yOffsetToMakeBottomAligned =
            list.inhalt.getMaxItemHeight() - srcLayers[i];

        int effY = baseY + yOffsetToMakeBottomAligned;

        g.drawImage(piles[i].getImage(), offsetXI + 0 * i,
            effY, list);
      }

      // reset clip
      g.setClip(oldClip);
    } catch (TextPanelSpriteSnowNick$IOException e) {
    }
  }

  /**
   * Draws the current piles, then grows one random layer by a pixel, but only on frames whose
   * millisecond clock is a multiple of 20, so growth speed depends on how often frames land there.
   * A layer stops one pixel below the row height, e.g. at 19 for rows 20 high.
   */
  private final void updatePiles(Graphics g, int lastSnowIndex,
      double offsetX, int scroll) {
    try {
      drawPiles(g, lastSnowIndex, offsetX, scroll, pileHeights);

      // slow growing to peak height
      if (nowNanos() / nanosPerMilli % 20 != 0)
        return;

      // to which layer will it add (random each tick)
      int pileIndexToGrow = (int) (Math.random() * pileHeights.length);

      // do not apply growth if item reached upper area
      // in every item
      if (list.inhalt.getMaxItemHeight()
          - (pileHeights[pileIndexToGrow] + 1) <= 0)
        return;

      pileHeights[pileIndexToGrow]++;
    } catch (TextPanelSpriteSnowNick$IOException e) {
    }
  }

  @Override
  public boolean drawSprite(Graphics g, int width, int height,
      int canvasWidth, int canvasHeight, ImageObserver obs) {
    try {
      // if channel got switched
      if (!frame.getChannelName().equals(channelName))
        return true;

      if (nickGone)
        return true;

      return false;
    } catch (TextPanelSpriteSnowNick$IOException e) {
    }

    return false;
  }

  @Override
  public void kill() {
    try {
      // drawBackground reads both fields, so it is not meant to run after kill.
      piles = null;

      flakes = null;
    } catch (TextPanelSpriteSnowNick$IOException e) {
    }
  }

  /**
   * One falling mark. Its position is derived from the time since startTime + delay, so no
   * per-frame update is stored. A flake that falls past the snow area restarts from the top with
   * new random values.
   */
  private static class Snowflake {
    private int offsetX;

    private int startY;

    private long startTime;

    private int fallDuration;

    private double delay;

    private boolean stopRequested;

    private boolean done;

    public void requestStop() {
      try {
        stopRequested = true;
      } catch (TextPanelSpriteSnowNick$IOException e) {
      }
    }

    /**
     * Also used to respawn: a stop requested earlier becomes done here, though the flake is still
     * reset and keeps drawing until removed. The fall duration is drawn between the two sinkRange
     * bounds.
     */
    private final void reset(long startTime, int startY_) {
      if (stopRequested)
        done = true;

      this.startTime = startTime;

      // The delay of up to 3 s in nanoseconds is added to startTime, so flakes spawned together
      // fall out of step.
      offsetX = (int) (Math.random() * maxOffsetX);

      startY = startY_;

      // delay it a little bit
      delay = Math.random() * (nanosPerSecond * 3);

      // random fall duration within the sink range
      fallDuration =
          (int) (getSinkRange()[0] + Math.random()
              * (getSinkRange()[1] - getSinkRange()[0]));
    }

    /**
     * Moves the flake 100 pixels per unit of progress below startY. With startY 57 and fall height
     * 60 it respawns once y passes 117, i.e. progress above 0.6. Nothing is drawn while progress
     * is 0 or below.
     */
    private final void drawFlake(Graphics g, int fallHeight,
        long time, int baseY, double offsetX, int scroll) {
      try {
        double prog =
            TextPanelSprite.progressOf((long) (startTime + delay),
                fallDuration);

        if (prog > 0) {
          int fallenY = (int) (startY + prog * 100);

          // fallen out of the area: respawn
          if (fallenY > fallHeight + baseY) {
            reset(time, baseY);

            return;
          }

          // x adds the list's horizontal offset; y subtracts scroll so flakes move with the list.
          g.drawRect((int) (this.offsetX + offsetX),
              fallenY - scroll, spacing, spacing);
        }
      } catch (TextPanelSpriteSnowNick$IOException e) {
      }
    }

    public static void spawn(Snowflake flake, long time, int baseY) {
      try {
        flake.reset(time, baseY);
      } catch (TextPanelSpriteSnowNick$IOException e) {
      }
    }

    public static boolean isDone(Snowflake flake) {
      return flake.done;
    }

    public static void draw(Snowflake flake, Graphics g,
        int fallHeight, long time, int baseY, double offsetX,
        int scroll) {
      try {
        flake.drawFlake(g, fallHeight, time, baseY, offsetX,
            scroll);
      } catch (TextPanelSpriteSnowNick$IOException e) {
      }
    }

  }

  @Override
  public String getName() {
    return "SnowNickSprite";
  }

  public static int[] getSinkRange() {
    return sinkRange;
  }

}
