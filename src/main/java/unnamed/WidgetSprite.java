package unnamed;

import ani.Stage;

import java.awt.Component;

/**
 * A widget (label, button, token list) on a stage; see ScrollbarSprite2.
 */
public class WidgetSprite extends ScrollbarSprite2 {

	public WidgetSprite(int zIndex, Stage stage, String id, Component widget) {
		super(zIndex, stage, id, widget);
	}

	public Component getWidget() {
		return getComponent();
	}
}
