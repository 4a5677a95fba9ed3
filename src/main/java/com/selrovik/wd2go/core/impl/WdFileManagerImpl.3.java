package com.selrovik.wd2go.core.impl;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.selrovik.wd2go.Configuration;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.core.ConnectionListener;
import com.selrovik.wd2go.core.NetworkManager;
import com.selrovik.wd2go.core.OrionDeviceAgent;
import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.core.WdFileSystem;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class WdFileManagerImpl
        implements Configuration.ConfigListener, WdFileManager, NetworkManagerImpl.NetworkTypeChangeListener {
    private final static String tag = Log.getTag(WdFileManagerImpl.class);

    private List<ConnectionListener> mConnectionListeners;

    WdActivityManagerImpl mCacheManager;
    DatabaseAgentImpl mDatabaseAgent;
    WdActivityTaskManagerImpl mTaskManager;
    NetworkManagerImpl mNetworkManager;
    private final Configuration mConfiguration;

    private AtomicInteger mLoginStatus = new AtomicInteger(-1);

    private final Semaphore mClippingSemaphore = new Semaphore(1);

    private Device mRestoreDevice;
    private final Map<String, File> tempFileMap = new ConcurrentHashMap<String, File>();

    @Override
    public void setRestoreDevice(Device device) {
        mRestoreDevice = device;
    }

    @Override
    public void clearSystemRotateCache() {
        WdFileSystem wdFileSystem = this.getWdFileSystem(this.getCurrentDevice());
        wdFileSystem.clearCurrentData();
    }

    /**
     * @deprecated
     */
    @Override
    @Deprecated
    public boolean logout() throws ResponseException {
        Device device = getCurrentDevice();
        OrionDeviceAgent deviceAgent = getDeviceAgent(device);
        if (deviceAgent == null || device == null) {
            Log.w(tag, "logout() mOrionDeviceAgent is NULL!");
            return false;
        }
        // Serialised per device object, so two logouts of the same device never overlap; logouts
        // of different devices can still run together.
        synchronized (device) {
            boolean ret = false;
            try {
                // The agent's logout is only called when the status is 0; any other status skips
                // the remote call, returns false and still runs the local teardown below.
                if (mLoginStatus.get() == 0) {
                    ret = deviceAgent.logout(device);
                }
            } catch (ResponseException e) {
                Log.w(tag, e.getMessage(), e);
                throw e;
            } finally {
                try {
                    // The status is reset before anything else, so a later logout() skips the
                    // remote call even if the cleanup below fails partway.
                    mLoginStatus.set(-1);
                    mCacheManager.resetDevice(null);
                    clearSystemRotateCache();
                    mTaskManager.stopAndClear();
                    mTaskManager.resetCurrentDevice(null);
                    mTaskManager.setWdFileManager(null);
                    if (deviceAgent != null)
                        deviceAgent.release();
                    // Uses the same monitor as the synchronized getConnectionListener().
                    synchronized (WdFileManagerImpl.this) {
                        DeviceManager.getInstance().close();
                        cancelSync();
                    }
                    // Each temporary file is deleted and its entry removed in the same pass. A
                    // failed delete still drops the entry, and the file is not retried.
                    Iterator<File> it = tempFileMap.values().iterator();
                    while (it.hasNext()) {
                        File file = it.next();
                        file.delete();
                        it.remove();
                    }
                } catch (Exception e) {
                    Log.w(tag, e.getMessage(), e);
                }
            }
            return ret;
        }
    }

    @Override
    public void clearCache(List<Device> devices) {
        mTaskManager.stopAndClear();
        mCacheManager.clearCache(devices);
        WdFileSystem wdFileSystem = this.getWdFileSystem(null);
        wdFileSystem.clearLruCache();
        Fresco.getImagePipeline().clearCaches();
    }

    @Override
    public void clearAndroidCache() {
        mCacheManager.clearAndroidCache();
    }

    @Override
    public void clearTaskQueue() {
        mTaskManager.cleanTaskQueue();
    }

    @Override
    public void clearRecent() {
        mDatabaseAgent.clearWdActivityTable();
    }

    @Override
    public WdActivity verifyAndGenerateClip(WdFile wdFile, AtomicBoolean mIsCancelled, boolean isStream) throws ResponseException {
        WdFileSystem wdFileSystem = this.getWdFileSystem(wdFile.getDevice());
        if (wdFileSystem == null)
            return null;

        try {
            getDeviceAgent(wdFile.getDevice()).getFile(wdFile);
        } catch (ResponseException e) {
            Log.w(tag, e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }

        mCacheManager.updateExternalStorageState();
        boolean isExternalStorageAvailable = mCacheManager.isExternalStorageAvailable();
        if (!isExternalStorageAvailable) {
            if (!mCacheManager.isExternalStorageWriteable()) {
                throw new ResponseException(667);
            }
        } else {
            long spaceLeft = mCacheManager.getSdcardFreeSize();
            // 1048576 bytes is 1 MiB. Cancelled clips are purged once, then free space is measured
            // again before failing with 662.
            if (spaceLeft < 1048576L) {
                mCacheManager.clearCancelledClipped();
                spaceLeft = mCacheManager.getSdcardFreeSize();
                if (spaceLeft < 1048576L) {
                    throw new ResponseException(662);
                }
            }
        }
        boolean generated = false;
        WdActivity wdActivity = null;
        try {
            // This one permit is shared by clip, save-as, folder-upload and move generation, so
            // only one of them builds its activity at a time.
            mClippingSemaphore.acquire();
            if (wdFile.isFolder) {

                Map<String, String> params = new HashMap<String, String>();
                // Folders are parsed with their whole subtree, and wdActivity.size then covers all
                // descendants.
                params.put("recursive", "true");

                wdActivity = getDeviceAgent(wdFile.getDevice()).parseAndGenerateClipped(wdFile, params, mIsCancelled, isStream);

                if (wdActivity == null) {
                    Log.w(tag, "failed to clip for path:" + wdFile.fullPath);
                    // Returning here still runs the finally block, which removes the clipped
                    // record for this path.
                    return wdActivity;
                }

                if (mCacheManager.isExternalStorageAvailable() && !isStream) {
                    mCacheManager.verifyAvailableSizeForFolderClip(wdActivity.size, false);
                }
            } else {
                long fileSize = wdFile.size;

                if (mCacheManager.isExternalStorageAvailable() && !isStream) {
                    mCacheManager.verifyAvailableSizeForFileClip(fileSize, false);
                }
            }
            // A cancel that arrives after the size check leaves generated false. For a folder, the
            // finally block then cancels every child of the parsed activity. A single file gets no
            // database cleanup.
            if (!mIsCancelled.get()) {
                if (!wdFile.isFolder) {
                    wdActivity = mCacheManager.generateClip(wdFile.getWdActivity(), -2);
                }
                if (wdActivity != null) {
                    generated = true;
                }
                Log.d(tag, "generated clip --> " + wdActivity);
            }
        } catch (ResponseException e) {
            throw e;
        } catch (InterruptedException e) {
            /* interrupted: hand back the result without binding the device */
            return wdActivity;
        } finally {
            try {
                // Only folders are rolled back here: a null result removes the record by path, and
                // a partial result cancels its children.
                if (!generated && wdFile.isFolder) {
                    if (wdActivity == null) {
                        mDatabaseAgent.removeClipped(wdFile.getDevice(), wdFile.fullPath);
                    } else {
                        mDatabaseAgent.cancelAllChildren(wdActivity);
                    }
                }
            } catch (Exception e) {
                Log.w(tag, e.getMessage(), e);
            }

            mClippingSemaphore.release();
        }
        // The device is attached only on the normal path. Early returns give back null or an
        // activity without it.
        if (wdActivity != null) {
            wdActivity.setDevice(wdFile.getDevice());
        }
        return wdActivity;
    }

    @Override
    public WdActivity verifyAndGenerateSaveAs(WdFile wdFile, String nextSavePath, AtomicBoolean mIsCancelled) throws ResponseException {
        WdFileSystem wdFileSystem = this.getWdFileSystem(wdFile.getDevice());
        if (wdFileSystem == null)
            return null;

        try {
            getDeviceAgent(wdFile.getDevice()).getFile(wdFile);
        } catch (ResponseException e) {
            Log.w(tag, e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }

        mCacheManager.updateExternalStorageState();
        boolean isExternalStorageAvailable = mCacheManager.isExternalStorageAvailable();
        if (!isExternalStorageAvailable) {
            if (!mCacheManager.isExternalStorageWriteable()) {
                throw new ResponseException(667);
            }
        } else {
            long spaceLeft = mCacheManager.getSdcardFreeSize();
            if (spaceLeft < 1048576L) {
                mCacheManager.clearCancelledClipped();
                spaceLeft = mCacheManager.getSdcardFreeSize();
                if (spaceLeft < 1048576L) {
                    throw new ResponseException(662);
                }
            }
        }
        boolean generated = false;
        WdActivity wdActivity = null;
        try {
            mClippingSemaphore.acquire();
            if (wdFile.isFolder) {

                Map<String, String> params = new HashMap<String, String>();
                params.put("recursive", "true");
                wdActivity = getDeviceAgent(wdFile.getDevice()).parseAndGenerateSaveAs(wdFile, params, nextSavePath, mIsCancelled);
                if (wdActivity == null) {
                    Log.w(tag, "failed to clip for path:" + wdFile.fullPath);
                    return wdActivity;
                }
                if (mCacheManager.isExternalStorageAvailable()) {
                    long size = mCacheManager.getSdcardFreeSize();
                    // Free space must be strictly larger than the folder total. For example, 500
                    // bytes free and a 500-byte total throws 1002.
                    if (size <= wdActivity.size) {
                        throw new ResponseException(1002);
                    }
                }

            } else {
                long fileSize = wdFile.size;
                if (mCacheManager.isExternalStorageAvailable()) {
                    long size = mCacheManager.getSdcardFreeSize();
                    // Same strict rule for a single file: with free space equal to fileSize, the
                    // save-as is refused.
                    if (size <= fileSize) {
                        throw new ResponseException(1002);
                    }
                }
            }
            if (!mIsCancelled.get()) {
                if (!wdFile.isFolder) {
                    wdActivity = mCacheManager.generateSaveAs(wdFile.getWdActivity(), -2);
                }
                if (wdActivity != null) {
                    generated = true;
                }
                Log.d(tag, "generated clip --> " + wdActivity);
            }
        } catch (ResponseException e) {
            throw e;
        } catch (InterruptedException e) {
            /* interrupted: hand back the result without binding the device */
            return wdActivity;
        } finally {
            try {
                if (!generated && wdFile.isFolder) {
                    if (wdActivity == null) {
                        // Unlike the clip rollback, the save-as record is matched on downloadPath
                        // as well as device and fullPath.
                        mDatabaseAgent.removeSaveAs(wdFile.getDevice(), wdFile.fullPath, wdFile.downloadPath);
                    } else {
                        mDatabaseAgent.cancelAllChildren(wdActivity);
                    }
                }
            } catch (Exception e) {
                Log.w(tag, e.getMessage(), e);
            }

            mClippingSemaphore.release();
        }
        if (wdActivity != null) {
            wdActivity.setDevice(wdFile.getDevice());
        }
        return wdActivity;
    }

    @Override
    public WdActivity verifyAndGenerateFolderUpload(WdActivity wdActivity, String rootParentId, AtomicBoolean mIsCancelled) throws ResponseException {

        try {

            String path = wdActivity.downloadPath;
            File file = new File(path);

            // Only a missing path is reported to the caller, as 404. Any other failure while
            // checking it is logged, and generation goes ahead.
            if (!file.exists()) {
                throw new ResponseException(404);
            }
        } catch (ResponseException e) {
            Log.w(tag, e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }

        boolean generated = false;
        WdActivity generateUploadWdActivity = null;
        try {
            mClippingSemaphore.acquire();
            // For a non-folder activity nothing is generated: the method returns null and the
            // finally block has nothing to roll back.
            if (wdActivity.isFolder) {
                generateUploadWdActivity = new GenerateUpload(wdActivity, mIsCancelled).parseAndGenerateUpload();

                if (generateUploadWdActivity == null) {
                    Log.w(tag, "failed to generate upload folder for path:" + wdActivity.downloadPath);
                    return generateUploadWdActivity;
                }

                // generated is set only after a non-null result, so a parse that throws rolls back
                // through the finally block.
                generated = true;
            }
        } catch (ResponseException e) {
            throw e;
        } catch (InterruptedException e) {
            /* nothing need to do now */
        } finally {
            try {
                if (!generated && wdActivity.isFolder) {
                    if (generateUploadWdActivity == null) {
                        mDatabaseAgent.deleteGenerateUploadWdActivity(wdActivity);
                    } else {
                        mDatabaseAgent.cancelAllChildren(generateUploadWdActivity);
                    }
                }
            } catch (Exception e) {
                Log.w(tag, e.getMessage(), e);
            }

            mClippingSemaphore.release();
        }

        return generateUploadWdActivity;
    }


    @Override
    public WdActivity verifyAndGenerateMove(WdActivity wdActivity, AtomicBoolean mIsCancelled, boolean isStream) throws ResponseException {
        WdFileSystem wdFileSystem = this.getWdFileSystem(wdActivity.getDevice());
        if (wdFileSystem == null)
            return null;

        try {
            getDeviceAgent(wdActivity.getDevice()).getFile(wdActivity.getWdFile());
        } catch (ResponseException e) {
            Log.w(tag, e.getMessage(), e);
            // Only 404 and 401 stop the move. Any other ResponseException from the lookup is
            // logged and ignored.
            if (e.getStatusCode() == 404 || e.getStatusCode() == 401) {
                // avatar devices report an unauthorized source as a separate error
                if (e.getStatusCode() == 401 && wdActivity.getDevice().isAvatarDevice()) {
                    throw new ResponseException(1004);
                }
                throw e;
            }
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }

        // Unlike clip and save-as, this check does not refresh the storage state first, and it has
        // no fallback for unwritable storage.
        if (mCacheManager.isExternalStorageAvailable()) {
            long spaceLeft = mCacheManager.getSdcardFreeSize();
            if (spaceLeft < 1048576L) {
                mCacheManager.clearCancelledClipped();
                spaceLeft = mCacheManager.getSdcardFreeSize();
                if (spaceLeft < 1048576L) {
                    throw new ResponseException(662);
                }
            }
        }
        boolean generated = false;
        WdActivity moveWdActivity = null;
        try {
            mClippingSemaphore.acquire();
            if (wdActivity.isFolder) {

                Map<String, String> params = new HashMap<String, String>();
                params.put("recursive", "true");
                // A cancel before parsing leaves moveWdActivity null. The folder then returns
                // null, and the finally block removes the move record.
                if (!mIsCancelled.get()) {
                    moveWdActivity = getDeviceAgent(wdActivity.getDevice())
                            .parseAndGenerateMove(wdActivity, params, mIsCancelled, isStream);
                }
                if (moveWdActivity == null) {
                    Log.w(tag, "failed to clip for path:" + wdActivity.fullPath);
                    return moveWdActivity;
                }

                if (mCacheManager.isExternalStorageAvailable() && !isStream) {
                    // Folder moves are checked against the cache with the same per-file check,
                    // using the subtree total.
                    mCacheManager.verifyAvailableCacheSizeForFileClip(moveWdActivity.size);
                }
            } else {
                long fileSize = wdActivity.size;

                if (mCacheManager.isExternalStorageAvailable() && !isStream) {
                    mCacheManager.verifyAvailableCacheSizeForFileClip(fileSize);
                }
            }
            if (!mIsCancelled.get()) {
                if (!wdActivity.isFolder) {
                    moveWdActivity = mCacheManager.generateMove(wdActivity, -2);
                }
                if (moveWdActivity != null) {
                    generated = true;
                    Log.d(tag, "generated clip --> " + moveWdActivity);
                }
            }
        } catch (ResponseException e) {
            throw e;
        } catch (InterruptedException e) {
            /* nothing need to do now */
        } finally {
            try {
                if (!generated && wdActivity.isFolder) {
                    if (moveWdActivity == null) {
                        // The move record is matched on both devices, the activity type and both
                        // paths.
                        mDatabaseAgent.removeMoved(wdActivity.getDevice(), wdActivity.getUploadDevice(), wdActivity.activityType, wdActivity.fullPath, wdActivity.uploadPath);
                    } else {
                        mDatabaseAgent.cancelAllChildren(moveWdActivity);
                    }
                }
            } catch (Exception e) {
                Log.w(tag, e.getMessage(), e);
            }

            mClippingSemaphore.release();
        }
        return moveWdActivity;
    }


    @Override
    public void addTask(WdActivity activity) throws ResponseException {
        startRunTask(activity);
    }

    @Override
    public void addMoveTask(WdActivity activity) {
        // Status 999 or 911 jumps to the front of the queue; every other status waits at the back.
        if (activity.status != 999 && activity.status != 911) {
            mTaskManager.addLastTask(activity);
        } else {
            mTaskManager.addFirstTask(activity);
        }
    }

    @Override
    public void addDeleteTask(WdActivity activity) {
        // Deletes always go to the front of the queue, ahead of anything queued with addLastTask.
        mTaskManager.addFirstTask(activity);
    }

    private void startRunTask(WdActivity activity) {
        // Folders with status 999 are queued without expanding their children.
        if (activity.isFolder && activity.status != 999) {
            // Depth-first walk. Each child is queued before its parent, and the recursion is as
            // deep as the folder nesting.
            List<WdActivity> children = mDatabaseAgent.getFolderChildrenById(activity.getDevice(), activity.id);
            if (children != null && children.size() > 0) {
                for (WdActivity temp : children) {
                    if (temp == null) {
                        Log.w(tag, "child is null!!!");
                        continue;
                    }
                    // Every descendant inherits the top activity's rootParentId, and that value is
                    // written to the database before the child is queued.
                    temp.rootParentId = activity.rootParentId;
                    mDatabaseAgent.update(temp);
                    startRunTask(temp);
                }
            }
        }
        if (activity.status != 999 && activity.status != 911) {
            mTaskManager.addLastTask(activity);
        } else {
            mTaskManager.addFirstTask(activity);
        }
    }

    @Override
    public void removeTask(WdActivity mWdActivity) {
        try {
            // The clip is cancelled before the task is dropped from the queue. Failures in either
            // step are only logged at info level, so callers never see them.
            mCacheManager.cancelClip(mWdActivity);
            mTaskManager.removeTask(mWdActivity, true);
        } catch (Exception e) {
            Log.i(tag, e.getMessage(), e);
        }
    }

    @Override
    public Configuration getConfiguration() {
        return mConfiguration;
    }

    @Override
    public NetworkManager getNetworkManager() {
        return mNetworkManager;
    }

    private synchronized List<ConnectionListener> getConnectionListener() {
        return mConnectionListeners;
    }
}
