package com.selrovik.wd2go.core.impl;

import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.analytics.performance.PerformanceChecker;
import com.selrovik.wd2go.analytics.performance.UploadMetricBuilder;
import com.selrovik.wd2go.core.OrionDeviceAgent;
import com.selrovik.wd2go.core.WdActivityTaskManager;
import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.core.WdProgressBarListener;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.ui.thumbs.ThumbnailWorker;
import com.selrovik.wd2go.util.FileUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class WdActivityTaskManagerImpl
        implements WdActivityTaskManager, WdProgressBarListener {

    private static final String tag = Log.getTag(WdActivityTaskManagerImpl.class);
    private Future<?> mFuture;
    /**
     * Whether the task is stop
     */
    private final AtomicBoolean mPauseFlag = new AtomicBoolean(false);
    private WdActivityTask mWdActivityTask;
    private final LinkedList<WdActivityTask> mTaskQueue = new LinkedList<WdActivityTask>();
    private DatabaseAgentImpl mDatabaseAgent;
    private WdActivityEvent mDownloadEvent;
    private WdActivityEvent mUploadEvent;
    private WdActivityManagerImpl mWdActivityManager;
    private List<WdProgressBarListener> mProgressBarListeners = new ArrayList<WdProgressBarListener>();
    private boolean mIsTaskRunning = false;
    private Lock lock = new ReentrantLock();
    private WdFileManager mWdFileManager;

    public synchronized void cleanTaskQueue() {
        if (mFuture != null) {
            mFuture.cancel(true);
            // Nulling the future is what stops work: checkStopped treats a null future as stopped,
            // so every later listener callback returns false.
            mFuture = null;
        }

        // 999: the running task is parsing a metadata tree
        if (mWdActivityTask != null
                && mWdActivityTask.mWdActivity.status == 999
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

        // Checked again after the queue is cleared, so a running task that began parsing its tree
        // while the queue lock was held is cancelled as well.
        if (mWdActivityTask != null
                && mWdActivityTask.mWdActivity.status == 999
                && mWdActivityTask.isProcessingParserTree.get()) {
            mWdActivityTask.isCancelled.set(true);
        }
        updateActiveCount(null);
    }

    @Override
    public void stopAndClear() {
        synchronized (this) {
            if (mFuture != null) {
                mFuture.cancel(true);
                mFuture = null;
            }

            if (mWdActivityTask != null
                    && mWdActivityTask.mWdActivity.status == 999
                    && mWdActivityTask.isProcessingParserTree.get()) {
                mWdActivityTask.isCancelled.set(true);
            }

            // need to lock task queue
            lock.lock();
            try {
                // Only root activities are handed to cancelClip; child entries are dropped by the
                // clear below without it.
                for (WdActivityTask task : mTaskQueue) {
                    WdActivity mWdActivity = task.mWdActivity;
                    if (mWdActivity.isRoot()) {
                        mWdActivityManager.cancelClip(mWdActivity);
                    }
                }
                mTaskQueue.clear();
            } finally {
                lock.unlock();
            }

            if (mWdActivityTask != null
                    && mWdActivityTask.mWdActivity.status == 999
                    && mWdActivityTask.isProcessingParserTree.get()) {
                mWdActivityTask.isCancelled.set(true);
            }

            updateActiveCount(null);
        }
    }

    public void stopTaskBySpecificDeviceId(String deviceId) {
        Log.d(tag, "clear task with deviceId is: " + deviceId);

        // mWdActivityTask & mTaskQueue both use Device model to get the device ID to compare
        // when upload task, the mWdActivityTask.mWdActivity.uploadDeviceId has device ID info, so need to compare uploadDeviceId too.

        // remove the running deviceId task
        try {
            if (mWdActivityTask != null && mWdActivityTask.mWdActivity != null) {
                WdActivity mWdActivity = mWdActivityTask.mWdActivity;
                // Upload tasks carry the device in uploadDeviceId, so a match on either field
                // counts.
                if (StringUtils.isEquals(mWdActivity.deviceId, deviceId)
                        || StringUtils.isEquals(mWdActivity.uploadDeviceId, deviceId)) {
                    // The running task is only flagged as cancelled; its future is left running
                    // and must notice the flag itself.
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
                // Null tasks or tasks without an activity are skipped and stay in the queue.
                if (task == null || task.mWdActivity == null) {
                    continue;
                }

                WdActivity mWdActivity = task.mWdActivity;
                if (StringUtils.isEquals(mWdActivity.deviceId, deviceId)
                        || StringUtils.isEquals(mWdActivity.uploadDeviceId, deviceId)) {
                    // Removal goes through the iterator so the loop can keep walking the list it
                    // is changing.
                    iterator.remove();
                }
            }
        } finally {
            lock.unlock();
        }

        updateActiveCount(null);
    }

    private synchronized OrionDeviceAgent getDeviceAgent(Device device) {
        return mWdFileManager.getDeviceAgent(device);
    }

    public void setCacheDbAgent(DatabaseAgentImpl agent) {
        mDatabaseAgent = agent;
    }

    public void addCacheListener(WdProgressBarListener listener) {
        mProgressBarListeners.add(listener);
    }

    public void removeCacheListener(WdProgressBarListener listener) {
        mProgressBarListeners.remove(listener);
    }

    public void resetCurrentDevice(Device device) {
        stopAndClear();
    }

    @Override
    public boolean onPrepare(WdActivity activity) {

        boolean needContinue = !checkStopped();
        for (WdProgressBarListener listener: mProgressBarListeners) {
            if (listener != null) {
                // The non-short-circuit &= still calls every listener after one has returned
                // false, so all of them see each event.
                needContinue &= listener.onPrepare(activity);
            }
        }

        return needContinue;
    }

    @Override
    public void onTaskCountUpdate(int count, WdActivity activity) {
        for (WdProgressBarListener listener : mProgressBarListeners) {
            if (listener != null) {
                listener.onTaskCountUpdate(count, activity);
            }
        }
    }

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

    private boolean checkStopped() {
        boolean bResult = isPaused();
        if (!bResult) {
            synchronized (this) {
                // Read under this object's monitor because the future is cancelled and cleared
                // inside synchronized blocks.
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
        WdActivityEvent mEvent = null;
        if (StringUtils.isEquals(type, "Download")) {
            mEvent = mDownloadEvent;
        } else if (StringUtils.isEquals(type, "Upload")) {
            mEvent = mUploadEvent;
        }
        // An unknown type has no event and returns true so the caller carries on; an exception
        // from the event returns false.
        if (mEvent != null) {
            try {
                return mEvent.onProgressEvent(activity, nanoTime);
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }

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

    private WdActivityEvent generateDownloadEvent(WdActivityTask task) {
        // Kept in a field so fireProgress and releaseDownloadEvent act on the most recently
        // created event.
        mDownloadEvent = new DownloadEvent(task, mDatabaseAgent, this);
        return mDownloadEvent;
    }

    private WdActivityEvent generateUploadEvent(WdActivityTask task) {
        mUploadEvent = new UploadEvent(task, mDatabaseAgent, this);
        return mUploadEvent;
    }

    public boolean isDownLoadTaskRunning() {
        if (Log.DEBUG.get()) {
            Log.d(tag, "--------->>>>mTaskQueue.Size<<<<---------" + this.mTaskQueue.size());
        }
        // A non-empty queue counts as running even when the running flag is false.
        return mTaskQueue.size() == 0 ? mIsTaskRunning : true;
    }

    /**
     * Break link the folder activity if cut and paste.
     */
    private void checkMoveTask(WdActivity activity) {
        if (activity.isFolder && activity.activityType != null
                && "Cut".equals(activity.activityType)) {
            try {
                // The local copy is deleted only when neither download nor upload has started
                // (both statuses 0).
                if (activity.downloadStatus == 0 &&
                        activity.uploadStatus == 0) {
                    mWdFileManager.getWdFileSystem(activity.getDevice()).deleteFile(activity);
                }
                mWdFileManager.unlinkCloudWdActivity(activity);
                activity.activityType = "Cut";
                // The id is regenerated before the activity is added back, so the re-added entry
                // carries a new id.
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
        // Returns -3 in every case, matching the failed status written below.
        if (mWdActivity == null) return -3L;
        // update status to err
        mWdActivity.errorCode = errorCode;
        mWdActivity.status = -3;
        mWdActivity.downloadStatus = -3;
        mWdActivity.uploadStatus = -3;
        // Saved to the database before the completed event fires, so listeners see the failed
        // state already stored.
        mDatabaseAgent.update(mWdActivity);

        // fire download progress callback
        if (event != null) event.onCompletedEvent(mWdActivity);

        // add to failed list
        if (!mWdFileManager.getFailedWdActivities().contains(mWdActivity))
            mWdFileManager.getFailedWdActivities().add(mWdActivity);

        onFailed(mWdActivity);

        return -3L;
    }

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
            if (orgDevice.isGoogleDrive()) {
                orgParentPath = FileUtils.removeObjectId(orgPath);
                // Drops the name and its separator from the path with object ids removed; for
                // "/a/b/c.jpg" and name "c.jpg", 10 - 5 - 1 = 4 leaves "/a/b".
                orgParentPath = orgParentPath.substring(
                        0, orgParentPath.length() - orgActivity.name.length() - 1);
                if (StringUtils.isEmpty(orgParentPath)) {
                    // A file at the top level leaves an empty parent, which maps to "/".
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
            // The cache name hashes path plus modified date, so a file that moves or changes date
            // gets a different thumbnail name.
            orgThumbFile = new File(orgThumbFile, StringUtils.md5(orgPath + orgModifyDate));

            if (!orgThumbFile.exists()) {

                // When nothing is cached, the MediaStore thumbnail of the downloaded copy is used
                // instead.
                String mediaThumbnailName = ThumbnailWorker.queryThumbnailPathFromMediaStore(orgActivity.downloadPath);
                if (!StringUtils.isEmpty(mediaThumbnailName)) {
                    orgThumbFile = new File(mediaThumbnailName);
                }
            }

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

    public boolean canBackupInCurrentDevice(Device device) {

        List<Device> devices = mWdFileManager.getDevices();
        boolean isAutoBackup = false;

        for (Device deviceItem : devices) {
            if (deviceItem == null) {
                continue;
            }

            if (deviceItem.isAutoUploadEnabled()) {
                // True only when the given device is in the device list and has auto-upload
                // enabled; null entries are skipped.
                if (deviceItem.equals(device)) {
                    isAutoBackup = true;
                    break;
                }
            }
        }

        return isAutoBackup;
    }

    private void cancelUploadMetric(String wdActivityId) {
        try {
            UploadMetricBuilder metricBuilder = PerformanceChecker.getInstance().uploadMetricBuilder();
            // A metric is cancelled only when one is ready for this id; any failure is logged and
            // ignored.
            if (metricBuilder.isReadyFor(wdActivityId)) {
                metricBuilder.to(wdActivityId).cancel();
            }
        } catch (Exception e) {
            Log.w(tag, "Unable to cancel Upload metric", e);
        }
    }
}
