package unnamed;

import base.module.Server;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.ImageObserver;
import java.util.Hashtable;
import java.util.Random;

/**
 * A server-sent effect drawn with Java2D over the whole panel for a limited time. drawSprite
 * returns true once the time is over; sprites that receive updates extend it with lastFor.
 */
public abstract class TimedEffectSprite extends AbstractSprite {
	protected final Random random = new Random();
	private final String name;
	/**
	 * Milliseconds since the start, on the scale of getElapsedMillis. It starts at the duration.
	 */
	private int endMillis;

	public TimedEffectSprite(Server server, Hashtable params, String name, int durationMillis) {
		super(server, params, 0);
		this.name = name;
		this.endMillis = durationMillis;
	}

	/**
	 * Paints one frame; t is the time since the start, end the time the effect stops.
	 */
	protected abstract void paintEffect(Graphics2D g, int w, int h, int t, int end);

	/**
	 * Keeps the effect running for at least another millis from now.
	 */
	public void lastFor(int millis) {
		// Never shortens the effect. With end 6000 and 5500 elapsed, lastFor(1000) gives 6500 and
		// lastFor(200) keeps 6000.
		endMillis = Math.max(endMillis, getElapsedMillis() + millis);
	}

	/**
	 * Ends the effect millis from now, sooner or later than planned.
	 */
	public void endIn(int millis) {
		// May shorten the effect; a negative millis ends it at the next draw.
		endMillis = getElapsedMillis() + millis;
	}

	/**
	 * ConfigParser keeps CONFIG values as strings: this reads one as a number.
	 */
	public int getNumber(String key, int def) {
		return getNumber(properties, key, def);
	}

	/**
	 * The same for the parameters of an update message.
	 */
	public static int getNumber(Hashtable params, String key, int def) {
		try {
			// A missing key, a non-string value or text that is no number all give def, since
			// every exception is caught.
			return Integer.parseInt(((String) params.get(key)).trim());
		} catch (Exception e) {
			return def;
		}
	}

	@Override
	public boolean drawSprite(Graphics g, int w, int h, int availableWidth, int availableHeight, ImageObserver observer) {
		int t = getElapsedMillis();
		// Strictly greater, so the frame at t == end is still painted; with fade its opacity is 0
		// then.
		if (t > endMillis) {
			return true;
		}
		// Paints on a copy, so the hint, alpha and stroke an effect sets stay off the caller's
		// graphics.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		paintEffect(g2, availableWidth, availableHeight, t, endMillis);
		g2.dispose();
		return false;
	}

	/**
	 * Writes a name of the CONFIG, when it was given, centred on x with its baseline at y.
	 */
	protected static void drawLabel(Graphics2D g, String text, int x, int y) {
		if (text != null) {
			g.drawString(text, x - g.getFontMetrics().stringWidth(text) / 2, y);
		}
	}

	/**
	 * Opacity that rises over the first fadeMillis and falls over the last fadeMillis.
	 */
	public static float fade(int t, int end, int fadeMillis) {
		// With fadeMillis 800 and end 6000: t = 400 gives 0.5, t = 3000 gives 1 and t = 5800 gives
		// 0.25. Past end the value would be negative and is clamped to 0.
		return Math.max(0f, Math.min(1f, Math.min(t, end - t) / (float) fadeMillis));
	}

	@Override
	public void drawBackground(Graphics g, int w, int h, ImageObserver observer) {
	}

	/**
	 * Zero size; the effect paints over availableWidth by availableHeight instead.
	 */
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
		return name;
	}
}
