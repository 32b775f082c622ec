/*
 * Holds two process-wide in-memory stores behind one eagerly built singleton. The first is an LRU
 * cache of BitmapDescriptors weighed in bytes. The second is an unbounded concurrent map of
 * arbitrary objects with no eviction. putBitmap records each descriptor's byte size in objectSize
 * so the LRU's sizeOf can read it. The size, fullness and clear methods act on the descriptor
 * cache only.
 */
package com.quarera.android.tools.cache;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.quarera.common.tool.ToolString;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BitmapDescriptorMemoryCache  {
    private static final Logger LOG = LoggerFactory.getLogger(BitmapDescriptorMemoryCache.class);
    private static final BitmapDescriptorMemoryCache memoryCache = new BitmapDescriptorMemoryCache();
    private LruCache<String, BitmapDescriptor> cache;
    private Map<String, Object> objectCache = new ConcurrentHashMap<String, Object>();
    private Map<String, Integer> objectSize = new ConcurrentHashMap<String, Integer>();

    public static BitmapDescriptorMemoryCache get() {
        return memoryCache;
    }

    private BitmapDescriptorMemoryCache() {
        // A quarter of the VM's max memory.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 4);

        // The budget is in bytes, matching the sizes given to putBitmap; a 256 MB heap limit gives
        // 64 MB.
        final int cacheSize = maxMemory;

        cache = new LruCache<String, BitmapDescriptor>(cacheSize) {
            @Override
            protected int sizeOf(String key, BitmapDescriptor descriptor) {
                // Entries are weighed by the size passed to putBitmap.
                return descriptor == null ? 0 : objectSize.get(key);
            }
        };
    }

    public String getSizeMb(){
        return ToolString.formatFileSize(cache.size()) + " / " + ToolString.formatFileSize(cache.maxSize());
    }

    public int getMaxSize(){
        return cache.maxSize();
    }

    public boolean isAlmostFull(){
        // True above 90% of the budget: with a 64 MB limit, anything over about 57.6 MB counts as
        // almost full.
        return cache.size() > cache.maxSize() * 0.9;
    }


    public BitmapDescriptor getBitmapDescriptor(String key) {
        return cache.get(key);
    }

    public void putBitmap(String key, BitmapDescriptor descriptor, int sizeInBytes) {
        if (key != null && descriptor != null && cache.get(key) == null) {
            // The size must be stored before the put, because the LRU weighs the new entry through
            // sizeOf during put; keys already cached are skipped, so a held entry's recorded size
            // never changes.
            objectSize.put(key, sizeInBytes);
            cache.put(key, descriptor);
        }
    }

    public void putObject(String key, Object object) {
        if (key != null) {
            // ConcurrentHashMap rejects null values, so a null object throws NullPointerException.
            objectCache.put(key, object);
        }
    }
    public <T> T getObject(String key) {
        if (key != null) {
            return (T)objectCache.get(key);
        }
        return null;
    }


    public void removeObject(String key) {
        if (key != null) {
            objectCache.remove(key);
        }
    }

    public void clear() {
        LOG.debug("clearing cache : " + ToolString.formatFileSize(cache.size()));
        cache.evictAll();
    }

    public void clearHalf() {
        LOG.debug("clearing half cache : " + ToolString.formatFileSize(cache.size()));
        // Evicts least recently used descriptors until the total is at most half the budget, so
        // with 64 MB it stops at 32 MB or below.
        cache.evictHalf();
    }

}
