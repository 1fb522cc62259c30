/*
 * Paints a nickname in bold over a faint red halo and reports when the entry's width has changed.
 * Only paintNick draws: the background and other hooks return false, while paintOverAll returns
 * true. If the shadowed drawing throws, the plain nickname is drawn at the same point instead.
 */
package unnamed;

import base.GroupChat;
import base.MoskitoBiteNickPainter$ParseException;
import base.SpecialHyperlistEntryPainterNG;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.util.Map;

public class ShadowNickPainter implements SpecialHyperlistEntryPainterNG {
    public final GroupChat chat;
    
    private static Color SHADOW_COLOR;
    
    static {
    	try{
        // Red at alpha 50 of 255, so the halo stays faint.
        SHADOW_COLOR = new Color(255,0,0, 50); 
    	}catch(MoskitoBiteNickPainter$ParseException ex) {}
    }

    public ShadowNickPainter(GroupChat chat) {
        this.chat = chat;

    }

    public void setNicks(Map<String, String> nicksToPaint) {
        //NOTHING
    }

    public boolean drawDefaultBackground() {
        return false;
    }

    public boolean drawDefaultNick() {
        return false;
    }

    public boolean paintBackground(Graphics g, PaintConfig cfg) {

        return false;

    }

    public boolean paintNick(Graphics g, PaintConfig cfg) {
    	try{
        return paintShadowedNick(g, cfg);
    	}catch(Exception ex) { 
    		g.drawString(cfg.shownWord, cfg.drawX, cfg.drawY);
            return true;
        }

    }

    public boolean paintShadowedNick(Graphics g, PaintConfig cfg) {
    	try{
        String nick = cfg.shownWord;
        int back = AppletUtils.sumChannels(cfg.background);

        // A channel sum below 400 picks white text; 400 or more picks black.
        boolean whiteIsUsed = (back < 400);

        Font df = g.getFont();

        g.setFont(new Font(df.getName(), Font.BOLD, df.getSize()));

        Color c = g.getColor();

        
        g.setColor(SHADOW_COLOR);
        int offs = 1;
        // Draws the shadow at x offsets from -1 to 2 and y offsets from -1 to 1, twelve copies in
        // all.
        for (int x = (-offs); x < (offs + 2); x++)
            for (int y = (-offs); y < offs + 1; y++)
                g.drawString(nick, cfg.drawX + x, cfg.drawY + y);
        // Repeats the (2, 0) copy already drawn by the loop, which darkens that spot.
        g.drawString(nick, cfg.drawX + 2, cfg.drawY);

        g.setColor(whiteIsUsed ? Color.WHITE : Color.BLACK);
        g.drawString(nick, cfg.drawX, cfg.drawY);
        // Drawing the nickname again one pixel to the right makes the stroke heavier.
        g.drawString(nick, cfg.drawX + 1, cfg.drawY);

        int width = g.getFontMetrics().stringWidth(cfg.shownWord) + 2;

        // Colour and font are restored before returning, so later painting is unaffected.
        g.setColor(c);

        g.setFont(df);
        // Stores the new width in cfg.r and returns true only when it changed, for example from 40
        // to 42; an equal width returns false.
        if (cfg.r.width != width) {
            cfg.r.width = width;
            return true;
        }
        return false;
    	}catch(MoskitoBiteNickPainter$ParseException ex) { return false; } 
    }

    public boolean paintOverNick(Graphics g, PaintConfig cfg) {
        return false;
    }

    public boolean paintAfterNickIconsTwice() {
        return false;
    }

    public boolean paintOverNickUnderIcons(Graphics g, PaintConfig cfg) {
        return false;
    }

    public boolean paintOverAll(Graphics g, PaintConfig cfg) {
        return true;
    }

}
