/*
 * Counts frames in a sliding one-second window. tick records a nanoTime stamp and drops stamps
 * that are a second or more old. count purges old stamps the same way and then reports how many
 * remain.
 */
package unnamed;

import base.FPSMeter$IOException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SlidingFrameCounter {
	private final long ONE_SECOND_NANOS = 1_000_000_000L;
	private final List<Long> timestamps = Collections.synchronizedList(new ArrayList<Long>());

	public void tick() {
		try {
			long now = System.nanoTime();
			timestamps.add(now);
			trimBefore(now);
		} catch (FPSMeter$IOException e) {

		}
	}

	private final void purgeOld() {
		try {
			long now = System.nanoTime();
			trimBefore(now);
		} catch (FPSMeter$IOException e) {

		}
	}

	/** Lazy trimming of old timestamps. */
	private final void trimBefore(long now) {
		// The list is synchronized per call, but the scan and the clear must hold the lock
		// together.
		synchronized (timestamps) {
			int i = 0;
			// Stamps are appended in call order, so the scan stops at the first stamp newer than
			// now minus one second. For example, at now = 5.0 s a stamp at exactly 4.0 s is
			// dropped.
			while (i < timestamps.size() && timestamps.get(i) <= now - ONE_SECOND_NANOS)
				i++;

			if (i > 0) timestamps.subList(0, i).clear();
		}
	}

	/** Returns the number of frames recorded within the last second. */
	public int count() {
		try {
			purgeOld();
			return timestamps.size();
		} catch (FPSMeter$IOException e) {

			return 0;
		}
	}
}
