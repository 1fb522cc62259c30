/*
 * Defers handling of one protocol message to a timeout; when it fires, any exception is logged
 * under the tag iwhoisProt through the manager's chat instead of escaping.
 */
package unnamed;

import base.module.Protocol;

public class ProtocolTimeout extends InstantWhoisManager.BaseTimeout
{
	public final Protocol protocol;
	public final InstantWhoisManager manager;

	public ProtocolTimeout(InstantWhoisManager manager, Protocol protocol)
	{
		manager.super();

		this.manager = manager;
		this.protocol = protocol;
	}

	@Override
	public void timeIsUpImpl()
	{
		try
		{
			manager.handleProtocol(protocol);
		}
		catch (Exception e)
		{
			InstantWhoisManager.getChat(manager).log("iwhoisProt", e, "");
		}
	}
}
