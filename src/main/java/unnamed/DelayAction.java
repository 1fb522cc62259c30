/*
 * Waits a fixed time in the animation list: the first apply records the paint clock and asks for a
 * repaint after the delay, and any apply at or past that point detaches the action.
 */
package unnamed;

import ani.PaintContext;
import ani.Sprite;

import java.util.concurrent.TimeUnit;

public class DelayAction extends EffectGroup
{
	private final long delayNanos;
	private Long startNanos;
	
	public DelayAction(long delayMillis)
	{
		this.delayNanos = TimeUnit.MILLISECONDS.toNanos(delayMillis);
	}

	@Override
	public void apply(PaintContext context, Callback callback, final Sprite target)
	{
		if (startNanos == null)
		{
			startNanos = context.getNanoTime();
			
			repaintAfter(TimeUnit.NANOSECONDS.toMillis(delayNanos), target);
		}
		
		if (context.getNanoTime() - startNanos >= delayNanos)
		{
			detachFrom(target);
		}
	}
}
