/*
 * Routes event tokens to the observers registered under them and reports true once one observer
 * consumes the event. Each token maps in a HashMap to a list of WeakReferences, so registration
 * alone keeps no observer alive, and removal drops any cleared references it finds in a list.
 * Tokens passed as WeakReference are stored as queue-backed WeakKeys, and expungeStaleKeys purges
 * their entries at the start of each register and remove. Every lookup wraps the token in a
 * WeakKey that hashes and compares by referent, so plain and weakly held tokens reach the same
 * list.
 */
package base.event;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EventObservers implements IEventObserver {

    private final Map observers = new HashMap();
    private final ReferenceQueue queue = new ReferenceQueue();

    public EventObservers() {
    }

    @Override
    public boolean treat(IEventToken eventToken) {
        // Stored keys match this wrapper whether they are plain tokens or WeakKeys, since its hash
        // and equals follow the referent.
        final Object key = toKey(eventToken.getToken());
        final Collection targetList = (Collection) observers.get(key);
        if (targetList != null) {
            synchronized (targetList) {
                // Walking a copy keeps the loop from throwing ConcurrentModificationException if
                // an observer's treat edits this same list on this thread.
                for (Iterator it = new ArrayList(targetList).iterator(); it.hasNext();) {
                    IEventObserver eventObserver = (IEventObserver) ((WeakReference) it.next()).get();
                    if (eventObserver == null) {
                        it.remove();
                    } else {
                        if (eventObserver.treat(eventToken)) {
                            // The first observer that returns true ends dispatch; later observers
                            // are not called and the empty-list cleanup below is skipped.
                            return true;
                        }
                    }
                }
                if (targetList.isEmpty()) {
                    observers.remove(key);
                }
            }
        }
        return false;
    }

    public void registerObserver(Object[] tokens, IEventObserver observer) {
        try {
            expungeStaleKeys();
            // Registering the same observer twice under one token stores two references, so
            // dispatch may call it twice.
            for (int i = 0; i < tokens.length; ++i) {
                addObserver(tokens[i], observer);
            }
        } catch (EventObservers$NullPointerException ex) {
        }
    }

    // weak-referenced tokens are stored as weak keys so that they can be expunged once collected
    private final void addObserver(Object token, IEventObserver observer) {
        if (token instanceof WeakReference) {
            final Object o = ((WeakReference) token).get();
            if (o == null) {
                return;
            }
            // Backed by the queue so expungeStaleKeys learns when the referent has been collected.
            token = new WeakKey(o, queue);
        }
        List targetList;
        // Get-or-create runs under the map lock so concurrent registrations for one token share a
        // single list.
        synchronized (observers) {
            targetList = (List) observers.get(token);
            if (targetList == null) {
                targetList = new ArrayList();
                observers.put(token, targetList);
            }
        }
        synchronized (targetList) {
            targetList.add(new WeakReference(observer));
        }
    }

    // a null token array removes the observer from every token
    public void removeObserver(Object[] tokens, IEventObserver observer) {
        expungeStaleKeys();
        if (tokens == null) {
            synchronized (observers) {
                for (Iterator it = observers.entrySet().iterator(); it.hasNext();) {
                    removeObserverFrom((Collection) ((Map.Entry) it.next()).getValue(), observer);
                }
            }
        } else {
            for (int i = 0; i < tokens.length; ++i) {
                final List targetList;
                synchronized (observers) {
                    targetList = (List) observers.get(toKey(tokens[i]));
                }
                if (targetList != null) {
                    // Lists emptied here stay in the map until a dispatch for that token finds
                    // them empty.
                    removeObserverFrom(targetList, observer);
                }
            }
        }
    }

    private final Object toKey(Object token) {
        try {
            if (token instanceof WeakReference) {
                token = ((WeakReference) token).get();
                return new WeakKey(token);
            }
            return new WeakKey(token);
        } catch (EventObservers$NullPointerException ex) {
        }
        return null;
    }

    // removes the given observer and any collected observers
    private static void removeObserverFrom(Collection targetList, IEventObserver observer) {
        synchronized (targetList) {
            for (Iterator it = targetList.iterator(); it.hasNext();) {
                IEventObserver obs = (IEventObserver) ((WeakReference) it.next()).get();
                // Matches by identity, removing every reference to the observer, duplicates
                // included.
                if (obs == null || obs == observer) {
                    it.remove();
                }
            }
        }
    }

    private final void expungeStaleKeys() {
        // Only WeakKeys built with this queue are ever enqueued, so the cast holds.
        for (WeakKey k; (k = (WeakKey) queue.poll()) != null;) {
            if (k.get() == null) {
                synchronized (observers) {
                    // The entry is found by the cached hash and by identity, since equals accepts
                    // obj == this even though the referent is gone.
                    observers.remove(k);
                }
            }
        }
    }

    // compares by referent and keeps the referent's hash after collection
    private static class WeakKey extends WeakReference {

        /**
         * Cached because the referent, and with it its hashCode, can disappear while the key must
         * stay in the same bucket.
         */
        private final int hash;

        public WeakKey(Object token, ReferenceQueue queue) {
            super(token, queue);
            hash = token.hashCode();
        }

        public WeakKey(Object token) {
            this(token, null);
        }

        @Override
        public boolean equals(Object obj) {
            try {
                final Object t1 = get();
                // Also true for two cleared keys, because both referents are null and compare
                // identical.
                return obj == t1 || obj == this || (t1 != null && t1.equals(obj))
                        || (obj instanceof WeakReference && (t1 == ((WeakReference) obj).get() || (t1 != null && t1.equals(((WeakReference) obj).get()))));
            } catch (EventObservers$NullPointerException ex) {
            }
            return false;
        }

        @Override
        public int hashCode() {
            return hash;
        }
    }
}
