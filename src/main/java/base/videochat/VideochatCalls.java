/*
 * Turns JSON argument strings into outgoing video protocol messages and keeps two local flags, one
 * for streaming and one for push-to-talk. Each public process method parses its string with
 * parseJsonMap, reads typed keys, and calls a private sender. That sender builds a protocol with
 * the GroupChat's transcoder and queues it with put. A missing key or a wrong value type throws
 * inside the process method's try and is printed, so nothing is sent. The push-to-talk and
 * streaming setters act only when the value changes, and then fire a property change on the static
 * GroupChat.propertySupport.
 */
package base.videochat;

import base.GroupChat;
import base.module.Protocol;

import java.util.Map;

import org.json.simple.JSONValue;

public class VideochatCalls {
  private final GroupChat groupChat;
  /**
   * Volatile so isVideoStreaming sees the latest write from any thread; only streamToggled changes
   * it.
   */
  private volatile boolean videoStreaming;
  /**
   * Starts false, so an initial release (pressed false) sends nothing; only setPushToTalk changes
   * it.
   */
  private volatile boolean pushToTalkPressed;

  public VideochatCalls(GroupChat p_gcInstance) {
    groupChat = p_gcInstance;
  }

  public void processRequestNewToken(String p_sJsonArguments) {
    // For {"channelName":"room1","publishRight":true} this sends REQUEST_VIDEO_TOKEN with
    // CHANNEL_NAME room1 and PUBLISH_RIGHT true; a missing key makes toString or unboxing throw,
    // which is printed below.
    Map args = this.parseJsonMap(p_sJsonArguments);
    if (args != null) {
      try {
        this.requestVideoToken(
            args.get("channelName").toString(),
            ((Boolean)args.get("publishRight")).booleanValue()
        );
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }

  public void processBlockVideo(String p_sJsonArguments) {
    Map args = this.parseJsonMap(p_sJsonArguments);
    if (args != null) {
      try {
        // uid must be a JSON integer, which json-simple parses as Long; a decimal arrives as
        // Double and fails the cast.
        this.blockVideo(
            args.get("channelName").toString(),
            ((Long)args.get("uid")).longValue(),
            ((Boolean)args.get("videoBlockBool")).booleanValue()
        );
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }

  public void processVideoSetVolume(String p_sJsonArguments) {
    Map args = this.parseJsonMap(p_sJsonArguments);
    if (args != null) {
      try {
        // audioVolume must also be a JSON integer: 75 becomes 75.0f, while 0.5 parses as Double,
        // fails the Long cast and sends nothing.
        this.setVideoVolume(
            args.get("channelName").toString(),
            ((Long)args.get("uid")).longValue(),
            Long.valueOf(((Long)args.get("audioVolume")).longValue()).floatValue()
        );
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }

  public void processSendOwnSendAudioStatus(String p_sJsonArguments) {
    Map args = this.parseJsonMap(p_sJsonArguments);
    if (args != null) {
      try {
        this.setPushToTalk(
            args.get("channelName").toString(), ((Boolean)args.get("pressed"))
        );
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }

  /**
   * Returns null for null input, for a syntax error (printed), or for a top-level value that is
   * not an object, such as "[1]" or "5"; callers treat null as nothing to do.
   */
  private final Map<String, Object> parseJsonMap(String p_sJsonArguments) {
    Object parsed = null;

    if (p_sJsonArguments != null) {
      try {
        Object value = JSONValue.parseWithException(p_sJsonArguments);
        if (value instanceof Map) {
          parsed = (Map)value;
        }
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
    return (Map<String, Object>)parsed;
  }

  private final void requestVideoToken(String p_sChannelName, boolean p_bPublishRight) {
    try {
      // Only VideochatCalls$Exception is caught here; any other runtime exception from the
      // transcoder or put reaches the calling process method and is printed there.
      Protocol protocol = this.groupChat.getProtocolTranscoder().newProtocol_2("REQUEST_VIDEO_TOKEN");
      protocol.setString("CHANNEL_NAME", p_sChannelName);
      protocol.setBoolean("PUBLISH_RIGHT", p_bPublishRight);
      this.groupChat.put(protocol);
    } catch (VideochatCalls$Exception ex) {
      ;
    }
  }

  private final void blockVideo(String p_sChannelName, long p_uid, boolean p_bVideoBlock) {
    try {
      Protocol protocol = this.groupChat.getProtocolTranscoder().newProtocol_2("BLOCK_VIDEO");
      protocol.setString("CHANNEL_NAME", p_sChannelName);
      protocol.setString("NICK", "");
      protocol.setLong("UID", p_uid);
      protocol.setBoolean("VIDEO_BLOCK_BOOL", p_bVideoBlock);
      this.groupChat.put(protocol);
    } catch (VideochatCalls$Exception ex) {
      ;
    }
  }

  private final void setVideoVolume(String p_sChannelName, long p_uid, float p_fnewVolume) {
    try {
      Protocol protocol = this.groupChat.getProtocolTranscoder().newProtocol_2("VIDEO_SET_VOLUME");
      protocol.setString("CHANNEL_NAME", p_sChannelName);
      protocol.setString("NICK", "");
      protocol.setLong("UID", p_uid);
      protocol.setFloat("AUDIO_VOLUME", p_fnewVolume);
      this.groupChat.put(protocol);
    } catch (VideochatCalls$Exception ex) {
      ;
    }
  }

  private final void setPushToTalk(String p_sChannelName, boolean p_pressed) {
    // Repeats of the current state send and fire nothing, so two presses in a row produce one
    // VIDEO_PUSH_TO_TALK message.
    if(this.pushToTalkPressed != p_pressed) {
      this.pushToTalkPressed = p_pressed;
      Protocol pushToTalkProtocol = this.groupChat.getProtocolTranscoder().newProtocol_2("VIDEO_PUSH_TO_TALK");
      pushToTalkProtocol.setString("CHANNEL_NAME", p_sChannelName);
      pushToTalkProtocol.setLong("UID", 0L);
      pushToTalkProtocol.setBoolean("PRESSED", p_pressed);
      this.groupChat.put(pushToTalkProtocol);
      // The old value passed is !p_pressed, which equals the previous field value because the two
      // just differed.
      GroupChat.propertySupport.firePropertyChange("VIDEO_PUSH_TO_TALK", !p_pressed, p_pressed);
    }

  }

  /**
   * Records the state locally and notifies VIDEO_STREAMING listeners on change only; nothing is
   * sent to the server.
   */
  public void streamToggled(boolean p_videoStreaming) {
    try {
      if(this.videoStreaming != p_videoStreaming) {
        this.videoStreaming = p_videoStreaming;
        GroupChat.propertySupport.firePropertyChange("VIDEO_STREAMING", !p_videoStreaming, p_videoStreaming);
      }
    } catch (VideochatCalls$Exception ex) {
      ;
    }
  }

  public boolean isVideoStreaming() {
    return this.videoStreaming;
  }

  public boolean isPushToTalkPressed() {
    return this.pushToTalkPressed;
  }
}
