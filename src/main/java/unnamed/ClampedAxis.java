/*
 * Produces a value read from a sprite field, turned into NaN outside [lower, upper] and otherwise
 * clamped to [clampMin, clampMax]. bind and setPaintContext must supply the sprite and context
 * before compute reads the field, and getStart and getEnd report the clamp range.
 */
package unnamed;

import ani.PaintContext;
import ani.Sprite;

import base.extension.tmpl4stage.animation.FieldRelativeAxis$IOException;

public class ClampedAxis extends DefaultEffect
{
	private final Animation.Field field;
	
	private final double lower;
	private final double upper;
	private final double clampMin;
	private final double clampMax;
	
	private Sprite sprite;
	private PaintContext paintContext;

	public ClampedAxis(Animation.Field field, double lower, double upper, double clampMin, double clampMax)
	{
		super();
		this.field = field;
		this.lower = lower;
		this.upper = upper;
		this.clampMin = clampMin;
		this.clampMax = clampMax;
	}

	@Override
	public double compute()
	{
		final Double fieldValue = field.get(paintContext, sprite);
		// A null field value counts as 0. With lower 0, upper 100, clampMin 10 and clampMax 90: 5
		// gives 10, 95 gives 90, 50 stays 50 and 120 gives NaN.
		final double rawValue = fieldValue != null ? fieldValue : 0;
		
		// Return NaN when outside of the lower or upper bounds
		if (rawValue > upper || rawValue < lower)
		{
			return Double.NaN;
		}
		
		// Clamp the value
		if (rawValue < clampMin)
		{
			return clampMin;
		}
		else if (rawValue > clampMax)
		{
			return clampMax;
		}
		
		return rawValue;
	}

	@Override
	public double getStart()
	{
		return clampMin;
	}

	@Override
	public double getEnd()
	{
		return clampMax;
	}
	
	@Override
	public void setPaintContext(PaintContext context)
	{
		try
		{
			this.paintContext = context;
		}
		catch (FieldRelativeAxis$IOException unexpected)
		{	
		}
	}
	
	@Override
	public void bind(Sprite sprite)
	{
		try
		{
			this.sprite = sprite;
		}
		catch (FieldRelativeAxis$IOException unexpected)
		{	
		}
	}

	@Override
	public boolean isFixed()
	{
		return true;
	}
}
