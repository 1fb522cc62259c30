/*
 * Draws a nick between a left and a right wing image, with a faint white glow and an optional
 * outline. The result is rendered into an offscreen image cached per word, channel, colour and
 * wing height, and that image is then copied into the list. paintNick calls drawWingedNick and
 * falls back to a plain drawString if anything throws. Both wing images are requested once, when
 * the painter is constructed, with the hyper list passed to the loader. The host is told to skip
 * its default background and nick, and every other hook returns false.
 */
package unnamed;

import base.GroupChat;
import base.HyperList;
import base.KImage;
import base.SpecialHyperlistEntryPainterNG;
import base.TextPanel;

import java.awt.Color;
import java.awt.Graphics;
import java.util.Map;

public class AngelWingsNickPainter implements SpecialHyperlistEntryPainterNG {

    @Override
    public void setNicks(Map<String, String> nicks) {
    }

    @Override
    public boolean drawDefaultBackground() {
        return false;
    }

    @Override
    public boolean drawDefaultNick() {
        return false;
    }

    /**
     * Only WING_WIDTH feeds the reserved width, where it is added to the text width together with
     * the right-side allowance.
     */
    private static final int WING_WIDTH = 23;
    private static final int WING_HEIGHT = 18;
    private KImage leftWing;
    private KImage rightWing;

    private HyperList hyperList;

    public final GroupChat chat;

    public AngelWingsNickPainter(GroupChat chat, HyperList hyperList) {
        this.chat = chat;

        this.hyperList = hyperList;

        // Both wings are fetched once here and reused for every nick this painter draws.
        this.leftWing= chat.getImageFromCacheOrInitAsyncLoading("pics/features/angelwings/angelwing_left.png", hyperList);
        this.rightWing = chat.getImageFromCacheOrInitAsyncLoading("pics/features/angelwings/angelwing_right.png", hyperList);
    }

    /**
     * Any exception from the winged path is swallowed and the plain shownWord is drawn at
     * drawX/drawY instead; false is returned either way.
     */
    public boolean paintNick(Graphics g, PaintConfig config){
        try{
            return drawWingedNick(g, config);
        }catch(Exception e){
        }
        g.drawString(config.shownWord, config.drawX, config.drawY);
        return false;
    }

    public boolean drawWingedNick(Graphics g, PaintConfig config) {
        // the rendered nick with wings is cached per nick, channel, color and wing size
        String cacheId = "angel" + config.shownWord + config.channelname + g.getColor()  + rightWing.getHeight(hyperList);
        // Example: a text width of 50 gives w = 50 + 23 + 14 = 87, and the cached canvas is then
        // 107 px wide.
        int wRightSideImage = 11 + 3;
        int w = g.getFontMetrics().stringWidth(config.shownWord) + WING_WIDTH + wRightSideImage;
        ImageCache3.CachedImage ci3 = ImageCache3.get(cacheId);
        if (ci3 == null) {
            // The canvas is 20 px wider than w and three row heights tall, so the glow and wings
            // fit above and below a baseline placed at 1.5 row heights.
            ci3 = ImageCache3.create(cacheId, w + 20, config.r.height*3);
            Graphics target = ci3.getGraphics();
            target.setFont(g.getFont());
            target.setColor(g.getColor());

            int stringWidth = g.getFontMetrics().stringWidth(config.realWord);

            drawNickText(target, config, stringWidth);
            // Shifting up by 1.5 row heights lines the canvas baseline up with drawY; with a
            // height of 16 the image is placed at drawY - 24, where the text was drawn at y = 24.
            g.drawImage(ci3.getImage(), config.drawX - 3, config.drawY - config.r.height - config.r.height/2 , chat);

        } else {
            g.drawImage(ci3.getImage(), config.drawX - 3, config.drawY - config.r.height - config.r.height/2 , chat);
        }

            // r.width is set to w on both the cached and the fresh path, so the space the caller
            // reserves always includes the wings.
            config.r.width = w;
            return false;
    }

    private final void drawNickText(Graphics target, PaintConfig config, int stringWidth) {
        int drawXPos = 0;
        int y = config.r.height + config.r.height/2;

        Color origColor = target.getColor();
        Color bgColor = config.background;
        int bgBrightness = AppletUtils.sumChannels(bgColor);
        int origBrightness = AppletUtils.sumChannels(origColor);
        // Brightness is the value returned by AppletUtils.sumChannels. Backgrounds below 400 count
        // as dark, and text below 290 counts as dark.
        boolean darkBackground = bgBrightness < 400;
        boolean darkText = origBrightness < 290;

        // shownWord is split at the length of realWord, so shownWord must be at least that long;
        // otherwise substring throws, and paintNick falls back to plain text.
        String namePart = config.shownWord.substring(0, config.realWord.length());
        String theRest = config.shownWord.substring(config.realWord.length());
        int xOffset = 19;
        int namePartWidth = target.getFontMetrics().stringWidth(namePart);
        // The rest of the word starts after the 19 px left margin, the name, and an 18 px gap for
        // the right wing. For example, a name 40 px wide puts it at x = 77.
        int xOffset2 = namePartWidth + 18 + 19;

        // With a row height of 16, y is 24, so the wings are drawn at 24 - 8 - 9 + 1 = 8.
        int yOffsetImage = - 9 + y - config.r.height/2 + 1;
        int xOffsetImageLeft = drawXPos - 2;
        // The right wing sits just after the name and is pulled 2 px left for bold fonts or 3 px
        // for others.
        int xOffsetImageRight = xOffset + namePartWidth - (target.getFont().isBold() ? 2 : 3);

        int spread = 4;
        // The glow alpha is lower on dark backgrounds, where the white shows more strongly.
        int spreadAlpha = darkBackground ? 7 : 15;
        Color spreadColor = new Color(255, 255, 255, spreadAlpha);

        // faint glow around the text
        for (int iSpreadX = -spread; iSpreadX < spread+1; iSpreadX++) {
            // The 9 by 9 grid of offsets draws each part 81 times, and the translucent white
            // builds up into a halo.
            for (int iSpreadY = -spread; iSpreadY < spread+1; iSpreadY++) {
                target.setColor(spreadColor);
                target.drawString(namePart, drawXPos + xOffset + iSpreadX, y + iSpreadY);
                target.drawString(theRest, drawXPos + (xOffset2) + iSpreadX, y + iSpreadY);
            }
        }

        target.drawImage(leftWing.getImage(), xOffsetImageLeft, yOffsetImage, null);
        target.drawImage(rightWing.getImage(), xOffsetImageRight, yOffsetImage, null);
        // The condition reduces to (darkBackground || !darkText) && !isHighlighted: the
        // background-coloured outline is skipped for dark text on a light background and for
        // highlighted entries.
        if ((darkBackground || (!darkBackground && !darkText)) && !config.isHighlighted) {
            target.setColor(bgColor);
            TextPanel.paintTextBorder(target, namePart, drawXPos + xOffset, y, 1);
            TextPanel.paintTextBorder(target, theRest, drawXPos + (xOffset2), y, 1);
        }
        // The original colour is restored so the final text is not drawn in the glow or outline
        // colour.
        target.setColor(origColor);

        target.drawString(namePart, drawXPos + xOffset, y);
        target.drawString(theRest, drawXPos + (xOffset2), y);
    }

    @Override
    public boolean paintOverNick(Graphics g, PaintConfig config) {
        return false;
    }

    @Override
    public boolean paintAfterNickIconsTwice() {
        return false;
    }

    @Override
    public boolean paintOverNickUnderIcons(Graphics g, PaintConfig config) {
        return false;
    }

    @Override
    public boolean paintOverAll(Graphics g, PaintConfig config) {
        return false;
    }

    @Override
    public boolean paintBackground(Graphics g, PaintConfig config) {
        return false;
    }


}
