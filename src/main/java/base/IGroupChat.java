/*
 * Interface that gives callers a group chat's shared services without binding them to the concrete
 * class. Those services include event and applet-command observers, message sending, channel
 * buttons, quests, configuration, the frame manager, resources, property-change support and
 * performance logging. getGroupChat still returns the concrete instance for callers that need it.
 */
package base;

import base.channelButtons.ChannelButtonManager;
import base.event.EventObservers;
import base.extension.ClientConfiguration;
import base.extension.quests.Quests;
import base.module.Protocol;

import java.beans.PropertyChangeSupport;

import performancelogging.PerflogManager;

/**
 * Managed access to GroupChat resources.
 */
public interface IGroupChat {
	public EventObservers getEventObservers();
	public void addAppletCommandObserver(String command, AppletCommandObserver observer);
	public void removeAppletCommandObserver(String command, AppletCommandObserver observer);
	public String getNick();
	public void play(String name);
	public GroupChat getGroupChat();
	public boolean put(Protocol message);
	public ChannelButtonManager getChannelButtonManager();
	public Quests getQuests();
	public Protocol getProtocolTranscoder();
	public ClientConfiguration getClientConfig();
	public IFrameManager getFrameManager();
	public IResourceProvider resources();
	/**
	 * Shared property change support; GroupChatStateListener listens for events such as JOIN_GROUP and
	 * CONNECTED.
	 */
	public PropertyChangeSupport getPropertyChange();
	public String getHost();
	public void logStat(String key, String variable, int count);
	public PerflogManager getPerflogManager();
}
