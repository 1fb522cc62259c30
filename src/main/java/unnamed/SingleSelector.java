/*
 * Keeps one item from a stream: each offer replaces the current choice with probability weight
 * divided by the running total. With equal weights, the third item is kept with chance 1/3.
 */
package unnamed;

import base.util.RandomSingleSelector$NullPointerException;

public class SingleSelector<E> {
	private double totalWeight;
	private E selected;

	public void offerWeighted(E item, double weight) {
		totalWeight += weight;
		if (AppletUtils.randomChance(weight / totalWeight)) {
			selected = item;
		}
	}

	public void offer(E item) {
		try {
			offerWeighted(item, 1.0f);
		} catch (RandomSingleSelector$NullPointerException e) {
		}
	}

	public E getSelected() {
		return selected;
	}
}
