package base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

import ani.Sprite;
import ani.TextPanelSprite;
import base.module.BaseProtocol;
import base.module.Protocol;
import base.webview.BrowserType;
import base.webview.Webview;
import base.webview.WebviewManager;
import unnamed.GraphicsUtil;

/**
 * A joined channel window that the hub feeds with decoded server messages; what it sends is kept.
 */
public class ChannelWindowPartsTest {

	private final List<Protocol> sent = new CopyOnWriteArrayList<Protocol>();
	private GroupChat gc;

	@Before
	public void start() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		gc = hub(sent);
		gc.handleLoginRequest("Anna", "secret", "Garden", false);
	}

	@After
	public void stop() {
		gc.logoutIntern();
	}

	/** A started hub that keeps in sent what it would send to the server. */
	public static GroupChat hub(final List<Protocol> sent) {
		// Overriding put keeps every outgoing message in sent, and the hub reports each one as
		// sent.
		GroupChat gc = new GroupChat("localhost", 1) {
			@Override
			public boolean put(Protocol p) {
				sent.add(p);
				return true;
			}
		};
		gc.initIntern();
		return gc;
	}

	private BaseProtocol msg(String type, String channel) {
		BaseProtocol m = gc.getProtocolTranscoder().newProtocol(type);
		// A null channel leaves out CHANNEL_NAME, for hub-wide messages such as
		// CHAT_UPDATE_VIP_NICKLIST and UNREAD_CONVERSATION_COUNT.
		return channel == null ? m : m.setString("CHANNEL_NAME", channel);
	}

	private void dispatch(final BaseProtocol m) throws Exception {
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				// The second argument is the length of the message's binary prefix, or 0 when it
				// has none. invokeAndWait makes the handling finish before the caller's asserts
				// run.
				gc.treatNewDecode(m.encodeInString(m), m.binaryPrefix == null ? 0 : m.binaryPrefix.length);
			}
		});
	}

	/**
	 * The joined channel's nick list holds Anna and Bob, in that order.
	 */
	private GroupFrameStage join(String channel) throws Exception {
		BaseProtocol m = msg("CHANNEL_JOINED", channel).setString("NICK", "Anna");
		m.addToArray("NICKNAME", "Anna");
		m.addToArray("NICKNAME", "Bob");
		dispatch(m);
		return (GroupFrameStage) gc.getGroupFrame(channel);
	}

	/**
	 * Only CHAT_INPUT messages count here; any other sent message is left out of the texts.
	 */
	private List<String> sentTexts() {
		List<String> texts = new ArrayList<String>();
		for (Protocol p : sent)
			if (p.isType("CHAT_INPUT")) texts.add(p.getString("TEXT"));
		return texts;
	}

	private static MouseEvent mouse(java.awt.Component c, int id, int x, int y) {
		return new MouseEvent(c, id, System.currentTimeMillis(), InputEvent.BUTTON1_MASK, x, y, 1, false, MouseEvent.BUTTON1);
	}

	private static void click(java.awt.Component c, int x, int y) throws Exception {
		for (int id : new int[] { MouseEvent.MOUSE_MOVED, MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED })
			c.dispatchEvent(mouse(c, id, x, y));
		// The empty task runs after everything the click queued on the event thread, so sent is
		// complete when it returns.
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
	}

	private static String text(Sprite sprite) {
		return ((TextPanelSprite) sprite).getPanel().rawPrintedText;
	}

	/** A line per nick at the chat area's top right, sized by HiBoxConfig; its close button (test art in pics/layout) sends its command. */
	@Test
	public void hiBoxShowsALinePerNickAndGoesAway() throws Exception {
		GroupFrameStage frame = join("Garden");
		dispatch(msg("HI_BOX_ADDLINE", "Garden").setString("NICK", "Bob").setString("TEXT", "Bob greets you"));
		dispatch(msg("HI_BOX_ADDLINE", "Garden").setString("NICK", "Carl").setString("TEXT", "Carl waves"));
		Sprite box = frame.stage.getSprite("hiBox");
		assertTrue(text(box).contains("Bob greets you") && text(box).contains("Carl waves"));
		// One line makes the box 41 + 51 = 92 high, and each further line adds 4 + 51: two lines
		// give 147.
		assertEquals(41 + 51 + 4 + 51, box.getHeight());
		Rectangle area = frame.stage.getSpriteBounds(frame.stage.getSprite("chatArea")), r = frame.stage.getSpriteBounds(box);
		// The box's right edge lies 25 pixels inside the chat area's right edge, and its top lies
		// 10 below the chat area's top.
		assertEquals(area.x + area.width - 25, r.x + r.width);
		assertEquals(area.y + 10, r.y);
		TextPanel panel = ((TextPanelSprite) box).getPanel();
		Point close = null;
		// The close button is searched in the top 41 rows and first 270 columns, retried for up to
		// 10 seconds. If it never turns up, close stays null and close.x throws.
		for (long end = System.currentTimeMillis() + 10000; close == null && System.currentTimeMillis() < end; Thread.sleep(50))
			for (int x = 0; x < 270 && close == null; x++)
				for (int y = 0; y < 41 && close == null; y++)
					if (panel.isInsideClickableElement(mouse(panel.inhalt, MouseEvent.MOUSE_MOVED, x, y))) close = new Point(x, y);
		click(panel.inhalt, close.x + 2, close.y + 2);
		assertEquals("[/hicmd close]", sentTexts().toString());
		// The close command is the first thing sent, and it carries the channel's name.
		assertEquals("Garden", sent.get(0).getString("CHANNEL_NAME"));

		dispatch(msg("HI_BOX_REMOVE_LINE", "Garden").setString("NICK", "Bob"));
		assertFalse(text(box).contains("Bob"));
		assertEquals(41 + 51, box.getHeight());
		dispatch(msg("HI_BOX_REMOVE_BOX", "Garden"));
		assertNull(frame.stage.getSprite("hiBox"));
	}

	@Test
	public void smileyBoxButtonComesWithTheSettingAndSendsToggle() throws Exception {
		// The setting is read when a channel is joined: Garden, joined before it was set, has no
		// button, and Pond, joined after, has one.
		assertNull(join("Garden").stage.getSprite("smileyBoxButton"));
		gc.appletConfig.fontSettings.standAloneSBoxEnabled = true;
		GroupFrameStage frame = join("Pond");
		Sprite button = frame.stage.getSprite("smileyBoxButton");
		// the new window is being shown and laid out meanwhile
		for (long end = System.currentTimeMillis() + 5000; sent.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(100)) {
			Rectangle r = frame.stage.getSpriteBounds(button);
			click(frame.stage, r.x + r.width / 2, r.y + r.height / 2);
		}
		assertEquals("[/sb-toggle]", sentTexts().toString());
		assertEquals("Pond", sent.get(0).getString("CHANNEL_NAME"));
	}

	@Test
	public void vipUpdateReachesEveryChannelAndColoursAndMovesTheNick() throws Exception {
		GroupFrameStage garden = join("Garden"), pond = join("Pond");
		assertArrayEquals(new String[] { "Anna", "Bob" }, garden.getNicknames());
		// With no CHANNEL_NAME, the update reaches both windows. COLOR "R" becomes Color.red, and
		// the VIP position puts Bob ahead of Anna.
		dispatch(msg("CHAT_UPDATE_VIP_NICKLIST", null).setString("NICKNAME", "Bob").setString("COLOR", "R")
				.setBoolean("VIP_NICKLIST_POSITION", true));
		for (GroupFrameStage frame : new GroupFrameStage[] { garden, pond }) {
			assertArrayEquals(new String[] { "Bob", "Anna" }, frame.getNicknames());
			assertEquals(Color.red, frame.getNicklist().getEntryByName("Bob").colors);
		}
	}

	@Test
	public void channelLinesThatOverflowTheChatAreaShowItsScrollBar() throws Exception {
		gc.staticParameters.put("doNotEmbed", "true"); // a window, as the desktop program has it
		GroupFrameStage frame = join("Garden");
		// Sixty lines overflow the chat area. The scroll bar may show only after a later layout,
		// so the test waits up to 10 seconds for it.
		for (int i = 0; i < 60; i++)
			dispatch(msg("PUBLIC_MESSAGE", "Garden").setString("NICK", "Bob").setString("TEXT", "line " + i));
		Component bar = frame.getTextPanel().schieber.getComponent();
		for (long end = System.currentTimeMillis() + 10000; !bar.isVisible() && System.currentTimeMillis() < end; Thread.sleep(50))
			;
		assertTrue(bar.isVisible());
	}

	private static BufferedImage paint(TextPanel panel) {
		BufferedImage img = new BufferedImage(panel.inhalt.getWidth(), panel.inhalt.getHeight(), BufferedImage.TYPE_INT_RGB);
		panel.inhalt.paint(img.getGraphics());
		return img;
	}

	/** Under the mouse a sidebar row is inverted with its text readable; it looks as before once the mouse has left the sidebar. */
	@Test
	public void aSidebarRowUnderTheMouseShowsItsTextAndGoesBackWhenTheMouseLeaves() throws Exception {
		gc.staticParameters.put("doNotEmbed", "true"); // a window, as the desktop program has it
		GroupFrameStage frame = join("Garden");
		Sprite head = frame.stage.getSprite("sideBarHead");
		TextPanel panel = ((TextPanelSprite) head).getPanel();
		panel.executeLink("/sidebar show"); // the rows show their names
		// The rows show their names only once the panel is at least 100 wide.
		for (long end = System.currentTimeMillis() + 10000; panel.inhalt.getWidth() < 100 && System.currentTimeMillis() < end; Thread.sleep(50))
			;
		// The search walks down from y 108 at x 20 to the first clickable row.
		int x = 20, y = 108; // the navigation starts at 108
		while (!panel.isInsideClickableElement(mouse(panel.inhalt, MouseEvent.MOUSE_MOVED, x, y)))
			y++;
		Rectangle r = frame.stage.getSpriteBounds(head), chat = frame.stage.getSpriteBounds(frame.stage.getSprite("chatArea"));
		BufferedImage before = paint(panel);
		frame.stage.dispatchEvent(mouse(frame.stage, MouseEvent.MOUSE_MOVED, r.x + x, r.y + y + 2));
		BufferedImage hovered = paint(panel);
		// The pixel one below the found row is taken as the hover box's colour, and it must differ
		// from the unhovered paint.
		int box = hovered.getRGB(x, y + 1);
		assertFalse(box == before.getRGB(x, y + 1));
		Rectangle boxBounds = null;
		// The bounding rectangle of that colour within 40 rows below the row is the hover box.
		for (int i = 0; i < hovered.getWidth(); i++)
			for (int j = y; j < Math.min(y + 40, hovered.getHeight()); j++)
				if (hovered.getRGB(i, j) == box) {
					if (boxBounds == null) boxBounds = new Rectangle(i, j, 1, 1);
					else boxBounds.add(new Rectangle(i, j, 1, 1));
				}
		// More than 20 pixels of another colour inside the box means the row's text is drawn over
		// it.
		int shown = 0;
		for (int i = boxBounds.x; i < boxBounds.x + boxBounds.width; i++)
			for (int j = boxBounds.y; j < boxBounds.y + boxBounds.height; j++)
				if (hovered.getRGB(i, j) != box) shown++;
		assertTrue("the row's text shows on the hovered box", shown > 20);

		// Moving onto the chat area leaves the sidebar, and its paint must then match the first
		// paint pixel for pixel.
		frame.stage.dispatchEvent(mouse(frame.stage, MouseEvent.MOUSE_MOVED, chat.x + 20, chat.y + 20));
		assertArrayEquals(before.getRGB(0, 0, before.getWidth(), before.getHeight(), null, 0, before.getWidth()),
				paint(panel).getRGB(0, 0, before.getWidth(), before.getHeight(), null, 0, before.getWidth()));
	}

	/** A channel window joined while another is shown moves off that window's corner. */
	@Test
	public void aSecondChannelWindowDoesNotShareTheFirstOnesCorner() throws Exception {
		gc.staticParameters.put("doNotEmbed", "true");
		GroupFrameStage garden = join("Garden"), pond = join("Pond");
		// The two windows must lie at least 20 pixels apart on one axis or the other.
		assertTrue(Math.abs(pond.getX() - garden.getX()) >= 20 || Math.abs(pond.getY() - garden.getY()) >= 20);
	}

	/** A channel button (test art in pics/gui3) shows its hover art once the mouse comes onto it from the text, and not once it moves on, when the text's cursor is back. */
	@Test
	public void aChannelButtonHoversWhileTheMouseIsOnIt() throws Exception {
		GroupFrameStage frame = join("Garden");
		// The code base becomes the test classpath root, so "gui3/..." art loads from the test
		// resources.
		gc.codeBase = getClass().getResource("/");
		BaseProtocol button = msg("CHANNEL_BUTTON", null).setString("NAME", "Help").setString("TAB_IMAGE_NORMAL", "gui3/notruf.png")
				.setString("TAB_IMAGE_HOVER", "gui3/badge.png").setString("CMD", "/help")
				.set("DIMENSION", gc.getProtocolTranscoder().newProtocol("DIMENSION").setShort("WIDTH", (short) 30).setShort("HEIGHT", (short) 20));
		button.set("INDEX_BYTE", (byte) 1);
		button.addToArray("SHOW_IN", "NEW_GUI_CHANNEL");
		dispatch(button);
		TextPanel panel = frame.getTextPanel();
		// Each pass paints the panel until the button's sprite exists and has a width.
		for (long end = System.currentTimeMillis() + 10000; (panel.getSprite("Help") == null || panel.getSprite("Help").getWidth() == 0)
				&& System.currentTimeMillis() < end; Thread.sleep(50))
			paint(panel);
		int w = panel.inhalt.getWidth(), h = panel.inhalt.getHeight();
		// The mouse starts on the text, then moves to (w - 15, h - 10). That point is the middle
		// of a 30 by 20 area in the bottom-right corner, where the hover art is expected.
		panel.inhalt.dispatchEvent(mouse(panel.inhalt, MouseEvent.MOUSE_MOVED, 20, 20));
		panel.inhalt.dispatchEvent(mouse(panel.inhalt, MouseEvent.MOUSE_MOVED, w - 15, h - 10));
		for (long end = System.currentTimeMillis() + 10000; magenta(paint(panel)) == 0 && System.currentTimeMillis() < end; Thread.sleep(50))
			;
		// Hover art is counted by its magenta pixels; the normal art has none, so 0 means no
		// hover.
		assertTrue("the hover art shows", magenta(paint(panel)) > 100);
		panel.inhalt.dispatchEvent(mouse(panel.inhalt, MouseEvent.MOUSE_MOVED, 20, 20));
		assertEquals(0, magenta(paint(panel)));
		assertEquals("the cursor over plain text", Cursor.DEFAULT_CURSOR, panel.inhalt.getMouseCursorComponent().getCursor().getType());
		// a drag from the text across the button and back over the text leaves neither its art nor the hand
		panel.inhalt.dispatchEvent(mouse(panel.inhalt, MouseEvent.MOUSE_PRESSED, 20, 20));
		panel.inhalt.dispatchEvent(mouse(panel.inhalt, MouseEvent.MOUSE_DRAGGED, w - 15, h - 10));
		panel.inhalt.dispatchEvent(mouse(panel.inhalt, MouseEvent.MOUSE_DRAGGED, 20, 20));
		assertEquals(0, magenta(paint(panel)));
		assertEquals(Cursor.DEFAULT_CURSOR, panel.inhalt.getMouseCursorComponent().getCursor().getType());
		panel.inhalt.dispatchEvent(mouse(panel.inhalt, MouseEvent.MOUSE_RELEASED, 20, 20));
	}

	/**
	 * Over a background webview, the text gets its exit when the mouse leaves the window from a link, a drag inside the page stays
	 * in it, and each press in the page released outside it is released in the page, with no entry made from the release and no
	 * exit while the button is held: the page's exit, without a button, comes after the release, which carries no button outside
	 * the page.
	 */
	@Test
	public void aBackgroundWebviewSharesTheMouseWithTheText() throws Exception {
		TextPanel panel = join("Garden").getTextPanel();
		panel.print("°>a link|/open x<°");
		Webview webview = gc.getWebviewManager().createWebviewBackground("app", "Garden", new Dimension(100, 100), BrowserType.JX);
		int y = 0;
		while (!panel.isInsideClickableElement(mouse(panel.inhalt, MouseEvent.MOUSE_MOVED, 5, y)))
			y++;
		panel.inhalt.dispatchEvent(mouse(panel.inhalt, MouseEvent.MOUSE_MOVED, 5, y));
		// The exit at x -1 lies outside the panel, and it must clear the link's hand cursor.
		panel.inhalt.dispatchEvent(mouse(panel.inhalt, MouseEvent.MOUSE_EXITED, -1, y));
		assertEquals("the link's hover goes", Cursor.DEFAULT_CURSOR, panel.inhalt.getMouseCursorComponent().getCursor().getType());
		final List<String> page = new CopyOnWriteArrayList<String>();
		webview.getComponent().addMouseListener(new MouseAdapter() {
			public void mouseEntered(MouseEvent e) {
				page.add("entered");
			}

			public void mouseExited(MouseEvent e) {
				// Each entry records whether button 1 was held, so the asserts can tell a held
				// exit from a free one.
				page.add((e.getModifiersEx() & InputEvent.BUTTON1_DOWN_MASK) != 0 ? "exited held" : "exited");
			}

			public void mouseReleased(MouseEvent e) {
				page.add(e.getButton() != MouseEvent.NOBUTTON ? "released" : (e.getModifiersEx() & InputEvent.BUTTON1_DOWN_MASK) != 0 ? "released held" : "released without button");
			}
		});
		int h = panel.inhalt.getHeight();
		// A full click inside the page gives the page an entry and a release, and no exit.
		for (int id : new int[] { MouseEvent.MOUSE_MOVED, MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_DRAGGED, MouseEvent.MOUSE_RELEASED })
			panel.inhalt.dispatchEvent(mouse(panel.inhalt, id, 50, h - 10));
		assertEquals(Arrays.asList("entered", "released"), page);
		// A press in the page, dragged onto the link and released there, gives the page its
		// release and then its exit.
		panel.inhalt.dispatchEvent(mouse(panel.inhalt, MouseEvent.MOUSE_PRESSED, 50, h - 10));
		panel.inhalt.dispatchEvent(mouse(panel.inhalt, MouseEvent.MOUSE_DRAGGED, 5, y));
		panel.inhalt.dispatchEvent(mouse(panel.inhalt, MouseEvent.MOUSE_RELEASED, 5, y));
		assertEquals(Arrays.asList("entered", "released", "released", "exited"), page);
		// twice: a press in the page released below the window, after the panel's own exit with the button held
		page.clear();
		// Each round must give the page entered, a release without a button, and then exited, both
		// times. The panel's own exit comes while the button is held and must not reach the page.
		for (int i = 0; i < 2; i++) {
			panel.inhalt.dispatchEvent(mouse(panel.inhalt, MouseEvent.MOUSE_MOVED, 50, h - 10));
			panel.inhalt.dispatchEvent(mouse(panel.inhalt, MouseEvent.MOUSE_PRESSED, 50, h - 10));
			for (int id : new int[] { MouseEvent.MOUSE_DRAGGED, MouseEvent.MOUSE_EXITED, MouseEvent.MOUSE_RELEASED })
				panel.inhalt.dispatchEvent(mouse(panel.inhalt, id, 50, h + 30));
		}
		assertEquals(Arrays.asList("entered", "released without button", "exited", "entered", "released without button", "exited"), page);
		// dragged out of the window and back onto the link, the release leaves the link's hover to the text
		panel.inhalt.dispatchEvent(mouse(panel.inhalt, MouseEvent.MOUSE_PRESSED, 50, h - 10));
		panel.inhalt.dispatchEvent(mouse(panel.inhalt, MouseEvent.MOUSE_EXITED, 50, h + 30));
		panel.inhalt.dispatchEvent(mouse(panel.inhalt, MouseEvent.MOUSE_DRAGGED, 5, y));
		panel.inhalt.dispatchEvent(mouse(panel.inhalt, MouseEvent.MOUSE_RELEASED, 5, y));
		assertEquals(Cursor.HAND_CURSOR, panel.inhalt.getMouseCursorComponent().getCursor().getType());
	}

	/**
	 * A background page and a corner page that draw no new frame after their first paint in the window still come in whole: the
	 * panel paints them through their fade.
	 */
	@Test
	public void backgroundWebviewsFadeInWholeWithoutNewFrames() throws Exception {
		gc.staticParameters.put("doNotEmbed", "true"); // a window, as the desktop program has it
		join("Garden");
		for (int corner = 0; corner < 2; corner++) {
			Webview webview = corner == 0 ? gc.getWebviewManager().createWebviewBackground("app", "Garden", new Dimension(100, 100), BrowserType.JX)
					: gc.getWebviewManager().createWebviewBackgroundCorner("app", "Garden", new Dimension(100, 100), null, BrowserType.JX);
			final List<Float> alphas = new CopyOnWriteArrayList<Float>();
			JComponent page = new JComponent() {
				protected void paintComponent(Graphics g) {
					alphas.add(GraphicsUtil.getAlpha(g));
				}
			};
			page.setBounds(0, 0, 100, 100);
			webview.getComponent().add(page);
			// The first paint shows that the page is in the window. The 1.5 second sleep lets the
			// fade run out with no new frames from the page.
			for (long end = System.currentTimeMillis() + 10000; alphas.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(20))
				;
			Thread.sleep(1500);
			EventQueue.invokeAndWait(new Runnable() {
				public void run() {
				}
			});
			// The delta of 0 requires the last paint at exactly full alpha.
			assertEquals(1f, alphas.get(alphas.size() - 1), 0f);
		}
	}

	/**
	 * A WEBVIEW_OPEN in another mode replaces the page of its APP_ID: the old page's own removal, from the manager and from the
	 * window, leaves the new one.
	 */
	@Test
	public void aWebviewMovedToAnotherModeOutlivesTheOldOnesRemoval() throws Exception {
		GroupFrameStage frame = join("Garden");
		WebviewManager manager = gc.getWebviewManager();
		Webview old = manager.createWebviewOverlay("app", "Garden", new Dimension(100, 100), BrowserType.JX);
		manager.registerWebView(old);
		// The header-bar page has the same APP_ID as the overlay, so registering it replaces the
		// old page.
		Webview moved = manager.createWebviewHeaderbar("app", "Garden", new Dimension(100, 100), BrowserType.JX);
		manager.registerWebView(moved);
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
		// Removing the old page, from the manager and then from the window, must not take the new
		// page's registration, its browser or its "webview:app" sprite.
		manager.removeWebview(old);
		frame.removeWebview(old);
		assertSame(moved, manager.getWebview("app", "Garden"));
		assertFalse(moved.isDisposed());
		assertNotNull(moved.getBrowser().getSprite());
		assertSame(moved.getBrowser().getSprite(), frame.stage.getSprite("webview:app"));
	}

	private static int magenta(BufferedImage img) {
		int n = 0;
		for (int x = 0; x < img.getWidth(); x++)
			for (int y = 0; y < img.getHeight(); y++)
				if (img.getRGB(x, y) == Color.magenta.getRGB()) n++;
		return n;
	}

	/** The icons (test art in pics/gui3) lie in the grey 56 pixel header strip and send their commands. */
	@Test
	public void channelHeaderIsGreyWithTheOwnersIconsAndTheySendTheirCommands() throws Exception {
		GroupFrameStage frame = join("Garden");
		BaseProtocol config = msg("CHANNEL_CONFIGURATION", "Garden");
		// Both flags set to "1" bring the extra header icons, making four in all.
		for (String key : new String[] { "appManager", "channelOwner" })
			config.addToArray("KEY_VALUE", gc.getProtocolTranscoder().newProtocol("KEY_VALUE").setString("KEY", key).setString("VALUE", "1"));
		dispatch(config);
		TextPanel header = ((TextPanelSprite) frame.stage.getSprite("channelHeader")).getPanel();
		header.setSize(300, GroupFrameStage.CHANNEL_HEADER_HEIGHT);
		header.validate();
		BufferedImage img = new BufferedImage(300, GroupFrameStage.CHANNEL_HEADER_HEIGHT, BufferedImage.TYPE_INT_RGB);
		List<Integer> icons = new ArrayList<Integer>();
		int text = new Color(80, 80, 80).getRGB();
		// An icon starts wherever row 28 turns to the text colour (80, 80, 80) from another
		// colour. Painting repeats until four such starts appear or 10 seconds pass.
		for (long end = System.currentTimeMillis() + 10000; icons.size() < 4 && System.currentTimeMillis() < end; Thread.sleep(50)) {
			header.inhalt.paint(img.getGraphics());
			icons.clear();
			for (int x = 1; x < 290; x++)
				if (img.getRGB(x, 28) == text && img.getRGB(x - 1, 28) != text) icons.add(x);
		}
		assertEquals("four icons drawn in the text colour", 4, icons.size());
		Color grey = frame.getTextPanel().getBackgroundColor();
		// A red below 250 keeps the strip from being white, and the pixel at (5, 5) must be the
		// text panel's background.
		assertTrue(grey.getRed() < 250 && img.getRGB(5, 5) == grey.getRGB());
		// Only the first three icons are clicked, each 10 pixels right of its start; their
		// commands are asserted in order.
		for (int x : icons.subList(0, 3))
			click(header.inhalt, x + 10, 28);
		assertEquals("[/apps sid~appletChannelHeaderNew, /mychannel sid~appletChannelHeaderNew, /admincall sid~appletChannelHeaderNew:-]",
				sentTexts().toString());
	}

	@Test
	public void unreadCountShowsInTheMailBadge() throws Exception {
		GroupFrameStage frame = join("Garden");
		Sprite head = frame.stage.getSprite("sideBarHead");
		assertFalse(text(head).contains(".label_"));
		gc.codeBase = getClass().getResource("/"); // art named name#...options.img loads from the code base
		// A COUNT of 3 becomes the badge's label_3.
		dispatch(msg("UNREAD_CONVERSATION_COUNT", null).setInt("COUNT", 3));
		assertTrue(text(head).contains("gui3/badge.png#...w_0.h_0.mw_16.mh_16.mx_-26.my_-12.labelborder_0.labelcolor_W.label_3"));
		// the badge (test art in pics/gui3) lies beside the icon, inside the panel
		TextPanel panel = ((TextPanelSprite) head).getPanel();
		BufferedImage img = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
		int badge = 0;
		for (long end = System.currentTimeMillis() + 10000; badge == 0 && System.currentTimeMillis() < end; Thread.sleep(50)) {
			panel.inhalt.paint(img.getGraphics());
			badge = magenta(img);
		}
		// More than 200 magenta pixels show that the badge art was drawn inside the panel.
		assertTrue(badge > 200);
	}
}
