/*
 * Keeps bitmaps in memory keyed by URL, in an LRU cache capped at one eighth of the VM's maximum
 * heap. The cap and each entry's size are measured in kilobytes, and the least recently used
 * entries are evicted first.
 */
package com.belvibex.coisas;

import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.util.LruCache;

public class MemCache {
    private LruCache<String, Bitmap> memCache;

    public MemCache() {
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // Example: a 64 MB heap limit is 65536 KB, which gives an 8192 KB cache.
        final int cacheSize = maxMemory / 8;
        Utils.LogDebug("mem cache size", cacheSize + "KB");
        memCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return getSizeInKB(bitmap);
            }
        };
    }

    /*
    * Get bitmap size in Kbytes
    */
    private int getSizeInKB(Bitmap bitmap) {
        int size;
        final int version = Build.VERSION.SDK_INT;
        if (version < Build.VERSION_CODES.HONEYCOMB_MR1) {
            size = bitmap.getRowBytes() * bitmap.getHeight();
        } else if (version < Build.VERSION_CODES.KITKAT) {
            size = bitmap.getByteCount();
        } else {
            size = bitmap.getAllocationByteCount();
        }
        return size / 1024;
    }

    public void addBitmap(String url, Bitmap bitmap) {
        // Only the first bitmap stored for a URL is kept; later ones are ignored, and the lookup
        // also marks the entry as recently used.
        if (getBitmap(url) == null) {
            memCache.put(url, bitmap);
        }
    }

    public Bitmap getBitmap(String url) {
        return memCache.get(url);
    }
}
