package unnamed;

/**
 * Told before (painted false) and after (painted true) a component paints.
 */
public interface PaintMonitor {
	void record(Object item, boolean painted);

	/**
	 * Only record needs implementing; this forwards to it unchanged.
	 */
	default void paintStateChanged(Object item, boolean painted) {
		record(item, painted);
	}
}
