package unnamed;

import base.module.Module;
import base.module.Server;

/**
 * The global "FotoMeet" module, which holds the settings of the FotoMeet button.
 */
public interface FotoMeetModule extends Module {
	/**
	 * The button settings for the given server.
	 */
	FotoMeetButton.Settings getSettings(Server server);
}
