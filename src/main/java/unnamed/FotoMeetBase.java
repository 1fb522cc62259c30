package unnamed;

import base.module.Channel;
import base.module.Protocol;
import base.module.Server;

import java.util.Hashtable;

/**
 * The FotoMeet module: while loaded, the FotoMeet button is enabled, showing the "displayedText"
 * and sending the "command" given by the module's parameters.
 */
public class FotoMeetBase implements FotoMeetModule {
	private final FotoMeetButton.Settings settings = new FotoMeetButton.Settings();
	private String moduleId;

	@Override
	public boolean init(String moduleId, Server server, Channel channel, Protocol protocol, Hashtable parameters) {
		this.moduleId = moduleId;
		if (parameters != null) {
			if (parameters.get("displayedText") != null) settings.setDisplayedText(parameters.get("displayedText").toString());
			if (parameters.get("command") != null) settings.setCommand(parameters.get("command").toString());
		}
		settings.setEnabled(true);
		return true;
	}

	@Override
	public FotoMeetButton.Settings getSettings(Server server) {
		return settings;
	}

	/**
	 * The module takes no messages of its own.
	 */
	@Override
	public void treat(Protocol protocol) {
	}

	@Override
	public void kill() {
		settings.setEnabled(false);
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
