/*
 * Holds one checkbox or radio button's id, group, images, enabled and checked state and click
 * scripts, parsed once from a parameter table in the constructor and then read or changed through
 * accessors. Images fall back along a chain: the value "radio" swaps in radio-button image names,
 * and each hover image defaults to the matching non-hover image. The click script returned depends
 * on the current checked flag.
 */
package base;

import java.util.Hashtable;

public class TextPanelCheckbox {
    private static final String radioType = "radio";

    private int boxId;

    private short markId;

    private int groupId;

    private String defaultImage;

    private String hoverImage;

    private String selectedDefaultImage;

    private String selectedHoverImage;

    private int toggleOpacity;

    private String opacityToggleName;

    private boolean checked;

    private boolean enabled = true;

    private int mx;

    private int my;

    private String clickOnFunction;

    private String clickOffFunction;

    public TextPanelCheckbox(int id, short markId, TextPanel.Content content, Hashtable param) {
        this.boxId = id;
        this.markId = markId;
        defaultImage = getStringParam(param, "image", null);
        selectedDefaultImage = getStringParam(param, "simage", null);
        toggleOpacity = getIntParam(param, "toggleopacity", -1);
        opacityToggleName = getStringParam(param, "toggleopacityid", "");
        // The selected image becomes the checked radio image when "simage" is "radio", or when
        // "simage" is absent and "image" is "radio". This must run before "image" itself is
        // replaced below, or the second case would no longer match.
        if (radioType.equals(selectedDefaultImage) || selectedDefaultImage == null && radioType.equals(defaultImage)) {
            selectedDefaultImage = "radiobutton_checked.png";
        }
        if (radioType.equals(defaultImage)) {
            defaultImage = "radiobutton.png";
        }
        // Read after the radio substitution, so a radio box with no hover entries hovers with the
        // substituted image names.
        hoverImage = getStringParam(param, "himage", defaultImage);
        selectedHoverImage = getStringParam(param, "shimage", selectedDefaultImage);
        // Only the value 1 enables the box: a missing or unparsable entry falls back to 1, while 0
        // or 2 disables it.
        enabled = getIntParam(param, "enabled", 1) == 1;
        groupId = getIntParam(param, "group", 0);
        mx = getIntParam(param, "mx", 0);
        my = getIntParam(param, "my", 0);
        // A shared "click" entry is the fallback for both "clickon" and "clickoff"; with none of
        // the three given, both scripts stay null.
        String click = getStringParam(param, "click", null);
        clickOnFunction = getStringParam(param, "clickon", click);
        clickOffFunction = getStringParam(param, "clickoff", click);
    }

    /**
     * Parses through toString, so both Integer and String values work. Any exception, including
     * the null from a missing key or a non-numeric value, returns def.
     */
    private final int getIntParam(Hashtable param, String key, int def) {
        try {
            return Integer.parseInt(param.get(key).toString());
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * A missing key returns def; the value is cast to String, so other value types are not
     * accepted here.
     */
    private final String getStringParam(Hashtable param, String key, String def) {
        try {
            String val = (String) param.get(key);
            return val != null ? val : def;
        } catch (TextPanelCheckbox$ParseException e) {
            return null;
        }
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        try {
            this.groupId = groupId;
        } catch (TextPanelCheckbox$ParseException e) {
            return;
        }
    }

    public int getId() {
        return boxId;
    }

    public short getMarkId() {
        return markId;
    }

    public void setMarkId(short markId) {
        try {
            this.markId = markId;
        } catch (TextPanelCheckbox$ParseException e) {
            return;
        }
    }

    public void setId(int id) {
        try {
            this.boxId = id;
        } catch (TextPanelCheckbox$ParseException e) {
            return;
        }
    }

    public String getDefaultImage() {
        return defaultImage;
    }

    public void setDefaultImage(String image) {
        try {
            this.defaultImage = image;
        } catch (TextPanelCheckbox$ParseException e) {
            return;
        }
    }

    public String getHoverImage() {
        return hoverImage;
    }

    public void setHoverImage(String image) {
        try {
            this.hoverImage = image;
        } catch (TextPanelCheckbox$ParseException e) {
            return;
        }
    }

    public String getSelectedDefaultImage() {
        return selectedDefaultImage;
    }

    public void setSelectedDefaultImage(String image) {
        try {
            this.selectedDefaultImage = image;
        } catch (TextPanelCheckbox$ParseException e) {
            return;
        }
    }

    public String getSelectedHoverImage() {
        return selectedHoverImage;
    }

    public void setSelectedHoverImage(String image) {
        try {
            this.selectedHoverImage = image;
        } catch (TextPanelCheckbox$ParseException e) {
            return;
        }
    }

    public String getOpacityToggleName() {
        return opacityToggleName;
    }

    public int getToggleOpacity() {
        return toggleOpacity;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        try {
            this.checked = checked;
        } catch (TextPanelCheckbox$ParseException e) {
            return;
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        try {
            this.enabled = enabled;
        } catch (TextPanelCheckbox$ParseException e) {
            return;
        }
    }

    public int getMx() {
        return mx;
    }

    public int getMy() {
        return my;
    }

    /**
     * Returns clickOnFunction while checked and clickOffFunction otherwise; either may be null
     * when no click entries were given.
     */
    public String getClickFunction() {
        try {
            return checked ? clickOnFunction : clickOffFunction;
        } catch (TextPanelCheckbox$ParseException e) {
            return null;
        }
    }
}
