/*
 * Removes every animation ahead of itself in the target's list, then detaches. The copy-on-write
 * list gives a snapshot, so removing during the loop works.
 */
package unnamed;

import ani.PaintContext;
import ani.Sprite;

public class RemoveAction extends EffectGroup
{
	private final String name;
	private final boolean persist;
	
	public RemoveAction()
	{
		this(null, false);
	}
	
	public RemoveAction(String name, boolean persist)
	{
		this.name = name;
		this.persist = persist;
	}

	@Override
	public void apply(PaintContext context, Callback callback, Sprite target)
	{
		for (Animation animation : target.ctx.getAnimations())
		{
			if (animation == this)
			{
				break;
			}
			
			target.ctx.remove(animation);
		}
		
		detachFrom(target);
	}
}
