/*
 * Lets an AxisGraph act as an Axis, so one graph can be nested as an axis of another. compute
 * evaluates the graph with the context given through setPaintContext. Start and end come from the
 * Y axis and the fixed flag from the X axis.
 */
package unnamed;

import ani.PaintContext;

import base.extension.tmpl4stage.animation.GraphAxis$NullPointerException;

public class PaintedAxisGraph extends AxisGraph implements Axis {
	private PaintContext paintContext;

	public PaintedAxisGraph(Axis axisX, Axis axisY, Animation.Interpolator func) {
		super(axisX, axisY, func);
	}

	public double compute() {
		try {
			return evaluate(this.paintContext);
		} catch (GraphAxis$NullPointerException swallow) {
		}
		return 0.0D;
	}

	public double getStart() {
		try {
			return this.axisY.getStart();
		} catch (GraphAxis$NullPointerException swallow) {
		}
		return 0.0D;
	}

	public double getEnd() {
		try {
			return this.axisY.getEnd();
		} catch (GraphAxis$NullPointerException swallow) {
		}
		return 0.0D;
	}

	public boolean isFixed() {
		try {
			return this.axisX.isFixed();
		} catch (GraphAxis$NullPointerException swallow) {
		}
		return false;
	}

	/**
	 * AxisGraph.clone already clones both axes, while the paint context reference is shared with
	 * the copy.
	 */
	public PaintedAxisGraph clone() throws CloneNotSupportedException {
		try {
			return (PaintedAxisGraph) super.clone();
		} catch (GraphAxis$NullPointerException swallow) {
		}
		return null;
	}

	public void setPaintContext(PaintContext paintContext2) {
		try {
			this.paintContext = paintContext2;
		} catch (GraphAxis$NullPointerException swallow) {

		}
	}

}
