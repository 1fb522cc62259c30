package unnamed;

import base.module.Server;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.ImageObserver;
import java.util.Hashtable;
import java.util.Random;

/**
 * Confetti shower over the whole text panel: coloured flakes tumble down for a few seconds,
 * then drawSprite returns true and the panel drops the sprite.
 */
public class ConfettiSprite extends AbstractSprite {
	public final int durationMillis = 6000;
	private static final Color[] COLORS = { Color.red, Color.orange, Color.yellow, Color.green, Color.cyan, Color.blue, Color.magenta };
	private final float[] xs, delays, speeds, spins;

	public ConfettiSprite(Server server, Hashtable params) {
		super(server, params, 0);
		int count = getIntProperty("count", 80);
		Random r = new Random();
		xs = new float[count];
		delays = new float[count];
		speeds = new float[count];
		spins = new float[count];
		for (int i = 0; i < count; i++) {
			xs[i] = r.nextFloat();
			// every flake starts within the first half and falls the full height in 1.5 to 3 s
			delays[i] = r.nextFloat() * durationMillis / 2;
			speeds[i] = 1f / (1500 + r.nextInt(1500));
			spins[i] = r.nextFloat() * 10;
		}
	}

	@Override
	public boolean drawSprite(Graphics g, int w, int h, int availableWidth, int availableHeight, ImageObserver observer) {
		int t = getElapsedMillis();
		if (t > durationMillis) {
			return true;
		}
		Graphics2D g2 = (Graphics2D) g.create();
		for (int i = 0; i < xs.length; i++) {
			float fall = (t - delays[i]) * speeds[i];
			if (fall < 0 || fall > 1.1f) {
				continue;
			}
			double phase = spins[i] + t / 200.0;
			int x = (int) (xs[i] * availableWidth + 12 * Math.sin(phase));
			int y = (int) (fall * availableHeight) - 8;
			g2.setColor(COLORS[i % COLORS.length]);
			// the flake's height shrinks and grows as it turns
			g2.fillRect(x, y, 6, 1 + (int) Math.abs(7 * Math.cos(phase)));
		}
		g2.dispose();
		return false;
	}

	@Override
	public void drawBackground(Graphics g, int w, int h, ImageObserver observer) {
	}

	@Override
	public int getHeight() {
		return 0;
	}

	@Override
	public int getWidth() {
		return 0;
	}

	@Override
	public boolean isDetachedFromText() {
		return true;
	}

	@Override
	public void kill() {
	}

	@Override
	public String getName() {
		return "Confetti";
	}
}
