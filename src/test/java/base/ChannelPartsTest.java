/*
 * Tests that drive a joined channel window with server messages. Setup is skipped without a
 * display; it builds a hub that keeps what it sends, logs in, and feeds a CHANNEL_JOINED for
 * Garden so the frame exists. Each message is encoded to a string and passed to treatNewDecode on
 * the event thread. Assertions read the frame's sprites and the TEXT of the last protocol sent.
 */
package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

import ani.Sprite;
import ani.TextPanelSprite;
import base.module.BaseProtocol;
import base.module.Module;
import base.module.Protocol;
import unnamed.BigKissSprite;
import unnamed.FotoMeetModule;
import unnamed.WidgetSprite;

/**
 * The server's messages for the parts of a joined channel window, decoded with the hub's protocol
 * and handed to its dispatch as if they came from the server.
 */
public class ChannelPartsTest {

	/**
	 * A copy-on-write list, because the hub's put appends from the event thread while the test
	 * thread reads.
	 */
	private final List<Protocol> sent = new CopyOnWriteArrayList<Protocol>();
	private GroupChat gc;
	private GroupFrameStage frame;

	@Before
	public void join() throws Exception {
		// The tests are skipped, not failed, when no display is available.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		gc = ChannelWindowPartsTest.hub(sent);
		gc.staticParameters.put("doNotEmbed", "true"); // the channel in a window of its own, as the desktop program has it
		gc.handleLoginRequest("Anna", "secret", "Garden", false);
		// The join lists Anna as the only nick present.
		BaseProtocol joined = msg("CHANNEL_JOINED").setString("NICK", "Anna");
		joined.addToArray("NICKNAME", "Anna");
		treat(joined);
		frame = (GroupFrameStage) gc.getGroupFrame("Garden");
	}

	@After
	public void close() throws Exception {
		// gc stays null when the assumption skipped setup, and this method still runs.
		if (gc != null) gc.logoutIntern();
	}

	/**
	 * CHANNEL_NAME routes the message to the Garden frame. part builds nested entries that carry
	 * no channel.
	 */
	private BaseProtocol msg(String type) {
		return gc.protocol.newProtocol(type).setString("CHANNEL_NAME", "Garden");
	}

	private BaseProtocol part(String type) {
		return gc.protocol.newProtocol(type);
	}

	/**
	 * Arguments come in key/value pairs, and an odd count throws at i+1. For example, keys(p, "l",
	 * "/w ") adds one KEY_VALUE whose KEY is l and whose VALUE is "/w ".
	 */
	private BaseProtocol keys(BaseProtocol p, String... keysAndValues) {
		for (int i = 0; i < keysAndValues.length; i += 2)
			p.addToArray("KEY_VALUE", part("KEY_VALUE").setString("KEY", keysAndValues[i]).setString("VALUE", keysAndValues[i + 1]));
		return p;
	}

	/**
	 * The message goes through the same decoding as server input. invokeAndWait makes sure its
	 * handlers have finished before the test goes on.
	 */
	private void treat(final BaseProtocol p) throws Exception {
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				gc.treatNewDecode(gc.protocol.encodeInString(p), 0);
			}
		});
	}

	private String voteCount() {
		return ((TransLabel) ((WidgetSprite) frame.stage.getSprite("voteBoxVoteCount")).getWidget()).getText();
	}

	/** A vote box opens with its tokens, counts a vote and sends a token's click command; once final, its button's space key sends nothing. */
	@Test
	public void voteBoxShowsCountsAndSendsAClick() throws Exception {
		BaseProtocol open = msg("OPEN_VOTEBOX").setString("TITLE", "Who?").setInt("MAX_VOTES", 9).setInt("TIMEOUT_SECONDS", 60)
				.setInt("MIN_VOTE_TOKEN_LINES", 2).setInt("MAX_VISIBLE_LOG_LINES", 3).setInt("NR_STATUS_LINES", 1)
				.setString("TOKEN_CLICK_TEMPLATE", "vote $TOKEN").set("BUTTON", part("ACTION_BUTTON").setString("TEXT", "Go").setString("CHAT_FUNCTION", "/hello"));
		open.addToArray("VOTE_TOKEN", part("VOTE_TOKEN").setString("TEXT", "Anna").setInt("VOTE_COUNT", 1));
		open.addToArray("VOTE_TOKEN", part("VOTE_TOKEN").setString("TEXT", "Bob").setInt("VOTE_COUNT", 0));
		treat(open);
		assertNotNull(frame.stage.getSprite("voteBoxContent"));
		// The label sums the token counts over MAX_VOTES: 1+0 out of 9. Once Bob's count becomes
		// 2, it reads 1+2 = 3.
		assertEquals("(1/9)", voteCount().trim());

		treat(msg("UPDATE_VOTEBOX").set("VOTE_TOKEN", part("VOTE_TOKEN").setString("TEXT", "Bob").setInt("VOTE_COUNT", 2)));
		assertEquals("(3/9)", voteCount().trim());

		VoteBox.TokenList tokens = frame.voteBox.inhalt;
		// The press at y 30 lands on the second token, Bob. The template's $TOKEN is replaced and
		// the text is sent with a leading slash.
		tokens.dispatchEvent(new MouseEvent(tokens, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, 10, 5 + 20 + 5, 1, false, MouseEvent.BUTTON1));
		assertEquals("/vote Bob", sent.get(sent.size() - 1).getString("TEXT"));

		// After FINALIZE_VOTEBOX a space release on the button adds nothing, so the last text sent
		// is still /vote Bob and not /hello.
		treat(msg("FINALIZE_VOTEBOX"));
		GraphicalButton button = (GraphicalButton) ((WidgetSprite) frame.stage.getSprite("voteBoxButton")).getWidget();
		button.keyReleased(new KeyEvent(button, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_SPACE, ' '));
		assertEquals("/vote Bob", sent.get(sent.size() - 1).getString("TEXT"));
	}

	/** The action-button bar shows the server's buttons, a click runs the button's chat function and an empty list hides the bar. */
	@Test
	public void actionButtonBarComesRunsAndGoes() throws Exception {
		BaseProtocol buttons = msg("ACTION_BUTTONS");
		buttons.addToArray("ACTION_BUTTON", part("ACTION_BUTTON").setString("TEXT", "Dance").setString("CHAT_FUNCTION", "/dance").setConst("BUTTON_ALIGN", "LEFT"));
		treat(buttons);
		assertTrue(frame.stage.getSprite("buttonBar").isVisible());

		TextPanel bar = frame.actionButtonTextPanel;
		// The panel gets a size and a layout so its text is placed before the scan looks for
		// something clickable.
		bar.setSize(300, 33);
		bar.validate();
		clickFirstClickable(bar);
		assertEquals("/dance", sent.get(sent.size() - 1).getString("TEXT"));

		Sprite chat = frame.stage.getSprite("chatAreaScrollbar"), barSprite = frame.stage.getSprite("buttonBar");
		// An empty button list hides the bar, and the chat's bottom moves down to where the bar
		// ended. Sending the buttons again makes the chat end at the bar's top.
		treat(msg("ACTION_BUTTONS"));
		assertFalse(barSprite.isVisible());
		assertEquals("the chat text takes the bar's room", barSprite.getY() + barSprite.getHeight(), chat.getY() + chat.getHeight());
		treat(buttons);
		assertEquals("and gives it back", barSprite.getY(), chat.getY() + chat.getHeight());
	}

	/** The second list shows its entries under its label; a click sends the template of its prefix; the remove message takes it away. */
	@Test
	public void secondListComesSendsAndGoes() throws Exception {
		// The prefix "l" maps to "/w ", so a click on Cleo sends "/w Cleo".
		BaseProtocol list = keys(msg("SECOND_LIST").setString("TEXT", "Team"), "l", "/w ");
		list.addToArray("NICKNAME", "Ben");
		list.addToArray("NICKNAME", "Cleo");
		treat(list);
		HyperList second = frame.list[1];
		assertEquals("[Ben, Cleo]", java.util.Arrays.toString(second.getItems()));
		assertTrue(((TextPanelSprite) frame.stage.getSprite("secondListBtn")).getPanel().rawPrintedText.contains("Team"));

		// The content area needs a size for the press to land inside it. The +2 places the press
		// within Cleo's row rather than on its edge.
		second.inhalt.setSize(100, 200);
		second.inhalt.dispatchEvent(new MouseEvent(second.inhalt, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, 5,
				second.getRelativeYPos("Cleo") + 2, 1, false, MouseEvent.BUTTON1));
		assertEquals("/w Cleo", sent.get(sent.size() - 1).getString("TEXT"));

		treat(msg("REMOVE_SECOND_LIST"));
		// The removal takes away the list, its button sprite and its scroll bar sprite.
		assertFalse(frame.hasSecondList());
		assertNull(frame.stage.getSprite("secondListBtn"));
		assertNull("its scroll bar goes too", frame.stage.getSprite("secondListScrollbarBar"));
	}

	/** A click on the channel selection's dimmed background, once it is shown over the window, takes the whole overlay away. */
	@Test
	public void channelSelectionGoesWithAllItsParts() throws Exception {
		int before = frame.stage.getSprites().length;
		treat(msg("SHOW_CHANNEL_SELECTION").setString("TEXT", "Chat"));
		// Showing the selection adds five sprites, and the wait lasts until its background spans
		// the stage, so that the click at 20,20 hits it.
		assertEquals(before + 5, frame.stage.getSprites().length);
		ChatSessionTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return frame.stage.getSprite("CHANNEL_SELECTION_BACKGROUND").getWidth() == frame.stage.getWidth();
			}
		});
		frame.stage.dispatchEvent(new MouseEvent(frame.stage, MouseEvent.MOUSE_CLICKED, 0, InputEvent.BUTTON1_DOWN_MASK, 20, 20, 1, false, MouseEvent.BUTTON1));
		assertEquals(before, frame.stage.getSprites().length);
	}

	/** A loaded header box shows above the chat, its updates replace its text and its remove message takes it away; global modules take their messages by id. */
	@Test
	public void modulesLoadAndTakeTheirMessages() throws Exception {
		// The listener collects every module loaded, which gives three by the end: news, FotoMeet
		// and PPanel.
		final List<Module> loaded = new CopyOnWriteArrayList<Module>();
		gc.addModuleListeners(new ModuleListener() {
			public void moduleLoaded(base.module.Channel channel, Module module) {
				loaded.add(module);
			}
		});
		treat(keys(msg("LOAD_MODULE").setString("MODULE_ID", "news").setString("MODULE_KIND", "HeaderBox"), "height", "30"));
		TextPanelSprite box = (TextPanelSprite) frame.stage.getSprite("headerBox0");
		assertEquals(frame.getModules()[0], loaded.get(0));
		treat(msg("HEADER_BOX_UPDATE").setString("MODULE_ID", "news").setString("HEADER_BOX_TEXT", "Breaking"));
		assertEquals("Breaking", box.getPanel().rawPrintedText);
		treat(msg("REMOVE_HEADER_BOX").setString("MODULE_ID", "news"));
		assertNull(frame.stage.getSprite("headerBox0"));

		// Without a CHANNEL_NAME these messages go to a global module found by MODULE_ID, and
		// after the update it reports a count of 2.
		treat(keys(part("LOAD_MODULE").setString("MODULE_ID", "FotoMeet").setString("MODULE_KIND", "FotoMeet"), "displayedText", "Ben (1)"));
		treat(keys(part("UPDATE_MODULE").setString("MODULE_ID", "FotoMeet"), "displayedText", "Ben (2)"));
		assertEquals(2, ((FotoMeetModule) gc.getGlobalModule("FotoMeet")).getSettings(gc).getDisplayedCount());

		// The sidebar starts minimized, and the PPanel update with sidebarMinimized false opens
		// it.
		assertTrue(frame.isSidebarMinimized());
		treat(part("LOAD_MODULE").setString("MODULE_ID", "PPanel").setString("MODULE_KIND", "PPanel"));
		treat(keys(part("UPDATE_MODULE").setString("MODULE_ID", "PPanel"), "sidebarMinimized", "false"));
		assertFalse(frame.isSidebarMinimized());
		assertEquals(3, loaded.size());
	}

	/** A server's SPRITE message puts its sprite on the channel's text panel with the values of its CONFIG. */
	@Test
	public void spriteMessageBringsItsConfigToTheSprite() throws Exception {
		// The CONFIG "nr=3" becomes the sprite's nr property. The default "1" would appear only if
		// nr were missing.
		treat(msg("SPRITE").setString("SPRITE_NAME", "bigkiss").setString("CONFIG", "nr=3"));
		List<ITextPanelSprite> sprites = frame.getTextPanel().getSprites();
		assertEquals(1, sprites.size());
		assertEquals("3", ((BigKissSprite) sprites.get(0)).getStringProperty("nr", "1"));
	}

	/**
	 * The scan goes row by row and stops at the first clickable pixel. It then moves, presses and
	 * releases 2 px further in, so the events land inside the element and not on its border. It
	 * fails when nothing in the area is clickable.
	 */
	private static void clickFirstClickable(TextPanel p) {
		for (int y = 0; y < p.inhalt.getHeight(); y++)
			for (int x = 0; x < p.inhalt.getWidth(); x++)
				if (p.isInsideClickableElement(mouse(p, MouseEvent.MOUSE_MOVED, x, y))) {
					p.inhalt.dispatchEvent(mouse(p, MouseEvent.MOUSE_MOVED, x + 2, y + 2));
					p.inhalt.dispatchEvent(mouse(p, MouseEvent.MOUSE_PRESSED, x + 2, y + 2));
					p.inhalt.dispatchEvent(mouse(p, MouseEvent.MOUSE_RELEASED, x + 2, y + 2));
					return;
				}
		throw new AssertionError("nothing to click");
	}

	private static MouseEvent mouse(TextPanel p, int id, int x, int y) {
		return new MouseEvent(p.inhalt, id, System.currentTimeMillis(), InputEvent.BUTTON1_MASK, x, y, 1, false, MouseEvent.BUTTON1);
	}
}
