package base;

import java.awt.Color;
import java.awt.Font;

/**
 * The window a private frame belongs to (a channel frame): its channel, text panel, state and
 * colours.
 */
public interface PrivateFrameParent {
	/**
	 * TextPanel takes a window implementing this as its semantic parent and hands it to command
	 * interceptors.
	 */
	public String getChannelName();
	public TextPanel getTextPanel();
	public boolean isOffline();
	/**
	 * Returns whether the message was handled; the flags are passed through to the channel.
	 */
	public boolean handleMsg(String msg, boolean tDown, boolean text);
	public Font getCurrentFont();
	public Color getFontColor();
	public Color getNicklistBackgroundColor();
}
