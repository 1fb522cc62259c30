package unnamed;

import ani.PaintContext;

import java.util.concurrent.TimeUnit;

/**
 * Time axis: the milliseconds since the first frame it saw, from 0 up to the duration. Reversed, it
 * runs from the duration down to 0; fixed, it starts over each time the duration has passed.
 */
public class DurationAxis extends DefaultEffect
{
	private final long duration;
	private final boolean fixed;
	private final boolean reverse;
	private PaintContext paintContext;
	private Long startNanos;

	public DurationAxis(long duration, boolean fixed, boolean reverse)
	{
		this.duration = duration;
		this.fixed = fixed;
		this.reverse = reverse;
	}

	@Override
	public double compute()
	{
		if (paintContext == null)
		{
			// Before a paint context is set, the axis stands at its start value.
			return getStart();
		}
		final long now = paintContext.getNanoTime();
		if (startNanos == null)
		{
			// The first painted frame is time zero; later frames count from it.
			startNanos = now;
		}
		long elapsed = TimeUnit.NANOSECONDS.toMillis(now - startNanos);
		// duration > 0 keeps the modulo from dividing by zero.
		if (fixed && duration > 0)
		{
			// Wraps around, e.g. 2500 ms with a 1000 ms duration gives 500.
			elapsed %= duration;
		}
		// Not fixed, the axis stops at the duration and stays there.
		elapsed = Math.min(elapsed, duration);
		return reverse ? duration - elapsed : elapsed;
	}

	@Override
	public double getStart()
	{
		return reverse ? duration : 0;
	}

	@Override
	public double getEnd()
	{
		return reverse ? 0 : duration;
	}

	@Override
	public boolean isFixed()
	{
		return fixed;
	}

	@Override
	public boolean isDynamic()
	{
		return true;
	}

	@Override
	public void setPaintContext(PaintContext paintContext)
	{
		this.paintContext = paintContext;
	}

	@Override
	public String toString()
	{
		return String.format("TimeAxis [duration=%s, reverse=%s]", duration, reverse);
	}
}
