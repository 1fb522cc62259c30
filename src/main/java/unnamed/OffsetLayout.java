package unnamed;

import base.OverlappingLayoutManager$Exception;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;

/**
 * A simple LayoutManager that lets the last component fill the container and
 * places the other components at a fixed offset from the container edge, using
 * their preferred size as their size.
 */
public class OffsetLayout implements LayoutManager {
    private static final int DEFAULT_X = 25;
    private static final int DEFAULT_Y = 7;
    private final int layoutFlags;
    private final int offsetX;
    private final int offsetY;

    public OffsetLayout() {
        // By default a component sits DEFAULT_X pixels in from the right edge and DEFAULT_Y pixels
        // down from the top.
        this(ALIGN_END | VALIGN_START, -DEFAULT_X, DEFAULT_Y);
    }
    public OffsetLayout(int alignement, int xoffset, int yoffset) {
        layoutFlags = alignement;
        offsetX     = xoffset;
        offsetY     = yoffset;
    }
    /**
     * Adds the specified component with the specified name to the layout.
     * 
     * @param name
     *            bounds in the form of java.awt.Rectangle's string
     * @param comp
     *            the component to be added
     */
    @Override
    public void addLayoutComponent(String name, Component comp) {
        if (name == null || name.length() == 0) {
            return;
        }
        Rectangle cb;
        if (name.startsWith("java.awt.Rectangle")) {
            name = name.substring("java.awt.Rectangle".length());
        }
        name = name.replace('[', ' ').replace(']', ' ').trim();
        cb = comp.getBounds();
        int comma, nextComma;
        String token;
        // Walks the comma-separated "key=value" tokens. After the last comma, nextComma becomes
        // -1, so the tail is read once and nextComma is then set to 0, which ends the loop. A
        // string with no comma is never read.
        for (comma = 0, nextComma = name.indexOf(','); nextComma > 0
                || comma > 0; comma = nextComma + 1, nextComma = nextComma > 0 ? name.indexOf(',', comma + 1) : 0) {
            if (nextComma < 0) {
                token = name.substring(comma);
            } else {
                token = name.substring(comma, nextComma);
            }

            if (token.startsWith("x=")) {
                // A value that is not a number throws NumberFormatException out of this method.
                cb.x = Integer.parseInt(token.substring(2).trim());
            } else if (token.startsWith("y=")) {
                cb.y = Integer.parseInt(token.substring(2).trim());
            } else if (token.startsWith("width=")) {
                cb.width = Integer.parseInt(token.substring(6).trim());
            } else if (token.startsWith("height=")) {
                cb.height = Integer.parseInt(token.substring(7).trim());
            }
        }
        // Bounds are applied here, once, at add time. Keys that are missing keep the component's
        // current values.
        comp.setBounds(cb);
    }
    /**
     * Not used. Can be safely ignored.
     * 
     * @param comp
     *            ignored
     */
    @Override
    public void removeLayoutComponent(Component comp) {
    }
    /**
     * layout components
     * 
     * @param parent
     *            container to layout
     */
    @Override
    public void layoutContainer(Container parent) {
        synchronized (parent.getTreeLock()) {
            Insets insets = parent.getInsets();
            int ncomponents = parent.getComponentCount();
            if (ncomponents == 0) {
                return;
            }
            Component c;
            Dimension parentDim = parent.getSize();
            int width = parentDim.width - (insets.left + insets.right);
            int height = parentDim.height - (insets.top + insets.bottom);
            for (int i = 0; i < ncomponents; i++) {
                c = parent.getComponent(i);
                // The last component always fills the whole inner area. It is the topmost in
                // painting order, so in effect it acts as the background.
                if (i == ncomponents - 1) {
                    c.setBounds(insets.left, insets.top, width, height);
                    continue;
                }
                // With LAST_ONLY set, only the last component is laid out. The others keep
                // whatever bounds they already have.
                if ((layoutFlags & LAST_ONLY) != 0) {
                    continue;
                }
                Dimension d = c.preferredSize();
                int x = computeAlignedOffset(width, d.width, offsetX, layoutFlags);
                // The vertical alignment bits sit three places higher. For example,
                // VALIGN_START >> 3 == ALIGN_START.
                int y = computeAlignedOffset(height, d.height, offsetY, layoutFlags >> 3);
                c.setBounds(insets.left + x, insets.top + y, d.width, d.height);
            }
        }
    }
    /**
     * Flags are tested start first, then centre, so when no flag is set the result falls to end
     * alignment. Example: size 200, width 50, offset -25 gives 125 at the end and 50 when centred.
     */
    private final int computeAlignedOffset(final int size, final int width, final int offset, final int flags) {
        try {
        if ((flags & ALIGN_START) != 0) {
            return offset;
        } else if ((flags & ALIGN_CENTER) != 0) {
            return (size - width) / 2 + offset;
        } else {
            return size - width + offset;
        }
        } catch (OverlappingLayoutManager$Exception e) {
        }
        return 0;
    }
    /**
     * Gets the minimum dimensions for this layout. Since this layout manager is
     * only concerened with the last component in the layout, this is simply the
     * preferred dimensions of that component.
     * 
     * @param parent
     *            the component to be laid out
     * 
     * @see #preferredLayoutSize
     */
    @Override
    public Dimension minimumLayoutSize(Container parent) {
        try {
            return preferredLayoutSize(parent);
        } catch (OverlappingLayoutManager$Exception e) {
        }
        return null;
    }
    /**
     * Gets the preferred dimensions for this layout. Since this layout manager
     * is only concered with the last component in the layout, this is simply the
     * preferred dimensions of that component added to the containers outer
     * insets (border)
     * 
     * @param parent
     *            the container to be laid out
     */
    @Override
    public Dimension preferredLayoutSize(Container parent) {
        // Only the last component sets the preferred size, plus the insets. An empty container
        // gives just the insets.
        synchronized (parent.getTreeLock()) {
            Insets insets = parent.getInsets();
            int ncomponents = parent.getComponentCount();
            int width = 0, height = 0;
            if (ncomponents > 0) {
                Component c = parent.getComponent(ncomponents - 1);
                Dimension d = c.getPreferredSize();
                width = d.width;
                height = d.height;
            }
            return new Dimension(insets.left + insets.right + width, insets.top + insets.bottom + height);
        }
    }
    public static final int ALIGN_START  = 1;
    public static final int ALIGN_CENTER = 2;
    public static final int ALIGN_END    = 4;
    public static final int VALIGN_START  = 8;
    public static final int VALIGN_CENTER = 16;
    public static final int VALIGN_END    = 32;
    public static final int LAST_ONLY     = 64;
}
