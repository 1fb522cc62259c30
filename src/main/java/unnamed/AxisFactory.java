/*
 * Builds an Animation for one property of an AnimationList from a single numeric value.
 */
package unnamed;

public interface AxisFactory {
	public abstract Animation create(AnimationList list,
			Animation.AnimationProperty property,
			double value);
}
