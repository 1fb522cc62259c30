/*
 * Reads overlay settings from a table that AppUtil.parseDottedKeys builds for the prefix
 * "x.<idcontext>.", and each getter looks up one key through GroupChat.getProperty with a typed
 * default. The type of that default (String, boolean or int) selects which overload is used. If
 * the lookup throws OpenPulldownParameters$ParseException, most getters return a separate fallback
 * that can differ from the default: null for strings, false or 0 otherwise. hasScrollbar has no
 * such catch.
 */
package unnamed;

import base.GroupChat;
import base.OpenPulldownParameters$ParseException;

import java.awt.Color;
import java.util.Hashtable;

public class OverlayConfig {
    /**
     * Key-value table supplied by load or by the caller; getters look values up by short keys such
     * as "w" or "shadowcolorred".
     */
    private final Hashtable values;

    public OverlayConfig(Hashtable values) {
        this.values = values;
    }

    public static OverlayConfig load(String idcontext) {
        try {
            // For example, idcontext "menu" gives the prefix "x.menu."; load returns null if
            // parsing throws OpenPulldownParameters$ParseException.
            return new OverlayConfig(
                    AppUtil.parseDottedKeys(String.format("x.%s.", idcontext)));
        } catch (OpenPulldownParameters$ParseException e) {
            // ignore
        }
        return null;
    }

    public String getId() {
        try {
            // "-" when no id is set.
            return GroupChat.getProperty(values, "id", "-");
        } catch (OpenPulldownParameters$ParseException e) {
            // ignore
        }
        return null;
    }

    public String getContent(String defaultContent) {
        try {
            return GroupChat.getProperty(values, "content", defaultContent);
        } catch (OpenPulldownParameters$ParseException e) {
            // ignore
        }
        return null;
    }

    public boolean isHoverClose() {
        try {
            return GroupChat.getProperty(values, "hoverclose", false);
        } catch (OpenPulldownParameters$ParseException e) {
            // ignore
        }
        return false;
    }

    public boolean hasScrollbar() {
        // Read as an int, so any nonzero value turns the scrollbar on; a ParseException here
        // reaches the caller.
        return GroupChat.getProperty(values, "scrollbar", 0) != 0;
    }

    public int getMouseX() {
        try {
            return GroupChat.getProperty(values, "mx", 0);
        } catch (OpenPulldownParameters$ParseException e) {
            // ignore
        }
        return 0;
    }

    public int getMouseY() {
        try {
            return GroupChat.getProperty(values, "my", 0);
        } catch (OpenPulldownParameters$ParseException e) {
            // ignore
        }
        return 0;
    }

    public int getWidth() {
        try {
            // 100 when the key is absent but 0 after a ParseException, and the same holds for
            // getHeight.
            return GroupChat.getProperty(values, "w", 100);
        } catch (OpenPulldownParameters$ParseException e) {
            // ignore
        }
        return 0;
    }

    public int getHeight() {
        try {
            return GroupChat.getProperty(values, "h", 100);
        } catch (OpenPulldownParameters$ParseException e) {
            // ignore
        }
        return 0;
    }

    public int getRadialOffset() {
        try {
            return GroupChat.getProperty(values, "radialoffset", 0);
        } catch (OpenPulldownParameters$ParseException e) {
            // ignore
        }
        return 0;
    }

    public int getShadowRadius() {
        try {
            return GroupChat.getProperty(values, "shadowradius", 0);
        } catch (OpenPulldownParameters$ParseException e) {
            // ignore
        }
        return 0;
    }

    public int getShadowVerticalOffset() {
        try {
            return GroupChat.getProperty(values, "shadowverticaloffset", 0);
        } catch (OpenPulldownParameters$ParseException e) {
            // ignore
        }
        return 0;
    }

    public int getShadowHorizontalOffset() {
        try {
            return GroupChat.getProperty(values, "shadowhorizontaloffset", 0);
        } catch (OpenPulldownParameters$ParseException e) {
            // ignore
        }
        return 0;
    }

    public int getShadowColorRed() {
        try {
            return GroupChat.getProperty(values, "shadowcolorred", 0);
        } catch (OpenPulldownParameters$ParseException e) {
            // ignore
        }
        return 0;
    }

    public int getShadowColorGreen() {
        try {
            return GroupChat.getProperty(values, "shadowcolorgreen", 0);
        } catch (OpenPulldownParameters$ParseException e) {
            // ignore
        }
        return 0;
    }

    public int getShadowColorBlue() {
        try {
            return GroupChat.getProperty(values, "shadowcolorblue", 0);
        } catch (OpenPulldownParameters$ParseException e) {
            // ignore
        }
        return 0;
    }

    public int getShadowColorAlpha() {
        try {
            // Defaults to 255, so a shadow color given only by red, green and blue is opaque; with
            // no color keys at all the result is opaque black.
            return GroupChat.getProperty(values, "shadowcoloralpha", 255);
        } catch (OpenPulldownParameters$ParseException e) {
            // ignore
        }
        return 0;
    }

    public Color getShadowColor() {
        try {
            // java.awt.Color requires each of the four parts to lie between 0 and 255, so any
            // stored value outside that range makes this constructor throw.
            return new Color(getShadowColorRed(), getShadowColorGreen(),
                    getShadowColorBlue(), getShadowColorAlpha());
        } catch (OpenPulldownParameters$ParseException e) {
            // ignore
        }
        return null;
    }

    public String getLocation() {
        try {
            return GroupChat.getProperty(values, "location", "0123");
        } catch (OpenPulldownParameters$ParseException e) {
            // ignore
        }
        return null;
    }

    public String getLoader() {
        try {
            return GroupChat.getProperty(values, "loader", "");
        } catch (OpenPulldownParameters$ParseException e) {
            // ignore
        }
        return null;
    }

    public String getAppUrl() {
        try {
            return GroupChat.getProperty(values, "appurl", "");
        } catch (OpenPulldownParameters$ParseException e) {
            // ignore
        }
        return null;
    }

    public String getAppId() {
        try {
            return GroupChat.getProperty(values, "appid", "");
        } catch (OpenPulldownParameters$ParseException e) {
            // ignore
        }
        return null;
    }

    public boolean isKeepOld() {
        try {
            // true when the key is absent, but false if the lookup throws a ParseException.
            return GroupChat.getProperty(values, "keepold", true);
        } catch (OpenPulldownParameters$ParseException e) {
            // ignore
        }
        return false;
    }
}
