/*
 * Paints a decorative strip behind chat text from a left cap, a row of middle tiles and a right
 * cap, all loaded by path through the chat in the constructor. drawLabelBox picks the tiles from
 * the text's hash, so the same text gets the same pattern each time it is drawn. drawLabel draws
 * the text over a one-pixel border in the inverse of the current colour. The status methods and
 * the remaining draw methods return false without painting.
 */
package unnamed;

import base.GroupChat;
import base.KImage;
import base.MonsterPainter$Exception;
import base.TextPanel;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;

public class CreepyCocktailPainter implements TextRenderer {

    public final GroupChat chat;

    public final static int[] DIRECTIONS = { -1, 0, 1 };

    private KImage leftImage;
    private KImage[] middleImages;

    private KImage rightImage;

    public CreepyCocktailPainter(GroupChat chat) {
        this.chat = chat;
        this.leftImage = chat.getImage("pics/features/creepy-cocktail/cc_slime_l.gif");
        // Five middle tiles: index 0 is never chosen as the first tile but can appear later in the
        // run.
        this.middleImages = new KImage[5];
        this.middleImages[0] = chat
                .getImage("pics/features/creepy-cocktail/cc_slime_middle_00.gif");
        this.middleImages[1] = chat
                .getImage("pics/features/creepy-cocktail/cc_slime_middle_01.gif");
        this.middleImages[2] = chat
                .getImage("pics/features/creepy-cocktail/cc_slime_middle_02.gif");
        this.middleImages[3] = chat
                .getImage("pics/features/creepy-cocktail/cc_slime_middle_03.gif");
        this.middleImages[4] = chat
                .getImage("pics/features/creepy-cocktail/cc_slime_middle_04.gif");
        this.rightImage = chat.getImage("pics/features/creepy-cocktail/cc_slime_r.gif");
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public boolean isVisible() {
        return false;
    }

    @Override
    public boolean drawLabelBox(Graphics g, String text, String toolTipText, int top, int x,
            int lineNr, Rectangle r, int extraX, int extraY) {

        try{
        int textWidth = TextUtils.stringWidth(text, g.getFont());


        // Centres the strip on the row: top plus half the row height, shifted up by half of how
        // much the image exceeds 27 pixels. With top 10, an image 37 high and a row 20 high: 10 -
        // 5 + 10.0 = 15.
        int y = (int) (top - ((leftImage.getImage().getHeight(null) - 27) / 2) + (r.getHeight() / 2d));
        // The strip starts 15 pixels left of the text.
        int leftX = x - 15;
        g.drawImage(leftImage.getImage(), leftX, y, null);

        int middleX = leftX + leftImage.getWidth(null);
        // The middle run stops once it reaches the text end plus 23, minus the widths of both
        // caps; the last tile can overshoot this point by up to its own width.
        int rightX = x + textWidth - (leftImage.getImage().getWidth(null) + rightImage.getImage().getWidth(null)) + 23;
        
        int h = Math.abs(text.hashCode());
        // The first tile is taken from indexes 1 to 4 by the hash; for example, h = 10 gives 10 %
        // 4 + 1 = 3.
        KImage middleImage = middleImages[(h % (middleImages.length -1)) + 1];
        
        g.drawImage(middleImage.getImage(),middleX, y, null);
        // Advancing by at least 1 keeps the loop finite when a tile reports a width below 1, as an
        // image with unknown size does.
        middleX += Math.max(middleImage.getWidth(null), 1);
        
        while(middleX < rightX ) { 
                // Dividing the hash by 7 on each step varies the tiles; once h reaches 0, every
                // further tile is index 0.
                h = h / 7;
                KImage image = middleImages[h % middleImages.length];
                g.drawImage(image.getImage(), middleX, y, null);
                
                middleX += Math.max(image.getWidth(null), 1);
        }
            // The right cap starts where the last tile ended, which can lie past rightX.
            g.drawImage(rightImage.getImage(), middleX, y, null);
        
        
        }catch(MonsterPainter$Exception ex) {
        	// If the painter exception is raised, the method reports that nothing was painted.
        	return false;
        }
        return true;
    }

    
    @Override
    public boolean drawLabel(Graphics g, String l, String toolTip, int x, int y,Rectangle r) {
      try{
        Color defaultPlain = g.getColor();
        Font defaultFont = g.getFont();

        // Inverts each channel for the border; for example, (200, 50, 0) becomes (55, 205, 255).
        Color invColor = new Color(255 - defaultPlain.getRed(), 255 - defaultPlain.getGreen(), 255 - defaultPlain.getBlue());

        g.setColor(invColor);
        // The border is drawn first so that the text, drawn next in the original colour, sits on
        // top of it.
        TextPanel.paintTextBorder(g, l, x, y, 1);

        g.setColor(defaultPlain);
        g.drawString(l, x, y);

        g.setFont(defaultFont);
      }catch(MonsterPainter$Exception ex) { return false; }
       return false;
    }

	@Override
	public boolean drawHighlight(Graphics g, String text, String toolTipText, int x,
			int y, Rectangle r) {
		return false;
	}

	@Override
	public boolean drawIndexedLabel(Graphics g, String text, String toolTipText,
			int x, int y, Rectangle r, int lineNr) {
		return false;
	}

	@Override
	public boolean isReady() {
		return false;
	}

	@Override
	public boolean drawIndexedHighlight(Graphics g, String text,
			String toolTipText, int x, int y, Rectangle r, int lineNr) {
		return false;
	}

}
