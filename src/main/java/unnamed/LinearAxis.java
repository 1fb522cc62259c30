/*
 * A constant axis: compute always returns end whatever the time, while start is only reported by
 * getStart and toString. The end-and-flag constructor starts at 0, and isFixed returns the
 * reversed flag, which the two-value constructor sets false.
 */
package unnamed;

import base.extension.tmpl4stage.animation.Axis$NullPointerException;

public class LinearAxis extends DefaultEffect
{
	private final double start, end;
	private final boolean reversed, wrapped;

	public LinearAxis(double start, double end)
	{
		this.start = start;
		this.end = end;
		this.reversed = false;
		this.wrapped = false;
	}

	public LinearAxis(double end, boolean reversed)
	{
		this.start = 0;
		this.end = end;
		this.reversed = reversed;
		this.wrapped = false;
	}

	@Override
	public double compute()
	{
		return end;
	}

	@Override
	public double getStart()
	{
		return start;
	}

	@Override
	public double getEnd()
	{
		return end;
	}

	@Override
	public boolean isFixed()
	{
		return reversed;
	}

	@Override
	public String toString()
	{
		try
		{
			return String.format("Axis [start=%s, end=%s]", start, end);
		}
		catch (Axis$NullPointerException unexpected)
		{
		}

		return null;
	}
}
