package unnamed;

import ani.layout.Layoutable;
import ani.layout.MultiLayout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Shape;

/**
 * Lets a MultiLayout place a real AWT/Swing component. The layout's coordinates are those of the
 * stage, which covers the inner area of the component's parent, so they are moved by the parent's
 * insets. Two wrappers of the same component are equal, so a new wrapper can stand for the old one
 * when it is removed from a layout.
 */
public class ComponentWrapper implements Layoutable {
	private final Component component;

	public ComponentWrapper(Component component) {
		this.component = component;
	}

	public Component getComponent() {
		return component;
	}

	private Insets getParentInsets() {
		final Container parent = component.getParent();
		// Without a parent, the coordinates are used as they are.
		return parent != null ? parent.getInsets() : new Insets(0, 0, 0, 0);
	}

	@Override
	public boolean setBounds(int x, int y, int width, int height) {
		final Insets insets = getParentInsets();
		x += insets.left;
		y += insets.top;
		// Compared after the inset shift. Unchanged bounds return false and leave the component
		// untouched.
		if (component.getX() == x && component.getY() == y && component.getWidth() == width
				&& component.getHeight() == height)
			return false;
		component.setBounds(x, y, width, height);
		// Lays out the component's children at the new size right away.
		component.validate();
		return true;
	}

	@Override
	public Dimension getPreferredSize() {
		return component.getPreferredSize();
	}

	@Override
	public int getX() {
		// Undoes the inset shift, so getX after setBounds(x, …) returns x. Example: inset 5 with x
		// 10 puts the component at 15 and still reports 10.
		return component.getX() - getParentInsets().left;
	}

	@Override
	public int getY() {
		return component.getY() - getParentInsets().top;
	}

	@Override
	public int getWidth() {
		return component.getWidth();
	}

	@Override
	public int getHeight() {
		return component.getHeight();
	}

	@Override
	public boolean isVisible() {
		return component.isVisible();
	}

	@Override
	public void setVisible(boolean visible) {
		component.setVisible(visible);
	}

	@Override
	public void setLayoutManager(MultiLayout layout) {
	}

	/**
	 * A real component paints itself, within its own bounds only.
	 */
	@Override
	public void setClip(Shape clip) {
	}

	@Override
	public boolean equals(Object o) {
		// Equal only for the same component object. hashCode uses identity to match, whatever the
		// component's own equals does.
		return o instanceof ComponentWrapper && ((ComponentWrapper) o).component == component;
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(component);
	}
}
