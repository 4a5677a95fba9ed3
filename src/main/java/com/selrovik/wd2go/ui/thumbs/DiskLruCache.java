/*
 * Stores bitmaps as compressed image files, one per key, in a single directory, and keeps a
 * concurrent map from each key to its absolute file path as an index. openCache is the only way to
 * build one and returns null unless the directory exists or can be created and is writable. put
 * compresses and writes the file, then indexes it only if the write succeeded. get and containsKey
 * consult the index first and fall back to the directory, adding any file they find, so files left
 * from earlier runs are indexed lazily. getDiskCacheDir picks the base directory, with the
 * external storage state cached for five seconds.
 */
package com.selrovik.wd2go.ui.thumbs;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Disk LRU Cache.
 */
public class DiskLruCache {

    private static final String CACHE_FILENAME_SUFFIX = ".jpg";
    private static final String TAG = Log.getTag(DiskLruCache.class);

    private final File mCacheDir;
    private Bitmap.CompressFormat mCompressFormat = Bitmap.CompressFormat.JPEG;
    private int mCompressQuality = 70;
    private static final int INITIAL_CAPACITY = 32;
    private final ConcurrentHashMap<String, String> mcacheMap;

    public static DiskLruCache openCache(Context ctx, File cacheDir) {

        // mkdirs can fail without throwing; the check below decides whether the directory is
        // usable.
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }

        if (cacheDir.isDirectory() && cacheDir.canWrite()) {
            return new DiskLruCache(cacheDir);
        }

        return null;

    }

    private DiskLruCache(File cacheDir) {
        mcacheMap = new ConcurrentHashMap<String, String>(INITIAL_CAPACITY);
        mCacheDir = cacheDir;
        try {
            mcacheMap.clear();
        } catch (Exception e) {
            Log.e(TAG, "create diskCache exception ", e);
        }
    }

    public File getCacheDir() {
        return mCacheDir;
    }

    /**
     * Nothing is written when the key is already indexed, even if the bitmap differs; compression
     * uses whatever setCompressParams last set, JPEG at quality 70 by default.
     */
    public void put(String key, Bitmap data) {
        checkAndCreateCacheDir();
        if (mcacheMap.get(key) == null) {
            try {
                String path = createFilePath(mCacheDir, key);
                if (writeBitmapToFile(data, path)) {
                    put(key, path);
                }
            } catch (FileNotFoundException e) {
                Log.e(TAG, "Error in put: " + e.getMessage());
            } catch (IOException e) {
                Log.e(TAG, "Error in put: " + e.getMessage());
            }
        }
    }

    /**
     * Only records a path that is already written; used by the public put and by lookups that find
     * a file not yet indexed.
     */
    private void put(String key, String path) {
        mcacheMap.put(key, path);
    }

    /**
     * An indexed path whose file has vanished is not trusted: the lookup falls through to the
     * computed path dir/key and returns null if that isn't a regular file either.
     */
    public File get(String key) {
        checkAndCreateCacheDir();
        File file = null;
        try {
            String path = mcacheMap.get(key);
            if(!StringUtils.isEmpty(path)){
                file  = new File(path);
                if(file.exists() && file.isFile()){
                    return file;
                } else {
                    file = null;
                }
            } 
            if(file==null || !file.exists()){
                File cached = new File(createFilePath(mCacheDir, key));
                if(cached.exists() && cached.isFile()){
                    put(key, cached.getAbsolutePath());//buffer to cache map
                    file = cached;
                }
            }
            
        } catch (Exception e) {
            Log.e(TAG, "get cache file " + key + " exception ", e);
        }

        return file;
    }
    
    public boolean containsKey(String key) {
        // Check the in-memory index first.
        if (mcacheMap.containsKey(key)) {
            return true;
        }
        
        // Any existing entry at dir/key counts, and it is indexed so the next check for this key
        // skips the file system.
        File file = new File(createFilePath(mCacheDir, key));
        if(file.exists()){
            put(key, file.getAbsolutePath());//buffer to cache map
            return true;
        }

        return false;
    }

    private void checkAndCreateCacheDir() {
        if (mCacheDir != null) {
            if (!mCacheDir.exists()) {
                mCacheDir.mkdirs();
            }
        }
    }

    public void clearCache() {
        clearCache(mCacheDir);
        mcacheMap.clear();
    }

    private static final FilenameFilter cacheFileFilter = new FilenameFilter() {
        @Override
        public boolean accept(final File dir, final String name) {
            return name.endsWith(CACHE_FILENAME_SUFFIX);
        }
    };

    /**
     * Only names ending in .jpg are deleted; since put uses the key unchanged as the file name, a
     * cached file goes only if its key ends that way. Locking on the class makes clears from
     * different instances run one at a time.
     */
    private static void clearCache(File cacheDir) {
        synchronized (DiskLruCache.class) {
            File[] files = cacheDir.listFiles(cacheFileFilter);
            if (files == null) {
                return;
            }
            int size = files.length;
            int i = 0;
            while (i < size) {
                files[i].delete();
                i++;
            }
        }
    }

    public static File getDiskCacheDir(Context context, String uniqueName, String uniqueId) {
        // The app's internal cache dir is used only when external storage is not mounted and is
        // removable; otherwise the external cache dir is used. The result is
        // base/uniqueName/uniqueId.
        final String cachePath = !Environment.MEDIA_MOUNTED.equals(getExternalStorageState())
                && Utils.isExternalStorageRemovable() ? context.getCacheDir().getPath() : Utils
                .getExternalCacheDir(context).getPath();
        
        return new File(cachePath + File.separator + uniqueName + File.separator + uniqueId);
    }

    /**
     * Builds the path of the cache file for the given key.
     */
    public static String createFilePath(File cacheDir, String key) {
        try {
            // The key is appended unchanged as the file name, so it must already be a valid file
            // name.
            return cacheDir.getAbsolutePath() + File.separator + key;
        } catch (Exception ex) {
            Log.e(TAG, "createFilePath - " + ex);
            return null;
        }
    }

    public String createFilePath(String key) {
        return createFilePath(mCacheDir, key);
    }

    public void setCompressParams(Bitmap.CompressFormat compressFormat, int quality) {
        mCompressFormat = compressFormat;
        mCompressQuality = quality;
    }

    /**
     * The cached external storage state.
     */
    private static String sExternalStorageStateCached;

    /**
     * The last time {@link #sExternalStorageStateCached} was updated, in nanoseconds.
     */
    private static long sExternalStorageStateCacheLastUpdateTime;

    /**
     * The amount of time to assume the external storage state is unchanged.
     */
    private static final int EXTERNAL_STORAGE_STATE_CACHE_INVALIDATION_PERIOD_MS = 5000;

    private static String getExternalStorageState() {
        long now = System.nanoTime();
        // The period is 5000 ms times 10^6, that is 5,000,000,000 ns; the state is read again once
        // more time has passed or when nothing has been cached yet.
        if (now - sExternalStorageStateCacheLastUpdateTime > EXTERNAL_STORAGE_STATE_CACHE_INVALIDATION_PERIOD_MS
                * Math.pow(10, 6) || sExternalStorageStateCached == null) {
            sExternalStorageStateCacheLastUpdateTime = now;
            sExternalStorageStateCached = Environment.getExternalStorageState();
        }
        return sExternalStorageStateCached;
    }

    private boolean writeBitmapToFile(Bitmap bitmap, String path) throws IOException,
            FileNotFoundException {

        OutputStream out = null;
        try {
            File toFile = new File(path);
            toFile.delete();

            out = new BufferedOutputStream(new FileOutputStream(toFile), 8 * 1024);
            // The result is what compress reports, provided the stream also closes cleanly.
            // Exceptions are logged and turned into false, so put never sees them.
            boolean ok = bitmap.compress(mCompressFormat, mCompressQuality, out);
            out.close();
            // Cleared after a successful close so the finally block does not close the stream a
            // second time.
            out = null;
            return ok;
        } catch (Exception e) {
            Log.e(TAG, "writeBitmapToFile exception ", e);
        } finally {

            if (out != null) {
                try {
                    out.close();
                } catch (Exception ignored) {
                }
            }
        }

        return false;

    }

}
