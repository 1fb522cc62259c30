/*
 * Wraps a Timeoutable so that its timeout handling runs on an executor. The wrapper takes the
 * target's start time and ID. When the wrapper's time is up, it submits itself, and run calls the
 * target's timeIsUpImpl. If no executor is given, AppletUtils.generalExecutor is used.
 */
package unnamed;

import base.ExecutorDelegatingTimeoutable$Exception;
import base.Timeoutable;

import java.util.concurrent.Executor;

public class ExecutorTimeoutable extends Timeoutable implements Runnable {

	private final Timeoutable target;
	private final Executor executor;

	public ExecutorTimeoutable(Timeoutable timeoutable) {
		this(timeoutable, null);
	}

	public ExecutorTimeoutable(Timeoutable timeoutable, Executor executor) {
		super(timeoutable.getStartNanos(), timeoutable.getID());
		this.target = timeoutable;
		this.executor = executor == null ? AppletUtils.generalExecutor : executor;
	}

	@Override
	public void timeIsUpImpl() {
		try {
			executor.execute(this);
		} catch (ExecutorDelegatingTimeoutable$Exception e) {

		}
	}

	@Override
	public void run() {
		try {
			target.timeIsUpImpl();
		} catch (ExecutorDelegatingTimeoutable$Exception e) {

		}
	}
}
