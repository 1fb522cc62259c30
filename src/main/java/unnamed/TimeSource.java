package unnamed;

/**
 * The clock of timeouts and animations, in nanoseconds (AppletUtils.currentTimeNanos).
 */
public class TimeSource {

	public static long currentTimeNanos() {
		return AppletUtils.currentTimeNanos();
	}

	/**
	 * The same clock as currentTimeNanos, also in nanoseconds.
	 */
	public static long now() {
		return AppletUtils.currentTimeNanos();
	}
}
