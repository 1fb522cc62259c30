package unnamed;

import base.GroupChat;
import base.GroupFrame;
import base.TextPanel;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Hashtable;

/**
 * A dog walks along the bottom of the chat on its lead, from left to right, with the name of its
 * owner ("nick") above it.
 */
public class PetWalkSprite extends TimedEffectSprite {
	private final String nick;

	public PetWalkSprite(GroupChat chat, Hashtable params, TextPanel panel, GroupFrame frame) {
		super(chat, params, "PetWalk", 8000);
		nick = getStringProperty("nick", null);
	}

	@Override
	protected void paintEffect(Graphics2D g, int w, int h, int t, int end) {
		// x runs from -60 at t = 0 to w + 60 at t = end, so the dog walks in and out off screen.
		// With w = 600 it is at 300 halfway through.
		int x = (int) ((w + 120) * t / (float) end) - 60, y = h - 12;
		// Swings between -6 and 6 px, one cycle about every 565 ms.
		int step = (int) (6 * Math.sin(t / 90.0));
		g.setColor(new Color(140, 90, 40));
		g.fillOval(x - 20, y - 22, 40, 16);
		g.fillOval(x + 14, y - 32, 16, 14);
		g.fillOval(x + 15, y - 30, 6, 12);
		g.drawLine(x - 19, y - 16, x - 28, y - 26 - step / 2);
		// legs swing in pairs
		g.drawLine(x - 14, y - 8, x - 14 + step, y);
		g.drawLine(x - 8, y - 8, x - 8 - step, y);
		g.drawLine(x + 8, y - 8, x + 8 + step, y);
		g.drawLine(x + 14, y - 8, x + 14 - step, y);
		g.setColor(Color.black);
		g.fillOval(x + 25, y - 28, 3, 3);
		g.setColor(Color.red);
		// The lead runs up from the dog's head, and the owner's name sits at its top end.
		g.drawLine(x + 18, y - 22, x + 40, y - 50);
		if (nick != null) {
			g.setColor(Color.darkGray);
			g.drawString(nick, x + 30, y - 54);
		}
	}
}
