package unnamed;

import base.GroupChat;
import base.GroupFrame;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Hashtable;

/**
 * Night falls over the chat: a dark blue sky fades in with twinkling stars, the name of "nick"
 * and a shooting star, then fades out again.
 */
public class StarrySkySprite extends TimedEffectSprite {
	/**
	 * For each star: its position as a fraction of the panel's width and height, and a twinkle
	 * phase in radians from 0 to 6.
	 */
	private final float[] xs = new float[60], ys = new float[60], phases = new float[60];
	private final String nick;

	public StarrySkySprite(GroupChat chat, Hashtable params, GroupFrame frame) {
		super(chat, params, "StarrySky", 10000);
		nick = getStringProperty("nick", null);
		for (int i = 0; i < xs.length; i++) {
			xs[i] = random.nextFloat();
			ys[i] = random.nextFloat();
			phases[i] = random.nextFloat() * 6;
		}
	}

	@Override
	protected void paintEffect(Graphics2D g, int w, int h, int t, int end) {
		float alpha = fade(t, end, 2000);
		GraphicsUtil.setAlpha(g, 0.6f * alpha);
		g.setColor(new Color(10, 10, 60));
		g.fillRect(0, 0, w, h);
		g.setColor(Color.white);
		GraphicsUtil.setAlpha(g, alpha);
		drawLabel(g, nick, w / 2, h / 2);
		for (int i = 0; i < xs.length; i++) {
			// 0.6 plus or minus 0.4 makes each star's brightness swing between 0.2 and 1.0 of
			// alpha, one cycle every 2π·300 ≈ 1.9 s.
			GraphicsUtil.setAlpha(g, alpha * (0.6f + 0.4f * (float) Math.sin(phases[i] + t / 300.0)));
			// Every fifth star gets r = 2, a cross 5 pixels wide instead of 3.
			int x = (int) (xs[i] * w), y = (int) (ys[i] * h), r = i % 5 == 0 ? 2 : 1;
			g.fillRect(x - r, y, 2 * r + 1, 1);
			g.fillRect(x, y - r, 1, 2 * r + 1);
		}
		// a shooting star in the middle of the night
		float p = (t - end / 2) / 800f;
		// p runs from 0 to 1 over the 800 ms after half of end. With end 10000 the star falls from
		// 5000 to 5800 ms.
		if (p > 0 && p < 1) {
			GraphicsUtil.setAlpha(g, alpha * (1 - p));
			int x = (int) (w * (0.2f + 0.6f * p)), y = (int) (h * (0.1f + 0.3f * p));
			g.drawLine(x, y, x - 40, y - 20);
		}
	}
}
