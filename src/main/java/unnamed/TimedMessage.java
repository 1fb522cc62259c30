/*
 * Immutable pair of a message text and the wall-clock time in milliseconds at construction;
 * MessageSpamGuard uses that time for its repeat windows.
 */
package unnamed;

public class TimedMessage {
  private final String text;
  private final long timestamp;

  public TimedMessage(String text) {
    this.text = text;
    this.timestamp = System.currentTimeMillis();
  }

  public String getText() {
    return text;
  }

  public long getTimestamp() {
    return timestamp;
  }
}
