/*
 * Runs one chat channel as an AWT window. It builds a chat text panel, an input field, a nicklist,
 * an optional second list, a button bar and an optional vote box. It then connects them in two
 * directions. Incoming lines go through print, which splits off the speaker, colours it and
 * highlights the user's own nick. Typed input goes from the key listeners through sendMsg and
 * handleMsg, which handle local toggles, turn a nick selection into a private message, record
 * history and forward the rest with groupChat.send. The constructor must run first, then init,
 * which attaches the inner panel, may show the frame and sets the nick fields that print needs.
 * Modules, the vote box, the instant-whois cache and events on the static
 * GroupChat.propertySupport are handled here, and dispose reports the window geometry to
 * groupChat.leave.
 */
package base;

import base.hyperlist.HyperListEntry;
import base.instantwhois.InstantWhoisTarget;
import base.module.Channel;
import base.module.Module;
import base.module.Protocol;
import base.module.Server;
import base.webview.Webview;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.LayoutFocusTraversalPolicy;

import unnamed.ChatInputKeyListener;
import unnamed.ChatView;
import unnamed.HistoryKeyHandler;
import unnamed.MainWindow;
import unnamed.LogoutClickListener;
import unnamed.HintTextArea;
import unnamed.OffsetLayout;
import unnamed.EditTextField;
import unnamed.ChannelSelectionPanel;
import unnamed.HiBoxController;
import unnamed.ButlerVipSorter;
import unnamed.TextLookup;
import unnamed.MessageSpamGuard;
import unnamed.TextUtils;
import unnamed.AppletUtils;

/**
 * Serves as the action target for both nicklists and the text panels, as an ImageConsumer whose
 * pixel bytes encode a user id, and as the PropertyChangeListener for client config updates.
 * Subclasses supply the abstract layout pieces: reconnect button, button bar, vote box removal,
 * text panel clearing and header boxes.
 */
public abstract class GroupFrame extends MainWindow implements ActionListener, ImageConsumer, PrivateFrameParent, Channel, InstantWhoisTarget, HistoryKeyHandler, ChatWindow, PropertyChangeListener, ChatView
{
	private static final long serialVersionUID = -2599157064004550620L;

	/**
	 * Property name fired by removeAllExtraGUI, with this frame as the new value.
	 */
	public static final String REMOVEEXTRAGUI = "REMOVEEXTRAGUI";

	/**
	 * Forced height passed with every nicklist width below.
	 */
	public static final int MINIMUM_HEIGHT = 80;
	/**
	 * Width of list[0] while it is the only list. addSecondList shrinks it to FRSTLIST_WIDTH and
	 * gives list[1] SCNDLIST_WIDTH, and removeSecondList restores this width.
	 */
	public static final int NICKLIST_WIDTH = 200;
	public static final int FRSTLIST_WIDTH = 140;
	public static final int SCNDLIST_WIDTH = 180;

	/**
	 * ta is the main chat panel. banner exists only when the constructor got receiveDesignEvents,
	 * so code that uses it checks for null first.
	 */
	public TextPanel ta, banner;
	public CommonTextField tf;
	/**
	 * list[0] is the nicklist. list[1] stays null until addSecondList fills it and is nulled again
	 * by removeSecondList.
	 */
	public HyperList[] list = new HyperList[2];
	public volatile Choice channels;
	public GraphicalButton goBtn, knuddelsBtn, postBtn, adminCallBtn, betaBtn, goSearchBtn, logoutBtn, soundBtn;
	
	public Font aktSmallFont = new Font("Arial", Font.PLAIN, 12);
	public Font aktSmallFontBOLD = new Font("Arial", Font.BOLD, 12);
	public Font aktFont = new Font("Arial", Font.PLAIN, 16);

	/**
	 * Toggled by /beep, /vbeep, /pbeep and /pvbeep. beep reads the first pair for mode 0 and the
	 * p-pair for any other mode.
	 */
	public boolean beepOn = false, vbeepOn = false, pBeepOn = false, pVBeepOn = false;

	/**
	 * Kept exclusive: toggling either one in handleMsg sets the other to false.
	 */
	public boolean privateOnly = false, importantOnly = false;

	/**
	 * Gives soundFile its default before any frame exists, so beep always has a file name to play.
	 */
	static
	{
		try
		{
			soundFile = "ding.au";
		}
		catch (NullPointerException e)
		{ }
	}

	public static String soundFile;

	/**
	 * longNick is the whole nick in lower case. shortNick is its first word in lower case, cut to
	 * four characters. Both are set in init, and print needs them non-null because
	 * highlightNickWith reads their length.
	 */
	public String shortNick, longNick;
	public boolean offline = false;
	private boolean bindToModule = false;

	/**
	 * While false, a click in a text panel whose action command starts with a space pastes the
	 * rest into the input field.
	 */
	public boolean filteredLog = true;

	public GroupChat groupChat;
	public String channelName;
	/**
	 * Last lowercased command or message that was sent. actionPerformed compares new list commands
	 * with it to drop exact repeats. It is cleared by over, and 15 seconds after a list command.
	 */
	private String lastMessage = "";

	/**
	 * Number of slots in msgHistory. initHistory fills every slot with an empty string, so
	 * elementAt(0..10) never goes out of range.
	 */
	private static final int MSG_HISTORY_SIZE = 11;

	/**
	 * history holds sent input and always ends with one draft slot (the text being typed), with -1
	 * at the same place in historyTimestamps. The two vectors are changed together.
	 */
	public Vector history = new Vector(), historyTimestamps = new Vector();

	private Vector msgHistory = new Vector(MSG_HISTORY_SIZE);
	/**
	 * -1 means no msgHistory entry is chosen. handleAutoCompleteKeys cycles it through -1..10.
	 */
	private int msgHistoryIndex = -1;
	/**
	 * Counts back from the end of history: 1 is the draft slot, 2 the last sent message, and so
	 * on.
	 */
	public int historyCounter = 1;
	public String historyNick = "";
	/**
	 * Makes print repaint the second-list button and banner only on calls 2, 3, 5, 9, 17 and so
	 * on. printThreshold doubles each time it is reached, and counting stops at PRINT_COUNT_LIMIT.
	 */
	private int printCount = 0, printThreshold = 1;
	private final int PRINT_COUNT_LIMIT = 65536;

	/**
	 * Colour codes placed into print markup. Red marks the speaker of important lines, and blue
	 * marks lines that start with "***" or ">". setColorCode replaces all three.
	 */
	public String codeRed = "R";

	public String codeGreen = "G";

	public String codeBlue = "B";

	public long frameCreationTime = 0;

	/**
	 * Last arguments of updateActionButtons, kept so setButtonBarSetting can rebuild the bar with
	 * new colours.
	 */
	private Vector buttonProtocols = null;
	private Vector buttonAlignments = null;

	/**
	 * Whois results by nick. instantWhoisCacheKeys keeps insertion order so cacheInstantWhois can
	 * evict entries once there are more than 200.
	 */
	private Hashtable instantWhoisCache = new Hashtable();
	private Vector instantWhoisCacheKeys = new Vector();

	public HiBoxController hiBoxFacade;

	private MessageListener messageListener;
	private MessageModifier messageModifier;

	public HashSet dontLinkNicks = null;

	/**
	 * Longest input handleMsg accepts, measured after trimming and newline replacement.
	 * setMaxMessageLength changes it.
	 */
	private int maxMessageLength = 4096;

	/**
	 * Starting position packed as x + (y << 16). For example x=10 and y=20 give 1310730. dispose
	 * compares it with the current position to tell whether the window moved.
	 */
	public int posHash = -1;

	/**
	 * Starting size packed as width + (height << 16). dispose compares it the same way.
	 */
	private int lastSize = -1;

	/**
	 * Scroll speed given to the constructor. dispose reports -100 when ta still uses it.
	 */
	private int defaultScrollSpeed = -1;

	public Panel contentPane;
	public Container overlappingPane;
	public Panel innerPanel, innerPanelTPandButtons, innerPanelTPandVoteBox;

	public TextPanel actionButtonTextPanel;

	public Panel listPanel, channelPanel;
	public Container goPanel;
	public Panel innerListPanel, buttonsBelowNicklistGapPanel, buttonsBelowNicklistPanel,
			buttonsAboveNicklistPanel;

	public String initialImage = null;

	public int imgFlags = -1;

	public VoteBox voteBox;
	public AdvancedChannelElementsSetting advancedChannelElementsSetting = null;

	private MessageSpamGuard messageFilter;

	private boolean lightweight;

	/**
	 * lastBeepTime allows one beep per 5 seconds. lastFocusTime allows one focus request per 500
	 * ms.
	 */
	private long lastBeepTime = -1, lastFocusTime;

	// tells the frame if it is an embedded or detached frame
	private boolean embedded;

	/**
	 * Marking tables keyed by marking id. Insertion order is kept, and five ids are preset by
	 * initNicklistMarkings. clearAllMarkings empties the inner tables but keeps the keys.
	 */
	public HashMap<String, Hashtable<String, String>> nicklistMarkings = new LinkedHashMap<String, Hashtable<String, String>>();

	/**
	 * actionPerformed ignores a parameter that starts with this marker, unless it starts with the
	 * two-character sequence that the method strips.
	 */
	public static final String specialNicklistEntryMarker = "\u0256";

	/**
	 * lastActionTime holds postBtn clicks to one per 2 seconds (see isSendAllowed).
	 * lastCommandTime is -1 until a list command is sent.
	 */
	private long lastActionTime = 0, lastCommandTime = -1;

	/**
	 * Slot 2 of both arrays is null. The arrays are read and written only through
	 * GroupChat.addLastNick and GroupChat.getLastNick.
	 */
	private Vector lastNickTimes[] = { new Vector(), new Vector(), null, new Vector() };
	private Vector lastNickEntries[] = { new Vector(), new Vector(), null, new Vector() };

	public boolean down = false;
	private Panel secondListPanel;
	public Button secondListButton;
	public boolean mouseDownInModule = false;

	/**
	 * moduleObjects holds registered objects that are not Modules. modules maps module id to
	 * Module. allowsReactivate and killAllModules work on both.
	 */
	private Vector moduleObjects = new Vector();
	private Hashtable<String, Module> modules = new Hashtable<String, Module>();

	public boolean sendLeaveMsg = true;

	/**
	 * ImageConsumer state: setDimensions allocates pixelData, setPixels fills it, and
	 * imageComplete decodes it as a user id.
	 */
	public ImageProducer imageProducer;
	private byte[] pixelData;
	private int pixelWidth = -1;
	private Vector spareList;
	private boolean mayShow;

	/**
	 * Placeholder texts shared by every frame. Their static setters refresh every open GroupFrame.
	 */
	public static String postMessagePublicText, postMessagePrivateText;

	private JFrame swingFrame;

	/**
	 * Read by getChannelInfoText to draw the rating and size icons.
	 * setUserSatisfactionChannelInfos sets channelSizeGroup and channelRating.
	 */
	public byte channelSizeGroup;
	public float avgUsers;
	public float channelRating;

	/**
	 * The three fields are assigned before ta is touched, so they change even when ta does not
	 * exist yet. The red code also becomes the link highlight colour.
	 */
	public void setColorCode(String color_red, String color_green,
			String color_blue)
	{
		try
		{
			codeRed = color_red;
			codeGreen = color_green;
			codeBlue = color_blue;
			ta.setColorCodeRed(color_red);
			ta.setColorCodeGreen(color_green);
			ta.setColorCodeBlue(color_blue);
			ta.setLinkHighlightColor(AppletUtils.parseNamedColor(color_red));
		}
		catch (NullPointerException e)
		{ }
	}

	public void setEmbedded(boolean embedded)
	{
		try
		{
			this.embedded = embedded;
			// updateGUI does nothing in this class.
			updateGUI();
		}
		catch (NullPointerException e)
		{ }
	}

	/**
	 * Plays the sound when the mode's sound flag is on, otherwise shows a message frame when the
	 * visual flag is on. lastBeepTime moves only when one of them fires, so with both flags off
	 * the 5 second window never restarts.
	 */
	public void beep(int mode, String from)
	{
		long currentTimeMillis = System.currentTimeMillis();

		if (lastBeepTime < currentTimeMillis - 5000)
		{
			boolean sound = mode == 0 ? beepOn : pBeepOn;
			boolean visual = mode == 0 ? vbeepOn : pVBeepOn;

			// Text id 17 is used for mode 0 and 20 for any other mode. "NICK" in it is replaced by
			// from.
			int msg = mode == 0 ? 17
					: 20;
			if (sound)
			{
				try
				{
					lastBeepTime = currentTimeMillis;
					GroupChat.out(">BEEP");
					groupChat.play(soundFile);
				}
				catch (Exception e)
				{
					GroupChat.out(e.toString());
				}
			}
			else if (visual)
			{
				lastBeepTime = currentTimeMillis;
				GroupChat.out(">VISUAL BEEP");
				groupChat.messageFrame(channelName,
						TextPanel.replace(TextLookup.getById(msg), "NICK", from));
			}
		}
	}

	/**
	 * Prints an unimportant line with no prefix or suffix and scrolls. A NullPointerException, for
	 * example before init has set the nicks, is swallowed.
	 */
	public void print(String msg)
	{
		try
		{
			print(msg, "", "", false, true, false);
		}
		catch (NullPointerException e)
		{ }
	}

	public void print(String msg, String pr, String ps, boolean imp,
			boolean scroll, boolean me)
	{
		// Runs first so the frame is at least as wide as the banner's forced width before the line
		// is added.
		checkSize();

		// Worked trace: with printThreshold 1, call 1 sees printCount 0 (no repaint), call 2 sees
		// 1 (repaint, threshold becomes 2), call 3 sees 2 (repaint, threshold 4) and call 5 sees 4
		// (repaint, threshold 8). && skips the increment once the limit is reached.
		if (printCount < PRINT_COUNT_LIMIT && printCount++ >= printThreshold)
		{
			if (secondListButton != null)
			{
				secondListButton.setLabel(secondListButton.getLabel());
				secondListButton.repaint();
			}
			if (banner != null) banner.repaint();

			printThreshold <<= 1;
		}

		// speakerColor colors the speaker part and bodyColor the message part. Lines starting with
		// "***" or ">" are shown entirely in the blue code, and important lines get the red
		// speaker code.
		String speakerColor = "r", bodyColor = "r";
		try
		{
			if (imp) speakerColor = codeRed;
			// A "***" or ">" line overrides the red speaker colour of an important line, and both
			// parts turn blue.
			if (msg.startsWith("***")) bodyColor = speakerColor = codeBlue;
			if (msg.startsWith(">")) bodyColor = speakerColor = codeBlue;
		}
		catch (Exception e)
		{ }
		String speakerPrefix = "", body = msg;

		// colonPos is the colon that ends the speaker part of the line.
		int colonPos = msg.indexOf(":");

		// Skips colons that belong to "sid~" segments, at most 100 times. For "a sid~x:Bob: hi"
		// the first colon (index 7) follows "a sid~x", so the search moves on to index 11, and the
		// prefix becomes "a sid~x:Bob:" with body " hi".
		int i = 0, maxleftdistloops = 100;
		while (colonPos > -1 && msg.substring(i, colonPos).contains("sid~"))
		{
			if (maxleftdistloops-- > 0)
			{
				i = colonPos;
				colonPos = msg.indexOf(":", colonPos + 1);
			}
			else break;
		}

		// The text is split into speakerPrefix (up to and including the colon) and body. Without a
		// colon and without red importance, the first word is taken as the prefix. Lines starting
		// with ">" are not split.
		if (!msg.startsWith(">"))
		{
			// A leading colon is dropped and the line gets no speaker prefix.
			if (colonPos == 0) body = msg.substring(1);
			else if (colonPos == -1 && !speakerColor.equals(codeRed))
			{
				if (!msg.startsWith(">") && msg.indexOf(" ") != -1)
				{
					// With no colon and no red speaker, the first word and its space become the
					// prefix: "Bob waves" gives "Bob " and "waves". Text with no space stays
					// entirely in the body.
					speakerPrefix = msg.substring(0, msg.indexOf(" ") + 1);
					body = msg.substring(msg.indexOf(" ") + 1);
				}
			}
			else
			{
				// The prefix keeps its colon, and the body starts right after it.
				speakerPrefix = msg.substring(0, colonPos + 1);
				body = msg.substring(colonPos + 1);
			}
		}

		// Highlights the user's nick in the body only, so a matching speaker name is left plain.
		String highlightedBody = highlightNickWith(body, shortNick, longNick);

		// Every mark word from groupChat is wrapped in the same underscore markers as the nick.
		Vector markWords = groupChat != null ? groupChat.getMarkWords() : null;
		if (markWords != null)
		{

			for (int s = 0; s < markWords.size(); s++)
				highlightedBody = highlightNick(highlightedBody, (String) markWords.elementAt(s));
		}

		// Worked trace: speaker and body colour "r", prefix "Bob:" and body " hi" give
		// "°r°_Bob:°rp° hi".
		String line = "°" + speakerColor + "°_" + speakerPrefix + "°" + bodyColor + "p°" + highlightedBody;

		// The text panel's default prefix and extra scroll area are enabled only when a prefix or
		// suffix was passed. Without one, the third argument to ta.print is true.
		boolean hasPrefix = pr.length() + ps.length() > 0;

		ta.setAddionalScrollAreaEnabled(hasPrefix);
		ta.setDefaultPrefix(
				hasPrefix ? "°>{mdist!}<1>{table|42|w1,middle,lnorth<>{tc}<5° °#r>{mdistend}<°"
						: null, hasPrefix ? "°>{mdist}<5#° °>{endtable}<°" : null);
		ta.print(pr + line + ps, scroll, !hasPrefix);
	}

	/**
	 * Matches and wraps the same string, so exactly that word is marked. A null input gives null.
	 */
	private final String highlightNick(String msg, String nick)
	{
		try
		{
			return highlightNickWith(msg, nick, nick);
		}
		catch (NullPointerException e)
		{
			return null;
		}
	}

	/**
	 * Finds each case-insensitive occurrence of nick in msg. Where the occurrence starts a word,
	 * it puts "_" before it and after the matched span. The span is hightlightStr when that
	 * follows the insertion point, otherwise the rest of the word. Inserting changes msg, so p is
	 * moved past each marked span before the next search.
	 */
	private final String highlightNickWith(String msg, String nick, String hightlightStr)
	{
		// A nick of 0 or 1 characters leaves msg unchanged.
		if (nick.length() > 1)
		{
			final String nickAsLowerCase = nick.toLowerCase();
			final String highlightStrAsLowerCase = hightlightStr.toLowerCase();

			int p = msg.toLowerCase().indexOf(nickAsLowerCase);

			while (p != -1)
			{
				int[] range = TextUtils.findMarkupRange(msg, p);
				// A hit at index 0 is always taken. Otherwise the previous character must not be a
				// letter or digit (or the hit must sit 4 characters into a markup range with '_'
				// two before it), TextUtils must report no word boundary before the hit or range,
				// and the hit must not be escaped.
				if (p == 0 || (!Character.isLetterOrDigit(msg.charAt(p - 1))
						|| range != null && p - 4 == range[0] && msg.charAt(p - 2) == '_')
						&& (!TextUtils.isWordBoundaryBefore(msg, range == null ? p : range[0])
								&& !TextUtils.isEscapedAt(msg, p)))
				{
					if (range != null)
					{
						// Inside markup the opening underscore goes before the range start, and p
						// jumps to range[1] + 2, past the range shifted by the inserted character.
						msg = TextPanel.insert(msg, "_", range[0]);
						p = range[1] + 2;
					}
					else
					{
						// Worked trace for nick "bobb" and highlight "bobby smith" in "hi bobby!":
						// the underscore goes in at 3, the long name does not fit, the word scan
						// ends at '!', and the result is "hi _bobby_!".
						msg = TextPanel.insert(msg, "_", p);
						p++;

						// When the whole highlight string follows, for example the long nick, the
						// span covers all of it.
						if (p + highlightStrAsLowerCase.length() <= msg.length()
								&& msg.substring(p, p + highlightStrAsLowerCase.length())
										.toLowerCase().equals(highlightStrAsLowerCase))
						{
							p += highlightStrAsLowerCase.length();
						}
						else
						{
							// Otherwise the span runs to the end of the current word. When the
							// word ends the string, p equals its length and the check below adds
							// no closing underscore.
							char c = msg.charAt(p++);

							while (Character.isLetterOrDigit(c) && p < msg.length())
								c = msg.charAt(p++);

							if (!Character.isLetterOrDigit(c)) p--;
						}
					}

					if (p > 0 && p < msg.length())
					{
						String before = msg;
						// When the next character is already '_', "_ " is inserted so the closing
						// marker does not touch it.
						msg = TextPanel.insert(before, before.charAt(p) == '_' ? "_ " : "_", p);
					}
				}

				// Searches again one character past p in the changed text, so markers already
				// inserted are not matched again.
				if (p != -1) p = msg.toLowerCase().indexOf(nickAsLowerCase, p + 1);
			}
		}

		return msg;
	}

	public String getChannelName()
	{
		return channelName;
	}

	/**
	 * Webviews are removed under the old name before channelName changes, and the nicklist
	 * markings are cleared after.
	 */
	public void setChannelName(String c)
	{
		try
		{
			groupChat.getWebviewManager().removeWebviews(getChannelName());
			channelName = c;
			clearAllMarkings();
		}
		catch (NullPointerException e)
		{ }
	}

	/**
	 * The input field being editable is the sign that the channel is online. over makes it
	 * read-only and began makes it editable again, and a missing field counts as disabled.
	 */
	public boolean isTextInputEnabled()
	{
		try
		{
			return tf.isEditable();
		}
		catch (NullPointerException e)
		{
			return false;
		}
	}

	/**
	 * Ends the channel session: locks the input and shows msg in it, resets the sent-message state
	 * and the spam guard, marks the frame offline and removes the vote box and webviews. Showing
	 * the reconnect button runs on the general executor. Returns whether the window may be reused,
	 * which is false on a NullPointerException.
	 */
	public boolean over(String msg)
	{
		try
		{
			tf.setEditable(false);
			tf.setBackground(Color.lightGray);
			tf.setText(msg);

			lastMessage = "";
			messageFilter.reset();
			sendLeaveMsg = false;
			offline = true;
			groupChat.checkRemoveMarkings();

			// Computed once. The later task and the return value both use this value (it is final
			// for the anonymous Runnable).
			final boolean reactivate = allowsReactivate();
			removeVoteBox();

			groupChat.getWebviewManager().removeWebviews(getChannelName());

			AppletUtils.runOnGeneralExecutor(new Runnable()
			{
				public void run()
				{
					try
					{
						showReconnectButton(reactivate);
						AppletUtils.validateComponent(GroupFrame.this);
					}
					catch (NullPointerException e)
					{ }
				}
			});

			return reactivate;
		}
		catch (NullPointerException e)
		{
			return false;
		}
	}

	/**
	 * Subclasses show or hide the reconnect control. over calls this from the general executor.
	 */
	public abstract void showReconnectButton(boolean visible);

	public abstract void removeAllButtons();

	public abstract void showButtonBar();

	/**
	 * setVoteBox uses the result to decide whether the frame must be validated again.
	 */
	public abstract boolean removeVoteBox();

	/**
	 * True only when no non-Module objects are registered and every Module either asks to be
	 * ignored or has the id "SmileyBox". For example, modules {SmileyBox, X} with no other objects
	 * give 2 - 1 = 1, so the result is false.
	 */
	public boolean allowsReactivate()
	{
		try
		{
			int moduleCnt = modules.size();

			for (Module m : modules.values())
				if (m.ignoreForReuseWindowCount() || ("SmileyBox".equals(m.getModuleID())))
					moduleCnt--;

			return moduleObjects.size() + moduleCnt == 0;
		}
		catch (NullPointerException e)
		{
			return false;
		}
	}

	public void moveFocusToTextField()
	{
		// Focus is requested through groupChat.registerForFocus and not directly.
		if (groupChat != null) groupChat.registerForFocus(this);
	}

	public void requestFocusToTextField()
	{
		// Ignores calls within 500 ms of the last request, so several window events arriving
		// together request focus only once.
		if (tf != null && lastFocusTime < System.currentTimeMillis() - 500)
		{
			if (tf instanceof Component)
				AppletUtils.activateMacWindow((Component) tf);

			tf.requestFocus();
			lastFocusTime = System.currentTimeMillis();
		}
	}

	/**
	 * Reverses over: removes the extra GUI and unlocks the input. The text is cleared only if the
	 * field was locked, which removes the message over put there.
	 */
	public void began()
	{
		removeAllExtraGUI();

		if (!tf.isEditable()) tf.setText("");

		tf.setEditable(true);
		tf.setBackground(Color.white);

		sendLeaveMsg = true;

		updateTitle();
		offline = false;
	}

	public void deleteMember(String n, int pos)
	{
		// pos chooses list[0] or list[1]. An index outside 0..1 throws
		// ArrayIndexOutOfBoundsException.
		if (list[pos] != null) list[pos].deleteEntry(n);
	}

	public void deleteAllMembers(int pos)
	{
		if (list[pos] != null) list[pos].deleteAll();
	}

	/**
	 * Does nothing when the list, the image or the named entry is missing.
	 */
	public void addIcon(String n, KImage img, Integer p, int li, Integer anim)
	{
		try
		{
			if (list[li] != null && img != null)
			{
				HyperListEntry entry = list[li].getEntryByName(n);
				if (entry != null) list[li].addIcon(entry, img, p, anim);
			}
		}
		catch (NullPointerException e)
		{ }
	}

	public void delIcon(String n, KImage img, int li)
	{
		if (list[li] != null && img != null)
		{
			HyperListEntry entry = list[li].getEntryByName(n);
			if (entry != null) list[li].delIcon(entry, img);
		}
	}

	public void setSpecial(String n, boolean special, int li)
	{
		try
		{
			if (list[li] != null)
			{
				HyperListEntry entry = list[li].getEntryByName(n);
				if (entry != null) list[li].setSpecial(entry, special);
			}
		}
		catch (NullPointerException e)
		{ }
	}

	/**
	 * Only widens, up to the banner's forced width (468 set in the constructor), and never narrows
	 * or changes the height. After resizing, the nicklist and both text areas are repainted.
	 */
	public void checkSize()
	{
		if (banner != null)
		{
			Dimension size = getSize(),
					forcedSize = banner.getForcedSize();

			if (size.width < forcedSize.width)
			{
				size.width = forcedSize.width;
				setSize(size);
				doLayout();
				show();
				repaint();
				list[0].repaint();
				banner.inhalt.repaint();
				ta.inhalt.repaint();
			}
		}
	}

	public boolean sendMsg(String msg, boolean tDown, boolean text)
	{
		try
		{
			return sendMsg(msg, tDown, text, null);
		}
		catch (NullPointerException e)
		{
			return false;
		}
	}

	/**
	 * Only while input is enabled. groupChat.visitMe gets the message first, and only when it
	 * declines does handleMsg process and send it.
	 */
	public boolean sendMsg(String msg, boolean tDown, boolean text,
			String source)
	{
		try
		{
			if (isTextInputEnabled())
			{
				if (groupChat.visitMe(this, this, ta, msg, tDown, source))
					return true;
				else
					return handleMsg(msg, tDown, text);
			}
		}
		catch (NullPointerException e)
		{ }
		return false;
	}

	public void sendMsg(String msg, String source)
	{
		try
		{
			// Converts the escape character before sending, and sends as typed input (tDown true,
			// text false).
			sendMsg(groupChat.convertEscapeCharacterToStandard(msg), true, false,
					source);
		}
		catch (NullPointerException e)
		{ }
	}

	/**
	 * Allows at most one call per 2 seconds. lastActionTime starts at 0, so the first call passes.
	 * Clicks at t=0, 1500 and 2100 ms give true, false, true.
	 */
	private final boolean isSendAllowed()
	{
		try
		{
			long currentTime = System.currentTimeMillis();

			if (currentTime - lastActionTime > 2000)
			{
				lastActionTime = currentTime;
				return true;
			}
			else return false;
		}
		catch (NullPointerException e)
		{
			return false;
		}
	}

	public boolean handleMsg(String msg, boolean tDown)
	{
		try
		{
			// Handles msg as typed input (text false).
			return handleMsg(msg, tDown, false);
		}
		catch (NullPointerException e)
		{
			return false;
		}
	}

	/**
	 * Runs typed or programmatic input through length check, spam guard, optional modifier,
	 * nick-selection wrapping and local toggles. Anything not local is sent with groupChat.send.
	 * Returns true once the guard accepts a non-empty message, even if nothing is sent.
	 */
	public boolean handleMsg(String msg, boolean tDown, boolean text)
	{
		try
		{
			// Scrolls the chat back to the bottom before anything else runs.
			ta.startBottomFollowing(true);
			msg = msg.trim();

			// The trimmed text with its newlines is what goes into history.
			String origMsg = msg;

			// Each newline form becomes '#', so "a\r\nb" is sent as "a#b".
			msg = msg.replaceAll("\r\n|\n|\r", "#");

			// Over-long input shows text 69 and puts the newline-replaced text back into the
			// field. Nothing is sent and the result is false.
			if (msg.length() > maxMessageLength)
			{
				ta.print(TextLookup.getById(69));
				tf.setText(msg);
			}
			else
			{
				boolean isLocalCommand = false;
				// Lowercased form with double spaces collapsed. It is used for comparing commands
				// and for lastMessage.
				String msglc = TextPanel.replace(msg.toLowerCase(), "  ", " ");

				// When the spam guard rejects the message, only historyCounter is reset and false
				// is returned.
				if (messageFilter.check(msg, text, tDown))
				{
					if (msg.length() == 0) return false;

					if (messageModifier != null)
						msg = messageModifier.processMessage(msg, tDown, text);

					// lastMessage is kept only for typed input longer than one character.
					if (text == false && msg.length() > 1) lastMessage = msglc;
					else lastMessage = "";

					// When nicks are selected and the list is not in special mode, plain text
					// becomes a private message. For example, Ann and Bob selected with "hi" gives
					// "/p Ann,Bob:hi".
					if (!msg.startsWith("/"))
					{

						String names[] = list[0].getSelectedItems();
						if (names.length != 0 && !list[0].isInSpecialMode())
						{

							String msft = "";
							for (int i = 0; i < names.length; i++)
								msft += names[i] + ",";

							msg = "/p " + msft.substring(0, msft.length() - 1) + ":" + msg;
						}
					}
					else if (msglc.equals("/beep"))
					{

						// The four beep toggles only print a status line and set isLocalCommand,
						// so they never reach the server.
						beepOn = !beepOn;
						print(beepOn ? "Beep ON" : "Beep OFF");

						isLocalCommand = true;
					}
					else if (msglc.equals("/vbeep"))
					{

						vbeepOn = !vbeepOn;
						print(vbeepOn ? "Visual Beep ON" : "Visual Beep OFF");

						isLocalCommand = true;
					}
					else if (msglc.equals("/pbeep"))
					{

						pBeepOn = !pBeepOn;
						print(pBeepOn ? "Private Beep ON" : "Private Beep OFF");

						isLocalCommand = true;
					}
					else if (msglc.equals("/pvbeep"))
					{

						pVBeepOn = !pVBeepOn;
						print(pVBeepOn ? "Private Visual Beep ON" : "Private Visual Beep OFF");

						isLocalCommand = true;
					}
					else if (msglc.equals("/privateonly") || msglc.equals("/po"))
					{

						// Unlike the beep toggles these are not marked local, so after toggling
						// the command is also sent.
						privateOnly = !privateOnly;
						importantOnly = false;
						print(privateOnly ? TextLookup.getById(50) : TextLookup.getById(51));
					}
					else if (msglc.equals("/importantonly") || msglc.equals("/io"))
					{

						importantOnly = !importantOnly;
						privateOnly = false;
						print(importantOnly ? TextLookup.getById(52) : TextLookup.getById(51));
					}

					// Only typed input (tDown) is recorded, using the text before newline
					// replacement and modification.
					if (tDown) addToHistory(origMsg);

					if (msg != null && !isLocalCommand && isTextInputEnabled())
					{
						// Sent only if the input is still enabled. A toggle or the modifier may
						// have run in between.
						groupChat.send(channelName, msg);
					}

					return true;
				}
				else historyCounter = 1;
			}
		}
		catch (NullPointerException e)
		{ }
		return false;
	}

	/**
	 * Writes origMsg into the draft slot and appends a new empty draft, unless it equals the
	 * previous entry. For ["a","b",""], adding "b" changes nothing and adding "c" gives
	 * ["a","b","c",""]. The oldest pair is dropped once the size passes 20, so history never holds
	 * more than 21 entries.
	 */
	public void addToHistory(String origMsg)
	{
		if (history.size() > 20)
		{
			history.removeElementAt(0);
			historyTimestamps.removeElementAt(0);
		}

		origMsg = groupChat.convertEscapeCharacterToLocalVersion(origMsg);

		if (history.size() < 2 || !origMsg.equals(history.get(history.size() - 2)))
		{
			history.setElementAt(origMsg, history.size() - 1);
			historyTimestamps.setElementAt(new Long(System.currentTimeMillis()),
					historyTimestamps.size() - 1);
			history.addElement("");
			historyTimestamps.addElement(new Long(-1));
		}

		historyCounter = 1;
	}

	/**
	 * Routes clicks from the second list, the nicklist and text panels. The first character of the
	 * action command selects the action and the rest is the parameter, so an empty command throws.
	 */
	@Override
	public void actionPerformed(ActionEvent event)
	{
		tf.getComponent().requestFocusInWindow();

		long currentTime = System.currentTimeMillis();
		// More than 15 seconds after the last list command, lastMessage is cleared so the same
		// command can be sent again.
		if (lastCommandTime > 0 && currentTime - lastCommandTime > 15000)
		{
			lastCommandTime = -1;
			lastMessage = "";
		}

		String command = event.getActionCommand();

		char prefix = command.charAt(0);
		String param = command.substring(1);

		if (param.startsWith(specialNicklistEntryMarker))
		{
			if (param.startsWith("\u0256\u0255"))
				param = param.substring("\u0256\u0255".length());
			else

				return;
		}

		// Second list: the prefix character is looked up in list[1].commands and the parameter is
		// appended. The command is sent only when it differs from the last one.
		if (event.getSource() == list[1])
		{
			if (list[1].commands != null)
			{
				String cmd = (String) list[1].commands.get("" + prefix), msg;

				if (cmd != null && !lastMessage.equals(msg = cmd + param))
				{
					lastMessage = msg;
					groupChat.send(channelName, msg);
					lastCommandTime = currentTime;
				}
			}
		}
		else if (event.getSource() == list[0])
		{
			// Nicklist prefixes r/m: Shift pastes the nick into the input. Otherwise "/serverpp
			// sid~nickList:<nick>" goes through sendMsg as non-typed text.
			if (prefix == 'r' || prefix == 'R' || prefix == 'm' || prefix == 'M')
			{

				if ((event.getModifiers() & Event.SHIFT_MASK) != 0)
				{

					pasteTextInTextField(param);
					groupChat.logStat("Shortcut", "CopyAndPasteWord", 1);
				}
				else
				{
					sendMsg("/serverpp sid~nickList:" + param, false, true);
					groupChat.trySendPPOpenedNicklist(param);
				}
			}
			else if (prefix == 'l' || prefix == 'L')
			{
				// Nicklist prefix l builds "/w <nick>", adding ":sid~nicklist" when sound is on.
				// Ctrl asks visitMe for a new frame, and the command goes to the server only when
				// visitMe does not handle it.
				String msg = "/w " + param;

				if (groupChat.appletConfig.soundSettings.soundOn) msg += ":sid~nicklist";

				if (!lastMessage.equals(msg))
				{
					final boolean newFrame = (event.getModifiers() & Event.CTRL_MASK) != 0;

					if (!groupChat.visitMe(this, this, ta, msg, false, false, false, newFrame))
						groupChat.send(channelName, msg);

					lastMessage = msg;
					lastCommandTime = currentTime;
				}
			}
		}
		else if (prefix == ' ' && event.getSource() instanceof TextPanel)
		{
			if (!filteredLog) pasteTextInTextField(param);
		}
		else
		{
			// Any other source is turned into an old-style AWT Event with the same modifiers and
			// passed to action.
			Event eventNew = new Event(event.getSource(), 0,
					event.getActionCommand());

			eventNew.modifiers = event.getModifiers();

			action(eventNew, event.getActionCommand());
		}
	}

	/**
	 * With addHistory, the current non-empty field text is saved to history before text is
	 * inserted. Does nothing while input is disabled.
	 */
	public void pasteTextInTextField(String text, boolean addHistory,
			boolean spaceBefore, boolean spaceAfter)
	{
		if (isTextInputEnabled())
		{
			if (addHistory)
			{
				String msg = tf.getText();
				if (msg != null && !"".equals(msg)) addToHistory(msg);
			}

			GroupChat.insertText(tf, text, spaceBefore, spaceAfter);
		}
	}

	public void pasteTextInTextField(String text)
	{
		if (isTextInputEnabled()) GroupChat.insertText(tf, text, false, false);
	}

	/**
	 * Keeps msgHistory as a most-recent-first list of 11. An existing entry moves to the front,
	 * and a new one pushes out slot 10. For ["a","b","c",…], adding "c" gives ["c","a","b",…].
	 */
	public void addToMsgHistory(String msg)
	{
		try
		{
			int foundIndex = MSG_HISTORY_SIZE - 1;

			for (int i = 0; i < MSG_HISTORY_SIZE; i++)
			{
				if (msgHistory.elementAt(i).equals(msg))
				{
					foundIndex = i;
					break;
				}
			}

			for (int i = foundIndex; i > 0; i--)
				msgHistory.setElementAt(msgHistory.elementAt(i - 1), i);

			msgHistory.setElementAt(msg, 0);
			msgHistoryIndex = -1;
		}
		catch (NullPointerException e)
		{ }
	}

	public void addLastNick(String n, int vi)
	{
		try
		{
			GroupChat.addLastNick(lastNickEntries, lastNickTimes, n, vi);
		}
		catch (NullPointerException e)
		{ }
	}

	public String getLastNick(int vi, long maxtime)
	{
		try
		{
			return GroupChat.getLastNick(lastNickEntries, lastNickTimes, vi, maxtime);
		}
		catch (NullPointerException e)
		{
			return null;
		}
	}

	/**
	 * Up goes to older history and Down to newer, when Ctrl is the only modifier, the field is not
	 * a HintTextArea, or it is in history navigation. Worked trace with ["a","b",""]: Up saves the
	 * draft to slot 2 and shows "b", Up shows "a", a further Up does nothing, Down shows "b"
	 * again.
	 */
	public boolean handleHistoryEvent(KeyEvent e)
	{
		int historySize = history.size();
		HintTextArea hta = tf instanceof HintTextArea ? (HintTextArea) tf : null;
    boolean consumed = false;
		if (e.getKeyCode() == KeyEvent.VK_UP
				&& historySize > historyCounter
				&& (e.getModifiersEx() == KeyEvent.CTRL_DOWN_MASK || hta == null
						|| hta.isHistoryNavigating()))
		{
			// Only on the first Up is the current field text saved into the draft slot, so Down
			// can bring it back.
			if (historyCounter == 1)
				history.setElementAt(tf.getText(), historySize - 1);

			historyCounter++;
			tf.setText((String) history.elementAt(historySize - historyCounter));
			consumed = true;
		}
		else if (e.getKeyCode() == KeyEvent.VK_DOWN
				&& historyCounter > 1
				&& (e.getModifiersEx() == KeyEvent.CTRL_DOWN_MASK
						|| hta == null || hta.isHistoryNavigating()))
		{
			historyCounter--;
			tf.setText((String) history.elementAt(historySize - historyCounter));
      consumed = true;
		}
		// Reports history scrolling to the quests only when a key was handled.
		if (consumed)
			groupChat.getQuests().sendCheckExternal("scrollHistory");
		return consumed;
	}

	public boolean updateAnimation()
	{
		return false;
	}

	/**
	 * Completes the text before the caret and keeps the text after it. The caret is left at the
	 * end of the completed part.
	 */
	private static void completeNick(CommonTextField field, String names[])
	{
		try
		{
			int position = field.getCaretPosition();
			String msg = field.getText();
			String start = msg.substring(0, position);
			String end = msg.substring(position);

			String rs = appendAutoCompletion(names, start);
			field.setText(rs + end);
			field.setCaretPosition(rs.length());
		}
		catch (NullPointerException e)
		{ }
	}

	/**
	 * Completes the last word of ts against names and returns ts with that word replaced. Pass 0
	 * splits at spaces and pass 1 at TextUtils word starts. An empty ts comes back unchanged.
	 */
	public static String appendAutoCompletion(String[] names, String ts)
	{
		if (ts.length() > 0)
		{
			int i = -1;
			String s = "";

			for (int l = 0; l < 2; l++)
			{
				i = ts.length();
				String ai = "";
				// Moves the start leftward while completion adds nothing (s is exactly as long as
				// the suffix). Longer suffixes can then match names that contain spaces.
				do
				{
					if (l == 0) i = ts.lastIndexOf(' ', i - 1);
					else i = TextUtils.findWordStart(ts, i - 1);
					if (i < 0) i = -1;

					s = TextUtils.completePrefix(ts.substring(i + 1), names);
				}
				while (i > 0 && s.length() == ts.length() - i - 1);

				// A split found in the space pass is used. Only when no space exists does the
				// word-start pass run, and if that also finds none the whole text is completed.
				if (i >= 0) break;
			}

			// i of -1 means the whole text was the completed word. Otherwise the text up to and
			// including index i is kept in front of s.
			ts = (i < 0 ? "" : ts.substring(0, i + 1)) + s;
		}

		return ts;
	}

	/**
	 * Builds the whole component tree before init. Failures inside the try are printed and
	 * skipped, so a partly built frame still gets its window listeners and icons.
	 */
	public GroupFrame(String channelName, GroupChat groupChat, int scrollSpeed,
			int width, int height, int x, int y, String image, int imgFlags,
			boolean receiveDesignEvents, boolean lightweight)
	{
		this.lightweight = lightweight;
		// Created outside the try, so dispose and removeAllExtraGUI can use it even if building
		// fails.
		hiBoxFacade = new HiBoxController(groupChat, this);

		try
		{
			frameCreationTime = System.currentTimeMillis();
			this.groupChat = groupChat;
			this.channelName = channelName;

			setLayout(new OffsetLayout(OffsetLayout.LAST_ONLY, 5, 20));

			// lightweight chooses a plain AWT Panel over a Swing JPanel as the top overlay
			// container.
			overlappingPane = lightweight ? new Panel()
					: new JPanel();

			overlappingPane.setName("overlappingPane");
			overlappingPane.setFocusable(false);
			overlappingPane.setLayout(new OffsetLayout(OffsetLayout.LAST_ONLY, 5, 20));

			contentPane = new Panel();
			contentPane.setLayout(new BorderLayout());
			contentPane.setFocusable(false);
			overlappingPane.add(contentPane);

			// embedded is still false here, so the overlay is added to this frame itself.
			getRootContainer().add(overlappingPane);

			// ------- TextPanel und TextField -------
			innerPanel = new Panel(new BorderLayout());
			innerPanelTPandButtons = new Panel(new BorderLayout());
			
			innerPanelTPandVoteBox = new Panel(new OffsetLayout());

			// One-line, 33 pixel high panel that holds the markup written by updateActionButtons.
			// Scrolling and dragging are turned off.
			actionButtonTextPanel = new TextPanel(groupChat, 50, 1000, true,
					true, false, null, this, this, lightweight);

			actionButtonTextPanel.setPreferredSize(new Dimension(0, 33));
			actionButtonTextPanel.disallowScrollbar();
			actionButtonTextPanel.setScrolling(false);
			actionButtonTextPanel.setDragging(false);

			if (receiveDesignEvents)
			{
				banner = new TextPanel(this.groupChat, 0, 0, true, true, false,
						null, this, this);

				// This forced size is what checkSize keeps as the frame's minimum width.
				banner.forceSize(468, 60);
				banner.isBanner = true;

				innerPanel.add("North", banner);
			}

			Color borderColor = null;

			ta = new TextPanel(this.groupChat, 2000,
					10000, false, false, false, null, this, this,
					lightweight);

			clearTextPanel();

			ta.setBorderColor(Color.gray);

			ta.setBorders(false, false, true, false);
			ta.setParentWindow(this);
			ta.inhalt.configureTextPanel(this.groupChat, false, false, 14);
			ta.setSourceId("chatarea");

			ta.setName("ChatPanel:" + this.channelName);
			addGlobalKeyListener(ta.inhalt);

			initialImage = image;

			this.imgFlags = imgFlags;

			if (initialImage != null && isEmbedded())
			{
				ta.setBackgroundImage(null, null, -1);
			}

			checkAutoSnowing();

			// Must run before any input is handled, since history and msgHistory are read by
			// index. initInputField then creates tf.
			initHistory();
			initInputField();
			innerPanel.add("Center", innerPanelTPandButtons);

			innerPanelTPandButtons.add("Center", innerPanelTPandVoteBox);
			innerPanelTPandButtons.add("South", actionButtonTextPanel);

			innerPanelTPandVoteBox.add(ta);

			listPanel = new Panel(new BorderLayout());

			innerListPanel = new Panel(new BorderLayout());

			// ------- Listen -------
			innerPanel.add("East", listPanel);

			listPanel.add("Center", innerListPanel);

			list[0] = new HyperList(this.groupChat, this, 2, Color.lightGray, false,
					false, false, lightweight, this);

			list[0].setGroupFrame(this);
			list[0].setSelectionListener(this);
			list[0].forceSize(NICKLIST_WIDTH, MINIMUM_HEIGHT);
			list[0].updateConfig(this.groupChat.getClientConfig());
			list[0].setSorter(new ButlerVipSorter(this.groupChat));

			// dispose removes this listener again.
			GroupChat.propertySupport.addPropertyChangeListener("UPDATE_CLIENT_CONFIG", this);

			channelPanel = new Panel(new BorderLayout());

			goBtn = GraphicalButton.getButton(groupChat, "GO", true);
			goBtn.setFont(aktSmallFont);

			goBtn.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ae)
				{
					String go_to = channels.getSelectedItem();
					int channelPosition = channels.getSelectedIndex();

					if (!go_to.startsWith("---"))
					{
						if (channelPosition < GroupFrame.this.groupChat.categoryStartPosition)
							GroupFrame.this.groupChat.send(GroupFrame.this.channelName, "/go " + go_to);
						else GroupFrame.this.groupChat.changeCategory(go_to);

						moveFocusToTextField();
					}
				}

			});

			knuddelsBtn = GraphicalButton.getButton(groupChat, "-----", true);
			knuddelsBtn.setFont(aktSmallFontBOLD);
			knuddelsBtn.setChatFunction("/buyknuddel", true, true);
			knuddelsBtn.setText("----");
			knuddelsBtn.replaceImageIcon(0, "sm_classic_yellow.gif");

			postBtn = GraphicalButton.getButton(groupChat, "", true);
			postBtn.setFont(aktSmallFontBOLD);

			// Held to one request per 2 seconds. Ctrl sends "/m archiv", Shift sends "/m +", and a
			// plain click sends "/m".
			postBtn.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ae)
				{
					try
					{
						if (isSendAllowed())
						{
							if ((ae.getModifiers() & Event.CTRL_MASK) != 0)
							{

								GroupFrame.this.groupChat.send(GroupFrame.this.channelName, "/m archiv");
							}
							else if ((ae.getModifiers() & Event.SHIFT_MASK) != 0)
							{

								GroupFrame.this.groupChat.send(GroupFrame.this.channelName, "/m +");
							}
							else GroupFrame.this.groupChat.send(GroupFrame.this.channelName, "/m");
						}

						moveFocusToTextField();
					}
					catch (NullPointerException e)
					{ }
				}

			});

			betaBtn = GraphicalButton.getButton(groupChat, TextLookup.getById(111),
					true);
			betaBtn.setFont(aktSmallFontBOLD);
			betaBtn.setChatFunction("/beta", true, true);

			goSearchBtn = GraphicalButton.getButton(groupChat, groupChat.getSearchChannelName(), true);
			goSearchBtn.setFont(aktSmallFontBOLD);
			goSearchBtn.setChatFunction("/go " + groupChat.getSearchChannelName(), true, true);

			adminCallBtn = GraphicalButton.getButton(groupChat, TextLookup.getById(74),
					true);
			adminCallBtn.setFont(aktSmallFont);
			adminCallBtn.setChatFunction("/admincall -", true, true);

			buttonsBelowNicklistPanel = new Panel(new GridLayout(1, 2, 4, 4));
			buttonsBelowNicklistGapPanel = new Panel(new BorderLayout());
			buttonsBelowNicklistGapPanel.add(buttonsBelowNicklistPanel);
			innerListPanel.add("South", buttonsBelowNicklistGapPanel);

			buttonsAboveNicklistPanel = new Panel(new FlowLayout(FlowLayout.CENTER, 10, 5));
			buttonsAboveNicklistPanel.setPreferredSize(new Dimension(190, 31));

			// sound
			soundBtn = GraphicalButton.getButton(groupChat, "", true);
			soundBtn.setFont(aktSmallFont);
			soundBtn.setAction(this, "/togglesound");
			soundBtn.setMinWidth(50);

			// The icon follows the global sound setting when the frame is built.
			if (this.groupChat.appletConfig.fontSettings.globalSoundEnabled)
				soundBtn.addImageIcon("p-cockpit/p-cockpit_sound-on.png");
			else soundBtn.addImageIcon("p-cockpit/p-cockpit_sound-off.png");
			buttonsAboveNicklistPanel.add(soundBtn);

			logoutBtn = GraphicalButton.getButton(groupChat, "Logout", true);
			logoutBtn.setFont(aktSmallFont);
			LogoutClickListener logoutListener = new LogoutClickListener();
			logoutBtn.addActionListener(logoutListener);
			buttonsAboveNicklistPanel.add(logoutBtn);
			
			// The panel above the nicklist is shown only when sessionSettings.active is true.
			if (this.groupChat.appletConfig.sessionSettings.active)
				innerListPanel.add("North", buttonsAboveNicklistPanel);

			goPanel = new Panel(new BorderLayout());
			goPanel.add("Center", goBtn);
			goPanel.add("North", TransLabel.spacer(3, 3));
			goPanel.add("South", TransLabel.spacer(3, 3));
			goPanel.add("East", TransLabel.spacer(3, 3));
			goPanel.add("West", TransLabel.spacer(3, 3));

			updateGuiChannelSelection();

			innerListPanel.add("Center", list[0]);

			setFont(aktFont);

			// In standalone mode a saved [x, y, width, height] for this channel replaces the
			// passed geometry. dispose stores it under the same key.
			if (GroupChat.STANDALONE)
			{
				int iC[] = (int[]) groupChat.getAppSession().getCookieForUser("frameStatChan_" + channelName);

				if (iC != null)
				{
					x = iC[0];
					y = iC[1];
					width = iC[2];
					height = iC[3];
				}
			}

			resize(width, height);
			move(x, y);

			// Packs the starting size and position so dispose can tell whether either changed.
			lastSize = width + (height << 16);
			posHash = x + (y << 16);

			ta.setScrollSpeed(scrollSpeed);
			defaultScrollSpeed = scrollSpeed;

			// borderColor is null here, so every existing list gets a null upColor.
			setListTrend(borderColor);

			GroupChat.propertySupport.addPropertyChangeListener(hiBoxFacade);
			
			innerPanel.addComponentListener(hiBoxFacade);
			
			// Created last. If an earlier step throws, it stays null and over and handleMsg end in
			// their NullPointerException handlers.
			messageFilter = new MessageSpamGuard(groupChat);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			GroupChat.out(e.toString());
		}

		setMinimumSize(new Dimension(440, 300));

		setUndecorated(GroupChat.newFramesUndecorated);

		// Closing disposes the frame, and every other window or focus event sends focus to the
		// input field, except losing focus, which is passed to ta.
		WindowAdapter windowAdapter = new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e)
			{
				try
				{
					dispose();
				}
				catch (NullPointerException ex)
				{ }
			}

			@Override
			public void windowOpened(WindowEvent e)
			{
				try
				{
					requestFocusToTextField();

					 GroupChat.getInsetsWithDefault(GroupFrame.this);
				}
				catch (NullPointerException ex)
				{ }
			}

			@Override
			public void windowActivated(WindowEvent e)
			{
				try
				{
					requestFocusToTextField();
				}
				catch (NullPointerException ex)
				{ }
			}

			@Override
			public void windowDeiconified(WindowEvent e)
			{
				try
				{
					requestFocusToTextField();
				}
				catch (NullPointerException ex)
				{ }
			}

			@Override
			public void windowGainedFocus(WindowEvent e)
			{
				try
				{
					requestFocusToTextField();
				}
				catch (NullPointerException ex)
				{ }
			}

			@Override
			public void windowLostFocus(WindowEvent e)
			{
				try
				{
					ta.windowDeactivated();
				}
				catch (NullPointerException ex)
				{ }
			}
		};

		addWindowListener(windowAdapter);

		// Also registered as a focus listener, since windowGainedFocus and windowLostFocus arrive
		// only through that interface.
		addWindowFocusListener(windowAdapter);

		AppletUtils.setWindowIcons(this, groupChat, AppletUtils.frameIconPaths);

		initNicklistMarkings();
	}

	/**
	 * Presets the five marking ids that getNicklistMarkings and clearAllMarkings work on.
	 */
	private final void initNicklistMarkings()
	{
		try
		{
			nicklistMarkings.put("alien", new Hashtable<String, String>());
			nicklistMarkings.put("biglove", new Hashtable<String, String>());
			nicklistMarkings.put("channelClown", new Hashtable<String, String>());
			nicklistMarkings.put("dancing", new Hashtable<String, String>());
			nicklistMarkings.put("fairylights", new Hashtable<String, String>());
		}
		catch (NullPointerException e)
		{ }
	}

	/**
	 * Related to {@link GroupFrame#nicklistMarkings}
	 */
	public Hashtable<String, String> getNicklistMarkings(String markingID)
	{
		try
		{
			return nicklistMarkings.get(markingID);
		}
		catch (NullPointerException e)
		{
			return null;
		}
	}

	public Panel getChannelPanel()
	{
		return channelPanel;
	}

	/**
	 * Rebuilds the channel panel under the AWT tree lock. The channel Choice is created only once.
	 * goBtn is replaced by a button that toggles the channel selection overlay.
	 */
	public void updateGuiChannelSelection()
	{
		synchronized (channelPanel.getTreeLock())
		{
			channelPanel.removeAll();

			if (channels == null)
			{
				channels = new NarrowChoice();
				addGlobalKeyListener(channels);
			}
			goBtn = GraphicalButton.getButton(groupChat, "Channel wechseln",
					true);
			goBtn.setFont(aktSmallFontBOLD);
			goBtn.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					try
					{
						toggleChannelSelection("goButton");
					}
					catch (NullPointerException ex)
					{ }
				}

			});
			channelPanel.add("Center", goBtn);
		}

		AppletUtils.validateComponent(channelPanel);
	}

	/**
	 * Holds ta's lock, like treatNew when it adds the sprite. Without the sprite, the request is
	 * sent with its source and applet id, and the reply (SHOW_CHANNEL_SELECTION) is handled in
	 * treatNew. An open sprite is closed.
	 */
	public void toggleChannelSelection(String source)
	{
		synchronized (ta)
		{
			ITextPanelSprite cps = ta.getSprite("ChannelSelection");

			if (cps == null)
				sendServerMsg("/showChannelSelection sid~" + source
						+ ":" + groupChat.appletID, false, false);
			else
			{
				cps.kill();
			}
		}
	}

	public void addGlobalKeyListener(
			Component component)
	{
		try
		{
			// Focus traversal keys are turned off, so Tab reaches keyPressed and sends focus to
			// the input field. Other keys go to the function-key handler.
			component.setFocusTraversalKeysEnabled(false);
			component.addKeyListener(new KeyAdapter()
			{
				@Override
        public void keyPressed(KeyEvent e)
				{
					if (e.getKeyCode() == KeyEvent.VK_TAB) moveFocusToTextField();
					else handleFunctionKeys(e);
				}
			});
		}
		catch (NullPointerException e)
		{ }
	}

	public Panel getListPanel()
	{
		return listPanel;
	}

	private final void initHistory()
	{
		try
		{
			for (int i = 0; i < MSG_HISTORY_SIZE; i++)
				msgHistory.addElement("");

			history.addElement("");
			historyTimestamps.addElement(new Long(-1));
		}
		catch (NullPointerException e)
		{ }
	}

	/**
	 * Picks EditTextField on macOS with Java minor version above 6 or update 55 or later,
	 * otherwise HintTextArea. Mouse press, release and click are refired as GLOBAL_AWT_EVENT.
	 */
	private final void initInputField()
	{
		CommonTextField tf = (CommonTextField) (((AppletUtils.isMacOs)
				&& (AppletUtils.javaMinorVersion > 6 || AppletUtils.javaUpdateVersion >= 55))

						? new EditTextField(this) : new HintTextArea(this));

		tf.setEmptyText(postMessagePublicText);
		tf.getComponent().addMouseListener(new MouseAdapter()
		{

			@Override
			public void mouseReleased(MouseEvent arg0)
			{
				try
				{
					GroupChat.propertySupport.firePropertyChange("GLOBAL_AWT_EVENT", null, arg0);
				}
				catch (NullPointerException e)
				{ }
			}

			@Override
			public void mousePressed(MouseEvent arg0)
			{
				try
				{
					GroupChat.propertySupport.firePropertyChange("GLOBAL_AWT_EVENT", null, arg0);
				}
				catch (NullPointerException e)
				{ }
			}

			@Override
			public void mouseClicked(MouseEvent arg0)
			{
				try
				{
					GroupChat.propertySupport.firePropertyChange("GLOBAL_AWT_EVENT", null, arg0);
				}
				catch (NullPointerException e)
				{ }
			}

		});

		initTextField(tf);
	}

	/**
	 * With nicks selected and the list not in special mode, the private placeholder gets $NICKS
	 * replaced by the names separated by commas. For example "To $NICKS" becomes "To Ann, Bob". In
	 * every other case the public text is used.
	 */
	public void updateEmptyText()
	{
		try
		{
			String emptyText = postMessagePrivateText;

			if (emptyText != null)
			{
				String selectedNicks[] = list[0].getSelectedItems();
				if (selectedNicks.length != 0 && !list[0].isInSpecialMode())
				{
					String nickList = "";
					for (int i = 0; i < selectedNicks.length; i++)
					{
						if (i > 0) nickList += ", ";
						nickList += selectedNicks[i];
					}

					emptyText = emptyText.replace("$NICKS", nickList);
				}
				else emptyText = null;
			}

			tf.setEmptyText(emptyText == null ? postMessagePublicText : emptyText);
		}
		catch (NullPointerException e)
		{ }
	}

	/**
	 * Replaces any previous input component. EditTextField gets a ChatInputKeyListener. Other
	 * fields get an inline handler where Enter without Shift sends, followed by function keys,
	 * history and auto-completion in that order. The focus policy always names tf as the first and
	 * default component.
	 */
	public void initTextField(CommonTextField txtField)
	{
		if (tf != null) innerPanel.remove(tf.getComponent());

		tf = txtField;
		tf.setBackground(Color.white);
		tf.setForeground(Color.black);

		if (txtField instanceof EditTextField)
		{
			txtField.addKeyListener(new ChatInputKeyListener(
					((EditTextField) tf).host, GroupFrame.this,
					groupChat));
		}
		else
		{
			tf.addKeyListener(new KeyAdapter()
			{
				@Override
				public void keyPressed(KeyEvent e)
				{
					CommonTextField tf = GroupFrame.this.tf;
					if (e.getKeyCode() == KeyEvent.VK_ENTER
							&& GroupFrame.this.isTextInputEnabled()
							&& !e.isShiftDown())
					{
						// Sending resets the Tab cycle through msgHistory.
						GroupFrame.this.msgHistoryIndex = -1;
						String msg = tf.getText().trim();
						// The field is cleared before sending, so a message is not sent twice if
						// the key repeats.
						tf.setText("");

						if (msg.length() != 0)
						{
							sendMsg(groupChat.convertEscapeCharacterToStandard(msg),
									true, false, "textField");
						}
					}

					handleFunctionKeys(e);

					handleHistoryEvent(e);

					handleAutoCompleteKeys(e);
				}

			});
		}

		tf.getComponent().requestFocusInWindow();
		tf.getComponent().setFocusTraversalKeysEnabled(false);

		this.setFocusTraversalKeysEnabled(false);
		this.setFocusTraversalPolicy(new LayoutFocusTraversalPolicy()
		{

			private static final long serialVersionUID = -2234524532925348283L;

			@Override
			public Component getFirstComponent(Container c)
			{
				try
				{
					return GroupFrame.this.tf.getComponent();
				}
				catch (NullPointerException e)
				{
					return null;
				}
			}

			@Override
			public Component getDefaultComponent(Container c)
			{
				try
				{
					return GroupFrame.this.tf.getComponent();
				}
				catch (NullPointerException e)
				{
					return null;
				}
			}

		});

		innerPanel.add("South", tf.getComponent());
	}

	/**
	 * Snow is on when the channel name contains one of the listed words or the background image
	 * name contains "letitsnow". The second argument is true only for "letitsnow2".
	 */
	public void checkAutoSnowing()
	{
		ta.setSnowEnabled(channelName.indexOf("Schnee") >= 0
				|| channelName.indexOf("Snow") >= 0
				|| channelName.indexOf("Weihnacht") >= 0
				|| channelName.indexOf("weihnacht") >= 0
				|| ta.getBackgroundImageName().indexOf("letitsnow") >= 0,

				ta.getBackgroundImageName().indexOf("letitsnow2") >= 0);
	}

	public void updateVoteBox(Protocol p)
	{
		// The panel is validated again and the change event fired only when the box reports a
		// token change.
		if (updateVoteBox(p, voteBox))
		{
			AppletUtils.validateComponent(innerPanelTPandVoteBox);
			repaint();
			fireVoteBoxChangeEvent();
		}
	}

	/**
	 * Applies one vote box protocol. Only the default branch, which updates the vote token, can
	 * return true. A null box or a missing field gives false.
	 */
	public static boolean updateVoteBox(Protocol p, VoteBox voteBox)
	{
		try
		{
			if (voteBox != null)
			{
				if (p.isType("UPDATE_VOTEBOX_TIMEOUT"))
					voteBox.setTimeoutSeconds(p.getInt("TIMEOUT_SECONDS"));
				else if (p.isType("SET_VOTEBOX_LOG"))
				{
					voteBox.log(p.getString("LOG_LINE"), true);
					voteBox.setStatus(p.getString("STATUS_BAR"));
				}
				else if (p.isType("SET_VOTEBOX_STATUS"))
					voteBox.setStatus(p.getString("STATUS_BAR"));
				else if (p.isType("VOTEBOX_IMAGE_CLICKED_SUCCESS"))
					voteBox.setClickedState(p.getInt("IMAGE_ID"));
				else
				{
					voteBox.log(p.getString("LOG_LINE"), false);
					voteBox.setStatus(p.getString("STATUS_BAR"));
					return voteBox.updateToken(
							p.get("VOTE_TOKEN").getString("TEXT"),
							p.get("VOTE_TOKEN").getInt("VOTE_COUNT"));
				}
			}
		}
		catch (NullPointerException e)
		{ }

		return false;
	}

	public void finalizeVotebox()
	{
		if (voteBox != null)
		{
			voteBox.makeFinal();
			fireVoteBoxChangeEvent();
		}
	}

	/**
	 * Removes the vote box, button bar, extra settings, bars, hi box and webviews, then fires
	 * REMOVEEXTRAGUI.
	 */
	public void removeAllExtraGUI()
	{
		try
		{

			setVoteBox(null);
			updateActionButtons(null, null);
			advancedChannelElementsSetting = null;
	    ta.removeBars();
			hiBoxFacade.hide();
			removeAllWebviews();
			GroupChat.propertySupport.fireIndexedPropertyChange(REMOVEEXTRAGUI, 0, null, this);
		}
		catch (NullPointerException e)
		{ }
	}

	/**
	 * Always removes the current box and fires a change event. For a non-null p it then builds and
	 * adds a new box and fires again. The frame is validated only if something was removed or
	 * added.
	 */
	public void setVoteBox(Protocol p)
	{
		boolean repaint = removeVoteBox();

		voteBox = null;
		fireVoteBoxChangeEvent();

		if (p != null)
		{
			if (advancedChannelElementsSetting == null)
				advancedChannelElementsSetting = new AdvancedChannelElementsSetting();

			voteBox = new VoteBox(groupChat, this, p, advancedChannelElementsSetting);
			addVoteBox(voteBox);

			repaint = true;
			fireVoteBoxChangeEvent();
		}

		if (repaint) AppletUtils.validateComponent(this);
	}

	public void addVoteBox(VoteBox voteBox)
	{
		try
		{
			// Index 0 puts the vote box in front of ta inside the OffsetLayout panel.
			innerPanelTPandVoteBox.add(voteBox, 0);
		}
		catch (NullPointerException e)
		{ }
	}

	/**
	 * Creates the shared settings object on demand and refreshes an existing box. A null p only
	 * repaints.
	 */
	public void setVoteBoxSetting(Protocol p)
	{
		if (p != null)
		{
			if (advancedChannelElementsSetting == null)
				advancedChannelElementsSetting = new AdvancedChannelElementsSetting();

			advancedChannelElementsSetting.setVoteBoxSetting(p);

			if (voteBox != null)
			{
				voteBox.updateVoteBoxSettings();
				fireVoteBoxChangeEvent();
			}
		}

		repaint();
	}

	public boolean isVoteboxVisible()
	{
		return voteBox == null ? false : voteBox.isVisible();
	}

	/**
	 * Rebuilds the bar from the stored protocols so the new colours take effect.
	 */
	public void setButtonBarSetting(Protocol p)
	{
		if (p != null)
		{
			if (advancedChannelElementsSetting == null)
				advancedChannelElementsSetting = new AdvancedChannelElementsSetting();

			advancedChannelElementsSetting.setButtonBarSetting(p);
			updateActionButtons(buttonProtocols, buttonAlignments);
		}

		repaint();
	}

	/**
	 * Builds the button bar markup. Buttons aligned "RIGHT" go into rightButtons, which is placed
	 * after the RIGHT marker, and all others go before it. protocols and
	 * alignments are stored so setButtonBarSetting can rebuild with new colors. A non-null
	 * protocols with a null alignments throws when protocols is empty.
	 */
	public void updateActionButtons(Vector protocols, Vector alignments)
	{
		buttonProtocols = protocols;
		buttonAlignments = alignments;

		if (advancedChannelElementsSetting == null)
			advancedChannelElementsSetting = new AdvancedChannelElementsSetting();

		// With no protocols the bar is removed. With protocols, even an empty list is rebuilt when
		// alignments is non-empty.
		if (protocols != null && (protocols.size() > 0 || alignments.size() > 0))
		{
			StringBuilder rightButtons = new StringBuilder();
			StringBuilder leftButtons = new StringBuilder();

			for (int i = 0; i < protocols.size(); i++)
			{
				Protocol p = (Protocol) protocols.elementAt(i);
				String button = buildButtonMarkup(p, advancedChannelElementsSetting);

				if (p.isConstValue("BUTTON_ALIGN", "RIGHT"))
				{
					// "°18° " separates neighbouring buttons on the same side and is never added
					// before the first one.
					if (rightButtons.length() > 0) rightButtons.append("°18° ");
					rightButtons.append(button);
				}
				else
				{
					if (leftButtons.length() > 0) leftButtons.append("°18° ");
					leftButtons.append(button);
				}
			}

			StringBuilder splitButtons = new StringBuilder();
			splitButtons.append("°>{padding}1<>{bgImageBox}.noImages.bgTrendColors_");
			TextUtils.appendColors(splitButtons, "~", advancedChannelElementsSetting.getButtonBarBarTrend());
			splitButtons.append("<°");
			splitButtons.append("°>{alignTop}3<>LEFT<°#").append(leftButtons).append("#°>{alignTop}3<>RIGHT<°#")
					.append(rightButtons);

			String splitButtonsString = splitButtons.toString();

			// Replaces the panel's content with the new bar instead of appending to it.
			actionButtonTextPanel.printReplace(splitButtonsString, true);

			showButtonBar();
			AppletUtils.validateComponent(this);
		}
		else
		{
			removeAllButtons();
			AppletUtils.validateComponent(this);
		}
	}

	/**
	 * Build a group function button in textpanel markup format.
	 * 
	 * @param p
	 *          - a protocol that contains button infos
	 * @param advancedChannelElementsSetting
	 *          - supplies the button colors
	 */
	private final String buildButtonMarkup(Protocol p, AdvancedChannelElementsSetting advancedChannelElementsSetting)
	{
		try
		{
			StringBuilder button = new StringBuilder();
			button.append("_°14>{button}").append(TextUtils.escapeWikiMarkup(p.getString("TEXT")));
			
			button.append("|");
			
			button.append("|bordercolor|186,186,186");
			
			String image = p.getString("IMAGE");

			// The icon part is added only for a non-empty IMAGE. TEXT, IMAGE and CHAT_FUNCTION are
			// escaped before use.
			if (!TextUtils.isNullOrEmpty(image))
				button.append("|icon|").append(TextUtils.escapeWikiMarkup(image));

			button.append("|call|").append(TextUtils.escapeWikiMarkup(p.getString("CHAT_FUNCTION")));

			// Colour parts are added only when a button trend is set.
			if (advancedChannelElementsSetting.getButtonTrend() != null)
			{
				button.append("|color|").append(TextUtils.joinColors("~", advancedChannelElementsSetting.getButtonTrend()));
				button.append("|colorHover|").append(TextUtils.joinColors("~", advancedChannelElementsSetting.getHoverButtonTrend()));
				button.append("|colorClick|").append(TextUtils.joinColors("~", advancedChannelElementsSetting.getMouseDownButtonTrend()));
			}

			button.append("<°_");
			return button.toString();
		}
		catch (NullPointerException e)
		{
			return null;
		}
	}

	/**
	 * Falls back to a black Panel if creating a bare Container throws anything.
	 */
	public static Container newContainer()
	{
		try
		{
			return new Container();
		}
		catch (Throwable t)
		{
			Panel panel = new Panel();
			panel.setBackground(Color.black);

			return panel;
		}
	}

	public void setMaxMessageLength(int len)
	{
		try
		{
			maxMessageLength = len;
		}
		catch (NullPointerException e)
		{ }
	}

	/**
	 * Colours the replacement from the nicklist background and the chat text colour, then
	 * validates the frame again.
	 */
	public void replaceChannelJumpBox(Choice replacement)
	{
		try
		{
			replacement.setBackground(list[0].backgroundColor);
			replacement.setForeground(ta.getStandardTextColor());
			AppletUtils.validateComponent(this);
		}
		catch (NullPointerException e)
		{ }
	}

	/**
	 * Rebuilds the panel below the nicklist in a fixed order: mail, search, beta and admin call as
	 * requested, and the last button always.
	 */
	public void setButtonsBelowNicklistEnabled(boolean ka, boolean adminCall,
			boolean beta, boolean search, boolean mail, int postCount)
	{
		FlowLayout fl = new FlowLayout(FlowLayout.CENTER, 3, 3);

		buttonsBelowNicklistPanel.setLayout(fl);
		buttonsBelowNicklistPanel.removeAll();

		if (mail)
		{
			setPostCount(postCount);
			buttonsBelowNicklistPanel.add(postBtn);
		}

		if (search) buttonsBelowNicklistPanel.add(goSearchBtn);

		if (beta) buttonsBelowNicklistPanel.add(betaBtn);

		if (adminCall) buttonsBelowNicklistPanel.add(adminCallBtn);

		buttonsBelowNicklistPanel.add(knuddelsBtn);

		AppletUtils.validateComponent(this);
	}

	public void setPostCount(int anz)
	{
		try
		{
			if (postBtn != null)
			{
				String img;

				// Zero posts show the closed-mail image. Any other count shows the other image,
				// and the count becomes the button text.
				if (anz == 0) img = "layout/mail_new-closed_0m.gif";
				else img = "layout/mail_new-closed_1m.png";

				postBtn.setText(anz + "");
				postBtn.replaceImageIcon(0, img);
			}
		}
		catch (NullPointerException e)
		{ }
	}

	public void activateChannelselector()
	{
		try
		{
			listPanel.add("South", channelPanel);
			AppletUtils.validateComponent(this);
		}
		catch (NullPointerException e)
		{ }
	}

	/**
	 * Replaces any existing second list without firing an event in between. A single SECOND_LIST
	 * event from the old list to the new one follows. The new list takes font size and colours
	 * from list[0], which shrinks to make room.
	 */
	public void addSecondList(Hashtable commands)
	{
		HyperList oldList = list[1];

		if (hasSecondList()) removeSecondList(false);

		secondListPanel = new Panel(new BorderLayout());

		secondListButton = new Button(" ");
		secondListButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					executeSecondListCommand();
				}
				catch (NullPointerException ex)
				{ }
			}

		});

		list[1] = new HyperList(groupChat, this, 1, Color.lightGray, false, false, false, lightweight);
		list[1].setGroupFrame(this);
		list[1].commands = commands;

		list[0].forceSize(FRSTLIST_WIDTH, MINIMUM_HEIGHT);
		list[1].forceSize(SCNDLIST_WIDTH, MINIMUM_HEIGHT);
		list[1].STANDARDFONTSIZE = list[0].STANDARDFONTSIZE;
		list[1].backgroundColor = list[0].backgroundColor;
		list[1].upColor = list[0].upColor;
		list[1].schieber.setBackground(list[0].backgroundColor);

		secondListPanel.add("North", secondListButton);
		secondListPanel.add("Center", list[1]);

		innerListPanel.add("West", secondListPanel);

		AppletUtils.validateComponent(this);

		GroupChat.propertySupport.firePropertyChange(new PropertyChangeEvent(this,
				"SECOND_LIST", oldList, list[1]));
	}

	public boolean hasSecondList()
	{
		try
		{
			return list[1] != null;
		}
		catch (NullPointerException e)
		{
			return false;
		}
	}

	/**
	 * Sets the colour on both lists and marks their background for redraw.
	 */
	public void setListTrend(Color bt)
	{
		for (int p = 0; p < list.length; p++)
		{
			if (list[p] != null)
			{
				list[p].upColor = bt;
				list[p].backgroundUpdateNeeded = true;
				list[p].repaint();
			}
		}
	}

	/**
	 * Restores list[0] to its full width. SECOND_LIST is fired only when fireEvent is set.
	 */
	public void removeSecondList(boolean fireEvent)
	{
		try
		{
			if (secondListPanel != null)
			{
				HyperList oldList = list[1];

				innerListPanel.remove(secondListPanel);
				secondListPanel = null;
				secondListButton = null;
				list[0].forceSize(NICKLIST_WIDTH, MINIMUM_HEIGHT);
				list[1] = null;

				AppletUtils.validateComponent(this);

				if (fireEvent)
					GroupChat.propertySupport.firePropertyChange(new PropertyChangeEvent(this,
							"SECOND_LIST", oldList, null));
			}
		}
		catch (NullPointerException e)
		{ }
	}

	public void mouseDownInModule(boolean down)
	{
		try
		{
			this.mouseDownInModule = down;
		}
		catch (NullPointerException e)
		{ }
	}

	/**
	 * A Module replaces and kills any Module registered under the same id. Any other object is
	 * appended to moduleObjects. MODULE_INIT is fired for both.
	 */
	public void registerModule(Object module)
	{
		if (module instanceof Module)
		{
			Module m = (Module) module;

			Object oldMod = modules.put(m.getModuleID(), m);

			if (oldMod instanceof Module) ((Module) oldMod).kill();
		}
		else moduleObjects.addElement(module);

		GroupChat.propertySupport.firePropertyChange(new PropertyChangeEvent(this,
				"MODULE_INIT", null, module));
	}

	/**
	 * A null id reaches a module only when exactly one is registered. An unknown id is ignored.
	 */
	public void handleModuleCommand(String moduleID, Protocol protocol)
	{
		try
		{
			if (moduleID == null)
			{
				if (modules.size() == 1)
					modules.elements().nextElement().treat(protocol);
			}
			else
			{
				Module m = modules.get(moduleID);

				if (m != null) m.treat(protocol);
			}
		}
		catch (NullPointerException e)
		{ }
	}

	/**
	 * Saves geometry in standalone mode, unregisters listeners, clears the whois cache and kills
	 * modules. It then tells the server it is leaving, marks the frame offline, releases the hi
	 * box and fires CLOSE_GROUP_FRAME. An embedded frame is removed from groupChat last, before
	 * the AWT dispose.
	 */
	public void dispose()
	{
		if (GroupChat.STANDALONE)
		{
			try
			{
				groupChat.getAppSession().setCookieForUser("frameStatChan_" + channelName,
						new int[] { getX(), getY(), getWidth(), getHeight() });
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		GroupChat.releaseMem(this);
		
		GroupChat.propertySupport.removePropertyChangeListener(hiBoxFacade);
		
		GroupChat.propertySupport.removePropertyChangeListener("UPDATE_CLIENT_CONFIG", this);
		
		this.removeComponentListener(hiBoxFacade);

		instantWhoisCache.clear();

		instantWhoisCacheKeys.removeAllElements();

		GroupChat.out("Removing Old:" + moduleObjects.size() + " New:"
				+ modules.size() + " module(s).");

		boolean changesLayout = killAllModules();

		if (sendLeaveMsg)
		{
			int s = getSize().width, h = getSize().height;
			int x = getLocation().x, y = getLocation().y,
					speed = ta.getScrollSpeed();

			// An unchanged position is reported as -100 for both coordinates.
			if (posHash == x + (y << 16)) x = y = -100;

			if (changesLayout)
			{
				// When module removal changed the layout, every value is sent as -100 and the
				// stored size and speed are not compared.
				groupChat.leave(channelName, -100, -100, -100, -100, -100);
			}
			else
			{
				// Unchanged size or default scroll speed is reported as -100. For example, an
				// unmoved and unresized window at default speed sends -100 for all five values.
				if (lastSize == s + (h << 16)) s = h = -100;

				if (speed == defaultScrollSpeed) speed = -100;

				groupChat.leave(channelName, speed, s, h, x, y);
			}
		}
		else groupChat.leave(channelName, 0xfffff000, 0, 0, 0, 0);

		offline = true;

		groupChat.checkRemoveMarkings();
		groupChat.checkAllMessageFrames();

		if (hiBoxFacade != null)
		{
			hiBoxFacade.release();
			hiBoxFacade = null;
		}

		GroupChat.propertySupport.firePropertyChange(
				new PropertyChangeEvent(this, "CLOSE_GROUP_FRAME", this, null));

		if (embedded) groupChat.removeEmbeddedFrame(this, true);

		super.dispose();
	}

	/**
	 * An embedded frame lives inside groupChat, so overlays and validation go to groupChat there.
	 */
	public Container getRootContainer()
	{
		try
		{
			return embedded ? groupChat : this;
		}
		catch (NullPointerException e)
		{
			return null;
		}
	}

	/**
	 * Removes each non-Module object through groupChat and each Module by its id before killing
	 * it. Returns true if any object was removed or any killed Module makes layout changes.
	 */
	public boolean killAllModules()
	{
		boolean changesLayout = false;

		while (moduleObjects.size() > 0)
		{

			Object o = moduleObjects.elementAt(0);
			moduleObjects.removeElementAt(0);
			groupChat.removeModule(o);

			changesLayout = true;
		}

		Module m;
		while (modules.size() > 0)
		{

			m = modules.elements().nextElement();
			modules.remove(m.getModuleID());
			m.kill();

			changesLayout |= m.makesLayoutChanges();
		}

		return changesLayout;
	}

	/**
	 * Gives the inner panel only while the frame is bound to a module, otherwise null.
	 */
	public Panel getInnerPanel()
	{
		try
		{
			if (bindToModule)
			{
				if (innerPanel == null) GroupChat.out("No inner panel");

				return innerPanel;
			}
			else return null;
		}
		catch (NullPointerException e)
		{
			return null;
		}
	}

	public Panel getContentPane()
	{
		return contentPane;
	}

	public static void addUniqueUserID(GroupChat groupChat, long userID)
	{
		try
		{
			// Sets justCheck before the id is added.
			groupChat.justCheck = true;
			addUniqueUserID(userID);
		}
		catch (NullPointerException e)
		{ }
	}

	public static void addUniqueUserID(long userID)
	{
		Long uID = new Long(userID);

		// A user id already in the shared list is not added again.
		if (!TextPanel.uniqueUserIDs.contains(uID))
			TextPanel.uniqueUserIDs.addElement(uID);
	}

	/**
	 * Must run after the constructor. Attaches the inner panel once (or switches to BorderLayout
	 * when bound to a module), fires BEFORE_SHOW_GROUP before showing, and then sets the nick
	 * fields that print needs. For the nick "Bobby Smith", longNick is "bobby smith" and shortNick
	 * is "bobb".
	 */
	public void init(boolean bindToModule, boolean mayShow)
	{
		this.bindToModule = bindToModule;

		setBackground(Color.lightGray);
		ta.setBackgroundColor(Color.lightGray);
		tf.setBackground(Color.white);
		list[0].setBackground(Color.lightGray);

		if (!bindToModule && initialImage != null)
		{
			// The background image is loaded only for an unbound, not embedded, non-video channel.
			if (!isEmbedded() && !groupChat.isVideoChannel(channelName))
				ta.setBackgroundImage(initialImage,
						groupChat.getImageFromCacheOrInitAsyncLoading(initialImage,
								ta.inhalt),
						imgFlags);
		}

		if (!bindToModule)
		{
			if (!containsComponent(contentPane, innerPanel))
				contentPane.add("Center", innerPanel);
		}
		else setLayout(new BorderLayout());

		GroupChat.propertySupport.fireIndexedPropertyChange(
				"BEFORE_SHOW_GROUP", 0, null, this);

		setMayShow(!bindToModule && mayShow);

		if (mayShow()) show();

		longNick = groupChat.getNick().toLowerCase();
		shortNick = (groupChat.getNick().indexOf(" ") == -1 ? groupChat.getNick()
				: groupChat.getNick().substring(0, groupChat.getNick().indexOf(" "))).toLowerCase();

		if (shortNick.length() > 4) shortNick = shortNick.substring(0, 4);

		clearAllMarkings();

		updateTitle();
	}

	/**
	 * Checks direct children only, not nested components.
	 */
	private final boolean containsComponent(Panel parent, Panel sub)
	{
		try
		{
			Component subs[] = parent.getComponents();
			for (Component c : subs)
				if (c == sub) return true;

			return false;
		}
		catch (NullPointerException e)
		{
			return false;
		}
	}

	public void updateTitle()
	{
		String channelname = getChannelName();
		// A leading "/" is removed from the name shown in the title.
		if (channelname.startsWith("/")) channelname = channelname.substring(1);
		setTitle(TextLookup.getById(72) + channelname + TextLookup.getById(71)
				+ groupChat.getNick());
	}

	/**
	 * Allocates one byte per pixel for a w by h image.
	 */
	public void setDimensions(int w, int h)
	{
		try
		{
			pixelData = new byte[w * h];
			pixelWidth = w;
		}
		catch (NullPointerException e)
		{ }
	}

	public void setHints(int hints)
	{}

	public void setPixels(int x, int y, int w, int h, ColorModel model,
			byte[] pixel, int off, int scansize)
	{
		try
		{
			// Copies into the row-major buffer at index x + xx + (y + yy) * pixelWidth. With
			// pixelWidth 8, the pixel at (3, 1) lands at 11.
			for (int xx = 0; xx < w; xx++)
				for (int yy = 0; yy < h; yy++)
					pixelData[x + xx + (y + yy) * pixelWidth] = pixel[yy * scansize + xx + off];
		}
		catch (NullPointerException e)
		{ }
	}

	public void setPixels(int x, int y, int w, int h, ColorModel model,
			int[] pixel, int off, int scansize)
	{
		try
		{
			for (int xx = 0; xx < w; xx++)
				for (int yy = 0; yy < h; yy++)
					pixelData[x + xx + (y + yy) * pixelWidth] = (byte) pixel[yy * scansize + xx + off];
		}
		catch (NullPointerException e)
		{ }
	}

	public void setProperties(Hashtable props)
	{}

	public void setColorModel(ColorModel model)
	{}

	/**
	 * Detaches from the producer first, then decodes the collected bytes.
	 */
	public void imageComplete(int status)
	{
		try
		{
			imageProducer.removeConsumer(this);
			imageProducer = null;
			addUserIdFromBytes(pixelData);
		}
		catch (NullPointerException e)
		{ }
	}

	/**
	 * Only exactly 8 bytes are decoded, least significant byte first. {1,0,0,0,0,0,0,0} gives 1
	 * and {0,1,0,0,0,0,0,0} gives 256.
	 */
	private static void addUserIdFromBytes(byte[] b)
	{
		try
		{
			if (b.length == 8)
			{
				long uID = 0;

				for (int j = 7; j >= 0; j--)
					uID = (uID << 8) | (b[j] & 0xff);

				addUniqueUserID(uID);
			}
		}
		catch (NullPointerException e)
		{ }
	}

	public void markNick(String nick)
	{
		try
		{
			list[0].addMarking(nick);
		}
		catch (NullPointerException e)
		{ }
	}

	public Font getCurrentFont()
	{
		return aktFont;
	}

	public TextPanel getTextPanel()
	{
		return ta;
	}

	
	public HyperList getNicklist()
	{
		try
		{
			return list[0];
		}
		catch (NullPointerException e)
		{
			return null;
		}
	}

	public boolean isOffline()
	{
		return offline;
	}

	public Vector getAllFrames()
	{
		try
		{
			Vector v = new Vector();
			v.addElement(this);

			return v;
		}
		catch (NullPointerException e)
		{
			return null;
		}
	}

	public boolean sendServerMsg(String msg, boolean tDown, boolean text)
	{
		try
		{
			// Goes directly to handleMsg and skips groupChat.visitMe.
			return handleMsg(msg, tDown, text);
		}
		catch (NullPointerException e)
		{
			return false;
		}
	}

	public boolean mayShow()
	{
		return mayShow;
	}

	public void setMayShow(boolean mayShow)
	{
		try
		{
			this.mayShow = mayShow;
		}
		catch (NullPointerException e)
		{ }
	}

	/**
	 * Showing also sets mayShow, so mayShow() is true for any frame shown this way.
	 */
	public void show()
	{
		try
		{
			super.show();
			setMayShow(true);
		}
		catch (NullPointerException e)
		{ }
	}

	public void addInstantWhois(Component c[])
	{
		try
		{
			for (int i = 0; i < c.length; i++)
				addInstantWhois(c[i]);
		}
		catch (NullPointerException e)
		{ }
	}

	public void removeInstantWhois(Component c[])
	{
		try
		{
			for (int i = 0; i < c.length; i++)
				removeInstantWhois(c[i]);
		}
		catch (NullPointerException e)
		{ }
	}

	/**
	 * Index 0 puts the component on top. It goes into the root container when bound to a module,
	 * otherwise into the overlay pane.
	 */
	public void addInstantWhois(Component c)
	{
		try
		{
			if (bindToModule) getRootContainer().add(c, 0);
			else overlappingPane.add(c, 0);
		}
		catch (NullPointerException e)
		{ }
	}

	public void removeInstantWhois(Component c)
	{
		try
		{
			if (bindToModule) getRootContainer().remove(c);
			else overlappingPane.remove(c);
		}
		catch (NullPointerException e)
		{ }
	}

	public Rectangle getInstantWhoisParentSize()
	{
		try
		{
			return getInstantWhoisParentSize(true);
		}
		catch (NullPointerException e)
		{
			return null;
		}
	}

	/**
	 * When bound, this is the frame size. Otherwise it is the chat panel size, widened by the
	 * panel's offset from the content pane and, with dynamicWidth, by the second list. For
	 * example, a 500 wide panel 20 pixels in with a 180 wide second list gives 700.
	 */
	public Rectangle getInstantWhoisParentSize(boolean dynamicWidth)
	{
		if (bindToModule) return new Rectangle(getSize());
		else
		{
			TextPanel ta = getTextPanel();
			Rectangle rect = new Rectangle(ta.getSize());

			rect.width += ta.getLocationOnScreen().x
					- getContentPane().getLocationOnScreen().x;

			if (dynamicWidth)
			{
				for (int i = 1; i < list.length; i++)
				{
					if (list[i] != null) rect.width += list[i].getSize().width;
				}
			}

			return rect;
		}
	}

	public Container getInstantWhoisTargetComponent()
	{
		try
		{
			return bindToModule ? this : overlappingPane;
		}
		catch (NullPointerException e)
		{
			return null;
		}
	}

	/**
	 * Finds the nick in the nicklist ignoring case, scrolls to it and opens its whois. Returns
	 * false when the nick is absent.
	 */
	public boolean openIWhois(String name)
	{
		try
		{

			for (int i = 0; i < list[0].inhalt.getEntrys().size(); i++)
			{
				String entry = ((HyperListEntry) list[0].inhalt.getEntrys().get(i)).words;

				if (entry != null && entry.toString().equalsIgnoreCase(name))
				{
					list[0].inhalt.scrollTo(name);
					list[0].inhalt.enterOpenInstantWhois(i);

					return true;
				}
			}
		}
		catch (NullPointerException e)
		{ }

		return false;
	}

	/**
	 * A new name is appended to the key order. Once there are more than 200 keys, one entry is
	 * evicted: first the oldest name not in the nicklist's lowercase key table, and in the second
	 * pass the oldest of all. Replacing an existing name keeps its place.
	 */
	public void cacheInstantWhois(String name, Protocol whois)
	{
		if (instantWhoisCache.put(name, whois) == null)
		{
			instantWhoisCacheKeys.add(name);

			evict: for (int pass = 0; pass < 2; pass++)
			{
				boolean evictAny = pass > 0;

				if (instantWhoisCacheKeys.size() > 200)
				{
					for (int i = 0; i < instantWhoisCacheKeys.size(); i++)
					{
						Object key = instantWhoisCacheKeys.elementAt(i);

						if (evictAny || !list[0].inhalt.wordslowercasekeyvalue.containsKey(key))
						{
							instantWhoisCache.remove(key);
							instantWhoisCacheKeys.removeElementAt(i);

							break evict;
						}
					}
				}
			}
		}
	}

	public Protocol getCachedInstantWhois(String name)
	{
		try
		{
			if (name == null) return null;
			else return (Protocol) instantWhoisCache.get(name);
		}
		catch (NullPointerException e)
		{
			return null;
		}
	}

	public PrivateFrameParent getPrivateFrameParentForInstantWhois()
	{
		return this;
	}
	
	public void fireVoteBoxChangeEvent()
	{
		try
		{
			// The old value is null, so the change event fires on every call.
			GroupChat.propertySupport.firePropertyChange("VOTEBOX", null, this);
		}
		catch (NullPointerException e)
		{ }
	}

	public Color getNicklistBackgroundColor()
	{
		try
		{
			return list[0].backgroundColor;
		}
		catch (NullPointerException e)
		{
			return null;
		}
	}

	public Color getFontColor()
	{
		try
		{
			return ta.getStandardTextColor();
		}
		catch (NullPointerException e)
		{
			return null;
		}
	}

	public void setMessageListener(MessageListener listener)
	{
		try
		{
			messageListener = listener;
		}
		catch (NullPointerException e)
		{ }
	}

	public MessageListener getMessageListener()
	{
		return messageListener;
	}
	
	public MessageModifier getMessageModifier()
	{
		return messageModifier;
	}
	
	public void setMessageModifier(MessageModifier modifier)
	{
		try
		{
			messageModifier = modifier;
		}
		catch (NullPointerException e)
		{ }
	}
	
	public Server getServer()
	{
		return groupChat;
	}

	public Module[] getModules()
	{
		try
		{
			return modules.values().toArray(new Module[modules.size()]);
		}
		catch (NullPointerException e)
		{
			return null;
		}
	}

	public VoteBox getVoteBox()
	{
		return voteBox;
	}
	
	public void setBindToModule(boolean bindToModule)
	{
		try
		{
			this.bindToModule = bindToModule;
		}
		catch (NullPointerException e)
		{ }
	}
	
	/**
	 * Stores the text and refreshes the placeholder of every open GroupFrame.
	 */
	public static void setPostMessagePrivateText(String postMessagePrivateText)
	{
		GroupFrame.postMessagePrivateText = postMessagePrivateText;
		
		for (Frame f : Frame.getFrames())
			if (f instanceof GroupFrame) ((GroupFrame) f).updateEmptyText();
	}
	
	public static void setPostMessagePublicText(String postMessagePublicText)
	{
		try
		{
			
			GroupFrame.postMessagePublicText = postMessagePublicText;
			
			for (Frame f : Frame.getFrames())
				if (f instanceof GroupFrame) ((GroupFrame) f).updateEmptyText();
		}
		catch (NullPointerException e)
		{ }
	}
	
	public void addDontLinkNick(String nick)
	{
		try
		{
			if (nick == null) return;
			
			if (dontLinkNicks == null) dontLinkNicks = new HashSet();
			// Names are stored in lower case, so mayLinkNick matches them case-insensitively.
			dontLinkNicks.add(nick.toLowerCase());
		}
		catch (NullPointerException e)
		{ }
	}
	
	public boolean mayLinkNick(String nick)
	{
		try
		{
			return !(dontLinkNicks != null && nick != null && dontLinkNicks.contains(nick.toLowerCase()));
		}
		catch (NullPointerException e)
		{
			return false;
		}
	}
	
	public Panel getInnerPanelTPandButtons()
	{
		return innerPanelTPandButtons;
	}
	
	public PrivateFrameParent getChannel()
	{
		return this;
	}

	/**
	 * Tab and Esc are always consumed. Shift+Tab or Esc completes the nick before the caret and
	 * returns true. Plain or Ctrl Tab cycles msgHistory forward or backward and returns false.
	 */
	public boolean handleAutoCompleteKeys(KeyEvent e)
	{
		if (e.getKeyCode() == KeyEvent.VK_TAB || e.getKeyCode() == KeyEvent.VK_ESCAPE)
		{
			e.consume();
			if (e.isShiftDown()
					|| e.getKeyCode() != KeyEvent.VK_TAB)
			{
				String names[] = list[0].getItems();
				completeNick(tf, names);

				groupChat.getQuests().sendCheckExternal("autocompleteNick");
				groupChat.logStat("Shortcut", "NickComplete", 1);
				groupChat.logStat("Shortcut",
						"NickComplete." + (e.getKeyCode() == KeyEvent.VK_TAB ? "ShiftTab" : "Esc"), 1);

				return true;
			}
			else
			{
				String replacementText;
				do
				{
					// The do-while skips empty slots. Because the index wraps through -1, where
					// the text is empty, the loop always ends.
					if (e.isControlDown())
					{
						msgHistoryIndex--;

						if (msgHistoryIndex < -1) msgHistoryIndex = MSG_HISTORY_SIZE - 1;
					}
					else
					{
						msgHistoryIndex++;
						if (msgHistoryIndex > MSG_HISTORY_SIZE - 1) msgHistoryIndex = -1;
					}

					replacementText = msgHistoryIndex >= 0 ? (String) msgHistory.elementAt(msgHistoryIndex) : "";
				}
				while (replacementText.equals("") && msgHistoryIndex >= 0);
				
				String tmp = tf.getText().toLowerCase();

				// For text starting with "/p", "/m" or ">", everything up to the first colon is
				// replaced. For example, the entry "X:" with "/p Bob:hello" gives "X:hello". Other
				// text gets the entry in front of it.
				if (tmp.startsWith("/p") || tmp.startsWith("/m") || tmp.startsWith(">"))
				{
					int n = tmp.indexOf(":");
					if (n != -1) tf.setText(replacementText + tf.getText().substring(n + 1));
					else tf.setText(replacementText);
				}
				else tf.setText(replacementText + tf.getText());

				tf.setCaretPosition(tf.getText().length());

				if (replacementText.length() > 0)
					groupChat.getQuests().sendCheckExternal("usedTabCompletion");

				groupChat.logStat("Shortcut", "AnswerPrivMsg", 1);

				return false;
			}
		}

		return false;
	}

	public String[] getNicknames()
	{
		try
		{
			return list[0].getItems();
		}
		catch (NullPointerException e)
		{
			return null;
		}
	}

	public void handleFunctionKeys(KeyEvent e)
	{
		try
		{
			// All function keys are handled by groupChat together with the key's extended
			// modifiers.
			groupChat.doFunctionKeyActions(this, e.getKeyCode(),
					e.getModifiersEx());
		}
		catch (NullPointerException ex)
		{ }
	}

	public void clearAllMarkings()
	{
		try
		{
			for (Hashtable<String, String> markings : nicklistMarkings.values())
				markings.clear();
	
			list[0].inhalt.repaint();
		}
		catch (NullPointerException e)
		{ }
	}

	/**
	 * Handles two protocol types and returns false for any other. Channel selection text updates
	 * an open selection sprite in every channel frame, but a new sprite is created only in this
	 * frame. A VIP update recolours the nick and removes and re-adds its entry so the sorter
	 * places it again.
	 */
	public boolean treatNew(Protocol pNew)
	{
		if (pNew.isType("SHOW_CHANNEL_SELECTION"))
		{
			String text = pNew.getString("TEXT");
			
			GroupChat.debug("Received SHOW_CHANNEL_SELECTION: "
					+ pNew.getString("CHANNEL_NAME") + " --> " + text.length() + " chars");
			Enumeration e = groupChat.getAllChannels();
			
			while (e.hasMoreElements())
			{
				GroupFrame gF = (GroupFrame) e.nextElement();
				TextPanel gfTa = gF.ta;
				// Each frame's text panel is locked while its sprite is read or added, the same
				// lock toggleChannelSelection uses.
				synchronized (gfTa)
				{
					ChannelSelectionPanel csp = (ChannelSelectionPanel) gfTa.getSprite("ChannelSelection");
					
					if (csp != null)
						csp.setCategoriesText(text);
					else if (gF == this) gfTa.addSprite(new ChannelSelectionPanel(groupChat, this, gfTa, text));
				}
			}

			return true;
		}
		else if (pNew.isType("CHAT_UPDATE_VIP_NICKLIST"))
		{
			String nickname = pNew.getString("NICKNAME");

			HyperList nicklist = getNicklist();
			nicklist.inhalt.setColorForWord(nickname, AppletUtils.parseNamedColor(pNew.getString("COLOR")));
			HyperListEntry nickListEntry = nicklist.deleteEntry(nickname);
			
			if (nickListEntry != null)
			{
				nickListEntry.isVip = pNew.getBoolean("VIP_NICKLIST_POSITION", false);
				nicklist.addEntry(nickListEntry);
			}
			
			return true;
		}
		
		return false;
	}

	public abstract void setPaddingLeft(int left);

	public abstract void clearTextPanel();

	public abstract void setSoundButtonStatus(boolean on);

	public abstract void addHeaderBox(TextPanel headerBox);

	public abstract void removeHeaderBox(TextPanel headerBox);

	public void setSecondListButtonLabel(String label)
	{
		try
		{
			secondListButton.setLabel(label);
		}
		catch (NullPointerException e)
		{ }
	}

	/**
	 * Sends the second list's button label as an 'l' command, which actionPerformed looks up in
	 * list[1].commands.
	 */
	public void executeSecondListCommand()
	{
		if (hasSecondList()) actionPerformed(new ActionEvent(list[1],
				0,
				"l" + secondListButton.getLabel()));
	}

	/**
	 * On UPDATE_CLIENT_CONFIG, refreshes the nicklist config and the amount shown on the last
	 * button below the nicklist ("----" when blank). The button is removed and added again to keep
	 * it at the end of the panel.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		try
		{
			if ("UPDATE_CLIENT_CONFIG".equals(evt.getPropertyName()))
			{
				list[0].updateConfig(groupChat.getClientConfig());
				
				if (knuddelsBtn != null)
				{		
					String knuddelAmount = groupChat.getClientConfig().getStringConfig("knuddelAmount");
					if (! TextUtils.isBlank(knuddelAmount)) {
						knuddelsBtn.setText(knuddelAmount + "");
					} else {
						knuddelsBtn.setText("----");	
					}					
					buttonsBelowNicklistPanel.remove(knuddelsBtn);
					buttonsBelowNicklistPanel.add(knuddelsBtn);
					AppletUtils.validateComponent(this);
				}
			}
		}
		catch (NullPointerException e)
		{

		}
	}

	public String[] getConversationNicks()
	{
		try
		{
			// Returns the msgHistory slots, empty ones included, in most-recent-first order.
			Vector lines = msgHistory;

			return (String[]) lines.toArray(new String[lines.size()]);
		}
		catch (NullPointerException e)
		{
			return null;
		}
	}

	/**
	 * @return - If the frame is embedded or a detached window.
	 */
	public boolean isEmbedded()
	{
		return embedded;
	}

	public boolean isVisible()
	{
		try
		{
			// An embedded frame counts as visible only while it is groupChat's current embedded
			// frame and groupChat itself is visible.
			if (isEmbedded()) return groupChat.getEmbeddedFrame() == this && groupChat.isVisible();
			else return super.isVisible();
		}
		catch (NullPointerException e)
		{
			return false;
		}
	}

	public boolean isShowing()
	{
		try
		{
			if (isEmbedded()) return groupChat.getEmbeddedFrame() == this && groupChat.isShowing();
			else return super.isShowing();
		}
		catch (NullPointerException e)
		{
			return false;
		}
	}

	public void setVisible(boolean b)
	{
		// An embedded frame can be hidden through this method but never shown.
		if (!b || !isEmbedded()) super.setVisible(b);
	}

	public void updateGUI()
	{}

	public int getHeaderBarHeight()
	{
		return 0;
	}

	public void validate()
	{
		super.validate();

		// An embedded frame also validates groupChat, which holds its components.
		if (isEmbedded()) getRootContainer().validate();
	}

	public void invalidate()
	{
		super.invalidate();

		if (isEmbedded()) getRootContainer().invalidate();
	}

	public void setStandardTextColor(Color c)
	{
		try
		{
			ta.setStandardTextColor(c);
		}
		catch (NullPointerException e)
		{ }
	}

	public void setBackgroundColor(Color c)
	{
		try
		{
			ta.setBackgroundColor(c);
		}
		catch (NullPointerException e)
		{ }
	}

	/**
	 * Copies the design of this frame's text panel to the given text panel.
	 * 
	 * @param source
	 *          - the text panel to update
	 */
	public void updateGuiDesign(TextPanel source)
	{
		try
		{
			source.copyDesignFrom(this.ta);
		}
		catch (NullPointerException e)
		{ }
	}

	/**
	 * @see java.awt.Component#getLocation()
	 */
	public java.awt.Point getLocation()
	{
		try
		{
			return getLocation(new Point());
		}
		catch (NullPointerException e)
		{
			return null;
		}
	};

	/**
	 * @see java.awt.Component#getLocation(java.awt.Point)
	 */
	public java.awt.Point getLocation(java.awt.Point rv)
	{
		try
		{
			// An embedded frame reports groupChat's location.
			return isEmbedded() ? groupChat.getLocation(rv) : super.getLocation(rv);
		}
		catch (NullPointerException e)
		{
			return null;
		}
	};

	public void removeAllWebviews()
	{ }

	public void removeWebview(Webview payload)
	{ }

	public void addWebview(Webview payload)
	{ }

	/**
	 * Stores the two values and refreshes the header, which does nothing in this class.
	 */
	public void setUserSatisfactionChannelInfos(byte channelSizeGroup, float channelRating)
	{
		try
		{
			this.channelSizeGroup = channelSizeGroup;
			this.channelRating = channelRating;
			
			updateChannelHeaderInfos();
		}
		catch (NullPointerException e)
		{ }
	}
	
	public void updateChannelHeaderInfos()
	{}

	/**
	 * Appends header markup: link colour, text colour, then the rating icons and the size-group
	 * icons, each 12 pixels.
	 */
	public void getChannelInfoText(StringBuilder text, boolean imagesAvailable,
			String colorCode, Color standardTextColor)
	{
		try
		{
			text.append("°[").append(colorCode).append("]>{linkhovercolor}<°");
			text.append("°[").append(AppletUtils.colorToRgbString(standardTextColor)).append("]°");
	
			text.append("°+9003°");
			
			appendRatingIcons(text, "coma/icon_applet-top_rating-", channelRating, colorCode, 12);
			text.append("#°+9504°");
			appendRatingIcons(text, "coma/icon_applet-top_size-", channelSizeGroup, colorCode, 12);
		}
		catch (NullPointerException e)
		{ }
	}

	/**
	 * Draws ceil(rating / 2) icons, full while at least 2 remains and half otherwise. Rating 5
	 * gives full, full, half, and rating 0 gives none. Each icon links to "/usersatisfaction" with
	 * the channel name, "<" escaped.
	 */
	private final void appendRatingIcons(StringBuilder text, String fileBaseName, float rating,
			String newColor, int iconSize)
	{
		try
		{
			text.append("°");
			
			for (int j = 0, loop = (int) Math.ceil(rating / 2); j < loop; j++)
			{
				StringBuilder tmp = new StringBuilder();
				text.append(">--<>");
				tmp.append(fileBaseName);
				
				if (rating - 2f >= 0)
				{
					tmp.append("full");
					rating -= 2f;
				}
				else
				{
					tmp.append("half");
					rating -= 1f;
				}
					
				tmp.append("...b.mh_");
				tmp.append(iconSize);
				tmp.append(".mw_");
				tmp.append(iconSize);
				tmp.append(".my_");
				tmp.append(4);
				
				String iconFullOrHalfColoured = tmp.toString();
				
				text.append(iconFullOrHalfColoured).append(".recolor_T").append(".png|")
					.append(iconFullOrHalfColoured).append(".recolor_").append(newColor).append(".png");
				text.append("<>--<>|/usersatisfaction " + getChannelName().replace("<", "\\<") + "<");
			}
			text.append("°");
		}
		catch (NullPointerException e)
		{ }
	}

	public Frame getFrame() {
		return this;
	}

}
