package unnamed;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Coalesces bursts of trigger calls; lastTriggered is 0 when idle, otherwise the time of the
 * latest trigger.
 */
public class Debouncer {
	private final Runnable action;
	private final AtomicLong lastTriggered = new AtomicLong(0);
	private final long delayMillis;

	public Debouncer(Runnable action) {
		this(action, 100); // default delay of 100ms
	}

	public Debouncer(Runnable action, long delayMillis) {
		this.action = action;
		this.delayMillis = delayMillis;
	}

	public void trigger() {
		while (true) {
			long last = lastTriggered.get();
			// If already scheduled, just update the timestamp
			if (last != 0 && lastTriggered.compareAndSet(last, System.currentTimeMillis())) {
				return;
			}
			// If not scheduled, try to schedule a new task
			if (lastTriggered.compareAndSet(0, System.currentTimeMillis())) {
				// Schedule the first check
				AppletUtils.runAfterDelay(delayMillis, new Rescheduler());
				return;
			}
		}
	}

	private class Rescheduler implements Runnable {
		@Override
		public void run() {
			long now = System.currentTimeMillis();
			action.run();

			// After running, check if there were any triggers in the meantime
			long last = lastTriggered.get();
			// Stops only if no trigger arrived after this run began; otherwise another run follows
			// after the delay.
			if (last < now && lastTriggered.compareAndSet(last, 0)) {
				// No new triggers, we can stop
				return;
			}
			// A new trigger happened, schedule another check
			AppletUtils.runAfterDelay(delayMillis, this);
		}
	}
}
