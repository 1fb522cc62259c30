package unnamed;

import base.GroupChat;
import base.GroupFrame;
import base.TextPanel;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Hashtable;

/**
 * A flying saucer over the nick list: it flies in, hovers over the row of "nick" with a tractor
 * beam, and flies off with them.
 */
public class AlienAttackSprite extends TimedEffectSprite {
	private static final int IN = 1500, HOVER = 3000;
	private final int rowY;

	public AlienAttackSprite(GroupChat chat, Hashtable params, TextPanel panel, GroupFrame frame) {
		super(chat, params, "AlienAttack", IN + HOVER + IN);
		String nick = getStringProperty("nick", null);
		int y = nick == null ? Integer.MIN_VALUE : frame.getNicklist().getYPosOnScreen(nick);
		// without the nick in view, the saucer takes the middle of the list
		rowY = y == Integer.MIN_VALUE ? -1 : y;
	}

	@Override
	protected void paintEffect(Graphics2D g, int w, int h, int t, int end) {
		// The target is the row's middle. Example: rowY 100 gives target 108 and hoverY 58. The
		// saucer never hovers higher than 20 px from the top.
		int target = rowY < 0 ? h / 2 : rowY + 8, hoverY = Math.max(20, target - 50);
		int x = w / 2, y = hoverY;
		if (t < IN) {
			// p runs from 1 to 0. At t 0 the saucer is one width right of centre at y 0, and it
			// reaches the hover point at IN.
			float p = 1 - t / (float) IN;
			x += (int) (p * w);
			y -= (int) (p * hoverY);
		} else if (t > IN + HOVER) {
			// On leaving, it moves one width left and rises to 30 px above the top.
			float p = (t - IN - HOVER) / (float) IN;
			x -= (int) (p * w);
			y -= (int) (p * (hoverY + 30));
		} else {
			g.setColor(new Color(140, 255, 140, 90));
			g.fillPolygon(new int[] { x - 8, x + 8, x + w / 2, x - w / 2 }, new int[] { y + 6, y + 6, target + 10, target + 10 }, 4);
		}
		// It bobs ±3 px in every phase, beam or not.
		y += (int) (3 * Math.sin(t / 120.0));
		g.setColor(new Color(150, 220, 255, 200));
		g.fillOval(x - 10, y - 14, 20, 16);
		g.setColor(Color.gray);
		g.fillOval(x - 26, y - 6, 52, 14);
		g.setColor(Color.darkGray);
		g.drawOval(x - 26, y - 6, 52, 14);
		// running lights along the rim
		for (int i = 0; i < 5; i++) {
			g.setColor((t / 150 + i) % 2 == 0 ? Color.yellow : Color.red);
			g.fillOval(x - 20 + i * 9, y, 4, 4);
		}
	}
}
