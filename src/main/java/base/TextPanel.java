package base;

import ani.Stage;
import ani.TextPanelSprite;
import ani.handler.EventDelegator;

import base.instantwhois.InstantWhoisTarget;
import base.snaps.EmbeddedSnap;

import java.awt.AWTEvent;
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;

import org.json.simple.JSONArray;
import org.json.simple.parser.JSONParser;

import unnamed.AppletUtils;
import unnamed.ChatOutput;
import unnamed.ConfigSection;
import unnamed.HoverRegion;
import unnamed.JsonTemplateLoader;
import unnamed.OutlineRenderer;
import unnamed.OverlayConfig;
import unnamed.PanelRemovalListener;
import unnamed.PulldownRegistry;
import unnamed.ScrollBarAdapter;
import unnamed.ScrollbarWrapper;
import unnamed.StringUtil;
import unnamed.TypingListener;

/**
 * The rich-text panel of the chat: channel text, private text, forms, header boxes and pulldowns.
 * It prints lines in the chat markup (°…° format sections, _bold_, "italic", # line breaks, \
 * escapes, links, images and {…} embeds), wraps them to its width, scrolls, keeps the newest line
 * in view unless the user scrolled up, and hosts ITextPanelSprites.
 */
public class TextPanel extends Panel implements PropertyChangeListener, MouseMotionListener, MouseListener, MouseWheelListener,
		KeyListener, AdjustmentListener, ChatOutput {
	private static final long serialVersionUID = 1L;

	/** Markup keyword of the embedded choice box: °>{choice}index||elements|a;b|ids|1;2<°. */
	public static final String CHOICE = "{choice}";
	/** A font whose size does not matter. */
	public static final Font NOSIZEFONT = AppletUtils.getDefaultFont(false, false, 1);
	/** Characters of markup kept per panel; the oldest lines are dropped beyond it. */
	public static int ONE_AREA_MAXTEXTSIZE = 60000;
	/** Unique user ids seen (Long). */
	public static Vector uniqueUserIDs = new Vector();

	/**
	 * Fires "text" after every print or clear, "checkbox<id>" on toggles, and "wntTBHdn" before a
	 * click runs its command.
	 */
	public final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
	/**
	 * The drawing surface. The mouse and key listeners sit on it, not on the panel, and it holds
	 * the scroll offset.
	 */
	public final Content inhalt;
	/**
	 * setUseAwtScrollbars replaces this bar, so keep no reference to the old one.
	 */
	public TextPanelScrollbar schieber;
	/** Size in points of text that has no size code. */
	public int STANDARDFONTSIZE = 12;
	/** Font whose height an empty line (a # on a line without content) gets; null: the current text font. */
	public Font breakLineFont;
	/** The last markup given to print or printReplace. */
	public String rawPrintedText;
	/** Set by the windows that hold the panel; the panel reads none of these three. */
	public boolean backgroundUpdateNeeded = true;
	public boolean isBanner;
	public Object flexibleFrameComponentId;

	private final GroupChat gc;
	private final boolean formPanel, underlineLinks;
	private final String hoverAreaID;
	private InstantWhoisTarget instantWhoisTarget, overlappingTarget;
	private final EventDelegator eventDelegator;

	// design
	private Color backgroundColor = Color.white, standardTextColor = Color.black, linkHighlightColor = Color.red;
	private Color borderColor = Color.gray;
	private boolean borderTop, borderLeft, borderBottom, borderRight;
	private String colorCodeRed = "R", colorCodeGreen = "G", colorCodeBlue = "B";
	private String fontName = AppletUtils.defaultFontFamily;
	/**
	 * All four become 0 for boxed panels. {padding…} marks in the text change them too, for every
	 * line.
	 */
	private int paddingLeft = 2, paddingRight = 2, paddingTop = 1, paddingBottom = 1;
	private KImage backgroundImage;
	private String backgroundImageName = "";
	private int backgroundIntensity = -1;
	private BackgroundPainter backgroundPainter;
	private ImageBox bgImageBox;
	private FirePainter snow;
	private boolean backgroundColorPaint;

	// behaviour
	private boolean scrollbarAllowed = true, scrolling = true, dragging = true, restricted, useAwtScrollbars;
	/**
	 * bottomFollowing keeps the newest line in view. Scrolling up clears it, and reaching the
	 * bottom sets it again.
	 */
	private boolean translucent, keepScrollbar, repaintDisabled, bottomFollowing = true, playSounds = true, qwEnabled = true;
	private boolean additionalScrollArea;
	private int scrollSpeed = 3;
	private Dimension forcedSize;
	private String defaultPrefix, defaultSuffix;
	private String defaultFormValue;
	private ChatCommantInterceptor commandInterceptor;
	private Frame parentWindow;
	private PrivateFrameParent semanticParent;
	private Container parentContainer;
	private String globalHoverAreaID;
	private int headerBoxIndex, lastCreatedPulldownID;
	private boolean keepJsonCacheOnce;
	/**
	 * Maps a URL to its raw JSON text. printReplace clears it unless setKeepJsonCacheOnce was
	 * called.
	 */
	private final Hashtable<String, String> jsonCache = new Hashtable<String, String>();
	/** the chat's, which names pulldowns by ids valid in the whole chat */
	private final PulldownRegistry pulldowns;
	private Map<Integer, Object> highlightIDs;
	/**
	 * Integer.MIN_VALUE means no current highlight. anchorIn returns the same value for a line
	 * without an anchor.
	 */
	private int currentHighlightID = Integer.MIN_VALUE;
	private Stage stage;
	private TextPanelSprite stageRootSprite;

	// content
	private final List<Para> paras = new ArrayList<Para>();
	/**
	 * Sum of the markup lengths in paras, checked against ONE_AREA_MAXTEXTSIZE. Sprite lines count
	 * 0.
	 */
	private int textSize;
	private final Hashtable<Integer, GraphicalButton> buttons = new Hashtable<Integer, GraphicalButton>();
	private final Hashtable<Integer, TextPanelCheckbox> checkboxes = new Hashtable<Integer, TextPanelCheckbox>();
	private final Hashtable<Integer, TextPanelTextfield> textfields = new Hashtable<Integer, TextPanelTextfield>();
	private final Hashtable<String, String> definedTexts = new Hashtable<String, String>();
	private final Hashtable<String, TextPanelOpacity> opacities = new Hashtable<String, TextPanelOpacity>();
	private final Hashtable<Integer, TextPanelAnchor> anchors = new Hashtable<Integer, TextPanelAnchor>();
	private final Hashtable<Integer, Boolean> clickedStates = new Hashtable<Integer, Boolean>();
	private String displayGroup = "";
	/**
	 * Every running sprite, including detached ones that have no line.
	 */
	private final List<ITextPanelSprite> sprites = new ArrayList<ITextPanelSprite>();

	public TextPanel(GroupChat chat, int lines, int words, boolean formPanel, boolean underlineLinks, boolean boxed) {
		this(chat, lines, words, formPanel, underlineLinks, boxed, null, null, null, false, false);
	}

	public TextPanel(GroupChat chat, int lines, int words, boolean formPanel, boolean underlineLinks, boolean boxed, String hoverAreaID) {
		this(chat, lines, words, formPanel, underlineLinks, boxed, hoverAreaID, null, null, false, false);
	}

	public TextPanel(GroupChat chat, int lines, int words, boolean formPanel, boolean underlineLinks, boolean boxed, String hoverAreaID,
			InstantWhoisTarget instantWhoisTarget, InstantWhoisTarget overlappingTarget) {
		this(chat, lines, words, formPanel, underlineLinks, boxed, hoverAreaID, instantWhoisTarget, overlappingTarget, false, false);
	}

	public TextPanel(GroupChat chat, int lines, int words, boolean formPanel, boolean underlineLinks, boolean boxed, String hoverAreaID,
			InstantWhoisTarget instantWhoisTarget, InstantWhoisTarget overlappingTarget, boolean lightweight) {
		this(chat, lines, words, formPanel, underlineLinks, boxed, hoverAreaID, instantWhoisTarget, overlappingTarget, lightweight, false);
	}

	/**
	 * @param lines,words capacity hints (the text is bounded by ONE_AREA_MAXTEXTSIZE)
	 * @param formPanel a form or popup rather than the scrolling chat text: it starts at the top
	 * @param underlineLinks links are drawn underlined
	 * @param boxed a small boxed panel: no padding
	 * @param translucent painted by a sprite or stage rather than by AWT
	 */
	public TextPanel(GroupChat chat, int lines, int words, boolean formPanel, boolean underlineLinks, boolean boxed, String hoverAreaID,
			InstantWhoisTarget instantWhoisTarget, InstantWhoisTarget overlappingTarget, boolean lightweight, boolean translucent) {
		// No layout manager: doLayout places the content and the bar by hand.
		super(null);
		this.gc = chat;
		// Without a chat the panel has a registry of its own, so its pulldown ids are not shared.
		pulldowns = chat != null ? chat.pulldowns : new PulldownRegistry();
		this.formPanel = formPanel;
		this.underlineLinks = underlineLinks;
		this.hoverAreaID = hoverAreaID;
		this.instantWhoisTarget = instantWhoisTarget;
		this.overlappingTarget = overlappingTarget;
		this.translucent = translucent;
		// A form starts at its top, while chat text starts out following the newest line.
		this.bottomFollowing = !formPanel;
		if (boxed) paddingLeft = paddingRight = paddingTop = paddingBottom = 0;
		inhalt = new Content();
		eventDelegator = new EventDelegator(inhalt.sink);
		add(inhalt);
		schieber = new ScrollBarAdapter();
		schieber.addAdjustmentListener(this);
		// Stays hidden until updateScrollbar finds the content taller than the view.
		schieber.setVisible(false);
		add(schieber.getComponent());
		// The listeners go on the content, which gets the events after the event delegator (see
		// Content.processEvent).
		inhalt.addMouseListener(this);
		inhalt.addMouseMotionListener(this);
		inhalt.addMouseWheelListener(this);
		inhalt.addKeyListener(this);
	}

	// ------------------------------------------------------------------ static helpers

	/** Number of lines a markup text will take, as a capacity hint. */
	public static int guessLines(String markup) {
		if (markup == null) return 1;
		// One line plus one per #: "a#b#c" gives 3. Lines made by wrapping are not counted.
		int n = 1;
		for (int i = 0; i < markup.length(); i++)
			if (markup.charAt(i) == '#') n++;
		return n;
	}

	/** Number of words of a markup text, as a capacity hint. */
	public static int guessWords(String markup) {
		if (markup == null) return 1;
		int n = 1;
		for (int i = 0; i < markup.length(); i++) {
			char c = markup.charAt(i);
			if (c == ' ' || c == '#' || c == '°') n++;
		}
		return n;
	}

	/** Replaces every s of text by r, also occurrences the replacing itself creates (e.g. "  " by " "). */
	public static String replace(String text, String s, String r) {
		// When r contains s, every pass makes s again and the loop would never end, so only one
		// pass runs. Example: replace("a   b", "  ", " ") gives "a  b" after one pass and "a b"
		// after two.
		if (text == null || s == null || s.length() == 0 || r.contains(s)) return replaceNoLoop(text, s, r);
		String last;
		do {
			last = text;
			text = replaceNoLoop(text, s, r);
		} while (!text.equals(last));
		return text;
	}

	/** Replaces every s of text by r in one pass. */
	public static String replaceNoLoop(String text, String s, String r) {
		// An empty s would match between every character, so text is returned as it is.
		if (text == null || s == null || s.length() == 0) return text;
		return text.replace(s, r);
	}

	public static String insert(String text, String ins, int pos) {
		// pos must lie in 0..text.length(), otherwise substring throws.
		return text.substring(0, pos) + ins + text.substring(pos);
	}

	public static String toString(long l) {
		// Base 36: 35 gives "z" and 36 gives "10".
		return Long.toString(l, 36);
	}

	/** Moves current a third of the way towards target, at least one step. */
	public static int asympoticInterpolation(int target, int current) {
		// Division truncates toward zero, so within 2 of the target the step is 0 and the value
		// jumps there. From 0 towards 10: 3, 5, 6, 7, 8, 10.
		int step = (target - current) / 3;
		if (step == 0) return target;
		return current + step;
	}

	public static boolean isColorDark(Color c) {
		// null counts as light.
		return c != null && AppletUtils.grayLevel(c) < 128;
	}

	/** The colour that stands out on c: its complement, or gray for mid tones. */
	public static Color requestColorInverted(Color c) {
		Color inv = new Color(255 - c.getRed(), 255 - c.getGreen(), 255 - c.getBlue());
		// The complement of a mid tone is nearly as gray as c and would not stand out, so white or
		// black is used instead.
		if (Math.abs(AppletUtils.grayLevel(inv) - AppletUtils.grayLevel(c)) < 64) return isColorDark(c) ? Color.white : Color.black;
		return inv;
	}

	/** Fills the rectangle with color at the given opacity (0..1) over what is there. */
	public static void blend(Graphics g, int x, int y, int w, int h, Color color, float alpha) {
		// Clamped to 0..1, then applied on top of the colour's own alpha: 0.5 on a colour with
		// alpha 200 paints with alpha 100.
		alpha = Math.max(0f, Math.min(1f, alpha));
		g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), Math.round(alpha * color.getAlpha())));
		g.fillRect(x, y, w, h);
	}

	/** Vertical gradient from top to bottom. */
	public static void drawTrendRect(Graphics g, int x, int y, int w, int h, Color top, Color bottom) {
		drawMultiColorTrendRect(g, x, y, w, h, new Color[] { top, bottom });
	}

	/** Vertical gradient through the given colours, evenly spaced from top to bottom. */
	public static void drawMultiColorTrendRect(Graphics g, int x, int y, int w, int h, Color[] c) {
		if (c == null || c.length == 0 || w <= 0 || h <= 0) return;
		if (c.length == 1) {
			g.setColor(c[0]);
			g.fillRect(x, y, w, h);
			return;
		}
		for (int i = 0; i < h; i++) {
			// p runs from 0 on the first row to c.length-1 on the last. k is capped, so the last
			// row mixes c[len-2] and c[len-1] fully and gets the last colour. Three colours over 5
			// rows give p = 0, 0.5, 1, 1.5, 2.
			float p = h == 1 ? 0 : (float) i * (c.length - 1) / (h - 1);
			int k = Math.min((int) p, c.length - 2);
			g.setColor(mix(c[k], c[k + 1], p - k));
			g.fillRect(x, y + i, w, 1);
		}
	}

	/**
	 * Gradient fill of the trapezoid between the rows yTop and yBottom whose left edge runs from
	 * xTopLeft to xBottomLeft and right edge from xTopRight to xBottomRight; top is the colour of
	 * the first row, bottom of the last.
	 */
	public static void drawTrend(Graphics g, int yTop, int yBottom, int xTopLeft, int xBottomLeft, int xTopRight, int xBottomRight,
			Color top, Color bottom) {
		int h = yBottom - yTop;
		// Both end rows are drawn, |h|+1 rows in all. With yBottom above yTop the loop walks
		// upwards.
		for (int i = 0; i <= Math.abs(h); i++) {
			int y = yTop + (h < 0 ? -i : i);
			float p = h == 0 ? 0 : (float) i / Math.abs(h);
			int x1 = Math.round(xTopLeft + (xBottomLeft - xTopLeft) * p);
			int x2 = Math.round(xTopRight + (xBottomRight - xTopRight) * p);
			g.setColor(mix(top, bottom, p));
			// Edges that cross still give a line drawn from the smaller x.
			g.drawLine(Math.min(x1, x2), y, Math.max(x1, x2), y);
		}
	}

	private static Color mix(Color a, Color b, float p) {
		// Alpha is mixed too, so gradients between translucent colours stay translucent.
		return new Color(Math.round(a.getRed() + (b.getRed() - a.getRed()) * p), Math.round(a.getGreen() + (b.getGreen() - a.getGreen()) * p),
				Math.round(a.getBlue() + (b.getBlue() - a.getBlue()) * p), Math.round(a.getAlpha() + (b.getAlpha() - a.getAlpha()) * p));
	}

	/** Draws the image cut to a centred square of size x size. */
	public static void drawQuadCut(Graphics g, KImage img, int x, int y, int size, ImageObserver observer, KImage.PaintParams params) {
		int w = img.getWidth(observer), h = img.getHeight(observer);
		if (w <= 0 || h <= 0) return;
		int side = Math.min(w, h);
		// For a 300x200 image, side is 200: source x runs from 50 to 250 and y from 0 to 200.
		int sx = (w - side) / 2, sy = (h - side) / 2;
		img.paint(g, params.setCoords(x, y, x + size, y + size, sx, sy, sx + side, sy + side).setImageObserver(observer));
	}

	/**
	 * Paints a background image tiled over w x h inside clip; intensity 0..100 (other values: 100)
	 * fades it into the colour behind, centered places it once in the middle instead.
	 */
	public static void paintBackgroundImage(Graphics g, KImage img, int intensity, int w, int h, Rectangle clip, boolean centered,
			ImageObserver observer) {
		if (img == null || img == KImage.NULLIMAGE) return;
		int iw = img.getWidth(observer), ih = img.getHeight(observer);
		if (iw <= 0 || ih <= 0) return;
		// Paints on a copy, so the clip and composite do not stay on the caller's Graphics.
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			if (clip != null) g2.clipRect(clip.x, clip.y, clip.width, clip.height);
			// -1 (none set) and values of 100 or more paint fully opaque.
			if (intensity >= 0 && intensity < 100) g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, intensity / 100f));
			if (centered) {
				img.paint(g2, (w - iw) / 2, (h - ih) / 2, observer);
			} else {
				// Tiles start at 0,0 of the area, not at the clip.
				for (int y = 0; y < h; y += ih)
					for (int x = 0; x < w; x += iw)
						img.paint(g2, x, y, observer);
			}
		} finally {
			g2.dispose();
		}
	}

	/** Draws a one colour ring of thickness pixels around text in the current colour, as a border behind it. */
	public static void paintTextBorder(Graphics g, String text, int x, int y, int thickness) {
		Color c = g.getColor();
		// Every ring gets the current colour.
		Color[] colors = new Color[thickness + 1];
		for (int i = 0; i <= thickness; i++)
			colors[i] = c;
		for (int r = thickness; r > 0; r--)
			OutlineRenderer.drawOutlinedRadius(g, x, y, text, thickness, colors, r);
		// Restores the colour, which the outline drawing may have changed.
		g.setColor(c);
	}

	// ------------------------------------------------------------------ model

	private static final int T_TEXT = 0, T_SPACE = 1, T_IMAGE = 2, T_BUTTON = 3, T_FIELD = 4, T_CHECK = 5, T_CHOICE = 6, T_COUNT = 7,
			T_SPRITE = 8, T_SNAP = 9, T_BREAK = 10, T_TABLE = 11, T_ALIGN = 12, T_TOP = 13, T_XPOS = 14, T_BOX = 15, T_BOXEND = 16,
			T_ANCHOR = 17;
	private static final int LEFT = 0, CENTER = 1, RIGHT = 2;

	/** A link: what a click (left, right) runs, what entering and leaving the link runs, and its style letter. */
	private static final class Link {
		String command, rightCommand, onEnter, onExit;
		char style;
	}

	/** One piece of a printed line: a word, a space, an image, an embedded widget, or a layout mark. */
	private static final class Item {
		int type;
		String text;
		Font font;
		Color color;
		/**
		 * glue keeps the item on the line of the one before it even when it overflows. °>--<° sets
		 * it for the next box only.
		 */
		boolean bold, outline, glue;
		Link link;
		KImage image, hoverImage;
		Object widget;
		TextPanelOpacity opacity;
		String group, tab;
		/**
		 * value holds the alignment, the x of +0NNN, or the offset of {aligntop}. dy holds pixels
		 * from +95NN/+90NN, positive meaning down.
		 */
		int value, dy;
		int w, h, asc;
		/**
		 * x stays -1 for an item of flat that got no place in the last layout: a layout mark, or a
		 * space dropped where a line wrapped.
		 */
		int x = -1, y;

		Item(int type) {
			this.type = type;
		}

		boolean isBox() {
			// Depends on the order of the T_ codes: T_TEXT..T_SNAP take room on a line, and higher
			// codes are marks. finishLine also needs T_BUTTON..T_CHOICE to be contiguous.
			return type <= T_SNAP;
		}
	}

	/** A run of items laid out together: a printed line or a table cell. */
	private static final class Block {
		final List<Item> items = new ArrayList<Item>();
		int height;
	}

	private static final class Row {
		final List<Block> cells = new ArrayList<Block>();
		TPTableRow limits;
		int y, h;
	}

	/** {table|w1|w2,options|…}: column widths in pixels, wN (share of the rest) or minN (at least N), each with its options. */
	private static final class Table {
		String[] cols;
		final List<Row> rows = new ArrayList<Row>();
	}

	/** One print: its markup and laid-out items. */
	private final class Para {
		String raw;
		final Block block = new Block();
		final List<Item> flat = new ArrayList<Item>();
		final List<HoverRegion> regions = new ArrayList<HoverRegion>();
		/**
		 * width -1 means never laid out. ensureLayout lays a line out again when its width differs
		 * from the panel's.
		 */
		int top, height, width = -1;
	}

	/** Format state while parsing. */
	private final class Style {
		int size;
		boolean bold, italic, outline, superscript;
		Color color;
		int dy;
		String fontName;

		void reset() {
			size = STANDARDFONTSIZE;
			bold = italic = outline = superscript = false;
			color = standardTextColor;
			dy = 0;
			fontName = TextPanel.this.fontName;
		}

		void copy(Style o) {
			size = o.size;
			bold = o.bold;
			italic = o.italic;
			outline = o.outline;
			superscript = o.superscript;
			color = o.color;
			dy = o.dy;
			fontName = o.fontName;
		}

		Font font() {
			// Superscript takes two thirds of the size, at least 6: 12 gives 8, and 8 gives 6.
			int s = superscript ? Math.max(6, size * 2 / 3) : size;
			Font f = AppletUtils.findFont(fontName, bold, italic, s);
			// Falls back to SansSerif when the family is not found.
			return f != null ? f : new Font("SansSerif", (bold ? Font.BOLD : 0) | (italic ? Font.ITALIC : 0), s);
		}
	}

	// ------------------------------------------------------------------ parsing

	private static final Pattern HOOK = Pattern.compile("\\{\\{(onEnter|onExit)=(.*?)\\}\\}");

	/** Turns the markup of one print into items. */
	private final class Parser {
		final Para para = new Para();
		final Style st = new Style();
		final StringBuilder word = new StringBuilder();
		/**
		 * Where new items go: the line itself, or the current table cell.
		 */
		Block block = para.block;
		/**
		 * A stack of {Table, block outside it}, so nested tables return to the right block at
		 * {endtable}.
		 */
		final List<Object[]> tables = new ArrayList<Object[]>();
		String group, tab;
		TextPanelOpacity opacity;
		boolean glue;
		Item lastBox;
		/**
		 * The style at {mdist}, restored at {mdistend}.
		 */
		Style saved;

		Parser(String markup) {
			para.raw = markup;
			st.reset();
			parse(markup);
		}

		Item add(Item it) {
			// Every item takes the group, tab, opacity and vertical offset in force when it is
			// added.
			it.group = group;
			it.tab = tab;
			it.opacity = opacity;
			it.dy = st.dy;
			// A pending glue (°>--<°) goes to the next box only; marks do not take it.
			if (it.isBox()) {
				it.glue = glue;
				glue = false;
				lastBox = it;
			}
			block.items.add(it);
			return it;
		}

		Item text(String s, Link link) {
			Item it = new Item(T_TEXT);
			it.text = s;
			it.font = st.font();
			it.color = st.color;
			it.bold = st.bold;
			it.outline = st.outline;
			it.link = link;
			return add(it);
		}

		void flush() {
			if (word.length() > 0) {
				text(word.toString(), null);
				word.setLength(0);
			}
		}

		Item space() {
			flush();
			Item it = new Item(T_SPACE);
			it.font = st.font();
			it.text = " ";
			return add(it);
		}

		void parse(String s) {
			boolean section = false;
			int sectionStart = -1;
			int len = s.length();
			for (int i = 0; i < len; i++) {
				char c = s.charAt(i);
				if (!section) {
					// A \ at the very end has nothing to escape, so it is printed itself.
					if (c == '\\' && i + 1 < len) {
						word.append(s.charAt(++i));
					} else if (c == '°') {
						flush();
						section = true;
						sectionStart = i;
					} else if (c == '§') {
						flush();
						st.reset();
					} else if (c == '#' || c == '\n') {
						flush();
						add(new Item(T_BREAK)).font = st.font();
					} else if (c == '_') {
						if (i + 1 < len && s.charAt(i + 1) == '_') {
							word.append('_');
							i++;
						} else {
							flush();
							st.bold = !st.bold;
						}
					} else if (c == '"') {
						if (i + 1 < len && s.charAt(i + 1) == '"') {
							word.append('"');
							i++;
						} else {
							flush();
							st.italic = !st.italic;
						}
					} else if (c == ' ') {
						space();
					} else if (c != '\r') {
						word.append(c);
					}
					continue;
				}
				// inside a format section
				if (c == '°') {
					section = false;
					// an empty section °° sets the standard colour again
					if (i == sectionStart + 1) st.color = standardTextColor;
				} else if (c == '§') {
					// § also closes the section.
					section = false;
					st.reset();
				} else if (c == '>') {
					// The embed runs to the next < that is not escaped, or to the end of the text.
					int end = i + 1;
					while (end < len && (s.charAt(end) != '<' || StringUtil.isEscapedAt(s, end)))
						end++;
					// embedEnd indexes para.raw, which is the text being parsed, as {definetext}
					// needs.
					embedEnd = end;
					embed(s.substring(i + 1, end));
					// After the loop's i++, the ° that closes °>…<° is read and ends the section.
					i = end;
					if (skipTo >= 0) {
						// {definetext} asked to jump past its closing mark. That mark's ° ends the
						// section, hence section false; the -1 allows for the loop's i++.
						i = skipTo - 1;
						skipTo = -1;
						section = false;
					}
				} else if (c == '[') {
					int end = s.indexOf(']', i);
					// Without a ], the name runs to the end of the text.
					if (end < 0) end = len - 1;
					Color col = AppletUtils.parseNamedColor(s.substring(i, end + 1));
					if (col != null) st.color = col;
					i = end;
				} else if (c >= '0' && c <= '9') {
					int end = i;
					while (end < len && Character.isDigit(s.charAt(end)))
						end++;
					// Size is 1..200, taken from at most the first four digits, and all digits are
					// consumed. °18° gives 18, °99999° gives 200.
					st.size = Math.max(1, Math.min(200, Integer.parseInt(s.substring(i, Math.min(end, i + 4)))));
					i = end - 1;
				} else if (c == '+' || c == '%') {
					int end = i + 1;
					while (end < len && end < i + 5 && Character.isDigit(s.charAt(end)))
						end++;
					// Only a + with exactly four digits sets a position; % and shorter codes are
					// consumed and ignored. +0150 gives x = 150.
					if (c == '+' && end - i == 5) position(Integer.parseInt(s.substring(i + 1, end)));
					i = end - 1;
				} else if (c == 'r') {
					st.color = standardTextColor;
				} else if (c == 'p') {
					st.bold = st.italic = false;
				} else if (c == '#') {
					add(new Item(T_BREAK)).font = st.font();
				} else if (c >= 'A' && c <= 'Z') {
					// An unknown letter leaves the colour as it is.
					Color col = AppletUtils.parseNamedColor(String.valueOf(c));
					if (col != null) st.color = col;
				}
			}
			flush();
		}

		/** +0NNN: continue at x = NNN; +95NN: text NN pixels lower; +90NN: NN pixels higher. */
		void position(int code) {
			// +9512 moves 12 pixels lower and +9012 moves 12 higher: a hundreds digit of 5..9
			// means down. Codes below 9000 are an x position.
			if (code >= 9000) {
				int px = code % 100;
				st.dy = (code / 100) % 10 >= 5 ? px : -px;
			} else {
				add(new Item(T_XPOS)).value = code;
			}
		}

		void embed(String e) {
			// °><° does nothing.
			if (e.length() == 0) return;
			if (e.charAt(0) == '{') {
				command(e);
				return;
			}
			// Case-insensitive; other words are handled below.
			if (e.equalsIgnoreCase("LEFT") || e.equalsIgnoreCase("CENTER") || e.equalsIgnoreCase("RIGHT")) {
				add(new Item(T_ALIGN)).value = e.equalsIgnoreCase("LEFT") ? LEFT : e.equalsIgnoreCase("RIGHT") ? RIGHT : CENTER;
				return;
			}
			if (e.equals("--")) {
				glue = true;
				return;
			}
			List<String> parts = StringUtil.splitEscaped(e, '|');
			String first = parts.get(0);
			String lower = first.toLowerCase();
			// Sounds play while parsing, once per print, and are never printed.
			if (lower.endsWith(".au") || lower.endsWith(".wav") || lower.endsWith(".mp3")) {
				if (playSounds && gc != null && lower.endsWith(".mp3")) {
					// the sound setting that GuardedAudioClip applies to the other sounds
					if (gc.appletConfig.soundSettings.enabled) gc.playMP3(gc.toAbsoluteUrl(first));
				} else if (playSounds && gc != null) {
					java.applet.AudioClip clip = gc.getSound(first);
					if (clip != null) clip.play();
				}
				return;
			}
			// The form is image|hoverimage|command|rightcommand. The hover image is taken only
			// when the second part is an image too.
			if (isImage(first)) {
				Item img = image(first);
				int cmd = 1;
				if (parts.size() > 1 && isImage(parts.get(1))) {
					img.hoverImage = loadImage(parts.get(1));
					cmd = 2;
				}
				if (parts.size() > cmd) img.link = link(parts, cmd);
				return;
			}
			// A single part is plain text.
			if (parts.size() == 1) {
				words(first, null);
				return;
			}
			String target = parts.get(1);
			if (first.length() > 0 && first.charAt(0) != '_' && !target.startsWith("/") && !target.startsWith("_")) {
				// text|font: the text only
				words(first, null);
				return;
			}
			Link link = link(parts, 1);
			// In _xText, x is the link style ('h' underlines on hover only, 'r' never). _hClick
			// gives style h and text Click.
			if (first.length() >= 2 && first.charAt(0) == '_') {
				link.style = first.charAt(1);
				first = first.substring(2);
			}
			if (first.length() == 0) {
				// no text: the link belongs to the element before it
				if (lastBox != null && lastBox.link == null) lastBox.link = link;
				return;
			}
			words(first, link);
		}

		void words(String s, Link link) {
			flush();
			// -1 keeps empty strings, so two spaces in a row give two space items.
			String[] w = s.split(" ", -1);
			for (int k = 0; k < w.length; k++) {
				// the space between two words of a link belongs to it
				if (k > 0) space().link = link;
				if (w[k].length() > 0) text(w[k], link);
			}
		}

		Link link(List<String> parts, int from) {
			Link l = new Link();
			for (int k = from; k < parts.size(); k++) {
				String cmd = parts.get(k);
				// {{onEnter=…}} and {{onExit=…}} hooks may sit in any part and are cut out of it.
				Matcher m = HOOK.matcher(cmd);
				while (m.find()) {
					if (m.group(1).equals("onEnter")) l.onEnter = m.group(2);
					else l.onExit = m.group(2);
				}
				cmd = m.replaceAll("").trim();
				// Parts after the right-click command only contribute hooks.
				if (k == from) l.command = cmd.length() > 0 ? cmd : null;
				else if (k == from + 1) l.rightCommand = cmd;
			}
			return l;
		}

		Item image(String name) {
			Item it = new Item(T_IMAGE);
			it.image = loadImage(name);
			if (name.contains(".recolor_T.")) loadImage(name.replace(".recolor_T.", ".recolor_" + AppletUtils.colorToRgbString(st.color) + "."));
			it.text = name;
			it.color = st.color;
			return add(it);
		}

		void command(String e) {
			int close = e.indexOf('}');
			int bar = e.indexOf('|');
			// The name ends at the first | or }, whichever comes first. {button}OK||call|/x gives
			// name button and args "OK||call|/x". {table|w1|100} gives name table and inner
			// "w1|100".
			int nameEnd = close < 0 ? (bar < 0 ? e.length() : bar) : (bar >= 0 && bar < close ? bar : close);
			String name = e.substring(1, nameEnd).toLowerCase();
			String inner = close > nameEnd ? e.substring(nameEnd + 1, close) : "";
			String args = close < 0 ? (nameEnd < e.length() ? e.substring(nameEnd + 1) : "") : e.substring(close + 1);
			// For {table|w1|100 without a }, the column spec is taken from args.
			if (close < 0 && name.equals("table")) {
				inner = args;
				args = "";
			}
			if (name.equals("table")) {
				flush();
				Table t = new Table();
				String spec = inner.length() > 0 ? inner : args;
				t.cols = spec.length() == 0 ? new String[] { "w1" } : spec.split("\\|");
				Item ti = add(new Item(T_TABLE));
				ti.widget = t;
				// Remembers the block outside the table for {endtable}; newRow then makes block
				// the first cell.
				tables.add(new Object[] { t, block });
				newRow(t, null);
			} else if (name.equals("tc") || name.equals("tr") || name.equals("endtable")) {
				flush();
				// Outside a table these marks do nothing.
				if (tables.isEmpty()) return;
				Object[] ctx = tables.get(tables.size() - 1);
				Table t = (Table) ctx[0];
				Row row = t.rows.get(t.rows.size() - 1);
				if (name.equals("endtable")) {
					tables.remove(tables.size() - 1);
					block = (Block) ctx[1];
				} else if (name.equals("tr")) {
					// A {tr} right after {table} or after an automatic row break gives its limits
					// to that empty row instead of adding another.
					boolean fresh = row.cells.size() == 1 && row.cells.get(0).items.isEmpty();
					if (fresh) row.limits = new TPTableRow(params(args));
					else newRow(t, new TPTableRow(params(args)));
				} else if (row.cells.size() < t.cols.length) {
					block = new Block();
					row.cells.add(block);
				} else {
					newRow(t, null);
				}
			} else if (name.equals("button")) {
				flush();
				button(args);
			} else if (name.equals("textfield")) {
				flush();
				textfield(args);
			} else if (name.equals("checkbox")) {
				flush();
				String[] hp = head(args);
				int id = parseInt(hp[0], checkboxes.size() + 1);
				Item it = new Item(T_CHECK);
				TextPanelCheckbox cb = new TextPanelCheckbox(id, (short) 0, inhalt, params(hp[1]));
				Object v = params(hp[1]).get("checked");
				// Any value but "0" checks it; a missing value leaves it unchecked.
				cb.setChecked(v != null && !"0".equals(v.toString()));
				checkboxes.put(id, cb);
				it.widget = cb;
				add(it);
			} else if (CHOICE.equals("{" + name + "}")) {
				flush();
				String[] hp = head(args);
				Item it = new Item(T_CHOICE);
				// -1 when no index is given before ||.
				it.widget = TextPanelChoiceBox.createTextPanel(parseInt(hp[0], -1), params(hp[1]), TextPanel.this, st.font());
				add(it);
			} else if (name.equals("countdown")) {
				flush();
				Countdown cd = new Countdown(gc, inhalt, st.font(), st.color, st.outline);
				cd.init(params(args));
				Countdown.CountdownPart[] parts = cd.getParts();
				// One item per countdown part, so the parts wrap like words.
				for (int k = 0; parts != null && k < parts.length; k++) {
					Item it = new Item(T_COUNT);
					it.widget = parts[k];
					it.font = st.font();
					add(it);
				}
			} else if (name.equals("anchor")) {
				flush();
				int id = parseInt(inner.length() > 0 ? inner : args, 0);
				TextPanelAnchor a = anchors.get(id);
				// Printing an id again reuses its anchor object.
				if (a == null) anchors.put(id, a = new TextPanelAnchor(id, args, TextPanel.this));
				add(new Item(T_ANCHOR)).widget = a;
			} else if (name.equals("snap")) {
				flush();
				// Without a stage, a snap is dropped.
				if (stage != null) {
					Item it = new Item(T_SNAP);
					it.widget = new EmbeddedSnap(paras.size(), TextPanel.this, e);
					add(it);
				}
			} else if (name.equals("json")) {
				new JsonTemplateLoader(e, args, TextPanel.this);
			} else if (name.equals("definetext")) {
				// the markup between two equal {definetext|id} marks is kept for getDefinedText, not shown
				String id = inner.length() > 0 ? inner : args;
				String mark = "°>" + e + "<°";
				// Starts after the mark, skipping the ° that closes it, and ends at the same mark
				// again. Without a second mark nothing is kept and the text shows.
				int from = embedEnd + 1 < para.raw.length() && para.raw.charAt(embedEnd + 1) == '°' ? embedEnd + 2 : embedEnd + 1;
				int to = para.raw.indexOf(mark, from);
				if (to >= 0) {
					definedTexts.put(id, para.raw.substring(from, to));
					skipTo = to + mark.length();
				}
			} else if (name.equals("displaygroup")) {
				// Items up to {displaygroupend} show only while args is the display group; a
				// "!name" group shows while it is not.
				group = args.length() > 0 ? args : inner;
			} else if (name.equals("displaygroupend")) {
				group = null;
			} else if (name.equals("setdisplaygroup")) {
				// Panel-wide: hides and shows groups in every printed line.
				displayGroup = args.length() > 0 ? args : inner;
				relayout = true;
			} else if (name.equals("tab")) {
				tab = args.length() > 0 ? args : inner;
				// The first tab printed shows unless a tab was already chosen.
				if (showingTab == null) showingTab = tab;
			} else if (name.equals("opacity")) {
				String id = args.length() > 0 ? args : inner;
				if (id.length() == 0) opacity = null;
				else {
					// Items with the same id share one opacity object, so a checkbox that toggles
					// it changes them all.
					opacity = opacities.get(id);
					if (opacity == null) opacities.put(id, opacity = new TextPanelOpacity());
				}
			} else if (name.equals("bgimagebox")) {
				bgImageBox = ImageBox.getInstance(args);
			} else if (name.equals("imageboxstart")) {
				flush();
				add(new Item(T_BOX)).widget = ImageBox.getInstance(args);
			} else if (name.equals("imageboxend")) {
				flush();
				add(new Item(T_BOXEND));
			} else if (name.equals("aligntop")) {
				flush();
				add(new Item(T_TOP)).value = parseInt(args, 0);
			} else if (name.equals("padding")) {
				// Panel-wide and kept for later prints. Relayout because earlier lines used the
				// old padding.
				paddingLeft = paddingRight = paddingTop = paddingBottom = parseInt(args, 0);
				relayout = true;
			} else if (name.equals("paddingleft")) {
				paddingLeft = parseInt(args, 0);
				relayout = true;
			} else if (name.equals("paddingright")) {
				paddingRight = parseInt(args, 0);
				relayout = true;
			} else if (name.equals("-scroll")) {
				// Panel-wide; no mark turns it back on.
				scrolling = false;
			} else if (name.equals("-drag")) {
				dragging = false;
			} else if (name.equals("-scrollbar")) {
				scrollbarAllowed = false;
			} else if (name.equals("font")) {
				flush();
				st.fontName = args.length() > 0 ? args : TextPanel.this.fontName;
			} else if (name.equals("textborder")) {
				flush();
				st.outline = !st.outline;
			} else if (name.equals("+superscript") || name.equals("-superscript")) {
				flush();
				st.superscript = name.charAt(0) == '+';
			} else if (name.equals("linkhovercolor")) {
				// Sets the link hover colour for the whole panel to the colour in force at this
				// mark.
				linkHighlightColor = st.color;
			} else if (name.equals("mdist") || name.equals("mdist!")) {
				// the spacing around a line: its sizes do not reach the text after {mdistend}
				flush();
				saved = new Style();
				saved.copy(st);
			} else if (name.equals("mdistend") && saved != null) {
				flush();
				st.copy(saved);
				saved = null;
			}
			// other marks ({pp}, {signaturestart}, {TPCutMarkerStart}, …) only mark the text for its readers
		}

		void newRow(Table t, TPTableRow limits) {
			Row r = new Row();
			r.limits = limits;
			block = new Block();
			r.cells.add(block);
			t.rows.add(r);
		}

		void button(String args) {
			String[] hp = head(args);
			Hashtable p = params(hp[1]);
			// painted by the panel: it has no peer to buffer with
			GraphicalButton b = new GraphicalButton(gc, hp[0]).disableDoubleBuffering();
			b.setFont(st.font());
			b.setRepaintTarget(inhalt);
			// call is the command run on click; a button without it does nothing when clicked.
			final String call = p.get("call") != null ? p.get("call").toString() : null;
			b.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent ev) {
					if (call != null) clicked(call);
				}
			});
			if (p.get("color") != null)
				b.applyColorTheme(p.get("color").toString(), stringOf(p.get("colorHover")), stringOf(p.get("colorClick")));
			if (p.get("icon") != null) b.addImageIcon("pics/" + p.get("icon"));
			if (p.get("bordercolor") != null) b.setBorderColor(AppletUtils.parseNamedColor(p.get("bordercolor").toString()));
			Dimension d = b.getPreferredSize();
			// Missing or non-number sizes fall back to the preferred size. The height is also read
			// under the key heigth.
			int w = parseInt(stringOf(p.get("width")), d.width);
			int h = parseInt(stringOf(p.get("height") != null ? p.get("height") : p.get("heigth")), d.height);
			b.setSize(w, h);
			if (p.get("id") != null) buttons.put(parseInt(p.get("id").toString(), 0), b);
			// Unnamed buttons get keys -1, -2, … from the map size, away from the positive ids.
			if (!buttons.containsValue(b)) buttons.put(-1 - buttons.size(), b);
			Item it = new Item(T_BUTTON);
			it.widget = b;
			add(it);
		}

		void textfield(String args) {
			String[] hp = head(args);
			Hashtable p = params(hp[1]);
			// The default id is one more than the number of fields so far.
			int id = parseInt(hp[0], textfields.size() + 1);
			String text = stringOf(p.get("text") != null ? p.get("text") : p.get("value"));
			// The default form value goes into the first field only, and only when the markup
			// gives that field no text.
			if (text == null && defaultFormValue != null && textfields.isEmpty()) text = defaultFormValue;
			TextPanelTextfield f = new TextPanelTextfield(id, text == null ? "" : text, st.size, inhalt, p, st.color, TextPanel.this);
			// the caret follows typing also off the event thread (the field has no peer)
			if (f.getCaret() instanceof javax.swing.text.DefaultCaret) ((javax.swing.text.DefaultCaret) f.getCaret()).setUpdatePolicy(javax.swing.text.DefaultCaret.ALWAYS_UPDATE);
			final String onEnter = f.getOnEnterFunction();
			f.setActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent ev) {
					if (onEnter != null) executeLink(onEnter);
				}
			});
			textfields.put(id, f);
			// The first field takes the keyboard.
			if (focusedField == null) focusedField = f;
			Item it = new Item(T_FIELD);
			it.widget = f;
			add(it);
		}

		/**
		 * skipTo is the index to resume parsing at, -1 for none.
		 */
		int skipTo = -1, embedEnd;
	}

	private static String stringOf(Object o) {
		return o == null ? null : o.toString();
	}

	private static int parseInt(String s, int def) {
		try {
			// null, blank or non-number input gives def; trim throws on null and that is caught.
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	/** "head||key|value…": the part before || and the rest. */
	private static String[] head(String args) {
		int k = args.indexOf("||");
		// "3||a|b" gives "3" and "a|b"; without || everything is the head.
		return k < 0 ? new String[] { args, "" } : new String[] { args.substring(0, k), args.substring(k + 2) };
	}

	/**
	 * Parameters "key|value|key|value" or "key=value|key=value"; values of digits become Integers,
	 * escapes are removed.
	 */
	private static Hashtable params(String s) {
		Hashtable p = new Hashtable();
		List<String> parts = StringUtil.splitEscaped(s, '|');
		String key = null;
		for (String part : parts) {
			int eq = part.indexOf('=');
			// A part is read as key=value only when no key is waiting and it does not start with
			// /, so a command value like /x a=b stays whole. width=20|call|/go gives width 20 and
			// call /go. A last key without a value is dropped.
			if (key == null && eq > 0 && !part.startsWith("/")) {
				p.put(part.substring(0, eq).trim(), value(part.substring(eq + 1)));
			} else if (key == null) {
				if (part.length() > 0) key = part.trim();
			} else {
				p.put(key, value(part));
				key = null;
			}
		}
		return p;
	}

	private static Object value(String v) {
		// At most nine digits, so Integer.valueOf cannot overflow; longer numbers stay strings.
		if (v.matches("-?\\d{1,9}")) return Integer.valueOf(v);
		return v;
	}

	private static boolean isImage(String s) {
		String l = s.toLowerCase();
		int q = l.indexOf('?');
		// A query is ignored, so a.png?v=2 is an image. A name containing ... counts as an image
		// in any case.
		String path = q >= 0 && !l.contains("...") ? l.substring(0, q) : l;
		return l.contains("...") || path.endsWith(".png") || path.endsWith(".gif") || path.endsWith(".jpg") || path.endsWith(".jpeg")
				|| path.endsWith(".img");
	}

	private KImage loadImage(String name) {
		if (gc == null) return null;
		// Names that are neither URLs nor under pics/ are looked up under pics/.
		String path = name.startsWith("http:") || name.startsWith("https:") || name.startsWith("file:") || name.startsWith("pics/") ? name : "pics/" + name;
		KImage img = gc.getImageFromCacheOrInitAsyncLoading(path, inhalt);
		// A missing image becomes null and is measured as 0x0.
		return img == KImage.NULLIMAGE ? null : img;
	}

	// ------------------------------------------------------------------ layout

	private boolean visible(Item it) {
		// An item with a tab shows only while its tab shows; items without a tab always pass this
		// test.
		if (it.tab != null && !it.tab.equals(showingTab)) return false;
		if (it.group == null) return true;
		// !name inverts the test: shown while that group is not displayed.
		return it.group.startsWith("!") ? !it.group.substring(1).equals(displayGroup) : it.group.equals(displayGroup);
	}

	private static FontMetrics metrics(Font f) {
		return StringUtil.getFontMetrics(f);
	}

	private void measure(Item it, int width) {
		switch (it.type) {
		case T_TEXT:
		case T_SPACE: {
			FontMetrics fm = metrics(it.font);
			it.w = fm.stringWidth(it.text);
			it.h = fm.getHeight();
			it.asc = fm.getAscent();
			break;
		}
		case T_IMAGE:
			if (it.image == null) {
				it.w = it.h = it.asc = 0;
			} else {
				it.w = Math.max(0, it.image.getLayoutWidth(inhalt, width));
				it.h = Math.max(0, it.image.getLayoutHeight(inhalt, width));
				it.asc = it.h;
			}
			break;
		case T_BUTTON:
		case T_FIELD: {
			Dimension d = ((Component) it.widget).getSize();
			it.w = d.width;
			it.h = d.height;
			// The baseline sits 4 pixels above the widget's bottom, so it lines up with the text.
			it.asc = Math.max(0, d.height - 4);
			break;
		}
		case T_CHECK: {
			KImage img = checkboxImage((TextPanelCheckbox) it.widget, false);
			// 13x13 where there is no image or its size is not known yet.
			it.w = img != null && img.getWidth(inhalt) > 0 ? img.getWidth(inhalt) : 13;
			it.h = img != null && img.getHeight(inhalt) > 0 ? img.getHeight(inhalt) : 13;
			it.asc = it.h - 1;
			break;
		}
		case T_CHOICE: {
			TextPanelChoiceBox c = (TextPanelChoiceBox) it.widget;
			it.w = c.getWidth();
			it.h = c.getHeight();
			it.asc = Math.max(0, it.h - 3);
			break;
		}
		case T_COUNT: {
			Countdown.CountdownPart c = (Countdown.CountdownPart) it.widget;
			it.w = c.getWidth();
			it.h = c.getHeight();
			// An empty part takes no ascent, so it does not lift the line.
			it.asc = it.h == 0 ? 0 : metrics(it.font).getAscent();
			break;
		}
		case T_SPRITE: {
			ITextPanelSprite s = (ITextPanelSprite) it.widget;
			it.w = s.getWidth();
			it.h = s.getHeight();
			it.asc = it.h;
			break;
		}
		case T_SNAP: {
			EmbeddedSnap s = (EmbeddedSnap) it.widget;
			it.w = s.getWidth();
			it.h = s.getHeight();
			it.asc = Math.max(0, it.h - s.getDescent());
			break;
		}
		default:
			it.w = it.h = it.asc = 0;
		}
	}

	private void layoutPara(Para p, int width) {
		p.flat.clear();
		p.regions.clear();
		p.width = width;
		// Content width without padding, at least 1, so wrapping always makes progress.
		p.height = layoutBlock(p, p.block, paddingLeft, Math.max(1, width - paddingLeft - paddingRight), 0);
		// image boxes: from their start mark to their end mark
		List<Item> open = new ArrayList<Item>();
		for (Item it : p.flat) {
			if (it.type == T_BOX && it.value == 0) {
				it.w = it.h = 0;
				// Open start marks form a stack, so nested boxes pair with their own end marks.
				open.add(it);
			} else if (it.type == T_BOXEND && !open.isEmpty()) {
				Item start = open.remove(open.size() - 1);
				Rectangle r = new Rectangle(start.x, start.y, 0, 0);
				for (int k = p.flat.indexOf(start) + 1; k < p.flat.indexOf(it); k++) {
					Item in = p.flat.get(k);
					// The box bounds cover every placed box item between start and end, plus the
					// end mark's place.
					if (in.isBox() && in.x >= 0) r.add(new Rectangle(in.x, in.y, in.w, in.h));
				}
				r.add(it.x, it.y);
				start.w = r.width;
				start.h = r.height;
				start.x = r.x;
				start.y = r.y;
				ImageBox box = (ImageBox) start.widget;
				// Box regions are added after those of the lines, and hitTest tries the last
				// region first, so a clickable box takes the click over links inside it.
				if (box != null && (box.getClickFunction() != null || box.isHoverable())) region(p, start, start.x, start.y, r.width, r.height);
			}
		}
	}

	private void region(Para p, Item it, int x, int y, int w, int h) {
		HoverRegion r = new HoverRegion(x, y, w, h, p.flat.indexOf(it), paras.indexOf(p), true);
		r.setPayload(it);
		// All items of one link share a group, so hover and onEnter/onExit treat the link's words
		// and spaces as one.
		if (it.link != null) r.setGroup(System.identityHashCode(it.link));
		p.regions.add(r);
	}

	/** Lays the block out at x0 with the given width from y0 on; returns its height. */
	private int layoutBlock(Para p, Block b, int x0, int width, int y0) {
		List<Item> line = new ArrayList<Item>();
		int[] cx = { 0 };
		// y is the top of the current line. maxY is the lowest line top seen, kept when {aligntop}
		// moves y back up.
		int y = y0, maxY = y0, align = LEFT;
		boolean skipBreak = false;
		Font lastFont = null;
		for (int i = 0; i < b.items.size(); i++) {
			Item it = b.items.get(i);
			if (!visible(it)) continue;
			p.flat.add(it);
			// Reset on every layout; stays -1 unless the item gets a place below.
			it.x = -1;
			switch (it.type) {
			case T_BREAK:
				// Right after {aligntop}, a # with nothing on the line adds no empty line.
				if (!skipBreak || hasBoxes(line)) y = finishLine(p, line, x0, width, y, align, it.font, true);
				skipBreak = false;
				cx[0] = 0;
				break;
			case T_ALIGN:
				align = it.value;
				break;
			case T_TOP:
				if (hasBoxes(line)) y = finishLine(p, line, x0, width, y, align, lastFont, false);
				cx[0] = 0;
				// Relative to the block's top, so later text may overlap earlier lines.
				y = y0 + it.value;
				skipBreak = true;
				break;
			case T_XPOS:
				cx[0] = it.value;
				break;
			case T_TABLE:
				if (hasBoxes(line)) y = finishLine(p, line, x0, width, y, align, lastFont, false);
				cx[0] = 0;
				it.x = x0;
				it.y = y;
				// The table's items are placed while it is laid out; the text continues below the
				// table.
				y += layoutTable(p, (Table) it.widget, x0, width, y);
				skipBreak = false;
				break;
			case T_ANCHOR:
			case T_BOX:
			case T_BOXEND:
				// Marks keep the x they would have, but take no width.
				it.x = cx[0];
				line.add(it);
				break;
			default:
				measure(it, width);
				if (it.type == T_SPACE) {
					// A space that would overflow ends the line and is dropped: it gets no place,
					// and x stays -1.
					if (cx[0] + it.w > width && hasBoxes(line)) {
						y = finishLine(p, line, x0, width, y, align, it.font, false);
						cx[0] = 0;
						continue;
					}
				} else {
					lastFont = it.font;
					skipBreak = false;
					// A line holding only spaces or marks always takes the next item, so an item
					// wider than the line still gets placed.
					if (it.w > 0 && cx[0] + it.w > width && hasBoxes(line) && !it.glue) {
						y = finishLine(p, line, x0, width, y, align, it.font, false);
						cx[0] = 0;
					}
					if (it.type == T_TEXT && it.w > width - cx[0] && it.text.length() > 1) {
						// a word wider than the line is broken where it must
						splitWord(b, i, it, Math.max(1, width - cx[0]));
						// Measured again because splitWord shortened the text; the rest follows as
						// the next item.
						measure(it, width);
					}
				}
				it.x = cx[0];
				cx[0] += it.w;
				line.add(it);
			}
			maxY = Math.max(maxY, y);
		}
		// The last line ends without a #, so a line of marks only takes no height.
		if (!line.isEmpty()) y = finishLine(p, line, x0, width, y, align, lastFont, false);
		b.height = Math.max(maxY, y) - y0;
		return b.height;
	}

	private static boolean hasBoxes(List<Item> line) {
		for (Item it : line)
			if (it.isBox()) return true;
		return false;
	}

	private static void splitWord(Block b, int index, Item it, int room) {
		FontMetrics fm = metrics(it.font);
		int n = 1;
		// At least one character stays, so wrapping always advances. With room 30 and 10-pixel
		// letters, abcdefgh becomes abc and defgh.
		while (n < it.text.length() && fm.stringWidth(it.text.substring(0, n + 1)) <= room)
			n++;
		Item rest = new Item(T_TEXT);
		rest.text = it.text.substring(n);
		rest.font = it.font;
		rest.color = it.color;
		rest.bold = it.bold;
		rest.outline = it.outline;
		rest.link = it.link;
		rest.group = it.group;
		rest.tab = it.tab;
		rest.opacity = it.opacity;
		rest.dy = it.dy;
		it.text = it.text.substring(0, n);
		// The rest goes into the block itself, so the split stays in the model for later layouts.
		b.items.add(index + 1, rest);
	}

	/**
	 * Places the items of a line (x relative to x0 so far) at its top y; returns the next line's top.
	 * A line of marks only is as high as an empty line when a # ends it, else it takes no room.
	 */
	private int finishLine(Para p, List<Item> line, int x0, int width, int y, int align, Font font, boolean hashBreak) {
		int asc = 0, desc = 0, right = 0;
		boolean boxes = false;
		for (Item it : line) {
			if (it.type == T_ANCHOR || it.type == T_BOX || it.type == T_BOXEND) continue;
			// vtop images hang from the line's top: they add depth below the line, not ascent.
			if (it.type == T_IMAGE && it.image != null && it.image.getBoolean("vtop", false)) {
				desc = Math.max(desc, it.h - asc);
			} else {
				asc = Math.max(asc, it.asc);
				desc = Math.max(desc, it.h - it.asc);
			}
			// Spaces do not count for the right edge, so a trailing space does not move centred or
			// right-aligned text.
			if (it.type != T_SPACE) {
				boxes = true;
				right = Math.max(right, it.x + it.w);
			}
		}
		if (!boxes && asc + desc == 0 && hashBreak) {
			// An empty line (a # alone) gets the height of breakLineFont, else the font of the #,
			// else the standard font.
			Font f = breakLineFont != null ? breakLineFont : font != null ? font : standardFont();
			FontMetrics fm = metrics(f);
			asc = fm.getAscent();
			desc = fm.getHeight() - asc;
		}
		// With width 300 and content reaching 200, CENTER shifts by 50 and RIGHT by 100.
		int shift = align == CENTER ? (width - right) / 2 : align == RIGHT ? width - right : 0;
		for (Item it : line) {
			// Clamped at 0, so content wider than the line stays at the left edge.
			it.x = x0 + Math.max(0, it.x + shift);
			if (it.type == T_IMAGE && it.image != null && it.image.getBoolean("vtop", false)) it.y = y;
			else if (it.type == T_ANCHOR || it.type == T_BOX || it.type == T_BOXEND) it.y = y;
			else it.y = y + asc - it.asc + it.dy;
			// Only linked boxes and widgets (button, field, checkbox, choice) get click regions.
			if (it.isBox() && (it.link != null || (it.type >= T_BUTTON && it.type <= T_CHOICE))) region(p, it, it.x, it.y, it.w, it.h);
		}
		line.clear();
		return y + asc + desc;
	}

	/** Lays a table out; returns its height. */
	private int layoutTable(Para p, Table t, int x0, int width, int y0) {
		int n = t.cols.length;
		int[] cw = new int[n], weight = new int[n];
		int fixed = 0, weights = 0;
		for (int k = 0; k < n; k++) {
			// Options after a comma (,middle …) are not part of the width.
			String c = t.cols[k].trim().toLowerCase().replaceAll(",.*", "");
			if (c.startsWith("w")) weight[k] = Math.max(1, parseInt(c.substring(1), 1));
			else cw[k] = Math.max(0, parseInt(c.startsWith("min") ? c.substring(3) : c, 0));
			fixed += cw[k];
			weights += weight[k];
		}
		int rest = Math.max(0, width - fixed), given = 0, seen = 0;
		for (int k = 0; k < n; k++) {
			if (weight[k] > 0) {
				seen += weight[k];
				// Cumulative shares make the weighted widths add up to rest exactly. Width 300
				// with columns 100|w1|w2 leaves rest 200: w1 gets 66 and w2 gets 134.
				cw[k] = rest * seen / weights - given;
				given += cw[k];
			}
		}
		int y = y0;
		for (Row row : t.rows) {
			int h = 0, x = x0;
			// Cells beyond the column count are not laid out.
			for (int k = 0; k < row.cells.size() && k < n; k++) {
				h = Math.max(h, layoutBlock(p, row.cells.get(k), x, Math.max(1, cw[k]), y));
				x += cw[k];
			}
			if (row.limits != null) {
				// The height is clamped to the row's limits (minHeight wins if it exceeds
				// maxHeight), then rounded up to snap: 37 with snap 10 gives 40.
				h = Math.max(row.limits.minHeight, Math.min(row.limits.maxHeight, h));
				if (row.limits.snap > 0 && h % row.limits.snap != 0) h += row.limits.snap - h % row.limits.snap;
			}
			for (int k = 0; k < row.cells.size() && k < n; k++) {
				String o = t.cols[k].toLowerCase();
				Block c = row.cells.get(k);
				// A cell's vertical alignment comes from its column's options.
				if (o.contains(",middle")) shift(p, c, (h - c.height) / 2);
				else if (o.contains(",bottom")) shift(p, c, h - c.height);
			}
			row.y = y;
			row.h = h;
			y += h;
		}
		return y - y0;
	}

	private static void shift(Para p, Block b, int dy) {
		if (dy == 0) return;
		for (Item it : b.items) {
			it.y += dy;
			// Nested tables move along with their rows and cells.
			if (it.type == T_TABLE) {
				for (Row r : ((Table) it.widget).rows) {
					r.y += dy;
					for (Block c : r.cells)
						shift(p, c, dy);
				}
			}
		}
		for (HoverRegion r : p.regions)
			if (b.items.contains(r.getPayload())) r.y += dy;
	}

	// ------------------------------------------------------------------ the drawing area

	private String showingTab;
	/**
	 * The field that gets the keys typed into the panel.
	 */
	private TextPanelTextfield focusedField;
	private HoverRegion hovered;
	private Item pressedItem;
	/**
	 * Selection ends are {paragraph, item in flat, character}, and either one may come first.
	 */
	private int[] selA, selB;
	private boolean selecting;
	private int layoutWidth = -1, contentHeight;
	/**
	 * Set when a setting affects all lines; ensureLayout then lays out every line.
	 */
	private boolean relayout = true;
	private javax.swing.Timer animator;

	/** Names the tab that shows; its text fields take the keyboard. */
	public final class Tab {
		public final String name;

		Tab(String name) {
			this.name = name;
		}

		/**
		 * Focus goes to the content, which passes keys to focusedField.
		 */
		public void setFocusOnTextfield(int focusId) {
			TextPanelTextfield f = textfields.get(focusId);
			if (f != null) {
				focusedField = f;
				inhalt.requestFocusInWindow();
				inhalt.repaint();
			}
		}
	}

	/** The component the text is drawn on. */
	public class Content extends Component implements ImageObserver {
		private static final long serialVersionUID = 1L;
		private int delta;
		/**
		 * Applied by ensureLayout at the next layout; null means none.
		 */
		private Integer deltaDelayed;
		private Component repaintComponent;
		/**
		 * A double buffer, recreated when the size changes; never used for translucent panels.
		 */
		private BufferedImage buffer;
		private boolean debugMode;
		private final Hashtable imageCache = new Hashtable();
		/** Where the event delegator hands the events that no sprite took. */
		final Component sink = new Component() {
			private static final long serialVersionUID = 1L;
			{
				// Needed for processEvent to receive these events, because the sink has no
				// listeners.
				enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.MOUSE_WHEEL_EVENT_MASK
						| AWTEvent.KEY_EVENT_MASK);
			}

			/** the part of the bar, or the text (Content), that took the press that is held */
			private Component holder;
			private boolean exited;

			/**
			 * A layer over the whole panel (a stage) hands the events over the scroll bar on to the part of it under the pointer
			 * (an arrow, or the bar with its track and thumb), up to the release of a press there to the part that took it; an
			 * exit goes to the bar only while that press is held. The text gets its exit when the pointer goes onto the bar, and
			 * keeps a press it took up to its release, over the bar too.
			 */
			@Override
			protected void processEvent(AWTEvent e) {
				Component bar = schieber.getComponent();
				if (e instanceof MouseEvent && holder != Content.this && (holder != null || e.getID() != MouseEvent.MOUSE_EXITED && bar.isVisible() && bar.getBounds().contains(((MouseEvent) e).getPoint()))) {
					Component part = holder != null ? holder : SwingUtilities.getDeepestComponentAt(bar, ((MouseEvent) e).getX() - bar.getX(), ((MouseEvent) e).getY() - bar.getY());
					holder = e.getID() == MouseEvent.MOUSE_PRESSED ? part : e.getID() == MouseEvent.MOUSE_RELEASED ? null : holder;
					// The text gets a single exit when the pointer moves onto the bar.
					if (!exited) Content.super.processEvent(new MouseEvent(Content.this, MouseEvent.MOUSE_EXITED, ((MouseEvent) e).getWhen(), 0, -1, -1, 0, false));
					exited = true;
					part.dispatchEvent(SwingUtilities.convertMouseEvent(Content.this, (MouseEvent) e, part));
					return;
				}
				exited = false;
				holder = e.getID() == MouseEvent.MOUSE_PRESSED ? Content.this : e.getID() == MouseEvent.MOUSE_RELEASED ? null : holder;
				// Listeners expect events from the content, not from the sink.
				e.setSource(Content.this);
				// Content.super skips Content.processEvent, which would hand the event to the
				// delegator again.
				Content.super.processEvent(e);
			}
		};

		Content() {
			// Focusable, so key events reach the content and, through it, the focused field.
			setFocusable(true);
			enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.MOUSE_WHEEL_EVENT_MASK
					| AWTEvent.KEY_EVENT_MASK);
		}

		/** Mouse and key events pass the event delegator first, so sprites can take them. */
		@Override
		protected void processEvent(AWTEvent e) {
			// The delegator returns whatever no sprite takes through the sink to the normal
			// listeners.
			if (e instanceof MouseEvent || e instanceof KeyEvent) eventDelegator.dispatchEvent(e);
			else super.processEvent(e);
		}

		public TextPanel getTextPanel() {
			return TextPanel.this;
		}

		public void clear(boolean repaint) {
			clearText();
			if (repaint) repaint();
		}

		/** The chat text's settings: the size of text without size code. */
		public void configureTextPanel(GroupChat chat, boolean underline, boolean boxedLines, int fontSize) {
			STANDARDFONTSIZE = fontSize;
			requestRelayout();
		}

		/** Vertical scroll offset in pixels. */
		public int getDelta() {
			return delta;
		}

		public void setDelta(int d) {
			ensureLayout();
			// Clamped to 0..maxDelta. Reaching the bottom turns following back on, and scrolling
			// up turns it off.
			delta = Math.max(0, Math.min(d, maxDelta()));
			bottomFollowing = delta >= maxDelta() && !formPanel;
			scrolled();
		}

		/** Scroll offset applied once the text is laid out the next time. */
		public void setDeltaDelayed(int d) {
			// Takes priority over following: ensureLayout applies the delayed offset.
			deltaDelayed = d;
			repaint();
		}

		public Component getMouseCursorComponent() {
			return repaintComponent != null ? repaintComponent : this;
		}

		public Tab getShowingTab() {
			return new Tab(showingTab);
		}

		/** The values the user gave in the panel: text fields, checkboxes and choices, in order, joined by |. */
		public String getUserInput() {
			StringBuilder b = new StringBuilder();
			for (Para p : paras) {
				// Only items of the last layout count, so fields in hidden tabs or groups are left
				// out.
				for (Item it : p.flat) {
					String v = null;
					if (it.type == T_FIELD) v = ((TextPanelTextfield) it.widget).getText();
					else if (it.type == T_CHECK) v = ((TextPanelCheckbox) it.widget).isChecked() ? "1" : "0";
					else if (it.type == T_CHOICE) v = String.valueOf(((TextPanelChoiceBox) it.widget).selectedIndex);
					if (v != null) b.append(b.length() > 0 ? "|" : "").append(v);
				}
			}
			// With nothing to give, returns the default form value, else "".
			return b.length() > 0 ? b.toString() : defaultFormValue != null ? defaultFormValue : "";
		}

		public boolean isDebugMode() {
			return debugMode || KImage.debug;
		}

		/**
		 * Draws text around the centre of the area, moved by dx,dy: style 0 starts there, 1 ends there,
		 * 2 is centred on it; outlined in black.
		 */
		public void paintCenteredText(Graphics g, float alpha, int dx, int dy, int size, String text, Color color, byte style) {
			Graphics2D g2 = (Graphics2D) g.create();
			try {
				if (alpha < 1f) g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.max(0f, alpha)));
				Font f = AppletUtils.findFont(fontName, true, false, size);
				if (f != null) g2.setFont(f);
				FontMetrics fm = g2.getFontMetrics();
				int w = fm.stringWidth(text);
				int x = getWidth() / 2 + dx - (style == 1 ? w : style == 2 ? w / 2 : 0);
				int y = getHeight() / 2 + dy + fm.getAscent() / 2;
				g2.setColor(Color.black);
				paintTextBorder(g2, text, x, y, 1);
				g2.setColor(color);
				g2.drawString(text, x, y);
			} finally {
				g2.dispose();
			}
		}

		public void reDoLayout(boolean repaint) {
			relayout = true;
			ensureLayout();
			if (repaint) repaint();
		}

		/** Frees buffers and the embedded fields. */
		public void releaseMem() {
			// Recreated on the next paint.
			buffer = null;
			for (TextPanelTextfield f : textfields.values())
				f.releaseMem();
			imageCache.clear();
		}

		public void repaintAfter(int ms) {
			AppletUtils.runAfterDelay(ms, new Runnable() {
				@Override
				public void run() {
					repaint();
				}
			});
		}

		public void requestRelayout() {
			relayout = true;
			repaint();
		}

		/** Marks the image whose "clickid" is id as clicked (drawn pressed) or not. */
		public void setClickedState(int id, boolean clicked) {
			clickedStates.put(id, clicked);
			repaint();
		}

		/** Repaints go to c (a stage or the component that paints this panel). */
		public void setRepaintComponent(Component c) {
			repaintComponent = c;
		}

		public void showTab(String name) {
			showingTab = name;
			requestRelayout();
		}

		/** Keeps only the newest length characters of text. */
		public void snipText(int length) {
			synchronized (TextPanel.this) {
				// Keeps at least one line, even when that line alone is longer than length.
				while (paras.size() > 1 && textSize > length)
					removePara(0);
			}
			requestRelayout();
		}

		@Override
		public void repaint(long tm, int x, int y, int w, int h) {
			if (repaintDisabled) return;
			// A repaint component repaints as a whole; the area is not passed on.
			if (repaintComponent != null) repaintComponent.repaint();
			else super.repaint(tm, x, y, w, h);
		}

		@Override
		public void update(Graphics g) {
			// No clearing first, because paint covers the whole area.
			paint(g);
		}

		@Override
		public boolean imageUpdate(Image img, int flags, int x, int y, int w, int h) {
			// A finished image or a new frame may change sizes, so everything is laid out again;
			// animated images cause this on every frame.
			if ((flags & (ALLBITS | FRAMEBITS)) != 0) requestRelayout();
			// Returning false ends the notifications once the image is complete, aborted or
			// broken.
			return (flags & (ALLBITS | ABORT | ERROR)) == 0;
		}

		@Override
		public Dimension getPreferredSize() {
			if (forcedSize != null) return new Dimension(forcedSize);
			ensureLayout();
			// At least 10 wide, and as tall as the laid-out text including padding.
			return new Dimension(Math.max(10, layoutWidth), contentHeight);
		}

		@Override
		public void paint(Graphics g0) {
			int w = getWidth(), h = getHeight();
			if (w <= 0 || h <= 0) return;
			// Uses the same lock as printing and layout, so no line is added while painting.
			synchronized (TextPanel.this) {
				ensureLayout();
				Graphics g = g0;
				boolean buffered = !translucent;
				if (buffered) {
					// RGB without alpha. Translucent panels therefore paint straight to g0, so
					// what is behind them shows.
					if (buffer == null || buffer.getWidth() != w || buffer.getHeight() != h) buffer = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
					g = buffer.createGraphics();
				}
				try {
					paintContent((Graphics2D) g, w, h);
				} finally {
					if (buffered) {
						g.dispose();
						// The buffer is shown even when painting failed part way.
						g0.drawImage(buffer, 0, 0, null);
					}
				}
			}
		}
	}

	private Font standardFont() {
		// The font of text without format codes.
		Style s = new Style();
		s.reset();
		return s.font();
	}

	private int viewHeight() {
		return Math.max(0, inhalt.getHeight());
	}

	private int maxDelta() {
		return Math.max(0, contentHeight - viewHeight());
	}

	/** Lays out what changed and places the paragraphs one below the other. */
	private void ensureLayout() {
		synchronized (this) {
			// Width comes from the content, else the forced size, else the panel, and 400 before
			// the panel has a size.
			int w = inhalt.getWidth() > 0 ? inhalt.getWidth() : forcedSize != null ? forcedSize.width : getWidth();
			if (w <= 0) w = 400;
			// Only new lines, or lines laid out at another width, are laid out again, unless a
			// setting asked for all.
			boolean all = relayout || w != layoutWidth;
			relayout = false;
			layoutWidth = w;
			int top = paddingTop;
			for (Para p : paras) {
				if (all || p.width != w) layoutPara(p, w);
				p.top = top;
				top += p.height;
			}
			// additionalScrollArea adds paddingBottom + 4 more: with padding 1, that leaves 6
			// pixels below the last line instead of 1.
			contentHeight = top + paddingBottom + (additionalScrollArea ? paddingBottom + 4 : 0);
			if (inhalt.deltaDelayed != null) {
				inhalt.delta = inhalt.deltaDelayed;
				inhalt.deltaDelayed = null;
				// An offset set on purpose ends following.
				bottomFollowing = false;
			}
			// a panel that does not scroll stays where it is (at its top)
			if (bottomFollowing && scrolling) inhalt.delta = maxDelta();
			inhalt.delta = Math.max(0, Math.min(inhalt.delta, maxDelta()));
			updateAnchors();
			updateScrollbar();
		}
	}

	private boolean adjusting;

	private void updateScrollbar() {
		int view = viewHeight();
		// setValues fires an adjustment event; adjusting keeps adjustmentValueChanged from feeding
		// it back.
		adjusting = true;
		try {
			// The maximum is at least the view, so a short text gets a full-size thumb.
			schieber.setValues(inhalt.delta, Math.max(1, view), 0, Math.max(contentHeight, view));
			schieber.setPageIncrement(Math.max(1, view - 20));
			schieber.setLineIncrement(Math.max(1, scrollSpeed * 5));
		} finally {
			adjusting = false;
		}
		boolean need = scrollbarAllowed && view > 0 && contentHeight > view;
		if (need != schieber.getComponent().isVisible()) {
			schieber.setVisible(need);
			// Showing or hiding the bar changes the content width. The layout runs later, outside
			// the layout run that may be inside paint.
			AppletUtils.runLater(new Runnable() {
				@Override
				public void run() {
					doLayout();
				}
			});
		}
	}

	private void updateAnchors() {
		int word = 0;
		for (Para p : paras) {
			for (Item it : p.flat) {
				if (it.type == T_ANCHOR) {
					// An anchor gets its place in view and in content coordinates, plus word: its
					// index among all laid-out items of the panel.
					int y = p.top + it.y;
					((TextPanelAnchor) it.widget).setPos(word, it.x, y - inhalt.delta, y, word);
				} else if (it.type == T_SNAP) {
					// the snap's sprite stands on the stage: its bottom left corner in stage coordinates
					int dx = stageRootSprite != null ? stageRootSprite.getX() : 0, dy = stageRootSprite != null ? stageRootSprite.getY() : 0;
					int y = p.top + it.y + it.h;
					((EmbeddedSnap) it.widget).setPos(it.x < 0 ? -1 : word, it.x + dx, y - inhalt.delta + dy, y, 0);
				}
				word++;
			}
		}
	}

	/** After the scroll offset changed: scroll bar, anchors, repaint. */
	private void scrolled() {
		updateAnchors();
		updateScrollbar();
		inhalt.repaint();
	}

	private void paintContent(Graphics2D g, int w, int h) {
		g.setRenderingHint(java.awt.RenderingHints.KEY_TEXT_ANTIALIASING, java.awt.RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		// Translucent panels show what is behind them unless setBackgroundColorPaint or
		// setBackgroundColor asked for the colour.
		if (!translucent || backgroundColorPaint) {
			g.setColor(backgroundColor);
			g.fillRect(0, 0, w, h);
		}
		if (backgroundPainter != null) backgroundPainter.paintBackground(g, new Rectangle(0, 0, w, h), inhalt);
		if (bgImageBox != null) bgImageBox.paint(g, 0, 0, w, h, inhalt, inhalt);
		if (backgroundImage != null) paintBackgroundImage(g, backgroundImage, backgroundIntensity, w, h, null, false, inhalt);
		// Iterates a copy, because painting may remove a finished sprite from the list.
		ITextPanelSprite[] all = sprites.toArray(new ITextPanelSprite[0]);
		for (ITextPanelSprite s : all) {
			s.setPaintedFlag(false);
			if (s.isDetachedFromText()) s.paintOnBackground(g, w, h, inhalt, inhalt.imageCache);
		}
		int delta = inhalt.delta;
		for (int i = 0; i < paras.size(); i++) {
			Para p = paras.get(i);
			int top = p.top - delta;
			// Lines are in top order: those above the view are skipped, and the loop stops at the
			// first one below it.
			if (top + p.height < 0) continue;
			if (top > h) break;
			paintPara(g, p, i, top);
		}
		// Snow covers the text but not the detached sprites.
		if (snow != null) snow.paintSnow(g, w, h);
		for (ITextPanelSprite s : all) {
			if (!s.isDetachedFromText()) continue;
			// the typing indicator reads the third value as the height it sits at the bottom of
			if (s.paint(g, 0, 0, s instanceof TypingListener ? h : w, h, inhalt, inhalt.imageCache)) removeSprite(s);
			else s.setPaintedFlag(true);
		}
		g.setColor(borderColor);
		if (borderTop) g.drawLine(0, 0, w - 1, 0);
		if (borderLeft) g.drawLine(0, 0, 0, h - 1);
		if (borderBottom) g.drawLine(0, h - 1, w - 1, h - 1);
		if (borderRight) g.drawLine(w - 1, 0, w - 1, h - 1);
		if (inhalt.isDebugMode()) {
			g.setColor(Color.magenta);
			g.drawRect(0, 0, w - 1, h - 1);
		}
		// Runs after painting, so the sprites' requests from this frame count.
		animate(all);
	}

	/** Keeps repainting while a sprite wants it. */
	private void animate(ITextPanelSprite[] all) {
		int delay = 0;
		for (ITextPanelSprite s : all)
			if (s.wantsAutoRepaint()) delay = delay == 0 || !s.getUseSlowRepaint() ? (s.getUseSlowRepaint() ? 200 : 40) : delay;
		if (delay == 0) {
			if (animator != null) animator.stop();
			return;
		}
		if (animator == null) {
			animator = new javax.swing.Timer(delay, new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					inhalt.repaint();
				}
			});
			// One shot, rearmed by each paint, so repaints stop by themselves once no sprite asks
			// for them.
			animator.setRepeats(false);
		}
		animator.setInitialDelay(delay);
		// A running timer is left alone, so frequent paints do not push the next frame back.
		if (!animator.isRunning()) animator.restart();
	}

	private void paintPara(Graphics2D g, Para p, int index, int top) {
		// Items use paragraph coordinates; the translation is undone in finally for the next line.
		g.translate(0, top);
		try {
			int anchor = highlightIDs != null || currentHighlightID != Integer.MIN_VALUE ? anchorIn(p) : Integer.MIN_VALUE;
			if (anchor != Integer.MIN_VALUE && (anchor == currentHighlightID || highlightIDs != null && highlightIDs.containsKey(anchor))) {
				Color c = linkHighlightColor != null ? linkHighlightColor : Color.yellow;
				// The current anchor's line is drawn at alpha 90 and other highlighted lines at
				// 40, in the link hover colour, else yellow.
				g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), anchor == currentHighlightID ? 90 : 40));
				g.fillRect(0, 0, layoutWidth, p.height);
			}
			HoverRegion hover = hovered;
			for (Item it : p.flat) {
				// Image boxes are painted first, under the text of the line.
				if (it.type == T_BOX && it.value == 0 && it.widget != null) {
					ImageBox box = (ImageBox) it.widget;
					boolean over = hover != null && hover.getPayload() == it;
					if (over && pressedItem == it) box = box.getPushedImageBox();
					else if (over) box = box.getHoveredImageBox();
					box.paint(g, it.x, it.y, it.w, it.h, inhalt, inhalt);
				}
			}
			int[] from = null, to = null;
			if (selA != null && selB != null) {
				boolean ab = compare(selA, selB) <= 0;
				from = ab ? selA : selB;
				to = ab ? selB : selA;
			}
			// boxes open since a hovered text-hover box started: its content takes the hover look
			int textHover = 0;
			for (int k = 0; k < p.flat.size(); k++) {
				Item it = p.flat.get(k);
				// Counts the boxes opened since a hovered text-hover box started, so everything
				// inside it takes the hover colour, nested boxes included.
				if (textHover > 0 && it.type == T_BOXEND) textHover--;
				else if (it.type == T_BOX && it.value == 0 && (textHover > 0 || hover != null && hover.getPayload() == it
						&& it.widget != null && ((ImageBox) it.widget).isTextHover())) textHover++;
				if (!it.isBox() || it.x < 0) continue;
				// Skips items outside the view.
				if (top + it.y > viewHeight() || top + it.y + it.h < 0) continue;
				// A link hovers as a whole: any of its items under the mouse lights them all.
				boolean over = textHover > 0 || hover != null && it.link != null && (hover.getPayload() == it
						|| hover.getGroup() == System.identityHashCode(it.link));
				Composite old = null;
				// A negative opacity means not set; toggling a checkbox off sets -1.
				if (it.opacity != null && it.opacity.opacity >= 0) {
					old = g.getComposite();
					g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.min(1f, it.opacity.opacity)));
				}
				paintItem(g, it, over);
				if (from != null && (it.type == T_TEXT || it.type == T_SPACE)) paintSelection(g, it, new int[] { index, k, 0 }, from, to);
				if (old != null) g.setComposite(old);
			}
		} finally {
			g.translate(0, -top);
		}
	}

	private void paintItem(Graphics2D g, Item it, boolean over) {
		switch (it.type) {
		case T_TEXT: {
			Color c = over && linkHighlightColor != null ? linkHighlightColor : it.color;
			g.setFont(it.font);
			int base = it.y + it.asc;
			if (it.outline) {
				// The outline is black or white, whichever stands out from the text colour.
				g.setColor(isColorDark(c) ? Color.white : Color.black);
				paintTextBorder(g, it.text, it.x, base, 1);
			}
			g.setColor(c);
			g.drawString(it.text, it.x, base);
			// Style h underlines only while hovered, r never, and any other style follows
			// underlineLinks.
			if (it.link != null && (it.link.style == 'h' ? over : it.link.style != 'r' && underlineLinks)) g.drawLine(it.x, base + 1, it.x + it.w - 1, base + 1);
			break;
		}
		case T_IMAGE: {
			KImage img = over && it.hoverImage != null ? it.hoverImage : it.image;
			if (img == null) break;
			Dimension d = img.getImageDrawDimensions(inhalt, layoutWidth);
			// mx/my are offsets the image asks for.
			int x = it.x + img.getInt("mx", 0), y = it.y + img.getInt("my", 0);
			// Drawn 1 pixel down and right while pressed (unless nopush), or while its clickid is
			// marked clicked.
			boolean pressed = pressedItem == it && !img.getBoolean("nopush", false)
					|| Boolean.TRUE.equals(clickedStates.get(img.getInt("clickid", Integer.MIN_VALUE)));
			if (pressed) {
				x++;
				y++;
			}
			int clipw = img.getInt("clipw", -1);
			Shape clip = g.getClip();
			// clipw shows only that many pixels of the width.
			if (clipw >= 0) g.clipRect(x, y, clipw, Math.max(1, d.height));
			inhalt.imageCache.put(img, img);
			img.paint(g, new KImage.PaintParams(inhalt).setCoords(x, y, d.width, d.height).setTextColor(it.color)
					.setTextHoverColor(linkHighlightColor).setBackgroundColor(backgroundColor));
			if (clipw >= 0) g.setClip(clip);
			break;
		}
		case T_BUTTON: {
			GraphicalButton b = (GraphicalButton) it.widget;
			b.setScreenPos(it.x, it.y);
			// The button paints at 0,0, so the origin is moved to its place and back.
			g.translate(it.x, it.y);
			b.paint(g);
			g.translate(-it.x, -it.y);
			break;
		}
		case T_FIELD: {
			TextPanelTextfield f = (TextPanelTextfield) it.widget;
			// Paints on a clipped copy, so the field cannot paint outside its box.
			Graphics fg = g.create(it.x, it.y, it.w, it.h);
			try {
				// Shows as focused only while the content holds the keyboard.
				f.paintComponent(fg, f == focusedField && inhalt.isFocusOwner());
			} finally {
				fg.dispose();
			}
			break;
		}
		case T_CHECK: {
			TextPanelCheckbox cb = (TextPanelCheckbox) it.widget;
			KImage img = checkboxImage(cb, over);
			if (img != null && img.getWidth(inhalt) > 0) {
				img.paint(g, it.x + cb.getMx(), it.y + cb.getMy(), inhalt);
			} else {
				g.setColor(Color.white);
				g.fillRect(it.x, it.y, it.w - 1, it.h - 1);
				g.setColor(cb.isEnabled() ? Color.darkGray : Color.lightGray);
				g.drawRect(it.x, it.y, it.w - 1, it.h - 1);
				if (cb.isChecked()) {
					g.drawLine(it.x + 3, it.y + it.h / 2, it.x + it.w / 2 - 1, it.y + it.h - 4);
					g.drawLine(it.x + it.w / 2 - 1, it.y + it.h - 4, it.x + it.w - 4, it.y + 3);
				}
			}
			break;
		}
		case T_CHOICE:
			((TextPanelChoiceBox) it.widget).paint(g, it.x, it.y + it.h, it.h, standardFont());
			break;
		case T_COUNT:
			((Countdown.CountdownPart) it.widget).paint(g, it.x, it.y + it.asc);
			break;
		case T_SPRITE: {
			ITextPanelSprite s = (ITextPanelSprite) it.widget;
			// a sprite detached from the text is painted by the detached loop alone
			if (s.isDetachedFromText()) break;
			// A return of true means the sprite is finished and is removed.
			if (s.paint(g, it.x, it.y, it.x, it.y + it.h, inhalt, inhalt.imageCache)) removeSprite(s);
			else s.setPaintedFlag(true);
			break;
		}
		default:
		}
	}

	private KImage checkboxImage(TextPanelCheckbox cb, boolean hover) {
		String name = cb.isChecked() ? (hover ? cb.getSelectedHoverImage() : cb.getSelectedDefaultImage())
				: (hover ? cb.getHoverImage() : cb.getDefaultImage());
		return name == null ? null : loadImage(name);
	}

	private static int compare(int[] a, int[] b) {
		// Orders positions by paragraph, then item, then character.
		for (int i = 0; i < 3; i++)
			if (a[i] != b[i]) return a[i] < b[i] ? -1 : 1;
		return 0;
	}

	private void paintSelection(Graphics2D g, Item it, int[] pos, int[] from, int[] to) {
		int len = it.text.length();
		pos[2] = 0;
		// a is the first selected character, len+1 when the item lies before the selection; b is
		// the end, -1 when the item lies after it. Within the item holding from, from[2] is the
		// start.
		int a = compare(pos, from) >= 0 ? 0 : (pos[0] == from[0] && pos[1] == from[1] ? from[2] : len + 1);
		pos[2] = len;
		int b = compare(pos, to) <= 0 ? len : (pos[0] == to[0] && pos[1] == to[1] ? to[2] : -1);
		if (a > len || b < 0 || a >= b) return;
		FontMetrics fm = metrics(it.font);
		int x1 = it.x + fm.stringWidth(it.text.substring(0, a)), x2 = it.x + fm.stringWidth(it.text.substring(0, b));
		g.setColor(new Color(51, 153, 255, 110));
		g.fillRect(x1, it.y, x2 - x1, it.h);
	}

	// ------------------------------------------------------------------ text

	@Override
	public void print(String markup) {
		print(markup, true, false);
	}

	/**
	 * Appends markup as a new line.
	 *
	 * @param scroll show the newest line (unless the user scrolled up)
	 * @param noPrefix do not wrap it in the default prefix and suffix
	 */
	@Override
	public void print(String markup, boolean scroll, boolean noPrefix) {
		// null prints nothing.
		if (markup == null) return;
		// Prefix and suffix are markup, parsed together with the line.
		if (!noPrefix && defaultPrefix != null) markup = defaultPrefix + markup + (defaultSuffix != null ? defaultSuffix : "");
		synchronized (this) {
			rawPrintedText = markup;
			// Parsed under the lock, because parsing changes the panel's widget maps and settings.
			Parser parser = new Parser(markup);
			paras.add(parser.para);
			textSize += markup.length();
			// The oldest lines go first, and the new line stays even when it alone is over the
			// limit. textSize counts markup, not shown characters.
			while (paras.size() > 1 && textSize > ONE_AREA_MAXTEXTSIZE)
				removePara(0);
		}
		textChanged();
		// Scrolls only while following, so a user who scrolled up keeps the view.
		if (scroll && bottomFollowing && scrolling) startBottomFollowing(true);
	}

	/** Replaces the whole text by markup; scroll: follow the newest line, otherwise keep the view where it is. */
	public void printReplace(String markup, boolean scroll) {
		// Taken before clearing, to restore the view afterwards.
		int delta = inhalt.delta;
		boolean follow = bottomFollowing;
		synchronized (this) {
			// Cached JSON lasts only until the next printReplace unless setKeepJsonCacheOnce asked
			// to keep it.
			if (!keepJsonCacheOnce) jsonCache.clear();
			keepJsonCacheOnce = false;
			clearText();
		}
		// No prefix: the replacing markup is taken as given.
		print(markup, scroll, true);
		// Applied at the next layout and clamped to the new height.
		if (!scroll || !follow) inhalt.setDeltaDelayed(delta);
	}

	@Override
	public void clear() {
		clearText();
		inhalt.delta = 0;
		// Back to the start state: forms at the top, chat text following.
		bottomFollowing = !formPanel;
		textChanged();
	}

	private void clearText() {
		synchronized (this) {
			while (!paras.isEmpty())
				removePara(paras.size() - 1);
			buttons.clear();
			checkboxes.clear();
			textfields.clear();
			anchors.clear();
			definedTexts.clear();
			focusedField = null;
			hovered = null;
			pressedItem = null;
			selA = selB = null;
			textSize = 0;
			rawPrintedText = null;
		}
	}

	private void removePara(int index) {
		Para p = paras.remove(index);
		// Sprite lines have raw "" and so count 0.
		textSize -= p.raw.length();
		removeWidgets(p.block);
	}

	private void removeWidgets(Block b) {
		for (Item it : b.items) {
			// Widgets hear of their removal and sprites are killed; tables are searched cell by
			// cell.
			if (it.widget instanceof PanelRemovalListener) ((PanelRemovalListener) it.widget).removed(this);
			if (it.widget instanceof TextPanelTextfield) ((TextPanelTextfield) it.widget).releaseMem();
			if (it.type == T_SPRITE) {
				sprites.remove(it.widget);
				((ITextPanelSprite) it.widget).kill();
			}
			if (it.type == T_TABLE) for (Row r : ((Table) it.widget).rows)
				for (Block c : r.cells)
					removeWidgets(c);
		}
	}

	private void textChanged() {
		relayoutLater();
		// An old value of null makes the event fire even when the text is the same as before.
		propertyChangeSupport.firePropertyChange("text", null, rawPrintedText);
	}

	/** Lays out the new lines (or all, where a setting changed) and repaints. */
	private void relayoutLater() {
		ensureLayout();
		inhalt.repaint();
	}

	/** Scrolls to the newest line; on: keep following new lines. */
	public void startBottomFollowing(boolean on) {
		bottomFollowing = on;
		ensureLayout();
		// Scrolls to the bottom even when on is false; the view just does not stay there.
		inhalt.delta = maxDelta();
		scrolled();
	}

	public void setBottomFollowingEnabled(boolean on) {
		bottomFollowing = on;
		// false only stops following; the view stays where it is.
		if (on) startBottomFollowing(true);
	}

	@Override
	public void scrollDownInAllTabs() {
		startBottomFollowing(true);
	}

	@Override
	public void setScrollToBottomOnPaint(boolean b) {
		bottomFollowing = b;
		if (b) inhalt.repaint();
	}

	@Override
	public void disableRepaint() {
		repaintDisabled = true;
	}

	@Override
	public void enableRepaint() {
		repaintDisabled = false;
		relayoutLater();
	}

	@Override
	public void repaint() {
		if (repaintDisabled) return;
		inhalt.repaint();
		// A translucent panel is painted by its sprite or stage, so only the content asks for a
		// paint.
		if (!translucent) super.repaint();
	}

	/** The lines holding {anchor}id for these ids are drawn highlighted. */
	@Override
	public void setHighlightIDs(Map<Integer, Object> highlightIds) {
		highlightIDs = highlightIds;
		inhalt.repaint();
	}

	/** The line holding {anchor}id is highlighted most and scrolled into view. */
	@Override
	public void setCurrentHighlightID(int id) {
		currentHighlightID = id;
		synchronized (this) {
			ensureLayout();
			for (Para p : paras)
				if (anchorIn(p) == id) inhalt.setDelta(p.top - viewHeight() / 3);
		}
		inhalt.repaint();
	}

	/** The id of the first anchor of a line, or Integer.MIN_VALUE. */
	private static int anchorIn(Para p) {
		for (Item it : p.flat)
			if (it.type == T_ANCHOR) return ((TextPanelAnchor) it.widget).id;
		return Integer.MIN_VALUE;
	}

	/** The panel grows with its text instead of scrolling. */
	@Override
	public void setAutoIncrease(boolean b) {
		// With the bar off and no forced size, the preferred size follows the text.
		scrollbarAllowed = !b;
		forcedSize = null;
	}

	public String getDefinedText(String id) {
		return definedTexts.get(id);
	}

	// ------------------------------------------------------------------ links and commands

	/**
	 * Runs a link's command as if it was clicked: the command interceptor first, then the panel's
	 * own commands (/doubleaction a|b, _c to close the form, /tp-showgrp, /openpulldown,
	 * /closepulldown, /void), then the chat's command path.
	 */
	public void executeLink(String command) {
		// A restricted (editor preview) panel runs nothing.
		if (command == null || restricted) return;
		command = command.trim();
		if (command.length() == 0) return;
		Frame frame = getParentWindow();
		// The interceptor may take the command, in which case nothing else runs.
		if (commandInterceptor != null && commandInterceptor.visitMe(gc, semanticParent, frame, this, command, false, false, false, false)) return;
		if (command.startsWith("/doubleaction ")) {
			// Each part runs as its own link under the same rules: /doubleaction /a|/b runs /a,
			// then /b.
			for (String part : StringUtil.splitEscaped(command.substring("/doubleaction ".length()), '|'))
				executeLink(part);
			return;
		}
		if (command.startsWith("_c")) {
			// _c closes a form window, never a channel or private window, then runs what follows:
			// _c/foo closes and runs /foo.
			if (frame != null && !(frame instanceof GroupFrame) && !(frame instanceof PrivateFrame)) frame.dispose();
			executeLink(command.substring(2));
			return;
		}
		int sp = command.indexOf(' ');
		String name = sp < 0 ? command : command.substring(0, sp);
		String args = sp < 0 ? "" : command.substring(sp + 1).trim();
		if (name.equals("/void") || name.equals("void") || name.equals("/nothing")) return;
		if (name.equals("/tp-showgrp")) {
			displayGroup = args;
			inhalt.requestRelayout();
			return;
		}
		if (name.equals("/openpulldown")) {
			OverlayConfig ov = OverlayConfig.load(args);
			// Placed at the hovered region, or at a 1x1 box in the top left when the command did
			// not come from the mouse.
			Rectangle r = hovered != null ? new Rectangle(hovered) : new Rectangle(0, 0, 1, 1);
			// Regions use paragraph coordinates; hoveredTop brings them into view coordinates.
			r.y += hoveredTop;
			// the pulldown is placed in the overlapping target: count from the panel's place there
			r = Stage.convertRectangle(this, r, overlappingTarget != null ? overlappingTarget.getInstantWhoisTargetComponent() : null, stage);
			if (ov != null) pulldowns.openPulldown(gc, frame, this, hoverAreaID, ov, r);
			return;
		}
		if (name.equals("/closepulldown")) {
			ConfigSection cs = ConfigSection.forPrefix(args);
			if (cs != null) pulldowns.scheduleClose(cs);
			return;
		}
		// Everything else goes to the chat.
		if (gc != null) gc.executeChatFunction(command, this, frame, false, false, false);
	}

	/** A click runs a command: popups showing this panel (pulldowns, instant whois) may close first, but not one the command opens. */
	private void clicked(String command) {
		propertyChangeSupport.firePropertyChange("wntTBHdn", Boolean.FALSE, Boolean.TRUE);
		executeLink(command);
	}

	@Override
	public void setChatCommandIntercept(ChatCommantInterceptor interceptor) {
		commandInterceptor = interceptor;
	}

	/** Editor preview: links and buttons do nothing. */
	public void enableRestrictedMode() {
		restricted = true;
	}

	// ------------------------------------------------------------------ mouse and keys

	private int hoveredTop;

	/** The clickable region at x,y of the view, or null; sets hitTop to the top of its line's paragraph. */
	private HoverRegion hitTest(int x, int y, int[] hitTop) {
		synchronized (this) {
			ensureLayout();
			for (Para p : paras) {
				int top = p.top - inhalt.delta;
				// not bounded by the paragraph: text moved lower or higher (+95NN, +90NN) is drawn and clicked past it
				for (int k = p.regions.size() - 1; k >= 0; k--) {
					// Later regions win, so image boxes come before their links; hitTop gets the
					// paragraph top in view coordinates.
					HoverRegion r = p.regions.get(k);
					if (r.contains(x, y - top)) {
						hitTop[0] = top;
						return r;
					}
				}
			}
		}
		return null;
	}

	private MouseEvent moved(MouseEvent e, Component target, Item it) {
		// Converts to the item's own coordinates for the button: view y minus paragraph top minus
		// item y.
		return new MouseEvent(target, e.getID(), e.getWhen(), e.getModifiers(), e.getX() - it.x, e.getY() - hoveredTop - it.y,
				e.getClickCount(), e.isPopupTrigger(), e.getButton());
	}

	public boolean isInsideClickableElement(MouseEvent e) {
		return hitTest(e.getX(), e.getY(), new int[1]) != null;
	}

	public boolean isDraggingInProgress() {
		return selecting;
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		int[] top = new int[1];
		HoverRegion r = hitTest(e.getX(), e.getY(), top);
		// The hand cursor shows over anything clickable.
		inhalt.getMouseCursorComponent().setCursor(Cursor.getPredefinedCursor(r != null ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
		// Nothing changes while the mouse stays on the same item, even across two of its regions.
		if (r == hovered || r != null && hovered != null && r.getPayload() == hovered.getPayload()) return;
		HoverRegion old = hovered;
		if (old != null) {
			Item it = (Item) old.getPayload();
			if (it.type == T_BUTTON) ((GraphicalButton) it.widget).mouseExited(moved(e, (Component) it.widget, it));
			// onExit runs only when leaving the link as a whole, and always before the next
			// onEnter.
			if (it.link != null && it.link.onExit != null && (r == null || r.getGroup() != old.getGroup())) executeLink(it.link.onExit);
		}
		hovered = r;
		hoveredTop = top[0];
		if (r != null) {
			Item it = (Item) r.getPayload();
			if (it.type == T_BUTTON) ((GraphicalButton) it.widget).mouseEntered(moved(e, (Component) it.widget, it));
			if (it.link != null && it.link.onEnter != null && (old == null || r.getGroup() != old.getGroup())) executeLink(it.link.onEnter);
		}
		inhalt.repaint();
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		mouseMoved(e);
		if (!selecting) return;
		int y = e.getY();
		// While selecting outside the view, each drag event scrolls 10 pixels.
		if (scrolling && (y < 0 || y > viewHeight())) inhalt.setDelta(inhalt.delta + (y < 0 ? -10 : 10));
		selB = positionAt(e.getX(), y);
		inhalt.repaint();
	}

	@Override
	public void mousePressed(MouseEvent e) {
		// Focus comes first, so keys reach the clicked field or the selection copy.
		inhalt.requestFocusInWindow();
		mouseMoved(e);
		selA = selB = null;
		if (hovered == null) {
			if (dragging) {
				// On an empty place, starts a text selection; null where no text is near.
				selA = selB = positionAt(e.getX(), e.getY());
				selecting = selA != null;
			}
			inhalt.repaint();
			return;
		}
		Item it = (Item) hovered.getPayload();
		pressedItem = it;
		if (it.type == T_BUTTON) ((GraphicalButton) it.widget).mousePressed(moved(e, (Component) it.widget, it));
		else if (it.type == T_FIELD) {
			focusedField = (TextPanelTextfield) it.widget;
			// Puts the caret at the end of the clicked field's text.
			focusedField.setCaretPosition(focusedField.getText().length());
		} else if (it.type == T_CHOICE && !restricted) {
			((TextPanelChoiceBox) it.widget).handleClick(e.getX(), e.getY(), it.x, hoveredTop + it.y + it.h, true, true, true, true, this);
		}
		inhalt.repaint();
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		selecting = false;
		Item it = pressedItem;
		pressedItem = null;
		if (it == null) return;
		// Counts as inside when released over the pressed item or any item of its link, such as
		// pressing one word of a link and releasing on the next.
		boolean inside = hovered != null && (hovered.getPayload() == it || it.link != null && ((Item) hovered.getPayload()).link == it.link);
		if (it.type == T_BUTTON) {
			((GraphicalButton) it.widget).mouseReleased(moved(e, (Component) it.widget, it));
		} else if (inside && !restricted) {
			if (it.type == T_CHECK) toggle((TextPanelCheckbox) it.widget);
			else if (it.type == T_BOX) clicked(((ImageBox) it.widget).getClickFunction());
			else if (it.link != null) {
				boolean right = (e.getModifiers() & InputEvent.BUTTON3_MASK) != 0;
				// The right button runs the right-click command if the link has one, else the
				// normal command.
				clicked(right && it.link.rightCommand != null ? it.link.rightCommand : it.link.command);
			}
		}
		inhalt.repaint();
	}

	@Override
	public void mouseClicked(MouseEvent e) {
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
		// A synthetic move off every region clears the hover and runs onExit.
		mouseMoved(new MouseEvent(inhalt, MouseEvent.MOUSE_MOVED, e.getWhen(), 0, -1, -1, 0, false));
	}

	private void toggle(TextPanelCheckbox cb) {
		if (!cb.isEnabled()) return;
		// Grouped checkboxes (group id > 0) act as radio buttons: a click always checks, and the
		// others in the group are cleared.
		boolean on = cb.getGroupId() > 0 || !cb.isChecked();
		if (cb.getGroupId() > 0) {
			for (TextPanelCheckbox other : checkboxes.values()) {
				if (other != cb && other.getGroupId() == cb.getGroupId() && other.isChecked()) {
					other.setChecked(false);
					propertyChangeSupport.firePropertyChange("checkbox" + other.getId(), Boolean.TRUE, Boolean.FALSE);
				}
			}
		}
		boolean was = cb.isChecked();
		cb.setChecked(on);
		TextPanelOpacity o = opacities.get(cb.getOpacityToggleName());
		// The toggle opacity is a percentage, so 40 gives 0.4 while checked. -1 when unchecked
		// leaves the items unfaded.
		if (o != null && cb.getToggleOpacity() >= 0) o.opacity = on ? cb.getToggleOpacity() / 100f : -1;
		propertyChangeSupport.firePropertyChange("checkbox" + cb.getId(), Boolean.valueOf(was), Boolean.valueOf(on));
		if (cb.getClickFunction() != null) executeLink(cb.getClickFunction());
	}

	/** The text position {paragraph, item, character} nearest to x,y of the view. */
	private int[] positionAt(int x, int y) {
		synchronized (this) {
			int[] best = null;
			for (int i = 0; i < paras.size(); i++) {
				Para p = paras.get(i);
				// yy is y in the paragraph's coordinates.
				int yy = y + inhalt.delta - p.top;
				for (int k = 0; k < p.flat.size(); k++) {
					Item it = p.flat.get(k);
					if ((it.type != T_TEXT && it.type != T_SPACE) || it.x < 0) continue;
					// The first item below the point ends the search, returning the last item
					// passed.
					if (it.y > yy && best != null) return best;
					if (it.y + it.h <= yy) {
						best = new int[] { i, k, it.text.length() };
						continue;
					}
					if (x >= it.x + it.w) {
						best = new int[] { i, k, it.text.length() };
						continue;
					}
					FontMetrics fm = metrics(it.font);
					int c = 0;
					// A character counts as passed once x is beyond its middle. With 10-pixel
					// letters, x = 14 into a word gives 1, since the second letter's middle is at
					// 15.
					while (c < it.text.length() && it.x + fm.stringWidth(it.text.substring(0, c + 1)) - fm.charWidth(it.text.charAt(c)) / 2 < x)
						c++;
					return new int[] { i, k, c };
				}
			}
			return best;
		}
	}

	/** The selected text; lines end with a line break. */
	public String getSelectedText() {
		if (selA == null || selB == null) return "";
		int[] from = compare(selA, selB) <= 0 ? selA : selB, to = from == selA ? selB : selA;
		StringBuilder b = new StringBuilder();
		synchronized (this) {
			for (int i = from[0]; i <= to[0] && i < paras.size(); i++) {
				Para p = paras.get(i);
				int lastY = Integer.MIN_VALUE;
				// Adds a line break between paragraphs, and where the items of one paragraph move
				// down to a lower line.
				if (i > from[0]) b.append('\n');
				for (int k = i == from[0] ? from[1] : 0; k < p.flat.size() && (i < to[0] || k <= to[1]); k++) {
					Item it = p.flat.get(k);
					if (it.type != T_TEXT && it.type != T_SPACE) continue;
					if (lastY != Integer.MIN_VALUE && it.y > lastY) b.append('\n');
					lastY = it.y;
					int a = i == from[0] && k == from[1] ? from[2] : 0;
					int e = i == to[0] && k == to[1] ? to[2] : it.text.length();
					if (a < e) b.append(it.text, a, e);
				}
			}
		}
		return b.toString();
	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
		if (!scrolling) return;
		// Scrolls 12 pixels times the scroll speed per notch: 36 at the default speed of 3.
		inhalt.setDelta(inhalt.delta + e.getWheelRotation() * scrollSpeed * 12);
	}

	@Override
	public void keyPressed(KeyEvent e) {
		// A focused field takes every key except page up and page down, which still scroll.
		if (focusedField != null && e.getKeyCode() != KeyEvent.VK_PAGE_UP && e.getKeyCode() != KeyEvent.VK_PAGE_DOWN) {
			focusedField.keyPressed(e);
			inhalt.repaint();
			return;
		}
		// Ctrl or Meta with C or Insert copies the selection.
		boolean ctrl = (e.getModifiers() & (InputEvent.CTRL_MASK | InputEvent.META_MASK)) != 0;
		if (ctrl && (e.getKeyCode() == KeyEvent.VK_C || e.getKeyCode() == KeyEvent.VK_INSERT)) {
			String text = getSelectedText();
			if (text.length() > 0) AppletUtils.setClipboardText(text);
			return;
		}
		if (!scrolling) return;
		// Arrow keys scroll 12 pixels times the speed; page keys scroll the view height less 20
		// pixels, at least 1.
		int line = Math.max(1, scrollSpeed * 12), page = Math.max(1, viewHeight() - 20);
		switch (e.getKeyCode()) {
		case KeyEvent.VK_UP:
			inhalt.setDelta(inhalt.delta - line);
			break;
		case KeyEvent.VK_DOWN:
			inhalt.setDelta(inhalt.delta + line);
			break;
		case KeyEvent.VK_PAGE_UP:
			inhalt.setDelta(inhalt.delta - page);
			break;
		case KeyEvent.VK_PAGE_DOWN:
			inhalt.setDelta(inhalt.delta + page);
			break;
		case KeyEvent.VK_HOME:
			inhalt.setDelta(0);
			break;
		case KeyEvent.VK_END:
			// End also starts following new lines again.
			startBottomFollowing(true);
			break;
		default:
		}
	}

	@Override
	public void keyReleased(KeyEvent e) {
		if (focusedField != null) focusedField.keyReleased(e);
	}

	/** Typed into a field of the panel, or ("quick write") into the channel window's input line. */
	@Override
	public void keyTyped(KeyEvent e) {
		if (focusedField != null) {
			focusedField.keyTyped(e);
			inhalt.repaint();
			return;
		}
		char c = e.getKeyChar();
		Frame frame = getParentWindow();
		// Quick write: printable characters typed without Ctrl, Meta or Alt go to the input line
		// of a channel window, which then takes the focus. 127 is Delete.
		if (qwEnabled && frame instanceof GroupFrame && c >= ' ' && c != KeyEvent.CHAR_UNDEFINED && c != 127
				&& (e.getModifiers() & (InputEvent.CTRL_MASK | InputEvent.META_MASK | InputEvent.ALT_MASK)) == 0) {
			((GroupFrame) frame).pasteTextInTextField(String.valueOf(c));
			((GroupFrame) frame).moveFocusToTextField();
			e.consume();
		}
	}

	@Override
	public void adjustmentValueChanged(AdjustmentEvent e) {
		// Ignores the events that updateScrollbar causes itself.
		if (!adjusting && e.getValue() != inhalt.delta) inhalt.setDelta(e.getValue());
	}

	/** Events of the pulldown pages this panel opened: a closed page is no longer the last one. */
	@Override
	public void propertyChange(PropertyChangeEvent e) {
		if ("CLOSE_PULLDOWN".equals(e.getPropertyName()) && e.getNewValue() instanceof Integer
				&& ((Integer) e.getNewValue()).intValue() == lastCreatedPulldownID) lastCreatedPulldownID = 0;
		inhalt.repaint();
	}

	/** The window lost the focus: no hover state remains. */
	public void windowDeactivated() {
		// A move off the panel clears the hover and runs onExit.
		if (hovered != null) mouseMoved(new MouseEvent(inhalt, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, -1, -1, 0, false));
		pressedItem = null;
		selecting = false;
	}

	// ------------------------------------------------------------------ the panel

	@Override
	public void doLayout() {
		int w = getWidth(), h = getHeight();
		// a panel with no bounds of its own (TextPanelSprite2 sizes only its content) keeps its content's size
		if (w <= 0 || h <= 0) return;
		Component bar = schieber.getComponent();
		// The bar is at least 12 wide, and 0 while hidden.
		int bw = bar.isVisible() ? Math.max(12, bar.getPreferredSize().width) : 0;
		// a panel without a bar of its own keeps the bar beside its bounds, where only a bar sprite shows it
		int x = !translucent || keepScrollbar ? w - bw : w;
		bar.setBounds(x, 0, bw, h);
		// Relayout only on a size change, because doLayout also runs from setBounds.
		if (inhalt.getWidth() != x || inhalt.getHeight() != h) {
			inhalt.setBounds(0, 0, Math.max(0, x), h);
			inhalt.requestRelayout();
		}
	}

	/** Lays the parts out also when the panel has no peer (painted by a stage or sprite). */
	@Override
	public void setBounds(int x, int y, int w, int h) {
		super.setBounds(x, y, w, h);
		doLayout();
	}

	@Override
	public void update(Graphics g) {
		paint(g);
	}

	/** Without a peer (painted by a stage or sprite) the text is painted directly. */
	@Override
	public void paintAll(Graphics g) {
		if (!isDisplayable()) inhalt.paint(g);
		else super.paintAll(g);
	}

	@Override
	public Dimension getPreferredSize() {
		if (forcedSize != null) return new Dimension(forcedSize);
		if (isPreferredSizeSet()) return super.getPreferredSize();
		return inhalt.getPreferredSize();
	}

	@Override
	public Dimension getMinimumSize() {
		return forcedSize != null ? new Dimension(forcedSize) : super.getMinimumSize();
	}

	/** A fixed size for this panel. */
	public void forceSize(int w, int h) {
		forcedSize = new Dimension(w, h);
		setSize(w, h);
	}

	public Dimension getForcedSize() {
		return forcedSize != null ? new Dimension(forcedSize) : getSize();
	}

	@Override
	public void setFont(Font f) {
		super.setFont(f);
		// Before the content exists, only the component's font is set.
		if (f == null || inhalt == null) return;
		fontName = f.getFamily();
		STANDARDFONTSIZE = f.getSize();
		inhalt.requestRelayout();
	}

	public void setFontName(String name) {
		fontName = name != null ? name : AppletUtils.defaultFontFamily;
		inhalt.requestRelayout();
	}

	public String getFontName() {
		return fontName;
	}

	/** Size of the font empty lines get. */
	public void setLineBreakFontSize(float size) {
		// The size is rounded to whole points.
		breakLineFont = AppletUtils.findFont(fontName, false, false, Math.round(size));
		inhalt.requestRelayout();
	}

	public void setBackgroundColor(Color c) {
		backgroundColor = c;
		// From now on the colour is painted in translucent mode too.
		backgroundColorPaint = true;
		if (!translucent) setBackground(c);
		inhalt.repaint();
	}

	public Color getBackgroundColor() {
		return backgroundColor;
	}

	/** Paints the background colour also when a sprite or stage paints the panel. */
	public void setBackgroundColorPaint(boolean b) {
		backgroundColorPaint = b;
	}

	public void setStandardTextColor(Color c) {
		standardTextColor = c;
		inhalt.repaint();
	}

	public Color getStandardTextColor() {
		return standardTextColor;
	}

	/** Colour of links under the mouse. */
	public void setLinkHighlightColor(Color c) {
		linkHighlightColor = c;
	}

	public void setBorderColor(Color c) {
		borderColor = c;
		inhalt.repaint();
	}

	public void setBorders(boolean top, boolean left, boolean bottom, boolean right) {
		borderTop = top;
		borderLeft = left;
		borderBottom = bottom;
		borderRight = right;
		inhalt.repaint();
	}

	public void setBorders(boolean all) {
		setBorders(all, all, all, all);
	}

	public void setColorCodeRed(String code) {
		colorCodeRed = code;
	}

	public void setColorCodeGreen(String code) {
		colorCodeGreen = code;
	}

	public void setColorCodeBlue(String code) {
		colorCodeBlue = code;
	}

	public String getColorCodeRed() {
		return colorCodeRed;
	}

	public String getColorCodeGreen() {
		return colorCodeGreen;
	}

	public String getColorCodeBlue() {
		return colorCodeBlue;
	}

	/** Takes colours, fonts, borders and colour codes of another panel. */
	public void copyDesignFrom(TextPanel o) {
		backgroundColor = o.backgroundColor;
		standardTextColor = o.standardTextColor;
		linkHighlightColor = o.linkHighlightColor;
		borderColor = o.borderColor;
		colorCodeRed = o.colorCodeRed;
		colorCodeGreen = o.colorCodeGreen;
		colorCodeBlue = o.colorCodeBlue;
		fontName = o.fontName;
		STANDARDFONTSIZE = o.STANDARDFONTSIZE;
		breakLineFont = o.breakLineFont;
		updateEmbeddedComponentsDesign();
		inhalt.requestRelayout();
	}

	/** Gives the embedded text fields the panel's text colour again. */
	public void updateEmbeddedComponentsDesign() {
		for (TextPanelTextfield f : textfields.values())
			f.setForeground(standardTextColor);
		inhalt.repaint();
	}

	/** Background image (null clears it) with its intensity 0..100 over the background colour. */
	public void setBackgroundImage(KImage img, int intensity) {
		backgroundImage = img == KImage.NULLIMAGE ? null : img;
		backgroundIntensity = intensity;
		inhalt.repaint();
	}

	public void setBackgroundImage(String name, KImage img, int intensity) {
		backgroundImageName = name != null ? name : "";
		setBackgroundImage(img, intensity);
	}

	public String getBackgroundImageName() {
		return backgroundImageName;
	}

	public void setBackgroundPainter(BackgroundPainter p) {
		backgroundPainter = p;
		inhalt.repaint();
	}

	public BackgroundPainter getBackgroundPainter() {
		return backgroundPainter;
	}

	/** A nine-slice box painted as the background. */
	public void setBgImageBox(ImageBox box) {
		bgImageBox = box;
		inhalt.repaint();
	}

	/** Snow falls over the text; big: bigger flakes. */
	public void setSnowEnabled(boolean on, boolean big) {
		snow = on ? new FirePainter(200, big) : null;
		inhalt.repaint();
		// snowTick repaints every 50 ms until snow is switched off.
		if (on) snowTick();
	}

	private void snowTick() {
		// Ends the chain once snow is null.
		if (snow == null) return;
		AppletUtils.runAfterDelay(50, new Runnable() {
			@Override
			public void run() {
				inhalt.repaint();
				snowTick();
			}
		});
	}

	public void setPaddingLeft(int p) {
		paddingLeft = p;
		inhalt.requestRelayout();
	}

	public void setPaddingRight(int p) {
		paddingRight = p;
		inhalt.requestRelayout();
	}

	public void setPaddingTop(int p) {
		paddingTop = p;
		inhalt.requestRelayout();
	}

	public void setPaddingBottom(int p) {
		paddingBottom = p;
		inhalt.requestRelayout();
	}

	/** Never show the scroll bar. */
	public void disallowScrollbar() {
		scrollbarAllowed = false;
		schieber.setVisible(false);
		doLayout();
	}

	/** Removes the button bars set by the text; the panel's scroll bar stays. */
	public void removeBars() {
		bgImageBox = null;
	}

	/** Whether the mouse wheel and the keys scroll. */
	public void setScrolling(boolean b) {
		scrolling = b;
	}

	/** Whether dragging the mouse selects text. */
	public void setDragging(boolean b) {
		dragging = b;
	}

	public void setScrollSpeed(int speed) {
		// At least 1.
		scrollSpeed = Math.max(1, speed);
	}

	public int getScrollSpeed() {
		return scrollSpeed;
	}

	/** Extra room below the last line, for the table-style lines with a prefix. */
	public void setAddionalScrollAreaEnabled(boolean b) {
		if (additionalScrollArea != b) {
			additionalScrollArea = b;
			inhalt.requestRelayout();
		}
	}

	/** Markup put before and after every printed line (null: none). */
	public void setDefaultPrefix(String prefix, String suffix) {
		defaultPrefix = prefix;
		defaultSuffix = suffix;
	}

	public void setDefaultFormValue(String value) {
		defaultFormValue = value;
	}

	public void setPlaySounds(boolean b) {
		playSounds = b;
	}

	/** A scroll bar of AWT (true) or of Swing (false). */
	public void setUseAwtScrollbars(boolean awt) {
		if (awt == useAwtScrollbars) return;
		useAwtScrollbars = awt;
		remove(schieber.getComponent());
		schieber.removeAdjustmentListener(this);
		// The new bar starts hidden; updateScrollbar shows it when the text needs it.
		schieber = awt ? new ScrollbarWrapper() : new ScrollBarAdapter();
		schieber.addAdjustmentListener(this);
		schieber.setVisible(false);
		add(schieber.getComponent());
		updateScrollbar();
	}

	public boolean isUseAwtScrollbars() {
		return useAwtScrollbars;
	}

	/** The panel is painted by a sprite or stage (translucent: no background unless asked for; keepScrollbar: it still shows its scroll bar, else only a bar sprite that holds it does). */
	public void setTranslutientModeEnabled(boolean enabled, boolean keepScrollbar) {
		translucent = enabled;
		this.keepScrollbar = keepScrollbar;
		// Without keepScrollbar the bar is hidden, and doLayout places it beside the bounds.
		if (enabled && !keepScrollbar) schieber.setVisible(false);
		inhalt.repaint();
	}

	/** The panel lives on a stage as the given sprite; repaints go to the stage. */
	public void setStage(Stage stage, TextPanelSprite sprite) {
		this.stage = stage;
		this.stageRootSprite = sprite;
		// From now on, repaints go to the whole stage.
		if (stage != null) inhalt.setRepaintComponent(stage);
	}

	public Stage getStage() {
		return stage;
	}

	public TextPanelSprite getStageRootSprite() {
		return stageRootSprite;
	}

	public EventDelegator getEventDelegator() {
		return eventDelegator;
	}

	public void setParentWindow(Frame frame) {
		parentWindow = frame;
		// A window that implements PrivateFrameParent also becomes the semantic parent passed to
		// command interceptors.
		if (frame instanceof PrivateFrameParent) semanticParent = (PrivateFrameParent) frame;
	}

	public void setParentWindow(Frame frame, PrivateFrameParent parent) {
		parentWindow = frame;
		semanticParent = parent;
	}

	/** The owning window: the one set, else the frame the panel is in. */
	public Frame getParentWindow() {
		if (parentWindow != null) return parentWindow;
		Container c = parentContainer != null ? parentContainer : getParent();
		// null when the panel is in no frame.
		while (c != null && !(c instanceof Frame))
			c = c.getParent();
		return (Frame) c;
	}

	public PrivateFrameParent getSemanticParent() {
		return semanticParent;
	}

	/** The container the panel belongs to where it is not its AWT parent. */
	public void setParent(Container c) {
		parentContainer = c;
	}

	public GroupChat getGroupChatInstance() {
		return gc;
	}

	public String getHoverAreaID() {
		return globalHoverAreaID != null ? globalHoverAreaID : hoverAreaID;
	}

	public void setGlobalHoverAreaID(String id) {
		globalHoverAreaID = id;
	}

	public InstantWhoisTarget getInstantWhoisTarget() {
		return instantWhoisTarget;
	}

	public InstantWhoisTarget getOverlappingTarget() {
		return overlappingTarget;
	}

	public void setOverlappingTarget(InstantWhoisTarget t) {
		overlappingTarget = t;
	}

	public void setLastCreatedPulldownID(int id) {
		lastCreatedPulldownID = id;
	}

	/** What the panel shows ("chatarea"); nothing here asks it. */
	public void setSourceId(String id) {
	}

	public void setHeaderBoxIndex(int i) {
		headerBoxIndex = i;
	}

	public int getHeaderBoxIndex() {
		return headerBoxIndex;
	}

	public boolean isDebug() {
		return inhalt.isDebugMode();
	}

	/** Typing into the panel no longer goes to the input line ("quick write"), while a game owns the panel. */
	public void disableQW() {
		qwEnabled = false;
	}

	public void enableQW() {
		qwEnabled = true;
	}

	@Override
	public GraphicalButton getButton(int id) {
		return buttons.get(id);
	}

	public TextPanelCheckbox getCheckbox(int id) {
		return checkboxes.get(id);
	}

	public TextPanelTextfield getTextField(int id) {
		return textfields.get(id);
	}

	/** Keeps the JSON data loaded for the next printReplace. */
	public void setKeepJsonCacheOnce() {
		keepJsonCacheOnce = true;
	}

	/** Loads a JSON array (or object) from url in the background and hands it to cb on the event thread. */
	public void getJsonDataAsync(final String url, final JsonCallback cb) {
		// The cache is read now, on the caller's thread; the load itself runs on the general
		// executor.
		final String cached = jsonCache.get(url);
		AppletUtils.runOnGeneralExecutor(new Runnable() {
			@Override
			public void run() {
				String raw = cached;
				JSONArray array;
				try {
					if (raw == null) {
						// Relative URLs are resolved against the chat's code base.
						URL u = gc != null && !url.contains("://") ? new URL(new URL(gc.getCodeBaseString()), url) : new URL(url);
						InputStream in = u.openStream();
						try {
							raw = StringUtil.readStreamText(in, "UTF-8");
						} finally {
							in.close();
						}
						// Cached before parsing, so text that fails to parse stays cached too.
						jsonCache.put(url, raw);
					}
					Object o = new JSONParser().parse(raw);
					// A single object is wrapped in an array of one.
					if (o instanceof JSONArray) array = (JSONArray) o;
					else {
						array = new JSONArray();
						array.add(o);
					}
				} catch (Exception e) {
					// Any failure gives [{"error": message}] instead of an exception.
					array = new JSONArray();
					org.json.simple.JSONObject err = new org.json.simple.JSONObject();
					err.put("error", String.valueOf(e.getMessage()));
					array.add(err);
				}
				// When nothing was loaded, the callback gets the URL as the raw text.
				final String r = raw == null ? url : raw;
				final JSONArray a = array;
				AppletUtils.runLater(new Runnable() {
					@Override
					public void run() {
						cb.processResult(r, a);
					}
				});
			}
		});
	}

	// ------------------------------------------------------------------ sprites

	/** Starts a sprite; one that is not detached from the text takes its place after the last line. */
	public void addSprite(ITextPanelSprite sprite) {
		synchronized (this) {
			sprites.add(sprite);
			if (!sprite.isDetachedFromText()) {
				Para p = new Para();
				// raw "", so the sprite's line does not count towards ONE_AREA_MAXTEXTSIZE.
				p.raw = "";
				Item it = new Item(T_SPRITE);
				it.widget = sprite;
				p.block.items.add(it);
				paras.add(p);
			}
		}
		relayoutLater();
	}

	private void removeSprite(ITextPanelSprite s) {
		boolean removed;
		synchronized (this) {
			removed = sprites.remove(s);
			for (int i = paras.size() - 1; i >= 0; i--) {
				Para p = paras.get(i);
				// Drops the line that holds only this sprite.
				if (p.block.items.size() == 1 && p.block.items.get(0).widget == s) paras.remove(i);
			}
		}
		// Killed only when it was still running, so only once.
		if (removed) s.kill();
		// No repaint here; the next layout lays out every line.
		relayout = true;
	}

	/** The running sprite with that name, or null. */
	public ITextPanelSprite getSprite(String name) {
		synchronized (this) {
			for (ITextPanelSprite s : sprites)
				if (name.equals(s.getName())) return s;
		}
		return null;
	}

	/** A copy of the running sprites. */
	public List<ITextPanelSprite> getSprites() {
		synchronized (this) {
			// A copy, so callers may iterate over it while sprites come and go.
			return new ArrayList<ITextPanelSprite>(sprites);
		}
	}
}
