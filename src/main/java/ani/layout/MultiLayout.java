package ani.layout;

import ani.AlignmentPoint;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.List;

/**
 * Places Layoutables in a rectangle: those with an Orientation one after the other in that
 * direction, the others over the whole rectangle or at an alignment point. Registered as a
 * ComponentListener, it takes the size of the component it listens to.
 * <p>
 * The parameters of an element: an Orientation; an Integer (fixed size along the orientation);
 * "wN" (weight N of the space left); "maxN" (at most N); "FIX_PREFERRED_SIZE" (the preferred
 * size, as without it); "MAX_PREFERRED_SIZE" (at most the preferred size); Insets (margin inside the cell);
 * an AlignmentPoint (where a non-oriented element sits, at its preferred size); "COVER",
 * "COVER_WIDTH", "COVER_HEIGHT" (over the whole rectangle, its width or its height);
 * "INSERT_FIRST", "INSERT_BEFORE" x, "INSERT_AFTER" x (where it goes in the order; x null
 * appends); "CLIP_TO" layout (the element is clipped to that layout's bounds).
 */
public class MultiLayout extends ComponentAdapter implements Layoutable {

	/**
	 * One added item with its parsed parameters; weight 0 means its preferred cell, and max is
	 * unbounded by default.
	 */
	private static class Element {
		Layoutable item;
		Orientation orientation;
		Integer fixed;
		int weight, max = Integer.MAX_VALUE;
		boolean maxPreferred;
		Insets insets = new Insets(0, 0, 0, 0);
		AlignmentPoint alignment;
		String cover;
		MultiLayout clipTo;

		/**
		 * An orientation with a cover or an alignment puts the element over the rectangle, not in
		 * the flow.
		 */
		boolean isFlow() {
			return orientation != null && cover == null && alignment == null;
		}
	}

	private final String name;
	private final List<Element> elements = new ArrayList<Element>();
	private int x, y, width, height;
	private boolean visible = true, autoHeight;
	private MultiLayout layoutManager;

	public MultiLayout() {
		this(null);
	}

	public MultiLayout(String name) {
		this.name = name;
	}

	public void add(Layoutable item, Object[] params) {
		Element e = new Element();
		e.item = item;
		int index;
		synchronized (elements) {
			// Adding an item again replaces its parameters and keeps its place unless an insert
			// parameter moves it; positions count after it is taken out.
			index = indexOf(item);
			if (index >= 0)
				elements.remove(index);
			else
				index = elements.size();
			// Parameters are read in order and the last of a kind wins; INSERT_BEFORE,
			// INSERT_AFTER and CLIP_TO take the next entry as their argument.
			for (int i = 0; i < params.length; i++) {
				Object p = params[i];
				if ("INSERT_FIRST".equals(p))
					index = 0;
				else if ("INSERT_BEFORE".equals(p) || "INSERT_AFTER".equals(p)) {
					int at = indexOf((Layoutable) params[++i]);
					// An anchor that is null or not in the layout appends.
					index = at < 0 ? elements.size() : "INSERT_BEFORE".equals(p) ? at : at + 1;
				} else if ("CLIP_TO".equals(p))
					e.clipTo = (MultiLayout) params[++i];
				else
					parse(e, p);
			}
			elements.add(index, e);
		}
		item.setLayoutManager(this);
	}

	private static void parse(Element e, Object p) {
		// Any other string starting with "max" or "w" must end in an integer, else parseInt
		// throws; anything unknown throws too.
		if (p instanceof Orientation)
			e.orientation = (Orientation) p;
		else if (p instanceof Integer)
			e.fixed = (Integer) p;
		else if (p instanceof Insets)
			e.insets = (Insets) p;
		else if (p instanceof AlignmentPoint)
			e.alignment = (AlignmentPoint) p;
		else if ("MAX_PREFERRED_SIZE".equals(p))
			e.maxPreferred = true;
		else if ("COVER".equals(p) || "COVER_WIDTH".equals(p) || "COVER_HEIGHT".equals(p))
			e.cover = (String) p;
		else if (p instanceof String && ((String) p).startsWith("max"))
			e.max = Integer.parseInt(((String) p).substring(3));
		else if (p instanceof String && ((String) p).startsWith("w"))
			e.weight = Integer.parseInt(((String) p).substring(1));
		else if (!"FIX_PREFERRED_SIZE".equals(p))
			throw new IllegalArgumentException("layout parameter " + p);
	}

	/** Gives the element new parameters, keeping its place. */
	public void setLayoutParams(Layoutable item, Object[] params) {
		synchronized (elements) {
			// An item not in the layout is ignored; insert parameters and their argument are
			// skipped, and nothing is laid out again.
			int index = indexOf(item);
			if (index < 0)
				return;
			Element e = new Element();
			e.item = item;
			for (int i = 0; i < params.length; i++) {
				Object p = params[i];
				if ("CLIP_TO".equals(p))
					e.clipTo = (MultiLayout) params[++i];
				else if ("INSERT_BEFORE".equals(p) || "INSERT_AFTER".equals(p))
					i++;
				else if (!"INSERT_FIRST".equals(p))
					parse(e, p);
			}
			elements.set(index, e);
		}
	}

	private int indexOf(Layoutable item) {
		for (int i = 0; i < elements.size(); i++)
			if (elements.get(i).item.equals(item))
				return i;
		return -1;
	}

	public void remove(Layoutable item) {
		if (item == null)
			return;
		synchronized (elements) {
			int index = indexOf(item);
			if (index >= 0)
				elements.remove(index);
		}
	}

	public void removeAll() {
		synchronized (elements) {
			elements.clear();
		}
	}

	public boolean isEmpty() {
		return elements.isEmpty();
	}

	/** The elements stacked vertically, in order. */
	public List getElementsVertical() {
		List<Layoutable> result = new ArrayList<Layoutable>();
		synchronized (elements) {
			for (Element e : elements)
				if (e.isFlow() && e.orientation == Orientation.Vertical)
					result.add(e.item);
		}
		return result;
	}

	/** Takes the height of its elements instead of the height it is given. */
	public void setAutoHeight(boolean autoHeight) {
		this.autoHeight = autoHeight;
	}

	/** Lays out again after preferred sizes changed: from the outermost layout down. */
	public void revalidate() {
		// Walks up to the outermost layout, so parents lay out again around the new preferred
		// sizes.
		if (layoutManager != null)
			layoutManager.revalidate();
		else
			doLayout();
	}

	@Override
	public void componentResized(ComponentEvent e) {
		if (!setBounds(0, 0, e.getComponent().getWidth(), e.getComponent().getHeight()))
			doLayout();
	}

	public boolean setBounds(int x, int y, int width, int height) {
		boolean changed = this.x != x || this.y != y || this.width != width || this.height != height;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		doLayout();
		return changed;
	}

	public boolean setSize(int width, int height) {
		return setBounds(x, y, width, height);
	}

	private static int along(Dimension d, Orientation o) {
		return o == Orientation.Horizontal ? d.width : d.height;
	}

	private static int insetsAlong(Insets i, Orientation o) {
		return o == Orientation.Horizontal ? i.left + i.right : i.top + i.bottom;
	}

	/** The size of the element's cell along its orientation before the space left is shared. */
	private static int getPreferredCell(Element e) {
		// A fixed size is taken as is, without insets or max; otherwise preferred height 20 with
		// insets 2 and 3 and max 24 gives 24.
		if (e.fixed != null)
			return e.fixed;
		int size = along(e.item.getPreferredSize(), e.orientation) + insetsAlong(e.insets, e.orientation);
		return Math.min(size, e.max);
	}

	/**
	 * A snapshot, so layout runs outside the lock.
	 */
	private Element[] getElements() {
		synchronized (elements) {
			return elements.toArray(new Element[0]);
		}
	}

	public void doLayout() {
		Element[] all = getElements();
		if (autoHeight)
			height = getPreferredSize().height;
		Orientation direction = Orientation.Vertical;
		List<Element> flow = new ArrayList<Element>();
		// The first visible flow element sets the direction; later flow elements are placed along
		// it whatever their own orientation.
		for (Element e : all)
			if (e.isFlow() && e.item.isVisible()) {
				if (flow.isEmpty())
					direction = e.orientation;
				flow.add(e);
			}
		int total = direction == Orientation.Horizontal ? width : height;
		int[] cells = new int[flow.size()];
		boolean[] open = new boolean[flow.size()];
		// left goes below zero when the preferred cells exceed the total; weighted elements then
		// get 0.
		int left = total, weights = 0;
		for (int i = 0; i < cells.length; i++) {
			Element e = flow.get(i);
			if (e.weight == 0)
				cells[i] = getPreferredCell(e);
			else {
				open[i] = true;
				weights += e.weight;
			}
			left -= cells[i];
		}
		// shares the space left by weight; an element that reaches its maximum gives the rest back
		boolean capped = true;
		// Repeats because capping one element changes the others' shares: left 300, weights 1 (max
		// 50) and 2 caps the first at 50, and the second then gets 250.
		while (capped && weights > 0) {
			capped = false;
			for (int i = 0; i < cells.length; i++) {
				Element e = flow.get(i);
				if (!open[i])
					continue;
				int max = e.maxPreferred ? Math.min(e.max, getPreferredCell(e)) : e.max;
				if (Math.max(0, left) * e.weight / weights > max) {
					cells[i] = max;
					left -= max;
					weights -= e.weight;
					open[i] = false;
					capped = true;
				}
			}
		}
		int share = Math.max(0, left), rest = share;
		for (int i = 0, w = weights; i < cells.length; i++)
			if (open[i]) {
				// Once the weights left equal its own it is the last open element and takes the
				// remainder, so rounding loses nothing: 100 over three weights of 1 gives 33, 33,
				// 34.
				cells[i] = w == flow.get(i).weight ? rest : share * flow.get(i).weight / weights;
				rest -= cells[i];
				w -= flow.get(i).weight;
			}
		int pos = direction == Orientation.Horizontal ? x : y;
		for (int i = 0; i < cells.length; i++) {
			Element e = flow.get(i);
			if (direction == Orientation.Horizontal)
				place(e, pos, y, cells[i], height);
			else
				place(e, x, pos, width, cells[i]);
			pos += cells[i];
		}
		// Non-flow elements are placed even when invisible, at their preferred size unless
		// covered, top left by default.
		for (Element e : all) {
			if (e.isFlow())
				continue;
			AlignmentPoint a = e.alignment != null ? e.alignment : AlignmentPoint.TOP_LEFT;
			Dimension pref = e.item.getPreferredSize();
			int w = "COVER".equals(e.cover) || "COVER_WIDTH".equals(e.cover) ? width - e.insets.left - e.insets.right : pref.width;
			int h = "COVER".equals(e.cover) || "COVER_HEIGHT".equals(e.cover) ? height - e.insets.top - e.insets.bottom : pref.height;
			int cx = x + e.insets.left + a.getX(width - e.insets.left - e.insets.right - w);
			int cy = y + e.insets.top + a.getY(height - e.insets.top - e.insets.bottom - h);
			e.item.setBounds(cx, cy, w, h);
			clip(e);
		}
	}

	private void place(Element e, int cx, int cy, int cw, int ch) {
		Insets i = e.insets;
		// A cell smaller than its insets gives a zero size.
		e.item.setBounds(cx + i.left, cy + i.top, Math.max(0, cw - i.left - i.right), Math.max(0, ch - i.top - i.bottom));
		clip(e);
	}

	private static void clip(Element e) {
		// The clip follows the bounds clipTo has when this element is placed.
		if (e.clipTo != null)
			e.item.setClip(new Rectangle(e.clipTo.x, e.clipTo.y, e.clipTo.width, e.clipTo.height));
	}

	/** The oriented elements one after the other, and the widest of them across. */
	public Dimension getPreferredSize() {
		// Weighted elements count at their preferred cell too; invisible and non-flow elements
		// count nothing.
		int along = 0, across = 0;
		for (Element e : getElements()) {
			if (!e.isFlow() || !e.item.isVisible())
				continue;
			Dimension pref = e.item.getPreferredSize();
			Orientation other = e.orientation == Orientation.Horizontal ? Orientation.Vertical : Orientation.Horizontal;
			along += getPreferredCell(e);
			across = Math.max(across, along(pref, other) + insetsAlong(e.insets, other));
		}
		Orientation direction = Orientation.Vertical;
		// The direction comes from the first flow element, visible or not.
		for (Element e : getElements())
			if (e.isFlow()) {
				direction = e.orientation;
				break;
			}
		return direction == Orientation.Horizontal ? new Dimension(along, across) : new Dimension(across, along);
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void setLayoutManager(MultiLayout layout) {
		layoutManager = layout;
	}

	/** Clips every element to the shape. */
	public void setClip(Shape clip) {
		// Replaces every element's clip, CLIP_TO ones included, until they are placed again.
		for (Element e : getElements())
			e.item.setClip(clip);
	}

	@Override
	public String toString() {
		return "MultiLayout[" + name + "," + x + "," + y + "," + width + "x" + height + "]";
	}
}
