// Stand-in for the commercial Chromium browser component's listener on its lightweight rendering widget.
package com.teamdev.jxbrowser.chromium.swing.internal.events;

import java.awt.Dimension;
import java.awt.Rectangle;

public interface LightWeightWidgetListener {
    void onRepaint(Rectangle rect, Dimension bounds);
}
