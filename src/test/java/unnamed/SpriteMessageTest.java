package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.junit.Assume;
import org.junit.Test;

import base.GroupChat;
import base.GroupFrameStage;
import base.ITextPanelSprite;
import base.TextPanel;
import base.module.Protocol;

public class SpriteMessageTest {

	private static boolean hasStone(TextPanel panel) {
		for (ITextPanelSprite s : panel.getSprites())
			if (s instanceof StoneSprite) return true;
		return false;
	}

	private static int painted(TextPanel panel) {
		// the frame is never shown, so its stage may lay the panel out to nothing in between
		panel.setSize(400, 200);
		panel.validate();
		BufferedImage img = new BufferedImage(panel.inhalt.getWidth(), panel.inhalt.getHeight(), BufferedImage.TYPE_INT_RGB);
		panel.inhalt.paint(img.getGraphics());
		int grey = 0;
		for (int x = 0; x < img.getWidth(); x++)
			for (int y = 0; y < img.getHeight(); y++)
				if (isGrey(img.getRGB(x, y))) grey++;
		return grey;
	}

	private static boolean isGrey(int rgb) {
		int r = rgb >> 16 & 255, g = rgb >> 8 & 255, b = rgb & 255;
		return r == g && g == b && r < 150;
	}

	/** A server's SPRITE message puts a stone on the channel's text panel; its cracks go away by themselves. */
	@Test
	public void spriteMessageLandsOnThePanelAndEnds() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		String definition;
		try (InputStream in = Protocol.class.getResourceAsStream("/protocol.txt")) {
			definition = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		Protocol t = Protocol.getTranscoder(definition);
		Protocol message = t.decodeFromBytes(t.encodeInArray(t.newProtocol("SPRITE").setString("CHANNEL_NAME", "Lobby")
				.setString("SPRITE_NAME", "stone").setString("CONFIG", "nick=alice")));

		GroupChat gc = new GroupChat("localhost", 1);
		GroupFrameStage frame = new GroupFrameStage("", gc, 0, 0, 600, 400, 0, 0, "Lobby", false, new ArrayList<GroupChat.IGroupFrameObserver>());
		TextPanel panel = frame.getTextPanel();
		int before = painted(panel);
		new SpriteMessageDispatcher(gc).handleSprite(message, frame);
		assertTrue(hasStone(panel));

		Thread.sleep(1200);
		assertTrue("cracks are drawn after the hit", painted(panel) > before + 50);
		assertTrue(hasStone(panel));
		Thread.sleep(3000);
		painted(panel);
		assertFalse("the stone is gone after its time", hasStone(panel));
	}
}
