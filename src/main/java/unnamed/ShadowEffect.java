/*
 * Renders a label with a cloud backdrop and an animated, outlined prefix, using images fetched
 * through the shared GroupChat. drawLabelBox tiles cloud pieces sized from the label's width, and
 * drawLabel bobs and outlines the part of the label matching unselectedText's length, then draws
 * the rest plainly. Every other hook returns false.
 */
package unnamed;

import base.GodPainter$NullPointerException;
import base.GroupChat;
import base.KImage;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

public class ShadowEffect implements TextRenderer
{
    public final GroupChat chat;

    public ShadowEffect(final GroupChat chat)
    {
    	this.chat = chat;
    }
    
    @Override
    public boolean isActive()
    {
        return false;
    }

    @Override
    public boolean isVisible()
    {
        return false;
    }

    // Draws a cloud behind the label: left piece, middle pieces, right piece
    @Override
    public boolean drawLabelBox(Graphics g, java.lang.String label, java.lang.String unselectedText, int puty, int putx, int initialIndent, java.awt.Rectangle bounds, int scroller_current_depth, int ni)
    {
      int w = TextUtils.stringWidth(label, g.getFont());
      KImage leftTop = chat.getImageFromCacheOrInitAsyncLoading("pics/features/god-aura/divinecloud_l.png", null);
      KImage middleTop1 = chat.getImageFromCacheOrInitAsyncLoading("pics/features/god-aura/divinecloud_c_1.png", null);
      KImage middleTop2 = chat.getImageFromCacheOrInitAsyncLoading("pics/features/god-aura/divinecloud_c_2.png", null);
      KImage middleTop3 = chat.getImageFromCacheOrInitAsyncLoading("pics/features/god-aura/divinecloud_c_3.png", null);

      KImage rightTop = chat.getImageFromCacheOrInitAsyncLoading("pics/features/god-aura/divinecloud_r.png", null);
      // Centres the left piece vertically on the bounds; every other piece is drawn at this same
      // top.
      int topy = (int) (puty - leftTop.getHeight(null) / 2 + bounds.getHeight() / 2);
      
      int toLeft = 12;
      int dx = putx - toLeft;
      g.drawImage(leftTop.getImage(), dx, topy, null);
      dx += leftTop.getWidth(null);
      // Example: a label 100 wide with end pieces 20 wide each gives ww = 100, so middle pieces
      // run from putx+8 (putx-12+20) until they reach putx+100, and the last one may pass that
      // point.
      int ww = w + 40 - (rightTop.getWidth(null) + leftTop.getWidth(null));
      int ey = ww + putx;
      while (dx < ey)
      {
        // Picks the piece for the remaining gap: middle 2 if the gap exceeds its width, otherwise
        // middle 3 if the gap exceeds its width, otherwise middle 1.
        int gw = ey - dx;
        KImage topImg = middleTop1;
        if (gw > middleTop3.getWidth(null)) topImg = middleTop3;
        if (gw > middleTop2.getWidth(null)) topImg = middleTop2;
        g.drawImage(topImg.getImage(), dx, topy, null);
        // Advancing by at least one pixel keeps the loop finite even when a piece reports zero
        // width.
        dx += Math.max(topImg.getWidth(null), 1);
      }
      g.drawImage(rightTop.getImage(), dx, topy, null);
      return true;
    }

    @Override
    public boolean isReady()
    {
        return false;
    }

    @Override
    public boolean drawLabel(Graphics g, java.lang.String label, java.lang.String unselectedText, int putx, int puty, Rectangle bounds)
    {
        try
        {
            final Color col = g.getColor() ;
            final long timeMillis = System.currentTimeMillis() ;
            final double timeRad = timeMillis/350.0 ;
            final double timeRad2 = timeMillis/350.0 + 180.0 ;
            // Vertical bob is 2·cos truncated to int, so it stays between -2 and 2 and is mostly
            // -1, 0 or 1; it repeats about every 2.2 seconds (2π·350 ms).
            final int y = (int) (2*Math.cos(timeRad)) ;
            // Splits label at unselectedText's length, so unselectedText must not be longer than
            // label or substring throws.
            final String abovetxt = label.substring(0, unselectedText.length()) ;
            final String belowtxt = label.substring(unselectedText.length()) ;
            // Outline brightness swings between 150 and 210, which stays inside Color's 0–255
            // range.
            int ay = (int)(180.0 + 30.0*Math.sin(timeRad2)) ;
            g.setColor(new Color(ay, ay, 0)) ;
            g.drawString(abovetxt, putx, puty+y);
            // One copy at each of the eight one-pixel neighbour offsets (the 3×3 grid minus its
            // centre) forms the outline that the white copy then covers.
            for (int oy=0 ; oy<offsets.length ; ++oy)
                for (int ox=0 ; ox<offsets.length ; ++ox)
                    if (offsets[oy] != 0 || offsets[ox] != 0)
                        g.drawString(abovetxt, putx+offsets[oy], puty+y+offsets[ox]);
            g.setColor(Color.white);
            g.drawString(abovetxt, putx, puty+y);
            g.setColor(col);
            final int sw = TextUtils.stringWidth(abovetxt, g.getFont()) ;
            // The rest of the label follows the prefix at its measured width, without the bob.
            g.drawString(belowtxt, sw+putx, puty);
            return true;
        }
        catch(GodPainter$NullPointerException e2)
        {
            return false;
        }
    }

    @Override
    public boolean drawIndexedLabel(Graphics g, java.lang.String label, java.lang.String unselectedText, int putx, int puty, java.awt.Rectangle bounds, int i)
    {
        return false;
    }

    @Override
    public boolean drawHighlight(Graphics g, java.lang.String label, java.lang.String unselectedText, int putx, int puty, java.awt.Rectangle bounds)
    {
        return false;
    }

    @Override
    public boolean drawIndexedHighlight(Graphics g, java.lang.String label, java.lang.String unselectedText, int putx, int puty, java.awt.Rectangle bounds, int i)
    {
        return false;
    }

    public static final int[] offsets = { -1, 0, 1 } ;
}
