package unnamed;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.RoundRectangle2D;

/**
 * Java2D helpers for alpha, antialiasing, transforms and outlined text. All take a Graphics, which
 * must be a Graphics2D.
 */
public class GraphicsUtil {
	/**
	 * Cleared by AppletUtils once the nano clock fails.
	 */
	public static volatile boolean useNanoTime = true;
	public static boolean transformsSupported = true;
	/**
	 * Paints the frame rate counters (FPSPainter).
	 */
	public static boolean showFps = false;

	/**
	 * Reads System.nanoTime whatever useNanoTime holds.
	 */
	public static long currentNanos() {
		return System.nanoTime();
	}

	/**
	 * The alpha of the current composite; 1 unless it is an AlphaComposite.
	 */
	public static float getAlpha(Graphics g) {
		Composite c = ((Graphics2D) g).getComposite();
		// Any other composite counts as fully opaque.
		return c instanceof AlphaComposite ? ((AlphaComposite) c).getAlpha() : 1f;
	}

	/**
	 * Paints over what is there with the given alpha, kept within 0 to 1.
	 */
	public static void setAlpha(Graphics g, float alpha) {
		((Graphics2D) g).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.max(0f, Math.min(1f, alpha))));
	}

	/**
	 * Same as setAlpha: the new alpha replaces the current one rather than multiplying with it.
	 */
	public static void applyFade(Graphics g, float alpha) {
		setAlpha(g, alpha);
	}

	public static float getOpacity(Graphics g) {
		return getAlpha(g);
	}

	public static void setOpacity(Graphics g, float opacity) {
		setAlpha(g, opacity);
	}

	public static boolean isAntialias(Graphics g) {
		// An unset hint (null) reads as off.
		return RenderingHints.VALUE_ANTIALIAS_ON.equals(((Graphics2D) g).getRenderingHint(RenderingHints.KEY_ANTIALIASING));
	}

	public static boolean getAntialias(Graphics g) {
		return isAntialias(g);
	}

	/**
	 * Switches antialiasing of shapes and text together.
	 */
	public static void setAntialias(Graphics g, boolean enable) {
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, enable ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
		applyTextHints(g, enable);
	}

	public static void setAntialiasing(Graphics g, boolean enable) {
		setAntialias(g, enable);
	}

	public static void applyAntialiasing(Graphics g, boolean enable) {
		setAntialias(g, enable);
	}

	public static void applyTextHints(Graphics g, boolean enable) {
		((Graphics2D) g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, enable ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
	}

	/**
	 * Antialiasing plus quality rendering and bilinear image scaling, or all of them off.
	 */
	public static void setQualityHints(Graphics g, boolean quality) {
		Graphics2D g2 = (Graphics2D) g;
		// Also switches text antialiasing, through setAntialias.
		setAntialias(g, quality);
		g2.setRenderingHint(RenderingHints.KEY_RENDERING, quality ? RenderingHints.VALUE_RENDER_QUALITY : RenderingHints.VALUE_RENDER_SPEED);
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, quality ? RenderingHints.VALUE_INTERPOLATION_BILINEAR : RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
	}

	public static void applyScale(Graphics g, double sx, double sy) {
		((Graphics2D) g).scale(sx, sy);
	}

	/**
	 * Where the origin of g lies on the device, i.e. the translation of its transform.
	 */
	public static Point getTranslation(Graphics g) {
		AffineTransform t = ((Graphics2D) g).getTransform();
		// Cut to int; scale and rotation of the transform are left out.
		return new Point((int) t.getTranslateX(), (int) t.getTranslateY());
	}

	/**
	 * Draws text with an outline of the given width at baseline y. The text is centred on x, or
	 * starts at x when it begins with "L:" (which is not drawn). Without an outline colour the
	 * outline is black or white, whichever stands out from the text colour.
	 */
	public static void drawOutlinedText(Graphics g, float alpha, String text, int x, int y, int outlineWidth, int fontSize,
			boolean bold, boolean italic, Color color, Color outlineColor) {
		Font oldFont = g.getFont();
		float oldAlpha = getAlpha(g);
		boolean left = text.startsWith("L:");
		// The prefix is cut before measuring, so it does not shift the centring.
		if (left) text = text.substring(2);
		g.setFont(oldFont.deriveFont((bold ? Font.BOLD : Font.PLAIN) | (italic ? Font.ITALIC : Font.PLAIN), (float) fontSize));
		// Measured in the new font, which is why the font is set first.
		if (!left) x -= g.getFontMetrics().stringWidth(text) / 2;
		if (outlineColor == null) {
			// Weighted brightness on 0 to 255 (0.299, 0.587, 0.114). Yellow (255,255,0) gives 225,
			// so it gets a black outline; blue (0,0,255) gives 29, so it gets a white one.
			int brightness = (color.getRed() * 299 + color.getGreen() * 587 + color.getBlue() * 114) / 1000;
			outlineColor = brightness > 127 ? Color.BLACK : Color.WHITE;
		}
		// Multiplies with the alpha already set, so text on a faded layer fades with it.
		setAlpha(g, oldAlpha * alpha);
		OutlineRenderer.drawOutlined(g, x, y, text, outlineWidth, new Color[] { color, outlineColor });
		// Alpha and font go back to what the caller had.
		setAlpha(g, oldAlpha);
		g.setFont(oldFont);
	}

	/**
	 * Fills a box with bg and draws its border in the border colour. corners is a bit set of the
	 * rounded corners (1 top left, 2 top right, 4 bottom left, 8 bottom right; 15 all) with the
	 * given radius; the others stay square.
	 */
	public static void paintRoundedBox(Graphics g, Color bg, Color border, int x, int y, int width, int height, int radius, int corners) {
		Graphics2D g2 = (Graphics2D) g;
		Color oldColor = g.getColor();
		Shape fill = roundedBox(x, y, width, height, radius, corners);
		// One pixel smaller, because a stroked rectangle reaches one pixel past width and height
		// on the right and at the bottom.
		Shape outline = roundedBox(x, y, width - 1, height - 1, radius, corners);
		g2.setColor(bg);
		g2.fill(fill);
		g2.setColor(border);
		g2.draw(outline);
		g2.setColor(oldColor);
	}

	private static Shape roundedBox(int x, int y, int width, int height, int radius, int corners) {
		// A radius of zero or less, or no rounded corner, gives a plain rectangle.
		if (radius <= 0 || corners == 0) return new Rectangle(x, y, width, height);
		// Arc width and height are diameters, hence radius * 2.
		Area area = new Area(new RoundRectangle2D.Float(x, y, width, height, radius * 2, radius * 2));
		// The radius-sized corner squares in bit order: top left 1, top right 2, bottom left 4,
		// bottom right 8.
		int[][] squares = { { x, y }, { x + width - radius, y }, { x, y + height - radius }, { x + width - radius, y + height - radius } };
		for (int i = 0; i < 4; i++) {
			// A corner whose bit is clear is squared off by adding its square to the shape.
			if ((corners & (1 << i)) == 0) area.add(new Area(new Rectangle(squares[i][0], squares[i][1], radius, radius)));
		}
		return area;
	}
}
