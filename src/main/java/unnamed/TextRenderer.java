package unnamed;

import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * Drawing calls return a boolean success flag, and isReady, isVisible and isActive report state.
 */
public interface TextRenderer {

  public abstract boolean drawLabel(Graphics g, String s, String s1, int i,
      int j, Rectangle r);

  public abstract boolean drawHighlight(Graphics g, String s, String s1, int i,
      int j, Rectangle r);

  public abstract boolean isReady();

  public abstract boolean drawIndexedHighlight(Graphics g, String s, String s1,
      int i, int j, Rectangle r, int k);

  public abstract boolean drawIndexedLabel(Graphics g, String s, String s1,
      int i, int j, Rectangle r, int k);

  public abstract boolean isVisible();

  public abstract boolean isActive();

  public abstract boolean drawLabelBox(Graphics g, String s, String s1, int i,
      int j, int k, Rectangle r, int i1, int j1);
}
