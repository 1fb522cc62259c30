/*
 * Panel that reports the same given size as both its minimum and preferred size, through the old
 * and the new AWT sizing methods, so layouts keep it at that size.
 */
package unnamed;

import java.awt.Dimension;
import java.awt.Panel;

public class FixedSizePanel extends Panel {
    public Dimension size;

    public FixedSizePanel(Dimension size) {
        this.size = size;
    }

    public Dimension minimumSize() {
        return size;
    }

    public Dimension preferredSize() {
        return minimumSize();
    }

    public Dimension getPreferredSize() {
        return minimumSize();
    }

    public Dimension getMinimumSize() {
        return minimumSize();
    }
}
