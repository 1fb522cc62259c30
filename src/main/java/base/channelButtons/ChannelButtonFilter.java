package base.channelButtons;

import base.ChatWindow;

/**
 * A generic filter for controlling the visibility of a channel button.<br />
 * A channel button must have {@link ChannelButtonDisplay#FILTERED} assigned to it during creation.
 * @see ChannelButtonManager#addChannelButtonFilter(ChannelButtonFilter)
 *
 */
public interface ChannelButtonFilter {
	/**
	 * @param data  The data of the channel button for which the visibility is to be checked.
	 * @param group  The channel frame or private frame for which the visibility is to be checked.
	 * @return  True if the channel button is visible in the frame, false if not.
	 */
	public boolean checkActivateButton(ChannelButtonData data, ChatWindow group);
}
