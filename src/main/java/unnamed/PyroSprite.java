/*
 * Picks each rocket's horizontal spot and burst height (as fractions of the panel), start time and
 * colour once; every paint works out each rocket's own time since its start and draws it rising,
 * bursting or not at all.
 */
package unnamed;

import base.GroupChat;
import base.GroupFrame;
import base.TextPanel;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Hashtable;

/**
 * Fireworks over the chat: "nr" rockets (eight when not given) rise from the bottom one after
 * another and burst into a ring of sparks that sink and fade.
 */
public class PyroSprite extends TimedEffectSprite {
	private static final int RISE = 800, BURST = 1400, SPARKS = 24;
	private final float[] xs, heights;
	private final int[] starts;
	private final Color[] colors;

	public PyroSprite(GroupChat chat, Hashtable params, TextPanel panel, GroupFrame frame) {
		super(chat, params, "Pyro", 6000);
		// At least one rocket, so the start spacing below never divides by zero.
		int rockets = Math.max(1, getNumber("nr", 8));
		xs = new float[rockets];
		heights = new float[rockets];
		starts = new int[rockets];
		colors = new Color[rockets];
		for (int i = 0; i < rockets; i++) {
			xs[i] = 0.1f + random.nextFloat() * 0.8f;
			heights[i] = 0.2f + random.nextFloat() * 0.3f;
			// Starts share the 3800 ms left after one rise and burst: with 8 rockets they are 475
			// ms apart, and the last one, starting at 3325, ends at 5525, inside the 6000 ms
			// effect.
			starts[i] = i * (6000 - RISE - BURST) / rockets;
			colors[i] = Color.getHSBColor(random.nextFloat(), 0.8f, 1f);
		}
	}

	@Override
	protected void paintEffect(Graphics2D g, int w, int h, int t, int end) {
		for (int i = 0; i < xs.length; i++) {
			int rt = t - starts[i];
			if (rt < 0 || rt > RISE + BURST) {
				continue;
			}
			int x = (int) (xs[i] * w), top = (int) (heights[i] * h);
			g.setColor(colors[i]);
			if (rt < RISE) {
				int y = h - (int) ((h - top) * rt / (float) RISE);
				g.fillOval(x - 2, y - 2, 4, 4);
				g.drawLine(x, y, x, y + 12);
				continue;
			}
			float p = (rt - RISE) / (float) BURST;
			GraphicsUtil.setAlpha(g, 1f - p);
			for (int s = 0; s < SPARKS; s++) {
				double a = s * 2 * Math.PI / SPARKS;
				int r = (int) (60 * Math.sqrt(p));
				// the sparks sink as they fly out
				g.fillOval(x + (int) (Math.cos(a) * r) - 2, top + (int) (Math.sin(a) * r + 30 * p * p) - 2, 4, 4);
			}
			// Reset so the next rocket's rise is drawn opaque again.
			GraphicsUtil.setAlpha(g, 1f);
		}
	}
}
