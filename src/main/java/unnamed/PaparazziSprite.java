/*
 * Plays a timed photo-flash effect over a text panel. For the first 0.2 seconds a white flash
 * fades in and a shutter sound plays once. Over the next 0.2 seconds the flash fades out while a
 * scaled, slightly tilted template is drawn with one or two framed photos, a multi-line nick
 * caption and vignette corners on top. The constructor reads every layout value from the params
 * table and fixes each phase boundary relative to one start time. On each frame drawBackground
 * paints the photo first and the flash over it; drawSprite reports true once the 23 seconds have
 * passed, and from twenty seconds on the picture fades out over three seconds.
 */
package unnamed;

import base.KImage;
import base.TextPanel;
import base.TextPanelSpritePaparazzi$Exception;
import base.module.Server;

import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.image.ImageObserver;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class PaparazziSprite extends TextPanelSprite {

  private static final long nanosPerMilli = 1000000; // 1 million

  private static long nanosPerSecond = 1000000000; // 1 billion

  /**
   * Total lifetime; the reveal, flash-end and fade-out times are all offsets from the start time
   * inside this span.
   */
  public final long duration = nanosPerSecond * 23;

  /**
   * Splits the nick parameter into caption lines, so "foo#bar" is drawn as two centred lines.
   */
  private static final String nickSeparator = "#";

  private static final String fontPath = "fonts/muroregular.ttf";

  public String vignettePath =
    "features/paparazzi/vignette_tl.png";

  public String soundPath = "pics/features/paparazzi/snapshot_1x.mp";

  private long startTime;

  private long endTime;

  /**
   * Set to 0.2 s after start: from here the photo is drawn and the flash turns from fading in to
   * fading out.
   */
  private long revealTime;

  /**
   * Set to 0.4 s after start; no white is drawn after this.
   */
  private long flashEndTime;

  /**
   * Set to three seconds before the end, 20 s after start, when the whole picture starts to fade
   * out.
   */
  private long fadeOutTime;

  public KImage template;

  public KImage spareImage;

  private KImage photo;

  public KImage vignette;

  /**
   * Side length of the square photo frame in template pixels; 0 when widthPic is missing.
   */
  private int photoWidth;

  private int photoX, photoY;

  private AudioClip flashSound;

  // optional
  private KImage extraPhoto = null;

  private int extraPhotoWidth;

  private int extraPhotoX, extraPhotoY;

  private String nick;

  /**
   * Also the line spacing between caption lines.
   */
  private int fontSize;

  private int nickX, nickY;

  private Color headlineColor;

  private static Color frameFill;

  private static Color darkOverlay;

  private static Color borderColor;

  static {
    try {
      // Alpha 125 of 255 makes the frame fill and the dark overlay about half transparent.
      frameFill = new Color(236, 236, 236, 125);

      darkOverlay = new Color(0, 0, 0, 125);

      borderColor = new Color(236, 236, 236);
    } catch (TextPanelSpritePaparazzi$Exception e) {
    }
  }

  /**
   * Lets the shutter sound play only once, on the first flash frame drawn before revealTime; if no
   * frame is drawn in that first 0.2 s, it never plays.
   */
  private boolean soundPlayed = false;

  /**
   * Numeric params are decimal strings parsed with Integer.parseInt: a missing or empty entry
   * yields 0, and a non-numeric one throws NumberFormatException out of the constructor.
   */
  @SuppressWarnings("unchecked")
  public PaparazziSprite(Server server, Hashtable params) {
    super(server, params, 0);

    // Every phase time is derived from this single reading, so the phases stay in step with each
    // other.
    startTime = nowNanos();

    endTime = startTime + duration;

    revealTime = startTime + (long) (nanosPerSecond * .2);

    flashEndTime = startTime + (long) (nanosPerSecond * .2) + (long) (nanosPerSecond * .2);

    fadeOutTime = startTime + duration - nanosPerSecond * 3;

    vignette = getPicsImage(vignettePath);

    // template and pic are loaded unconditionally; drawPhoto later reads the template's size and
    // paints both.
    template = getPicsImage((String) params.get("template"));

    String widthPic = (String) params.get("widthPic");

    if (widthPic != null && !widthPic.isEmpty()) {
      photoWidth = Integer.parseInt(widthPic);
    } else {
      photoWidth = 0;
    }

    String startx = (String) params.get("startx");

    if (startx != null && !startx.isEmpty()) {
      photoX = Integer.parseInt(startx);
    } else {
      photoX = 0;
    }

    String starty = (String) params.get("starty");

    if (starty != null && !starty.isEmpty()) {
      photoY = Integer.parseInt(starty);
    } else {
      photoY = 0;
    }

    photo = getPicsImage((String) params.get("pic"));

    // optional
    String picAdd = (String) params.get("picAdd");

    // extraPhoto stays null without picAdd, and drawPhoto then skips the second frame; its width
    // and position are still parsed.
    if (picAdd != null && !picAdd.isEmpty()) {
      extraPhoto = getPicsImage(picAdd);
    }

    String widthPicAdd = (String) params.get("widthPicAdd");

    if (widthPicAdd != null && !widthPicAdd.isEmpty()) {
      extraPhotoWidth = Integer.parseInt(widthPicAdd);
    } else {
      extraPhotoWidth = 0;
    }

    String startAddX = (String) params.get("startAddX");

    if (startAddX != null && !startAddX.isEmpty()) {
      extraPhotoX = Integer.parseInt(startAddX);
    } else {
      extraPhotoX = 0;
    }

    String startAddY = (String) params.get("startAddY");

    if (startAddY != null && !startAddY.isEmpty()) {
      extraPhotoY = Integer.parseInt(startAddY);
    } else {
      extraPhotoY = 0;
    }

    nick = (String) params.get("nick");

    String headlineColorRGB = (String) params.get("headlineColorRGB");

    int headlineColorRGBInt = 0;

    if (headlineColorRGB != null && !headlineColorRGB.isEmpty()) {
      headlineColorRGBInt = Integer.parseInt(headlineColorRGB);
    }

    // The int is read as a packed 0xRRGGBB value for an opaque colour, so a missing entry gives
    // black.
    headlineColor = new Color(headlineColorRGBInt);

    String fontSizeS = (String) params.get("fontSize");

    if (fontSizeS != null && !fontSizeS.isEmpty()) {
      fontSize = Integer.parseInt(fontSizeS);
    } else {
      fontSize = 0;
    }

    String startNickX = (String) params.get("startNickX");

    if (startNickX != null && !startNickX.isEmpty()) {
      nickX = Integer.parseInt(startNickX);
    } else {
      nickX = 0;
    }

    String startNickY = (String) params.get("startNickY");

    if (startNickY != null && !startNickY.isEmpty()) {
      nickY = Integer.parseInt(startNickY);
    } else {
      nickY = 0;
    }

    flashSound = server.getDiscreteSound(soundPath);
  }

  /**
   * Drawing happens in drawBackground; this only reports true once endTime has passed and false
   * before that.
   */
  @Override
  public boolean drawSprite(Graphics g, int width, int height,
    int canvasWidth, int canvasHeight, ImageObserver obs) {
    try {
      // time is up
      if (nowNanos() > endTime) {
        return true;
      }
    } catch (TextPanelSpritePaparazzi$Exception e) {
    }

    return false;
  }

  /**
   * The photo is painted before the flash so the white layer covers it while fading out.
   */
  @Override
  public void drawBackground(Graphics g, int width, int height, ImageObserver obs) {
    try {
      drawPhoto(g, width, height, obs);

      drawFlash(g, width, height);
    } catch (TextPanelSpritePaparazzi$Exception e) {
    }
  }

  /**
   * Before revealTime white is drawn with rising alpha; between revealTime and flashEndTime it is
   * drawn with falling alpha; afterwards nothing is drawn.
   */
  private final void drawFlash(Graphics g, int width, int height) {
    try {
      // implemented with aid of progressOf()
      float alpha = (float) progressOf(startTime, (int) ((nanosPerSecond * .2) / nanosPerMilli));
      // progressOf gets each phase's start and its length in milliseconds: (0.2 * 10^9) / 10^6 =
      // 200 ms, from startTime for the fade-in and from startTime + 0.2 s for the fade-out.
      float beta = (float) progressOf(startTime + (int) (nanosPerSecond * .2),
        (int) ((nanosPerSecond * .2) / nanosPerMilli));

      // Colour and alpha are saved so the reset restores them whether or not white was drawn.
      Color oldColor = g.getColor();
      float oldAlpha = GraphicsUtil.getAlpha(g);

      // ... until end of flash, draw it
      if (nowNanos() <= flashEndTime) {
        // create fade out
        if (nowNanos() > revealTime) {
          // The white is drawn with alpha 1 - beta over the photo already painted this frame.
          GraphicsUtil.setAlpha(g, 1f - beta);

          g.setColor(Color.white);

          g.fillRect(0, 0, width, height);

          // just start playing the sound
        } else {
          if (!soundPlayed) {
            soundPlayed = true;

            flashSound.play();
          }

          // create fade in
          GraphicsUtil.setAlpha(g, alpha);

          g.setColor(Color.white);

          g.fillRect(0, 0, width, height);
        }
      }

      // reset graphics
      g.setColor(oldColor);

      GraphicsUtil.setAlpha(g, oldAlpha);
    } catch (TextPanelSpritePaparazzi$Exception e) {
    }
  }

  /**
   * Before revealTime this only sets and restores alpha, so nothing shows under the flash.
   * Afterwards it paints the border-coloured background, then the template, frames and nick under
   * a scaled and rotated transform. Finally it paints the dark overlay and the vignette corners in
   * panel coordinates.
   */
  private final void drawPhoto(Graphics g, int width, int height, ImageObserver obs) {
    Graphics2D g2 = (Graphics2D) g;

    AffineTransform oldAT2 = g2.getTransform();

    Color oldColor = g.getColor();

    float oldAlpha = GraphicsUtil.getAlpha(g);

    float alpha = 0f;

    // create fade-out
    if (nowNanos() > fadeOutTime) {
      // implemented with aid of progressOf()
      alpha = (float) progressOf(fadeOutTime, (int) ((nanosPerSecond * 3) / nanosPerMilli));

      // Past fadeOutTime the progress runs over (3 * 10^9) / 10^6 = 3000 ms, so everything
      // drawPhoto paints below goes from opaque to clear over the last three seconds.
      GraphicsUtil.setAlpha(g, 1f - alpha);
    }

    // after the reveal time, draw photo
    if (nowNanos() > revealTime) {
      // cache the images for faster drawing
      if (true) {
        // Cached on every frame after the reveal, before any of the three images is painted.
        cacheImage(template.getImage());
        cacheImage(photo.getImage());
        cacheImage(vignette.getImage());
      }

      // background
      // clear panel with border color
      fillBackground(g, width, height, oldColor);

      // scaling of photo
      double factorX = (double) width / (double) template.getWidth(obs);
      double factorY = (double) height / (double) template.getHeight(obs);

      double factor;

      // The larger ratio is used so the template covers the whole panel and overflows the other
      // way: an 800x600 panel and a 400x400 template give factorX 2 and factorY 1.5, so factor 2
      // makes it 800x800.
      if (factorX > factorY) {
        factor = factorX;
      } else {
        factor = factorY;
      }

      // From here on all coordinates, including the params' photo and nick positions, are in
      // template pixels.
      g2.scale(factor, factor);

      {
        // The 356-degree rotation about the template's centre is a 4-degree counter-clockwise turn
        // on screen, since positive Java2D angles turn clockwise with y pointing down.
        g2.translate(0, 0);

        // slight tilt around the template's center
        g2.rotate(Math.toRadians(356), template.getWidth(obs) / 2, template.getHeight(obs) / 2);
      }

      double addTransWidth = 0;

      double addTransHeight = 0;

      // manual correction when out of viewport
      if ((photoY + (double) photoWidth / 1.5) * factor > height) {
        // When photoY + photoWidth / 1.5 falls below the panel, the content moves up so that point
        // lands mid-panel: photoY 250, photoWidth 150 and factor 2 give 700 > 600, so the shift is
        // (700 - 300) / 2 = 200 template pixels.
        addTransHeight = ((photoY + (double) photoWidth / 1.5) * factor - height / 2) / factor;
      }

      if ((photoX + (double) photoWidth / 1.5) * factor > width) {
        // Horizontal overflow moves the template left by its whole excess width: a 400-wide
        // template at factor 2 on a 600-wide panel shifts by (800 - 600) / 2 = 100 template
        // pixels.
        addTransWidth = (template.getWidth(obs) * factor - width) / factor;
      }

      double offsetY = addTransHeight;

      double offsetX = addTransWidth;

      // Template, frames and nick all subtract the same offsets, so they move together.
      template.paint(g2, (int) (0 - offsetX), (int) (0 - offsetY), obs);

      int photoX_ = (int) (photoX - offsetX);

      int photoY_ = (int) (photoY - offsetY);

      drawPhotoFrame(g2, photo, photoX_, photoY_, photoWidth, obs, oldColor, factor);

      // optional
      if (extraPhoto != null) {
        int extraPhotoX_ = (int) (extraPhotoX - offsetX);

        int extraPhotoY_ = (int) (extraPhotoY - offsetY);

        drawPhotoFrame(g2, extraPhoto, extraPhotoX_, extraPhotoY_, extraPhotoWidth, obs, oldColor, factor);
      }

      // g is the same object as g2, so the caption is scaled, rotated and shifted like the photos.
      drawNick(g, oldColor, factor, offsetX, offsetY);

      // reset transform to draw unscaled
      g2.setTransform(oldAT2);

      // Uses the colour the graphics held on entry: when its sumChannels is below 300,
      // half-transparent black darkens the whole panel.
      boolean isBlack = MyUtil.sumChannels(oldColor) < 300;

      if (isBlack) {
        g.setColor(darkOverlay);

        g.fillRect(0, 0, width, height);

        // reset
        g.setColor(oldColor);
      }

      // Drawn after the transform reset, so the corners follow the panel, not the tilted template.
      drawVignetteCorners(width, height, obs, g2, oldAT2, factorX, factorY);

      // reset the transform
      g2.setTransform(oldAT2);
    }

    // reset graphics
    GraphicsUtil.setAlpha(g, oldAlpha);
  }

  /**
   * Fills with the opaque border colour, which stays visible wherever the shifted and tilted
   * template leaves the panel uncovered.
   */
  private final void fillBackground(Graphics g, int width, int height, Color oldColor) {
    try {
      g.setColor(borderColor);

      g.fillRect(0, 0, width, height);

      // reset
      g.setColor(oldColor);
    } catch (TextPanelSpritePaparazzi$Exception e) {
    }
  }

  /**
   * StringTokenizer drops empty pieces. Each piece is centred on nickX, and line i sits at nickY +
   * i * fontSize in template pixels, so "foo#bar" with fontSize 20 puts baselines at nickY and
   * nickY + 20.
   */
  private final void drawNick(Graphics g, Color oldColor, double factor, double offsetX, double offsetY) {
    try {
      Font oldFont = g.getFont();

      g.setFont(server.getFont(fontPath, true, false, fontSize));

      g.setColor(headlineColor);

      StringTokenizer st = new StringTokenizer(nick, nickSeparator, false);

      Vector<String> stS = new Vector<String>();

      while (st.hasMoreTokens()) {
        stS.addElement(st.nextToken());
      }

      for (int i = 0; i < stS.size(); i++) {
        String n1 = stS.elementAt(i);

        int widthOfName = g.getFontMetrics().stringWidth(n1);

        g.drawString(n1, (int) (nickX - (double) widthOfName / 2 - offsetX),
          (int) (nickY - offsetY) + (i * fontSize));
      }

      // reset
      g.setColor(oldColor);

      g.setFont(oldFont);
    } catch (TextPanelSpritePaparazzi$Exception e) {
    }

  }

  /**
   * Paints one vignette image four times, rotated 0, 270, 90 and 180 degrees about its own centre.
   * Each corner starts again from oldAT2 so none inherits another's transform. The separate
   * factorX and factorY stretch it with the panel.
   */
  private final void drawVignetteCorners(int width, int height, ImageObserver obs, Graphics2D g2, AffineTransform oldAT2,
    double xFactor, double yFactor) {
    try {
      // TOP LEFT - normal
      if (true) {
        g2.setTransform(oldAT2);

        g2.scale(xFactor, yFactor);

        vignette.paint(g2, 0, 0, obs);
      }

      // BOTTOM LEFT
      if (true) {
        g2.setTransform(oldAT2);

        // translation happens with old rotation
        g2.translate(0, height - vignette.getHeight(obs));

        // 270 degrees
        g2.rotate(Math.toRadians(270), (double) vignette.getWidth(obs) / 2,
          (double) vignette.getHeight(obs) / 2);

        g2.scale(xFactor, yFactor);

        // transform will be applied to img:
        vignette.paint(g2, 0, 0, obs);
      }

      // TOP RIGHT
      if (true) {
        g2.setTransform(oldAT2);

        // translation happens with old rotation
        g2.translate(width - vignette.getWidth(obs), 0);

        // 90 degrees
        g2.rotate(Math.toRadians(90), (double) vignette.getWidth(obs) / 2,
          (double) vignette.getHeight(obs) / 2);

        g2.scale(xFactor, yFactor);

        // transform will be applied to img:
        vignette.paint(g2, 0, 0, obs);
      }

      // BOTTOM RIGHT
      if (true) {
        g2.setTransform(oldAT2);

        // translation happens with old rotation
        g2.translate(width - vignette.getWidth(obs), height - vignette.getHeight(obs));

        // 180 degrees
        g2.rotate(Math.toRadians(180), (double) vignette.getWidth(obs) / 2,
          (double) vignette.getHeight(obs) / 2);

        g2.scale(xFactor, yFactor);

        // transform will be applied to img:
        vignette.paint(g2, 0, 0, obs);
      }
    } catch (TextPanelSpritePaparazzi$Exception e) {
    }

  }

  /**
   * A square frame: a translucent fill, then the image drawn 2 pixels larger on every side, then a
   * 3-pixel ring outside the square. For photoWidth 100 at (10, 10) the image spans 8 to 112 and
   * the ring covers 7 to 10 and 110 to 113, hiding the 2-pixel overhang.
   */
  private final void drawPhotoFrame(Graphics g, KImage img, int photoX_, int photoY_, int photoWidth,
    ImageObserver obs, Color oldColor, double factor) {
    try {
      Graphics2D g2 = (Graphics2D) g;

      // Antialiasing is switched on for the ring's edges and restored afterwards.
      boolean oldAsmg = GraphicsUtil.isAntialias(g2);

      GraphicsUtil.setAntialias(g2, true);

      // correction for better look (also minus in below)
      int correction = 2;

      // fill background, under the photo
      g.setColor(frameFill);

      g.fillRect(photoX_, photoY_, photoWidth, photoWidth);

      // take cut shadow image
      TextPanel.drawQuadCut(g, img, photoX_ - correction, photoY_ - correction, photoWidth + correction * 2, obs,
        new KImage.PaintParams(obs));

      // border large (trick of diff with new Area)
      {
        int correction2 = 3;

        g.setColor(borderColor);

        Area part1 = new Area(new Rectangle2D.Float(photoX_ - correction2, photoY_ - correction2, photoWidth
          + correction2 * 2, photoWidth + correction2 * 2));

        // Subtracting the inner square leaves only the ring, so the photo inside is not painted
        // over.
        part1.subtract(new Area(new Rectangle2D.Float(photoX_, photoY_, photoWidth, photoWidth)));

        g2.fill(part1);
      }

      // reset
      g.setColor(oldColor);

      // reset
      GraphicsUtil.setAntialias(g2, oldAsmg);
    } catch (TextPanelSpritePaparazzi$Exception e) {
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
    return true;
  }

  @Override
  public String getName() {
    return "Paparazzi";
  }

  @Override
  public void kill() {
  }
}
