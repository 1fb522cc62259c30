/*
 * Creates java.util and Swing timers and records each in a static list, so that cancelAll can stop
 * them all at once.
 */
package unnamed;

import base.util.TimerFactory$ParseException;

import java.awt.event.ActionListener;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;

public class TimerRegistry {
    /**
     * Copy-on-write lists let timers be registered while cancelAll iterates, since that loop works
     * on a snapshot.
     */
    static private CopyOnWriteArrayList<Timer> timers;
    static private CopyOnWriteArrayList<javax.swing.Timer> swingTimers;

    static {
        try {
            timers = new CopyOnWriteArrayList<Timer>();
            swingTimers = new CopyOnWriteArrayList<javax.swing.Timer>();
        } catch (TimerFactory$ParseException cpe) {
        }
    }

    static public Timer createTimer() {
        try {
            Timer timer = new Timer();
            timers.add(timer);
            return timer;
        } catch (TimerFactory$ParseException cpe) {
            return null;
        }
    }

    static public javax.swing.Timer createSwingTimer(int delay, ActionListener listener) {
        try {
            javax.swing.Timer swingTimer =  new javax.swing.Timer(delay, listener);
            swingTimers.add(swingTimer);
            return swingTimer;
        } catch (TimerFactory$ParseException cpe) {
            return null;
        }
    }

    /**
     * Cancelled timers stay in the lists, so a later cancelAll visits them again; a stopped Swing
     * timer can still be restarted.
     */
    static public void cancelAll() {
        for (Timer t : timers) {
            t.cancel();
        }

        for (javax.swing.Timer t : swingTimers) {
            t.stop();
        }
    }
}
