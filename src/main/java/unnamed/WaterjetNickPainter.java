/*
 * Paints a hyperlist nick with a timed water animation: waterjets, then waves that wash over and
 * reveal the nick, then steady waves with an occasional fish. All state is per nick, keyed by
 * pi.realWord, in tables of first-paint, hover and fish times, cached waterjet images and a
 * highlight set. paintNick calls paintWaves, which stores the first-paint time, and then
 * paintHighlightedNick, which reads it; any exception falls back to plain text. markHovered moves
 * both methods to their hover branch until removeNick clears every table for that nick.
 */
package unnamed;

import base.GroupChat;
import base.HyperList;
import base.KImage;
import base.SpecialHyperlistEntryPainterNG;
import base.WashNickPainter$NullPointerException;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Random;

public class WaterjetNickPainter implements SpecialHyperlistEntryPainterNG
{
	public final GroupChat chat;

	// set nick color
	public Color nickColor = new Color(61, 71, 136);

	// set outline size and color
	public final int outlineSize = 2;
	/**
	 * Alpha 15 out of 255; the outline loops draw the word 25 times at offsets in this colour, so
	 * overlapping passes build up around the glyphs.
	 */
	public Color outlineColor = new Color(255, 255, 255, 15);

	private KImage tileImage;
	private KImage fishImage;
	private final String waterjetImagePath = "pics/features/wasserwerfer/waterjet_ani...alwayscopy.gif";
	private final String tileImagePath = "pics/features/wasserwerfer/water_tile_short.gif";
	private final String fishImagePath = "pics/features/wasserwerfer/fish_1.gif";

	/**
	 * Values are TimeSource nanosecond stamps compared against the current time. hoverTimes
	 * entries are removed only by removeNick, so a hovered nick stays in the hover branches.
	 */
	public Hashtable<String, Long> firstPaintTimes = new Hashtable<String, Long>();
	public Hashtable<String, Long> hoverTimes = new Hashtable<String, Long>();
	public Hashtable<String, Long> fishTimes = new Hashtable<String, Long>();

	/**
	 * Each nick's waterjet image is looked up once and then reused from this table.
	 */
	public Hashtable<String, KImage> waterjetImages = new Hashtable<String, KImage>();

	public HashSet<String> highlightedNicks = new HashSet<String>();

	private final static long NANOS_PER_MILLI = 1000000;
	/**
	 * 1000 * 1,000,000 = 1,000,000,000 nanoseconds.
	 */
	private static long NANOS_PER_SECOND = 1000 * NANOS_PER_MILLI;

	/**
	 * Used only for the fish roll in paintFishSprite.
	 */
	public Random random = new Random();

	private HyperList hyperList;
	
	public WaterjetNickPainter(GroupChat chat, HyperList hyperList)
	{
		try
		{
			this.chat = chat;
			this.hyperList = hyperList;
			tileImage = chat.getImageFromCacheOrInitAsyncLoading(tileImagePath, hyperList);
			fishImage = chat.getImageFromCacheOrInitAsyncLoading(fishImagePath, hyperList);
		}
		catch (NullPointerException npe)
		{
			throw npe;
		}
	}

	@Override
	public void setNicks(Map<String, String> nicks)
	{
	}

	@Override
	public boolean drawDefaultBackground()
	{
		return false;
	}

	@Override
	public boolean drawDefaultNick()
	{
		return false;
	}

	@Override
	public boolean paintBackground(Graphics g, PaintConfig pi)
	{
		return false;
	}

	/**
	 * Nicks in this set get plain text drawn during the 0.5–2.5 s and 2.5–4.5 s phases, before the
	 * water reveal completes.
	 */
	public void highlightNick(String nick)
	{
		try
		{
			highlightedNicks.add(nick);
		}
		catch (WashNickPainter$NullPointerException npe)
		{
		}
	}

	@Override
	public boolean paintNick(Graphics g, PaintConfig pi)
	{
		try
		{
			// Must run first: it stores the first-paint time that paintHighlightedNick unboxes.
			paintWaves(g, pi);
			return paintHighlightedNick(g, pi);

		}
		catch (Exception e)
		{
			// Any exception from either step ends in the shown word drawn plainly at the draw
			// position, and true is returned.
			g.drawString(pi.shownWord, pi.drawX, pi.drawY);
			return true;
		}

	}

	private final void paintWaves(Graphics g, PaintConfig pi)
	{
		Long lastHoverTime = hoverTimes.get(pi.realWord);
		Long firstPaintTime = firstPaintTimes.get(pi.realWord);

		if (firstPaintTime == null)
		{
			firstPaintTime = TimeSource.currentTimeNanos();
			firstPaintTimes.put(pi.realWord, firstPaintTime);
		}

		long currentTime = TimeSource.currentTimeNanos();

		int width = pi.screenWidth;
		// Tile rows start 3 px left of drawX.
		int boo = 3;
		int x = pi.drawX - boo;

		// The hover branch applies only once more than 0.3 s have passed since the hover; before
		// that the time-based branches below run. Progress is measured from hover + 0.3 s over 2
		// s, passed as 2000 ms.
		if (lastHoverTime != null && currentTime - lastHoverTime > 0.3 * NANOS_PER_SECOND)
		{
			//we were hovered most recently: big waterwall

			Shape old = g.getClip();
			float progress = AbstractSprite.progressOf(lastHoverTime + (long) (0.3 * NANOS_PER_SECOND), (int) ((2 * NANOS_PER_SECOND) / NANOS_PER_MILLI));

			FontMetrics fm = g.getFontMetrics();
			Rectangle newClip = new Rectangle();
			// The clip starts at font height / 1.2 above the baseline and is 1.2 font heights
			// tall. For font height 12 that gives y = drawY - 10 and height 14, with x left at 0
			// and screen width wide.
			newClip.y = pi.drawY - (int) (fm.getHeight() / 1.2);
			newClip.height = (int) (fm.getHeight() * 1.2);
			newClip.width = pi.screenWidth;
			g.setClip(newClip);
			// The tiles sink from wave height by tile height × progress. With a 26 px tile, the
			// wave height is 20, and at progress 0.5 y = drawY - 20 + 13 = drawY - 7.
			int y = pi.drawY - getWaveHeight() + (int) (tileImage.getImage().getHeight(null) * progress);

			drawTileRow(g, x, y, width);
			g.setClip(old);

		}
		else if (currentTime - firstPaintTime > 4 * NANOS_PER_SECOND)
		{
			//finishing or finished: static waves at max height

			int y = pi.drawY - getWaveHeight();

			drawTileRow(g, x, y, width);

		}
		else
		{
			//0<=time <= 4 sec since being painted

			int y = pi.drawY - getWaveHeight();
			KImage currentImage = waterjetImages.get(pi.realWord);
			if(currentImage == null)
			{
				currentImage = chat.getImageFromCacheOrInitAsyncLoading(waterjetImagePath, hyperList);
				waterjetImages.put(pi.realWord, currentImage);
			}
			int numberOfWaterjets = 6;
			// Six jets when drawX is 7 or less, otherwise five, drawn 31 px apart from drawX.
			if (pi.drawX > 7) numberOfWaterjets--;
			for (int i = 0; i < numberOfWaterjets; i++)
			{
				g.drawImage(currentImage.getImage(), pi.drawX + i * 31, y, null);
			}

			if (currentTime - firstPaintTime > 2 * NANOS_PER_SECOND)
			{
				//starting to wash away (2-4 sec)

				Shape old = g.getClip();
				// From 2 s to 4 s the tile row rises from the baseline (progress 0) to about wave
				// height (progress 1), where the branch for more than 4 s keeps it.
				float progress = AbstractSprite.progressOf(firstPaintTime + 2 * NANOS_PER_SECOND, (int) ((2 * NANOS_PER_SECOND) / NANOS_PER_MILLI));

				FontMetrics fm = g.getFontMetrics();
				Rectangle newClip = new Rectangle();
				newClip.y = pi.drawY - (int) (fm.getHeight() / 1.2);
				newClip.height = (int) (fm.getHeight() * 1.2);
				newClip.width = pi.screenWidth;
				g.setClip(newClip);
				int y2 = pi.drawY - (int) ((tileImage.getImage().getHeight(null) / 1.3) * progress);
				drawTileRow(g, x, y2, width);
				g.setClip(old);
			}
		}
	}

	/**
	 * Tiles the water from x to width; a tile with no width yet (still loading, or unreadable)
	 * draws nothing.
	 */
	private final void drawTileRow(Graphics g, int x, int y, int width)
	{
		int tileWidth = tileImage.getImage().getWidth(null);
		// The width check keeps the loop from spinning forever, since x would never advance with a
		// zero or negative width.
		while (tileWidth > 0 && x < width)
		{
			g.drawImage(tileImage.getImage(), x, y, null);
			x += tileWidth;
		}
	}

	/**
	 * Requires an entry in firstPaintTimes for pi.realWord, which paintWaves creates. The Long is
	 * unboxed in the comparison below, so a missing entry throws NullPointerException. Returns
	 * true only when pi.r.width had to change.
	 */
	public boolean paintHighlightedNick(Graphics g, PaintConfig pi)
	{

		Long lastHoverTime = hoverTimes.get(pi.realWord);
		Long firstPaintTime = firstPaintTimes.get(pi.realWord);

		if (firstPaintTime == 0)
		{
			firstPaintTime = TimeSource.currentTimeNanos();
			firstPaintTimes.put(pi.realWord, firstPaintTime);
		}

		long currentTime = TimeSource.currentTimeNanos();
		String word = pi.shownWord;
		// The x where the text ends; the clips add 5 px to it.
		int strWidth = g.getFontMetrics().stringWidth(word) + pi.drawX;

		Graphics2D g2 = (Graphics2D) g;
		Shape s = g.getClip();
		Color c = g2.getColor();

		// Hovered: the clip top moves from one font height above the baseline down to the baseline
		// as progress goes from 0 to 1, hiding the nick from the top. Progress starts at the hover
		// time, not 0.3 s later as in paintWaves.
		if (lastHoverTime != null)
		{
			//we were hovered most recently: big waterwall

			float progressRaw = AbstractSprite.progressOf(lastHoverTime + 0 * NANOS_PER_SECOND, (int) ((2 * NANOS_PER_SECOND) / NANOS_PER_MILLI));
			int entireFontHeight = g.getFontMetrics().getHeight() * 3;
			FontMetrics fm = g.getFontMetrics();
			Rectangle newClip = new Rectangle();
			newClip.y = pi.drawY - fm.getHeight() + (int) (fm.getHeight() * progressRaw);
			newClip.height = entireFontHeight;
			newClip.width = strWidth + 5;
			g.setClip(newClip);

			g.setColor(outlineColor);
			// Offsets run from -2 to 2 on both axes, 5 × 5 = 25 passes including (0,0), and the
			// nick colour is then drawn on top.
			for (int dx = -outlineSize; dx < outlineSize + 1; dx++)
			{
				for (int dy = -outlineSize; dy < outlineSize + 1; dy++)
				{
					g.drawString(word, pi.drawX + dx, pi.drawY + dy);
				}
			}

			g2.setColor(nickColor);
			g.drawString(word, pi.drawX, pi.drawY);

			g.setClip(s);

		}
		else if (currentTime - firstPaintTime < 0.5 * NANOS_PER_SECOND)
		{
			//don't paint at all
		}
		else if (currentTime - firstPaintTime > 4.5 * NANOS_PER_SECOND)
		{
			//static: nick steady

			g.setColor(outlineColor);
			for (int dx = -outlineSize; dx < outlineSize + 1; dx++)
			{
				for (int dy = -outlineSize; dy < outlineSize + 1; dy++)
				{
					g.drawString(word, pi.drawX + dx, pi.drawY + dy);
				}
			}

			g2.setColor(nickColor);
			g.drawString(word, pi.drawX, pi.drawY);

			// The fish can appear only in this steady phase, so a hovered nick never gets one.
			paintFishSprite(pi, g);
		}
		else if (currentTime - firstPaintTime > 2.5 * NANOS_PER_SECOND)
		{
			//ending 2.5-4.5


			if (highlightedNicks.contains(pi.realWord)) g.drawString(pi.shownWord, pi.drawX, pi.drawY);

			// From 2.5 s to 4.5 s the clip top rises from the baseline to one font height above
			// it, while its height grows from 0 to three font heights, revealing the nick upward.
			// With font height 12 and progress 0.5, y = drawY - 6 and height = 18.
			float progressRaw = AbstractSprite.progressOf(firstPaintTime + (long) (2.5 * NANOS_PER_SECOND), (int) ((2 * NANOS_PER_SECOND) / NANOS_PER_MILLI));
			int entireFontHeight = g.getFontMetrics().getHeight() * 3;
			int dynamicFontHeight = (int) (entireFontHeight * progressRaw);
			FontMetrics fm = g.getFontMetrics();
			Rectangle newClip = new Rectangle();
			newClip.y = pi.drawY - (int) (fm.getHeight() * progressRaw);
			newClip.height = dynamicFontHeight;
			newClip.width = strWidth + 5;
			g.setClip(newClip);

			g.setColor(outlineColor);
			for (int dx = -outlineSize; dx < outlineSize + 1; dx++)
			{
				for (int dy = -outlineSize; dy < outlineSize + 1; dy++)
				{
					g.drawString(word, pi.drawX + dx, pi.drawY + dy);
				}
			}

			g2.setColor(nickColor);
			g.drawString(word, pi.drawX, pi.drawY);

			g.setClip(s);


		}
		else
		{
			//starting 0.5-2.5

			if (highlightedNicks.contains(pi.realWord)) g.drawString(pi.shownWord, pi.drawX, pi.drawY);
		}

		// Restores the caller's colour; each branch that changed the clip has already restored it.
		g2.setColor(c);
		int newWidth = g.getFontMetrics().stringWidth(pi.shownWord);
		// Keeps pi.r.width equal to the shown word's pixel width.
		if (pi.r.width != newWidth)
		{
			pi.r.width = newWidth;
			return true;
		}
		else
		{

			return false;
		}
	}

	private final void paintFishSprite(PaintConfig pi, Graphics g)
	{
		long now = TimeSource.currentTimeNanos();

		// The fish moves from near the right edge to the nick. With screenWidth 200 and drawX 20,
		// travelDistance is 190. The drawn x goes from 190 + 20 - 18 = 192 at progress 0 down to
		// 20 - 18 = 2 at progress 1.
		int travelDistance = pi.screenWidth + 10 - pi.drawX;
		int x = travelDistance;
		int y = pi.drawY - getWaveHeight();
		// 19 s, passed to progressOf as 19000 ms.
		int fishDuration = 19;

		Shape old = g.getClip();

		Long fishTime = fishTimes.get(pi.realWord);
		if (fishTime != null)
		{

			// The cooldown counts from the fish's start. Between 19 s and 120 s nothing is drawn
			// and no new roll happens; after 120 s the entry is removed, so the next paint can
			// roll again.
			long cooldown = 120 * NANOS_PER_SECOND;
			if (fishTime + fishDuration * NANOS_PER_SECOND > now)
			{
				FontMetrics fm = g.getFontMetrics();
				Rectangle newClip = new Rectangle();
				newClip.y = pi.drawY - fm.getHeight() + 5;
				newClip.height = fm.getHeight();
				newClip.width = travelDistance;
				newClip.x = pi.drawX - 3;
				g.setClip(newClip);

				float progress = AbstractSprite.progressOf(fishTime, (int) ((fishDuration * NANOS_PER_SECOND) / NANOS_PER_MILLI));
				g.drawImage(fishImage.getImage(), (int) (x + pi.drawX - x * progress) - 18, y, null);
				g.setClip(old);
			}
			else if (fishTime + cooldown < now)
			{
				fishTimes.remove(pi.realWord);
			}
		}
		else
		{
			// Only nicks never hovered roll. Each paint in the steady phase has a 15% chance to
			// start a fish.
			if (!hoverTimes.containsKey(pi.realWord))
			{
				double rand = random.nextDouble();
				if (rand < 0.15f)
				{
					fishTimes.put(pi.realWord, now);
				}
			}
		}

	}

	/**
	 * Tile height divided by 1.3 and truncated, so a 26 px tile gives 20.
	 */
	private final int getWaveHeight()
	{
		try
		{
			return (int) (tileImage.getImage().getHeight(null) / 1.3);
		}
		catch (WashNickPainter$NullPointerException npe)
		{
			return 0;

		}
	}

	@Override
	public boolean paintOverNick(Graphics g, PaintConfig pi)
	{
		return false;
	}

	@Override
	public boolean paintAfterNickIconsTwice()
	{
		return false;
	}

	@Override
	public boolean paintOverNickUnderIcons(Graphics g, PaintConfig pi)
	{
		return false;
	}

	@Override
	public boolean paintOverAll(Graphics g, PaintConfig pi)
	{
		return true;
	}

	/**
	 * Clearing every table restarts the whole animation from first paint if the nick is painted
	 * again.
	 */
	public void removeNick(String nick)
	{
		try
		{
			firstPaintTimes.remove(nick);
			hoverTimes.remove(nick);
			fishTimes.remove(nick);
			waterjetImages.remove(nick);
			highlightedNicks.remove(nick);
		}
		catch (WashNickPainter$NullPointerException npe)
		{
		}
	}

	public void markHovered(String realWord)
	{
		try
		{
			// Overwrites any earlier stamp, which restarts the hover animation.
			hoverTimes.put(realWord, TimeSource.currentTimeNanos());
		}
		catch (WashNickPainter$NullPointerException npe)
		{
		}
	}

	public void unhighlightNick(String nick)
	{
		try
		{
			highlightedNicks.remove(nick);
		}
		catch (WashNickPainter$NullPointerException npe)
		{
		}
	}

}
