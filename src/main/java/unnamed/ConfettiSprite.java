package unnamed;

import base.module.Server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Hashtable;

/**
 * Confetti shower over the whole text panel: coloured flakes tumble down for a few seconds,
 * then drawSprite returns true and the panel drops the sprite.
 */
public class ConfettiSprite extends TimedEffectSprite {
	/**
	 * Six seconds; the panel drops the sprite once drawSprite returns true.
	 */
	private static final int DURATION = 6000;
	/**
	 * Flake i takes colour i % 7, so the colours repeat in this order.
	 */
	private static final Color[] COLORS = { Color.red, Color.orange, Color.yellow, Color.green, Color.cyan, Color.blue, Color.magenta };
	private final float[] xs, delays, speeds, spins;

	public ConfettiSprite(Server server, Hashtable params) {
		super(server, params, "Confetti", DURATION);
		// The "nr" parameter sets the flake count, 80 when missing.
		int count = getNumber("nr", 80);
		xs = new float[count];
		delays = new float[count];
		speeds = new float[count];
		spins = new float[count];
		for (int i = 0; i < count; i++) {
			// A fraction of the panel width, scaled by w at paint time.
			xs[i] = random.nextFloat();
			// every flake starts within the first half and falls the full height in 1.5 to 3 s
			delays[i] = random.nextFloat() * DURATION / 2;
			// Speed in panel heights per millisecond, 1/1500 to 1/2999.
			speeds[i] = 1f / (1500 + random.nextInt(1500));
			// A start angle, so flakes do not turn in step.
			spins[i] = random.nextFloat() * 10;
		}
	}

	@Override
	protected void paintEffect(Graphics2D g, int w, int h, int t, int end) {
		for (int i = 0; i < xs.length; i++) {
			float fall = (t - delays[i]) * speeds[i];
			// Not started yet, or already past the bottom edge by a tenth of the height.
			if (fall < 0 || fall > 1.1f) {
				continue;
			}
			// One radian per 200 ms: a full turn takes about 1.26 s, and x swings up to 12 px each
			// way.
			double phase = spins[i] + t / 200.0;
			g.setColor(COLORS[i % COLORS.length]);
			// the flake's height shrinks and grows as it turns
			g.fillRect((int) (xs[i] * w + 12 * Math.sin(phase)), (int) (fall * h) - 8, 6, 1 + (int) Math.abs(7 * Math.cos(phase)));
		}
	}
}
