/*
 * Callback contract: one method that takes a KeyEvent and returns a boolean.
 */
package unnamed;

import java.awt.event.KeyEvent;

public interface HistoryKeyHandler {
	boolean handleHistoryEvent(KeyEvent evt);
}
