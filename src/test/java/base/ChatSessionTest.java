package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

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
		try (ServerSocket s = new ServerSocket(0)) {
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

		annaFrame.sendMsg("/go Pond", true, false);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return anna.getGroupFrame("Pond") == annaFrame && anna.getGroupFrame("Garden") == null;
			}
		});
		anna.logoutIntern();
		assertEquals(0, anna.getAllChannelsSize());
		assertNull(anna.getNick());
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
	public void aDroppedConnectionShowsTheReconnectButton() throws Exception {
		GroupChat dora = login("Dora", "Yard");
		final GroupFrameStage frame = (GroupFrameStage) frameOf(dora, "Yard");
		server.destroy();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return frame.isOffline() && frame.stage.getSprite("reconnectButton") != null;
			}
		});
		assertTrue(!dora.isConnected());
	}
}
