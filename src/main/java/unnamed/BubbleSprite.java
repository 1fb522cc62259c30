/*
 * Each of the 25 bubbles gets a random column, a diameter of 10 to 34 and a start delay under 3000
 * ms, so its 3000 ms rise ends before the 6000 ms effect does. paintEffect works out every
 * bubble's place from the elapsed time alone, so painting keeps no state between frames.
 */
package unnamed;

import base.GroupChat;
import base.GroupFrame;
import base.TextPanel;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Hashtable;

/**
 * Soap bubbles blown by the "starter" rise from the bottom of the chat, sway, and burst; the
 * starter's name stands at the bottom.
 */
public class BubbleSprite extends TimedEffectSprite {
	private static final int RISE = 3000;
	private final float[] xs = new float[25], sizes = new float[25];
	private final int[] delays = new int[25];
	private final String starter;

	public BubbleSprite(GroupChat chat, Hashtable params, TextPanel panel, GroupFrame frame) {
		super(chat, params, "Bubble", 6000);
		starter = getStringProperty("starter", null);
		for (int i = 0; i < xs.length; i++) {
			xs[i] = random.nextFloat();
			sizes[i] = 10 + random.nextInt(25);
			delays[i] = random.nextInt(6000 - RISE);
		}
	}

	@Override
	protected void paintEffect(Graphics2D g, int w, int h, int t, int end) {
		g.setColor(new Color(60, 110, 180));
		drawLabel(g, starter, w / 2, h - 4);
		for (int i = 0; i < xs.length; i++) {
			// p is the bubble's rise progress; bubbles not yet started or already burst are not
			// drawn.
			float p = (t - delays[i]) / (float) RISE;
			if (p < 0 || p > 1) {
				continue;
			}
			int r = (int) (sizes[i] / 2);
			// At p = 0 the bubble sits just below the bottom edge (y = h + r); at p = 1 it reaches
			// y = 0.1 (h + r).
			int x = (int) (xs[i] * w + 15 * Math.sin(p * 8 + i)), y = (int) (h + r - p * (h + r) * 0.9f);
			// For the last 5% of the rise, 150 ms, six drops are drawn 1.3 r from the centre in
			// place of the bubble.
			if (p > 0.95f) {
				// burst: a few drops fly apart
				g.setColor(new Color(150, 200, 255));
				for (int d = 0; d < 6; d++) {
					g.fillOval(x + (int) (r * 1.3 * Math.cos(d)), y + (int) (r * 1.3 * Math.sin(d)), 2, 2);
				}
				continue;
			}
			g.setColor(new Color(170, 210, 255, 70));
			g.fillOval(x - r, y - r, 2 * r, 2 * r);
			g.setColor(new Color(120, 170, 230, 200));
			g.drawOval(x - r, y - r, 2 * r, 2 * r);
			g.setColor(Color.white);
			g.fillOval(x - r / 2, y - r / 2, r / 3 + 1, r / 3 + 1);
		}
	}
}
