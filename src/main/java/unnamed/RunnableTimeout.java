package unnamed;

import base.Timeoutable;

/**
 * Runs a Runnable once, when its delay in milliseconds has passed.
 */
public class RunnableTimeout extends Timeoutable {
	private final Runnable runnable;

	public RunnableTimeout(long delayMillis, Runnable runnable) {
		this(delayMillis, null, runnable);
	}

	/**
	 * The id lets the queue cancel the task by name.
	 */
	public RunnableTimeout(long delayMillis, String id, Runnable runnable) {
		// The deadline is in nanoseconds, counted from construction: 250 ms adds 250,000,000.
		super(AppletUtils.currentTimeNanos() + delayMillis * 1000000L, id);
		this.runnable = runnable;
	}

	@Override
	public void timeIsUpImpl() {
		runnable.run();
	}
}
