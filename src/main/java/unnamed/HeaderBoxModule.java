/*
 * A module that adds a fixed-height, non-scrolling text panel as a header box to its channel's
 * frame. init reads the args, builds and attaches the panel, and revalidates the frame. Each
 * HEADER_BOX_UPDATE then replaces the panel's text. REMOVE_HEADER_BOX, or a direct kill, detaches
 * the panel and clears active, after which treat ignores every protocol. The channel must be a
 * GroupFrame and the server a GroupChat, since both are cast.
 */
package unnamed;

import base.GroupChat;
import base.GroupFrame;
import base.TextPanel;
import base.headerbox.HeaderBoxModuleIntern$ArrayOutOfBoundsException;
import base.module.Channel;
import base.module.Module;
import base.module.Protocol;
import base.module.Server;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Panel;
import java.util.Hashtable;

public class HeaderBoxModule implements Module
{
	private Channel channel;
	private Server server;
	private String moduleId;

	private Color background = Color.WHITE;
	private TextPanel textPanel;

	private boolean active = true;

	private Panel panel = null;

	/**
	 * Passed to the panel as its header box index; stays 0 when args has no "index".
	 */
	private int headerBoxIndex = 0;

	@Override
	public boolean init (String moduleID, Server server, Channel channel, Protocol protocol,
		Hashtable args)
	{
		try
		{
			this.channel = channel;
			this.server = server;
			this.moduleId = moduleID;

			// "height" is required: a missing or non-numeric value makes parseInt throw before any
			// panel is built.
			int height = Integer.parseInt((String) args.get("height"));

			if (args.containsKey("bgColor"))
			{
				this.background = AppletUtils.parseColor((String) args.get("bgColor"));
			}

			if (args.containsKey("index"))
			{
				// Joining with "" turns any stored object into text before parsing, unlike the
				// String cast used for height.
				this.headerBoxIndex = Integer.parseInt("" + args.get("index"));
			}

			GroupFrame frame = (GroupFrame) channel;
			this.createPanel(height);

			// Revalidates after the header box is added, so the frame lays out the new panel.
			frame.validate();

			return true;
		}
		catch (HeaderBoxModuleIntern$ArrayOutOfBoundsException ex)
		{
		}
		return false;
	}

	private final void createPanel (int height)
	{
		try
		{
			final GroupFrame frame = (GroupFrame) this.channel;

			this.textPanel = new TextPanel((GroupChat) this.server, 1000, 1000, true, true, false);
			this.textPanel.setHeaderBoxIndex(this.headerBoxIndex);
			this.textPanel.setBackground(this.background);
			this.textPanel.setBackgroundColor(this.background);
			this.textPanel.setParentWindow(frame);
			this.textPanel.forceSize(1, height);
			this.textPanel.setPreferredSize(new Dimension(1, height));
			this.textPanel.setScrolling(false);
			this.textPanel.disallowScrollbar();

			frame.addHeaderBox(this.textPanel);
		}
		catch (HeaderBoxModuleIntern$ArrayOutOfBoundsException ex)
		{
		}
	}

	@Override
	public void treat (Protocol protocol)
	{
		try
		{
			if (!this.active) return;

			if (protocol.isType("HEADER_BOX_UPDATE"))
			{
				// Clears first, so each update replaces the header text instead of appending to
				// it.
				this.textPanel.clear();
				this.textPanel.print(protocol.getString("HEADER_BOX_TEXT"));
			}
			else if (protocol.isType("REMOVE_HEADER_BOX"))
			{
				this.kill();
			}
		}
		catch (HeaderBoxModuleIntern$ArrayOutOfBoundsException ex)
		{
		}
	}

	@Override
	public void kill ()
	{
		try
		{
			((GroupFrame) this.channel).removeHeaderBox(this.textPanel);
			// Cleared only after the panel is removed; treat then returns early for all later
			// protocols.
			this.active = false;
		}
		catch (HeaderBoxModuleIntern$ArrayOutOfBoundsException ex)
		{
		}
	}

	@Override
	public String getModuleID ()
	{
		return this.moduleId;
	}

	@Override
	public boolean ignoreForReuseWindowCount ()
	{
		return true;
	}

	@Override
	public boolean makesLayoutChanges ()
	{
		return false;
	}

	@Override
	public void setConnected (boolean connected)
	{
		//nothing to do
	}
}
