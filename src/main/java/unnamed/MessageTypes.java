/*
 * Holds string constants naming message types, each with a value identical to its own field name.
 * Code that sends or dispatches messages can compare a type string with equals against these
 * fields instead of repeating literals. These are compile-time constants, so javac inlines them
 * into the classes that use them. A changed value therefore needs those classes recompiled as
 * well.
 */
package unnamed;

public class MessageTypes {
  /**
   * Keep each value identical to its field name when adding entries, so a type string can be
   * looked up under the same name.
   */
  public final static String PROTOCOL_CONFIRMED = "PROTOCOL_CONFIRMED";
  public final static String CHANGE_PROTOCOL = "CHANGE_PROTOCOL";
  public final static String GUEST_CREATED = "GUEST_CREATED";
  public final static String GUEST_REGISTERED = "GUEST_REGISTERED";
  public final static String SUGRES = "SUGRES";
  public final static String W2E_ACTION = "W2E_ACTION";
  public final static String W2E_ACTIONLIST = "W2E_ACTIONLIST";
  public final static String SAVE_W2E = "SAVE_W2E";
  public final static String UPDATE_OPENED_FRAMESTRING = "UPDATE_OPENED_FRAMESTRING";
  public final static String OPEN_REUSE_FRAMESTRING = "OPEN_REUSE_FRAMESTRING";
  public final static String APPLETACTION = "APPLETACTION";
  public final static String START_OPTIN_VERIFY = "START_OPTIN_VERIFY";
  public final static String CONFIGURATION = "CONFIGURATION";
  public final static String CHANNEL_CONFIGURATION = "CHANNEL_CONFIGURATION";
  public final static String CONVERSATION_LIST = "CONVERSATION_LIST";
  public final static String MESSAGE_ADD_SUCCESS = "MESSAGE_ADD_SUCCESS";
  public final static String MESSAGE_ADD_ERROR = "MESSAGE_ADD_ERROR";
  public final static String READ_MESSAGES = "READ_MESSAGES";
  public final static String CLIENT_PP = "CLIENT_PP";
  public final static String MESSAGE_OVERVIEW_UPDATE = "MESSAGE_OVERVIEW_UPDATE";
  public final static String NICKNAME_INVALID = "NICKNAME_INVALID";
  public final static String UNREAD_MESSAGE = "UNREAD_MESSAGE";
  public final static String ONLINE_STATUS_CHANGED = "ONLINE_STATUS_CHANGED";
  public final static String UNREAD_MESSAGE_INFORM = "UNREAD_MESSAGE_INFORM";
  public final static String QUICK_WHOIS = "QUICK_WHOIS";
  public final static String SNAP_PASSWORD = "SNAP_PASSWORD";
  public final static String TYPING_NOTIFICATION = "TYPING_NOTIFICATION";
  public final static String CHANNEL_BUTTON = "CHANNEL_BUTTON";
  public final static String QUEST_SLOT = "QUEST_SLOT";
  public final static String QUEST_STATE = "QUEST_STATE";
  public final static String QUEST_LEVELS = "QUEST_LEVELS";
  public final static String QUEST_LOG = "QUEST_LOG";
  public final static String WEBVIEW_SEND_EVENT = "WEBVIEW_SEND_EVENT";
  public final static String WEBVIEW_OPEN = "WEBVIEW_OPEN";
  public final static String WEBVIEW_CLOSE = "WEBVIEW_CLOSE";

  /**
   * Names containing VIDEO are kept together as one block.
   */
  public final static String REQUEST_VIDEO_TOKEN = "REQUEST_VIDEO_TOKEN";
  public final static String BLOCK_VIDEO = "BLOCK_VIDEO";
  public final static String BAN_VIDEO = "BAN_VIDEO";
  public final static String VIDEO_SET_VOLUME = "VIDEO_SET_VOLUME";
  public final static String VIDEO_PROBLEM = "VIDEO_PROBLEM";
  public final static String VIDEO_DENIED = "VIDEO_DENIED";
  public final static String VIDEO_PUBLISHER_LIST = "VIDEO_PUBLISHER_LIST";
  public final static String VIDEO_TOKEN_ANSWER = "VIDEO_TOKEN_ANSWER";
  public final static String VIDEO_SPECIAL_PUBLISHER_COPY_IDS = "VIDEO_SPECIAL_PUBLISHER_COPY_IDS";
  public final static String VIDEO_PUSH_TO_TALK = "VIDEO_PUSH_TO_TALK";

  /**
   * Stands alone, apart from the blocks around it.
   */
  public final static String SHOW_CHANNEL_SELECTION = "SHOW_CHANNEL_SELECTION";

  /**
   * Both names begin with REQUEST_AUTHENTICITY and are grouped together.
   */
  public final static String REQUEST_AUTHENTICITY_DETAIL_WINDOW_BY_UID = "REQUEST_AUTHENTICITY_DETAIL_WINDOW_BY_UID";
  public final static String REQUEST_AUTHENTICITY_CLASSIFICATION = "REQUEST_AUTHENTICITY_CLASSIFICATION";

  /**
   * Both names begin with CHAT_UPDATE_VIP and are grouped together.
   */
  public final static String CHAT_UPDATE_VIP_NICKLIST = "CHAT_UPDATE_VIP_NICKLIST";
  public final static String CHAT_UPDATE_VIP_BADGE = "CHAT_UPDATE_VIP_BADGE";
}
