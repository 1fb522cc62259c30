package com.knuddels.util;

import com.google.protobuf.Any;
import com.google.protobuf.Message;
import com.knuddels.core.protocol.Token;

/**
 * Helpers for the protobuf messages of the websocket transport.
 */
public class ProtoBuf {

	/** The message packed in a Token: the bytes of one websocket frame. */
	public static byte[] packInToken(Message message) {
		// Any.pack records the message's type URL with it, so the receiver can unpack it by type.
		return Token.newBuilder().setMessage(Any.pack(message)).build().toByteArray();
	}
}
