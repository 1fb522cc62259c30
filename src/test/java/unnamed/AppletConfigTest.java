/*
 * Two GUI tests of the chat hub GroupChat, skipped when no display is present. The first builds an
 * APPLET_CONFIGURATION message from the protocol definition resource and feeds it through
 * onMessage, then checks the settings groups and the change events. The second builds a channel
 * frame and scans its header with synthetic mouse events until a registered observer receives the
 * sound icon's command. Both tests post an empty Runnable with invokeAndWait, so that work already
 * queued on the event thread has run before they check anything.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.Assume;
import org.junit.Test;

import ani.TextPanelSprite;
import base.AppletCommandObserver;
import base.GroupChat;
import base.GroupFrameStage;
import base.TextPanel;
import base.module.Protocol;

public class AppletConfigTest {

	/**
	 * Builds one integer entry for the configuration message, with the key set as a constant field
	 * and the number as INT_VALUE.
	 */
	private static Protocol intParam(Protocol t, String key, int value) {
		return (Protocol) t.newProtocol("APPLET_INT_CONFIG_PARAM").setConst("APPLET_INT_CONFIG_KEY", key).setInt("INT_VALUE", value);
	}

	/** The server's applet configuration, decoded by the hub, reaches the settings groups, and both change events fire. */
	@Test
	public void configurationMessageSetsTheSettingsAndFiresTheChanges() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		String definition;
		// The transcoder's definition is the protocol.txt resource beside Protocol, read as UTF-8,
		// and try-with-resources closes the stream.
		try (InputStream in = Protocol.class.getResourceAsStream("/protocol.txt")) {
			definition = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		Protocol t = Protocol.getTranscoder(definition);
		Protocol m = t.newProtocol("APPLET_CONFIGURATION");
		m.addToArray("APPLET_INT_CONFIG_PARAM", intParam(t, "instantWhoisMillisToRequestNickList", 300));
		m.addToArray("APPLET_INT_CONFIG_PARAM", intParam(t, "instantWhoisMillisToShow", 250));
		// soundEnabled 0 is expected to come out as soundOn false, and currentSeason 3 lands in
		// the static GroupChat.season rather than in a settings group.
		m.addToArray("APPLET_INT_CONFIG_PARAM", intParam(t, "soundEnabled", 0));
		m.addToArray("APPLET_INT_CONFIG_PARAM", intParam(t, "currentSeason", 3));
		m.addToArray("APPLET_STRING_CONFIG_PARAM", t.newProtocol("APPLET_STRING_CONFIG_PARAM")
				.setConst("APPLET_STRING_CONFIG_KEY", "logoutButtonLogoutURL").setString("STRING_VALUE", "http://localhost/out"));

		GroupChat gc = new GroupChat("localhost", 1);
		final List<String> events = new ArrayList<String>();
		PropertyChangeListener l = new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				events.add(e.getPropertyName());
			}
		};
		// The listeners go on the shared static propertySupport, so the finally block removes them
		// and later tests record nothing into this list.
		GroupChat.propertySupport.addPropertyChangeListener("APPLETCONFIG_CHANGE_SOUND", l);
		GroupChat.propertySupport.addPropertyChangeListener("APPLETCONFIG_CHANGE_LOGOUT", l);
		try {
			// Encoding to bytes and decoding again passes the message through the same wire form a
			// connection delivers.
			gc.onMessage(t.decodeFromBytes(t.encodeInArray(m)));
			EventQueue.invokeAndWait(new Runnable() {
				public void run() {
				}
			});
		} finally {
			GroupChat.propertySupport.removePropertyChangeListener("APPLETCONFIG_CHANGE_SOUND", l);
			GroupChat.propertySupport.removePropertyChangeListener("APPLETCONFIG_CHANGE_LOGOUT", l);
		}
		assertEquals(300, gc.appletConfig.chatSettings.nickListMillisToRequest);
		assertEquals(250, gc.appletConfig.chatSettings.millisToShow);
		assertFalse(gc.appletConfig.soundSettings.soundOn);
		assertEquals(3, GroupChat.season);
		assertEquals("http://localhost/out", gc.appletConfig.sessionSettings.logoutUrl);
		// The order is part of the check: the sound change must be reported before the logout
		// change.
		assertEquals("[APPLETCONFIG_CHANGE_SOUND, APPLETCONFIG_CHANGE_LOGOUT]", events.toString());
		// Resets the static season to 0 so it does not leak into later tests.
		GroupChat.season = 0;
	}

	/** The sound icon in the channel header is a link: a click sends /togglesound. */
	@Test
	public void headerSoundIconSendsToggleSound() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		final List<String> run = new ArrayList<String>();
		// send is overridden to do nothing, so the header's other icons reach no server; the sound
		// icon's command goes through the observer registered next instead.
		GroupChat gc = new GroupChat("localhost", 1) {
			@Override
			public void send(String channel, String text) {
				// the other icons' commands; the sound icon's is run by its observer
			}
		};
		gc.addAppletCommandObserver("togglesound", new AppletCommandObserver() {
			public boolean handle(String cmd, String args, String text, Frame frame, String renamePM) {
				run.add(text);
				return true;
			}
		});
		// The frame for channel Lobby sits at 0,0 with size 600 by 400, and the empty
		// invokeAndWait lets work its construction queued on the event thread finish.
		GroupFrameStage frame = new GroupFrameStage("", gc, 0, 0, 600, 400, 0, 0, "Lobby", false, new ArrayList<GroupChat.IGroupFrameObserver>());
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
		// The header is the TextPanel inside the stage's channelHeader sprite, and 240 by 120
		// fixes the area scanned below.
		TextPanel header = ((TextPanelSprite) frame.stage.getSprite("channelHeader")).getPanel();
		header.setSize(240, 120);
		// the sound icon is the header's last icon; its image loads in the background
		for (long end = System.currentTimeMillis() + 5000; run.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(100)) {
			header.inhalt.paint(new BufferedImage(240, 120, BufferedImage.TYPE_INT_RGB).getGraphics());
			// Starting at x 238 and moving left reaches the rightmost clickable element first.
			for (int x = 238; x >= 0 && run.isEmpty(); x -= 2)
				for (int y = 0; y < 120 && run.isEmpty(); y += 2)
					if (header.isInsideClickableElement(mouse(header, MouseEvent.MOUSE_MOVED, x, y)))
						for (int id : new int[] { MouseEvent.MOUSE_MOVED, MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED })
							header.inhalt.dispatchEvent(mouse(header, id, x, y));
		}
		// Exactly one call is expected, carrying the command and the sound image path.
		assertEquals("[/togglesound sounds/sound_on.au]", run.toString());
	}

	/**
	 * A left-button event at x,y on the panel's inner component inhalt, with click count 1.
	 */
	private static MouseEvent mouse(TextPanel p, int id, int x, int y) {
		return new MouseEvent(p.inhalt, id, System.currentTimeMillis(), InputEvent.BUTTON1_MASK, x, y, 1, false, MouseEvent.BUTTON1);
	}
}
