/*
 * Tests TextPanel by printing markup strings into panels of fixed size, painting only the inner
 * text component into images, and sending made-up mouse events straight to that component. The
 * helpers find links, buttons and checkboxes by scanning coordinates with
 * isInsideClickableElement, so the tests need no knowledge of the layout. Rendering is checked by
 * comparing pixel arrays or the colours of pixels. The test that needs a real GroupChat with
 * command observers skips itself when there is no display.
 */
package base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JScrollBar;

import org.junit.Assume;
import org.junit.Test;

public class TextPanelTest {

	/**
	 * The fixed 400×120 size means lines wrap at one known width and only a few rows fit in view,
	 * so forty printed lines are enough to make the panel scroll.
	 */
	private static TextPanel panel(GroupChat gc) {
		TextPanel p = new TextPanel(gc, 100, 1000, false, true, false);
		p.setSize(400, 120);
		return p;
	}

	/**
	 * Only the inner text component is drawn, not the scroll bar, so two images have equal pixel
	 * arrays only when that component keeps the same size.
	 */
	private static BufferedImage paint(TextPanel p) {
		BufferedImage img = new BufferedImage(p.inhalt.getWidth(), p.inhalt.getHeight(), BufferedImage.TYPE_INT_RGB);
		p.inhalt.paint(img.getGraphics());
		return img;
	}

	private static int[] pixels(BufferedImage img) {
		return img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
	}

	/**
	 * Every event is aimed at the inner component, even at coordinates that lie over the scroll
	 * bar, so the panel itself must route such points; each event carries button 1 and a click
	 * count of 1.
	 */
	private static MouseEvent mouse(TextPanel p, int id, int x, int y) {
		return new MouseEvent(p.inhalt, id, System.currentTimeMillis(), InputEvent.BUTTON1_MASK, x, y, 1, false, MouseEvent.BUTTON1);
	}

	/**
	 * The move comes first so that the hover state over the element is set before the press and
	 * the release arrive.
	 */
	private static void click(TextPanel p, int x, int y) {
		p.inhalt.dispatchEvent(mouse(p, MouseEvent.MOUSE_MOVED, x, y));
		p.inhalt.dispatchEvent(mouse(p, MouseEvent.MOUSE_PRESSED, x, y));
		p.inhalt.dispatchEvent(mouse(p, MouseEvent.MOUSE_RELEASED, x, y));
	}

	/** The first x (from the left, in the row band y0..y1) where something clickable starts, or -1. */
	private static int firstClickable(TextPanel p, int y0, int y1) {
		// The scan runs column by column, so the first hit is the leftmost clickable x; it costs
		// one hit test per pixel of the band.
		for (int x = 0; x < p.inhalt.getWidth(); x++)
			for (int y = y0; y < y1; y++)
				if (p.isInsideClickableElement(mouse(p, MouseEvent.MOUSE_MOVED, x, y))) return x;
		return -1;
	}

	private static int firstClickableY(TextPanel p, int x) {
		return firstClickableY(p, x, 0);
	}

	/**
	 * A start row above zero lets a caller skip one element to find the next one below it, as the
	 * checkbox below the button is found.
	 */
	private static int firstClickableY(TextPanel p, int x, int from) {
		for (int y = from; y < p.inhalt.getHeight(); y++)
			if (p.isInsideClickableElement(mouse(p, MouseEvent.MOUSE_MOVED, x, y))) return y;
		return -1;
	}

	@Test
	public void boldColourAndLinkPrintAsRunsAndALinkClickRunsItsCommand() {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		GroupChat gc = new GroupChat("localhost", 1);
		final List<String> run = new ArrayList<String>();
		gc.addAppletCommandObserver("open", new AppletCommandObserver() {
			@Override
			public boolean handle(String cmd, String args, String text, Frame frame, String renamePM) {
				run.add(text);
				return true;
			}
		});
		// Both panels print the same words and the same link; the styled one adds a colour code
		// and bold marks, so any shift of the link shows the extra width of the bold words.
		TextPanel plain = panel(gc), styled = panel(gc);
		plain.print("red plain plain °>go on|/open 12<°");
		styled.print("°R°red§ _plain plain_ °>go on|/open 12<°");
		BufferedImage img = paint(styled);
		// Within the top-left 20×20 block, strong red pixels are counted, and so are dark pixels
		// that are not red; having no dark ones shows that no black ink lies in that corner.
		int reds = 0, others = 0;
		for (int x = 0; x < 20; x++) {
			for (int y = 0; y < 20; y++) {
				Color c = new Color(img.getRGB(x, y));
				if (c.getRed() > 180 && c.getGreen() < 90 && c.getBlue() < 90) reds++;
				else if (c.getRed() < 90 && c.getGreen() < 90) others++;
			}
		}
		assertTrue("the coloured word is red", reds > 3 && others == 0);
		// the bold words are wider: the link after them starts further right; nothing before it is a link
		int linkPlain = firstClickable(plain, 0, 20), linkStyled = firstClickable(styled, 0, 20);
		assertTrue(linkPlain > 60 && linkStyled > linkPlain);
		// Three pixels right of the link's left edge and two below its top row is a point inside
		// the link.
		int y = firstClickableY(styled, linkStyled + 3);
		click(styled, linkStyled + 3, y + 2);
		assertEquals("[/open 12]", run.toString());
		// Ten pixels left of the link lies on the bold text, so the click does not add a command.
		click(styled, linkStyled - 10, y + 2);
		assertEquals(1, run.size());
		// the space between the link's two words, the first column right of the link without ink (its words are underlined), clicks it too
		BufferedImage shot = paint(plain);
		int space = linkPlain;
		// The increment runs after each column is checked, so the loop stops with space one past
		// the first column that has no dark ink in rows 0 to 19.
		for (boolean ink = true; ink; space++) {
			ink = false;
			for (int r = 0; r < 20; r++)
				ink |= (shot.getRGB(space, r) >> 16 & 0xff) < 90;
		}
		int linkY = firstClickableY(plain, linkPlain + 3) + 2;
		click(plain, space, linkY);
		assertEquals(2, run.size());
		// a press on the link runs it when released over the link's other word, and not when released off the link
		for (int x : new int[] { space + 5, linkPlain - 10 }) {
			plain.inhalt.dispatchEvent(mouse(plain, MouseEvent.MOUSE_PRESSED, linkPlain + 3, linkY));
			plain.inhalt.dispatchEvent(mouse(plain, MouseEvent.MOUSE_DRAGGED, x, linkY));
			plain.inhalt.dispatchEvent(mouse(plain, MouseEvent.MOUSE_RELEASED, x, linkY));
		}
		assertEquals(3, run.size());
		// a link drawn 15 pixels lower takes clicks down to its foot
		plain.print("°+9515°°>lower|/open 13<°");
		// lower is the top clickable row at x = 5; the click 12 rows under it must still fall
		// inside the link.
		int lower = firstClickableY(plain, 5);
		click(plain, 5, lower + 12);
		assertEquals("[/open 12, /open 12, /open 12, /open 13]", run.toString());
	}

	@Test
	public void embeddedButtonAndCheckboxFireTheirEvents() {
		// With no GroupChat, commands reach the test only through the intercept set below.
		TextPanel p = panel(null);
		final List<String> commands = new ArrayList<String>();
		p.setChatCommandIntercept(new ChatCommantInterceptor() {
			@Override
			public boolean visitMe(GroupChat channel, PrivateFrameParent parent, Frame hostFrame, TextPanel textPanel, String text,
					boolean a, boolean b, boolean c, boolean d) {
				commands.add(text);
				return true;
			}
		});
		final List<PropertyChangeEvent> events = new ArrayList<PropertyChangeEvent>();
		p.propertyChangeSupport.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent e) {
				if (e.getPropertyName().startsWith("checkbox")) events.add(e);
			}
		});
		p.print("°>{button}Send||call|/send now|id|5|width|80|height|24<°#°>{checkbox}7||click|/ticked<° agree");
		paint(p);
		assertNotNull(p.getButton(5));
		int buttonY = firstClickableY(p, 40);
		click(p, 40, buttonY + 10);
		assertEquals("[/send now]", commands.toString());

		// Starting the search 24 rows under the button's top, its height, skips the button and
		// finds the checkbox on the next line.
		int boxY = firstClickableY(p, 5, buttonY + 24);
		assertTrue(boxY > 0);
		assertFalse(p.getCheckbox(7).isChecked());
		click(p, 5, boxY + 5);
		assertTrue(p.getCheckbox(7).isChecked());
		// The click fires exactly one change event, named after the checkbox id with the new value
		// true, and it also runs the checkbox's command.
		assertEquals(1, events.size());
		assertEquals("checkbox7", events.get(0).getPropertyName());
		assertEquals(Boolean.TRUE, events.get(0).getNewValue());
		assertEquals("[/send now, /ticked]", commands.toString());
	}

	@Test
	public void aNewlineEndsTheLineLikeAHash() {
		TextPanel newline = panel(null), hash = panel(null), none = panel(null);
		newline.print("first\nsecond");
		hash.print("first#second");
		none.print("firstsecond");
		// The panels have equal sizes, so equal pixel arrays show that a newline lays out like a
		// hash and that text with no separator does not.
		int[] a = pixels(paint(newline));
		assertArrayEquals(pixels(paint(hash)), a);
		assertFalse(Arrays.equals(pixels(paint(none)), a));
	}

	@Test
	public void newestLineStaysInViewUnlessTheUserScrolledUp() {
		TextPanel p = panel(null);
		for (int i = 0; i < 40; i++)
			p.print("line " + i);
		// getDelta is the scroll offset; after forty lines it is deep into the text, showing that
		// the view followed the newest line.
		int bottom = p.inhalt.getDelta();
		assertTrue(bottom > 300);
		p.print("one more");
		assertTrue(p.inhalt.getDelta() > bottom);

		// Setting the offset to 0 acts as the user scrolling up; further prints must leave it
		// there.
		p.inhalt.setDelta(0);
		p.print("while scrolled up");
		assertEquals(0, p.inhalt.getDelta());

		p.startBottomFollowing(true);
		int followed = p.inhalt.getDelta();
		p.print("and follows again");
		assertTrue(p.inhalt.getDelta() > followed);
	}

	/**
	 * A link's hover goes when the mouse goes from it straight onto the scroll bar, and when it leaves the panel over the bar; a
	 * click on the bar's arrow moves the text by the line increment; a press in the text dragged onto the bar still selects, and its
	 * release there ends it.
	 */
	@Test
	public void aLinksHoverGoesWhenTheMouseLeavesOverTheBar() {
		TextPanel p = panel(null);
		for (int i = 0; i < 40; i++)
			p.print("°>link " + i + "|/open " + i + "<°");
		p.inhalt.setDelta(0);
		p.doLayout(); // the shown bar narrows the text now, not later on the event queue
		// The panel's second child is the scroll bar; the later cast to JScrollBar relies on this.
		Component bar = p.getComponent(1);
		int y = firstClickableY(p, 5);
		int[] before = pixels(paint(p));
		p.inhalt.dispatchEvent(mouse(p, MouseEvent.MOUSE_MOVED, 5, y + 2));
		// A hovered link paints differently, so any change in pixels shows the hover; equal pixels
		// later show that it has gone.
		assertFalse(Arrays.equals(before, pixels(paint(p))));
		p.inhalt.dispatchEvent(mouse(p, MouseEvent.MOUSE_MOVED, bar.getX() + 2, y + 2));
		assertArrayEquals(before, pixels(paint(p)));
		p.inhalt.dispatchEvent(mouse(p, MouseEvent.MOUSE_MOVED, 5, y + 2));
		assertFalse(Arrays.equals(before, pixels(paint(p))));
		p.inhalt.dispatchEvent(mouse(p, MouseEvent.MOUSE_EXITED, bar.getX() + 2, y + 2));
		assertArrayEquals(before, pixels(paint(p)));
		((Container) bar).doLayout();
		for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED })
			p.inhalt.dispatchEvent(mouse(p, id, bar.getX() + 2, bar.getHeight() - 3));
		// The offset was 0 before, so one press on the arrow moves it by exactly one unit
		// increment.
		assertEquals(((JScrollBar) bar).getUnitIncrement(), p.inhalt.getDelta());
		// The press at x = 200 is in the text; the drag ends over the bar 40 rows lower, and the
		// selection must still cover the links.
		p.inhalt.dispatchEvent(mouse(p, MouseEvent.MOUSE_PRESSED, 200, y + 2));
		p.inhalt.dispatchEvent(mouse(p, MouseEvent.MOUSE_DRAGGED, bar.getX() + 2, y + 40));
		assertTrue(p.getSelectedText().contains("link"));
		p.inhalt.dispatchEvent(mouse(p, MouseEvent.MOUSE_RELEASED, bar.getX() + 2, y + 40));
		assertFalse(p.isDraggingInProgress());
	}

	@Test
	public void eachTableColumnReadsItsOwnOptions() {
		TextPanel p = panel(null);
		p.print("°>{table|40|w1,middle|40}<°°>_h a|/a<°#2#3°>{tc}<>_h b|/b<>{tc}<>_h c|/c<>{tc}<>{endtable}<°");
		// x = 8 lies in the first 40-pixel column, x = 48 in the middle one and the width minus 32
		// in the third; the first cell is three lines tall.
		int top = firstClickableY(p, 8), last = p.inhalt.getWidth() - 32;
		// The centred middle cell starts lower than the top of the tall first cell, while the
		// third cell shares its top row.
		assertTrue("the middle column is centred", firstClickableY(p, 48) > top + 5);
		assertEquals("the third column is beside the first", top, firstClickableY(p, last));
	}

	@Test
	public void aRecolorTImageIsDrawnInTheTextColour() throws Exception {
		TextPanel p = panel(new GroupChat("localhost", 1));
		p.print("°[0,0,255]°°>gui3/notruf...recolor_T.png<°");
		BufferedImage img = paint(p);
		// The image loads in the background, so the panel is repainted every 50 ms for up to ten
		// seconds until the sample pixel shows the text colour.
		for (long end = System.currentTimeMillis() + 10000; img.getRGB(12, 12) != Color.blue.getRGB() && System.currentTimeMillis() < end; Thread.sleep(50))
			img = paint(p);
		assertEquals(Color.blue.getRGB(), img.getRGB(12, 12));
	}
}
