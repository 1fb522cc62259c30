/*
 * Map whose writers copy the current HashMap, change the copy and publish it through a volatile
 * field, while readers use whichever map is current without locking. Writers lock on the instance,
 * so concurrent puts and removes never lose each other's changes, and readers never see a
 * half-done write.
 */
package unnamed;

import base.extension.CopyOnWriteMap$Exception;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class CopyOnWriteMap<K,V> extends AbstractMap<K,V> implements Map<K,V>, Cloneable, Serializable {
	/**
	 * Replaced as a whole on every write and not changed afterwards by this class's write methods,
	 * which is what keeps lock-free reads consistent.
	 */
	private volatile Map<K,V> backingMap;
	public CopyOnWriteMap() { backingMap = new HashMap<K,V> (); }
	public CopyOnWriteMap(int initCapacity) { backingMap = new HashMap<K, V>(initCapacity); }
	@SuppressWarnings("unchecked")
	public CopyOnWriteMap(Map<K,V> fromMap) { backingMap = (Map<K,V>) new HashMap<K,V>(fromMap); }
	
	public V put(K assoc, V content) {
		synchronized (this) {
			// Copying, changing and publishing must all stay inside the lock; otherwise two
			// writers could copy the same map, and the later publish would drop the earlier
			// change.
			Map<K,V> modBackingMap = new HashMap<K,V> (backingMap);
			V oldContent = modBackingMap.put (assoc, content);
			this.backingMap = modBackingMap;
			return oldContent;
		}
	}
	
	public V remove(Object toRemove) {
		synchronized (this) {
			Map<K,V> modBackingMap = new HashMap<K,V> (backingMap);
			V retVal = modBackingMap.remove (toRemove);
			this.backingMap = modBackingMap;
			return retVal;
		}
	}
	
	public void putAll(Map<? extends K, ? extends V> fromMap) {
		synchronized (this) {
			Map<K,V> modBackingMap = new HashMap<K,V> (backingMap);
			modBackingMap.putAll (fromMap);
			this.backingMap = modBackingMap;
		}
	}
	
	/**
	 * Publishes a fresh empty map instead of clearing the old one, so readers still iterating the
	 * old map are unaffected.
	 */
	public void clear() {
		synchronized (this) {
			this.backingMap = new HashMap<K,V> ();
		}
	}
	
	public int size() {
		int retVal = 0;
		try {
			retVal = this.backingMap.size ();
		} catch (CopyOnWriteMap$Exception swallow) { }
		return retVal; 
	}
	
	public boolean isEmpty() {
		boolean retVal = false;
		try {
			retVal = this.backingMap.isEmpty ();
		} catch (CopyOnWriteMap$Exception swallow) { }
		return retVal;
	}
	
	public boolean containsKey(Object toSearch) {
		boolean retVal = false; 
		try {
			retVal = this.backingMap.containsKey (toSearch);
		} catch (CopyOnWriteMap$Exception swallow) { }
		return retVal;
	}
	
	public boolean containsValue(Object toSearch) {
		boolean retVal = false;
		try {
			retVal = this.backingMap.containsValue (toSearch);
		} catch (CopyOnWriteMap$Exception swallow) { }
		return retVal;
	}
	
	public V get(Object toSearch) {
		V retVal = null;
		try {
			retVal = this.backingMap.get (toSearch);
		} catch (CopyOnWriteMap$Exception swallow) { }
		return retVal;
	}
	
	/**
	 * Returns a view of the map that is current at the time of the call; later writes publish a
	 * new map and do not show up in this view.
	 */
	public Set<K> keySet() {
		Set<K> retVal = null;
		try {
			retVal = this.backingMap.keySet ();
		} catch (CopyOnWriteMap$Exception swallow) { }
		return retVal;
	}
	
	public Collection<V> values() {
		Collection<V> retVal = null;
		try {
			retVal = this.backingMap.values ();
		} catch (CopyOnWriteMap$Exception swallow) { }
		return retVal;
	}
	
	public Set<Map.Entry<K, V>> entrySet() {
		Set<Map.Entry<K,V>> retVal = null;
		try {
			retVal = this.backingMap.entrySet ();
		} catch (CopyOnWriteMap$Exception swallow) { }
		return retVal;
	}
	
	/**
	 * Shallow copy: the clone starts with the same backing map reference. Because writes replace
	 * that map rather than change it, the two diverge from the first write on either side.
	 */
	public Object clone() {
		try {
			return super.clone ();
		} catch (CloneNotSupportedException cantHappen) {
			throw new InternalError ();
		}
	}
	
	private static final long serialVersionUID = -4541887535244573850L;
}
