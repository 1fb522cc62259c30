/*
 * Mirrors the global sound setting into page JavaScript. The constructor subscribes to
 * GLOBAL_SOUND on the shared property support and pushes the current setting, and each later
 * Boolean change is sent the same way.
 */
package unnamed;

import base.GroupChat;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class GlobalSoundListener implements PropertyChangeListener {
    private final GroupChat chat;

    public GlobalSoundListener(GroupChat chat) {
        this.chat = chat;
        GroupChat.propertySupport.addPropertyChangeListener("GLOBAL_SOUND", this);
        if (chat.jsVideoCodeAvailable) {
            if (chat.appletConfig.fontSettings.globalSoundEnabled) {
                chat.jsSupport.executeJS("KVChat.globalMute(false);");
            } else {
                chat.jsSupport.executeJS("KVChat.globalMute(true);");
            }
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent pce) {
        String propName = pce.getPropertyName();
        if ("GLOBAL_SOUND".equals(propName)) {
            Object val = pce.getNewValue();
            if (val instanceof Boolean) {
                if (chat.jsVideoCodeAvailable) {
                    // Mute is the inverse: a new value of true sends globalMute(false).
                    chat.jsSupport.executeJS("KVChat.globalMute(" + !((Boolean) val).booleanValue() + ");");
                }
            }
        }
    }
}
