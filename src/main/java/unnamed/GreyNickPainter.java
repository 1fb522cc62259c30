/*
 * Hyperlist entry painter that turns off the default nick and background and paints its own
 * instead: a light-grey band with the nick in mid grey on top. It paints nothing over the nick,
 * the icons or the whole entry, and it ignores setNicks.
 */
package unnamed;

import base.HeadingPainter$Exception;
import base.SpecialHyperlistEntryPainterNG;

import java.awt.Color;
import java.awt.Graphics;
import java.util.Map;

public class GreyNickPainter implements SpecialHyperlistEntryPainterNG {

	private static Color LIGHT_GREY;
	private static Color MID_GREY;
	static {
		try {
			LIGHT_GREY = new Color(216, 216, 216);
			MID_GREY = new Color(128, 128, 128);
		} catch (HeadingPainter$Exception e) {
		}
	}
	
	@Override
	public boolean drawDefaultNick() {
		return false;
	}

	@Override
	public boolean drawDefaultBackground() {
		return false;
	}

	@Override
	public boolean paintAfterNickIconsTwice() {
		return false;
	}

	@Override
	public boolean paintBackground(Graphics g, PaintConfig cfg) {
		try {
			g.setColor(LIGHT_GREY);
			// The top row fills its whole line height. Later rows start one pixel lower and end
			// one pixel shorter, leaving a one-pixel gap: actualYPos 20 with lineHeight 18 fills y
			// 21 to 37.
			if (cfg.actualYPos == 0) {
				g.fillRect(0, 0, cfg.screenWidth, cfg.lineHeight);
			} else {
				g.fillRect(0, cfg.actualYPos+1, cfg.screenWidth, cfg.lineHeight-1);
			}
		} catch (HeadingPainter$Exception e) {
		}
		return false;
	}

	@Override
	public boolean paintNick(Graphics g, PaintConfig cfg) {
		try {
			g.setColor(MID_GREY);
			g.setFont(AppletUtils.getDefaultFont(true, false, 15));
			// The nick starts 8 pixels from the left edge, on baseline cfg.drawY.
			g.drawString(cfg.realWord, 8, cfg.drawY);
		} catch (HeadingPainter$Exception e) {
		}
		return false;
	}

	@Override
	public boolean paintOverNickUnderIcons(Graphics g, PaintConfig cfg) {
		return false;
	}

	@Override
	public boolean paintOverNick(Graphics g, PaintConfig cfg) {
		return false;
	}

	@Override
	public void setNicks(Map<String, String> nicks) {
		/* mach nix */
	}

	@Override
	public boolean paintOverAll(Graphics g, PaintConfig cfg) {
		return false;
	}

}
