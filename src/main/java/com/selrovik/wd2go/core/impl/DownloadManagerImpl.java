/*
 * Queues clip download tasks and runs them one at a time on a single long-running pool worker,
 * fetching each file through the device agent into local storage and recording progress in the
 * cache database. Tasks enter through addFirstTask/addLastTask, which drop duplicates and start
 * the worker. The worker pops tasks, refreshes each clip from the database and the device,
 * downloads it, and then either marks it cached or reschedules it. Each active download owns a
 * CacheEvent, held in mCacheEvent, which limits how often progress is written to the database,
 * adds progress to every ancestor folder and marks folders done as their counts fill. Listener
 * callbacks fan out to the registered CacheListeners and return false once the manager is paused
 * or has no worker. pause/resume, removeTask and directlyDownload coordinate with the worker
 * through mPauseFlag, the per-task cancelled flags and the mTaskQueue lock.
 */
package com.selrovik.wd2go.core.impl;

import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.core.AbstractProgressBarListener;
import com.selrovik.wd2go.core.CacheListener;
import com.selrovik.wd2go.core.DatabaseAgent;
import com.selrovik.wd2go.core.DownloadManager;
import com.selrovik.wd2go.core.OrionDeviceAgent;
import com.selrovik.wd2go.core.WdFileSystem;
import com.selrovik.wd2go.model.Clipped;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.ThreadPool;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * a manager that manage the download task.</br> This class uses for cache the
 * clipped from the device. Clipped added to the queue are downloaded
 * automatically.
 * 
 */
public class DownloadManagerImpl implements DownloadManager, CacheListener {

    private static final String tag = Log.getTag(DownloadManagerImpl.class);

    /**
     * Base of the retry delay in seconds, multiplied by (zeroDownloadCount + 1) when a failed task
     * is rescheduled.
     */
    private static final long SLEEPING_SECONDS = 5;

    /**
     * A task is dropped once zeroDownloadCount exceeds this, that is, on the sixth consecutive
     * attempt that fetched no bytes.
     */
    private static final int MAX_RETRY = 5;

    /**
     * Non-null while a worker is scheduled and guarded by this; checkStopped treats null as
     * stopped, and stopAndClear uses it to interrupt the worker.
     */
    private Future<?> mFuture;

    /**
     * Identifies the current worker so that a worker replaced after stopAndClear does not clear
     * the fields that belong to its successor.
     */
    private Runnable mWorker;

    /**
     * Copy-on-write, so listeners can be added or removed while the fan-out loops below are
     * iterating.
     */
    private List<CacheListener> mCacheListeners = new CopyOnWriteArrayList<CacheListener>();

    private DatabaseAgentImpl mCacheDbAgent;

    private OrionDeviceAgent mOrionDeviceAgent;

    private WdFileSystem mWdFileSystem;
    
    private Device mCurrentDevice;

    private CacheManagerImpl mCacheManager;
    
    /**
     * Task the worker is processing; removeTask reads it without a lock so it can flag an
     * in-flight download as cancelled.
     */
    private DownloadTask mDownloadingTask;

    /**
     * Guarded by its own monitor; addTask only ever puts non-folder tasks here.
     */
    private final LinkedList<DownloadTask> mTaskQueue = new LinkedList<DownloadTask>();

    /**
     * Serves as both the pause flag and the monitor the worker waits on; resume sets it false and
     * calls notifyAll on it.
     */
    private final AtomicBoolean mPauseFlag = new AtomicBoolean(false);

    /**
     * Dependencies arrive through the setters afterwards; download() reads mCacheDbAgent directly,
     * so it must be set before tasks are queued.
     */
    DownloadManagerImpl() {
    }
    
    /**
     * Starts a worker only when none is scheduled; being synchronized on this keeps concurrent
     * addTask calls from scheduling two workers.
     */
    private synchronized void startWork() {
        if (mFuture == null) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    // Decided under both locks so a task queued while the worker is finishing is
                    // not lost.
                    boolean restart = false;
                    try {
                        download();
                    } catch (Exception e) {
                        Log.e(tag, e.getMessage(), e);
                    } finally {
                        synchronized (DownloadManagerImpl.this) {
                            // Only the current worker clears mFuture/mWorker; a worker displaced
                            // by stopAndClear plus a new startWork leaves its successor's fields
                            // alone.
                            if (mWorker == this) {
                                mFuture = null;
                                mWorker = null;
                                synchronized (mTaskQueue) {
                                    restart = !mTaskQueue.isEmpty();
                                }
                            }
                        }
                    }
                    // Self-restart happens outside the locks; a paused manager is instead
                    // restarted by resume.
                    if (restart && !isPaused()) startWork();
                }
            };
            mWorker = task;
            mFuture = ThreadPool.excuteLongTask(task);
        }
    }

    // --------------- download operation -------------------------

    private void download() {
        // The loop ends on interrupt (stopAndClear cancels with interrupt), on pause, or once
        // mFuture is cleared, because checkStopped covers both of the last two.
        while (!Thread.currentThread().isInterrupted() && !checkStopped()) {
            synchronized (mPauseFlag) {
                // Also blocks while external storage is not writable; only notifyAll in resume
                // wakes it, and an interrupt breaks out of the wait.
                while (mPauseFlag.get() || !isStorageWriteable()) {
                    try {
                        Log.d(tag, "@ Downloading is pausing...");
                        mPauseFlag.wait();
                    } catch (InterruptedException e) {
                        // if stopAndClear threads are blocking
                        break;
                    }
                }
            }
            // Cleared before the next pick so removeTask cannot flag a task that has already
            // finished.
            mDownloadingTask = null;
            synchronized (mTaskQueue) {
                if (Log.DEBUG.get()) Log.d(tag, "@ mTaskQueue.size(): " + mTaskQueue.size());
                if (mTaskQueue.isEmpty()) {
                    // download over
                    break;
                } else {
                    // Tasks cancelled by removeTask after they were queued are skipped here; the
                    // continue also releases the queue lock.
                    mDownloadingTask = mTaskQueue.removeFirst();
                    if (mDownloadingTask.isCancelled.get()) {
                        continue;
                    }
                    if (Log.DEBUG.get()) Log.d(tag, String.format("@ [%d] Start download: %s", mTaskQueue.size(), mDownloadingTask.clipped));
                }
            }

            Clipped clipped = mDownloadingTask.clipped;
            // addTask never queues folders, so this only guards against a folder task arriving
            // some other way.
            if (clipped.isFolder) {
                Log.w(tag, "@ downloading folder!!!" + clipped);
                continue;
            }
            String clippedPath = clipped.fullPath;

            // "query" the full path clipped in db, because the clipped that pass into the method is ver perhaps not correct.
            clipped = Clipped.valueOf(mCacheDbAgent.getWdActivityByDeviceFullPathType(getCurrentDevice(), clippedPath, "Download"));
            if (clipped == null) {
                Log.format(tag, "@ [%s] is not in database!!!", clippedPath);
                continue;
            }

            WdFile wdFile;
            try {
                // Asks the device for the file's current metadata; a null result or a 404 drops
                // the task, while other response errors are logged and the download proceeds with
                // the database values.
                wdFile = mOrionDeviceAgent.getFile(clipped.getWdFile());
                if (wdFile == null) {
                    Log.w(tag, clippedPath + " is not exist on device!");
                    continue;
                } else {
                    // verify the data and change the Clipped due to WdFile
                    WdActivity activity = clipped.toWdActivity();
                    wdFile.verifyAndChangeClipped(activity);
                    clipped = Clipped.valueOf(activity);
                }
            } catch (ResponseException e) {
                if (e.getStatusCode() == 404) {
                    // the file is not found on device.
                    Log.w(tag, clippedPath + " is not exist on device!");
                    continue;
                }
                Log.e(tag, e.getMessage(), e);
            }

            // The new event becomes mCacheEvent, replacing any earlier one, and it collects this
            // clip's ancestor folders from the database.
            CacheEvent cacheEvent = generateCacheEvent(mDownloadingTask);
            // The event tracks the refreshed, verified clip rather than the one stored in the
            // task.
            cacheEvent.mClipped = clipped;
            
            if (clipped.isFileCached()) {
                // just check the file exists on local storage and skip this task.
                if (Log.DEBUG.get()) Log.d(tag, "@ HAS Downloaded " + clipped);
                // Passing the size as both arguments also credits every ancestor with the whole
                // file; for a 4096-byte file, each ancestor's downloadSize grows by 4096.
                cacheEvent.updateProgress(clipped.downloadSize, clipped.downloadSize);
                cacheEvent.updateCached();
                
                synchronized (this) {
                    // The event is cleared only if it is still current, since directlyDownload may
                    // have replaced it meanwhile.
                    if (mCacheEvent == cacheEvent) mCacheEvent = null;
                }
                cacheEvent.release();
                continue;
                
            } else {
                // Selects the delayed retry below rather than an immediate requeue.
                boolean exceptionFailed = false;
                
                // download data from device
                long downloaded = 0;
                cacheEvent.updatePreDownload();
                
                boolean success = false;
                try {
                    OrionDeviceAgent deviceAgent = getOrionDeviceAgent();
                    // Once the device agent is cleared, the worker stops processing tasks
                    // altogether.
                    if (deviceAgent == null) break;
                    
                    // Zero-byte clips get an empty file; downloaded stays 0, yet success holds
                    // because downloadSize and size are both 0.
                    if (clipped.size == 0) {
                        // directly create an empty file
                        File cachedFile = clipped.getCachedFile();
                        clipped.downloadSize = 0;
                        cachedFile.createNewFile();
                        
                    } else {
                        // Passing this as the listener routes progress through the onProgress
                        // fan-out, so a pause or stop makes the agent see false.
                        downloaded = downloadClipped(clipped, this);
                    }
                    // The continue still runs the finally block below, which skips release for
                    // cancelled tasks.
                    if (mDownloadingTask.isCancelled.get()) {
                        Log.format(tag, "@ [%s] is cancelled!!", clippedPath);
                        continue;
                    }
                    
                    // Re-reads the row so a status change made during the download carries over;
                    // if the row is gone, the task is dropped.
                    Clipped clippedInDb = Clipped.valueOf(mCacheDbAgent.getWdActivityById(getCurrentDevice(), clipped.id));
                    if(null == clippedInDb){
                    	continue;
                    }
                    clipped.status = clippedInDb.status;
                    // assume download is successful, when the downloaded size is equals the size of clipped.
                    success = (clipped.downloadSize == clipped.size) && !mDownloadingTask.isCancelled.get();
                    if (success) {
                        // maybe cach over
                        cacheEvent.updateCached();
                    }
                    
                    if(Log.DEBUG.get()){
                    	Log.d(tag,success+" >>> Downloaded and updated clipped: "+clipped);
                    }
                    
                } catch (ResponseException e) {
                    Log.e(tag, e.getMessage(), e);
                    int statusCode = e.getStatusCode();
                    // this cancelled flag is mean that don't need to re-download any more.
                    mDownloadingTask.isCancelled.set(statusCode >= 400 && statusCode < 500 && statusCode != 401);
                    exceptionFailed = true;
                    
                } catch (Exception e) {
                    Log.e(tag, e.getMessage(), e);
                    exceptionFailed = true;
                    
                } finally {
                    // Releasing writes the ancestors' accumulated progress to the database unless
                    // the clip was marked cached.
                    if (!mDownloadingTask.isCancelled.get()) {
                        synchronized (this) {
                            if (mCacheEvent == cacheEvent) mCacheEvent = null;
                        }
                        cacheEvent.release();
                    }
                }// try
                
                // failed to download or excepted.
                if (!success && !mDownloadingTask.isCancelled.get()) {
                    
                    // Resets the zero-progress counter when any bytes arrived and increments it
                    // otherwise, so only consecutive empty attempts count toward MAX_RETRY.
                    mDownloadingTask.checkDownloaded(downloaded);
                    
                    // Negative counts are not stored.
                    if (downloaded >= 0) {
                        Log.format(tag, "downloaded=%d, downloadSize=%d, size=%d", downloaded, clipped.downloadSize, clipped.size);
                        mCacheDbAgent.update(clipped);
                    }
                    
                    int count = mDownloadingTask.zeroDownloadCount;
                    if (Log.DEBUG.get()) {
                        Log.d(tag, String.format("Re-download '%s' %d times.",
                                mDownloadingTask.clipped.fullPath, count));
                    }
                    
                    // For example, after six attempts in a row that fetch nothing, count is 6 > 5
                    // and the task is dropped.
                    if (count > MAX_RETRY) {
                        Log.w(tag, String.format("Retry %d times, remove the "
                                + "downloading[%s].", count, mDownloadingTask.clipped.fullPath));
                        continue;
                        
                    } else {
                        // this task is should be re-download, so add this task to schedule.
                        if (mDownloadingTask.isCancelled.get()) {
                            Log.w(tag, "4XX error: " + mDownloadingTask.clipped.fullPath);
                            continue;
                            
                        } else {
                            // After an exception with count 0 the retry waits 5 s, and with count
                            // 2 it waits 15 s; a partial download with no exception goes straight
                            // back to the queue head.
                            if (exceptionFailed || count > 0) {
                                long delay = SLEEPING_SECONDS * (count + 1);
                                final DownloadTask reTask = mDownloadingTask;
                                Runnable command = new Runnable() {
                                    @Override
                                    public void run() {
                                        // Appends after the delay; addTask ignores the task if
                                        // removeTask flagged it cancelled in the meantime.
                                        addTask(reTask, false);
                                    }
                                };
                                ThreadPool.schedule(command, delay, TimeUnit.SECONDS);
                            } else {
                                addTask(mDownloadingTask, true);
                            }
                        }
                    }
                } // if not success    
                
            }// else from `if (clipped.isFileCached())`
          
            // Nothing is in flight between iterations, so removeTask only inspects the queue.
            mDownloadingTask = null;

        }// while
    }

    /**
     * Check the caching directory is writable.
     * @return <code>true</code> if the caching dir is writable.
     */
    public boolean isStorageWriteable() {
        // Re-fetches the cache manager singleton on every call before checking writability.
        mCacheManager = CacheManagerImpl.getInstance();
        return mCacheManager.isExternalStorageWriteable();
    }

    /**
     * Runs one download synchronously on the caller's thread with the caller's callback, pausing
     * the background worker for its duration and always resuming it afterwards. The clip's
     * downloadSize and cachePath are updated in place, and the database is written only when bytes
     * arrived.
     */
    @Override
    public void directlyDownload(Clipped clipped, final CacheListener callback) throws ResponseException {
        // While paused, checkStopped reports true, so the worker loop and this manager's listener
        // fan-out report stop and the queued work yields to this download.
        pause();
        try {
            if (Log.DEBUG.get()) Log.d(tag, ">> directly download >> " + clipped);
            // Becomes mCacheEvent, so fireProgress calls made meanwhile go through it;
            // releaseCacheEvent clears it in the finally block.
            final CacheEvent cacheEvent = generateCacheEvent(new DownloadTask(clipped));
            long downloaded = 0;
            if (mOrionDeviceAgent != null) {
                downloaded = downloadClipped(clipped, callback);
            } else {
                Log.w(tag, "mOrionDeviceAgent is NULL");
            }
            
            // A clip counts as cached only when it was not cancelled, some bytes arrived and its
            // local size matches the remote size.
            if ((clipped.status != GlobalConstant.WdActivityStatus.CANCELED) && (downloaded > 0) && (clipped.downloadSize == clipped.size)) {
                cacheEvent.updateCached();
            }
            
            if (downloaded > 0) {
                Log.d(tag, downloaded + " << directly download << "+clipped);
                mCacheDbAgent.update(clipped);
            }
            
        } finally {
            releaseCacheEvent();
            resume();
        }
    }

    /**
     * The device agent downloads the clip's activity and reports progress on it; the downloaded
     * size and cache file are taken back into the clip.
     */
    private long downloadClipped(Clipped clipped, final CacheListener listener) throws ResponseException {
        // Downloads through a fresh activity built from the clip; the agent writes the new
        // downloadSize and downloadPath into that activity, and they are copied back because the
        // clip itself is not passed to the agent.
        WdActivity activity = clipped.toWdActivity();
        long downloaded = mOrionDeviceAgent.downloadFile(activity, new AbstractProgressBarListener() {
            @Override
            public boolean onProgress(WdActivity activity, long bytes) {
                // Returning the listener's boolean lets a stopped manager or a caller's callback
                // end the transfer.
                return listener.onProgress(activity.fullPath, bytes, activity.size);
            }
        });
        clipped.downloadSize = activity.downloadSize;
        clipped.cachePath = activity.downloadPath;
        return downloaded;
    }

    // ------------------ task manage ---------------------------

    @Override
    public void addFirstTask(Clipped clipped) {
        // Puts the clip at the head of the queue, moving it there if an equal task is already
        // queued.
        addTask(new DownloadTask(clipped), true);
    }

    @Override
    public void addLastTask(Clipped clipped) {
        // Appends the clip unless an equal task is already queued.
        addTask(new DownloadTask(clipped), false);
    }

    /**
     * Cancelled tasks are ignored and folders are never queued; only an empty folder produces a
     * completion event. Duplicate detection uses DownloadTask.equals, so it depends on
     * Clipped.equals.
     */
    private void addTask(DownloadTask task, boolean addFirst) {
        if (task.isCancelled.get()) {
            return ;
        }
        
        final Clipped clipped = task.clipped;
        if (clipped.isFolder) {
            if ((clipped.folderCount == 0) && (clipped.fileCount == 0)) {
                // if the folder is empty, just fire the folder download completed
                fireEmptyFolderCached(task.clipped);
            }
            
        } else {
            synchronized (mTaskQueue) {
                // Moving to the front removes the earlier copy first so the queue never holds the
                // same clip twice.
                if(addFirst) {
                    if (mTaskQueue.contains(task)) {
                        // remove the equals task at the queue.
                        mTaskQueue.remove(task);
                    }
                    mTaskQueue.addFirst(task);
                    
                } else {
                    if (!mTaskQueue.contains(task)) {
                        mTaskQueue.addLast(task);
                    }
                }
            }
            // Called after the queue lock is released; startWork returns immediately when a worker
            // already exists.
            startWork();
        }
    }

    /**
     * Marks an empty folder cached and propagates completion upward. For example, if the parent
     * has folderCount 2, fileCount 0 and downloadFolderCount 1, it becomes 2, the parent is fired
     * as cached, and the walk continues to the grandparent with folderIsOver true.
     */
    private void fireEmptyFolderCached(Clipped clipped) {
        DatabaseAgent dbAgent = mCacheDbAgent;
        if (dbAgent == null) return ;
        
        if (clipped.status != GlobalConstant.WdActivityStatus.CANCELED) {
            onCached(clipped.fullPath, clipped.size);
        }
        // walk up the parents and count the finished folder while each level is over.
        boolean folderIsOver = true;
        Clipped parent = clipped;
        do {
            parent = Clipped.valueOf(dbAgent.getWdActivityById(getCurrentDevice(), parent.parentId));
            if (parent == null) break;
            
            // A level is credited only while the level below it just completed, and a parent that
            // is already cached is not counted again.
            if (folderIsOver && !parent.isFileCached()) {
                ++parent.downloadFolderCount;
                Log.format(tag, "downloadFolderCount[%d], downloadFileCount[%d]", parent.downloadFolderCount, parent.downloadFileCount);
                dbAgent.update(parent);
            }
            
            // Uses >= so counts that overshoot still count as complete.
            folderIsOver = (parent.downloadFolderCount >= parent.folderCount
                            && parent.downloadFileCount >= parent.fileCount);
            
            if (parent.status != GlobalConstant.WdActivityStatus.CANCELED && folderIsOver) {
                // fire cached event
                onCached(parent.fullPath, parent.size);
            }
            
        } while (!parent.isRootClipped());
    }

    /**
     * Remove the clipped from the download task queue.
     * 
     * @param clippedPath the full path of the clipped.
     */
    @Override
    public void removeTask(String clippedPath) {
        // Pauses while removing so the worker does not pick a matching task mid-scan; both the
        // in-flight task and queued matches are flagged cancelled, which also makes pending
        // delayed re-adds drop out in addTask.
        if (Log.DEBUG.get()) Log.format(tag, "@ Remove [%s] from download queue.", clippedPath);
        pause();
        try {
            DownloadTask currentTask = mDownloadingTask;
            if (currentTask != null && needCancel(clippedPath, currentTask.clipped.fullPath)) {
                currentTask.isCancelled.set(true);
                Log.format(tag, "@ Removing [%s] is downloading.", currentTask.clipped.fullPath);
            }
            synchronized (mTaskQueue) {
                Iterator<DownloadTask> iterator = mTaskQueue.iterator();
                while (iterator.hasNext()) {
                    final DownloadTask task = iterator.next();
                    String removePath = task.clipped.fullPath;
                    if (needCancel(clippedPath, removePath)) {
                        task.isCancelled.set(true);
                        iterator.remove();

                        if (Log.DEBUG.get()) Log.d(tag, "@ Removed " + removePath + " from download queue.");
                    }
                }
            }
            
        } finally {
            resume();
        }
    }

    /*
     * check the task whether need to be removed.
     */
    private boolean needCancel(String removingPath, String taskPath) {
        // Matches the path itself and anything beneath it: removing "/a" cancels "/a" and "/a/b"
        // but not "/ab".
        return taskPath.equals(removingPath) || taskPath.startsWith(removingPath + "/");
    }

    @Override
    public synchronized void stopAndClear() {
        // Cancelling with interrupt ends the worker's wait or loop, and null mFuture makes
        // checkStopped true; mWorker is left alone so the old worker's finally does not clear a
        // newer worker.
        if (mFuture != null) {
            mFuture.cancel(true);
            mFuture = null;
        }
        synchronized (mTaskQueue) {
            mTaskQueue.clear();
        }
    }

    public synchronized void setOrionDeviceAgent(OrionDeviceAgent orionDeviceAgent) {
        mOrionDeviceAgent = orionDeviceAgent;
    }
    
    private synchronized OrionDeviceAgent getOrionDeviceAgent() {
        return mOrionDeviceAgent;
    }

    public void setCacheDbAgent(DatabaseAgentImpl cacheDbAgent) {
        mCacheDbAgent = cacheDbAgent;
    }

    public void addCacheListener(CacheListener cacheListener) {
        mCacheListeners.add(cacheListener);
    }

    public void removeCacheListener(CacheListener cacheListener) {
        mCacheListeners.remove(cacheListener);
    }

    public Device getCurrentDevice() {
        return mCurrentDevice;
    }

    public void setCurrentDevice(Device currentDevice) {
        // Queued tasks belong to the previous device, so they are discarded before the device
        // switches.
        stopAndClear();
        this.mCurrentDevice = currentDevice;
    }

    @Override
    public boolean onPreDownload(String clippedPath, long downloaded, long size) {
        // Every listener is called even after one returns false, because &= does not
        // short-circuit; the result starts false while the manager is paused or has no worker.
        boolean result = !checkStopped();
        for (CacheListener listener : mCacheListeners) {
            if (listener != null) {
                result &= listener.onPreDownload(clippedPath, downloaded, size);
            }
        }
        return result;
    }

    @Override
    public boolean onProgress(String clippedPath, long downloaded, long size) {
        boolean result = !checkStopped();
        for (CacheListener listener : mCacheListeners) {
            if (listener != null) {
                result &= listener.onProgress(clippedPath, downloaded, size);
            }
        }
        return result;
    }

    @Override
    public boolean onCached(String clippedPath, long size) {
        boolean result = !checkStopped();
        for (CacheListener listener : mCacheListeners) {
            if (listener != null) {
                result &= listener.onCached(clippedPath, size);
            }
        }
        return result;
    }

    /*
     * whether need to stop the downloading.
     */
    private boolean checkStopped() {
        // Stopped means paused, or no worker scheduled because it finished or stopAndClear ran.
        boolean suspend = isPaused();
        if (!suspend) {
            synchronized (this) {
                suspend = (mFuture == null);
                if (suspend) Log.d(tag, "mFuture=null, downloading is stopped!");
            }
        }
        return suspend;
    }

    public synchronized WdFileSystem getWdFileSystem() {
        return mWdFileSystem;
    }

    public synchronized void setWdFileSystem(WdFileSystem wdFileSystem) {
        this.mWdFileSystem = wdFileSystem;
    }

    @Override
    public synchronized boolean isPaused() {
        return mPauseFlag.get();
    }

    @Override
    public void pause() {
        // Only sets the flag; the worker notices at its next loop check or callback, so a transfer
        // already in progress ends when its next progress callback returns false.
        synchronized (mPauseFlag) {
            mPauseFlag.set(true);
        }
    }

    @Override
    public void resume() {
        synchronized (mPauseFlag) {
            // notifyAll wakes a worker waiting in download(); startWork then schedules a fresh
            // worker if the previous one exited on pause.
            mPauseFlag.set(false);
            mPauseFlag.notifyAll();
        }
        startWork();
    }

    /**
     * Fire the progress. it will call the CacheEvent's updateProgress function
     * when a download is running, otherwise notify the listeners directly.
     * @param fullPath the full path of the clipped.
     * @param downloaded the downloaded size of the clipped.
     * @param size the size of file.
     * @param currentDownloaded the size downloaded by the current step.
     * @return <code>false</code> if the downloading should stop.
     */
    public boolean fireProgress(String fullPath, long downloaded, long size, long currentDownloaded) {
        // With an active CacheEvent, progress also updates the database and ancestor folders;
        // otherwise only the listeners are notified.
        boolean result = true;
        final CacheEvent cacheEvent = getCacheEvent();
        if (null == cacheEvent) {
            result = onProgress(fullPath, downloaded, size);
        } else {
            result = cacheEvent.updateProgress(downloaded, currentDownloaded);
        }
        return result;
    }

    /**
     * The event of the download in progress, or null; guarded by this.
     */
    private CacheEvent mCacheEvent;

    private synchronized CacheEvent getCacheEvent() {
        return mCacheEvent;
    }

    /**
     * Swaps the field out under the lock and releases outside it, so release's database writes do
     * not hold the manager lock.
     */
    private void releaseCacheEvent() {
        CacheEvent cacheClippedEvent = null;
        synchronized (this) {
            cacheClippedEvent = mCacheEvent;
            mCacheEvent = null;
        }
        if (null != cacheClippedEvent) {
            cacheClippedEvent.release();
        }
    }

    /**
     * The returned value is read after the lock is released.
     */
    private CacheEvent generateCacheEvent(DownloadTask task) {
        synchronized (this) {
            mCacheEvent = new CacheEvent(task);
        }
        return mCacheEvent;
    }

    /**
     * Queue entry for one clip; equality is by outer manager and clip so queue lookups find equal
     * clips.
     */
    private class DownloadTask {
        final AtomicBoolean isCancelled = new AtomicBoolean(false);
        final Clipped clipped;
        /**
         * Consecutive attempts that fetched no bytes; any progress resets it to 0.
         */
        int zeroDownloadCount;

        public DownloadTask(Clipped clipped) {
            this.clipped = clipped;
        }

        public void checkDownloaded(long downloaded) {
            if (downloaded > 0) {
                zeroDownloadCount = 0;
            } else {
                ++zeroDownloadCount;
            }
        }

        /**
         * Combines the outer instance and the clip, matching equals below.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + getOuterType().hashCode();
            result = prime * result + ((clipped == null) ? 0 : clipped.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null) return false;
            
            if (getClass() != obj.getClass()) return false;
            
            DownloadTask other = (DownloadTask) obj;
            if (!getOuterType().equals(other.getOuterType())) return false;
            
            if (clipped == null) {
                if (other.clipped != null) return false;
            } else if (!clipped.equals(other.clipped)) return false;
            
            return true;
        }

        private DownloadManagerImpl getOuterType() {
            return DownloadManagerImpl.this;
        }

    }

    /*
     * Event that download.
     */
    private class CacheEvent {
        /**
         * Minimum milliseconds between database writes of progress.
         */
        private static final long TIMEOUT = 1000;

        private final DownloadTask mDownloadTask;

        /**
         * May be swapped by the download loop for the clip refreshed from the database.
         */
        private Clipped mClipped;

        private DatabaseAgent dbAgent;

        /**
         * Ancestors nearest first up to the root; stays null when there is no database agent or
         * the clip is a root.
         */
        private List<Clipped> mParentFolders;

        private long mLastUpdate = System.currentTimeMillis();

        /**
         * Volatile because release may read it on a thread other than the one that set it.
         */
        private volatile boolean isCached = false;

        /**
         * Walks parentId links through the database until a root or a missing row is reached, for
         * example building [parent, grandparent, root] for a clip three levels deep.
         */
        public CacheEvent(DownloadTask task) {
            mDownloadTask = task;
            mClipped = task.clipped;

            dbAgent = mCacheDbAgent;
            if (dbAgent == null) return;
            
            Clipped clipped = mDownloadTask.clipped;
            if (clipped.isRootClipped()) return ;
            
            //generate parent list
            Clipped parent = clipped;
            do {
                if (mParentFolders == null) {
                    mParentFolders = new ArrayList<Clipped>();
                }
                parent = Clipped.valueOf(dbAgent.getWdActivityById(getCurrentDevice(), parent.parentId));
                if (parent == null) break;

                mParentFolders.add(parent);
            } while (!parent.isRootClipped());
        }

        /**
         * Stops on per-task cancellation or when the manager is paused or stopped.
         */
        boolean pleaseStop() {
            return mDownloadTask.isCancelled.get() || checkStopped();
        }

        /**
         * Persists the clip before the transfer and notifies listeners that it is starting.
         */
        public void updatePreDownload() {
            if (pleaseStop()) return ;
            
            Clipped clipped = mClipped;
            if (dbAgent != null) {
                dbAgent.update(clipped);
            }
            onPreDownload(clipped.fullPath, clipped.downloadSize, clipped.size);
        }

        /**
         * Sets the clip's downloadSize to the running total and adds currentDownloaded to each
         * ancestor; the database is written at most once per second and listeners are notified
         * every time. For example, a 512-byte step adds 512 to every ancestor folder's
         * downloadSize. The return value is the clip's listener result and ignores the folder
         * notifications.
         */
        public boolean updateProgress(long downloadSize, long currentDownloaded) {
            boolean result;
            if (pleaseStop()) {
                Log.d(tag, mDownloadTask.clipped.fullPath + " is cancelled!");
                result = false;
                
            } else {
                Clipped clipped = mClipped;
                clipped.downloadSize = downloadSize;
                
                boolean hasUpdated = false;
                if (dbAgent != null) {
                    long currentSystemTime = System.currentTimeMillis();
                    // write the download size to db at most once per TIMEOUT
                    hasUpdated = ((currentSystemTime - mLastUpdate) > TIMEOUT);
                    if (hasUpdated) {
                        dbAgent.update(clipped.toWdActivity());
                        mLastUpdate = currentSystemTime;
                    }
                }
                result = onProgress(clipped.fullPath, clipped.downloadSize, clipped.size);

                if (mParentFolders != null) {
                    for (Clipped folder : mParentFolders) {
                        if (pleaseStop()) {
                            break;
                        }
                        folder.downloadSize += currentDownloaded;
                        if (hasUpdated) {
                            dbAgent.update(folder.toWdActivity());
                        }
                        onProgress(folder.fullPath, folder.downloadSize, folder.size);
                    }
                }
            }
            return result;
        }

        /**
         * Marks the clip cached and credits the direct parent's file count; each higher ancestor
         * gets a folder count only if the level below just completed. A completed folder has its
         * downloadSize snapped to its size and is fired as cached. isCached is set only if the
         * method was not stopped early.
         */
        public void updateCached() {
            if (pleaseStop()) return ;
            
            Clipped clipped = mClipped;
            if (dbAgent != null) {
                dbAgent.update(clipped);
            }
            onCached(clipped.fullPath, clipped.size);

            if (mParentFolders != null) {
                boolean isOverFolder = false;
                for (int i = 0; i < mParentFolders.size(); ++i) {
                    if (pleaseStop()) break;
                    
                    final Clipped folder = mParentFolders.get(i);
                    if (i == 0) {
                        folder.downloadFileCount++;
                    } else if (isOverFolder){
                        folder.downloadFolderCount++;
                    }
                    dbAgent.update(folder);
                    
                    // Uses exact equality, unlike the >= check in fireEmptyFolderCached.
                    isOverFolder = (folder.downloadFileCount == folder.fileCount
                            && folder.downloadFolderCount == folder.folderCount);
                    
                    if (isOverFolder) {
                        if (folder.downloadSize != folder.size) {
                            folder.downloadSize = folder.size;
                            dbAgent.update(folder);
                            onProgress(folder.fullPath, folder.downloadSize, folder.size);
                        }
                        Log.d(tag, "Over folder->" + folder);
                        onCached(folder.fullPath, folder.size);
                    }
                }
            }
            
            isCached = true;
        }

        /**
         * If the clip never became cached, the ancestors' accumulated downloadSize is persisted;
         * the list is then emptied so the event cannot be reused.
         */
        public void release() {
            if (mParentFolders != null) {
                if (!isCached) {
                    for (Clipped clipped : mParentFolders) {
                        Log.d(tag, "release folder->" + clipped);
                        dbAgent.update(clipped.toWdActivity());
                    }
                }
                mParentFolders.clear();
            }
        }
    }

}
