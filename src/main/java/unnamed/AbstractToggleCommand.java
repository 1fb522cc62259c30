/*
 * Partial Toggle that holds only the enabled flag, false until setEnabled is called, and leaves
 * render and reset to subclasses.
 */
package unnamed;

import base.TextPanel;
import base.pPanel.ContentHandler$ArrayOutOfBoundsException;

public abstract class AbstractToggleCommand implements Toggle {

    private boolean enabled;

    @Override
    public abstract String render(TextPanel form);

    @Override
    public abstract void reset();

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
	try {
	    this.enabled = enabled;
	} catch (ContentHandler$ArrayOutOfBoundsException e) {
	}
    }

}
