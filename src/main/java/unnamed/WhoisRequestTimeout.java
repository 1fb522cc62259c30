/*
 * Captures every argument of a delayed whois request at creation and replays them unchanged to
 * InstantWhoisManager.requestWhoisFor when the timeout fires. The fields are final, so the request
 * is fixed when it is scheduled. The bounds rectangle is held by reference, so later changes the
 * caller makes to it are still seen.
 */
package unnamed;

import base.instantwhois.InstantWhoisFacade$ArrayOutOfBoundsException;
import base.instantwhois.InstantWhoisTarget;

import java.awt.Rectangle;

public class WhoisRequestTimeout extends InstantWhoisManager.BaseTimeout
{
	public final String nick;
	public final String key;
	public final Object data;
	public final InstantWhoisTarget target;
	public final Rectangle bounds;
	public final String extra;
	public final InstantWhoisManager manager;

	public WhoisRequestTimeout(InstantWhoisManager manager, String nick, String key, Object data, InstantWhoisTarget target, Rectangle bounds, String extra)
	{
		// Qualified super call binding the inner BaseTimeout to this manager.
		manager.super();

		this.manager = manager;
		this.nick = nick;
		this.key = key;
		this.data = data;
		this.target = target;
		this.bounds = bounds;
		this.extra = extra;
	}

	@Override
	public void timeIsUpImpl()
	{
		try
		{
			InstantWhoisManager.requestWhoisFor(manager, this.nick, this.key, this.data, this.target, this.bounds, this.extra);
		}
		catch (InstantWhoisFacade$ArrayOutOfBoundsException unexpected)
		{	
		}
	}
}
