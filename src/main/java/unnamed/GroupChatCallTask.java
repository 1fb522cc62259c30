/*
 * Holds one reflective call on a GroupChat so that it can be run later as a Runnable.
 */
package unnamed;

import base.GroupChat;

import java.lang.reflect.Method;

public final class GroupChatCallTask implements Runnable {

	private final GroupChat groupChat;
	private final Method method;
	private final Object[] args;
	
	public GroupChatCallTask(GroupChat groupChat, Method method, Object[] args) {
		this.groupChat = groupChat;
		this.method = method;
		this.args = args;
	}

	@Override
	public void run() {
		try {
			method.invoke(groupChat, args);
		} catch (Exception e) {
			// Any failure from the invocation is logged through the chat with the method name and
			// is not rethrown.
			groupChat.log("jsPr", e, method.getName());
		}
	}
	
}
