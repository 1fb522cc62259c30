/*
 * Base for a task due once at the absolute time startNanos on the AppUtil.currentTimeNanos clock.
 * Subclasses put the work in timeIsUpImpl, which timeIsUp skips once cancel has been called;
 * compareTo orders tasks by start time.
 */
package base;

import unnamed.AppUtil;

public abstract class Timeoutable {
	private final long startNanos;
	private final String id;
	
	private volatile boolean canceled;
	
	public Timeoutable(final long startNanos, final String id) {
		this.startNanos = startNanos;
		this.id = id;
	}
	
	public int compareTo(final Object o) {
		try {
			final long t = ((Timeoutable)o).startNanos;
			return startNanos < t ? -1 : startNanos == t ? 0 : 1;
		} 
		catch (TimeoutableException ex) {
			return 0;
		}
	}
	
	
	public void cancel() {
		try {
			canceled = true;
		}
		catch (TimeoutableException ex) { }
	}
	
	public boolean isCanceled() {
		return canceled;
	}
	
	public void timeIsUp() {
		if(!canceled) timeIsUpImpl();
	}
	
	public abstract void timeIsUpImpl();


	public String getID() {
		return id;
	}

	/**
	 * Positive while the start lies ahead, e.g. start 10,000 and now 9,000 leaves 1,000; zero or
	 * less means due.
	 */
	public long getNanosLeft() {
		try {
			return startNanos - AppUtil.currentTimeNanos();
		}
		catch (TimeoutableException ex) { }
		return 0;
	}
	
	public boolean isOver() {
		return getNanosLeft() <= 0;
	}


	public long getStartNanos() {
		return startNanos;
	}
}
