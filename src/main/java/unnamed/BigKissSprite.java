/*
 * Shows a kiss effect for ten seconds. With nr of 1, one big animation sits at the centre;
 * otherwise up to ten small ones appear one after another at fixed positions, each randomly using
 * one of two small designs. Every BigKissHeart draws its animation from its start time on. On top
 * of the animation it draws a mark that appears 1.6 seconds after the start and fades out over the
 * heart's last three seconds. drawSprite draws all hearts on each frame and returns true once ten
 * seconds have passed since construction.
 */
package unnamed;

import base.KImage;
import base.TextPanelSpriteBigKiss$ParseException;
import base.module.Server;

import java.awt.Graphics;
import java.awt.image.ImageObserver;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Random;

/**
 * Draws one big kiss or several small kisses with an image sequence.
 */
public class BigKissSprite extends AbstractSprite {

	/** Nanoseconds per millisecond. */
	private static final long NANOS_PER_MILLI = 1000000;
	
	public final long LIFETIME_NANOS = 10000000000L;

	private int count;
	private String smallAnimPath1;
	private String smallAnimPath2;
	private String bigAnimPath;
	private ArrayList<BigKissHeart> hearts;
	/**
	 * Heart i uses the pair (xPositions[i], yPositions[i]) as fractions of the available area; the
	 * shorter of the two arrays caps how many hearts are made.
	 */
	public double[] xPositions = { 0.9, 0.2, 0.7, 0.55, 0.3, 0.6, 0.4, 0.9, 0.45, 0.8};
	public double[] yPositions = { 0.8, 0.2, 0.45, 0.7, 0.5, 0.1, 0.9, 0.3, 0.3, 0.8};
	private String bigMarkPath;
	private String smallMarkPath1;
	private String smallMarkPath2;
	/**
	 * Set during construction, so the sprite ends ten seconds after it is created, whatever the
	 * hearts' own end times are.
	 */
	private long endNanos = nowNanos() + LIFETIME_NANOS;

    public BigKissSprite(Server server, Hashtable properties) {
        super(server, properties, 0);

        // nr defaults to 1; a non-numeric value makes parseInt throw from the constructor, and a
        // value of 0 or less creates no hearts.
        this.count = Integer.parseInt(this.getStringProperty("nr", "1"));
		bigAnimPath = "features/bigkiss/ft_bigkiss_big-ani.gif";
		smallAnimPath1 = "features/bigkiss/ft_bigkiss_smal-ani_01.gif";
		smallAnimPath2 = "features/bigkiss/ft_bigkiss_smal-ani_02.gif";
		bigMarkPath = "features/bigkiss/ft_bigkiss_big-mark.png";
		smallMarkPath1 = "features/bigkiss/ft_bigkiss_smal-mark_01.png";
		smallMarkPath2 = "features/bigkiss/ft_bigkiss_smal-mark_02.png";
		 
		Random r = new Random();

		hearts = new ArrayList<BigKissSprite.BigKissHeart>();

		if(this.count == 1) {
			hearts.add(new BigKissHeart(0.5d, 0.5d, 0.0d, LIFETIME_NANOS, bigAnimPath, bigMarkPath));
		}
		else {

			// Each small heart's lifetime shrinks as the count grows: 4 hearts live 10 − 4·0.75 =
			// 7 s, and 10 hearts live 10 − 10·0.5 = 5 s.
			long eH = this.count < 8 ? LIFETIME_NANOS - this.count * 750 * NANOS_PER_MILLI :
			           LIFETIME_NANOS - this.count * 500*NANOS_PER_MILLI;

			final int heartCount = Math.min(count, Math.min(xPositions.length, yPositions.length));
			// With fewer than 8 hearts they start one second apart; from 8 on they start half a
			// second apart.
			for (int i=0; i < heartCount; i++) {
				// p1 picks the animation and the mark together, so a heart's two images always
				// belong to the same design.
				final boolean p1 = r.nextBoolean();
				hearts.add(new BigKissHeart(xPositions[i], yPositions[i],
				                this.count < 8 ? i : (double)i/2d,
				                eH,
				                p1 ? smallAnimPath1 : smallAnimPath2,
				                p1 ? smallMarkPath1 : smallMarkPath2));
			}
		}
    }

    @Override
    public boolean drawSprite(Graphics g, int w, int h, int availableWidth, int availableHeight, ImageObserver observer) {

			for (BigKissHeart l : hearts) {
				l.draw(g, w, h, availableWidth, availableHeight, observer);
			}

        return nowNanos() > this.endNanos;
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
        return "BigKiss";
    }

	/**
	 * A single kiss: its animation and the mark it leaves behind.
	 */
	private class BigKissHeart {
		private final double x;
		private final double y;
		private final long startNanos;
		private final long endNanos;
		private long fadeInNanos;
		private long fadeOutNanos;
		private long fadeEndNanos;
		private KImage bigImage;
		private KImage smallImage;

         public BigKissHeart(final double x, final double y, final double timeOffset, final long lifetimeNanos, final String animPath, final String markPath) {
			this.x = x;
			this.y = y;
			// Each heart gets a copy of its animation image; the mark image is used as returned.
			this.bigImage = getPicsImage(animPath).copy();
			this.smallImage = getPicsImage(markPath);
			long nn = nowNanos();

			// timeOffset is in seconds. For example, heart 2 of 4 starts at +2 s and ends at +9 s;
			// its mark appears at +3.6 s and fades from +6 s.
			this.startNanos = (long)(timeOffset * 1000d * NANOS_PER_MILLI + nn);
			this.endNanos = (timeOffset == 0) ? nn + lifetimeNanos : this.startNanos + lifetimeNanos;
 
			this.fadeInNanos = (timeOffset == 0) ? nn + 1600000000L : this.startNanos + 1600000000L;
			this.fadeOutNanos = this.endNanos - 3000000000L;
			this.fadeEndNanos = this.endNanos;
		}

         public void draw(final Graphics g, int w, int h, int availableWidth, int availableHeight, final ImageObserver observer) {
			try {
				drawBig(g, w, h, availableWidth, availableHeight, observer);
				// The animation is drawn before the mark, so the mark appears on top.
				drawSmall(g, w, h, availableWidth, availableHeight, observer);
			} catch (TextPanelSpriteBigKiss$ParseException e) {
			}
		}

         private final void drawBig(final Graphics g, int w, int h, int availableWidth, int availableHeight, final ImageObserver observer) {
            final long now = nowNanos();

			 // There is no end check: once started, the animation is drawn on every frame until
			 // the sprite stops.
			 if (now > this.startNanos) {
				// draw big kiss image and cache it
				 cacheImage(this.bigImage.getImage());
				 this.bigImage.paint(g, (int)(availableWidth * x) - this.bigImage.getWidth(observer) / 2, (int)(availableHeight * y) - this.bigImage.getHeight(observer) / 2, observer);
			 }
		}

         private final void drawSmall(final Graphics g, int w, int h, int availableWidth, int availableHeight, final ImageObserver observer) {
            final long now = nowNanos();

			try {
				if (now < this.fadeInNanos) {
					return;
				} else if (now < this.fadeOutNanos) {
					// draw small kiss image and cache it
					cacheImage(this.smallImage.getImage());
					this.smallImage.paint(g, (int)(availableWidth * x) - this.smallImage.getWidth(observer) / 2, (int)(availableHeight * y) - this.smallImage.getHeight(observer) / 2, observer);
				} else {
					// draw small kiss image with fade out
					double progr = progressOf(this.fadeOutNanos, (int) ((this.fadeEndNanos - this.fadeOutNanos) / NANOS_PER_MILLI) );
					GraphicsUtil.applyFade(g, (float) (1-progr));

					// draw small kiss image and cache it
					cacheImage(this.smallImage.getImage());
					this.smallImage.paint(g, (int)(availableWidth * x) - this.smallImage.getWidth(observer) / 2, (int)(availableHeight * y) - this.smallImage.getHeight(observer) / 2, observer);

					// Resets the fade so that later drawing on g is not faded.
					GraphicsUtil.applyFade(g, 1);
				}
			} catch (TextPanelSpriteBigKiss$ParseException e) {
			}
		}
	}
}
