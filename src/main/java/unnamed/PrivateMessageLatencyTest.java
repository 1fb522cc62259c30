/*
 * A performance test that waits for a private message from a given sender, matched by a filter and
 * a word count parsed from a command text. The constructor parses the command once; checkEvent
 * then inspects each event and returns null until a matching message arrives.
 */
package unnamed;

import performancelogging.PerformanceEvent;
import performancelogging.PerformanceTest;
import performancelogging.PerformanceTestResult;

public class PrivateMessageLatencyTest extends PerformanceTest {

	private final String commandText;
	private final String recipientName;
	private String messageFilter;
	private String latencyText;
	private int expectedWordCount = -1;

	public PrivateMessageLatencyTest(String commandText, String recipientName) {
		this.commandText = commandText;
		this.recipientName = recipientName;
		parseCommand(commandText);
	}

	/**
	 * Takes the command from its first space onward and cuts it into a filter and a latency text
	 * around the colon position, then counts the latency text's words. Any exception, such as a
	 * command with no space making indexOf return -1, is printed and can leave the fields null.
	 */
	private final void parseCommand(String command) {
		try {
			String temp = command.substring(command.indexOf(" "));
			this.messageFilter = temp.substring(0, command.indexOf(":") - 2).trim();
			this.latencyText = temp.substring(command.indexOf(":") - 1).trim();
			this.expectedWordCount = TextUtils.countWords(this.latencyText);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public PerformanceTestResult checkEvent(PerformanceEvent event) {
		// If parsing failed, the first event of any kind gets an immediate result instead of the
		// test waiting for a message.
		if (this.messageFilter == null || this.latencyText == null) {
			return new PerformanceTestResult(this.getTestName(), true, false, true);
		} else {
			if (event instanceof PrivateMessageEvent) {
				PrivateMessageEvent m = (PrivateMessageEvent) event;
				// Matches only when the message's name equals recipientName, its receiver contains
				// the filter ignoring case or is exactly "Dich", and its word count equals the
				// parsed count.
				if (m.name.equals(this.recipientName)) {
					if (m.receiver.toLowerCase().contains(this.messageFilter.toLowerCase())
							|| m.receiver.equals("Dich")) {
						if (TextUtils.countWords(((PrivateMessageEvent) event).text) == this.expectedWordCount) {
							return new PerformanceTestResult(this.getTestName(), true,
									this.isTimeoutSuccess(), false);
						}
					}
				}
			}
		}
		// null means no decision yet, so the test stays registered.
		return null;
	}

	@Override
	public long getTimeout() {
		return 1000;
	}

	@Override
	public String getTestName() {
		return "PrivateMessageLatency";
	}

}
