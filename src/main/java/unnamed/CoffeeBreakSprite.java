package unnamed;

import base.GroupChat;
import base.GroupFrame;
import base.TextPanel;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Hashtable;

/**
 * A coffee machine in the lower right corner of the chat. Each click brews a cup (coffee runs
 * into it), "nr" gives the cups poured so far; the machine goes away half a minute after the last
 * message.
 */
public class CoffeeBreakSprite extends TimedEffectSprite {
	private static final int STAY = 30000, BREW = 1500;
	private int cups;
	private int brewStart = -BREW;

	public CoffeeBreakSprite(GroupChat chat, Hashtable params, TextPanel panel, GroupFrame frame) {
		super(chat, params, "CoffeeBreak", STAY);
		cups = getNumber("nr", 0);
		if ("machineClick".equals(params.get("type"))) {
			machineClick(params);
		}
	}

	public void machineClick(Hashtable params) {
		brewStart = getElapsedMillis();
		cups = Math.max(cups, parse(params, cups + 1));
		lastFor(STAY);
	}

	public void cupsChanged(Hashtable params) {
		cups = parse(params, cups);
		lastFor(STAY);
	}

	private static int parse(Hashtable params, int def) {
		try {
			return Integer.parseInt(((String) params.get("nr")).trim());
		} catch (Exception e) {
			return def;
		}
	}

	@Override
	protected void paintEffect(Graphics2D g, int w, int h, int t, int end) {
		GraphicsUtil.setAlpha(g, fade(t, end, 1000));
		int x = w - 70, y = h - 90;
		g.setColor(new Color(80, 80, 90));
		g.fillRoundRect(x, y, 60, 85, 8, 8);
		g.setColor(new Color(200, 60, 40));
		g.fillOval(x + 42, y + 8, 8, 8);
		g.setColor(Color.lightGray);
		g.fillRect(x + 22, y + 30, 16, 8);
		boolean brewing = t - brewStart < BREW;
		if (brewing) {
			g.setColor(new Color(90, 50, 20));
			g.fillRect(x + 28, y + 38, 4, 26);
		}
		// the cups poured so far stand beside the machine, the newest under the spout
		for (int i = 0; i < Math.min(cups, 8); i++) {
			int cx = i == 0 ? x + 20 : x - 12 - 26 * i, cy = h - 22;
			g.setColor(Color.white);
			g.fillRoundRect(cx, cy, 20, 18, 6, 6);
			g.drawArc(cx + 16, cy + 3, 9, 9, -90, 180);
			g.setColor(new Color(90, 50, 20));
			g.fillRect(cx + 2, cy + 2, 16, 3);
			if (!brewing || i > 0) {
				g.setColor(new Color(200, 200, 200, 150));
				int s = (int) (3 * Math.sin(t / 200.0 + i));
				g.drawLine(cx + 7 + s, cy - 4, cx + 7 - s, cy - 14);
				g.drawLine(cx + 13 - s, cy - 4, cx + 13 + s, cy - 14);
			}
		}
		g.setColor(Color.darkGray);
		g.drawString(String.valueOf(cups), x + 8, y + 16);
	}
}
