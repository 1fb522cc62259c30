package base;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.Map;

/**
 * Paints one nick list entry in a special way. HyperList calls the hooks in this order for every
 * entry the painter owns: paintBackground, paintNick, paintOverNickUnderIcons, (postfix icons),
 * paintOverNick, and after all entries paintOverAll. A paint hook returns true when the list has
 * to paint again: the entry's width (PaintConfig.r) changed, or the painter animates.
 */
public interface SpecialHyperlistEntryPainterNG {

	/**
	 * The nicks (with their marking value) this painter is used for.
	 */
	void setNicks(Map<String, String> nicks);

	/**
	 * false: the list leaves out its own row background (selection, hover) for these entries.
	 */
	boolean drawDefaultBackground();

	/**
	 * false: the list leaves out its own nick text for these entries.
	 */
	boolean drawDefaultNick();

	boolean paintBackground(Graphics g, PaintConfig cfg);

	boolean paintNick(Graphics g, PaintConfig cfg);

	/**
	 * Runs before the postfix icons, so they cover what is painted here.
	 */
	boolean paintOverNickUnderIcons(Graphics g, PaintConfig cfg);

	/**
	 * Runs after the postfix icons, so it paints over them.
	 */
	boolean paintOverNick(Graphics g, PaintConfig cfg);

	/**
	 * true: the postfix icons are painted once more after paintOverNick.
	 */
	boolean paintAfterNickIconsTwice();

	/**
	 * Runs once after every entry, so it may paint across rows.
	 */
	boolean paintOverAll(Graphics g, PaintConfig cfg);

	/**
	 * What the list knows of the entry being painted.
	 */
	public static class PaintConfig {
		/** x of the nick text */
		public int drawX;
		/** baseline of the nick text */
		public int drawY;
		/** the text shown: the nick followed by any extra info */
		public String shownWord;
		/** the nick; shownWord starts with it */
		public String realWord;
		/** the entry's own bounds (HyperListEntry.sizes); a painter may widen it */
		public Rectangle r;
		public int screenWidth;
		public int lineHeight;
		/** top of the entry's row */
		public int actualYPos;
		public Color background;
		public String channelname;
		public boolean isHighlighted;
	}
}
