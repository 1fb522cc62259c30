/*
 * Contract for one animated dimension: a current value from compute, start and end bounds, fixed
 * and dynamic flags, binding to a Sprite and a PaintContext set before evaluation, and cloning.
 */
package unnamed;

import ani.PaintContext;
import ani.Sprite;

public interface Axis extends Cloneable {
	public abstract double compute();

	public abstract double getStart();

	public abstract double getEnd();

	public abstract boolean isFixed();

	public abstract void bind(Sprite sprite);

	public abstract void setPaintContext(PaintContext paintContext);

	public abstract Axis clone() throws CloneNotSupportedException;

	public abstract boolean isDynamic();
}
