package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.Assume;
import org.junit.Test;

import ani.Stage;
import ani.TextPanelSprite;
import base.ChannelWindowPartsTest;
import base.GroupChat;
import base.GroupFrame;
import base.HyperList;
import base.TextPanel;
import base.UserContext;
import base.module.BaseProtocol;
import base.module.Protocol;

public class SpriteMessageTest {

	private final List<Protocol> sent = new CopyOnWriteArrayList<Protocol>();
	private GroupChat gc;

	/** A hub that keeps what it sends, with the channel window of Garden joined by Anna with Bob. */
	private GroupFrame join() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		gc = ChannelWindowPartsTest.hub(sent);
		gc.staticParameters.put("doNotEmbed", "true"); // the channel in a window of its own, as the desktop program has it
		gc.confirmUserContext(new UserContext("Anna", "secret", gc.getServerSetting()));
		BaseProtocol joined = message("CHANNEL_JOINED").setString("NICK", "Anna");
		joined.addToArray("NICKNAME", "Anna");
		joined.addToArray("NICKNAME", "Bob");
		treat(joined);
		return gc.getGroupFrame("Garden");
	}

	private BaseProtocol message(String type) {
		return gc.getProtocolTranscoder().newProtocol(type).setString("CHANNEL_NAME", "Garden");
	}

	/** The message as the connection hands it over: encoded, decoded and treated on the event thread. */
	private void treat(BaseProtocol m) throws Exception {
		Protocol t = gc.getProtocolTranscoder();
		gc.onMessage(t.decodeFromBytes(t.encodeInArray(m)));
		paint(null);
	}

	/** Paints the component on the event thread; the share of dark pixels. */
	private static float paint(final Component c) throws Exception {
		final float[] dark = new float[1];
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				if (c == null) return;
				BufferedImage img = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
				c.paint(img.getGraphics());
				for (int x = 0; x < img.getWidth(); x++)
					for (int y = 0; y < img.getHeight(); y++)
						if ((img.getRGB(x, y) & 255) < 80) dark[0]++;
				dark[0] /= img.getWidth() * img.getHeight();
			}
		});
		return dark[0];
	}

	private int sent(String type, String field, Object value) {
		int n = 0;
		for (Protocol p : sent)
			if (p.isType(type) && (field == null || value.equals(p.getRaw(field)))) n++;
		return n;
	}

	private static void press(TextPanel panel, int x, int y) {
		for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED })
			panel.getEventDelegator().dispatchEvent(new MouseEvent(panel.inhalt, id, 0, 0, x, y, 1, false, MouseEvent.BUTTON1));
	}

	/** A heart light darkens the nick list, not the chat, and a second one beside it reports its end too; a wandering item crosses into the list and reports its end once. */
	@Test
	public void timedEffectsGoOnTheirPanelAndReportTheirEndOnce() throws Exception {
		GroupFrame frame = join();
		HyperList list = frame.getNicklist();
		treat(message("EFFECT").setString("EFFECT_NAME", "heartlight").setString("NICK", "Bob").setBoolean("FEEDBACK", true));
		treat(message("EFFECT").setString("EFFECT_NAME", "heartlight").setString("NICK", "Bob").setBoolean("FEEDBACK", true));
		BaseProtocol flying = message("EFFECT").setString("EFFECT_NAME", "flying");
		String[][] config = { { "type", "0" }, { "startpause", "0" }, { "timetolist", "500" }, { "maxspeed", "3000" },
				{ "restinlist", "500" }, { "sendFeedback", "1" }, { "nickname", "Bob" }, { "channel", "Garden" },
				{ "imgfly", "a.png" }, { "imgshadow", "a.png" }, { "imgrest", "a.png" } };
		for (String[] c : config) {
			if (Character.isDigit(c[1].charAt(0))) flying.addToArray("KEY_INT", gc.getProtocolTranscoder().newProtocol("KEY_INT").setString("KEY", c[0]).setInt("INT_VALUE", Integer.parseInt(c[1])));
			else flying.addToArray("KEY_VALUE", gc.getProtocolTranscoder().newProtocol("KEY_VALUE").setString("KEY", c[0]).setString("VALUE", c[1]));
		}
		treat(flying);
		assertTrue(frame.getTextPanel().getSprites().get(0) instanceof FlyingSprite);

		for (int i = 0; i < 100 && !frame.getTextPanel().getSprites().isEmpty(); i++) {
			paint(frame.getTextPanel().inhalt);
			Thread.sleep(50);
		}
		assertTrue("the item left the chat", frame.getTextPanel().getSprites().isEmpty());
		Thread.sleep(2000);
		assertTrue("the list is dark but the spot of the heart", paint(list.inhalt) > 0.5f);
		assertTrue(paint(frame.getTextPanel().inhalt) < 0.5f);
		assertEquals(1, sent("WANDERING_KNUDDEL_DONE", "CHANNEL_NAME", "Garden"));
		for (int i = 0; i < 300 && sent("HEARTLIGHT_DONE", null, null) < 2; i++) {
			paint(list.inhalt);
			Thread.sleep(100);
		}
		assertEquals(2, sent("HEARTLIGHT_DONE", "CHANNEL_NAME", "Garden"));
	}

	/** A nick effect over a nick not in the list ends at once; one over a listed nick goes on when the nick is placed again, and ends once it leaves, also under a stronger marking. */
	@Test
	public void aNickEffectEndsOnceItsNickIsNotListed() throws Exception {
		GroupFrame frame = join();
		HyperList list = frame.getNicklist();
		Field field = HyperList.class.getDeclaredField("sprites");
		field.setAccessible(true);
		Map<?, ?> sprites = (Map<?, ?>) field.get(list);
		treat(message("NICKLIST_MARKING").setString("NICK", "Bob").setString("MARKING", "moskitoBite").setBoolean("MARKED", true));
		treat(message("EFFECT").setString("EFFECT_NAME", "heartynick").setString("NICK", "Bob"));
		treat(message("EFFECT").setString("EFFECT_NAME", "heartynick").setString("NICK", "Nobody"));
		paint(list.inhalt);
		assertEquals("[Bob]", sprites.keySet().toString());
		// placed again as a VIP, the nick keeps its effect
		treat(message("CHAT_UPDATE_VIP_NICKLIST").setString("NICKNAME", "Bob").setString("COLOR", "red").setBoolean("VIP_NICKLIST_POSITION", true));
		assertTrue(list.inhalt.hasNicklistEffekt.contains("Bob"));
		treat(message("USER_LEFT").setString("NICK", "Bob"));
		paint(list.inhalt);
		assertTrue(sprites.isEmpty());
	}

	/** A treasure hunt goes on the chat; left alone it ends not found, once, with its level. */
	@Test
	public void aTreasureHuntLeftAloneEndsNotFoundOnce() throws Exception {
		GroupFrame frame = join();
		treat(message("TREASUREHUNT").setInt("TIMEOUT_SECONDS", 1).setString("IMAGE", "firstdoor").setInt("LEVEL_ID", 7));
		assertTrue(frame.getTextPanel().getSprites().get(0) instanceof TreasureHuntSprite);
		for (int i = 0; i < 30; i++) {
			paint(frame.getTextPanel().inhalt);
			Thread.sleep(100);
		}
		assertTrue(frame.getTextPanel().getSprites().isEmpty());
		assertEquals(1, sent("TREASUREHUNT_END", "FOUND", false));
		assertEquals(1, sent("TREASUREHUNT_END", "GAME_ID", 7));
	}

	/** A marking puts its painter on the nick in every list, and taking it off takes the painter off. */
	@Test
	public void aMarkingPutsItsPainterOnTheNick() throws Exception {
		GroupFrame frame = join();
		HyperList list = frame.getNicklist();
		paint(list.inhalt);
		int plain = list.getEntryByName("Bob").sizes.width;
		treat(message("NICKLIST_MARKING").setString("NICK", "Bob").setString("MARKING", "moskitoBite").setBoolean("MARKED", true));
		paint(list.inhalt);
		assertTrue("bold with a shadow", list.getEntryByName("Bob").sizes.width > plain);
		treat(message("NICKLIST_MARKING").setString("NICK", "Bob").setString("MARKING", "moskitoBite").setBoolean("MARKED", false));
		paint(list.inhalt);
		assertEquals(plain, list.getEntryByName("Bob").sizes.width);
	}

	/** The MyMacro button of a single macro shows the hand and sends its macro once per click. */
	@Test
	public void aMacroClickSendsItsCommandOnce() throws Exception {
		GroupFrame frame = join();
		treat(message("MYMACRO").setString("CONTENT", "hello").setInt("NRMACROS", 1));
		MyMacroSprite macro = (MyMacroSprite) frame.getTextPanel().getSprite(MyMacroSprite.NAME);
		for (int i = 0; i < 10; i++) {
			paint(frame.getTextPanel().inhalt);
			Thread.sleep(100);
		}
		Rectangle button = macro.getStage().getSpriteBounds(macro.getStage().getSprite("myMacroButton"));
		TextPanel panel = frame.getTextPanel();
		panel.getEventDelegator().dispatchEvent(new MouseEvent(panel.inhalt, MouseEvent.MOUSE_MOVED, 0, 0, (int) button.getCenterX(), (int) button.getCenterY(), 0, false));
		assertEquals("the hand over the button", Cursor.HAND_CURSOR, panel.inhalt.getMouseCursorComponent().getCursor().getType());
		press(panel, (int) button.getCenterX(), (int) button.getCenterY());
		assertEquals(1, sent("CHAT_INPUT", "TEXT", "/tf-overrideb /hello"));
	}

	/** Macros that overflow their opened panel scroll with the bar beside it; the panel keeps no bar of its own. */
	@Test
	public void manyMacrosScrollWithTheBarBesideTheirPanel() throws Exception {
		GroupFrame frame = join();
		StringBuilder content = new StringBuilder();
		for (int i = 1; i <= 22; i++)
			content.append("Makro ").append(i).append('#');
		treat(message("MYMACRO").setString("CONTENT", content.toString()).setInt("NRMACROS", 3));
		Stage stage = ((MyMacroSprite) frame.getTextPanel().getSprite(MyMacroSprite.NAME)).getStage();
		for (int i = 0; i < 10; i++) {
			paint(frame.getTextPanel().inhalt);
			Thread.sleep(100);
		}
		Rectangle button = stage.getSpriteBounds(stage.getSprite("myMacroButton"));
		press(frame.getTextPanel(), (int) button.getCenterX(), (int) button.getCenterY());
		TextPanel panel = ((TextPanelSprite) stage.getSprite("myMacroTP")).getPanel();
		Component bar = ((ScrollbarSprite2) stage.getSprite("myMacroScrollbar")).getComponent();
		Rectangle p = null, b = null;
		for (long end = System.currentTimeMillis() + 10000; (p == null || p.x + p.width != b.x) && System.currentTimeMillis() < end; Thread.sleep(100)) {
			paint(frame.getTextPanel().inhalt);
			p = stage.getSpriteBounds(stage.getSprite("myMacroTP"));
			b = stage.getSpriteBounds(stage.getSprite("myMacroScrollbar"));
		}
		assertEquals(p.x + p.width, b.x);
		assertTrue(bar.isVisible() && bar.getWidth() > 0);
		assertEquals(panel.getWidth(), panel.inhalt.getWidth());
	}

	/** A text effect taller than its box keeps the box it was given. */
	@Test
	public void aTextEffectTallerThanItsBoxKeepsItsBox() throws Exception {
		GroupFrame frame = join();
		frame.getTextPanel().print("°>{definetext|t1}<°1#2#3#4#5#6#7#8#9°>{definetext|t1}<°");
		BaseProtocol effect = message("EFFECT").setString("EFFECT_NAME", "textpanel");
		effect.addToArray("KEY_VALUE", gc.getProtocolTranscoder().newProtocol("KEY_VALUE").setString("KEY", "textid").setString("VALUE", "t1"));
		effect.addToArray("KEY_INT", gc.getProtocolTranscoder().newProtocol("KEY_INT").setString("KEY", "width").setInt("INT_VALUE", 240));
		effect.addToArray("KEY_INT", gc.getProtocolTranscoder().newProtocol("KEY_INT").setString("KEY", "height").setInt("INT_VALUE", 110));
		treat(effect);
		TextPanel panel = ((TextPanelSprite2) frame.getTextPanel().getSprites().get(0)).getPanel();
		for (int i = 0; i < 5; i++) {
			paint(frame.getTextPanel().inhalt);
			Thread.sleep(100);
		}
		assertEquals(new Dimension(240, 110), panel.inhalt.getSize());
	}

	/** A paparazzi photo shows in its own colours in its frame, not under the frame's grey. */
	@Test
	public void aPaparazziPhotoShowsUncovered() throws Exception {
		GroupFrame frame = join();
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			for (String[] pic : new String[][] { { "tpl", "300", "3060c0" }, { "red", "40", "ff0000" } }) {
				BufferedImage img = new BufferedImage(Integer.parseInt(pic[1]), Integer.parseInt(pic[1]), BufferedImage.TYPE_INT_RGB);
				Graphics g = img.getGraphics();
				g.setColor(new Color(Integer.parseInt(pic[2], 16)));
				g.fillRect(0, 0, img.getWidth(), img.getHeight());
				out.putNextEntry(new ZipEntry("pics/" + pic[0] + ".png"));
				ImageIO.write(img, "png", out);
			}
		}
		GroupChat.loadResourcesFromZip(new ByteArrayInputStream(zip.toByteArray()));
		treat(message("SPRITE").setString("SPRITE_NAME", "paparazzi").setString("CONFIG",
				"template=tpl.png\npic=red.png\nwidthPic=40\nstartx=60\nstarty=60\nnick=Anna\nheadlineColorRGB=16777215"));
		Thread.sleep(1000);
		final Component c = frame.getTextPanel().inhalt;
		final int[] red = new int[1];
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				BufferedImage img = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
				c.paint(img.getGraphics());
				for (int x = 0; x < img.getWidth(); x++)
					for (int y = 0; y < img.getHeight(); y++)
						if (img.getRGB(x, y) == 0xffff0000) red[0]++;
			}
		});
		assertTrue(String.valueOf(red[0]), red[0] > 40 * 40);
	}

	/** A beer case emptied by an update leaves at once, not half a minute later. */
	@Test
	public void anEmptiedBeerCaseLeaves() throws Exception {
		GroupFrame frame = join();
		treat(message("SPRITE").setString("SPRITE_NAME", "beercase").setString("CONFIG", "nr=3"));
		treat(message("SPRITE").setString("SPRITE_NAME", "beercase").setString("CONFIG", "nr=0"));
		Thread.sleep(2000);
		paint(frame.getTextPanel().inhalt);
		assertTrue(frame.getTextPanel().getSprites().isEmpty());
	}
}
