/*
 * Passes an event only when it is a Protocol whose CHANNEL_NAME string equals the name given at
 * construction.
 */
package unnamed;

import base.event.IEventToken;
import base.module.Protocol;

/**
 * Accept all events with a specific channel name.
 */
public class ChannelNameFilter implements FilteredObserver.TokenFilter {
  private final String channelName;

  public ChannelNameFilter(String channelName) {
    this.channelName = channelName;
  }

  @Override
  public boolean matches(IEventToken eventToken) {
    // The instanceof test short-circuits, so the cast runs only on Protocol tokens, and the name
    // comparison is case-sensitive.
    return eventToken instanceof Protocol
        && ((Protocol) eventToken).getString("CHANNEL_NAME")
               .equals(channelName);

  }
}
