/*
 * Wraps the property table for one dotted configuration prefix and reads its id and delay,
 * defaulting to "-" and 0. A ClosePulldownParameters$IOException becomes null, or 0 for the delay.
 */
package unnamed;

import base.ClosePulldownParameters$IOException;
import base.GroupChat;

import java.util.Hashtable;

public class ConfigSection {
    public ConfigSection(Hashtable properties) {
        this.properties = properties;
    }

    private final Hashtable properties;

    public String getId() {
        try {
            return GroupChat.getProperty(properties, "id", "-");
        } catch (ClosePulldownParameters$IOException e) {
            return null;
        }
    }

    public int getDelay() {
        try {
            return GroupChat.getProperty(properties, "delay", 0);
        } catch (ClosePulldownParameters$IOException e) {
            return 0;
        }
    }

    public static ConfigSection forPrefix(String param) {
        try {
            // For param "chat" the prefix passed is "x.chat.".
            Hashtable usedProperties = AppletUtils.parseDottedKeys("x." + param + ".");
            return new ConfigSection(usedProperties);
        } catch (ClosePulldownParameters$IOException e) {
            return null;
        }
    }

}
