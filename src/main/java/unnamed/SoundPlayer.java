/*
 * Plays, loops and stops AudioClips on one background daemon thread. queuePlay, queueLoop and
 * queueStop each append a non-null clip to their own Vector and wake the thread. The thread drains
 * all plays, then all loops, then all stops, and waits on the lock for up to a second when every
 * queue is empty. The single instance is created and started when the class loads.
 */
package unnamed;

import base.SoundExecutor$IOException;

import java.applet.AudioClip;
import java.util.Vector;

public class SoundPlayer
    implements Runnable {

  private final Thread thread;
  private Vector playQueue;
  private Vector loopQueue;
  private Vector stopQueue;
  private Object lock;
  /**
   * Stays null if the constructor throws the caught exception type.
   */
  public static SoundPlayer instance;

  static {
    try {
      instance = new SoundPlayer();
    } catch (SoundExecutor$IOException _ex) {
    }
  }

  private SoundPlayer() {
    playQueue = new Vector();
    loopQueue = new Vector();
    stopQueue = new Vector();
    lock = new Object();
    thread = new Thread(this);
    // A daemon thread does not keep the JVM alive at exit.
    thread.setDaemon(true);
    thread.start();
  }

  public void run() {
    do
      try {
        drainQueues();
        waitForWork();
      } catch (Exception exception) {
        exception.printStackTrace();
        try {
          // The pause keeps a repeating failure from spinning the loop.
          Thread.sleep(50L);
        } catch (InterruptedException interruptedexception) {
          interruptedexception.printStackTrace();
        }
      }

    while (true);
  }

  public void queueStop(AudioClip audioclip) {
    // Null clips are ignored and do not wake the thread.
    if (audioclip != null) {
      stopQueue.addElement(audioclip);
      wakeThread();
    }
  }

  public void queuePlay(AudioClip audioclip) {
    if (audioclip != null) {
      playQueue.addElement(audioclip);
      wakeThread();
    }
  }

  public void queueLoop(AudioClip audioclip) {
    if (audioclip != null) {
      loopQueue.addElement(audioclip);
      wakeThread();
    }
  }

  private final void wakeThread() {
    synchronized (lock) {
      lock.notify();
    }
  }

  private final void waitForWork() {
    synchronized (lock) {
      // Waits only when every queue is empty, checked under the lock that wakeThread notifies on;
      // the one-second timeout makes the loop recheck even without a notify.
      if (playQueue.size() == 0 && loopQueue.size() == 0 && stopQueue.size() == 0) {
        try {
          lock.wait(1000L);
        } catch (InterruptedException interruptedexception) {
        }
      }
    }
  }

  /**
   * Within one pass, a clip queued for both play and stop before the pass starts is played and
   * then stopped; each clip's failure is printed and the remaining clips still run.
   */
  private final void drainQueues() {
    while (!playQueue.isEmpty()) {
      try {
        ((AudioClip)playQueue.remove(0)).play();
      } catch (Exception exception) {
        exception.printStackTrace();
      }
    }
    while (!loopQueue.isEmpty()) {
      try {
        ((AudioClip)loopQueue.remove(0)).loop();
      } catch (Exception exception1) {
        exception1.printStackTrace();
      }
    }
    while (!stopQueue.isEmpty()) {
      try {
        ((AudioClip)stopQueue.remove(0)).stop();
      } catch (Exception exception2) {
        exception2.printStackTrace();
      }
    }
  }
}
