package unnamed;

import java.awt.Component;

/**
 * A component placed by a MultiLayout (see ComponentWrapper).
 */
public class LayoutComponent extends ComponentWrapper {
	public LayoutComponent(Component component) {
		super(component);
	}
}
