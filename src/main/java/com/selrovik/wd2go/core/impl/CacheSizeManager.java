package com.selrovik.wd2go.core.impl;

import android.os.StatFs;

import com.selrovik.wd2go.core.DatabaseAgent;
import com.selrovik.wd2go.util.FileUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.ThreadPool;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * It also manage how to remove expired cache file and update database records
 * <p>
 * According the max cache size defined in settings (bounded by the free space on the sdcard),
 * two thresholds are computed.
 * They are used for :
 * 1. check whether or not trigger to remove unused cache files;
 * 2. and how much space needed to be removed if it's exceed the limit.  
 *
 */
public class CacheSizeManager {

    private static final String tag = Log.getTag(CacheSizeManager.class);

    /**
     * CHECK_RATE sets the total that starts a trim, LIMIT_RATE the total a trim cuts down to; the
     * gap between them keeps each small write from starting a new trim.
     */
    private static double CHECK_RATE = 0.99;

    private static double LIMIT_RATE = 0.80;

    private static CacheSizeManager instance;

    private boolean initialized = false;

    private DatabaseAgent cacheDbAgent;

    private File cacheDir;

    public AtomicLong sumCacheSize;

    /**
     * True while a trim task is queued or running, so at most one runs at a time; mTask clears it
     * when done.
     */
    private final AtomicBoolean isDoCutCache = new AtomicBoolean(false);

    private long checkCacheSize;

    private long limitCacheSize;

    private Runnable mTask = new Runnable() {

        @Override
        public void run() {
            try {
                doCutCache();
            } catch (Exception e) {
                Log.e(tag, e.toString());
            } finally {
                // Cleared in finally so a trim that throws still lets a later cutCache schedule
                // another.
                isDoCutCache.set(false);
            }
        }
    };

    private CacheSizeManager() {
    }

    public synchronized static CacheSizeManager getInstance() {
        if (instance == null) {
            instance = new CacheSizeManager();
        }
        return instance;
    }

    /**
     * Only the first call takes effect; later calls return true without reading the new agent or
     * max size.
     */
    public synchronized boolean initialize(DatabaseAgent cacheDbAgent, long maxCacheSize) {
        if (initialized)
            return true;

        initialized = true;

        this.sumCacheSize = new AtomicLong(cacheDbAgent.getSumCacheSize());

        Log.i(tag, "3) maxCacheSize=" + maxCacheSize);
        // Example: 1,000,000,000 bytes free and maxCacheSize 500,000,000 give freeSize
        // 500,000,000, check 495,000,000 and limit 400,000,000.
        double freeSize = Math.min(this.getSdcardFreeSize(), maxCacheSize);

        this.checkCacheSize = Math.round(freeSize * CHECK_RATE);
        this.limitCacheSize = Math.round(freeSize * LIMIT_RATE);

        Log.i(tag, "4) checkCacheSize=" + checkCacheSize + "; limitCacheSize=" + limitCacheSize);

        this.cacheDbAgent = cacheDbAgent;
        return initialized;
    }


    /**
     * Unlike initialize, always reloads the total from the database and recomputes both
     * thresholds.
     */
    public synchronized boolean reinitialize(DatabaseAgent cacheDbAgent, long maxCacheSize) {
        initialized = true;

        this.sumCacheSize = new AtomicLong(cacheDbAgent.getSumCacheSize());

        Log.i(tag, "3) maxCacheSize=" + maxCacheSize);
        double freeSize = Math.min(this.getSdcardFreeSize(), maxCacheSize);

        this.checkCacheSize = Math.round(freeSize * CHECK_RATE);
        this.limitCacheSize = Math.round(freeSize * LIMIT_RATE);

        Log.i(tag, "4) checkCacheSize=" + checkCacheSize + "; limitCacheSize=" + limitCacheSize);

        this.cacheDbAgent = cacheDbAgent;
        return initialized;
    }

    public synchronized File getCacheDir() {
        return cacheDir;
    }

    public synchronized void setCacheDir(File cacheDir) {
        this.cacheDir = cacheDir;
    }

    /**
     * Updates the sum cache size and starts trimming the cache once it reaches the check size.
     *
     * @param deltaSize can be occupied size(>0) or free size(<0).
     */
    void cutCache(long deltaSize) {
        if (!initialized)
            return;
        long tmpSize = sumCacheSize.addAndGet(deltaSize);
        // compareAndSet lets only one of several callers crossing the check size at once schedule
        // the task.
        if (tmpSize >= checkCacheSize && isDoCutCache.compareAndSet(false, true)) {
            ThreadPool.excuteShortTask(mTask);
        }
    }

    /**
     * It should be called only when the sum size of all cached files exceed the check size.
     * <p>
     * This method won't return until the sum size of cache is not more than the limit size.
     * And it may execute very long time.
     */
    private void doCutCache() {
        long sumSize = sumCacheSize.get();
        Log.i(tag, ">>>>>>>>> doCutCache() sumCacheSize=" + sumSize + ", limitCacheSize=" + limitCacheSize);
        // Each pass deletes the listed records, so a list of files that cannot be deleted ends up
        // empty and falls into the delete-all branch.
        while (sumSize > limitCacheSize) {
            List<String> filepathList = cacheDbAgent.getClippedFileNameList(null);
            if (filepathList == null || filepathList.size() <= 0) {
                //no records in db, so delete all files in directory
                long oldSum = FileUtils.sumSize(cacheDir);
                FileUtils.deleteAll(cacheDir);
                // Subtracts the size measured before deleting; the loop ends after this branch
                // whatever was left.
                sumCacheSize.addAndGet(-oldSum);
                if (!cacheDir.exists()) {
                    cacheDir.mkdirs();
                }
                break;
            } else {
                for (String filename : filepathList) {
                    File file = new File(filename);
                    boolean success = false;
                    long oldfilesize = 0;
                    if (file.exists()) {
                        oldfilesize = file.length();
                        success = file.delete();
                        if (!success) {
                            Log.e(tag, "file exists, but delete failed for file-" + filename);
                        }
                    } else {
                        Log.i(tag, "deleted the file from cache table as the file is already deleted from sdcard- " + filename);
                    }
                    // The record is dropped even if the file was missing or could not be deleted,
                    // so the next list does not return it again.
                    cacheDbAgent.deleteClippedFileName(filename);
                    // Only files actually deleted lower the total; missing files count as zero
                    // bytes.
                    if (success) {
                        sumSize = sumCacheSize.addAndGet(-oldfilesize);
                        if (sumSize <= limitCacheSize) {
                            break;
                        }
                    }
                }
            }
        }
    }

    public long getSdcardFreeSize() {
        long freeSize = 0;
        try {
            StatFs stat = FileUtils.getSdcardStatFs();
            if (stat != null) {
                // Cast to long before multiplying so block size times block count cannot overflow
                // int.
                freeSize = (long) stat.getBlockSize() * stat.getFreeBlocks();
            }
        } catch (IllegalArgumentException e) {
            Log.w(tag, "SD Card is not ready.", e);
        }
        return freeSize;
    }
}
