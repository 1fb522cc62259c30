/*
 * Draws text with a soft outline by painting the string many times at pixel offsets around the
 * anchor, colouring each copy by its distance from the centre. drawOutlined walks square rings
 * from the outermost inward and paints the centre last, so it lies on top. drawOutlinedRadius
 * paints a single ring. drawOutlinePixel drops offsets outside a circle of radius thickness, keeps
 * a one-pixel edge in the last colour at half alpha, and otherwise picks a gradient colour from
 * colors. The public methods restore the graphics colour before returning.
 */
package unnamed;

import base.util.TextOutline$ArrayOutOfBoundsException;

import java.awt.Color;
import java.awt.Graphics;

public class OutlineRenderer {

  public static void drawOutlined(Graphics g, int x, int y, String text,
      int thickness, Color[] colors) {
    Color backupColor = g.getColor();

    // Zero thickness draws the text once in colors[0]. Every path needs at least one colour.
    if (thickness == 0) {
      g.setColor(colors[0]);
      g.drawString(text, x, y);
      g.setColor(backupColor);
      return;
    }

    // Outer rings go down first so inner copies overwrite them; thickness 2 paints ring 2, then
    // ring 1, then the centre.
    for (int level = thickness; level > 0; level--)
      drawOutlineRing(g, x, y, text, thickness, colors, level);

    // Offset (0,0) has distance 0, so the text itself is drawn in colors[0] on top.
    drawOutlinePixel(g, x, y, text, thickness, colors, 0, 0);
    g.setColor(backupColor);
  }

  /**
   * Paints one ring at the given radius, or only the centre copy when radius is 0. The colours
   * still scale by thickness, not by radius.
   */
  public static void drawOutlinedRadius(Graphics g, int x, int y, String text,
      int thickness, Color[] colors, int radius) {
    Color backupColor = g.getColor();

    if (thickness == 0) {
      g.setColor(colors[0]);
      g.drawString(text, x, y);
      g.setColor(backupColor);
      return;
    }

    if (radius == 0)
      drawOutlinePixel(g, x, y, text, thickness, colors, 0, 0);
    else
      drawOutlineRing(g, x, y, text, thickness, colors, radius);

    g.setColor(backupColor);
  }


  /**
   * Visits each offset on the square of half-width r exactly once: the top and bottom rows include
   * the corners and the side columns skip them. For example, r 1 gives 6 + 2 = 8 offsets.
   */
  private static void drawOutlineRing(Graphics g, int x, int y, String text,
      int thickness, Color[] colors, int r) {
    try {
      // bottom + top edges
      for (int m = -r; m <= r; m++) {
        drawOutlinePixel(g, x, y, text, thickness, colors, m, -r);
        drawOutlinePixel(g, x, y, text, thickness, colors, m, r);
      }

      // left + right edges
      for (int m = -r + 1; m <= r - 1; m++) {
        drawOutlinePixel(g, x, y, text, thickness, colors, -r, m);
        drawOutlinePixel(g, x, y, text, thickness, colors, r, m);
      }

    } catch (TextOutline$ArrayOutOfBoundsException e) {
    }
  }

  private static void drawOutlinePixel(Graphics g, int x, int y, String text,
      int thickness, Color[] colors, int xx, int yy) {
    try {
      int absX = Math.abs(xx), absY = Math.abs(yy);
      // Scaling by thickness puts the outline edge at 1.0; thickness 4 with offset (2,0) gives
      // 0.5.
      double dist = Math.sqrt(absX * absX + absY * absY) / thickness;

      boolean boundary = false;
      // Outside the circle, an offset is kept only if both of its neighbours one step toward the
      // centre lie inside. For thickness 4, offset (3,3) is at 1.06, while (2,3) and (3,2) are at
      // 0.90, so it becomes an edge pixel.
      if (dist > 1) {
        double prevX = Math.sqrt((absX - 1) * (absX - 1) + absY * absY) / thickness;
        double prevY = Math.sqrt(absX * absX + (absY - 1) * (absY - 1)) / thickness;
        if (prevX < 1 && prevY < 1) // the quarter circle has been coloured
          boundary = true;
        else
          return;
      }

      Color color;
      if (boundary) {
        // Alpha is halved by integer division, so 255 becomes 127.
        Color base = colors[colors.length - 1];
        color = new Color(base.getRed(), base.getGreen(), base.getBlue(),
            base.getAlpha() / 2);
      } else
        color = gradientAt(colors, dist);

      g.setColor(color);
      g.drawString(text, x + xx, y + yy);
    } catch (TextOutline$ArrayOutOfBoundsException e) {

    }
  }


  private static Color gradientAt(Color[] colors, double d) {
    try {
      int n = colors.length;

      // Maps d in 0..1 onto the colors array. With three colours and d 0.75, floor is 1, ceil is 2
      // and the fraction is 0.5, giving an even blend; d 1 clamps to the last colour.
      int floor = Math.min(n - 1, (int) ((n - 1) * d)); // floor
      int ceil = Math.min(n - 1, floor + 1); // ceil

      if (floor == ceil)
        return colors[floor];

      // interpolate
      double r = d * (n - 1) - floor;

      return blendColors(colors[floor], colors[ceil], 1 - r, r);
    } catch (TextOutline$ArrayOutOfBoundsException e) {
      return null;
    }
  }


  private static String describeColor(Color c) {
    try {
      return "[" + c.getRed() + "," + c.getGreen() + "," + c.getBlue() + ","
        + c.getAlpha() + "]";
    } catch (TextOutline$ArrayOutOfBoundsException e) {
      return null;
    }
  }


  /**
   * Weighted sum truncated to int; a result outside 0..255 is printed to standard output but
   * returned unchanged.
   */
  public static int blendChannel(int a, int b, double ra, double rb) {
    int result = (int) (a * ra + b * rb);

    if (result < 0 || result > 255)
      System.out.println("TextOutline. failed color: " + result);

    return result;
  }

  public static Color blendColors(Color a, Color b, double ra, double rb) {
    try {
      return blendRgba(a.getRed(), a.getGreen(), a.getBlue(), a.getAlpha(),
        b.getRed(), b.getGreen(), b.getBlue(), b.getAlpha(), ra, rb);
    } catch (TextOutline$ArrayOutOfBoundsException e) {
      return null;
    }
  }


  /**
   * Blends red, green, blue and alpha separately, each with the same weights ka and kb.
   */
  public static Color blendRgba(int ra, int ga, int ba, int aa, int rb, int gb,
      int bb, int ab, double ka, double kb) {
    try {
      return new Color(blendChannel(ra, rb, ka, kb), blendChannel(ga, gb, ka, kb),
          blendChannel(ba, bb, ka, kb), blendChannel(aa, ab, ka, kb));
    } catch (TextOutline$ArrayOutOfBoundsException e) {
      return null;
    }
  }
}
