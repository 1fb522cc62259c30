/*
 * Tests for MultiLayout. Parts are added with parameter arrays that give orientation, a fixed
 * size, a weight "wN", a cap "maxN", insets, or the flags COVER, INSERT_FIRST and
 * FIX_PREFERRED_SIZE, and the tests check their bounds after a resize. One layout listens to the
 * stage's resizes and nests a second one, while another is resized directly.
 */
package ani.layout;

import static org.junit.Assert.assertEquals;

import java.awt.EventQueue;
import java.awt.Insets;
import java.awt.Rectangle;

import org.junit.Test;

import ani.AlignmentPoint;
import ani.Sprite;
import ani.Stage;

public class MultiLayoutTest {

	static {
		System.setProperty("java.awt.headless", "true");
	}

	private static Rectangle bounds(Sprite s) {
		return new Rectangle(s.getX(), s.getY(), s.getWidth(), s.getHeight());
	}

	@Test
	public void placesPartsOnResize() throws Exception {
		Stage stage = new Stage(null, 2000, 2000, 10000, 5000);
		MultiLayout root = new MultiLayout("root");
		MultiLayout rest = new MultiLayout("rest");
		stage.addComponentListener(root);
		Sprite side = new Sprite(1, "side");
		Sprite header = new Sprite(1, "header");
		Sprite chat = new Sprite(1, "chat");
		Sprite list = new Sprite(1, "list");
		Sprite cover = new Sprite(2, "cover");
		Sprite button = new Sprite(3, "button");
		list.setPreferredSize(80, 10);
		button.setPreferredSize(40, 20);
		root.add(side, new Object[] { Orientation.Horizontal, 220 });
		root.add(rest, new Object[] { Orientation.Horizontal, "w1" });
		root.add(cover, new Object[] { "COVER" });
		root.add(button, new Object[] { AlignmentPoint.CENTER });
		rest.add(chat, new Object[] { Orientation.Vertical, "w1", new Insets(0, 5, 0, 5) });
		rest.add(header, new Object[] { "INSERT_FIRST", Orientation.Vertical, 30 });
		rest.add(list, new Object[] { Orientation.Vertical, "FIX_PREFERRED_SIZE" });

		stage.setSize(620, 400);
		// The empty task waits until the queued resize event has been handled and the layout has
		// run.
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
		// side keeps 220, which leaves 400 for rest. INSERT_FIRST puts the 30 px header on top.
		// The list keeps its preferred 10 px at y 390. chat takes the remaining 360, less 5 px
		// insets on each side. cover spans the whole stage, and the button is centred at
		// (620-40)/2, (400-20)/2.
		assertEquals(new Rectangle(0, 0, 220, 400), bounds(side));
		assertEquals(new Rectangle(220, 0, 400, 30), bounds(header));
		assertEquals(new Rectangle(225, 30, 390, 360), bounds(chat));
		assertEquals(new Rectangle(220, 390, 400, 10), bounds(list));
		assertEquals(new Rectangle(0, 0, 620, 400), bounds(cover));
		assertEquals(new Rectangle(290, 190, 40, 20), bounds(button));

		// With side at 48 and the hidden list's 10 px given back, chat spans x 53 to 615 (width
		// 562) and y 30 to 400 (height 370).
		root.setLayoutParams(side, new Object[] { Orientation.Horizontal, 48 });
		list.setVisible(false);
		rest.revalidate();
		assertEquals(new Rectangle(0, 0, 48, 400), bounds(side));
		assertEquals(new Rectangle(53, 30, 562, 370), bounds(chat));
	}

	@Test
	public void sharesSpaceByWeightUpToMaximum() {
		MultiLayout bar = new MultiLayout("bar");
		Sprite left = new Sprite(1, "left");
		Sprite logo = new Sprite(1, "logo");
		Sprite right = new Sprite(1, "right");
		bar.add(left, new Object[] { Orientation.Horizontal, "w1", "max100" });
		bar.add(logo, new Object[] { Orientation.Horizontal, "w2" });
		bar.add(right, new Object[] { Orientation.Horizontal, "w1", "max100" });
		// Weights 1:2:1 would give 250,500,250. Both ends are capped at 100, and logo takes the
		// other 800. At 400 the 1:2:1 split is 100,200,100, which the caps leave alone.
		bar.setSize(1000, 50);
		assertEquals(new Rectangle(0, 0, 100, 50), bounds(left));
		assertEquals(new Rectangle(100, 0, 800, 50), bounds(logo));
		assertEquals(new Rectangle(900, 0, 100, 50), bounds(right));
		bar.setSize(400, 50);
		assertEquals(new Rectangle(0, 0, 100, 50), bounds(left));
		assertEquals(new Rectangle(100, 0, 200, 50), bounds(logo));
	}
}
