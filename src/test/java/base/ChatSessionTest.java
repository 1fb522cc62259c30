package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.event.KeyEvent;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import base.event.IEventObserver;
import base.event.IEventToken;
import base.module.Protocol;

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

	@Before
	public void startServer() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		if (port == 0) try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		server = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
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
	}

	@After
	public void stop() {
		for (GroupChat gc : clients) {
			gc.logoutIntern();
		}
		if (server != null) server.destroy();
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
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
		GroupChat gc = new GroupChat("localhost", port);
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
		frame.getTextPanel().setPrintListener(new TextPanelPrintListener() {
			public String printingText(String text) {
				lines.add(text);
				return text;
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

		bobFrame.dispose();
		waitForNicks(annaFrame, "Anna");
		waitForLine(annaLines, "_Bob °rp°" + TextLookup.getById(14).trim());

		// the sidebar's channel link carries a session part
		annaFrame.sendMsg("/go sid~sidebar:Pond", true, false);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return anna.getGroupFrame("Pond") == annaFrame && anna.getGroupFrame("Garden") == null;
			}
		});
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
		// "\u0001" and two base-255 digits: the server's text 2
		Protocol text = t.newProtocol("TEXTPANELTEXT"), content = t.newProtocol("INSTANT_WHOIS_CONTENT"), whois = t.newProtocol("SERVE_INSTANT_WHOIS");
		text.setString("TEXT", "Alter: \u0001\u0001\u0003");
		content.set("TEXTPANELTEXT", text);
		whois.setInt("INT_ID", 1).set("INSTANT_WHOIS_CONTENT", content);
		eva.onMessage(t.decode(t.encodeInArray(whois)));
		Protocol serve = t.newProtocol("SERVE_DECODE");
		serve.addToArray("DECODE", t.newProtocol("DECODE").setShort("SHORT_ID", (short) 2).setString("TEXT", "42"));
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
		assertTrue(shown.isEmpty());
		eva.onMessage(t.decode(t.encodeInArray(serve)));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Arrays.asList("Alter: 42").equals(shown);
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
}
