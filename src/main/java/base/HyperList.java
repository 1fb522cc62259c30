package base;

import ani.Stage;
import base.SpecialHyperlistEntryPainterNG.PaintConfig;
import base.extension.ClientConfiguration;
import base.hyperlist.HyperListEntry;
import base.hyperlist.Icon;
import base.hyperlist.IconList;
import base.hyperlist.Sorter;
import base.instantwhois.InstantWhoisTarget;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

import unnamed.AngelWingsNickPainter;
import unnamed.CreepyCocktailPainter;
import unnamed.DevilishNickPainter;
import unnamed.GlowEffect;
import unnamed.GreyNickPainter;
import unnamed.RainbowNickPainter;
import unnamed.ScrollBarAdapter;
import unnamed.ShadowEffect;
import unnamed.ShadowNickPainter;
import unnamed.SparkleEffect;
import unnamed.TextRenderer;
import unnamed.WaterjetNickPainter;

/**
 * The nick list of a channel window, its second list and the channel lists. Entries are
 * HyperListEntry rows; the nick list (MODE_NICKLIST) keeps them in alphabetical order and lets
 * the Sorter regroup them. A click on an entry reaches the listener as an ActionEvent from this
 * list with the command prefix letter plus word: 'l' left, 'r' right, 'm' middle button,
 * upper case for a double click. In the nick list a single left click selects the nick instead
 * (with Ctrl only, if setSelectWithCtrlOnly). Nicks carrying a marking of GroupChat are drawn
 * through the special painter or text renderer of that marking; a word starting with
 * GroupFrame.specialNicklistEntryMarker (and not "\u0256\u0255") is a heading.
 */
public class HyperList extends Panel implements AdjustmentListener
{
	/** Entries kept in alphabetical order and selectable: the nick list. */
	public static final int MODE_NICKLIST = 2;

	/** Marking types of GroupChat.getNicklistMarkings with the painter they get, by precedence. */
	public static final String[] PAINTER_MARKINGS = { "moskitoBite", "splashNick", "angelWings", "devilish", "rainbow" };

	/** Marking types drawn through a TextRenderer. */
	public static final String[] RENDERER_MARKINGS = { "monster", "god", "glow", "glamour" };

	private static final String HEADING = "\u0256", CLICKABLE_HEADING = "\u0256\u0255";

	private static final Color SELECTION_COLOR = new Color(190, 205, 255), MARKING_COLOR = new Color(255, 238, 150);

	public final GroupChat gc;

	public final Content inhalt;

	public final TextPanelScrollbar schieber;

	/** Second list: prefix letter -> command the word is appended to. */
	public Hashtable commands;

	public Color backgroundColor, upColor;

	public boolean backgroundUpdateNeeded = true;

	public int STANDARDFONTSIZE = 12;

	private final ActionListener listener;
	private ActionListener selectionListener;
	private final InstantWhoisTarget instantWhoisTarget;
	private final int mode;
	private GroupFrame groupFrame;
	private Sorter sorter;
	private Dimension forcedSize;
	private Component repaintComponent;
	private String fontName = "SansSerif";
	private Color hoverBackground, hoverForeground, borderColor = Color.gray, separationLineColor;
	private boolean handCursor, underlineOnHover, borderModern, selectWithCtrlOnly, opaque = true, rightAlignExtraInfos, perLineScroll;
	/** left, top, right, bottom */
	private final boolean[] borders = new boolean[4];
	private int paddingTop, paddingBottom, additionalItemHeight, fixDeltaX;
	private String iconSuffix, iconSuffixHover, vipBadge = "pics/nicklist/vip_badge.png";

	/**
	 * Lower-case nicks, kept until the nick leaves the list.
	 */
	private final Set<String> markings = Collections.synchronizedSet(new HashSet<String>());
	private final Set<HyperListEntry> special = Collections.synchronizedSet(new HashSet<HyperListEntry>());
	/**
	 * Lower-case word to colour, kept after the entry is gone.
	 */
	private final Map<String, Color> wordColors = new Hashtable<String, Color>();
	/**
	 * Insertion order is the order sprites are painted in; a new sprite under an existing key
	 * replaces it in place.
	 */
	private final Map<String, ITextPanelSprite> sprites = Collections.synchronizedMap(new LinkedHashMap<String, ITextPanelSprite>());
	private final Map<String, SpecialHyperlistEntryPainterNG> painters = new Hashtable<String, SpecialHyperlistEntryPainterNG>();
	private final Map<String, TextRenderer> renderers = new Hashtable<String, TextRenderer>();
	private final SpecialHyperlistEntryPainterNG headingPainter = new GreyNickPainter();

	public HyperList(GroupChat gc, ActionListener listener, int mode, Color background, boolean handCursor,
			boolean underlineOnHover, boolean borderModern, boolean lightweight)
	{
		this(gc, listener, mode, background, handCursor, underlineOnHover, borderModern, lightweight, null);
	}

	/**
	 * The list and its Swing scroll bar are lightweight whatever lightweight says, so that a stage
	 * can paint both (GroupFrameStage, ChannelSelectionPanel).
	 *
	 * @param instantWhoisTarget where hovering a nick shows its instant whois, or null for none
	 */
	public HyperList(GroupChat gc, ActionListener listener, int mode, Color background, boolean handCursor,
			boolean underlineOnHover, boolean borderModern, boolean lightweight, InstantWhoisTarget instantWhoisTarget)
	{
		super(new BorderLayout());
		this.gc = gc;
		this.listener = listener;
		this.mode = mode;
		this.backgroundColor = background;
		this.handCursor = handCursor;
		this.underlineOnHover = underlineOnHover;
		this.borderModern = borderModern;
		this.instantWhoisTarget = instantWhoisTarget;

		inhalt = new Content();
		schieber = new ScrollBarAdapter();
		schieber.addAdjustmentListener(this);
		schieber.setBackground(background);
		add("Center", inhalt);
		add("East", schieber.getComponent());
	}

	public void setGroupFrame(GroupFrame groupFrame)
	{
		this.groupFrame = groupFrame;
	}

	/**
	 * Receives an ActionEvent "s" + word or "u" + word whenever an entry is selected or unselected.
	 */
	public void setSelectionListener(ActionListener selectionListener)
	{
		this.selectionListener = selectionListener;
	}

	public void setSorter(Sorter sorter)
	{
		synchronized (inhalt.entries)
		{
			this.sorter = sorter;
			// The sorter works on the live vector and is initialised under its lock.
			if (sorter != null) sorter.initialize(inhalt.entries);
		}
		inhalt.entriesChanged();
	}

	/**
	 * Reads the nick list settings the server sends: "nicklistFontSize" and "nicklistVipBadge".
	 */
	public void updateConfig(ClientConfiguration config)
	{
		if (config == null) return;
		// Without the setting the current size stays.
		STANDARDFONTSIZE = config.getIntConfig("nicklistFontSize", STANDARDFONTSIZE);
		String badge = config.getStringConfig("nicklistVipBadge");
		if (badge != null) vipBadge = badge;
		// Row height and text widths depend on the font size, so everything is measured again.
		inhalt.entriesChanged();
	}

	/**
	 * Adds the entry, or replaces the entry of the same word; missing parts get defaults.
	 */
	public void addEntry(HyperListEntry entry)
	{
		// Each of words and shownWords falls back on the other. At least one must be set, or the
		// toLowerCase below fails.
		if (entry.words == null) entry.words = entry.shownWords;
		if (entry.shownWords == null) entry.shownWords = entry.words;
		if (entry.icons == null) entry.icons = new IconList(KImage.NULLIMAGE);
		if (entry.sizes == null) entry.sizes = new Rectangle();
		String key = entry.words.toLowerCase();
		// An entry without its own colour takes the one set for its word.
		if (entry.colors == null) entry.colors = wordColors.get(key);

		synchronized (inhalt.entries)
		{
			// The old entry of the word leaves both the vector and the map first, so a word is
			// never listed twice and a replaced entry moves to its new sorted place.
			HyperListEntry old = inhalt.wordslowercasekeyvalue.remove(key);
			if (old != null) inhalt.entries.remove(old);

			int at = inhalt.entries.size();
			if (mode == MODE_NICKLIST)
			{
				// Walks back from the end past larger entries. An equal entry stays before the new
				// one, and other modes simply append.
				while (at > 0 && compare(inhalt.entries.get(at - 1), entry) > 0)
					at--;
			}
			inhalt.entries.add(at, entry);
			inhalt.wordslowercasekeyvalue.put(key, entry);
		}
		inhalt.entriesChanged();
	}

	/**
	 * Order of the nick list: the chat's butler first (the sorter expects him there), then
	 * alphabetically, ignoring case.
	 */
	private final int compare(HyperListEntry a, HyperListEntry b)
	{
		// Without a GroupChat nobody counts as butler.
		boolean butlerA = gc != null && gc.isButler(a.words), butlerB = gc != null && gc.isButler(b.words);
		if (butlerA != butlerB) return butlerA ? -1 : 1;
		// Display names are compared, so a heading sorts by its text, not its marker.
		return String.CASE_INSENSITIVE_ORDER.compare(display(a.words), display(b.words));
	}

	/**
	 * @return the removed entry, or null if no entry has this word
	 */
	public HyperListEntry deleteEntry(String word)
	{
		HyperListEntry entry;
		synchronized (inhalt.entries)
		{
			entry = inhalt.wordslowercasekeyvalue.remove(word.toLowerCase());
			if (entry == null) return null;
			inhalt.entries.remove(entry);
		}
		// Cleanup runs outside the entries lock; markings and special have their own locks.
		forget(entry.words);
		inhalt.entriesChanged();
		return entry;
	}

	public void deleteAll()
	{
		synchronized (inhalt.entries)
		{
			for (HyperListEntry entry : inhalt.entries)
				forget(entry.words);
			inhalt.entries.clear();
			inhalt.wordslowercasekeyvalue.clear();
		}
		inhalt.entriesChanged();
	}

	private final void forget(String word)
	{
		// Markings are kept lower case; special entries are matched by the exact word.
		markings.remove(word.toLowerCase());
		SpecialHyperlistEntryPainterNG waterjet = painters.get("splashNick");
		if (waterjet != null) ((WaterjetNickPainter) waterjet).removeNick(display(word));
		synchronized (special)
		{
			for (Iterator<HyperListEntry> i = special.iterator(); i.hasNext();)
				if (i.next().words.equals(word)) i.remove();
		}
	}

	public HyperListEntry getEntryByName(String word)
	{
		return word == null ? null : inhalt.wordslowercasekeyvalue.get(word.toLowerCase());
	}

	/**
	 * Copies the entries of another list, unselected.
	 */
	public void copyFrom(HyperList other)
	{
		List<HyperListEntry> copies = new ArrayList<HyperListEntry>();
		synchronized (other.inhalt.entries)
		{
			for (HyperListEntry entry : other.inhalt.entries)
			{
				// Copies lose their selection and get their own bounds, because drawEntry writes
				// into sizes.
				HyperListEntry copy = entry.clone();
				copy.selections = null;
				copy.sizes = new Rectangle();
				copies.add(copy);
			}
		}
		synchronized (inhalt.entries)
		{
			inhalt.entries.clear();
			inhalt.wordslowercasekeyvalue.clear();
		}
		// addEntry puts each copy in this list's order and applies its stored word colours.
		for (HyperListEntry copy : copies)
			addEntry(copy);
	}

	/**
	 * @param position null for an icon after the word, else the index among the icons before it
	 * @param width the width kept for the icon (an animation may not know it yet), or null
	 */
	public void addIcon(HyperListEntry entry, KImage image, Integer position, Integer width)
	{
		Icon icon = new Icon(image, width);
		if (position == null) entry.icons.addPostfixIcon(icon);
		else entry.icons.addPrefixIconAtIndex(position.intValue(), icon);
		inhalt.entriesChanged();
	}

	public void delIcon(HyperListEntry entry, KImage image)
	{
		entry.icons.removeAllIconsByImage(image);
		inhalt.entriesChanged();
	}

	/**
	 * A special entry is drawn bold; while any entry is special the list is in special mode.
	 */
	public void setSpecial(HyperListEntry entry, boolean isSpecial)
	{
		if (isSpecial) special.add(entry);
		else special.remove(entry);
		inhalt.entriesChanged();
	}

	public boolean isInSpecialMode()
	{
		return !special.isEmpty();
	}

	/**
	 * Highlights the nick until it leaves the list.
	 */
	public void addMarking(String nick)
	{
		markings.add(nick.toLowerCase());
		SpecialHyperlistEntryPainterNG waterjet = painters.get("splashNick");
		if (waterjet != null) ((WaterjetNickPainter) waterjet).highlightNick(nick);
		inhalt.repaint();
	}

	/**
	 * Paints the sprite over the list until its paint reports it done. The key has a list effect
	 * (Content.hasNicklistEffekt) meanwhile; a nick's effect ends once the nick is not in the list.
	 */
	public void addSprite(String key, ITextPanelSprite sprite)
	{
		sprites.put(key, sprite);
		inhalt.hasNicklistEffekt.add(key);
		inhalt.repaint();
	}

	/**
	 * Ends the list effect under the key at once (its nick left, even while a stronger marking keeps
	 * the effect from looking for its nick).
	 */
	public void removeSprite(String key)
	{
		inhalt.removeSprite(sprites.get(key));
	}

	/**
	 * The words of all entries, in the order shown.
	 */
	public String[] getItems()
	{
		List<HyperListEntry> view = inhalt.view;
		String[] items = new String[view.size()];
		for (int i = 0; i < items.length; i++)
			items[i] = view.get(i).words;
		return items;
	}

	public String[] getSelectedItems()
	{
		List<String> selected = new ArrayList<String>();
		for (HyperListEntry entry : inhalt.view)
			if (entry.selections != null) selected.add(entry.words);
		return selected.toArray(new String[selected.size()]);
	}

	/**
	 * @return the x just after the nick's text, or Integer.MIN_VALUE if the nick is not listed
	 */
	public int getRelativeXPos(String nick)
	{
		HyperListEntry entry = getEntryByName(nick);
		return entry == null ? Integer.MIN_VALUE : entry.sizes.x + entry.sizes.width;
	}

	/**
	 * @return the top of the nick's row in the visible part of the list, or Integer.MIN_VALUE if
	 *         the nick is not listed
	 */
	public int getRelativeYPos(String nick)
	{
		// An unlisted nick yields a null entry, which is not in the view, so the index is -1.
		int index = inhalt.view.indexOf(getEntryByName(nick));
		return index < 0 ? Integer.MIN_VALUE : inhalt.rowTop(index) - inhalt.delta;
	}

	public int getYPosOnScreen(String nick)
	{
		return getRelativeYPos(nick);
	}

	/**
	 * Mixes a with b: pctA percent of a's colour and pctAlpha percent of a's alpha, the rest from b.
	 */
	public static Color getMixColor(Color a, Color b, int pctA, int pctAlpha)
	{
		// Each channel is clamped to 0..255. For example, a = 255 and b = 0 at 40 percent give
		// 102.
		return new Color(mix(a.getRed(), b.getRed(), pctA), mix(a.getGreen(), b.getGreen(), pctA),
				mix(a.getBlue(), b.getBlue(), pctA), mix(a.getAlpha(), b.getAlpha(), pctAlpha));
	}

	private static int mix(int a, int b, int pct)
	{
		return Math.max(0, Math.min(255, (a * pct + b * (100 - pct)) / 100));
	}

	public void forceSize(int width, int height)
	{
		forcedSize = new Dimension(width, height);
		setSize(forcedSize);
		invalidate();
	}

	@Override
	public Dimension getPreferredSize()
	{
		// A preferred size set explicitly wins over the forced one.
		return forcedSize == null || isPreferredSizeSet() ? super.getPreferredSize() : new Dimension(forcedSize);
	}

	@Override
	public Dimension getMinimumSize()
	{
		return forcedSize == null ? super.getMinimumSize() : new Dimension(forcedSize);
	}

	@Override
	public void setBackground(Color color)
	{
		super.setBackground(color);
		backgroundColor = color;
		backgroundUpdateNeeded = true;
		if (inhalt != null) inhalt.repaint();
	}

	/**
	 * On a stage the list is not shown itself: its repaints go to this component.
	 */
	public void setRepaintComponent(Component component)
	{
		repaintComponent = component;
	}

	@Override
	public void repaint(long tm, int x, int y, int width, int height)
	{
		super.repaint(tm, x, y, width, height);
		// The panel repaints itself as well as the stage component.
		if (repaintComponent != null) repaintComponent.repaint();
	}

	/**
	 * Painting without the usual clearing first; paint covers the whole area.
	 */
	@Override
	public void update(Graphics g)
	{
		paint(g);
	}

	public void setOpaque(boolean opaque)
	{
		this.opaque = opaque;
		inhalt.repaint();
	}

	public void setFontName(String fontName)
	{
		if (fontName != null) this.fontName = fontName;
		inhalt.entriesChanged();
	}

	public void setHoverBackgroundColor(Color color)
	{
		hoverBackground = color;
	}

	public void setHoverForegroundColor(Color color)
	{
		hoverForeground = color;
	}

	public void setUnderlineOnHoverEnabled(boolean enabled)
	{
		underlineOnHover = enabled;
	}

	public void setSelectWithCtrlOnly(boolean ctrlOnly)
	{
		selectWithCtrlOnly = ctrlOnly;
	}

	public void setUseHandCursor(boolean hand)
	{
		handCursor = hand;
	}

	/**
	 * Hovering a line wider than the list scrolls it sideways.
	 */
	public void setUsePerLineScrollEffectForLongLines(boolean enabled)
	{
		perLineScroll = enabled;
	}

	/**
	 * Modern borders are plain lines in the border colour, else they are drawn raised.
	 */
	public void setBorderModern(boolean modern)
	{
		borderModern = modern;
		inhalt.repaint();
	}

	public void setBorderColor(Color color)
	{
		if (color != null) borderColor = color;
		inhalt.repaint();
	}

	public void setBorders(boolean left, boolean top, boolean right, boolean bottom)
	{
		borders[0] = left;
		borders[1] = top;
		borders[2] = right;
		borders[3] = bottom;
		inhalt.repaint();
	}

	public void setBorders(boolean all)
	{
		setBorders(all, all, all, all);
	}

	public void setBorderTop(boolean top)
	{
		borders[1] = top;
		inhalt.repaint();
	}

	public void setPaddingTop(int padding)
	{
		paddingTop = padding;
		inhalt.entriesChanged();
	}

	public void setPaddingBottom(int padding)
	{
		paddingBottom = padding;
		inhalt.entriesChanged();
	}

	public void setAdditionalItemHeight(int height)
	{
		additionalItemHeight = height;
		inhalt.entriesChanged();
	}

	/**
	 * Shifts all entries left by deltaX pixels (right, if negative).
	 */
	public void setFixDeltaX(int deltaX)
	{
		fixDeltaX = deltaX;
		inhalt.repaint();
	}

	public void setSeparationLineColor(Color color)
	{
		separationLineColor = color;
	}

	/**
	 * The text after an entry's word (the extra info, e.g. a user count) is drawn at the right
	 * edge, after the suffix icon.
	 */
	public void setRightAlignExtraInfosEnabled(boolean enabled)
	{
		rightAlignExtraInfos = enabled;
	}

	public void setIconSuffix(String imagePath)
	{
		iconSuffix = imagePath;
	}

	public void setIconSuffixHover(String imagePath)
	{
		iconSuffixHover = imagePath;
	}

	@Override
	public void adjustmentValueChanged(AdjustmentEvent e)
	{
		// updateScrollbar's setValues may report back here. An unchanged value causes no second
		// repaint.
		if (inhalt.delta != schieber.getValue())
		{
			inhalt.delta = schieber.getValue();
			inhalt.repaint();
		}
	}

	/**
	 * The word as shown: a heading's marker is left out.
	 */
	private static String display(String word)
	{
		// The clickable marker starts with the heading marker, so it must be checked first.
		if (word.startsWith(CLICKABLE_HEADING)) return word.substring(CLICKABLE_HEADING.length());
		if (word.startsWith(HEADING)) return word.substring(HEADING.length());
		return word;
	}

	private static boolean isHeading(String word)
	{
		return word.startsWith(HEADING) && !word.startsWith(CLICKABLE_HEADING);
	}

	/**
	 * The special painter of the entry: the grey one for headings, else the painter of the first
	 * marking the nick carries, created on first use.
	 */
	SpecialHyperlistEntryPainterNG painterFor(HyperListEntry entry)
	{
		// Headings always get the grey painter, even without a GroupChat.
		if (isHeading(entry.words)) return headingPainter;
		if (gc == null) return null;
		// The first marking type in PAINTER_MARKINGS that lists the nick decides; later ones are
		// ignored for it.
		for (String type : PAINTER_MARKINGS)
		{
			Hashtable nicks = gc.getNicklistMarkings(type);
			// Markings are looked up by the exact word, unlike this list's lower-case keys.
			if (nicks == null || !nicks.containsKey(entry.words)) continue;
			SpecialHyperlistEntryPainterNG painter = painters.get(type);
			if (painter == null)
			{
				if (type.equals("moskitoBite")) painter = new ShadowNickPainter(gc);
				else if (type.equals("splashNick")) painter = new WaterjetNickPainter(gc, this);
				else if (type.equals("angelWings")) painter = new AngelWingsNickPainter(gc, this);
				else if (type.equals("devilish")) painter = new DevilishNickPainter(gc);
				else painter = new RainbowNickPainter(gc);
				painters.put(type, painter);
			}
			// One painter serves all nicks of a type, so it is handed the current set on every
			// lookup.
			painter.setNicks(nicks);
			return painter;
		}
		return null;
	}

	private final TextRenderer rendererFor(HyperListEntry entry)
	{
		if (gc == null) return null;
		for (String type : RENDERER_MARKINGS)
		{
			Hashtable nicks = gc.getNicklistMarkings(type);
			if (nicks == null || !nicks.containsKey(entry.words)) continue;
			TextRenderer renderer = renderers.get(type);
			if (renderer == null)
			{
				if (type.equals("monster")) renderer = new CreepyCocktailPainter(gc);
				else if (type.equals("god")) renderer = new ShadowEffect(gc);
				else if (type.equals("glow")) renderer = new GlowEffect(gc);
				else renderer = new SparkleEffect(gc, inhalt);
				renderers.put(type, renderer);
			}
			return renderer;
		}
		return null;
	}

	/**
	 * The painted list.
	 */
	public class Content extends Component
	{
		/** lower-case word -> entry */
		public final Hashtable<String, HyperListEntry> wordslowercasekeyvalue = new Hashtable<String, HyperListEntry>();

		/** Nicks a sprite of the list is busy with. */
		public final Set<String> hasNicklistEffekt = Collections.synchronizedSet(new HashSet<String>());

		/** the entries in their own order; the sorter gets this list */
		final Vector<HyperListEntry> entries = new Vector<HyperListEntry>();

		/** the entries in the order shown */
		volatile List<HyperListEntry> view = Collections.emptyList();

		int delta, hover = -1, itemHeight = 16;

		private final Hashtable imageCache = new Hashtable();
		private BufferedImage buffer, background;
		private final Timer animator;

		Content()
		{
			animator = new Timer(40, new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					repaint();
				}
			});
			// The timer fires once per paint. Repaints continue only while a sprite or an animated
			// row asks for them again in the next paint.
			animator.setRepeats(false);

			MouseAdapter mouse = new MouseAdapter()
			{
				@Override
				public void mousePressed(MouseEvent e)
				{
					click(indexAt(e.getY()), e);
				}

				@Override
				public void mouseMoved(MouseEvent e)
				{
					setHover(indexAt(e.getY()));
				}

				@Override
				public void mouseExited(MouseEvent e)
				{
					setHover(-1);
				}

				@Override
				public void mouseWheelMoved(MouseWheelEvent e)
				{
					// One wheel notch scrolls three rows.
					setDelta(delta + e.getWheelRotation() * 3 * itemHeight);
				}
			};
			addMouseListener(mouse);
			addMouseMotionListener(mouse);
			addMouseWheelListener(mouse);
		}

		public List<HyperListEntry> getEntrys()
		{
			return view;
		}

		public int getMaxItemHeight()
		{
			return itemHeight;
		}

		public int getDelta()
		{
			return delta;
		}

		public int getDeltaX()
		{
			return fixDeltaX;
		}

		/**
		 * Scrolls to delta pixels from the top, within the list's range.
		 */
		public void setDelta(int newDelta)
		{
			// The range is 0 to content height minus view height. For 30 rows of 16 px without
			// padding in a 200 px view, that is 0..280.
			int max = Math.max(0, totalHeight() - getHeight());
			newDelta = Math.max(0, Math.min(max, newDelta));
			if (newDelta != delta)
			{
				delta = newDelta;
				updateScrollbar();
				repaint();
			}
		}

		/**
		 * Scrolls the entry of the word into view, to the middle if it was outside.
		 */
		public void scrollTo(String word)
		{
			int index = view.indexOf(getEntryByName(word));
			if (index < 0) return;
			int top = rowTop(index);
			if (top < delta || top + itemHeight > delta + getHeight())
				setDelta(top - (getHeight() - itemHeight) / 2);
		}

		/**
		 * Shows the instant whois of entry index at once.
		 */
		public void enterOpenInstantWhois(int index)
		{
			List<HyperListEntry> view = this.view;
			if (index >= 0 && index < view.size()) requestInstantWhois(view.get(index), index);
		}

		/**
		 * @return { index counted from the first visible row, index in getEntrys() } of the first
		 *         entry from index start on whose word starts with prefix (ignoring case), or null
		 */
		public int[] getIndicesOfFirstVisibleStartingWith(String prefix, int start)
		{
			List<HyperListEntry> view = this.view;
			for (int i = Math.max(0, start); i < view.size(); i++)
			{
				// Matches the shown word ignoring case; an empty prefix matches the first entry
				// from start on.
				if (display(view.get(i).words).regionMatches(true, 0, prefix, 0, prefix.length()))
					return new int[] { i - (delta - paddingTop) / itemHeight, i };
			}
			return null;
		}

		/**
		 * @return the bounds of the entry's text, or null
		 */
		public Rectangle getSizeOfElementAt(int index)
		{
			List<HyperListEntry> view = this.view;
			// A copy, so the caller cannot move the entry's recorded bounds.
			return index >= 0 && index < view.size() ? new Rectangle(view.get(index).sizes) : null;
		}

		public boolean hasPrefixIcons(int index)
		{
			List<HyperListEntry> view = this.view;
			return index >= 0 && index < view.size() && view.get(index).icons.firstNonPrefixPic > 0;
		}

		/**
		 * Colours the word's entry, now and when it is added again.
		 */
		public void setColorForWord(String word, Color color)
		{
			if (color == null) return;
			// Stored first, so an entry added later under this word takes the colour too (see
			// addEntry).
			wordColors.put(word.toLowerCase(), color);
			HyperListEntry entry = getEntryByName(word);
			if (entry != null) entry.colors = color;
			repaint();
		}

		/**
		 * Paints the words of entries from to to-1 in the colour shade, moved by dx, dy.
		 */
		public void drawAllItems(Graphics g, int width, int from, int to, Color shade, int dx, int dy)
		{
			List<HyperListEntry> view = this.view;
			for (int i = Math.max(0, from); i < Math.min(to, view.size()); i++)
				drawEntry(g, view.get(i), i, width, shade, dx, dy, null);
		}

		int rowTop(int index)
		{
			return paddingTop + index * itemHeight;
		}

		private final int totalHeight()
		{
			return paddingTop + view.size() * itemHeight + paddingBottom;
		}

		private final int indexAt(int y)
		{
			// floorDiv keeps a y inside the top padding at -1. Plain division would round it to
			// row 0, and a click on the padding would hit the first entry.
			int index = Math.floorDiv(y + delta - paddingTop, itemHeight);
			return index >= 0 && index < view.size() ? index : -1;
		}

		private final Font fontOf(HyperListEntry entry)
		{
			if (entry.fonts != null) return entry.fonts;
			return new Font(fontName, special.contains(entry) ? Font.BOLD : Font.PLAIN, STANDARDFONTSIZE);
		}

		/**
		 * Rebuilds the order shown, the row height and the text widths after a change of entries.
		 */
		void entriesChanged()
		{
			List<HyperListEntry> newView;
			synchronized (entries)
			{
				// The view is copied under the lock so painting can run without holding it.
				if (sorter != null)
				{
					sorter.notifyChange();
					newView = new ArrayList<HyperListEntry>(sorter.getView());
				}
				else newView = new ArrayList<HyperListEntry>(entries);
			}
			// Starting from the plain font's height gives an empty list a row height too.
			int height = getFontMetrics(new Font(fontName, Font.PLAIN, STANDARDFONTSIZE)).getHeight();
			for (HyperListEntry entry : newView)
			{
				FontMetrics fm = getFontMetrics(fontOf(entry));
				height = Math.max(height, fm.getHeight());
				int width = 0;
				for (Icon icon : entry.icons.getList())
				{
					height = Math.max(height, icon.image.getHeight(this));
					width += iconWidth(icon) + 2;
				}
				// Only entries without a special painter are measured here; a painted entry keeps
				// the width already in sizes, which its painter gets as cfg.r.
				if (painterFor(entry) == null) entry.sizes.width = fm.stringWidth(display(entry.shownWords));
				// lineWidths counts each icon plus its 2 px gap, and the text. The per-line scroll
				// compares it with the list width.
				entry.lineWidths = width + entry.sizes.width;
			}
			// All rows share one height: the tallest font or icon in the list, plus 2 and the
			// additional height. It is at least 1, because indexAt and paint divide by it.
			itemHeight = Math.max(1, height + 2 + additionalItemHeight);
			// The view is replaced whole and never changed afterwards. Readers copy the field once
			// to a local and use that snapshot without a lock.
			view = Collections.unmodifiableList(newView);
			// A hover index past the new end is dropped.
			if (hover >= newView.size()) hover = -1;
			// Re-clamps the scroll position after the list shrank or rows got smaller.
			setDelta(delta);
			updateScrollbar();
			repaint();
		}

		private final void updateScrollbar()
		{
			int visible = Math.max(1, getHeight());
			// The maximum is at least the visible amount, so a list that fits shows no scroll
			// range.
			schieber.setValues(delta, visible, 0, Math.max(visible, totalHeight()));
			schieber.setLineIncrement(itemHeight);
			// A page step keeps one row of the previous page in view.
			schieber.setPageIncrement(Math.max(itemHeight, visible - itemHeight));
		}

		private final int iconWidth(Icon icon)
		{
			// An explicit width of 0 or more wins. Otherwise the image's width is used, with a
			// negative width counted as 0.
			return icon.width != null && icon.width.intValue() >= 0 ? icon.width.intValue() : Math.max(0, icon.image.getWidth(this));
		}

		private final void click(int index, MouseEvent e)
		{
			if (index < 0) return;
			HyperListEntry entry = view.get(index);
			char prefix = SwingUtilities.isRightMouseButton(e) ? 'r' : SwingUtilities.isMiddleMouseButton(e) ? 'm' : 'l';
			// In special mode a left click selects even when Ctrl-only selection is set. Headings
			// are never selected.
			boolean select = prefix == 'l' && mode == MODE_NICKLIST && !isHeading(entry.words)
					&& (!selectWithCtrlOnly || e.isControlDown() || isInSpecialMode());

			if (select)
			{
				// the first click of a double click selected the entry; the second one takes it back
				toggleSelection(entry);
				if (e.getClickCount() < 2) return;
			}
			if (e.getClickCount() > 1) prefix = Character.toUpperCase(prefix);
			if (listener != null)
				listener.actionPerformed(new ActionEvent(HyperList.this, ActionEvent.ACTION_PERFORMED, prefix + entry.words, e.getWhen(), e.getModifiers()));
		}

		private final void toggleSelection(HyperListEntry entry)
		{
			// Any non-null selections marks the entry as selected; this list's Content is used as
			// that marker.
			entry.selections = entry.selections == null ? this : null;
			repaint();
			if (selectionListener != null)
				selectionListener.actionPerformed(new ActionEvent(HyperList.this, ActionEvent.ACTION_PERFORMED, (entry.selections != null ? "s" : "u") + entry.words));
		}

		private final void setHover(int index)
		{
			if (index == hover) return;
			List<HyperListEntry> view = this.view;
			// The whois request of the row just left is cancelled before the new row's request.
			if (hover >= 0 && hover < view.size() && gc != null && gc.instantWhoisFacade != null)
				gc.instantWhoisFacade.cancelIfCurrent(view.get(hover).words);
			hover = index;
			setCursor(Cursor.getPredefinedCursor(handCursor && index >= 0 ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
			if (index >= 0)
			{
				HyperListEntry entry = view.get(index);
				if (painterFor(entry) instanceof WaterjetNickPainter)
					((WaterjetNickPainter) painters.get("splashNick")).markHovered(display(entry.words));
				requestInstantWhois(entry, index);
			}
			repaint();
		}

		private final void requestInstantWhois(HyperListEntry entry, int index)
		{
			// Headings get no instant whois.
			if (instantWhoisTarget == null || gc == null || gc.instantWhoisFacade == null || isHeading(entry.words)) return;
			// The row in the list's own coordinates, before conversion to the target's.
			Rectangle bounds = new Rectangle(0, rowTop(index) - delta, getWidth(), itemHeight);
			// painted by a stage, the stage shows the card: count from the list's place on it
			bounds = Stage.convertRectangle(this, bounds, instantWhoisTarget.getInstantWhoisTargetComponent(), repaintComponent instanceof Stage ? (Stage) repaintComponent : null);
			gc.instantWhoisFacade.requestWhois(entry.words, entry.words, this, instantWhoisTarget, bounds, null);
		}

		@Override
		public void setBackground(Color color)
		{
			super.setBackground(color);
			backgroundColor = color;
			backgroundUpdateNeeded = true;
		}

		@Override
		public void repaint(long tm, int x, int y, int width, int height)
		{
			// On a stage the content is never repainted itself; the stage repaints and paints it.
			if (repaintComponent != null) repaintComponent.repaint();
			else super.repaint(tm, x, y, width, height);
		}

		@Override
		public void update(Graphics g)
		{
			paint(g);
		}

		@Override
		public void paint(Graphics screen)
		{
			int w = getWidth(), h = getHeight();
			// A list with no area is not painted and keeps its old buffer.
			if (w <= 0 || h <= 0) return;
			// The list has no resize listener; after a resize the scroll bar's visible amount is
			// brought in line with the height here.
			if (schieber.getVisibleAmount() != h) updateScrollbar();
			if (buffer == null || buffer.getWidth() != w || buffer.getHeight() != h)
				buffer = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);

			Graphics2D g = buffer.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			// Src replaces the old frame's pixels with transparent ones; SrcOver with a
			// transparent colour would leave them. SrcOver is then set back so everything below
			// blends.
			g.setComposite(java.awt.AlphaComposite.Src);
			g.setColor(new Color(0, 0, 0, 0));
			g.fillRect(0, 0, w, h);
			g.setComposite(java.awt.AlphaComposite.SrcOver);
			if (opaque) g.drawImage(background(w, h), 0, 0, null);

			int autoRepaint = 0;
			// Painting works on a copy, because a sprite that finishes is removed from the map
			// inside the loop below.
			ITextPanelSprite[] spriteList = sprites.values().toArray(new ITextPanelSprite[0]);
			for (ITextPanelSprite sprite : spriteList)
				sprite.paintOnBackground(g, w, h, this, imageCache);

			List<HyperListEntry> view = this.view;
			List<Object[]> overAll = new ArrayList<Object[]>();
			boolean animate = false;
			// When delta is within paddingTop, the quotient is negative or 0, so painting starts
			// at row 0.
			int first = Math.max(0, (delta - paddingTop) / itemHeight);
			for (int i = first; i < view.size() && rowTop(i) - delta < h; i++)
				animate |= drawEntry(g, view.get(i), i, w, null, 0, 0, overAll);
			// Over-all effects run after every visible row, so they lie above all rows, not just
			// their own.
			for (Object[] painted : overAll)
				animate |= ((SpecialHyperlistEntryPainterNG) painted[0]).paintOverAll(g, (PaintConfig) painted[1]);

			for (ITextPanelSprite sprite : spriteList)
			{
				// A sprite whose paint returns true is done: it leaves the map and its key leaves
				// hasNicklistEffekt.
				if (sprite.paint(g, 0, 0, w, h, this, imageCache)) removeSprite(sprite);
				else if (sprite.wantsAutoRepaint()) autoRepaint = sprite.getUseSlowRepaint() && autoRepaint != 40 ? 200 : 40;
			}
			paintBorders(g, w, h);
			g.dispose();
			screen.drawImage(buffer, 0, 0, null);

			// Animated rows without a sprite asking for a repaint are painted again every 80 ms.
			if (animate && autoRepaint == 0) autoRepaint = 80;
			if (autoRepaint > 0)
			{
				animator.setInitialDelay(autoRepaint);
				animator.restart();
			}
		}

		private final void removeSprite(ITextPanelSprite sprite)
		{
			synchronized (sprites)
			{
				for (Iterator<Map.Entry<String, ITextPanelSprite>> i = sprites.entrySet().iterator(); i.hasNext();)
				{
					Map.Entry<String, ITextPanelSprite> entry = i.next();
					if (entry.getValue() == sprite)
					{
						i.remove();
						hasNicklistEffekt.remove(entry.getKey());
					}
				}
			}
		}

		private final BufferedImage background(int w, int h)
		{
			// The background is rebuilt only after a colour change or a resize. It runs from
			// upColor at the top to the background colour at the bottom.
			if (background == null || backgroundUpdateNeeded || background.getWidth() != w || background.getHeight() != h)
			{
				background = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = background.createGraphics();
				Color bottom = backgroundColor != null ? backgroundColor : Color.white;
				g.setPaint(upColor != null ? new GradientPaint(0, 0, upColor, 0, h, bottom) : bottom);
				g.fillRect(0, 0, w, h);
				g.dispose();
				backgroundUpdateNeeded = false;
			}
			return background;
		}

		private final void paintBorders(Graphics g, int w, int h)
		{
			g.setColor(borderColor);
			if (borderModern)
			{
				if (borders[0]) g.drawLine(0, 0, 0, h - 1);
				if (borders[1]) g.drawLine(0, 0, w - 1, 0);
				if (borders[2]) g.drawLine(w - 1, 0, w - 1, h - 1);
				if (borders[3]) g.drawLine(0, h - 1, w - 1, h - 1);
			}
			else
			{
				// Raised look: left and top edges brighter, right and bottom darker.
				g.setColor(borderColor.brighter());
				if (borders[0]) g.drawLine(0, 0, 0, h - 1);
				if (borders[1]) g.drawLine(0, 0, w - 1, 0);
				g.setColor(borderColor.darker());
				if (borders[2]) g.drawLine(w - 1, 0, w - 1, h - 1);
				if (borders[3]) g.drawLine(0, h - 1, w - 1, h - 1);
			}
		}

		/**
		 * Paints one row: background, prefix icons, text, postfix icons, through the entry's
		 * special painter and text renderer. With a shade colour only the text is drawn, in it.
		 * A painter still wanting paintOverAll is added to overAll.
		 *
		 * @return true if the row animates and must be painted again soon
		 */
		private final boolean drawEntry(Graphics g, HyperListEntry entry, int index, int width, Color shade, int dx, int dy, List<Object[]> overAll)
		{
			boolean animate = false;
			int top = rowTop(index) - delta + dy;
			boolean hovered = index == hover && shade == null;
			boolean marked = markings.contains(entry.words.toLowerCase());
			SpecialHyperlistEntryPainterNG painter = shade == null ? painterFor(entry) : null;
			TextRenderer renderer = shade == null ? rendererFor(entry) : null;

			Font font = fontOf(entry);
			g.setFont(font);
			FontMetrics fm = g.getFontMetrics();
			// The text is centred in the row. With itemHeight 20, ascent 12 and descent 3, the
			// baseline is top + (20 + 12 - 3) / 2 = top + 14.
			int baseline = top + (itemHeight + fm.getAscent() - fm.getDescent()) / 2;
			String shown = display(entry.shownWords), real = display(entry.words);
			// This keeps real a prefix of shown, so drawText can take the extra info as the tail
			// of shown after real.
			if (!shown.startsWith(real)) real = shown;

			Color rowBackground = backgroundColor != null ? backgroundColor : Color.white;
			// Precedence: selection, then the hover colour, then the marking colour, then the list
			// background.
			if (entry.selections != null) rowBackground = SELECTION_COLOR;
			else if (hovered && hoverBackground != null) rowBackground = hoverBackground;
			else if (marked) rowBackground = MARKING_COLOR;

			int x = 3 - fixDeltaX + dx;
			// 3 px of margin on each side: a line scrolls only if its width plus 6 exceeds the
			// list width.
			if (hovered && perLineScroll && entry.lineWidths != null && entry.lineWidths + 6 > width)
			{
				int overflow = entry.lineWidths + 6 - width;
				// The shift repeats every overflow + 60 steps of 30 ms. For 40 px of overflow the
				// cycle is 100 steps (3 s): the row rests for 0.9 s, moves 1 px per step for 1.2
				// s, holds at full shift for 0.9 s, then jumps back.
				x -= Math.min(overflow, Math.max(0, (int) (System.currentTimeMillis() / 30 % (overflow + 60)) - 30));
				animate = true;
			}

			PaintConfig cfg = null;
			if (painter != null)
			{
				cfg = new PaintConfig();
				cfg.shownWord = shown;
				cfg.realWord = real;
				cfg.r = entry.sizes;
				cfg.screenWidth = width;
				cfg.lineHeight = itemHeight;
				cfg.actualYPos = top;
				cfg.drawY = baseline;
				cfg.background = rowBackground;
				cfg.channelname = groupFrame != null ? groupFrame.getChannelName() : "";
				// Marked or selected nicks count as highlighted for the painter.
				cfg.isHighlighted = marked || entry.selections != null;
			}

			if (shade == null)
			{
				if (painter == null || painter.drawDefaultBackground())
				{
					// Rows keeping the list's own colour are not filled, so the gradient
					// background shows through them.
					if (rowBackground != backgroundColor)
					{
						g.setColor(rowBackground);
						g.fillRect(0, top, width, itemHeight);
					}
					if (separationLineColor != null)
					{
						g.setColor(separationLineColor);
						g.drawLine(0, top + itemHeight - 1, width, top + itemHeight - 1);
					}
				}
				if (painter != null) animate |= painter.paintBackground(g, cfg);
				for (Icon icon : entry.icons.getPrefixIcons())
					x += paintIcon(g, icon, x, top) + 2;
			}

			if (shade == null)
			{
				// Only the real pass records where the text went; getRelativeXPos and
				// getSizeOfElementAt read these bounds.
				entry.sizes.x = x;
				entry.sizes.y = top;
				entry.sizes.height = itemHeight;
			}
			// Precedence: shade, then the hover foreground, then the entry's colour, then black.
			Color color = shade != null ? shade : hovered && hoverForeground != null ? hoverForeground
					: entry.colors != null ? entry.colors : Color.black;
			g.setColor(color);
			if (renderer != null) animate |= renderer.drawLabelBox(g, shown, real, top, x, 0, entry.sizes, 0, baseline);
			if (painter == null || painter.drawDefaultNick())
			{
				g.setColor(color);
				// A renderer that reports itself not visible draws the label itself; otherwise the
				// plain text is drawn.
				if (renderer != null && !renderer.isVisible()) animate |= renderer.drawLabel(g, shown, real, x, baseline, entry.sizes);
				else drawText(g, shown, real, x, baseline, width, hovered);
			}
			if (painter != null)
			{
				cfg.drawX = x;
				g.setColor(color);
				animate |= painter.paintNick(g, cfg);
			}
			if (renderer != null) animate |= renderer.drawHighlight(g, shown, real, x, baseline, entry.sizes);
			// The underline spans only the word, not the extra info after it.
			if (hovered && underlineOnHover) g.drawLine(x, baseline + 1, x + fm.stringWidth(real), baseline + 1);
			// The shade pass draws only the text. It leaves sizes, icons, over-nick painting and
			// overAll untouched.
			if (shade != null) return false;

			if (painter != null) animate |= painter.paintOverNickUnderIcons(g, cfg);
			// Postfix icons start 3 px after the text, each followed by a 2 px gap. The VIP badge
			// comes after the last one.
			int iconX = x + entry.sizes.width + 3;
			for (Icon icon : entry.icons.getPostfixIcons())
				iconX += paintIcon(g, icon, iconX, top) + 2;
			if (entry.hasVipBadge && gc != null)
				gc.getImageFromCacheOrInitAsyncLoading(vipBadge, this).paint(g, iconX, top + 1, this);
			if (painter != null)
			{
				animate |= painter.paintOverNick(g, cfg);
				// The painter may have drawn over the postfix icons, so they are painted again on
				// top.
				if (painter.paintAfterNickIconsTwice())
				{
					iconX = x + entry.sizes.width + 3;
					for (Icon icon : entry.icons.getPostfixIcons())
						iconX += paintIcon(g, icon, iconX, top) + 2;
				}
				overAll.add(new Object[] { painter, cfg });
			}
			return animate;
		}

		/**
		 * Draws the word; the rest of the shown text after it goes to the right edge if extra
		 * infos are right aligned.
		 */
		private final void drawText(Graphics g, String shown, String real, int x, int baseline, int width, boolean hovered)
		{
			if (!rightAlignExtraInfos || shown.length() == real.length())
			{
				g.drawString(shown, x, baseline);
				return;
			}
			g.drawString(real, x, baseline);
			String extra = shown.substring(real.length()).trim();
			// The extra info ends 6 px before the right edge. The suffix icon goes 3 px to its
			// left, its top level with the text's ascent.
			int extraX = width - 6 - g.getFontMetrics().stringWidth(extra);
			g.drawString(extra, extraX, baseline);
			String suffix = hovered && iconSuffixHover != null ? iconSuffixHover : iconSuffix;
			if (suffix != null && gc != null)
			{
				KImage image = gc.getImageFromCacheOrInitAsyncLoading(suffix, this);
				int iconWidth = Math.max(0, image.getWidth(this));
				image.paint(g, extraX - iconWidth - 3, baseline - g.getFontMetrics().getAscent(), this);
			}
		}

		/**
		 * @return the width the icon takes
		 */
		private final int paintIcon(Graphics g, Icon icon, int x, int top)
		{
			int iconHeight = Math.max(0, icon.image.getHeight(this));
			// The icon is centred vertically: a 16 px icon in a 20 px row goes at top + 2.
			icon.image.paint(g, x, top + (itemHeight - iconHeight) / 2, this);
			return iconWidth(icon);
		}
	}
}
