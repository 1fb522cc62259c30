/*
 * Tests of server-driven forms and panels in the hub. Each test builds a message with the hub's
 * transcoder, passes it as bytes into onMessage and waits for the event queue. It then inspects
 * the ChatFormFrame windows or sprites that appeared and the messages the hub recorded in sent.
 * Form strings end each field with FIELD_END and each part with PART_END. After each test, every
 * open form frame is disposed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

import ani.Sprite;
import ani.TextPanelSprite;
import base.ChannelWindowPartsTest;
import base.GroupChat;
import base.GroupFrameStage;
import base.TextPanel;
import base.module.BaseProtocol;
import base.module.Protocol;

/**
 * Server messages decoded with the hub's definition and handed to its dispatch; what the hub
 * sends is recorded instead of going to a server.
 */
public class ServerFormTest {

	/**
	 * Short aliases for the two terminators used in form strings.
	 */
	private static final char F = ChatFormFrame.FIELD_END, P = ChatFormFrame.PART_END;
	/**
	 * A copy-on-write list can be iterated by the tests while entries are added, without a
	 * ConcurrentModificationException.
	 */
	private final List<Protocol> sent = new CopyOnWriteArrayList<Protocol>();
	private GroupChat gc;

	@Before
	public void start() {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		gc = ChannelWindowPartsTest.hub(sent);
	}

	@After
	public void stop() {
		// Works on a copy of openFrames, so that list can change while frames are disposed.
		for (ChatFormFrame f : new ArrayList<ChatFormFrame>(ChatFormFrame.openFrames))
			f.dispose();
	}

	private BaseProtocol msg(String type) {
		return gc.getProtocolTranscoder().newProtocol(type);
	}

	private void receive(BaseProtocol p) throws Exception {
		Protocol t = gc.getProtocolTranscoder();
		// Passing the message through encode and decode gives the hub the same form a connection
		// delivers.
		gc.onMessage(t.decodeFromBytes(t.encodeInArray(p)));
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
	}

	/**
	 * Returns the first recorded message of that type, or null when none was sent.
	 */
	private Protocol sent(String type) {
		for (Protocol p : sent)
			if (p.isType(type)) return p;
		return null;
	}

	/** A form with a text panel "info", a text field and a button that submits and closes. */
	private static String form(String key, String info) {
		// The key after q is the id that findFramesById later matches. The parts that follow are a
		// text panel with id info, a field holding start, and a button labelled Send with id send.
		return "Form" + F + "sgrp" + F + "chat" + F + "q" + key + F + P + "Nc" + info + F + "~info" + F + P
				+ "Cfstart" + F + "T" + P + "Sb" + "Send" + F + "~send" + F + "sd" + P + P;
	}

	@Test
	public void aServerFormOpensTakesAPanelUpdateAndAnswers() throws Exception {
		receive(msg("OPEN_REUSE_FRAMESTRING").setString("OPENED_FS_ID", "f1").setBoolean("FOCUS", false)
				.setString("FS_STRING", form("f1", "first")));
		ChatFormFrame form = ChatFormFrame.findFramesById("f1", gc).get(0);
		assertTrue(form.isVisible());
		// a second form opens at a place of its own
		receive(msg("OPEN_REUSE_FRAMESTRING").setString("OPENED_FS_ID", "f2").setBoolean("FOCUS", false)
				.setString("FS_STRING", form("f2", "other")));
		ChatFormFrame other = ChatFormFrame.findFramesById("f2", gc).get(0);
		// the window system may report a place it was asked for before the last one for a moment
		for (long end = System.currentTimeMillis() + 5000; form.getLocation().equals(other.getLocation()) && System.currentTimeMillis() < end; Thread.sleep(50))
			;
		assertFalse(form.getLocation().equals(other.getLocation()));
		// The button is kept so the update below can be shown to leave the form unrebuilt: the
		// very same Button must still be found afterwards.
		Button send = (Button) form.findComponent("send");

		// An update naming only panel info by f1's id should replace that panel's text and keep
		// the form shown, with no FRAMESTRING_NOT_FOUND reply.
		receive(msg("UPDATE_OPENED_FRAMESTRING").setString("OPENED_FS_ID", "f1").setBoolean("FOCUS", false)
				.setString("UPDATE_PANELID", "info").setString("FS_STRING", "second"));
		assertEquals("second", ((TextPanel) form.findComponent("info")).rawPrintedText);
		assertTrue(send == form.findComponent("send") && form.isVisible());
		assertEquals(null, sent("FRAMESTRING_NOT_FOUND"));

		// The click should send group, chat, button label and field value, each followed by
		// GroupChat.sep, then report FRAMESTRING_CLOSED with the form's id and hide the form.
		send.dispatchEvent(new ActionEvent(send, ActionEvent.ACTION_PERFORMED, "Send"));
		assertEquals("grp" + GroupChat.sep + "chat" + GroupChat.sep + "Send" + GroupChat.sep + "start" + GroupChat.sep,
				sent("LEGACY_STRING").getString("TEXT"));
		assertEquals("f1", sent("FRAMESTRING_CLOSED").getString("OPENED_FS_ID"));
		assertFalse(form.isVisible());
	}

	@Test
	public void theOptInFormSendsTheAddress() throws Exception {
		receive(msg("START_OPTIN_VERIFY").setString("NICK", "Anna").setString("SECURITYTOKEN", "tok1").setString("EMAIL", ""));
		// The opt-in form is found as the most recently opened frame, since its id is not known
		// here.
		ChatFormFrame form = ChatFormFrame.openFrames.lastElement();
		assertTrue(form.isVisible());
		TextPanel panel = (TextPanel) form.findComponent("dtpid");
		// The address typed into the panel's field, together with the token from the start
		// message, should arrive in the OPTIN_VERIFY that the link command sends.
		panel.getTextField(1234).setText("anna@example.org");
		panel.executeLink("_c/optinverify request");
		Protocol verify = sent("OPTIN_VERIFY");
		assertEquals("tok1", verify.getString("SECURITYTOKEN"));
		assertEquals("anna@example.org", verify.getString("EMAIL"));
	}

	@Test
	public void theMessageOverviewReplacesItsPanelsText() throws Exception {
		// The form holds a text panel with id overview, and the STRING_MAP entry keyed overview
		// replaces that panel's text.
		receive(msg("OPEN_REUSE_FRAMESTRING").setString("OPENED_FS_ID", "ov").setBoolean("FOCUS", false)
				.setString("FS_STRING", "Messages" + F + "qov" + F + P + "c" + "old" + F + "~overview" + F + P + P));
		BaseProtocol map = msg("STRING_MAP");
		map.addToArray("STRING_MAP_ENTRY", msg("STRING_MAP_ENTRY").setString("STRING_KEY", "overview").setString("STRING_VALUE", "3 new"));
		receive(msg("MESSAGE_OVERVIEW_UPDATE").set("STRING_MAP", map).setBoolean("FOCUS", false));
		TextPanel panel = (TextPanel) ChatFormFrame.findFramesById("ov", gc).get(0).findComponent("overview");
		assertEquals("3 new", panel.rawPrintedText);
		assertEquals(null, sent("LEGACY_STRING"));
	}

	@Test
	public void anInlineSnapShowsItsConsentPanel() throws Exception {
		GroupFrameStage frame = new GroupFrameStage("", gc, 0, 0, 600, 400, 0, 0, "Lobby", false,
				new ArrayList<GroupChat.IGroupFrameObserver>());
		TextPanel panel = frame.getTextPanel();
		// Printing the snap markup makes the panel request its status with the markup's inner
		// text. The NEW reply for photo 42 then adds a sprite whose id starts with snap.
		panel.print("Bob: °>{snap}42|Foto|Bob<°");
		assertEquals("{snap}42|Foto|Bob", sent("REQUEST_SNAP_STATUS").getString("TEXT"));
		receive(msg("SNAP_STATUS_INFORMATION").setConst("SNAP_STATUS", "NEW")
				.set("SNAP_DOWNLOAD_INFORMATION", msg("SNAP_DOWNLOAD_INFORMATION").setLong("FOTO_ID", 42)));
		// Sizing, validating and painting into an off-screen image lays the panel out before its
		// sprites are searched.
		panel.setSize(400, 300);
		panel.validate();
		panel.inhalt.paint(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB).getGraphics());
		TextPanelSprite snap = null;
		for (Sprite s : frame.stage.getSprites())
			if (String.valueOf(s.getID()).startsWith("snap")) snap = (TextPanelSprite) s;
		assertTrue(snap.isVisible());
		assertTrue(snap.getPanel().rawPrintedText.contains("{button}Erlauben||call|/embeddedSnap 42:ok"));
		// it shows its first line, with no scroll bar of its own taking room
		assertEquals(0, snap.getPanel().inhalt.getDelta());
		assertEquals(snap.getPanel().getWidth(), snap.getPanel().inhalt.getWidth());
	}
}
