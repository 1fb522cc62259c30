/*
 * Carries a chat connection over a WebSocket whose binary frames are protobuf Token envelopes.
 * Outgoing bytes are wrapped in a NewProtocol message inside a Token. Each incoming Token is
 * either handled as a connection control message or unwrapped and queued, and readers consume the
 * queued bytes through a blocking InputStream. connectBlocking starts the handshake and waits for
 * the server's ConnectResponse. The connection id in that response is kept in a static field so
 * that a later socket can present it in its own ConnectRequest, and checkServer is a separate HTTP
 * probe.
 */
package unnamed;

import base.GroupChat;
import base.websocket.WebsocketConnection$Exception;

import com.google.protobuf.Any;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.knuddels.core.protocol.ConnectRequest;
import com.knuddels.core.protocol.ConnectResponse;
import com.knuddels.core.protocol.DisconnectRequest;
import com.knuddels.core.protocol.NewProtocol;
import com.knuddels.core.protocol.Token;
import com.knuddels.util.ProtoBuf;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.channels.NotYetConnectedException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;

public class ChatWebSocket extends WebSocketClient {
	private long reconnectDelay = 1000L;
    private long baseReconnectDelay = 1000L;
    private final GroupChat chat;
	private MessageInputStream messageStream;
	/**
	 * Released by the first ConnectResponse or DisconnectRequest; since it starts at 1 and is
	 * never replaced, later awaits on the same instance return at once.
	 */
	private CountDownLatch connectedLatch=new CountDownLatch(1);
	/**
	 * Static, so the id outlives this instance: the next onOpen in the process presents it until a
	 * bad-id response, a DisconnectRequest or resetConnectionId clears it.
	 */
	private static ByteString connectionId = null;
	/**
	 * Set by connectBlocking and read when the ConnectResponse arrives, to log how long the
	 * handshake took.
	 */
	private long connectStartNanos;

	static public Socket createTlsSocket()
	{
		Socket socket=null;
		try {
			// Passing null to init makes JSSE use its default key managers, trust managers and
			// random source; on any caught failure the trace is printed and null is returned.
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, null, null);
			SocketFactory factory=sc.getSocketFactory();
			socket=factory.createSocket();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (KeyManagementException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return socket;
	}


	public ChatWebSocket(URI socketuri, GroupChat chat) {
		super(socketuri, new Draft_6455());
		// Only wss URIs get the TLS socket; other schemes keep the library's default socket, and a
		// URI with no scheme makes getScheme return null so this call throws.
		if (socketuri.getScheme().equals("wss")) {
			setSocket(createTlsSocket());
		}

		messageStream=new MessageInputStream();
		this.chat = chat;
	}

	@Override
	public void onOpen(ServerHandshake shandshake) {
		try {
			// A random value from base up to just under six times base: with the 1000 ms base,
			// between 1000 and about 6000 ms.
			reconnectDelay = (long)(Math.random() * (baseReconnectDelay * 5) + baseReconnectDelay);

			ConnectRequest.Builder connect= ConnectRequest.newBuilder();
			// A stored id marks this open as a reconnect and hands the earlier id back to the
			// server.
			if(connectionId!=null) {
				connect.setWasAlreadyConnected(true);
                connect.setConnectionId(connectionId);
			} else {
				connect.setWasAlreadyConnected(false);
			}
            connect.setIsOldProtocol(true);

			// Calling super.send keeps the packed request away from the send(byte[]) override
			// below, which would wrap its argument in NewProtocol again.
			super.send(ProtoBuf.packInToken(connect.build()));
		} catch (WebsocketConnection$Exception throwable) {
		}
	}

	@Override
	public void onMessage(String arg0) {
		try {
			System.out.println("Message: " + arg0);
		} catch (WebsocketConnection$Exception throwable) {
		}
	}

	@Override
	public void onMessage(ByteBuffer message) {
		Token token = null;
		try {
			// The whole backing array is parsed as one Token; a payload that is neither a control
			// message nor NewProtocol fails to unpack, lands in the catch below, and is logged and
			// dropped.
			token = Token.parseFrom(message.array());
			if (token != null) {
				if (token.getMessage() != null) {
					// Normal message
					boolean wasControlMessage = handleControlMessage(token.getMessage());
					if (!wasControlMessage) {
						messageStream.enqueue(ByteBuffer.wrap(token.getMessage().unpack(NewProtocol.class).getData().toByteArray()));
					}
				} else {
					chat.log("Websocket", "Received something that is NOT a Token");
				}
			} else {
				chat.log("Websocket", "Received something that is NOT a Token: " + message.toString());
			}
		} catch (InvalidProtocolBufferException e) {
			chat.log("Websocket", "Error Parsing token " + e.getMessage());
			e.printStackTrace();
		}
	}

    /**
     * Handles control messages from the backend server
     * @param controlMessage
     * @return whether the message was a control message
     */
    private final boolean handleControlMessage(Any controlMessage) {
        if (controlMessage.is(ConnectResponse.class)) {

			// Nanoseconds to milliseconds: a start 250,000,000 ns earlier logs 250.
			long elapsed=(System.nanoTime()-this.connectStartNanos)/(1000*1000);
			chat.log("Websocket", "Connect Time elapsed: "+elapsed);

            try {
                com.knuddels.core.protocol.ConnectResponse cr = controlMessage.unpack(ConnectResponse.class);
                // Both branches release the latch; with the id cleared, a waiting connectBlocking
                // returns false.
                if (cr.getBadConnectionId()) {
                    // delete old connection id, set to null
                    chat.log("Websocket", "Bad Connectionid response, will reconnect");
					connectionId=null;
                    connectedLatch.countDown();
                } else {
                    connectionId = cr.getConnectionId();
                    chat.log("Websocket", "Connected");
                    connectedLatch.countDown();
                }
            } catch (InvalidProtocolBufferException ex) {
				chat.log("Websocket", "Error unpacking connectresponse "+ex.getMessage());
                ex.printStackTrace();
				// Released on an unpack failure too, so connectBlocking does not sit out the full
				// five seconds.
				connectedLatch.countDown();
            }
            return true;
        } else if (controlMessage.is(DisconnectRequest.class)) {
            try {
                DisconnectRequest dr = controlMessage.unpack(DisconnectRequest.class);
                // The fallback is requested before the disconnect below.
                if (dr.getMaybeFallback()) {
                    chat.fallBackFromWebsocket();
                }
            } catch (InvalidProtocolBufferException ex) {
                ex.printStackTrace();
            }
            // Dropping the id makes the next open a fresh connect, and releasing the latch lets a
            // pending connectBlocking return false.
            connectionId = null;
			connectedLatch.countDown();
            chat.disconnect();
            return true;
        } else {
            return false;
        }
    }

	@Override
	public void onClose(int arg0, String arg1, boolean arg2) {
		try {
			System.out.println("Connection Closed:" + arg1);
			// Ending the stream makes blocked readers of getInputStream receive -1.
			messageStream.close();
		} catch (WebsocketConnection$Exception throwable) {
		}
	}

	@Override
	public void onError(Exception ex) {
		try {
			System.err.println("Error in websocket");
			ex.printStackTrace();
		} catch (WebsocketConnection$Exception throwable) {
		}
	}

	public void sendBytes(byte[] msg) {
		try {
			// Each call becomes one NewProtocol message inside one Token; on any failure only the
			// input stream is ended, through close().
			final NewProtocol newprotocol=NewProtocol.newBuilder().setData(ByteString.copyFrom(msg)).build();
			super.send(ProtoBuf.packInToken(newprotocol));

		} catch (Exception e) {
			e.printStackTrace();
			close();
		}
	}

	/**
	 * Routes raw byte sends through sendBytes, so callers of the library's send(byte[]) also get
	 * the NewProtocol wrapping.
	 */
	@Override
	public void send(byte [] msg) throws NotYetConnectedException
	{
		try {
			sendBytes(msg);
		} catch (WebsocketConnection$Exception throwable) {
		}
	}

	/**
	 * True only if, when the wait ends, a connection id is known and the socket is OPEN. A
	 * five-second timeout is not treated on its own; the result still rests on those two checks at
	 * that moment.
	 */
	public boolean connectBlocking() throws InterruptedException {
		connectStartNanos=System.nanoTime();
		super.connect();
		connectedLatch.await(5, TimeUnit.SECONDS);
		if(connectionId!=null && this.getReadyState()== WebSocket.READYSTATE.OPEN) {
			return true;
		} else {
			return  false;
		}
	}

	/**
	 * Only ends the stream that getInputStream readers see; the WebSocket connection is not closed
	 * here.
	 */
	public void close() {
		try {
			messageStream.close();
		} catch (WebsocketConnection$Exception throwable) {
		}
	}

	public InputStream getInputStream() {
		return messageStream;
	}

	static public void resetConnectionId() {
		connectionId = null;
	}

	/**
	 * The version goes URL-encoded into the query string, with 2-second connect and read timeouts.
	 * The result is true only if the first response line is exactly "true"; an empty body gives a
	 * null line and false, as does any exception.
	 */
	public static boolean checkServer(String server, String version) {
		try {
			URL url = new URL(server + "?platform=applet&id=" + URLEncoder.encode(version, "utf-8"));
			URLConnection con = url.openConnection();
			con.setConnectTimeout(2000);
			con.setReadTimeout(2000);

			BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
			String inputLine = in.readLine();
			return "true".equals(inputLine);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * A message based InputStream with infinite length. No messages with length 0 are allowed
	 */
	public class MessageInputStream extends InputStream {
		/**
		 * Compared by identity in read, so a received one-byte message is never mistaken for the
		 * end.
		 */
		private final ByteBuffer endMarker = ByteBuffer.allocate(1);
		/**
		 * Holds at most 100 pending messages.
		 */
		private BlockingQueue<ByteBuffer> queue = new ArrayBlockingQueue<ByteBuffer>(100);
		private ByteArrayInputStream current = null;

		@Override
		public int read() throws IOException {
			try {
				// A new message is taken, blocking, only once the current one is used up, so one
				// message's bytes come out in order before the next. An empty message would give
				// nothing to read, and the read below would return -1 as if the stream had ended.
				if (current == null || current.available() < 1) {
					final ByteBuffer buffer = queue.take();
					if (buffer == endMarker) {
						// With current cleared, a read after the end marker blocks on the queue
						// again.
						current = null;
						return -1;
					}
					current = new ByteArrayInputStream(buffer.array());
				}

				return current.read();
			} catch (InterruptedException e) {
				e.printStackTrace();
				return -1;
			}
		}

		public void enqueue(ByteBuffer buffer) {
			try {
				// offer does not block: with 100 messages already queued it returns false and this
				// message is not stored.
				queue.offer(buffer);
			} catch (WebsocketConnection$Exception throwable) {
			}
		}

		@Override
		public void close() {
			try {
				// Clearing first leaves room for the marker even in a full queue and discards
				// unread messages, so the reader sees the end next.
				queue.clear();
				queue.offer(endMarker);
			} catch (WebsocketConnection$Exception throwable) {
			}
		}
	}
}
