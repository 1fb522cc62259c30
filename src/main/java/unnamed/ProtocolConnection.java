/*
 * Keeps one TCP connection to a chat server and exchanges length-prefixed protocol frames over it.
 * start launches a daemon thread whose run calls connect. connect opens a socket to the first port
 * in the array, optionally writes one zero byte, and announces the local protocol hash. The thread
 * then decodes frames from readFrame, lets handleProtocolMessage consume updates and
 * confirmations, passes other messages to the listener, and sleeps readDelay milliseconds between
 * reads. Read or write failures end in disconnect, which clears the flag and notifies the
 * listener.
 */
package unnamed;

import base.GroupChat;
import base.module.Connection$ParseException;
import base.module.Protocol;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.Socket;

public class ProtocolConnection implements Runnable {

    private static final boolean verbose = false;
    private Thread thread;
    private Socket socket;
    /**
     * Read by the reader loop and by send on other threads, hence volatile; only disconnect sets
     * it to false.
     */
    private volatile boolean connected;
    private final Protocol protocol;
    private InputStream input;
    private OutputStream output;

    private long connectTime;
    private long lastActivityTime;
    private long lastReadTime;
    private boolean paused;
    private final String host;
    private final int[] ports;
    private int localPort;
    private String localAddress;
    private final ConnectionListener listener;
    /**
     * Pause in milliseconds after each received frame; zero or a negative value disables it.
     */
    private long readDelay = 60;
    private final boolean sendFirstByte;

    public ProtocolConnection(Protocol protocol, String host, int[] ports,
	    ConnectionListener listener) {
	this(protocol, host, ports, listener, false);
    }

    public ProtocolConnection(Protocol protocol, String host, int[] ports,
	    ConnectionListener listener, boolean sendFirstByte) {
	this.protocol = protocol;
	this.host = host;
	this.ports = ports;
	this.listener = listener;
	this.sendFirstByte = sendFirstByte;
    }

    public void setReadDelay(long readDelay) {
	try {
	    this.readDelay = readDelay;
	} catch (Connection$ParseException e) {
	}
    }

    public synchronized void start() {
	if (thread == null) {
	    thread = new Thread(this, "Connection-Thread");
	    thread.setDaemon(true);
	    thread.start();
	}
    }

    public synchronized boolean connect() {
	// -1: not tried, 0: connected, 1: no route, 2: connect exception, 3: error
	int state = -1;

	if (!connected) {
	    lastReadTime = lastActivityTime = connectTime = 0;
	    paused = false;
	    localPort = 0;

	    try {
		GroupChat.out("Opening connection to " + host + " on port "
			+ ports[0]);
		socket = new Socket(host, ports[0]);
		input = socket.getInputStream();
		output = socket.getOutputStream();
		localPort = socket.getLocalPort();
		localAddress = socket.getLocalAddress().getHostAddress();
		state = 0;
	    } catch (NoRouteToHostException e) {
		GroupChat.out("NoRouteToHost " + e);
		state = 1;
	    } catch (ConnectException e) {
		GroupChat.out("ConnectException " + e);
		state = 2;
	    } catch (IOException e) {
		e.printStackTrace();
		GroupChat.out("IOException " + e);
		state = 3;
	    } catch (SecurityException e) {
		e.printStackTrace();
		GroupChat.out("SecurityException " + e);
		state = 3;
	    }

	    if (state == 0) {
		connectTime = lastActivityTime = System.currentTimeMillis();
		connected = true;
	    }
	}

	// If already connected, no socket is opened, state stays -1 and is mapped to success, so the
	// first byte and the hash are sent again on the existing socket.
	if (state < 0) {
	    if (connected) {
		state = 0;
	    } else {
		state = 3;
	    }
	}

	if (state == 0) {
	    if (sendFirstByte) {
		try {
		    output.write(new byte[] { (byte) 0x00 });
		} catch (IOException e) {
		    GroupChat.out("ERROR: could not write firstSpecialByte : " + e);
		    return false;
		}
	    }
	    sendProtocolHash();
	} else {
	    disconnect();
	    listener.onConnectFailed();
	}

	return state == 0;
    }

    private final void sendProtocolHash() {
	try {
	    // publish my protocol hash
	    Protocol confirm = protocol.newProtocol("CONFIRM_PROTOCOL_HASH");
	    confirm.setLong("PROTOCOL_HASH",
		    Long.parseLong(protocol.getVersionHash()));
	    send(confirm);
	} catch (Connection$ParseException e) {
	}
    }

    public boolean send(Protocol protocol) {

	if (!connected) {
	    return false;
	}

	try {
	    lastActivityTime = System.currentTimeMillis();
	    byte[] data = this.protocol.encodeInArray(protocol);
	    // not the protocol size, but the payload without the size
	    // bytes !
	    byte[] numBytes = GroupChat.getSizeBytes(data.length);
	    byte[] d = new byte[numBytes.length + data.length];

	    System.arraycopy(numBytes, 0, d, 0, numBytes.length);
	    System.arraycopy(data, 0, d, numBytes.length, data.length);

	    // While paused, the frame is dropped but the call still reports success.
	    if (!paused) {
		output.write(d);
	    }
	    return true;
	} catch (IOException e) {
	    GroupChat.out("ERROR: could not write to the net: " + e);
	    disconnect();
	}

	return false;
    }

    public void disconnect() {
	connected = false;

	try {
	    // The socket may be null if it was never opened, or closing may fail; either exception is
	    // ignored so the listener is still told.
	    socket.close();
	} catch (Exception ee) {
	}

	try {
	    listener.onDisconnected();
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /**
     * Helper for the protocol handler
     */
    private static byte[] readFrame(InputStream input) throws IOException {
	byte[] data = null;

	int first = input.read();
	if (first < 0) {
	    throw new EOFException();
	}

	// The first byte, read as signed, selects the format. A value from 0 to 127 means a payload of
	// that value plus one, so 0x05 gives 6 bytes. A negative byte contributes its low five bits
	// plus one, and bits 5 and 6 give the count of further length bytes. Each further byte adds
	// its value shifted by 5, 13, then 21 bits, e.g. 0xA3 then 0x02 gives 4 + (2 << 5) = 68.
	int payloadLen = (byte) first;

	if (payloadLen >= 0) {
	    payloadLen++;
	} else {
	    int off = (payloadLen & 31) + 1;
	    int numbyte = ((payloadLen & (3 << 5)) >>> 5) + 1;

	    payloadLen = off;

	    for (int i = 1; i < numbyte; i++) {
		int in = input.read();
		if (in < 0) {
		    throw new EOFException();
		}
		payloadLen += in << ((i - 1 << 3) + 5);
	    }

	}
	data = new byte[0];

	if (payloadLen > 0) {
	    // grow the buffer only as the payload actually arrives
	    byte[] chunk = new byte[Math.min(payloadLen, 8192)];
	    ByteArrayOutputStream collected = new ByteArrayOutputStream(chunk.length);
	    int remaining = payloadLen;

	    // Reads at most 8192 bytes at a time until exactly payloadLen bytes are collected; a
	    // stream that ends early raises EOFException.
	    while (remaining > 0) {
		int n = input.read(chunk, 0, Math.min(remaining, chunk.length));
		if (n < 0) {
		    throw new EOFException();
		}
		collected.write(chunk, 0, n);
		remaining -= n;
	    }
	    data = collected.toByteArray();

	}

	return data;
    }

    @Override
    public void run() {
	if (connect()) {
	    while (connected) {

		try {

		    Protocol protocol = this.protocol
			    .decode(readFrame(input));

		    if (!handleProtocolMessage(protocol)) {
			listener.onMessage(protocol);
		    }

		    if (readDelay > 0) {
			Thread.sleep(readDelay);
		    }
		} catch (Exception e) {
		    e.printStackTrace();
		    disconnect();
		}

	    }
	}
    }

    /**
     * Let the ProtocolConnection handle generic Tasks, return true if handled
     * the message
     */
    private final boolean handleProtocolMessage(Protocol message) {
	try {
	    // A definition update also counts as confirmation and calls onConfirmed, just as
	    // PROTOCOL_CONFIRMED does.
	    if (message.isType("CHANGE_PROTOCOL")) {
		protocol.updateDefinition(message
			.getString("PROTOCOL_DATA"));
		System.out.println("Protocol Update: "+protocol.getVersionHash());
	    } else if (!message.isType("PROTOCOL_CONFIRMED")) {
		return false;
	    }
	    listener.onConfirmed();
	    return true;
	} catch (Connection$ParseException e) {
	}
	return false;
    }

    public boolean isStarted() {
	try {
	    // True only while the thread exists but no connection is up, i.e. before connect succeeds
	    // or after disconnect.
	    return thread != null && !connected;
	} catch (Connection$ParseException e) {
	}
	return false;
    }

}
