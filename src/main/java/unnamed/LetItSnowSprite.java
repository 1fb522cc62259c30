package unnamed;

import base.GroupChat;
import base.GroupFrame;
import base.TextPanel;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Snow falls over the chat. Every "add" message lets another "nr" flakes (40 when not given) fall
 * and keeps the snow going; it stops once the last flakes have landed.
 */
public class LetItSnowSprite extends TimedEffectSprite {
	private static final int FALL = 5000;
	/** x (0..1), start time, size and sway phase of each flake */
	private final List<float[]> flakes = new ArrayList<float[]>();

	public LetItSnowSprite(GroupChat chat, Hashtable params, TextPanel panel, GroupFrame frame) {
		super(chat, params, "LetItSnow", FALL);
		add(params);
	}

	public void add(Hashtable params) {
		int count = 40, now = getElapsedMillis();
		try {
			count = Integer.parseInt(((String) params.get("nr")).trim());
		} catch (Exception e) {
		}
		synchronized (flakes) {
			for (int i = 0; i < count; i++) {
				// spread over three seconds so the flakes don't come down as one line
				flakes.add(new float[] { random.nextFloat(), now + random.nextInt(3000), 2 + random.nextInt(4), random.nextFloat() * 6 });
			}
		}
		lastFor(3000 + FALL);
	}

	@Override
	protected void paintEffect(Graphics2D g, int w, int h, int t, int end) {
		g.setColor(Color.white);
		synchronized (flakes) {
			for (float[] f : flakes) {
				float p = (t - f[1]) / FALL;
				if (p < 0 || p > 1) {
					continue;
				}
				int s = (int) f[2];
				int x = (int) (f[0] * w + 10 * Math.sin(f[3] + p * 9)), y = (int) (p * (h + 10)) - 5;
				g.fillOval(x, y, s, s);
				g.setColor(new Color(180, 200, 230));
				g.drawOval(x, y, s, s);
				g.setColor(Color.white);
			}
		}
	}
}
