/*
 * Subscribes, in its constructor, to the chat's event tokens of type APPLETACTION and forwards the
 * ACTIONCMD string of each Protocol token to the chat as an applet command for the currently
 * active group frame.
 */
package unnamed;

import base.GroupChat;
import base.GroupFrame;
import base.commands.RemoteAppletCommandException;
import base.event.IEventObserver;
import base.event.IEventToken;
import base.module.Protocol;

public class AppletActionObserver implements IEventObserver {
  private static final Object[] TOKEN_TYPES = new Object[]{"APPLETACTION"};
  private final GroupChat chat;
  
  public AppletActionObserver(GroupChat chat) {
    this.chat = chat;
    chat.getEventObservers().registerObserver(TOKEN_TYPES, this);
  }
  
  @Override
  public boolean treat(IEventToken tok) {
    boolean handled = false;
    try {
      if (tok instanceof Protocol) {
        Protocol proto = (Protocol) tok;
        GroupFrame gf = chat.getActiveGroupFrame();
        String cmd = proto.getString("ACTIONCMD");
        chat.sendWithAppletCommands(cmd, gf);
        handled = true;
      }
    } catch (RemoteAppletCommandException e) {
      handled = false;
    }
    // False means untreated: for tokens that are not Protocol and when sending throws
    // RemoteAppletCommandException.
    return handled;
  }
}
