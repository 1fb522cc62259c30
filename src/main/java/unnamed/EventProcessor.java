/*
 * Callback for an object that handles an AWTEvent.
 */
package unnamed;

import java.awt.AWTEvent;

public interface EventProcessor {

	void processEvent(AWTEvent e);
}
