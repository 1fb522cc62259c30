package unnamed;

import base.GroupChat;
import base.module.Channel;
import base.module.Module;
import base.module.Protocol;
import base.module.Server;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;

/**
 * The global module of the side bar with the user's contacts. While loaded it remembers whether
 * the user last minimized the side bar, so new channel windows open the same way.
 */
public class PPanelModule implements Module, PropertyChangeListener {
	/**
	 * Only one module is known at a time, and the last init wins.
	 */
	private static volatile PPanelModule instance;

	private Server server;
	private String moduleId;
	/**
	 * Minimized until the user or the server says otherwise.
	 */
	private volatile boolean sidebarMinimized = true;

	/**
	 * The module loaded for chat, or null.
	 */
	public static PPanelModule findInstance(GroupChat chat) {
		// Read once so that the null check and the server check see the same module. server is
		// compared with chat by identity.
		PPanelModule module = instance;
		return module != null && module.server == chat ? module : null;
	}

	public boolean isSidebarMinimized() {
		return sidebarMinimized;
	}

	@Override
	public boolean init(String moduleId, Server server, Channel channel, Protocol protocol, Hashtable parameters) {
		this.moduleId = moduleId;
		this.server = server;
		GroupChat.propertySupport.addPropertyChangeListener("SIDEBAR_MINIMIZED", this);
		instance = this;
		return true;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Anything but Boolean.TRUE, null included, counts as not minimized.
		sidebarMinimized = Boolean.TRUE.equals(evt.getNewValue());
	}

	/**
	 * The server's stored side bar state ("sidebarMinimized" true or false): new windows open that
	 * way and open ones follow.
	 */
	@Override
	public void treat(Protocol protocol) {
		Object minimized = protocol.decodeHashMap(protocol).get("sidebarMinimized");
		// Without the key the current state stays and nothing is fired.
		if (minimized == null) return;
		// Only "true", in any case, gives true; any other text gives false.
		sidebarMinimized = Boolean.parseBoolean(minimized.toString());
		// Fired under its own name, not under the SIDEBAR_MINIMIZED this module listens for.
		GroupChat.propertySupport.firePropertyChange(new PropertyChangeEvent(this, "SIDEBAR_MINIMIZED_INIT", null, sidebarMinimized));
	}

	@Override
	public void kill() {
		GroupChat.propertySupport.removePropertyChangeListener("SIDEBAR_MINIMIZED", this);
		// A later module may have replaced instance, so it is only cleared while it is still this
		// one.
		if (instance == this) instance = null;
	}

	@Override
	public String getModuleID() {
		return moduleId;
	}

	@Override
	public boolean ignoreForReuseWindowCount() {
		return true;
	}

	@Override
	public boolean makesLayoutChanges() {
		return false;
	}

	@Override
	public void setConnected(boolean connected) {
	}
}
