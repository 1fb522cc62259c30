package unnamed;

import base.GroupChat;
import base.GroupFrame;
import base.TextPanel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Hashtable;

/**
 * A bed of roses grows along the bottom of the chat for "nick", whose name stands above it:
 * stems shoot up, the blossoms open, and after a while the bed fades away.
 */
public class BedOfRosesSprite extends TimedEffectSprite {
	private static final Color STEM = new Color(40, 130, 40);
	private final float[] xs, sizes;
	private final int[] delays;
	private final String nick;

	public BedOfRosesSprite(GroupChat chat, Hashtable params, TextPanel panel, GroupFrame frame) {
		super(chat, params, "BedOfRoses", 8000);
		nick = getStringProperty("nick", null);
		int count = 18;
		xs = new float[count];
		sizes = new float[count];
		delays = new int[count];
		for (int i = 0; i < count; i++) {
			// Each of the 18 stems falls at random within its own eighteenth of the width, so the
			// stems spread without clumping.
			xs[i] = (i + random.nextFloat()) / count;
			// Sizes run from 0.6 to 1.2.
			sizes[i] = 0.6f + random.nextFloat() * 0.6f;
			// Stems start within 1.5 s and grow for 1.2 s, so all are grown by 2.7 s of the 8 s.
			delays[i] = random.nextInt(1500);
		}
	}

	@Override
	protected void paintEffect(Graphics2D g, int w, int h, int t, int end) {
		GraphicsUtil.setAlpha(g, fade(t, end, 1500));
		g.setColor(new Color(130, 0, 20));
		drawLabel(g, nick, w / 2, h - 90);
		g.setStroke(new BasicStroke(2f));
		for (int i = 0; i < xs.length; i++) {
			float p = Math.max(0f, Math.min(1f, (t - delays[i]) / 1200f));
			int x = (int) (xs[i] * w), stem = (int) (60 * sizes[i] * p), top = h - stem;
			g.setColor(STEM);
			g.drawLine(x, h, x, top);
			// The leaf sits halfway up the stem.
			g.fillOval(x, top + stem / 2, 8, 4);
			// the blossom opens once the stem is grown
			int r = (int) (12 * sizes[i] * Math.max(0f, p * 2 - 1));
			if (r > 0) {
				g.setColor(new Color(200, 20, 40));
				g.fillOval(x - r, top - r, 2 * r, 2 * r);
				g.setColor(new Color(130, 0, 20));
				g.drawOval(x - r / 2, top - r / 2, r, r);
				g.drawArc(x - r + 2, top - r + 2, 2 * r - 4, 2 * r - 4, 30, 200);
			}
		}
	}
}
