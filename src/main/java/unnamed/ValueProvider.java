/*
 * A property change listener that can also report a current value.
 */
package unnamed;

import java.beans.PropertyChangeListener;

public interface ValueProvider extends PropertyChangeListener {
    Object getValue();
}
