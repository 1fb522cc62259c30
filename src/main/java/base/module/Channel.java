/*
 * Declares the contract a chat channel window offers on top of ChatWindow. It covers sending
 * messages, the text panel and input field, the nick list, listener and modifier hooks, and module
 * registration. It also exposes a vote box, a video chat container and the header bar height, and
 * leaves all behaviour to implementations.
 */
package base.module;

import base.ChatWindow;
import base.CommonTextField;
import base.HyperList;
import base.MessageListener;
import base.MessageModifier;
import base.TextPanel;
import base.VoteBox;

import java.awt.Container;

public interface Channel extends ChatWindow
{
	
	/** Send a message to the server */
	public boolean sendMsg(String msg, boolean parseEmoticons, boolean incTypingOn);
	public boolean sendServerMsg(String msg, boolean parseEmoticons, boolean incTypingOn);
	public void dispose();
	@Override
    public TextPanel getTextPanel();
	public void initTextField(CommonTextField tf);
	public HyperList getNicklist();
	
	public void setMessageListener(MessageListener l);
	public MessageListener getMessageListener();
	public void setMessageModifier(MessageModifier m);
	public MessageModifier getMessageModifier();
	
	/**
	 * Re-declared from ChatWindow with its return type given as this package's Server.
	 */
	@Override
	public Server getServer();
	/**
	 * Single-argument paste; the overload below, taken from ChatWindow, adds edge-replacement,
	 * newline-replacement and focus flags.
	 */
	public void pasteTextInTextField(String text);
	@Override
public void pasteTextInTextField(String text, boolean replaceOnEdge, boolean replaceNewLines, boolean setFocus);
	public String getChannelName();
	public Module[] getModules();
	public void registerModule(Object module);
	public VoteBox getVoteBox();
	public boolean hasSecondList();
	public Container getVideoChatContainer();
	
	public int getHeaderBarHeight();
}
