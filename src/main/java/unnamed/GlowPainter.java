package unnamed;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;

/**
 * Paints a soft glow around a shape: strokes of falling width, coloured along a gradient from the
 * outside (fraction 0) to the shape's edge (fraction 1).
 */
public class GlowPainter {
	/**
	 * A faint dark outline, as around outlined boxes.
	 */
	public static final Color[] outlineColors = { new Color(0, 0, 0, 0), new Color(0, 0, 0, 90) };
	public static final float[] outlineFractions = { 0f, 1f };
	/**
	 * A yellow glow, as around selected boxes.
	 */
	public static final Color[] glowColors = { new Color(255, 200, 0, 0), new Color(255, 220, 0, 110), new Color(255, 255, 160, 220) };
	public static final float[] glowFractions = { 0f, 0.6f, 1f };

	/**
	 * The paint and stroke of g are kept.
	 */
	public static void paintGlow(Graphics2D g, Shape shape, float width, float[] fractions, Color[] colors) {
		Paint oldPaint = g.getPaint();
		Stroke oldStroke = g.getStroke();
		int steps = Math.max(1, Math.round(width));
		for (int i = steps; i >= 1; i--) {
			g.setColor(colorAt(1f - (i - 1) / (float) steps, fractions, colors));
			g.setStroke(new BasicStroke(2f * width * i / steps, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			g.draw(shape);
		}
		g.setStroke(oldStroke);
		g.setPaint(oldPaint);
	}

	private static Color colorAt(float f, float[] fractions, Color[] colors) {
		int i = 1;
		while (i < fractions.length - 1 && f > fractions[i]) i++;
		float span = fractions[i] - fractions[i - 1];
		float t = span <= 0 ? 1f : Math.max(0f, Math.min(1f, (f - fractions[i - 1]) / span));
		Color a = colors[i - 1], b = colors[i];
		return new Color(Math.round(a.getRed() + (b.getRed() - a.getRed()) * t), Math.round(a.getGreen() + (b.getGreen() - a.getGreen()) * t),
				Math.round(a.getBlue() + (b.getBlue() - a.getBlue()) * t), Math.round(a.getAlpha() + (b.getAlpha() - a.getAlpha()) * t));
	}
}
