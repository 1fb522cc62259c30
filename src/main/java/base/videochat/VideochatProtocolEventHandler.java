/*
 * Relays incoming video protocol messages, and group and connection changes, to JavaScript video
 * code. The constructor registers with the GroupChat's event observers for five protocol types and
 * adds itself as a LEAVE_GROUP and CONNECTED listener, so callbacks can arrive once construction
 * finishes. treat(IEventToken) hands protocols to treat(Protocol), which formats each known type
 * into a KVChat.* call string. That string runs through jsSupport only while jsVideoCodeAvailable
 * is set. currentChannelName, set by a token answer, lets a later LEAVE_GROUP for that same
 * channel disconnect the video room.
 */
package base.videochat;

import base.GroupChat;
import base.GroupFrame;
import base.event.IEventObserver;
import base.event.IEventToken;
import base.module.Protocol;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Iterator;
import java.util.Vector;

import unnamed.TextUtils;
import unnamed.VideoStreamState;

public class VideochatProtocolEventHandler implements IEventObserver, PropertyChangeListener {
  private final GroupChat groupChat;
  /**
   * Set by every VIDEO_TOKEN_ANSWER, even when the JS code is unavailable; cleared only when that
   * channel's group is left.
   */
  private String currentChannelName;

  public VideochatProtocolEventHandler(GroupChat p_gcInstance) {
    this.groupChat = p_gcInstance;
    this.groupChat.getEventObservers().registerObserver(new Object[]{"VIDEO_TOKEN_ANSWER", "VIDEO_PUBLISHER_LIST", "VIDEO_PUSH_TO_TALK", "VIDEO_DENIED", "VIDEO_SPECIAL_PUBLISHER_COPY_IDS"}, this);
    GroupChat.propertySupport.addPropertyChangeListener("LEAVE_GROUP", this);
    GroupChat.propertySupport.addPropertyChangeListener("CONNECTED", this);
  }

  @Override
  public void propertyChange(PropertyChangeEvent event) {
    // Counts only when the old value is the GroupFrame being left; leaving any other channel keeps
    // the room connected.
    if ("LEAVE_GROUP".equals(event.getPropertyName()) && event.getOldValue() instanceof GroupFrame) {
      if (((GroupFrame)event.getOldValue()).getChannelName().equals(this.currentChannelName)) {
        this.currentChannelName = null;
        if (groupChat.jsVideoCodeAvailable) groupChat.jsSupport.executeJS("KVChat.disconnectVideoRoom();");
      }
    } else {
      // A lost connection disconnects the room whatever the channel, but leaves currentChannelName
      // unchanged.
      if ("CONNECTED".equals(event.getPropertyName()) && event.getNewValue() == Boolean.FALSE && groupChat.jsVideoCodeAvailable) {
        groupChat.jsSupport.executeJS("KVChat.disconnectVideoRoom();");
      }
    }
  }

  @Override
  public boolean treat(IEventToken p_token) {
    boolean result;

    // True only when a Protocol is processed without throwing; unknown protocol types also give
    // true, because treat(Protocol) silently ignores them.
    if(p_token instanceof Protocol) {
      try {
        this.treat((Protocol)p_token);
        result = true;
      } catch (Exception ex) {
        ex.printStackTrace();
        result = false;
      }
    } else {
      result = false;
    }

    return result;
  }

  public void treat(Protocol incomingProtocol) {
    if(incomingProtocol.isType("VIDEO_TOKEN_ANSWER")) {
      String channelName = incomingProtocol.getString("CHANNEL_NAME");
      String videoToken = incomingProtocol.getString("VIDEO_TOKEN");
      this.currentChannelName = channelName;
      if(groupChat.jsVideoCodeAvailable) {
        // Token and channel go through TextUtils.escapeJavaScript and sit inside single-quoted JS
        // string literals.
        groupChat.jsSupport.executeJS("KVChat.processVideoToken(\'" + TextUtils.escapeJavaScript(videoToken, false) + "\', \'" + TextUtils.escapeJavaScript(channelName, false) + "\');");
      }
    } else if(incomingProtocol.isType("VIDEO_PUBLISHER_LIST")) {
      String channelName = incomingProtocol.getString("CHANNEL_NAME");
      Vector publishers = incomingProtocol.getArray("VIDEO_PUBLISHER_INFO");
      // Builds a JS array of object literals that keeps a trailing comma, for example
      // [{uid:7,videoState: ...,nick: 'a',audioVolume: 1.0},], which JS accepts; an empty list
      // gives [].
      StringBuilder publisherArray = new StringBuilder("[");
      Iterator iterator = publishers.iterator();

      while(iterator.hasNext()) {
        Protocol publisher = (Protocol)iterator.next();
        String nick = publisher.getString("NICK");
        long uid = publisher.getLong("UID");
        float audioVolume = publisher.getFloat("AUDIO_VOLUME");
        // The JS value from getJsValue is inserted unquoted and unescaped, so it must already be a
        // valid JS expression.
        String videoState = publisher.getConstAsEnum("VIDEO_STATE", VideoStreamState.class).getJsValue();
        publisherArray.append("{uid:" + TextUtils.escapeJavaScript(Long.toString(uid), false) + ",videoState: " + videoState + ",nick: \'" + TextUtils.escapeJavaScript(nick, false) + "\',audioVolume: " + TextUtils.escapeJavaScript(Float.toString(audioVolume), false) + "},");
      }

      publisherArray.append("]");
      if(groupChat.jsVideoCodeAvailable) {
        groupChat.jsSupport.executeJS("KVChat.setVideoPublisherList(\'" + TextUtils.escapeJavaScript(channelName, false) + "\', " + publisherArray + ");");
      }
    } else if(incomingProtocol.isType("VIDEO_PUSH_TO_TALK")) {
      String channelName = incomingProtocol.getString("CHANNEL_NAME");
      long uid = incomingProtocol.getLong("UID");
      boolean pressed = incomingProtocol.getBoolean("PRESSED");
      if(groupChat.jsVideoCodeAvailable) {
        // uid and pressed are concatenated as bare number and boolean literals.
        groupChat.jsSupport.executeJS("KVChat.setSendAudioStatus(\'" + TextUtils.escapeJavaScript(channelName, false) + "\', " + uid + ", " + pressed + ");");
      }
    }else if(incomingProtocol.isType("VIDEO_DENIED")) {
      String channelName = incomingProtocol.getString("CHANNEL_NAME");
      String text = incomingProtocol.getString("TEXT");
      if(groupChat.jsVideoCodeAvailable) {
        groupChat.jsSupport.executeJS("KVChat.processPublishDenied(\'" + TextUtils.escapeJavaScript(channelName, false) + "\', \'" + TextUtils.escapeJavaScript(text, false) + "\');");
      }
    }else if(incomingProtocol.isType("VIDEO_SPECIAL_PUBLISHER_COPY_IDS")) {
      String channelName = incomingProtocol.getString("CHANNEL_NAME");
      Vector copyIds = incomingProtocol.getArray("UID");
      StringBuilder uidsArray = new StringBuilder("[");
      Iterator iterator = copyIds.iterator();

      while(iterator.hasNext()) {
        // Each element must be a Long; any other type throws ClassCastException, and
        // treat(IEventToken) then returns false.
        Long id = (Long)iterator.next();
        uidsArray.append(TextUtils.escapeJavaScript(Long.toString(id.longValue()), false) + ",");
      }

      uidsArray.append("]");
      if(groupChat.jsVideoCodeAvailable) {
        groupChat.jsSupport.executeJS("KVChat.setCopyIds(\'" + TextUtils.escapeJavaScript(channelName, false) + "\', " + uidsArray + ");");
      }
    }
  }
}
