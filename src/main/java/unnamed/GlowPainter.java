package unnamed;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;

/**
 * Paints a glow around a shape: bands of colour that reach out from its edge, each colour at its
 * fraction of the glow's width, the outermost painted first. The shape itself is filled afterwards.
 */
public class GlowPainter {
	/** A white outline that fades out. */
	public static final float[] outlineFractions = { 0f, 0.3f, 0.6f, 1f };
	public static final Color[] outlineColors = { new Color(255, 255, 255, 255), new Color(255, 255, 255, 255),
			new Color(255, 255, 255, 60), new Color(255, 255, 255, 0) };
	/** A warm glow for a selected box. */
	public static final float[] glowFractions = { 0f, 0.5f, 1f };
	public static final Color[] glowColors = { new Color(255, 220, 100, 200), new Color(255, 220, 100, 90),
			new Color(255, 220, 100, 0) };

	public static void paintGlow(Graphics2D g, Shape shape, float width, float[] fractions, Color[] colors) {
		// Without fractions or colours nothing is painted.
		if (colors == null || fractions == null)
			return;
		final Stroke stroke = g.getStroke();
		final Paint paint = g.getPaint();
		// Widest band first, so the narrower ones are drawn over it. There are only as many bands
		// as the shorter array has.
		for (int i = Math.min(fractions.length, colors.length) - 1; i >= 0; i--) {
			g.setColor(colors[i]);
			// The stroke is centred on the edge, hence twice the reach; +1 keeps a zero fraction
			// one pixel wide. Example: width 10 and fraction 0.5 give an 11 px stroke reaching 5.5
			// px out.
			g.setStroke(new BasicStroke(2 * width * fractions[i] + 1, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			g.draw(shape);
		}
		g.setStroke(stroke);
		// Restoring the paint also undoes the colour set in the loop.
		g.setPaint(paint);
	}
}
