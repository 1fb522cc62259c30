package unnamed;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

/**
 * Runs tasks on a thread pool. Tasks with the same key run one after the other in the order they
 * came, so, for instance, a webview is opened before it is closed; other tasks run side by side.
 */
public class TaskScheduler implements Executor {

	/**
	 * A task that runs in turn with the others of its key.
	 */
	public interface Task extends Runnable {
		/**
		 * Keys are compared by equals and hashCode; tasks with equal keys run in turn.
		 */
		Object key();
	}

	private final ExecutorService executor;
	/** The tasks waiting behind the running one, per key; a key is here while one of its tasks runs. */
	private final Map<Object, Queue<Runnable>> waiting = new HashMap<Object, Queue<Runnable>>();

	public TaskScheduler(ExecutorService executor) {
		this.executor = executor;
	}

	public void execute(Runnable runnable) {
		// A task without a key goes straight to the pool, with no ordering.
		if (!(runnable instanceof Task)) {
			executor.execute(runnable);
			return;
		}
		Object key = ((Task) runnable).key();
		synchronized (waiting) {
			// A queue here means a task of this key is running, so this one waits behind it.
			Queue<Runnable> queue = waiting.get(key);
			if (queue != null) {
				queue.add(runnable);
				return;
			}
			// The empty queue marks the key as running before its task starts, so a task of the
			// same key that comes meanwhile waits.
			waiting.put(key, new ArrayDeque<Runnable>());
		}
		executor.execute(new KeyRunner(key, runnable));
	}

	private final class KeyRunner implements Runnable {
		private final Object key;
		private final Runnable task;

		private KeyRunner(Object key, Runnable task) {
			this.key = key;
			this.task = task;
		}

		public void run() {
			try {
				task.run();
			} finally {
				Runnable next;
				synchronized (waiting) {
					next = waiting.get(key).poll();
					if (next == null) {
						// Removed under the same lock as the poll, so execute either queues behind
						// a running task or starts a fresh one, never both.
						waiting.remove(key);
					}
				}
				if (next != null) {
					executor.execute(new KeyRunner(key, next));
				}
			}
		}
	}
}
