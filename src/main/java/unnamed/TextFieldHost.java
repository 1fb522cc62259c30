package unnamed;

import java.awt.Component;
import java.awt.Panel;

/**
 * A component that holds the text field the user types in; clipboard keys go to that field.
 */
public class TextFieldHost extends Panel {
	private static final long serialVersionUID = 1L;

	/**
	 * Not set here; its owner assigns the field that gets the clipboard keys.
	 */
	public Component textField;
}
