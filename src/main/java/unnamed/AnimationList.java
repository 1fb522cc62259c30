/*
 * Keeps one sprite's animation list and a table of paint properties, and turns both into drawing
 * calls. Animations are cloned and bound to the sprite as they are added. paint runs each
 * animation against the sprite and stops early if one removes the sprite through the callback. It
 * then clips, translates, rotates, fades and scales the paint context from the property table
 * before painting the sprite. The animation list is copy-on-write, so iterating it during paint
 * sees a snapshot while animations remove themselves or others.
 */
package unnamed;

import ani.PaintContext;
import ani.Sprite;

import base.extension.tmpl4stage.animation.AnimationContext$ParseException;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AnimationList
{
	private final CopyOnWriteArrayList<Animation> animations = new CopyOnWriteArrayList<Animation>();
	private final Sprite sprite;
	/**
	 * One slot per AnimationProperty, indexed by ordinal; a null slot means the property is unset,
	 * and paint skips the matching transform.
	 */
	private final Double[] values = new Double[Animation.AnimationProperty.values().length];

	/**
	 * Seeds visibility, zero offsets and full opacity on the 0 to 255 scale used by paint; clip,
	 * rotation, scale, width and height stay null, so a new list paints untransformed at the
	 * origin.
	 */
	public AnimationList(Sprite sprite)
	{
		this.sprite = sprite;

		set(Animation.AnimationProperty.Visible, 1.0);
		set(Animation.AnimationProperty.PosX, 0.0);
		set(Animation.AnimationProperty.PosY, 0.0);

		set(Animation.AnimationProperty.PosXRel, 0.0);
		set(Animation.AnimationProperty.PosYRel, 0.0);

		set(Animation.AnimationProperty.Opacity, 255d);
		set(Animation.AnimationProperty.OpacityRel, 0.0);
	}

	/**
	 * PosXAbs and PosYAbs are never read from the table but summed on each call, e.g. PosX 40 and
	 * PosXRel -5 give 35.
	 */
	public Double get(Animation.AnimationProperty prop)
	{
		try
		{
			switch (prop)
			{
				case PosXAbs:
				{
					return get(Animation.AnimationProperty.PosX) + get(Animation.AnimationProperty.PosXRel);
				}

				case PosYAbs:
				{
					return get(Animation.AnimationProperty.PosY) + get(Animation.AnimationProperty.PosYRel);
				}
			}

			return values[prop.ordinal()];
		}
		catch (AnimationContext$ParseException unexpected)
		{
		}

		return null;
	}

	public void set(Animation.AnimationProperty prop, Double val)
	{
		try
		{
			values[prop.ordinal()] = val;
		}
		catch (AnimationContext$ParseException unexpected)
		{
		}
	}

	public void add(Animation animation)
	{
		try
		{
			addAll(new Animation[] { animation });
		}
		catch (AnimationContext$ParseException unexpected)
		{
		}
	}

	public void remove(Animation animation)
	{
		try
		{
			animations.remove(animation);
		}
		catch (AnimationContext$ParseException unexpected)
		{
		}
	}

	public void replaceAll(Animation[] animations)
	{
		try
		{
			clear();
			addAll(animations);
		}
		catch (AnimationContext$ParseException unexpected)
		{
		}
	}

	/**
	 * Stores clones, never the caller's instances, and binds each clone to this sprite via applyTo
	 * before storing it. The batch goes into the list with one addAll only after every element has
	 * been cloned, so a CloneNotSupportedException adds nothing from this call.
	 */
	public void addAll(Animation[] animations)
	{
		final List<Animation> cloned = new ArrayList<Animation>(animations.length);

		try
		{
			for (Animation animation : animations)
			{
				animation = animation.clone();
				cloned.add(animation);
				animation.applyTo(sprite);
			}

			this.animations.addAll(cloned);
		}
		catch (CloneNotSupportedException unexpected)
		{
			unexpected.printStackTrace();
		}
	}

	public void addAnimation(Animation... animations)
	{
		addAll(animations);
	}

	public void addAnimations(Animation[] animations)
	{
		addAll(animations);
	}

	public void setAnimation(Animation animation)
	{
		replaceAll(new Animation[] { animation });
	}

	/**
	 * Returns the live list, not a copy; RemoveAction iterates it and drops entries through
	 * remove.
	 */
	public List<Animation> getAnimations()
	{
		return animations;
	}

	public void clear()
	{
		try
		{
			animations.clear();
		}
		catch (AnimationContext$ParseException unexpected)
		{
		}
	}

	public boolean hasAnimations()
	{
		try
		{
			return !animations.isEmpty();
		}
		catch (AnimationContext$ParseException unexpected)
		{
		}

		return false;
	}

	/**
	 * iterator must be the one currently positioned on this sprite in its container, because the
	 * callback calls its remove().
	 */
	public void paint(PaintContext c, final Iterator<Sprite> iterator)
	{
		try
		{
			// One-element array so the anonymous callback can set the flag; once an animation
			// removes the sprite, the remaining animations are not applied and nothing is painted.
			final boolean[] removed = new boolean[1];
			final Animation.Callback callback = new Animation.Callback()
			{
				@Override
				public void remove()
				{
					try
					{
						iterator.remove();
						removed[0] = true;
					}
					catch (AnimationContext$ParseException unexpected)
					{
					}
				}
			};

			if (!animations.isEmpty())
			{
				for (final Animation ani : animations)
				{
					if (!removed[0])
					{
						ani.apply(c, callback, sprite);
					}
					else
					{
						return;
					}
				}
			}

			if (!isVisible())
			{
				return;
			}

			sprite.updateSize(c);
			
			Double clipStartX = get(Animation.AnimationProperty.ClipStartX);
			Double clipStartY = get(Animation.AnimationProperty.ClipStartY);
			Double clipWidth = get(Animation.AnimationProperty.ClipWidth);
			Double clipHeight = get(Animation.AnimationProperty.ClipHeight);
			
			if (clipStartX != null && clipStartY != null && clipWidth != null && clipHeight != null)
			{
				c.setClip(new Rectangle2D.Double(clipStartX, clipStartY, clipWidth, clipHeight));
			}
			
			// Position is applied as four separate translations, so the net shift equals PosXAbs
			// and PosYAbs, e.g. PosX 100 plus PosXRel 20 moves 120 right.
			Double posX = get(Animation.AnimationProperty.PosX);
			if (posX != null)
			{
				c.translate(posX, 0);
			}
			Double posY = this.get(Animation.AnimationProperty.PosY);
			if (posY != null)
			{
				c.translate(0, posY);
			}
			
			Double posXRel = get(Animation.AnimationProperty.PosXRel);
			if (posXRel != null)
			{
				c.translate(posXRel, 0);
			}
			Double posYRel = get(Animation.AnimationProperty.PosYRel);
			if (posYRel != null)
			{
				c.translate(0, posYRel);
			}
			
			Double rot = get(Animation.AnimationProperty.Rotation);
			if (rot != null)
			{
				// Rotation is stored in turns: 0.25 becomes 0.25 * 2 * PI, about 1.571.
				c.rotate((float) (rot * 2 * Math.PI), 0, 0);			
			}
			
			c.applyOpacity();
			
			Double opacity = get(Animation.AnimationProperty.Opacity);
			if (opacity != null)
			{
				// Opacity uses a 0 to 255 scale, so 128 gives an alpha of about 0.502.
				final float alpha = (float) (opacity / 255d);
				c.setOpacity(alpha);
			}
			
			Double opacityRel = get(Animation.AnimationProperty.OpacityRel);
			if (opacityRel != null)
			{
				// OpacityRel is added on top of the alpha just set: Opacity 255 and OpacityRel -51
				// give 1.0 - 0.2 = 0.8.
				final float alpha = (float) (c.getOpacity() + opacityRel / 255d);
				c.setOpacity(alpha);
			}

			Double scaleX = get(Animation.AnimationProperty.ScaleX);
			Double scaleY = get(Animation.AnimationProperty.ScaleY);
			// Scaling happens only when both factors are set.
			if (scaleX != null && scaleY != null)
			{
				c.scale(scaleX.floatValue(), scaleY.floatValue());
			}
		
			sprite.paint(c);
		}
		catch (AnimationContext$ParseException unexpected)
		{
		}
	}

	/**
	 * Needs a non-null, non-zero Visible and a summed Opacity plus OpacityRel above 0; Opacity 255
	 * with OpacityRel -255 sums to 0 and hides the sprite.
	 */
	public boolean isVisible()
	{
		final Double visible = get(Animation.AnimationProperty.Visible);
		final Double opacity = get(Animation.AnimationProperty.Opacity) + get(Animation.AnimationProperty.OpacityRel);
		
		return visible != null && visible != 0 && (opacity == null || !(opacity <= 0));
	}

	/**
	 * Truncates toward zero, e.g. 12.9 gives 12, and gives 0 when Width is unset.
	 */
	public int getWidth()
	{
		Double width = get(Animation.AnimationProperty.Width);
		return (int) (width == null ? 0 : width);
	}

	public int getHeight()
	{
		Double height = get(Animation.AnimationProperty.Height);
		return (int) (height == null ? 0 : height);
	}

}
