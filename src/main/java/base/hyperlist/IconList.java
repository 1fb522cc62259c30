/*
 * Keeps one ordered list of icons split into two regions: indices below firstNonPrefixPic are
 * prefix icons and the rest are postfix icons. Each mutator keeps that boundary in step with
 * insertions and removals. After every prefix insertion, ensureImageIconInPrefix moves any icon
 * showing the list's own image to the end of the prefix region. The getters return read-only views
 * over slices of the live list.
 */
package base.hyperlist;

import base.KImage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import javax.annotation.Nonnull;

import unnamed.BridgeProvider;

public class IconList {
    @Nonnull
    private KImage image;

    /**
     * Boundary between the two regions; it must stay within 0..icons.size() or the subList calls
     * fail.
     */
    public int firstNonPrefixPic;

    public ArrayList<Icon> icons;

    public IconList(@Nonnull KImage image) {
        this.icons = new ArrayList();
        this.firstNonPrefixPic = 0;
        this.image = image;
    }

    /**
     * Returns a read-only view backed by the list, not a copy, so later changes to the list show
     * through it.
     */
    public Collection<Icon> getPrefixIcons() {
        try {
            return Collections.unmodifiableCollection(this.icons.subList(0, this.firstNonPrefixPic));
        } catch (IconListException e) {
            return null;
        }
    }

    public Collection<Icon> getPostfixIcons() {
        try {
            return Collections.unmodifiableCollection(this.icons.subList(this.firstNonPrefixPic, this.icons.size()));
        } catch (IconListException e) {
            return null;
        }
    }

    public Collection<Icon> getList() {
        try {
            return Collections.unmodifiableCollection(this.icons);
        } catch (IconListException e) {
            return null;
        }
    }

    /**
     * Inserts at the end of the prefix and then re-positions the list's own image icon, if one is
     * present.
     */
    public synchronized void addPrefixIcon(Icon icon) {
        try {
            this.insertIcon(icon, true);
        } catch (IconListException e) {
        }

    }

    /**
     * Clamps the index to the boundary, so an oversized index still lands inside the prefix. For
     * example, with boundary 2 and index 9 the icon goes to position 2 and the boundary becomes 3.
     */
    public synchronized void addPrefixIconAtIndex(int index, Icon icon) {
        try {
            this.icons.add(Math.min(index, this.firstNonPrefixPic), icon);
            ++this.firstNonPrefixPic;
            this.ensureImageIconInPrefix();
        } catch (IconListException e) {
        }

    }

    public synchronized void addPostfixIcon(Icon icon) {
        try {
            this.icons.add(icon);
        } catch (IconListException e) {
        }

    }

    /**
     * The index is relative to the start of the postfix region and is clamped to the list size.
     * For example, with boundary 2, size 5 and index 10, min(12, 5) is 5, so the icon is appended.
     */
    public synchronized void addPostfixIconAtIndex(int index, Icon icon) {
        try {
            this.icons.add(Math.min(this.firstNonPrefixPic + index, this.icons.size()), icon);
        } catch (IconListException e) {
        }

    }

    /**
     * Rescans from the start after each removal until indexOf reports -1. The boundary shrinks
     * only when the removed icon sat inside the prefix. For example, with [A, B, C] and boundary
     * 2, removing B at index 1 leaves boundary 1.
     */
    public synchronized void removeAllIconsByImage(@Nonnull KImage image) {
        try {
            BridgeProvider.checkImage(image);

            for (int index = this.indexOf(image); index >= 0; index = this.indexOf(image)) {
                this.icons.remove(index);
                if (this.firstNonPrefixPic > index) {
                    --this.firstNonPrefixPic;
                }
            }
        } catch (IconListException e) {
        }

    }

    /**
     * Returns the first position whose icon has a non-null image equal to the argument; null icons
     * and null images are skipped.
     */
    public int indexOf(@Nonnull KImage image) {
        BridgeProvider.checkImage(image);

        for (int i = 0; i < this.icons.size(); ++i) {
            Icon icon = this.icons.get(i);
            if (icon != null && icon.image != null && icon.image.equals(image)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Uses the same matching rule as indexOf but returns only whether a match exists.
     */
    public boolean contains(@Nonnull KImage image) {
        try {
            BridgeProvider.checkImage(image);
            Iterator iterator = this.icons.iterator();

            while (true) {
                Icon icon;
                do {
                    if (!iterator.hasNext()) {
                        return false;
                    }

                    icon = (Icon) iterator.next();
                } while (icon == null);

                if (icon.image != null && icon.image.equals(image)) {
                    return true;
                }
            }
        } catch (IconListException e) {
            return false;
        }
    }

    public Icon get(int index) {
        try {
            return this.icons.get(index);
        } catch (IconListException e) {
            return null;
        }
    }

    /**
     * Clearing the subList removes the prefix range from the backing list, so the postfix icons
     * shift to index 0, which matches the reset boundary.
     */
    public synchronized void removeAllPrefixIcons() {
        try {
            this.icons.subList(0, this.firstNonPrefixPic).clear();
            this.firstNonPrefixPic = 0;
        } catch (IconListException e) {
        }

    }

    /**
     * The index is counted from the start of the prefix region.
     */
    public Icon getPrefixIcon(int index) {
        try {
            return this.icons.subList(0, this.firstNonPrefixPic).get(index);
        } catch (IconListException e) {
            return null;
        }
    }

    /**
     * The index is counted from the boundary, so 0 is the first postfix icon.
     */
    public Icon getPostfixIcon(int index) {
        try {
            return this.icons.subList(this.firstNonPrefixPic, this.icons.size()).get(index);
        } catch (IconListException e) {
            return null;
        }
    }

    /**
     * Collapses every icon showing the list's own image into one icon at the end of the prefix
     * region. For example, take prefix [X], postfix [img] and boundary 1, then add Y as a prefix
     * icon. The list becomes [X, Y, img] with boundary 2. Removing img at index 2 leaves the
     * boundary at 2, and the reinsert gives [X, Y, img] with boundary 3.
     */
    private final void ensureImageIconInPrefix() {
        if (this.contains(this.image)) {
            this.removeAllIconsByImage(this.image);
            this.insertIcon(new Icon(this.image, Integer.MIN_VALUE), false);
        }

    }

    /**
     * Passing false from ensureImageIconInPrefix stops it from calling itself again.
     */
    private final void insertIcon(Icon icon, boolean ensureImageIcon) {
        this.icons.add(this.firstNonPrefixPic, icon);
        ++this.firstNonPrefixPic;
        if (ensureImageIcon) {
            this.ensureImageIconInPrefix();
        }

    }
}
