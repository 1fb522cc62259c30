/*
 * Declares the calls a bridge must accept: login attempts, channel-list and category changes,
 * focus return, logout, and an event handler that takes an event and an sid.
 */
package unnamed;

public interface JsBridge {
	boolean hasActiveGroupsIntern();
	void tryAutoLoginAsyncIntern(String channelName, String password);
	void tryAutoLoginWithoutJoinIntern(String channelName, String password);
	void setChannelListHoverColorIntern(String color);
	void changeCategoryIntern(Integer category);
	void setSuggestedChannelIntern(String channelName);
	void returnFocusIntern();
	void handleEventFromJS(String event, String sid);
	void logoutIntern();
}
