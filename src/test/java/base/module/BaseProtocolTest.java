package base.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import org.junit.Test;

public class BaseProtocolTest {

	static String builtIn() throws IOException {
		try (InputStream in = BaseProtocol.class.getResourceAsStream("/protocol.txt")) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static BaseProtocol transcoder() throws IOException {
		BaseProtocol transcoder = new BaseProtocol();
		transcoder.updateDefinition(builtIn());
		return transcoder;
	}

	/** Messages of the built-in definition that use each of its value types between them. */
	private static BaseProtocol[] samples(BaseProtocol t) {
		BaseProtocol button = t.newProtocol("CHANNEL_BUTTON").set("INDEX_BYTE", Byte.valueOf((byte) -3))
				.setString("NAME", "Caf\u00e9 \u4e2d\u0000").setInt("BADGE_COUNT", -70000)
				.set("DIMENSION", t.newProtocol("DIMENSION").setShort("WIDTH", (short) 300).setShort("HEIGHT", (short) -2));
		button.addToArray("SHOW_IN", "PP_WINDOW");
		button.addToArray("SHOW_IN", "NORMAL_CHANNEL");

		BaseProtocol publishers = t.newProtocol("VIDEO_PUBLISHER_LIST").setString("CHANNEL_NAME", "Lobby");
		publishers.addToArray("VIDEO_PUBLISHER_INFO", t.newProtocol("VIDEO_PUBLISHER_INFO").setString("NICK", "alice")
				.setLong("UID", Long.MIN_VALUE + 5).setFloat("AUDIO_VOLUME", 0.75f).setConst("VIDEO_STATE", "ON"));
		publishers.addToArray("VIDEO_PUBLISHER_INFO", t.newProtocol("VIDEO_PUBLISHER_INFO").setString("NICK", ""));

		BaseProtocol download = t.newProtocol("SNAP_DOWNLOAD_INFORMATION").setLong("FOTO_ID", 1234567890123L);
		download.addToArray("SNAP_MAGIC_INFO_BYTE", Byte.valueOf((byte) 0xFF));
		download.addToArray("SNAP_MAGIC_INFO_BYTE", Byte.valueOf((byte) 1));
		BaseProtocol snap = t.newProtocol("SNAP_STATUS_INFORMATION").set("SNAP_DOWNLOAD_INFORMATION", download)
				.setConst("SNAP_STATUS", "YES");

		BaseProtocol decode = t.newProtocol("REQUEST_DECODE");
		decode.addToArray("SHORT_ID", Short.valueOf((short) -1));
		decode.addToArray("SHORT_ID", Short.valueOf((short) 513));

		BaseProtocol ids = t.newProtocol("VIDEO_SPECIAL_PUBLISHER_COPY_IDS");
		ids.addToArray("UID", Long.valueOf(-1));

		return new BaseProtocol[] { button, publishers, snap, decode, ids,
				t.newProtocol("VIDEO_PUSH_TO_TALK").setBoolean("PRESSED", true).setLong("UID", 0),
				t.newProtocol("PROTOCOL_CONFIRMED") };
	}

	/** The type and every value with its class, nested messages and arrays included. */
	private static String describe(Object value) {
		if (value instanceof BaseProtocol) {
			return ((BaseProtocol) value).getTypeName() + describe(((BaseProtocol) value).getValues());
		}
		if (value instanceof Map) {
			StringBuilder s = new StringBuilder("{");
			for (Map.Entry<?, ?> e : new TreeMap<Object, Object>((Map<?, ?>) value).entrySet()) {
				s.append(e.getKey()).append('=').append(describe(e.getValue())).append(' ');
			}
			return s.append('}').toString();
		}
		if (value instanceof Vector) {
			StringBuilder s = new StringBuilder("[");
			for (Object element : (Vector<?>) value) {
				s.append(describe(element)).append(' ');
			}
			return s.append(']').toString();
		}
		return value.getClass().getSimpleName() + ":" + value;
	}

	@Test
	public void messagesRoundTripInBinaryAndStringForm() throws IOException {
		BaseProtocol t = transcoder();
		t.binaryPrefix = new char[] { '\u00ff', 'b' };

		for (BaseProtocol message : samples(t)) {
			assertEquals(describe(message), describe(t.decode(t.encodeInArray(message))));

			String s = t.encodeInString(message);
			assertTrue(s.startsWith("\u00ffb"));
			assertEquals(describe(message), describe(t.decode(s, t.binaryPrefix.length)));
		}
	}

	@Test
	public void changeProtocolReplacesTheDefinitionAndABadOneLeavesIt() throws IOException {
		BaseProtocol t = transcoder();
		String oldHash = t.getVersionHash();
		BaseProtocol notice = t.newProtocol("EXTRA_NOTICE").setString("TEXT", "hi");
		try {
			t.encodeInArray(notice);
			fail("EXTRA_NOTICE is not in the built-in definition");
		} catch (ProtocolFault expected) {
		}

		String serverDefinition = builtIn() + "EXTRA_NOTICE TEXT:string\n";
		BaseProtocol change = t.decode(t.encodeInArray(t.newProtocol("CHANGE_PROTOCOL").setString("PROTOCOL_DATA", serverDefinition)));
		t.updateDefinition(change.getString("PROTOCOL_DATA"));

		String newHash = t.getVersionHash();
		assertNotEquals(oldHash, newHash);
		assertEquals("hi", t.decode(t.encodeInArray(notice)).getString("TEXT"));

		String[] bad = { "CONFIRM_PROTOCOL_HASH PROTOCOL_HASH:long\nPROTOCOL_CONFIRMED\nCHANGE_PROTOCOL PROTOCOL_DATA:nokind",
				"FIRST X:string\n" + builtIn(), builtIn() + "enum\n", builtIn() + "LOGIN TEXT:string\n" };
		for (String definition : bad) {
			try {
				t.updateDefinition(definition);
				fail(definition);
			} catch (ProtocolFault expected) {
			}
			assertEquals(newHash, t.getVersionHash());
			assertEquals("hi", t.decode(t.encodeInArray(notice)).getString("TEXT"));
			assertNull(Protocol.getTranscoder(definition));
		}
	}
}
