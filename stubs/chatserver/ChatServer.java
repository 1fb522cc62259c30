// Stand-in for the real chat server, which can't be had here. It listens on one port for the
// client's chat connections (a first byte 0x00, then frames of base.module.BaseProtocol messages of
// the built-in definition /protocol.txt: handshake, login, channels, public and private lines) and
// for its plain HTTP requests (the channel category list, blank images and silent sounds).
// Start: java -cp <classes and libs> chatserver.ChatServer <port>
package chatserver;

import base.GroupChat;
import base.module.BaseProtocol;
import unnamed.AppletUtils;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public class ChatServer {

	private static final String DEFAULT_CHANNEL = "Lobby";
	private static final String CATEGORY_PATH = "/rest/channel_category/list/";

	private final BaseProtocol protocol = new BaseProtocol();
	private final String definition;
	/** The users logged in, by lower-case nick. */
	private final Map<String, User> online = new HashMap<>();
	/** The members of each channel, in order of joining. */
	private final Map<String, List<User>> channels = new LinkedHashMap<>();
	private final byte[] blankImage;
	private final byte[] silentSound;

	public static void main(String[] args) throws IOException {
		new ChatServer().serve(args.length > 0 ? Integer.parseInt(args[0]) : 2710);
	}

	private ChatServer() throws IOException {
		try (InputStream in = ChatServer.class.getResourceAsStream("/protocol.txt")) {
			definition = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		protocol.updateDefinition(definition);

		ByteArrayOutputStream image = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB), "png", image);
		blankImage = image.toByteArray();
		// a tenth of a second of silence, 8 kHz 16 bit mono
		ByteArrayOutputStream sound = new ByteArrayOutputStream();
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[1600]),
				new AudioFormat(8000, 16, 1, true, false), 800), AudioFileFormat.Type.WAVE, sound);
		silentSound = sound.toByteArray();
	}

	private void serve(int port) throws IOException {
		try (ServerSocket server = new ServerSocket(port)) {
			log("listening on port " + port + ", protocol hash " + protocol.getVersionHash());
			while (true) {
				Socket socket = server.accept();
				new Thread(() -> handle(socket), "connection " + socket.getPort()).start();
			}
		}
	}

	/**
	 * A first byte 0x00 marks a chat connection, a letter an HTTP request; any other byte is taken
	 * as the first frame of a client that sends no first byte.
	 */
	private void handle(Socket socket) {
		User user = new User(socket);
		try (socket) {
			InputStream in = new BufferedInputStream(socket.getInputStream());
			int first = in.read();
			if (first >= 'A' && first <= 'Z') {
				http(first, in, socket.getOutputStream());
				return;
			}
			for (int b = first == 0 ? in.read() : first; b >= 0; b = in.read()) {
				byte[] frame = readFrame(b, in);
				synchronized (this) {
					try {
						treat(user, protocol.decode(frame));
					} catch (RuntimeException e) {
						log("frame of " + frame.length + " bytes from " + user.nick + " ignored: " + e);
					}
				}
			}
		} catch (IOException e) {
			log("connection of " + user.nick + ": " + e);
		} finally {
			synchronized (this) {
				logout(user);
			}
		}
	}

	/**
	 * The payload of one frame, read as ProtocolConnection.readFrame reads it; the inverse of
	 * GroupChat.getSizeBytes.
	 */
	private static byte[] readFrame(int first, InputStream in) throws IOException {
		int length = first + 1;
		if (first >= 0x80) {
			length = (first & 31) + 1;
			for (int i = 0; i < (first >> 5 & 3); i++) {
				int b = in.read();
				if (b < 0) {
					throw new EOFException();
				}
				length += b << (8 * i + 5);
			}
		}
		byte[] data = new byte[length];
		if (in.readNBytes(data, 0, length) < length) {
			throw new EOFException();
		}
		return data;
	}

	private void treat(User user, BaseProtocol message) {
		String channel = message.getString("CHANNEL_NAME");
		if (message.isType("CONFIRM_PROTOCOL_HASH")) {
			if (protocol.getVersionHash().equals(Long.toString(message.getLong("PROTOCOL_HASH")))) {
				user.send(create("PROTOCOL_CONFIRMED"));
			} else {
				user.send(create("CHANGE_PROTOCOL").setString("PROTOCOL_DATA", definition));
			}
		} else if (message.isType("LOGIN")) {
			login(user, message.getString("NICK"), channel);
		} else if (user.nick != null && message.isType("LEAVE_CHANNEL")) {
			leave(user, channel, null);
		} else if (user.nick != null && message.isType("CHAT_INPUT")) {
			chat(user, channel, message.getString("TEXT"));
		} else if (user.nick != null && message.isType("TYPING_NOTIFICATION")) {
			typing(user, message.getArray("NICKNAME"));
		} else {
			log("ignored from " + user.nick + ": " + message.getTypeName() + " " + message.getValues());
		}
	}

	/**
	 * A nick that is online on another connection is refused. A second login on the same
	 * connection joins one more channel; a login without CHANNEL_NAME joins none.
	 */
	private void login(User user, String nick, String channel) {
		nick = (nick == null) ? "" : nick.trim();
		User other = online.get(nick.toLowerCase());
		String refusal = nick.isEmpty() ? "Please enter a nick."
				: (other != null && other != user) ? "The nick " + nick + " is already online."
				: (user.nick != null && other != user) ? "You are already logged in as " + user.nick + "."
				: null;
		if (refusal != null) {
			log("login of " + nick + " refused: " + refusal);
			user.send(create("NICKNAME_INVALID").setString("TEXT", refusal));
			return;
		}
		if (user.nick == null) {
			user.nick = nick;
			online.put(nick.toLowerCase(), user);
			log(nick + " logged in");
		}
		if (channel != null) {
			join(user, channel.trim().isEmpty() ? DEFAULT_CHANNEL : channel.trim(), null);
		}
	}

	private List<User> members(String channel) {
		List<User> members = channels.get(channel);
		return (members == null) ? Collections.emptyList() : members;
	}

	private void join(User user, String channel, String from) {
		List<User> members = channels.computeIfAbsent(channel, c -> new ArrayList<>());
		if (!members.contains(user)) {
			BaseProtocol joined = create("USER_JOINED").setString("CHANNEL_NAME", channel)
					.setString("NICK", user.nick).setString("FROM_CHANNEL", from);
			for (User member : members) {
				member.send(joined);
			}
			members.add(user);
		}
		BaseProtocol list = create("CHANNEL_JOINED").setString("CHANNEL_NAME", channel).setString("NICK", user.nick);
		for (User member : members) {
			list.addToArray("NICKNAME", member.nick);
		}
		user.send(list);
	}

	/**
	 * USER_LEFT goes to everyone in the channel, the one who leaves included.
	 */
	private void leave(User user, String channel, String to) {
		List<User> members = members(channel);
		if (!members.contains(user)) {
			return;
		}
		BaseProtocol left = create("USER_LEFT").setString("CHANNEL_NAME", channel)
				.setString("NICK", user.nick).setString("TO_CHANNEL", to);
		for (User member : members) {
			member.send(left);
		}
		members.remove(user);
		if (members.isEmpty()) {
			channels.remove(channel);
		}
	}

	private void logout(User user) {
		if (user.nick != null) {
			for (String channel : new ArrayList<>(channels.keySet())) {
				leave(user, channel, null);
			}
			online.remove(user.nick.toLowerCase());
			log(user.nick + " is gone");
		}
	}

	private void chat(User user, String channel, String text) {
		if (text.startsWith("/")) {
			// a link's command may carry the client's session part: "/go sid~sidebar:Pond" is "/go Pond"
			text = AppletUtils.stripSessionIdFromArgs(text);
		}
		if (text.startsWith("/p ")) {
			privately(user, channel, text.substring(3));
		} else if (text.startsWith("/go ") && !text.substring(4).trim().replaceFirst("^\\+", "").isEmpty()) {
			String to = text.substring(4).trim();
			String from = members(channel).contains(user) ? channel : null;
			if (to.startsWith("+")) {
				// "+": the channel in a window of its own, the user stays where he is
				join(user, to.substring(1), null);
				return;
			}
			if (!to.equals(from)) {
				leave(user, channel, to);
			}
			join(user, to, from);
		} else if (text.startsWith("/")) {
			log("command of " + user.nick + " ignored: " + text);
		} else if (members(channel).contains(user)) {
			BaseProtocol line = create("PUBLIC_MESSAGE").setString("CHANNEL_NAME", channel)
					.setString("NICK", user.nick).setString("TEXT", text);
			for (User member : members(channel)) {
				member.send(line);
			}
		} else {
			log(user.nick + " is not in channel " + channel + ", ignored: " + text);
		}
	}

	/**
	 * "nick1,nick2:text" goes to the recipients online and back to the sender; each unknown
	 * recipient is named to the sender in a SERVER_TEXT.
	 */
	private void privately(User user, String channel, String text) {
		int colon = text.indexOf(':');
		if (colon < 0) {
			user.send(serverText(channel, "Write /p nick1,nick2:text"));
			return;
		}
		BaseProtocol message = create("PRIVATE_MESSAGE").setString("CHANNEL_NAME", channel)
				.setString("NICK", user.nick).setString("TEXT", text.substring(colon + 1));
		Set<User> receivers = new LinkedHashSet<>();
		for (String nick : text.substring(0, colon).split(",")) {
			User receiver = online.get(nick.trim().toLowerCase());
			if (receiver == null) {
				if (!nick.isBlank()) {
					user.send(serverText(channel, nick.trim() + " is not online."));
				}
			} else if (receiver != user && receivers.add(receiver)) {
				message.addToArray("NICKNAME", receiver.nick);
			}
		}
		if (!receivers.isEmpty()) {
			receivers.add(user);
			for (User receiver : receivers) {
				receiver.send(message);
			}
		}
	}

	/**
	 * Each recipient online hears that the sender types, with the sender and all recipients in
	 * NICKNAME (its own nick included): the nicks of the private chat at its end.
	 */
	private void typing(User user, List<?> nicks) {
		BaseProtocol notice = create("TYPING_NOTIFICATION");
		notice.addToArray("NICKNAME", user.nick);
		for (Object nick : nicks) {
			notice.addToArray("NICKNAME", nick);
		}
		for (Object nick : nicks) {
			User receiver = online.get(((String) nick).toLowerCase());
			if (receiver != null && receiver != user) {
				receiver.send(notice);
			}
		}
	}

	private BaseProtocol create(String type) {
		return protocol.newProtocol(type);
	}

	private BaseProtocol serverText(String channel, String text) {
		return create("SERVER_TEXT").setString("CHANNEL_NAME", channel).setString("TEXT", text);
	}

	/**
	 * The category list has one category per channel, the default channel first; images are a
	 * blank 1x1 PNG, sounds a silent WAV, anything else is not found.
	 */
	private void http(int first, InputStream in, OutputStream out) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.ISO_8859_1));
		String[] request = ((char) first + reader.readLine()).split(" ");
		String header;
		do {
			header = reader.readLine();
		} while (header != null && !header.isEmpty());
		String path = (request.length > 1) ? request[1].split("\\?")[0] : "/";
		String lower = path.toLowerCase();
		String type = "text/plain";
		byte[] body = null;
		if (path.startsWith(CATEGORY_PATH)) {
			StringBuilder json = new StringBuilder("{\"categories\":[");
			synchronized (this) {
				Set<String> names = new LinkedHashSet<>();
				names.add(DEFAULT_CHANNEL);
				names.addAll(channels.keySet());
				int id = 0;
				for (String name : names) {
					json.append(id == 0 ? "" : ",").append("{\"name\":\"")
							.append(name.replace("\\", "\\\\").replace("\"", "\\\"")).append("\",\"id\":").append(++id).append('}');
				}
			}
			type = "application/json";
			body = json.append("]}").toString().getBytes(StandardCharsets.UTF_8);
		} else if (lower.matches(".*\\.(au|wav|aiff?|snd|mid)")) {
			type = "audio/wav";
			body = silentSound;
		} else if (lower.matches(".*\\.(png|gif|jpe?g|bmp|img)")) {
			type = "image/png";
			body = blankImage;
		}
		log("HTTP " + request[0] + " " + path + ": " + (body == null ? "not found" : type));
		out.write(("HTTP/1.0 " + (body == null ? "404 Not Found" : "200 OK") + "\r\nContent-Type: " + type
				+ "\r\nContent-Length: " + (body == null ? 0 : body.length) + "\r\nConnection: close\r\n\r\n")
				.getBytes(StandardCharsets.ISO_8859_1));
		if (body != null && !request[0].equals("HEAD")) {
			out.write(body);
		}
		out.flush();
	}

	private static void log(String text) {
		System.out.println("[chatserver] " + text);
	}

	private class User {
		private final Socket socket;
		private String nick;

		User(Socket socket) {
			this.socket = socket;
		}

		/**
		 * One frame: GroupChat.getSizeBytes of the payload, then the payload.
		 */
		void send(BaseProtocol message) {
			if (socket.isClosed()) {
				return;
			}
			byte[] data = protocol.encodeInArray(message);
			try {
				OutputStream out = socket.getOutputStream();
				out.write(GroupChat.getSizeBytes(data.length));
				out.write(data);
				out.flush();
			} catch (IOException e) {
				log("could not write to " + nick + ": " + e);
			}
		}
	}
}
