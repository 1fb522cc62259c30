package unnamed;

import ani.PaintContext;
import ani.Sprite;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * Paints a soft shadow under a sprite: rings that fade out over the radius, moved by the offset.
 */
public class ShadowDecorator implements SpriteDecorator {
	private final ShadowSpec spec;

	public ShadowDecorator(ShadowSpec spec) {
		this.spec = spec;
	}

	@Override
	public void paintBefore(PaintContext pc, Sprite sprite) {
		final Graphics2D g = pc.getGraphics();
		final Color c = spec.color;
		// The rings overlap, so the alpha adds up towards the sprite's edge and fades outwards.
		final int alpha = Math.max(1, c.getAlpha() / (spec.radius + 1));
		g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha));
		// Rings are painted from the widest, radius pixels out, down to i = 0, which covers the
		// sprite's own bounds. With alpha 200 and radius 9, each ring adds 20. The max keeps every
		// ring at alpha 1 or more.
		for (int i = spec.radius; i >= 0; i--) {
			g.fillRoundRect(spec.offsetX - i, spec.offsetY - i, sprite.getWidth() + 2 * i,
					sprite.getHeight() + 2 * i, 2 * i, 2 * i);
		}
	}

	@Override
	public void paintAfter(PaintContext pc, Sprite sprite) {
	}
}
