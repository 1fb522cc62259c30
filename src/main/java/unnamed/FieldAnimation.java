/*
 * Drives one field of a sprite from an AxisGraph. Each apply evaluates the graph against the paint
 * context and writes the result into the field when it differs. It then detaches itself once the
 * graph reports zero length, or asks the stage for another repaint while the graph is dynamic.
 * applyTo binds the graph to the sprite, and clone gives each copy its own graph.
 */
package unnamed;

import ani.PaintContext;
import ani.Sprite;

import base.extension.tmpl4stage.animation.Animation$NullPointerException;

import java.awt.Color;

public class FieldAnimation extends EffectGroup
{
	private final Field field;
	private AxisGraph graph;

	public FieldAnimation(Field field, double end)
	{
		this.field = field;
		// No time axis and a LinearAxis whose compute always returns end, with no interpolation,
		// so the field jumps straight to end.
		graph = new AxisGraph(null, new LinearAxis(end, false), Interpolators.NONE);
	}

	public FieldAnimation(Field field, double initial, long duration, boolean reverse)
	{
		this.field = field;
		graph = new AxisGraph(new DurationAxis(duration, false, reverse), new LazyAxis(field, initial), Interpolators.LINEAR);
	}

	public FieldAnimation(Field field, double from, double to, long duration)
	{
		this(field, from, to, duration, false);
	}

	public FieldAnimation(Field field, double from, double to, long duration, boolean reverse)
	{
		this.field = field;
		graph = new AxisGraph(new DurationAxis(duration, false, reverse), new LinearAxis(from, to), Interpolators.LINEAR);
	}

	public FieldAnimation(Field field, double to, long duration)
	{
		this(field, to, duration, false);
	}

	public FieldAnimation(Field field, Color to, long duration)
	{
		// The colour is passed as its packed ARGB int, and LINEAR_ARGB does the interpolation.
		this(field, new AxisGraph(new DurationAxis(duration, false, false), new LazyAxis(field, to.getRGB()), Interpolators.LINEAR_ARGB));
	}


	public FieldAnimation(Field field, long duration, Interpolator interpolator)
	{
		this(field, new AxisGraph(new DurationAxis(duration, false, false), null, interpolator));
	}

	public FieldAnimation(Field field, AxisGraph graph)
	{
		this.field = field;
		this.graph = graph;
	}

	@Override
	public synchronized void apply(PaintContext c, Callback callback, Sprite target)
	{
		final double value = graph.evaluate(c);
		final Double oldVal = field.get(c, target);

		// The field is left alone only when an old value exists and the new value is NaN or equal
		// to it; with a null old value even NaN is written.
		final boolean modify = oldVal != null && (Double.compare(value, Double.NaN) == 0 || oldVal.doubleValue() == value)? false : true;

		if (modify)
		{
			field.set(value, c, target);
		}

		if (graph.isZeroLength())
		{
			detachFrom(target);
		}
		else if (target.getStage() != null && graph.isDynamic())
		{
			target.getStage().repaint();
		}
	}

	@Override
	public void applyTo(Sprite target)
	{
		try
		{
			graph.bind(target);
		}
		catch (Animation$NullPointerException unexpected)
		{
		}

	}

	@Override
	public FieldAnimation clone() throws CloneNotSupportedException
	{
		FieldAnimation clone = (FieldAnimation) super.clone();

		// super.clone shares field and graph; the graph is cloned so each copy binds its own graph
		// instance.
		if (graph != null)
		{
			clone.graph = graph.clone();
		}

		return clone;
	}

	@Override
	public String toString()
	{
		try
		{
			return String.format("Animation [field=%s, graph=%s]", field, graph);
		}
		catch (Animation$NullPointerException unexpected)
		{
		}

		return null;
	}
}
