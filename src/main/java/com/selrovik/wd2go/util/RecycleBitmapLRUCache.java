package com.selrovik.wd2go.util;

import android.graphics.Bitmap;

import java.util.Map;

/**
 * LRU cache of bitmaps that recycles a bitmap when it is evicted or when the cache is cleared.
 */
public class RecycleBitmapLRUCache<K, V extends Bitmap> extends LRUCache<K, V> {
    private static final long serialVersionUID = 1L;

    public RecycleBitmapLRUCache(int capacity) {
        super(capacity);
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        boolean evict = super.removeEldestEntry(eldest);
        if (evict) {
            recycle(eldest.getValue());
        }
        return evict;
    }

    @Override
    public void clear() {
        for (V bitmap : values()) {
            recycle(bitmap);
        }
        super.clear();
    }

    private static void recycle(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
