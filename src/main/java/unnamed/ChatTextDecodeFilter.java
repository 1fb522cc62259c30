/*
 * Follows path through nested Protocol objects and replaces the string under its last key with the
 * chat's StaticTextDecoder result. It returns the outer message, or null when decoding yields
 * null.
 */
package unnamed;

import base.GroupChat;
import base.StaticTextDecoder;
import base.module.Protocol;

public class ChatTextDecodeFilter implements Protocol.Filter {
	
	private final GroupChat chat;
	private final String[] path;
	
	public ChatTextDecodeFilter(GroupChat chat, String[] path) {
		this.chat = chat;
		this.path = path;
	}
	
	@Override
	public Object filter(Object data) {
		final StaticTextDecoder textDecoder = chat.getStaticTextDecoder();
		final Protocol protocol = (Protocol) data;
		Protocol working = protocol;
		
		// All elements except the last name nested levels, so path needs at least one element.
		for (int i = 0; i < path.length - 1; i++) {
			working = working.get_2(path[i]);
		}
		final String key = path[path.length - 1];
		final String decoded = textDecoder.decode(working.getString(key));
		if (decoded == null) {
			return null;
		} else {
			working.setString(key, decoded);
			return protocol;
		}		
	}
	
}
