package com.mivivia.android.util;

import java.lang.ref.ReferenceQueue;
import java.util.AbstractMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * Map that holds its values through references and keeps the most recently used values in a strongly-linked list.
 */
public final class SoftLruMap extends AbstractMap {
	private final int recentLimit;
	private final LinkedList recent;
	private final Map map;
	private final ReferenceQueue queue;
	
	
	public SoftLruMap() {
		this(100, 10, false);
	}


	/**
	 * @param capacity The capacity passed to the backing map.
	 * @param recentCapacity The number of entries to keep in a strongly-linked list.
	 * You should consider the memory constraints of elements when setting this value
	 * because they will be protected from garbage collection for some time, at least.
	 * @param accessOrder Selects which backing map constructor is used.
	 */
	public SoftLruMap(final int capacity, final int recentCapacity, final boolean accessOrder) {
		super();
		this.recentLimit = recentCapacity;
		// A recentCapacity of 0 or less disables the strong list.
		this.recent = (recentCapacity > 0) ? new LinkedList() : null;
		this.map = accessOrder ? new LruMap(capacity, (byte) 0) : new LruMap(capacity);
		this.queue = new ReferenceQueue();
	}

	
	@Override
	public final Object get(Object key) {
		Object result = null;
		// Collected or expired entries are removed on read and reported as null.
		ExpiringSoftReference ref = (ExpiringSoftReference)map.get(key);
		if (ref != null) {
			result = ref.get();
			if (result != null && !ref.isExpired()) {
				rememberRecent(key, result);
			} else {
				// garbage collected or expired
				map.remove(key);
				result = null;
			}
		}
		return result;
	}
	
	
	private void rememberRecent(final Object key, final Object value) {
		if (recent != null) {
			// Only a value already at the head is skipped; the same value deeper in the list is
			// added again, so duplicates count toward the limit.
			if (recent.isEmpty() || !recent.getFirst().equals(value)) {
				// The strong reference held here keeps recent values from being collected.
				recent.addFirst(value);
				if (recent.size() > recentLimit) {
					recent.removeLast();
				}
			}
		}
	}
	
	
	private void purgeQueue() {
		ExpiringSoftReference ref;
		Object key;
		// Drops map entries whose references the collector has enqueued.
		while ((ref = (ExpiringSoftReference)queue.poll()) != null) {
			key = ref.getKey();
			map.remove(key);
		}
	}
	
	
	@Override
	public final Object put(Object key, Object value) {
		Object result = null;
		
		purgeQueue();
		ExpiringSoftReference ref = (ExpiringSoftReference)map.put(key, new ExpiringSoftReference(value, key, queue));
		// Null if the previous value was already collected.
		result = (ref != null) ? ref.get() : null;
		rememberRecent(key, value);
		
		return result;
	}

	
	@Override
	public final Object remove(Object key) {
		Object result = null;
		
		purgeQueue();
		ExpiringSoftReference ref = (ExpiringSoftReference)map.remove(key);
		// Null if the value was already collected.
		result = (ref != null) ? ref.get() : null;
		
		return result;
	}


	@Override
	public final void clear() {
		if (recent != null) {
			recent.clear();
		}
		purgeQueue();
		map.clear();
	}
	

	@Override
	public final int size() {
		// The count still includes entries that are expired, or collected but not yet enqueued.
		purgeQueue();
		return map.size();
	}

	
	@Override
	public final Set entrySet() {
		// AbstractMap's containsKey, containsValue, equals and toString iterate entrySet and so
		// throw too.
		throw new UnsupportedOperationException();
	}

	
	@Override
	public final Set keySet() {
			// May include keys whose values are already collected or expired.
			return map.keySet();
	}

    
}
