/*
 * A timeout that asks its manager to drop one nick when it fires.
 */
package unnamed;

import base.instantwhois.InstantWhoisFacade$ArrayOutOfBoundsException;

public class NickRemovalTimeout extends InstantWhoisManager.BaseTimeout
{
	public final String nick;
	public final InstantWhoisManager manager;

	public NickRemovalTimeout(InstantWhoisManager manager, String nick)
	{
		// BaseTimeout is an inner class of InstantWhoisManager, so this qualified super call binds
		// the new timeout to the manager instance.
		manager.super();

		this.manager = manager;
		this.nick = nick;
	}

	@Override
	public void timeIsUpImpl()
	{
		try
		{
			manager.removeNick(this.nick);
		}
		catch (InstantWhoisFacade$ArrayOutOfBoundsException unexpected)
		{	
		}
	}
}
