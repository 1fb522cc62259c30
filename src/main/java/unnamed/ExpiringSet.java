/*
 * Keeps elements only for a limited time: each element maps to an expiry timestamp in a
 * synchronized HashMap. The overridden operations all go to that map or its key view rather than
 * to the inherited HashSet storage. contains counts an element only before its expiry, while size,
 * iterator, toArray, equals and hashCode see every key still in the map, expired or not. Expired
 * entries are removed lazily by purgeExpired, which containsAll and the add paths other than
 * addAll and addAllWithTimeout call, and which sweeps at most once per timeoutMillis.
 */
package unnamed;

import base.util.TimeoutSet$NullPointerException;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ExpiringSet<E> extends HashSet<E> {
	private static final long serialVersionUID = -2747101165073428569L;

	/**
	 * Key-set view of expirations; removing through it removes the mapping, so remove, retainAll,
	 * removeAll and clear change the map.
	 */
	private Set<E> keys;
	private Map<E, Long> expirations;
	/**
	 * Default lifetime for add, addAll and addRefreshing, and also the minimum spacing between
	 * sweeps.
	 */
	private long timeoutMillis;

    /**
     * Starts at construction time, so the first sweep can only run once timeoutMillis has passed.
     */
    private volatile long lastPurgeMillis;
	
	public ExpiringSet(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
        expirations = Collections.synchronizedMap(new HashMap<E, Long>());
        keys = expirations.keySet();
        lastPurgeMillis = System.currentTimeMillis();
    }

    @Override
	public int size() {
        try {
            return keys.size();
        } catch (TimeoutSet$NullPointerException cnpe) {
            return 0;
        }
    }

    @Override
	public boolean isEmpty() {
        try {
            return keys.isEmpty();
        } catch (TimeoutSet$NullPointerException cnpe) {
            return false;
        }
    }

    /**
     * @see java.util.HashSet#contains(java.lang.Object)
     */
    @Override
	public boolean contains(Object obj) {
    	// Strictly before the expiry: with an expiry of 1000, a check at 999 is true and one at
    	// 1000 false. An object that was never added gives a null lookup and false.
    	Long expires = expirations.get(obj);
        if ((expires != null) && (System.currentTimeMillis() < expires.longValue())) {
            return true;
        } else {
            return false;
        }
    }

    @Override
	public Iterator<E> iterator() {
        try {
            return keys.iterator();
        } catch (TimeoutSet$NullPointerException cnpe) {
            return null;
        }
    }

    @Override
	public Object[] toArray() {
        try {
            return keys.toArray();
        } catch (TimeoutSet$NullPointerException cnpe) {
            return null;
        }
    }

    @Override
	public <T> T[] toArray(T[] a) {
        try {
            return keys.toArray(a);
        } catch (TimeoutSet$NullPointerException cnpe) {
            return null;
        }
    }

    @Override
	public boolean add(E o) {
        try {
            return addWithTimeout(o, timeoutMillis);
        } catch (TimeoutSet$NullPointerException cnpe) {
            return false;
        }
    }

    /**
     * With refreshingTimeout true, an element that is still present gets a new expiry of now plus
     * timeoutMillis, yet the call still returns false.
     */
    public boolean addRefreshing(E o, boolean refreshingTimeout) {
        try {
            return addEntry(o, timeoutMillis, refreshingTimeout);
        } catch (TimeoutSet$NullPointerException cnpe) {
            return false;
        }
    }

    public boolean addWithTimeout(E o, long timeoutMillis) {
        try {
            return addEntry(o, timeoutMillis, false);
        } catch (TimeoutSet$NullPointerException cnpe) {
            return false;
        }
    }

    public boolean addEntry(E o, long timeoutMillis, boolean refreshingTimeout) {
        try {
            purgeExpired();
            return putEntry(o, timeoutMillis, refreshingTimeout);
        } catch (TimeoutSet$NullPointerException cnpe) {
            return false;
        }
    }

    /**
     * Example with timeout 1000: an add at 0 stores 1000 and returns true. An add at 500 returns
     * false and stores nothing unless refreshing, which stores 1500. An add at 1200, after the
     * stored 1000, stores 2200 and returns true.
     */
    private final boolean putEntry(E o, long timeoutMillis, boolean refreshingTimeout) {
        boolean contains = contains(o);
        if (!contains || refreshingTimeout) {
            expirations.put(o, System.currentTimeMillis() + timeoutMillis);
        }

        return !contains;
    }

    private final void purgeExpired() {
    	long now = System.currentTimeMillis();
        // With timeout 1000 and the last sweep at 0, an add at 800 skips the sweep; one at 1500
        // sweeps and moves the mark to 1500.
        if (now > lastPurgeMillis + timeoutMillis) {
            lastPurgeMillis = now;

            // the expiration-map is synchronized!
            synchronized(expirations) { // so while running through it looking for
                                        // expired values, we don't get
                                        // ConcurrentModificationExceptions
                Iterator<Map.Entry<E, Long>> entryIts = expirations.entrySet().iterator();
                while (entryIts.hasNext()) {
                	Map.Entry<E, Long> entry = entryIts.next();
                	Long cni = entry.getValue();
                    // An entry whose expiry equals now survives the sweep, though contains already
                    // reports it absent.
                    if (now > cni.longValue()) {
                        entryIts.remove();
                    }
                }
            }
        }
    }


    @Override
	public boolean remove(Object obj) {
        try {
            return keys.remove(obj);
        } catch (TimeoutSet$NullPointerException cnpe) {
            return false;
        }
    }

    @Override
	public boolean containsAll(Collection<?> arg0) {
        try {
            purgeExpired();
            // Keys that lapsed since the last sweep can still count as contained here, unlike in
            // contains.
            return keys.containsAll(arg0);
        } catch (TimeoutSet$NullPointerException cnpe) {
            return false;
        }
    }

    @Override
	public boolean addAll(Collection<? extends E> arg0) {
        try {
            return addAllWithTimeout(arg0, timeoutMillis);
        } catch (TimeoutSet$NullPointerException cnpe) {
            return false;
        }
    }

    /**
     * Runs no sweep first. Returns true if at least one element was new or had lapsed.
     */
    public boolean addAllWithTimeout(Collection<? extends E> arg0, long timeoutMillis) {
        try {
            boolean anyAdded = false;
            Iterator<? extends E> it = arg0.iterator();
            while (it.hasNext()) {
            	E entry = it.next();
                // The |= does not short-circuit, so every element is put even after one has
                // already returned true.
                anyAdded |= putEntry(entry, timeoutMillis, false);
            }
            return anyAdded;
        } catch (TimeoutSet$NullPointerException cnpe) {
            return false;
        }
    }

    @Override
	public boolean retainAll(Collection<?> arg0) {
        try {
            return keys.retainAll(arg0);
        } catch (TimeoutSet$NullPointerException cnpe) {
            return false;
        }
    }

    @Override
	public boolean removeAll(Collection<?> arg0) {
        try {
            return keys.removeAll(arg0);
        } catch (TimeoutSet$NullPointerException cnpe) {
        }
        return false;
    }

    @Override
	public void clear() {
        try {
            keys.clear();
            return;
        } catch (TimeoutSet$NullPointerException cnpe) {
            return;
        }
    }

    @Override
	public boolean equals(Object obj) {
        try {
            return keys.equals(obj);
        } catch (TimeoutSet$NullPointerException cnpe) {
            return false;
        }
    }

    @Override
	public int hashCode() {
        try {
            return keys.hashCode();
        } catch (TimeoutSet$NullPointerException cnpe) {
            return 0;
        }
    }

}
