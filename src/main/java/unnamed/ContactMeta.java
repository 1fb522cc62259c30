/*
 * Holds the display state of one contact or one multi-person conversation: a fixed sorted set of
 * nicks with a lowercase key, an avatar URL, and mutable fields for status, presence, typing and
 * unread counts. The constructor chooses between single and group by the number of nicks. Avatar
 * lookup, isActive and the nick field all branch on that same test. Unread state lives in two
 * counters: the larger one is reported until resetCounts clears both.
 */
package unnamed;

import base.IGroupChat;
import base.PhotoSize;
import base.pPanel.PPanelMeta$ParseException;
import base.util.Gender;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

public class ContactMeta {

  /**
   * Fixed image for every multi-nick contact, used both by the constructor and by
   * getAvatarUrlForSize.
   */
  private static final String GROUP_AVATAR_PATH
      = "p-cockpit/p-cockpit_group.png";

  public final String nick;
  public final Set<String> nicks;
  public final String nickKey; // nicks, sorted and joined
  public String avatarUrl;


  // everything from here on is variable
  public int age;
  public String gender;
  public boolean blocked;
  public boolean highlighted;
  public short rank;

  /**
   * Two separate unread counters; getUnreadCount reports the larger of them, not their sum, and
   * resetCounts zeroes both.
   */
  private volatile int lastCount;
  private volatile int pendingCount;
  public volatile boolean visible;
  private volatile String statusText;
  private volatile String statusIcon;
  public volatile Boolean online;
  public volatile boolean typing;
  public volatile boolean muted;
  public volatile long lastActivity;

  public boolean selected = false;

  public Object userData = null;

  private IGroupChat chat;

  public ContactMeta(String nick, IGroupChat chat) {
    this(new HashSet<String>(Arrays.asList(nick)), chat);
  }

  public ContactMeta(Set<String> nicks, IGroupChat chat) {
    this.chat = chat;
    // The TreeSet sorts in natural, case-sensitive order, and copying into a LinkedHashSet keeps
    // that order for iteration while giving hash lookups.
    this.nicks = new LinkedHashSet(new TreeSet<String>(nicks));
    // The key is built from the constructor argument. Sorting happens before lowercasing, so
    // {"anna","Bob"} gives "bob,anna", because uppercase letters sort first.
    this.nickKey = joinSortedNicks(nicks);

    String style = "border_2.bordercol_0,0,0.hbordercol_128,128,128.quadcut_50.h_50";

    // One nick makes a person contact with the chat's no-picture placeholder; more nicks make a
    // group with the fixed group image. Both URLs are wrapped in the same °> and <° markers.
    if (nicks.size() == 1) {
      this.nick = nicks.iterator().next();
      this.avatarUrl = "°>" + chat.resources().getProfilePictureNoPicUrl(
          Gender.UNKNOWN, PhotoSize.MEDIUM, style) + "<°";

    } else {
      this.nick = null; // multi-nick group contact
      this.avatarUrl = "°>" + GROUP_AVATAR_PATH + "#..." + style + ".img<°";
    }
  }

  public boolean hasMultipleNicks() {
    return this.nicks.size() > 1;
  }

  public void incrementLast() {
    try {
      lastCount += 1;
    } catch (PPanelMeta$ParseException e) {
    }
  }

  public void incrementPending() {
    try {
      pendingCount += 1;
    } catch (PPanelMeta$ParseException e) {
    }
  }

  /**
   * For example, lastCount 3 and pendingCount 5 report 5.
   */
  public int getUnreadCount() {
    try {
      if (pendingCount > lastCount)
        return pendingCount;
      return lastCount;
    } catch (PPanelMeta$ParseException e) {
      return 0;
    }
  }

  public void resetCounts() {
    try {
      lastCount = 0;
      pendingCount = 0;
    } catch (PPanelMeta$ParseException e) {
    }
  }

  public static String joinNicks(String... nicks) {
    try {
      return joinSortedNicks(Arrays.asList(nicks));
    } catch (PPanelMeta$ParseException e) {
      return null;
    }
  }

  public static String joinSortedNicks(Collection<String> nicks) {
    try {
      // The TreeSet sorts the nicks and drops duplicates before they are joined with commas, so
      // the order of the arguments never changes the key. Lowercasing follows German locale rules.
      return TextUtils.joinIterable(",", new TreeSet<String>(nicks))
          .toLowerCase(Locale.GERMAN);
    } catch (PPanelMeta$ParseException e) {
      return null;
    }
  }

  public void setStatus(String text, String icon) {
    try {
      statusText = text;
      statusIcon = icon;
    } catch (PPanelMeta$ParseException e) {
    }
  }

  public String getStatusText() { return statusText; }
  public String getStatusIcon() { return statusIcon; }

  public boolean isActive() {
    // group contacts always count as active
    if (hasMultipleNicks())
      return true;

    // A null online means presence is unknown and counts as inactive, the same as false.
    if (online != null)
      return online;
    return false;
  }

  @Override
  public String toString() {
    try {
      return String.format("PPanelMeta [nicks=%s, age=%s, gender=%s, online=%s, unread=%s]",
          nicks, age, gender, online, getUnreadCount());
    } catch (PPanelMeta$ParseException e) {
      return null;
    }
  }

  public String getAvatarUrl(String style) {
    try {
      return getAvatarUrlForSize(PhotoSize.MEDIUM, style);
    } catch (PPanelMeta$ParseException e) {
      return null;
    }
  }

  /**
   * Groups ignore size and return the group path, adding the style suffix only when style is
   * non-null; single contacts ask the chat resources for nick's picture at that size.
   */
  public String getAvatarUrlForSize(PhotoSize size, String style) {
    if (hasMultipleNicks()) {
      String url = GROUP_AVATAR_PATH;
      if (style != null)
        url += "#..." + style + ".img";
      return url;
    } else {
      return chat.resources().getProfilePictureUrl(nick, size, style);
    }
  }

  public String getEncodedNick() {
    try {
      // Group contacts have no nick and yield null; otherwise the nick is URL-encoded as UTF-8.
      return nick == null ? null : URLEncoder.encode(nick, "utf8");
    } catch (Exception e) {
      return null; // can't happen
    }
  }
}
