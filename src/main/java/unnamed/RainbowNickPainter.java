/*
 * Paints a nick with a moving rainbow. The real part of the nick is drawn again and again through
 * narrow clip stripes, each with its own two-color gradient, and the stripe offset is taken from
 * the current time. Any suffix after the real nick is drawn plainly afterwards. Only paintNick
 * draws; the default background and the default nick are both turned off.
 */
package unnamed;

import base.GroupChat;
import base.SpecialHyperlistEntryPainterNG;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.Map;

public class RainbowNickPainter implements SpecialHyperlistEntryPainterNG {
	public final GroupChat groupChat;
	/**
	 * The six colors are listed twice, so the stripe divisor (length+1)/2 gives 6 stripes per
	 * padded word width.
	 */
	public Color[] colors = new Color[]{Color.MAGENTA,Color.RED,Color.ORANGE,Color.YELLOW,new Color(0,215,0),Color.BLUE, Color.MAGENTA,Color.RED,Color.ORANGE,Color.YELLOW,new Color(0,215,0),Color.BLUE};
                              
	public RainbowNickPainter(GroupChat groupChat) {
		this.groupChat = groupChat;
	}

	@Override
	public void setNicks(Map<String, String> nickresult) {		
	}
	
	@Override
	public boolean drawDefaultBackground() {
		return false;
	}
	
	@Override
	public boolean drawDefaultNick() {
		return false;
	}

	@Override
	public boolean paintBackground(Graphics g, PaintConfig c) {
		return false;
	}
	
	@Override
	public boolean paintNick(Graphics g, PaintConfig c) {
		try {
			return paintRainbow(g, c);
		} catch (Exception e) {
			// If painting fails, the whole shown text is drawn with the current paint so the nick
			// still appears, and true is returned.
			g.drawString(c.shownWord, c.drawX, c.drawY);
		}
		return true;
	}
	
	public boolean paintRainbow(Graphics g, PaintConfig c) {
		String shownWord = c.shownWord;
		String realWord = shownWord.substring(0, c.realWord.length());
		String added = shownWord.substring(c.realWord.length());
		int realWordWidth = g.getFontMetrics().stringWidth(realWord);
		int stringWidth = g.getFontMetrics().stringWidth(realWord);
		// Words narrower than 100 px get 50 px more for the stripe calculation only.
		if(realWordWidth < 100) {
			realWordWidth += 50;
		}
		Graphics2D g2 = (Graphics2D) g;
		Paint oldPaint = g2.getPaint();
		Shape oldClip = g.getClip();
		// Example: an 80 px word is padded to 130, so step = 131/6 = 21, and counter cycles from 0
		// to 125 in 100 ms ticks, because 21*12/2 = 126.
		int step = (realWordWidth + 1) / ((colors.length + 1) / 2);
		int counter = (int) ((System.currentTimeMillis() / 100) % ( (step * (colors.length+1 - 1)) / 2));
		int px = -realWordWidth + counter;
		int py = c.drawY;
		int px2 = step - realWordWidth + counter;
		int py2 = c.drawY;
		int currentColor = 0;
		FontMetrics fontMetrics = g.getFontMetrics();
		
		Rectangle clip = new Rectangle();
		clip.y = c.drawY - fontMetrics.getHeight();
		clip.height = fontMetrics.getHeight()*3;
		clip.width = step+1;
		
		// Paint the nick stripe by stripe, each stripe with its own gradient
		for (int i = 0; i < 2 * realWordWidth + step; i+=step) {
			currentColor++;
			 GradientPaint p2 = new GradientPaint(px, py, colors[currentColor % colors.length], px2, py2, colors[(currentColor + 1) % colors.length], false);
			g2.setPaint(p2);
		
			clip.x = px;
			g.setClip(clip);
			g.drawString(realWord, c.drawX, c.drawY);
			
			px+=step;
			px2+=step;
		}
		
		g2.setPaint(oldPaint);
		g.setClip(oldClip);
		// The suffix starts after the real word's measured width, not after the padded width.
		g.drawString(added, c.drawX + stringWidth, c.drawY);

		int newWidth = g.getFontMetrics().stringWidth(c.shownWord);
		Rectangle r = c.r;
		// Returns true only when the entry rectangle had to be widened or narrowed to the width of
		// the whole shown text.
		if (r.width != newWidth) {
			r.width = newWidth;
			return true;
		}
		
		return false;
	}

	@Override
	public boolean paintOverNick(Graphics g, PaintConfig c) {
		return false;
	}
	
	@Override
	public boolean paintOverAll(Graphics g, PaintConfig c) {
		return true;
	}

	@Override
	public boolean paintAfterNickIconsTwice() {
		return false;
	}

	@Override
	public boolean paintOverNickUnderIcons(Graphics g, PaintConfig c) {
		return false;
	}
	
}
