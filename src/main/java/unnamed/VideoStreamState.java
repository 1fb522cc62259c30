package unnamed;

/**
 * State of a video publisher's stream, with the value the page script expects: a quoted string
 * literal, as VideochatProtocolEventHandler inserts it into the script as it is.
 */
public enum VideoStreamState {
	ON("'on'"), OFF("'off'");

	private final String jsValue;

	private VideoStreamState(String jsValue) {
		this.jsValue = jsValue;
	}

	/**
	 * Already quoted, so it goes into the script without added quotes.
	 */
	public String getJsValue() {
		return jsValue;
	}
}
