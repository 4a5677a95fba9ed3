/*
 * Manages local storage for a remote device's files. It tracks whether external storage is
 * mounted, lays out icon, per-device cache and download directories under the app's data folder,
 * checks free space before a clip, and records clips through the database agent. The constructor
 * publishes the instance for getInstance() waiters, registers a media broadcast receiver and
 * builds the directories. setConfiguration must come before any size check, because
 * getConfigCacheSize reads the configuration, and getCacheDir throws until setDevice supplies a
 * device. Each media broadcast refreshes the storage flags; initDir then rebuilds or clears the
 * directory fields and hands the cache directory to CacheSizeManager.
 */
package com.selrovik.wd2go.core.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.text.format.Formatter;

import com.selrovik.wd2go.Configuration;
import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.core.CacheManager;
import com.selrovik.wd2go.core.DatabaseAgent;
import com.selrovik.wd2go.model.Clipped;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.util.FileUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.NotificationUtils;
import com.selrovik.wd2go.util.StringUtils;

import java.io.File;
import java.util.List;

public class CacheManagerImpl implements CacheManager, Configuration.ConfigListener {

    private static final String tag = Log.getTag(CacheManagerImpl.class);

    /**
     * Set by the constructor under the class lock; getInstance() blocks until it is non-null.
     */
    private static CacheManagerImpl instance = null;

    private final Context mContext;

    private DatabaseAgent mDatabaseAgent;

    private Configuration mConfiguration;
    private Device mCurrentDevice; // 当前操作的device

    private BroadcastReceiver mExternalStorageReceiver;
    /**
     * Both flags are rewritten by updateExternalStorageState on each media broadcast. The writable
     * flag gates directory setup and every size check.
     */
    private boolean mExternalStorageAvailable = false;
    private boolean mExternalStorageWriteable = false;

    /**
     * These three are null whenever storage was not writable at the last initDir.
     */
    private File mIconDir;
    private File mCacheDir;
    /**
     * Per-device subdirectory of mCacheDir, built lazily by getCacheDir and reset by setDevice.
     */
    private File mDeviceDir;

    private File mDownloadDir;

    /**
     * Publishing and notifying under the class lock wakes every thread waiting in getInstance().
     * startWatchingExternalStorage reads the storage state, so the writable flag is known before
     * initDir builds the directories.
     */
    CacheManagerImpl(Context context, DatabaseAgent cacheDbAgent) {
        synchronized (CacheManagerImpl.class) {
            instance = this;
            CacheManagerImpl.class.notifyAll();
        }
        this.mContext = context;
        this.mDatabaseAgent = cacheDbAgent;
        startWatchingExternalStorage();
        initDir();
    }

    /**
     * Waits on the class monitor, which wait() releases, until the constructor sets the instance.
     * If interrupted, it stops waiting and can return null. The static synchronized lock is the
     * same monitor the constructor notifies.
     */
    public static synchronized CacheManagerImpl getInstance() {
        while (instance == null) {
            try {
                CacheManagerImpl.class.wait();
            } catch (InterruptedException e) {
                break;
            }
        }
        return instance;
    }

    /**
     * Clearing mDeviceDir forces getCacheDir to rebuild the directory from the new device's id on
     * its next call.
     */
    @Override
    public synchronized void setDevice(Device device) {
        this.mCurrentDevice = device;
        this.mDeviceDir = null;
    }

    /**
     * Directories are built only when storage is writable; otherwise the three fields are cleared.
     * CacheSizeManager always receives the resulting cache dir, which may be null.
     */
    private void initDir() {
        if (mExternalStorageWriteable) {
            initDownloadDir();
        } else {
            mIconDir = null;
            mCacheDir = null;
            mDownloadDir = null;
        }
        CacheSizeManager.getInstance().setCacheDir(mCacheDir);
    }

    public Configuration getConfiguration() {
        return mConfiguration;
    }

    /**
     * Registers for "cache_size" changes, then sets up CacheSizeManager with the database agent
     * and the configured size.
     */
    public void setConfiguration(Configuration configuration) {
        this.mConfiguration = configuration;
        mConfiguration.addConfigListener("cache_size", this);

        CacheSizeManager.getInstance().initialize(mDatabaseAgent, mConfiguration.cacheSize);
    }

    @Override
    public File getIconDir() {
        return mIconDir;
    }

    /**
     * Returns the cache dir joined with the current device id, and throws if no device was set.
     */
    @Override
    public synchronized File getCacheDir() {
        Device currentDevice = getCurrentDevice();
        if (currentDevice == null) {
            throw new IllegalArgumentException("CurrentDevice is null!");
        }

        if (mDeviceDir == null) {
            mDeviceDir = new File(mCacheDir, currentDevice.id);
        }
        
        // Checked on every call, so a device directory removed by clearCache's purge is recreated
        // along with its no-media marker.
        if (!mDeviceDir.exists()) {
            mDeviceDir.mkdirs();
            FileUtils.makeNomediaDir(mDeviceDir);
        }

        return mDeviceDir;
    }
    
    /**
     * Synchronized so a reader sees the device last set by setDevice on another thread.
     */
    private synchronized Device getCurrentDevice(){
        return mCurrentDevice;
    }

    /**
     * Both sizes read as 0 when storage is not writable.
     */
    @Override
    public long getSumCacheSize() {
        return isExternalStorageWriteable() ? mDatabaseAgent.getSumCacheSize() : 0;
    }

    @Override
    public long getRealCacheSize() {
        return isExternalStorageWriteable() ? mDatabaseAgent.getSumDownloadedSize() : 0;
    }

    /**
     * A folder clip needs only some cache quota left (more than 0) plus disk room for size. On
     * failure, cancelled clips are purged once and the check is repeated. When both limits still
     * fail, the quota error wins. Example: quota 100 MB with 100 MB used gives cacheFreeSize 0, so
     * SIZE_GREATER is thrown even if the disk has room.
     */
    @Override
    public void verifyAvailableSizeForFolderClip(long size) throws ResponseException {
        if (!isExternalStorageWriteable()) {
            throw new ResponseException(GlobalConstant.StatusCodeConstant.NO_SDCARD);
        }
        
        long diskFreeSize = getSdcardFreeSize();
        long cacheFreeSize = getCacheFreeSize();
        if (diskFreeSize < size || cacheFreeSize <= 0) {
            clearCancelledClipped();

            diskFreeSize = getSdcardFreeSize();
            cacheFreeSize = getCacheFreeSize();

            if (diskFreeSize < size || cacheFreeSize <= 0) {
                if (cacheFreeSize <= 0) {
                    Log.format(tag, "0 >= cacheFreeSize[%s] !", cacheFreeSize);
                    throw new ResponseException(GlobalConstant.StatusCodeConstant.SIZE_GREATER);
                }
                else if (diskFreeSize < size) {
                    Log.format(tag, "%d >= diskFreeSize[%s] !", size, diskFreeSize);
                    throw new ResponseException(GlobalConstant.StatusCodeConstant.NO_SPACE);
                }
            }
        }
    }

    /**
     * Stricter than the folder check: the size must fit in both the remaining quota and the disk.
     * Example: size 30 MB, 20 MB of quota left and 1 GB free on disk fails the quota test.
     * Cancelled clips are purged, and if the quota left is still 20 MB, SIZE_GREATER is thrown.
     */
    @Override
    public void verifyAvailableSizeForFileClip(long size) throws ResponseException {
        if (!isExternalStorageWriteable()) {
            throw new ResponseException(GlobalConstant.StatusCodeConstant.NO_SDCARD);
        }
        
        long diskFreeSize = getSdcardFreeSize();
        long cacheFreeSize = getCacheFreeSize();
        if (diskFreeSize < size || cacheFreeSize < size) {
            clearCancelledClipped();

            diskFreeSize = getSdcardFreeSize();
            cacheFreeSize = getCacheFreeSize();

            if (diskFreeSize < size || cacheFreeSize < size) {
                if (cacheFreeSize < size) {
                    Log.format(tag, "size[%s] > cacheFreeSize[%s] !", size, cacheFreeSize);
                    throw new ResponseException(GlobalConstant.StatusCodeConstant.SIZE_GREATER);
                }
                else if (diskFreeSize < size) {
                    Log.format(tag, "size[%s] > diskFreeSize[%s] !", size, diskFreeSize);
                    throw new ResponseException(GlobalConstant.StatusCodeConstant.NO_SPACE);
                }
            }
        }
    }

    /**
     * Block size and block count are widened to long before multiplying, so large cards do not
     * overflow. Example: 4096-byte blocks times 262144 free blocks gives 1 GiB. The result is 0
     * when storage is not writable or no StatFs comes back.
     */
    @Override
    public long getSdcardFreeSize() {
        long freeSize = 0;
        if (isExternalStorageWriteable()) {
           StatFs stat = FileUtils.getSdcardStatFs();
           if (stat != null) {
               long blockSize = stat.getBlockSize();
               long availableBlocks = stat.getAvailableBlocks();
               freeSize = blockSize * availableBlocks;
           }
       }

        Log.format(tag, "free space on sdcard %d", freeSize);
        return freeSize;
    }

    /**
     * Remaining quota, clamped at 0 when usage exceeds the configured size. With no configured
     * limit the quota is Long.MAX_VALUE, so any non-negative usage leaves a positive result.
     */
    private long getCacheFreeSize() {
        long configCacheSize = getConfigCacheSize();
        long usedCacheSize = getSumCacheSize();

        long cacheFreeSize = configCacheSize - usedCacheSize;
        if (cacheFreeSize < 0) {
            cacheFreeSize = 0;
        }

        Log.format(
            tag,
            "> cacheFreeSize[%s] = configCacheSize[%s] - usedCacheSize[%s]",
            Formatter.formatFileSize(mContext, cacheFreeSize),
            Formatter.formatFileSize(mContext, configCacheSize),
            Formatter.formatFileSize(mContext, usedCacheSize));
        return cacheFreeSize;
    }

    /**
     * A zero or negative configured size means no limit and is reported as Long.MAX_VALUE.
     */
    @Override
    public long getConfigCacheSize() {
        long size = getConfiguration().cacheSize;
        return size > 0 ? size : Long.MAX_VALUE;
    }

    /**
     * Same as generateFileClip with status 0.
     */
    @Override
    public Clipped generateClip(WdFile wdFile) throws ResponseException {
        return generateFileClip(wdFile, 0);
    }

    /**
     * Any exception, for example a failed database write, is logged and rethrown as a
     * ResponseException, so the caller never gets a clip that was not saved.
     */
    @Override
    public Clipped generateFileClip(WdFile wdFile, int status) throws ResponseException {

        if (!mExternalStorageWriteable) {
            throw new ResponseException(GlobalConstant.StatusCodeConstant.NO_SDCARD);
        }

        Clipped clipped = null;
        // Clips are looked up by device, full path and the "Download" type, so an existing record
        // is reused rather than duplicated.
        Device device = getCurrentDevice();
        try {
            // 文件属性检查
            clipped = Clipped.valueOf(mDatabaseAgent.getWdActivityByDeviceFullPathType(device, wdFile.fullPath, "Download"));

            // Runs before any branch below inserts or updates a record, for new and existing clips
            // alike.
            CacheSizeManager.getInstance().cutCache(wdFile.size);
            if (null == clipped) {
                clipped = new Clipped(wdFile);
                clipped.setDevice(device);
                clipped.parentId = "root";
                clipped.status = status;
                // The name is derived from the full path, so the same path always maps to the same
                // file in the current device's directory.
                File file = generateCacheFile(clipped.fullPath);
                clipped.setCachedFile(file);
                mDatabaseAgent.insert(clipped);
            } else if (clipped.modifiedDate == wdFile.modifiedDate && clipped.size == wdFile.size) {
                File cachedFile = clipped.getCachedFile();
                Log.d(tag, clipped.fullPath + " >> cacheFile=" + (cachedFile != null ? cachedFile.getAbsolutePath() : null));
                clipped.status = status;
                clipped.parentId = "root";
                if (cachedFile != null && cachedFile.exists()) {
                    long downloadSize = cachedFile.length();
                    if (downloadSize > clipped.size) {
                        downloadSize = 0;
                    }
                    clipped.downloadSize = downloadSize;
                    mDatabaseAgent.update(clipped);
                }
                mDatabaseAgent.update(clipped);
            } else {
                // modifiedDate或size不一致,更新记录,不清理原有缓存
                Log.d(tag, "[diffirent]------>>>>" + "wdFile=" + wdFile);
                // The old cached file is kept, and downloadSize is left as stored.
                clipped.parentId = "root";
                clipped.modifiedDate = wdFile.modifiedDate;
                clipped.size = wdFile.size;
                clipped.status = status;

                mDatabaseAgent.update(clipped);
            }
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
            throw new ResponseException(e);
        }

        return clipped;
    }

    /**
     * The name is the MD5 of the full path plus a dot and the extension from FileUtils.getExtName;
     * a path with no extension gets the bare hash. Throws through getCacheDir when no device is
     * set.
     */
    @Override
    public File generateCacheFile(String fullPath) {
        String cacheExtName = FileUtils.getExtName(fullPath);
        if (!TextUtils.isEmpty(cacheExtName)) {
            cacheExtName = "." + cacheExtName;
        }

        String cacheName = StringUtils.md5(fullPath) + cacheExtName;
        return new File(getCacheDir(), cacheName);
    }

    /**
     * Files are deleted before the database rows, while the records still supply their file paths.
     * It covers each Download record the agent returns under the clip's path for the current
     * device.
     */
    @Override
    public void removeClip(Clipped clipped) {
        String fullpath = clipped.fullPath;
        List<WdActivity> removedClippeds = mDatabaseAgent.getWdActivitiesUnderPath(getCurrentDevice(), fullpath, "Download");
        for (WdActivity removedClipped : removedClippeds) {
            // 文件删除
            File file = removedClipped.getDownloadedFile();
            if (file != null && file.exists()) {
                file.delete();
            }
        }
        removedClippeds.clear();

        // 数据库删除
        mDatabaseAgent.removeClipped(getCurrentDevice(), fullpath);
    }

    /**
     * Only marks the clip cancelled in the database. Its files are deleted later by
     * clearCancelledClipped, which runs when a size check first fails.
     */
    @Override
    public void cancelClip(Clipped clipped) {
        mDatabaseAgent.cancelClipped(getCurrentDevice(), clipped.toWdActivity());
    }

    /**
     * initDownloadDir runs first so mDownloadDir is set when external storage exists. The method
     * then empties and recreates the download directory, clears the activity table, and purges the
     * cache tree by rename-then-delete.
     */
    @Override
    public void clearCache() {
        initDownloadDir();
        
        FileUtils.deleteAll(mDownloadDir);
        if (!mDownloadDir.exists()) {
            mDownloadDir.mkdirs();
        }
        
        mDatabaseAgent.clearWdActivityTable();

        fullDataPurge(mCacheDir);
    }

    /**
     * Deletes each cancelled clip's local file and then its database row, so a repeated size check
     * sees the lower disk and quota totals.
     */
    protected void clearCancelledClipped() {
        List<WdActivity> list = mDatabaseAgent.getCancelledClippeds();
        if (null != list && list.size() > 0) {
            for (WdActivity clipped : list) {
                // 删除文件
                File file = clipped.getDownloadedFile();
                if (file != null && file.exists()) {
                    file.delete();
                    if (Log.DEBUG.get()) {
                        Log.d(tag, "deleted cache " + clipped.fullPath);
                    }
                }
                
                // 删除数据
                mDatabaseAgent.delete(clipped);
            }

            list.clear();
        }
    }

    /**
     * 考虑到FileUtils.deleteAll的长时间执行,使用先move再delete
     * 
     * @param filesDir
     */
    public void fullDataPurge(File filesDir) {
        // The random suffix, 0 to 99999, makes it unlikely that a purge reuses the name of an
        // earlier renamed directory.
        File tempfilesDir = new File(
            filesDir.getAbsolutePath() + "_REMOVED_" + (int)(Math.random() * 100000));
        // Rename and recreate happen under the instance lock that getCacheDir also holds, so it
        // sees either the old directory or a fresh empty one. The slow delete runs outside the
        // lock.
        synchronized (this) {
            boolean filesRenamed = filesDir.renameTo(tempfilesDir);
            if (filesRenamed) {
                if (!filesDir.exists()) {
                    filesDir.mkdirs();
                }
            } else {
                Log.e(tag, String.format(
                    "%s RENAME TO %s files dir FAILED !!!",
                    filesDir.getAbsolutePath(),
                    tempfilesDir.getAbsolutePath()));
            }
        }
        try {
            FileUtils.deleteAll(tempfilesDir);
            tempfilesDir.delete();
            Log.d(tag, "Removed all tempfilesDir from file system.");
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }
    }

    /**
     * Reacts only to Long values; any other value type is ignored.
     */
    @Override
    public void onChanged(String key, Object newValue) {
        if (newValue != null && newValue instanceof Long) {
            mConfiguration.setCacheSize((Long)newValue);
        }

    }
    
    /**
     * Deletes that device's cache subdirectory by path; no database records are touched here.
     */
    @Override
    public void deleteCacheByDeviceId(String deviceId) {
        String pathName = mCacheDir.getAbsolutePath()+"/"+deviceId;
        FileUtils.deleteAll(new File(pathName));
    }

    /**
     * Mounted means readable and writable; a read-only mount is readable but not writable; any
     * other state clears both flags. The notification follows the writable flag, and initDir runs
     * last so the directories match the new state.
     */
    void updateExternalStorageState() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mExternalStorageWriteable = true;
            mExternalStorageAvailable = true;
            NotificationUtils.cancelNoSdCardNotification(mContext);
        }
        else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
            NotificationUtils.sendNoSdCardNotification(mContext);
        }
        else {
            mExternalStorageWriteable = false;
            mExternalStorageAvailable = false;
            NotificationUtils.sendNoSdCardNotification(mContext);
        }
        
        initDir();
    }

    /**
     * The file data scheme is needed because media broadcasts carry the storage path as a file
     * URI; without it the filter matches none of them. The state is read once immediately, since
     * no broadcast arrives for the current state.
     */
    void startWatchingExternalStorage() {
        mExternalStorageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateExternalStorageState();
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addDataScheme("file");
        mContext.registerReceiver(mExternalStorageReceiver, filter);
        updateExternalStorageState();
    }

    /**
     * Undoes the registration made in the constructor; Android throws if the receiver is not
     * registered.
     */
    void stopWatchingExternalStorage() {
        mContext.unregisterReceiver(mExternalStorageReceiver);
    }

    @Override
    public boolean isExternalStorageAvailable() {
        return mExternalStorageAvailable;
    }

    @Override
    public boolean isExternalStorageWriteable() {
        return mExternalStorageWriteable;
    }
    
    /**
     * Overrides the flag until the next media broadcast. It does not call initDir, so the
     * directory fields are not rebuilt.
     */
    @Override
    public void setExternalStorageWriteable(boolean flag) {
        if (flag) {
            NotificationUtils.cancelNoSdCardNotification(mContext);
        }
        else {
            NotificationUtils.sendNoSdCardNotification(mContext);
        }

        mExternalStorageWriteable = flag;
    }

    /**
     * Runs the file-size check first, so it throws NO_SDCARD, SIZE_GREATER or NO_SPACE instead of
     * returning a path. The name is built as in generateCacheFile but placed in the shared
     * download directory rather than the per-device cache. The file itself is not created.
     */
    @Override
    public File createDownloadFile(WdFile wdFile) throws ResponseException {
        long size = wdFile.size;
        verifyAvailableSizeForFileClip(size);
        
        String fullPath = wdFile.fullPath;
        String extName = FileUtils.getExtName(fullPath);
        String name = StringUtils.md5(fullPath) + (TextUtils.isEmpty(extName) ? "" : "." + extName);

        return new File(mDownloadDir, name);
    }
    
    /**
     * Calls initDownloadDir every time, so a directory removed since the last call is recreated.
     */
    @Override
    public File getDownloadDir() {
        initDownloadDir();
        
        return mDownloadDir;
    }
    
    /**
     * Lays out icons, files and download directories under Android/data/<package> on external
     * storage, whatever the writable flag says. Existing fields are kept and only missing
     * directories are created. A no-media marker is added to the data and icon directories only
     * when they are first created.
     */
    public void initDownloadDir() {
        File dir = Environment.getExternalStorageDirectory();
        if (dir == null) {
            Log.w(tag, "ExternalStorageDirectory is NOT exists!!!");
        }
        else {
            File dataDir = new File(dir, "Android/data/" + mContext.getPackageName());
            if (!dataDir.exists()) {
                dataDir.mkdirs();
                
                FileUtils.makeNomediaDir(dataDir);
            }

            if (mIconDir == null) {
                mIconDir = new File(dataDir, "icons");
            }
            
            if (!mIconDir.exists()) {
                mIconDir.mkdirs();
                
                FileUtils.makeNomediaDir(mIconDir);
            }

            if (mCacheDir == null) {
                mCacheDir = new File(dataDir, "files");
            }
            
            if (!mCacheDir.exists()) {
                mCacheDir.mkdirs();
            }

            if (mDownloadDir == null) {
                mDownloadDir = new File(dataDir, "download");
            }
            
            if (!mDownloadDir.exists()) {
                mDownloadDir.mkdirs();
            }
        }
    }

    /**
     * Warns when less than 1 MiB (1048576 bytes) is free. It also fires when storage is not
     * writable, because the free size then reads 0.
     */
    @Override
    public void checkSDCardSpace() {
        if (this.getSdcardFreeSize() < 1048576L) {
            NotificationUtils.sendNoSpaceOnSdCardNotification(mContext);
        }
    }
}
