/*
 * Registers with the group's event observers for the two frame-string protocol types. It passes
 * each matching Protocol token to ChatFormFrame.openFromProtocol, with true for
 * OPEN_REUSE_FRAMESTRING and false for UPDATE_OPENED_FRAMESTRING.
 */
package unnamed;

import base.GroupChat;
import base.event.IEventObserver;
import base.event.IEventToken;
import base.frames.FrameController$ParseException;
import base.module.Protocol;

public class FrameReuseObserver implements IEventObserver
{
	static
	{
		EVENT_TYPES = new Object[] {
			"OPEN_REUSE_FRAMESTRING",
			"UPDATE_OPENED_FRAMESTRING"
		};
	}

	private final static Object EVENT_TYPES[];

	private final GroupChat group;

	public FrameReuseObserver (GroupChat group)
	{
		this.group = group;
		group.eventObservers.registerObserver(FrameReuseObserver.EVENT_TYPES, this);
	}

	@Override
	public boolean treat (IEventToken token)
	{
		try
		{
			if (token instanceof Protocol)
			{
				final Protocol protocol = (Protocol) token;
				if (protocol.isType("UPDATE_OPENED_FRAMESTRING"))
					ChatFormFrame.openFromProtocol(protocol, this.group, false);
				
				else if (protocol.isType("OPEN_REUSE_FRAMESTRING"))
					ChatFormFrame.openFromProtocol(protocol, this.group, true);
			}
		}
		catch (FrameController$ParseException ex)
		{
		}
		
		// Returns false on every completed path, including after a frame was handled.
		return false;
	}

}
