/*
 * Axis whose start is evaluated once from the stored context and sprite, and whose end is that
 * start plus a fixed offset. Context and sprite must be set before the first compute, getStart or
 * getEnd, since each of the three triggers the evaluation.
 */
package unnamed;

import ani.PaintContext;
import ani.Sprite;

import base.extension.tmpl4stage.animation.LazyRelativeAxis$ParseException;

public class LazyRelativeAxis extends DefaultEffect {
	public LazyRelativeAxis(Animation.Field2 function, double offset) {
		this.function = function;
		this.offset = offset;
	}

	public double compute() {
		try {
			resolve();
			return this.start.doubleValue();
		} catch (LazyRelativeAxis$ParseException swallow) {
		}
		return 0.0D;
	}

	/**
	 * A null result falls back to 0.0, the same default that compute returns, and is not
	 * evaluated again.
	 */
	private final void resolve() {
		if (this.start == null) {
			this.start = this.function.evaluate(this.paintContext, this.sprite);
			if (this.start == null) {
				this.start = Double.valueOf(0.0D);
			}
		}
	}

	public double getStart() {
		try {
			resolve();
			return this.start.doubleValue();
		} catch (LazyRelativeAxis$ParseException swallow) {
		}
		return 0.0D;
	}

	/**
	 * Resolves the start first so the end can be derived from it. For example, start 10.0 with
	 * offset 5.0 gives end 15.0, cached on the first call.
	 */
	public double getEnd() {
		resolve();
		if (this.end == null) {
			this.end = Double.valueOf(this.start.doubleValue() + this.offset);
		}
		return this.end.doubleValue();
	}

	public void bind(Sprite host) {
		try {
			this.sprite = host;
		} catch (LazyRelativeAxis$ParseException swallow) {
		}
	}

	public void setPaintContext(PaintContext paintContext) {
		try {
			this.paintContext = paintContext;
		} catch (LazyRelativeAxis$ParseException swallow) {
		}
	}

	public String toString() {
		try {
			return String.format(
					"LazyRelativeAxis [start=%s, end=%s, off=%s]",
					new Object[] { this.start, this.end,
							Double.valueOf(this.offset) });
		} catch (LazyRelativeAxis$ParseException swallow) {
		}
		return null;
	}

	private final Animation.Field2 function;
	private Sprite sprite;
	private PaintContext paintContext;
	private final double offset;
	private Double start;
	private Double end;
}
