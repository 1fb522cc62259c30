package unnamed;

/**
 * What a RepaintThrottler repaints once a repaint is due.
 */
public interface RepaintTarget {
	void forceRepaint();
}
