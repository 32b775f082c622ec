/*
 * Keeps one shared in-memory cache with two stores: a bitmap LRU keyed by URL, whose cost is each
 * bitmap's byte count against a budget taken from the heap limit, and an unbounded concurrent map
 * of arbitrary objects. Bitmap reads drop recycled entries before returning. The clear and halve
 * operations evict only bitmaps and leave the object map as it is.
 */
package com.quarera.android.tools.cache;

import android.graphics.Bitmap;

import com.quarera.common.tool.ToolString;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MemoryCache
{

    private final static Logger LOG = LoggerFactory.getLogger(MemoryCache.class);

    /**
     * Created once when the class loads; the constructor is private, so get() is the only way to
     * reach the instance.
     */
    private final static MemoryCache memoryCache = new MemoryCache();

    public static MemoryCache get()
    {
        return memoryCache;
    }

    /**
     * ConcurrentHashMap rejects null values, so putObject with a null instance throws
     * NullPointerException even though the key is checked.
     */
    private Map<String, Object> objectCache = new ConcurrentHashMap<>();
    private LruCache<String, Bitmap> cache;

    private MemoryCache()
    {
        final long maxMemory = Runtime.getRuntime().maxMemory();
        // The budget is half of the heap ceiling, in bytes. For example, a maxMemory of 256 MB
        // gives a 128 MB cap, kept within an int on heaps above 4 GB.
        cache = new LruCache<String, Bitmap>((int) Math.min(maxMemory / 2, Integer.MAX_VALUE))
        {
            @Override
            protected int sizeOf(String key, Bitmap bitmap)
            {
                // Counting bytes keeps each entry's cost in the same unit as the byte budget
                // passed to the constructor.
                return bitmap == null ? 0 : bitmap.getByteCount();
            }
        };
    }

    public String getSizeMb()
    {
        return ToolString.formatFileSize(cache.size()) + " / " + ToolString.formatFileSize(cache.maxSize());
    }

    public int getMaxSize()
    {
        return cache.maxSize();
    }

    public boolean isAlmostFull()
    {
        // For example, with a 128 MB cap this is true once more than about 115.2 MB of bitmaps are
        // held.
        return cache.size() > cache.maxSize() * 0.9;
    }

    public Bitmap getBitmap(String url)
    {
        Bitmap bitmap = cache.get(url);
        // A recycled bitmap can no longer be drawn, so it is treated as a miss and removed, and
        // the next call also returns null.
        if (bitmap != null && bitmap.isRecycled())
        {
            bitmap = null;
            cache.remove(url);
        }
        return bitmap;
    }

    public void putBitmap(String url, Bitmap bitmap)
    {
        // An existing entry for the URL is kept rather than replaced; null keys and bitmaps are
        // ignored.
        if (url != null && bitmap != null && cache.get(url) == null)
        {
            cache.put(url, bitmap);
        }
    }

    public void putObject(String key, Object instance)
    {
        if (key != null)
        {
            objectCache.put(key, instance);
        }
    }

    @SuppressWarnings(value = "unchecked")
    public <T> T getObject(String key)
    {
        return key != null ? (T) objectCache.get(key) : null;
    }

    public void removeObject(String key)
    {
        if (key != null)
        {
            objectCache.remove(key);
        }
    }

    /**
     * Only bitmaps are evicted; entries added through putObject stay.
     */
    public void clear()
    {
        LOG.debug("clearing cache : " + ToolString.formatFileSize(cache.size()));
        cache.evictAll();
    }

    public void clearHalf()
    {
        LOG.debug("clearing half cache : " + ToolString.formatFileSize(cache.size()));
        cache.evictHalf();
    }
}
