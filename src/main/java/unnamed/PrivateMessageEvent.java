package unnamed;

import performancelogging.PerformanceEvent;

/**
 * A private message as seen by the performance tests: sender, receiver and text.
 */
public class PrivateMessageEvent implements PerformanceEvent {
	public final String name;
	public final String receiver;
	public final String text;

	public PrivateMessageEvent(String name, String receiver, String text) {
		this.name = name;
		this.receiver = receiver;
		this.text = text;
	}
}
