package base;

import base.channelButtons.ChannelButtonManager;
import base.event.EventObservers;
import base.extension.ChannelConfiguration;
import base.extension.ClientConfiguration;
import base.extension.quests.Quests;
import base.module.Channel;
import base.module.Module;
import base.module.Protocol;
import base.module.ProtocolFault;
import base.module.Server;
import base.hyperlist.HyperListEntry;
import base.snaps.SnapCache;
import base.util.Gender;
import base.videochat.VideochatCalls;
import base.videochat.VideochatProtocolEventHandler;
import base.webview.WebviewManager;
import base.whois2.Whois2Edit;
import base.whois2.Whois2Manager;

import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.ImageObserver;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeListenerProxy;
import java.beans.PropertyChangeSupport;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import ani.layout.MultiLayout;
import ani.layout.Orientation;

import performancelogging.PerflogManager;

import unnamed.AppStatsReporter;
import unnamed.AppletActionObserver;
import unnamed.AppletConfig;
import unnamed.AppletUtils;
import unnamed.AutoLoginHandler;
import unnamed.ChallengeCommandInterceptor;
import unnamed.ChannelCategoryPanel;
import unnamed.ChatFormFrame;
import unnamed.ChatTextDecodeFilter;
import unnamed.ClassRegistry;
import unnamed.ClipboardActions;
import unnamed.ConnectionListener;
import unnamed.EnglishStrings;
import unnamed.FlyingSprite;
import unnamed.FramePlacer;
import unnamed.FrameReuseObserver;
import unnamed.FrameTextUpdateObserver;
import unnamed.GermanStrings;
import unnamed.GlobalSoundListener;
import unnamed.GroupChatFrame;
import unnamed.GroupChatInvocationHandler;
import unnamed.GroupChatResourceProvider;
import unnamed.GroupFrameManager;
import unnamed.GuardedAudioClip;
import unnamed.HeartLightSprite;
import unnamed.HeartyNickSprite;
import unnamed.ImageContainer;
import unnamed.ImageLoadTask;
import unnamed.InstantWhoisManager;
import unnamed.JsBridge;
import unnamed.JsPoller;
import unnamed.KCodeDesignerFrame;
import unnamed.LayoutComponent;
import unnamed.LogoutButtonUpdater;
import unnamed.MainWindow;
import unnamed.MontgolfierSprite;
import unnamed.MyMacroSprite;
import unnamed.NickComboBox;
import unnamed.NickListCommandObserver;
import unnamed.OptinVerifyHandler;
import unnamed.PerformanceReporter;
import unnamed.PrivateMessageEvent;
import unnamed.PrivateMessageLatencyTest;
import unnamed.ProtocolConnection;
import unnamed.PulldownRegistry;
import unnamed.RepaintTarget;
import unnamed.SnipCommandObserver;
import unnamed.SnowNickSprite;
import unnamed.SnowballSprite;
import unnamed.SoundPlayer;
import unnamed.SoundToggle;
import unnamed.SpriteMessageDispatcher;
import unnamed.StatisticsCollector;
import unnamed.TextLookup;
import unnamed.TextPanelSprite2;
import unnamed.TextUtils;
import unnamed.TimerRegistry;
import unnamed.TreasureHuntSprite;
import unnamed.ValueProvider;
import unnamed.WeatherRain;
import unnamed.WeatherSun;
import unnamed.WeatherWind;

/**
 * The chat client itself: an applet that holds the connection, the open channel and private
 * windows, the parameters, caches for images, sounds and fonts, the global property bus and the
 * services that modules, frames and sprites reach through Server and IGroupChat. Start (browser)
 * and GroupChatStandalone (desktop) extend it; both call initIntern and startIntern.
 */
public class GroupChat extends Applet implements Server, IGroupChat, JsBridge, ConnectionListener, RepaintTarget
{
	private static final long serialVersionUID = 5370916154233212311L;

	/**
	 * Vetoes the showing of a new channel frame; GroupFrameStage asks every observer before it
	 * shows itself.
	 */
	public static interface IGroupFrameObserver
	{
		public boolean show(GroupFrameStage frame);
	}

	public static final long LOADING_TIME = System.nanoTime();
	public static final String RAW_VERSION = "100";
	private static final String VERSION_FULL = "1.0." + RAW_VERSION;

	/** Field separator of the legacy string messages. */
	public static final String sep = "\0";

	/** Run once in the page when the applet has started, so its scripts may call it. */
	public static final String JSCODE_AVAILABLE = "window.chatAppletAvailable = true;";

	/** The built-in protocol definition, a resource of this class. */
	private static final String PROTOCOL_RESOURCE = "/protocol.txt";

	/** Global event bus; listeners registered with a ValueProvider carry it as their context. */
	public static final PropertyChangeSupport propertySupport = new PropertyChangeSupport(GroupChat.class);

	public static GroupChat instance;
	public static boolean STANDALONE;
	public static boolean STANDALONE_FIRSTSTART;
	public static boolean newFramesUndecorated;
	public static int season;
	public static LogoutButtonUpdater logoutButtonHandler;

	/** name to AudioClip */
	public static Hashtable sounds = new Hashtable();
	/** image name to KImage */
	private static final Hashtable<String, KImage> images = new Hashtable<String, KImage>();
	/** resource path to bytes, filled from the resource zip */
	private static final Hashtable<String, byte[]> resources = new Hashtable<String, byte[]>();

	// start and parameters
	public String host;
	public int port;
	/**
	 * The connection tries these in order; port always mirrors the first entry.
	 */
	public int[] ports;
	public URL codeBase;
	public String doc;
	public Hashtable<String, String> staticParameters = new Hashtable<String, String>();
	public int layoutID;
	public int appletID;
	private int languageID;
	public boolean automaticConnectAllowed;
	/**
	 * Set only as the last step of initIntern, so true means every widget exists.
	 */
	private volatile boolean ready;

	// connection
	public Protocol protocol;
	public EventObservers eventObservers;
	public TimeoutQueue timeoutQueue;
	public volatile boolean connected;
	private volatile ProtocolConnection connection;
	/**
	 * Counts confirmations over the whole life of the chat; a disconnect never lowers it.
	 */
	private int confirmedCount;
	/** Own authenticity classification, reset on disconnect. */
	private byte ownAuthenticity;
	private StaticTextDecoder staticTextDecoder;
	/**
	 * A channel to join once the next connection is confirmed; onConfirmed takes and clears it.
	 */
	private volatile String rejoinAfterConfirm;
	/**
	 * True from connect until a confirmation or failure; it blocks a second concurrent connect.
	 */
	private volatile boolean connecting;
	/** the login sent last, confirmed by the first CHANNEL_JOINED after it */
	private UserContext pendingLogin;
	/** the login confirmed last, which a rejoin logs in again */
	private UserContext confirmedLogin;
	/** the login a rejoin sent: it keeps the rejoined login's choice to remember the password */
	private UserContext rejoinLogin;
	/**
	 * Null logs in without joining; otherwise the trimmed channel name or an empty string.
	 */
	private String pendingChannel;
	/**
	 * Set while a login waits for the connection it started; every confirmation and cycleHost
	 * clear it.
	 */
	private volatile boolean loginOnConfirm;
	/** the start screen's row under the login fields: the bottom text, or how connecting goes */
	TransLabel connectState;

	// channels and windows
	private final Hashtable<String, GroupFrame> channels = new Hashtable<String, GroupFrame>();
	/** handed to each new GroupFrameStage */
	private final List<IGroupFrameObserver> frameObservers = new CopyOnWriteArrayList<IGroupFrameObserver>();
	/**
	 * May still point at a frame that has left; getActiveGroupFrame checks it against channels.
	 */
	private GroupFrame activeFrame;
	/**
	 * The one frame shown inside the applet; joined embeds only while this is null.
	 */
	private GroupFrame embeddedFrame;
	public int categoryStartPosition;
	public Color channelListHoverColor;
	public HyperList grlist;
	public Frame searchFrame;
	public Whois2Edit whois2EditWindow;
	public Whois2Manager whois2Manager;
	private Vector<String> categories = new Vector<String>();
	/**
	 * Maps both ways, id to name and name to id, in parameter order.
	 */
	private Map<Object, Object> categoryLookUp = new LinkedHashMap<Object, Object>();

	// commands and text
	public Vector channelHistory = new Vector();
	public Vector<String> lastMessages = new Vector<String>();
	public Vector<String> specialMarkWords = new Vector<String>();
	/**
	 * Lower-cased nicks already counted, so each nick is counted once per chat.
	 */
	public Set<String> ppNicks = new HashSet<String>();
	public Set<String> qwNicks = new HashSet<String>();
	public boolean reportedFirstSlashCommand;
	public boolean currentNicknameIsAdministrative;
	public boolean justCheck;
	public boolean whois2CommandsEnabled;
	/**
	 * Keyed by command name without the slash; the lists are copy-on-write, so observers may
	 * register while a command runs.
	 */
	private final Map<String, List<AppletCommandObserver>> appletCommandObservers = new ConcurrentHashMap<String, List<AppletCommandObserver>>();
	private final List<ChatCommantInterceptor> commandInterceptors = new CopyOnWriteArrayList<ChatCommantInterceptor>();
	private final List<MessageInterceptor> messageInterceptors = new CopyOnWriteArrayList<MessageInterceptor>();
	/**
	 * Marking type to a table of nick to marking; checkRemoveMarkings clears it once no channel is
	 * open.
	 */
	private final Hashtable<String, Hashtable> nicklistMarkings = new Hashtable<String, Hashtable>();
	private CommonTextField lastFocusedTextField;
	/** The local escape character the user types for formatting; the protocol uses the standard one. */
	private char localEscapeChar = '\u00b0';

	// properties, configuration, subsystems
	public AppletConfig appletConfig = new AppletConfig();
	public InstantWhoisManager instantWhoisFacade;
	/** the open pulldowns of all text panels, by the ids their markup names */
	public final PulldownRegistry pulldowns = new PulldownRegistry();
	public boolean jsVideoCodeAvailable;
	public boolean snapsEnabled = true;
	public Map<String, Module> modules = new ConcurrentHashMap<String, Module>();
	/**
	 * Module kinds are registered when the class loads, before any LOAD_MODULE can name them.
	 */
	static
	{
		ClassRegistry.register("HeaderBox", new base.headerbox.HeaderBoxModule());
		ClassRegistry.register("PPanel", new base.pPanel.PPanelModule());
		ClassRegistry.register("FotoMeet", new base.fotomeet.FotoMeet());
	}
	/**
	 * Concurrent set, so listeners can come and go while a module load notifies them.
	 */
	private final Set<ModuleListener> moduleListeners = Collections.newSetFromMap(new ConcurrentHashMap<ModuleListener, Boolean>());
	private final Hashtable<String, Object> properties = new Hashtable<String, Object>();
	private boolean auctionEnabled;
	private ApplicationSession appSession;
	private ClientConfiguration clientConfig;
	private ChannelConfiguration channelConfig;
	private ChannelButtonManager channelButtonManager;
	private SnapCache snapCache;
	private VideochatCalls videoCalls;
	private WebviewManager webviewManager;
	private PerflogManager perflogManager;
	private IFrameManager frameManager;
	private IResourceProvider resourceProvider;
	private Quests quests;
	private SpriteMessageDispatcher spriteDispatcher;
	private AutoLoginHandler autoLoginHandler;
	private JsPoller jsPoller;
	public final StatisticsCollector statistics;
	/**
	 * Strong references: the event observers hold theirs weakly, so this list keeps them alive.
	 */
	private final List<Object> satellites = new ArrayList<Object>();

	// images, repaint
	public Pattern fotosIdxUrl = Pattern.compile("^.*[?&]idx=([^&.]{3,}).*$");
	public IThrottledRepainter throttledRepainter;
	/**
	 * Lower-cased nicks known to have a picture; hasProfilePicture looks only here.
	 */
	private final Set<String> profilePictures = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
	/**
	 * Components waiting for the next batched repaint; concurrent, since callers on any thread may
	 * add.
	 */
	private final Set<Component> repaintPending = Collections.newSetFromMap(new ConcurrentHashMap<Component, Boolean>());
	/**
	 * True while a batch timer is queued; later requests only join the pending set.
	 */
	private volatile boolean repaintScheduled;
	/** the end of the typing notice shown in each private frame whose repaint timer runs */
	private final Hashtable<PrivateFrame, Long> typingUntil = new Hashtable<PrivateFrame, Long>();

	// login screen
	public NickComboBox nickInputField;
	public TextField passwordInputField;
	public TextField group;
	public TextField plz;
	public Checkbox rememberPwd;
	public Component mlcred;
	public ImageContainer deleteNick;
	public ImageContainer logo;
	public GraphicalButton enterBtn;
	public ChannelCategoryPanel clpan;
	public ChannelListUpdater clistupd;
	public Color fgCol = Color.black;
	/**
	 * Index into ServerSetting.values(); cycleHost moves it on and wraps at the end.
	 */
	private int serverSettingIndex;

	// javascript
	public JSCallSupport jsSupport;
	public JsBridge jsProxy;

	public GroupChat(String host, int port)
	{
		// Set first, so the static helpers find this chat from here on, even while the rest is
		// built.
		instance = this;
		this.host = host;
		this.port = port;
		// Until readParameters reads PORT, the only port is the one given here.
		ports = new int[] { port };
		// jsSupport comes first: the session is built on it.
		jsSupport = getJSSupport();
		appSession = new ApplicationSession(jsSupport);
		eventObservers = new EventObservers();
		timeoutQueue = new TimeoutQueue();
		statistics = new StatisticsCollector(this, "client");
		nickInputField = new NickComboBox(this);
		// Each JsBridge call made on this proxy goes to GroupChatInvocationHandler.
		jsProxy = (JsBridge) Proxy.newProxyInstance(JsBridge.class.getClassLoader(),
				new Class[] { JsBridge.class }, new GroupChatInvocationHandler(this));
		// frames built from now on take their icons and chat from these
		MainWindow.setGroupChat(this);
		GroupChatFrame.setGroupChat(this);
		AppStatsReporter.setChat(this);
		ImageBox.setServer(this);
	}

	// ------------------------------------------------------------------ lifecycle and parameters

	/**
	 * Reads the parameters, sets up texts, the protocol and the subsystems, then builds the start
	 * screen through buildStandalone. Nothing connects before startIntern.
	 */
	public void initIntern()
	{
		// Parameters first: the language, host, ports and colours used below come from them.
		readParameters();
		TextLookup.register(GermanStrings.class, GermanStrings.translations);
		TextLookup.register(EnglishStrings.class, EnglishStrings.translations);
		// languageID 1 picks English; every other value, the default 0 included, picks German.
		TextLookup.setContext(languageID == 1 ? EnglishStrings.class : GermanStrings.class);

		// The protocol must exist before the decoder and the filter that are built on it.
		protocol = loadProtocol();
		staticTextDecoder = new StaticTextDecoder(this, protocol);
		// texts the server sends by id wait in the protocol until SERVE_DECODE brings them
		protocol.addFilter("TEXTPANELTEXT", new ChatTextDecodeFilter(this, new String[] { "TEXT" }));
		initSubsystems();
		// Needs host and ports, which readParameters has settled.
		initUserContext();

		Font nickfont = new Font("Arial", Font.PLAIN, 14);
		Font btnfont = new Font("Arial", Font.BOLD, 16);
		// The widgets must exist before buildStandalone lays them out.
		buildLoginWidgets();
		buildStandalone(nickfont, btnfont, getParameter("bottom"));
		// the desktop program's constructor does this once its window is built
		if (!STANDALONE) nickInputField.init();
		// Built after the widgets, which it is handed.
		autoLoginHandler = new AutoLoginHandler(this, this, nickInputField, passwordInputField, rememberPwd, group,
				this, getParameter("n"), getParameter("hash"));
		autoLoginHandler.setAutoLogin("true".equals(getParameter("autologin")));
		// Last, so true means every field set above is in place.
		ready = true;
	}

	/**
	 * The applet host has no host or port of its own: they come from the code base and the PORT
	 * parameter.
	 */
	private final void readParameters()
	{
		// A host given to the constructor wins; if the code base cannot be read, localhost is
		// used.
		if (host == null)
		{
			try
			{
				host = getCodeBase().getHost();
			}
			catch (Exception e)
			{
				host = "localhost";
			}
		}
		String portParam = getParameter("PORT");
		// The desktop program keeps the port it was given, and a list without any valid number
		// leaves the ports as they were.
		if (portParam != null && !STANDALONE)
		{
			int[] parsed = parsePorts(portParam);
			if (parsed.length > 0)
			{
				ports = parsed;
				port = parsed[0];
			}
		}
		layoutID = getIntParameter("layoutID", 0);
		appletID = getIntParameter("appletID", 0);
		languageID = getIntParameter("languageID", 0);
		// A bad or missing colour falls back to black for the foreground and to null (no hover
		// colour) for the list.
		fgCol = AppletUtils.parseHexColorWithDefault(getParameter("foregroud"), Color.black);
		channelListHoverColor = AppletUtils.parseHexColorWithDefault(getParameter("channelListHoverColor"), null);
		parseCategories(getParameter("categories"));
	}

	/**
	 * Example: "8000, x,8001" gives {8000, 8001}. Tokens that are not numbers are dropped, and the
	 * array is trimmed to the valid ones.
	 */
	private static final int[] parsePorts(String list)
	{
		StringTokenizer st = new StringTokenizer(list, ",");
		int[] result = new int[st.countTokens()];
		int n = 0;
		while (st.hasMoreTokens())
		{
			try
			{
				result[n] = Integer.parseInt(st.nextToken().trim());
				n++;
			}
			catch (NumberFormatException e)
			{ }
		}
		int[] r = new int[n];
		System.arraycopy(result, 0, r, 0, n);
		return r;
	}

	/**
	 * Format "Name>Sub>Sub|id|Name|id|...": the names become the categories, each id maps to its
	 * name and back.
	 */
	private final void parseCategories(String cats)
	{
		// New collections on each call, so a Vector handed out earlier by getCategories is left as
		// it was.
		categories = new Vector<String>();
		categoryLookUp = new LinkedHashMap<Object, Object>();
		if (cats == null) return;
		String[] parts = cats.split("\\|");
		// Example: "Chat>Flirt|3|Sport|7" gives the categories Chat and Sport and maps 3 to Chat,
		// 7 to Sport and back. A trailing name without an id is skipped.
		for (int i = 0; i + 1 < parts.length; i += 2)
		{
			String name = parts[i].contains(">") ? parts[i].substring(0, parts[i].indexOf('>')) : parts[i];
			categories.addElement(name);
			// A non-numeric id keeps the name in the list but gives it no mapping.
			try
			{
				Integer id = Integer.valueOf(parts[i + 1].trim());
				categoryLookUp.put(id, name);
				categoryLookUp.put(name, id);
			}
			catch (NumberFormatException e)
			{ }
		}
	}

	private final int getIntParameter(String name, int def)
	{
		try
		{
			String v = getParameter(name);
			// "12 " reads 12; missing gives def, and a non-number falls to the catch.
			return v == null ? def : Integer.parseInt(v.trim());
		}
		catch (NumberFormatException e)
		{
			return def;
		}
	}

	/**
	 * Standalone parameters come from staticParameters; the applet's from its host page.
	 */
	@Override
	public String getParameter(String name)
	{
		String value = staticParameters.get(name);
		// The desktop program has no host page, so only staticParameters count there.
		if (value != null || STANDALONE) return value;
		// Any failure of the host lookup reads as a missing parameter.
		try
		{
			return super.getParameter(name);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	private final Protocol loadProtocol()
	{
		try
		{
			InputStream in = GroupChat.class.getResourceAsStream(PROTOCOL_RESOURCE);
			if (in != null)
			{
				return Protocol.getTranscoder(new String(TextUtils.readStreamBytes(in), "UTF-8"));
			}
		}
		catch (Exception e)
		{
			out("protocol definition", e);
		}
		// A missing or unreadable definition gives an empty Protocol, so init still goes on.
		return new Protocol();
	}

	/**
	 * Creates the satellites that register themselves on the event observers or the property bus.
	 */
	private final void initSubsystems()
	{
		propertySupport.addPropertyChangeListener(new GroupChatStateListener(this));
		// the event observers hold their observers weakly
		satellites.add(new VideochatProtocolEventHandler(this));
		satellites.add(new AppletActionObserver(this));
		satellites.add(new FrameTextUpdateObserver(this));
		satellites.add(new FrameReuseObserver(this));
		// Interceptors run in this order; the first that takes a command ends the search.
		commandInterceptors.add(new OptinVerifyHandler(this));
		commandInterceptors.add(new ChallengeCommandInterceptor());
		SnipCommandObserver.register(this);
		NickListCommandObserver.register(this);
		satellites.add(new SoundToggle(this));
		satellites.add(new GlobalSoundListener(this));
		logoutButtonHandler = new LogoutButtonUpdater(this);
		instantWhoisFacade = new InstantWhoisManager(this);
		whois2Manager = new Whois2Manager();
		spriteDispatcher = new SpriteMessageDispatcher(this);
		channelConfig = new ChannelConfiguration(this);
		ClipboardActions.install(this);
		// The lazy getters are called here so these exist before any message comes.
		getClientConfig();
		getChannelButtonManager();
		getWebviewManager();
		if (snapsEnabled) getSnapCache();
		if (!STANDALONE)
		{
			// The base JSCallSupport answers null, which String.valueOf makes "null", so without a
			// page this stays false.
			jsVideoCodeAvailable = "object".equals(String.valueOf(jsSupport.eval("typeof KVChat")));
			jsPoller = new JsPoller(this);
		}
	}

	/**
	 * The session starts with the newest login stored for this server, if any.
	 */
	private final void initUserContext()
	{
		ServerSetting setting = ServerSetting.identify(host, ports);
		List<UserContext> last = appSession.getLastLoginContexts(setting);
		// Entry 0 is taken as the newest; with none, an empty context for this server.
		appSession.setUserContext(last.isEmpty() ? new UserContext(null, null, setting) : last.get(0));
	}

	private final void buildLoginWidgets()
	{
		passwordInputField = new TextField();
		passwordInputField.setEchoChar('*');
		group = new TextField();
		String suggestion = getParameter("suggestion");
		// A leading @ is dropped: "@Lobby" shows as "Lobby".
		if (suggestion != null) group.setText(suggestion.startsWith("@") ? suggestion.substring(1) : suggestion);
		plz = new TextField(getParameter("plzParam") != null ? getParameter("plzParam") : "");
		// Checked only when the parameter is exactly "yes".
		rememberPwd = new Checkbox("", "yes".equals(getParameter("rempwd")));
		// An ImageContainer set before init is kept.
		if (deleteNick == null) deleteNick = new ImageContainer();
		grlist = new HyperList(this, new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				String cmd = e.getActionCommand();
				// The first character of the command is dropped; a command of one character
				// changes nothing.
				if (cmd != null && cmd.length() > 1) group.setText(cmd.substring(1));
			}
		}, 1, Color.WHITE, true, true, true, false);
		enterBtn = new GraphicalButton(this, TextLookup.getById(1));
		enterBtn.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				loginFromScreen();
			}
		});
	}

	/**
	 * Hook that lays out the start screen. The desktop client builds its login window here; the
	 * applet shows nick, password, channel and the enter button in its own area.
	 */
	public void buildStandalone(Font nickfont, Font btnfont, String bottom)
	{
		setLayout(new GroupFrameStage.CoverLayout());
		JPanel tab = new JPanel(new GroupFrameStage.CoverLayout());
		// The COVER panel is the applet's first component, which embed hides and
		// removeEmbeddedFrame shows again.
		add("COVER", tab);
		MultiLayout main = new MultiLayout("AppletMain");
		tab.addComponentListener(main);
		TransLabel nick = new TransLabel(TextLookup.getById(3));
		TransLabel password = new TransLabel(TextLookup.getById(4));
		TransLabel chan = new TransLabel(TextLookup.getById(5));
		ctf(nickInputField, fgCol, nickfont);
		ctf(passwordInputField, fgCol, nickfont);
		ctf(group, fgCol, nickfont);
		tab.add(deleteNick);
		buildLoginTab(nick, password, main, tab);
		tab.add(chan);
		tab.add(group);
		MultiLayout can = new MultiLayout("InputChannel");
		// Rows join the stack as Vertical with their size along it (35 here) and their insets;
		// parts within a row are Horizontal.
		main.add(can, new Object[] { Orientation.Vertical, 35, new Insets(5, 20, 0, 20) });
		can.add(new LayoutComponent(chan), new Object[] { Orientation.Horizontal, "w1", "max70" });
		can.add(new LayoutComponent(group), new Object[] { Orientation.Horizontal, "w1", "max690" });
		tab.add(enterBtn);
		enterBtn.setFont(btnfont);
		MultiLayout enter = new MultiLayout("ButtonBar");
		main.add(enter, new Object[] { Orientation.Vertical, 50, new Insets(10, 20, 15, 20) });
		enter.add(new LayoutComponent(enterBtn), new Object[] { Orientation.Horizontal, "w1", "max760" });
		buildLoggedInTab(main, tab, bottom);
	}

	/**
	 * Rows for nick (with the delete icon) and password (with the "remember" box) on the start
	 * screen; the password row is the credentials part.
	 */
	public void buildLoginTab(TransLabel nick, TransLabel password, MultiLayout main, JPanel tab)
	{
		mlcred = passwordInputField;
		tab.add(nick);
		tab.add(nickInputField);
		tab.add(password);
		tab.add(passwordInputField);
		tab.add(rememberPwd);
		MultiLayout nickRow = new MultiLayout("InputNick");
		main.add(nickRow, new Object[] { Orientation.Vertical, 35, new Insets(5, 20, 0, 20) });
		nickRow.add(new LayoutComponent(nick), new Object[] { Orientation.Horizontal, "w1", "max70" });
		nickRow.add(new LayoutComponent(nickInputField), new Object[] { Orientation.Horizontal, "w1", "max660" });
		nickRow.add(new LayoutComponent(deleteNick), new Object[] { Orientation.Horizontal, 30 });
		MultiLayout pwdRow = new MultiLayout("InputPassword");
		main.add(pwdRow, new Object[] { Orientation.Vertical, 35, new Insets(5, 20, 0, 20) });
		pwdRow.add(new LayoutComponent(password), new Object[] { Orientation.Horizontal, "w1", "max70" });
		pwdRow.add(new LayoutComponent(passwordInputField), new Object[] { Orientation.Horizontal, "w1", "max660" });
		pwdRow.add(new LayoutComponent(rememberPwd), new Object[] { Orientation.Horizontal, 30 });
	}

	/**
	 * Row under the login fields: the optional bottom text of the start screen.
	 */
	public void buildLoggedInTab(MultiLayout main, JPanel tab, String bottom)
	{
		// Also the row showConnectState writes to; onConfirmed puts the bottom text back.
		connectState = new TransLabel(bottom);
		ctf(connectState, fgCol, AppletUtils.getDefaultFont(false, false, 10));
		tab.add(connectState);
		main.add(new LayoutComponent(connectState), new Object[] { Orientation.Vertical, 20, new Insets(5, 20, 0, 20) });
	}

	private final void showConnectState(String text)
	{
		if (connectState != null) connectState.setText(text);
	}

	/** Counts down on the start screen, then connects again. */
	private final void retryConnect(final int seconds)
	{
		// Text 64, the seconds left, then the unit text: 142 when one second remains, 70
		// otherwise.
		showConnectState(TextLookup.getById(64) + seconds + TextLookup.getById(seconds == 1 ? 142 : 70));
		// One tick per second under the id connectRetry, which connect cancels, so a connect from
		// elsewhere ends the countdown.
		timeoutQueue.add(new Timeoutable(AppletUtils.currentTimeNanos() + 1000000000L, "connectRetry")
		{
			public void timeIsUpImpl()
			{
				// With 5 it shows 5, 4, 3, 2, 1, then connects.
				if (seconds > 1) retryConnect(seconds - 1);
				else connect();
			}
		});
	}

	/**
	 * Configures a start-screen component: colour, and font unless null.
	 */
	public void ctf(Component c, Color fg, Font f)
	{
		if (c == null) return;
		if (fg != null) c.setForeground(fg);
		if (f != null) c.setFont(f);
	}

	public void addStandAloneTracking()
	{
		trackWebStat(1, "stApp.loginScreen");
	}

	public void addChannelListUpdate()
	{
		clistupd = new ChannelListUpdater();
	}

	/**
	 * Refreshes the channel list of the start screen from the server's channel categories, off the
	 * event thread, and tells the channel selections that copy it. A click on an entry puts its
	 * name in the channel field.
	 */
	public class ChannelListUpdater
	{
		public void refresh()
		{
			AppletUtils.runOnGeneralExecutor(new Runnable()
			{
				public void run()
				{
					// Runs off the event thread; a failed request or a reply without a categories
					// list keeps the old entries.
					JSONObject list = getJSon("http://" + host + ":" + port + "/rest/channel_category/list/");
					Object cats = list == null ? null : list.get("categories");
					if (!(cats instanceof List)) return;
					// Cleared only once a usable list has arrived.
					grlist.deleteAll();
					for (Object cat : (List) cats)
					{
						Object name = ((Map) cat).get("name");
						if (name != null) grlist.addEntry(newListEntry(name.toString()));
					}
					propertySupport.firePropertyChange(new PropertyChangeEvent(GroupChat.this, "CHANNEL_LIST", null, grlist));
				}
			});
		}
	}

	/**
	 * Clicking the logo switches to the next known server setting and connects to its server; a
	 * nick typed from now on belongs to it (with no password yet: the nick box clears it when the
	 * typed nick's context becomes the session's), a login still waiting for the former server is
	 * dropped.
	 */
	public void cycleHost()
	{
		ServerSetting[] all = ServerSetting.values();
		// Wraps: after the last setting comes the first again.
		serverSettingIndex = (serverSettingIndex + 1) % all.length;
		appSession.setUserContext(new UserContext(null, null, all[serverSettingIndex]));
		NickComboBox.getPendingContextOf(nickInputField).setServerSetting(all[serverSettingIndex]);
		// Cleared before connecting, so the new confirmation sends no login meant for the former
		// server.
		loginOnConfirm = false;
		// Disconnect first: connect does nothing while a connection is up.
		disconnect();
		connect();
	}

	public void startIntern()
	{
		connect();
	}

	public void stopIntern()
	{
		if (jsPoller != null) jsPoller.stop();
	}

	public void destroyIntern()
	{
		disconnect();
		// Iterates over a copy, so frames may leave the table while they close.
		for (GroupFrame f : new ArrayList<GroupFrame>(channels.values()))
		{
			f.dispose();
		}
		PrivateFrame.disposeAll();
		timeoutQueue.stop();
		TimerRegistry.cancelAll();
	}

	public void deregisterListener()
	{
		// Every listener on the shared bus goes, the named ones too.
		for (PropertyChangeListener l : propertySupport.getPropertyChangeListeners())
		{
			propertySupport.removePropertyChangeListener(l);
		}
	}

	public boolean isReadyIntern()
	{
		return ready;
	}

	public JSCallSupport getJSSupport()
	{
		// Without a page, every call does nothing and answers null; a host that has one overrides
		// this.
		return new JSCallSupport()
		{
			public String executeJS(String code)
			{
				return null;
			}

			public String callFunction(String functionName, Object[] params)
			{
				return null;
			}

			public Object eval(String string)
			{
				return null;
			}
		};
	}

	public String getCodeBaseString()
	{
		if (codeBase != null) return codeBase.toString();
		try
		{
			return super.getCodeBase().toString();
		}
		catch (Exception e)
		{
			// Last resort when neither a set code base nor the applet host gives one.
			return "http://" + host + ":" + port + "/";
		}
	}

	public int getAppletID()
	{
		return appletID;
	}

	public int getLanguageID()
	{
		return languageID;
	}

	public String getVersionBuild()
	{
		return RAW_VERSION;
	}

	public String getVersionFull()
	{
		return VERSION_FULL;
	}

	/**
	 * Null when tracking is off.
	 */
	public String getWebStatUrl(String service, int id)
	{
		// the desktop program tracks, also before its parameters are set
		String tracking = getParameter("tracking");
		if (tracking == null && STANDALONE) tracking = "yes";
		if (!"yes".equals(tracking)) return null;
		try
		{
			// Example: service "stApp.loginScreen" with id 1 gives
			// <codebase>webstat?s=stApp.loginScreen&c=1.
			return getCodeBaseString() + "webstat?s=" + URLEncoder.encode(service, "UTF-8") + "&c=" + id;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public void trackWebStat(int count, String key)
	{
		String url = getWebStatUrl(key, count);
		if (url != null) touchURL(url, null);
	}

	public void touchURL(String url, String check)
	{
		final String u = url;
		AppletUtils.runOnGeneralExecutor(new Runnable()
		{
			public void run()
			{
				try
				{
					URLConnection con = new URL(u).openConnection();
					con.setUseCaches(false);
					// Reading the length makes the request; the body is never read, and failures
					// reach only debug.
					con.getContentLength();
				}
				catch (Exception e)
				{
					debug(e);
				}
			}
		});
	}

	// ------------------------------------------------------------------ connection and protocol

	/**
	 * Opens the connection to the server setting's host and port (DE names none: host and the
	 * first port) and sends the protocol hash; does nothing while a connection is up or being made.
	 */
	public synchronized void connect()
	{
		// Synchronized with disconnect, so no connect runs while a disconnect is in progress.
		if (connected || connecting) return;
		connecting = true;
		// A connect from elsewhere ends a countdown started by retryConnect.
		timeoutQueue.cancel("connectRetry");
		showConnectState(TextLookup.getById(6));
		ServerSetting setting = getServerSetting();
		CurrentConnectionListener listener = new CurrentConnectionListener();
		// own is set before start, so the connection's first report already counts as current. A
		// setting with its own host uses its one port; otherwise host and the whole port list are
		// used.
		connection = listener.own = new ProtocolConnection(protocol, setting.host != null ? setting.host : host, setting.host != null ? new int[] { setting.port } : ports, listener, true);
		connection.setReadDelay(0);
		connection.start();
	}

	/**
	 * Ends the connection. It stops being the current one before its socket closes, so its end is
	 * handled here once and its read thread's later report changes nothing.
	 */
	public synchronized void disconnect()
	{
		ProtocolConnection c = connection;
		if (c == null) return;
		// Cleared before the socket closes, so the listener drops that connection's own end
		// report.
		connection = null;
		c.disconnect();
		// Called here directly, once, since the listener will not pass the report on.
		onDisconnected();
	}

	/** The client speaks only the plain socket, so there is nothing to fall back from. */
	public void fallBackFromWebsocket()
	{
	}

	/**
	 * A new connection, the channel is joined again once it is confirmed; while still connected
	 * the channel is only joined again.
	 */
	public void reconnect(String channel)
	{
		if (connected)
		{
			rejoinChannel(channel);
			return;
		}
		rejoinAfterConfirm = channel;
		connect();
	}

	public void rejoinChannel(String channel)
	{
		// Needs a confirmed login: it logs in again with its password, or with the temporary one
		// when the password was not remembered.
		UserContext uc = confirmedLogin;
		handleLoginRequest(uc.getNick(), uc.getPassword() != null ? uc.getPassword() : uc.getTemporaryPassword(), channel, false);
		// Remembered so confirmUserContext keeps the rejoined login's choice about the password.
		rejoinLogin = pendingLogin;
	}

	/**
	 * Messages are handled on the event thread, in the order they came.
	 */
	public void onMessage(final Protocol p)
	{
		EventQueue.invokeLater(new Runnable()
		{
			public void run()
			{
				// Caught here, so one bad message is logged and later ones still run.
				try
				{
					treatProtocol(p);
				}
				catch (Exception e)
				{
					log("treat " + p.getTypeName(), e, null);
				}
			}
		});
	}

	/**
	 * The connection consumes PROTOCOL_CONFIRMED and CHANGE_PROTOCOL itself; its observers (the
	 * auto-login) get a PROTOCOL_CONFIRMED token from here.
	 */
	public void onConfirmed()
	{
		confirmedCount++;
		// The flags are set before the observers hear PROTOCOL_CONFIRMED, so they see the chat
		// connected.
		connected = true;
		connecting = false;
		eventObservers.treat(protocol.newProtocol("PROTOCOL_CONFIRMED"));
		String rejoin = rejoinAfterConfirm;
		rejoinAfterConfirm = null;
		// A pending rejoin wins over a login from the start screen; only one of them is sent.
		if (rejoin != null) rejoinChannel(rejoin);
		else if (loginOnConfirm && pendingLogin != null) sendLogin();
		// Cleared in every case, so a later confirmation does not send the login again.
		loginOnConfirm = false;
		showConnectState(getParameter("bottom"));
		enterBtn.setLabel(TextLookup.getById(1));
		propertySupport.firePropertyChange(new PropertyChangeEvent(this, "CONNECTED", Boolean.FALSE, Boolean.TRUE));
	}

	public void onConnectFailed()
	{
		// Only the first failure report of an attempt counts; later ones find connecting false.
		if (!connecting) return;
		connected = false;
		connecting = false;
		// Retries only when a login or a rejoin waits; otherwise it shows just the failure text.
		if (loginOnConfirm || rejoinAfterConfirm != null)
		{
			enterBtn.setLabel(TextLookup.getById(66));
			retryConnect(5);
		}
		else showConnectState(TextLookup.getById(63));
	}

	/**
	 * Every open channel is over, with the reconnect button; private frames lock their input. A
	 * connection closed before it was confirmed is a failed connect.
	 */
	public void onDisconnected()
	{
		boolean was = connected;
		connected = false;
		// Never confirmed: this is a failed connect, and no channel window is told.
		if (!was)
		{
			onConnectFailed();
			return;
		}
		propertySupport.firePropertyChange(new PropertyChangeEvent(this, "CONNECTED", Boolean.TRUE, Boolean.FALSE));
		// Windows change on the event thread; the channels are copied, since frames may leave
		// meanwhile.
		EventQueue.invokeLater(new Runnable()
		{
			public void run()
			{
				for (GroupFrame f : new ArrayList<GroupFrame>(channels.values()))
				{
					f.over(TextLookup.getById(16));
				}
				PrivateFrame.checkAll();
			}
		});
	}

	/**
	 * Hands on the reports of one connection while it is the chat's current one: a former
	 * connection's read thread still tells of its end after a new connect, which changes nothing.
	 */
	private final class CurrentConnectionListener implements ConnectionListener
	{
		/**
		 * Compared by identity against the chat's current connection on every report.
		 */
		private ProtocolConnection own;

		public void onMessage(Protocol p)
		{
			if (own == connection) GroupChat.this.onMessage(p);
		}

		public void onConfirmed()
		{
			if (own == connection) GroupChat.this.onConfirmed();
		}

		public void onConnectFailed()
		{
			if (own == connection) GroupChat.this.onConnectFailed();
		}

		public void onDisconnected()
		{
			if (own == connection) GroupChat.this.onDisconnected();
		}
	}

	/**
	 * Routes an incoming message: observers first, then the decoder, instant whois and the
	 * channel it names.
	 */
	private final void treatProtocol(Protocol p)
	{
		// Observers see every complete message first and can consume it, then the chat lines and
		// the effects do. An incomplete message stops here.
		if (p == null || !p.isComplete() || eventObservers.treat(p) || treatChat(p) || treatEffect(p)) return;
		if (p.isType("SERVE_DECODE"))
		{
			staticTextDecoder.treat(p);
			// Once the decoder has the texts, messages held back for them become complete.
			Vector done = protocol.recheckIncompleteMessages();
			// Each completed message goes through the full routing again, the last one first; a
			// null list means none.
			for (int i = done == null ? -1 : done.size() - 1; i >= 0; i--)
			{
				treatProtocol((Protocol) done.elementAt(i));
			}
		}
		else if (p.isType("SERVE_INSTANT_WHOIS") || p.isType("FORCED_SERVE_INSTANT_WHOIS")
				|| p.isType("INSTANT_WHOIS_PREFETCH") || p.isType("SERVE_INSTANT_WHOIS_MISSING_USER"))
		{
			instantWhoisFacade.queueProtocol(p);
		}
		else if (p.isType("SPRITE"))
		{
			spriteDispatcher.handleSprite(p, getGroupFrame(p.getString("CHANNEL_NAME")));
		}
		else if (p.isType("MESSAGE_OVERVIEW_UPDATE"))
		{
			ChatFormFrame.updateFromProtocol(p, this);
		}
		else if (p.isType("TYPING_NOTIFICATION"))
		{
			typing(p.getArray("NICKNAME"));
		}
		else if (p.getTypeName().startsWith("HI_BOX_"))
		{
			GroupFrame frame = getGroupFrame(p.getString("CHANNEL_NAME"));
			if (frame != null && frame.hiBoxFacade != null) frame.hiBoxFacade.treat(p);
		}
		else if (p.isType("CHAT_UPDATE_VIP_NICKLIST"))
		{
			for (GroupFrame f : new ArrayList<GroupFrame>(channels.values()))
			{
				f.treatNew(p);
			}
		}
		else if (p.isType("UNREAD_CONVERSATION_COUNT") || p.isType("PHOTO_MOD_COUNT"))
		{
			// A photo count has its nick as the source; other counts have the chat.
			propertySupport.firePropertyChange(new PropertyChangeEvent(p.isType("PHOTO_MOD_COUNT") ? p.getString("NICK") : this,
					p.getTypeName(), null, p.getInt("COUNT")));
		}
		else if (p.isType("APPLET_CONFIGURATION"))
		{
			// Listeners are told only after the configuration has been applied.
			appletConfig.applyConfig(p);
			propertySupport.firePropertyChange(new PropertyChangeEvent(this, "APPLETCONFIG_CHANGE_SOUND", null, null));
			propertySupport.firePropertyChange(new PropertyChangeEvent(this, "APPLETCONFIG_CHANGE_LOGOUT", null, null));
		}
		else if (p.isType("LOAD_MODULE") || p.contains("MODULE_ID"))
		{
			// Any message with a MODULE_ID goes to the modules, not to the channel window.
			treatModule(p, getGroupFrame(p.getString("CHANNEL_NAME")));
		}
		else if (!treatChannelParts(p, getGroupFrame(p.getString("CHANNEL_NAME"))))
		{
			GroupFrame frame = null;
			try
			{
				frame = getGroupFrame(p.getString("CHANNEL_NAME"));
			}
			catch (Exception e)
			{ }
			if (frame != null)
			{
				frame.treatNew(p);
				if (p.isType("CHANNEL_CONFIGURATION"))
				{
					propertySupport.firePropertyChange(new PropertyChangeEvent(frame, "CHANNEL_CONFIG", null, null));
					frame.updateChannelHeaderInfos();
				}
			}
		}
	}

	/**
	 * The channel window's server-driven parts: its vote box, action buttons and second list.
	 */
	private final boolean treatChannelParts(Protocol p, GroupFrame frame)
	{
		// False lets treatProtocol hand the message to the frame itself.
		if (frame == null) return false;
		if (p.isType("OPEN_VOTEBOX")) frame.setVoteBox(p);
		else if (p.isType("UPDATE_VOTEBOX") || p.isType("UPDATE_VOTEBOX_TIMEOUT") || p.isType("SET_VOTEBOX_LOG")
				|| p.isType("SET_VOTEBOX_STATUS") || p.isType("VOTEBOX_IMAGE_CLICKED_SUCCESS")) frame.updateVoteBox(p);
		else if (p.isType("VOTEBOX_SETTING")) frame.setVoteBoxSetting(p);
		else if (p.isType("FINALIZE_VOTEBOX")) frame.finalizeVotebox();
		else if (p.isType("ACTION_BUTTONS")) frame.updateActionButtons(p.getArray("ACTION_BUTTON"), new Vector());
		else if (p.isType("BUTTON_BAR_SETTING")) frame.setButtonBarSetting(p);
		else if (p.isType("REMOVE_SECOND_LIST")) frame.removeSecondList(true);
		else if (p.isType("SECOND_LIST"))
		{
			frame.addSecondList(p.decodeHashMap(p));
			frame.setSecondListButtonLabel(p.getString("TEXT"));
			for (Object nick : p.getArray("NICKNAME"))
			{
				// list[1] is the second list that addSecondList has just added.
				frame.list[1].addEntry(newListEntry((String) nick));
			}
		}
		else return false;
		return true;
	}

	/**
	 * A load makes the module its kind names, for the channel or (without one) globally, starts it
	 * with the load's key/value arguments and tells the module listeners. Other module messages go
	 * to the module of their id.
	 */
	private final void treatModule(Protocol p, GroupFrame frame)
	{
		String id = p.getString("MODULE_ID");
		if (!p.isType("LOAD_MODULE"))
		{
			// Without a frame and without a global module of that id, the message is dropped.
			if (frame != null) frame.handleModuleCommand(id, p);
			else if (modules.containsKey(id)) modules.get(id).treat(p);
			return;
		}
		Module module = (Module) ClassRegistry.createInstance(p.getString("MODULE_KIND"));
		// A module that refuses init is not registered, and no listener hears of it.
		if (!module.init(id, this, frame, p, p.decodeHashMap(p))) return;
		// Without a frame the module is global; one with an id already in use replaces the old
		// module, which is killed.
		if (frame != null) frame.registerModule(module);
		else if (modules.containsKey(id)) modules.put(id, module).kill();
		else modules.put(id, module);
		for (ModuleListener l : moduleListeners)
		{
			l.moduleLoaded(frame, module);
		}
	}

	/**
	 * The core chat messages: a refused login, a joined channel, members that come, go or move,
	 * and the public, private and server lines.
	 */
	private final boolean treatChat(Protocol p)
	{
		String channel = p.getString("CHANNEL_NAME");
		String nick = p.getString("NICK");
		GroupFrame frame = getGroupFrame(channel);
		if (p.isType("NICKNAME_INVALID"))
		{
			// Cleared, so a later join does not confirm the refused login.
			pendingLogin = null;
			JOptionPane pane = new JOptionPane(p.getString("TEXT"), JOptionPane.WARNING_MESSAGE);
			java.awt.Dialog d = pane.createDialog(this, TextLookup.getById(3));
			// Not modal, so this handler returns at once.
			d.setModal(false);
			d.setVisible(true);
		}
		else if (p.isType("CHANNEL_JOINED"))
		{
			joined(channel, frame, p.getArray("NICKNAME"));
		}
		else if (frame == null && !p.isType("PRIVATE_MESSAGE") && !p.isType("SERVER_TEXT"))
		{
			// Members and public lines for a channel without a window are consumed and dropped;
			// anything else goes on to the next handler.
			return p.isType("USER_JOINED") || p.isType("USER_LEFT") || p.isType("PUBLIC_MESSAGE");
		}
		else if (p.isType("USER_JOINED"))
		{
			String from = p.getString("FROM_CHANNEL");
			frame.getNicklist().addEntry(newListEntry(nick));
			frame.print(nick + (from == null ? TextLookup.getById(11) : TextLookup.getById(12) + from + TextLookup.getById(13)));
			frame.beep(0, nick);
		}
		else if (p.isType("USER_LEFT"))
		{
			String to = p.getString("TO_CHANNEL");
			// The own nick leaving matters only for a move; an own leave without a target changes
			// nothing here.
			if (nick.equalsIgnoreCase(getNick()))
			{
				if (to != null) moveFrame(frame, to);
			}
			else
			{
				frame.deleteMember(nick, 0);
				frame.getNicklist().removeSprite(nick);
				frame.print(nick + (to == null ? TextLookup.getById(14) : TextLookup.getById(15) + to + TextLookup.getById(13)));
			}
		}
		else if (p.isType("PUBLIC_MESSAGE"))
		{
			String text = p.getString("TEXT");
			boolean own = nick.equalsIgnoreCase(getNick());
			// Own lines always show; others only when the window is neither private-only nor
			// important-only.
			if (own || !frame.privateOnly && !frame.importantOnly) frame.print(nick + ": " + text);
			// Each open private frame gets the public line too; the loop runs over a copy of the
			// instances.
			for (PrivateFrame pf : new ArrayList<PrivateFrame>(PrivateFrame.getInstances()))
			{
				pf.print(false, nick, null, text, false);
			}
		}
		else if (p.isType("PRIVATE_MESSAGE"))
		{
			privateMessage(frame != null ? frame : getActiveGroupFrame(), nick, p.getArray("NICKNAME"), p.getString("TEXT"));
		}
		else if (p.isType("SERVER_TEXT"))
		{
			if (frame == null) frame = getActiveGroupFrame();
			if (frame != null) frame.print(p.getString("TEXT"));
		}
		else return false;
		return true;
	}

	/**
	 * Effects on a joined channel window: EFFECT starts the sprite its EFFECT_NAME names with the
	 * table of KEY_VALUE strings and KEY_INT numbers, TREASUREHUNT starts a hunt, NICKLIST_MARKING
	 * marks or unmarks a nick, MYMACRO shows or updates the MyMacro button.
	 */
	private final boolean treatEffect(Protocol p)
	{
		GroupFrame frame = getGroupFrame(p.getString("CHANNEL_NAME"));
		// Without the channel's window, the message is left for later handlers.
		if (frame == null) return false;
		TextPanel tp = frame.getTextPanel();
		HyperList list = frame.getNicklist();
		String nick = p.getString("NICK");
		if (p.isType("EFFECT"))
		{
			String name = p.getString("EFFECT_NAME");
			Hashtable h = p.decodeHashMap(p);
			// Numbers from KEY_INT overwrite string values of the same key.
			for (Object o : p.getArray("KEY_INT"))
			{
				h.put(((Protocol) o).getString("KEY"), ((Protocol) o).getInt("INT_VALUE"));
			}
			if (name.equals("heartlight"))
			{
				h.put("HyperList", list);
				h.put("Name", nick);
				h.put("ChannelName", frame.getChannelName());
				h.put("SendFeedback", p.getBoolean("FEEDBACK", false));
				// The time suffix gives each heart light its own sprite name, so several can run
				// at once.
				list.addSprite(name + AppletUtils.currentTimeNanos(), new HeartLightSprite(this, h, frame));
			}
			else if (name.equals("flying")) tp.addSprite(new FlyingSprite(this, list, h));
			else if (name.equals("heartynick")) list.addSprite(nick, new HeartyNickSprite(this, list, nick, frame, h.containsKey("selectedItem") ? (String) h.get("selectedItem") : "-"));
			else if (name.equals("snownick")) list.addSprite(nick, new SnowNickSprite(this, list, nick, frame));
			else if (name.equals("snowball")) tp.addSprite(new SnowballSprite(frame, this, tp, h));
			else if (name.equals("montgolfier")) tp.addSprite(new MontgolfierSprite(this, h));
			else if (name.equals("rain")) tp.addSprite(new WeatherRain(frame, this, tp, h));
			else if (name.equals("sun")) tp.addSprite(new WeatherSun(frame, this, tp, h));
			else if (name.equals("wind")) tp.addSprite(new WeatherWind(frame, this, tp, h));
			else if (name.equals("textpanel")) tp.addSprite(new TextPanelSprite2(this, tp, h));
		}
		else if (p.isType("TREASUREHUNT"))
		{
			tp.addSprite(new TreasureHuntSprite(this, p.getValues(), tp));
		}
		else if (p.isType("NICKLIST_MARKING"))
		{
			String marking = p.getString("MARKING");
			Hashtable marks = frame.getNicklistMarkings(marking);
			// A marking the frame does not keep goes into the shared table, which is created on
			// first use.
			if (marks == null) marks = getNicklistMarkings(marking);
			if (p.getBoolean("MARKED")) marks.put(nick, marking);
			else marks.remove(nick);
			// Every nick list refreshes, since a marking may be shared by all channels.
			for (GroupFrame f : channels.values())
			{
				f.getNicklist().inhalt.entriesChanged();
			}
		}
		else if (p.isType("MYMACRO"))
		{
			ITextPanelSprite macro = tp.getSprite(MyMacroSprite.NAME);
			// An existing MyMacro sprite is updated in place rather than a second one added.
			if (macro != null) ((MyMacroSprite) macro).setMacroContent(p.getString("CONTENT"), null, p.getInt("NRMACROS"));
			else tp.addSprite(new MyMacroSprite(frame, this, tp, p.getValues()));
		}
		else return false;
		return true;
	}

	/**
	 * The first join after a login confirms it. A channel without a frame gets a new channel
	 * window (the applet's first one shows inside the applet); a frame that was over (or just moved
	 * here) begins again. Either way its nick list is the member list, and a video channel has
	 * the video space.
	 */
	private final void joined(String channel, GroupFrame frame, Vector members)
	{
		// Only the first join after a login confirms it; later joins find pendingLogin null.
		if (pendingLogin != null)
		{
			confirmUserContext(pendingLogin);
			pendingLogin = null;
			ChatFormFrame.sendOpenedList(this);
		}
		if (frame == null)
		{
			// Only the first frame is embedded, and never when doNotEmbed is "true".
			boolean embed = embeddedFrame == null && !"true".equals(getParameter("doNotEmbed"));
			frame = new GroupFrameStage(channel, this, 0, 0, 760, 540, 0, 0, channel, embed, frameObservers);
			if (embed) embed(frame);
			// placed before init shows it (a shown frame is its own reference); the frame has taken the bounds saved for its channel, if any
			else if (!STANDALONE || appSession.getCookieForUser("frameStatChan_" + channel) == null) placeUnique(frame);
			addGroupFrame(frame);
			frame.init(false, !embed);
			propertySupport.firePropertyChange(new PropertyChangeEvent(frame, "CHANNEL_CONFIG", null, null));
			if (isStandAloneSBox()) ((GroupFrameStage) frame).addSmileyBoxButton();
		}
		if (isVideoChannel(channel)) ((GroupFrameStage) frame).addVideoSpace();
		else ((GroupFrameStage) frame).removeVideoSpace();
		frame.began();
		// The list is replaced, not merged: afterwards it holds exactly the joined message's
		// members.
		frame.deleteAllMembers(0);
		for (Object member : members)
		{
			frame.getNicklist().addEntry(newListEntry((String) member));
		}
		frame.toFront();
		frame.moveFocusToTextField();
		PrivateFrame.checkAll();
	}

	/**
	 * The applet shows the channel in place of its start screen: the frame's components move here.
	 */
	private final void embed(GroupFrame frame)
	{
		embeddedFrame = frame;
		frame.setEmbedded(true);
		// Component 0 is the start screen; it stays in the applet but hides.
		getComponent(0).setVisible(false);
		for (Component c : frame.getComponents())
		{
			// The frame's overlapping pane takes the COVER slot; everything else is added without
			// a constraint.
			add(c, c == frame.overlappingPane ? "COVER" : null);
		}
		validate();
	}

	private final HyperListEntry newListEntry(String nick)
	{
		return new HyperListEntry(nick, null, null, null, null, null, null, null, nick, false, false);
	}

	/**
	 * "/go" moved the user: the frame goes with him and waits for the join of the new channel; if
	 * that channel has its own frame already, this one closes. The listeners hear the leave of
	 * the old channel (no leave message: the server has moved him) and the join of the new one.
	 */
	private final void moveFrame(GroupFrame frame, String to)
	{
		// leave also drops the old name from the channel table before addGroupFrame enters the new
		// one.
		leave(frame.getChannelName(), 0xfffff000, 0, 0, 0, 0);
		if (getGroupFrame(to) != null)
		{
			// So closing it sends no leave for the channel it was moved from.
			frame.sendLeaveMsg = false;
			frame.dispose();
			return;
		}
		frame.deleteAllMembers(0);
		frame.setChannelName(to);
		frame.updateTitle();
		addGroupFrame(frame);
	}

	/**
	 * A private line goes to the private frame of its partners (the sender and the receivers
	 * without the own nick), opened if there is none yet.
	 */
	private final void privateMessage(GroupFrame parent, String from, Vector to, String text)
	{
		StringBuilder receivers = new StringBuilder();
		for (Object o : to)
		{
			// Receivers are shown joined by ", "; the frame name below uses "," with no space.
			receivers.append(receivers.length() == 0 ? "" : ", ").append(o);
		}
		// Measured before the parent check, so a line with no channel window still counts.
		getPerflogManager().checkEvent(new PrivateMessageEvent(from, receivers.toString(), text));
		if (parent == null) return;
		Vector all = new Vector(to);
		all.add(0, from);
		// Example with own nick Ann: from Bob to Ann and Cid gives "Bob,Cid". A line sent only to
		// oneself keeps the sender's name.
		StringBuilder partners = partners(all);
		if (partners.length() == 0) partners.append(from);
		parent.addToMsgHistory("/p " + partners + ":");
		PrivateFrame pf = PrivateFrame.findPrivateFrame(partners.toString());
		if (pf == null)
		{
			pf = new PrivateFrame(this, parent, getNick(), partners.toString());
			moveToUniquePosition(pf, true);
		}
		pf.print(false, from, receivers.toString(), text, false);
		// No beep for own lines that come back.
		if (!from.equalsIgnoreCase(getNick())) parent.beep(1, from);
	}

	/** The nicks without the own one, joined by commas: the name of their private frame. */
	private final StringBuilder partners(Vector nicks)
	{
		StringBuilder partners = new StringBuilder();
		for (Object o : nicks)
		{
			// Compared ignoring case, so "ann" is dropped for own nick "Ann".
			if (!((String) o).equalsIgnoreCase(getNick())) partners.append(partners.length() == 0 ? "" : ",").append(o);
		}
		return partners;
	}

	/**
	 * A partner types: the private frame of those nicks shows it for longer than the partner's
	 * 3-second sending interval. The indicator does not ask its panel for repaints, so the panel
	 * is repainted while it pulses and fades out, by one timer per frame that each notice extends.
	 */
	private final void typing(Vector nicks)
	{
		final PrivateFrame pf = PrivateFrame.findPrivateFrame(partners(nicks).toString());
		if (pf == null) return;
		// 5 s: two seconds more than the partner's 3-second interval, so a late notice still finds
		// the indicator on.
		final long until = System.currentTimeMillis() + 5000;
		pf.setTypingUntil(until);
		// A timer already runs for this frame: the new end extends it, and no second timer starts.
		if (typingUntil.put(pf, until) != null) return;
		// A Swing timer, so the repaints and the table checks run on the event thread.
		final javax.swing.Timer repaint = new javax.swing.Timer(100, null);
		repaint.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				pf.tp.repaint();
				// Stops half a second after the end, so the fade-out is drawn.
				if (System.currentTimeMillis() > typingUntil.get(pf) + 500)
				{
					typingUntil.remove(pf);
					repaint.stop();
				}
			}
		});
		repaint.start();
	}

	/**
	 * Decodes a message from its string form and handles it as if the server had sent it.
	 */
	public void treatNewDecode(String encoded, int offset)
	{
		treatProtocol(protocol.decodeFromString(encoded, offset));
	}

	/**
	 * Length prefix of a frame, the inverse of ProtocolConnection's reader: 1..128 bytes in one
	 * byte (length-1); longer ones in a first byte 1ccxxxxx (cc = extra bytes, xxxxx = low 5 bits
	 * of length-1) followed by the rest of length-1, low byte first.
	 */
	public static byte[] getSizeBytes(int payloadLength)
	{
		// Worked numbers: 1 gives {0x00} and 128 gives {0x7F}. 300 gives v = 299, rest = 9 and one
		// extra byte: {0xAB, 0x09}, since 0xAB = 0x80 | 1<<5 | 11.
		int v = payloadLength - 1;
		if (payloadLength <= 128) return new byte[] { (byte) v };
		int rest = v >>> 5;
		// At most three extra bytes hold rest, so v carries up to 5 + 24 bits.
		int extra = rest < 0x100 ? 1 : rest < 0x10000 ? 2 : 3;
		byte[] b = new byte[extra + 1];
		b[0] = (byte) (0x80 | (extra << 5) | (v & 31));
		for (int i = 1; i <= extra; i++)
		{
			b[i] = (byte) (rest >>> ((i - 1) << 3));
		}
		return b;
	}

	/**
	 * Sends a message; false when not connected or its type is not in the definition.
	 */
	public boolean put(Protocol p)
	{
		ProtocolConnection c = connection;
		// Not connected or nothing to send: false, and nothing goes out.
		if (c == null || p == null) return false;
		try
		{
			return c.send(p);
		}
		catch (ProtocolFault e)
		{
			return false;
		}
	}

	public void put(String msg)
	{
		put(msg, false);
	}

	public void put(String msg, boolean flag)
	{
		put(msg, flag, 0);
	}

	/**
	 * Legacy separator-joined message; it travels wrapped in a LEGACY_STRING message.
	 */
	public boolean put(String msg, boolean flag, int streamId)
	{
		Protocol p = protocol.newProtocol("LEGACY_STRING");
		p.setString("TEXT", msg);
		return put(p);
	}

	/**
	 * Sends typed text or a server command for a channel (null: the active one).
	 */
	public void send(String channel, String text)
	{
		// Registered before sending, so the test exists before any reply can arrive.
		if (text.startsWith("/p ")) getPerflogManager().register(new PrivateMessageLatencyTest(text, getNick()));
		Protocol p = protocol.newProtocol("CHAT_INPUT");
		// A null channel means the active one, or an empty name when no channel is open.
		p.setString("CHANNEL_NAME", channel != null ? channel : getSendTarget() != null ? getSendTarget() : "");
		p.setString("TEXT", text);
		put(p);
	}

	public void sendSetting(String name, String channel)
	{
		send(channel, "/" + name);
	}

	/**
	 * Login with the given nick and password; joins channel unless withoutJoin. An empty nick or
	 * password is refused. Without a connection one is made and the login follows its
	 * confirmation.
	 */
	public void handleLoginRequest(String nick, String password, String channel, boolean withoutJoin)
	{
		if (TextUtils.isNullOrEmpty(nick) || TextUtils.isNullOrEmpty(password)) return;
		// A new request replaces any login still waiting.
		pendingLogin = new UserContext(nick.trim(), password, getServerSetting());
		// withoutJoin gives null, a missing channel an empty string, else the trimmed name.
		pendingChannel = withoutJoin ? null : channel == null ? "" : channel.trim();
		if (connected)
		{
			sendLogin();
		}
		else
		{
			loginOnConfirm = true;
			connect();
		}
	}

	private final void sendLogin()
	{
		Protocol p = protocol.newProtocol("LOGIN");
		p.setString("NICK", pendingLogin.getNick());
		p.setString("PASSWORD", pendingLogin.getPassword());
		p.setString("CHANNEL_NAME", pendingChannel);
		put(p);
	}

	private final void loginFromScreen()
	{
		handleLoginRequest(nickInputField.getEditor().getItem().toString(), passwordInputField.getText(), group.getText(), false);
	}

	/**
	 * AWT 1.0 hook: Enter in the nick box or a text field of the start screen logs in.
	 */
	@Override
	public boolean action(Event e, Object what)
	{
		// Other targets return false, so AWT 1.0 passes the event on to the parent.
		if (e.target != nickInputField && !(e.target instanceof TextField)) return false;
		loginFromScreen();
		return true;
	}

	public boolean hasLoginCredentials()
	{
		// Either both the n and p parameters, or a password kept in the session's context.
		return !TextUtils.isNullOrEmpty(getParameter("n")) && !TextUtils.isNullOrEmpty(getParameter("p"))
				|| !TextUtils.isNullOrEmpty(appSession.getUserContext().getPassword());
	}

	/**
	 * Login confirmed: the context becomes the session's, with this login time; the password is
	 * kept only if it is to be remembered (as the start screen's box says, or for a rejoin as the
	 * rejoined login had it).
	 */
	public void confirmUserContext(UserContext uc)
	{
		uc.setLastLogin(System.currentTimeMillis());
		// A rejoin copies the choice of the login it repeats (no kept password means not
		// remembered); any other login follows the start screen's box. When the password is not
		// remembered, it moves to the temporary slot, which rejoins use.
		if (uc == rejoinLogin ? confirmedLogin.getPassword() == null : rememberPwd != null && !rememberPwd.getState())
		{
			uc.setTemporaryPassword(uc.getPassword());
			uc.setPassword(null);
		}
		UserContext current = appSession.getUserContext();
		// The session may hold a different but equal context object; it gets the same password
		// fields and login time.
		if (current != uc && current.equals(uc))
		{
			current.setPassword(uc.getPassword());
			current.setTemporaryPassword(uc.getTemporaryPassword());
			current.setLastLogin(uc.getLastLogin());
		}
		confirmedLogin = uc;
		nickInputField.loginConfirmed();
		appSession.setUserContext(uc);
		// Stored under the normalized nick, so spellings that normalize alike share one entry.
		appSession.getPersistence().putUserEntry(uc.getServerSetting(), uc.getNormalizedNick(), UserContext.KEY_USERCONTEXT, uc);
	}

	public void requestOwnAuthenticity()
	{
		Protocol p = protocol.newProtocol("REQUEST_AUTHENTICITY_CLASSIFICATION");
		p.setString("NICK", getNick());
		put(p);
	}

	/** Sets the own-authenticity state; GroupChatStateListener resets it on disconnect. */
	static byte setOwnAuthenticity(GroupChat gc, byte value)
	{
		return gc.ownAuthenticity = value;
	}

	public int getConfirmedCount()
	{
		return confirmedCount;
	}

	public boolean isConnected()
	{
		return connected;
	}

	public boolean isConnectedAndConfirmed()
	{
		return connected && confirmedCount > 0;
	}

	public boolean isConnectedInChannel()
	{
		return connected && !channels.isEmpty();
	}

	public EventObservers getEventObservers()
	{
		return eventObservers;
	}

	public Protocol getProtocolTranscoder()
	{
		return protocol;
	}

	public StaticTextDecoder getStaticTextDecoder()
	{
		return staticTextDecoder;
	}

	/**
	 * Channel that client commands go through: the active frame's, or null.
	 */
	public String getSendTarget()
	{
		GroupFrame f = getActiveGroupFrame();
		return f != null ? f.getChannelName() : null;
	}

	/**
	 * Leaves a channel when its frame closes; 0xfffff000 means no leave message.
	 */
	public void leave(String channel, int scrollSpeed, int width, int height, int x, int y)
	{
		// Keys are lower case, so any case of the name finds the frame.
		GroupFrame frame = channels.remove(channel.toLowerCase());
		if (scrollSpeed != 0xfffff000)
		{
			Protocol p = protocol.newProtocol("LEAVE_CHANNEL");
			p.setString("CHANNEL_NAME", channel);
			put(p);
		}
		if (frame == activeFrame) activeFrame = null;
		// Listeners hear only of frames that were registered.
		if (frame != null) propertySupport.firePropertyChange(new PropertyChangeEvent(this, "LEAVE_GROUP", frame, null));
	}

	public void trySendPPOpenedNicklist(String nick)
	{
		// Set.add is false for a nick seen before, so each nick counts once.
		if (ppNicks.add(nick.toLowerCase())) logStat("pp", "openedNicklist", 1);
	}

	public void trySendQuickWhoisOpened(String nick)
	{
		if (qwNicks.add(nick.toLowerCase())) logStat("qw", "opened", 1);
	}

	// ------------------------------------------------------------------ channels, frames, windows

	/**
	 * Registers a channel frame on join and tells the listeners.
	 */
	private final void addGroupFrame(GroupFrame frame)
	{
		// A lower-cased key, so channel names match regardless of case; a frame under the same
		// name replaces the former one.
		channels.put(frame.getChannelName().toLowerCase(), frame);
		activeFrame = frame;
		propertySupport.firePropertyChange(new PropertyChangeEvent(this, "JOIN_GROUP", null, frame));
	}

	public GroupFrame getActiveGroupFrame()
	{
		GroupFrame f = activeFrame;
		// activeFrame may have left since; it counts only while still registered.
		if (f != null && channels.containsValue(f)) return f;
		for (GroupFrame g : channels.values())
		{
			if (g.isActive()) return g;
		}
		// Last resort: some open frame, in no defined order.
		return channels.isEmpty() ? null : channels.values().iterator().next();
	}

	public GroupFrame getGroupFrame(String channelName)
	{
		return channelName == null ? null : channels.get(channelName.toLowerCase());
	}

	public Enumeration getAllChannels()
	{
		return new Vector<GroupFrame>(channels.values()).elements();
	}

	public int getAllChannelsSize()
	{
		return channels.size();
	}

	public Enumeration getOpenButOverFrames()
	{
		return new Vector<GroupFrame>().elements();
	}

	public GroupFrame getEmbeddedFrame()
	{
		return embeddedFrame;
	}

	/**
	 * The embedded frame's content goes; the start screen (the first component) stays and shows.
	 */
	public void removeEmbeddedFrame(GroupFrame frame, boolean disposing)
	{
		// A call for any other frame changes nothing.
		if (frame != embeddedFrame) return;
		embeddedFrame = null;
		// Removes from the end until only the start screen is left.
		while (getComponentCount() > 1)
		{
			remove(getComponentCount() - 1);
		}
		getComponent(0).setVisible(true);
		validate();
		repaint();
	}

	public boolean hasActiveGroupsIntern()
	{
		return !channels.isEmpty();
	}

	public String getSearchChannelName()
	{
		String s = getParameter("searchChannel");
		return s != null ? s : "Suche";
	}

	public void changeCategory(String categoryName)
	{
		Object id = categoryLookUp.get(categoryName);
		// An unknown name selects category 0.
		changeCategoryIntern(id instanceof Integer ? (Integer) id : Integer.valueOf(0));
	}

	public void changeCategoryIntern(Integer category)
	{
		// appletID doubles as the selected category.
		appletID = category.intValue();
		if (clistupd != null) clistupd.refresh();
	}

	public void updateCategories()
	{
		parseCategories(getParameter("categories"));
	}

	public Vector<String> getCategories()
	{
		return categories;
	}

	public Map<Object, Object> getCategoryLookUp()
	{
		return categoryLookUp;
	}

	public void checkAllMessageFrames()
	{
		PrivateFrame.checkAll();
	}

	/**
	 * Markings stay while at least one channel is open.
	 */
	public void checkRemoveMarkings()
	{
		if (channels.isEmpty()) nicklistMarkings.clear();
	}

	public Hashtable getNicklistMarkings(String markingType)
	{
		Hashtable h = nicklistMarkings.get(markingType);
		// Created on first use, so callers never get null.
		if (h == null)
		{
			h = new Hashtable();
			nicklistMarkings.put(markingType, h);
		}
		return h;
	}

	public boolean isAppManager(String channel)
	{
		// Only the string "1" counts as set; without a configuration the answer is false.
		return channelConfig != null && "1".equals(channelConfig.getStringConfig(channel, "appManager"));
	}

	public boolean isMyChannelOwner(String channel)
	{
		return channelConfig != null && "1".equals(channelConfig.getStringConfig(channel, "channelOwner"));
	}

	public boolean isVideoChannel(String channel)
	{
		return channelConfig != null && "1".equals(channelConfig.getStringConfig(channel, "videoChannel"));
	}

	/**
	 * Visual beep: the notice goes to the channel's frame.
	 */
	public void messageFrame(String channel, String text)
	{
		GroupFrame f = getGroupFrame(channel);
		if (f != null)
		{
			f.print(text);
			f.toFront();
		}
	}

	/**
	 * Places the frame where no other shown window has its top-left corner, and shows it.
	 */
	public void moveToUniquePosition(Frame frame, boolean nearParent)
	{
		placeUnique(frame);
		if (!frame.isVisible()) frame.setVisible(true);
	}

	/**
	 * Places the frame with FramePlacer, then moves it on while another shown window has its
	 * top-left corner within the 20 px step of that spot (a shown window's place differs by its
	 * decorations).
	 */
	private final void placeUnique(Frame frame)
	{
		FramePlacer.placeFrame(frame);
		Frame[] frames = Frame.getFrames();
		for (int i = 0; i < frames.length; i++)
		{
			// A frame 20 px or more away on either axis does not clash.
			if (frames[i] == frame || !frames[i].isShowing() || Math.abs(frames[i].getX() - frame.getX()) >= 20
					|| Math.abs(frames[i].getY() - frame.getY()) >= 20) continue;
			frame.setLocation(frame.getX() + 20, frame.getY() + 20);
			// After each move the scan starts over, so the new spot is checked against every frame
			// again.
			i = -1;
		}
	}

	public void registerForBlinking(final PrivateFrame frame)
	{
		// Half a second later, one blink step runs on the event thread.
		timeoutQueue.add(new Timeoutable(AppletUtils.currentTimeNanos() + 500000000L, null)
		{
			public void timeIsUpImpl()
			{
				EventQueue.invokeLater(new Runnable()
				{
					public void run()
					{
						frame.doBlink();
					}
				});
			}
		});
	}

	public void registerForFocus(final GroupFrame frame)
	{
		// 100 ms later, the focus request runs on the event thread.
		timeoutQueue.add(new Timeoutable(AppletUtils.currentTimeNanos() + 100000000L, null)
		{
			public void timeIsUpImpl()
			{
				EventQueue.invokeLater(new Runnable()
				{
					public void run()
					{
						frame.requestFocusToTextField();
					}
				});
			}
		});
	}

	public static void fireFrameCreated(Window w)
	{
		propertySupport.firePropertyChange(new PropertyChangeEvent(w, "FRAME_CREATED", null, w));
	}

	/**
	 * A closing window gives back its images and listeners.
	 */
	public static void releaseMem(Window w)
	{
		removePropertyChangeListenersWithContext(w);
		w.removeAll();
	}

	public static Insets getInsetsWithDefault(Container c)
	{
		Insets i = c.getInsets();
		// A decorated frame that is not yet displayable reports zero insets; it, like null insets,
		// gets 25 at the top and 4 on the other sides.
		if (i == null || (i.top == 0 && c instanceof Frame && ((Frame) c).isUndecorated() == false && !c.isDisplayable()))
		{
			return new Insets(25, 4, 4, 4);
		}
		return i;
	}

	public static void setInnerSize(Window w, int innerWidth, int innerHeight)
	{
		Insets i = getInsetsWithDefault(w);
		// Example with those insets: an inner 760 x 540 gives a window of 768 x 569.
		w.setSize(innerWidth + i.left + i.right, innerHeight + i.top + i.bottom);
	}

	public static void setInnerMinSize(Window w, int minInnerWidth, int minInnerHeight)
	{
		Insets i = getInsetsWithDefault(w);
		w.setMinimumSize(new Dimension(minInnerWidth + i.left + i.right, minInnerHeight + i.top + i.bottom));
	}

	public static Container getTopParent(Component c)
	{
		Component p = c;
		while (p != null && !(p instanceof Window) && !(p instanceof Applet))
		{
			p = p.getParent();
		}
		// Without a Window or Applet above, c itself if it is a container, else null.
		return p instanceof Container ? (Container) p : c instanceof Container ? (Container) c : null;
	}

	public static void reValidate(Component c)
	{
		c.invalidate();
		c.validate();
		Container w = getTopParent(c);
		if (w != null) w.validate();
		c.repaint();
	}

	public static Object[] getMouseWheelListeners(Component c)
	{
		return c.getMouseWheelListeners();
	}

	public static void removeMouseWheelListeners(Component c, Object listener)
	{
		c.removeMouseWheelListener((MouseWheelListener) listener);
	}

	public static int getXOnScreen(MouseEvent e)
	{
		return e.getXOnScreen();
	}

	public static int getYOnScreen(MouseEvent e)
	{
		return e.getYOnScreen();
	}

	/**
	 * Draws text centred on x, shrinking the font until it fits maxWidth; with a border of the
	 * given width in black around white text when outline is set.
	 */
	public static void drawMessage(Graphics g, int x, int y, int centered, int outline, String text, int bold, int fontSize, int maxWidth, String fontName)
	{
		if (text == null) return;
		// Only bold == 1 is bold.
		Font font = AppletUtils.findFont(fontName, bold == 1, false, fontSize);
		FontMetrics fm = g.getFontMetrics(font);
		// Shrinks by one point at a time but not below 8, so the text may still be wider than
		// maxWidth.
		while (fontSize > 8 && fm.stringWidth(text) > maxWidth)
		{
			font = AppletUtils.findFont(fontName, bold == 1, false, --fontSize);
			fm = g.getFontMetrics(font);
		}
		g.setFont(font);
		// Only centered == 1 centres the text; any other value starts it at x.
		int tx = centered == 1 ? x - fm.stringWidth(text) / 2 : x;
		if (outline > 0)
		{
			g.setColor(Color.black);
			// The black copies fill a square: outline 2 draws the text 25 times before the white
			// one.
			for (int dx = -outline; dx <= outline; dx++)
			{
				for (int dy = -outline; dy <= outline; dy++)
				{
					g.drawString(text, tx + dx, y + dy);
				}
			}
		}
		g.setColor(Color.white);
		g.drawString(text, tx, y);
	}

	// ------------------------------------------------------------------ commands, input, text

	/**
	 * Client-side commands. Returns true when text was a local command and must not be sent.
	 */
	public boolean visitMe(PrivateFrameParent parent, Frame frame, TextPanel tp, String text, boolean typed)
	{
		return visitMe(parent, frame, tp, text, typed, false, false, false);
	}

	public boolean visitMe(PrivateFrameParent parent, Frame frame, TextPanel tp, String text, boolean typed, String source)
	{
		return visitMe(parent, frame, tp, text, typed, false, false, false);
	}

	public boolean visitMe(PrivateFrameParent parent, Frame frame, TextPanel tp, String text, boolean a, boolean b, boolean c, boolean newFrame)
	{
		if (text == null) return false;
		// Interceptors, then the debug hook, then the applet commands; the first that takes the
		// text ends the search.
		for (ChatCommantInterceptor i : commandInterceptors)
		{
			if (i.visitMe(this, parent, frame, tp, text, a, b, c, newFrame)) return true;
		}
		if (visitMeDebug(this, parent, frame, tp, text, a, b, c, newFrame)) return true;
		return runAppletCommand(text, frame);
	}

	/**
	 * Hook for client builds with extra commands; the base has none.
	 */
	public boolean visitMeDebug(GroupChat gc, PrivateFrameParent pfp, Frame frame, TextPanel tp, String text, boolean b1, boolean b2, boolean b3, boolean b4)
	{
		return false;
	}

	/**
	 * Runs "/name args" on the observers registered for name.
	 */
	private final boolean runAppletCommand(String text, Frame frame)
	{
		if (!text.startsWith("/")) return false;
		int sp = text.indexOf(' ');
		// Example: "/changecategory 5" gives name changecategory and args "5"; "/designer" gives
		// empty args.
		String name = sp < 0 ? text.substring(1) : text.substring(1, sp);
		String args = sp < 0 ? "" : text.substring(sp + 1);
		// reconnect needs a channel window; from anywhere else it falls through to the observers.
		if ("reconnect".equals(name) && frame instanceof GroupFrame)
		{
			reconnect(((GroupFrame) frame).getChannelName());
			return true;
		}
		if ("designer".equals(name))
		{
			KCodeDesignerFrame.show(this);
			return true;
		}
		if ("editor".equals(name))
		{
			ChatFormFrame.openEditor(this);
			return true;
		}
		if ("changecategory".equals(name))
		{
			try
			{
				changeCategoryIntern(Integer.valueOf(args.trim()));
			}
			catch (NumberFormatException e)
			{ }
			// Taken even with a bad number, so it is never sent to the server.
			return true;
		}
		List<AppletCommandObserver> list = appletCommandObservers.get(name);
		if (list != null)
		{
			for (AppletCommandObserver o : list)
			{
				// The first observer that returns true ends the search.
				if (o.handle(name, args, text, frame, null)) return true;
			}
		}
		return false;
	}

	public boolean executeChatFunction(String cmd, TextPanel tp, Frame frame, boolean b1, boolean b2, boolean b3)
	{
		PrivateFrameParent parent = frame instanceof PrivateFrameParent ? (PrivateFrameParent) frame : null;
		if (visitMe(parent, frame, tp, cmd, b1, b2, b3, false)) return true;
		// Always true: what is not a local command is sent.
		send(parent != null ? parent.getChannelName() : null, cmd);
		return true;
	}

	/**
	 * "/doubleaction a|b" runs a, then b; local commands run here, the rest is sent for the
	 * context's channel.
	 */
	public void sendWithAppletCommands(String cmd, Container context)
	{
		if (cmd == null) return;
		if (cmd.startsWith("/doubleaction "))
		{
			// Splits on each | that is not escaped; each part runs in turn and may itself be a
			// doubleaction.
			for (String part : TextUtils.splitCharEscaped(cmd.substring("/doubleaction ".length()), '|', true))
			{
				sendWithAppletCommands(TextUtils.unescapeBackslashes(part), context);
			}
			return;
		}
		Frame frame = context instanceof Frame ? (Frame) context : AppletUtils.findFrame(context);
		if (runAppletCommand(cmd, frame)) return;
		// Outside a channel window, the active channel gets it.
		String channel = frame instanceof GroupFrame ? ((GroupFrame) frame).getChannelName() : getSendTarget();
		send(channel, cmd);
	}

	public void addAppletCommandObserver(String command, AppletCommandObserver o)
	{
		List<AppletCommandObserver> list = appletCommandObservers.get(command);
		if (list == null)
		{
			list = new CopyOnWriteArrayList<AppletCommandObserver>();
			appletCommandObservers.put(command, list);
		}
		// The same observer is added once per command.
		if (!list.contains(o)) list.add(o);
	}

	public void removeAppletCommandObserver(String command, AppletCommandObserver o)
	{
		List<AppletCommandObserver> list = appletCommandObservers.get(command);
		if (list != null) list.remove(o);
	}

	/**
	 * Ctrl+C (or Ctrl+Insert) in the input line copies the channel text's selection when the line
	 * has none; function keys F1..F12 insert the text stored for them in the frame's input.
	 */
	public void doFunctionKeyActions(GroupFrame frame, int keyCode, int modifiersEx)
	{
		// the keys stay in the input line: Ctrl+C there copies the channel text's selection unless the line has one
		if ((modifiersEx & (InputEvent.CTRL_DOWN_MASK | InputEvent.META_DOWN_MASK)) != 0 && (keyCode == KeyEvent.VK_C || keyCode == KeyEvent.VK_INSERT)
				&& frame.tf.getSelectionStart() == frame.tf.getSelectionEnd() && frame.getTextPanel().getSelectedText().length() > 0)
			AppletUtils.setClipboardText(frame.getTextPanel().getSelectedText());
		// The key codes F1..F12 are consecutive, so F1 gives 1 and F12 gives 12; any other key
		// leaves here.
		int n = keyCode - java.awt.event.KeyEvent.VK_F1 + 1;
		if (n < 1 || n > 12) return;
		Object text = appSession.getCookieForUser("fkey" + n);
		// Only a stored string is pasted; any other value is ignored.
		if (text instanceof String) frame.pasteTextInTextField((String) text);
	}

	public String convertEscapeCharacterToStandard(String typed)
	{
		// No work when the local character is the standard one.
		return typed == null || localEscapeChar == '\u00b0' ? typed : typed.replace(localEscapeChar, '\u00b0');
	}

	public String convertEscapeCharacterToLocalVersion(String text)
	{
		return text == null || localEscapeChar == '\u00b0' ? text : text.replace('\u00b0', localEscapeChar);
	}

	/**
	 * The line a private message shows in a private frame.
	 */
	public String generateTextPanelString(String nick, String partner, String message, boolean noStatus, String prefix, PrivateFrame frame, boolean b1, boolean b2)
	{
		StringBuilder b = new StringBuilder(prefix != null ? prefix : "");
		b.append('_').append(nick).append('_');
		if (!noStatus)
		{
			// own lines name the partners: " (privat an Bob)", others " (privat)"
			if (nick.equalsIgnoreCase(getNick())) b.append(TextLookup.getById(8)).append(partner).append(')');
			else b.append(TextLookup.getById(10)).append(')');
		}
		return b.append(": ").append(message).toString();
	}

	public Vector getMarkWords()
	{
		return specialMarkWords;
	}

	public boolean isButler(String nick)
	{
		return nick != null && nick.equalsIgnoreCase(TextLookup.get("global.butlername"));
	}

	public boolean isIgnoreVisible()
	{
		// Hidden only for the butler nick itself.
		return !isButler(getNick());
	}

	/**
	 * Remembers nick as most recent in list listIndex, with the time.
	 */
	public static void addLastNick(Vector[] entries, Vector[] times, String nick, int listIndex)
	{
		if (entries[listIndex] == null)
		{
			entries[listIndex] = new Vector();
			times[listIndex] = new Vector();
		}
		// entries and times are parallel: index i of one belongs to index i of the other.
		int i = entries[listIndex].indexOf(nick);
		// A nick already listed moves to the front rather than appearing twice.
		if (i >= 0)
		{
			entries[listIndex].removeElementAt(i);
			times[listIndex].removeElementAt(i);
		}
		entries[listIndex].insertElementAt(nick, 0);
		times[listIndex].insertElementAt(Long.valueOf(System.currentTimeMillis()), 0);
		// At most 20 per list; the oldest fall off.
		if (entries[listIndex].size() > 20)
		{
			entries[listIndex].setSize(20);
			times[listIndex].setSize(20);
		}
	}

	/**
	 * The most recent nick of list listIndex, if not older than maxAgeMillis; else null.
	 */
	public static String getLastNick(Vector[] entries, Vector[] times, int listIndex, long maxAgeMillis)
	{
		if (entries[listIndex] == null || entries[listIndex].isEmpty()) return null;
		// Only the newest entry is checked; an older one is never returned.
		long t = ((Long) times[listIndex].elementAt(0)).longValue();
		return System.currentTimeMillis() - t <= maxAgeMillis ? (String) entries[listIndex].elementAt(0) : null;
	}

	/**
	 * Inserts text at the caret, with a space before and after where asked and not already there.
	 */
	public static void insertText(CommonTextField tf, String text, boolean spaceBefore, boolean spaceAfter)
	{
		String t = tf.getText();
		int start = Math.min(tf.getSelectionStart(), tf.getSelectionEnd());
		int end = Math.max(tf.getSelectionStart(), tf.getSelectionEnd());
		// A caret outside the text appends at the end.
		if (start < 0 || start > t.length()) start = end = t.length();
		StringBuilder b = new StringBuilder();
		if (spaceBefore && start > 0 && t.charAt(start - 1) != ' ') b.append(' ');
		b.append(text);
		// Example: "hithere" with the caret after "hi", text "x" and both spaces gives "hi x
		// there", with the caret after the second space.
		if (spaceAfter && (end >= t.length() || t.charAt(end) != ' ')) b.append(' ');
		tf.setText(t.substring(0, start) + b + t.substring(end));
		tf.setCaretPosition(start + b.length());
	}

	public void insertWordInActiveChannel(String w)
	{
		GroupFrame f = getActiveGroupFrame();
		if (f != null) f.pasteTextInTextField(w);
	}

	public void insertWordInActiveTextField(String w, boolean spaceBefore, boolean spaceAfter, boolean focus)
	{
		CommonTextField tf = lastFocusedTextField;
		// With no text field focused yet, the word goes to the active channel.
		if (tf == null)
		{
			insertWordInActiveChannel(w);
			return;
		}
		insertText(tf, w, spaceBefore, spaceAfter);
		if (focus) tf.requestFocus();
	}

	public CommonTextField getLastFocusedTextField()
	{
		return lastFocusedTextField;
	}

	public void updateLastFocusedTextField(Object tf)
	{
		if (tf instanceof CommonTextField) lastFocusedTextField = (CommonTextField) tf;
	}

	public void addMessageInterceptor(MessageInterceptor i)
	{
		messageInterceptors.add(i);
	}

	public void removeMessageInterceptor(MessageInterceptor i)
	{
		messageInterceptors.remove(i);
	}

	public void addToNickHistory(GroupFrame f, String nick, String type)
	{
		// Type "2" goes to list 1; anything else goes to list 0.
		f.addLastNick(nick, "2".equals(type) ? 1 : 0);
	}

	// ------------------------------------------------------------------ sound

	public AudioClip getSound(String name)
	{
		// Cached under the real picture name, so names with option suffixes share one clip.
		String s = extractRealPictureName(name);
		AudioClip clip = (AudioClip) sounds.get(s);
		if (clip == null)
		{
			clip = loadSound(s);
			// A failed load is not cached, so the next call tries again.
			if (clip != null) sounds.put(s, clip);
		}
		// Wrapped even when loading failed, so callers never get null.
		return new GuardedAudioClip(this, clip, s);
	}

	/**
	 * Uncached, for one-off sprite sounds.
	 */
	public AudioClip getDiscreteSound(String name)
	{
		// The raw name, options included, makes the URL here.
		return new GuardedAudioClip(this, loadSound(name), name);
	}

	private final AudioClip loadSound(String name)
	{
		try
		{
			return Applet.newAudioClip(new URL(toAbsoluteUrl(name)));
		}
		catch (Exception e)
		{
			out("SOUNDERROR: " + name, e);
			return null;
		}
	}

	public void play(String sound)
	{
		SoundPlayer.instance.queuePlay(getSound(sound));
	}

	public void stopSound(String name)
	{
		SoundPlayer.instance.queueStop(getSound(name));
	}

	public void stopAllSounds()
	{
		// Only cached clips are stopped; discrete ones are not in the table.
		for (Object clip : new ArrayList<Object>(sounds.values()))
		{
			SoundPlayer.instance.queueStop((AudioClip) clip);
		}
		stopMP3();
	}

	/**
	 * The applet leaves MP3s to the page.
	 */
	public void playMP3(String url)
	{
		jsSupport.callFunction("playMP3", new Object[] { url });
	}

	public void stopMP3()
	{
		jsSupport.callFunction("stopMP3", new Object[0]);
	}

	// ------------------------------------------------------------------ images, resources, fonts

	/**
	 * "dir/name...opt_1.opt2.png" names the picture "dir/name.png" with options.
	 */
	public static String extractRealPictureName(String name)
	{
		if (name == null) return null;
		int e = name.indexOf("...");
		if (e < 0) return name;
		int dot = name.lastIndexOf('.');
		// The ending after the last dot is kept only if that dot comes after the three dots:
		// "pic...x" gives "pic".
		return dot > e + 2 ? name.substring(0, e) + name.substring(dot) : name.substring(0, e);
	}

	public final String toAbsoluteUrl(String path)
	{
		// Absolute http, https and file URLs pass unchanged.
		if (path.startsWith("http://") || path.startsWith("https://") || path.startsWith("file:")) return path;
		String base = getCodeBaseString();
		return base.endsWith("/") || path.startsWith("/") ? base + path : base + "/" + path;
	}

	public KImage getImage(String path)
	{
		return getImage(path, false, (Component[]) null);
	}

	/**
	 * The cached image; if it has no data yet it is loaded now, or after a delay when async. The
	 * observers repaint once it is ready.
	 */
	public KImage getImage(String path, boolean async, Component... observers)
	{
		if (path == null) return KImage.NULLIMAGE;
		KImage img;
		// One placeholder per path, made under the lock, so concurrent callers share the same
		// KImage.
		synchronized (images)
		{
			img = images.get(path);
			if (img == null)
			{
				img = new KImage((java.awt.Image) null, path);
				img.initDerivedImages(this);
				images.put(path, img);
			}
		}
		// A failed image stays failed and is never loaded again.
		if (img.hasData() || img.isFailed()) return img;
		if (async)
		{
			// Only the caller for which the flag switches starts a load; others get the
			// placeholder.
			if (img.setLoadingAsync(true)) ImageLoadTask.loadImage(this, path, observers);
		}
		else if (img.setLoadingSync(true))
		{
			loadImage(path, img, observers == null ? new ImageObserver[0] : observers);
			if (observers != null)
			{
				for (Component c : observers)
				{
					if (c != null) c.repaint();
				}
			}
		}
		return img;
	}

	public static KImage getImageFromCache(String name)
	{
		return name == null ? null : images.get(name);
	}

	public KImage getImageFromCacheOrInitAsyncLoading(String path, Component parent)
	{
		return getImage(path, true, parent);
	}

	/**
	 * Fetches the bytes of a picture: bundled resource first, then the code base or its URL.
	 */
	public void loadImage(String path, KImage target, ImageObserver[] observers)
	{
		String real = extractRealPictureName(path);
		try
		{
			// Bundled bytes first; only without them is the network used, with 10 s to connect and
			// 30 s to read.
			byte[] data = getResource(real);
			if (data == null)
			{
				URLConnection con = new URL(toAbsoluteUrl(real)).openConnection();
				con.setConnectTimeout(10000);
				con.setReadTimeout(30000);
				data = TextUtils.readStreamBytes(con.getInputStream());
			}
			target.setData(data);
			target.prepare(observers);
		}
		catch (Exception e)
		{
			debug("image not loaded: " + path + " (" + e + ")");
			// On any failure the image is marked failed, and getImage never retries it.
			target.setFailed(true);
		}
	}

	/**
	 * Bytes of a bundled resource (resource zip, else the class path), or null.
	 */
	public byte[] getResource(String path)
	{
		byte[] b = resources.get(path);
		if (b != null) return b;
		try
		{
			// The path is made absolute on the class path.
			InputStream in = GroupChat.class.getResourceAsStream("/" + path);
			return in == null ? null : TextUtils.readStreamBytes(in);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public static void loadResourcesFromZip(InputStream in) throws IOException
	{
		ZipInputStream zip = new ZipInputStream(in);
		try
		{
			ZipEntry e;
			while ((e = zip.getNextEntry()) != null)
			{
				if (e.isDirectory()) continue;
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				AppletUtils.copyStream(zip, b);
				// A later entry of the same name replaces the earlier one.
				resources.put(e.getName(), b.toByteArray());
			}
		}
		finally
		{
			// Closing the zip stream also closes in.
			zip.close();
		}
	}

	/**
	 * A module's resource class registers its texts.
	 */
	public void loadResources(Class resourcesClass)
	{
		try
		{
			// The class needs a public static translations field of type String[][]; otherwise
			// only debug hears of it.
			TextLookup.register(resourcesClass, (String[][]) resourcesClass.getField("translations").get(null));
		}
		catch (Exception e)
		{
			debug(e);
		}
	}

	/**
	 * Views that show this picture repaint once it is ready.
	 */
	public static void updateProfilePics(KImage img)
	{
		// Only pictures under photos/ count, and nothing happens before a chat exists.
		if (instance == null || !img.getName().startsWith("photos/")) return;
		for (GroupFrame f : instance.channels.values())
		{
			// -1 asks for the next batched repaint, about 40 ms away.
			instance.registerForRepaint(f, -1f);
		}
	}

	public String getProfilePictureUrl(String nick)
	{
		return getProfilePictureUrl(nick, PhotoSize.MEDIUM_SQUARE, null);
	}

	public String getProfilePictureUrl(String gender, boolean full)
	{
		return "pics/nopic_" + gender + (full ? "_full" : "") + ".png";
	}

	public String getProfilePictureUrl(String nick, String gender)
	{
		return hasProfilePicture(nick) ? getProfilePictureUrl(nick) : getProfilePictureUrl(gender, false);
	}

	/**
	 * "photos/nick_size...options.jpg"; the options are image options as for any picture.
	 */
	public String getProfilePictureUrl(String nick, PhotoSize size, String options)
	{
		String opts = options == null || options.length() == 0 ? "" : "..." + options;
		// Example: size MEDIUM_SQUARE with options "r" gives photos/<nick>_medium_square...r.jpg,
		// which extractRealPictureName reads as photos/<nick>_medium_square.jpg.
		return "photos/" + TextUtils.encodeUnderscores(nick) + "_" + size.name().toLowerCase() + opts + ".jpg";
	}

	public String getProfilePictureNoPicUrl(Gender g, PhotoSize size, String options)
	{
		String opts = options == null || options.length() == 0 ? "" : "..." + options;
		return "pics/nopic_" + String.valueOf(g).toLowerCase() + "_" + size.name().toLowerCase() + opts + ".png";
	}

	public boolean hasProfilePicture(String nick)
	{
		return nick != null && profilePictures.contains(nick.toLowerCase());
	}

	public Font getFont(String name, boolean bold, boolean italic, int size)
	{
		return AppletUtils.findFont(name, bold, italic, size);
	}

	public Font getFont(String name, boolean bold, boolean italic, int size, FontLoadObserver o)
	{
		base.module.FontCache cache = AppletUtils.findFontCache(name);
		// The observer is added only while the fonts are still loading.
		if (o != null && !cache.isReady()) cache.addLoadObserver(o);
		return cache.getFont(bold, italic, size);
	}

	/**
	 * Repaints c soon: rate repaints per second, or the next frame (40 ms) when rate <= 0.
	 */
	public void registerForRepaint(Component c, float rate)
	{
		if (c == null) return;
		repaintPending.add(c);
		// A batch is already queued: c joins it and keeps that batch's delay.
		if (repaintScheduled) return;
		repaintScheduled = true;
		// Example: rate 25 gives 40 ms and rate 2 gives 500 ms; a rate of 0 or below gives 40 ms.
		long delayNanos = rate > 0 ? (long) (1000000000L / rate) : 40000000L;
		timeoutQueue.add(new Timeoutable(AppletUtils.currentTimeNanos() + delayNanos, null)
		{
			public void timeIsUpImpl()
			{
				// Cleared before the repaints, so a request made meanwhile queues a new batch.
				repaintScheduled = false;
				for (Component p : new ArrayList<Component>(repaintPending))
				{
					// Removed before repainting, so a component added again during the loop waits
					// for the next batch.
					repaintPending.remove(p);
					p.repaint();
				}
			}
		});
	}

	/**
	 * Calls the button back about 200 ms from now with the current time.
	 */
	public void registerForNext200msTimeout(final GraphicalButton b)
	{
		timeoutQueue.add(new Timeoutable(AppletUtils.currentTimeNanos() + 200000000L, null)
		{
			public void timeIsUpImpl()
			{
				b.update(null, Long.valueOf(System.currentTimeMillis()));
			}
		});
	}

	@Override
	public void paint(Graphics g)
	{
		IThrottledRepainter r = throttledRepainter;
		if (r != null) r.startedPaint();
		try
		{
			super.paint(g);
		}
		finally
		{
			// In finally, so an exception while painting does not leave the repainter waiting.
			if (r != null) r.finishedPaint();
		}
	}

	/**
	 * With a throttled repainter, repaints wait for it.
	 */
	@Override
	public void repaint()
	{
		if (throttledRepainter == null) super.repaint();
		else throttledRepainter.repaintCalled();
	}

	public void forceRepaint()
	{
		super.repaint();
	}

	// ------------------------------------------------------------------ properties, configuration, subsystems

	/**
	 * Typed lookups in a parameter table, with a default for missing or bad values.
	 */
	public static String getProperty(Hashtable t, String key, String def)
	{
		Object v = t == null ? null : t.get(key);
		return v == null ? def : v.toString();
	}

	public static int getProperty(Hashtable t, String key, int def)
	{
		Object v = t == null ? null : t.get(key);
		if (v instanceof Number) return ((Number) v).intValue();
		try
		{
			// A Number is used as it is; "12 " reads 12; anything unparsable gives def.
			return v == null ? def : Integer.parseInt(v.toString().trim());
		}
		catch (NumberFormatException e)
		{
			return def;
		}
	}

	public static boolean getProperty(Hashtable t, String key, boolean def)
	{
		Object v = t == null ? null : t.get(key);
		if (v instanceof Boolean) return ((Boolean) v).booleanValue();
		if (v instanceof Number) return ((Number) v).intValue() != 0;
		// Only "true" (any case) and "1" are true; other strings are false, and a missing key
		// gives def.
		return v == null ? def : "true".equalsIgnoreCase(v.toString()) || "1".equals(v.toString());
	}

	public Object getProperty(String name)
	{
		return properties.get(name);
	}

	public boolean setProperty(String name, Object value)
	{
		// The table takes no nulls, so they are refused here with false.
		if (name == null || value == null) return false;
		properties.put(name, value);
		return true;
	}

	public Object removeProperty(String name)
	{
		return properties.remove(name);
	}

	/**
	 * Removes every listener whose ValueProvider value is context.
	 */
	public static void removePropertyChangeListenersWithContext(Object context)
	{
		for (PropertyChangeListener l : propertySupport.getPropertyChangeListeners())
		{
			// Named listeners come back wrapped in a proxy; the wrapped one is checked and removed
			// under its property name.
			PropertyChangeListener inner = l instanceof PropertyChangeListenerProxy ? ((PropertyChangeListenerProxy) l).getListener() : l;
			if (inner instanceof ValueProvider && ((ValueProvider) inner).getValue() == context)
			{
				if (l instanceof PropertyChangeListenerProxy)
				{
					propertySupport.removePropertyChangeListener(((PropertyChangeListenerProxy) l).getPropertyName(), inner);
				}
				else
				{
					propertySupport.removePropertyChangeListener(inner);
				}
			}
		}
	}

	public PropertyChangeSupport getPropertyChange()
	{
		return propertySupport;
	}

	public ApplicationSession getAppSession()
	{
		return appSession;
	}

	public synchronized ClientConfiguration getClientConfig()
	{
		// These getters are synchronized, so concurrent first calls still make one instance.
		if (clientConfig == null) clientConfig = new ClientConfiguration(this);
		return clientConfig;
	}

	public synchronized ChannelButtonManager getChannelButtonManager()
	{
		if (channelButtonManager == null) channelButtonManager = new ChannelButtonManager(this);
		return channelButtonManager;
	}

	public synchronized SnapCache getSnapCache()
	{
		if (snapCache == null) snapCache = new SnapCache(this);
		return snapCache;
	}

	public synchronized VideochatCalls getVideoCallsInstance()
	{
		if (videoCalls == null) videoCalls = new VideochatCalls(this);
		return videoCalls;
	}

	public synchronized WebviewManager getWebviewManager()
	{
		if (webviewManager == null) webviewManager = new WebviewManager(this);
		return webviewManager;
	}

	public synchronized PerflogManager getPerflogManager()
	{
		if (perflogManager == null) perflogManager = new PerformanceReporter(this);
		return perflogManager;
	}

	public synchronized IFrameManager getFrameManager()
	{
		if (frameManager == null) frameManager = new GroupFrameManager(this);
		return frameManager;
	}

	public synchronized IResourceProvider resources()
	{
		if (resourceProvider == null) resourceProvider = new GroupChatResourceProvider(this);
		return resourceProvider;
	}

	public synchronized Quests getQuests()
	{
		if (quests == null) quests = new Quests(this);
		return quests;
	}

	public GroupChat getGroupChat()
	{
		return this;
	}

	public void removeModule(Object module)
	{
		// Removes the first entry that holds this module.
		modules.values().remove(module);
	}

	public Set<ModuleListener> getModuleListeners()
	{
		return moduleListeners;
	}

	public void addModuleListeners(ModuleListener l)
	{
		moduleListeners.add(l);
	}

	public void removeModuleListeners(ModuleListener l)
	{
		moduleListeners.remove(l);
	}

	public Module getGlobalModule(String id)
	{
		return modules.get(id);
	}

	public boolean isGlobalModuleLoaded(String id)
	{
		return modules.containsKey(id);
	}

	public boolean isAuctionEnabled()
	{
		return auctionEnabled;
	}

	public void setAuctionEnabled(boolean enabled)
	{
		boolean old = auctionEnabled;
		auctionEnabled = enabled;
		// PropertyChangeSupport fires nothing when old and new are equal.
		propertySupport.firePropertyChange(new PropertyChangeEvent(this, "AUCTION_ENABLED", old, enabled));
	}

	public boolean isStandAloneSBox()
	{
		return appletConfig.fontSettings.standAloneSBoxEnabled;
	}

	public ServerSetting getServerSetting()
	{
		return appSession.getUserContext().getServerSetting();
	}

	public Whois2Manager getW2Manager()
	{
		return whois2Manager;
	}

	public Whois2Edit getWhois2Edit()
	{
		return whois2EditWindow == null ? null : whois2EditWindow.getFrameInstance();
	}

	// ------------------------------------------------------------------ login, session

	public String getHost()
	{
		return host;
	}

	public String getNick()
	{
		UserContext uc = appSession.getUserContext();
		return uc == null ? null : uc.getNick();
	}

	/**
	 * Hex SHA-256 of the current password, for URL tokens; null without one.
	 */
	public String getCryptedPassword(String nick)
	{
		// The remembered password first, else the temporary one kept after a login without
		// remembering.
		String pwd = appSession.getUserContext().getPassword();
		if (pwd == null) pwd = appSession.getUserContext().getTemporaryPassword();
		if (pwd == null) return null;
		try
		{
			StringBuilder b = new StringBuilder();
			// Hashes "nick:password" in UTF-8; the result is 64 lowercase hex digits.
			for (byte x : MessageDigest.getInstance("SHA-256").digest((nick + ":" + pwd).getBytes("UTF-8")))
			{
				b.append(String.format("%02x", x & 0xff));
			}
			return b.toString();
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public void logoutIntern()
	{
		// Windows go before the connection; the new context keeps only the server setting.
		LogoutButtonUpdater.disposeAllWindows(this);
		disconnect();
		appSession.setUserContext(new UserContext(null, null, getServerSetting()));
	}

	public void returnFocusIntern()
	{
		GroupFrame f = getActiveGroupFrame();
		if (f != null) f.moveFocusToTextField();
		else if (nickInputField != null) nickInputField.requestFocus();
	}

	// ------------------------------------------------------------------ javascript

	public void tryAutoLoginAsyncIntern(String nick, String pwd)
	{
		nickInputField.setSelectedItem(nick);
		passwordInputField.setText(pwd);
		// Joins the channel named in the channel field.
		handleLoginRequest(nick, pwd, group.getText(), false);
	}

	public void tryAutoLoginWithoutJoinIntern(String nick, String pwd)
	{
		nickInputField.setSelectedItem(nick);
		passwordInputField.setText(pwd);
		// Logs in without joining any channel.
		handleLoginRequest(nick, pwd, null, true);
	}

	public void setChannelListHoverColorIntern(String color)
	{
		Color old = channelListHoverColor;
		// A colour that does not parse keeps the current one.
		channelListHoverColor = AppletUtils.parseHexColorWithDefault(color, old);
		propertySupport.firePropertyChange(new PropertyChangeEvent(this, "CHANNEL_LIST_HOVER_COLOR", old, channelListHoverColor));
	}

	public void setSuggestedChannelIntern(String channel)
	{
		if (group != null) group.setText(channel);
	}

	/**
	 * Page events: the video ones go to the video calls, focus changes onto the property bus.
	 */
	public void handleEventFromJS(String event, String jsonParam)
	{
		// Unknown events are ignored; streamToggled is on only for the exact text "true".
		if ("requestNewToken".equals(event)) getVideoCallsInstance().processRequestNewToken(jsonParam);
		else if ("blockVideo".equals(event)) getVideoCallsInstance().processBlockVideo(jsonParam);
		else if ("videoSetVolume".equals(event)) getVideoCallsInstance().processVideoSetVolume(jsonParam);
		else if ("sendOwnSendAudioStatus".equals(event)) getVideoCallsInstance().processSendOwnSendAudioStatus(jsonParam);
		else if ("streamToggled".equals(event)) getVideoCallsInstance().streamToggled("true".equals(jsonParam));
		else if ("BROWSER_FOCUSED".equals(event)) propertySupport.firePropertyChange(new PropertyChangeEvent(this, event, null, Boolean.TRUE));
		else if ("BROWSER_GOT_NO_FOCUS".equals(event)) propertySupport.firePropertyChange(new PropertyChangeEvent(this, event, jsonParam, Boolean.FALSE));
	}

	/**
	 * Runs a script from the resources in the page.
	 */
	public void executeJSFile(String name)
	{
		byte[] b = getResource(name);
		// A missing resource does nothing.
		if (b == null) return;
		try
		{
			jsSupport.executeJS(new String(b, "UTF-8"));
		}
		catch (IOException e)
		{
			log("jsFile", e, name);
		}
	}

	// ------------------------------------------------------------------ timers

	public void addTimeoutable(Timeoutable t)
	{
		timeoutQueue.add(t);
	}

	public void cancelTimeoutable(String id)
	{
		timeoutQueue.cancel(id);
	}

	public static void executeLater(GroupChat gc, long delayMillis, Runnable r)
	{
		AppletUtils.runAfterDelay(delayMillis, r);
	}

	// ------------------------------------------------------------------ logging, statistics, URLs

	public static void debug(Object o)
	{
		// Nothing at all unless logging is on.
		if (!AppletUtils.loggingEnabled) return;
		if (o instanceof Throwable) ((Throwable) o).printStackTrace();
		else System.out.println("DEBUG: " + o);
	}

	public static void out(String s)
	{
		if (AppletUtils.loggingEnabled) System.out.println(s);
	}

	public static void out(Throwable t)
	{
		if (AppletUtils.loggingEnabled) t.printStackTrace();
	}

	public static void out(String s, Throwable t)
	{
		out(s);
		out(t);
	}

	public void log(String where, Throwable t, String info)
	{
		// Always printed; the stack trace only when logging is on.
		System.err.println("ERROR " + where + (info != null ? " (" + info + ")" : "") + ": " + t);
		if (AppletUtils.loggingEnabled && t != null) t.printStackTrace();
	}

	public void log(String where, String message)
	{
		System.err.println("ERROR " + where + ": " + message);
	}

	public void logStat(String category, String key, int count)
	{
		statistics.increment(category, key, count);
	}

	/**
	 * GET and parse as a JSON object; null on any error.
	 */
	public JSONObject getJSon(String url)
	{
		try
		{
			URLConnection con = new URL(url).openConnection();
			con.setConnectTimeout(10000);
			// 10 s each to connect and to read; a reply that is not a JSON object, an array for
			// example, gives null.
			con.setReadTimeout(10000);
			InputStreamReader r = new InputStreamReader(con.getInputStream(), "UTF-8");
			try
			{
				Object o = new JSONParser().parse(r);
				return o instanceof JSONObject ? (JSONObject) o : null;
			}
			finally
			{
				// The reader is closed in every case, also after a parse error.
				r.close();
			}
		}
		catch (Exception e)
		{
			debug("getJSon " + url + ": " + e);
			return null;
		}
	}

	public void showURL(String url, String target, String title)
	{
		showURLIntern(url, target, title);
	}

	public void showURLIntern(String url, String target, String title)
	{
		// No target opens a new window (_blank).
		showURLinternDirect(url, target != null ? target : "_blank");
	}

	/**
	 * Lets the page (or its host) open the URL.
	 */
	public void showURLinternDirect(String url, String target)
	{
		try
		{
			// Needs an applet context; without one, the failure is only logged.
			getAppletContext().showDocument(new URL(url), target);
		}
		catch (Exception e)
		{
			log("showURL", e, url);
		}
	}
}
