/*
 * Axis that follows the mouse along one direction of the paint context, horizontal or vertical.
 * Every call to compute, getStart or getEnd samples the pointer again. start keeps the first
 * sampled position, while current and end both take the latest one.
 */
package unnamed;

import ani.PaintContext;

import base.extension.tmpl4stage.animation.MouseAxis$NullPointerException;

public class MouseAxis extends DefaultEffect {
	private PaintContext paintContext;
	private final boolean horizontal;
	private double end;
	private double current;
	private Double start;

	public MouseAxis(boolean horizontal2) {
		this.horizontal = horizontal2;
	}

	public double compute() {
		try {
			sample();
			return this.current;
		} catch (MouseAxis$NullPointerException swallow) {
		}
		return 0.0D;
	}

	public double getStart() {
		try {
			sample();
			return this.start.doubleValue();
		} catch (MouseAxis$NullPointerException swallow) {
		}
		return 0.0D;
	}

	public double getEnd() {
		try {
			sample();
			return this.end;
		} catch (MouseAxis$NullPointerException swallow) {
		}
		return 0.0D;
	}

	private final void sample() {
		int n = this.horizontal ? this.paintContext.getMouseXPos() : this.paintContext
				.getMouseYPos();
		if (this.start == null) {
			this.start = Double.valueOf(n);
		}
		this.current = this.end = n;
	}

	/**
	 * Fixed, so AxisGraph.isZeroLength never reports zero length for it even though compute always
	 * equals getEnd.
	 */
	public boolean isFixed() {
		return true;
	}

	public boolean isDynamic() {
		return true;
	}

	public void setPaintContext(PaintContext paintContext) {
		try {
			this.paintContext = paintContext;
		} catch (MouseAxis$NullPointerException swallow) {

		}
	}

}
