package unnamed;

/**
 * The areas of a channel window's stage, each with its base z-index: sprites of an area use it
 * plus a small offset, so the areas later in this list are painted over the earlier ones (the
 * input row's buttons, NICKLIST, lie on its background, TEXT_INPUT - 2).
 */
public enum PanelArea {
	CHAT_AREA(100), TEXT_INPUT(200), NICKLIST(300), CHANNEL_HEADER(400), SIDEBAR(500), VOTE_BOX(1000),
	WEBVIEW(2000), CHANNEL_SELECTION(5000), RECONNECT_BUTTON(10000);

	private final int zIndex;

	private PanelArea(int zIndex) {
		this.zIndex = zIndex;
	}

	/**
	 * getId, getLayer and getPriorityOffset all return the same base z-index.
	 */
	public int getId() {
		return zIndex;
	}

	public int getLayer() {
		return zIndex;
	}

	public int getPriorityOffset() {
		return zIndex;
	}
}
