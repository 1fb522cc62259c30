package unnamed;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Lays out the children of a form page on top of each other at the inner top left corner, each at
 * least its preferred size and otherwise as large as the page. The page asks for the largest
 * preferred size.
 */
public class ScrollLayout implements LayoutManager {

	public void addLayoutComponent(String name, Component comp) {
	}

	public void removeLayoutComponent(Component comp) {
	}

	public Dimension preferredLayoutSize(Container parent) {
		// AWT layout work on a container's children is done under its tree lock.
		synchronized (parent.getTreeLock()) {
			Insets insets = parent.getInsets();
			Dimension size = new Dimension();
			for (Component c : parent.getComponents()) {
				Dimension d = c.getPreferredSize();
				// Children overlap, so the page needs only the largest width and height, not their
				// sum. An empty page asks only for its insets.
				size.width = Math.max(size.width, d.width);
				size.height = Math.max(size.height, d.height);
			}
			size.width += insets.left + insets.right;
			size.height += insets.top + insets.bottom;
			return size;
		}
	}

	public Dimension minimumLayoutSize(Container parent) {
		// Never reported smaller than the content, so the page is not squeezed below it.
		return preferredLayoutSize(parent);
	}

	public void layoutContainer(Container parent) {
		synchronized (parent.getTreeLock()) {
			Insets insets = parent.getInsets();
			int width = parent.getWidth() - insets.left - insets.right;
			int height = parent.getHeight() - insets.top - insets.bottom;
			for (Component c : parent.getComponents()) {
				Dimension d = c.getPreferredSize();
				// A child larger than the page keeps its preferred size and overflows the page.
				// For example, a 300x200 page and a child preferring 250x400 give the child
				// 300x400.
				c.setBounds(insets.left, insets.top, Math.max(width, d.width), Math.max(height, d.height));
			}
		}
	}
}
