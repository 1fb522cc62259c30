package unnamed;

import base.GroupFrameStage;
import base.module.Channel;
import base.module.Protocol;
import base.module.Server;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The FotoMeet module: while loaded, the FotoMeet button is enabled, showing the "displayedText"
 * and sending the "command" given by the module's parameters.
 */
public class FotoMeetBase implements FotoMeetModule {
	private final FotoMeetButton.Settings settings = new FotoMeetButton.Settings();
	private String moduleId;
	private Server server;

	@Override
	public boolean init(String moduleId, Server server, Channel channel, Protocol protocol, Hashtable parameters) {
		this.moduleId = moduleId;
		this.server = server;
		// Enabled before update, so the side bar menus refreshed there see the button as enabled.
		settings.setEnabled(true);
		update(parameters);
		return true;
	}

	/**
	 * Takes the "displayedText" and "command" given, and shows them in the side bars.
	 */
	private final void update(Hashtable parameters) {
		if (parameters != null) {
			// A missing key keeps the earlier value, and values are taken as their toString.
			if (parameters.get("displayedText") != null) settings.setDisplayedText(parameters.get("displayedText").toString());
			if (parameters.get("command") != null) settings.setCommand(parameters.get("command").toString());
		}
		// Only channels that are a GroupFrameStage rebuild their side bar menu; other channels are
		// skipped.
		for (Enumeration<?> e = server.getAllChannels(); e.hasMoreElements();) {
			Object channel = e.nextElement();
			if (channel instanceof GroupFrameStage) ((GroupFrameStage) channel).updateSideBarMenu();
		}
	}

	@Override
	public FotoMeetButton.Settings getSettings(Server server) {
		// The same settings for every server; the argument is not used.
		return settings;
	}

	/**
	 * A module message changes the text and command as the load's parameters set them.
	 */
	@Override
	public void treat(Protocol protocol) {
		// The message's own map goes through the same update as the load parameters.
		update(protocol.decodeHashMap(protocol));
	}

	@Override
	public void kill() {
		// Only disables; text and command stay in the settings.
		settings.setEnabled(false);
	}

	@Override
	public String getModuleID() {
		return moduleId;
	}

	@Override
	public boolean ignoreForReuseWindowCount() {
		// This module is not counted when windows are reused.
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
