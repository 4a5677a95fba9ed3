/*
 * Keeps thumbnail bitmaps in two tiers: an in-memory LRU cache bounded by bytes and a DiskLruCache
 * that writes each bitmap as a compressed file in a directory per name and id. The constructor
 * builds both tiers, and every later method still works when the disk cache is null, which happens
 * when its directory can't be made writable. addBitmapToCache fills both tiers,
 * getBitmapFromMemCache reads memory, and the disk tier returns a File rather than a decoded
 * bitmap. clearCaches empties only the memory tier, so files on disk survive it.
 */
package com.selrovik.wd2go.ui.thumbs;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class CacheManager {

    private final static String TAG = Log.getTag(CacheManager.class);

    private static final int DEFAULT_MEM_CACHE_SIZE = 1024 * 1024 * 2; // 2MB
    private static final boolean DEFAULT_MEM_CACHE_ENABLED = true;
    private static final boolean DEFAULT_CLEAR_DISK_CACHE_ON_START = false;
    private static final Bitmap.CompressFormat DEFAULT_COMPRESS_FORMAT = Bitmap.CompressFormat.JPEG;
    private static final int DEFAULT_COMPRESS_QUALITY = 70;

    private LruCache<String, Bitmap> mMemoryCache;
    private DiskLruCache mDiskCache;
    private Set<String> keys;

    public CacheManager(Context ctx, String uniqueName, String uniqueId) {
        init(ctx, uniqueName, uniqueId);
    }

    private void init(Context ctx, String uniqueName, String uniqueId) {
        // The id is hashed with md5 so any string becomes a fixed-length directory name, giving
        // each id its own folder under uniqueName; openCache returns null when that folder isn't a
        // writable directory.
        mDiskCache = DiskLruCache.openCache(ctx, DiskLruCache.getDiskCacheDir(ctx, uniqueName, StringUtils.md5(uniqueId)));
        if (mDiskCache != null) {
            mDiskCache.setCompressParams(DEFAULT_COMPRESS_FORMAT, DEFAULT_COMPRESS_QUALITY);
        }
        keys = new HashSet<String>();

        // Capacity is counted in bytes through sizeOf, so 2 MB holds, for example, eight bitmaps
        // of 256 KB each; putting a ninth evicts the least recently used one.
        mMemoryCache = new LruCache<String, Bitmap>(DEFAULT_MEM_CACHE_SIZE) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in bytes rather than number
                // of items
                return Utils.getBitmapSize(bitmap);
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, Bitmap oldValue,
                    Bitmap newValue) {
                super.entryRemoved(evicted, key, oldValue, newValue);

                if (oldValue != null) {
                    try {
                        oldValue.isRecycled();
                    } catch (Exception e) {
                        Log.e(TAG, "evicet bitmap exception " + e.getMessage());
                    }
                }

            }

        };

    }

    public File getCurrentDiskCacheDir() {
        if (mDiskCache != null)
            return mDiskCache.getCacheDir();
        else
            return null;
    }

    public void addBitmapToCache(String key, Bitmap bitmap) {
        if (StringUtils.isEmpty(key) || bitmap == null)
            return;
        // An existing entry is left in place, so a repeated key keeps the first bitmap in memory
        // and is not added to keys again.
        if (mMemoryCache != null && mMemoryCache.get(key) == null) {
            mMemoryCache.put(key, bitmap);

            if (keys != null) {
                keys.add(key);
            }

        }

        // The disk tier is checked on its own, so a bitmap already dropped from memory is written
        // only if neither the disk index nor a file for the key exists.
        if (mDiskCache != null && !mDiskCache.containsKey(key)) {
            mDiskCache.put(key, bitmap);
        }
    }

    public void addBitmapToDiskCacheForMeida(String key, Bitmap bitmap) {
        if (StringUtils.isEmpty(key) || bitmap == null)
            return;

        if (mDiskCache != null && !mDiskCache.containsKey(key)) {
            mDiskCache.put(key, bitmap);
        }
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache != null ? mMemoryCache.get(key) : null;
    }

    /**
     * Gives null when there is no disk cache, when no file exists for the key, or when the lookup
     * throws.
     */
    public File getCacheFileFromDisk(String key) {
        try {
            return mDiskCache != null ? mDiskCache.get(key) : null;
        } catch (Exception e) {
            Log.e(TAG, "get cache from file exception ", e);
            return null;
        }
    }

    public void clearCaches() {
        if (mMemoryCache != null) {

            if (keys != null && !keys.isEmpty()) {
                Iterator<String> iterator = keys.iterator();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    mMemoryCache.get(key);
                }
                keys.clear();
            }

            mMemoryCache.evictAll();
        }
    }

}
