/*
 * Dynamic-proxy handler that wraps each call on the proxy in a GroupChatCallTask and hands it to
 * the JS call executor, instead of invoking the method directly.
 */
package unnamed;

import base.GroupChat;
import base.JsProxyCallHandler$IOException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public final class GroupChatInvocationHandler implements InvocationHandler {

	private final GroupChat groupChat;
	
	public GroupChatInvocationHandler(GroupChat groupChat) {
		this.groupChat = groupChat;
	}
	
	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		try {
			AppletUtils.runOnJsCallExecutor(new GroupChatCallTask(groupChat, method, args));
			// Returns null without waiting for the queued call, so callers never receive a result
			// from the target method.
			return null;
		} catch (JsProxyCallHandler$IOException e) {
			return null;
		}
	}

}
