/*
 * Callback interface whose one method receives a removed TextPanel.
 */
package unnamed;

import base.TextPanel;

public interface PanelRemovalListener {
	public void removed(TextPanel panel);
}
