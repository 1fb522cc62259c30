/*
 * Draws a rectangular box from up to nine position images (four corners, four edges, a center)
 * plus an optional background fill, configured by a box id whose text after the first dot becomes
 * a property table. Instances are cached per id and image type in a static table. The constructor
 * parses the id, reads its properties, builds each image path and preloads the images through the
 * static Server. paint fetches the images, measures them, optionally snaps the size, fills the
 * background and draws the segments under clipping. setServer must run before the first instance
 * is created, because construction already loads images through it.
 */
package base;

import base.module.Server;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Area;
import java.awt.image.ImageObserver;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Random;
import java.util.Set;

import unnamed.ImageUsageProvider;
import unnamed.TextUtils;
import unnamed.AppletUtils;
import unnamed.GraphicsUtil;

public class ImageBox implements ImageUsageProvider
{

  /**
   * Each position owns one bit, in row order from top-left 1 to bottom-right 256, so any set of
   * positions fits in one int mask.
   */
  private static final int FLAG_TOP_LEFT = 1;
  private static final int FLAG_TOP_CENTER = 2;
  private static final int FLAG_TOP_RIGHT = 4;
  private static final int FLAG_CENTER_LEFT = 8;
  private static final int FLAG_CENTER = 16;
  private static final int FLAG_CENTER_RIGHT = 32;
  private static final int FLAG_BOTTOM_LEFT = 64;
  private static final int FLAG_BOTTOM_CENTER = 128;
  private static final int FLAG_BOTTOM_RIGHT = 256;

  /**
   * 0x1ff is all nine bits: 1+2+4+...+256 = 511.
   */
  private static final int ALL_MASK = 0x1ff;
  /**
   * 0x1ef is every position except the center bit 0x10.
   */
  private static final int BORDER_MASK = 0x1ef;
  /**
   * 0x145 = 1+4+64+256, the four corners.
   */
  private static final int CORNER_MASK = 0x145;
  /**
   * 0x1c5 is the corner mask plus bottom center 128.
   */
  private static final int CORNER_AND_BOTTOM_MASK = 0x1c5;
  /**
   * 0x005 = top-left 1 + top-right 4.
   */
  private static final int UPPER_CORNER_MASK = 0x005;
  /**
   * 0x140 = bottom-left 64 + bottom-right 256.
   */
  private static final int LOWER_CORNER_MASK = 0x140;

  private static final int CENTER_FLAG = 0x10;
  /**
   * 0x82 = top center 2 + bottom center 128.
   */
  private static final int TOP_AND_BOTTOM_CENTER_MASK = 0x82;

  /**
   * An image type is a mask of the positions whose file takes the secondary ending; 0 gives all
   * nine the primary ending, which defaults to ".gif".
   */
  public static final int IMAGETYPE_ALLGIF = 0;
  public static final int IMAGETYPE_ALLPNG = ALL_MASK;
  public static final int IMAGETYPE_BORDERPNG = BORDER_MASK;
  public static final int IMAGETYPE_CORNERPNG = CORNER_MASK;
  public static final int IMAGETYPE_CORNERANDBOTTOMPNG = CORNER_AND_BOTTOM_MASK;
  public static final int IMAGETYPE_UPPERCORNER = UPPER_CORNER_MASK;
  public static final int IMAGETYPE_LOWERCORNER = LOWER_CORNER_MASK;
  public static final String DEFAULTBOX_ID = "boxb.bottomfade";
  /**
   * The four corners plus the bottom center use the secondary ending.
   */
  public static final int DEFAULTBOX_IMAGETYPE = CORNER_AND_BOTTOM_MASK;

  private static final String PICS_FOLDER = "pics";
  /**
   * Used as the layout by getInstance(boxId, imageType), and as the folder under "pics/" when the
   * id has no "path" property.
   */
  private static final String DEFAULT_LAYOUT = "layout";

  /**
   * Shared by all instances; loadImage calls it directly, so it must be set before any image is
   * loaded.
   */
  private static Server imageServer;

  public static void setServer(Server server)
  {
    imageServer = server;
  }

  /**
   * Keyed "boxId#it=imageType"; the layout is not part of the key, so whichever layout first
   * created an entry is the one returned for that id and type.
   */
  private static Hashtable instanceCache;

  private final String imageFolder;
  private String boxName;
  /**
   * A set bit makes that position's file use secondaryFileEnding; a clear bit uses
   * primaryFileEnding.
   */
  private final int imageMask;
  /**
   * Positions whose bit is clear get the name "-" instead of a file path.
   */
  private final int loadMask;
  private int cursor = -1;
  private boolean textHover = true;

  private final String primaryFileEnding;
  private final String secondaryFileEnding;
  /**
   * Null when the box id has no dot; every getter checks for null and returns its default.
   */
  private Hashtable properties;

  /**
   * Each holds a full image path, or "-" for a position that is switched off; hasEdgeImage treats
   * "-" as having no image.
   */
  private String topLeftImageName;
  private String topCenterImageName;
  private String topRightImageName;
  private String centerLeftImageName;
  private String centerImageName;
  private String centerRightImageName;
  private String bottomLeftImageName;
  private String bottomCenterImageName;
  private String bottomRightImageName;

  private final String boxId;
  private final String layoutType;
  private Color backgroundColor = null;
  private Color[] backgroundTrendColors = null;
  private Color borderColor = null;
  /**
   * Values above 1 create borderStroke in the constructor; 1 or less leaves the stroke unchanged
   * while painting.
   */
  private int borderSize = 1;
  /**
   * 0 turns snapping off, 1 snaps to the middle column width (or middle row height), and larger
   * values are an explicit step in pixels.
   */
  private int snapX = 0;
  private int snapY = 0;
  /**
   * Number of alternative center images tiled in random order; 0 means the single center image is
   * used.
   */
  private int shuffleCount = 0;
  private Random random = null;
  /**
   * Built with indices 1 to shuffleCount, so they never clash with the unnumbered names.
   */
  private String[] shuffledImageNames;

  /**
   * Turns on the debug outlines for every instance at once.
   */
  public static boolean debugGlobal;
  static
  {
    try
    {
      instanceCache = new Hashtable();
      debugGlobal = false;
    }
    catch (ImageBoxException e)
    {
    }
  }

  /**
   * Default box with corners and bottom center on the secondary ending and the default layout.
   */
  public static ImageBox getInstance()
  {
    try
    {
      return getInstance(DEFAULTBOX_ID, DEFAULTBOX_IMAGETYPE);
    }
    catch (ImageBoxException e)
    {
      return null;
    }
  }

  /**
   * Image type -1 makes the constructor take the mask from the "ending" property, or ALL_MASK if
   * it is missing.
   */
  public static ImageBox getInstance(String boxId)
  {
    try
    {
      return getInstance(boxId, -1);
    }
    catch (ImageBoxException e)
    {
      return null;
    }
  }

  /**
   * Example: id "boxb.bottomfade" with type 0x1c5 is cached under "boxb.bottomfade#it=453".
   */
  public static ImageBox getInstance(String boxId, int imageType, String layout)
  {
    String key = boxId + "#it=" + imageType;
    ImageBox box = (ImageBox)instanceCache.get(key);
    if(box == null)
    {
      box = new ImageBox(layout, boxId, imageType);
      instanceCache.put(key, box);
      // The new box is cached before its hover variant is resolved, so a hover id that points back
      // to an id already in the cache returns that instance instead of constructing again.
      box.getHoveredImageBox();
    }
    return box;
  }

  /**
   * Without "hoverid" the id gets the "hover" prefix (unless it already has it); with "hoverid"
   * that value replaces the box name and the rest of the id is kept, e.g. box name "boxb" in
   * "boxb.x" with hoverid "alt" gives "alt.x". A box that is not hoverable returns itself.
   */
  public ImageBox getHoveredImageBox()
  {
    try
    {
      if(isHoverable())
      {
        String propertyString = getPropertyString("hoverid", null);
        String imageId;
        if(propertyString == null)
          imageId = boxId.startsWith("hover") ? boxId : "hover" + boxId;
        else
          imageId = propertyString + boxId.substring(boxName.length());
        return getInstance(imageId, imageMask, layoutType);
      }
      return this;
    }
    catch (ImageBoxException e)
    {
      return null;
    }
  }

  /**
   * Same derivation as the hover variant, using the "push:" prefix and the "pushid" property, and
   * keeping this box's mask and layout.
   */
  public ImageBox getPushedImageBox()
  {
    if(isPushable())
    {
      String propertyString = getPropertyString("pushid", null);
      String imageId;
      if(propertyString == null)
        imageId = boxId.startsWith("push:") ? boxId : "push:" + boxId;
      else
        imageId = propertyString + boxId.substring(boxName.length());
      return getInstance(imageId, imageMask, layoutType);
    }
    return this;
  }

  /**
   * Later getInstance calls construct new boxes and load their images again.
   */
  public static void clearImageBoxCache()
  {
    try
    {
      instanceCache.clear();
    }
    catch (ImageBoxException e)
    {
    }
  }

  public static ImageBox getInstance(String boxId, int imageType)
  {
    try
    {
      return getInstance(boxId, imageType, DEFAULT_LAYOUT);
    }
    catch (ImageBoxException e)
    {
      return null;
    }
  }

  /**
   * parseBoxName must run first, because every getProperty call below reads the property table
   * that it fills.
   */
  private ImageBox(String layoutType, String boxId, int imageType)
  {
    this.layoutType = layoutType;
    this.boxId = boxId;
    parseBoxName(boxId);
    // For example, layout "layout" with no "path" property gives "pics/layout/".
    imageFolder = "pics/" + getPropertyString("path", layoutType) + "/";
    // An explicit image type wins; only -1 defers to the "ending" property.
    imageMask = imageType == -1 ? getProperty("ending", ALL_MASK) : imageType;
    primaryFileEnding = "."  + getPropertyString("fileending1", "gif");
    secondaryFileEnding = "."  + getPropertyString("fileending2", "png");
    cursor = getProperty("cursor", cursor);
    textHover = getProperty("textHover", 1) == 1;
    loadMask = getProperty("loadimages", ALL_MASK);
    debug = getProperty("debug", 0) > 0;
    // snapx and snapy each fall back to "snap", then to 0.
    snapX = getProperty("snapx", getProperty("snap", 0));
    snapY = getProperty("snapy", getProperty("snap", 0));
    shuffleCount = getProperty("shuffled", 0);
    if(shuffleCount != 0)
      random = new Random(boxName.hashCode());
    // Suffixes tried for background keys, in order: for a push box, bgColor is looked up as
    // bgColorP, then bgColorH, bgColorB and finally plain bgColor; hover boxes start at H, other
    // boxes at B.
    String[] fallbacks = boxId.startsWith("push:") ? new String[] {
      "P", "H", "B", ""
    } : boxId.startsWith("hover") ? new String[] {
      "H", "B", ""
    } : new String[] {
      "B", ""
    };
    backgroundColor = AppletUtils.parseNamedColor(getPropertyStringWithFallback("bgColor", fallbacks));
    backgroundTrendColors = AppletUtils.parseColors(getPropertyStringWithFallback("bgTrendColors", fallbacks));
    borderColor = AppletUtils.parseNamedColor(getPropertyStringWithFallback("bgBorderColor", fallbacks));
    // bgCornerRadius takes precedence over bgConerRadius; if neither is present the radius is 0.
    cornerRadius = getPropertyIntWithFallback("bgCornerRadius", getPropertyIntWithFallback("bgConerRadius", 0, fallbacks), fallbacks);
    borderSize = getPropertyIntWithFallback("bgBorderSize", 1, fallbacks);
    if(borderSize > 1)
      borderStroke = new BasicStroke(borderSize, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
    // Only the exact value "1" enables automatic corners.
    autoCorners = "1".equals(getPropertyString("bgCornersAuto", null));
    String propertyString = getPropertyString("bgCorners", null);
    // Only an all-digit value replaces the cornerSize default of 15.
    if(TextUtils.isDigits(propertyString))
      cornerSize = Integer.parseInt(propertyString);
    // A "noImages" key turns all nine positions off and leaves the shuffled names unset.
    if(properties != null && properties.containsKey("noImages"))
    {
      topLeftImageName = centerLeftImageName = bottomLeftImageName = topCenterImageName = centerImageName = bottomCenterImageName = topRightImageName = centerRightImageName = bottomRightImageName = "-";
    } else
    {
      topLeftImageName = loadImageName(FLAG_TOP_LEFT);
      topCenterImageName = loadImageName(FLAG_TOP_CENTER);
      topRightImageName = loadImageName(FLAG_TOP_RIGHT);
      centerLeftImageName = loadImageName(FLAG_CENTER_LEFT);
      centerImageName = loadImageName(FLAG_CENTER);
      centerRightImageName = loadImageName(FLAG_CENTER_RIGHT);
      bottomLeftImageName = loadImageName(FLAG_BOTTOM_LEFT);
      bottomCenterImageName = loadImageName(FLAG_BOTTOM_CENTER);
      bottomRightImageName = loadImageName(FLAG_BOTTOM_RIGHT);
      // Example: box name "boxb", folder "pics/layout/", two shuffles, center not in the mask
      // gives "pics/layout/boxb1_cc.gif" and "pics/layout/boxb2_cc.gif".
      if(shuffleCount > 0)
      {
        shuffledImageNames = new String[shuffleCount];
        for(int index = 0; index < shuffledImageNames.length; index++)
          shuffledImageNames[index] = buildImageName(FLAG_CENTER, index + 1);
      }
    }
    // Starts loading every image through the server at construction time; the collected set itself
    // is discarded.
    getAllImagesInUse(new HashSet());
  }

  /**
   * The text before the first dot becomes the box name; when a dot exists, the whole id with a
   * trailing dot is parsed into the property table, otherwise the table stays null.
   */
  private final void parseBoxName(String name)
  {
    int indexOf = name.indexOf('.');
    if(indexOf < 0)
      boxName = name;
    else
    {
      boxName = name.substring(0, indexOf);
      properties = AppletUtils.parseDottedKeys(name + '.');
    }
  }

  /**
   * A stored value must be an Integer; any other value fails the cast and is rethrown as a
   * RuntimeException that names the key, the default and the stored value.
   */
  public int getProperty(String key, int defaultValue)
  {
    try
    {
    return properties != null && properties.containsKey(key) ? ((Integer)properties.get(key)).intValue() : defaultValue;
    }
    catch(Exception e)
    {
      throw new RuntimeException("name: " + key + ", defaultValue: " + defaultValue + ", properties.get(name): " + (properties == null ? "properties==null" : properties.get(key)), e);
    }
  }

  /**
   * Returns the first value found among key plus each suffix, in the order given, as text; returns
   * null if none matches or there is no property table.
   */
  public String getPropertyStringWithFallback(String key, String... suffixes)
  {
    if(properties != null)
    {
      for(String suffix : suffixes)
      {
        String fullKey = key + suffix;
        if(properties.containsKey(fullKey))
          return String.valueOf(properties.get(fullKey));
      }
    }
    return null;
  }

  /**
   * Returns the int of the first suffixed key that is present; a stored value equal to
   * Integer.MIN_VALUE is skipped and the search goes on to the next suffix.
   */
  public int getPropertyIntWithFallback(String key, int defaultValue, String... suffixes)
  {
    if(properties != null)
    {
      for(String suffix : suffixes)
      {
        String fullKey = key + suffix;
        if(properties.containsKey(fullKey))
        {
          int property = getProperty(fullKey, Integer.MIN_VALUE);
          if(property != Integer.MIN_VALUE)
            return property;
        }
      }
    }
    return defaultValue;
  }

  /**
   * String.valueOf turns any stored value into text, so numeric properties come back as their
   * decimal digits.
   */
  public String getPropertyString(String key, String defaultValue)
  {
    return properties != null && properties.containsKey(key) ? String.valueOf(properties.get(key)) : defaultValue;
  }

  private final String loadImageName(int flag)
  {
    try
    {
      // Index 0 adds no number to the name.
      return buildImageName(flag, 0);
    }
    catch (ImageBoxException e)
    {
      return null;
    }
  }

  /**
   * Builds folder + box name + optional index + "_" + position suffix + optional colorize part +
   * ending. Example: "boxb" in "pics/layout/", bottom center 128, mask 0x1c5, bottomfade on gives
   * "pics/layout/boxb_bc-f.png".
   */
  private final String buildImageName(int flag, int index)
  {
    if((loadMask & flag) == 0)
      return "-";
    // "colorize" is a position mask; for each set position that also has a "colorizationcolor"
    // value, "...colorize_" and that value are inserted before the ending.
    int colorize = getProperty("colorize", 0);
    int colorizationColor = (colorize & flag) == 0 ? 0 : 1;
    String colorizationColorString = null;
    if(colorizationColor != 0)
      colorizationColorString = getPropertyString("colorizationcolor", null);
    return imageFolder + boxName + (index == 0 ? "" : "" + index) + "_" + positionSuffix(flag) + (colorizationColor == 0 || colorizationColorString == null ? "" : "...colorize_" + colorizationColorString) + ((imageMask & flag) == 0 ? primaryFileEnding : secondaryFileEnding);
  }

  private final String positionSuffix(int flag)
  {
    try
    {
      // A positive "bottomfade" switches only the three bottom positions to their "-f" variants.
      int bottomFade = getProperty("bottomfade", 0) <= 0 ? 0 : 1;
      switch(flag)
      {
        case FLAG_TOP_LEFT:
          return "tl";

        case FLAG_TOP_CENTER:
          return "tc";

        case FLAG_TOP_RIGHT:
          return "tr";

        case FLAG_CENTER_LEFT:
          return "cl";

        case FLAG_CENTER:
          return "cc";

        case FLAG_CENTER_RIGHT:
          return "cr";

        case FLAG_BOTTOM_LEFT:
          return bottomFade == 0 ? "bl" : "bl-f";

        case FLAG_BOTTOM_CENTER:
          return bottomFade == 0 ? "bc" : "bc-f";

        case FLAG_BOTTOM_RIGHT:
          return bottomFade == 0 ? "br" : "br-f";
      }
      // A flag that is not one of the nine single positions has no suffix.
      return null;
    }
    catch (ImageBoxException e)
    {
      return null;
    }
  }

  private final KImage loadImage(String imageName, ImageObserver observer, Component component)
  {
    try
    {
      KImage imageFromCacheOrInitAsyncLoading = imageServer.getImageFromCacheOrInitAsyncLoading(imageName, component);
      // The server's KImage.NULLIMAGE is turned into null so that callers treat the image as
      // absent and measure it as size 0.
      KImage image = imageFromCacheOrInitAsyncLoading == KImage.NULLIMAGE ? null : imageFromCacheOrInitAsyncLoading;
      // A monitoring observer is told about each image actually obtained.
      if(image != null && (observer instanceof ImageObserverMonitor))
        ((ImageObserverMonitor)observer).addPaintedImage(image);
      return image;
    }
    catch (ImageBoxException e)
    {
      return null;
    }
  }

  /**
   * A "w" value ending in "%" is a share of parentWidth, e.g. "50%" of 300 gives 150, and an
   * unparsable percentage keeps the default. Otherwise a negative value counts back from the
   * parent, e.g. -20 of 300 gives 280, and anything still below 0 becomes 0.
   */
  public int getPropertyWidth(int defaultWidth, int parentWidth)
  {
    String propertyString = getPropertyString("w", null);
    int width = defaultWidth;
    if(propertyString != null)
      if(propertyString.endsWith("%"))
      {
        try
        {
          width = (parentWidth * Integer.parseInt(propertyString.substring(0, propertyString.length() - 1))) / 100;
        }
        catch (NumberFormatException e)
        {
        }
      } else
      {
        width = getProperty("w", width);
        if(width < 0)
          width += parentWidth;
        if(width < 0)
          width = 0;
      }
    return width;
  }

  public void paint(Graphics graphics, int x, int y, int width, int height, ImageObserver observer, Component component)
  {
    if(boxName.equalsIgnoreCase("noImages") || boxName.equalsIgnoreCase("hovernoImages"))
      return;
    // Margin properties shift and resize the area before any other sizing.
    x += getProperty("mx", 0);
    y += getProperty("my", 0);
    width += getProperty("mw", 0);
    height += getProperty("mh", 0);
    // The "w" property is resolved against the width already adjusted by "mw"; "h" replaces the
    // height outright.
    width = getPropertyWidth(width, width);
    int boxHeight = getProperty("h", height);
    if(boxHeight <= 0 || width <= 0)
      return;
    // Images that are not available come back null and measure 0 below, so the border columns and
    // rows shrink to whatever has loaded.
    KImage center = loadImage(centerImageName, observer, component);
    KImage topCenter = loadImage(topCenterImageName, observer, component);
    KImage bottomCenter = loadImage(bottomCenterImageName, observer, component);
    KImage centerRight = loadImage(centerRightImageName, observer, component);
    KImage centerLeft = loadImage(centerLeftImageName, observer, component);
    KImage topLeft = loadImage(topLeftImageName, observer, component);
    KImage topRight = loadImage(topRightImageName, observer, component);
    KImage bottomRight = loadImage(bottomRightImageName, observer, component);
    KImage bottomLeft = loadImage(bottomLeftImageName, observer, component);
    KImage shuffledImages[] = null;
    if(shuffleCount > 0)
    {
      shuffledImages = new KImage[shuffleCount];
      for(int index = 0; index < shuffledImages.length; index++)
        shuffledImages[index] = loadImage(shuffledImageNames[index], observer, component);
      // Reseeding on each paint makes the shuffled tile order identical on every repaint.
      random.setSeed(boxName.hashCode());
    }
    int cW = getImageWidth(center, observer);
    int cH = getImageHeight(center, observer);
    int tlW = getImageWidth(topLeft, observer);
    int tlH = getImageHeight(topLeft, observer);
    int tcW = getImageWidth(topCenter, observer);
    int tcH = getImageHeight(topCenter, observer);
    int trW = getImageWidth(topRight, observer);
    int trH = getImageHeight(topRight, observer);
    int crW = getImageWidth(centerRight, observer);
    int crH = getImageHeight(centerRight, observer);
    int brW = getImageWidth(bottomRight, observer);
    int brH = getImageHeight(bottomRight, observer);
    int bcW = getImageWidth(bottomCenter, observer);
    int bcH = getImageHeight(bottomCenter, observer);
    int blW = getImageWidth(bottomLeft, observer);
    int blH = getImageHeight(bottomLeft, observer);
    int clW = getImageWidth(centerLeft, observer);
    int clH = getImageHeight(centerLeft, observer);
    boolean repeat = getProperty("repeat", 0) != 0;
    // Each column or row is as wide or tall as its largest image.
    int leftColumnWidth = Math.max(tlW, Math.max(clW, blW));
    int rightColumnWidth = Math.max(trW, Math.max(crW, brW));
    int topRowHeight = Math.max(tlH, Math.max(tcH, trH));
    int bottomRowHeight = Math.max(blH, Math.max(bcH, brH));
    int middleColumnWidth = Math.max(tcW, Math.max(cW, bcW));
    int middleRowHeight = Math.max(crH, Math.max(cH, clH));
    // Enlarge the box so that the middle part is a multiple of the snap size
    int snapX = this.snapX;
    if(snapX == 1)
      snapX = middleColumnWidth;
    if(snapX > 1)
      width += snapX - Math.max(0, width - rightColumnWidth - leftColumnWidth + snapX) % snapX;
    int snapY = this.snapY;
    if(snapY == 1)
      snapY = middleRowHeight;
    // Same rounding for the height, using the top and bottom rows.
    if(snapY > 1)
      boxHeight += snapY - Math.max(0, boxHeight - topRowHeight - bottomRowHeight + snapY) % snapY;
    // Trend colors take precedence; a plain background color is painted only when there are none.
    if(backgroundTrendColors != null)
      TextPanel.drawMultiColorTrendRect(graphics, x, y, width, boxHeight, backgroundTrendColors);
    else
    if(backgroundColor != null)
    {
      Graphics2D g2 = (Graphics2D)graphics;
      Stroke s = null;
      if(borderStroke != null)
      {
        // The caller's stroke is saved here and restored after the fill, so the Graphics is handed
        // back unchanged.
        s = g2.getStroke();
        g2.setStroke(borderStroke);
      }
      int radius = cornerRadius;
      // With automatic corners, the content of an opaque TextPanel gets square corners.
      if(autoCorners && (observer instanceof TextPanel.Content) && ((TextPanel.Content)observer).getTextPanel().isOpaque())
        radius = 0;
      // Without a border color, the border is drawn in the background color.
      GraphicsUtil.paintRoundedBox(graphics, backgroundColor, borderColor != null ? borderColor : backgroundColor, x, y, width, boxHeight, radius, cornerSize);
      if(s != null)
        g2.setStroke(s);
    }
    // The center is drawn first, then the four edges, then the corners, so the corners cover the
    // ends of the edges. Each edge spans the gap between the corner images on its own side, e.g.
    // the top edge starts at x + tlW and is width - tlW - trW wide.
    drawSegmentWithImages(graphics, observer, center, x + leftColumnWidth, y + topRowHeight, (width - leftColumnWidth) - rightColumnWidth, (boxHeight - topRowHeight) - bottomRowHeight, repeat, x, y, width, boxHeight, false, false, false, false, component, shuffledImages);
    drawSegment(graphics, observer, topCenter, x + tlW, y, width - tlW - trW, tcH, repeat, x, y, width, boxHeight, true, false, false, false, component);
    drawSegment(graphics, observer, centerRight, (x + width) - crW, y + trH, crW, (boxHeight - trH) - brH, repeat, x, y, width, boxHeight, false, true, false, false, component);
    drawSegment(graphics, observer, bottomCenter, x + blW, (y + boxHeight) - bcH, (width - blW) - brW, bcH, repeat, x, y, width, boxHeight, false, false, true, false, component);
    drawSegment(graphics, observer, centerLeft, x, y + tlH, clW, (boxHeight - tlH) - blH, repeat, x, y, width, boxHeight, false, false, false, true, component);
    // Corners are always tiled, whatever the "repeat" property says.
    drawSegment(graphics, observer, topLeft, x, y, tlW, tlH, true, x, y, width, boxHeight, true, false, false, true, component);
    drawSegment(graphics, observer, topRight, (x + width) - trW, y, trW, trH, true, x, y, width, boxHeight, true, true, false, false, component);
    drawSegment(graphics, observer, bottomRight, (x + width) - brW, (y + boxHeight) - brH, brW, brH, true, x, y, width, boxHeight, false, true, true, false, component);
    drawSegment(graphics, observer, bottomLeft, x, (y + boxHeight) - blH, blW, blH, true, x, y, width, boxHeight, false, false, true, true, component);
    if(isDebug())
    {
      graphics.setColor(Color.YELLOW);
      graphics.drawRect(x, y, width, boxHeight);
    }
  }

  private final int getImageHeight(KImage image, ImageObserver observer)
  {
    try
    {
      return image == null ? 0 : image.getHeight(observer);
    }
    catch (ImageBoxException e)
    {
      return 0;
    }
  }

  private final int getImageWidth(KImage image, ImageObserver observer)
  {
    try
    {
      return image == null ? 0 : image.getWidth(observer);
    }
    catch (ImageBoxException e)
    {
      return 0;
    }
  }

  /**
   * Same as drawSegmentWithImages with no shuffled images, so the given image is the only one
   * painted.
   */
  private final void drawSegment(Graphics graphics, ImageObserver observer, KImage image, int x, int y, int width, int height, boolean repeat, int boxX, int boxY, int boxWidth, int boxHeight, boolean top, boolean right, boolean bottom, boolean left, Component component)
  {
    try
    {
      drawSegmentWithImages(graphics, observer, image, x, y, width, height, repeat, boxX, boxY, boxWidth, boxHeight, top, right, bottom, left, component, null);
    }
    catch (ImageBoxException e)
    {
    }
  }

  /**
   * Does nothing for a null image, an empty area, or an image without a known positive size.
   * Otherwise it limits the clip to the segment, tiles or paints the image, and puts back the
   * original clip.
   */
  private final void drawSegmentWithImages(Graphics graphics, ImageObserver observer, KImage image, int x, int y, int width, int height, boolean repeat, int boxX, int boxY, int boxWidth, int boxHeight, boolean top, boolean right, boolean bottom, boolean left, Component component, KImage[] shuffledImages)
  {
    int shiftX = 0;
    int shiftY = 0;
    if(image == null || width <= 0 || height <= 0)
      return;
    int imageWidth = image.getWidth(observer);
    int imageHeight = image.getHeight(observer);
    if(imageWidth <= 0 || imageHeight <= 0)
      return;
    Shape clip = graphics.getClip();
    // Edge images larger than half the box are limited to their half when the opposite edge has an image
    if((top || bottom) && imageHeight > boxHeight / 2 && hasEdgeImage(top, right, bottom, left))
      if(bottom)
      {
        y = boxY + boxHeight - boxHeight / 2;
        height = boxHeight / 2;
        shiftY = height - imageHeight;
      } else
      {
        y = boxY;
        height = boxHeight - boxHeight / 2 + 1;
      }
    // Same halving for the left and right sides, without the extra pixel.
    if((left || right) && imageWidth > boxWidth / 2 && hasEdgeImage(top, right, bottom, left))
      if(right)
      {
        x = boxX + boxWidth - boxWidth / 2;
        width = boxWidth / 2;
        shiftX = width - imageWidth;
      } else
      {
        x = boxX;
        width = boxWidth - boxWidth / 2;
      }
    Rectangle clipRect = new Rectangle(x, y, width, height);
    // With no clip, or a clip that holds the whole segment, the segment becomes the clip. When
    // they partly overlap, the clip is their intersection. When the segment contains the whole
    // clip, or they do not overlap, the existing clip is kept.
    if(clip == null || clip.contains(clipRect))
      graphics.setClip(clipRect);
    else
    if(!clipRect.contains(clip.getBounds()) && clip.intersects(clipRect))
    {
      Area clipArea = new Area(clipRect);
      clipArea.intersect(new Area(clip));
      graphics.setClip(clipArea);
    }
    if(repeat)
    {
      int prevIndex = -1;
      boolean hasPaintedImage = false;
      // Tiles start at the shifted origin and step by the image size until the segment is covered;
      // the clip trims the last row and column.
      for(int cy = y + shiftY; cy < y + height; cy += imageHeight)
      {
        for(int cx = x + shiftX; cx < x + width; cx += imageWidth)
        {
          KImage nextImage;
          if(shuffledImages != null)
          {
            // A random index that equals the previous tile's index moves on to the next index,
            // wrapping around, e.g. with 3 images and previous 2, a draw of 2 becomes 0; so with
            // two or more images, neighbours in the sequence differ.
            int index = (int)(random.nextDouble() * shuffleCount);
            if(index == prevIndex)
            {
              index++;
              index %= shuffleCount;
            }
            nextImage = shuffledImages[index];
            prevIndex = index;
          } else
          {
            nextImage = image;
          }
          if(nextImage != null)
            nextImage.paint(graphics, cx, cy, imageWidth, imageHeight, shuffleCount > 0 ? observer : hasPaintedImage ? null : observer);
          hasPaintedImage = true;
          if(isDebug())
          {
            Graphics2D g2 = (Graphics2D)graphics;
            g2.setColor(Color.BLUE);
            g2.drawRect(cx, cy, imageWidth, imageHeight);
          }
        }
      }
    } else
    {
      // Without tiling, a side edge keeps at least the image width and a top or bottom edge at
      // least the image height; corners and the center keep the computed size.
      if((left || right) && !top && !bottom)
        width = Math.max(imageWidth, width);
      else
      if((top || bottom) && (!left && !right))
        height = Math.max(imageHeight, height);
      image.paint(graphics, x + shiftX, y + shiftY, width, height, observer);
      if(isDebug())
      {
        Graphics2D g2 = (Graphics2D)graphics;
        g2.setColor(Color.BLUE);
        g2.drawRect(x, y, width, height);
      }
    }
    // Restores the clip saved before the segment was drawn.
    graphics.setClip(clip);
  }

  // Checks whether the segment opposite to the given edge has an image
  private final boolean hasEdgeImage(boolean top, boolean right, boolean bottom, boolean left)
  {
    // A corner checks the diagonally opposite corner and an edge checks the opposite edge; with no
    // flag set (the center) the result is false.
    boolean hasImage = false;
    if(top && left)
      hasImage = !"-".equals(bottomRightImageName);
    else
    if(top && right)
      hasImage = !"-".equals(bottomLeftImageName);
    else
    if(bottom && right)
      hasImage = !"-".equals(topLeftImageName);
    else
    if(bottom && left)
      hasImage = !"-".equals(topRightImageName);
    else
    if(top)
      hasImage = !"-".equals(bottomCenterImageName);
    else
    if(bottom)
      hasImage = !"-".equals(topCenterImageName);
    else
    if(left)
      hasImage = !"-".equals(centerRightImageName);
    else
    if(right)
      hasImage = !"-".equals(centerLeftImageName);
    return hasImage;
  }

  public boolean isHoverable()
  {
    try
    {
      // Either "hover" equal to 1 or any "hoverid" value makes the box hoverable.
      return getProperty("hover", 0) == 1 || getPropertyString("hoverid", null) != null;
    }
    catch (ImageBoxException e)
    {
      return false;
    }
  }

  public boolean isPushable()
  {
    try
    {
      // Either "push" equal to 1 or any "pushid" value makes the box pushable.
      return getProperty("push", 0) == 1 || getPropertyString("pushid", null) != null;
    }
    catch (ImageBoxException e)
    {
      return false;
    }
  }

  public String getClickFunction()
  {
    try
    {
      // Also decides the cursor: a box with a click function shows the hand cursor unless "cursor"
      // is set.
      return getPropertyString("click", null);
    }
    catch (ImageBoxException e)
    {
      return null;
    }
  }

  @Override
  public void getAllImagesInUse(Set set)
  {
    try
    {
      // Boxes named noImages or hovernoImages contribute no images, as paint draws nothing for
      // them.
      if(boxName.equalsIgnoreCase("noImages") || boxName.equalsIgnoreCase("hovernoImages"))
        return;
      // Adds whatever loadImage returns, including null for images that are not available.
      set.add(loadImage(topLeftImageName, null, null));
      set.add(loadImage(topCenterImageName, null, null));
      set.add(loadImage(topRightImageName, null, null));
      set.add(loadImage(centerRightImageName, null, null));
      set.add(loadImage(bottomRightImageName, null, null));
      set.add(loadImage(bottomCenterImageName, null, null));
      set.add(loadImage(bottomLeftImageName, null, null));
      set.add(loadImage(centerLeftImageName, null, null));
      set.add(loadImage(centerImageName, null, null));
      if(shuffleCount > 0)
      {
        String names[] = shuffledImageNames;
        for(String name : names)
          set.add(loadImage(name, null, null));
      }
    }
    catch (ImageBoxException e)
    {
    }
  }

  public boolean isTextHover()
  {
    // Starts from the "textHover" property, which is true unless it is set to something other than
    // 1.
    return textHover;
  }

  public void setTextHover(boolean value)
  {
    try
    {
      textHover = value;
    }
    catch (ImageBoxException e)
    {
    }
  }

  public int getCursor()
  {
    try
    {
      // -1 means unset: the hand when a click function exists, otherwise the default cursor.
      return cursor == -1 ? getClickFunction() == null ? Cursor.DEFAULT_CURSOR : Cursor.HAND_CURSOR : cursor;
    }
    catch (ImageBoxException e)
    {
      return 0;
    }
  }

  public void setCursor(int cursor)
  {
    try
    {
      this.cursor = cursor;
    }
    catch (ImageBoxException e)
    {
    }
  }

  /**
   * Set from a positive "debug" property; either flag draws a yellow outline around the box and
   * blue outlines around the painted tiles.
   */
  public boolean debug = false;

  public boolean isDebug()
  {
    try
    {
      return debugGlobal || debug;
    }
    catch (ImageBoxException e)
    {
      return false;
    }
  }

  @Override
  public String toString()
  {
    try
    {
      return "ImageBox("+boxId+")";
    }
    catch (ImageBoxException e)
    {
      return null;
    }
  }

  public boolean isOnMouseUp()
  {
    try
    {
      // True only when "onmouseup" is exactly 1.
      return getProperty("onmouseup", 0) == 1;
    }
    catch (ImageBoxException e)
    {
      return false;
    }
  }

  /**
   * Set in the constructor from bgCornerRadius, or bgConerRadius when that is missing; 0 gives
   * square corners.
   */
  private int cornerRadius = 0;
  /**
   * Stays null unless the border size is above 1, in which case paint swaps it in around the
   * background fill.
   */
  private BasicStroke borderStroke;
  private boolean autoCorners;
  /**
   * Passed to GraphicsUtil.paintRoundedBox along with the radius; only an all-digit "bgCorners"
   * value replaces 15.
   */
  private int cornerSize = 15;


}
