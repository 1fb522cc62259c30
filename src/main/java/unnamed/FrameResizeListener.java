/*
 * Keeps a resizable frame's stage at the stage's default aspect ratio while the user resizes the
 * frame. On each resize event, componentResized takes the content area (frame size minus insets)
 * and compares it with the area from the previous event. It scales the default size by the width
 * or height ratio, caps the result at the screen and at the default size, and then resizes stage
 * and frame together. lastSize is the only state carried between events, and the other three
 * listener callbacks do nothing.
 */
package unnamed;

import ani.Stage;

import base.SmileyWarsFrameResizer$ParseException;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.JFrame;

public final class FrameResizeListener implements ComponentListener {

  private final JFrame frame;
  private final ani.Stage stage;
  /**
   * Starts at 1x1, so the first event sees both sides grow and therefore fits inside the area
   * rather than following one edge.
   */
  private Dimension lastSize = new Dimension(1, 1);

  public FrameResizeListener(JFrame jframe, ani.Stage stage1) {
    frame = jframe;
    stage = stage1;
  }

  public boolean isLargerThanScreen(Dimension dimension) {
    Dimension dimension1 = unnamed.AppUtil.getToolkit().getScreenSize();
    return ((dimension.width > dimension1.width) || (dimension.height > dimension1.height));
  }

  public boolean isLargerThanDefault(Dimension dimension) {
    try {
      // If reading the default size throws, false is returned and no cap is applied.
      return ((dimension.width > stage.getDefaultWidth()) || (dimension.height > stage.getDefaultHeight()));
    } catch (SmileyWarsFrameResizer$ParseException parseexception) {
      return false;
    }
  }

  /**
   * Picks the smaller of the two ratios when flag is set, so the result fits inside the area, or
   * else the larger one; for a 1008x691 default with ratios 0.5 and 0.8 and flag set, the result
   * is 504x346.
   */
  private final Dimension scaleSize(Dimension dimension, double d, double d1, boolean flag) {
    double d2;
    if (flag) {
      d2 = (d < d1 ? d : d1);
    } else {
      d2 = (d > d1 ? d : d1);
    }
    Dimension dimension1 = new Dimension();
    dimension1.width = (int)Math.round(d2 * dimension.width);
    dimension1.height = (int)Math.round(d2 * dimension.height);
    return dimension1;
  }

  public void componentResized(ComponentEvent componentevent) {
    Dimension dimension = frame.getSize();
    Insets insets = frame.getInsets();
    dimension.height -= insets.top;
    dimension.height -= insets.bottom;
    dimension.width -= insets.left;
    dimension.width -= insets.right;
    Dimension dimension1 = lastSize;
    // Recorded before the zero check, so a collapsed frame still becomes the baseline for the next
    // event.
    lastSize = new Dimension(dimension);
    if ((dimension.height <= 0) || (dimension.width <= 0)) {
      return;
    }
    double d = (double)dimension.width / stage.getDefaultWidth();
    double d1 = (double)dimension.height / stage.getDefaultHeight();
    int i = dimension.width - dimension1.width;
    int j = dimension.height - dimension1.height;
    // flag is false only when exactly one side grew and the other stayed the same; then the larger
    // ratio lets the dragged edge drive the size.
    boolean flag = !((i == 0 && j > 0) || (i > 0 && j == 0));
    Dimension dimension2 = scaleSize(stage.getDefaultSize(), d, d1, flag);
    // Growing by the larger ratio can exceed the screen, so the fit-inside size is used instead.
    if (!flag && isLargerThanScreen(dimension2)) {
      dimension2 = scaleSize(stage.getDefaultSize(), d, d1, true);
    }
    if (isLargerThanDefault(dimension2)) {
      dimension2 = (Dimension)stage.getDefaultSize().clone();
    }
    i = dimension.width - dimension2.width;
    j = dimension.height - dimension2.height;
    // Gaps of one pixel are ignored, so the follow-up event fired by frame.setSize ends here when
    // rounding leaves only that much.
    if (i > 1 || j > 1 || i < -1 || j < -1) {
      dimension = frame.getSize();
      // The outer size changes by the same delta as the content, keeping the insets.
      dimension.width -= i;
      dimension.height -= j;
      stage.setSize(dimension2);
      frame.setSize(dimension);
    }
  }

  public void componentMoved(ComponentEvent componentevent) {
  }

  public void componentShown(ComponentEvent componentevent) {
  }

  public void componentHidden(ComponentEvent componentevent) {
  }
}
