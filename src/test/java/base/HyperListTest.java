/*
 * Tests the nick list with a ButlerVipSorter: its order, removal by name, how mouse presses become
 * action commands or channel commands, and how marked and splash nicks are painted. setUp gives
 * each test a fresh GroupChat and list with German texts as the lookup context, and a listener
 * that collects every ActionEvent the list fires into events. The press helper aims a mouse press
 * at a nick's row, so tests address rows by nick instead of by pixel.
 */
package base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import base.SpecialHyperlistEntryPainterNG.PaintConfig;
import base.hyperlist.HyperListEntry;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import unnamed.ButlerVipSorter;
import unnamed.GermanStrings;
import unnamed.TimeSource;
import unnamed.WaterjetNickPainter;
import unnamed.TextLookup;

public class HyperListTest
{
	private GroupChat chat;
	private HyperList list;
	private final List<ActionEvent> events = new ArrayList<ActionEvent>();

	@Before
	public void setUp()
	{
		TextLookup.register(GermanStrings.class, GermanStrings.translations);
		TextLookup.setContext(GermanStrings.class);
		chat = new GroupChat("localhost", 0);
		list = new HyperList(chat, new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				events.add(e);
			}
		}, HyperList.MODE_NICKLIST, Color.white, false, false, false, true);
		list.setSorter(new ButlerVipSorter(chat));
		// The 160 by 300 size gives the rows room and matches the images the painting tests draw
		// into.
		list.inhalt.setSize(160, 300);
	}

	private void add(String nick, boolean vip)
	{
		list.addEntry(new HyperListEntry(null, null, null, null, null, null, null, null, nick, vip, false));
	}

	private void press(String nick, int button, int clicks, boolean popup)
	{
		// Two pixels below the row's top lands inside that nick's row; x 5 is near the left edge.
		int y = list.getRelativeYPos(nick) + 2;
		int mask = button == MouseEvent.BUTTON3 ? InputEvent.BUTTON3_DOWN_MASK : InputEvent.BUTTON1_DOWN_MASK;
		list.inhalt.dispatchEvent(new MouseEvent(list.inhalt, MouseEvent.MOUSE_PRESSED, 0, mask, 5, y, clicks, popup, button));
	}

	@Test
	public void membersAddedInAnyOrderShowInTheSortersOrder()
	{
		// The same array is expected for both insertion orders, so the order comes from the sorter
		// alone.
		String[] expected = { "James", "Bob", "Carl", "anna", "zoe" };
		add("zoe", false);
		add("Carl", true);
		add("anna", false);
		add("James", false);
		add("Bob", true);
		assertArrayEquals(expected, list.getItems());

		list.deleteAll();
		add("Bob", true);
		add("James", false);
		add("zoe", false);
		add("anna", false);
		add("Carl", true);
		assertArrayEquals(expected, list.getItems());
	}

	@Test
	public void removingAMemberDropsIt()
	{
		add("anna", false);
		add("bob", false);
		add("carl", false);
		// Deleting by "BOB" removes the entry stored as "bob", so the lookup ignores case; a
		// second delete finds nothing and returns null.
		assertEquals("bob", list.deleteEntry("BOB").words);
		assertArrayEquals(new String[] { "anna", "carl" }, list.getItems());
		assertNull(list.getEntryByName("bob"));
		assertNull(list.deleteEntry("bob"));
	}

	@Test
	public void clicksBecomePrefixedCommandsOfTheList()
	{
		add("anna", false);
		add("bob", false);
		press("bob", MouseEvent.BUTTON3, 1, true);
		press("anna", MouseEvent.BUTTON1, 1, false);
		assertArrayEquals(new String[] { "anna" }, list.getSelectedItems());
		// A double click clears the selection made by the single click before it.
		press("anna", MouseEvent.BUTTON1, 2, false);
		assertArrayEquals(new String[0], list.getSelectedItems());

		// Three presses give two events: the single left click on anna selects without firing.
		assertEquals(2, events.size());
		assertSame(list, events.get(0).getSource());
		assertEquals("rbob", events.get(0).getActionCommand());
		// Each command is one letter then the nick: "r" for the popup press, "L" for the double
		// click and, with selection on Ctrl only, "l" for a single left click.
		assertEquals("Lanna", events.get(1).getActionCommand());

		list.setSelectWithCtrlOnly(true);
		press("bob", MouseEvent.BUTTON1, 1, false);
		assertEquals("lbob", events.get(2).getActionCommand());
	}

	@Test
	public void aClickOnANickReachesTheChannelWindowsHandler()
	{
		final List<String> sent = new ArrayList<String>();
		GroupChat chat = new GroupChat("localhost", 0)
		{
			@Override
			public void send(String channel, String text)
			{
				sent.add(text);
			}
		};
		GroupFrame frame = new GroupFrameStage("Lobby", chat, 0, 0, 800, 600, 0, 0, "Lobby", false,
				new ArrayList<GroupChat.IGroupFrameObserver>());
		// Uses the channel window's own first list, whose presses reach the overridden send in
		// place of the test listener.
		list = frame.list[0];
		list.inhalt.setSize(160, 300);
		add("anna", false);
		add("bob", false);
		press("bob", MouseEvent.BUTTON1, 1, false);
		press("bob", MouseEvent.BUTTON1, 2, false);
		press("anna", MouseEvent.BUTTON3, 1, true);
		// Three presses produce two sent commands, each with a session part, the left press on bob
		// first, then the popup press on anna.
		assertEquals(2, sent.size());
		assertEquals("/w bob:sid~nicklist", sent.get(0));
		assertEquals("/serverpp sid~nickList:anna", sent.get(1));
	}

	@Test
	public void markedNicksArePaintedThroughTheirSpecialPainter()
	{
		add("anna", false);
		add("\u0256Heading", false);
		// Marking anna under "moskitoBite" after adding her is enough for the next paint to use
		// the marked painter.
		chat.getNicklistMarkings("moskitoBite").put("anna", "1");
		BufferedImage image = new BufferedImage(160, 300, BufferedImage.TYPE_INT_ARGB);
		list.inhalt.paint(image.getGraphics());

		// the heading through GreyNickPainter: a light grey row over the whole width
		int y = list.getRelativeYPos("\u0256Heading") + list.inhalt.getMaxItemHeight() / 2;
		assertEquals(new Color(216, 216, 216).getRGB(), image.getRGB(150, y));

		// anna through ShadowNickPainter: bold, and 2 pixels wider for its shadow
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		// The bold SansSerif width is measured with text antialiasing on, the same setting the
		// expected width assumes.
		int width = g.getFontMetrics(new Font("SansSerif", Font.BOLD, list.STANDARDFONTSIZE)).stringWidth("anna");
		assertEquals(width + 2, list.getEntryByName("anna").sizes.width);
	}

	/** A splash-marked nick is painted in each phase of its water while the water tile has no width (bytes that no decoder reads). */
	@Test(timeout = 10000)
	public void aSplashNickIsPaintedWhileItsWaterTileHasNoWidth()
	{
		// Clearing the failed flag and giving one byte of data makes the tile look loaded while it
		// has no usable width.
		KImage tile = chat.getImage("pics/features/wasserwerfer/water_tile_short.gif", false); // not served here: its loading has ended
		tile.setFailed(false);
		tile.setData(new byte[] { 1 });
		WaterjetNickPainter painter = new WaterjetNickPainter(chat, list);
		PaintConfig pi = new PaintConfig();
		pi.shownWord = pi.realWord = "anna";
		pi.drawX = 5;
		pi.drawY = 20;
		pi.r = new Rectangle(5, 5, 40, 20);
		pi.screenWidth = 160;
		Graphics2D g = new BufferedImage(160, 40, BufferedImage.TYPE_INT_ARGB).createGraphics();
		long second = 1000000000L, now = TimeSource.currentTimeNanos();
		// Each pair is seconds since anna's first paint and since her hover, 0 meaning none: 5
		// then 3 seconds without hover, then 5 seconds with a hover 1 second ago, one paint per
		// phase; the timeout fails the test if any paint does not return.
		for (long[] firstAndHover : new long[][] { { 5, 0 }, { 3, 0 }, { 5, 1 } })
		{
			painter.firstPaintTimes.put("anna", now - firstAndHover[0] * second);
			if (firstAndHover[1] > 0) painter.hoverTimes.put("anna", now - firstAndHover[1] * second);
			painter.paintNick(g, pi);
		}
	}
}
