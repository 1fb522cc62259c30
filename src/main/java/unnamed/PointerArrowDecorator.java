package unnamed;

import ani.PaintContext;
import ani.Sprite;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;

/**
 * Paints a small arrow on the edge of a sprite that points at a spot outside it. The spot is given
 * relative to the sprite's top left corner and may change while the sprite is shown.
 */
public class PointerArrowDecorator implements SpriteDecorator {
	private final Point target;
	private final int width;
	private final int height;
	private Color color = Color.WHITE;

	public PointerArrowDecorator(Point target, int width, int height) {
		// The Point is kept, not copied, so the caller can move the spot later.
		this.target = target;
		this.width = width;
		this.height = height;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	@Override
	public void paintBefore(PaintContext pc, Sprite sprite) {
		final int w = sprite.getWidth();
		final int h = sprite.getHeight();
		final int half = width / 2;
		// The arrow sits on the edge the spot lies beyond, as close to the spot as the edge allows.
		final int x = Math.max(half, Math.min(w - half, target.x));
		// Clamped so the arrow's base stays on the edge. With h = 100 and width 20, a spot at y =
		// 5 gives y = 10. A sprite narrower than the arrow gets half.
		final int y = Math.max(half, Math.min(h - half, target.y));
		final Polygon arrow = new Polygon();
		// Left and right are checked first, so a spot beyond a corner gets its arrow on a side
		// edge.
		if (target.x < 0) {
			arrow.addPoint(0, y - half);
			// The tip reaches height pixels outside the sprite, and width is the arrow's base.
			arrow.addPoint(-height, y);
			arrow.addPoint(0, y + half);
		} else if (target.x > w) {
			arrow.addPoint(w, y - half);
			arrow.addPoint(w + height, y);
			arrow.addPoint(w, y + half);
		} else if (target.y < 0) {
			arrow.addPoint(x - half, 0);
			arrow.addPoint(x, -height);
			arrow.addPoint(x + half, 0);
		} else if (target.y > h) {
			arrow.addPoint(x - half, h);
			arrow.addPoint(x, h + height);
			arrow.addPoint(x + half, h);
		} else {
			// The spot is inside the sprite, so no arrow is painted.
			return;
		}
		final Graphics2D g = pc.getGraphics();
		g.setColor(color);
		g.fillPolygon(arrow);
	}

	@Override
	public void paintAfter(PaintContext pc, Sprite sprite) {
	}
}
