/*
 * Passes server-sent applet configuration to six settings objects. applyConfig reads the int and
 * string parameter arrays from a Protocol; for each entry it decodes the key's enum ordinal and
 * the value, then hands the pair to every settings object in a fixed order. All int entries are
 * applied before any string entry. Int entries may also set GroupChat.season.
 */
package unnamed;

import base.AppletConfigRoot$ArrayOutOfBoundsException;
import base.GroupChat;
import base.module.Protocol;

import java.util.Vector;

public class AppletConfig {

    public InstantWhoisConfig chatSettings = new InstantWhoisConfig();
    public HiBoxConfig displaySettings = new HiBoxConfig();
    public SoundSettings soundSettings = new SoundSettings();
    public ClientSettings fontSettings = new ClientSettings();
    public ImageProxyConfig tabSettings = new ImageProxyConfig();
    public LogoutButtonSettings sessionSettings = new LogoutButtonSettings();

    public void applyConfig(Protocol p) {
        Vector intConfigParam = p.getArray("APPLET_INT_CONFIG_PARAM");
        Vector strConfigParam = p.getArray("APPLET_STRING_CONFIG_PARAM");
        // An exception thrown in one entry is caught inside the apply method, so the loop still
        // moves on to the next entry.
        for (int i = 0; i < intConfigParam.size(); i++) {
            Protocol nextParam = (Protocol) intConfigParam.elementAt(i);
            applyIntEntry(nextParam);
        }
        for (int i = 0; i < strConfigParam.size(); i++) {
            Protocol nextParam = (Protocol) strConfigParam.elementAt(i);
            applyStringEntry(nextParam);
        }
    }

    private final void applyStringEntry(Protocol p) {
        // If an AppletConfigRoot$ArrayOutOfBoundsException is thrown here, settings objects later
        // in the sequence never see this entry.
        try {
            byte dd = p.getConstAsOrdinal("APPLET_STRING_CONFIG_KEY");
            String stringValue = p.getString("STRING_VALUE");
            chatSettings.applyStringConfig(p, dd, stringValue);
            displaySettings.applyStringConfig(p, dd, stringValue);
            soundSettings.applyConfig(p, dd, stringValue);
            fontSettings.onStringValue(p, dd, stringValue);
            tabSettings.applyConfig(p, dd, stringValue);
            sessionSettings.setUrlConfig(p, dd, stringValue);
        } catch (AppletConfigRoot$ArrayOutOfBoundsException e) {
        }
    }

    private final void applyIntEntry(Protocol p) {
        try {
            byte b = p.getConstAsOrdinal("APPLET_INT_CONFIG_KEY");
            int i = p.getInt("INT_VALUE");
            applySeason(p, b, i);
            chatSettings.applyIntConfig(p, b, i);
            displaySettings.applyIntConfig(p, b, i);
            soundSettings.applyConfig(p, b, i);
            fontSettings.onIntValue(p, b, i);
            tabSettings.applyIntConfig(p, b, i);
            sessionSettings.setActiveConfig(p, b, i);
        } catch (AppletConfigRoot$ArrayOutOfBoundsException e) {
        }
    }

    private final void applySeason(Protocol p, byte ordinal, int i) {
        // The season is stored globally only when the ordinal matches the currentSeason constant
        // of the int key enum.
        if (matchesConstant(ordinal, p, "APPLET_INT_CONFIG_KEY", "currentSeason")) {
            GroupChat.season = i;
        }
    }

    /**
     * Wraps matchesConstant for the string key enum and turns its exception into false.
     */
    public static boolean matchesStringKey(byte ordinal, Protocol p, String enumConst) {
        try {
            return matchesConstant(ordinal, p, "APPLET_STRING_CONFIG_KEY", enumConst);
        } catch (AppletConfigRoot$ArrayOutOfBoundsException e) {
            return false;
        }
    }

    public static boolean matchesIntKey(byte ordinal, Protocol p, String enumConst) {
        try {
            return matchesConstant(ordinal, p, "APPLET_INT_CONFIG_KEY", enumConst);
        } catch (AppletConfigRoot$ArrayOutOfBoundsException e) {
            return false;
        }
    }

    /**
     * getConstOrdinal yields null for an unknown constant, which gives false. For example, ordinal
     * 3 matches only if the constant resolves to 3.
     */
    public static boolean matchesConstant(byte ordinal, Protocol p, String enumName, String enumConst) {
        Byte byte1 = p.getConstOrdinal(enumName, enumConst);
        return byte1 != null && ordinal == byte1.byteValue();
    }

}
