/*
 * Builds a fresh channel window before each test and drives it with synthetic mouse and key
 * events: dragging over channel text and copying it with Ctrl+C, browsing sent lines with Ctrl+Up
 * and Ctrl+Down, opening and closing a pulldown from a clicked link, and hiding and showing the
 * nick list. Mouse events reach the stage on the AWT event thread, key events go straight to the
 * input line's key listeners, and flush waits for queued events so each assertion sees their
 * effects.
 */
package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

import ani.Sprite;
import unnamed.NickListCommandObserver;

/** The channel window as GroupChat builds it, laid out at its size but never shown. */
public class ChannelWindowTest {

	private GroupChat chat;
	private GroupFrameStage frame;

	@Before
	public void build() throws Exception {
		// The window needs a display, so the tests are skipped rather than failed in a headless
		// environment.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		chat = new GroupChat("localhost", 1);
		frame = new GroupFrameStage("Lobby", chat, 0, 0, 760, 540, 0, 0, "Lobby", false, new ArrayList<GroupChat.IGroupFrameObserver>());
		// Sizing the stage to the frame's 760 by 540 lays its sprites out, so their bounds can be
		// read without showing the window.
		frame.stage.setSize(760, 540);
		flush();
	}

	/**
	 * Returns only once every event queued before it has run, since invokeAndWait blocks until its
	 * empty runnable is reached.
	 */
	private static void flush() throws Exception {
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
	}

	/**
	 * The flush after r lets events that r itself posted run before the caller asserts.
	 */
	private void onEventThread(final Runnable r) throws Exception {
		EventQueue.invokeAndWait(r);
		flush();
	}

	/** A user's click at a point of the channel window's stage, or a drag to a second point. */
	private void click(final int x, final int y, final int... to) throws Exception {
		onEventThread(new Runnable() {
			public void run() {
				int[] ids = to.length == 0 ? new int[] { MouseEvent.MOUSE_MOVED, MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED }
						: new int[] { MouseEvent.MOUSE_MOVED, MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_DRAGGED, MouseEvent.MOUSE_RELEASED };
				for (int id : ids) {
					// && binds tighter than ||, so only a drag, or a release when a target is
					// given, goes to the second point; click(10, 20, 300, 20) moves and presses at
					// (10, 20), then drags and releases at (300, 20).
					boolean end = id == MouseEvent.MOUSE_DRAGGED || id == MouseEvent.MOUSE_RELEASED && to.length > 0;
					frame.stage.dispatchEvent(new MouseEvent(frame.stage, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, end ? to[0] : x,
							end ? to[1] : y, 1, false, MouseEvent.BUTTON1));
				}
			}
		});
	}

	@Test
	public void ctrlCInTheInputLineCopiesTheDraggedChannelText() throws Exception {
		frame.getTextPanel().print("copy these words");
		flush();
		// Filling the clipboard with other text first means the assertion cannot pass on leftover
		// content.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("old"), null);
		Rectangle chatArea = frame.stage.getSpriteBounds(frame.stage.getSprite("chatArea"));
		// Drags along one row near the chat area's top, from just inside its left edge to 300
		// pixels across, over the printed words.
		click(chatArea.x + 2, chatArea.y + 8, chatArea.x + 300, chatArea.y + 8);
		KeyEvent ctrlC = new KeyEvent(frame.tf.getComponent(), KeyEvent.KEY_PRESSED, System.currentTimeMillis(), InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_C, 'c');
		// Calling the listeners directly means the input line needs no focus.
		for (KeyListener l : frame.tf.getComponent().getKeyListeners())
			l.keyPressed(ctrlC);
		assertEquals("copy these words", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
	}

	/** Ctrl+Up and Ctrl+Down in the input line step once each through the sent lines, back to the draft. */
	@Test
	public void ctrlUpAndDownInTheInputLineBrowseTheSentLines() throws Exception {
		frame.addToHistory("eins");
		frame.addToHistory("zwei");
		// The draft typed before browsing must come back after the last Ctrl+Down.
		frame.tf.setText("dr");
		String[] seen = new String[4];
		int[] keys = { KeyEvent.VK_UP, KeyEvent.VK_UP, KeyEvent.VK_DOWN, KeyEvent.VK_DOWN };
		for (int i = 0; i < keys.length; i++) {
			for (int id : new int[] { KeyEvent.KEY_PRESSED, KeyEvent.KEY_RELEASED }) {
				// the release comes after Ctrl's, as it may from a user
				KeyEvent e = new KeyEvent(frame.tf.getComponent(), id, System.currentTimeMillis(), id == KeyEvent.KEY_PRESSED ? InputEvent.CTRL_DOWN_MASK : 0, keys[i], KeyEvent.CHAR_UNDEFINED);
				for (KeyListener l : frame.tf.getComponent().getKeyListeners())
					if (id == KeyEvent.KEY_PRESSED) l.keyPressed(e); else l.keyReleased(e);
			}
			seen[i] = frame.tf.getText();
		}
		// Up shows the newest line first, a second Up the older one, and each Down steps back,
		// with the last returning the draft.
		assertEquals(Arrays.asList("zwei", "eins", "zwei", "dr"), Arrays.asList(seen));
	}

	/**
	 * The open pulldown is the first stage sprite whose ID starts with "instantWhois:", or null
	 * when none is present.
	 */
	private Sprite pulldown() {
		for (Sprite s : frame.stage.getSprites())
			if (String.valueOf(s.getID()).startsWith("instantWhois:")) return s;
		return null;
	}

	@Test
	public void aClickOpenedPulldownStaysUntilItsCloseLink() throws Exception {
		TextPanel panel = frame.getTextPanel();
		panel.print("°>{definetext|p1}<°°>close|/closepulldown id_p1<°°>{definetext|p1}<°°+0200°°>menu|/openpulldown id_p1.w_200.h_80<°");
		flush();
		Rectangle chatArea = frame.stage.getSpriteBounds(frame.stage.getSprite("chatArea"));
		int left = 0, right;
		// Scans from x 0 along the row at y 8 to the first pixel inside the clickable element; the
		// next loop stops at the first pixel past it, so the link spans left to right minus one.
		while (!panel.isInsideClickableElement(new MouseEvent(panel, MouseEvent.MOUSE_MOVED, 0, 0, left, 8, 0, false)))
			left++;
		for (right = left; panel.isInsideClickableElement(new MouseEvent(panel, MouseEvent.MOUSE_MOVED, 0, 0, right, 8, 0, false)); right++)
			;
		click(chatArea.x + left + 2, chatArea.y + 8);
		Sprite open = pulldown();
		assertNotNull(open);
		Rectangle b = frame.stage.getSpriteBounds(open);
		// placed on the stage centred under its link
		assertEquals(chatArea.x + (left + right) / 2, b.x + b.width / 2, 2);
		// Clicks near the pulldown's top left corner, then polls for up to 40 rounds of 25 ms,
		// about one second, for it to go.
		click(b.x + 8, b.y + 8);
		for (int i = 0; i < 40 && pulldown() != null; i++)
			Thread.sleep(25);
		assertNull(pulldown());
	}

	@Test
	public void theNickListHiddenAndShownAgainTakesItsColumn() throws Exception {
		final Sprite list = frame.stage.getSprite("nickListWithScrollbar");
		Rectangle placed = frame.stage.getSpriteBounds(list);
		int chatWidth = frame.stage.getSprite("chatArea").getWidth();
		// Right of x 400 and taller than 300 pixels means the list starts in its own column beside
		// the chat area.
		assertTrue(placed.x > 400 && placed.height > 300);
		final NickListCommandObserver gf = new NickListCommandObserver(chat);
		Runnable toggle = new Runnable() {
			public void run() {
				gf.handle("gf", "nicklist", null, frame, null);
			}
		};
		onEventThread(toggle);
		assertTrue(frame.stage.getSprite("chatArea").getWidth() > chatWidth);
		// A second toggle must put the list back at exactly its first bounds and return the chat
		// area to its first width.
		onEventThread(toggle);
		assertEquals(placed, frame.stage.getSpriteBounds(list));
		assertEquals(chatWidth, frame.stage.getSprite("chatArea").getWidth());
	}
}
