package unnamed;

import base.channelButtons.ChannelButtonDisplay;

import java.util.EnumSet;

/**
 * The predefined channel buttons with their button index. The module buttons (MyMacro, FotoMeet)
 * draw their own sprites; the links are shown in the channel navigation.
 */
public enum MacroType {
	MyMacro(1),
	FotoMeet(2),
	ChannelSelectionLink(3, ChannelButtonDisplay.NEW_GUI_NAVIGATION, ChannelButtonDisplay.EMBEDDED_NAVIGATION),
	MailLink(4, ChannelButtonDisplay.NEW_GUI_NAVIGATION, ChannelButtonDisplay.EMBEDDED_NAVIGATION),
	FotoMeetLink(5, ChannelButtonDisplay.NEW_GUI_NAVIGATION, ChannelButtonDisplay.EMBEDDED_NAVIGATION),
	AuctionLink(6, ChannelButtonDisplay.NEW_GUI_NAVIGATION, ChannelButtonDisplay.EMBEDDED_NAVIGATION);

	private final byte type;
	private final ChannelButtonDisplay[] showIn;

	/**
	 * The type must fit in a byte, and the values here are 1 to 6. An empty showIn means the
	 * button is shown in no navigation.
	 */
	private MacroType(int type, ChannelButtonDisplay... showIn) {
		this.type = (byte) type;
		this.showIn = showIn;
	}

	public byte getType() {
		return type;
	}

	/**
	 * A new set on each call, as the button data keeps and may change it.
	 */
	public EnumSet<ChannelButtonDisplay> getShowIn() {
		// Empty for MyMacro and FotoMeet, which list no display.
		EnumSet<ChannelButtonDisplay> set = EnumSet.noneOf(ChannelButtonDisplay.class);
		for (ChannelButtonDisplay d : showIn)
			set.add(d);
		return set;
	}
}
