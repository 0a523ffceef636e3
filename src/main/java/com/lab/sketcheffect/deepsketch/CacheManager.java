/*
 * Holds one process-wide LRU cache of bitmaps keyed by string. getInstance creates it lazily under
 * a lock. Each entry is weighed by its byte count, so the total stays under an eighth of the heap
 * limit.
 */
package com.lab.sketcheffect.deepsketch;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * The one in-memory cache of filter results, an LRU sized in bytes.
 */
public class CacheManager {
    private static CacheManager instance;
    private final LruCache<String, Bitmap> cache;

    private CacheManager() {
        int maxBytes = (int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE);
        cache = new LruCache<String, Bitmap>(maxBytes) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Weighing by bytes makes the constructor's limit a byte budget; for example, an
                // ARGB_8888 bitmap of 640 x 400 counts 1,024,000.
                return bitmap.getByteCount();
            }
        };
    }

    public static synchronized CacheManager getInstance() {
        if (instance == null) {
            instance = new CacheManager();
        }
        return instance;
    }

    public Bitmap getBitmap(String key) {
        return cache.get(key);
    }

    public void setBitmap(String key, Bitmap bitmap) {
        cache.put(key, bitmap);
    }
}
