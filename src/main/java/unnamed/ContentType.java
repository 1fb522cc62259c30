package unnamed;

import java.awt.Color;

/**
 * Content that shows a nick and can mark it while the instant whois for it is open.
 */
public interface ContentType {
	/**
	 * For requests whose source content marks nothing.
	 */
	ContentType DEFAULT = new ContentType() {
		// Both methods do nothing, so callers can use DEFAULT in place of a source content.
		public void addHighlight(String nick, Object data, Color color) {
		}

		public void removeHighlight(String nick, Object data) {
		}
	};

	void addHighlight(String nick, Object data, Color color);

	void removeHighlight(String nick, Object data);
}
