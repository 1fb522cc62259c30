/*
 * A plain mutable record for one hyper list line: displayed and raw text, font, color, selection
 * content, icons, bounds, line width, collapse info and two VIP flags. All fields are public and
 * set once by the constructor, so other code reads and changes them directly. clone builds a new
 * entry from the current field values.
 */
package base.hyperlist;

import base.HyperList;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;

public class HyperListEntry {
    public Integer lineWidths;

    public Object collapsableInfo;

    public Color colors;

    public Font fonts;

    public boolean hasVipBadge = false;

    public IconList icons;

    public boolean isVip = false;

    public HyperList.Content selections;

    public String shownWords;

    public Rectangle sizes;

    public String words;

    /**
     * Each argument is stored by reference, with no checks or copies; the parameter named
     * selection goes into the selections field.
     */
    public HyperListEntry(String shownWords, Font fonts, Color colors, HyperList.Content selection, IconList icons, Rectangle sizes, Integer lineWidths, Object collapsableInfo, String words, boolean isVip, boolean hasVipBadge) {
        this.collapsableInfo = collapsableInfo;
        this.colors = colors;
        this.fonts = fonts;
        this.icons = icons;
        this.lineWidths = lineWidths;
        this.selections = selection;
        this.shownWords = shownWords;
        this.sizes = sizes;
        this.words = words;
        this.isVip = isVip;
        this.hasVipBadge = hasVipBadge;
    }

    @Override
    public HyperListEntry clone() {
        try {
            HyperListEntry hyperListEntry = new HyperListEntry(this.shownWords, this.fonts, this.colors, this.selections, this.icons, this.sizes, this.lineWidths, this.collapsableInfo, this.words, this.isVip, this.hasVipBadge);
            return hyperListEntry;
        } catch (HyperListEntryException e) {
            return null;
        }
    }
}
