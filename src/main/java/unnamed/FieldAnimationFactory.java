/*
 * Creates a FieldAnimation that moves the given property straight to value; the AnimationList
 * argument is not read.
 */
package unnamed;

import base.extension.tmpl4stage.animation.DefaultAtrributeAnimationFactory$IOException;

public class FieldAnimationFactory implements AxisFactory
{
	@Override
	public Animation create(AnimationList context, Animation.AnimationProperty field, double value)
	{
		try
		{
			return new FieldAnimation(field, value);
		}
		catch (DefaultAtrributeAnimationFactory$IOException newEndDontCare)
		{
		}
		
		return null;
	}
}
