/*
 * Toggles the nick list of a group frame when an applet command registered under "gf" has
 * "nicklist", in any case, as the first space-separated word of its parameters. In a
 * GroupFrameStage the list sprite and list panel are both flipped and the sprite is moved to 0,0;
 * in a GroupFrame the panel is flipped and the window re-packed. Any other frame or word returns
 * false.
 */
package unnamed;

import ani.Sprite;

import base.AppletCommandObserver;
import base.GroupChat;
import base.GroupFrame;
import base.GroupFrameStage;
import base.commands.UtilsCommandException;

import java.awt.Frame;
import java.awt.Panel;

@SuppressWarnings("unused")
public class NickListCommandObserver implements AppletCommandObserver {
  private final GroupChat chat;
  
  public static void register(GroupChat chat) {
    try {
      chat.addAppletCommandObserver("gf", new NickListCommandObserver(chat));
    } catch (UtilsCommandException e) {
    }
  }
  
  public NickListCommandObserver(GroupChat chat) {
    this.chat = chat;
  }
  
  @Override
  public boolean handle(String command, String parameters, String first, Frame frame, String second) {
    if (frame instanceof GroupFrameStage) {
      String[] tok = parameters.split(" ");
      if (tok.length > 0 && tok[0].equalsIgnoreCase("nicklist")) {
        GroupFrameStage gf = (GroupFrameStage) frame;
        
        Sprite nlWithSc = gf.getStage().getSprite("nickListWithScrollbar");
        nlWithSc.setVisible(!nlWithSc.isVisible());
        nlWithSc.setPosition(0, 0);
        
        Panel cp = gf.listPanel;
        cp.setVisible(!cp.isVisible());
        
        return true;
      }
    } else if (frame instanceof GroupFrame) {
      GroupFrame gf = (GroupFrame) frame;
      String[] tok = parameters.split(" ");
      if (tok.length > 0 && tok[0].equalsIgnoreCase("nicklist")) {
        Panel cp = gf.listPanel;
        cp.setVisible(!cp.isVisible());
        // Pinning the preferred size to the current size keeps pack from resizing the window.
        gf.setPreferredSize(gf.getSize());
        gf.pack();
        return true;
      }
    }
    return false;
  }
}
