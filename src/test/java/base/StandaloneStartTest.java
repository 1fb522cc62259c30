package base;

import static base.ChatSessionTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

import stapp.persistence.CookieMap;

import unnamed.AppStatsReporter;
import unnamed.DebugGroupChatApplet;
import unnamed.DiscoJamesSprite;
import unnamed.TextLookup;

/**
 * The desktop starts, GroupChatStandalone.main and DebugGroupChatApplet.main, against a port
 * nobody listens on: the login screen needs no server.
 */
public class StandaloneStartTest {

	private String port;
	/** The clients of a test; they all write to the one persistence file of the working folder. */
	private static final List<GroupChat> clients = new ArrayList<GroupChat>();

	@Before
	public void setUp() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		new File("persistence2.data").delete();
		try (ServerSocket s = new ServerSocket(0)) {
			port = String.valueOf(s.getLocalPort());
		}
	}

	@After
	public void closeWindows() {
		// a client left running keeps writing its logins to the file; the next test starts clean
		for (GroupChat gc : clients) {
			gc.disconnect();
			gc.getAppSession().setPersistence(new CookieMap());
		}
		clients.clear();
		for (Frame f : Frame.getFrames()) {
			f.dispose();
		}
		new File("persistence2.data").delete();
	}

	/** Runs main and returns the new client once its window shows. */
	private static GroupChatStandalone start(String... args) throws Exception {
		GroupChatStandalone.main(args);
		final GroupChatStandalone gc = (GroupChatStandalone) GroupChat.instance;
		clients.add(gc);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return gc.mainFrame.isShowing();
			}
		});
		return gc;
	}

	/** The first-start stats queued so far. */
	private static int firstStarts() throws Exception {
		int n = 0;
		for (Object stat : AppStatsReporter.getStatsQueue()) {
			Field key = stat.getClass().getField("key");
			key.setAccessible(true);
			if ("stApp.firstStart".equals(key.get(stat))) n++;
		}
		return n;
	}

	private static void assertLoginScreen(GroupChatStandalone gc) {
		for (Component c : new Component[] { gc.nickInputField, gc.passwordInputField, gc.rememberPwd, gc.clpan, gc.group,
				gc.grlist, gc.enterBtn, gc.logo }) {
			assertTrue(String.valueOf(c), c.isShowing());
		}
		assertEquals("Eintreten", gc.enterBtn.getLabel());
	}

	@Test
	public void theStandaloneWindowShowsTheLoginScreen() throws Exception {
		GroupChatStandalone gc = start("localhost", port);
		assertLoginScreen(gc);
		assertEquals("Chatwelt", gc.mainFrame.getTitle());
		assertEquals(400, gc.mainFrame.getWidth());
	}

	@Test
	public void languageOneIsEnglish() throws Exception {
		assertEquals("Enter", start("localhost", port, "languageID=1").enterBtn.getLabel());
		assertEquals("Eintreten", start("localhost", port).enterBtn.getLabel());
	}

	@Test
	public void hostAndPortAreTakenOnlyWithoutEquals() throws Exception {
		GroupChatStandalone gc = start("localhost", "0");
		assertEquals("localhost", gc.host);
		assertEquals(2710, gc.ports[0]);

		gc = start("localhost", "port=" + port, "nick=Ann_Be", "channel=Big_Hall");
		assertEquals(2710, gc.ports[0]);
		assertEquals(Integer.parseInt(port), gc.ports[1]);
		assertEquals("Ann Be", gc.getParameter("n"));
		assertEquals("Big Hall", gc.group.getText());
		assertEquals("true", gc.getParameter("autologin"));

		gc = start("nick=Cy", port);
		assertFalse("nick=Cy".equals(gc.host));
		assertEquals("Cy", gc.getParameter("n"));

		GroupChat before = GroupChat.instance;
		try {
			GroupChatStandalone.main(new String[] { "localhost", "x" });
			fail();
		} catch (NumberFormatException e) {
			assertSame(before, GroupChat.instance);
		}
	}

	@Test
	public void aRememberedLoginSurvivesARestartUntilItIsDeleted() throws Exception {
		int firstStarts = firstStarts();
		GroupChatStandalone gc = start("localhost", port, "nick=Mia_Lu", "pw=geheim");
		gc.mainFrame.dispose();
		assertEquals(firstStarts + 1, firstStarts());

		gc = start("localhost", port);
		assertEquals("a restart is no first start", firstStarts + 1, firstStarts());
		assertEquals("Mia Lu", gc.nickInputField.getSelectedItem());
		assertEquals("geheim", gc.passwordInputField.getText());
		assertTrue(gc.rememberPwd.getState());
		// a typed nick that only starts the remembered one offers it, and takes neither it nor its password
		typeNick(gc, "Mx");
		typeNick(gc, "M");
		assertEquals("M", gc.nickInputField.getEditor().getItem());
		assertEquals("", gc.passwordInputField.getText());
		typeNick(gc, "Mia Lu");
		assertEquals("geheim", gc.passwordInputField.getText());

		final GroupChatStandalone shown = gc;
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				shown.deleteNick.dispatchEvent(new MouseEvent(shown.deleteNick, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false));
			}
		});
		final JOptionPane[] question = new JOptionPane[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (Window w : Window.getWindows()) {
					if (w.isShowing() && w instanceof JDialog && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
						question[0] = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
					}
				}
				return question[0] != null;
			}
		});
		assertTrue(String.valueOf(question[0].getMessage()).contains("Schnellwahl entfernen"));
		// the pane resets its value when the dialog's shown event comes, so "yes" is repeated until it closes
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				EventQueue.invokeLater(new Runnable() {
					public void run() {
						question[0].setValue(Integer.valueOf(JOptionPane.YES_OPTION));
					}
				});
				return !question[0].isShowing();
			}
		});
		final ServerSetting setting = gc.getAppSession().getUserContext().getServerSetting();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shown.getAppSession().getUserContextForUser(setting, "mia lu") == null;
			}
		});
		gc.mainFrame.dispose();

		gc = start("localhost", port);
		assertEquals(0, gc.nickInputField.getItemCount());
		assertEquals("", gc.passwordInputField.getText());
	}

	@Test
	public void aFailedConnectCountsDownToTheNextTry() throws Exception {
		final GroupChatStandalone gc = start("localhost", port, "nick=Al", "pw=x");
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				gc.enterBtn.dispatchEvent(new MouseEvent(gc.enterBtn, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, false));
				gc.enterBtn.dispatchEvent(new MouseEvent(gc.enterBtn, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1, false));
			}
		});
		Callable<Boolean> countdown = new Callable<Boolean>() {
			public Boolean call() {
				return gc.connectState.label.startsWith(TextLookup.getById(64)) && TextLookup.getById(66).equals(gc.enterBtn.getLabel());
			}
		};
		waitFor(countdown);

		// the next try reaches a server that closes the connection during the handshake: it counts down again
		try (final ServerSocket closing = new ServerSocket(Integer.parseInt(port))) {
			Thread accept = new Thread() {
				public void run() {
					try {
						closing.accept().close();
					} catch (IOException e) {
					}
				}
			};
			accept.start();
			accept.join();
			waitFor(countdown);
		}
	}

	@Test
	public void closingSavesTheWindowBoundsForTheNextStart() throws Exception {
		final GroupChatStandalone gc = start("localhost", port);
		// set by a running update; closing then does not exit the JVM
		System.setProperty("stappUpdateRunning", "true");
		// the window system may still move a window it has just shown, so the bounds are set until they hold
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				EventQueue.invokeAndWait(new Runnable() {
					public void run() {
						gc.mainFrame.setBounds(40, 50, 420, 640);
					}
				});
				Thread.sleep(100);
				return new Rectangle(40, 50, 420, 640).equals(gc.mainFrame.getBounds());
			}
		});
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				gc.mainFrame.dispatchEvent(new WindowEvent(gc.mainFrame, WindowEvent.WINDOW_CLOSING));
			}
		});
		assertFalse(gc.mainFrame.isDisplayable());
		assertEquals("TRUE", System.getProperty("appletExited"));

		final GroupChatStandalone again = start("localhost", port);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return new Rectangle(40, 50, 420, 640).equals(again.mainFrame.getBounds());
			}
		});
	}

	@Test
	public void nickPasswordAndChannelLogInOnceTheProtocolIsConfirmedThenTheRememberedNickAtItsSavedBounds() throws Exception {
		Process server = ChatSessionTest.startServer(Integer.parseInt(port));
		try {
			final GroupChatStandalone gc = start("localhost", port, "nick=Ute_Ma", "pw=u", "channel=Hof");
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return gc.getGroupFrame("Hof") != null;
				}
			});
			assertEquals("Chatwelt - Ute Ma", gc.mainFrame.getTitle());
			final GroupFrame hof = gc.getGroupFrame("Hof");
			EventQueue.invokeAndWait(new Runnable() {
				public void run() {
					hof.setBounds(30, 40, 700, 500);
					hof.dispose();
				}
			});
			gc.disconnect();
			gc.mainFrame.dispose();
			// FramePlacer centres the next new window on a window closed less than 2 s ago
			Thread.sleep(2100);

			// the remembered nick logs in by itself when a channel is given, and its window comes back where it was
			final GroupChatStandalone again = start("localhost", port, "channel=Hof");
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return again.getGroupFrame("Hof") != null;
				}
			});
			assertEquals("Ute Ma", again.getNick());
			assertEquals(new Rectangle(30, 40, 700, 500), again.getGroupFrame("Hof").getBounds());
		} finally {
			server.destroy();
		}
	}

	/** The text typed into the nick box, with the release of its last key. */
	private static void typeNick(GroupChatStandalone gc, final String text) throws Exception {
		final JTextComponent editor = (JTextComponent) gc.nickInputField.getEditor().getEditorComponent();
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				editor.setText(text);
				editor.dispatchEvent(new KeyEvent(editor, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_M, 'm'));
			}
		});
	}

	/** Then a nick typed anew has no password, and a rejoin logs in with the confirmed login. */
	@Test
	public void aNickTypedInTheBoxLogsInByTheButton() throws Exception {
		Process server = ChatSessionTest.startServer(Integer.parseInt(port));
		try {
			final GroupChatStandalone gc = start("localhost", port);
			typeNick(gc, "Tom");
			// no empty suggestion list lies over the password field
			assertFalse(gc.nickInputField.isPopupVisible());
			EventQueue.invokeAndWait(new Runnable() {
				public void run() {
					gc.passwordInputField.setText("pw");
					gc.group.setText("Hof");
					// the focus is still in the nick box: the typed nick is only in its editor
					gc.enterBtn.dispatchEvent(new MouseEvent(gc.enterBtn, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, false));
					gc.enterBtn.dispatchEvent(new MouseEvent(gc.enterBtn, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1, false));
				}
			});
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return gc.getGroupFrame("Hof") != null;
				}
			});
			assertEquals("Tom", gc.getNick());

			// a nick typed after the login starts without a password; a rejoin logs in Tom again, whose password stays unremembered
			typeNick(gc, "Kim");
			assertEquals("", gc.passwordInputField.getText());
			EventQueue.invokeAndWait(new Runnable() {
				public void run() {
					gc.rememberPwd.setState(true);
					gc.rejoinChannel("Hof");
				}
			});
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return "Tom".equals(gc.getNick());
				}
			});
			assertNull(gc.getAppSession().getUserContext().getPassword());
		} finally {
			server.destroy();
		}
	}

	@Test
	public void theDebugVariantStartsWithItsCommands() throws Exception {
		DebugGroupChatApplet.main(new String[] { "null", port });
		final GroupChatStandalone gc = (GroupChatStandalone) GroupChat.instance;
		assertTrue(gc instanceof DebugGroupChatApplet);
		clients.add(gc);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return gc.mainFrame.isShowing();
			}
		});
		assertLoginScreen(gc);
		assertEquals(Integer.parseInt(port), gc.ports[0]);
		GroupFrame frame = new GroupFrameStage("Lobby", gc, 0, 0, 600, 400, 0, 0, "Lobby", false, new ArrayList<GroupChat.IGroupFrameObserver>());
		assertTrue(frame.sendMsg("/jamesdisco", true, false));
		assertTrue(frame.getTextPanel().getSprites().get(0) instanceof DiscoJamesSprite);
	}
}
