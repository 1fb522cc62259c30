/*
 * Paints a nick entry with devil horn and tail images around it. The painter turns down the
 * default background and nick drawing, and paintNick hands the work to paintDevilHorns.
 * paintDevilHorns draws a translucent halo and the text, then overlays images that it fetches by
 * path from the chat's image cache. The font color chooses between the dark and bright image
 * variants and keys the recolored image paths by its RGB values.
 */
package unnamed;

import base.DevilishPainter$NullPointerException;
import base.GroupChat;
import base.KImage;
import base.SpecialHyperlistEntryPainterNG;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.geom.Area;
import java.util.Map;

public class DevilishNickPainter implements SpecialHyperlistEntryPainterNG {

	public final GroupChat chat;

	public DevilishNickPainter(GroupChat chat) {
		this.chat = chat;
	}

	@Override
	public void setNicks(Map<String, String> re) {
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
	public boolean paintBackground(Graphics g, SpecialHyperlistEntryPainterNG.PaintConfig p) {
		return false;
	}

	/**
	 * If the decorated painting throws any Exception, shownWord is drawn unadorned at the usual
	 * position and true is returned.
	 */
	@Override
	public boolean paintNick(Graphics g, PaintConfig p) {
		try {
			return paintDevilHorns(g, p);
		} catch (Exception e) {
			g.drawString(p.shownWord, p.drawX, p.drawY);
			return true;
		}
	}

	public boolean paintDevilHorns(Graphics g, PaintConfig p) {
		try {
			String horn = "horn_over-";
			String tail = "tail_over-";
			KImage horn_recolor_mirror = null;
			KImage horn_recolor = null;

			// A sumChannels value below 400 selects the darkfont images and a white halo; any
			// other value selects brightfont and a black halo.
			boolean dark_font = (AppletUtils.sumChannels(g.getColor()) < 400);

			horn += dark_font ? "darkfont" : "brightfont";
			tail += dark_font ? "darkfont.png" : "brightfont.png";
			String tail_base = "pics/features/devilish/tail_alpha";
			String horn_base = "pics/features/devilish/" + horn;

			KImage image = chat.getImageFromCacheOrInitAsyncLoading(horn_base + ".png", null);

			// shownWord is split at the length of realWord: the head is drawn as the nick and the
			// rest is drawn POST_GAP pixels after it. If shownWord is shorter than realWord,
			// substring throws and paintNick falls back to plain text.
			String nick = p.shownWord.substring(0, p.realWord.length());
			String post = p.shownWord.substring(p.realWord.length());
			int x = p.drawX + 7;
			int nickWidth = g.getFontMetrics().stringWidth(nick);
			int postGap = POST_GAP;

			// Horn top edge: for example, drawY 20 and r.height 16 give 20 - 8 - 8 = 4.
			int y = p.drawY - p.r.height / 2 - FONT_HEIGHT_C / 2;
			int xA = p.drawX - 4;
			int xB = x + nickWidth - 2;

			// A nick narrower than SHORT_TAIL_WIDTH_LIMIT switches to the short tail and fixes
			// diff at -4, so xo = x - 2. Otherwise the tail moves right by half the excess:
			// nickWidth 80 gives diff 20 and xo = x + 10.
			int diff = nickWidth - SHORT_TAIL_WIDTH_LIMIT;
			if (diff < 0) {
				tail = "tail-short";
				tail_base = "pics/features/devilish/tail-short_alpha";
				horn_base = "pics/features/devilish/" + horn;
				tail += dark_font ? "_over-darkfont.png" : "_over-brightfont.png";
				diff = -4;
			}
			KImage tailImage = chat.getImageFromCacheOrInitAsyncLoading("pics/features/devilish/" + tail, null);
			int yo = p.drawY - 12 - 5;
			int xo = x + diff / 2;

			int alpha = 20;
			String keyNameSuffix = g.getColor().getRed() + "," + g.getColor().getGreen() + ","
					+ g.getColor().getBlue();
			horn_recolor = chat.getImageFromCacheOrInitAsyncLoading(
					"pics/features/devilish/horn_alpha...recolor_" + keyNameSuffix + ".png", null);
			horn_recolor_mirror = chat.getImageFromCacheOrInitAsyncLoading(
					"pics/features/devilish/horn_alpha...recolor_" + keyNameSuffix + ".mirror.png", null);
			KImage tail_recolor = chat.getImageFromCacheOrInitAsyncLoading(tail_base +
					"...recolor_" + keyNameSuffix + ".png", null);

			KImage horn_mirror_image = chat.getImageFromCacheOrInitAsyncLoading(
					horn_base + "...mirror.png", null);
			Color srcc = g.getColor();
			// translucent halo around the text for contrast
			for (int i = -2; i < 3; i++) {
				for (int j = -2; j < 3; j++) {
					// Alpha is 20 on the white halo for dark fonts and 15 on the black halo for
					// bright fonts. Each string is drawn 25 times, at offsets -2..2 on both axes.
					alpha = dark_font ? 20 : 15;
					g.setColor(dark_font ? new Color(255, 255, 255, alpha) : new Color(0, 0, 0, alpha));
					g.drawString(nick, x + i, p.drawY + j);
					g.drawString(post, p.drawX + nickWidth + postGap + i, p.drawY + j);
				}
			}
			// The caller's color is restored before the real text is drawn, so the text does not
			// take the halo color.
			g.setColor(srcc);

			g.drawString(nick, x, p.drawY);
			g.drawString(post, p.drawX + nickWidth + postGap, p.drawY);

			// Each recolored layer is painted first and its base image goes on top of it. The tail
			// comes first, then the left horn at xA and the mirrored horn at xB.
			tail_recolor.paint(g, xo, yo, null);
			g.drawImage(tailImage.getImage(), xo, yo, null);

			horn_recolor.paint(g, xA, y, null);
			image.paint(g, xA, y, null);
			horn_recolor_mirror.paint(g, xB, y, null);
			horn_mirror_image.paint(g, xB, y, null);

			// The reported width is POST_GAP plus the width of the whole shownWord; a 100 px
			// string gives 114. Returning true tells the caller that p.r was changed.
			int newWidth = postGap + g.getFontMetrics().stringWidth(p.shownWord);

			if (p.r.width != newWidth) {
				p.r.width = newWidth;
				return true;
			}

			return false;
		} catch (DevilishPainter$NullPointerException e) {
			return false;
		}
	}

	@Override
	public boolean paintOverNick(Graphics g, SpecialHyperlistEntryPainterNG.PaintConfig p) {
		return false;
	}

	/**
	 * Nicks narrower than this many pixels get the short tail image.
	 */
	private static final int SHORT_TAIL_WIDTH_LIMIT = 60;
	private static final int FONT_HEIGHT_A = 8 * 3 + 1;
	/**
	 * Pixels between the nick and its trailing text; this value is also added to the reported
	 * width.
	 */
	private static final int POST_GAP = 14;
	/**
	 * Only half of this value (8) is subtracted when placing the horns vertically.
	 */
	private static final int FONT_HEIGHT_C = 8 * 2;

	@SuppressWarnings("unused")
	private final void drawGlyph(Graphics g, int x, int y, FontMetrics fm, Area area, char c, int ascentoffset) {
	}

	private final int imageWidth(KImage img) {
		try {
			// The result is at least 1 when an image is present.
			return Math.max(1, img.getImage().getWidth(null));
		} catch (DevilishPainter$NullPointerException e) {
			return 0;
		}
	}

	@SuppressWarnings("unused")
	private final int alignTextX(int startx, FontMetrics fm, int xalign) {
		try {
			return startx + xalign - fm.stringWidth(")") / 2;
		} catch (DevilishPainter$NullPointerException e) {
			return 0;
		}
	}

	/**
	 * Centers the image on centerx but never further left than startx + alignedLeft. For example,
	 * startx 10, centerx 50 and width 20 give 10 + max(alignedLeft, 30).
	 */
	private final int alignImageX(int startx, int centerx, KImage img, int alignedLeft) {
		try {
			return startx + Math.max(alignedLeft,
					centerx - img.getImage().getWidth(null) / 2 - startx);
		} catch (DevilishPainter$NullPointerException e) {
			return 0;
		}
	}

	private final int alignImageY(int starty, Rectangle r, KImage img, FontMetrics fm) {
		try {
			return -(fm.getDescent() - img.getHeight(null));
		} catch (DevilishPainter$NullPointerException e) {
			return 0;
		}

	}

	@Override
	public boolean paintAfterNickIconsTwice() {
		return false;
	}

	@Override
	public boolean paintOverNickUnderIcons(Graphics g, PaintConfig p) {
		return false;
	}

	@Override
	public boolean paintOverAll(Graphics g, PaintConfig p) {
		return true;
	}
}
