package base.extension.tmpl4stage;

import ani.AlignmentPoint;
import ani.Sprite;
import ani.layout.Orientation;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import unnamed.Boundable;

/**
 * Places the sprites and nested layouts of a template node one after the other in its orientation.
 * The attributes of an element say how: an Integer is a fixed size along the orientation;
 * Preferred takes the preferred size, PreferredMax at most and PreferredMin at least that size of
 * the space shared by the others; MaxWidth and MaxHeight fill the layout's width or height across,
 * otherwise an element keeps its preferred size there, placed by its AlignmentPoint; Insets are a
 * margin; Relative covers the whole layout and Absolute sits at a Point, both outside the row.
 */
public class StageLayout implements Boundable {

	/**
	 * How an element is laid out is decided by membership in its attribute list, so duplicates
	 * change nothing.
	 */
	public enum Attrib {
		MaxWidth, MaxHeight, Relative, Absolute, Preferred, PreferredMax, PreferredMin
	}

	private static class Element {
		final Boundable item;
		final List attributes;

		Element(Boundable item, List attributes) {
			this.item = item;
			this.attributes = attributes;
		}

		<T> T get(Class<T> type) {
			// The first attribute of the type wins, so with two Integers only the first sets the
			// size.
			for (Object o : attributes)
				if (type.isInstance(o))
					return type.cast(o);
			return null;
		}

		boolean has(Attrib a) {
			return attributes.contains(a);
		}

		boolean isFlow() {
			return !has(Attrib.Relative) && !has(Attrib.Absolute);
		}

		Insets insets() {
			final Insets i = get(Insets.class);
			return i != null ? i : new Insets(0, 0, 0, 0);
		}
	}

	private final String id;
	private final List<Element> elements = new ArrayList<Element>();
	private Orientation orientation = Orientation.Vertical;
	private int x, y, width, height;

	public StageLayout(String id) {
		this.id = id;
	}

	public void add(Sprite sprite, List attributes) {
		addElement(sprite, attributes);
	}

	public void add(StageLayout layout, List attributes) {
		addElement(layout, attributes);
	}

	private synchronized void addElement(Boundable item, List attributes) {
		// Without attributes an element flows and takes an equal part of the space left over.
		elements.add(new Element(item, attributes != null ? attributes : new ArrayList<Object>()));
	}

	public void remove(Sprite sprite) {
		removeElement(sprite);
	}

	public void remove(StageLayout layout) {
		removeElement(layout);
	}

	private synchronized void removeElement(Boundable item) {
		// An item that was never added gives null here, and removing null leaves the list
		// unchanged.
		elements.remove(find(item));
	}

	public synchronized void removeAll() {
		elements.clear();
	}

	/**
	 * Matches by identity, so an equal but different sprite is not found.
	 */
	private Element find(Boundable item) {
		for (Element e : elements)
			if (e.item == item)
				return e;
		return null;
	}

	/**
	 * The attributes the element was added with; changes to the list take effect at the next
	 * relayout.
	 */
	public synchronized List getAttributes(Boundable item) {
		final Element e = find(item);
		return e == null ? null : e.attributes;
	}

	/**
	 * Takes effect only at the next relayout or getPreferredSize.
	 */
	public void setOrientation(Orientation orientation) {
		this.orientation = orientation;
	}

	@Override
	public boolean setBounds(int x, int y, int width, int height) {
		// Reports whether the bounds moved or resized; it does not relayout.
		final boolean changed = this.x != x || this.y != y || this.width != width || this.height != height;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		return changed;
	}

	private int along(Dimension d) {
		return orientation == Orientation.Horizontal ? d.width : d.height;
	}

	private int along(Insets i) {
		return orientation == Orientation.Horizontal ? i.left + i.right : i.top + i.bottom;
	}

	public synchronized void relayout() {
		final List<Element> flow = new ArrayList<Element>();
		for (Element e : elements)
			if (e.isFlow())
				flow.add(e);
		final boolean horizontal = orientation == Orientation.Horizontal;
		final int total = horizontal ? width : height;
		final int[] cells = new int[flow.size()];
		// Fixed and Preferred cells are taken first, the rest split what remains equally. With
		// height 100, one fixed 30 and three shared cells, each shared cell gets 23 and 1 pixel
		// stays empty.
		int left = total, shared = 0;
		for (int i = 0; i < cells.length; i++) {
			final Element e = flow.get(i);
			// An Integer beats Preferred when both are given.
			final Integer fixed = e.get(Integer.class);
			if (fixed != null)
				cells[i] = fixed;
			else if (e.has(Attrib.Preferred))
				cells[i] = along(e.item.getPreferredSize()) + along(e.insets());
			else {
				cells[i] = -1;
				shared++;
				continue;
			}
			left -= cells[i];
		}
		// Overfull fixed cells leave a share of 0 rather than a negative size.
		final int share = shared == 0 ? 0 : Math.max(0, left) / shared;
		int pos = horizontal ? x : y;
		for (int i = 0; i < cells.length; i++) {
			final Element e = flow.get(i);
			if (cells[i] < 0) {
				final int preferred = along(e.item.getPreferredSize()) + along(e.insets());
				// PreferredMax and PreferredMin apply only to shared cells and may make the row
				// longer or shorter than the layout.
				cells[i] = e.has(Attrib.PreferredMax) ? Math.min(share, preferred)
						: e.has(Attrib.PreferredMin) ? Math.max(share, preferred) : share;
			}
			if (horizontal)
				place(e, pos, y, cells[i], height);
			else
				place(e, x, pos, width, cells[i]);
			// Cells are not clipped, so a row longer than the layout runs past its far edge.
			pos += cells[i];
		}
		// Relative and Absolute elements are placed after the row; with both, Relative wins.
		for (Element e : elements) {
			if (e.has(Attrib.Relative))
				place(e, x, y, width, height);
			else if (e.has(Attrib.Absolute)) {
				final Point p = e.get(Point.class);
				final Dimension d = e.item.getPreferredSize();
				final Insets i = e.insets();
				place(e, x + (p == null ? 0 : p.x), y + (p == null ? 0 : p.y), d.width + i.left + i.right,
						d.height + i.top + i.bottom);
			}
		}
	}

	/**
	 * Puts the element into its cell: along the row it takes the cell, across it fills the layout
	 * only if asked to, else it keeps its preferred size at its alignment point.
	 */
	private void place(Element e, int cx, int cy, int cw, int ch) {
		// Insets shrink the cell, never below zero.
		final Insets i = e.insets();
		cx += i.left;
		cy += i.top;
		cw = Math.max(0, cw - i.left - i.right);
		ch = Math.max(0, ch - i.top - i.bottom);
		int w = cw, h = ch;
		if (e.isFlow()) {
			final Dimension d = e.item.getPreferredSize();
			if (orientation == Orientation.Vertical && !e.has(Attrib.MaxWidth))
				w = Math.min(cw, d.width);
			if (orientation == Orientation.Horizontal && !e.has(Attrib.MaxHeight))
				h = Math.min(ch, d.height);
		}
		final AlignmentPoint a = e.get(AlignmentPoint.class) != null ? e.get(AlignmentPoint.class) : AlignmentPoint.TOP_LEFT;
		// The alignment point spreads the unused space of the cell, so TOP_LEFT puts the element
		// at the cell origin.
		e.item.setBounds(cx + a.getX(cw - w), cy + a.getY(ch - h), w, h);
		// A nested layout lays out after its bounds are set, because its relayout reads those
		// bounds.
		if (e.item instanceof StageLayout)
			((StageLayout) e.item).relayout();
	}

	/**
	 * Only flow elements count. A fixed size replaces preferred size and insets along the row;
	 * PreferredMax and PreferredMin are ignored.
	 */
	@Override
	public synchronized Dimension getPreferredSize() {
		int along = 0, across = 0;
		for (Element e : elements) {
			if (!e.isFlow())
				continue;
			final Dimension d = e.item.getPreferredSize();
			final Insets i = e.insets();
			final Integer fixed = e.get(Integer.class);
			along += fixed != null ? fixed : along(d) + along(i);
			across = Math.max(across, orientation == Orientation.Horizontal ? d.height + i.top + i.bottom : d.width + i.left + i.right);
		}
		return orientation == Orientation.Horizontal ? new Dimension(along, across) : new Dimension(across, along);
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
	public String toString() {
		return "StageLayout[" + id + "," + x + "," + y + "," + width + "x" + height + "]";
	}
}
