package ani;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.util.ArrayDeque;

/**
 * The state of one frame of a Stage: its graphics with a stack of transform, clip and opacity,
 * the frame time and the mouse position in stage coordinates.
 */
public class PaintContext {

	private final Graphics2D g;
	private final long nanoTime;
	private final int mouseX, mouseY;
	/** The opacity fixed by applyOpacity; setOpacity is relative to it. */
	private float baseOpacity = 1f;
	private float opacity = 1f;
	private final ArrayDeque<Object[]> saved = new ArrayDeque<Object[]>();

	public PaintContext(Graphics2D g, long nanoTime, int mouseX, int mouseY) {
		this.g = g;
		this.nanoTime = nanoTime;
		this.mouseX = mouseX;
		this.mouseY = mouseY;
	}

	public Graphics2D getGraphics() {
		return g;
	}

	public long getNanoTime() {
		return nanoTime;
	}

	public int getMouseXPos() {
		return mouseX;
	}

	public int getMouseYPos() {
		return mouseY;
	}

	/** Remembers transform, clip and opacity; reset() goes back to them. */
	public void save() {
		// Both opacities are kept, since applyOpacity changes the base that later opacities are
		// relative to.
		saved.push(new Object[] { g.getTransform(), g.getClip(), baseOpacity, opacity });
	}

	public void reset() {
		// Each reset must pair with an earlier save; ArrayDeque.pop throws on an empty stack.
		Object[] s = saved.pop();
		g.setTransform((AffineTransform) s[0]);
		g.setClip((Shape) s[1]);
		baseOpacity = (Float) s[2];
		// setOpacity rebuilds the composite from the restored base.
		setOpacity((Float) s[3]);
	}

	public void translate(double x, double y) {
		g.translate(x, y);
	}

	/** Rotates by the angle in radians around the point. */
	public void rotate(float angle, int x, int y) {
		g.rotate(angle, x, y);
	}

	public void scale(float x, float y) {
		g.scale(x, y);
	}

	public Shape getClip() {
		return g.getClip();
	}

	public void setClip(Shape clip) {
		g.setClip(clip);
	}

	public float getOpacity() {
		return opacity;
	}

	public void setOpacity(float opacity) {
		// Clamped to 0..1; the composite alpha is base times this, e.g. base 0.5 and opacity 0.4
		// paint at 0.2.
		this.opacity = Math.max(0f, Math.min(1f, opacity));
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, baseOpacity * this.opacity));
	}

	/** Fixes the current opacity, so later opacities are fractions of it. */
	public void applyOpacity() {
		// The composite stays the same; e.g. a sprite fixed at 0.5 that then sets 0.5 paints at
		// 0.25.
		baseOpacity *= opacity;
		opacity = 1f;
	}
}
