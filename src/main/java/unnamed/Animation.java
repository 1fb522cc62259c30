package unnamed;

import ani.PaintContext;
import ani.Sprite;

/**
 * An effect that runs on a sprite's AnimationList once per painted frame.
 */
public interface Animation extends Cloneable
{
	/**
	 * The return type narrows to Animation, so callers need no cast before applyTo.
	 */
	public Animation clone() throws CloneNotSupportedException;

	/**
	 * Binds a freshly cloned animation to the sprite it will run on.
	 */
	public void applyTo(Sprite sprite);

	/**
	 * Runs one frame; the callback removes the sprite from the stage.
	 */
	public default void apply(PaintContext context, Callback callback, Sprite sprite)
	{
		// Both phases get this one adapter, so a removal from either reaches the same callback.
		final Callback2 callback2 = callback::remove;
		// Each frame, update runs before animate, so animate sees this frame's updated values.
		update(context, callback2, sprite);
		animate(context, callback2, sprite);
	}

	public default void update(PaintContext context, Callback2 callback, Sprite sprite)
	{
	}

	public default void animate(PaintContext context, Callback2 callback, Sprite sprite)
	{
	}

	public Animation add(Animation[] animations);

	public Animation add(Animation animation);

	public void release(Sprite sprite);

	public interface Callback
	{
		public void remove();
	}

	public interface Callback2 extends Callback
	{
	}

	/**
	 * A value read from a sprite.
	 */
	public interface Field2
	{
		public Double evaluate(PaintContext context, Sprite sprite);
	}

	/**
	 * A value of a sprite that can be read and written.
	 */
	public interface Field extends Field2
	{
		public Double get(PaintContext context, Sprite sprite);

		public void set(double value, PaintContext context, Sprite sprite);

		@Override
		public default Double evaluate(PaintContext context, Sprite sprite)
		{
			// A read-write field evaluates to its current value.
			return get(context, sprite);
		}
	}

	/**
	 * Maps the progress of the first axis onto the values of the second.
	 */
	public interface Interpolator
	{
		public double interpolate(Axis to, Axis from);

		public default double apply(Axis to, Axis from)
		{
			return interpolate(to, from);
		}
	}

	/**
	 * The values an AnimationList keeps for its sprite.
	 */
	public enum AnimationProperty implements Field
	{
		Visible, PosX, PosY, PosXRel, PosYRel, PosXAbs, PosYAbs, Opacity, OpacityRel, ClipStartX, ClipStartY, ClipWidth, ClipHeight, Rotation, ScaleX, ScaleY, Width, Height;

		@Override
		public Double get(PaintContext context, Sprite sprite)
		{
			// The values live in the sprite's ctx, keyed by the constant itself.
			return sprite.ctx.get(this);
		}

		@Override
		public void set(double value, PaintContext context, Sprite sprite)
		{
			sprite.ctx.set(this, value);
		}
	}
}
