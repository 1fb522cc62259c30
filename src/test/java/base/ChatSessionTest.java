package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import appletviewer.AppletViewer;
import base.event.IEventObserver;
import base.event.IEventToken;
import base.module.Protocol;
import unnamed.AppStatsReporter;
import unnamed.Start;
import unnamed.TextLookup;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/**
 * Two clients against the chat server stand-in, started as its own process on a free port.
 */
public class ChatSessionTest {

	private Process server;
	private int port;
	private final List<GroupChat> clients = new CopyOnWriteArrayList<GroupChat>();
	private Frame viewer;
	private final List<Protocol> sent = new CopyOnWriteArrayList<Protocol>();

	@Before
	public void startServer() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		if (port == 0) try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		server = startServer(port);
	}

	/** The chat server stand-in as its own process, once it takes connections. */
	static Process startServer(final int port) throws Exception {
		Process server = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("java.class.path"), "chatserver.ChatServer", String.valueOf(port))
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				try (Socket s = new Socket("localhost", port)) {
					return true;
				} catch (Exception e) {
					return false;
				}
			}
		});
		return server;
	}

	@After
	public void stop() {
		for (GroupChat gc : clients) {
			gc.logoutIntern();
		}
		if (server != null) server.destroy();
		if (viewer != null) viewer.dispose();
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
	}

	private GroupChat login(String nick, String channel) throws Exception {
		GroupChat gc = new GroupChat("localhost", port) {
			@Override
			public boolean put(Protocol p) {
				sent.add(p);
				return super.put(p);
			}
		};
		clients.add(gc);
		gc.initIntern();
		gc.startIntern();
		gc.handleLoginRequest(nick, "secret", channel, false);
		return gc;
	}

	private static GroupFrame frameOf(final GroupChat gc, final String channel) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return gc.getGroupFrame(channel) != null;
			}
		});
		return gc.getGroupFrame(channel);
	}

	private static void waitForNicks(final GroupFrame frame, final String... nicks) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Arrays.asList(frame.getNicknames()).equals(Arrays.asList(nicks));
			}
		});
	}

	private static List<String> record(GroupFrame frame) {
		final List<String> lines = new CopyOnWriteArrayList<String>();
		frame.getTextPanel().propertyChangeSupport.addPropertyChangeListener("text", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				lines.add(String.valueOf(e.getNewValue()));
			}
		});
		return lines;
	}

	private static void waitForLine(final List<String> lines, final String part) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (String line : lines)
					if (line.contains(part)) return true;
				return false;
			}
		});
	}

	private List<Protocol> waitForSent(final String type, final int count) throws Exception {
		final List<Protocol> found = new CopyOnWriteArrayList<Protocol>();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				found.clear();
				for (Protocol p : sent)
					if (p.isType(type)) found.add(p);
				return found.size() >= count;
			}
		});
		return found;
	}

	/** A message as the server would send it, through the hub's own decoding and dispatch. */
	private static void receive(final GroupChat gc, final Protocol p) throws Exception {
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				gc.treatNewDecode(gc.protocol.encodeInString(p), 0);
			}
		});
	}

	@Test
	public void publicAndPrivateLinesAndLeaving() throws Exception {
		final GroupChat anna = login("Anna", "Garden");
		final GroupFrame annaFrame = frameOf(anna, "Garden");
		assertEquals("Anna", anna.getNick());
		GroupChat bob = login("Bob", "Garden");
		GroupFrame bobFrame = frameOf(bob, "Garden");
		waitForNicks(annaFrame, "Anna", "Bob");
		waitForNicks(bobFrame, "Anna", "Bob");

		List<String> annaLines = record(annaFrame), bobLines = record(bobFrame);
		annaFrame.sendMsg("hello garden", true, false);
		waitForLine(annaLines, "hello garden");
		waitForLine(bobLines, "hello garden");

		int before = PrivateFrame.getInstances().size();
		Protocol config = bob.protocol.newProtocol("CONFIGURATION");
		for (String[] kv : new String[][] { { "activateLatencyMeasurements", "true" }, { "latencyMeasurementsSendTimeout", "100" } })
			config.addToArray("KEY_VALUE", config.newProtocol_2("KEY_VALUE").setString("KEY", kv[0]).setString("VALUE", kv[1]));
		receive(bob, config);
		bobFrame.sendMsg("/p Anna:psst", true, false);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return PrivateFrame.getInstances().size() == before + 2;
			}
		});
		PrivateFrame atAnna = null;
		for (PrivateFrame pf : PrivateFrame.getInstances())
			if (pf.gc == anna) atAnna = pf;
		assertNotNull(atAnna);
		assertEquals("Bob", atAnna.allPartners);
		assertTrue(atAnna.isVisible());
		Protocol report = waitForSent("PERFORMANCE_REPORT", 1).get(0);
		assertEquals("1", report.decodeHashMap(report.getProtocol("SUCCESSFUL_REPORT")).get("PrivateMessageLatency"));

		bobFrame.dispose();
		waitForNicks(annaFrame, "Anna");
		waitForLine(annaLines, "_Bob °rp°" + TextLookup.getById(14).trim());

		// the listeners (the page's video room, the channel buttons) hear the move as a leave and a join
		final List<String> moves = new CopyOnWriteArrayList<String>();
		PropertyChangeListener listener = new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				if (e.getSource() == anna) moves.add(e.getPropertyName() + " " + ((GroupFrame) (e.getOldValue() != null ? e.getOldValue() : e.getNewValue())).getChannelName());
			}
		};
		GroupChat.propertySupport.addPropertyChangeListener("LEAVE_GROUP", listener);
		GroupChat.propertySupport.addPropertyChangeListener("JOIN_GROUP", listener);
		// the sidebar's channel link carries a session part
		annaFrame.sendMsg("/go sid~sidebar:Pond", true, false);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return anna.getGroupFrame("Pond") == annaFrame && anna.getGroupFrame("Garden") == null;
			}
		});
		GroupChat.propertySupport.removePropertyChangeListener("LEAVE_GROUP", listener);
		GroupChat.propertySupport.removePropertyChangeListener("JOIN_GROUP", listener);
		assertEquals(Arrays.asList("LEAVE_GROUP Garden", "JOIN_GROUP Pond"), moves);

		// "+": a channel in a window of its own; a /go to it closes the window moved, with no leave message
		annaFrame.sendMsg("/go +Lake", true, false);
		final GroupFrame lake = frameOf(anna, "Lake");
		assertTrue(anna.getGroupFrame("Pond") == annaFrame);
		annaFrame.sendMsg("/go Lake", true, false);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return anna.getGroupFrame("Pond") == null;
			}
		});
		assertTrue(anna.getGroupFrame("Lake") == lake);
		// the server's answer to the /go (Lake joined again) is handled before the logout: a line sent after it comes back
		List<String> lakeLines = record(lake);
		lake.sendMsg("hello lake", true, false);
		waitForLine(lakeLines, "hello lake");
		for (Protocol p : sent)
			assertTrue(!p.isType("LEAVE_CHANNEL") || "Garden".equals(p.getString("CHANNEL_NAME")));
		anna.logoutIntern();
		assertEquals(0, anna.getAllChannelsSize());
		assertNull(anna.getNick());
	}

	/** held here: the hub keeps its observers weakly */
	private IEventObserver whoisObserver;

	@Test
	public void aTextSentByIdWaitsForItsDecoding() throws Exception {
		GroupChat eva = login("Eva", "Hof");
		frameOf(eva, "Hof");
		final List<String> shown = new CopyOnWriteArrayList<String>();
		whoisObserver = new IEventObserver() {
			public boolean treat(IEventToken token) {
				shown.add(((Protocol) token).get_2("INSTANT_WHOIS_CONTENT").get_2("TEXTPANELTEXT").getString("TEXT"));
				return true;
			}
		};
		eva.eventObservers.registerObserver(new Object[] { "SERVE_INSTANT_WHOIS" }, whoisObserver);
		Protocol t = eva.getProtocolTranscoder();
		// "\u0001" and two base-255 digits: the server's texts 2 and 32896 (a short id above 32767)
		Protocol text = t.newProtocol("TEXTPANELTEXT"), content = t.newProtocol("INSTANT_WHOIS_CONTENT"), whois = t.newProtocol("SERVE_INSTANT_WHOIS");
		text.setString("TEXT", "Alter: \u0001\u0001\u0003\u0001\u0082\u0002");
		content.set("TEXTPANELTEXT", text);
		whois.setInt("INT_ID", 1).set("INSTANT_WHOIS_CONTENT", content);
		eva.onMessage(t.decode(t.encodeInArray(whois)));
		Protocol serve = t.newProtocol("SERVE_DECODE");
		serve.addToArray("DECODE", t.newProtocol("DECODE").setShort("SHORT_ID", (short) 2).setString("TEXT", "42"));
		serve.addToArray("DECODE", t.newProtocol("DECODE").setShort("SHORT_ID", (short) 32896).setString("TEXT", " Jahre"));
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
		assertTrue(shown.isEmpty());
		eva.onMessage(t.decode(t.encodeInArray(serve)));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Arrays.asList("Alter: 42 Jahre").equals(shown);
			}
		});
	}

	/** Pixels of the bottom left corner (where the typing indicator sits) that are not the panel's background. */
	private static int cornerPixels(TextPanel panel) {
		BufferedImage img = new BufferedImage(panel.inhalt.getWidth(), panel.inhalt.getHeight(), BufferedImage.TYPE_INT_RGB);
		panel.inhalt.paint(img.getGraphics());
		int n = 0;
		for (int x = 5; x < 90; x++)
			for (int y = img.getHeight() - 23; y < img.getHeight() - 2; y++)
				if (img.getRGB(x, y) != panel.getBackgroundColor().getRGB()) n++;
		return n;
	}

	@Test
	public void aPartnerTypingShowsInThePrivateWindowAndTabRecallsThePartner() throws Exception {
		GroupChat eve = login("Eve", "Porch");
		GroupFrame eveFrame = frameOf(eve, "Porch");
		GroupChat finn = login("Finn", "Porch");
		final GroupFrame finnFrame = frameOf(finn, "Porch");
		waitForNicks(eveFrame, "Eve", "Finn");
		eveFrame.sendMsg("/p Finn:hi", true, false);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return PrivateFrame.findPrivateFrame("Eve") != null && PrivateFrame.findPrivateFrame("Finn") != null;
			}
		});
		final PrivateFrame atEve = PrivateFrame.findPrivateFrame("Finn");
		assertEquals(0, cornerPixels(atEve.tp));

		finnFrame.handleAutoCompleteKeys(new KeyEvent(finnFrame, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_TAB, '\t'));
		assertEquals("/p Eve:", finnFrame.tf.getText());

		Protocol typing = finn.getProtocolTranscoder().newProtocol("TYPING_NOTIFICATION");
		typing.addToArray("NICKNAME", "Eve");
		finn.put(typing);
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				final int[] n = new int[1];
				EventQueue.invokeAndWait(new Runnable() {
					public void run() {
						n[0] = cornerPixels(atEve.tp);
					}
				});
				return n[0] > 500;
			}
		});
	}

	@Test
	public void aNickAlreadyOnlineIsRefused() throws Exception {
		GroupChat first = login("Carla", "Hall");
		frameOf(first, "Hall");
		final GroupChat second = login("carla", "Hall");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (java.awt.Window w : java.awt.Window.getWindows())
					if (w.isVisible() && w instanceof JDialog
							&& String.valueOf(((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).getMessage()).contains("already online"))
						return true;
				return false;
			}
		});
		assertNull(second.getGroupFrame("Hall"));
		assertNull(second.getNick());
	}

	@Test
	public void aDroppedConnectionShowsTheReconnectButtonAndRejoins() throws Exception {
		GroupChat dora = new GroupChat("localhost", port);
		clients.add(dora);
		dora.staticParameters.put("doNotEmbed", "true"); // as the desktop program has it
		dora.initIntern();
		dora.startIntern();
		// typing a new nick on the login screen makes a placeholder context without a password
		dora.getAppSession().setUserContext(new UserContext("Dora", null, null));
		dora.handleLoginRequest("Dora", "secret", "Yard", false);
		final GroupFrameStage frame = (GroupFrameStage) frameOf(dora, "Yard");
		server.destroy();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return frame.isOffline() && frame.stage.getSprite("reconnectButton") != null;
			}
		});
		assertTrue(!dora.isConnected());
		startServer();
		frame.stage.dispatchEvent(new KeyEvent(frame.stage, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !frame.isOffline() && frame.stage.getSprite("reconnectButton") == null;
			}
		});
	}

	@Test
	public void theAppletShowsItsFirstChannelInside() throws Exception {
		Start applet = new Start();
		clients.add(applet);
		viewer = new AppletViewer(new URL("http", "localhost", port, "/"), Collections.singletonMap("PORT", String.valueOf(port)))
				.show(applet, 760, 540);
		applet.handleLoginRequest("Emil", "secret", "Deck", false);
		GroupFrameStage frame = (GroupFrameStage) frameOf(applet, "Deck");
		assertTrue(frame.isEmbedded());
		assertTrue(frame.isShowing() && frame.stage.isShowing());
		assertTrue(!applet.getComponent(0).isVisible());
	}

	@Test
	public void statisticsAreSentAgainAfterEachReport() throws Exception {
		GroupChat gc = login("Gina", "Loft");
		frameOf(gc, "Loft");
		gc.logStat("Shortcut", "NickComplete", 2);
		gc.statistics.run();
		Protocol stat = waitForSent("STAT_REPORT", 1).get(0);
		assertEquals("Shortcut", stat.getString("MODULE_ID"));
		assertEquals(2, ((Protocol) stat.getArray("STAT").get(0)).getInt("COUNT"));

		java.lang.reflect.Field interval = AppStatsReporter.class.getDeclaredField("flushIntervalMillis");
		interval.setAccessible(true);
		interval.set(null, 50L);
		AppStatsReporter.reportScheduled = false;
		AppStatsReporter.addStat("first", "1");
		waitForSent("APPSTATS", 1);
		AppStatsReporter.addStat("second", "1");
		waitForSent("APPSTATS", 2);
		interval.set(null, 20000L);
	}
}
