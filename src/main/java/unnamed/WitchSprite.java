/*
 * Draws a witch figure that crosses the chat for the effect's run. The elapsed time t sets her
 * horizontal place, which runs from right to left. A sine path sets her height. Each frame draws
 * ten fading sparks at her earlier positions, then the broom, body, head and hat, then the nick
 * below.
 */
package unnamed;

import base.GroupChat;
import base.GroupFrame;
import base.TextPanel;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.util.Hashtable;

/**
 * A witch on her broom flies across the chat in waves, leaving a trail of sparks, with the name
 * of "nick" below her.
 */
public class WitchSprite extends TimedEffectSprite {
	private final String nick;

	public WitchSprite(GroupChat chat, Hashtable params, TextPanel panel, GroupFrame frame) {
		super(chat, params, "Witch", 6000);
		nick = getStringProperty("nick", null);
	}

	/**
	 * The figure bobs around a third of the height by up to a sixth of it, with a period of about
	 * 3142 ms. For example, with h 300 this gives 100 at t 0 and 150 near t 785.
	 */
	private static int pathY(int h, int t) {
		return h / 3 + (int) (h / 6 * Math.sin(t / 500.0));
	}

	@Override
	protected void paintEffect(Graphics2D g, int w, int h, int t, int end) {
		// She starts and ends 60 px outside the panel, so she enters and leaves whole. With w 400
		// and end 6000, x is 460 at t 0, 200 at t 3000 and -60 at t 6000.
		int x = w + 60 - (int) ((w + 120) * t / (float) end), y = pathY(h, t);
		// sparks where she was a moment ago
		g.setColor(new Color(255, 220, 80));
		for (int i = 1; i <= 10; i++) {
			// Spark i sits where she was i*60 ms earlier, and its x offset is the distance she
			// covers in that time. Its alpha falls from 10/11 to 1/11, and the modulo terms add a
			// small fixed scatter.
			int past = t - i * 60;
			GraphicsUtil.setAlpha(g, 1f - i / 11f);
			g.fillOval(x + 30 + i * (w + 120) * 60 / end + (i * 7 % 5), pathY(h, past) + (i * 13 % 9) - 4, 3, 3);
		}
		// Full alpha is restored so the figure is not drawn with the last spark's fade.
		GraphicsUtil.setAlpha(g, 1f);
		g.setColor(new Color(110, 70, 30));
		g.drawLine(x - 25, y, x + 25, y);
		g.fillPolygon(new Polygon(new int[] { x + 25, x + 40, x + 40 }, new int[] { y, y - 6, y + 6 }, 3));
		g.setColor(Color.black);
		g.fillPolygon(new Polygon(new int[] { x - 8, x + 10, x + 6, x - 4 }, new int[] { y, y, y - 20, y - 20 }, 4));
		g.fillOval(x - 6, y - 30, 10, 10);
		g.fillPolygon(new Polygon(new int[] { x - 12, x + 10, x }, new int[] { y - 26, y - 26, y - 44 }, 3));
		g.setColor(new Color(90, 170, 60));
		g.fillOval(x - 8, y - 27, 4, 4);
		g.setColor(new Color(110, 70, 30));
		drawLabel(g, nick, x, y + 18);
	}
}
