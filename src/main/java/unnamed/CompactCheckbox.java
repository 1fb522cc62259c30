/*
 * Checkbox whose preferred width shrinks by 5 pixels when its label is empty, so a bare box takes
 * less room.
 */
package unnamed;

import java.awt.Checkbox;
import java.awt.Dimension;

public class CompactCheckbox extends Checkbox {
    public Dimension preferredSize() {
        Dimension s = super.preferredSize();
        if (getLabel().length() == 0)
            s.width -= 5;

        return s;
    }
}
