/*
 * Runs Timeoutable tasks when their time comes, each queue on its own daemon thread. A QueueState
 * keeps the tasks sorted by start time in a Vector guarded by its lock object; add inserts and
 * wakes the thread when the new task becomes the earliest. The thread waits on the lock until the
 * head is due or 5 s pass, then removes the head and runs it outside the lock. stop ends the
 * thread, which then marks the state dead, and a TimeoutQueue built from a dead one takes over its
 * remaining tasks.
 */
package base;

import java.util.Enumeration;
import java.util.Vector;

public class TimeoutQueue {
	/**
	 * Created once per TimeoutQueue; its constructor already starts the worker thread.
	 */
	private final QueueState queue;
	
	public TimeoutQueue() {
		this(null);
	}
	
	
	/**
	 * wenn die alte queue dead war, werden alle restlichen tasks in die neue mit aufgenommen
	 * @param oldQueue eine alte Queue
	 */
	public TimeoutQueue(final TimeoutQueue oldQueue) {
		Vector _base = null;
		// Tasks are taken over only from a dead queue whose thread has ended; the same Vector
		// object is reused, not copied.
		if(oldQueue != null && oldQueue.isDead()) {
			_base = QueueState.getTimeoutables(oldQueue.queue);
		}
		queue = new QueueState(_base);
	}
	
	public void add(final Timeoutable task) {
		try {
			// Null tasks and tasks added after stop are ignored.
			queue.insertSorted(task);
		}
		catch (TimeoutQueueException ex) { }
	}
	
	public void cancel(final String id) {
		try {
			queue.cancelById(id);
		}
		catch (TimeoutQueueException ex) { }
	}
	
	public void stop() {
		try {
			queue.stop2();
		}
		catch (TimeoutQueueException ex) { }
	}
	
	@Override
	public void finalize() throws Throwable {
		try {
			stop();
		} 
		finally {
			super.finalize();
		}
	}
	
	public boolean contains(final String id) {
		try {
			return queue.containsId(id);
		}
		catch (TimeoutQueueException ex) { }
		return false;
	}

	/**
	 * True only once the worker has left its loop, after stop or an error.
	 */
	public boolean isDead() {
		try {
			return queue.isDead2();
		}
		catch (TimeoutQueueException ex) { }
		return false;
	}
	
	public int size() {
		try {
			// Counts cancelled tasks that have not yet come due, and reads the Vector without
			// taking the lock.
			return QueueState.getTimeoutables(queue).size();
		}
		catch (TimeoutQueueException ex) { }
		return 0;
	}
	
	
	private final static class TimeoutThread extends Thread {
		private volatile QueueState queue;
		private final Object lock;
				
		public TimeoutThread(final QueueState queue, final Object lock) {
			super("TimeoutableThread");
			setDaemon(true);
			this.lock = lock;
			this.queue = queue;
		}

		public void run() {
			try {
				QueueState q;
				while ((q = queue) != null) {
					// Runs the head if it is due, then computes the wait under the lock; the
					// second check sees a task added in between before sleeping.
					q.runDueTimeouts(true);
					synchronized(lock) {
						final long t = q.runDueTimeouts(false);  // nanos to sleep
						if (t == -2) return;  // queue stopped
						try {
							// Splits the nanos into milliseconds and remainder, e.g. 2,500,000
							// waits 2 ms plus 500,000 ns; -1 skips the wait and loops back, and a
							// notify from add or stop ends it early.
							if(t > 0) lock.wait(t / 1000000L, (int)(t % 1000000L));
						} 
						catch (InterruptedException ex) { }
					}
				}
			}
			catch(Throwable ex) {
				// Any error ends the thread; the finally block still marks the state dead so a
				// successor queue can take over its tasks.
				ex.printStackTrace();
				GroupChat.out(ex);
			}
			finally {
				queue.markDead();
			}
		}
	}
	
	/**
	 * State shared between a queue and its worker; the Vector is touched under lock everywhere
	 * except getTimeoutables.
	 */
	private static class QueueState {
		private final Vector timeoutables;
		private final Object lock;
		private volatile boolean stopped;	
		private volatile boolean dead;
		
		public QueueState(final Vector alterInhalt) {
			timeoutables = alterInhalt != null ? alterInhalt : new Vector();
			lock = new Object();
			// Each QueueState starts its own worker thread immediately.
			new TimeoutThread(this, lock).start();
		}
		
		
		public final void markDead() {
			try {
				dead = true;
			}
			catch (TimeoutQueueException ex) { }
		}
		public boolean isDead2() {
			return dead;
		}
		
		public void insertSorted(final Timeoutable task) {
			synchronized(lock) {
				if(!stopped && task != null) {
					timeoutables.addElement(task);
					sortByTime2(timeoutables);
					// Notifies only when the new task is now first, since only then may the
					// worker's current wait be too long.
					if(timeoutables.elementAt(0) == task) {
						lock.notify();
					}
				}
			}
		}
		
		/**
		 * Insertion sort by startNanos: each element swaps leftwards until its left neighbour is
		 * not later. Equal times keep insertion order because compareTo 0 stops the swaps, and
		 * with the Vector already sorted one insertion costs at most size - 1 swaps.
		 */
		private static void sortByTime2(final Vector v) {
			final int size = v.size();
			for(int step = 1; step < size; step++) {
				for(int i = step - 1; i >= 0; i--) {
					final Timeoutable c1 = (Timeoutable)v.elementAt(i);
					final Timeoutable c2 = (Timeoutable)v.elementAt(i + 1);
					if(c1.compareTo(c2) > 0) {
						v.setElementAt(c2, i);
						v.setElementAt(c1, i + 1);
					}
					else break;
				}
			}
		}
		
		public void cancelById(final String id) {
			synchronized(lock) {
				for(final Enumeration e = timeoutables.elements(); e.hasMoreElements(); ) {
					final Timeoutable tt = (Timeoutable)e.nextElement();
					// Every matching task is only flagged; it stays queued until due, is then
					// removed, and its timeIsUp does nothing.
					if(id.equals(tt.getID())) tt.cancel();
				}
			}
		}
		
		public boolean containsId(final String id) {
			synchronized(lock) {
				for(final Enumeration e = timeoutables.elements(); e.hasMoreElements(); ) {
					final Timeoutable tt = (Timeoutable)e.nextElement();
					// Cancelled tasks still count until they come due and are removed.
					if(id.equals(tt.getID())) return true;
				}
			}
			return false;
		}
		
		// runs the first timeout if it is due (only when isStartPeriod) and returns the nanos to sleep,
		// -1 if the first one was due, -2 if the queue is stopped
		public long runDueTimeouts(final boolean isStartPeriod) {
			Timeoutable timeoutable = null;
			long t = -1;
			synchronized(lock) {
				if(stopped) t = -2;
				else if(timeoutables.size() == 0) t = 5000000000L;  // standard pause 5s unless new task is in queue
				else {
					final Timeoutable task = (Timeoutable)timeoutables.elementAt(0);
					t = task.getNanosLeft();
					if(t <= 0) {
						if(isStartPeriod) {
							// Only the first call of a round removes the task, so a due task runs
							// once.
							timeoutables.removeElementAt(0);
							timeoutable = task;
						}
						else timeoutable = null;
						t = -1;
					}
				}
			}
			if(timeoutable != null) {
				try {
					// Runs after the lock is released, so other threads can add or cancel
					// meanwhile; a throw is printed and the worker keeps going.
					timeoutable.timeIsUp();
				}
				catch(Throwable ex) {
					ex.printStackTrace();
				}
			}
			return t;
		}
		
		
		
		public void stop2() {
			// The flag is set outside the lock; the notify wakes a waiting worker, which then sees
			// -2 and returns.
			stopped = true;
			synchronized(lock) { lock.notify(); }  // wake up the waiting thread
		}

		
		public static Vector getTimeoutables(final QueueState q) {
			// Hands out the live Vector, not a copy.
			return q.timeoutables;
		}
	}
}
