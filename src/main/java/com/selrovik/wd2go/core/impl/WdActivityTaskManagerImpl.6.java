package com.selrovik.wd2go.core.impl;

import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.core.OrionDeviceAgent;
import com.selrovik.wd2go.core.WdActivityTaskManager;
import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.core.WdProgressBarListener;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.util.FileUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.MimeTypeUtils;
import com.selrovik.wd2go.util.ThreadPool;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class WdActivityTaskManagerImpl implements WdActivityTaskManager,
        WdProgressBarListener {

    private static final String tag = Log.getTag(WdActivityTaskManagerImpl.class);

    /**
     * Class of downloading
     */
    public class WdActivitySaveAsTask extends WdActivityTask {

        public WdActivitySaveAsTask(WdActivity wdActivity,
                WdProgressBarListener wdProgressBarListener) {
            super(wdActivity, wdProgressBarListener);
        }

        @Override
        protected long execTask() {
            WdActivity wdActivity= this.mWdActivity;

            OrionDeviceAgent deviceAgent;
            // A failed copy here does not return; it falls through to the normal download path
            // below.
            if (wdActivity.uploadStatus == 919) {

                WdActivity wdActivity2 = new WdActivity(wdActivity.getDevice(),
                        wdActivity.fullPath, "Download");
                // Prefer the cached copy of the remote file; use the local path only when no cache
                // file exists and the activity is a local file.
                File srcFile = WdActivityManagerImpl.getInstance().generateCacheFile(wdActivity2);
                if (srcFile == null || !srcFile.exists()) {
                    if (wdActivity2.isLocalFile()) {
                        String localFullPath = wdActivity2.fullPath;
                        srcFile = new File(localFullPath);
                        if (!srcFile.exists()) {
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

                // copyTo gets a new flag seeded from the cancel state at this moment, so a cancel
                // requested later does not reach it.
                AtomicBoolean result = new AtomicBoolean(!isCancelled.get());
                if (FileUtils.copyTo(srcFile, destFile, result)) {
                    this.mWdActivity.downloadSize = this.mWdActivity.size;
                    wdActivity.status = 0;
                    wdActivity.downloadStatus = 0;
                    wdActivity.uploadStatus = 0;
                    mDatabaseAgent.update(wdActivity);
                    // Warning 702 is raised only after the database row is saved with all statuses
                    // reset to 0.
                    wdActivity.errorCode = 702;
                    WdActivityTaskManagerImpl.this.onWarning(wdActivity);
                    return 0L;
                }
            }

            // Folders never download anything here and always return 0. A root folder leaves the
            // downloading state only once its file count, folder count and size all match.
            if (wdActivity.isFolder) {
                if (wdActivity.isEmptyFolder()) {
                    Log.w(tag, "@ downloading folder!!!" + wdActivity);
                    fireEmptyFolderCached(wdActivity);

                }
                else if (wdActivity.isRoot()
                        && (wdActivity.downloadStatus != 0)
                        && (wdActivity.downloadFileCount == wdActivity.fileCount
                                && wdActivity.downloadFolderCount == wdActivity.folderCount
                                && wdActivity.downloadSize == wdActivity.size)) {
                    wdActivity.downloadStatus = 0;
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

            // Work continues on the database row for this device, path and download path, not on
            // the in-memory activity. With no row the task returns -3 and no failure event is
            // fired.
            WdActivity wdActivity1 = mDatabaseAgent.getWdActivitySaveAs(wdActivity.deviceId,
                    wdActivity.fullPath, wdActivity.downloadPath);
            if (wdActivity1 == null) {
                Log.format(tag, "@ [%s] is not in database!!!", fullPath);
                return -3L;
            }

            deviceAgent = getDeviceAgent(wdActivity1.getDevice());
            if (null == deviceAgent) {
                return getFailed(wdActivity1, 0, saveAsDownloadEvent);
            }

            try {
                preDownloadCheckFileIsExist(deviceAgent, wdActivity1);
            } catch (ResponseException e) {
                int errorCode = e.getStatusCode();
                // A 404 first reports full progress and completion, so listeners close the entry.
                // It then stores status -3 and reports the failure with code 404.
                if (errorCode == 404) {
                    Log.w(tag, fullPath + " does not find on device!");
                    wdActivity1.downloadSize = wdActivity1.size;
                    saveAsDownloadEvent.onProgressEvent(wdActivity1, wdActivity1.downloadSize);
                    wdActivity1.downloadStatus = 0;
                    saveAsDownloadEvent.onCompletedEvent(wdActivity1);
                    releaseDownloadEvent();
                    wdActivity1.status = -3;
                    wdActivity1.downloadStatus = -3;
                    wdActivity1.uploadStatus = -3;
                    mDatabaseAgent.update(wdActivity1);
                    return getFailed(wdActivity1, 404, saveAsDownloadEvent);
                } else {
                    // Any status other than 404 is only logged, and the download is still
                    // attempted.
                    Log.e(tag, e.getMessage(), e);
                }
            }

            // An already downloaded file reports progress and completion, stores the full size,
            // then raises warning 706 and returns 0.
            if (wdActivity1.isFileDownloaded()) {
                if (Log.DEBUG.get()) {
                    Log.d(tag, "@ HAS Downloaded " + wdActivity1);
                }
                saveAsDownloadEvent.onProgressEvent(wdActivity1, wdActivity1.downloadSize);
                saveAsDownloadEvent.onCompletedEvent(wdActivity1);
                releaseDownloadEvent();
                try {
                    wdActivity1.downloadSize = wdActivity1.size;
                    wdActivity1.downloadStatus = 0;
                    wdActivity1.uploadStatus = 0;
                    mDatabaseAgent.update(wdActivity1);
                }
                catch (Exception e) {
                    Log.i(tag, e.getMessage(), e);
                }
                wdActivity1.errorCode = 706;
                WdActivityTaskManagerImpl.this.onWarning(wdActivity1);
                return 0;
            }

            saveAsDownloadEvent.onPrepareEvent();
            boolean downloadComplete = false;
            boolean bReinsert = false;
            long failed = 0;
            try {
                // A zero-byte file is created locally instead of being requested. downloadSize 0
                // then equals size 0, so it counts as complete below.
                if (wdActivity1.size == 0) {
                    File file = wdActivity1.getDownloadedFile();
                    wdActivity1.downloadSize =0;
                    try {
                        if(!file.getParentFile().exists()){
                            file.getParentFile().mkdirs();
                        }
                        file.createNewFile();
                    }
                    catch(Exception e){
                        Log.i(tag, e.getMessage(), e);
                        // A failed create may mean the card is full, so the space check runs; its
                        // own errors are only logged.
                        try {
                            mWdActivityManager.checkSDCardSpace();
                        } catch (Exception it){
                            Log.i(tag, it.getMessage(), it);
                        }
                    }
                }
                else {
                    if(MimeTypeUtils.isCoverArtPhotoImage(wdActivity1.getDevice(), wdActivity1.fullPath)) 
                        wdActivity1.istranscodeImage = false;
                    failed = deviceAgent.downloadFile(wdActivity1, mWdProgressBarListener);
                }

                // The cancel check comes before the stop check so that a cancelled task stores -1
                // in every status field before returning.
                if (isCancelled.get()) {
                    WdActivityTaskManagerImpl.this.mIsTaskRunning = false;
                    Log.format(tag, "@ [%s] is cancelled!!", fullPath);
                    mWdActivity.status = -1;
                    mWdActivity.downloadStatus = -1;
                    mWdActivity.uploadStatus = -1;
                    mWdActivity.errorCode = -1;
                    mWdFileManager.getDatabaseAgent().update(mWdActivity);
                    return -1;
                }

                if (checkStopped()) {
                    return -1;
                }

                // If the row was deleted while downloading, the result is reported as failed
                // instead of being written back.
                if (null == mDatabaseAgent.getWdActivityById(wdActivity1.getDevice(), wdActivity1.id)) {
                    return getFailed(wdActivity1, 0, saveAsDownloadEvent);
                }

                boolean sizeMatched = (wdActivity1.downloadSize == wdActivity1.size);
                if (sizeMatched || isCancelled.get()) {
                    WdActivityTaskManagerImpl.this.mIsTaskRunning = false;
                }
                downloadComplete = sizeMatched && !isCancelled.get();
                if (downloadComplete) {
                    // The remote file is deleted after a complete download only when the guest
                    // device is an SD card and the move type is 717.
                    Device device = DeviceManager.getInstance().getGuestDevice();
                    if (null != device && device.isSDCard()
                            && mWdFileManager.getMoveType().get() == 717) {
                        deviceAgent.deleteFile(this.mWdActivity);
                    }
                    wdActivity1.downloadStatus = 0;
                    wdActivity1.uploadStatus = 0;
                    saveAsDownloadEvent.onCompletedEvent(wdActivity1);
                    mDatabaseAgent.update(wdActivity1);
                }
                if (Log.DEBUG.get()) {
                    Log.d(tag, downloadComplete + " >>> Downloaded and updated clipped: " +
                            wdActivity1);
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
                // On cancel the download event is kept and not released here.
                if (!isCancelled.get()) {
                    releaseDownloadEvent();
                }
            }

            if (downloadComplete) {
                mWdActivity.downloadStatus = 0;
                mWdActivity.uploadStatus = 0;
            }
            else {
                // A stopped, uncancelled task returns the download result without retrying.
                if (checkStopped() && !isCancelled.get()) {
                    return failed;
                }

                if (!isCancelled.get()) {
                    checkWdActivityCount(failed);

                    int count = mWdActivityCount;
                    if (Log.DEBUG.get()) {
                        Log.d(tag, String.format("Re-download '%s' %d times.",
                                mWdActivity.fullPath, count));
                    }
                    // After more than 5 attempts the task is dropped instead of being rescheduled.
                    if (count > 5) {
                        Log.w(tag, String.format("Retry %d times, remove the downloading[%s].",
                                count, this.mWdActivity.fullPath));
                        return getFailed(mWdActivity, 0, null);// remove from task
                                                               // manager
                    }
                    if (isCancelled.get()) {
                        Log.w(tag, "4XX error: " + mWdActivity.fullPath);
                        wdActivity1.errorCode = -1;
                        wdActivity1.status = -1;
                        wdActivity1.downloadStatus = -1;
                        wdActivity1.uploadStatus = -1;
                        mWdFileManager.getDatabaseAgent().update(wdActivity1);
                        return -1;
                    }

                    // A thrown error or an earlier attempt delays the re-add by (count + 1) * 5
                    // seconds, e.g. count 0 gives 5 s and count 3 gives 20 s. Otherwise the task
                    // is re-added at once with true.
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

    private WdFileManager mWdFileManager;
    private DatabaseAgentImpl mDatabaseAgent;
    private WdActivityManagerImpl mWdActivityManager;
    private boolean mIsTaskRunning = false;
    /**
     * Class of uploading
     */
    public class WdActivityUploadTask extends WdActivityTask {}
}
