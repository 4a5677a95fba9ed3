/*
 * Runs queued file activities (download, upload, save-as, cross-device move or copy, on-device
 * move or copy, rename, delete, and preparation of selections) on one worker at a time, and relays
 * their progress to registered listeners. Callers enqueue through addFirstTask or addLastTask.
 * These pick a WdActivityTask subclass from the activity's status and type and hand it to addTask,
 * which starts the worker. The worker loop waits while paused, while storage is unwritable or
 * while the network is down, then takes the queue head under the lock and calls its execTask. Each
 * task reads and writes the activity database, calls device agents and file systems, reports
 * through this object's listener methods, and puts itself back on the queue when a run ends
 * unfinished. The UploadEvent and DownloadEvent inner classes roll progress up through folder
 * trees, and setWdFileManager and setCacheDbAgent must be called before tasks run, since most task
 * paths use both without a null check.
 */
package com.selrovik.wd2go.core.impl;

import com.selrovik.wd2go.GlobalConstant;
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
import com.selrovik.wd2go.analytics.performance.PerformanceChecker;
import com.selrovik.wd2go.analytics.performance.UploadMetricBuilder;
import com.selrovik.wd2go.ui.thumbs.ThumbnailWorker;
import com.selrovik.wd2go.core.DatabaseAgent;
import com.selrovik.wd2go.core.WdFileSystem;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.util.MimeTypeUtils;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.selrovik.wd2go.analytics.WDAnalytics;
import java.util.HashMap;
import java.util.Map;

/**
 * Acts as the WdProgressBarListener handed to every task it builds. Task callbacks therefore land
 * in onPrepare, onProgress, onWarning and the others, which fold in checkStopped() and relay the
 * call to each registered listener.
 */
@SuppressWarnings("unchecked")
public class WdActivityTaskManagerImpl implements WdActivityTaskManager, WdProgressBarListener {
    private static final int MAX_RETRY = 5;
    private static final long SLEEPING_SECONDS = 5 * 1; // 5 seconds

    private static final String tag = Log.getTag(WdActivityTaskManagerImpl.class);

    /**
     * Listeners that receive every relayed callback. A CopyOnWriteArrayList iterates over a
     * snapshot, so addCacheListener and removeCacheListener may run while a callback loop is in
     * progress without disturbing it.
     */
    private List<WdProgressBarListener> mProgressBarListeners = new CopyOnWriteArrayList<WdProgressBarListener>();

    private final WdFilesApplication mContext;

    /**
     * Pending tasks, read and changed only while holding lock. The worker takes from the head.
     * addTask puts urgent and preparation work at the head and delayed retries at the tail.
     */
    private final LinkedList<WdActivityTask> mTaskQueue = new LinkedList<WdActivityTask>();
    /**
     * The task the worker is executing, or null between picks. It is set under lock when taken
     * from the queue, but removeTask, cleanTaskQueue, stopAndClear and stopTaskBySpecificDeviceId
     * read it without the lock and only flag it cancelled.
     */
    private WdActivityTask mWdActivityTask;

    /**
     * Database agent injected by setCacheDbAgent. The empty-folder helpers return early while it
     * is null; most other paths use it directly.
     */
    private DatabaseAgentImpl mDatabaseAgent;

    /**
     * Handle of the running worker, or null when none runs. It is guarded by this object's
     * monitor: startWork, the worker's exit block, cleanTaskQueue, stopAndClear and checkStopped
     * all touch it under synchronized. checkStopped also reads a null value as stopped.
     */
    private Future<?> mFuture;
    /**
     * Set when the worker loop starts and cleared when the loop finds the queue empty. Several
     * tasks also clear it when they finish or are cancelled. isDownLoadTaskRunning falls back to
     * it once the queue is empty.
     */
    private boolean mIsTaskRunning = false;

    /**
     * Whether the task is stop
     */
    private final AtomicBoolean mPauseFlag = new AtomicBoolean(false);
    /**
     * File manager injected by setWdFileManager. Tasks reach file systems, device agents,
     * free-space figures, the failed list and the database through it.
     */
    private WdFileManager mWdFileManager;
    /**
     * Assigned only inside isStorageWriteable. The worker loop calls that method before each pick,
     * so tasks running from the queue find this field set.
     */
    private WdActivityManagerImpl mWdActivityManager;

    /**
     * Most recent events built by generateUploadEvent and generateDownloadEvent. Each new task
     * replaces them, so fireProgress and the release methods act on whichever task built one last.
     */
    private WdActivityEvent mUploadEvent;
    private WdActivityEvent mDownloadEvent;

    /**
     * Guards mTaskQueue and the pick of mWdActivityTask. It is separate from the object monitor
     * that guards mFuture, so queue edits never wait on startWork or checkStopped.
     */
    private Lock lock = new ReentrantLock();

    /**
     * Package-private. Instances are built with the application context only; the file manager and
     * database agent are supplied afterwards through their setters.
     */
    WdActivityTaskManagerImpl(WdFilesApplication context) {
        mContext = context;
    }

    /**
     * Starts a worker only if none is recorded in mFuture; otherwise the running loop reaches any
     * newly queued task by itself. checkNetwork is fixed for the worker's lifetime: when true, the
     * loop also waits while NetworkManagerImpl reports no connectivity.
     */
    private synchronized void startWork(final boolean checkNetwork) {
        // Only one worker runs at a time. mFuture is cleared under this same monitor when the
        // worker that set it ends, so a later call can start a new one.
        if (mFuture == null) {

            // One-element holder so the Runnable can see its own Future, which exists only after
            // excuteLongTask returns. The exit block compares it with mFuture to tell whether this
            // worker is still the recorded one.
            final Future<?>[] self = new Future<?>[1];
            mFuture = self[0] = ThreadPool.excuteLongTask(new Runnable() {

                @Override
                public void run() {
                    try {
                        doRunTask(checkNetwork); // do download
                    } catch (Exception e) {
                        Log.e(tag, e.getMessage(), e);
                    } finally {
                        boolean restart = false;
                        synchronized (WdActivityTaskManagerImpl.this) {
                            // If cleanTaskQueue or stopAndClear has cleared mFuture, or a later
                            // start has replaced it, this worker is no longer the recorded one and
                            // must neither clear the field nor restart.
                            if (mFuture == self[0]) {
                                mFuture = null;
                                // A task added while this worker was ending found it still set.
                                restart = !mTaskQueue.isEmpty();
                            }
                        }
                        // Called outside the monitor block. startWork takes the monitor again
                        // itself, finds mFuture null and submits a new worker with the same
                        // checkNetwork value.
                        if (restart) startWork(checkNetwork);
                    }
                }
            });
        }
    }


    /**
     * Worker loop. It waits out pause, unwritable storage and (if asked) lost network, takes the
     * queue head under lock, runs it outside the lock, then reports the in-progress count. It
     * returns when the queue is empty, when checkStopped() turns true, or when the thread is
     * interrupted, which Future.cancel(true) causes.
     */
    private void doRunTask(boolean checkNetwork) {
        mIsTaskRunning = true;

        while (!Thread.currentThread().isInterrupted()) {
            // checkStopped() is true when paused, or when mFuture is null because cleanTaskQueue
            // or stopAndClear has cancelled this worker.
            if (checkStopped()) { // Download is stopped.
                return;
            }

            /* We are waiting if the files is on pause. */
            synchronized (mPauseFlag) {
                // All three conditions are tested again after each wake-up, so the loop moves on
                // only when none holds. Storage is checked on every pass; the network is checked
                // only when this worker was started with checkNetwork true.
                while (mPauseFlag.get() || !isStorageWriteable() || (checkNetwork && !NetworkManagerImpl.getInstance().hasConnectivity())) {
                    try {
                        Log.d(tag, "@ Downloading is pausing...");
                        // Waits at most 60 seconds, so the loop polls storage and connectivity
                        // again even if nothing notifies mPauseFlag.
                        mPauseFlag.wait(60 * 1000); // 60000
                    } catch (InterruptedException e) {
                        // Stop waiting and go on picking up the next task.
                        break;
                    }
                }
            }

            WdActivity task = null;
            // Cleared before picking, so that if the pick ends without a task, removeTask and the
            // stop methods do not treat the previous task as still running.
            mWdActivityTask = null;
            lock.lock();
            try {
                if (Log.DEBUG.get()) {
                    Log.d(tag, "@ Pick up new task-mTaskQueue.size(): " + mTaskQueue.size());
                }

                // An empty queue ends the loop. mIsTaskRunning is cleared under the lock, so
                // isDownLoadTaskRunning reads false only when nothing is queued.
                if (mTaskQueue.isEmpty()) {
                    mIsTaskRunning = false;
                    return;
                } else {
                    mWdActivityTask = mTaskQueue.removeFirst();
                }
                // A task cancelled while queued is dropped here. continue runs the finally block
                // first, so the lock is released before the next pass.
                if (mWdActivityTask.isCancelled.get()) {
                    continue;
                }

                if (Log.DEBUG.get())
                    Log.d(tag, String.format("@ [%d] Start download: %s", mTaskQueue.size(), mWdActivityTask.mWdActivity));
            } finally {
                lock.unlock();
            }

            // execTask runs outside the lock, so addTask and removeTask can change the queue
            // during a long transfer. A task that requeues itself does so through addTask from
            // inside execTask.
            if (mWdActivityTask != null) {
                task = mWdActivityTask.mWdActivity;
                mWdActivityTask.execTask();
                mWdActivityTask = null;
            }

            // Sends the finished task's activity along with the refreshed in-progress count, so
            // listeners learn which activity the count change belongs to.
            updateActiveCount(task);
        }
    }

    /**
     * Reads the in-progress count from the file manager while holding the queue lock, then passes
     * it to every listener. Any exception, including one from a file manager not yet set, is
     * logged at info level and swallowed, so callers never fail because of a count update.
     */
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

    /**
     * As a side effect, caches the WdActivityManagerImpl singleton in mWdActivityManager. Tasks
     * later use that field for cache files, SD card space checks and cancelClip.
     */
    public boolean isStorageWriteable() {
        mWdActivityManager = WdActivityManagerImpl.getInstance();
        return mWdActivityManager.isExternalStorageWriteable();
    }

    /**
     * Downloads one activity on the caller's thread through the source device's agent, bypassing
     * the queue. A zero or negative byte count leaves the database untouched. Otherwise the record
     * is updated, and it is marked COMPLETED only when downloadSize equals size. resume() in the
     * finally block restarts the queue worker if none is running.
     */
    @Override
    public void directlyDownload(WdActivity activity, WdProgressBarListener listener) throws ResponseException {
        try {
            pause();
            long downloadSize = 0;

            if (Log.DEBUG.get()) {
                Log.d(tag, ">> directly download >> " + activity);
            }
            // An interrupted caller returns before any transfer starts; the finally block still
            // runs resume().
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
                // Example: size 1,000 with downloadSize 1,000 is marked COMPLETED, while
                // downloadSize 600 only stores the partial progress.
                if (activity.downloadSize == activity.size) {
                    activity.downloadStatus = GlobalConstant.WdActivityStatus.COMPLETED;
                }
                mDatabaseAgent.update(activity);
            }
        } finally {
            resume();
        }
    }

    /**
     * Builds the task that matches the activity's status and type, and puts it at the queue head.
     * CHECK_TOTAL_SIZE always gives GetTotalSizeTask. ASSIGNED selections get an Assign task that
     * expands them. Everything else gets the task that performs the transfer or file operation. An
     * unknown type builds no task, and nothing is queued.
     */
    @Override
    public void addFirstTask(WdActivity activity) {
        WdActivityTask task = null;
        // Status takes precedence over type: a CHECK_TOTAL_SIZE activity of any type is sized
        // first.
        if (activity.status == GlobalConstant.WdActivityStatus.CHECK_TOTAL_SIZE) {
            task = new GetTotalSizeTask(activity, this);
        } else if (activity.status == GlobalConstant.WdActivityStatus.ASSIGNED) {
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
        // Preparation tasks are queued at the head and the method returns, so the type switch
        // below never sees an ASSIGNED activity that matched here.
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
            // Equal source and destination device ids mean the Cut runs as a single on-device
            // move. Differing ids need a download from one device and an upload to the other.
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
            addTask(task, true);
        }
    }

    /**
     * Same selection as addFirstTask, but a transfer task goes to the queue tail; preparation
     * tasks still go to the head. There is no ASSIGNED Upload branch here, so such an activity
     * falls through to WdActivityUploadTask.
     */
    @Override
    public void addLastTask(WdActivity activity) {
        WdActivityTask task = null;
        if (activity.status == GlobalConstant.WdActivityStatus.CHECK_TOTAL_SIZE) {
            task = new GetTotalSizeTask(activity, this);
        } else if (activity.status == GlobalConstant.WdActivityStatus.ASSIGNED) {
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

    /**
     * Returns true when a file of this size may not be written to the device. Sizes under
     * Integer.MAX_VALUE (2,147,483,647 bytes) always pass, and so does one device type matched by
     * name. Larger files pass only on an isOrionDevice() device whose agent reports version 2.1 or
     * later. Example: a 3,221,225,472-byte file bound for a device that is not isOrionDevice()
     * returns true.
     */
    public boolean hasFileLimit(WdFileManager manager, Device device, WdActivity activity) {
        if (activity.size < 0x7FFFFFFF || StringUtils.isEquals("WD My Cloud EX4", device.deviceType.typeName)) {
            return false;
        } else {
            // Only an isOrionDevice() device can clear the large-file limit. For any other device,
            // or when no agent is found, the method falls through to true.
            if (device.isOrionDevice()) {
                OrionDeviceAgent orionDeviceAgent = manager.getDeviceAgent(device);
                if (orionDeviceAgent != null) {
                    Orion35GDeviceAgentImpl orionDeviceAgentImpl = null;
                    orionDeviceAgentImpl = (Orion35GDeviceAgentImpl) orionDeviceAgent;
                    if (orionDeviceAgentImpl != null) {
                        String orionVersion = orionDeviceAgentImpl.getOrionVersion(device);
                        // compareVersions gives zero or more for a version equal to or newer than
                        // 2.1: 2.1 and 2.3 pass, 2.0 does not.
                        if (StringUtils.compareVersions(orionVersion, "2.1") >= 0) {
                            return false;
                        }
                    }
                }
            }
        }

        return true;
    }

    /**
     * Queues a task and makes sure a worker runs; a task already flagged cancelled is ignored.
     * With first, any queued equal task is moved to the head. Without it, an equal queued task is
     * moved to the tail. Equality is WdActivityTask.equals. Afterwards the method refreshes the
     * listener count and calls startWork.
     */
    private void addTask(WdActivityTask task, boolean first) {
        if (task.isCancelled.get()) {
            return;
        }
        Log.i(tag, "add task");
        lock.lock();
        try {
            if (first) {
                if (mTaskQueue.contains(task)) {
                    mTaskQueue.remove(task);
                }
                mTaskQueue.addFirst(task);
            } else {
                // Removing and then appending moves an existing entry to the tail instead of
                // leaving two copies.
                if (mTaskQueue.contains(task)) {
                    mTaskQueue.remove(task);
                }

                if (!mTaskQueue.contains(task)) {
                    // A task equal to the one executing is not appended; the first branch has no
                    // such check.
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
        // activity is taken only if the task is still queued at this point. If the worker already
        // took it, checkNetwork stays true.
        if (mTaskQueue.contains(task)) {
            activity = task.mWdActivity;
        }
        // Decides whether the worker should wait for connectivity. It does not wait for a Save as
        // whose source is already downloaded, for a Delete or Rename on an SD card, or for a Copy
        // or Cut from one SD card device to another. Every other case, including a null activity,
        // starts the worker with the network check.
        boolean checkNetwork = true;
        if (activity != null) {
            if (StringUtils.isEquals(activity.activityType, "Save as")
                    && activity.uploadStatus == GlobalConstant.WdActivityStatus.SAVE_AS_DOWNLOADED) {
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

        // If a worker already runs, its own checkNetwork setting applies and this value is not
        // used.
        startWork(checkNetwork);
    }

    /**
     * Completes an empty folder of a download and rolls the completion up its ancestors in the
     * database. An ancestor's downloadFolderCount grows by one only while the level below it has
     * just become complete. An ancestor that reaches its folder and file counts is marked
     * COMPLETED and reported. The walk stops at a missing parent or after handling a root.
     */
    private void fireEmptyFolderCached(WdActivity activity) {
        if (null == mDatabaseAgent)
            return;
        if (activity.status != GlobalConstant.WdActivityStatus.CANCELED) {
            onCompleted(activity);
        }

        try {
            activity.downloadStatus = GlobalConstant.WdActivityStatus.COMPLETED;
            mDatabaseAgent.update(activity);
        } catch (Exception e) {
            Log.i(tag, e.getMessage(), e);
        }

        // Starts true because the empty folder itself counts as complete, so its immediate parent
        // is always credited one folder.
        boolean isComplete = true;
        do {
            activity = mDatabaseAgent.getWdActivityById(activity.getDevice(), activity.parentId);
            if (activity == null) {
                return;
            }

            if (isComplete) {
                // A parent whose file is already recorded as downloaded is not credited again.
                if (!activity.isFileDownloaded()) // Not downloaded
                {
                    ++activity.downloadFolderCount;
                    Log.format(tag, "downloadFolderCount[%d], downloadFileCount[%d]", activity.downloadFolderCount, activity.downloadFileCount);
                    mDatabaseAgent.update(activity);
                }
            }

            // Example: a parent with folderCount 2, fileCount 0 and downloadFolderCount now 1 is
            // not complete. isComplete becomes false, so no further ancestor is credited, though
            // the walk still continues up to the root.
            isComplete = activity.downloadFolderCount >= activity.folderCount && activity.downloadFileCount >= activity.fileCount;

            if (activity.status != GlobalConstant.WdActivityStatus.CANCELED && isComplete) {
                activity.downloadStatus = GlobalConstant.WdActivityStatus.COMPLETED;
                mDatabaseAgent.update(activity);
                onCompleted(activity);
            }

        } while (!activity.isRoot());
    }

    /**
     * Marks a folder record finished when both its download and its upload counts have reached its
     * folder and file counts. Example: folderCount 2 and fileCount 5 need at least 2 and 5 on each
     * side. A null activity, as from a missing database row, does nothing.
     */
    private void checkFolderIsComplete(WdActivity activity) {
        if (null != activity) {
            boolean isDownloadFolderComplete = activity.downloadFolderCount >= activity.folderCount && activity.downloadFileCount >= activity.fileCount;
            boolean isUploadFolderComplete = activity.uploadFolderCount >= activity.folderCount && activity.uploadFileCount >= activity.fileCount;

            if (isDownloadFolderComplete & isUploadFolderComplete) {
                activity.downloadStatus = GlobalConstant.WdActivityStatus.COMPLETED;
                activity.uploadStatus = GlobalConstant.WdActivityStatus.COMPLETED;
                mDatabaseAgent.update(activity);
                // For a MOVE from an SD card device, the local source folder is deleted once both
                // sides are complete.
                if (activity.getDevice() != null && activity.getDevice().isSDCard() && mWdFileManager.getMoveType().get() == GlobalConstant.MoveType.MOVE) {
                    FileUtils.deleteAll(new File(activity.fullPath));
                }
                if (activity.status != GlobalConstant.WdActivityStatus.CANCELED) {
                    onCompleted(activity);
                }
            }

        }
    }

    /**
     * Marks an empty folder upload finished on both sides, then walks up the parent chain. An
     * ancestor's uploadFolderCount grows by one only while the level below was complete on both
     * sides. Every non-cancelled ancestor is written back and reported through onCompleted. Its
     * download and upload statuses are set to COMPLETED only for the sides whose counts are met.
     */
    private void fireEmptyFolderUpload(WdActivity activity) {
        if (null == mDatabaseAgent)
            return;
        try {
            activity.downloadStatus = GlobalConstant.WdActivityStatus.COMPLETED;
            activity.uploadStatus = GlobalConstant.WdActivityStatus.COMPLETED;
            mDatabaseAgent.update(activity);
            if (activity.status != GlobalConstant.WdActivityStatus.CANCELED) {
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

            if (activity.status != GlobalConstant.WdActivityStatus.CANCELED) {
                if (isDownloadComplete) {
                    activity.downloadStatus = GlobalConstant.WdActivityStatus.COMPLETED;
                }

                if (isUploadComplete) {
                    activity.uploadStatus = GlobalConstant.WdActivityStatus.COMPLETED;
                }
                mDatabaseAgent.update(activity);
                onCompleted(activity);

            }
        } while (!activity.isRoot());
    }

    /**
     * Works like the upload walk, with three differences: it credits both downloadFolderCount and
     * uploadFolderCount on each ancestor, it reports the empty folder before the database update,
     * and it passes each non-cancelled ancestor to checkMoveTask so a finished Cut folder can be
     * removed from its source.
     */
    private void fireEmptyFolderMove(WdActivity activity) {
        if (null == mDatabaseAgent)
            return;

        if (activity.status != GlobalConstant.WdActivityStatus.CANCELED) {
            onCompleted(activity);
        }

        try {
            activity.downloadStatus = GlobalConstant.WdActivityStatus.COMPLETED;
            activity.uploadStatus = GlobalConstant.WdActivityStatus.COMPLETED;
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

            if (activity.status != GlobalConstant.WdActivityStatus.CANCELED) {
                if (isDownloadComplete) {
                    activity.downloadStatus = GlobalConstant.WdActivityStatus.COMPLETED;
                }

                if (isUploadComplete) {
                    activity.uploadStatus = GlobalConstant.WdActivityStatus.COMPLETED;
                }
                mDatabaseAgent.update(activity);
                onCompleted(activity);
                checkMoveTask(activity);

            }
        } while (!activity.isRoot());
    }

    /**
     * Cancels every task whose activity is this path or lies under it, for the same type and
     * device (see needCancel). Queued matches are flagged and removed. The running task is flagged
     * only when cancelIsDownloadingTask is true, and it then stops at its next cancellation check.
     * resume() and a count update always run at the end.
     */
    @Override
    public void removeTask(WdActivity activity, boolean cancelIsDownloadingTask) {
        if (Log.DEBUG.get())
            Log.format(tag, "@ Remove [%s] from download queue.", activity);

        try {
            pause();

            // Reads the running task once into a local, so the null check and the flag use the
            // same object even if the worker moves on.
            WdActivityTask mCachedWdActivityTask = this.mWdActivityTask;
            if (mCachedWdActivityTask != null && needCancel(activity, mCachedWdActivityTask.mWdActivity)) {
                if (cancelIsDownloadingTask) {
                    mCachedWdActivityTask.isCancelled.set(true);
                    Log.format(tag, "@ Removing [%s] is downloading.", mCachedWdActivityTask.mWdActivity.fullPath);
                }
            }

            lock.lock();
            try {
                for (Iterator<WdActivityTask> it = mTaskQueue.iterator(); it.hasNext(); ) {
                    WdActivityTask t = it.next();
                    // Tasks without an activity or a path cannot match and are left queued.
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

            // Checks the running task again after the sweep, because the worker may have taken a
            // matching task from the queue between the first check and the sweep.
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

    /**
     * Matches by path, type and device. The candidate's path must equal the target's, or start
     * with it followed by a slash: target /a matches /a and /a/b.txt but not /ab. For Cut, Copy
     * and Upload, the candidate's uploadDeviceId must equal the target's upload device id. For
     * other types, its deviceId must equal the source device id. A target without that device
     * matches nothing.
     */
    private boolean needCancel(WdActivity activity, WdActivity wdActivity) {
        boolean pathAndTypeMatch = wdActivity.fullPath.equals(activity.fullPath) || wdActivity.fullPath.startsWith(activity.fullPath + "/");
        pathAndTypeMatch = pathAndTypeMatch && StringUtils.isEquals(wdActivity.activityType, activity.activityType);

        boolean ret = pathAndTypeMatch;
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

    /**
     * Stops the worker with interruption and empties the queue, leaving the queued activities'
     * records as they are. The running task is flagged cancelled only when it is an ASSIGNED task
     * still expanding its tree. A transfer in progress is left to notice the cleared mFuture
     * through checkStopped().
     */
    public synchronized void cleanTaskQueue() {
        if (mFuture != null) {
            mFuture.cancel(true);
            mFuture = null;
        }

        // 999: the running task is parsing a metadata tree
        if (mWdActivityTask != null
                && mWdActivityTask.mWdActivity.status == GlobalConstant.WdActivityStatus.ASSIGNED
                && mWdActivityTask.isProcessingParserTree.get()) {
            mWdActivityTask.isCancelled.set(true);
        }

        // need to lock task queue
        lock.lock();
        try {
            mTaskQueue.clear();
        } finally {
            lock.unlock();
        }

        // The same check repeats after the queue is cleared, so a task that began tree parsing
        // between the two checks is also flagged.
        if (mWdActivityTask != null
                && mWdActivityTask.mWdActivity.status == GlobalConstant.WdActivityStatus.ASSIGNED
                && mWdActivityTask.isProcessingParserTree.get()) {
            mWdActivityTask.isCancelled.set(true);
        }
        updateActiveCount(null);
    }

    /**
     * Does what cleanTaskQueue does, but entirely under this object's monitor. In addition, it
     * calls cancelClip for each queued root activity before the queue is cleared.
     */
    @Override
    public void stopAndClear() {
        synchronized (this) {
            if (mFuture != null) {
                mFuture.cancel(true);
                mFuture = null;
            }

            if (mWdActivityTask != null
                    && mWdActivityTask.mWdActivity.status == GlobalConstant.WdActivityStatus.ASSIGNED
                    && mWdActivityTask.isProcessingParserTree.get()) {
                mWdActivityTask.isCancelled.set(true);
            }

            // need to lock task queue
            lock.lock();
            try {
                for (WdActivityTask task : mTaskQueue) {
                    WdActivity mWdActivity = task.mWdActivity;
                    // Only root activities are passed to cancelClip; queued child activities are
                    // dropped along with the queue.
                    if (mWdActivity.isRoot()) {
                        mWdActivityManager.cancelClip(mWdActivity);
                    }
                }
                mTaskQueue.clear();
            } finally {
                lock.unlock();
            }

            if (mWdActivityTask != null
                    && mWdActivityTask.mWdActivity.status == GlobalConstant.WdActivityStatus.ASSIGNED
                    && mWdActivityTask.isProcessingParserTree.get()) {
                mWdActivityTask.isCancelled.set(true);
            }

            updateActiveCount(null);
        }
    }

    /**
     * Drops all work that touches one device, as either source or destination. The running task is
     * flagged cancelled; queued tasks are removed without being flagged. Unlike cleanTaskQueue,
     * this leaves the worker running.
     */
    public void stopTaskBySpecificDeviceId(String deviceId) {
        Log.d(tag, "clear task with deviceId is: " + deviceId);

        // mWdActivityTask & mTaskQueue both use Device model to get the device ID to compare
        // when upload task, the mWdActivityTask.mWdActivity.uploadDeviceId has device ID info, so need to compare uploadDeviceId too.

        // remove the running deviceId task
        try {
            if (mWdActivityTask != null && mWdActivityTask.mWdActivity != null) {
                WdActivity mWdActivity = mWdActivityTask.mWdActivity;
                if (StringUtils.isEquals(mWdActivity.deviceId, deviceId)
                        || StringUtils.isEquals(mWdActivity.uploadDeviceId, deviceId)) {
                    mWdActivityTask.isCancelled.set(true);
                    Log.d(tag, "cancel running task with deviceId: " + mWdActivity);
                }
            }
        } catch (Exception e) {
            Log.e(tag, "stopTaskBySpecificDeviceId exception: " + e.getMessage(), e);
        }

        // remove queued tasks with this deviceId
        lock.lock();
        try {
            Iterator<WdActivityTask> iterator = mTaskQueue.iterator();
            while (iterator.hasNext()) {
                WdActivityTask task = iterator.next();
                if (task == null || task.mWdActivity == null) {
                    continue;
                }

                WdActivity mWdActivity = task.mWdActivity;
                if (StringUtils.isEquals(mWdActivity.deviceId, deviceId)
                        || StringUtils.isEquals(mWdActivity.uploadDeviceId, deviceId)) {
                    iterator.remove();
                }
            }
        } finally {
            lock.unlock();
        }

        updateActiveCount(null);
    }

    /**
     * Synchronized on this object, so agent lookups are serialized with startWork and the other
     * holders of the monitor.
     */
    private synchronized OrionDeviceAgent getDeviceAgent(Device device) {
        return mWdFileManager.getDeviceAgent(device);
    }

    /**
     * Must be set before tasks run. The event classes receive this agent when they are built.
     */
    public void setCacheDbAgent(DatabaseAgentImpl agent) {
        mDatabaseAgent = agent;
    }

    public void addCacheListener(WdProgressBarListener listener) {
        mProgressBarListeners.add(listener);
    }

    public void removeCacheListener(WdProgressBarListener listener) {
        mProgressBarListeners.remove(listener);
    }

    /**
     * The device argument is not consulted; every queued task is cleared.
     */
    public void resetCurrentDevice(Device device) {
        stopAndClear();
    }

    /**
     * Relays the prepare callback to each listener. needContinue starts as !checkStopped() and is
     * ANDed with every answer. &= still calls every listener after one has returned false, so all
     * of them are told. The task continues only if the manager is running and every listener
     * agrees.
     */
    @Override
    public boolean onPrepare(WdActivity activity) {

        boolean needContinue = !checkStopped();
        for (WdProgressBarListener listener: mProgressBarListeners) {
            if (listener != null) {
                needContinue &= listener.onPrepare(activity);
            }
        }

        return needContinue;
    }

    /**
     * Relays the count with no stop check and no return value.
     */
    @Override
    public void onTaskCountUpdate(int count, WdActivity activity) {
        for (WdProgressBarListener listener : mProgressBarListeners) {
            if (listener != null) {
                listener.onTaskCountUpdate(count, activity);
            }
        }
    }

    /**
     * Same folding as onPrepare: a stopped manager, or any listener returning false, tells the
     * caller to stop.
     */
    @Override
    public boolean onProgress(WdActivity activity, long total) {
        boolean needContinue = !checkStopped();
        for (WdProgressBarListener listener: mProgressBarListeners) {
            if (listener != null) {
                needContinue &= listener.onProgress(activity, total);
            }
        }
        return needContinue;
    }

    /**
     * Folded like onPrepare. getFailed calls this after storing the FAILED state.
     */
    @Override
    public boolean onFailed(WdActivity activity) {
        boolean needContinue = !checkStopped();
        for (WdProgressBarListener listener: mProgressBarListeners) {
            if (listener != null) {
                needContinue &= listener.onFailed(activity);
            }
        }
        return needContinue;
    }

    /**
     * Folded like onPrepare. Tasks send warnings with a code in the activity's errorCode, such as
     * a size limit, a lack of space or REFRESH_LIST.
     */
    @Override
    public boolean onWarning(WdActivity activity) {
        boolean needContinue = !checkStopped();

        for (WdProgressBarListener listener: mProgressBarListeners) {
            if (listener != null) {
                needContinue &= listener.onWarning(activity);
            }
        }

        return needContinue;
    }

    /**
     * Folded like onPrepare. The empty-folder helpers and both events call it for each folder that
     * finishes.
     */
    @Override
    public boolean onCompleted(WdActivity activity) {

        boolean needContinue = !checkStopped();

        for (WdProgressBarListener listener: mProgressBarListeners) {
            if (listener != null) {
                needContinue &= listener.onCompleted(activity);
            }
        }

        return needContinue;
    }

    /**
     * Reports stopped when paused, or when no worker is recorded. The mFuture read takes this
     * object's monitor, so it sees the null written by cleanTaskQueue or stopAndClear.
     */
    private boolean checkStopped() {
        boolean bResult = isPaused();
        if (!bResult) {
            synchronized (this) {
                bResult = mFuture == null;

                if (bResult) {
                    Log.d(tag, "mFuture=null, downloading is stopped!");
                }
            }
        }
        return bResult;
    }

    public synchronized WdFileManager getWdFileManager() {
        return mWdFileManager;
    }

    /**
     * Synchronized like getWdFileManager, but tasks read mWdFileManager directly without the
     * monitor.
     */
    public synchronized void setWdFileManager(WdFileManager wdFileManager) {
        this.mWdFileManager = wdFileManager;
    }

    @Override
    public void pause() {
    }

    @Override
    public synchronized boolean isPaused() {
        return mPauseFlag.get();
    }

    /**
     * Restarts the worker with the network check when none is recorded. If one is running, nothing
     * changes.
     */
    @Override
    public void resume() {
        startWork(true);
    }

    /**
     * Fire download event
     *
     * @param type Download | Upload
     * @param nanoTime progress byte
     */
    public boolean fireProgress(WdActivity activity, long nanoTime, String type) {
        // Routes progress to the latest event of the named type. Any other type string, or no
        // event yet, gives true so the caller continues. An exception from the event is read as a
        // request to stop.
        WdActivityEvent mEvent = null;
        if (StringUtils.isEquals(type, "Download")) {
            mEvent = mDownloadEvent;
        } else if (StringUtils.isEquals(type, "Upload")) {
            mEvent = mUploadEvent;
        }
        if (mEvent != null) {
            try {
                return mEvent.onProgressEvent(activity, nanoTime);
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }

    /**
     * Releases only the most recently built event; an event replaced by a later
     * generateDownloadEvent is not reached from here.
     */
    private void releaseDownloadEvent() {
        if (mDownloadEvent != null) {
            mDownloadEvent.release();
        }
    }

    private void releaseUploadEvent() {
        if (mUploadEvent != null) {
            mUploadEvent.release();
        }
    }

    /**
     * Builds a DownloadEvent for the task, with this manager as its listener, and stores it as the
     * current one, replacing any earlier event.
     */
    private WdActivityEvent generateDownloadEvent(WdActivityTask task) {
        mDownloadEvent = new DownloadEvent(task, mDatabaseAgent, this);
        return mDownloadEvent;
    }

    private WdActivityEvent generateUploadEvent(WdActivityTask task) {
        mUploadEvent = new UploadEvent(task, mDatabaseAgent, this);
        return mUploadEvent;
    }

    /**
     * True while anything is queued. With an empty queue, the result is mIsTaskRunning, which
     * covers the task just taken for execution.
     */
    public boolean isDownLoadTaskRunning() {
        if (Log.DEBUG.get()) {
            Log.d(tag, "--------->>>>mTaskQueue.Size<<<<---------" + this.mTaskQueue.size());
        }
        return mTaskQueue.size() == 0 ? mIsTaskRunning : true;
    }

    /**
     * Break link the folder activity if cut and paste.
     */
    private void checkMoveTask(WdActivity activity) {
        // Applies only to a Cut folder. When both sides are COMPLETED, the source folder is
        // deleted through the source device's file system. In every Cut folder case the record is
        // then unlinked from its cloud activity, given a new id and stored again. A
        // ResponseException from any of these steps is logged, and the remaining steps are
        // skipped.
        if (activity.isFolder && activity.activityType != null
                && "Cut".equals(activity.activityType)) {
            try {
                if (activity.downloadStatus == GlobalConstant.WdActivityStatus.COMPLETED &&
                        activity.uploadStatus == GlobalConstant.WdActivityStatus.COMPLETED) {
                    mWdFileManager.getWdFileSystem(activity.getDevice()).deleteFile(activity);
                }
                // Unlinking, regenerating the id and adding again stores the folder as a new
                // record.
                mWdFileManager.unlinkCloudWdActivity(activity);
                activity.activityType = "Cut";
                activity.reGenerateId();

                mWdFileManager.getWdFileSystem(activity.getDevice()).addToWdActivity(activity);

            } catch (ResponseException e) {
                Log.i(tag, e.getMessage(), e);
            }
        }
    }

    /**
     * <ol>
     * <li>Update Status:FAILED</li>
     * <li>Add failed List</li>
     * <li>Fire onFailed event</li>
     * </ol>
     */
    private long getFailed(WdActivity mWdActivity, int errorCode, WdActivityEvent event) {
        // Always returns -3, which execTask callers pass back as their own result. A null activity
        // returns -3 without touching anything. Cancelled and stopped paths use -1 instead.
        if (mWdActivity == null) return -3L;
        // update status to err
        mWdActivity.errorCode = errorCode;
        mWdActivity.status = GlobalConstant.WdActivityStatus.FAILED;
        mWdActivity.downloadStatus = GlobalConstant.WdActivityStatus.FAILED;
        mWdActivity.uploadStatus = GlobalConstant.WdActivityStatus.FAILED;
        // The status, download and upload fields are all set to FAILED before the single database
        // write.
        mDatabaseAgent.update(mWdActivity);

        // fire download progress callback
        if (event != null) event.onCompletedEvent(mWdActivity);

        // add to failed list
        if (!mWdFileManager.getFailedWdActivities().contains(mWdActivity))
            mWdFileManager.getFailedWdActivities().add(mWdActivity);

        // The failed list is checked before adding, so a task that fails several times appears
        // there once. onFailed then informs the listeners.
        onFailed(mWdActivity);

        return -3L;
    }

    /**
     * Copies the cached thumbnail of orgActivity so newActivity shows it too. Thumbnails live in a
     * cache folder per device and parent path, named by the MD5 of full path plus modified date:
     * /docs/a.jpg modified at 1000 is stored as md5("/docs/a.jpg1000"). Folders, or a missing
     * device or path, skip the work. Every exception is logged and swallowed.
     */
    private void updateThumbnail(WdActivity orgActivity, WdActivity newActivity) {
        try {
            if (orgActivity.isFolder || newActivity.isFolder) return;
            Device orgDevice = orgActivity.getDevice(), newDevice = newActivity.getDevice();
            String orgPath = orgActivity.fullPath;
            long orgModifyDate = orgActivity.modifiedDate;
            String newPath = newActivity.fullPath;

            if (orgDevice == null || newDevice == null || orgPath == null || newPath == null)
                return;

            String orgParentPath = FileUtils.getParent(orgPath);
            // For Google Drive, the parent is rebuilt from the path without object ids, minus the
            // file name and its separator. An empty result means the root; otherwise the parent's
            // object id is put back into the path form.
            if (orgDevice.isGoogleDrive()) {
                orgParentPath = FileUtils.removeObjectId(orgPath);
                orgParentPath = orgParentPath.substring(
                        0, orgParentPath.length() - orgActivity.name.length() - 1);
                if (StringUtils.isEmpty(orgParentPath)) {
                    orgParentPath = "/";
                } else {
                    if (!StringUtils.isEmpty(orgActivity.parentObjectId)) {
                        orgParentPath = FileUtils.buildGoogleDriveFullPath(
                                orgActivity.parentObjectId, orgParentPath);
                    }
                }
            }
            String newParentPath = FileUtils.getParent(newPath);

            File orgThumbFile = mWdFileManager.getThumbnailCacheDir(
                    orgDevice.id, orgParentPath);
            orgThumbFile = new File(orgThumbFile, StringUtils.md5(orgPath + orgModifyDate));

            // Falls back to the media store thumbnail of the downloaded copy when the cache has
            // none.
            if (!orgThumbFile.exists()) {

                String mediaThumbnailName = ThumbnailWorker.queryThumbnailPathFromMediaStore(orgActivity.downloadPath);
                if (!StringUtils.isEmpty(mediaThumbnailName)) {
                    orgThumbFile = new File(mediaThumbnailName);
                }
            }

            // Copies only a regular file, creating the target folder first. The new name uses the
            // new path and the new activity's modified date.
            if (orgThumbFile.exists() && orgThumbFile.isFile()) {
                File newThumbDir = mWdFileManager.getThumbnailCacheDir(
                        newDevice.id, newParentPath);
                if (!newThumbDir.exists()) newThumbDir.mkdirs();
                File newThumbFile = new File(newThumbDir, StringUtils.md5(newPath + newActivity.modifiedDate));
                FileUtils.copyTo(orgThumbFile.getAbsolutePath(), newThumbFile.getAbsolutePath());
            }
        } catch (Exception e) {
            Log.e(tag, "updateThumbnailForBreakLink exception ", e);
        }
    }

    /**
     * True only when a device in the file manager's list has auto upload enabled and equals the
     * given one. Null entries are skipped, and a null or absent device gives false.
     */
    public boolean canBackupInCurrentDevice(Device device) {

        List<Device> devices = mWdFileManager.getDevices();
        boolean isAutoBackup = false;

        for (Device deviceItem : devices) {
            if (deviceItem == null) {
                continue;
            }

            if (deviceItem.isAutoUploadEnabled()) {
                if (deviceItem.equals(device)) {
                    isAutoBackup = true;
                    break;
                }
            }
        }

        return isAutoBackup;
    }

    /**
     * Cancels the upload metric if one is open for this id. Any error is logged as a warning, so
     * metrics never break an upload.
     */
    private void cancelUploadMetric(String wdActivityId) {
        try {
            UploadMetricBuilder metricBuilder = PerformanceChecker.getInstance().uploadMetricBuilder();
            if (metricBuilder.isReadyFor(wdActivityId)) {
                metricBuilder.to(wdActivityId).cancel();
            }
        } catch (Exception e) {
            Log.w(tag, "Unable to cancel Upload metric", e);
        }
    }
	
	/**
	 * Upload-side progress and completion for one task. It throttles database writes, keeps the
	 * upload sizes and counts of the task's group folder and parent folders in step, and stops as
	 * soon as the task is cancelled or the manager stops. mLastUpdate, mGroupFolder and
	 * mParentFolders come from WdActivityEvent.
	 */
	private class UploadEvent extends WdActivityEvent {
		public UploadEvent(WdActivityTask aWdActivityTask, DatabaseAgent aDatabaseAgent, WdProgressBarListener aWdProgressBarListener) {
			super(aWdActivityTask, aDatabaseAgent, aWdProgressBarListener);
		}
		
		@Override
		public boolean pleaseStop() {
			// Stops when this task is flagged cancelled, or when the whole manager is paused or
			// has no worker.
			return (mWdActivityTask.isCancelled.get() || checkStopped());
		}
		
		@Override
		public boolean onProgressEvent(WdActivity wdActivity, long progress) {
			
			if (pleaseStop())	return false;
			
			boolean toUpdate = false;
			if (mDatabaseAgent != null) {
				long currentTime = System.currentTimeMillis();
				// Writes to the database at most about once per second, plus once whenever the
				// upload has reached its size. Example: with mLastUpdate at 10,000 ms, a call at
				// 10,800 skips the write, while a call at 11,200 writes and moves mLastUpdate to
				// 11,200.
				if((wdActivity.uploadSize >= wdActivity.size) || ((currentTime - mLastUpdate) > 1000)){
					toUpdate = true;
				}
				else {
					toUpdate = false;
				}
				if (toUpdate) {
					// Checked again just before writing, so a cancelled task does not store a late
					// progress value.
					if (pleaseStop())	return false;
					
					mDatabaseAgent.update(wdActivity);
					mLastUpdate = currentTime;
				}
			}
			
			{//════ update progress bar ═════════════
				if (wdActivity.uploadSize > wdActivity.size)	wdActivity.uploadSize = wdActivity.size;
				long combinedProgress = wdActivity.uploadSize;
				// For a move the bar covers both halves: upload plus download, each capped at
				// size, so it runs from 0 to twice the size. Example: size 100, downloaded 100 and
				// uploaded 40 gives 140.
				if (wdActivity.isMove()) {
					if (wdActivity.downloadSize > wdActivity.size)	wdActivity.downloadSize = wdActivity.size;
					combinedProgress += wdActivity.downloadSize;
				}
				onProgress(wdActivity, combinedProgress);
			}
			// The group folder grows by the progress argument while it is below its size. Once it
			// equals its size with all counts met, it is marked COMPLETED. Example: a folder of
			// size 500 at 480, given progress 50, becomes 530 and is then capped to 500.
			if (mGroupFolder != null) {
				WdActivity activity = mGroupFolder;
				if(activity.size > activity.uploadSize){
					activity.uploadSize += progress;
				}else if(activity.size == activity.uploadSize && activity.uploadFileCount == activity.fileCount && activity.uploadFolderCount == activity.folderCount){
					activity.uploadStatus = GlobalConstant.WdActivityStatus.COMPLETED;
				}
				if(toUpdate){
					mDatabaseAgent.update(activity);
				}
				if (activity.uploadSize > activity.size)	activity.uploadSize = activity.size;
				{//════ update progress bar ═════════════
					long combinedProgress = activity.uploadSize;
					if (wdActivity.isMove()) {
						if (activity.downloadSize > activity.size)	activity.downloadSize = activity.size;
						combinedProgress += activity.downloadSize;
					}
					onProgress(activity, combinedProgress);
				}
			}
			// Each parent folder receives the same increment and cap. The loop leaves early once
			// pleaseStop() turns true, and the remaining parents are unchanged for this call.
			if (mParentFolders != null) {
				for (WdActivity activity : mParentFolders) {
					if (pleaseStop())	break;
					if(activity.size > activity.uploadSize){
						activity.uploadSize += progress;
					}else if(activity.size == activity.uploadSize && activity.uploadFileCount == activity.fileCount && activity.uploadFolderCount == activity.folderCount){
						activity.uploadStatus = GlobalConstant.WdActivityStatus.COMPLETED;
					}
					if(toUpdate){
						mDatabaseAgent.update(activity);
					}
					if (activity.uploadSize > activity.size)	activity.uploadSize = activity.size;
					{//════ update progress bar ═════════════
						long combinedProgress = activity.uploadSize;
						if (wdActivity.isMove()) {
							if (activity.downloadSize > activity.size)	activity.downloadSize = activity.size;
							combinedProgress += activity.downloadSize;
						}
						onProgress(activity, combinedProgress);
					}
				}
			}
			
			// Returns false when a stop was requested during the call, which tells the transfer to
			// halt.
			return (!pleaseStop());
		}
		
		/**
		 * Credits the finished item to its group folder and parent folders, or marks them FAILED
		 * with the item's error code if the item failed. A folder whose counts are met has its
		 * upload size forced to its size, is marked COMPLETED and is reported. Every folder is
		 * then passed to checkMoveTask, and isCompleted is set at the end.
		 */
		@Override
		public void onCompletedEvent(WdActivity wdActivity) {
			super.onCompletedEvent(wdActivity);
			boolean hasError = (wdActivity.status == GlobalConstant.WdActivityStatus.FAILED);
			if (mGroupFolder != null) {
				WdActivity activity = mGroupFolder;
				if (hasError) {
					activity.errorCode = wdActivity.errorCode;
					activity.status = GlobalConstant.WdActivityStatus.FAILED;
				} else {
					// The group folder counts the finished item as a file or a folder by the
					// item's isFolder flag. Counts are then capped at the folder's totals.
					if(!wdActivity.isFolder) activity.uploadFileCount++;
					else activity.uploadFolderCount++;
				}
				if(activity.uploadFileCount > activity.fileCount) activity.uploadFileCount = activity.fileCount;
				if(activity.uploadFolderCount > activity.folderCount) activity.uploadFolderCount = activity.folderCount;
				mDatabaseAgent.update(activity);
				if(Log.DEBUG.get()) Log.i(tag, String.format("folder:%s, filecount:%s, uploadfilecount:%s, folderCount%s, uploadFoldercount:%s",activity.getName(),activity.fileCount,activity.uploadFileCount,activity.folderCount,activity.uploadFolderCount));
				// Example: with fileCount 3 and folderCount 1, reaching uploadFileCount 3 and
				// uploadFolderCount 1 makes finished true.
				boolean finished = (activity.uploadFileCount == activity.fileCount && activity.uploadFolderCount == activity.folderCount);
				if (finished && !hasError) {
					if (activity.uploadSize > activity.size)	activity.uploadSize = activity.size;
					if(Log.DEBUG.get()) Log.i(tag, String.format("folder:%s, size:%s, uploadSize:%s",activity.getName(),activity.size,activity.uploadSize));
					// Makes the bar reach its end even if the progress increments fell short of
					// the recorded size.
					if(activity.uploadSize != activity.size){
						activity.uploadSize = activity.size;
						{//════ update progress bar ═════════════
							long combinedProgress = activity.uploadSize;
							if (wdActivity.isMove()) {
								if (activity.downloadSize > activity.size)	activity.downloadSize = activity.size;
								combinedProgress += activity.downloadSize;
							}
							onProgress(activity, combinedProgress);
						}
					}
					if(activity.uploadSize == activity.size){
						activity.uploadStatus = GlobalConstant.WdActivityStatus.COMPLETED;
					}
					if(Log.DEBUG.get()) Log.i(tag, String.format("folder:%s, status:%s",activity.getName(),activity.uploadStatus));
					mDatabaseAgent.update(activity);
					onCompleted(activity);
				}
				Log.i(tag,String.format("out:folder:%s, status:%s",activity.getName(),activity.uploadStatus));
				// ════ Check if there is maybe a move task ═════════
				checkMoveTask(activity);
			}
			// mParentFolders is handled by position. Entry 0 gets the finished file. Each later
			// entry gets one folder credit only when the entry before it became complete in this
			// pass. Example: for [B, A], where B holds 2 files and 1 is already done, B reaches 2
			// of 2, so A's uploadFolderCount grows by one.
			if (mParentFolders != null) {
				boolean allParentCompleted = false;
				for(int i = 0; i < mParentFolders.size(); i++) {
					if (pleaseStop())	break;
					WdActivity activity = mParentFolders.get(i);
					if (hasError) {
						activity.errorCode = wdActivity.errorCode;
						activity.status = GlobalConstant.WdActivityStatus.FAILED;
					} else {
						// allParentCompleted still holds the previous entry's result here; for
						// entry 0 it is false and unused.
						if(i == 0) activity.uploadFileCount++;
						else if(allParentCompleted) activity.uploadFolderCount++;
					}
					if(activity.uploadFileCount > activity.fileCount) activity.uploadFileCount = activity.fileCount;
					if(activity.uploadFolderCount > activity.folderCount) activity.uploadFolderCount = activity.folderCount;
					
					mDatabaseAgent.update(activity);
					if(Log.DEBUG.get()) Log.i(tag, String.format("folder:%s, filecount:%s, uploadfilecount:%s, folderCount%s, uploadFoldercount:%s",activity.getName(),activity.fileCount,activity.uploadFileCount,activity.folderCount,activity.uploadFolderCount));
					allParentCompleted = (activity.uploadFileCount == activity.fileCount && activity.uploadFolderCount == activity.folderCount);
					
					if (allParentCompleted && !hasError) {
						if (activity.uploadSize > activity.size)	activity.uploadSize = activity.size;
						if(Log.DEBUG.get()) Log.i(tag, String.format("folder:%s, size:%s, uploadSize:%s",activity.getName(),activity.size,activity.uploadSize));
						if(activity.uploadSize != activity.size){
							activity.uploadSize = activity.size;
							{//════ update progress bar ═════════════
								long combinedProgress = activity.uploadSize;
								if (wdActivity.isMove()) {
									if (activity.downloadSize > activity.size)	activity.downloadSize = activity.size;
									combinedProgress += activity.downloadSize;
								}
								onProgress(activity, combinedProgress);
							}
						}
						if(activity.uploadSize == activity.size){
							activity.uploadStatus = GlobalConstant.WdActivityStatus.COMPLETED;
						}
						if(Log.DEBUG.get()) Log.i(tag, String.format("folder:%s, status:%s",activity.getName(),activity.uploadStatus));
						mDatabaseAgent.update(activity);
						onCompleted(activity);
					}
					Log.i(tag,String.format("out:folder:%s, status:%s",activity.getName(),activity.uploadStatus));
					// ════ Check if there is maybe a move task ═════════
					checkMoveTask(activity);
				}
			}
			
			super.isCompleted = true;
		}
	}
	
	/**
	 * Download-side twin of UploadEvent: the same throttled writes and roll-up, applied to
	 * download sizes and counts. A finished group folder is additionally given status
	 * DELETE_DOWNLOADS, and no checkMoveTask call is made.
	 */
	private class DownloadEvent extends WdActivityEvent {
		public DownloadEvent(WdActivityTask aWdActivityTask, DatabaseAgent aDatabaseAgent, WdProgressBarListener aWdProgressBarListener) {
			super(aWdActivityTask, aDatabaseAgent, aWdProgressBarListener);
		}
		
		@Override
		public boolean pleaseStop() {
			return (mWdActivityTask.isCancelled.get() || checkStopped());
		}
		
		@Override
		public boolean onProgressEvent(WdActivity wdActivity, long progress) {
			
			if (pleaseStop())	return false;
			
			boolean toUpdate = false;
			if (mDatabaseAgent != null) {
				long currentTime = System.currentTimeMillis();
				// Same once-per-second throttle as the upload side, keyed on downloadSize reaching
				// size.
				if((wdActivity.downloadSize >= wdActivity.size) || ((currentTime - mLastUpdate) > 1000)){
					toUpdate = true;
				}
				else{
					toUpdate = false;
				}
				if(toUpdate){
					if (pleaseStop())	return false;
					
					mDatabaseAgent.update(wdActivity);
					mLastUpdate = currentTime;
				}
			}

			// The task's own bar shows only its download size. For the folder entries below, move
			// activities add their upload size, as decided by each folder's own isMove().
			if (wdActivity.downloadSize > wdActivity.size)	wdActivity.downloadSize = wdActivity.size;
			
			onProgress(wdActivity, wdActivity.downloadSize);
			if (mGroupFolder != null) {
				WdActivity activity = mGroupFolder;
				if(activity.size > activity.downloadSize){
					activity.downloadSize += progress;
				}else if(activity.size == activity.downloadSize && activity.downloadFileCount == activity.fileCount && activity.downloadFolderCount == activity.folderCount){
					activity.downloadStatus = GlobalConstant.WdActivityStatus.COMPLETED;
				}
				if(toUpdate){
					mDatabaseAgent.update(activity);
				}
				if (activity.downloadSize > activity.size)	activity.downloadSize = activity.size;
				long combinedProgress = activity.downloadSize;
				if (activity.isMove()) {
					if (activity.uploadSize > activity.size)	activity.uploadSize = activity.size;
					combinedProgress += activity.uploadSize;
				}
				onProgress(activity, combinedProgress);
			}
			if (mParentFolders != null) {
				for (WdActivity activity : mParentFolders) {
					if (pleaseStop())	break;
					if(activity.size > activity.downloadSize){
						activity.downloadSize += progress;
					}else if(activity.size == activity.downloadSize && activity.downloadFileCount == activity.fileCount && activity.downloadFolderCount == activity.folderCount){
						activity.downloadStatus = GlobalConstant.WdActivityStatus.COMPLETED;
					}
					if(toUpdate){
						mDatabaseAgent.update(activity);
					}
					if (activity.downloadSize > activity.size)	activity.downloadSize = activity.size;
					long combinedProgress = activity.downloadSize;
					if (activity.isMove()) {
						if (activity.uploadSize > activity.size)	activity.uploadSize = activity.size;
						combinedProgress += activity.uploadSize;
					}
					onProgress(activity, combinedProgress);
				}
			}
			
			return (!pleaseStop());
		}
		
		@Override
		public void onCompletedEvent(WdActivity wdActivity) {
			super.onCompletedEvent(wdActivity);
			// hasError follows the item's status, so the FAILED marking from getFailed spreads to
			// every folder above the item.
			boolean hasError = (wdActivity.status == GlobalConstant.WdActivityStatus.FAILED);
			if (mGroupFolder != null) {
				WdActivity activity = mGroupFolder;
				if(Log.DEBUG.get()) Log.i(tag, String.format("A-folder:%s, filecount:%s, downloadfilecount:%s, folderCount%s, downloadFoldercount:%s",activity.getName(),activity.fileCount,activity.downloadFileCount,activity.folderCount,activity.downloadFolderCount));
				if (hasError) {
					activity.errorCode = wdActivity.errorCode;
					activity.status = GlobalConstant.WdActivityStatus.FAILED;
				} else {
					if(!wdActivity.isFolder) activity.downloadFileCount++;
					else activity.downloadFolderCount++;
				}
				if(activity.downloadFileCount > activity.fileCount) activity.downloadFileCount = activity.fileCount;
				if(activity.downloadFolderCount > activity.folderCount) activity.downloadFolderCount = activity.folderCount;
				mDatabaseAgent.update(activity);
				if(Log.DEBUG.get()) Log.i(tag, String.format("B-folder:%s, filecount:%s, downloadfilecount:%s, folderCount%s, downloadFoldercount:%s",activity.getName(),activity.fileCount,activity.downloadFileCount,activity.folderCount,activity.downloadFolderCount));
				boolean finished = (activity.downloadFileCount == activity.fileCount && activity.downloadFolderCount == activity.folderCount);
				
				if (finished && !hasError) {
					
					if (activity.downloadSize > activity.size)	activity.downloadSize = activity.size;
					if(Log.DEBUG.get()) Log.i(tag, String.format("folder:%s, size:%s, downloadSize:%s",activity.getName(),activity.size,activity.downloadSize));
					if(activity.downloadSize != activity.size){
						activity.downloadSize = activity.size;
						activity.downloadStatus = GlobalConstant.WdActivityStatus.COMPLETED;
						long combinedProgress = activity.downloadSize;
						if (wdActivity.isMove()) {
							if (activity.uploadSize > activity.size)	activity.uploadSize = activity.size;
							combinedProgress += activity.uploadSize;
						}
						onProgress(activity, combinedProgress);
					}
					else{
						activity.downloadStatus = GlobalConstant.WdActivityStatus.COMPLETED;
					}
					if(Log.DEBUG.get()) Log.i(tag, String.format("folder:%s, status:%s",activity.getName(),activity.downloadStatus));
					// Only the group folder gets DELETE_DOWNLOADS; its downloadStatus is already
					// COMPLETED by either branch above.
					activity.status = GlobalConstant.WdActivityStatus.DELETE_DOWNLOADS;
					mDatabaseAgent.update(activity);
					onCompleted(activity);
				}
			}
			if (mParentFolders != null) {
				boolean allParentCompleted = false;
				for(int i = 0; i < mParentFolders.size(); i++) {
					if (pleaseStop())	break;
					WdActivity activity = mParentFolders.get(i);
					if(Log.DEBUG.get()) Log.i(tag, String.format("A-folder:%s, filecount:%s, downloadfilecount:%s, folderCount%s, downloadFoldercount:%s",activity.getName(),activity.fileCount,activity.downloadFileCount,activity.folderCount,activity.downloadFolderCount));
					if (hasError) {
						activity.errorCode = wdActivity.errorCode;
						activity.status = GlobalConstant.WdActivityStatus.FAILED;
					} else {
						// Same positional roll-up as the upload side: entry 0 counts the file, and
						// later entries count a folder only after the entry before them has just
						// completed.
						if(i == 0) activity.downloadFileCount++;
						else if(allParentCompleted) activity.downloadFolderCount++;
					}
					if(activity.downloadFileCount > activity.fileCount) activity.downloadFileCount = activity.fileCount;
					if(activity.downloadFolderCount > activity.folderCount) activity.downloadFolderCount = activity.folderCount;
					
					mDatabaseAgent.update(activity);
					if(Log.DEBUG.get()) Log.i(tag, String.format("B-folder:%s, filecount:%s, downloadfilecount:%s, folderCount%s, downloadFoldercount:%s",activity.getName(),activity.fileCount,activity.downloadFileCount,activity.folderCount,activity.downloadFolderCount));
					allParentCompleted = (activity.downloadFileCount == activity.fileCount && activity.downloadFolderCount == activity.folderCount);
					
					if (allParentCompleted && !hasError) {
						if (activity.downloadSize > activity.size)	activity.downloadSize = activity.size;
						if(Log.DEBUG.get()) Log.i(tag, String.format("folder:%s, size:%s, downloadSize:%s",activity.getName(),activity.size,activity.downloadSize));
						if(activity.downloadSize != activity.size){
							activity.downloadSize = activity.size;
							long combinedProgress = activity.downloadSize;
							if (wdActivity.isMove()) {
								if (activity.uploadSize > activity.size)	activity.uploadSize = activity.size;
								combinedProgress += activity.uploadSize;
							}
							onProgress(activity, combinedProgress);
						}
						else{
							activity.downloadStatus = GlobalConstant.WdActivityStatus.COMPLETED;
						}
						if(Log.DEBUG.get()) Log.i(tag, String.format("folder:%s, status:%s",activity.getName(),activity.downloadStatus));
						mDatabaseAgent.update(activity);
						onCompleted(activity);
					}
				}
			}
			
			super.isCompleted = true;
		}
	}

    /**
     * Moves or copies one file across devices. It downloads the file from the source (or reuses a
     * local copy), uploads it to the destination under a free name, confirms both sizes from the
     * database, and for a Cut deletes the source. Unfinished runs are requeued with a growing
     * delay, up to a retry cap.
     */
    public class WdActivityMoveTask extends WdActivityTask {
		public WdActivityMoveTask(WdActivity activity, WdProgressBarListener progressBarListener) {
			super(activity, progressBarListener);
		}


        /**
         * Returns the byte count from the last download call, 0 for handled cases, -1 on cancel or
         * stop, and -3 from getFailed.
         */
        @Override
        protected long execTask() {
            WdActivity mWdActivity = this.mWdActivity;
            Device uploadDevice = mWdActivity.getUploadDevice();
            // Without a destination device there is nothing to do: the method returns 0 and the
            // task is not requeued.
            if (uploadDevice == null) {
                return 0L;
            }
            boolean limitExceeded = false;
            WdActivityEvent event = null;
            try {
                WdFileSystem wdFileSystem = WdActivityTaskManagerImpl.this.mWdFileManager.getWdFileSystem(mWdActivity.getDevice());
                // A Cut needs a writable source because the source is deleted afterwards, and
                // every move needs a writable destination. Either failure raises 403, which the
                // catch below turns into a failed task.
                if (StringUtils.isEquals(mWdActivity.activityType, "Cut")
                        && wdFileSystem.isReadOnly(mWdActivity.fullPath)) {
                    throw new ResponseException(403);
                }
                if (WdActivityTaskManagerImpl.this.mWdFileManager.getMoveFileSystem(uploadDevice).isReadOnly(mWdActivity.uploadPath)) {
                    throw new ResponseException(403);
                }
                // Size checks apply to files only. SkyDrive and Dropbox have a per-file cap and a
                // free-space check; Baidu Netdisk, Box and Google Drive check free space only;
                // other devices use hasFileLimit. A failed check warns listeners, deletes the
                // activity record and returns 0 without requeueing.
                if (!mWdActivity.isFolder) {
                    if (uploadDevice.isSkyDrive()) {
                        if (mWdActivity.size >= GlobalConstant.SKY_DRIVE_UPLOAD_LIMIT) {
                            this.mWdActivity.errorCode = GlobalConstant.StatusCodeConstant.CHECK_UPLOAD_LIMIT_SIZE;
                            limitExceeded = true;
                        } else if (mWdActivity.size > WdActivityTaskManagerImpl.this.mWdFileManager.getUnusedSpace(uploadDevice)) {
                            this.mWdActivity.errorCode = GlobalConstant.StatusCodeConstant.CHECK_NO_ENOUGH_SPACE;
                            limitExceeded = true;
                        } else {
                            limitExceeded = false;
                        }
                    } else if (uploadDevice.isDropbox()) {
                        if (mWdActivity.size >= GlobalConstant.DROPBOX_UPLOAD_LIMIT) {
                            this.mWdActivity.errorCode = GlobalConstant.StatusCodeConstant.CHECK_UPLOAD_LIMIT_SIZE;
                            limitExceeded = true;
                        } else if (mWdActivity.size > WdActivityTaskManagerImpl.this.mWdFileManager.getUnusedSpace(uploadDevice)) {
                            this.mWdActivity.errorCode = GlobalConstant.StatusCodeConstant.CHECK_NO_ENOUGH_SPACE;
                            limitExceeded = true;
                        } else {
                            limitExceeded = false;
                        }
                    } else if (uploadDevice.isBaiduNetdisk()) {
                        if (mWdActivity.size > WdActivityTaskManagerImpl.this.mWdFileManager.getUnusedSpace(uploadDevice)) {
                            this.mWdActivity.errorCode = GlobalConstant.StatusCodeConstant.CHECK_NO_ENOUGH_SPACE;
                            limitExceeded = true;
                        } else {
                            limitExceeded = false;
                        }
                    } else if (uploadDevice.isDropbox() || uploadDevice.isBox() || uploadDevice.isGoogleDrive()) {
                        if (mWdActivity.size > WdActivityTaskManagerImpl.this.mWdFileManager.getUnusedSpace(uploadDevice)) {
                            this.mWdActivity.errorCode = GlobalConstant.StatusCodeConstant.CHECK_NO_ENOUGH_SPACE;
                            limitExceeded = true;
                        }
                    } else if (WdActivityTaskManagerImpl.this.hasFileLimit(WdActivityTaskManagerImpl.this.mWdFileManager, uploadDevice, this.mWdActivity)) {
                        this.mWdActivity.errorCode = GlobalConstant.StatusCodeConstant.CHECK_UPLOAD_LIMIT_SIZE;
                        limitExceeded = true;
                    }
                    if (limitExceeded) {
                        WdActivityTaskManagerImpl.this.onWarning(this.mWdActivity);
                        WdActivityTaskManagerImpl.this.mDatabaseAgent.delete(this.mWdActivity);
                        return 0L;
                    }
                }
            } catch (ResponseException e) {
                Log.i(WdActivityTaskManagerImpl.tag, e.getMessage(), e);
                // Only 403 ends the task here. Other status codes from the checks are logged and
                // the move carries on.
                if (e.getStatusCode() == 403) {
                    return WdActivityTaskManagerImpl.this.getFailed(this.mWdActivity, e.getStatusCode(), null);
                }
            }
            // Folders carry no data. An empty folder is created at the destination and rolled up
            // by fireEmptyFolderMove. Non-empty folders return 0 and finish through their
            // children's events.
            if (mWdActivity.isFolder) {
                if (mWdActivity.isEmptyFolder()) {
                    try {
                        // A fresh activity describes the destination folder for newFolder, leaving
                        // the source record unchanged.
                        WdActivity activity = new WdActivity();
                        activity.setDevice(uploadDevice);
                        activity.fullPath = mWdActivity.uploadPath;
                        activity.parentObjectId = mWdActivity.uploadPathObjectId;
                        activity.name = mWdActivity.name;
                        activity.activityType = mWdActivity.activityType;
                        activity.isFolder = true;
                        activity.uploadRootParentFullpath = mWdActivity.uploadRootParentFullpath;
                        activity.uploadRootParentObjectId = mWdActivity.uploadRootParentObjectId;
                        activity.uploadPath = mWdActivity.uploadPath;
                        activity.setUploadDevice(uploadDevice);
                        WdActivityTaskManagerImpl.this.getDeviceAgent(uploadDevice).newFolder(activity);
                        WdActivityTaskManagerImpl.this.fireEmptyFolderMove(mWdActivity);
                        WdActivityTaskManagerImpl.this.checkMoveTask(mWdActivity);
                    } catch (ResponseException e) {
                        Log.i(WdActivityTaskManagerImpl.tag, e.getMessage(), e);
                    }
                }
                Log.w(WdActivityTaskManagerImpl.tag, "@ moving folder!!!" + mWdActivity);
                return 0L;
            }
            // From here the download half runs with its own event; the upload event is built once
            // the file is local.
            WdActivityEvent downloadEvent = WdActivityTaskManagerImpl.this.generateDownloadEvent(this);
            downloadEvent.onPrepareEvent();
            boolean moved = false;
            long downloadFile = 0L;
            boolean hasError;
            try {
                try {
                    OrionDeviceAgent deviceAgent = WdActivityTaskManagerImpl.this.getDeviceAgent(mWdActivity.getDevice());
                    if (deviceAgent == null) {
                        return WdActivityTaskManagerImpl.this.getFailed(this.mWdActivity, 0, downloadEvent);
                    }
                    try {
                        // A 404 means the source is gone. Both halves are driven to full size
                        // through their events so the parent folders' totals still close, then the
                        // activity is marked FAILED and passed to getFailed with 404. Other status
                        // codes are logged and the download is attempted anyway.
                        preDownloadCheckFileIsExist(deviceAgent, mWdActivity);
                    } catch (ResponseException e) {
                        if (e.getStatusCode() == 404) {
                            // The source is gone: report both transfers as finished and fail the task
                            Log.w(WdActivityTaskManagerImpl.tag, mWdActivity.fullPath + " does not find on device!");
                            mWdActivity.downloadSize = mWdActivity.size;
                            downloadEvent.onProgressEvent(mWdActivity, mWdActivity.downloadSize);
                            mWdActivity.downloadStatus = GlobalConstant.WdActivityStatus.COMPLETED;
                            downloadEvent.onCompletedEvent(mWdActivity);
                            WdActivityTaskManagerImpl.this.releaseDownloadEvent();
                            mWdActivity.uploadStatus = GlobalConstant.WdActivityStatus.IN_PROGRESS;
                            event = WdActivityTaskManagerImpl.this.generateUploadEvent(this);
                            mWdActivity.uploadSize = mWdActivity.size;
                            event.onProgressEvent(mWdActivity, mWdActivity.uploadSize);
                            mWdActivity.uploadStatus = GlobalConstant.WdActivityStatus.COMPLETED;
                            event.onCompletedEvent(mWdActivity);
                            mWdActivity.status = GlobalConstant.WdActivityStatus.FAILED;
                            mWdActivity.downloadStatus = mWdActivity.status;
                            mWdActivity.uploadStatus = mWdActivity.status;
                            WdActivityTaskManagerImpl.this.mDatabaseAgent.update(mWdActivity);
                            return WdActivityTaskManagerImpl.this.getFailed(this.mWdActivity, 404, downloadEvent);
                        }
                        Log.e(WdActivityTaskManagerImpl.tag, e.getMessage(), e);
                    }
                    // A file at or over the SkyDrive cap fails with CHECK_UPLOAD_LIMIT_SIZE before
                    // any bytes move.
                    if (mWdActivity.getUploadDevice().isSkyDrive()) {
                        if (!mWdActivity.isFolder && mWdActivity.size >= GlobalConstant.SKY_DRIVE_UPLOAD_LIMIT) {
                            return WdActivityTaskManagerImpl.this.getFailed(mWdActivity, GlobalConstant.StatusCodeConstant.CHECK_UPLOAD_LIMIT_SIZE, downloadEvent);
                        }
                    }
                    boolean isFileDownloaded = mWdActivity.isFileDownloaded();
                    if (!isFileDownloaded) {
                        // Files matching isCoverArtPhotoImage are always fetched untranscoded from
                        // the device. Other files first look for a cached Download copy of the
                        // same path. A non-empty cache file is copied to downloadPath and
                        // downloadSize is set to size; otherwise the agent downloads the file.
                        if (MimeTypeUtils.isCoverArtPhotoImage(mWdActivity.getDevice(), mWdActivity.fullPath)) {
                            mWdActivity.istranscodeImage = false;
                            downloadFile = deviceAgent.downloadFile(mWdActivity, mWdProgressBarListener);
                        } else {
                            // Reuse the cached copy when there is one
                            WdActivity cacheActivity = new WdActivity(mWdActivity.getDevice(), mWdActivity.fullPath, "Download");
                            File cacheFile = WdActivityTaskManagerImpl.this.mWdActivityManager.generateCacheFile(cacheActivity);
                            if (cacheFile == null || !cacheFile.exists() || cacheFile.length() <= 0L) {
                                downloadFile = deviceAgent.downloadFile(mWdActivity, mWdProgressBarListener);
                            } else {
                                if (FileUtils.copyTo(cacheFile.getAbsolutePath(), mWdActivity.downloadPath)) {
                                    mWdActivity.downloadSize = mWdActivity.size;
                                }
                                // downloadFile stays 0 when the cache was used; a byte count is
                                // reported only for a real download.
                                downloadFile = 0L;
                            }
                        }
                    } else {
                        downloadFile = 0L;
                    }
                    // For isCoverArtPhotoImage files, a downloaded copy whose length differs from
                    // size is not trusted. A hidden partial file, named with a leading dot,
                    // decides the restart point. If its length disagrees with downloadSize, or it
                    // is absent while downloadSize claims completion, downloadSize is reset to 0
                    // before downloading again.
                    if (mWdActivity.isFileDownloaded()) {
                        boolean needsDownload = false;
                        if (MimeTypeUtils.isCoverArtPhotoImage(mWdActivity.getDevice(), mWdActivity.fullPath)) {
                            File downloadedFile = mWdActivity.getDownloadedFile();
                            if (downloadedFile == null || !downloadedFile.exists() || downloadedFile.length() != mWdActivity.size) {
                                File file = new File(downloadedFile.getParent(), "." + mWdActivity.name);
                                if (file.exists()) {
                                    if (file.length() != mWdActivity.downloadSize) {
                                        mWdActivity.downloadSize = 0;
                                    }
                                } else if (mWdActivity.downloadSize == mWdActivity.size) {
                                    mWdActivity.downloadSize = 0;
                                }
                                WdActivityTaskManagerImpl.this.mDatabaseAgent.update(mWdActivity);
                                needsDownload = true;
                            }
                        }
                        if (needsDownload) {
                            mWdActivity.istranscodeImage = false;
                            downloadFile = deviceAgent.downloadFile(mWdActivity, mWdProgressBarListener);
                        }
                    }
                    boolean uploadFile;
                    // Uploading starts only once downloadSize equals size. Otherwise uploadFile
                    // stays false and the run ends below with -1.
                    if (mWdActivity.downloadSize == mWdActivity.size) {
                        mWdActivity.downloadStatus = GlobalConstant.WdActivityStatus.COMPLETED;
                        downloadEvent.onCompletedEvent(mWdActivity);
                        String name = mWdActivity.name;
                        String mimeType = MimeTypeUtils.getMimeType(name);
                        // Google app documents are stored under a converted extension, and the
                        // file's recorded size is replaced by the length of the local converted
                        // copy.
                        if (MimeTypeUtils.isGoogleAppType(mimeType)) {
                            name = MimeTypeUtils.convertGoogleExtension(mimeType, name);
                            mWdActivity.getWdFile().size = new File(mWdActivity.downloadPath).length();
                        }
                        // Finds the first name not already present in the destination folder.
                        // Example: if report.pdf is taken, the search tries report-1.pdf, then
                        // report-2.pdf; a name without a dot gets -1, -2 appended. Each candidate
                        // is built from the original name, never from the previous candidate.
                        String parent = FileUtils.getParent(mWdActivity.uploadPath);
                        // Look for a name that is not taken yet at the destination
                        int suffix = 1;
                        while (true) {
                            try {
                                WdFile wdFile = mWdActivity.getWdFile();
                                WdFile destFile = new WdFile();
                                wdFile.copyTo(destFile);
                                destFile.setDevice(mWdActivity.getUploadDevice());
                                destFile.objectId = null;
                                destFile.parentObjectId = destFile.uploadPathObjectId;
                                destFile.fullPath = parent + "/" + name;
                                boolean checkDestFileExist = WdActivityTaskManagerImpl.this.mWdFileManager.checkDestFileExist(destFile);
                                if (!checkDestFileExist) {
                                    // When the free name differs, the record is stored again under
                                    // the new name. The old row must be deleted first, and the id
                                    // is cleared so addToWdActivity stores the record afresh. If
                                    // the delete fails, the old name is kept.
                                    if (!StringUtils.isEquals(mWdActivity.name, name) && WdActivityTaskManagerImpl.this.mDatabaseAgent.delete(mWdActivity)) {
                                        mWdActivity.name = name;
                                        mWdActivity.uploadPath = parent + "/" + name;
                                        mWdActivity.id = null;
                                        WdActivityTaskManagerImpl.this.mWdFileManager.getWdFileSystem(mWdActivity.getUploadDevice()).addToWdActivity(mWdActivity);
                                    }
                                    break;
                                }
                                String baseName = mWdActivity.name;
                                int lastIndexOf = baseName.lastIndexOf(46);
                                if (lastIndexOf >= 0) {
                                    String extension = baseName.substring(lastIndexOf + 1);
                                    name = baseName.substring(0, lastIndexOf) + "-" + suffix + "." + extension;
                                } else {
                                    name = baseName + "-" + suffix;
                                }
                            } catch (ResponseException e) {
                                // Any failure of the existence check ends the search, and the
                                // activity keeps its current name and upload path.
                                Log.e(WdActivityTaskManagerImpl.tag, e.getMessage(), e);
                                break;
                            } catch (Exception e) {
                                break;
                            }
                            // The suffix grows only after a taken candidate; a found name or an
                            // error leaves the loop by break first.
                            suffix++;
                        }
                        // The IN_PROGRESS upload status is stored before the event is built, so
                        // the database shows the second half as started.
                        mWdActivity.uploadStatus = GlobalConstant.WdActivityStatus.IN_PROGRESS;
                        WdActivityTaskManagerImpl.this.mDatabaseAgent.update(mWdActivity);
                        event = WdActivityTaskManagerImpl.this.generateUploadEvent(this);
                        event.onPrepareEvent();
                        OrionDeviceAgent uploadAgent = WdActivityTaskManagerImpl.this.getDeviceAgent(mWdActivity.getUploadDevice());
                        // A cancel raised during the download skips the upload call.
                        if (!isCancelled.get()) {
                            uploadFile = uploadAgent.uploadFile(mWdActivity, mWdProgressBarListener);
                        } else {
                            uploadFile = false;
                        }
                    } else {
                        uploadFile = false;
                    }
                    // Cancellation wins over every other outcome: the record is marked CANCELED
                    // with error -1, and the task returns -1 with no retry.
                    if (isCancelled.get()) {
                        WdActivityTaskManagerImpl.this.mIsTaskRunning = false;
                        this.mWdActivity.errorCode = -1;
                        this.mWdActivity.status = GlobalConstant.WdActivityStatus.CANCELED;
                        this.mWdActivity.downloadStatus = this.mWdActivity.status;
                        this.mWdActivity.uploadStatus = this.mWdActivity.status;
                        WdActivityTaskManagerImpl.this.mWdFileManager.getDatabaseAgent().update(this.mWdActivity);
                        return -1L;
                    }
                    // A stopped manager, or an upload that reported false, ends the run here with
                    // -1, before the retry logic below. The finally block still releases the
                    // events unless the task is cancelled.
                    if (WdActivityTaskManagerImpl.this.checkStopped() || (!uploadFile && !isCancelled.get())) {
                        return -1L;
                    }
                    if (!uploadFile) {
                        WdActivityTaskManagerImpl.this.mIsTaskRunning = false;
                        return WdActivityTaskManagerImpl.this.getFailed(this.mWdActivity, 0, event);
                    }
                    // The upload progress events write sizes to the database, so the stored row is
                    // read back for the final sizes. A missing row means the activity was removed,
                    // and the task fails.
                    WdActivity wdActivityById = WdActivityTaskManagerImpl.this.mDatabaseAgent.getWdActivityById(mWdActivity.getDevice(), mWdActivity.id);
                    if (wdActivityById == null) {
                        return WdActivityTaskManagerImpl.this.getFailed(this.mWdActivity, 0, event);
                    }
                    mWdActivity.downloadStatus = wdActivityById.downloadStatus;
                    mWdActivity.uploadStatus = wdActivityById.uploadStatus;
                    mWdActivity.downloadSize = wdActivityById.downloadSize;
                    mWdActivity.uploadSize = wdActivityById.uploadSize;
                    Log.i(WdActivityTaskManagerImpl.tag, String.format("folder:%s, size:%s, down size:%s, up size:%s", new Object[]{mWdActivity.getName(), Long.valueOf(mWdActivity.size), Long.valueOf(mWdActivity.downloadSize), Long.valueOf(mWdActivity.uploadSize)}));
                    boolean allTransferred = mWdActivity.downloadSize == mWdActivity.size && mWdActivity.uploadSize == mWdActivity.size;
                    // A converted Google app document need not match its recorded size, so any
                    // uploaded bytes count as a full transfer.
                    if (MimeTypeUtils.isGoogleAppType(MimeTypeUtils.getMimeType(mWdActivity.fullPath)) && mWdActivity.uploadSize > 0) {
                        allTransferred = true;
                    }
                    if (allTransferred || isCancelled.get()) {
                        WdActivityTaskManagerImpl.this.mIsTaskRunning = false;
                    }
                    // Example: size 2,000 with downloadSize 2,000 and uploadSize 2,000 sets moved.
                    // uploadSize 1,500 leaves moved false and sends the run to the retry block.
                    moved = allTransferred && !isCancelled.get();
                    if (moved) {
                        // After a successful transfer, the intermediate local copy is deleted. For
                        // a Cut, the source file is also deleted on the source device; a top-level
                        // file whose parentId is root is first unlinked from its cloud record.
                        if (mWdActivity.isFileDownloaded()) {
                            mWdActivity.getDownloadedFile().delete();
                        }
                        if (StringUtils.isEquals(mWdActivity.activityType, "Cut")) {
                            Log.i(WdActivityTaskManagerImpl.tag, "Move operation delete original copy:" + mWdActivity.fullPath);
                            if (!mWdActivity.isFolder && StringUtils.isEquals(mWdActivity.parentId, "root")) {
                                WdActivityTaskManagerImpl.this.mWdFileManager.unlinkCloudWdActivity(mWdActivity);
                            }
                            deviceAgent.deleteFile(mWdActivity);
                        }
                        mWdActivity.uploadStatus = GlobalConstant.WdActivityStatus.COMPLETED;
                        mWdActivity.status = GlobalConstant.WdActivityStatus.COMPLETED;
                        Log.i(WdActivityTaskManagerImpl.tag, "uploading complete for " + mWdActivity.getName());
                        event.onCompletedEvent(mWdActivity);
                        WdActivityTaskManagerImpl.this.mDatabaseAgent.update(mWdActivity);
                    }
                    if (Log.DEBUG.get()) {
                        Log.d(WdActivityTaskManagerImpl.tag, moved + " >>> Downloaded and updated clipped: " + mWdActivity);
                    }
                    hasError = false;
                } catch (ResponseException e) {
                    Log.e(WdActivityTaskManagerImpl.tag, e.getMessage(), e);
                    if (e.getStatusCode() == 404 || e.getStatusCode() == 403) {
                        return WdActivityTaskManagerImpl.this.getFailed(this.mWdActivity, e.getStatusCode(), event);
                    }
                    hasError = true;
                } catch (Exception e) {
                    Log.e(WdActivityTaskManagerImpl.tag, e.getMessage(), e);
                    hasError = true;
                }
            } finally {
                // Events are released only for tasks that were not cancelled.
                if (!isCancelled.get()) {
                    WdActivityTaskManagerImpl.this.releaseDownloadEvent();
                    WdActivityTaskManagerImpl.this.releaseUploadEvent();
                }
            }
            // These final status fields are set in memory only; the database write for a moved
            // file happened inside the try block.
            if (moved) {
                this.mWdActivity.uploadStatus = GlobalConstant.WdActivityStatus.COMPLETED;
                this.mWdActivity.downloadStatus = GlobalConstant.WdActivityStatus.COMPLETED;
                this.mWdActivity.status = GlobalConstant.WdActivityStatus.COMPLETED;
            } else if (!isCancelled.get()) {
                if (downloadFile >= 0L) {
                    Log.format(WdActivityTaskManagerImpl.tag, "downloaded=%d, downloadSize=%d, size=%d", downloadFile,
                            mWdActivity.downloadSize, mWdActivity.size);
                }
                // retryCount is the number of earlier retries; mWdActivityCount is advanced, and
                // nextCount is used for the delay. The seventh unfinished run, with retryCount 6,
                // fails the task.
                int retryCount = this.mWdActivityCount;
                int nextCount = this.mWdActivityCount = retryCount + 1;
                if (Log.DEBUG.get()) {
                    Log.d(WdActivityTaskManagerImpl.tag,
                            String.format("Re-move '%s' %d times.", this.mWdActivity.fullPath,
                            Integer.valueOf(retryCount)));
                }
                if (retryCount > 5) {
                    Log.w(WdActivityTaskManagerImpl.tag,
                            String.format("Retry %d times, remove the downloading[%s].",
                            Integer.valueOf(retryCount), this.mWdActivity.fullPath));
                    return WdActivityTaskManagerImpl.this.getFailed(this.mWdActivity, 0, null);
                }
                if (isCancelled.get()) {
                    Log.w(WdActivityTaskManagerImpl.tag, "4XX error: " + this.mWdActivity.fullPath);
                    this.mWdActivity.errorCode = -1;
                    this.mWdActivity.status = GlobalConstant.WdActivityStatus.CANCELED;
                    this.mWdActivity.downloadStatus = GlobalConstant.WdActivityStatus.CANCELED;
                    this.mWdActivity.uploadStatus = GlobalConstant.WdActivityStatus.CANCELED;
                    WdActivityTaskManagerImpl.this.mWdFileManager.getDatabaseAgent().update(this.mWdActivity);
                    return -1L;
                }
                // The first retry after a clean run goes straight back to the queue head. After an
                // error, or from the second retry on, the task is added to the tail after
                // nextCount × 5 seconds: retryCount 2 gives nextCount 3 and a 15-second delay.
                if (!hasError && retryCount <= 0) {
                    WdActivityTaskManagerImpl.this.addTask(this, true);
                } else {
                    // Requeue later, waiting longer after each attempt
                    long delay = nextCount * 5L;
                    final WdActivityMoveTask reTask = this;
                    ThreadPool.schedule(new Runnable() {
                        @Override
                        public void run() {
                            WdActivityTaskManagerImpl.this.addTask(reTask, false);
                        }
                    }, delay, TimeUnit.SECONDS);
                }
            }
            return downloadFile;
        }
		
	}
    
    /**
     * Uploads one file, or finishes one folder, on its destination device. It checks permission
     * and auto-upload rules, free space and size caps, picks a free destination name, performs the
     * upload and verifies the stored record. It then refreshes the activity from the uploaded
     * file's real size and date. Unfinished runs are requeued with growing delays, and an upload
     * metric is opened and closed around the work.
     */
    public class WdActivityUploadTask extends WdActivityTask {

        public WdActivityUploadTask(WdActivity wdActivity, WdProgressBarListener wdProgressBarListener) {
            super(wdActivity, wdProgressBarListener);
        }

        /**
         * Returns 0 on most outcomes, -1 on cancel or stop, and -3 from getFailed.
         */
        @Override
        protected long execTask() {
            try {
                String uploadId = this.mWdActivity.getId();
                Device uploadDevice = this.mWdActivity != null ? this.mWdActivity.getUploadDevice() : null;

                if (uploadDevice != null) {
                    try {
                        // Metrics are collected only when a builder is ready for this id and the
                        // destination is not a passport device. Collection failures are logged and
                        // do not affect the upload.
                        if (!uploadDevice.isPassportDevice()) {
                            UploadMetricBuilder builder = PerformanceChecker.getInstance().uploadMetricBuilder();
                            if (builder.isReadyFor(uploadId)) {
                                builder.to(uploadId).fileSize(this.mWdActivity.size).onStartUploadTask();
                            }
                        }
                    } catch (Exception ex) {
                        Log.w(tag, "Unable to collect Upload metric", ex);
                    }
                }

                this.mWdActivity.isLocalFile();
                // The name before any renaming. It is used at the end to restore the name for
                // same-path uploads.
                String sourceName = this.mWdActivity.name;
                WdActivityEvent event = null;
                // true once the upload is verified; no retry is scheduled then
                boolean completed = false;
                // true when an error ended this attempt; the retry is then delayed
                boolean failed = false;

                try {
                    // A refusal from isWdActivityCanUpload ends the task with 0 and no retry, and
                    // its metric is cancelled.
                    if (!mWdFileManager.isWdActivityCanUpload(uploadDevice,
                            this.mWdActivity)) {
                        cancelUploadMetric(uploadId);
                        return 0L;
                    } else if (this.mWdActivity.autoUpload
                            && !canBackupInCurrentDevice(uploadDevice)) {
                        // An auto upload aimed at a device whose auto upload is off is marked
                        // AUTO_UPLOAD_CANCELED with error -7. The group record found by groupId is
                        // marked the same way, and the task returns -1 with no retry.
                        mIsTaskRunning = false;
                        this.mWdActivity.errorCode = -7;
                        this.mWdActivity.status = GlobalConstant.WdActivityStatus.AUTO_UPLOAD_CANCELED;
                        this.mWdActivity.downloadStatus = GlobalConstant.WdActivityStatus.AUTO_UPLOAD_CANCELED;
                        this.mWdActivity.uploadStatus = GlobalConstant.WdActivityStatus.AUTO_UPLOAD_CANCELED;
                        mWdFileManager.getDatabaseAgent().update(this.mWdActivity);

                        WdActivity parentWdActivity = mWdFileManager.getDatabaseAgent()
                                .getWdActivityById(this.mWdActivity.getDevice(),
                                        this.mWdActivity.groupId);
                        if (parentWdActivity != null) {
                            parentWdActivity.errorCode = -7;
                            parentWdActivity.status = GlobalConstant.WdActivityStatus.AUTO_UPLOAD_CANCELED;
                            parentWdActivity.downloadStatus = GlobalConstant.WdActivityStatus.AUTO_UPLOAD_CANCELED;
                            parentWdActivity.uploadStatus = GlobalConstant.WdActivityStatus.AUTO_UPLOAD_CANCELED;

                            mWdFileManager.getDatabaseAgent().update(parentWdActivity);
                        }
                        cancelUploadMetric(uploadId);
                        return -1L;
                    } else {
                        // True when the upload would land on the source's own path, as when an
                        // edited file is uploaded in place. Google Drive paths carry object ids,
                        // so they are compared after removeObjectId.
                        boolean sameUploadPath = false;
                        if (uploadDevice.isGoogleDrive()) {
                            String fromPath = com.selrovik.wd2go.util.FileUtils
                                    .removeObjectId(this.mWdActivity.fullPath);
                            String destPath = com.selrovik.wd2go.util.FileUtils
                                    .removeObjectId(this.mWdActivity.uploadPath);
                            sameUploadPath = com.selrovik.wd2go.util.StringUtils.isEquals(
                                    fromPath,
                                    destPath);
                        } else {
                            sameUploadPath = com.selrovik.wd2go.util.StringUtils.isEquals(this.mWdActivity.fullPath, this.mWdActivity.uploadPath);
                        }
                        // A folder only needs creating when it is empty. Either way, its upload
                        // counters are refreshed from the database, and checkFolderIsComplete
                        // closes it if both sides are done. Folders return 0 and are not retried.
                        if (this.mWdActivity.isFolder) {
                            boolean emptyFolder = this.mWdActivity.isEmptyFolder();
                            if (emptyFolder) {
                                WdActivity uploadFolder = new WdActivity();
                                uploadFolder.setDevice(uploadDevice);
                                uploadFolder.fullPath = this.mWdActivity.uploadPath;
                                uploadFolder.parentObjectId = this.mWdActivity.uploadPathObjectId;
                                uploadFolder.name = this.mWdActivity.name;
                                uploadFolder.activityType = "Upload";
                                uploadFolder.isFolder = true;
                                uploadFolder.uploadRootParentFullpath = this.mWdActivity.uploadRootParentFullpath;
                                uploadFolder.uploadRootParentObjectId = this.mWdActivity.uploadRootParentObjectId;
                                uploadFolder.uploadPath = this.mWdActivity.uploadPath;
                                uploadFolder.setUploadDevice(uploadDevice);
                                try {
                                getDeviceAgent(uploadDevice).newFolder(uploadFolder);
                                fireEmptyFolderUpload(mWdActivity);
                                } catch (ResponseException e) {
                                    Log.i(tag, e.getMessage(), e);
                                }
                            }

                            // The stored row carries the counts written by the children's events;
                            // they are copied into this activity before the completeness check.
                            WdActivity activityFromDb = mDatabaseAgent.getWdActivity(this.mWdActivity);
                            if (activityFromDb != null) {
                                this.mWdActivity.uploadFileCount = activityFromDb.uploadFileCount;
                                this.mWdActivity.uploadFolderCount = activityFromDb.uploadFolderCount;
                                this.mWdActivity.uploadSize = activityFromDb.uploadSize;
                                this.mWdActivity.uploadStatus = activityFromDb.uploadStatus;
                            }
                            checkFolderIsComplete(activityFromDb);
                            Log.w(tag, "@ upload folder!!!" + mWdActivity);
                            cancelUploadMetric(uploadId);
                            return 0L;
                        }
                        // The event is built before the size checks, so a rejected file still has
                        // an event for the finally block to release.
                        event = generateUploadEvent(this);
                        event.onPrepareEvent();
                        if (!this.mWdActivity.isFolder) {
                            boolean hasFileLimitCondition = false;
                            if (uploadDevice.isSkyDrive()) {
                                if (this.mWdActivity.size >= GlobalConstant.SKY_DRIVE_UPLOAD_LIMIT) {
                                    this.mWdActivity.errorCode = GlobalConstant.StatusCodeConstant.CHECK_UPLOAD_LIMIT_SIZE;
                                    hasFileLimitCondition = true;
                                } else if (this.mWdActivity.size > mWdFileManager.getUnusedSpace(uploadDevice)) {
                                    this.mWdActivity.errorCode = GlobalConstant.StatusCodeConstant.CHECK_NO_ENOUGH_SPACE;
                                    hasFileLimitCondition = true;
                                }
                            } else if (uploadDevice.isDropbox()) {
                                if (this.mWdActivity.size >= GlobalConstant.DROPBOX_UPLOAD_LIMIT) {
                                    this.mWdActivity.errorCode = GlobalConstant.StatusCodeConstant.CHECK_UPLOAD_LIMIT_SIZE;
                                    hasFileLimitCondition = true;
                                } else if (this.mWdActivity.size > mWdFileManager.getUnusedSpace(uploadDevice)) {
                                    this.mWdActivity.errorCode = GlobalConstant.StatusCodeConstant.CHECK_NO_ENOUGH_SPACE;
                                    hasFileLimitCondition = true;
                                }
                            } else if (uploadDevice.isBaiduNetdisk()) {
                                if (this.mWdActivity.size > mWdFileManager.getUnusedSpace(uploadDevice)) {
                                    this.mWdActivity.errorCode = GlobalConstant.StatusCodeConstant.CHECK_NO_ENOUGH_SPACE;
                                    hasFileLimitCondition = true;
                                }
                            } else if(uploadDevice.isBox()) {
                                // Box keeps its per-file cap in the device's localUUID field,
                                // parsed as a long; -1 means no cap. Example: a cap of 262,144,000
                                // rejects a file of that size or larger with
                                // CHECK_UPLOAD_LIMIT_SIZE. A value that is not a number throws
                                // NumberFormatException, which the generic catch below counts as a
                                // failed attempt.
                                long unUseSpace = mWdFileManager.getUnusedSpace(uploadDevice);
                                long fileSizeLimit = Long.valueOf(uploadDevice.localUUID);
                                if (fileSizeLimit != -1 && this.mWdActivity.size >= fileSizeLimit) {
                                    this.mWdActivity.errorCode = GlobalConstant.StatusCodeConstant.CHECK_UPLOAD_LIMIT_SIZE;
                                    hasFileLimitCondition = true;
                                } else if (this.mWdActivity.size > unUseSpace) {
                                    this.mWdActivity.errorCode = GlobalConstant.StatusCodeConstant.CHECK_NO_ENOUGH_SPACE;
                                    hasFileLimitCondition = true;
                                }
                            } else if(uploadDevice.isGoogleDrive()) {
                                if (this.mWdActivity.size > mWdFileManager.getUnusedSpace(uploadDevice)) {
                                    this.mWdActivity.errorCode = GlobalConstant.StatusCodeConstant.CHECK_NO_ENOUGH_SPACE;
                                    hasFileLimitCondition = true;
                                }
                            }else if (hasFileLimit(mWdFileManager, uploadDevice,
                                    this.mWdActivity)) {
                                this.mWdActivity.errorCode = GlobalConstant.StatusCodeConstant.CHECK_UPLOAD_LIMIT_SIZE;
                                hasFileLimitCondition = true;
                            }
                            // A failed size check warns listeners and deletes the activity record,
                            // ending the task with 0 and no retry.
                            if (hasFileLimitCondition) {
                                onWarning(mWdActivity);
                                mDatabaseAgent.delete(this.mWdActivity);
                                cancelUploadMetric(uploadId);
                                return 0L;
                            }
                        }
                        OrionDeviceAgent deviceAgent = getDeviceAgent(uploadDevice);
                        if (deviceAgent == null) {
                            cancelUploadMetric(uploadId);
                            return 0L;
                        }
                        boolean isBaiduNetdisk = uploadDevice.isBaiduNetdisk();
                        // set when an auto upload finds the file already at the destination
                        boolean uploadSuccess = false;
                        // The name search is skipped for Baidu Netdisk and for same-path uploads;
                        // those keep their current name.
                        if (!isBaiduNetdisk && !sameUploadPath) {
                            // uploadPath minus its last segment gives the destination folder:
                            // /backup/photos/a.jpg gives /backup/photos.
                            String uploadPath = this.mWdActivity.uploadPath
                                    .substring(0, this.mWdActivity.uploadPath.lastIndexOf("/"));
                            String targetName = mWdActivity.name;
                            // look for a name that is not taken yet in the destination folder
                            for (int i = 1;; i++) {
                                try {
                                    WdFile wdFile = mWdActivity.getWdFile();
                                    wdFile.setDevice(uploadDevice);
                                    wdFile.fullPath = this.mWdActivity.uploadPath;

                                    WdFile uploadFile = new WdFile();
                                    wdFile.copyTo(uploadFile);
                                    uploadFile.objectId = null;
                                    uploadFile.parentObjectId = uploadFile.uploadPathObjectId;
                                    uploadFile.fullPath = uploadPath + "/"
                                            + targetName;
                                    boolean exist = mWdFileManager.checkDestFileExist(uploadFile);
                                    if (!exist) {
                                        this.mWdActivity.name = targetName;
                                        this.mWdActivity.uploadPath = uploadPath
                                                + "/" + targetName;
                                        break;
                                    }
                                    // For auto uploads, an existing file of the same name is taken
                                    // as already uploaded. No renamed copy is made, and
                                    // uploadSuccess skips the transfer.
                                    if (mWdActivity.autoUpload) {
                                        uploadSuccess = true;
                                        break;
                                    }
                                    // Candidates are rebuilt from the original name each time:
                                    // a.jpg becomes a-1.jpg, then a-2.jpg.
                                    targetName = mWdActivity.name;
                                    int dotIndex = targetName.lastIndexOf('.');
                                    if (dotIndex >= 0) {
                                        String extension = targetName
                                                .substring(dotIndex + 1);
                                        targetName = targetName.substring(0, dotIndex)
                                                + "-" + i + "." + extension;
                                    } else {
                                        targetName = targetName + "-" + i;
                                    }
                                } catch (ResponseException e) {
                                    Log.e(tag, e.getMessage(), e);
                                    // A 404 from the existence check means the folder has no such
                                    // file, so the current candidate name is taken.
                                    if (e.getStatusCode() == 404) {
                                        this.mWdActivity.name = targetName;
                                        break;
                                    }
                                    Log.e(tag, e.getMessage(), e);
                                    break;
                                } catch (Exception e) {
                                    break;
                                }
                            }
                        }
                        // For a non-root local upload that is not automatic, a finished Download
                        // record is inserted for the source file. It has all sizes equal to the
                        // file size and both transfer statuses COMPLETED, with an id and a parent
                        // id generated from the source path and its parent.
                        if (!this.mWdActivity.isRoot()) {
                            if (this.mWdActivity.isLocalFile()
                                    && !this.mWdActivity.autoUpload) {
                                WdActivity localUploadWdActivity = new WdActivity();
                                localUploadWdActivity.deviceId = this.mWdActivity.getDevice().id;
                                localUploadWdActivity.fullPath = this.mWdActivity.fullPath;
                                localUploadWdActivity.downloadPath = this.mWdActivity.downloadPath;
                                localUploadWdActivity.uploadPath = this.mWdActivity.uploadPath;
                                localUploadWdActivity.name = this.mWdActivity.name;
                                localUploadWdActivity.size = this.mWdActivity.size;
                                localUploadWdActivity.downloadSize = this.mWdActivity.size;
                                localUploadWdActivity.uploadSize = this.mWdActivity.size;
                                localUploadWdActivity.createdDate = this.mWdActivity.createdDate;
                                localUploadWdActivity.modifiedDate = this.mWdActivity.modifiedDate;
                                localUploadWdActivity.isFolder = this.mWdActivity.isFolder;
                                localUploadWdActivity.status = GlobalConstant.WdActivityStatus.CANCELED;
                                localUploadWdActivity.downloadStatus = GlobalConstant.WdActivityStatus.COMPLETED;
                                localUploadWdActivity.uploadStatus = GlobalConstant.WdActivityStatus.COMPLETED;
                                localUploadWdActivity.activityType = "Download";
                                localUploadWdActivity.activityDate = this.mWdActivity.activityDate;
                                localUploadWdActivity.mDatabaseAgent = mWdFileManager
                                        .getDatabaseAgent();
                                localUploadWdActivity.setDevice(this.mWdActivity
                                        .getDevice());
                                localUploadWdActivity.id = WdActivity
                                        .generateWdActivityId(
                                                localUploadWdActivity.deviceId,
                                                localUploadWdActivity.fullPath,
                                                localUploadWdActivity.activityType);
                                String fullPathParent = com.selrovik.wd2go.util.FileUtils
                                        .getParent(localUploadWdActivity.fullPath);
                                localUploadWdActivity.parentId = WdActivity
                                        .generateWdActivityId(
                                                localUploadWdActivity.deviceId,
                                                fullPathParent, "Download");
                                mDatabaseAgent
                                        .insertOrUpdateWdActivity(localUploadWdActivity);
                            }
                        }
                        // An auto upload found already present is reported at full size without a
                        // transfer. Otherwise the destination file system performs the upload with
                        // the task's listener.
                        if (uploadSuccess) {
                            this.mWdActivity.uploadSize = this.mWdActivity.size;
                            fireProgress(this.mWdActivity,
                                    this.mWdActivity.uploadSize, "Upload");
                        } else {
                            uploadSuccess = mWdFileManager.getMoveFileSystem(uploadDevice).uploadFile(this.mWdActivity, mWdProgressBarListener);
                        }
                        if (isCancelled.get()) {
                            mIsTaskRunning = false;
                            this.mWdActivity.errorCode = -1;
                            this.mWdActivity.status = GlobalConstant.WdActivityStatus.CANCELED;
                            this.mWdActivity.downloadStatus = GlobalConstant.WdActivityStatus.CANCELED;
                            this.mWdActivity.uploadStatus = GlobalConstant.WdActivityStatus.CANCELED;
                            mWdFileManager.getDatabaseAgent().update(this.mWdActivity);
                            cancelUploadMetric(uploadId);
                            return -1L;
                        }
                        // A manager stop ends the run with -1 and no retry.
                        if (checkStopped()) {
                            cancelUploadMetric(uploadId);
                            return -1L;
                        }
                        // A false upload result that is not due to cancellation fails the task
                        // outright; it does not reach the retry block.
                        if (!uploadSuccess) {
                            if (isCancelled.get()) {
                                cancelUploadMetric(uploadId);
                                return -1L;
                            }
                            mIsTaskRunning = false;
                            cancelUploadMetric(uploadId);
                            return getFailed(this.mWdActivity, 0, event);
                        }
                        // A record deleted during the upload means the activity was removed, so
                        // the task fails.
                        if (mDatabaseAgent.getWdActivityById(
                                this.mWdActivity.getDevice(),
                                this.mWdActivity.id) == null) {
                            cancelUploadMetric(uploadId);
                            return getFailed(this.mWdActivity, 0, event);
                        }
                        // The upload counts as complete when uploadSize equals size. It is also
                        // forced complete for an isCoverArtPhotoImage file that fell short, or
                        // when a non-auto upload sent exactly the local file's length, which can
                        // differ from the recorded size.
                        boolean uploadCompleted = this.mWdActivity.uploadSize == this.mWdActivity.size;
                        if ((!uploadCompleted
                                && MimeTypeUtils.isCoverArtPhotoImage(this.mWdActivity.getDevice(), this.mWdActivity.fullPath))
                                || (this.mWdActivity.uploadSize == this.mWdActivity.getDownloadedFile().length()
                                        && !this.mWdActivity.autoUpload)) {
                            this.mWdActivity.uploadSize = this.mWdActivity.size;
                            event.onProgressEvent(this.mWdActivity,
                                    this.mWdActivity.uploadSize);
                            mDatabaseAgent.update(this.mWdActivity);
                            uploadCompleted = true;
                        }
                        if (uploadCompleted || isCancelled.get()) {
                            mIsTaskRunning = false;
                        }
                        // completed gates both the final bookkeeping and the retry block below.
                        completed = uploadCompleted && !isCancelled.get();
                        if (completed) {
                            // Same-path uploads replace the original. On Google Drive, the agent
                            // deletes mWdActivity. Elsewhere, if the name changed during the
                            // upload, the original is deleted and the uploaded copy is renamed
                            // onto the original path, restoring sourceName.
                            if (sameUploadPath) {
                                if (uploadDevice.isGoogleDrive()) {
                                    deviceAgent.deleteFile(this.mWdActivity);
                                } else if (!com.selrovik.wd2go.util.StringUtils
                                        .isEquals(sourceName, this.mWdActivity.name)) {
                                    WdActivity deleteActivity = new WdActivity();
                                    deleteActivity.setDevice(uploadDevice);
                                    deleteActivity.fullPath = this.mWdActivity.fullPath;
                                    deleteActivity.isFolder = this.mWdActivity.isFolder;
                                    deviceAgent.deleteFile(deleteActivity);
                                    deleteActivity.fullPath = this.mWdActivity.uploadPath;
                                    deleteActivity.uploadPath = this.mWdActivity.fullPath;
                                    deviceAgent.renameFile(deleteActivity);
                                    this.mWdActivity.name = sourceName;
                                    this.mWdActivity.uploadPath = this.mWdActivity.fullPath;
                                }
                            }
                            this.mWdActivity.uploadStatus = GlobalConstant.WdActivityStatus.COMPLETED;
                            this.mWdActivity.errorCode = 0;
                            event.onCompletedEvent(this.mWdActivity);
                            mDatabaseAgent.update(this.mWdActivity);
                            // Defaults in case the uploaded file cannot be read back; a failed
                            // device lookup is logged and these values are used.
                            long uploadModifiedDate = this.mWdActivity.modifiedDate;
                            long uploadFileSize = this.mWdActivity.size;
                            String uploadStreamUrl = this.mWdActivity.streamUrl != null ? this.mWdActivity.streamUrl
                                    : "";
                            try {
                                WdFile newWdFile = this.mWdActivity
                                        .getWdFile();
                                newWdFile.setDevice(uploadDevice);
                                newWdFile.fullPath = this.mWdActivity.uploadPath;
                                newWdFile.parentObjectId = this.mWdActivity.uploadPathObjectId;
                                newWdFile.objectId = null;
                                // The size, date, object id and stream URL reported by the device
                                // for the uploaded file replace the local values, so later lookups
                                // match the remote copy.
                                WdFile deviceUploadFile = deviceAgent
                                        .getFile(newWdFile);
                                if (deviceUploadFile != null) {
                                    uploadFileSize = deviceUploadFile.size;
                                    uploadModifiedDate = deviceUploadFile.modifiedDate;
                                    uploadStreamUrl = deviceUploadFile.streamUrl;
                                    this.mWdActivity.size = uploadFileSize;
                                    this.mWdActivity.downloadSize = uploadFileSize;
                                    this.mWdActivity.uploadSize = uploadFileSize;
                                    this.mWdActivity.modifiedDate = uploadModifiedDate;
                                    this.mWdActivity.objectId = deviceUploadFile.objectId;
                                    this.mWdActivity.streamUrl = uploadStreamUrl;
                                    if (this.mWdActivity.getUploadDevice()
                                            .isGoogleDrive()) {
                                        // googleNameLength keeps a prefix before its last dash and
                                        // the name length after it; only the suffix is replaced.
                                        // Example: "12-8" with a new name of 9 characters becomes
                                        // "12-9". A value with no dash, or with a dash at index 0,
                                        // becomes just "9".
                                        String googleNameLength = this.mWdActivity.googleNameLength;
                                        if (!StringUtils.isEmpty(googleNameLength)) {
                                            int index = googleNameLength
                                                    .lastIndexOf("-");
                                            if (index <= 0) {
                                                this.mWdActivity.googleNameLength = String
                                                        .valueOf(deviceUploadFile.name
                                                                .length());
                                            } else {
                                                String newGoogNameLength = googleNameLength
                                                        .substring(0, index)
                                                        + "-"
                                                        + deviceUploadFile.name.length();
                                                this.mWdActivity.googleNameLength = newGoogNameLength;
                                            }
                                        } else {
                                            this.mWdActivity.googleNameLength = String
                                                    .valueOf(deviceUploadFile.name
                                                            .length());
                                        }
                                    }
                                    mDatabaseAgent.update(this.mWdActivity);
                                }
                            } catch (Exception e) {
                                Log.i(tag,
                                        "file does not exist at NAS:"
                                                + this.mWdActivity.fullPath);
                            }
                            // For same-path uploads of a record that is not local, the cached
                            // Download record for the same local path is brought in line. On
                            // Google Drive the new object id changes the path and the id, so the
                            // row is deleted, the cache file is renamed to the new cache location,
                            // and the row is re-inserted.
                            WdActivity dbActivity = mDatabaseAgent
                                    .getWdActivityDownload(
                                            this.mWdActivity.deviceId,
                                            this.mWdActivity.downloadPath);
                            if (dbActivity != null) {
                                if (!dbActivity.isLocalFile()
                                        && sameUploadPath) {
                                    dbActivity.size = uploadFileSize;
                                    dbActivity.downloadSize = uploadFileSize;
                                    dbActivity.modifiedDate = uploadModifiedDate;
                                    dbActivity.streamUrl = uploadStreamUrl;
                                    if (uploadDevice.isGoogleDrive()) {
                                        File oldFile = dbActivity
                                                .getDownloadedFile();
                                        mDatabaseAgent.delete(dbActivity);
                                        dbActivity.objectId = this.mWdActivity.objectId;
                                        dbActivity.fullPath = FileUtils
                                                .buildGoogleDriveFullPath(
                                                        dbActivity.objectId,
                                                        dbActivity.fullPath);
                                        File newFile = mWdActivityManager.generateCacheFile(dbActivity);
                                        dbActivity.downloadPath = newFile.getAbsolutePath();
                                        oldFile.renameTo(newFile);
                                        dbActivity.reGenerateId();
                                        mDatabaseAgent.insert(dbActivity);
                                    } else  {
                                        mDatabaseAgent.update(dbActivity);
                                    }
                                }
                            }

                            // A MOVE from an SD card deletes the local source once the upload is
                            // confirmed.
                            if (this.mWdActivity.getDevice() != null) {
                                if (this.mWdActivity.getDevice().isSDCard() &&
                                        mWdFileManager.getMoveType().get() == GlobalConstant.MoveType.MOVE) {
                                    FileUtils.deleteAll(new File(this.mWdActivity.fullPath));
                                }
                            }

                        } else if (sameUploadPath) {
                            // An unfinished same-path upload restores the original name and path
                            // for the next attempt.
                            this.mWdActivity.name = sourceName;
                            this.mWdActivity.uploadPath = this.mWdActivity.fullPath;
                        }
                        if (Log.DEBUG.get()) {
                            Log.d(tag, completed + " >>> Updated wdActivity: "
                                    + this.mWdActivity);
                        }
                    }
                } catch (ResponseException e) {
                    Log.e(tag, e.getMessage(), e);
                    // 403 and 404 fail the task without retry, and DEST_FILE_EXIST_EXCEPTION
                    // cancels it with error -1. Any other status marks the attempt as failed and
                    // leads to a delayed retry.
                    if (e.getStatusCode() == 404 || e.getStatusCode() == 403) {
                        cancelUploadMetric(uploadId);
                        return getFailed(this.mWdActivity, e.getStatusCode(), event);
                    } else if (e.getStatusCode() == GlobalConstant.StatusCodeConstant.DEST_FILE_EXIST_EXCEPTION) {
                        this.mWdActivity.errorCode = -1;
                        this.mWdActivity.status = GlobalConstant.WdActivityStatus.CANCELED;
                        this.mWdActivity.downloadStatus = GlobalConstant.WdActivityStatus.CANCELED;
                        this.mWdActivity.uploadStatus = GlobalConstant.WdActivityStatus.CANCELED;
                        mWdFileManager.getDatabaseAgent().update(this.mWdActivity);
                        cancelUploadMetric(uploadId);
                        return -1L;
                    }
                    failed = true;
                } catch (Exception e) {
                    Log.e(tag, e.getMessage(), e);
                    failed = true;
                } finally {
                    if (!isCancelled.get()) {
                        releaseUploadEvent();
                    }
                }
                // Retry block: runs when the upload was neither confirmed nor cancelled.
                // retryCount is the value before the increment, so the seventh unfinished run
                // (retryCount 6) fails the task.
                if (!completed && !isCancelled.get()) {
                    int retryCount = mWdActivityCount++;
                    if (Log.DEBUG.get()) {
                        Log.d(tag,
                                String.format("Re-upload '%s' %d times.",
                                        this.mWdActivity.fullPath, retryCount));
                    }
                    if (retryCount > 5) {
                        Log.w(tag, String.format(
                                "Retry %d times, remove the uploading[%s].",
                                retryCount, this.mWdActivity.fullPath));
                        cancelUploadMetric(uploadId);
                        return getFailed(this.mWdActivity, 0, null);
                    } else if (this.isCancelled.get()) {
                        Log.w(tag, "4XX error: " + this.mWdActivity.fullPath);
                        this.mWdActivity.errorCode = -1;
                        this.mWdActivity.status = GlobalConstant.WdActivityStatus.CANCELED;
                        this.mWdActivity.downloadStatus = GlobalConstant.WdActivityStatus.CANCELED;
                        this.mWdActivity.uploadStatus = GlobalConstant.WdActivityStatus.CANCELED;
                        mWdFileManager.getDatabaseAgent().update(this.mWdActivity);
                        cancelUploadMetric(uploadId);
                        return -1L;
                    } else {
                        // The first clean but unfinished run goes straight back to the queue head.
                        // After an error, or from the second run on, the delay is the incremented
                        // count × 5 seconds: a first failure waits 5 seconds, and the second run's
                        // retry waits 10.
                        if (failed || retryCount > 0) {
                            long delayTime = mWdActivityCount * 5L;
                            final WdActivityUploadTask reTask = this;
                            ThreadPool.schedule(new Runnable() {

                                @Override
                                public void run() {
                                    addTask(reTask, false);
                                }
                            }, delayTime, TimeUnit.SECONDS);
                        } else {
                            addTask(this, true);
                        }
                    }
                }
                // Closes the metric for every run that reaches here, whether finished or requeued.
                try {
                    UploadMetricBuilder builder = PerformanceChecker
                            .getInstance().uploadMetricBuilder();
                    if (builder.isReadyFor(uploadId)) {
                        builder.to(uploadId).onEndUploadTask().build();
                    }
                } catch (Exception ex) {
                    Log.w(tag, "Unable to capture Upload metric", ex);
                }
                return 0L;
            } catch (Throwable thrown) {
                throw thrown;
            }
        }
    }

    /**
     * Class of downloading
     */
    public class WdActivitySaveAsTask extends WdActivityTask {

        public WdActivitySaveAsTask(WdActivity wdActivity,
                WdProgressBarListener wdProgressBarListener) {
            super(wdActivity, wdProgressBarListener);
        }

        /**
         * Copies a remote file to a local save-as path. A record already downloaded
         * (SAVE_AS_DOWNLOADED) is copied from the cache or from the local source. Otherwise the
         * file is downloaded straight to downloadPath, with the same existence check, cancel
         * handling and retry policy as the download task.
         */
        @Override
        protected long execTask() {
            WdActivity wdActivity= this.mWdActivity;

            OrionDeviceAgent deviceAgent;
            // Fast path: the source was downloaded before, so its cache file, or the local source
            // file itself, is copied to the save-as path. Only a successful copy returns here; a
            // failed copy falls through to the normal download path.
            if (wdActivity.uploadStatus == GlobalConstant.WdActivityStatus.SAVE_AS_DOWNLOADED) {

                WdActivity downloadActivity = new WdActivity(wdActivity.getDevice(),
                        wdActivity.fullPath, "Download");
                File srcFile = WdActivityManagerImpl.getInstance().generateCacheFile(downloadActivity);
                if (srcFile == null || !srcFile.exists()) {
                    if (downloadActivity.isLocalFile()) {
                        String localFullPath = downloadActivity.fullPath;
                        srcFile = new File(localFullPath);
                        if (!srcFile.exists()) {
                            // A local source missing on disk fails the task.
                            return getFailed(wdActivity, 0, null);
                        }
                    }
                }

                String destPath = wdActivity.downloadPath;
                if (destPath == null)
                     return getFailed(wdActivity, 0, null);

                File destFile = new File(destPath);
                File destFolder = new File(destFile.getParent());
                if (!destFolder.exists())
                    destFolder.mkdirs();

                // A snapshot of !isCancelled taken now; a later cancel does not change this
                // object.
                AtomicBoolean result = new AtomicBoolean(!isCancelled.get());
                if (FileUtils.copyTo(srcFile, destFile, result)) {
                    this.mWdActivity.downloadSize = this.mWdActivity.size;
                    wdActivity.status = GlobalConstant.WdActivityStatus.COMPLETED;
                    wdActivity.downloadStatus = GlobalConstant.WdActivityStatus.COMPLETED;
                    wdActivity.uploadStatus = GlobalConstant.WdActivityStatus.COMPLETED;
                    mDatabaseAgent.update(wdActivity);
                    // REFRESH_LIST is sent to listeners through onWarning after the record is
                    // stored COMPLETED.
                    wdActivity.errorCode = GlobalConstant.StatusCodeConstant.REFRESH_LIST;
                    WdActivityTaskManagerImpl.this.onWarning(wdActivity);
                    return 0L;
                }
            }

            // Folders do not download data. An empty folder is completed through
            // fireEmptyFolderCached, and a root folder whose counts and size are all met is marked
            // COMPLETED.
            if (wdActivity.isFolder) {
                if (wdActivity.isEmptyFolder()) {
                    Log.w(tag, "@ downloading folder!!!" + wdActivity);
                    fireEmptyFolderCached(wdActivity);

                }
                else if (wdActivity.isRoot()
                        && (wdActivity.downloadStatus != GlobalConstant.WdActivityStatus.COMPLETED)
                        && (wdActivity.downloadFileCount == wdActivity.fileCount
                                && wdActivity.downloadFolderCount == wdActivity.folderCount
                                && wdActivity.downloadSize == wdActivity.size)) {
                    wdActivity.downloadStatus = GlobalConstant.WdActivityStatus.COMPLETED;
                    mDatabaseAgent.update(wdActivity);
                    Log.i(tag, String.format("close downloading for device:%s,path:%S",
                            wdActivity.deviceId, wdActivity.fullPath));
                }

                return 0L;
            }

            WdActivityEvent saveAsDownloadEvent = generateDownloadEvent(this);
            String fullPath = this.mWdActivity.fullPath;
            if (fullPath == null) {
                return getFailed(wdActivity, 0, saveAsDownloadEvent);
            }

            // Looks up the stored save-as record by device, source path and target path. A missing
            // row ends the task with -3 without marking anything failed.
            WdActivity dbActivity = mDatabaseAgent.getWdActivitySaveAs(wdActivity.deviceId,
                    wdActivity.fullPath, wdActivity.downloadPath);
            if (dbActivity == null) {
                Log.format(tag, "@ [%s] is not in database!!!", fullPath);
                return -3L;
            }

            deviceAgent = getDeviceAgent(dbActivity.getDevice());
            if (null == deviceAgent) {
                return getFailed(dbActivity, 0, saveAsDownloadEvent);
            }

            try {
                // A 404 means the source was deleted: the bar is driven to full, the event is
                // completed and released, and the record is marked FAILED with error 404. Other
                // status codes are logged and the download goes ahead.
                preDownloadCheckFileIsExist(deviceAgent, dbActivity);
            } catch (ResponseException e) {
                int errorCode = e.getStatusCode();
                if (errorCode == 404) {
                    Log.w(tag, fullPath + " does not find on device!");
                    dbActivity.downloadSize = dbActivity.size;
                    saveAsDownloadEvent.onProgressEvent(dbActivity, dbActivity.downloadSize);
                    dbActivity.downloadStatus = GlobalConstant.WdActivityStatus.COMPLETED;
                    saveAsDownloadEvent.onCompletedEvent(dbActivity);
                    releaseDownloadEvent();
                    dbActivity.status = GlobalConstant.WdActivityStatus.FAILED;
                    dbActivity.downloadStatus = GlobalConstant.WdActivityStatus.FAILED;
                    dbActivity.uploadStatus = GlobalConstant.WdActivityStatus.FAILED;
                    mDatabaseAgent.update(dbActivity);
                    return getFailed(dbActivity, 404, saveAsDownloadEvent);
                } else {
                    Log.e(tag, e.getMessage(), e);
                }
            }

            // An existing downloaded file is not overwritten. The record is completed and
            // listeners are warned with SAVE_FILE_EXSIT.
            if (dbActivity.isFileDownloaded()) {
                if (Log.DEBUG.get()) {
                    Log.d(tag, "@ HAS Downloaded " + dbActivity);
                }
                saveAsDownloadEvent.onProgressEvent(dbActivity, dbActivity.downloadSize);
                saveAsDownloadEvent.onCompletedEvent(dbActivity);
                releaseDownloadEvent();
                try {
                    dbActivity.downloadSize = dbActivity.size;
                    dbActivity.downloadStatus = GlobalConstant.WdActivityStatus.COMPLETED;
                    dbActivity.uploadStatus = GlobalConstant.WdActivityStatus.COMPLETED;
                    mDatabaseAgent.update(dbActivity);
                }
                catch (Exception e) {
                    Log.i(tag, e.getMessage(), e);
                }
                dbActivity.errorCode = GlobalConstant.StatusCodeConstant.SAVE_FILE_EXSIT;
                WdActivityTaskManagerImpl.this.onWarning(dbActivity);
                return 0;
            }

            saveAsDownloadEvent.onPrepareEvent();
            boolean downloadComplete = false;
            boolean bReinsert = false;
            long failed = 0;
            try {
                // A zero-byte file is created locally instead of downloaded. If that fails, the SD
                // card space check runs and the attempt continues with downloadSize 0.
                if (dbActivity.size == 0) {
                    File file = dbActivity.getDownloadedFile();
                    dbActivity.downloadSize =0;
                    try {
                        if(!file.getParentFile().exists()){
                            file.getParentFile().mkdirs();
                        }
                        file.createNewFile();
                    }
                    catch(Exception e){
                        Log.i(tag, e.getMessage(), e);
                        try {
                            mWdActivityManager.checkSDCardSpace();
                        } catch (Exception it){
                            Log.i(tag, it.getMessage(), it);
                        }
                    }
                }
                else {
                    if(MimeTypeUtils.isCoverArtPhotoImage(dbActivity.getDevice(), dbActivity.fullPath)) 
                        dbActivity.istranscodeImage = false;
                    failed = deviceAgent.downloadFile(dbActivity, mWdProgressBarListener);
                }

                // Cancelled during the download: CANCELED with error -1 is stored and -1 returned,
                // with no retry.
                if (isCancelled.get()) {
                    WdActivityTaskManagerImpl.this.mIsTaskRunning = false;
                    Log.format(tag, "@ [%s] is cancelled!!", fullPath);
                    mWdActivity.status = GlobalConstant.WdActivityStatus.CANCELED;
                    mWdActivity.downloadStatus = GlobalConstant.WdActivityStatus.CANCELED;
                    mWdActivity.uploadStatus = GlobalConstant.WdActivityStatus.CANCELED;
                    mWdActivity.errorCode = -1;
                    mWdFileManager.getDatabaseAgent().update(mWdActivity);
                    return -1;
                }

                // A manager stop returns -1 without marking anything.
                if (checkStopped()) {
                    return -1;
                }

                // A deleted database row means the activity was removed during the download, so
                // the task fails.
                if (null == mDatabaseAgent.getWdActivityById(dbActivity.getDevice(), dbActivity.id)) {
                    return getFailed(dbActivity, 0, saveAsDownloadEvent);
                }

                boolean sizeMatched = (dbActivity.downloadSize == dbActivity.size);
                if (sizeMatched || isCancelled.get()) {
                    WdActivityTaskManagerImpl.this.mIsTaskRunning = false;
                }
                downloadComplete = sizeMatched && !isCancelled.get();
                if (downloadComplete) {
                    // After a complete save-as with an SD card guest device in MOVE mode, the
                    // agent deletes this activity's source.
                    Device device = DeviceManager.getInstance().getGuestDevice();
                    if (null != device && device.isSDCard()
                            && mWdFileManager.getMoveType().get() == GlobalConstant.MoveType.MOVE) {
                        deviceAgent.deleteFile(this.mWdActivity);
                    }
                    dbActivity.downloadStatus = GlobalConstant.WdActivityStatus.COMPLETED;
                    dbActivity.uploadStatus = GlobalConstant.WdActivityStatus.COMPLETED;
                    saveAsDownloadEvent.onCompletedEvent(dbActivity);
                    mDatabaseAgent.update(dbActivity);
                }
                if (Log.DEBUG.get()) {
                    Log.d(tag, downloadComplete + " >>> Downloaded and updated clipped: " +
                            dbActivity);
                }
            }
            catch (ResponseException e) {
                Log.e(tag, e.getMessage(), e);
                bReinsert = true;
            }
            catch (Exception e) {
                Log.e(tag, e.getMessage(), e);
                bReinsert = true;
            }
            finally {
                if (!isCancelled.get()) {
                    releaseDownloadEvent();
                }
            }

            if (downloadComplete) {
                mWdActivity.downloadStatus = GlobalConstant.WdActivityStatus.COMPLETED;
                mWdActivity.uploadStatus = GlobalConstant.WdActivityStatus.COMPLETED;
            }
            else {
                // A stopped manager without cancellation returns the download result, and the task
                // is not requeued.
                if (checkStopped() && !isCancelled.get()) {
                    return failed;
                }

                if (!isCancelled.get()) {
                    // checkWdActivityCount is called with the download result before
                    // mWdActivityCount is read; a count above 5 fails the task.
                    checkWdActivityCount(failed);

                    int count = mWdActivityCount;
                    if (Log.DEBUG.get()) {
                        Log.d(tag, String.format("Re-download '%s' %d times.",
                                mWdActivity.fullPath, count));
                    }
                    if (count > 5) {
                        Log.w(tag, String.format("Retry %d times, remove the downloading[%s].",
                                count, this.mWdActivity.fullPath));
                        return getFailed(mWdActivity, 0, null);// remove from task
                                                               // manager
                    }
                    if (isCancelled.get()) {
                        Log.w(tag, "4XX error: " + mWdActivity.fullPath);
                        dbActivity.errorCode = -1;
                        dbActivity.status = GlobalConstant.WdActivityStatus.CANCELED;
                        dbActivity.downloadStatus = GlobalConstant.WdActivityStatus.CANCELED;
                        dbActivity.uploadStatus = GlobalConstant.WdActivityStatus.CANCELED;
                        mWdFileManager.getDatabaseAgent().update(dbActivity);
                        return -1;
                    }

                    // An exception, or any earlier retry, puts the task at the tail after (count +
                    // 1) × 5 seconds, so count 2 waits 15 seconds. Otherwise the task goes back to
                    // the head at once.
                    if (bReinsert || count > 0) {// reinsert
                        final WdActivitySaveAsTask reTask = this;
                        ThreadPool.schedule(new Runnable() {
                            public void run() {
                                addTask(reTask, false);
                            }
                        }, (count + 1) * 5L, TimeUnit.SECONDS);

                    } else {// re-execution
                        addTask(this, true);
                    }
                }
            }
            return failed;
        }
    };
	
	/**
	 * Downloads one file from its device to downloadPath. It works on the stored record found by
	 * device and download path. It first moves any matching cache file into place, checks that the
	 * file still exists remotely, and skips files already downloaded. It then downloads the rest
	 * and requeues unfinished attempts.
	 */
	public class WdActivityDownloadTask extends WdActivityTask {
		public WdActivityDownloadTask(WdActivity wdActivity, WdProgressBarListener progressBarListener) {
			super(wdActivity, progressBarListener);
		}
		
		@Override
		protected long execTask() {
			WdActivity wdActivity = mWdActivity;
			boolean status = false;
			long size = 0;
			
			// A folder only makes sure the local directory exists. An empty one is completed
			// through fireEmptyFolderCached, and a root whose counts and size are met is marked
			// COMPLETED.
			if(wdActivity.isFolder) {
				/*
				 * if downloading folder, make empty folder and return
				 */
				if(wdActivity.isEmptyFolder()) {
					Log.w(tag, "@ downloading folder!!!" + wdActivity);
					fireEmptyFolderCached(wdActivity);
				} else if(wdActivity.isRoot() && wdActivity.downloadStatus != GlobalConstant.WdActivityStatus.COMPLETED && wdActivity.downloadFileCount == wdActivity.fileCount && wdActivity.downloadFolderCount == wdActivity.folderCount && wdActivity.downloadSize == wdActivity.size) {
					wdActivity.downloadStatus = GlobalConstant.WdActivityStatus.COMPLETED;
					mDatabaseAgent.update(wdActivity);
					Log.i(tag, String.format("close downloading for device:%s,path:%S", wdActivity.deviceId, wdActivity.fullPath));		
				}
				File dir = new File(wdActivity.downloadPath);
				if(!dir.exists()) {
					dir.mkdirs();
				}
				return 0;
			}
			
			final WdActivityEvent event = generateDownloadEvent(this);
			
			String fullPath = wdActivity.fullPath;
			int fileCount = 0;
			if(fullPath == null) {
				return getFailed(wdActivity, fileCount, event);
			}

			/*
			 * (1) if the wdActivity is not in db, stop it
			 */
			WdActivity contextDbWdActivity = mDatabaseAgent.getWdActivityDownload(wdActivity.deviceId, wdActivity.downloadPath);
			// A missing record ends the task with -3 and no failure marking.
			if (contextDbWdActivity == null) {
				Log.format(tag, "@ [%s] is not in database!!!", fullPath);
				return -3;
			}
			
			/*
			 * move the cached file to downloadFile
			 */
			try {
				// A file cached elsewhere is moved into the download path, by rename first and by
				// copy if the rename fails. The cache file is deleted in both cases, even when the
				// copy itself fails.
				File cacheFile = mWdActivityManager.generateDownloadPathToCacheDir(contextDbWdActivity);
				if(cacheFile != null && cacheFile.exists() && cacheFile.isFile()) {
					File downloadFile  = contextDbWdActivity.getDownloadedFile();
					if (downloadFile != null) {
						boolean isSuc = false;
						try {
							isSuc = cacheFile.renameTo(downloadFile);
						} catch(Exception e) {
							Log.e(tag, "copy cache file to downloadFile exception ", e);
						} finally {
							if (!isSuc) {
								try {
									FileUtils.copyTo(cacheFile, downloadFile, new AtomicBoolean(true));
								} catch(Exception e) {
									// the cache file is removed anyway
								} finally {
									if(cacheFile != null) {
										cacheFile.delete();
									}									
								}
							} else {
								if(cacheFile != null) {
									cacheFile.delete();
								}
							}
						}
					}
				}
			} catch(Exception e) {
				Log.e(tag, "move cache file to downloadPath exception ", e);
			}
			
			OrionDeviceAgent odv = getDeviceAgent(contextDbWdActivity.getDevice());
			if(odv == null) {
				return getFailed(contextDbWdActivity, fileCount, event);
			}
			
			try {
				// if the file of download task has been deleted, stop it	
				preDownloadCheckFileIsExist(odv, contextDbWdActivity);
			} catch (ResponseException exp) {
				// A 404 means the source is gone. The bar is driven to full and the completion
				// event sent so the parent folders close, then the record is marked FAILED and
				// getFailed returns -3.
				if (exp.getStatusCode() == 404) {
					Log.w(tag, fullPath + " does not find on device!");
					
					// mock the process bar
					contextDbWdActivity.downloadSize = contextDbWdActivity.size;
					event.onProgressEvent(contextDbWdActivity, contextDbWdActivity.downloadSize);
					contextDbWdActivity.downloadStatus = GlobalConstant.WdActivityStatus.COMPLETED;
					event.onCompletedEvent(contextDbWdActivity);
					releaseDownloadEvent();
					
					contextDbWdActivity.downloadStatus = GlobalConstant.WdActivityStatus.FAILED;
					contextDbWdActivity.uploadStatus = GlobalConstant.WdActivityStatus.FAILED;
					contextDbWdActivity.status = GlobalConstant.WdActivityStatus.FAILED;
					
					// sync to db
					mDatabaseAgent.update(contextDbWdActivity);
					
					size = contextDbWdActivity.downloadSize;
					return getFailed(contextDbWdActivity, 404, event);
				}
				Log.e(tag, exp.getMessage(), exp);
				
			}
			
			/*
			 * (2) if the file has been cached, send the progress event and complete event, stop task
			 */
			if(contextDbWdActivity.isFileDownloaded()) {
				// needDownload true means the existing file is accepted and the task finishes
				// without downloading. An isCoverArtPhotoImage file whose length differs from size
				// sets it false and falls through to a new download. downloadSize is reset to 0
				// when the hidden partial file disagrees with it, or is missing while the size
				// claims completion.
				boolean needDownload = true;
				
				//only when check resized pics file.
				if(MimeTypeUtils.isCoverArtPhotoImage(contextDbWdActivity.getDevice(), contextDbWdActivity.fullPath)) {
					File resizedDownloadFile  =  contextDbWdActivity.getDownloadedFile();
					boolean hasResized = (resizedDownloadFile.exists() && resizedDownloadFile.length() == contextDbWdActivity.size);
					if(!hasResized) {
						needDownload = false;
						File tmpFile = new File(resizedDownloadFile.getParent(), "." + contextDbWdActivity.name);
						if(tmpFile.exists()) {
							if(tmpFile.length() != contextDbWdActivity.downloadSize) {
								contextDbWdActivity.downloadSize = 0;
							}
						} else if(contextDbWdActivity.downloadSize == contextDbWdActivity.size) {
							contextDbWdActivity.downloadSize = 0;
						}
						
						mDatabaseAgent.update(contextDbWdActivity);
					}
				}
				
				if (needDownload) {
					if(Log.DEBUG.get()) Log.d(tag, "@ HAS Downloaded " + contextDbWdActivity);
					contextDbWdActivity.downloadSize = contextDbWdActivity.size;
					contextDbWdActivity.downloadStatus = GlobalConstant.WdActivityStatus.COMPLETED;
					event.onProgressEvent(contextDbWdActivity, contextDbWdActivity.downloadSize);
					event.onCompletedEvent(contextDbWdActivity);
					releaseDownloadEvent();
					try {
						mDatabaseAgent.update(contextDbWdActivity);	
					} catch(Exception e) {
						Log.i(tag, e.getMessage(), e);
					}		
					return 0;
				}
			}
			
			/*
			 * (3) stop or restart the task
			 */
			event.onPrepareEvent();
			boolean isError = false;
			try{	
				// Size 0 covers two cases: a Google Drive document type, which has no stored size
				// and is downloaded anyway, and an empty file, which is just created locally.
				if (contextDbWdActivity.size == 0) {
					// Google File
					if(contextDbWdActivity.getDevice().isGoogleDrive()  && FileUtils.isGoogleDocType(contextDbWdActivity.fullPath)) {
						size = odv.downloadFile(contextDbWdActivity, mWdProgressBarListener);
					} else {
						// operate the local file info
						File downloadFile  = contextDbWdActivity.getDownloadedFile();
						contextDbWdActivity.downloadSize = 0;
						try {
							if(!downloadFile.getParentFile().exists()) {
								downloadFile.getParentFile().mkdirs();
							}
							downloadFile.createNewFile();
						} catch (Exception e) {
							Log.i(tag, e.getMessage(), e);
							try {
								mWdActivityManager.checkSDCardSpace();
							} catch(Exception e1) {
								Log.i(tag, e1.getMessage(), e1);
							}
						}
					}
				} else {
					// isCoverArtPhotoImage files are requested without transcoding.
					if(MimeTypeUtils.isCoverArtPhotoImage(contextDbWdActivity.getDevice(), contextDbWdActivity.fullPath)) {
						contextDbWdActivity.istranscodeImage = false;
					}
					// operate remote files
					size = odv.downloadFile(contextDbWdActivity, mWdProgressBarListener);
				}
				// Cancellation stores CANCELED with error -1 and returns -1; a manager stop
				// returns -1 without any marking.
				if (isCancelled.get()) {
					mIsTaskRunning = false;
					Log.format(tag, "@ [%s] is cancelled!!", fullPath);
					mWdActivity.status = GlobalConstant.WdActivityStatus.CANCELED;
					mWdActivity.downloadStatus = GlobalConstant.WdActivityStatus.CANCELED;
					mWdActivity.uploadStatus = GlobalConstant.WdActivityStatus.CANCELED;
					mWdActivity.errorCode = -1;
					mWdFileManager.getDatabaseAgent().update(mWdActivity); 
					
					return -1l;
				} else if(checkStopped()){
					return -1l;
				}
				
				/*
				 * (4) check if it has been deleted from db
				 */
				if (mDatabaseAgent.getWdActivityById(contextDbWdActivity.getDevice(), contextDbWdActivity.id) == null) {
					return getFailed(contextDbWdActivity, fileCount, event);
				}
				
				status = contextDbWdActivity.downloadSize == contextDbWdActivity.size;
				// An isCoverArtPhotoImage file whose size fell short still counts as done if the
				// file is recorded as downloaded; its size is then forced to the full value.
				if (!status &&
						MimeTypeUtils.isCoverArtPhotoImage(
								contextDbWdActivity.getDevice(), contextDbWdActivity.fullPath)) {
					if(contextDbWdActivity.isFileDownloaded()) {
						contextDbWdActivity.downloadSize = contextDbWdActivity.size;
						event.onProgressEvent(contextDbWdActivity, contextDbWdActivity.downloadSize);
						status = true;
							
						mDatabaseAgent.update(contextDbWdActivity);
					}
				}
					
				
				if (status || isCancelled.get()) {
					mIsTaskRunning = false;
				}
				
				status = (status && !isCancelled.get());
				
				if (status) { // download finished
					contextDbWdActivity.downloadStatus = GlobalConstant.WdActivityStatus.COMPLETED;
					event.onCompletedEvent(contextDbWdActivity);
					mDatabaseAgent.update(contextDbWdActivity);
				}
				if (Log.DEBUG.get()) {
					Log.d(tag, status + " >>> Downloaded and updated clipped: " + contextDbWdActivity);
				}
			}catch(ResponseException exp) {
				isError = true;
				Log.e(tag, exp.getMessage(), exp);
			}catch(Exception e) {
				isError = true;
				Log.e(tag, e.getMessage(), e);
			} finally {
				/*
				 * (5) complete the task
				 */
				if (!isCancelled.get()) releaseDownloadEvent();
			}
			
			// Requeues only a task that is not cancelled, and only while the manager still runs.
			if (status) {
				mWdActivity.downloadStatus = GlobalConstant.WdActivityStatus.COMPLETED;
			} else if (!checkStopped() || isCancelled.get()) { // redownload the
															// unfinished task
				if (!isCancelled.get()) {
					checkWdActivityCount(size);
					int mWdActivityCount = this.mWdActivityCount;
					
					if (Log.DEBUG.get()) {
						Log.d(tag, String.format(
								"Re-download '%s' %d times.", mWdActivity.fullPath, mWdActivityCount));
					}
					if (mWdActivityCount > 5) {
						Log.w(tag, String.format("Retry %d times, remove the downloading[%s].", mWdActivityCount, mWdActivity.fullPath));
						return getFailed(mWdActivity, fileCount, null);
					}
					if (isCancelled.get()) {
						Log.w(tag, "4XX error: " + mWdActivity.fullPath);
						contextDbWdActivity.errorCode = -1;
						contextDbWdActivity.status = GlobalConstant.WdActivityStatus.CANCELED;
						contextDbWdActivity.downloadStatus = GlobalConstant.WdActivityStatus.CANCELED;
						contextDbWdActivity.uploadStatus = GlobalConstant.WdActivityStatus.CANCELED;
						mWdFileManager.getDatabaseAgent().update(contextDbWdActivity);
						return -1l;
					}
					// An error or an earlier retry sends the task to the tail after (count + 1) ×
					// 5 seconds. A first clean but unfinished run returns to the head at once.
					if (isError || mWdActivityCount > 0) {
						final WdActivityDownloadTask reTask = this;
						final long delay = (mWdActivityCount + 1) * 5L;
						ThreadPool.schedule(new Runnable() {
							@Override
							public void run() {
								addTask(reTask, false);
							}}, 
							delay, TimeUnit.SECONDS);
					}
					else {
						addTask(this, true);
					}
				}
			}
			
			// size is the byte count returned by the last download call, or 0 when none ran.
			return size;
		}
	}
    
    /**
     * Moves or copies within one device by asking its file system to do the work. Before that, it
     * runs a capacity or copy-limit check and searches for a free destination name. Cut results
     * are stored again under a new id.
     */
    public class WdActivityInOneDeviceTask extends WdActivityTask {
        /**
         * Set when the database shows the activity cancelled after the operation. The 403 handling
         * in the catch below applies only while it is false.
         */
        boolean isCanceled = false;

        public WdActivityInOneDeviceTask(WdActivity wdActivity,
                WdProgressBarListener wpl) {
            super(wdActivity, wpl);
        }

        @Override
        protected long execTask() {
            String toDirPath = null;
            try {
                // A task cancelled before starting stores CANCELED with error -1 and returns -1.
                if(isCancelled.get()) {
                    mWdActivity.status = GlobalConstant.WdActivityStatus.CANCELED;
                    mWdActivity.downloadStatus = GlobalConstant.WdActivityStatus.CANCELED;
                    mWdActivity.uploadStatus = GlobalConstant.WdActivityStatus.CANCELED;
                    mWdActivity.errorCode = -1;
                    mWdFileManager.getDatabaseAgent().update(mWdActivity);
                    return -1L;
                }

                Device device = mWdActivity.getDevice();
                if(device == null){
                    return -1L;
                }
                WdFileSystem fileSystem = mWdFileManager.getWdFileSystem(device);
                if(fileSystem == null){
                    return -1L;
                }
                boolean failedForCapacity = false;
                // A device that is not isOrionDevice() needs free space for the copy. An
                // isOrionDevice() device applies the file system's copy limitation instead and
                // refreshes its free-space figure.
                if(!device.isOrionDevice()){
                    if(mWdActivity.size > mWdFileManager.getUnusedSpace(device)){
                        /** check the capacity of the device */
                        mWdActivity.errorCode = GlobalConstant.StatusCodeConstant.CHECK_NO_ENOUGH_SPACE;
                        failedForCapacity = true;
                    }
                } else {
                    /** check the copy file limitation */
                    if(fileSystem.checkCopyFileLimitation(mWdActivity)){
                        mWdActivity.errorCode = GlobalConstant.StatusCodeConstant.CHECK_COPY_IN_ONE_LIMIT_SIZE;
                        failedForCapacity = true;
                    } else {
                        mWdFileManager.getUnusedSpace(device);
                    }
                }

                // A failed capacity check warns listeners and deletes the record, and the task
                // returns -1.
                if(failedForCapacity){
                    /** send notification */
                    onWarning(mWdActivity);
                    mDatabaseAgent.delete(mWdActivity);
                    return -1L;
                }

                /** keep the origin name and upload path*/
                String name = mWdActivity.name;
                String uploadPath = mWdActivity.uploadPath.substring(0, mWdActivity.uploadPath.lastIndexOf("/"));
                toDirPath = uploadPath;
                /** check the duplicate file name */
                boolean isDupName = true;
                /** set the default duplicate file name suffix*/
                int dupSuffix = 1;
                try {
                    // Loops until a free name is found: b.txt, b-1.txt, b-2.txt and so on, each
                    // built from the original name. Any exception ends the search, and the move
                    // goes on with the name found so far.
                    while(isDupName) {
                        WdFile srcWdFile = mWdActivity.getWdFile();
                        WdFile destWdFile = new WdFile();
                        srcWdFile.copyTo(destWdFile);
                        destWdFile.objectId=null;
                        destWdFile.parentObjectId = destWdFile.uploadPathObjectId;
                        destWdFile.fullPath = uploadPath + "/" + name;
                        isDupName = mWdFileManager.checkDestFileExist(destWdFile);
                        if(isDupName){
                            /** find or generate the new name */
                            String nameWithoutSuffix = mWdActivity.name;
                            int lastDot = nameWithoutSuffix.lastIndexOf('.');
                            if(lastDot >= 0) {
                                String postFix = nameWithoutSuffix.substring(lastDot + 1);
                                nameWithoutSuffix = nameWithoutSuffix.substring(0, lastDot);
                                name = nameWithoutSuffix + "-" + dupSuffix + "." + postFix;
                            } else {
                                name = nameWithoutSuffix + "-" + dupSuffix;
                            }
                            dupSuffix = dupSuffix + 1;
                        } else {
                            /** set the new name to activity and insert to DB queue */
                            if( !StringUtils.isEquals(mWdActivity.name, name) ) {
                                int activityStatus = mWdActivity.status;
                                // A renamed record is stored again. A COMPLETED one is stored
                                // without deleting the old row; any other is stored only if
                                // deleting the old row succeeds. The id is cleared before
                                // addToWdActivity.
                                if( (activityStatus == GlobalConstant.WdActivityStatus.COMPLETED) || mDatabaseAgent.delete(mWdActivity) ){
                                    mWdActivity.name = name;
                                    mWdActivity.uploadPath = uploadPath + "/" + name;
                                    mWdActivity.id = null;
                                    WdFileSystem wfs = mWdFileManager.getWdFileSystem(mWdActivity.getDevice());
                                    wfs.addToWdActivity(mWdActivity);
                                }
                            }
                        }
                    }
                } catch (ResponseException ex) {
                    Log.e(tag, ex.getMessage(), ex);
                } catch (Exception ex) {
                    /** a failed name check does not stop the move or copy */
                }

                // A folder on a non-SD device has its cached WdFile cleared, and its child records
                // are rebuilt for the final destination before the move.
                if(mWdActivity.isFolder && !device.isSDCard() ){
                    /** verify folder structure for update when destPath change*/
                    mWdActivity.mWdFile = null;
                    mWdFileManager.verifyAndGenerateMove(mWdActivity,
                            isCancelled, true);
                }

                // Only Cut and Copy are performed. Any other type leaves isSuccess false, and the
                // task is marked FAILED below.
                boolean isSuccess = false;
                if (StringUtils.isEquals(mWdActivity.activityType, "Cut")) {
                    /** move the file in the same device */
                    isSuccess = fileSystem.moveFile(mWdActivity);
                } else if (StringUtils.isEquals(mWdActivity.activityType, "Copy")) {
                    /** copy the file in the same device */
                    isSuccess = fileSystem.copyFile(mWdActivity);
                }

                /** the user may have cancelled the activity while it was running */
                WdActivity wdActivityInDB = mDatabaseAgent.getWdActivity(mWdActivity);
                // Rereads the record, so a cancel stored during the operation leaves the statuses
                // untouched.
                if (wdActivityInDB != null && wdActivityInDB.status == GlobalConstant.WdActivityStatus.CANCELED) {
                    isCanceled = true;
                } else {
                    /** finish activity */
                    int finishStatus = GlobalConstant.WdActivityStatus.COMPLETED;
                    WdActivity wd = wdActivityInDB;
                    if (isSuccess) {
                        /** update the status for those finished activity */
                        if (mWdActivity.isFolder && !device.isSDCard()) {
                            // A successful folder operation also finishes every child record under
                            // the folder's source and destination paths, using the stored row's
                            // fields.
                            mDatabaseAgent.finishAllMoveInOneDevice(wd.getDevice(), wd.activityType, wd.fullPath, wd.uploadPath);
                        }
                        finishStatus = GlobalConstant.WdActivityStatus.COMPLETED;
                        mWdActivity.downloadStatus = finishStatus;
                        mWdActivity.uploadStatus = finishStatus;
                        mWdActivity.status = finishStatus;
                    } else {
                        finishStatus = GlobalConstant.WdActivityStatus.FAILED;
                        mWdActivity.downloadStatus = finishStatus;
                        mWdActivity.uploadStatus = finishStatus;
                        mWdActivity.status = finishStatus;
                    }
                    mWdFileManager.getDatabaseAgent().update(mWdActivity);
                }

                /** re-add the cut activity with a new id */
                if(isSuccess && StringUtils.isEquals(mWdActivity.activityType,"Cut")){
                    // A successful Cut is unlinked from its cloud activity, given a new id and
                    // stored as a new record.
                    mWdFileManager.unlinkCloudWdActivity(mWdActivity);
                    mWdActivity.activityType = "Cut";
                    mWdActivity.reGenerateId();
                    WdFileSystem wfs = mWdFileManager.getWdFileSystem(mWdActivity.getDevice());
                    wfs.addToWdActivity(mWdActivity);
                }
            } catch (ResponseException ex) {
                Log.e(tag, "WdActivityInOneDeviceTask", ex);

                if (isCanceled == false) {
                    // On 403, if the row can be deleted, the activity is reset to the source file
                    // name under the destination folder with a fresh id and stored again; a folder
                    // also has its children cancelled. The task then fails with the status code.
                    if (ex.getStatusCode() == 403
                            && mDatabaseAgent.delete(mWdActivity)) {
                        mWdActivity.name = FileUtils.getName(mWdActivity.fullPath);
                        mWdActivity.uploadPath = toDirPath + "/" + mWdActivity.name;
                        mWdActivity.id = null;
                        WdFileSystem wfs = mWdFileManager.getWdFileSystem(mWdActivity.getDevice());
                        wfs.addToWdActivity(mWdActivity);
                        try {
                            if (mWdActivity.isFolder) {
                                mDatabaseAgent.cancelAllChildren(mWdActivity);
                            }
                        } catch (Exception e) {
                            Log.w(tag, e.getMessage(), e);
                        }
                    }
                    return getFailed(mWdActivity, ex.getStatusCode(), null);
                } else {
                    mWdActivity.errorCode = -1;
                    mWdActivity.status = GlobalConstant.WdActivityStatus.FAILED;
                    mWdActivity.downloadStatus = GlobalConstant.WdActivityStatus.FAILED;
                    mWdActivity.uploadStatus = GlobalConstant.WdActivityStatus.FAILED;
                    mWdFileManager.getDatabaseAgent().update(mWdActivity);
                    return -1L;
                }
            } catch (Exception e) {
                // Any other exception fails the task with code 0.
                return getFailed(mWdActivity, 0, null);
            }
            return 0;
        }
    }
    
    /**
     * Expands an ASSIGNED Cut or Copy selection into move activities. It checks that source and
     * destination are writable, builds the activity tree through verifyAndGenerateMove while
     * flagged as tree parsing, and checks sizes. It then hands the root to the file manager to be
     * queued.
     */
    public class AssignMoveTask extends WdActivityTask {

        public AssignMoveTask(WdActivity wdActivity,
                WdProgressBarListener wpl) {
            super(wdActivity, wpl);
        }
        
        @Override
        protected long execTask() {
            try {
                if(isCancelled.get()) {
                    mWdActivity.status = GlobalConstant.WdActivityStatus.CANCELED;
                    mWdActivity.downloadStatus = GlobalConstant.WdActivityStatus.CANCELED;
                    mWdActivity.uploadStatus = GlobalConstant.WdActivityStatus.CANCELED;
                    mWdActivity.errorCode = -1;
                    mWdFileManager.getDatabaseAgent().update(mWdActivity);
                    return -1L;
                }

                if(mWdActivity != null){
                    WdFile wdFile = mWdActivity.getWdFile();
                    wdFile.activityType = mWdActivity.activityType;
                    if (wdFile != null) {
                        // For a file, the record is stored with size 0 and the real size is
                        // restored in memory only; the database row keeps 0 until a later update.
                        if(!wdFile.isFolder){
                            mWdActivity.size = 0;
                            mWdFileManager.getDatabaseAgent().update(mWdActivity);
                            mWdActivity.size = wdFile.size;
                        }
                        
                        WdFileSystem wdFileSystem = mWdFileManager.getWdFileSystem(mWdActivity.getDevice());
                        
                        /** if this activity is move and also move source is read only, then return*/
                        if (StringUtils.isEquals(mWdActivity.activityType, "Cut") && wdFileSystem.isReadOnly(mWdActivity.fullPath)){
                            // The source must be writable for a Cut, and the destination always. A
                            // 403 sends the task to the ResponseException handler.
                            throw new ResponseException(403);
                        }
                        
                        if (mWdFileManager.getMoveFileSystem(mWdActivity.getUploadDevice()).isReadOnly(mWdActivity.uploadPath)){
                            throw new ResponseException(403);
                        }
                        
                        // While this flag is true, cleanTaskQueue and stopAndClear flag the task
                        // cancelled, and verifyAndGenerateMove receives isCancelled so it can
                        // abort the walk.
                        isProcessingParserTree.set(true);
                        WdActivity wdActivity = mWdFileManager.verifyAndGenerateMove(mWdActivity,
                                isCancelled, false);
                        // A stop, a cancel or a null tree returns -1.
                        if (checkStopped() || isCancelled.get() || wdActivity == null) {
                            return -1L;
                        }
                        
                        isProcessingParserTree.set(false);
                        
                        //whether the activity size exceed the device capacity
                        if(isMoveSizeExceedDeviceLimit(wdActivity)){
                            return 0L;
                        }
            
                        wdActivity.status = GlobalConstant.WdActivityStatus.IN_PROGRESS;
                        // The root becomes its own root parent, and the source WdFile's object ids
                        // are copied onto it before the row is saved.
                        wdActivity.rootParentId = wdActivity.id;
                        wdActivity.objectId = wdFile.objectId;
                        wdActivity.parentObjectId = wdFile.parentObjectId;
                        wdActivity.uploadPathObjectId = wdFile.uploadPathObjectId;
                        /** save to DB and add to run list */
                        mWdFileManager.getDatabaseAgent().update(wdActivity);
                        // Queuing goes through the file manager, not through addTask directly.
                        mWdFileManager.addTask(wdActivity);
                    }
                }
            } catch (ResponseException e) {
                Log.e(tag, "AssignMoveTask", e);
                mWdActivity.errorCode = e.getStatusCode();
                mWdActivity.status = GlobalConstant.WdActivityStatus.FAILED;
                mWdActivity.downloadStatus = GlobalConstant.WdActivityStatus.FAILED;
                mWdActivity.uploadStatus = GlobalConstant.WdActivityStatus.FAILED;
                mWdFileManager.getDatabaseAgent().update(mWdActivity);
                // The failure is recorded, but the method still returns 0, since the return value
                // of getFailed is not used here.
                getFailed(mWdActivity, e.getStatusCode(),null);
            }  catch (Exception e) {
                return getFailed(mWdActivity, 0, null);
            }
            return 0;
        }
        
        /**
         * check if the activity file size exceed the file limit and device capacity
         * if moving file size exceed device capacity, then remove the parent activity
         */
        private boolean isMoveSizeExceedDeviceLimit(WdActivity wdActivity) {
            // Returns true, and removes the activity, when its size cannot go to the destination
            // device. SkyDrive caps files at 100 × 1024 × 1024 = 104,857,600 bytes and Dropbox at
            // 1,073,741,824. Baidu Netdisk, Box and Google Drive check free space only. A Dropbox
            // source moving to an isOrionDevice() device is refused above 524,288,000 bytes, and
            // other devices use hasFileLimit.
            boolean ret = false;
            try {
                Device device = wdActivity.getUploadDevice();
                if (device != null) {
                    /** hard code: get the file size limit according to cloud type */
                    if (device.isSkyDrive()) {
                        /** SkyDrive */
                        long sizeLimit = 100 * 1024 * 1024;
                        // At or over the cap fails on the cap; below it, a size over the free
                        // space fails on space. Example: 150,000,000 bytes exceeds 104,857,600 and
                        // gets CHECK_UPLOAD_LIMIT_SIZE.
                        if (wdActivity.size >= sizeLimit) {
                            wdActivity.errorCode = GlobalConstant.StatusCodeConstant.CHECK_UPLOAD_LIMIT_SIZE;//file size exceeds limit for this device
                            ret = true;
                        } else {
                            long unusedSpace = mWdFileManager.getUnusedSpace(device);
                            if (wdActivity.size > unusedSpace) {
                                wdActivity.errorCode = GlobalConstant.StatusCodeConstant.CHECK_NO_ENOUGH_SPACE;//insufficient space at the device
                                ret = true;
                            }
                        }
                    } else if (device.isDropbox()) {
                        /** Dropbox */
                        long sizeLimit = 1024L * 1024 * 1024;
                        if (wdActivity.size >= sizeLimit) {
                            wdActivity.errorCode = GlobalConstant.StatusCodeConstant.CHECK_UPLOAD_LIMIT_SIZE;//file size exceeds limit for this device
                            ret = true;
                        } else {
                            long unusedSpace = mWdFileManager.getUnusedSpace(device);
                            if (wdActivity.size > unusedSpace) {
                                wdActivity.errorCode = GlobalConstant.StatusCodeConstant.CHECK_NO_ENOUGH_SPACE;//insufficient space at the device
                                ret = true;
                            }
                        }
                    } else if (device.isBaiduNetdisk()) {
                        /** BaiduNetdisk */
                        long unusedSpace = mWdFileManager.getUnusedSpace(device);
                        if (wdActivity.size > unusedSpace) {
                            wdActivity.errorCode = GlobalConstant.StatusCodeConstant.CHECK_NO_ENOUGH_SPACE;//insufficient space at the device
                            ret = true;
                        }
                    } else if (device.isBox() || device.isGoogleDrive()) {
                        /** Box or GoogleDrive */
                        long unusedSpace = mWdFileManager.getUnusedSpace(device) ;
                        if (wdActivity.size > unusedSpace) {
                            wdActivity.errorCode = GlobalConstant.StatusCodeConstant.CHECK_NO_ENOUGH_SPACE;//insufficient space at the device
                            ret = true;
                        }
                    } else if (wdActivity.getDevice().isDropbox() && device.isOrionDevice()
                            && wdActivity.size > 50L * 1024 * 1024 * 10) {
                        /** cross dropbox->orion move
                         * the temp cache size limited to 50*10M*/
                        wdActivity.errorCode = GlobalConstant.StatusCodeConstant.CHECK_LARGER_UPLOAD;
                        ret = true;
                    } else {
                        /** other devices */
                        if (hasFileLimit(mWdFileManager, device, wdActivity)) {
                            /** file exceeds limit for this file system */
                            wdActivity.errorCode = GlobalConstant.StatusCodeConstant.CHECK_UPLOAD_LIMIT_SIZE;
                            ret = true;
                        }
                    }

                    // Listeners are warned. The generated child records are deleted only when
                    // deleting the root row succeeds. Exceptions are logged, and ret keeps the
                    // value reached before them.
                    if (ret) {
                        /** if failed to move, send notification and remove from quene*/
                        onWarning(wdActivity);
                        if (mDatabaseAgent.delete(wdActivity)) {
                            mDatabaseAgent.deleteGenerateMoveWdActivity(wdActivity);
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(tag, "check move size exception ", e);
            }
            return ret;
        }
    }
    
    /**
     * Expands an ASSIGNED Upload. A folder is walked into child upload records by
     * verifyAndGenerateFolderUpload; a file is used as it is. After the size check, the root is
     * marked IN_PROGRESS and handed to the file manager to be queued.
     */
    public class AssignUploadTask extends WdActivityTask {
        
        public AssignUploadTask(WdActivity wdActivity, WdProgressBarListener wpl) {
            super(wdActivity, wpl);
        }

        @Override
        protected long execTask() {
            try {
                if (isCancelled.get()) {
                    /** 
                     * if this activity is cancel, then return 
                     * user cancel the activity before it is completed, 
                     * finish the activity to make sure the internal framework works in good state   
                     */
                    mWdActivity.status = GlobalConstant.WdActivityStatus.CANCELED;
                    mWdActivity.downloadStatus = GlobalConstant.WdActivityStatus.CANCELED;
                    mWdActivity.uploadStatus = GlobalConstant.WdActivityStatus.CANCELED;
                    mWdActivity.errorCode = -1;
                    mWdFileManager.getDatabaseAgent().update(mWdActivity);
                    return -1L;
                }
                
                if(mWdActivity != null){
                    WdFile wdFile = mWdActivity.getWdFile();
                    wdFile.activityType = "Upload";
                    
                    if (wdFile != null) {
                        String downloadPath = wdFile.downloadPath;
                        if (mWdActivity.isFolder) {
                            // Tree parsing flag: lets cleanTaskQueue and stopAndClear cancel the
                            // walk.
                            isProcessingParserTree.set(true);
                            WdActivity wdActivity = mWdFileManager.verifyAndGenerateFolderUpload(
                                    mWdActivity, downloadPath, isCancelled);
                            if(checkStopped() || isCancelled.get() || wdActivity == null){
                                return -1L;
                            }
                            
                            isProcessingParserTree.set(false);
                            
                            // Size checks use the generated root for folders and the activity
                            // itself for files.
                            if(isUploadSizeExceedLimit(wdActivity)){
                                return 0L;
                            }
                            /** add the upload activity to DB and ready to be executed*/
                            wdActivity.status = GlobalConstant.WdActivityStatus.IN_PROGRESS;
                            wdActivity.rootParentId = wdActivity.id;
                            mWdFileManager.getDatabaseAgent().update(wdActivity);
                            mWdFileManager.addTask(wdActivity);
                        } else {
                            if(isUploadSizeExceedLimit(mWdActivity)){
                                return 0L;
                            }
                            /** add the upload activity to DB and ready to be executed*/
                            mWdActivity.status = GlobalConstant.WdActivityStatus.IN_PROGRESS;
                            mWdActivity.rootParentId = mWdActivity.id;
                            mWdFileManager.getDatabaseAgent().update(mWdActivity);
                            mWdFileManager.addTask(mWdActivity);
                         }
                    }
                }
            } catch (ResponseException e) {
                Log.e(tag, "AssignUploadTask", e);
                mWdActivity.errorCode = e.getStatusCode();
                mWdActivity.status = GlobalConstant.WdActivityStatus.FAILED;
                mWdActivity.downloadStatus = GlobalConstant.WdActivityStatus.FAILED;
                mWdActivity.uploadStatus = GlobalConstant.WdActivityStatus.FAILED;
                mWdFileManager.getDatabaseAgent().update(mWdActivity);
                getFailed(mWdActivity, e.getStatusCode(),null);
            } catch (Exception e) {
                return getFailed(mWdActivity, 0, null);
            }
            return 0L;
        }

        /**
         * check if the activity file size exceed the file limit
         */
        private boolean isUploadSizeExceedLimit(WdActivity wdActivity) {
            // Same rules as the move check, with two differences: Box also has a per-file cap
            // stored in the device's localUUID (-1 means none), and there is no Dropbox-to-device
            // rule. On a failure, the generated upload records are deleted.
            boolean ret = false;
            try {
                Device device = wdActivity.getUploadDevice();
                if (device != null) {
                    /** hard code: get the file size limit according to cloud type */
                    if (device.isSkyDrive()) {
                        /** SkyDrive */
                        long sizeLimit = 100 * 1024 * 1024;
                        if (wdActivity.size >= sizeLimit) {
                            wdActivity.errorCode = GlobalConstant.StatusCodeConstant.CHECK_UPLOAD_LIMIT_SIZE;//file size exceeds limit for this device
                            ret = true;
                        } else {
                            long unusedSpace = mWdFileManager.getUnusedSpace(device);
                            if (wdActivity.size > unusedSpace) {
                                wdActivity.errorCode = GlobalConstant.StatusCodeConstant.CHECK_NO_ENOUGH_SPACE;//insufficient space at the device
                                ret = true;
                            }
                        }
                    } else if (device.isDropbox()) {
                        /** Dropbox */
                        long sizeLimit = 1024L * 1024 * 1024;
                        if (wdActivity.size >= sizeLimit) {
                            wdActivity.errorCode = GlobalConstant.StatusCodeConstant.CHECK_UPLOAD_LIMIT_SIZE;//file size exceeds limit for this device
                            ret = true;
                        } else {
                            long unusedSpace = mWdFileManager.getUnusedSpace(device);
                            if (wdActivity.size > unusedSpace) {
                                wdActivity.errorCode = GlobalConstant.StatusCodeConstant.CHECK_NO_ENOUGH_SPACE;//insufficient space at the device
                                ret = true;
                            }
                        }
                    } else if (device.isBaiduNetdisk()) {
                        /** BaiduNetdisk */
                        long unusedSpace = mWdFileManager.getUnusedSpace(device);
                        if (wdActivity.size > unusedSpace) {
                            wdActivity.errorCode = GlobalConstant.StatusCodeConstant.CHECK_NO_ENOUGH_SPACE;//insufficient space at the device
                            ret = true;
                        }
                    } else if (device.isBox()) {
                        /** Box */
                        long unusedSpace = mWdFileManager.getUnusedSpace(device);
                        long maxUploadSize = Long.valueOf(device.localUUID);
                        if (maxUploadSize != -1L  && wdActivity.size >= maxUploadSize) {
                            wdActivity.errorCode = GlobalConstant.StatusCodeConstant.CHECK_UPLOAD_LIMIT_SIZE;// file size exceeds limit for this device
                            ret = true;
                        } else if (wdActivity.size > unusedSpace) {
                            wdActivity.errorCode = GlobalConstant.StatusCodeConstant.CHECK_NO_ENOUGH_SPACE;//insufficient space at the device
                            ret = true;
                        }
                    } else if(device.isGoogleDrive()){
                        /** GoogleDrive */
                        long unusedSpace = mWdFileManager.getUnusedSpace(device) ;
                        if (wdActivity.size > unusedSpace) {
                            wdActivity.errorCode = GlobalConstant.StatusCodeConstant.CHECK_NO_ENOUGH_SPACE;//insufficient space at the device
                            ret = true;
                        }
                    } else {
                        /** other devices */
                        if(hasFileLimit(mWdFileManager, device, wdActivity)) {
                            /** The device has the file size limit*/
                            wdActivity.errorCode = GlobalConstant.StatusCodeConstant.CHECK_UPLOAD_LIMIT_SIZE;//file size exceeds limit for this device
                            ret = true;
                        }
                    }
                    if (ret) {
                        onWarning(wdActivity);
                        mDatabaseAgent.deleteGenerateUploadWdActivity(wdActivity);
                    }
                }
            } catch (Exception e) {
                Log.e(tag, "check upload size limit exception ", e);
            }
            return ret;
        }
    }


	/**
	 * Expands an ASSIGNED Save as. When the source is already downloaded, a folder has its stored
	 * children re-pointed at the save-as path and queued, and a file is queued at the tail for a
	 * local copy. Otherwise the tree is built through verifyAndGenerateSaveAs and queued by the
	 * file manager.
	 */
	public class AssignSaveAsTask extends WdActivityTask {

		public AssignSaveAsTask(WdActivity activity, WdProgressBarListener listener) {
			super(activity, listener);
		}

		@Override
		protected long execTask() {
			try {
				if (isCancelled.get()) {
					mWdActivity.status = GlobalConstant.WdActivityStatus.CANCELED;
		            mWdActivity.downloadStatus = GlobalConstant.WdActivityStatus.CANCELED;
		            mWdActivity.uploadStatus = GlobalConstant.WdActivityStatus.CANCELED;
                    mWdActivity.errorCode = -1;
					mWdFileManager.getDatabaseAgent().update(mWdActivity);
					return -1L;
				}
				if(mWdActivity != null) {
				    // SAVE_AS_DOWNLOADED means the data is already local, so no tree walk against
				    // the device is needed.
				    if(mWdActivity.uploadStatus == GlobalConstant.WdActivityStatus.SAVE_AS_DOWNLOADED){
	                    WdActivity folderSaveAs = mDatabaseAgent.getWdActivitySaveAs(mWdActivity.getDevice().id, mWdActivity.fullPath, mWdActivity.downloadPath);
	                    if(folderSaveAs == null){
	                        return 0;
	                    }
	                    folderSaveAs.status = GlobalConstant.WdActivityStatus.IN_PROGRESS;
	                    if (mWdActivity.isFolder) {
	                        saveChildren(mWdActivity);
	                        folderSaveAs.downloadStatus = GlobalConstant.WdActivityStatus.COMPLETED;
	                        folderSaveAs.uploadStatus = GlobalConstant.WdActivityStatus.COMPLETED;
	                        mDatabaseAgent.update(folderSaveAs);
	                    } else {
	                        folderSaveAs.downloadStatus = GlobalConstant.WdActivityStatus.IN_PROGRESS;
	                        folderSaveAs.uploadStatus = GlobalConstant.WdActivityStatus.SAVE_AS_DOWNLOADED;
	                        mDatabaseAgent.update(folderSaveAs);
	                        addLastTask(folderSaveAs);
	                    }
	                } else {
    					WdFile wdFile = mWdActivity.getWdFile();
    		            wdFile.activityType = "Save as";
    					if(wdFile != null) {
    						// store the activity with size 0 first
    						if (!wdFile.isFolder) {
    							// Same temporary zero size as in the other Assign tasks: stored as
    							// 0, restored to the real size in memory.
    							mWdActivity.size = 0;
    							mWdFileManager.getDatabaseAgent().update(mWdActivity);
    							mWdActivity.size = wdFile.size;
    						}
    						String mSaveAsPath = mWdActivity.downloadPath;
    						isProcessingParserTree.set(true);
    						// verifyAndGenerateSaveAs receives isCancelled and the target path. A
    						// stop returns -1 before the result is used.
    						WdActivity wdActivity = mWdFileManager.verifyAndGenerateSaveAs(wdFile, mSaveAsPath, isCancelled);
                        	if(!checkStopped()){
                                if(isCancelled.get() || wdActivity == null) {
                                    return -1L;
                                }
                        		isProcessingParserTree.set(false);
                        		wdActivity.status = GlobalConstant.WdActivityStatus.IN_PROGRESS;
                        		wdActivity.rootParentId = wdActivity.id;
                                mWdFileManager.getDatabaseAgent().update(wdActivity);
                                mWdFileManager.addTask(wdActivity);
                        	} else {
                        		return -1L;
                        	}
    					}
					}
				}
			}  catch (ResponseException e) {
				// Logged under the AssignDownloadTask label. The record is marked FAILED, and the
				// method still returns 0.
				Log.e(tag, "AssignDownloadTask", e);
				mWdActivity.errorCode = e.getStatusCode();
				mWdActivity.status = GlobalConstant.WdActivityStatus.FAILED;
	            mWdActivity.downloadStatus = GlobalConstant.WdActivityStatus.FAILED;
	            mWdActivity.uploadStatus = GlobalConstant.WdActivityStatus.FAILED;
				mWdFileManager.getDatabaseAgent().update(mWdActivity);
				getFailed(mWdActivity, e.getStatusCode(), null);
			} catch (Exception e) {
				return getFailed(mWdActivity, 0, null);
			}
			return 0L;
		}

        /**
         * Recursively turns the stored children of a downloaded folder into Save as activities
         * under activity.downloadPath. Subfolders get their directories created and are recursed
         * into; files are queued at the tail. A folder with no children only gets its directory
         * created, and a failure to create it fails the root task.
         */
        public void saveChildren(WdActivity activity) {
		    // Children are looked up by activity.id, which is why each subfolder's id is set to
		    // its Download id before the recursion.
		    List<WdActivity> children = mDatabaseAgent.getFolderChildrenById(activity.getDevice(), activity.id);
	        if(children != null) {
	            if(children.size() > 0) {
    	            for(WdActivity child : children) {
    	                if(child == null) {
    	                    Log.w(tag, "child is null!!!");
    	                    continue;
    	                }
    	                // Example: for folder /share/photos saved to /sdcard/out/photos, child
    	                // /share/photos/trip/a.jpg gets downloadPath
    	                // /sdcard/out/photos/trip/a.jpg.
    	                child.rootParentId = activity.rootParentId;
                        // Both paths are quoted, so the first occurrence of fullPath is replaced
                        // literally by downloadPath whatever characters the paths hold.
                        child.downloadPath = child.fullPath.replaceFirst(Pattern.quote(activity.fullPath), Matcher.quoteReplacement(activity.downloadPath));
                        child.uploadStatus = GlobalConstant.WdActivityStatus.SAVE_AS_DOWNLOADED;
                        child.activityType = "Save as";
                        // The parent id is rebuilt from the parent paths on both sides so the
                        // child links to its save-as parent, and the child's own id is then
                        // regenerated from its new fields.
                        child.parentId = WdActivity.generateSaveAsWdActivityId(child.getDevice().id, FileUtils.getParent(child.fullPath), FileUtils.getParent(child.downloadPath), "Save as");
                        child.reGenerateId();
                        // A folder needs no transfer and is COMPLETED at once. Files start
                        // IN_PROGRESS with SAVE_AS_DOWNLOADED, so the save-as task copies them
                        // instead of downloading.
                        if(child.isFolder){
                            child.downloadStatus = GlobalConstant.WdActivityStatus.COMPLETED;
                        } else {
                            child.downloadStatus = GlobalConstant.WdActivityStatus.IN_PROGRESS;
                        }
                        mWdFileManager.getWdFileSystem(mWdActivity.getDevice()).addToWdActivity(child);
                        if(child.isFolder){
                            File file = new File(child.downloadPath);
                            if(!file.exists()) file.mkdirs();
                            child.id = WdActivity.generateWdActivityId(child.getDevice().id, child.fullPath, "Download");
                            saveChildren(child);
                        } else {
                            addLastTask(child);
                        }  
    	            }
	            } else {
	                File file = new File(activity.downloadPath);
	                if(!file.exists()){
	                    if(!file.mkdirs()){
                            getFailed(mWdActivity, 0, null);
                        }
	                }
	            }
	        }
        }
	}

    /**
     * Expands an ASSIGNED Download. It stores a file record with size 0 first, builds the clip
     * tree with verifyAndGenerateClip while flagged as tree parsing, then marks the root
     * IN_PROGRESS and hands it to the file manager.
     */
    public class AssignDownloadTask extends WdActivityTask {

        public AssignDownloadTask(WdActivity activity, WdProgressBarListener listener) {
            super(activity, listener);
        }

        @Override
        protected long execTask() {
            try {
                if (isCancelled.get()) {
                    mWdActivity.status = GlobalConstant.WdActivityStatus.CANCELED;
                    mWdActivity.downloadStatus = GlobalConstant.WdActivityStatus.CANCELED;
                    mWdActivity.uploadStatus = GlobalConstant.WdActivityStatus.CANCELED;
                    mWdActivity.errorCode = -1;
                    mWdFileManager.getDatabaseAgent().update(mWdActivity);
                    return -1L;
                }
                if(mWdActivity != null) {
                    WdFile wdFile = mWdActivity.getWdFile();
                    wdFile.activityType = "Download";
                    if(wdFile != null) {
                        if (!wdFile.isFolder) {
                            mWdActivity.size = 0;
                            mWdFileManager.getDatabaseAgent().update(mWdActivity);
                            mWdActivity.size = wdFile.size;
                        }
                        isProcessingParserTree.set(true);
                        WdActivity wdActivity = mWdFileManager.verifyAndGenerateClip(wdFile, isCancelled, false);
                        if(!checkStopped()){
                            if(isCancelled.get() || wdActivity == null) {
                                return -1L;
                            }
                            isProcessingParserTree.set(false);
                            wdActivity.status = GlobalConstant.WdActivityStatus.IN_PROGRESS;
                            wdActivity.rootParentId = wdActivity.id;
                            mWdFileManager.getDatabaseAgent().update(wdActivity);
                            mWdFileManager.addTask(wdActivity);
                        } else {
                            return -1L;
                        }
                    }
                }
            }  catch (ResponseException e) {
                Log.e(tag, "AssignDownloadTask", e);
                mWdActivity.errorCode = e.getStatusCode();
                mWdActivity.status = GlobalConstant.WdActivityStatus.FAILED;
                mWdActivity.downloadStatus = GlobalConstant.WdActivityStatus.FAILED;
                mWdActivity.uploadStatus = GlobalConstant.WdActivityStatus.FAILED;
                mWdFileManager.getDatabaseAgent().update(mWdActivity);
                getFailed(mWdActivity, e.getStatusCode(), null);
            } catch (Exception e) {
                return getFailed(mWdActivity, 0, null);
            }
            return 0L;
        }
    }

    /**
     * Sums the size of a pending selection and prepares an activity for each item. It then decides
     * whether to queue the items now, hold them for confirmation on a mobile network, or refuse a
     * large Dropbox move. The selection comes from the file manager's total-size list under this
     * activity's id, and that entry is removed when the task ends.
     */
    public class GetTotalSizeTask extends WdActivityTask {

        public GetTotalSizeTask(WdActivity activity, WdProgressBarListener listener) {
            super(activity, listener);
        }

        @SuppressWarnings("rawtypes")
        @Override
        protected long execTask() {
            String extraId = null;
            String uploadPath = "";
            boolean isMove = false;
            List<WdActivity> wdActivitiesTaskList = null;
            // totalSizeList holds the selected files; saveSpaceList is the file manager's list of
            // tasks held for confirmation.
            List<WdFile> totalSizeList = mWdFileManager.getTotalSizeList(mWdActivity.id);
            List saveSpaceList = mWdFileManager.getAssignTaskList();
            List<WdActivity> saveTaskList = null;
            boolean isNeedContinue = true;
            WdFileSystem wdFileSystem;
            // -1 means no folder size error. It is set only when the selection is a single item.
            int errorCode = -1;
           try {
                if(totalSizeList != null) { 
                    if(!totalSizeList.isEmpty() && totalSizeList.size() > 0) {
                        onTaskCountUpdate(totalSizeList.size(), null);
                        long total = 0;
                        // folderSize keeps the size of the most recent folder. The move checks
                        // below read it for the current item, and it is reset to -1 when that item
                        // is rejected.
                        long folderSize = -1;
                        if (mWdActivity.isMove()) {
                            isMove = true;
                            uploadPath = mWdActivity.uploadPath;
                            extraId =  mWdActivity.uploadPathObjectId;
                        }
                        saveTaskList = new ArrayList<WdActivity>();
                        WdActivity tempWdActivity;
                        // getWdFileSystem(null) supplies the file system used to compute folder
                        // sizes.
                        wdFileSystem = mWdFileManager.getWdFileSystem(null);
                        if(wdFileSystem != null) {
                            for (WdFile wdFile : totalSizeList) {
                                if (wdFile.isFolder) {
                                    try {
                                        folderSize = wdFileSystem.getFolderSize(wdFile);
                                        total += folderSize;
                                        WDAnalytics.logEvent("FolderDownload");
                                    } catch (ResponseException e) {
                                        Log.e(tag, "get folder size exception: " + e.getMessage(), e);
                                        // A folder size error on a one-item selection is
                                        // remembered, and for a Save as it fails the task. In a
                                        // larger selection, the folder simply adds nothing to the
                                        // total.
                                        if(totalSizeList.size() == 1) {
                                            errorCode = e.getStatusCode();
                                        }
                                    }
                                } else {
                                    total += wdFile.size;
                                }
                                isNeedContinue = true;
                                // How the activity is found depends on the type: a Download asks
                                // the WdFile, a Save as or a move looks up the stored record by
                                // its generated id, and other types get none.
                                if(StringUtils.isEquals(mWdActivity.activityType, "Download")) {
                                    tempWdActivity = wdFile.getWdActivityDownload();
                                } else if(StringUtils.isEquals(mWdActivity.activityType, "Save as")) {
                                    String taskId = WdActivity.generateSaveAsWdActivityId(wdFile.getDevice().id, wdFile.fullPath, wdFile.downloadPath, wdFile.activityType);
                                    tempWdActivity = mDatabaseAgent.getWdActivityById(wdFile.getDevice(), taskId);
                                    if(totalSizeList.size() == 1 && errorCode != -1) {
                                        if (tempWdActivity == null) {
                                            return getFailed(mWdActivity, errorCode, null);
                                        }
                                        tempWdActivity.errorCode = errorCode;
                                        tempWdActivity.status = GlobalConstant.WdActivityStatus.FAILED;
                                        tempWdActivity.downloadStatus = GlobalConstant.WdActivityStatus.FAILED;
                                        tempWdActivity.uploadStatus = GlobalConstant.WdActivityStatus.FAILED;
                                        mWdFileManager.getDatabaseAgent().update(tempWdActivity);
                                        return getFailed(tempWdActivity, errorCode, null);
                                    }
                                } else if (isMove) {
                                    String taskId = WdActivity.generateMoveWdActivityId(wdFile.getDevice().id, DeviceManager.getInstance().getGuestDevice().getId(), wdFile.fullPath, uploadPath + wdFile.name, mWdActivity.activityType);
                                    tempWdActivity = mDatabaseAgent.getWdActivityById(wdFile.getDevice(), taskId);
                                    Log.d(tag,"get move task: " + tempWdActivity);
                                } else {
                                    tempWdActivity = null;
                                }
                                // Items whose record is CANCELED are skipped entirely.
                                if (tempWdActivity == null || tempWdActivity.status != GlobalConstant.WdActivityStatus.CANCELED) {
                                    if(tempWdActivity != null){
                                        // A found activity is reset to ASSIGNED with both
                                        // transfers IN_PROGRESS, so its Assign task expands it
                                        // once it is queued.
                                        tempWdActivity.status = GlobalConstant.WdActivityStatus.ASSIGNED;
                                        tempWdActivity.downloadStatus = GlobalConstant.WdActivityStatus.IN_PROGRESS;
                                        tempWdActivity.uploadStatus = GlobalConstant.WdActivityStatus.IN_PROGRESS;
                                        tempWdActivity.mDatabaseAgent = mWdFileManager.getDatabaseAgent();
                                        if (isMove) {
                                            Device tempDevice = DeviceManager.getInstance().getGuestDevice();
                                            // Without a guest device, a move item is skipped.
                                            if(tempDevice == null) continue;
                                            tempWdActivity.setUploadDevice(tempDevice);
                                            tempWdActivity.uploadPathObjectId = extraId;
                                            if(tempWdActivity.isFolder) {
                                                if(!tempDevice.isOrionDevice()) {
                                                    // A folder moved to a device that is not
                                                    // isOrionDevice() must fit in its free space. For an
                                                    // isOrionDevice() device, a folder of
                                                    // Integer.MAX_VALUE bytes or more is passed through
                                                    // hasFileLimit. Rejected items are warned, deleted,
                                                    // and their size taken back out of the total.
                                                    if(folderSize > mWdFileManager.getUnusedSpace(tempDevice)) {
                                                        tempWdActivity.errorCode = GlobalConstant.StatusCodeConstant.CHECK_NO_ENOUGH_SPACE;
                                                        total = total - folderSize;
                                                        folderSize = -1;
                                                        onWarning(tempWdActivity);
                                                        isNeedContinue = false;
                                                        mDatabaseAgent.delete(tempWdActivity);
                                                    }
                                                } else {
                                                    if (folderSize >= Integer.MAX_VALUE) {
                                                        WdActivity testAct = new WdActivity();
                                                        testAct.size = folderSize;
                                                        if (hasFileLimit(mWdFileManager, tempDevice, testAct)) {
                                                            total = total - folderSize;
                                                            folderSize = -1;
                                                            tempWdActivity.errorCode = GlobalConstant.StatusCodeConstant.CHECK_UPLOAD_LIMIT_SIZE;
                                                            onWarning(tempWdActivity);
                                                            isNeedContinue = false;
                                                            mDatabaseAgent.delete(tempWdActivity);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        if (isNeedContinue) {
                                            saveTaskList.add(tempWdActivity);
                                        }
                                    } else {
                                        // resume queued activities
                                        try{
                                            // When no activity was found for an item, the stored
                                            // activity list is replayed instead. Cancelled
                                            // records, and local records other than Upload, are
                                            // skipped. ASSIGNED records go to the head and the
                                            // rest to the tail.
                                            wdActivitiesTaskList = mDatabaseAgent.getWdActivityTaskList();
                                            if(wdActivitiesTaskList != null && wdActivitiesTaskList.size() != 0 && !wdActivitiesTaskList.isEmpty()) {
                                                for(WdActivity wdActivity : wdActivitiesTaskList){
                                                    if(wdActivity.status == GlobalConstant.WdActivityStatus.CANCELED
                                                            || !(wdActivity.isLocalFile() && StringUtils.isEquals("Upload", wdActivity.activityType)
                                                            || (!wdActivity.isLocalFile()))) continue;
                                                    if(wdActivity.status == GlobalConstant.WdActivityStatus.ASSIGNED){
                                                        // activities being added go first
                                                        addFirstTask(wdActivity);
                                                    } else {
                                                        addLastTask(wdActivity);
                                                    }
                                                }
                                            }
                                        }catch (Exception e) {
                                            Log.e(tag, e.getMessage(), e);
                                        }
                                    }
                                }
                            }
                        }
                        // 500 * 1024 * 1024 is 524,288,000 bytes and 1024 * 1024 * 10 is
                        // 10,485,760; both fit in int. The Dropbox check, for a move only (a
                        // download has no upload device), wins, and then the prepared tasks are
                        // neither held nor queued.
                        if (mWdActivity.getDevice().isDropbox() && isMove &&
                                mWdActivity.getUploadDevice().isOrionDevice() &&
                                total > 500 * 1024 * 1024) {
                            mWdActivity.errorCode = GlobalConstant.StatusCodeConstant.CHECK_LARGER_UPLOAD;
                            onWarning(mWdActivity);
                        } else if(mWdFileManager.isMobileNetwork() && total > 1024 * 1024 *10){
                            // on a mobile network keep the tasks until the user confirms
                            if(saveSpaceList != null){
                                // The held list replaces any earlier one, and listeners are warned
                                // with CHECK_TOTAL_SIZE. Nothing is queued in this branch.
                                saveSpaceList.clear();
                                saveSpaceList.addAll(saveTaskList);
                                mWdActivity.errorCode = GlobalConstant.StatusCodeConstant.CHECK_TOTAL_SIZE;
                                onWarning(mWdActivity);
                            }                          
                        } else {
                            // Otherwise each prepared activity is stored and queued at the head.
                            // Since each one goes first, the last in the list ends up in front. A
                            // REFRESH_LIST warning follows.
                            for(WdActivity wdAct : saveTaskList) {
                                mWdFileManager.getDatabaseAgent().insertOrUpdateWdActivity(wdAct);
                                addFirstTask(wdAct);
                            }
                            mWdActivity.errorCode = GlobalConstant.StatusCodeConstant.REFRESH_LIST;
                            onWarning(mWdActivity);
                        }
                    }
                }
            } catch(Exception e) {
                Log.e(tag,"GetTotalSizeTask", e);
                // Any exception drops the held list and ends the task with 0.
                saveSpaceList.clear();
                return 0L;
            } finally {
                // On every exit, including the early failures, the lists are cleared and the
                // total-size entry is removed.
                if(saveTaskList != null) saveTaskList.clear();
                if(totalSizeList != null) totalSizeList.clear();
                mWdFileManager.removeTotalSizeList(mWdActivity.id);
            }
            return 0L; 
        }
        
    }
    
    /**
     * Renames a file or folder, checking first for a clashing file, and updates the activities
     * linked to it.
     */
    private class WdActivityRenameTask extends WdActivityTask {

		public WdActivityRenameTask(WdActivity activity, WdProgressBarListener listener) {
			super(activity, listener);
		}

        /**
         * Local devices are renamed only in the database; no remote call and no destination check
         * is made for them.
         */
        private boolean isLocalDevice(Device device) {
			return device != null && device.isLocalDevice();
		}

        /**
         * Uses a copy, activity, for failure records, and turns mWdActivity into the final Rename
         * record. The order is: prepare the download records, run the remote rename, store the
         * Rename record, move the view record, then point the download and child records at the
         * new path.
         */
        @Override
        protected long execTask() {
            WdActivity activity = new WdActivity();
            try {
                mWdActivity.copyTo(activity);
                String fullPath = mWdActivity.fullPath;
                String newParentFullpath = mWdActivity.uploadRootParentFullpath;
                String newName = mWdActivity.name;
                String destPath = FileUtils.getPath(fullPath) + newName;
                
                activity.fullPath = destPath;
                activity.name = newName;
                
                if (isCancelled.get()) {
                    activity.status = GlobalConstant.WdActivityStatus.CANCELED;
                    activity.errorCode = -1;
                    activity.downloadStatus = GlobalConstant.WdActivityStatus.CANCELED;
                    activity.uploadStatus = GlobalConstant.WdActivityStatus.CANCELED;
                    mWdFileManager.getDatabaseAgent().update(activity);
                    return -1L;
                }
                
                try {
                    WdFile oldWdFile = mWdActivity.getWdFile();
                    String oldPath = mWdActivity.downloadPath;
                    
                    Device dstDevice = mWdActivity.getDevice();
                    String parentId = mWdActivity.parentObjectId;
                    
                    // Without connectivity, only SD card renames may proceed; others fail with
                    // DEVICE_OFFLINE.
                    if (!mWdFileManager.getNetworkManager().hasConnectivity() && !dstDevice.isSDCard()) {
                        activity.downloadStatus = GlobalConstant.WdActivityStatus.FAILED;
                        activity.uploadStatus = GlobalConstant.WdActivityStatus.FAILED;
                        activity.status = GlobalConstant.WdActivityStatus.FAILED;
                        mWdFileManager.getDatabaseAgent().update(activity);
                        return getFailed(activity, GlobalConstant.StatusCodeConstant.DEVICE_OFFLINE, null);
                    }
                    
                    // Fails with ILLEGAL_PARAMETER when both paths are null, the new name is blank
                    // or the device is missing.
                    if (((oldPath == null && fullPath == null) || newName == null || newName.trim().length() == 0
                            || dstDevice == null)) {
                        Log.e(tag, "path or name or wdfile or device is null!!!");
                        return  getFailed(activity, GlobalConstant.StatusCodeConstant.ILLEGAL_PARAMETER, null);
                    }
                    
                    // A new name equal to uploadRootParentFullpath is refused as an existing
                    // destination. The copy is stored FAILED, listeners are warned, and the method
                    // returns 0.
                    if (StringUtils.isEquals(newName, newParentFullpath)) {
                        activity.errorCode = GlobalConstant.StatusCodeConstant.DEST_FILE_EXIST_EXCEPTION;
                        activity.status = GlobalConstant.WdActivityStatus.FAILED;
                        activity.downloadStatus = GlobalConstant.WdActivityStatus.FAILED;
                        activity.uploadStatus = GlobalConstant.WdActivityStatus.FAILED;
                        mDatabaseAgent.update(activity);
                        mWdActivity.errorCode = activity.errorCode;
                        onWarning(mWdActivity);
                        return 0;
                    }
                    
                    // Existence check at the destination, skipped for local devices. A slash is
                    // put between the folder and the name only when the folder part lacks one, and
                    // isOrionDevice() paths are trimmed.
                    boolean isDestFileExist = false;
                    try {
                        if (!isLocalDevice(dstDevice)) {
                            WdFile dstWdFile = new WdFile();
                            dstWdFile.setDevice(dstDevice);
                            dstWdFile.parentObjectId = parentId;
                            dstWdFile.objectId = null;
                            dstWdFile.name = newName;
                            
                            if (FileUtils.getPath(fullPath).endsWith("/")) {
                                dstWdFile.fullPath = FileUtils.getPath(fullPath) + newName;
                            } else {
                                dstWdFile.fullPath = FileUtils.getPath(fullPath) + "/" + newName;
                            }
                            if (dstDevice.isOrionDevice()) {
                                dstWdFile.fullPath = dstWdFile.fullPath.trim();
                            }
                            isDestFileExist = mWdFileManager.checkDestFileExist(dstWdFile);
                        }
                    } catch (ResponseException e) {
                        // A Dropbox status 0 and a 404 both mean the name is free. A network error
                        // fails the task with NETWORK_NOT_ACCESS; any other status fails it with
                        // that status.
                        if (dstDevice != null && dstDevice.isDropbox() && e.getStatusCode() == 0) {
                            Log.i(tag, "There is not a same file in dest folder, you can upload this.");
                            isDestFileExist = false;
                        } else if (e.getStatusCode() != 404) { // Others ResponseException
                            if (e.isNetworkError()) {
                                return getFailed(activity, GlobalConstant.StatusCodeConstant.NETWORK_NOT_ACCESS, null);
                            } else {
                                return getFailed(activity, e.getStatusCode(), null);
                            } 
                        } else {
                            Log.i(tag, "There is not a same file in dest folder, you can upload this.");
                            isDestFileExist = false;
                        }
                    }
                    
                    if (isDestFileExist) {
                        activity.errorCode = GlobalConstant.StatusCodeConstant.DEST_FILE_EXIST_EXCEPTION;
                        activity.status = GlobalConstant.WdActivityStatus.FAILED;
                        activity.downloadStatus = GlobalConstant.WdActivityStatus.FAILED;
                        activity.uploadStatus = GlobalConstant.WdActivityStatus.FAILED;
                        mDatabaseAgent.update(activity);
                        mWdActivity.errorCode = activity.errorCode;
                        onWarning(mWdActivity);
                    } else {
                        try {
                           
                            // For a folder outside Dropbox, existing child Download records are
                            // noted first. A missing Download record for the folder is then
                            // created through verifyAndGenerateClip and marked CANCELED. The found
                            // or created record gets errorCode -5.
                            WdActivity dldWdActivity = oldWdFile.getWdActivityDownload();
                            
                            Map<String, String> childItems = null;
                            if (oldWdFile.isFolder) {
                                if (oldWdFile.mDevice.isDropbox()) {
                                    // Dropbox folders leave the download activity untouched
                                } else {
                                    if (dldWdActivity == null) {
                                        List<WdActivity> childWdActivity = mDatabaseAgent.getWdActivitiesUnderPath(
                                                mWdActivity.getDevice(), mWdActivity.fullPath, "Download");
                                        if (childWdActivity != null && !childWdActivity.isEmpty()) {
                                            childItems = new HashMap<String, String>();
                                            for (WdActivity closw : childWdActivity) {
                                                // Children are keyed by the MD5 of name plus size,
                                                // so a.jpg of 2048 bytes gets the key
                                                // md5("a.jpg2048"). This lets them be recognised
                                                // under the new path, where their full paths differ.
                                                childItems.put(StringUtils.md5(closw.getName() + closw.size), closw.getName());
                                            }
                                        }
                                        try {
                                            // A fresh false flag means this walk cannot be
                                            // cancelled from outside. A failure is logged and
                                            // leaves dldWdActivity null.
                                            dldWdActivity = mWdFileManager.verifyAndGenerateClip(oldWdFile,
                                                    new AtomicBoolean(false), true);
                                        } catch (Exception e) {
                                            Log.d(tag, "verifyAndGenerateClip failed" + e.getMessage());
                                        }
                                        if (dldWdActivity != null) {
                                            dldWdActivity.status = GlobalConstant.WdActivityStatus.CANCELED;
                                        }
                                    }
                                    
                                    if (dldWdActivity != null) {
                                        dldWdActivity.errorCode = -5;
                                        mWdFileManager.getDatabaseAgent().update(dldWdActivity);
                                    }
                                }
                            }
                            
                            mWdActivity.uploadPath = destPath;
                            mWdActivity.name = newName;
                            
                            if (!isLocalDevice(dstDevice)) {
                                // Rename on the remote device
                                mWdFileManager.getWdFileSystem(dstDevice).renameFile(mWdActivity);
                            }
                            
                            // From here mWdActivity describes the renamed item: its path, its
                            // device ids and its sizes from the old WdFile. For Google Drive,
                            // googleNameLength gets the new name length in its suffix, so "3-5"
                            // with the new name notes.txt becomes "3-9".
                            mWdActivity.fullPath = destPath;
                            mWdActivity.deviceId = oldWdFile.getDevice().id;
                            mWdActivity.uploadDeviceId = oldWdFile.getDevice().id;
                            mWdActivity.isFolder = oldWdFile.isFolder;
                            if (mWdActivity.getDevice().isGoogleDrive()) {
                                String origFileNameLength = mWdActivity.googleNameLength;
                                if (!StringUtils.isEmpty(origFileNameLength)) {
                                    int index = origFileNameLength.lastIndexOf("-");
                                    if (index <= 0) {
                                        origFileNameLength = "" + newName.length();
                                    } else {
                                        origFileNameLength = origFileNameLength.substring(0,index) + "-" + newName.length();
                                    }
                                    mWdActivity.googleNameLength = origFileNameLength;
                                } else {
                                    mWdActivity.googleNameLength = "" + newName.length();
                                }
                            }
                            mWdActivity.size = oldWdFile.size;
                            mWdActivity.downloadSize = oldWdFile.size;
                            mWdActivity.uploadSize = oldWdFile.size;
                            // Reads the renamed file back from the device for its new modified
                            // date; on failure the old date is kept.
                            try {
                                WdFile newWdFile = new WdFile();
                                oldWdFile.copyTo(newWdFile);
                                newWdFile.fullPath = mWdActivity.fullPath;
                                newWdFile.name = newName;
                                newWdFile = mWdFileManager.getWdFileSystem(dstDevice).getWdFileFromDevice(newWdFile);
                                if (newWdFile != null) {
                                    oldWdFile.modifiedDate = newWdFile.modifiedDate;
                                    if (dldWdActivity != null) {
                                        dldWdActivity.modifiedDate = newWdFile.modifiedDate;
                                    }
                                }
                                
                            } catch (Exception cloudException) {
                                Log.e(tag, "get new rename file exception ");
                            }
                            mWdActivity.modifiedDate = oldWdFile.modifiedDate;
                            
                            mWdActivity.setDevice(oldWdFile.getDevice());
                            mWdActivity.mDatabaseAgent = oldWdFile.mDatabaseAgent;
                            mWdActivity.parentId = "root";
                            mWdActivity.downloadStatus = GlobalConstant.WdActivityStatus.COMPLETED;
                            mWdActivity.uploadStatus = GlobalConstant.WdActivityStatus.COMPLETED;
                            mWdActivity.status = GlobalConstant.WdActivityStatus.COMPLETED;
                            
                            mWdActivity.activityType = "Rename";
                            // The Rename record's id is built from device, new path, upload path
                            // and type. Its downloadPath is the cache file generated from these
                            // values before the record is stored.
                            mWdActivity.id = WdActivity.generateUploadWdActivityId(mWdActivity.deviceId,
                                    mWdActivity.fullPath, mWdActivity.uploadPath, mWdActivity.activityType);
                            mWdActivity.downloadPath = WdActivityManagerImpl.getInstance().generateCacheFile(mWdActivity)
                                    .getAbsolutePath();
                            mWdFileManager.getWdFileSystem(oldWdFile.getDevice()).addToWdActivity(mWdActivity);
                           
                            // Back to the download type and the original path once the rename activity is stored
                            mWdActivity.activityType = "Download";
                            // Switching back to the Download type and the original path, with
                            // googleNameLength recomputed from the length of
                            // uploadRootParentFullpath, gives the cache path under which the view
                            // record was stored.
                            mWdActivity.fullPath = fullPath;
                            if (mWdActivity.getDevice().isGoogleDrive()) {
                                String origFileNameLength = mWdActivity.googleNameLength;
                                if (!StringUtils.isEmpty(origFileNameLength)) {
                                    int index = origFileNameLength.lastIndexOf("-");
                                    if (index <= 0) {
                                        origFileNameLength = "" + newParentFullpath.length();
                                    } else {
                                        origFileNameLength = origFileNameLength.substring(0,index) + "-" + newParentFullpath.length();
                                    }
                                    mWdActivity.googleNameLength = origFileNameLength;
                                } else {
                                    mWdActivity.googleNameLength = "" + newParentFullpath.length();
                                }
                            }
                            String cachePath = WdActivityManagerImpl.getInstance().generateCacheFile(mWdActivity)
                                    .getAbsolutePath();
                            WdActivity vectorWdActivity = mWdFileManager.getDatabaseAgent().getWdActivityView(cachePath);
                            if (vectorWdActivity != null) {
                                // The view record is re-added under the new name and path with a
                                // cleared id, but only if deleting its old row succeeds.
                                if (mWdFileManager.getDatabaseAgent().delete(vectorWdActivity)) {
                                    vectorWdActivity.name = newName;
                                    vectorWdActivity.fullPath = destPath;
                                    vectorWdActivity.downloadPath = mWdActivity.downloadPath;
                                    vectorWdActivity.id = null;
                                    mWdFileManager.getWdFileSystem(null).addToWdActivity(vectorWdActivity);
                                }
                            }
                            
                            if (dldWdActivity != null) {
                                // The download record is renamed through the file system. The
                                // child records noted earlier are then found again under the new
                                // path by their MD5 keys, reset to completed Download records, and
                                // parented to a matching folder found by Rename or Download
                                // lookup, or else to root.
                                WdActivity renamedWdActivity = mWdFileManager.getWdFileSystem(dstDevice)
                                        .changeRenameWdActivity(dldWdActivity, newName);
                                
                                if (childItems != null && !childItems.isEmpty()) {
                                    List<WdActivity> childWdActivity = mDatabaseAgent.getWdActivitiesUnderPath(dldWdActivity.getDevice(),
                                            destPath, "Rename");
                                    for (WdActivity tmp : childWdActivity) {
                                        if (childItems.containsKey(StringUtils.md5(tmp.getName() + tmp.size))) {
                                            String parentFullpath = FileUtils.getParent(tmp.fullPath);
                                            WdActivity dldParent = mDatabaseAgent.getWdActivityByDeviceFullPathType(
                                                    dldWdActivity.getDevice(), parentFullpath, "Rename");
                                            if (dldParent == null) {
                                                dldParent = mDatabaseAgent.getWdActivityByDeviceFullPathType(
                                                        dldWdActivity.getDevice(), parentFullpath, "Download");
                                            }
                                            
                                            tmp.status = GlobalConstant.WdActivityStatus.COMPLETED;
                                            tmp.activityType = "Download";
                                            tmp.downloadStatus = GlobalConstant.WdActivityStatus.COMPLETED;
                                            // A child is linked to the found parent only if that
                                            // parent is a folder whose own key was among the noted
                                            // children; otherwise it becomes a root item.
                                            if (dldParent != null && dldParent.isFolder) {
                                                if (dldParent != null
                                                        && childItems.containsKey(StringUtils.md5(dldParent.getName()
                                                                + dldParent.size))) {
                                                    tmp.parentId = dldParent.id;
                                                } else {
                                                    tmp.parentId = "root";
                                                }
                                            } else {
                                                tmp.parentId = "root";
                                            }
                                            mDatabaseAgent.update(tmp);
                                        }
                                    }
                                    if (childWdActivity != null) {
                                        childWdActivity.clear();
                                    }
                                    if (childItems != null) {
                                        childItems.clear();
                                    }

                                }
                                // A renamed record of type Rename is closed as COMPLETED. The view
                                // record then takes over its path, cache path and device id.
                                if (renamedWdActivity != null && StringUtils.isEquals(renamedWdActivity.activityType, "Rename")) {
                                    renamedWdActivity.uploadStatus = GlobalConstant.WdActivityStatus.COMPLETED;
                                    renamedWdActivity.downloadStatus = GlobalConstant.WdActivityStatus.COMPLETED;
                                    renamedWdActivity.status = GlobalConstant.WdActivityStatus.COMPLETED;
                                    mWdFileManager.getDatabaseAgent().update(renamedWdActivity);
                                }
                                
                                if (vectorWdActivity != null && renamedWdActivity != null) {
                                    vectorWdActivity.fullPath = renamedWdActivity.fullPath;
                                    vectorWdActivity.downloadPath = renamedWdActivity.downloadPath;
                                    vectorWdActivity.deviceId = renamedWdActivity.deviceId;
                                    mWdFileManager.getDatabaseAgent().update(vectorWdActivity);
                                }
                            }
                            // Restores the Rename type after the temporary switch to Download.
                            mWdActivity.activityType = "Rename";
                        } catch (ResponseException e) {
                            Log.e(tag, e.getMessage(), e);
                            // Box reports a clash only at rename time. That case is stored FAILED
                            // with the new name in uploadPath and warned, returning 0. Other
                            // errors go to the outer handler and fail the task.
                            if (dstDevice.isBox() && e.getStatusCode() == GlobalConstant.StatusCodeConstant.DEST_FILE_EXIST_EXCEPTION) {
                                //box warning
                                activity.errorCode = GlobalConstant.StatusCodeConstant.DEST_FILE_EXIST_EXCEPTION;
                                activity.status = GlobalConstant.WdActivityStatus.FAILED;
                                activity.downloadStatus = GlobalConstant.WdActivityStatus.FAILED;
                                activity.uploadStatus = GlobalConstant.WdActivityStatus.FAILED;
                                activity.activityType = "Rename";
                                activity.uploadPath = newName;
                                mDatabaseAgent.update(activity);
                                mWdActivity.errorCode = GlobalConstant.StatusCodeConstant.DEST_FILE_EXIST_EXCEPTION;
                                onWarning(mWdActivity);
                            } else {
                                throw e;
                            }
                        }
                    }
                } catch (ResponseException e) {
                    return getFailed(activity, e.getStatusCode(), null);
                }
            } catch (Exception exception) {
                // Exceptions other than ResponseException are logged, and the task returns 0
                // without marking the activity.
                Log.e(tag, "WdActivityRenameTask", exception);
            }
            return 0;
        }

	}

    /**
     * Deletes a file or folder through its device's file system, then replaces the stored record
     * with a new Delete record. A 404 is taken to mean the item was already deleted.
     */
    public class WdActivityDeleteTask extends WdActivityTask {
        public WdActivityDeleteTask(WdActivity wdActivity, WdProgressBarListener listener) {
            super(wdActivity, listener);
        }

        @Override
        protected long execTask() {
            try {
                if (isCancelled.get()) {
                    mWdActivity.status = GlobalConstant.WdActivityStatus.CANCELED;
                    mWdActivity.errorCode = -1;
                    mWdActivity.downloadStatus = GlobalConstant.WdActivityStatus.CANCELED;
                    mWdActivity.uploadStatus = GlobalConstant.WdActivityStatus.CANCELED;
                    mWdFileManager.getDatabaseAgent().update(mWdActivity);
                    return -1L;
                }
                try {
                    // SD card deletes work offline. On other devices, a missing connection fails
                    // the task with DEVICE_OFFLINE.
                    boolean sdCard = (mWdActivity.getDevice() != null) ? mWdActivity.getDevice().isSDCard() : false;
                    if (!mWdFileManager.getNetworkManager().hasConnectivity() && !sdCard) {
                        mWdActivity.downloadStatus = GlobalConstant.WdActivityStatus.FAILED;
                        mWdActivity.uploadStatus = GlobalConstant.WdActivityStatus.FAILED;
                        mWdActivity.status = GlobalConstant.WdActivityStatus.FAILED;
                        mWdFileManager.getDatabaseAgent().update(mWdActivity);
                        return getFailed(mWdActivity, GlobalConstant.StatusCodeConstant.DEVICE_OFFLINE, null);
                    }

                    // After the delete, the record is completed, unlinked from its cloud activity,
                    // removed, and then stored again under the Delete type with a cleared id.
                    mWdFileManager.getWdFileSystem(mWdActivity.getDevice()).deleteFile(mWdActivity);
                    mWdActivity.downloadStatus = GlobalConstant.WdActivityStatus.COMPLETED;
                    mWdActivity.uploadStatus = GlobalConstant.WdActivityStatus.COMPLETED;
                    mWdActivity.status = GlobalConstant.WdActivityStatus.COMPLETED;

                    // unlink the cloud activity related with the file
                    mWdFileManager.getDatabaseAgent().update(mWdActivity);
                    mWdFileManager.unlinkCloudWdActivity(mWdActivity);
                    mWdActivity.activityType = "Delete";

                    // replace the stored activity with a new "Delete" record
                    mWdFileManager.getDatabaseAgent().delete(mWdActivity);
                    mWdActivity.id = null;
                    mWdFileManager.getWdFileSystem(mWdActivity.getDevice()).addToWdActivity(mWdActivity);

                }
                catch (ResponseException re) {
                    // On 404 the record is completed and unlinked, and its type is set to Delete
                    // in memory only; no new record is stored. Other status codes fail the task.
                    if(re.getStatusCode() == 404) {
                        //If we got a 404, the item was already deleted.
                        mWdActivity.downloadStatus = GlobalConstant.WdActivityStatus.COMPLETED;
                        mWdActivity.uploadStatus = GlobalConstant.WdActivityStatus.COMPLETED;
                        mWdActivity.status = GlobalConstant.WdActivityStatus.COMPLETED;
                        // unlink the cloud activity related with the file
                        mWdFileManager.getDatabaseAgent().update(mWdActivity);
                        mWdFileManager.unlinkCloudWdActivity(mWdActivity);
                        mWdActivity.activityType = "Delete";
                    } else {
                        return getFailed(mWdActivity, re.getStatusCode(), null);
                    }
                }

            }
            catch (Exception ex) {
                Log.e(tag, "WdActivityDeleteTask", ex);
            }

            return 0L;
        }
    }


}
