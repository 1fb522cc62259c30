package base.extension.quests;

import base.module.Server;

import unnamed.AppletUtils;

/**
 * Quest progress of the user. The frames report actions that quests can wait for ("scrollHistory",
 * "autocompleteNick", "usedTabCompletion"); the quest messages of the server are not known to this
 * client, so the reports are only logged.
 */
public class Quests {

	/**
	 * The quests of the user connected through server.
	 */
	public Quests(Server server) {
	}

	/**
	 * Only writes the action to the debug log; nothing reaches the server.
	 */
	public void sendCheckExternal(String action) {
		AppletUtils.logDebug("quest check: " + action);
	}
}
