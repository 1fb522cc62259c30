package unnamed;

import base.GroupChat;
import base.GroupFrame;
import base.TextPanel;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Path2D;
import java.util.Hashtable;

/**
 * A wave rolls along the bottom of the chat and a surfer ("nick", written above him) rides it
 * from left to right.
 */
public class SurferSprite extends TimedEffectSprite {
	private final String nick;

	public SurferSprite(GroupChat chat, Hashtable params, TextPanel panel, GroupFrame frame) {
		super(chat, params, "Surfer", 6000);
		nick = getStringProperty("nick", null);
	}

	private static int waveY(int x, int h, int t) {
		// The water line lies 30 pixels above the bottom, plus or minus 10. Crests come every
		// 2π·40 ≈ 251 pixels and move right at 40/250 = 0.16 pixels per ms.
		return h - 30 - (int) (10 * Math.sin(x / 40.0 - t / 250.0));
	}

	@Override
	protected void paintEffect(Graphics2D g, int w, int h, int t, int end) {
		GraphicsUtil.setAlpha(g, fade(t, end, 800));
		Path2D.Float wave = new Path2D.Float();
		wave.moveTo(0, h);
		// One point every 8 pixels. The last one may fall short of w; the line to (w, h) closes
		// the shape.
		for (int x = 0; x <= w; x += 8) {
			wave.lineTo(x, waveY(x, h, t));
		}
		wave.lineTo(w, h);
		wave.closePath();
		g.setColor(new Color(30, 110, 200, 180));
		g.fill(wave);
		g.setColor(Color.white);
		g.draw(wave);
		// the surfer: a board on the water and a figure leaning on it
		int x = (int) ((w + 80) * t / (float) end) - 40, y = waveY(x, h, t);
		g.setColor(new Color(240, 180, 40));
		g.fillRoundRect(x - 22, y - 5, 44, 6, 6, 6);
		g.setColor(Color.black);
		g.fillOval(x - 4, y - 38, 9, 9);
		g.drawLine(x, y - 29, x - 3, y - 15);
		g.drawLine(x - 3, y - 15, x - 10, y - 5);
		g.drawLine(x - 3, y - 15, x + 8, y - 5);
		g.drawLine(x - 1, y - 25, x - 14, y - 22);
		g.drawLine(x - 1, y - 25, x + 13, y - 28);
		drawLabel(g, nick, x, y - 44);
	}
}
