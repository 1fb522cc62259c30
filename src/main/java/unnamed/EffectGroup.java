/*
 * Holds a list of child animations and hands them to a sprite's paint context, repainting the
 * sprite's stage when it has one. The add methods append children and return the group, so calls
 * can chain.
 */
package unnamed;

import ani.Sprite;

import java.util.ArrayList;
import java.util.List;

public abstract class EffectGroup implements Animation, Cloneable
{
	public List<Animation> effects = new ArrayList<Animation>();

	public void detachFrom(final Sprite sprite) {
		// Removes the group itself from the sprite, then adds its child effects.
		sprite.ctx.remove(this);
		applyTo(sprite);
		if (sprite.getStage() != null) {
			sprite.getStage().repaint();
		}
	}

	public void applyTo(final Sprite sprite) {
		if (this.effects != null) {
			// The context gets an array built at this moment, so children added to the group later
			// are not part of this call.
			final Animation[] effs = this.effects.toArray(new Animation[this.effects.size()]);
			sprite.ctx.addAnimation(effs);
			if (sprite.getStage() != null) {
				sprite.getStage().repaint();
			}
		}
	}

	@Override
	public Animation add(final Animation[] effects) {
		for (final Animation current : effects) {
			this.effects.add(current);
		}
		return this;
	}

	@Override
	public Animation add(final Animation effect) {
		this.effects.add(effect);
		return this;
	}

	@Override
	public EffectGroup clone() throws CloneNotSupportedException {
		final EffectGroup copy = (EffectGroup) super.clone();
		if (this.effects != null) {
			// New list holding the same animation objects: adding to the copy leaves the original
			// untouched, but the children themselves stay shared.
			copy.effects = new ArrayList<Animation>(this.effects);
		}
		return copy;
	}

	@Override
	public void release(final Sprite sprite) {
	}

	/**
	 * The stage is looked up when the timer fires, so the repaint is skipped if the sprite has no
	 * stage by then.
	 */
	public void repaintAfter(final long delay, final Sprite sprite) {
		AppletUtils.runAfterDelay(delay, new Runnable() {

			@Override
			public void run() {
				if (sprite.getStage() != null) {
					sprite.getStage().repaint();
				}
			}
		});
	}
}
