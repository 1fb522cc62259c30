package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.util.ArrayList;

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
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		chat = new GroupChat("localhost", 1);
		frame = new GroupFrameStage("Lobby", chat, 0, 0, 760, 540, 0, 0, "Lobby", false, new ArrayList<GroupChat.IGroupFrameObserver>());
		frame.stage.setSize(760, 540);
		flush();
	}

	private static void flush() throws Exception {
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
	}

	private void onEventThread(final Runnable r) throws Exception {
		EventQueue.invokeAndWait(r);
		flush();
	}

	@Test
	public void theNickListHiddenAndShownAgainTakesItsColumn() throws Exception {
		final Sprite list = frame.stage.getSprite("nickListWithScrollbar");
		Rectangle placed = frame.stage.getSpriteBounds(list);
		int chatWidth = frame.stage.getSprite("chatArea").getWidth();
		assertTrue(placed.x > 400 && placed.height > 300);
		final NickListCommandObserver gf = new NickListCommandObserver(chat);
		Runnable toggle = new Runnable() {
			public void run() {
				gf.handle("gf", "nicklist", null, frame, null);
			}
		};
		onEventThread(toggle);
		assertTrue(frame.stage.getSprite("chatArea").getWidth() > chatWidth);
		onEventThread(toggle);
		assertEquals(placed, frame.stage.getSpriteBounds(list));
		assertEquals(chatWidth, frame.stage.getSprite("chatArea").getWidth());
	}
}
