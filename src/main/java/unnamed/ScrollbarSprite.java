package unnamed;

import ani.Sprite;
import ani.Stage;

import java.awt.Dimension;

import javax.swing.JScrollBar;

/**
 * A scrolled area as one element of a layout: it places the content sprite in its bounds with a
 * scroll bar at the right edge, and shows or hides them with itself. Without a scroll bar of its
 * own the content takes the whole area (a text panel shows its own scroll bar).
 */
public class ScrollbarSprite extends Sprite {
	private final Sprite content;
	private final ScrollbarSprite2 bar;

	public ScrollbarSprite(String id, int width, int height, Sprite content, Stage stage) {
		this(id, width, height, content, null, stage);
	}

	public ScrollbarSprite(String id, int width, int height, Sprite content, JScrollBar scrollBar, Stage stage) {
		// Same z-index as the content; the bar sits one above it.
		super(content.getZIndex(), id);
		this.content = content;
		if (scrollBar == null) {
			bar = null;
		} else {
			// The bar is added to the stage here, the content is not.
			bar = new ScrollbarSprite2(content.getZIndex() + 1, stage, id + "Bar", scrollBar.getPreferredSize().width,
					height, scrollBar);
			stage.addSprite(bar);
		}
		// Must come after bar is set: the overridden setSize calls placeParts, which reads bar and
		// content.
		setSize(width, height);
		// The group is set once the bar exists, so the bar joins it too.
		setGroupID(content.getGroupID());
	}

	private final void placeParts() {
		final int barWidth = bar == null ? 0 : bar.getWidth();
		// The content gets the width left of the bar.
		content.setBounds(getX(), getY(), getWidth() - barWidth, getHeight());
		if (bar != null)
			bar.setBounds(getX() + getWidth() - barWidth, getY(), barWidth, getHeight());
	}

	@Override
	public boolean setPosition(int x, int y) {
		final boolean moved = super.setPosition(x, y);
		placeParts();
		return moved;
	}

	@Override
	public boolean setSize(int width, int height) {
		final boolean resized = super.setSize(width, height);
		placeParts();
		return resized;
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		content.setVisible(visible);
		if (bar != null)
			bar.setVisible(visible);
	}

	/**
	 * The scroll bar goes with this sprite; the content is in the same group already.
	 */
	@Override
	public void setGroupID(String groupID) {
		super.setGroupID(groupID);
		if (bar != null)
			bar.setGroupID(groupID);
	}

	/**
	 * The content's preferred size with room for the scroll bar, unless one was set.
	 */
	@Override
	public Dimension getPreferredSize() {
		// A size set on this sprite wins over the computed one.
		if (preferredSize != null)
			return super.getPreferredSize();
		final Dimension size = content.getPreferredSize();
		if (bar != null)
			size.width += bar.getWidth();
		return size;
	}
}
