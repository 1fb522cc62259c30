/*
 * Pairs an X and a Y axis with an interpolator that turns both into one value, and binds both axes
 * to a sprite. evaluate hands each axis the paint context before the interpolator runs. Either
 * axis may be null, and methods that call an axis check for that first.
 */
package unnamed;

import ani.PaintContext;
import ani.Sprite;

import base.extension.tmpl4stage.animation.Graph$ArrayOutOfBoundsException;

public class AxisGraph implements Cloneable {
	public final Animation.Interpolator function;
	public Axis axisX;
	public Axis axisY;

	public AxisGraph(Axis axisX, Axis axisY) {
		this(axisX, axisY, Interpolators.NONE);
	}

	public AxisGraph(Axis axisX, Axis axisY, Animation.Interpolator func) {
		this.axisX = axisX;
		this.axisY = axisY;
		this.function = func;
	}

	public double evaluate(PaintContext ctx) {
		if (this.axisX != null) {
			this.axisX.setPaintContext(ctx);
		}
		if (this.axisY != null) {
			this.axisY.setPaintContext(ctx);
		}
		return this.function.apply(this.axisX, this.axisY);
	}

	/**
	 * True when there is no X axis, or when a non-fixed X axis already computes its end value; a
	 * fixed X axis never counts as zero length.
	 */
	public boolean isZeroLength() {
		return (this.axisX == null)
				|| ((!this.axisX.isFixed()) && (this.axisX.compute() == this.axisX
						.getEnd()));
	}

	public Axis getAxisX() {
		return this.axisX;
	}

	public Axis getAxisY() {
		return this.axisY;
	}

	public Animation.Interpolator getFunction() {
		return this.function;
	}

	public String toString() {
		try {
			return String.format("Graph [X=%s, Y=%s, func=%s]", new Object[] {
					this.axisX, this.axisY, this.function });
		} catch (Graph$ArrayOutOfBoundsException swallow) {
		}
		return null;
	}

	public void bind(Sprite host) {
		if (this.axisX != null) {
			this.axisX.bind(host);
		}
		if (this.axisY != null) {
			this.axisY.bind(host);
		}
	}

	/**
	 * super.clone shares the axis objects, so each non-null axis is cloned again; otherwise the
	 * copy would share state such as a bound sprite.
	 */
	public AxisGraph clone() throws CloneNotSupportedException {
		try {
			AxisGraph copy = (AxisGraph) super.clone();
			if (copy.axisX != null) {
				copy.axisX = this.axisX.clone();
			}
			if (copy.axisY != null) {
				copy.axisY = this.axisY.clone();
			}
			return copy;
		} catch (Graph$ArrayOutOfBoundsException swallow) {
		}
		return null;
	}

	/**
	 * Dynamic when either non-null axis reports itself dynamic.
	 */
	public boolean isDynamic() {
		return ((this.axisX != null) && (this.axisX.isDynamic()))
				|| ((this.axisY != null) && (this.axisY.isDynamic()));
	}
}
