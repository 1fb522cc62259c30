package base.channelButtons;

/**
 * The places a channel button can be shown in; the server names them in SHOW_IN.
 */
public enum ChannelButtonDisplay {
	/**
	 * Declaration order fixes each ordinal; inserting a constant shifts every later one.
	 */
	NORMAL_CHANNEL, NEW_GUI_CHANNEL, GAME_CHANNEL, PP_WINDOW, PP_GROUP_WINDOW, NEW_GUI_NAVIGATION, EMBEDDED_NAVIGATION, FILTERED
}
