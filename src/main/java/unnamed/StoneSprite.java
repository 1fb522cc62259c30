package unnamed;

import base.GroupChat;
import base.GroupFrame;
import base.TextPanel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.util.Hashtable;

/**
 * A stone is thrown at the chat: it flies in from the lower left, hits the glass and leaves
 * cracks that fade out, with the name of the one it was thrown at ("nick") under them.
 */
public class StoneSprite extends TimedEffectSprite {
	/**
	 * Milliseconds the stone flies. The cracks are drawn only after this.
	 */
	private static final int FLIGHT = 700;
	private final float hitX, hitY;
	private final double[] crackAngles = new double[9];
	private final float[] crackLengths = new float[9];
	private final String nick;

	public StoneSprite(GroupChat chat, Hashtable params, TextPanel panel, GroupFrame frame) {
		super(chat, params, "Stone", 4000);
		nick = getStringProperty("nick", null);
		// The hit point as a fraction of the panel: x from 0.3 to 0.7, y from 0.25 to 0.65.
		hitX = 0.3f + random.nextFloat() * 0.4f;
		hitY = 0.25f + random.nextFloat() * 0.4f;
		for (int i = 0; i < crackAngles.length; i++) {
			// One crack per ninth of the circle, at a random angle inside its own sector, so the
			// cracks spread all round.
			crackAngles[i] = (i + random.nextDouble()) * 2 * Math.PI / crackAngles.length;
			// Each crack is 40 to 99 pixels long.
			crackLengths[i] = 40 + random.nextInt(60);
		}
	}

	@Override
	protected void paintEffect(Graphics2D g, int w, int h, int t, int end) {
		int x = (int) (hitX * w), y = (int) (hitY * h);
		if (t < FLIGHT) {
			// an arc from the lower left corner, the stone growing as it comes near
			float p = t / (float) FLIGHT;
			// x goes from 0 to the hit point. y goes from the bottom to the hit point, lifted by
			// up to h/3 at mid-flight, where p = 0.5.
			int sx = (int) (p * x), sy = (int) (h - p * (h - y) - Math.sin(p * Math.PI) * h / 3);
			int size = (int) (10 + 14 * p);
			g.setColor(Color.gray);
			g.fill(new Ellipse2D.Float(sx - size / 2, sy - size / 2, size, size * 0.8f));
			g.setColor(Color.darkGray);
			g.draw(new Ellipse2D.Float(sx - size / 2, sy - size / 2, size, size * 0.8f));
			return;
		}
		// Cracks grow to full length over the first 150 ms after the hit.
		float grow = Math.min(1f, (t - FLIGHT) / 150f);
		// Fully opaque until the last 1.5 s, then fading to 0 at end.
		GraphicsUtil.setAlpha(g, Math.min(1f, (end - t) / 1500f));
		g.setStroke(new BasicStroke(1.5f));
		g.setColor(new Color(60, 60, 60));
		for (int i = 0; i < crackAngles.length; i++) {
			// each crack bends once on its way out
			double a = crackAngles[i], b = a + (i % 2 == 0 ? 0.3 : -0.3);
			float l = crackLengths[i] * grow;
			int mx = x + (int) (Math.cos(a) * l / 2), my = y + (int) (Math.sin(a) * l / 2);
			g.drawLine(x, y, mx, my);
			g.drawLine(mx, my, mx + (int) (Math.cos(b) * l / 2), my + (int) (Math.sin(b) * l / 2));
		}
		g.drawOval(x - 8, y - 6, 16, 12);
		drawLabel(g, nick, x, y + 70);
	}
}
