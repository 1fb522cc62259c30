/*
 * Reads a table row's snap value and height bounds from a parameter table, clamping each to zero
 * or more.
 */
package base;

import java.util.Hashtable;

public class TPTableRow {
    public int maxHeight = 10000;

    public int minHeight = 0;

    public int snap = 0;

    public TPTableRow(Hashtable param) {
        Integer snapi = (Integer) param.get("snap");
        snap = Math.max(0, snapi != null ? snapi.intValue() : snap);
        Integer i = (Integer) param.get("height");
        minHeight = Math.max(0, i != null ? i.intValue() : minHeight);
        // A single "height" sets both bounds, so height 40 gives min 40 and max 40; "minheight"
        // and "maxheight" below can then override either one.
        maxHeight = Math.max(0, i != null ? i.intValue() : maxHeight);
        Integer minh = (Integer) param.get("minheight");
        minHeight = Math.max(0, minh != null ? minh.intValue() : minHeight);
        Integer maxh = (Integer) param.get("maxheight");
        maxHeight = Math.max(0, maxh != null ? maxh.intValue() : maxHeight);
    }
}
