/*
 * Stores strings as files, one per key, in a single directory, with the same concurrent index of
 * keys to paths and the same fallback lookups as DiskLruCache but without image compression.
 * Unlike DiskLruCache, the constructor seeds the index from files already in the directory whose
 * names end in .idx, so those are found without touching the file system again. openCache returns
 * null unless the directory is usable. put writes the string's bytes and indexes the path only
 * after the write succeeds.
 */
package com.selrovik.wd2go.ui.thumbs;

import android.content.Context;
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
public class SimpleDiskLruCache {

    private static final String CACHE_FILENAME_SUFFIX = ".idx";
    private static final String TAG = Log.getTag(SimpleDiskLruCache.class);

    private final File mCacheDir;

    private static final int INITIAL_CAPACITY = 32;
    private final ConcurrentHashMap<String, String> mcacheMap;

    public static SimpleDiskLruCache openCache(Context ctx, File cacheDir) {

        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }

        if (cacheDir.isDirectory() && cacheDir.canWrite()) {
            return new SimpleDiskLruCache(cacheDir);
        }

        return null;

    }

    private SimpleDiskLruCache(File cacheDir) {
        mcacheMap = new ConcurrentHashMap<String, String>(INITIAL_CAPACITY);
        mCacheDir = cacheDir;
        try {
            mcacheMap.clear();
            // listFiles returns null when the directory can't be listed; reading its length then
            // throws, the exception is logged and the index starts empty. A file named a.idx is
            // indexed under the key a.idx, name and suffix together.
            File[] files = cacheDir.listFiles(cacheFileFilter);
            int size = files.length;
            int i = 0;
            while (i < size) {
                mcacheMap.put(files[i].getName(), files[i].getAbsolutePath());
                i++;
            }
        } catch (Exception e) {
            Log.e(TAG, "create diskCache exception ", e);
        }
    }

    public File getCacheDir() {
        return mCacheDir;
    }

    public void put(String key, String value) {
        checkAndCreateCacheDir();
        // An indexed key is never rewritten, so a new value for an existing key is dropped.
        if (mcacheMap.get(key) == null) {
            try {
                String path = createFilePath(mCacheDir, key);
                if (writeContentToFile(value, path)) {
                    putKeyValue(key, path);
                }
            } catch (FileNotFoundException e) {
                Log.e(TAG, "Error in put: " + e.getMessage());
            } catch (IOException e) {
                Log.e(TAG, "Error in put: " + e.getMessage());
            }
        }
    }

    private void putKeyValue(String key, String path) {
        mcacheMap.put(key, path);
    }

    /**
     * Returns the file, not its contents; a stale indexed path falls back to dir/key, which is
     * indexed again when it exists as a regular file.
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
                    putKeyValue(key, cached.getAbsolutePath());//buffer to cache map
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
        
        // Any existing entry at dir/key counts, and it is indexed so later checks stay in memory.
        File file = new File(createFilePath(mCacheDir, key));
        if(file.exists()){
            putKeyValue(key, file.getAbsolutePath());//buffer to cache map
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
     * Deletes only .idx files, under the class lock so that clears from different instances run
     * one at a time; the directory itself and files with other names stay.
     */
    private static void clearCache(File cacheDir) {
        synchronized (SimpleDiskLruCache.class) {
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

    /**
     * External state is read fresh on each call here, and "folder" is appended to uniqueName with
     * no separator, so "thumbs" becomes base/thumbsfolder.
     */
    public static File getDiskCacheDir(Context context, String uniqueName) {
        final String cachePath = !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && Utils.isExternalStorageRemovable() ? context.getCacheDir().getPath() : Utils
                .getExternalCacheDir(context).getPath();
        
        return new File(cachePath + File.separator + uniqueName + "folder");
    }

    /**
     * Builds the path of the cache file for the given key.
     */
    public static String createFilePath(File cacheDir, String key) {
        try {
            return cacheDir.getAbsolutePath() + File.separator + key;
        } catch (Exception ex) {
            Log.e(TAG, "createFilePath - " + ex);
            return null;
        }
    }

    public String createFilePath(String key) {
        return createFilePath(mCacheDir, key);
    }

    private boolean writeContentToFile(String content, String path) throws IOException,
            FileNotFoundException {

        OutputStream out = null;
        try {
            File toFile = new File(path);
            toFile.delete();

            out = new BufferedOutputStream(new FileOutputStream(toFile), 8 * 1024);
            // getBytes uses the platform default charset, so the bytes written depend on it. True
            // is returned once the bytes are flushed, the stream is closed in finally, and a
            // failure to close is ignored.
            out.write(content.getBytes());
            out.flush();
            
            return true;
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
