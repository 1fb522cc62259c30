/*
 * Tests for the sprite stage. A helper builds a white, opaque 200×100 stage with scaling off, and
 * another paints it into an image so single pixels can be checked. The tests cover z-ordered
 * painting, groups with attachment points, timed moves and fades, and which sprite's click command
 * reaches the action listeners.
 */
package ani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class StageTest {

	static {
		// The static block runs when the class loads, before any test touches AWT.
		System.setProperty("java.awt.headless", "true");
	}

	/** A sprite that fills its bounds with a colour. */
	private static Sprite box(int z, String id, final Color color, int w, int h) {
		Sprite s = new Sprite(z, id) {
			@Override
			protected void doPaint(PaintContext pc) {
				pc.getGraphics().setColor(color);
				pc.getGraphics().fillRect(0, 0, getWidth(), getHeight());
			}
		};
		s.setSize(w, h);
		return s;
	}

	private static Stage stage() {
		Stage stage = new Stage(null, 2000, 2000, 10000, 5000);
		stage.setScalingEnabled(false);
		stage.setOpaque(true);
		stage.setBackground(Color.white);
		stage.setSize(200, 100);
		return stage;
	}

	private static BufferedImage paint(Stage stage) {
		BufferedImage img = new BufferedImage(stage.getWidth(), stage.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		stage.paint(g);
		g.dispose();
		return img;
	}

	@Test
	public void paintsSpritesInZOrder() {
		Stage stage = stage();
		Sprite top = box(20, "top", Color.red, 50, 50);
		top.addAnimationStep(new AnimationStep(30, 30));
		stage.addSprite(top);
		stage.addSprite(box(10, "bottom", Color.blue, 50, 50));
		Sprite group = stage.addGroup("group");
		group.setAttachmentPoint(AlignmentPoint.TOP_RIGHT);
		group.addAnimationStep(new AnimationStep(-60, 0));
		Sprite inGroup = box(5, "inGroup", Color.green, 20, 20);
		inGroup.setGroupID("group");
		stage.addSprite(inGroup);

		// Blue covers 0..50. Red is moved by 30,30, so it spans 30..80, and it is painted over
		// blue because its z is 20. The group is attached top right and shifted by -60, which puts
		// the 20 px green box at x 140..160. Point 190,90 is outside every sprite.
		BufferedImage img = paint(stage);
		assertEquals(Color.blue.getRGB(), img.getRGB(10, 10));
		assertEquals(Color.red.getRGB(), img.getRGB(40, 40));
		assertEquals(Color.red.getRGB(), img.getRGB(70, 70));
		assertEquals(Color.green.getRGB(), img.getRGB(145, 5));
		assertEquals(Color.white.getRGB(), img.getRGB(190, 90));

		// Hiding the higher sprite must show the lower one at the point where they overlap.
		top.setVisible(false);
		assertEquals(Color.blue.getRGB(), paint(stage).getRGB(40, 40));
		// Removing the group also takes away the sprites whose group id names it.
		stage.removeSpriteRecursive("group");
		assertEquals(null, stage.getSprite("inGroup"));
	}

	@Test
	public void animationStepMovesSpriteOverTimeAndEnds() throws Exception {
		Stage stage = stage();
		Sprite sprite = box(1, "moving", Color.red, 10, 10);
		stage.addSprite(sprite);
		// After 150 ms the 400 ms move is only partway along. After 650 ms in all, it has reached
		// 100,50 and stopped.
		sprite.addAnimationStep(new AnimationStep(400, 100, 50));
		Thread.sleep(150);
		int x = sprite.getX();
		assertTrue("x " + x, x > 0 && x < 100);
		assertTrue(sprite.isAnimating());
		Thread.sleep(500);
		assertEquals(100, sprite.getX());
		assertEquals(50, sprite.getY());
		assertFalse(sprite.isAnimating());

		// The sprite fades to opacity 0 in 100 ms, so the point 105,55 inside it paints as the
		// white background.
		sprite.addAnimationStep(new AnimationStep(100, 100, 50, 0));
		Thread.sleep(300);
		assertEquals(0f, sprite.getOpacity(), 0f);
		assertEquals(Color.white.getRGB(), paint(stage).getRGB(105, 55));
	}

	@Test
	public void clickOnSpriteSendsItsCommand() throws Exception {
		final Stage stage = stage();
		// The 200×100 overlay (z 5) lies under the centred button (z 10) at 80..120, 40..60. A
		// click at 100,50 hits both, but only /reconnect arrives.
		stage.setFirstActionTargetOnly(true);
		final List<String> commands = new ArrayList<String>();
		stage.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				commands.add(e.getActionCommand());
			}
		});
		Sprite button = box(10, "reconnectButton", Color.red, 40, 20);
		button.setAlignmentPoint(AlignmentPoint.CENTER);
		button.setAttachmentPoint(AlignmentPoint.CENTER);
		button.setClickFunction("/reconnect");
		stage.addSprite(button);
		Sprite overlay = box(5, "reconnectOverlay", Color.gray, 200, 100);
		overlay.setClickFunction("/other");
		stage.addSprite(overlay);

		click(stage, 100, 50);
		assertEquals(1, commands.size());
		assertEquals("/reconnect", commands.get(0));

		// With "void", the button still takes the click at 100,50 and sends nothing, and only the
		// click at 10,10 sends /other, so the count grows by one.
		button.setClickFunction("void");
		click(stage, 100, 50);
		click(stage, 10, 10);
		assertEquals(2, commands.size());
		assertEquals("/other", commands.get(1));
	}

	private static void click(final Stage stage, final int x, final int y) throws Exception {
		// invokeAndWait delivers the event on the event thread and returns after the listener has
		// run.
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				stage.dispatchEvent(new MouseEvent(stage, MouseEvent.MOUSE_CLICKED, 0, 0, x, y, 1, false, MouseEvent.BUTTON1));
			}
		});
	}
}
