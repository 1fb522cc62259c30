/*
 * Carries a byte stream over plain HTTP requests: a connect reply is read byte by byte, and each
 * exhausted reply triggers a new connect. Outgoing data passes through enqueue into pendingChunks,
 * which the daemon worker sends as send requests until connected drops. The worker starts only
 * when a connect reply delivers the first stream id. readLock guards the reply stream and the
 * stream id, and every request parameter encodes each byte as two letters from A to P.
 */
package unnamed;

import base.GroupChat;
import base.HTTPSocket$NullPointerException;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Vector;

// input stream tunnelled over HTTP requests (connect/read/send/disconnect); a worker thread sends the queued chunks
public class HttpStreamInputStream extends InputStream implements Runnable {
	
	private static final byte STATUS_ERROR = 0;
	private static final byte STATUS_OK = 1;
	
	private URL baseUrl;
	private String baseUrlText;
	
	/**
	 * Starts as a random value. read advances it by one per delivered byte, and it is compared
	 * with readPosition and lastSentId.
	 */
	private volatile long sessionId;
	private volatile long readPosition;
	private volatile long lastSentId;
	private volatile long sendPosition;
	private volatile DataInputStream input;
	private volatile long streamId;
	private volatile int serverDelay;
	private volatile boolean connected;
	
	private Object writeLock = new Object();
	private Object readLock = new Object();
	private volatile long lastActivityTime;
	private Thread worker;
	private Vector pendingChunks;
	
	private final static int IDLE_TIMEOUT_MS = 240000;
	
	public HttpStreamInputStream(URL url, String baseUrlText) {
		this.baseUrl = url;
		this.baseUrlText = baseUrlText;
		final SecureRandom random = new SecureRandom();
		// Two non-negative ints below 10^9, one in each 32-bit half. The low one is non-negative,
		// so the OR cannot sign-extend over the high half.
		this.sessionId = (long) random.nextInt(1000000000) << 32
			| (long) random.nextInt(1000000000);
		this.sendPosition = sessionId;
		
		worker = new Thread(this);
		worker.setDaemon(true);
		pendingChunks = new Vector();
		connected = false;
	}
	
	public void close() throws IOException {
		// Prints the caller's stack before closing. Clearing connected ends both the read loop and
		// the worker loop.
		new RuntimeException().printStackTrace();
		connected = false;
		if (input != null)
			input.close();
	}
	
	private final boolean activate(long streamId) {
		synchronized(readLock) {
			// A different non-zero id from a later connect reply marks the stream disconnected.
			// The first id, accepted while none is stored, starts the worker thread.
			if (this.streamId != 0 && streamId != this.streamId) {
				return (connected = false);
			}
			boolean first = this.streamId == 0;
			this.streamId = streamId;
			connected = true;
			if (first) {
				worker.start();
			}
			return true;
		}
	}
	
	public boolean isConnected() {
		return connected;
	}
	
	// helpers
	
	private final StringBuffer newRequest(String action) {
		try {
			// Produces baseUrlText + "/" + action + "?"; the encoded parameters follow the
			// question mark with no separators.
			return new StringBuffer(baseUrlText).append("/")
				.append(action).append("?");
		} catch (HTTPSocket$NullPointerException ex) { }
		return null;
	}
	
	private final String buildConnectQuery() {
		try {
			StringBuffer query = newRequest("connect");
			appendByte(query, (byte) 0);
			appendLong(query, sessionId);
			return new String(query);
		} catch (HTTPSocket$NullPointerException ex) { }
		return null;
	}
	
	private final String buildReadQuery() {
		try {
			StringBuffer query = newRequest("read");
			appendLong(query, streamId);
			appendLong(query, sessionId);
			return new String(query);
		} catch (HTTPSocket$NullPointerException ex) { }
		return null;
	}
	
	private final String buildSendQuery(short length, byte[] data) {
		try {
			long sentId = sessionId;
			// Records the current sessionId, which needsFlush and hasUnsentData compare against.
			lastSentId = sentId;
			StringBuffer query = newRequest("send");
			appendLong(query, streamId);
			appendLong(query, sentId);
			appendLong(query, sendPosition);
			// Only the first length bytes of data are encoded; sendPending shifts the buffer so
			// these are the next unsent ones.
			appendShort(query, length);
			for (int i = 0; i < length; i++) {
				appendByte(query, data[i]);
			}
			return new String(query);
		} catch (HTTPSocket$NullPointerException ex) { }
		return null;
	}
	
	private final String buildDisconnectQuery() {
		try {
			StringBuffer query = newRequest("disconnect");
			appendLong(query, streamId);
			appendLong(query, sendPosition);
			return new String(query);
		} catch (HTTPSocket$NullPointerException ex) { }
		return null;
	}
	
	private final void appendByte(StringBuffer b, byte v) {
		try {
			// Each nibble becomes a letter from A to P: byte 0x3C gives "DM".
			b.append((char) ('A' + ((v >> 4) & 0xF)));
			b.append((char) ('A' + (v & 0xF)));
		} catch (HTTPSocket$NullPointerException ex) { }
	}
	
	private final void appendShort(StringBuffer query, short length) {
		try {
			appendByte(query, (byte) (length >> 8));
			appendByte(query, (byte) length);
		} catch (HTTPSocket$NullPointerException ex) { }
	}
	
	private final void appendLong(StringBuffer query, long every) {
		try {
			// Big-endian, highest byte first, 16 letters in all.
			for (int i = 56; i >= 0; i -= 8) {
				appendByte(query, (byte) (every >>> i));
			}
		} catch (HTTPSocket$NullPointerException ex) { }
	}
	
	// reading requests
	
	public boolean reconnect() {
		try {
			return openConnection(true);
		} catch (HTTPSocket$NullPointerException ex) {
			return false;
		}
	}
	
	private final boolean openConnection(boolean first) {
		synchronized(readLock) {
			try {
				String query = buildConnectQuery();
				URL url = new URL(baseUrl, query);
				// Connect reply layout: a status byte; on a first connect, an int serverDelay and
				// one ignored byte; then the stream id and, if activate accepts it, the starting
				// readPosition.
				input = new DataInputStream(url.openStream());
				if (input.read() == STATUS_OK) {
					if (first) {
						serverDelay = input.readInt();
						input.read();
					}
					if (activate(input.readLong())) {
						readPosition = input.readLong();
					}
				} else {
					connected = false;
				}
			} catch (Exception ex) {
				GroupChat.out("HTTP Connect: " + ex.toString());
				connected = false;
			}
			// Returns the current state; an exception marks the stream disconnected.
			return isConnected();
		}
	}
	
	public int read() throws IOException {
		synchronized(readLock) {
			while (isConnected()) {
				for (;;) {
					int result = input.read();
					if (result < 0) {
						break;
					}
					// Only the byte at position sessionId is delivered; earlier bytes are skipped.
					// With readPosition 10 and sessionId 12, the third byte read is returned.
					if (readPosition == sessionId) {
						sessionId++;
						readPosition++;
						return result;
					}
					// skip
					readPosition++;
					if (!isConnected() || result < 0) {
						return -1;
					}
				}
				// end of the current response: open a new one and go on reading
				openConnection(false);
			}
			return -1;
		}
	}
	
	// writing requests
	
	private final void sendPending() throws IOException, MalformedURLException {
		// Takes the oldest chunk; run calls this only when pendingChunks is not empty.
		byte[] bufferRef = (byte[]) pendingChunks.elementAt(0);
		pendingChunks.removeElementAt(0);
		
		int remain = bufferRef.length;
		int section;
		// A do-while, so an empty chunk from flushEmpty still sends one zero-length request. A
		// 5000-byte chunk goes out as 2048, 2048 and 904 bytes, with the rest shifted to the
		// array's front after each query is built.
		do {
			section = Math.min(remain, 2048);
			String query = buildSendQuery((short) section, bufferRef);
			System.arraycopy(bufferRef, section, bufferRef, 0, remain - section);
			remain -= section;
			URL url = new URL(baseUrl, query);
			
			DataInputStream urlIn = new DataInputStream(url.openStream());
			int status = urlIn.read();
			if (status == STATUS_OK) {
				lastActivityTime = System.currentTimeMillis();
				sendPosition += (long) section;
				urlIn.close();
			} else {
				// A non-OK status closes the stream and drops the rest of this chunk.
				System.out.println("STatus: " + status);
				close();
				urlIn.close();
				remain = 0;
			}
		} while (remain > 0);
	}
	
	private final void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException ex) { }
	}
	
	public void run() {
		try {
			while (isConnected()) {
				if (pendingChunks.size() == 0) {
					// enqueue's interrupt cuts this wait short, and sleep swallows the
					// InterruptedException.
					sleep(1000);
				} else {
					sendPending();
				}
				if (needsFlush()) {
					flushEmpty();
				}
			}
		} catch (MalformedURLException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			try {
				// Reached after any IO failure or loss of connection, so the reply stream is
				// closed either way.
				close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}
		
	
	private final boolean hasUnsentData() {
		return sessionId > lastSentId;
	}
	
	private final boolean isIdle() {
		return System.currentTimeMillis() - lastActivityTime > IDLE_TIMEOUT_MS;
	}
	
	private final boolean needsFlush() {
		try {
			// Flush when sessionId has moved more than serverDelay past lastSentId, or when data
			// is unsent and no send has succeeded for over 240000 ms.
			return sessionId - lastSentId > serverDelay
				|| hasUnsentData() && isIdle();
		} catch (HTTPSocket$NullPointerException ex) {
			return false;
		}
	}
	
	private final void flushEmpty() {
		try {
			enqueue(new byte[0]);
		} catch (HTTPSocket$NullPointerException ex) { }
	}
	
	public void enqueue(byte[] bufferRef) {
		synchronized(writeLock) {
			pendingChunks.addElement(bufferRef);
			// Wakes the worker from its idle sleep so the chunk does not wait up to a second.
			worker.interrupt();
		}
	}
	
}
