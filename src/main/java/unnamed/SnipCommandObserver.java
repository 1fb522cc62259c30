/*
 * Handles the "tp" applet command "snip N" for group frames, passing N to snipText on the frame's
 * text area content; e.g. "snip 200" passes 200.
 */
package unnamed;

import base.AppletCommandObserver;
import base.GroupChat;
import base.GroupFrame;
import base.commands.TextPanelCommandException;

import java.awt.Frame;

public class SnipCommandObserver implements AppletCommandObserver {
  private final GroupChat chat;
  
  public static void register(GroupChat chat) {
    try {
      chat.addAppletCommandObserver("tp", new SnipCommandObserver(chat));
    } catch (TextPanelCommandException e) {
    }
  }
  
  public SnipCommandObserver(GroupChat chat) {
    this.chat = chat;
  }
  
  @Override
  public boolean handle(String command, String parameters, String first, Frame frame, String second) {
    if (frame instanceof GroupFrame) {
      GroupFrame gf = (GroupFrame) frame;
      String[] tok = parameters.split(" ");
      // Needs at least two words; a non-numeric count or any other frame or word returns false, so
      // the command counts as unhandled.
      if (tok.length > 1 && tok[0].equalsIgnoreCase("snip")) {
        int snipLen;
        try {
          snipLen = Integer.valueOf(tok[1]);
        } catch (NumberFormatException e) {
          return false;
        }
        gf.ta.inhalt.snipText(snipLen);
        return true;
      }
    }
    return false;
  }
}
