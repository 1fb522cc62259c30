/*
 * Decides whether a chat message may be sent by comparing its normalised text with the last few
 * recorded messages and their times. check normalises the text, and tryAccept looks for repeats
 * inside a time window and records the accepted messages. Administrative nicknames, and the
 * stopped applet state, are allowed regardless of the outcome. The history is a bounded list of
 * TimedMessage entries that reset clears.
 */
package unnamed;

import base.GroupChat;
import base.TextPanel;
import base.util.RepeatMessageChecker$NullPointerException;

import java.util.Vector;

public class MessageSpamGuard {
  private Vector<TimedMessage> history = new Vector<>();

  private long lastMessageTime = -1;

  private final GroupChat chat;

  private static int MAX_HISTORY = 10;

  /**
   * Longer window used when the text repeats the most recent history entry; WINDOW_MS applies
   * otherwise.
   */
  private static long DUPLICATE_WINDOW_MS = 30000;
  private static long WINDOW_MS = 15000;

  private static int MIN_DELAY_MS = 1000;

  public MessageSpamGuard(GroupChat chat) {
    this.chat = chat;
  }

  public boolean check(String message, boolean silent, boolean addToHistory) {
    try {
      boolean currentNicknameIsAdministrative = chat.currentNicknameIsAdministrative;
      if (AppletUtils.stopped)
        currentNicknameIsAdministrative = true;

      // Trimming, lowercasing and replacing double spaces make near-identical messages compare
      // equal. Blank input is refused before the administrator check, so even administrators
      // cannot send it.
      message = message.trim().toLowerCase();
      message = TextPanel.replace(message, "  ", " ");
      if (message.length() == 0) return false;

      boolean accepted = tryAccept(message, silent, addToHistory);

      // tryAccept runs even for administrators, so their messages are still recorded into history.
      return currentNicknameIsAdministrative || accepted;
    } catch (RepeatMessageChecker$NullPointerException e) {
      return false;
    }
  }

  private final boolean tryAccept(String text, boolean silent, boolean addToHistory) {
    // Two earlier copies inside the window mean rejection. For example, "hi" sent twice and then
    // again 20 s later: the last entry is "hi", so the window is 30 s, both copies count, and the
    // third is refused.
    boolean check = hasRecentRepeats(text, 2, isRepeatOfLast(text) ? DUPLICATE_WINDOW_MS : WINDOW_MS);
    // Silent checks always pass, but recordMessage stores nothing for them, so they never count
    // towards later repeats.
    boolean ok = silent || !check;

    if (ok) {
      recordMessage(text, silent, addToHistory);
    }

    return ok;
  }

  private final boolean hasRecentRepeats(String text, int minMatch, long timeWindow) {
    try {
      long now = System.currentTimeMillis();

      int matchCount = 0;
      long lastMatch = 0;

      for (TimedMessage m : history) {
        if (m.getText().equalsIgnoreCase(text) && now - m.getTimestamp() < timeWindow) {
          matchCount++;
          lastMatch = Math.max(lastMatch, m.getTimestamp());
        }
      }

      // For example, with minMatch 2, one matching entry 5 s old gives false; a second matching
      // entry makes it true.
      return matchCount >= minMatch && now - lastMatch < timeWindow;
    } catch (RepeatMessageChecker$NullPointerException e) {
      return false;
    }
  }

  private final boolean isRepeatOfLast(String text) {
    return history.size() > 0 && history.get(history.size() - 1).getText().equalsIgnoreCase(text);
  }

  public void recordMessage(String text, boolean silent, boolean addToHistory) {
    if (!silent) {
      // Dropping the oldest entry first keeps history at no more than MAX_HISTORY, 10, entries.
      if (history.size() >= MAX_HISTORY)
        history.removeElementAt(0);

      history.add(new TimedMessage(chat.convertEscapeCharacterToLocalVersion(text)));
      lastMessageTime = System.currentTimeMillis();
    }
  }

  public void reset() {
    try {
      lastMessageTime = -1;
      history.clear();
    } catch (RepeatMessageChecker$NullPointerException e) {
    }
  }


  /**
   * True only when a positive timestamp is more than MIN_DELAY_MS, 1 s, in the past; the initial
   * -1 and 0 both give false.
   */
  public static boolean isDelayExpired(long lastMessageTime) {
    long now = System.currentTimeMillis();
    return lastMessageTime > 0 && now - lastMessageTime > MIN_DELAY_MS;
  }
}
