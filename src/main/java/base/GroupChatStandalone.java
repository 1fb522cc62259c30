/*
 * Starts the desktop chat client and builds its window. main reads an optional host and port, then
 * the constructor runs a fixed chain of setup steps: load persistence, check for a first start,
 * fill the staticParameters defaults, let command-line key=value pairs override them, store any
 * login from those pairs or from a recent metastore session, and finally build and show the frame.
 * A daemon thread watches the AWT event thread and ends the process if it stays blocked. It shares
 * lastAwtEventTime and hangCount with that thread. MP3 playback runs on the JavaFX thread through
 * one shared MediaPlayer.
 */
package base;

import ani.layout.MultiLayout;
import ani.layout.Orientation;

import base.event.IEventObserver;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.json.simple.JSONObject;

import stapp.logging.LogHelper;
import stapp.persistence.CookieMap;
import stapp.persistence.CookiePersistence;
import stapp.persistence.PersistenceConverter;

import unnamed.AppStatsReporter;
import unnamed.AppletUtils;
import unnamed.ChannelCategoryPanel;
import unnamed.CloseHandler;
import unnamed.DebugGroupChatApplet;
import unnamed.DesktopShortcutManager;
import unnamed.ImageContainer;
import unnamed.LayoutComponent;
import unnamed.LayoutSpacer;
import unnamed.OpacityFrame;
import unnamed.StringResources;
import unnamed.TempFolderCleaner;
import unnamed.TextUtils;
import unnamed.ThreadDumper;
import unnamed.ThrottledRepainter;

public class GroupChatStandalone extends  GroupChat {

	private static final long serialVersionUID = -8323580938119446747L;
	/**
	 * Base address for metastore lookups. The system property "metaStoreUrl" can replace it, and
	 * fetchMetaStoreEntry appends "/" plus the session string to it.
	 */
	private static String metaStoreUrl;

	public Frame mainFrame;
	private DesktopShortcutManager shortcutManager;
	private IEventObserver eventObserver;
	private String metaSession;
	/**
	 * Last-modified time of install.properties. It stays 0 when the file is absent, and
	 * restoreMetaSession compares it with a 24-hour cutoff.
	 */
	private long installFileTime;
	private String[] args;

	/**
	 * Context shown by the previous updateUserContext call. It lets chat state be reset only when
	 * the context really changes.
	 */
	private UserContext lastUserContext;
	/**
	 * Written both by a runnable on the AWT event thread and by the hang detector thread; the
	 * detector compares it with the current time.
	 */
	private long lastAwtEventTime;
	private long lastHeartbeatTime;
	/**
	 * Count of 10-second windows in which the event thread gave no sign of life. A runnable posted
	 * to the event thread sets it back to 0 each time that runnable runs.
	 */
	private int hangCount;

	static{
		try{
			// The static block runs once when the class loads, before main. So the metastore
			// address and the STANDALONE flag are already set when any instance is built.
			metaStoreUrl = System.getProperty("metaStoreUrl", "https://www.chatwelt.example/rest/metastore");

			STANDALONE = true;
		}catch(Exception x){}
	}

	/**
	 * Holds the one player allowed to play at a time. playMedia stops it before replacing it, and
	 * stopMediaPlayer stops it in place.
	 */
	public MediaPlayer mediaPlayer;

	/**
	 * The main method of Standalone
	 * 
	 * @param	argv	0 (optional) host, 1 (optional) port, further entries as key=value parameters
	 *
	 */
	public static void main(String argv[]) throws Exception{

		try{

			LogHelper.reconfigurationOfLog4j();
		}catch (Throwable t) {

			System.out.println(t.getMessage());
		}

		try{

			// The relative path resolves against the working directory. A log over 10,000,000
			// bytes is only deleted when the JVM exits, so this run can still append to it.
			File f = new File("update.log");
			if (f.length() > 10000000) { // 10 MB

				f.deleteOnExit();
			}
		}catch (Throwable t) {

			System.out.println(t.getMessage());
		}

		// Each of the first two arguments is taken as host or port only when it holds no "=". So
		// "main x=1" has no host, and "main x=1 2711" has no host but port 2711. A non-numeric
		// second argument throws NumberFormatException before the window exists.
		String host = argv.length > 0 && !argv[0].contains("=") ? argv[0] : null;
		int port = argv.length > 1 && !argv[1].contains("=") ? Integer.parseInt(argv[1]) : 0;
		new GroupChatStandalone(argv, host, port);
	}

	/**
	 * Konstruktor
	 * 
	 */	

	public GroupChatStandalone(String argv[], String host, int requestedPort) {
		// When no port was given, or main passed 0, the client uses 2710. initStaticParameters
		// checks for exactly this value.
		super(host, requestedPort != 0 ? requestedPort : 2710);
		args = argv;

		try{

			// Registered before any other setup, so the temp-folder cleanup also runs when a later
			// step ends the process with System.exit.
			Runtime.getRuntime().addShutdownHook(new Thread(TempFolderCleaner.INSTANCE));

		}catch(Throwable t){

			t.printStackTrace();
		}

		// The order of the following calls matters. checkFirstStart, applyStaticLogin and
		// restoreMetaSession read or write the persistence set up by loadPersistence.
		// applyCommandLineArgs runs after initStaticParameters so its values replace the defaults.
		// applyStaticLogin reads the "n" and "p" entries that applyCommandLineArgs stores.
		applySslFix();	
		new ResourceLoaderThread().start();
		throttledRepainter = new ThrottledRepainter(this,25,true);
		shortcutManager = new DesktopShortcutManager();
		deleteNick = new DeleteNickButton();
		startHangDetector();
		loadPersistence();
		checkFirstStart();
		initStaticParameters();
		applyCommandLineArgs(argv);
		applyStaticLogin(host, requestedPort);
		restoreMetaSession();
		buildWindow(this);
		placeholder();
		nickInputField.init();
		propertySupport.addPropertyChangeListener("UPDATE_CLIENT_CONFIG", new ClientConfigListener());
	}

	/**
	 * Adds a stored login from the metastore, but only for an installation touched in the last 24
	 * hours. For example, an install.properties modified 30 hours ago is older than the cutoff, so
	 * nothing is fetched.
	 */
	private final void restoreMetaSession(){

		loadInstallProperties();
		long metaSessionRetentionTimeInMillis = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(24);
		if (metaSession != null && installFileTime > metaSessionRetentionTimeInMillis) {

			JSONObject js = fetchMetaStoreEntry(metaSession);
			if (js != null) {

				String authNick = js.get("authNick").toString();
				String authHash = js.get("authHash").toString();
				// An existing context for the same nick on the DE setting is kept untouched. The
				// fetched nick and hash are stored only for a nick not yet known there.
				if (getAppSession().getUserContext(ServerSetting.DE, authNick) == null) {

					UserContext userContext = new UserContext(authNick, authHash, ServerSetting.DE);
					userContext.setLastLogin(System.currentTimeMillis());
					getAppSession().getPersistence().putUserEntry(ServerSetting.DE, userContext.getNick(), "userContext", userContext);
				}
			}
		}
	}

	private final void placeholder(){

	}

	/**
	 * Turns an "n=" or "nick=" command-line login into a stored user context, with its password
	 * from "p"/"pw"/"password". Nothing happens when no nick was given.
	 */
	private final void applyStaticLogin(String host, int requestedPort){

		String n = staticParameters.get("n");
		if(n != null){

			String pwd = staticParameters.get("p");
			// The server setting is identified from the port exactly as requested, which is 0 when
			// main found no port argument, not from the resolved default.
			ServerSetting serverSetting = ServerSetting.identify(host, new int[]{requestedPort});
			UserContext context = getAppSession().getUserContext(serverSetting, n);
			if (context == null) {

				context = new UserContext(n, pwd, serverSetting);
			}
			// A password already stored in an existing context is kept. The command-line password
			// fills it only when none is set.
			if (context.getPassword() == null) {

				context.setPassword(pwd);
			}
			context.setLastLogin(System.currentTimeMillis());

			getAppSession().getPersistence().putUserEntry(serverSetting, context.getNick(), "userContext", context);
		}
	}

	private final void checkFirstStart(){

		// First start is decided by the absence of the legacy cookies.data file and of the cookie
		// set on the first run (persistence2.data is already written by loadPersistence). On later
		// starts, the flag comes from that cookie.
		if (!new File("cookies.data").exists() && getAppSession().getCookie("standaloneFirststart") == null) {

			AppStatsReporter.addStat("stApp.firstStart", "1");
			trackWebStat(1, "stApp.firstStartUniqA");
			STANDALONE_FIRSTSTART = true;
			getAppSession().setCookie("standaloneFirststart", Boolean.TRUE);
		} else {

			try {

				STANDALONE_FIRSTSTART = Boolean.TRUE.equals(getAppSession().getCookie("standaloneFirststart", Boolean.class));
			} catch (Exception e) { e.printStackTrace(); }
		}
		// Counted on every start, including the first, which also gets its own stats above.
		AppStatsReporter.addStat("stApp.start", "1");
	}

	/**
	 * Watches the AWT event thread from a daemon thread that wakes every 2 seconds. Each cycle
	 * posts a runnable that stamps lastAwtEventTime and clears hangCount once the event thread
	 * runs it. A stamp that stays old therefore means the event thread is blocked.
	 */
	private final void startHangDetector(){

		try{

			Thread hangDetectorThread = new Thread(){
				public void run() {
					while (true) {
						// The check below runs right after posting, so it sees the stamp left by
						// runnables from earlier cycles.
						EventQueue.invokeLater(new Runnable() {

							public void run() {

								try{

									lastAwtEventTime = System.currentTimeMillis();
									hangCount = 0;
								}catch(Exception x){}
							}
						});

						long now = System.currentTimeMillis();
						// A gap over 60 seconds is treated as a pause of the whole process rather
						// than a hang. The stamp is simply moved to now without counting.
						if (lastAwtEventTime < now - TimeUnit.SECONDS.toMillis(60)) {
							lastAwtEventTime = now;
						}
						// After counting, the stamp is moved to now. The next count then needs
						// another full 10 seconds without the event thread running, so with
						// 2-second sleeps the count rises about every 12 seconds while it stays
						// blocked.
						if (lastAwtEventTime < now - TimeUnit.SECONDS.toMillis(10)) {
							hangCount++;
							// The first action comes at the 10th blocked window, then at 59, 119,
							// 179 and so on. The later values only matter in debug mode, where
							// restartOnHang does not exit.
							if (hangCount == 10 || hangCount % 60 == 59) {
								System.out.println("Detected hang in AWT eventthread, trying to kill Stapp ...");
								restartOnHang();

							}
							lastAwtEventTime = now;
						}
						if (lastHeartbeatTime < now - TimeUnit.SECONDS.toMillis(60)) {
							lastHeartbeatTime = now;
							System.out.println("Heartbeat [" + new Date() + "]");
						}

						try {
							Thread.sleep(TimeUnit.SECONDS.toMillis(2));
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}

				// Always writes a thread dump first. Outside debug mode it then sends two tracking
				// hits, waits one second so they can go out, and ends the JVM with status 1.
				private final void restartOnHang(){

					System.out.println("Hang detection triggered. Creating stack dump in logs folder ...");
					ThreadDumper.dumpStackTrace();
					if (AppletUtils.stopped) {
						System.out.println("restartProcess() aborted due to DEBUG mode.");
					} else {
						trackWebStat(1, "stApp.hangDetection." + getVersionBuild());
						trackWebStat(1, "stApp.hangDetectionFullVersion." + instance.getVersionFull());
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
						}
						System.exit(1);
					}
				}
			};
			// As a daemon, the watcher does not keep the JVM alive after the window closes.
			hangDetectorThread.setDaemon(true);
			hangDetectorThread.start();
		}catch(Exception x){}
	}

	/**
	 * Fills the fixed defaults that a browser page would otherwise supply as parameters. Any entry
	 * here can be replaced afterwards by a key=value command-line argument.
	 */
	private final void initStaticParameters(){

		Hashtable<String, String> data = staticParameters;
		data.put("categories", "Flirt|3|\u00dcber 20>Alle>Lokalrunde|4|Unter 18|5|Lokalrunde>Alle>20+>Fu\u00dfball|6|Spiele>Alle>Billard>Mafia2|7|Kartenspiele>Alle>Poker Kn>Poker $>MauMau|10|Themen>Alle>Fu\u00dfball>Classic|9|Classic|8|Nutzer-Channel>Alle>Aktuell>Neu|12|Empfohlen|14|Alle Channel|0");
		data.put("doNotEmbed", "true");
		data.put("idPic", "-");
		data.put("tracking","yes");
		data.put("languageID", "0");
		data.put("layoutID", "8");
		data.put("plzParam", "");
		data.put("tunnel", "true");
		data.put("background", "ECECEC");
		data.put("foregroud", "0");
		data.put("foregroundList", "000000");
		data.put("backgroundList", "FFFFFF");
		data.put("suggestionNoNick", "Flirt");

		// The extra PORT entry listing 2710 and 80 is added only when the port resolved to exactly
		// 2710, whether it came from the default or from the command line.
		if(port == 2710){

			data.put("PORT", "2710,80");
		}

		data.put("plzCategories", "6");
		data.put("boxbgcolor", "ECECEC");
		// The resource path is built from RAW_VERSION, so it changes with each build version.
		data.put("resource", "yoe" + RAW_VERSION + "/imgsk" + RAW_VERSION + ".zip");
		data.put("name", "chatapplet");
		data.put("rempwd", "yes");
		data.put("userAgent", "standalone");
		data.put("java_status_events", "true");

		data.put("channelListHoverColor", "888888");

	}

	/**
	 * Reads install.properties from the working directory and records its modification time. The
	 * "metasession" value is taken only when it is neither of the two fixed markers "stappx" and
	 * "deskx".
	 */
	private final void loadInstallProperties(){

		File propFile = new File("install.properties");
		if (propFile.exists()) {

			installFileTime = propFile.lastModified();
			Properties prop = new Properties();
			try {
				prop.load(new FileInputStream(propFile));
				if (prop.containsKey("metasession")) {
					String sessionString = prop.getProperty("metasession");
					if (!sessionString.equals("stappx") && !sessionString.equals("deskx")) {
						metaSession = sessionString;
					}
				}
			} catch (Exception e) { e.printStackTrace(); }
		}
	}

	/**
	 * Any failure, whether network, parse or anything else, is turned into null.
	 * restoreMetaSession then adds no login.
	 */
	private final JSONObject fetchMetaStoreEntry(String sessionString) {

		try {
			return getJSon(metaStoreUrl + "/" + sessionString);
		} catch (Exception e) {

		}
		return null;
	}

	/**
	 * After the base class accepts the context, the window title is set to show the nick. A
	 * failure in either step is dropped silently.
	 */
	@Override
	public void confirmUserContext(UserContext userContext){

		try {

			super.confirmUserContext(userContext);
			mainFrame.setTitle("Chatwelt - "+userContext.getNick());
		}catch(Exception x){}
	}

	/**
	 * Creates the frame and places this component in its centre. Size and position come from the
	 * per-user cookie for layout 8, or from fixed sizes otherwise. initIntern runs before the
	 * component is added, and startIntern runs before the frame becomes visible.
	 */
	private final void buildWindow(GroupChatStandalone gcs){
		try{
			codeBase = new URL("http", host, ports[0] == 80 ? -1 : ports[0], "/");
		}catch(Exception e){
			e.printStackTrace();
		}
		mainFrame = new OpacityFrame("Chatwelt");
		initIntern();
		// On closing, the bounds are saved first, while the frame still reports them. The
		// "appletExited" property is set before the exit check, so other code can see the window
		// is gone even when the process stays alive.
		mainFrame.addWindowListener(new WindowAdapter(){
			public void windowClosing(WindowEvent e){
				saveFrameBounds();
				mainFrame.dispose();
				CloseHandler.onClose();
				Platform.exit();
				System.setProperty("appletExited", "TRUE");

				/* prevent system exit if stapp update is running */
				if(System.getProperty("stappUpdateRunning") == null) {

					System.exit(1);
				}
			}

			// Setting this flag on window activation permits automatic connecting from then on.
			public void windowActivated(WindowEvent e) {
				try {
					automaticConnectAllowed = true;
				} catch (Exception x) {
				}
			}
		});
		mainFrame.setFont(new Font("Arial",Font.PLAIN,16));
		mainFrame.add("Center",this);
		// Bounds are restored only when the cookie holds an int[]. saveFrameBounds writes it in
		// the order x, y, width, height. Any other value, or no value, gives a 400x600 window at
		// the default position.
		if(layoutID == 8){
			Object stat = getAppSession().getCookieForUser("frameStat");
			if(stat instanceof int[]){
				int[] statObj = (int[])stat;
				mainFrame.setLocation(statObj[0], statObj[1]);
				mainFrame.setSize(statObj[2], statObj[3]);
			}else{
				mainFrame.setSize(400,600);
			}
			mainFrame.setResizable(true);
		}else{
			mainFrame.setSize(568,308);
			mainFrame.setResizable(true);
		}
		startIntern();
		mainFrame.setVisible(true);

		// The debug subclass skips setting the window icons.
		if(!getClass().equals(DebugGroupChatApplet.class))
			AppletUtils.setWindowIcons(mainFrame, this, AppletUtils.frameIconPaths);
	}

	/**
	 * Stores the frame bounds as int[]{x, y, width, height} in the current user's cookies.
	 * buildWindow reads them back for layout 8.
	 */
	private final void saveFrameBounds(){

		try{

			int[] frameStat = new int[4];
			frameStat[0] = mainFrame.getX();
			frameStat[1] = mainFrame.getY();
			frameStat[2] = mainFrame.getWidth();
			frameStat[3] = mainFrame.getHeight();

			getAppSession().setCookieForUser("frameStat", frameStat);
		}catch(Exception x){}
	}
	/**
	 * Handles three desktop-only slash commands and passes every other input to the base class. It
	 * returns true when a command was handled, and false if anything throws.
	 */
	@Override
	public boolean visitMeDebug(GroupChat gc, PrivateFrameParent fp,Frame frame, TextPanel tpan, String traw, 
			boolean sendPM, boolean sendBoss, boolean sendByeBye, boolean addToHistory){
		try{
			// Any text starting with "/turboicon" creates a desktop shortcut to the current
			// channel, named after the nick with spaces turned into underscores. The user only
			// gets a notice when a shortcut for the nick already exists.
			if(traw.startsWith("/turboicon")){
				String channelName = fp.getChannelName();
				if(shortcutManager.hasShortcut(getNick())){
					JOptionPane.showMessageDialog(frame, "Eine Desktop-Verknüpfung wurde bereits auf dem Desktop für dich angelegt.");
				}else{
					shortcutManager.createShortcut(getNick().replace(" ", "_"),
							null, host, port, channelName.replace(" ", "_"));
				}
				return true;
			}
			// Matches only the whole text "/apps login", ignoring case. The named shortcut it
			// creates uses a fixed host and port rather than the current ones.
			if(traw.equalsIgnoreCase("/apps login")){
				String name = "Chatwelt Dev-Server Login";

				if(shortcutManager.hasShortcut(name)){
					JOptionPane.showMessageDialog(frame, "Eine Desktop-Verknüpfung wurde bereits auf dem Desktop für dich angelegt:\n"+name);
				}else{
					shortcutManager.createNamedShortcut(name, "", null, "developer.chatwelt.example", 1337, "");
					JOptionPane.showMessageDialog(frame, "Es wurde eine Desktop-Verknüpfung für den Login auf dem Dev-Server angelegt:\n"+name);
				}
				return true;
			}
			// Unlike "/turboicon", this branch does not check for an existing shortcut before
			// creating one.
			if(traw.startsWith("/channelicon")){
				String channelname = fp.getChannelName();
				shortcutManager.createChannelShortcut(getNick().replace(" ", "_"), null, host, port, channelname.replace(" ", "_"));
				return true;
			}
			return super.visitMeDebug(gc, fp, frame, tpan, traw, sendPM, sendBoss, sendByeBye, addToHistory);
		}catch(Exception x){}
		return false;
	}
	/**
	 * Copies key=value arguments into staticParameters, after mapping alias keys to their
	 * canonical names. Arguments without "=" are only checked for two fixed flag words, so the
	 * positional host and port are ignored here.
	 */
	private final void applyCommandLineArgs(String[] argv){

		Hashtable<String, String> data = staticParameters;
		Map<String, String> keyAliases = new LinkedHashMap<String, String>();
		keyAliases.put("category", "appletID");
		keyAliases.put("layout", "layoutID");
		keyAliases.put("channel", "suggestion");
		keyAliases.put("pw", "password");
		keyAliases.put("p", "password");
		for(int i=0;i<argv.length;i++){

			if(argv[i].contains("=")){

				// The split is at the first "=", so "p=a=b" gives key "p" and value "a=b".
				int separatorIndex = argv[i].indexOf("=");

				String key = argv[i].substring(0, separatorIndex);
				String canonicalKey = keyAliases.containsKey(key) ? keyAliases.get(key) : key;
				String value = argv[i].substring(separatorIndex+1);

				// Underscores in the nick stand for spaces, so "nick=a_b" is stored under "n" as
				// "a b".
				if("nick".equals(canonicalKey)){

					data.put("n", value.replace("_"," "));

				}else if("password".equals(canonicalKey)){

					data.put("p", value);

				}else if("suggestion".equals(canonicalKey)){

					// A channel argument also turns on autologin. For example, "channel=my_room"
					// stores the suggestion "@my room".
					data.put("suggestion", "@"+value.replace("_"," "));
					data.put("autologin", "true");

				}else if("plz".equals(canonicalKey)){

					data.put("plzParam", value);

				}else if("port".equalsIgnoreCase(canonicalKey)){

					try{

						// Only the key "port" is matched ignoring case. Each valid value is
						// appended after the existing ports, so ports[0], used for the code base,
						// stays the same. A value that is not a number is printed and skipped.
						int extraPort = Integer.parseInt(value);
						ports = Arrays.copyOf(ports, ports.length+1);
						ports[ports.length-1] = extraPort;

					}catch(Exception x){ x.printStackTrace(); }

				}else{

					data.put(canonicalKey, value);
				}
				// This runs after the key has been stored. So "layout=6 background=000000" ends
				// with 000000, while "background=000000 layout=6" ends with ECECEC.
				if("layoutID".equals(canonicalKey) && "6".equals(value)){
					data.put("background", "ECECEC");
				}
			}else{

				if("videochatMasterCompatibility".equals(argv[i])){
					data.put("videochatMasterCompatibility", "true");
				}
				if("videochatNoSsl".equals(argv[i]))
					data.put("videochatNoSsl", "true");
			}
		}

		// Written last, so it always replaces any "category=" argument: 14 when
		// hasLoginCredentials reports credentials, otherwise 3.
		data.put("appletID", this.hasLoginCredentials()?"14":"3");	
	}

	/**
	 * Every message is printed to standard output with an "ERROR" prefix, whatever its source.
	 */
	@Override
	public void log(String from, String msg){
		try{
			System.out.println("ERROR: "+msg+" / "+from);
		}catch(Exception x){}
	}

	/**
	 * Built fresh on each call from getCodeBaseString. It returns null when that string is not a
	 * valid URL.
	 */
	@Override
	public URL getCodeBase(){

		try {

			return new URL(getCodeBaseString());
		} catch (MalformedURLException e) {

			e.printStackTrace();
			return null;
		}

	}

	@Override
	public void showURLIntern(String string, String title, String formatAttrs) {
		try {
			super.showURLIntern(string, title, formatAttrs);
		} catch (Exception x) {
		}
	}

	/**
	 * Loads the stored cookies from persistence2.data, or converts the legacy cookies.data. It
	 * falls back to an empty map when neither can be read, so the session always gets persistence.
	 */
	private final void loadPersistence(){

		File persistenceFile = new File("persistence2.data");
		File oldCookieFile = new File("cookies.data");
		CookieMap cookies = loadCookieMap(persistenceFile, oldCookieFile);
		if (cookies == null) {

			cookies = new CookieMap();
		}
		// The map is bound to persistence2.data even when it came from the legacy file or started
		// empty.
		cookies.setCookiePersistence(new CookiePersistence(persistenceFile));
		getAppSession().setPersistence(cookies);
	}

	/**
	 * Tries the current file first and the legacy file only if that yields no map. So a corrupt
	 * persistence2.data falls back to cookies.data. It returns null when both are missing or
	 * unreadable, and each stream is closed in its finally block.
	 */
	private final CookieMap loadCookieMap(File persistenceFile, File oldCookieFile){

		CookieMap m = null;
		try {
			ObjectInputStream in = null;
			if (m == null && persistenceFile.exists()) {
				try {
					in = new ObjectInputStream(new FileInputStream(persistenceFile));
					m = (CookieMap) in.readObject();
					// Password hashes judged invalid are dropped right after loading, before
					// anything else reads the map.
					m.removeAllInvalidPasswordHashs();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						if (in != null)
							in.close();
					} catch (IOException e) {
					}
				}
			}
			if (m == null && oldCookieFile.exists()) {
				try {
					in = new ObjectInputStream(new FileInputStream(oldCookieFile));
					Object o = in.readObject();
					// A legacy file that holds anything other than a Map leaves the result null.
					if (o instanceof Map<?, ?>) {
						@SuppressWarnings("unchecked")
						Map<String, Object> oldCookies = (Map<String, Object>) o;
						m = new CookieMap();
						new PersistenceConverter(m, oldCookies).convertFromLegacyCookies();
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						if (in != null)
							in.close();
					} catch (IOException e) {
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return m;
	}

	/**
	 * Builds the login screen as a vertical MultiLayout on one covering panel. The rows are a
	 * spacer, the logo bar, a spacer, the login and logged-in tabs, the category row, the channel
	 * input row, the channel list and the button bar. Components are added to tab1 and placed by
	 * the layout, which listens for tab1's component events.
	 */
	@Override
	public void buildStandalone(Font nickfont, Font btnfont,String bottom){
		try{
			setBackground(Color.white);
			setLayout(new GroupFrameStage.CoverLayout());
			MultiLayout main = new MultiLayout("NewMain");

			JPanel tab1 = new JPanel();

			tab1.setBackground(Color.white);
			tab1.setLayout(new GroupFrameStage.CoverLayout());
			tab1.addComponentListener(main);
			// tab1 is the only panel added to this component; every later widget goes into it.
			add("COVER",tab1);
			ctf(nickInputField,	fgCol,	nickfont);
			ctf(passwordInputField,	fgCol,	nickfont);
			ctf(group,	fgCol,	nickfont);

			TransLabel nick = new TransLabel(StringResources.getById(3));

			ctf(	nick,	fgCol,	null);

			TransLabel password = new TransLabel(StringResources.getById(4));

			ctf(	password,	fgCol,	null);

			TransLabel cats = new TransLabel(StringResources.get("stapp.chanlst.cats"));

			ctf(	cats,		fgCol,	null);

			TransLabel chan = new TransLabel(StringResources.get("stapp.chanlst.chan"));

			ctf(	chan,		fgCol,	null);

			main.add(new LayoutSpacer(), new Object[]{ Orientation.Vertical, 18});

			MultiLayout bar = new MultiLayout("LogoBar");

			main.add(bar, new Object[]{ Orientation.Vertical, 50});
			deleteNick.setCursor(new Cursor(Cursor.HAND_CURSOR));
			deleteNick.setImageSource(getImage("pics/stapp/nick-delete.png",true,deleteNick));
			// Clicks do nothing while the nick field has text, which matches DeleteNickButton
			// painting itself only when the field is empty. A confirmed click clears the field and
			// removes the current user context from the session.
			deleteNick.addMouseListener(new MouseAdapter(){
				public void mouseClicked(MouseEvent e){
					if(nickInputField.hasText()) return;
					if(JOptionPane.showConfirmDialog(GroupChatStandalone.this, "M\u00f6chtest du diesen Nick wirklich aus der Schnellwahl entfernen?", "Nick entfernen?", JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION){
						nickInputField.setSelectedItem("");
						getAppSession().removeCurrentContext();
					}
				}
				public void mouseEntered(MouseEvent e){
					try{
						deleteNick.setImageSource(getImage("pics/stapp/nick-delete_h.png",true,deleteNick));
						deleteNick.repaint();
					}catch(Exception x){}
				}
				public void mouseExited(MouseEvent e){
					try{
						deleteNick.setImageSource(getImage("pics/stapp/nick-delete.png",true,deleteNick));
						deleteNick.repaint();
					}catch(Exception x){}
				}
			});

			// The logo image comes from the server setting of the current user context, so that
			// context must already exist when this runs.
			logo = new ImageContainer(new BorderLayout(),getImage(getAppSession().getUserContext().getServerSetting().getLogo(),true,logo));
			logo.setCursor(new Cursor(Cursor.HAND_CURSOR));
			// Each click on the logo switches to another host through cycleHost.
			logo.addMouseListener(new MouseAdapter(){
				public void mouseClicked(MouseEvent e){
					try {
						cycleHost();
					} catch (Exception x) {}
				}
			});

			tab1.add(logo);
			tab1.add(deleteNick);
			bar.add(new LayoutSpacer(), new Object[]{ Orientation.Horizontal, "w1", "max304"});
			bar.add(new LayoutComponent(logo), new Object[]{ Orientation.Horizontal, 222});

			bar.add(new LayoutSpacer(), new Object[]{ Orientation.Horizontal, "w1", "max304"});

			main.add(new LayoutSpacer(), new Object[]{ Orientation.Vertical, 20});
			buildLoginTab(nick,password,main,tab1);
			buildLoggedInTab(main,tab1,bottom);

			MultiLayout cans = new MultiLayout("Categories");
			clpan = new ChannelCategoryPanel(this, mainFrame);
			// Categories load on the general executor, so a slow load does not hold up building
			// the screen.
			AppletUtils.runOnGeneralExecutor(new Runnable() {
				
				public void run() {
					try {
						clpan.loadCategories();
					}catch(Exception x){}
				}
			});
			tab1.add(cats);
			tab1.add(clpan);

			main.add(cans, new Object[]{ Orientation.Vertical,50, new Insets(15,20,0,20)});
			cans.add(new LayoutComponent(cats), new Object[]{ Orientation.Horizontal, "w1","max70"});
			cans.add(new LayoutComponent(clpan), new Object[]{ Orientation.Horizontal, "w1","max690"});

			MultiLayout can = new MultiLayout("InputChannel");
			main.add(can, new Object[]{ Orientation.Vertical,35, new Insets(5,20,0,20)});
			tab1.add(group);
			tab1.add(chan);
			group.setBackground(Color.white);

			can.add(new LayoutComponent(chan), new Object[]{ Orientation.Horizontal, "w1","max70"});
			can.add(new LayoutComponent(group), new Object[]{ Orientation.Horizontal, "w1","max690"});

			MultiLayout list = new MultiLayout("ChannelList");
			// The channel list is the only row without a fixed height, so it takes the space left
			// after the other rows.
			main.add(list, new Object[]{ Orientation.Vertical,"w1", new Insets(5,20,5,20)});
			tab1.add(grlist);
			grlist.setBorders(true);
			list.add(new LayoutComponent(grlist), new Object[]{ Orientation.Horizontal, "w1","max760"});
			MultiLayout enter = new MultiLayout("ButtonBar");
			main.add(enter, new Object[]{ Orientation.Vertical,50, new Insets(10,20,15,20)});
			tab1.add(enterBtn);
			enterBtn.setFont(btnfont);
			enterBtn.applyColorTheme("green",null,null);
			enter.add(new LayoutComponent(enterBtn),new Object[]{ Orientation.Horizontal, "w1","max760"});

			addStandAloneTracking();
			addChannelListUpdate();
			UserContextListener userContextListener = new UserContextListener();
			getAppSession().addUserContextChangeListener(userContextListener);
			// The listener is registered first, then the current context is applied once directly,
			// so the screen shows it before any change event arrives.
			updateUserContext(getAppSession().getUserContext());
		}catch(Exception x){}
	}

	/**
	 * Shows the given context in the login fields and then selects category 14. Chat state is
	 * reset only when the context differs from the one shown last, and on the very first call,
	 * when there is no previous context.
	 */
	public void updateUserContext(UserContext userContext) {

		// The delete icon shows a hand cursor only when the nick field is empty and the
		// credentials panel is visible. A filled field always gets the default cursor.
		if(!nickInputField.hasText()){
			if(mlcred.isVisible())
				setNickDeleteCursor(true);
		}else{
			setNickDeleteCursor(false);
		}
		nickInputField.setSelectedItem(userContext.getNick());
		String pwd = userContext.getPassword();
		passwordInputField.setText(pwd);
		// "Remember password" is checked exactly when the context has a non-empty password.
		rememberPwd.setState(!TextUtils.isNullOrEmpty(pwd));
		changeCategoryIntern(14);
		clistupd.refresh();

		if (lastUserContext == null || !lastUserContext.equals(userContext)) {

			resetChatState();
			lastUserContext = userContext;
		}

	}

	/**
	 * Repaints the delete icon so its visibility follows the nick field, then sets the matching
	 * cursor. It does nothing before the button exists.
	 */
	private final void setNickDeleteCursor(boolean delete){

		if(deleteNick == null) return;
		deleteNick.repaint();
		Cursor cursor;
		if(delete){
			cursor = new Cursor(Cursor.HAND_CURSOR);
		}else{
			cursor = new Cursor(Cursor.DEFAULT_CURSOR);
		}
		deleteNick.setCursor(cursor);
	}

	/**
	 * Drops history, recent messages, marked words, postal-code text, the whois cache and both
	 * nick sets, so nothing from the previous user carries over.
	 */
	private final void resetChatState(){

		channelHistory = new Vector<>();
		lastMessages = new Vector<String>();
		specialMarkWords = new Vector<String>();
		plz.setText("");
		if (whois2Manager != null) {
			whois2Manager.clearCache();
		}
		ppNicks = new HashSet<String>();
		qwNicks = new HashSet<String>();
		reportedFirstSlashCommand = false;
	}

	/**
	 * Sends a GET-style request to the URL on a delayed task and throws the response away. Only
	 * the failures are reported, with a full stack trace in debug mode and a one-line message
	 * otherwise.
	 */
	@Override
	public void touchURL(String url, String refferer){
		try{
			final String u = sanitizeUrl(url);
			executeLater(this, 1, new Runnable(){
				public void run(){
					try{
						if(AppletUtils.stopped){
							System.out.println("DEBUG: Touching URL: "+u);
						}
						URL targetUrl = new URL(u);
						URLConnection con = targetUrl.openConnection();
						con.setConnectTimeout((int)TimeUnit.SECONDS.toMillis(30));
						con.setReadTimeout((int)TimeUnit.SECONDS.toMillis(30));
						con.setUseCaches(false);
						// Asking for the content length is what makes the connection send the
						// request. The 30-second limits set above apply to it.
						con.getContentLength();
						if(con instanceof HttpURLConnection){
							((HttpURLConnection)con).disconnect();
						}
					}catch(Exception x){
						if(AppletUtils.stopped){
							System.err.println("DEBUG: Error touchURL: "+u);
							x.printStackTrace();
						}else{
							System.err.println("Error GCSa.tU: "+x.getClass().getSimpleName()+": "+x.getMessage());
						}
					}
					
				}
			});
		}catch(Exception x){}
	}

	/**
	 * Replaces newline, apostrophe and NUL characters with underscores. A null url makes the
	 * replace call throw, so this returns null, and the later URL construction then fails into the
	 * error log.
	 */
	private final String sanitizeUrl(String url){

		try{

			String sanitized = url;
			sanitized = sanitized.replace('\n', '_');
			sanitized = sanitized.replace('\'', '_');
			sanitized = sanitized.replace('\0', '_');
			return sanitized;
		}catch(Exception x){}
		return null;
	}

	/**
	 * After the base class updates, the desktop category panel reloads as well. Unlike the first
	 * load, this reload runs on the calling thread.
	 */
	@Override
	public void updateCategories(){
		try{
			super.updateCategories();
			clpan.loadCategories();
		}catch(Exception x){}
	}

	/**
	 * The desktop program has no page to script, so every call on the returned object returns
	 * null.
	 */
	@Override
	public JSCallSupport getJSSupport() {
		try{

			return new JSCallSupport() {

				public Object eval(String script) {
					return null;
				}

				public String callFunction(String functionName, Object[] args) {
					return null;
				}

				public String executeJS(String js) {
					return null;

				}
			};
		}catch(Exception x){}
		return null;
	}

	/**
	 * Makes HTTPS connections use the JVM's default SSL socket factory. The printed number is the
	 * milliseconds since LOADING_TIME: the nanosecond difference divided by 1,000,000.
	 */
	private final void applySslFix(){

		try{

			System.out.println("Try SSL Fix..."+(System.nanoTime() - LOADING_TIME)/(1000*1000));
			SSLSocketFactory f =  (SSLSocketFactory) SSLSocketFactory.getDefault(); 
			if(f != null){
				HttpsURLConnection.setDefaultSSLSocketFactory(f);
				System.out.println("SSL Fix: Success");
			}
		}catch(Throwable x){
			x.printStackTrace();
		}
	}

	/**
	 * Playback must run on the JavaFX thread. runLater throws IllegalStateException while the
	 * toolkit is not yet running, and Platform.startup then starts it and runs the same task.
	 */
	@Override
	public void playMP3(final String url){
		Runnable play = new Runnable(){
				public void run(){
					try{
						playMedia(url);

					}catch(Exception x){}
				}
			};
		try{
			Platform.runLater(play);
		}catch(IllegalStateException notStarted){
			// the desktop program starts the JavaFX toolkit with its first MP3
			Platform.startup(play);
		}catch(Exception x){}
	}

	/**
	 * Must run on the JavaFX thread. The old player is stopped before being replaced, so two
	 * sounds never overlap through this field.
	 */
	private final void playMedia(String url){


		Media media = new Media(url);
		if (mediaPlayer != null) {
			mediaPlayer.stop();
		}    
		mediaPlayer = new MediaPlayer(media);
		mediaPlayer.play();
	}

	/**
	 * If the JavaFX toolkit was never started, runLater throws and the error is ignored. No player
	 * can exist in that case, so there is nothing to stop.
	 */
	@Override
	public void stopMP3(){
		try{

			Platform.runLater(new Runnable(){
				public void run(){
					try{
						stopMediaPlayer();
					}catch(Exception x){}
				}
			});
		}catch(Exception z){}
	}

	private final void stopMediaPlayer() {

		if (mediaPlayer != null)
			mediaPlayer.stop();
	}

	/**
	 * Loads bin/resources.zip, relative to the working directory, in the background when that file
	 * exists. As a daemon it never keeps the JVM alive.
	 */
	private class ResourceLoaderThread extends Thread{

			public ResourceLoaderThread(){

				setDaemon(true);
			}

			@Override
			public void run() {

				File file = new File("bin/resources.zip");
				if (file.exists()) {

					try {

						GroupChat.loadResourcesFromZip(new FileInputStream(file));
					} catch (FileNotFoundException e) {

						e.printStackTrace();
					} catch (IOException e) {

						e.printStackTrace();
					}
				}
			}
		}

	/**
	 * Keeps the latest non-empty "channelQueryHash" from the client config in the current user's
	 * cookies. It reacts only to events fired by this instance.
	 */
	private class ClientConfigListener implements PropertyChangeListener {

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			if("UPDATE_CLIENT_CONFIG".equals(evt.getPropertyName()) && evt.getSource() == GroupChatStandalone.this) {
				String newHash = GroupChatStandalone.this.getClientConfig().getStringConfig("channelQueryHash");
				if(!TextUtils.isNullOrEmpty(newHash)) {
					GroupChatStandalone.this.getAppSession().setCookieForUser("channelQueryHash", newHash);
				}
			}
		}
	}

	/**
	 * The delete icon is painted only while the nick field is empty. With text in the field it
	 * stays invisible, and its click handler ignores clicks too.
	 */
	private class DeleteNickButton extends ImageContainer {

		private static final long serialVersionUID = 6101573508100329666L;

		@Override
		public void paint(Graphics g) {

			if (!nickInputField.hasText()) {

				super.paint(g);
			}
		}
	}

	/* Callbacks on Class*/
	public static long setLastAwtEventTime(GroupChatStandalone groupChatStandalone, long l){
		// These static helpers read or write the hang-detection, heartbeat and media state of a
		// given instance. They give code outside the class access to those private members.
		try{
			groupChatStandalone.lastAwtEventTime = l;
			return l;
		}catch(Exception x){}
		return 0;
	}
	public static int setHangCount(GroupChatStandalone groupChatStandalone, int i) {
		try{
			groupChatStandalone.hangCount = i;
			return i;
		}catch(Exception x){}
		return 0;
	}
	public static long getLastAwtEventTime(GroupChatStandalone groupChatStandalone) {
		return groupChatStandalone.lastAwtEventTime;
	}
	public static int incrementHangCount(GroupChatStandalone groupChatStandalone) {
		try{
			// Post-increment, so the count from before the increase is returned. For example, a
			// count of 3 returns 3 and leaves 4.
			return groupChatStandalone.hangCount++;
		}catch(Exception x){}
		return 0;
	}
	public static int getHangCount(GroupChatStandalone groupChatStandalone) {
		return groupChatStandalone.hangCount;
	}
	public static long getLastHeartbeatTime(GroupChatStandalone groupChatStandalone) {
		return groupChatStandalone.lastHeartbeatTime;
	}
	public static long setLastHeartbeatTime(GroupChatStandalone groupChatStandalone, long l){
		try{
			groupChatStandalone.lastHeartbeatTime = l;
			return l;
		}catch(Exception x){}
		return 0;
	}
	/**
	 * Saves the instance's frame bounds exactly as the window-closing handler does.
	 */
	public static void saveFrameBoundsFor(
			GroupChatStandalone groupChatStandalone) {
		groupChatStandalone.saveFrameBounds();
	}
	/**
	 * Calls playMedia directly, without switching to the JavaFX thread the way playMP3 does.
	 */
	public static void playMediaFor(GroupChatStandalone groupChatStandalone, String url) {
		try{
			groupChatStandalone.playMedia(url);
		}catch(Exception x){}
	}
	public static void stopMediaPlayerFor(GroupChatStandalone groupChatStandalone) {
		groupChatStandalone.stopMediaPlayer();
	}

	/**
	 * Passes every user-context change on to updateUserContext and ignores any failure there.
	 */
	private class UserContextListener implements IUserContextChangeListener {

		public void onUserContextChange(UserContext userContext) {
			try{
				updateUserContext(userContext);
			}catch(Exception x){}
		}
	}
}
