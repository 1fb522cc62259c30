package unnamed;

import ani.layout.Layoutable;
import ani.layout.MultiLayout;

import java.awt.Dimension;
import java.awt.Shape;

/**
 * An empty cell of a MultiLayout: it only keeps the bounds the layout gives it.
 */
public class LayoutSpacer implements Layoutable {
	private int x, y, width, height;
	private boolean visible = true;
	private Dimension preferredSize = new Dimension();
	private MultiLayout layout;

	@Override
	public boolean setBounds(int x, int y, int width, int height) {
		if (this.x == x && this.y == y && this.width == width && this.height == height)
			return false;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		return true;
	}

	@Override
	public boolean setPosition(int x, int y) {
		if (this.x == x && this.y == y)
			return false;
		this.x = x;
		this.y = y;
		return true;
	}

	@Override
	public boolean setSize(int width, int height) {
		if (this.width == width && this.height == height)
			return false;
		this.width = width;
		this.height = height;
		return true;
	}

	@Override
	public Dimension getPreferredSize() {
		return new Dimension(preferredSize);
	}

	protected void setPreferredSize(int width, int height) {
		preferredSize = new Dimension(width, height);
	}

	@Override
	public int getX() {
		return x;
	}

	@Override
	public int getY() {
		return y;
	}

	@Override
	public int getWidth() {
		return width;
	}

	@Override
	public int getHeight() {
		return height;
	}

	@Override
	public boolean isVisible() {
		return visible;
	}

	@Override
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	@Override
	public void setLayoutManager(MultiLayout layout) {
		this.layout = layout;
	}

	@Override
	public void relayout() {
		if (layout != null)
			layout.revalidate();
	}

	@Override
	public void setClip(Shape clip) {
	}
}
