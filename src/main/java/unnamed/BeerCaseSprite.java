package unnamed;

import base.GroupChat;
import base.GroupFrame;
import base.TextPanel;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Hashtable;

/**
 * A case of beer in the lower right corner of the chat holding "nr" bottles (twelve when not
 * given); updates change the number, and the case leaves half a minute after the last one or
 * once it is empty.
 */
public class BeerCaseSprite extends TimedEffectSprite {
	private static final int STAY = 30000;
	private int bottles;

	public BeerCaseSprite(GroupChat chat, Hashtable params, TextPanel panel, GroupFrame frame) {
		super(chat, params, "BeerCase", STAY);
		bottles = getNumber("nr", 12);
	}

	public void update(Hashtable params) {
		// An update without "nr" takes one bottle out. The count never drops below 0.
		bottles = getNumber(params, "nr", Math.max(0, bottles - 1));
		if (bottles > 0) {
			// Each update that leaves bottles restarts the 30 s stay.
			lastFor(STAY);
		} else {
			endIn(1500);
		}
	}

	@Override
	protected void paintEffect(Graphics2D g, int w, int h, int t, int end) {
		GraphicsUtil.setAlpha(g, fade(t, end, 1000));
		int x = w - 140, y = h - 50;
		// the bottles stand in two rows of six, the back row higher
		for (int i = 0; i < Math.min(bottles, 12); i++) {
			// Example: i 7 gives bx = x + 39 and by = y - 34.
			int bx = x + 8 + (i % 6) * 21 + (i < 6 ? 0 : 10), by = y - 28 + (i < 6 ? 0 : -6);
			g.setColor(new Color(110, 60, 10));
			g.fillRoundRect(bx, by + 10, 12, 30, 5, 5);
			g.fillRect(bx + 4, by, 4, 12);
			g.setColor(Color.lightGray);
			g.fillRect(bx + 3, by - 2, 6, 3);
		}
		g.setColor(new Color(200, 150, 40));
		g.fillRect(x, y, 140, 45);
		g.setColor(new Color(140, 90, 20));
		g.drawRect(x, y, 140, 45);
		g.fillRoundRect(x + 50, y + 8, 40, 10, 8, 8);
		g.setColor(Color.white);
		g.drawString(String.valueOf(bottles), x + 64, y + 36);
	}
}
