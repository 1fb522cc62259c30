/*
 * Named animation group: animating it only adds its children to the sprite's context, ignoring the
 * paint context and callback.
 */
package unnamed;

import ani.PaintContext;
import ani.Sprite;

public class NamedEffect extends EffectGroup
{
	private final String name;

	public NamedEffect(final String name) {
		super();
		this.name = name;
	}

	@Override
	public void animate(final PaintContext ctx, final Callback2 parent, final Sprite sprite) {
		applyTo(sprite);
	}

	public String getName() {
		return this.name;
	}

}
