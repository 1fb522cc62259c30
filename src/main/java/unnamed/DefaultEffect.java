/*
 * Gives Axis implementations no-op defaults: paint context and sprite binding are ignored, neither
 * fixed nor dynamic is reported, and clone is shallow.
 */
package unnamed;

import ani.PaintContext;
import ani.Sprite;

public abstract class DefaultEffect implements Axis
{

	@Override
	public void setPaintContext(final PaintContext ctx) {
	}

	@Override
	public boolean isFixed() {
		return false;
	}

	@Override
	public void bind(final Sprite sprite) {
	}

	@Override
	public DefaultEffect clone() throws CloneNotSupportedException {
		return (DefaultEffect) super.clone();
	}

	@Override
	public boolean isDynamic() {
		return false;
	}
}
