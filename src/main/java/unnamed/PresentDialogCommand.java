/*
 * Script command that attaches itself to the panel named presentDialog. On each property change
 * from that panel, it enables button 10 only when exactly three of checkboxes 1 to 6 are checked.
 */
package unnamed;

import base.GivePresentDialog$ParseException;
import base.GraphicalButton;
import base.TextPanel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class PresentDialogCommand implements ScriptCommand, PropertyChangeListener {

	private TextPanel panel;
	private static final String PRESENT_DIALOG_NAME = "presentDialog";
	private static final int CHECKBOX_COUNT = 6;
	private static final int FIRST_CHECKBOX = 1;
	private static final int SEND_BUTTON_ID = 10;
	private static final int REQUIRED_CHECKED = 3;

	@Override
	public void execute(ChatFormFrame containerFrame, String cmd) {
		try {
			panel = (TextPanel) containerFrame.findComponent(PRESENT_DIALOG_NAME);
			panel.propertyChangeSupport.addPropertyChangeListener(this);
		} catch (GivePresentDialog$ParseException e) {

		}
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// execute must have set panel before the first event arrives. A checkbox id that returns
		// null counts as unchecked.
		GraphicalButton sendButton = panel.getButton(SEND_BUTTON_ID);
		if (sendButton != null) {
			int checked = 0;
			for (int i = FIRST_CHECKBOX; i <= CHECKBOX_COUNT; i++) {
				if (panel.getCheckbox(i) != null && panel.getCheckbox(i).isChecked()) {
					checked++;
				}
			}
			// The rule is exactly three, so checking a fourth box disables the button again.
			sendButton.setEnabled(checked == REQUIRED_CHECKED);
		}
	}

}
