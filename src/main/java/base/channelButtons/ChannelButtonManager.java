package base.channelButtons;

import ani.layout.Orientation;

import base.ChatWindow;
import base.GroupChat;
import base.GroupFrame;
import base.GroupFrameStage;
import base.ITextPanelSprite;
import base.ModuleListener;
import base.PrivateFrame;
import base.TextPanel;
import base.event.IEventObserver;
import base.event.IEventToken;
import base.module.Channel;
import base.module.Module;
import base.module.Protocol;
import base.module.Server;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArraySet;

import unnamed.AppUtil;
import unnamed.ChannelButton;
import unnamed.Entity;
import unnamed.FotoMeetButton;
import unnamed.FotoMeetModule;
import unnamed.MacroType;
import unnamed.StringUtil;

/**
 * Manages a local set of channel button definitions for one server.<br />
 * The behaviour of channel button managers is as follows:
 * <ul><li>The positioning on the button panel is done automatically by the button index.</li>
 * <li>The constructor calls {@link #reset()} to create an initial set of all predefined channel buttons.</li>
 * <li>Buttons are added or removed locally at any time by calling {@link #addChannelButton(ChannelButtonData)}
 *  or {@link #removeChannelButton(byte)}.</li>
 * <li>To display and activate channel buttons in channels and private frames of the server,
 * {@link #addOrRemoveChannelButtons(ChannelButtonData)} is used.</li>
 * </ul>
 *
 */
public class ChannelButtonManager implements PropertyChangeListener, IEventObserver, ModuleListener {
	private final Server server;
	private CopyOnWriteArraySet<ChannelButtonFilter> filters = new CopyOnWriteArraySet<ChannelButtonFilter>();
	/**
	 * Keyed by button index and sorted, so iteration order is panel order. Iterating values needs
	 * a synchronized block on this map, because the wrapper only locks single calls.
	 */
	private SortedMap<Byte, ChannelButtonData> buttons = Collections.synchronizedSortedMap(new TreeMap<Byte, ChannelButtonData>());

	/**
	 * Creates a new channel button manager.
	 */
	public ChannelButtonManager(Server server) {
		this.server = server;
		GroupChat.propertySupport.addPropertyChangeListener("JOIN_GROUP", this);
		GroupChat.propertySupport.addPropertyChangeListener("PRIVATEFRAME_CREATED", this);
		server.getEventObservers().registerObserver(new Object[] { "CHANNEL_BUTTON" }, this);
		server.addModuleListeners(this);
		// Listeners are registered before the initial buttons exist, so an event arriving in
		// between sees an empty map.
		reset();
	}

	/**
	 * Resets and creates initial buttons based on {@link MacroType#values()}.<br />
	 * This method is not thread safe.
	 */
	public void reset() {
		try {
			buttons.clear();
			for(MacroType type : MacroType.values()) {
				// Predefined buttons have no command, images or size. Their display places come
				// from the MacroType.
				buttons.put(type.getType(), new ChannelButtonData(type.getType(), type.name(), null, null, null, 0, 0, type.getShowIn()));
			}
		} catch(ChannelButtonManager$NullPointerException e) {
			;
		}
	}

	/**
	 * Adds a channel button locally and adds or removes it on all channels and private frames (this
	 * always happens even if the button is not visible for a button panel!).
	 * @param buttonData  The channel button data.
	 */
	public void addChannelButton(ChannelButtonData buttonData) {
		try {
			// An existing button with the same index is replaced, not duplicated.
			buttons.put(buttonData.index, buttonData);
			addOrRemoveChannelButtons(buttonData);
		} catch(ChannelButtonManager$NullPointerException e) {
			;
		}
	}

	/**
	 * Removes a channel button locally and removes it from all channels and private frames (this
	 * always happens even if the button is not visible for a button panel!).
	 * @param index  The channel button index.
	 */
	public ChannelButtonData removeChannelButton(byte index) {
		ChannelButtonData buttonData = buttons.remove(index);
		if(buttonData != null) {
			// The data has already left the map, so injectOrRemoveButton finds no key and removes
			// the sprite everywhere.
			addOrRemoveChannelButtons(buttonData);
		}
		return buttonData;
	}

	/**
	 * @param index  The index of a channel button for which the offset on a button panel is to be determined.
	 * @return  The offset on a button panel, according to the buttons set for the ChatWindow on which the
	 * button is displayed.
	 */
	public int getChannelButtonOffset(byte index, Orientation o, TextPanel textPanel) {
		synchronized(buttons) {
			// Stays -1 when the index is unknown. Otherwise it is the summed width or height of
			// the sprites of all lower-indexed buttons. Example: two lower sprites 40 and 30 wide
			// give a horizontal offset of 70.
			int offset = -1;
			if(buttons.containsKey(index)) {
				offset = 0;
				for(ChannelButtonData buttonData : buttons.values()) {
					if(buttonData.index >= index) {
						break;
					}
					// Buttons with no sprite on this panel add nothing, so hidden buttons leave no
					// gap.
					ITextPanelSprite sprite = textPanel.getSprite(buttonData.name);
					if(sprite != null) {
						offset += o == Orientation.Horizontal ? sprite.getWidth() : sprite.getHeight();
					}
				}
			}
			return offset;
		}
	}

	/**
	 * Adds, updates or removes the channel button described by data in the specified ChatWindow.
	 * @param data
	 * @param dialog
	 */
	public void injectOrRemoveButton(final ChannelButtonData data, final ChatWindow dialog) {
		if(data == null) return;
		if(data.isShowIn(ChannelButtonDisplay.NEW_GUI_NAVIGATION)
				&& dialog instanceof GroupFrameStage) {
			((GroupFrameStage)dialog).updateSideBarHeader();
		}
		boolean added = false;
		// A SmileyWars module hides every button. In that case added stays false, which removes
		// any existing sprite.
		if(!hasSmileyWars(dialog)) {
			if(!buttons.containsKey(data.index)) {
				added = false;
			} else if(dialog instanceof PrivateFrame) {
				added = isShowInPrivateFrame((PrivateFrame)dialog, data);
			} else if(hasCardGame(dialog)) {
				added = data.isShowIn(ChannelButtonDisplay.GAME_CHANNEL);
			} else if(dialog instanceof GroupFrameStage) {
				added = data.isShowIn(ChannelButtonDisplay.NEW_GUI_CHANNEL);
			} else {
				added = data.isShowIn(ChannelButtonDisplay.NORMAL_CHANNEL);
			}
		}
		// A FILTERED button shows only if at least one filter accepts it. With no filters
		// registered it never shows.
		if(added && data.isShowIn(ChannelButtonDisplay.FILTERED)) {
			added = false;
			for(ChannelButtonFilter filter : filters) {
				if(filter.checkActivateButton(data, dialog)) {
					added = true;
					break;
				}
			}
		}
		final boolean addedFinal = added;
		// Sprite changes run on the single executor, so they happen after this method returns and
		// in submission order.
		AppUtil.runOnSingleExecutor(new Runnable() {
			@Override
			public void run() {
				TextPanel textPanel = dialog.getTextPanel();
				if(textPanel.getSprites() == null) return;
				Entity entity = (Entity)textPanel.getSprite(data.name);
				// A sprite of another type with the same name is killed and replaced, so names
				// must stay unique per panel.
				if(entity != null && !(entity instanceof ChannelButton)) {
					entity.kill();
					entity = null;
				}
				if(addedFinal) {
					if(entity == null) {
						ChannelButton channelButton = new ChannelButton(data, server, textPanel, new Hashtable<String, String[]>());
						textPanel.addSprite(channelButton);
						textPanel.getEventDelegator().addEventInterceptor(channelButton);
					} else {
						((ChannelButton)entity).setButtonData(data);
					}
				} else if(entity != null) {
					entity.kill();
				}
			}
		});
	}

	/**
	 * @param window
	 * @param data
	 * @return  True if the button associated with data should be displayed in the PrivateFrame window, false if not.
	 */
	public boolean isShowInPrivateFrame(PrivateFrame window, ChannelButtonData data) {
		int partnerNamesSize = window.getPartnerNames().size();
		// Windows with more than one partner count as group windows. One partner, or none, counts
		// as a one-to-one window.
		return (partnerNamesSize > 1 && data.isShowIn(ChannelButtonDisplay.PP_GROUP_WINDOW)) || (partnerNamesSize <= 1 && data.isShowIn(ChannelButtonDisplay.PP_WINDOW));
	}

	/**
	 * Returns true if the dialog has a card game module loaded.
	 * @param dialog The dialog.
	 * @return True if the dialog has a Poker or MauMau module.
	 */
	private final boolean hasCardGame(ChatWindow dialog) {
		try {
			if(dialog instanceof GroupFrame) {
				Module[] modules = ((GroupFrame)dialog).getModules();
				for(Module module : modules) {
					String moduleID = module.getModuleID();
					if("Poker".equals(moduleID) || "MauMau".equals(moduleID)) {
						return true;
					}
				}
			}
			return false;
		} catch(ChannelButtonManager$NullPointerException e) {
			return false;
		}
	}

	/**
	 * Returns true if the channel has the SmileyWars module loaded.
	 * @param group
	 * @return True if the dialog has a SmileyWars module.
	 */
	private final boolean hasSmileyWars(ChatWindow group) {
		if(group instanceof GroupFrame) {
			Module[] modules = ((GroupFrame)group).getModules();
			for(Module module : modules) {
				if("SmileyWars".equals(module.getModuleID())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Call to add or remove the channel button associated with type to or from all possible chat window channels on the server.
	 * @param type The name of the channel button to add or remove.
	 */
	public void addOrRemoveChannelButtons(String type) {
		synchronized(buttons) {
			// The lookup is by name, and only the first match in index order is updated.
			for(ChannelButtonData data : buttons.values()) {
				if(type.equals(data.getName())) {
					addOrRemoveChannelButtons(data);
					break;
				}
			}
		}
	}

	/**
	 * Call to add or remove the given ChannelButtonData to or from all possible chat window channels and all private frame windows on the server.
	 * @param buttonData Data for the channel button to add or remove.
	 */
	public void addOrRemoveChannelButtons(ChannelButtonData buttonData) {
		// add or remove button from channels as needed.
		for(Enumeration<? extends Channel> channels = server.getAllChannels(); channels.hasMoreElements();)
			injectOrRemoveButton(buttonData, channels.nextElement());
		// add or remove channel button from private frames as needed.
		Frame[] frames = Frame.getFrames();
		for(Frame frame : frames) {
			if(frame instanceof PrivateFrame) {
				PrivateFrame privFrame = (PrivateFrame)frame;
				if(privFrame.getServer() == server)
					injectOrRemoveButton(buttonData, privFrame);
			}
		}
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		try {
			if("JOIN_GROUP".equals(evt.getPropertyName())
					&& evt.getNewValue() instanceof ChatWindow) {
				final ChatWindow group = (ChatWindow)evt.getNewValue();

				if(server == group.getServer()) {
					injectOrRemoveButtons(group);
				}
			} else if("PRIVATEFRAME_CREATED".equals(evt.getPropertyName()) && evt.getNewValue() instanceof PrivateFrame) {
				final PrivateFrame dialog = (PrivateFrame)evt.getNewValue();
				if(server == dialog.getServer()) {
					// Only generic buttons that the private frame would show are pushed here.
					// Others are not removed, because the frame is new.
					for(ChannelButtonData data : buttons.values())
						if(data.isGeneric() && isShowInPrivateFrame(dialog, data))
							injectOrRemoveButton(data, dialog);
				}
			}
		} catch(ChannelButtonManager$NullPointerException e) {
			;
		}
	}

	/**
	 * Add or remove generic channel buttons to the dialog as needed.
	 * @param dialog
	 */
	public void injectOrRemoveButtons(ChatWindow dialog) {
		try {
			for(ChannelButtonData data : buttons.values())
				if(data.isGeneric())
					injectOrRemoveButton(data, dialog);
		} catch(ChannelButtonManager$NullPointerException e) {
			;
		}
	}

	/**
	 * Receives channel button protocols and applies them. If treat(...) returns <i>true</i>,
	 * the protocol has been handled, if it returns <i>false</i> the protocol is treated further.
	 *
	 */
	@Override
	public boolean treat(IEventToken event) {
		try {
			// Returning false lets other observers handle events that are not channel button
			// protocols.
			if(!(event instanceof Protocol)) {
				return false;
			}
			final Protocol protocol = (Protocol)event;
			if(protocol.isType("CHANNEL_BUTTON")) {
				applyProtocol(protocol);
				return true;
			}
		} catch(ChannelButtonManager$NullPointerException e) {
			;
		}
		return false;
	}

	private final void applyProtocol(Protocol protocol) {
		try {
			byte index = protocol.getByte("INDEX_BYTE");
			String name = protocol.getString("NAME");
			// A protocol with no NAME means removal of the button at INDEX_BYTE.
			if(name == null) {
				removeChannelButton(index);
			} else {
				String imageUrl = protocol.getString("TAB_IMAGE_NORMAL");
				String hoverImageUrl = protocol.getString("TAB_IMAGE_HOVER");
				String command = protocol.getString("CMD");
				Dimension dim = protocol.getDimension("DIMENSION");
				EnumSet<ChannelButtonDisplay> showInPlaces = protocol.getArrayConstantsAsEnumSet("SHOW_IN", ChannelButtonDisplay.class);
				ChannelButtonData data = new ChannelButtonData(index, name, command, imageUrl, hoverImageUrl, dim.width, dim.height,
						showInPlaces);
				// The badge is set only when both count and image are present. Otherwise the count
				// stays 0 and the badge image stays null.
				if(protocol.tokenNames.contains("BADGE_COUNT") && protocol.tokenNames.contains("BADGE_IMAGE")) {
					data.setCount(protocol.getInt("BADGE_COUNT"));
					data.setBadgeImage(protocol.getString("BADGE_IMAGE"));
				}
				addChannelButton(data);
			}
		} catch(ChannelButtonManager$NullPointerException e) {
			;
		}
	}

	/**
	* Appends the Wiki markup for the channel navigation sitebar/toolbar on a channel frame.
	* @param s
	* @param textHColor Color for hovering text
	* @param bgHColor Color for text background
	* @param showMinimizedNot
	* @param minimized
	* @return the mark-up height in pixels.
	*/
	public int getChannelNavigation(StringBuilder s, int pixelWidth, int yPos, int mailCount, Color textHColor, Color bgHColor,
			boolean showMinimizedNot,
			boolean minimized) {
		final String textHColorS = AppUtil.colorToRgbString(textHColor);
		final String textNColorS = AppUtil.colorToRgbString(bgHColor);
		final String textPColorS = AppUtil.colorToRgbString(textHColor.darker());
		// begin mark up...
		s.append("°[").append(textNColorS).append("]>{linkHoverColor}<[").append(textHColorS).append("]°");
		s.append("°>{table|3|40|w1|49}<15°");
		synchronized(buttons) {
			for(ChannelButtonData data : buttons.values()) {
				// The sidebar uses NEW_GUI_NAVIGATION and the embedded mode uses
				// EMBEDDED_NAVIGATION. Generic buttons use their own data; predefined macros get
				// fixed text, commands and icons.
				if((!showMinimizedNot && data.isShowIn(ChannelButtonDisplay.NEW_GUI_NAVIGATION)) || (showMinimizedNot && data.isShowIn(ChannelButtonDisplay.EMBEDDED_NAVIGATION)))
					if(data.isGeneric()) {
						// Each rendered row adds 36 px, which matches the button height passed in.
						// The return value is the start yPos plus 36 per row.
						yPos += 36;
						appendButtonMarkup(s, data.name, data.command, data.image, data.hoverImage, textNColorS, textHColorS, textPColorS, data.getCount(), data.getBadgeImage(), minimized,
								pixelWidth,
								36);
					} else if(data.getIndex() == MacroType.ChannelSelectionLink.getType()) {
						yPos += 36;
						appendButtonMarkup(s, "Channel-Auswahl", "/go", "gui2/icon_channels...recolor_$COLOR.png",
								"gui2/icon_channels...recolor_$COLOR.png",
								textNColorS, textHColorS, textPColorS, 0, null, minimized, pixelWidth, 36);
					} else if(data.getIndex() == MacroType.MailLink.getType()) {
						yPos += 36;
						appendButtonMarkup(s, "Nachrichten", "/m ?", "gui2/icon_mail...recolor_$COLOR.png",
								"gui2/icon_mail...recolor_$COLOR.png",
								textNColorS, textHColorS, textPColorS, mailCount, null, minimized, pixelWidth, 36);
					} else if(data.getIndex() == MacroType.FotoMeetLink.getType()) {
						// The FotoMeet row is shown only when the global module exists and its
						// settings are enabled. Otherwise it adds no height.
						FotoMeetModule fotoMeet = (FotoMeetModule)server.getGlobalModule("FotoMeet");
						if(fotoMeet != null) {
							FotoMeetButton.Settings fmSettings = fotoMeet.getSettings(server);
							if(fmSettings != null && fmSettings.isEnabled()) {
								yPos += 36;
								appendButtonMarkup(s, fmSettings.getDisplayedNick(), fmSettings.getCommand(),
										"gui2/icon_fotomeet...recolor_$COLOR.png",
										"gui2/icon_fotomeet...recolor_$COLOR.png", textNColorS, textHColorS, textPColorS,
										fmSettings.getDisplayedCount(), null, minimized, pixelWidth, 36);
							}
						}
					} else if(data.getIndex() == MacroType.AuctionLink.getType()) {
						if(server.isAuctionEnabled()) {
							yPos += 36;
							appendButtonMarkup(s, "Tauschbörse", "/tb", "gui2/icon_boerse...recolor_$COLOR.png",
									"gui2/icon_boerse...recolor_$COLOR.png", textNColorS, textHColorS, textPColorS, 0, null, minimized,
									pixelWidth, 36);
						}
					}
			}
		}
		s.append("°>{endtable}<°");
		return yPos;
	}

	/**
	 * Appends to the StringBuilder <b>s</b> markup of a button.
	 * @param s StringBuilder which receives the markup
	 * @param tabName String contains the name of the tab, to show the name see minimized parameter.
	 * @param tabCommand Command that executes after click the button.
	 * @param tabImage Button image
	 * @param tabImageH Button hover image
	 * @param bgNColor Color for text background
	 * @param bgHColor Color for hovering text
	 * @param bgPColor Color for button of being pressed
	 * @param badgeCount Count shown in the badge
	 * @param badgeImage Badge image, or null for the default badge with the count
	 * @param minimized Determines whether show the tab name or make the button safe size.
	 * @param sidebarWidth width of panel
	 * @param buttonHeight - in px like 40
	 */
	private final void appendButtonMarkup(StringBuilder s, String tabName, String tabCommand, String tabImage, String tabImageH,
			final String bgNColor, final String bgHColor, final String bgPColor, int badgeCount, String badgeImage,
			boolean minimized, int sidebarWidth, int buttonHeight) {
		// A missing image falls back to a transparent 1x1 placeholder, so the markup always has an
		// image reference.
		if(tabImage == null) tabImage = "transparent1x1.gif";
		if(tabImageH == null) tabImageH = "transparent1x1.gif";
		final String tabName2 = StringUtil.escapeWikiMarkup(tabName);
		String sessionId = AppUtil.extractSessionIdFromArgs(tabCommand);
		if(sessionId == null)
			sessionId = "sidebar";
		// When minimized is false, the session id gets "-min". Example: with no id in the command
		// this gives "sidebar-min".
		if(!minimized)
			sessionId += "-min";
		tabCommand = AppUtil.addSessionId(tabCommand, sessionId);
		final String buttonClick = StringUtil.escapeWikiMarkup(tabCommand);
		// begin navigation table...
		s.append("°>{tr}<>{imageBoxStart}.noImages.hover.push."
				+ "bgColorH_").append(bgHColor).append(".bgColorP_").append(bgPColor).append(".mx_6.my_-4.mousey_-4.h_").append(buttonHeight).append(".mouseh_").append(buttonHeight)
				.append(".click_");
		s.append(buttonClick);
		// When minimized is true the button spans the panel less 12 px; otherwise it is square.
		// Example: a 200 px sidebar gives width 188.
		int buttonWidth = minimized ? sidebarWidth - 12 : buttonHeight;
		s.append(".w_").append(buttonWidth).append(".mousew_").append(buttonWidth);
		final String imageDimenRest = "#...w_43.h_" + buttonHeight + ".my_-5.mouseh_" + buttonHeight + ".mousew_" + buttonWidth
				+ ".mousex_-1.mousey_-4.img";
		s.append("<>{tc}<>").append(tabImage.replace("$COLOR", bgHColor)).append(imageDimenRest)
				.append("|").append(tabImageH.replace("$COLOR", bgNColor)).append(imageDimenRest).append("<°");
		// BADGE_NO_IMAGE suppresses the badge entirely. Otherwise a badge appears for a positive
		// count or for any explicit image.
		if(!ChannelButtonData.BADGE_NO_IMAGE.equals(badgeImage) && (badgeCount > 0 || badgeImage != null)) {
			boolean localBadge=badgeImage==null;
			if(badgeImage == null) {
				badgeImage = "gui3/badge.png";
			}
			s.append("°>").append(badgeImage).append("#...w_0.h_0.mw_16.mh_16.mx_-26.my_-12");
			if(localBadge) {
				// Only the default badge shows a number, and that number is capped at 99.
				if(badgeCount > 99) badgeCount = 99;
				s.append(".labelborder_0.labelcolor_W.label_").append(badgeCount);
			}
			s.append(".img<°");
		}
		s.append("°>{tc}<°");
		// Font size code grows one unit per 2 px above 28 px. Example: a height of 36 gives 9504,
		// and 28 adds no font code.
		if(buttonHeight > 28) {
			// increase font size for higher buttons...
			s.append("°+").append(9500 + (buttonHeight - 28) / 2).append("°");
		} else if(buttonHeight < 28) {
			// reduce font size for smaller buttons...
			s.append("°+").append(9000 + (28 - buttonHeight) / 2).append("°");
		}
		if(minimized)
			s.append(tabName2);
		s.append("°>{tc}<°°>{imageboxEnd}<°");
		// end navigation table...
		s.append("°>{tc}<°");
	}

	@Override
	public void moduleLoaded(Channel channel, Module module) {
		// A FotoMeet load does not refresh buttons, and neither does a load with no channel.
		if(channel != null &&
				!"FotoMeet".equals(module.getModuleID())) {
			injectOrRemoveButtons(channel);
		}
	}

	/**
	 * Adds a custom filter to this manager.
	 */
	public void addChannelButtonFilter(ChannelButtonFilter filter) {
		try {
			filters.add(filter);
		} catch(ChannelButtonManager$NullPointerException e) {
			;
		}
	}

	/**
	 * Removes a custom filter from this manager.
	 */
	public void removeChannelButtonFilter(ChannelButtonFilter filter) {
		try {
			filters.remove(filter);
		} catch(ChannelButtonManager$NullPointerException e) {
			;
		}
	}
}
