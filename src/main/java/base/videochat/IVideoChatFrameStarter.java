/*
 * Contract for starting video chat on a named channel for a GroupChat, then publishing or
 * unpublishing.
 */
package base.videochat;

import base.GroupChat;

public interface IVideoChatFrameStarter {
  public void start(String channelName, GroupChat groupChat);

  public void publish();

  public void unpublish();
}
