package com.selrovik.wd2go.core.impl;

import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.core.OrionDeviceAgent;
import com.selrovik.wd2go.core.WdActivityTaskManager;
import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.core.WdProgressBarListener;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.util.FileUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;
import com.selrovik.wd2go.util.ThreadPool;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Runs queued activity tasks one at a time on a pooled thread. The queue and mWdActivityTask are
 * guarded by lock, mFuture by this object's monitor.
 */
public class WdActivityTaskManagerImpl implements WdActivityTaskManager, WdProgressBarListener {
    private static final int MAX_RETRY = 5;
    private static final long SLEEPING_SECONDS = 5 * 1; // 5 seconds

    private static final String tag = Log.getTag(WdActivityTaskManagerImpl.class);

    private List<WdProgressBarListener> mProgressBarListeners = new ArrayList<WdProgressBarListener>();

    private final WdFilesApplication mContext;

    private final LinkedList<WdActivityTask> mTaskQueue = new LinkedList<WdActivityTask>();
    private WdActivityTask mWdActivityTask;

    private DatabaseAgentImpl mDatabaseAgent;

    private Future<?> mFuture;
    private boolean mIsTaskRunning = false;

    private final AtomicBoolean mPauseFlag = new AtomicBoolean(false);
    private WdFileManager mWdFileManager;
    private WdActivityManagerImpl mWdActivityManager;

    private WdActivityEvent mUploadEvent;
    private WdActivityEvent mDownloadEvent;

    private Lock lock = new ReentrantLock();

    WdActivityTaskManagerImpl(WdFilesApplication context) {
        mContext = context;
    }

    private synchronized void startWork(final boolean checkNetwork) {
        // Only one worker runs at a time. mFuture is cleared under this same monitor when the
        // worker ends, so a later call can start a new one.
        if (mFuture == null) {

            mFuture = ThreadPool.excuteLongTask(new Runnable() {

                @Override
                public void run() {
                    try {
                        doRunTask(checkNetwork); // do download
                    } catch (Exception e) {
                        Log.e(tag, e.getMessage(), e);
                    } finally {
                        synchronized (WdActivityTaskManagerImpl.this) {
                            mFuture = null;
                        }
                    }
                }
            });
        }
    }


    private void doRunTask(boolean checkNetwork) {
        mIsTaskRunning = true;

        while (!Thread.currentThread().isInterrupted()) {
            if (checkStopped()) { // Download is stopped.
                return;
            }

            /* We are waiting if the files is on pause. */
            synchronized (mPauseFlag) {
                // Rechecked at least every 60 seconds, so storage or network coming back is
                // noticed even if nothing notifies the flag.
                while (mPauseFlag.get() || !isStorageWriteable() || (checkNetwork && !NetworkManagerImpl.getInstance().hasConnectivity())) {
                    try {
                        Log.d(tag, "@ Downloading is pausing...");
                        mPauseFlag.wait(60 * 1000); // 60000
                    } catch (InterruptedException e) {
                        // Stop waiting and go on picking up the next task.
                        break;
                    }
                }
            }

            WdActivity task = null;
            // Cleared before taking the lock so removeTask never cancels an already-finished task
            // as if it were running.
            mWdActivityTask = null;
            lock.lock();
            try {
                if (Log.DEBUG.get()) {
                    Log.d(tag, "@ Pick up new task-mTaskQueue.size(): " + mTaskQueue.size());
                }

                // An empty queue ends the worker; the next addTask starts another.
                if (mTaskQueue.isEmpty()) {
                    mIsTaskRunning = false;
                    return;
                } else {
                    mWdActivityTask = mTaskQueue.removeFirst();
                }
                if (mWdActivityTask.isCancelled.get()) {
                    // A cancelled task is dropped without running; the finally still releases the
                    // lock, and the count update below is skipped.
                    continue;
                }

                if (Log.DEBUG.get())
                    Log.d(tag, String.format("@ [%d] Start download: %s", mTaskQueue.size(), mWdActivityTask.mWdActivity));
            } finally {
                lock.unlock();
            }

            if (mWdActivityTask != null) {
                task = mWdActivityTask.mWdActivity;
                // Runs outside the lock so tasks can be added or removed while it executes;
                // removeTask reaches it through mWdActivityTask.
                mWdActivityTask.execTask();
                mWdActivityTask = null;
            }

            updateActiveCount(task);
        }
    }

    @Override
    public void updateActiveCount(WdActivity task) {
        try {
            int cnt = 0;
            lock.lock();
            try {
                cnt = mWdFileManager.getWdActivityCountInProgress();
            } finally {
                lock.unlock();
            }

            onTaskCountUpdate(cnt, task);

        } catch (Exception e) {
            Log.i(tag, e.getMessage(), e);
        }
    }

    public boolean isStorageWriteable() {
        // Also refreshes mWdActivityManager with the current instance on every call.
        mWdActivityManager = WdActivityManagerImpl.getInstance();
        return mWdActivityManager.isExternalStorageWriteable();
    }

    @Override
    public void directlyDownload(WdActivity activity, WdProgressBarListener listener) throws ResponseException {
        try {
            // Pauses the queue worker for the length of this download; resume in finally undoes it
            // even on failure.
            pause();
            long downloadSize = 0;

            if (Log.DEBUG.get()) {
                Log.d(tag, ">> directly download >> " + activity);
            }
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            OrionDeviceAgent deviceAgent = getDeviceAgent(activity.getDevice());
            if (deviceAgent != null) {
                downloadSize = deviceAgent.downloadFile(activity, listener);
            } else {
                Log.w(tag, "mOrionDeviceAgent is NULL");
            }
            // Manipulate DB after downloading.
            if (downloadSize > 0) {
                if (activity.downloadSize == activity.size) {
                    activity.downloadStatus = 0;
                }
                mDatabaseAgent.update(activity);
            }
        } finally {
            resume();
        }
    }

    @Override
    public void addFirstTask(WdActivity activity) {
        WdActivityTask task = null;
        // Status 911 and 999 select a preparation task that always goes to the front of the queue,
        // ahead of the type-based task.
        if (activity.status == 911) {
            task = new GetTotalSizeTask(activity, this);
        } else if (activity.status == 999) {
            if (StringUtils.isEquals(activity.activityType, "Cut") || StringUtils.isEquals(activity.activityType, "Copy")) {
                task = new AssignMoveTask(activity, this);
            } else if (StringUtils.isEquals(activity.activityType, "Download")) {
                task = new AssignDownloadTask(activity, this);
            } else if (StringUtils.isEquals(activity.activityType, "Upload")) {
                task = new AssignUploadTask(activity, this);
            } else if (StringUtils.isEquals(activity.activityType, "Save as")) {
                task = new AssignSaveAsTask(activity, this);
            }
        }
        if (task != null) {
            addTask(task, true);
            return;
        }

        if (StringUtils.isEquals(activity.activityType, "Download")) {
            task = new WdActivityDownloadTask(activity, this);
        } else if (StringUtils.isEquals(activity.activityType, "Save as")) {
            task = new WdActivitySaveAsTask(activity, this);
        } else if (StringUtils.isEquals(activity.activityType, "Upload")) {
            task = new WdActivityUploadTask(activity, this);
        } else if (StringUtils.isEquals(activity.activityType, "Cut")) {
            // Cut and Copy within one device use a single-device task; between devices they use a
            // move task.
            if (StringUtils.isEquals(activity.deviceId, activity.uploadDeviceId)) {
                task = new WdActivityInOneDeviceTask(activity, this);
            } else {
                task = new WdActivityMoveTask(activity, this);
            }
        } else if (StringUtils.isEquals(activity.activityType, "Copy")) {
            if (StringUtils.isEquals(activity.deviceId, activity.uploadDeviceId)) {
                task = new WdActivityInOneDeviceTask(activity, this);
            } else {
                task = new WdActivityMoveTask(activity, this);
            }
        } else if (StringUtils.isEquals(activity.activityType, "Delete")) {
            task = new WdActivityDeleteTask(activity, this);
        } else if (StringUtils.isEquals(activity.activityType, "Rename")) {
            task = new WdActivityRenameTask(activity, this);
        }

        // An activity type not listed here queues nothing.
        if (task != null) {
            addTask(task, true);
        }
    }

    @Override
    public void addLastTask(WdActivity activity) {
        WdActivityTask task = null;
        // Even when appending, the size and assign steps go to the front of the queue. Unlike
        // addFirstTask, status 999 with "Upload" falls through to a plain upload task.
        if (activity.status == 911) {
            task = new GetTotalSizeTask(activity, this);
        } else if (activity.status == 999) {
            if (StringUtils.isEquals(activity.activityType, "Cut") || StringUtils.isEquals(activity.activityType, "Copy")) {
                task = new AssignMoveTask(activity, this);
            } else if (StringUtils.isEquals(activity.activityType, "Download")) {
                task = new AssignDownloadTask(activity, this);
            } else if (StringUtils.isEquals(activity.activityType, "Save as")) {
                task = new AssignSaveAsTask(activity, this);
            }
        }
        if (task != null) {
            addTask(task, true);
            return;
        }

        if (StringUtils.isEquals(activity.activityType, "Download")) {
            task = new WdActivityDownloadTask(activity, this);
        } else if (StringUtils.isEquals(activity.activityType, "Save as")) {
            task = new WdActivitySaveAsTask(activity, this);
        } else if (StringUtils.isEquals(activity.activityType, "Upload")) {
            task = new WdActivityUploadTask(activity, this);
        } else if (StringUtils.isEquals(activity.activityType, "Cut")) {
            if (StringUtils.isEquals(activity.deviceId, activity.uploadDeviceId)) {
                task = new WdActivityInOneDeviceTask(activity, this);
            } else {
                task = new WdActivityMoveTask(activity, this);
            }
        } else if (StringUtils.isEquals(activity.activityType, "Copy")) {
            if (StringUtils.isEquals(activity.deviceId, activity.uploadDeviceId)) {
                task = new WdActivityInOneDeviceTask(activity, this);
            } else {
                task = new WdActivityMoveTask(activity, this);
            }
        } else if (StringUtils.isEquals(activity.activityType, "Delete")) {
            task = new WdActivityDeleteTask(activity, this);
        } else if (StringUtils.isEquals(activity.activityType, "Rename")) {
            task = new WdActivityRenameTask(activity, this);
        }

        if (task != null) {
            addTask(task, false);
        }
    }

    public boolean hasFileLimit(WdFileManager manager, Device device, WdActivity activity) {
        // 0x7FFFFFFF is 2147483647 bytes, so any file of at most 2147483646 bytes has no limit, as
        // does the device type named here.
        if (activity.size < 0x7FFFFFFF || StringUtils.isEquals("WD My Cloud EX4", device.deviceType.typeName)) {
            return false;
        } else {
            if (device.isOrionDevice()) {
                OrionDeviceAgent orionDeviceAgent = manager.getDeviceAgent(device);
                if (orionDeviceAgent != null) {
                    Orion35GDeviceAgentImpl orionDeviceAgentImpl = null;
                    // Any Orion agent of another class throws ClassCastException here.
                    orionDeviceAgentImpl = (Orion35GDeviceAgentImpl) orionDeviceAgent;
                    if (orionDeviceAgentImpl != null) {
                        String orionVersion = orionDeviceAgentImpl.getOrionVersion(device);
                        // Orion firmware at version 2.1 or later has no limit; any other case
                        // reaches the final true.
                        if (StringUtils.compareVersions(orionVersion, "2.1") >= 0) {
                            return false;
                        }
                    }
                }
            }
        }

        return true;
    }

    private void addTask(WdActivityTask task, boolean first) {
        // A task cancelled before it is queued is dropped, and no worker is started.
        if (task.isCancelled.get()) {
            return;
        }
        Log.i(tag, "add task");
        lock.lock();
        try {
            if (first) {
                // Removing first keeps an equal task from appearing twice in the queue.
                if (mTaskQueue.contains(task)) {
                    mTaskQueue.remove(task);
                }
                mTaskQueue.addFirst(task);
            } else {
                if (mTaskQueue.contains(task)) {
                    mTaskQueue.remove(task);
                }

                if (!mTaskQueue.contains(task)) {
                    // A task equal to the one now running is not queued again.
                    if (mWdActivityTask == null || !mWdActivityTask.equals(task)) {
                        mTaskQueue.addLast(task);
                    }
                }
            }
        } finally {
            lock.unlock();
        }
        WdActivity activity = null;
        updateActiveCount(null);
        // Read outside the lock. If the task was not queued, activity stays null and the network
        // check stays on.
        if (mTaskQueue.contains(task)) {
            activity = task.mWdActivity;
        }
        // The network rule only takes effect when this call starts a new worker; a worker already
        // running keeps the flag it was started with.
        boolean checkNetwork = true;
        if (activity != null) {
            // Save as with upload status 919, Delete or Rename on an SD card, and Copy or Cut
            // between two SD cards run without waiting for connectivity.
            if (StringUtils.isEquals(activity.activityType, "Save as")
                    && activity.uploadStatus == 919) {
                checkNetwork = false;
            } else if (activity != null && activity.getDevice() != null && activity.getDevice().isSDCard()) {
                if (StringUtils.isEquals(activity.activityType, "Delete") || StringUtils.isEquals(activity.activityType, "Rename")) {
                    checkNetwork = false;
                } else if (StringUtils.isEquals(activity.activityType, "Copy")
                        || StringUtils.isEquals(activity.activityType, "Cut")) {
                    if (activity.getUploadDevice() != null && activity.getUploadDevice().isSDCard()) {
                        checkNetwork = false;
                    }
                }
            }
        }

        startWork(checkNetwork);
    }

    /**
     * Marks the folder done, then walks up the parent chain until the root or a missing parent.
     * Each parent's downloadFolderCount grows only while the level below was complete. Status -1
     * suppresses onCompleted.
     */
    private void fireEmptyFolderCached(WdActivity activity) {
        if (null == mDatabaseAgent)
            return;
        if (activity.status != -1) {
            onCompleted(activity);
        }

        try {
            activity.downloadStatus = 0;
            mDatabaseAgent.update(activity);
        } catch (Exception e) {
            Log.i(tag, e.getMessage(), e);
        }

        boolean isComplete = true;
        do {
            activity = mDatabaseAgent.getWdActivityById(activity.getDevice(), activity.parentId);
            if (activity == null) {
                return;
            }

            if (isComplete) {
                if (!activity.isFileDownloaded()) // Not downloaded
                {
                    ++activity.downloadFolderCount;
                    Log.format(tag, "downloadFolderCount[%d], downloadFileCount[%d]", activity.downloadFolderCount, activity.downloadFileCount);
                    mDatabaseAgent.update(activity);
                }
            }

            // Complete once both counts reach their totals, e.g. 3 of 3 folders and 10 of 10
            // files.
            isComplete = activity.downloadFolderCount >= activity.folderCount && activity.downloadFileCount >= activity.fileCount;

            if (activity.status != -1 && isComplete) {
                activity.downloadStatus = 0;
                mDatabaseAgent.update(activity);
                onCompleted(activity);
            }

        } while (!activity.isRoot());
    }

    private void checkFolderIsComplete(WdActivity activity) {
        if (null != activity) {
            boolean isDownloadFolderComplete = activity.downloadFolderCount >= activity.folderCount && activity.downloadFileCount >= activity.fileCount;
            boolean isUploadFolderComplete = activity.uploadFolderCount >= activity.folderCount && activity.uploadFileCount >= activity.fileCount;

            // Both flags are always evaluated; the result is the same as with &&.
            if (isDownloadFolderComplete & isUploadFolderComplete) {
                activity.downloadStatus = 0;
                activity.uploadStatus = 0;
                mDatabaseAgent.update(activity);
                // With move type 717, a finished SD card folder's local copy is deleted after the
                // database update.
                if (activity.getDevice() != null && activity.getDevice().isSDCard() && mWdFileManager.getMoveType().get() == 717) {
                    FileUtils.deleteAll(new File(activity.fullPath));
                }
                if (activity.status != -1) {
                    onCompleted(activity);
                }
            }

        }
    }

    /**
     * Like fireEmptyFolderCached, but only uploadFolderCount grows, and every ancestor with status
     * other than -1 is saved and reported, complete or not.
     */
    private void fireEmptyFolderUpload(WdActivity activity) {
        if (null == mDatabaseAgent)
            return;
        try {
            activity.downloadStatus = 0;
            activity.uploadStatus = 0;
            mDatabaseAgent.update(activity);
            if (activity.status != -1) {
                onCompleted(activity);
            }
        } catch (Exception e) {
            Log.i(tag, e.getMessage(), e);
        }

        boolean isDownloadComplete = true;
        boolean isUploadComplete = true;
        do {
            activity = mDatabaseAgent.getWdActivityById(activity.getDevice(), activity.parentId);
            if (activity == null) {
                return;
            }
            if (isDownloadComplete && isUploadComplete) {
                ++activity.uploadFolderCount;
                Log.format(tag, "downloadFolderCount[%d], downloadFileCount[%d]", activity.downloadFolderCount, activity.downloadFileCount);
                mDatabaseAgent.update(activity);
            }

            isDownloadComplete = activity.downloadFolderCount >= activity.folderCount && activity.downloadFileCount >= activity.fileCount;

            isUploadComplete = activity.uploadFolderCount >= activity.folderCount && activity.uploadFileCount >= activity.fileCount;

            if (activity.status != -1) {
                if (isDownloadComplete) {
                    activity.downloadStatus = 0;
                }

                if (isUploadComplete) {
                    activity.uploadStatus = 0;
                }
                mDatabaseAgent.update(activity);
                onCompleted(activity);

            }
        } while (!activity.isRoot());
    }

    /**
     * Like fireEmptyFolderUpload, but both folder counts grow together, and each reported ancestor
     * is also passed to checkMoveTask.
     */
    private void fireEmptyFolderMove(WdActivity activity) {
        if (null == mDatabaseAgent)
            return;

        if (activity.status != -1) {
            onCompleted(activity);
        }

        try {
            activity.downloadStatus = 0;
            activity.uploadStatus = 0;
            mDatabaseAgent.update(activity);
        } catch (Exception e) {
            Log.i(tag, e.getMessage(), e);
        }

        boolean isDownloadComplete = true;
        boolean isUploadComplete = true;
        do {
            activity = mDatabaseAgent.getWdActivityById(activity.getDevice(), activity.parentId);
            if (activity == null) {
                return;
            }
            if (isDownloadComplete && isUploadComplete) {
                ++activity.downloadFolderCount;
                ++activity.uploadFolderCount;
                Log.format(tag, "downloadFolderCount[%d], downloadFileCount[%d]", activity.downloadFolderCount, activity.downloadFileCount);
                mDatabaseAgent.update(activity);
            }

            isDownloadComplete = activity.downloadFolderCount >= activity.folderCount && activity.downloadFileCount >= activity.fileCount;

            isUploadComplete = activity.uploadFolderCount >= activity.folderCount && activity.uploadFileCount >= activity.fileCount;

            if (activity.status != -1) {
                if (isDownloadComplete) {
                    activity.downloadStatus = 0;
                }

                if (isUploadComplete) {
                    activity.uploadStatus = 0;
                }
                mDatabaseAgent.update(activity);
                onCompleted(activity);
                checkMoveTask(activity);

            }
        } while (!activity.isRoot());
    }

    @Override
    public void removeTask(WdActivity activity, boolean cancelIsDownloadingTask) {
        if (Log.DEBUG.get())
            Log.format(tag, "@ Remove [%s] from download queue.", activity);

        try {
            // Pausing keeps the worker from starting new tasks while the queue is swept; resume
            // and the count update run in finally.
            pause();

            WdActivityTask mCachedWdActivityTask = this.mWdActivityTask;
            if (mCachedWdActivityTask != null && needCancel(activity, mCachedWdActivityTask.mWdActivity)) {
                if (cancelIsDownloadingTask) {
                    // Only flags the running task; it stops only if execTask watches isCancelled.
                    // Queued matches below are cancelled whether or not cancelIsDownloadingTask is
                    // set.
                    mCachedWdActivityTask.isCancelled.set(true);
                    Log.format(tag, "@ Removing [%s] is downloading.", mCachedWdActivityTask.mWdActivity.fullPath);
                }
            }

            lock.lock();
            try {
                for (Iterator<WdActivityTask> it = mTaskQueue.iterator(); it.hasNext(); ) {
                    WdActivityTask t = it.next();
                    // Tasks with no activity or an empty path are never removed here.
                    if (null == t.mWdActivity || StringUtils.isEmpty(t.mWdActivity.fullPath)) {
                        continue;
                    }

                    String fullPath = t.mWdActivity.fullPath;
                    if (needCancel(activity, t.mWdActivity)) {
                        t.isCancelled.set(true);
                        it.remove();
                        if (Log.DEBUG.get()) {
                            Log.d(tag, "@ Removed " + fullPath + " from download queue.");
                        }
                    }
                }
            } finally {
                lock.unlock();
            }

            // Checked again after the sweep because the worker may have taken a matching task off
            // the queue while the sweep waited for the lock.
            mCachedWdActivityTask = this.mWdActivityTask;
            if (mCachedWdActivityTask != null && needCancel(activity, mCachedWdActivityTask.mWdActivity)) {
                if (cancelIsDownloadingTask) {
                    mCachedWdActivityTask.isCancelled.set(true);
                    Log.format(tag, "@ Removing [%s] is downloading.", mCachedWdActivityTask.mWdActivity.fullPath);
                }
            }

        } finally {
            resume();
            updateActiveCount(null);
        }
    }

    private boolean needCancel(WdActivity activity, WdActivity wdActivity) {
        // A path matches itself or anything below it; appending "/" keeps "/a/b" from matching
        // "/a/bc" while still matching "/a/b/c".
        boolean b1 = wdActivity.fullPath.equals(activity.fullPath) || wdActivity.fullPath.startsWith(activity.fullPath + "/");
        b1 = b1 && StringUtils.isEquals(wdActivity.activityType, activity.activityType);

        boolean ret = b1;
        // Cut, Copy and Upload are matched on the destination device, every other type on the
        // source device; a missing device on the request never matches.
        if (StringUtils.isEquals("Cut", activity.activityType) || StringUtils.isEquals("Copy", activity.activityType)
                || StringUtils.isEquals("Upload", activity.activityType)) {
            if (activity.getUploadDevice() == null) {
                return false;
            }
            ret = ret && StringUtils.isEquals(wdActivity.uploadDeviceId, activity.getUploadDevice().getId());

        } else {
            if (activity.getDevice() == null) {
                return false;
            }
            ret = ret && StringUtils.isEquals(wdActivity.deviceId, activity.getDevice().getId());
        }
        return ret;
    }


}
