package com.quarera.android.tools.cache;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Size-bounded map that evicts the least recently accessed entries first. Subclasses set entry
 * weight through sizeOf.
 */
class LruCache<K, V> {
    private final LinkedHashMap<K, V> map;

    /** Size of this cache in units. Not necessarily the number of elements. */
    private int size;
    private int maxSize;

    private int putCount;
    private int createCount;
    private int evictionCount;
    private int hitCount;
    private int missCount;

    /**
     * Create a new cache.
     * @param maxSize for caches that do not override {@link #sizeOf}, this is
     *                the maximum number of entries in the cache. For all other caches,
     *                this is the maximum sum of the sizes of the entries in this cache.
     */
    LruCache(int maxSize) {
        // maxSize must be positive.
        if (maxSize <= 0) {
            throw new IllegalArgumentException("maxSize <= 0");
        }
        this.maxSize = maxSize;
        // With access order, every get moves the entry to the tail, so the head of iteration is
        // always the least recently used entry.
        this.map = new LinkedHashMap<K, V>(0, 0.75f, true);
    }

    /**
     * Returns the value for {@code key} if it exists in the cache or can be
     * created by {@code #create}. If a value was returned, it is marked as the
     * most recently used. This returns null if a value is not cached and cannot
     * be created.
     */
    final V get(K key) {
        // Null keys are rejected because a null result from the map already means a miss.
        if (key == null) {
            throw new NullPointerException("key == null");
        }

        V mapValue;
        synchronized (this) {
            mapValue = map.get(key);
            if (mapValue != null) {
                hitCount++;
                return mapValue;
            }
            missCount++;
        }

        /*
         * Attempt to create a value. The map may be different when create()
         * returns. If a conflicting value was added to the map meanwhile, we
         * leave that value in the map and release the created value.
         */

        V createdValue = create(key);
        if (createdValue == null) {
            return null;
        } else {
            synchronized (this) {
                createCount++;
                mapValue = map.put(key, createdValue);

                if (mapValue != null) {
                    // There was a conflict so undo that last put
                    map.put(key, mapValue);
                } else {
                    size += safeSizeOf(key, createdValue);
                }
            }

            if (mapValue != null) {
                entryRemoved(false, key, createdValue, mapValue);
                return mapValue;
            } else {
                trimToSize(maxSize);
                return createdValue;
            }
        }
    }

    /**
     * Caches {@code value} for {@code key}. The value is marked as the most recently used.
     * @return the previous value mapped by {@code key}.
     */
    final V put(K key, V value) {
        // Null values are rejected because a null returned from get means a miss.
        if (key == null || value == null) {
            throw new NullPointerException("key == null || value == null");
        }

        V previous;
        synchronized (this) {
            putCount++;
            // Adding first and subtracting the replaced value after handles replacement. For
            // example, a 30-unit entry replaced by 50 adds a net 20.
            size += safeSizeOf(key, value);
            previous = map.put(key, value);
            if (previous != null) {
                size -= safeSizeOf(key, previous);
            }
        }

        if (previous != null) {
            entryRemoved(false, key, previous, value);
        }

        // A single entry larger than maxSize evicts everything, including itself.
        trimToSize(maxSize);
        return previous;
    }

    /**
     * @param maxSize the maximum size of the cache before returning. May be -1
     *                to evict even 0-sized elements.
     */
    private void trimToSize(int maxSize) {
        while (true) {
            K key;
            V value;
            synchronized (this) {
                // Rebuilds size if sizeOf gave inconsistent answers, shown by a negative size or a
                // nonzero size on an empty map.
                if (size < 0 || (map.isEmpty() && size != 0)) {
                    size = 0;
                    for (Map.Entry<K, V> entry : map.entrySet()) {
                        size += safeSizeOf(entry.getKey(), entry.getValue());
                    }
                }

                // With maxSize -1 this never breaks early, so the loop empties the map, including
                // zero-sized entries.
                if (size <= maxSize || map.isEmpty()) {
                    break;
                }

                // The head is the least recently used entry. For example, with max 100, entries of
                // 60 then 50 evict the 60 and leave 50.
                Map.Entry<K, V> toEvict = map.entrySet().iterator().next();
                key = toEvict.getKey();
                value = toEvict.getValue();
                map.remove(key);
                size -= safeSizeOf(key, value);
                evictionCount++;
            }

            // The callback runs outside the lock so it may call back into the cache.
            entryRemoved(true, key, value, null);
        }
    }

    /**
     * Removes the entry for {@code key} if it exists.
     */
    final V remove(K key) {
        if (key == null) {
            throw new NullPointerException("key == null");
        }

        V previous;
        synchronized (this) {
            previous = map.remove(key);
            if (previous != null) {
                size -= safeSizeOf(key, previous);
            }
        }

        if (previous != null) {
            entryRemoved(false, key, previous, null);
        }

        return previous;
    }

    /**
     * Removes the first entry holding {@code value} from the cache.
     */
    synchronized void removeValue(V value){
        // Removes the first equal value in LRU order. sizeOf receives a null key here, and
        // entryRemoved is not called.
        if(map.values().remove(value)){
            size -= safeSizeOf(null, value);
        }
    }

    /**
     * Called for entries that have been evicted or removed. This method is
     * invoked when a value is evicted to make space, removed by a call to
     * {@link #remove}, or replaced by a call to {@link #put}. The default
     * implementation does nothing.
     *
     * <p>The method is called without synchronization: other threads may
     * access the cache while this method is executing.
     *
     * @param evicted true if the entry is being removed to make space, false
     *                if the removal was caused by a {@link #put} or {@link #remove}.
     * @param newValue the new value for {@code key}, if it exists. If non-null,
     *                 this removal was caused by a {@link #put}. Otherwise it was caused by
     *                 an eviction or a {@link #remove}.
     */
    protected void entryRemoved(boolean evicted, K key, V oldValue, V newValue) {}

    /**
     * Called after a cache miss to compute a value for the corresponding key.
     * Returns the computed value or null if no value can be computed. This
     * implementation always returns null.
     *
     * <p>If a value for {@code key} exists in the cache when this method
     * returns, the created value will be released with {@link #entryRemoved}
     * and discarded.
     */
    private V create(K key) {
        return null;
    }

    private int safeSizeOf(K key, V value) {
        int result = sizeOf(key, value);
        if (result < 0) {
            throw new IllegalStateException("Negative size: " + key + "=" + value);
        }
        return result;
    }

    /**
     * Returns the size of the entry for {@code key} and {@code value} in
     * user-defined units.  The default implementation returns 1 so that size
     * is the number of entries and max size is the maximum number of entries.
     *
     * <p>An entry's size must not change while it is in the cache.
     */
    protected int sizeOf(K key, V value) {
        return 1;
    }

    /**
     * Clear the cache, calling {@link #entryRemoved} on each removed entry.
     */
    final void evictAll() {
        trimToSize(-1); // -1 will evict 0-sized elements
    }

    /**
     * Clear half the cache, calling {@link #entryRemoved} on each removed entry.
     */
    final void evictHalf() {
        // Trims to half of maxSize. With max 100 and size 90, the oldest entries go until size is
        // 50 or less. Nothing is evicted if size is already at or under half.
        trimToSize(maxSize/2);
    }

    /** For caches that do not override {@link #sizeOf}, this returns the number
     * of entries in the cache. For all other caches, this returns the sum of
     * the sizes of the entries in this cache.
     */
    final synchronized int size() {
        return size;
    }

    /**
     * For caches that do not override {@link #sizeOf}, this returns the maximum
     * number of entries in the cache. For all other caches, this returns the
     * maximum sum of the sizes of the entries in this cache.
     */
    final synchronized int maxSize() {
        return maxSize;
    }

    /**
     * Returns a copy of the current contents of the cache, ordered from least
     * recently accessed to most recently accessed.
     */
    final synchronized Map<K, V> snapshot() {
        return new LinkedHashMap<K, V>(map);
    }

    public Iterator<V> iterator() {
        // A live view in LRU order, taken without locking.
        return map.values().iterator();
    }

    @Override
    public final synchronized String toString() {
        int accesses = hitCount + missCount;
        // Integer division truncates: 2 hits out of 3 accesses shows 66%.
        int hitPercent = accesses != 0 ? (100 * hitCount / accesses) : 0;
        return String.format(Locale.ENGLISH, "LruCache[maxSize=%d,hits=%d,misses=%d,hitRate=%d%%]",
                maxSize, hitCount, missCount, hitPercent);
    }

    public boolean containsValue(V value) {
        return map.values().contains(value);
    }

    public boolean containsKey(K key){
        // Unlike get, containsKey leaves access order unchanged and counts neither a hit nor a
        // miss.
        return map.containsKey(key);
    }
}
