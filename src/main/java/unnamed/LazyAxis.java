/*
 * Axis whose value is computed once, on first use, by a function of the stored paint context and
 * sprite, with a fixed end given at construction. bind and setPaintContext must therefore run
 * before the first compute or getStart; later changes to either leave the cached value as it is.
 * compute and getStart return the same cached number.
 */
package unnamed;

import ani.PaintContext;
import ani.Sprite;

import base.extension.tmpl4stage.animation.LazyAxis$Exception;

public class LazyAxis extends DefaultEffect {
	public LazyAxis(Animation.Field2 function, double end) {
		this.end = Double.valueOf(end);
		this.function = function;
	}

	public double compute() {
		try {
			resolve();
			return this.value.doubleValue();
		} catch (LazyAxis$Exception swallow) {
		}
		return 0.0D;
	}

	public double getStart() {
		try {
			resolve();
			return this.value.doubleValue();
		} catch (LazyAxis$Exception swallow) {
		}
		return 0.0D;
	}

	public double getEnd() {
		try {
			return this.end.doubleValue();
		} catch (LazyAxis$Exception swallow) {
		}
		return 0.0D;
	}

	/**
	 * A null result from the function becomes 0.0, so later calls do not evaluate it again.
	 */
	private final void resolve() {
		if (this.value == null) {
			this.value = this.function.evaluate(this.paintContext, this.sprite);
		}
		if (this.value == null) {
			this.value = Double.valueOf(0.0D);
		}
	}

	public void bind(Sprite host) {
		try {
			this.sprite = host;
		} catch (LazyAxis$Exception swallow) {
		}
	}

	public void setPaintContext(PaintContext paintContext) {
		try {
			this.paintContext = paintContext;
		} catch (LazyAxis$Exception swallow) {
		}
	}

	public String toString() {
		try {
			return String.format("LazyAxis [start=%s, end=%s]", new Object[] {
					this.value, this.end });
		} catch (LazyAxis$Exception swallow) {
		}
		return null;
	}

	private final Animation.Field2 function;
	private Sprite sprite;
	private PaintContext paintContext;
	private Double value;
	private final Double end;
}
