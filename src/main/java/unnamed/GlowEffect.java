package unnamed;

import base.GlowPainter$ArrayOutOfBoundsException;
import base.GroupChat;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

/**
 * Glow effect: a light sweep over the text.
 */
public class GlowEffect implements TextRenderer
{
    public GroupChat chat;

    public GlowEffect(GroupChat chat)
    {
        this.chat = chat;
    }

    /**
     * Always false.
     */
    @Override
    public boolean isActive()
    {
        return false;
    }

    /**
     * Always true.
     */
    @Override
    public boolean isVisible()
    {
        return true;
    }

    /**
     * Draw a light sweep over the text during the first half of every
     * ten-second cycle
     *
     * @param g               The Graphics object
     * @param label           Not used
     * @param unselectedText  The text to outline
     * @param puty            The y coordinate the sweep area is placed at
     * @param putx            The x coordinate of the text
     * @param initialIndent   Not used
     * @param bounds          The bounds whose width sets the sweep
     * @param scroller_current_depth Not used
     * @param ni              The baseline of the text
     */
    @Override
    public boolean drawLabelBox(Graphics g, String label,
                                String unselectedText, int puty, int putx,
                                int initialIndent, Rectangle bounds,
                                int scroller_current_depth, int ni)
    {
        try
        {
            Color c = g.getColor();
            Font f = g.getFont();
            Shape clip = g.getClip();

            int delay = 5000;
            // inTime is the phase within the 5000 ms period.
            int inTime = (int) (System.currentTimeMillis() % delay);
            // The sweep shows only while the 10000 ms phase is no larger than the 5000 ms phase,
            // which is the first five seconds of each ten.
            if ((int) (System.currentTimeMillis() % 10000) > inTime)
                return true;
            int y = ni;

            FontMetrics fm = g.getFontMetrics();
            Rectangle clipR = new Rectangle(bounds);
            clipR.y = puty - fm.getHeight();
            clipR.height = fm.getHeight() * 3;
            int value = 4 * (inTime);
            // x runs from 2-2*width at phase 0 to about 2+2*width near 5000 ms; for example width
            // 100 at phase 2500 gives 200-200+2=2.
            int x = (value * bounds.width) / delay;
            x = x - 2 * bounds.width + 2;
            clipR.x = x;
            clipR.width = 1;
            // Caps lov at full alpha.
            int lo = 255;
            // Computed and applied, but the loop overwrites the colour before any drawing.
            int lov = (int) Math.min(lo, (255 / (double) bounds.width));
            g.setColor(new Color(255, 255, 255, lov));
            int blockWidth = (bounds.width * 1) / 2;
            // Each pass moves a one-pixel-wide clip one step right, so brightness peaks at the
            // centre (ofs=0) and falls to 0 at both edges.
            for (int ofs = -blockWidth; ofs < blockWidth; ofs++)
            {
                double val = Math.abs(ofs / (double) blockWidth);
                int amount = 255 - (int) (255 * val);
                amount = Math.abs(amount);
                amount = Math.min(255, amount);

                clipR.x++;
                g.setClip(clipR);

                int armin = 255 - (int) (255 * val);
                armin = Math.abs(armin);
                armin = Math.min(255, armin);
                g.setColor(new Color(armin, armin, armin, amount));
                // Drawing at four one-pixel shifts gives an outline around the text.
                g.drawString(unselectedText, putx + 1, y);        
                g.drawString(unselectedText, putx - 1, y);
                g.drawString(unselectedText, putx, y + 1);
                g.drawString(unselectedText, putx, y - 1);
            }
            // Restores the clip, font and colour that were saved at entry.
            g.setClip(clip);
            g.setFont(f);
            g.setColor(c);
            return true;

        }
        catch (GlowPainter$ArrayOutOfBoundsException e)
        {
            return false;
        }
    }

    /**
     * Does nothing.
     */
    @Override
    public boolean isReady()
    {
        return false;
    }

    /**
     * Does nothing.
     */
    @Override
    public boolean drawLabel(Graphics g, String label, String unselectedText,
                             int putx, int puty, Rectangle bounds)
    {
        return true;
    }

    /**
     * Does nothing.
     */
    @Override
    public boolean drawIndexedLabel(Graphics g, String label,
                                    String unselectedText, int putx, int puty,
                                    Rectangle bounds, int index)
    {
        return false;
    }

    /**
     * Does nothing.
     */
    @Override
    public boolean drawHighlight(Graphics g,
                                 String label, String unselectedText,
                                 int putx, int puty, Rectangle c)
    {
        return true;
    }

    /**
     * Does nothing.
     */
    @Override
    public boolean drawIndexedHighlight(Graphics g,
                                        String label, String unselectedText,
                                        int putx, int puty, Rectangle c, int i)
    {
        return false;
    }
}
