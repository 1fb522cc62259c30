/*
 * Declares drawing hooks that render a label, its highlight and a label box from the text shown
 * and the real text, a position and a bounds rectangle, with indexed variants that take an extra
 * index. Each draw method returns a boolean, and three queries report readiness, visibility and
 * activity.
 */
package unnamed;

import java.awt.Graphics;
import java.awt.Rectangle;

public interface TextRenderer {

  public abstract boolean drawLabel(Graphics g, String shownText, String realText, int x,
      int baseline, Rectangle bounds);

  public abstract boolean drawHighlight(Graphics g, String shownText, String realText, int x,
      int baseline, Rectangle bounds);

  public abstract boolean isReady();

  public abstract boolean drawIndexedHighlight(Graphics g, String shownText, String realText,
      int x, int baseline, Rectangle bounds, int index);

  public abstract boolean drawIndexedLabel(Graphics g, String shownText, String realText,
      int x, int baseline, Rectangle bounds, int index);

  public abstract boolean isVisible();

  public abstract boolean isActive();

  /**
   * Unlike the other draw methods, this takes top before x, adds an indent and an extra x offset,
   * and takes the baseline last.
   */
  public abstract boolean drawLabelBox(Graphics g, String shownText, String realText, int top,
      int x, int indent, Rectangle bounds, int extraX, int baseline);
}
