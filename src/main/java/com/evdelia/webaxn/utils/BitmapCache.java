/*
 * Wraps an LruCache whose size is counted in kilobytes. When the total goes past the limit, the
 * least recently used bitmaps are evicted. A null key makes get return null; put ignores a null
 * key or a null bitmap.
 */
package com.evdelia.webaxn.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * The process's cache of decoded bitmaps by key (a drawable name or a cache key of image bytes),
 * holding up to an eighth of the heap. A null key is never cached.
 */
public class BitmapCache {

    private static BitmapCache instance;

    private final LruCache<String, Bitmap> cache;

    private BitmapCache() {
        // The limit is in KB: for example, a 256 MB heap gives 262144 KB / 8 = 32768 KB.
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        cache = new LruCache<String, Bitmap>(maxKb) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Counts in KB to match the limit, and at least 1, so a bitmap under 1 KB still
                // takes space.
                return Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
    }

    public static synchronized BitmapCache getInstance(Context context) {
        if (instance == null) {
            instance = new BitmapCache();
        }
        return instance;
    }

    public Bitmap get(String key) {
        return key == null ? null : cache.get(key);
    }

    public void put(String key, Bitmap bitmap) {
        if (key != null && bitmap != null) {
            cache.put(key, bitmap);
        }
    }
}
