package unnamed;

import base.GroupChat;
import base.GroupFrame;
import base.TextPanel;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A polonaise snakes through the chat: the "nick" who started it leads, everyone who joins
 * dances on behind. Each join keeps the dance going a little longer.
 */
public class PolonaiseSprite extends TimedEffectSprite {
	private static final int GAP = 34;
	/**
	 * paintEffect reads size() anew on each pass, and dancers are only ever added, so get(i) stays
	 * in range.
	 */
	private final Vector<String> dancers = new Vector<String>();

	public PolonaiseSprite(GroupChat chat, Hashtable params, TextPanel panel, GroupFrame frame) {
		super(chat, params, "Polonaise", 15000);
		// The starter leads. A missing nick gives an empty name.
		dancers.add(getStringProperty("nick", ""));
	}

	public void join(Hashtable params) {
		Object nick = params.get("nick");
		dancers.add(nick == null ? "" : nick.toString());
		lastFor(8000);
	}

	@Override
	protected void paintEffect(Graphics2D g, int w, int h, int t, int end) {
		GraphicsUtil.setAlpha(g, fade(t, end, 600));
		int loop = w + 200;
		for (int i = 0; i < dancers.size(); i++) {
			// the dancers follow the leader along the same wavy line, GAP pixels apart
			int u = t / 12 - i * GAP;
			// Dancer i appears i * GAP * 12 ms after the leader, which is 408 ms per place.
			if (u < 0) {
				continue;
			}
			// x wraps every w + 200 px, so dancers leave at w + 100 and come back in at -100.
			int x = u % loop - 100, y = h / 2 + (int) (h / 4 * Math.sin(u / 90.0));
			// abs keeps the hop upward, and i shifts each dancer's phase.
			int hop = (int) Math.abs(4 * Math.sin(t / 150.0 + i));
			y -= hop;
			// The hue steps 0.17 per place, so neighbours differ in color.
			g.setColor(Color.getHSBColor(i * 0.17f, 0.7f, 0.9f));
			g.fillOval(x - 6, y - 10, 12, 20);
			g.setColor(new Color(240, 200, 160));
			g.fillOval(x - 5, y - 22, 10, 10);
			g.setColor(Color.darkGray);
			g.drawLine(x - 3, y + 10, x - 5, y + 20 + hop);
			g.drawLine(x + 3, y + 10, x + 5, y + 20 + hop);
			// a hand on the shoulder of the one in front
			g.drawLine(x + 5, y - 6, x + 16, y - 8);
			g.drawString(dancers.get(i), x - 10, y - 26);
		}
	}
}
