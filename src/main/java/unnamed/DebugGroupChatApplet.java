/*
 * Debug launcher on top of GroupChatStandalone: main reads a leid (the text "null" becomes null),
 * an int sid and optional flags, and the constructor then adjusts inherited and static settings.
 * Sounds and resources are looked up first under ../ChatApplet/bin relative to the working
 * directory; images are too, but only with directImages set. Remote fallbacks follow, and loaded
 * sounds are cached in sounds. visitMeDebug adds test commands after the superclass has had its
 * turn. showURLIntern hands links to the desktop browser.
 */
package unnamed;

import base.GroupChat;
import base.GroupChatDebug$Exception;
import base.GroupChatStandalone;
import base.GroupFrame;
import base.HyperList;
import base.ImageBox;
import base.KImage;
import base.PrivateFrameParent;
import base.TextPanel;
import base.module.Protocol;

import java.applet.AudioClip;
import java.awt.Desktop;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.regex.Matcher;

import sun.applet.AppletAudioClip;

// Debug-Variante des Standalone-Chats: lädt Bilder, Sounds und Ressourcen bevorzugt aus dem lokalen Projektverzeichnis
public class DebugGroupChatApplet extends GroupChatStandalone {
	
	/**
	 * Static, so it applies to every instance; only main sets it.
	 */
	private static boolean directImages = false;
	
	static {
		// Runs once at class load, so both AppletUtils flags are set before main or any
		// constructor runs.
		try {
			AppletUtils.stopped = true;
			AppletUtils.loggingEnabled = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public static void main(String[] args) throws Exception {
		// mit "directimages" lädt loadImage die Bilder selbst statt über GroupChatStandalone
		for (int i = 2; i < args.length; i++) {
			if (args[i].equals("directimages")) {
				directImages = true;
			}
		}
		String leid = args[0];
		if ("null".equals(leid))
			leid = null;
		// The whole args array, flags included, is passed on as the launch arguments.
		new DebugGroupChatApplet(
				args,
				leid,
				Integer.parseInt(args[1])
			);
	}
	
	private static final long serialVersionUID = 1L;
	
	public DebugGroupChatApplet(String[] launchArgs_, String leid_, int sid_) {
		super(launchArgs_, leid_, sid_);
		
		AppletUtils.setWindowIcons(mainFrame, this,  
				new String[] {"pics/ct_2013-12_xmas_girl.gif"});
		snapsEnabled = false;
		whois2CommandsEnabled = true;
		// Static field, so the raised limit applies to every TextPanel in the process.
		TextPanel.ONE_AREA_MAXTEXTSIZE = 200000;
		
		doc = "http://GroupChatDebug.chatsite.example";
		
		// Runs the "/enableappletplayer" command through visitMe at startup, with no chat, frame
		// or panel.
		visitMe(null, null, null, "/enableappletplayer", false);
	}
	
	@Override
	public AudioClip getSound(String s) {
		// Lookup order: cache, then an http URL or a local file, then the codebase, then the fixed
		// chat host. Each hit is cached under the normalized name s.
		s = extractRealPictureName(s);
		AudioClip result = (AudioClip) GroupChat.sounds.get(s);
		if (result == null) {
			if (s.startsWith("http")) {
				try {
					final URL url = new URL(s);
					result = new AppletAudioClip(url);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// Relative to the working directory, so it only resolves when the process starts
				// beside a ChatApplet project.
				final File f = new File("../ChatApplet/bin/" + s);
				if (f.isFile()) {
					try {
						final URL url = f.toURI().toURL();
						result = new AppletAudioClip(url);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			if (result != null) {
				sounds.put(s, result);
			}
		}
		// Names ending in "-" skip both remote fallbacks and can end with a null clip.
		if (result == null && !s.endsWith("-")) {
			out("Trying to get sound: " + s);
			try {
				result = getAudioClip(new URL(getCodeBaseString()), s);
			} catch (Exception ex) {
				out("SOUNDERROR: " + ex);
				out(ex);
			}
			if (result != null) {
				sounds.put(s, result);
			}
		}
		if (result == null && !s.endsWith("-")) {
			try {
				System.out.println("SndLoad: http://chat.chatsite.example/" + s);
				result = new AppletAudioClip(new URL("http://chat.chatsite.example/" + s));
			} catch (Exception ex) {
				out("SOUNDERROR: " + ex);
				out(ex);
			}
			if (result != null) {
				sounds.put(s, result);
			}
		}
		// Every path wraps the result, even a null one, so callers never receive null.
		return new GuardedAudioClip(this, result, s);
	}
	
	@Override
	public AudioClip getDiscreteSound(String s) {
		// Unlike getSound, this skips the cache lookup and name normalization and accepts any
		// existing path, not only regular files. It tries the fixed host only when getAudioClip
		// returns null, not when it throws.
		AudioClip result = null;

		final File f = new File("../ChatApplet/bin/" + s);
		if (f.exists()) {
			try {
				final URL url = f.toURI().toURL();
				result = new AppletAudioClip(url);
			} catch (Exception e) {
				e.printStackTrace();
			}
		
			if (result != null) {
				sounds.put(s, result);
			}
		}

		if (result == null && !s.endsWith("-")) {
			out("Trying to get sound: " + s);
			try {
				result = getAudioClip(getCodeBase(), s);
				if (result == null) {
					System.out.println("SndLoad: http://chat.chatsite.example/" + s);
					result = new AppletAudioClip(new URL("http://chat.chatsite.example/" + s));
				}
			} catch (Exception ex) {
				out("SOUNDERROR: " + ex);
			}
			if (result != null) {
				sounds.put(s, result);
			}
		}
		return new GuardedAudioClip(this, result, s);
	}
	
	@Override
	public void loadImage(String bufPic, final KImage img, ImageObserver[] additionalObservers) {
		if (!directImages) {
			super.loadImage(bufPic, img, additionalObservers);
			return;
		}
		URL url = null;
		try {
			final ImageProxyConfig imageProxyConfig = appletConfig.tabSettings;
			final Matcher pictureFotosIdxUrlMatcher = fotosIdxUrl.matcher(bufPic);
			// Matching pictures come from an image proxy: group(1) "abcdef" becomes
			// proxy/serverId/abc/abcdef.img. A group shorter than three characters throws and
			// lands in the superclass fallback below.
			if (pictureFotosIdxUrlMatcher.matches() && imageProxyConfig.hasImgProxies()) {
				final String bufPic2 = pictureFotosIdxUrlMatcher.group(1);
				url = new URL(imageProxyConfig.pickImgProxy()
				+ "/" + imageProxyConfig.serverId
				+ "/" + bufPic2.substring(0, 3)
				+ "/" + bufPic2 + ".img");
				loadUrlIntoImage(url, img, additionalObservers);
			} else {
				if (!bufPic.startsWith("http://") && !bufPic.startsWith("https://")) {
					// The query string is stripped only for the local file lookup; the remote
					// fallback keeps it.
					int questionMarkPos = bufPic.indexOf('?');
					String filePic = bufPic;
					if (questionMarkPos >= 0) {
						filePic = bufPic.substring(0, questionMarkPos);
					}
					final File f = new File("../ChatApplet/bin/" + filePic);
					if (f.exists()) {
						url = f.toURI().toURL();
						loadUrlIntoImage(url, img, additionalObservers);
					} else {
						// The whole bufPic, query string included, goes through
						// TextPanel.replaceNoLoop with ".local" and ".de" before being fetched
						// from the remote chat host.
						url = new URL("http://chat.chatsite.example:2710/" + TextPanel.replaceNoLoop(bufPic, ".local", ".de"));
						loadUrlIntoImage(url, img, additionalObservers);
					}
					
				} else {
					url = new URL(bufPic);
					loadUrlIntoImage(url, img, additionalObservers);
				}
			}
		} catch (Exception ex) {
			// Any failure, including an IOException from loadUrlIntoImage, is logged with the URL
			// built so far and then handed to the superclass loader.
			GroupChat.out("Exception loading image (DEBUG) [trying loadFromUrl]: " + url, ex);
			// fallBack auf GroupChatStandalone
			super.loadImage(bufPic, img, additionalObservers);
		}
	}
	
	/**
	 * Caching is disabled so each call reads the current bytes. The bytes are stored in img, which
	 * is then prepared for the observers. IOExceptions propagate to loadImage, which falls back to
	 * the superclass.
	 */
	private final void loadUrlIntoImage(URL url, KImage img, ImageObserver[] additionalObservers) throws IOException {
		try {
			URLConnection urlConnection;
			urlConnection = url.openConnection();
			urlConnection.setUseCaches(false);
			urlConnection.connect();
			img.setData(TextUtils.readStreamBytes(urlConnection.getInputStream()));
			img.prepare(additionalObservers);
		} catch (final GroupChatDebug$Exception ex) {}
	}
	
	@Override
	public boolean visitMeDebug(GroupChat chat, PrivateFrameParent pfp, Frame frame,
			TextPanel tp, String bufAvatar,
			boolean inInfoLine, boolean buddyLink,
			boolean inDeletedBuddyForm, boolean whoisOverlayLink) {
		try {
			// Superclass commands take precedence. Any matched prefix below ends in true; only
			// unknown commands reach the final false.
			if (super.visitMeDebug(chat, pfp, frame, tp, bufAvatar, inInfoLine, buddyLink, inDeletedBuddyForm, whoisOverlayLink)) return true;
			
			// An existing macro sprite on the panel is updated in place; otherwise a new one is
			// added.
			if (bufAvatar.startsWith("/testmymacro")) {
				MyMacroSprite mms = (MyMacroSprite) tp.getSprite(MyMacroSprite.NAME);
				if (mms != null) {
					mms.setMacroContent("TXT", "BOTTOM TXT", 2);
				} else {
					tp.addSprite(new MyMacroSprite(getActiveGroupFrame(), chat, tp, null));
				}
			
			} else if (bufAvatar.startsWith("/testalwayscopy")) {
				// Builds 100 toolkit images from the same cached byte array and queries each one's
				// width.
				final KImage origKImage = getImageFromCacheOrInitAsyncLoading("pics/features/starlight/star.gif", null);
				for (int i = 0; i < 100; i++) {
					final Image bufImage = AppletUtils.getToolkit().createImage(origKImage.getData());
					bufImage.getWidth(null);
				}
			} else if (bufAvatar.startsWith("/debugGlobal")) {
				ImageBox.debugGlobal = !ImageBox.debugGlobal;
				
			} else if (bufAvatar.startsWith("/fonts")) {
				// Names are lowercased on both sides, so font matching ignores case.
				final HashSet sysFonts = new HashSet();
				final String systemFontNames[] = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
				for (int i = 0; i < systemFontNames.length; i++)
					sysFonts.add(systemFontNames[i].toLowerCase());
				// Two passes over the fontCaches keys, each with a fresh Enumeration: first the
				// cached fonts that are also installed on the system, then the rest.
				Enumeration e = AppletUtils.fontCaches.keys();
				tp.print("\u00B024\u00B0Verf\u00FCgbare System Fonts:#\u00B020\u00B0");
				while (e.hasMoreElements()) {
					String f = (String) e.nextElement();
					if (sysFonts.contains(f.toLowerCase()))
						tp.print("\u00B0>{font}" + f + "<\u00B0Dies ist der Font " + f + "#");
				}
				
				e = AppletUtils.fontCaches.keys();
				tp.print("##\u00B024\u00B0Verf\u00FCgbare Chatwelt Fonts:#\u00B020\u00B0");
				while (e.hasMoreElements()) {
					String f = (String) e.nextElement();
					if (!sysFonts.contains(f.toLowerCase()))
						tp.print("\u00B0>{font}" + f + "<\u00B0Dies ist der Font " + f + "#");
				}
				
			} else if (bufAvatar.startsWith("/confetti")) {
				tp.addSprite(new ConfettiSprite(chat, new Hashtable()));
			} else if (bufAvatar.startsWith("/jamesdisco")) {
				tp.addSprite(new DiscoJamesSprite(chat, new Hashtable()));
			} else if (bufAvatar.equalsIgnoreCase("/stageDemo")) {
			} else if (bufAvatar.startsWith("/ladder")) {
				// Assumes pfp is a GroupFrame and adds a flying sprite between two test nicks to
				// its first list.
				GroupFrame groupFrame = (GroupFrame) pfp;
				HyperList hyperList = groupFrame.list[0];
				Hashtable params = new Hashtable();
				params.put("type", new Integer(4));
				params.put("nickFrom", "Testnick");
				params.put("nickTo", "James");
				params.put("velocity", new Integer(20));
				hyperList.addSprite("Testnick", new FlyingSprite(chat, hyperList, params));
				
			} else if (bufAvatar.startsWith("/hidbg ")) {
				// "add", "remove" and "close" each build a message that is fed back into
				// chat.treatNewDecode. Any other action sends nothing but still returns true.
				String action = bufAvatar.substring("/hidbg ".length());
				Protocol p = null;
				if ("add".equals(action)) {
					p = protocol.newProtocol_2("HI_BOX_ADDLINE");
					p.setString("CHANNEL_NAME", pfp.getChannelName());
					p.setString("NICK", "TEST");
					p.setString("TEXT", "\u00B013\u00B0 \u00B012+0005\u00B0Er hat " +
							"ein knall rotes gummi boot.");
				} else if ("remove".equals(action)) {
					p = protocol.newProtocol_2("HI_BOX_REMOVE_LINE");
					p.setString("CHANNEL_NAME", pfp.getChannelName());
					p.setString("NICK", "TEST");
				} else if ("close".equals(action)) {
					p = protocol.newProtocol_2("HI_BOX_REMOVE_BOX");
					p.setString("CHANNEL_NAME", pfp.getChannelName());
				}
				if (p != null) {
					String s = p.encodeInString(p);
					// The second argument is the binary prefix length, 0 when the message has
					// none.
					chat.treatNewDecode(s, p.binaryPrefix == null ? 0 : p.binaryPrefix.length);
				}
			} else {
				return false;
			}
			return true;
		} catch (final GroupChatDebug$Exception ex) {
			return false;
		}
	}
	
	@Override
	public void showURLIntern(String url, final String frame, final String title) {
		try {
			url = url.trim();
			final String lower = url.toLowerCase();
			if (!(lower.startsWith("http://") || lower.startsWith("https://") 
					|| lower.startsWith("mailto:"))) {
				url = "http://" + url;
			}
			
			Desktop desktop = Desktop.getDesktop();
			// Without BROWSE support the URL is only printed. Errors are printed as well and never
			// reach the caller.
			if (desktop.isSupported(Desktop.Action.BROWSE)) {
				desktop.browse(new URI(url));
			} else {
				System.out.println("Open browser not supported: " + url);
			}
		} catch (Exception ex) {
			System.err.println("Error opening browser for: " + url);
			ex.printStackTrace();
		}
	}
	

	@Override
	public byte[] getResource(String path) {
		try {
			// Resolved against the working directory. Returns the file's bytes, or null when it is
			// not a regular file or reading fails.
			final File f = new File("../ChatApplet/bin/resources/" + path);
			if (f.isFile()) {
				System.out.println("Loading local resource: " + path + " --> " + f.getAbsolutePath());
				final FileInputStream fin = new FileInputStream(f);
				return TextUtils.readStreamBytes(fin);
			} else {
				System.out.println("Local resource not found: " + path + " --> " + f.getAbsolutePath());
			}
		} catch (final Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

}
