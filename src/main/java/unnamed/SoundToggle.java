/*
 * Tracks the global sound switch and applies it to every channel of the chat. globalSound is null
 * until the first setting, then true or false. A config-change event reads the enabled flag from
 * the chat's settings, and setGlobalSound acts only on an actual change, updating each channel's
 * sound button and firing "GLOBAL_SOUND".
 */
package unnamed;

import base.GroupChat;
import base.GroupFrame;
import base.SoundButtonHandler$IOException;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Enumeration;

public class SoundToggle implements PropertyChangeListener {

  public final GroupChat chat;
  public Boolean globalSound;

  public SoundToggle(GroupChat groupchat) {
    globalSound = null;
    chat = groupchat;
    base.GroupChat.propertySupport.addPropertyChangeListener("APPLETCONFIG_CHANGE_SOUND", this);
  }

  public void enableAllSounds() {
    try {

      Enumeration enumeration = chat.getAllChannels();
      while (enumeration.hasMoreElements()) {
        ((GroupFrame)enumeration.nextElement()).setSoundButtonStatus(true);
      }
    } catch (SoundButtonHandler$IOException _ex) {
    }
  }

  public void disableAllSounds() {
    try {

      Enumeration enumeration = chat.getAllChannels();
      while (enumeration.hasMoreElements()) {
        ((GroupFrame)enumeration.nextElement()).setSoundButtonStatus(false);
      }

      // Disabling also calls the chat's stopAllSounds, while enabling only updates the buttons.
      chat.stopAllSounds();
    } catch (SoundButtonHandler$IOException _ex) {
    }
  }

  public void propertyChange(PropertyChangeEvent propertychangeevent) {
    try {

      setGlobalSound(chat.appletConfig.soundSettings.enabled);
    } catch (SoundButtonHandler$IOException _ex) {
    }
  }

  public void setGlobalSound(boolean flag) {
    // From null either value acts; after that, true acts only when the state is false and false
    // only when it is true, so repeats are ignored; for example true, true, false enables once and
    // disables once.
    if ((globalSound != null && globalSound.booleanValue()) || !flag) {
      if ((globalSound == null || globalSound.booleanValue()) && !flag) {
        globalSound = Boolean.valueOf(flag);
        disableAllSounds();
        base.GroupChat.propertySupport.firePropertyChange("GLOBAL_SOUND", true, false);
      }
    } else {
      globalSound = Boolean.valueOf(flag);
      enableAllSounds();
      base.GroupChat.propertySupport.firePropertyChange("GLOBAL_SOUND", false, true);
    }
  }
}
