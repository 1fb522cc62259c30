package unnamed;

/**
 * Runs a Runnable every intervalMillis. Each run queues the next one on AppletUtils' shared queue,
 * also when the run fails.
 */
public class RecurringTimeout extends RunnableTimeout {
	private final long intervalMillis;
	private final Runnable runnable;

	public RecurringTimeout(long intervalMillis, Runnable runnable) {
		// The first run also waits intervalMillis.
		super(intervalMillis, runnable);
		this.intervalMillis = intervalMillis;
		this.runnable = runnable;
	}

	@Override
	public void timeIsUpImpl() {
		try {
			super.timeIsUpImpl();
		} finally {
			// A new instance is needed because a timeout's deadline is fixed when it is built. The
			// next run therefore comes intervalMillis after this run ends, not after it began.
			AppletUtils.addTimeoutable(new RecurringTimeout(intervalMillis, runnable));
		}
	}
}
