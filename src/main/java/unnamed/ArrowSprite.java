/*
 * Plays a timed arrow effect. The constructor reads the arrow count and a message from the
 * properties, places each arrow at a random spot kept apart from the arrow before it, and staggers
 * the arrows' start times across the sprite's ten-second life. Each paint call draws the message,
 * then asks every ArrowParticle to draw itself for the current time, and reports true once the ten
 * seconds have passed. A particle stays hidden until its start, fades in over 0.7 seconds while
 * playing its sound once, then shows fully until three seconds after its start.
 */
package unnamed;

import base.KImage;
import base.TextPanel;
import base.TextPanelSpriteArrow$NullPointerException;
import base.module.Server;

import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.ImageObserver;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Random;

/**
 * Arrow sprite which lets a number of arrows hit the panel, each with a sound,
 * and shows a message.
 */
public class ArrowSprite extends AbstractSprite {

	/** Nanoseconds per millisecond. */
	private static final long NANOS_PER_MILLI = 1000000;
	/** Nanoseconds per second. */
	private static long nanosPerSecond = 1000000000;

	private static final String ARROW_IMAGE_PATH = "features/arrow/arrow_ani.gif";
	
	private static final String ZWOOSH_SOUND_PATH = "pics/features/arrow/zwoosh-and-plopp.mp";
	private long endNanos;
	/**
	 * The sprite's whole life; the constructor sets endNanos from it.
	 */
	private long durationNanos = nanosPerSecond*10;
	private ArrayList<ArrowParticle> arrows;
	private int arrowCount;
	private String message;
	private final TextPanel panel;

	/**
	 * The four clips are shared round-robin: arrow i plays sounds[i % 4], so arrows 0 and 4 use
	 * the same clip.
	 */
	private AudioClip[] sounds = new AudioClip[4];

     public ArrowSprite(Server server, Hashtable properties, TextPanel panel) {
        super(server, properties, 6000);
        this.panel = panel;
        final long now = nowNanos();

		// load the sound four times, one clip instance per arrow slot
        sounds[0] = server.getDiscreteSound(ZWOOSH_SOUND_PATH);
        sounds[1] = server.getDiscreteSound(ZWOOSH_SOUND_PATH);
        sounds[2] = server.getDiscreteSound(ZWOOSH_SOUND_PATH);
        sounds[3] = server.getDiscreteSound(ZWOOSH_SOUND_PATH);

		// nr defaults to 3; a non-numeric value makes parseInt throw out of the constructor.
		this.arrowCount = Integer.parseInt(this.getStringProperty("nr", "3"));
		this.message = this.getStringProperty("msg", "");
		this.endNanos = now + this.durationNanos;

		Random r = new Random();

		arrows = new ArrayList<ArrowParticle>();

		long eA = this.durationNanos - this.arrowCount * 700 * NANOS_PER_MILLI;
		// Start times are spread over the first seven seconds, which leaves three seconds for the
		// last arrow's lifetime. The division is done on longs before the result becomes a double.
		// With 3 arrows, (10 s − 3 s) / 4 = 1.75 s, so the arrows start at 0, 1.75 and 3.5
		// seconds.
		double interval = (this.durationNanos - 3 * nanosPerSecond) / (this.arrowCount + 1);
		// More arrows are drawn smaller: over 20 at half size, 16 to 20 at 0.6, 11 to 15 at 0.8,
		// otherwise at full size.
		double scale = this.arrowCount > 20 ? 0.5 : this.arrowCount > 15 ? 0.6 : this.arrowCount > 10 ? 0.8 : 1;

        for (int i=0; i < this.arrowCount; i++) {
			double sX = randomStart(r);
			double eY = randomEnd(r);

			// Only the previous arrow is checked. A new position is redrawn while it lies within
			// 0.3 horizontally and within 0.2 vertically of that arrow, so arrows further back may
			// still overlap.
			if (i > 0) {
				final ArrowParticle prev = arrows.get(i - 1);
				final double ox = ArrowParticle.getX(prev);
				final double oy = ArrowParticle.getY(prev);

				// go on roulette till distance is sufficient...
				while (sX < ox + 0.3 && sX > ox - 0.3 &&
				       eY < oy + 0.2 && eY > oy - 0.2) {
					sX = randomStart(r);
					eY = randomEnd(r);
				}
			}

			arrows.add(new ArrowParticle(sX, eY, interval * i, eA, scale, sounds[i % sounds.length]));
        }
    }

	/**
	 * Maps nextDouble's [0,1) to [0.15,0.95) and clamps low values: 0.1 becomes −0.1, then 0, then
	 * 0.15; 0.7 becomes 0.65.
	 */
	private final double randomStart(Random random) { double d = random.nextDouble() - 0.2; return (d < 0 ? 0 : d) + 0.15; }
	/**
	 * Maps to [0.2,1] and clamps high values: 0.9 becomes 1.1, then 1.
	 */
	private final double randomEnd(Random random) { double d = random.nextDouble() + 0.2; return d > 1 ? 1 : d; }

    @Override
    public boolean drawSprite(Graphics g, int w, int h, int availableWidth, int availableHeight, ImageObserver observer) {

		drawMessage(g, w, h, availableWidth, availableHeight, observer);

        for (ArrowParticle o : arrows) {
			o.draw(g, w, h, availableWidth, availableHeight, observer);
        }

        // This becomes paint's result and turns true only after the ten-second end time.
        return nowNanos() > this.endNanos;
    }

	private final void drawMessage(Graphics g, int w, int h, int availableWidth, int availableHeight, ImageObserver observer) {
		try {
			// The message is drawn on every frame for the whole life of the sprite, before the
			// arrows so they paint over it.
			panel.inhalt.paintCenteredText(g, 1.0F, 0, 0, 30, this.message, Color.WHITE, (byte) 2);
		} catch (TextPanelSpriteArrow$NullPointerException e) {}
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
    public void kill() {}

    @Override
    public String getName() {
        return "Arrow";
    }

     public static long getNanosPerSecond() {
         return nanosPerSecond;
	}


	private class ArrowParticle {
		private final double x;
		private final double y;
		private final long startNanos;
		private final long endNanos;
		private final double scale;
		private KImage image;
		private final AudioClip sound;
		private boolean soundPlayed;

         public ArrowParticle(final double x, final double y, final double timeOffset, final long ae, final double scale, AudioClip sound) {
			this.x = x;
			this.y = y;
			this.scale = scale;
			this.sound = sound;

			this.image = getPicsImage(ARROW_IMAGE_PATH).copy();
			// The start is the construction time plus the sprite's interval offset; the end is
			// three seconds after that.
			this.startNanos = (long) (timeOffset + ArrowSprite.nowNanos());
			this.endNanos = ArrowSprite.getNanosPerSecond() * 3 + this.startNanos;
		}

         public void draw(final Graphics g, int w, int h, int availableWidth, int availableHeight, ImageObserver observer) {

			try {
				drawFrame(g, w, h, availableWidth, availableHeight, observer);
			} catch(TextPanelSpriteArrow$NullPointerException e) {}
        }

         private final void drawFrame(final Graphics g, int w, int h, int availableWidth, int availableHeight, ImageObserver observer) {
            final long now = nowNanos();

            if (now > this.endNanos) return; // removed

            // Past 0.7 s the arrow is drawn fully; between its start and 0.7 s it fades in; before
            // its start nothing is drawn and the sound does not play.
            if (now > this.startNanos + 0.7 * ArrowSprite.getNanosPerSecond() ) { // fade-in over after 0.7 seconds
				// draw arrow and cache image
				cacheImage(image.getImage());
				// x and y are fractions of the available area. The image is centred horizontally
				// on x using its unscaled width, lifted by height/2.5 from y, and drawn at the
				// scaled size.
				image.paint(g, (int) (availableWidth * x)  - image.getWidth(observer) / 2, (int) (availableHeight * y - image.getHeight(observer) / 2.5), (int) (image.getWidth(observer) * scale), (int) (image.getHeight(observer) * scale), observer);
            } else if (now > this.startNanos) {
				// draw arrow fading in, cache image

				// only play once
				if (!this.soundPlayed) {
					this.soundPlayed = true;
					this.sound.play();
				}

                // The maximum is 0.7 s in milliseconds, which is 700, so 350 ms after the start
                // the progress is 0.5.
                double progr = progressOf(this.startNanos, (int) (ArrowSprite.getNanosPerSecond() * 0.7 / NANOS_PER_MILLI));
				GraphicsUtil.applyFade(g, (float) progr);

				// draw arrow and cache image
				cacheImage(image.getImage());
				image.paint(g, (int) (availableWidth * x)  - image.getWidth(observer) / 2, (int) (availableHeight * y - image.getHeight(observer) / 2.5), (int) (image.getWidth(observer) * scale), (int) (image.getHeight(observer) * scale), observer);

				// Resets the fade so that later drawing on g is not faded.
				GraphicsUtil.applyFade(g, 1);
			}
        }

		/*
		 * Utility methods
		 */
		public static double getX(ArrowParticle p) { return p.x; }
		public static double getY(ArrowParticle p) { return p.y; }
	}

}
