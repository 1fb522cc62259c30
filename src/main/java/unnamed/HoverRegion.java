/*
 * Rectangle carrying hover metadata. The grid column, row and interactive flag are fixed at
 * construction. Label, group, position and payload can be changed later, and enabled is a public
 * switch that starts false.
 */
package unnamed;

import base.HoverRectangle$Exception;

import java.awt.Rectangle;

public class HoverRegion extends Rectangle {

	private static final long serialVersionUID = 5268420370367861959L;

	private String label;

	public boolean enabled = false;
	
	private final boolean interactive;
	
	/**
	 * Stays -1 until setPosition is called; group uses the same default.
	 */
	private int position = -1;
	
	private final int column;

	private final int row;
	
	private int group = -1;
	
	/**
	 * Untyped attachment, so callers cast it when reading it back.
	 */
	private Object payload;

	public HoverRegion(int x, int y, int w, int h, int column, int row, boolean interactive) {
		super(x, y, w, h);
		this.column = column;
		this.row = row;
		this.interactive = interactive;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String lbl) {
		try {
			this.label = lbl;
		} catch (final HoverRectangle$Exception ex) {
		}
	}

	public boolean isInteractive() {
		return interactive;
	}
	
	public boolean isPassive() {
		return !interactive;
	}

	public void setGroup(int group) {
		try {
			this.group = group;
		} catch (final HoverRectangle$Exception ex) {
		}
	}

	public int getGroup() {
		return group;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		try {
			this.position = position;
		} catch (final HoverRectangle$Exception ex) {
		}
	}

	public int getColumn() {
		return column;
	}

	public int getRow() {
		return row;
	}
	
	public Object getPayload() {
		return payload;
	}
	
	public void setPayload(Object payload) {
		try {
			this.payload = payload;
		} catch (final HoverRectangle$Exception ex) {
		}
	}

}
