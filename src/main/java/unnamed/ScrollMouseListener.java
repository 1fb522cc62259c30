package unnamed;

import ani.Stage;

import java.awt.Adjustable;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseWheelEvent;

/**
 * Scrolls a list sprite with the mouse wheel: turns the wheel into moves of the list's scroll bar.
 */
public class ScrollMouseListener extends MouseAdapter {
	private final Component scrollbar;
	private final Stage stage;

	public ScrollMouseListener(Component scrollbar, Stage stage) {
		this.scrollbar = scrollbar;
		this.stage = stage;
	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
		// Other components are left alone, and their events are not consumed.
		if (scrollbar instanceof Adjustable) {
			final Adjustable bar = (Adjustable) scrollbar;
			// Negative units scroll up. A unit increment of 0 still moves 1 per unit, and 3 units
			// at increment 16 move 48.
			bar.setValue(bar.getValue() + e.getUnitsToScroll() * Math.max(1, bar.getUnitIncrement()));
			e.consume();
			stage.repaint();
		}
	}
}
