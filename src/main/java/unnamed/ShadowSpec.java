package unnamed;

import java.awt.Color;

/**
 * A drop shadow: its colour, how far it fades out, and how far it is moved from the sprite.
 */
public class ShadowSpec {
	public final Color color;
	/**
	 * Pixels the shadow reaches beyond the sprite's edge; radius + 1 rings are painted.
	 */
	public final int radius;
	public final int offsetX;
	public final int offsetY;

	public ShadowSpec(Color color, int radius, int offsetX, int offsetY) {
		this.color = color;
		this.radius = radius;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}
}
