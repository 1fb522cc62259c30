package unnamed;

import base.GroupChat;
import base.TextPanel;
import base.event.IEventObserver;
import base.event.IEventToken;
import base.module.Protocol;
import base.module.Server;
import base.whois2.Whois2Edit;

import java.awt.Component;
import java.util.List;

/**
 * Writes text carried by frame-string events into a named TextPanel of windows that are already
 * open.
 */
public class FrameTextUpdateObserver implements IEventObserver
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
	private static final String CUT_START_MARKER = "°>{TPCutMarkerStart}<°";
	private static final String CUT_END_MARKER = "°>{TPCutMarkerEnd}<°";

	public FrameTextUpdateObserver (GroupChat group)
	{
		this.group = group;
		group.eventObservers.registerObserver(FrameTextUpdateObserver.EVENT_TYPES, this);
	}

	@Override
	public boolean treat (IEventToken token)
	{
		if (token instanceof Protocol)
		{
			Protocol protocol = (Protocol) token;
			if (protocol.isType("OPEN_REUSE_FRAMESTRING") || protocol.isType("UPDATE_OPENED_FRAMESTRING"))
			{
				final String updatePanelId = protocol.getString("UPDATE_PANELID");
				// Events without a target panel id are left to other observers.
				if (updatePanelId != null)
				{
					final boolean focus = protocol.getBoolean("FOCUS");
					final String openedFsId = protocol.getString("OPENED_FS_ID");
					String fsString = protocol.getString("FS_STRING");

					// Check if it is an open/replace frame string protocol => in this case, the text update command is appended to the actual frame
					// string with a special start and stop marker. We should cut this text here.
					String s = null;
					if (protocol.isType("UPDATE_OPENED_FRAMESTRING"))
					{
						s = fsString;
					}
					else
					{
						int j = fsString.indexOf(FrameTextUpdateObserver.CUT_START_MARKER);
						int k = fsString.indexOf(FrameTextUpdateObserver.CUT_END_MARKER);
						if (j >= 0 && k >= 0)
						{
							// The result drops both the start marker and the end marker;
							// nothing is cut when either marker is missing or the end comes before
							// the start.
							s = fsString.substring(j + FrameTextUpdateObserver.CUT_START_MARKER.length(), k);
						}
					}

					if (s != null)
					{
						// Special case: Whois2Edit.
						if ("Whois2Edit".equals(openedFsId) && protocol.isType("UPDATE_OPENED_FRAMESTRING"))
						{
							Whois2Edit edit = this.group.getWhois2Edit();
							if (edit != null)
							{
								TextPanel tp = edit.getPanel(updatePanelId);
								// Throws NullPointerException if the Whois2Edit has no panel with
								// this id.
								tp.printReplace(s, false);

								if (focus) AppletUtils.showFrame(edit);
							}
							// else, just ignore.

							return true;
						}

						List<ChatFormFrame> chatFormFrames = ChatFormFrame.findFramesById(openedFsId, (Server) this.group);
						if (!chatFormFrames.isEmpty())
						{
							for (ChatFormFrame frame : chatFormFrames)
							{
								Component updateComp = frame.findComponent(updatePanelId);
								// Frames lacking a TextPanel with this id are skipped silently.
								if (updateComp instanceof TextPanel)
								{
									TextPanel updatePanel = (TextPanel) updateComp;
									updatePanel.printReplace(s, false);

									if (focus) AppletUtils.showFrame(frame);
								}
							}

							return true;
						}

						// An update for a closed window is consumed; an open-reuse event falls
						// through so it can open a new frame.
						if (protocol.isType("UPDATE_OPENED_FRAMESTRING"))
						{
							/*
							 * Window not open anymore.
							 */
							return true;
						}
					}
				}
			}
		}

		return false;
	}

}
