package com.selrovik.wd2go.core.impl;

import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.core.OrionDeviceAgent;
import com.selrovik.wd2go.core.WdActivityTaskManager;
import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.core.WdFileSystem;
import com.selrovik.wd2go.core.WdProgressBarListener;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.util.FileUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.MimeTypeUtils;
import com.selrovik.wd2go.util.StringUtils;
import com.selrovik.wd2go.util.ThreadPool;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class WdActivityTaskManagerImpl implements WdActivityTaskManager, WdProgressBarListener {
    private static final String tag = Log.getTag(WdActivityTaskManagerImpl.class);
    private DatabaseAgentImpl mDatabaseAgent;
    private WdActivityManagerImpl mWdActivityManager;
    private WdFileManager mWdFileManager;
    private boolean mIsTaskRunning = false;

    /**
     * Moves one activity by downloading it to the local path and then uploading it to the upload
     * device. A Cut deletes the source once both transfers are complete.
     */
    public class WdActivityMoveTask extends WdActivityTask {

        @Override
        protected long execTask() {
            WdActivity mWdActivity = this.mWdActivity;
            Device uploadDevice = mWdActivity.getUploadDevice();
            // Without an upload device the task returns 0 and touches nothing.
            if (uploadDevice == null) {
                return 0L;
            }
            boolean limitExceeded = false;
            WdActivityEvent event = null;
            try {
                WdFileSystem wdFileSystem = WdActivityTaskManagerImpl.this.mWdFileManager.getWdFileSystem(mWdActivity.getDevice());
                // A Cut deletes the source afterwards, so it needs a writable source. Every move
                // needs a writable destination.
                if (StringUtils.isEquals(mWdActivity.activityType, "Cut")
                        && wdFileSystem.isReadOnly(mWdActivity.fullPath)) {
                    throw new ResponseException(403);
                }
                if (WdActivityTaskManagerImpl.this.mWdFileManager.getMoveFileSystem(uploadDevice).isReadOnly(mWdActivity.uploadPath)) {
                    throw new ResponseException(403);
                }
                if (!mWdActivity.isFolder) {
                    if (uploadDevice.isSkyDrive()) {
                        // 104857600 is 100 × 1024 × 1024. A file at or above it fails with 703;
                        // otherwise it fails with 704 if it exceeds the unused space.
                        if (mWdActivity.size >= 104857600) {
                            this.mWdActivity.errorCode = 703;
                            limitExceeded = true;
                        } else if (mWdActivity.size > WdActivityTaskManagerImpl.this.mWdFileManager.getUnusedSpace(uploadDevice)) {
                            this.mWdActivity.errorCode = 704;
                            limitExceeded = true;
                        } else {
                            limitExceeded = false;
                        }
                    } else if (uploadDevice.isDropbox()) {
                        // 1073741824 is 1024 × 1024 × 1024, with the same 703 and 704 rule as
                        // above.
                        if (mWdActivity.size >= 1073741824L) {
                            this.mWdActivity.errorCode = 703;
                            limitExceeded = true;
                        } else if (mWdActivity.size > WdActivityTaskManagerImpl.this.mWdFileManager.getUnusedSpace(uploadDevice)) {
                            this.mWdActivity.errorCode = 704;
                            limitExceeded = true;
                        } else {
                            limitExceeded = false;
                        }
                    } else if (uploadDevice.isBaiduNetdisk()) {
                        if (mWdActivity.size > WdActivityTaskManagerImpl.this.mWdFileManager.getUnusedSpace(uploadDevice)) {
                            this.mWdActivity.errorCode = 704;
                            limitExceeded = true;
                        } else {
                            limitExceeded = false;
                        }
                    } else if (uploadDevice.isDropbox() || uploadDevice.isBox() || uploadDevice.isGoogleDrive()) {
                        if (mWdActivity.size > WdActivityTaskManagerImpl.this.mWdFileManager.getUnusedSpace(uploadDevice)) {
                            this.mWdActivity.errorCode = 704;
                            limitExceeded = true;
                        }
                    } else if (WdActivityTaskManagerImpl.this.hasFileLimit(WdActivityTaskManagerImpl.this.mWdFileManager, uploadDevice, this.mWdActivity)) {
                        this.mWdActivity.errorCode = 703;
                        limitExceeded = true;
                    }
                    // A file over a limit is warned about and removed from the database, and it is
                    // never retried.
                    if (limitExceeded) {
                        WdActivityTaskManagerImpl.this.onWarning(this.mWdActivity);
                        WdActivityTaskManagerImpl.this.mDatabaseAgent.delete(this.mWdActivity);
                        return 0L;
                    }
                }
            } catch (ResponseException e) {
                Log.i(WdActivityTaskManagerImpl.tag, e.getMessage(), e);
                if (e.getStatusCode() == 403) {
                    return WdActivityTaskManagerImpl.this.getFailed(this.mWdActivity, e.getStatusCode(), null);
                }
            }
            // Folders are not transferred by this task. An empty folder is recreated at the
            // destination; if that fails it is only logged. A non-empty folder only logs.
            if (mWdActivity.isFolder) {
                if (mWdActivity.isEmptyFolder()) {
                    try {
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
                        preDownloadCheckFileIsExist(deviceAgent, mWdActivity);
                    } catch (ResponseException e) {
                        if (e.getStatusCode() == 404) {
                            // The source is gone: report both transfers as finished and fail the task
                            Log.w(WdActivityTaskManagerImpl.tag, mWdActivity.fullPath + " does not find on device!");
                            // Both sizes are set to size before the events so listeners see each
                            // transfer reach its full size.
                            mWdActivity.downloadSize = mWdActivity.size;
                            downloadEvent.onProgressEvent(mWdActivity, mWdActivity.downloadSize);
                            mWdActivity.downloadStatus = 0;
                            downloadEvent.onCompletedEvent(mWdActivity);
                            WdActivityTaskManagerImpl.this.releaseDownloadEvent();
                            mWdActivity.uploadStatus = -2;
                            event = WdActivityTaskManagerImpl.this.generateUploadEvent(this);
                            mWdActivity.uploadSize = mWdActivity.size;
                            event.onProgressEvent(mWdActivity, mWdActivity.uploadSize);
                            mWdActivity.uploadStatus = 0;
                            event.onCompletedEvent(mWdActivity);
                            // After the completion events fire, status -3 overwrites both halves
                            // so the stored row records a failure.
                            mWdActivity.status = -3;
                            mWdActivity.downloadStatus = mWdActivity.status;
                            mWdActivity.uploadStatus = mWdActivity.status;
                            WdActivityTaskManagerImpl.this.mDatabaseAgent.update(mWdActivity);
                            return WdActivityTaskManagerImpl.this.getFailed(this.mWdActivity, 404, downloadEvent);
                        }
                        Log.e(WdActivityTaskManagerImpl.tag, e.getMessage(), e);
                    }
                    if (mWdActivity.getUploadDevice().isSkyDrive()) {
                        if (!mWdActivity.isFolder && mWdActivity.size >= 104857600) {
                            return WdActivityTaskManagerImpl.this.getFailed(mWdActivity, 703, downloadEvent);
                        }
                    }
                    boolean isFileDownloaded = mWdActivity.isFileDownloaded();
                    if (!isFileDownloaded) {
                        // Cover-art images are always fetched from the device with transcoding off
                        // and never taken from the cache.
                        if (MimeTypeUtils.isCoverArtPhotoImage(mWdActivity.getDevice(), mWdActivity.fullPath)) {
                            mWdActivity.istranscodeImage = false;
                            downloadFile = deviceAgent.downloadFile(mWdActivity, mWdProgressBarListener);
                        } else {
                            // Reuse the cached copy when there is one
                            WdActivity cacheActivity = new WdActivity(mWdActivity.getDevice(), mWdActivity.fullPath, "Download");
                            File cacheFile = WdActivityTaskManagerImpl.this.mWdActivityManager.generateCacheFile(cacheActivity);
                            // The cache is used only when it exists and is non-empty. If the copy
                            // fails, downloadSize stays short, the size check below skips the
                            // upload, and the task goes to retry.
                            if (cacheFile == null || !cacheFile.exists() || cacheFile.length() <= 0L) {
                                downloadFile = deviceAgent.downloadFile(mWdActivity, mWdProgressBarListener);
                            } else {
                                if (FileUtils.copyTo(cacheFile.getAbsolutePath(), mWdActivity.downloadPath)) {
                                    mWdActivity.downloadSize = mWdActivity.size;
                                }
                                downloadFile = 0L;
                            }
                        }
                    } else {
                        downloadFile = 0L;
                    }
                    if (mWdActivity.isFileDownloaded()) {
                        boolean needsDownload = false;
                        if (MimeTypeUtils.isCoverArtPhotoImage(mWdActivity.getDevice(), mWdActivity.fullPath)) {
                            File downloadedFile = mWdActivity.getDownloadedFile();
                            // The local copy is missing or has the wrong length, so check the
                            // hidden "." + name partial file. downloadSize is reset to 0 when the
                            // partial file disagrees with it, or when there is no partial file but
                            // downloadSize claims the download is complete. The row is then saved
                            // and the file fetched again.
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
                    // The upload starts only when the downloaded size equals size exactly.
                    if (mWdActivity.downloadSize == mWdActivity.size) {
                        mWdActivity.downloadStatus = 0;
                        downloadEvent.onCompletedEvent(mWdActivity);
                        String name = mWdActivity.name;
                        String mimeType = MimeTypeUtils.getMimeType(name);
                        // The converted name gets the exported extension, and the file size
                        // follows the local file's actual length.
                        if (MimeTypeUtils.isGoogleAppType(mimeType)) {
                            name = MimeTypeUtils.convertGoogleExtension(mimeType, name);
                            mWdActivity.getWdFile().size = new File(mWdActivity.downloadPath).length();
                        }
                        String parent = FileUtils.getParent(mWdActivity.uploadPath);
                        // Look for a name that is not taken yet at the destination
                        int suffix = 1;
                        // Look for a free destination name, always derived from the original name
                        // so suffixes never stack. If "photo.jpg" is taken, try "photo-1.jpg",
                        // then "photo-2.jpg"; "notes" becomes "notes-1"; ".bashrc" becomes
                        // "-1.bashrc" because its only dot is at index 0.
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
                                    // A new name is applied only if the old row could be deleted;
                                    // the activity is then re-added with a null id so it is stored
                                    // as a fresh record. If the original name is free, nothing
                                    // changes.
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
                                Log.e(WdActivityTaskManagerImpl.tag, e.getMessage(), e);
                                break;
                            } catch (Exception e) {
                                break;
                            }
                            suffix++;
                        }
                        // The upload status is saved before the upload starts.
                        mWdActivity.uploadStatus = -2;
                        WdActivityTaskManagerImpl.this.mDatabaseAgent.update(mWdActivity);
                        event = WdActivityTaskManagerImpl.this.generateUploadEvent(this);
                        event.onPrepareEvent();
                        OrionDeviceAgent uploadAgent = WdActivityTaskManagerImpl.this.getDeviceAgent(mWdActivity.getUploadDevice());
                        // A cancel before the upload starts skips it.
                        if (!isCancelled.get()) {
                            uploadFile = uploadAgent.uploadFile(mWdActivity, mWdProgressBarListener);
                        } else {
                            uploadFile = false;
                        }
                    } else {
                        uploadFile = false;
                    }
                    // A cancel marks every status -1, saves the row and returns -1 with no retry.
                    if (isCancelled.get()) {
                        WdActivityTaskManagerImpl.this.mIsTaskRunning = false;
                        this.mWdActivity.errorCode = -1;
                        this.mWdActivity.status = -1;
                        this.mWdActivity.downloadStatus = this.mWdActivity.status;
                        this.mWdActivity.uploadStatus = this.mWdActivity.status;
                        WdActivityTaskManagerImpl.this.mWdFileManager.getDatabaseAgent().update(this.mWdActivity);
                        return -1L;
                    }
                    // Here isCancelled is false, so a failed upload returns -1 and skips the retry
                    // logic below. The finally block still releases the events.
                    if (WdActivityTaskManagerImpl.this.checkStopped() || (!uploadFile && !isCancelled.get())) {
                        return -1L;
                    }
                    if (!uploadFile) {
                        WdActivityTaskManagerImpl.this.mIsTaskRunning = false;
                        return WdActivityTaskManagerImpl.this.getFailed(this.mWdActivity, 0, event);
                    }
                    // Sizes and statuses are taken from the stored row rather than from this
                    // in-memory copy. A missing row fails the task.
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
                    // For Google app types the uploaded length can differ from size, so any
                    // uploaded bytes count as a full transfer.
                    if (MimeTypeUtils.isGoogleAppType(MimeTypeUtils.getMimeType(mWdActivity.fullPath)) && mWdActivity.uploadSize > 0) {
                        allTransferred = true;
                    }
                    if (allTransferred || isCancelled.get()) {
                        WdActivityTaskManagerImpl.this.mIsTaskRunning = false;
                    }
                    moved = allTransferred && !isCancelled.get();
                    if (moved) {
                        // The source is deleted only after both transfers have matched size, so a
                        // Cut never loses the only copy. A non-folder directly under "root" is
                        // unlinked first.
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
                        mWdActivity.uploadStatus = 0;
                        mWdActivity.status = 0;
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
                // The events are released only when the task was not cancelled.
                if (!isCancelled.get()) {
                    WdActivityTaskManagerImpl.this.releaseDownloadEvent();
                    WdActivityTaskManagerImpl.this.releaseUploadEvent();
                }
            }
            if (moved) {
                this.mWdActivity.uploadStatus = 0;
                this.mWdActivity.downloadStatus = 0;
                this.mWdActivity.status = 0;
            } else if (!isCancelled.get()) {
                if (downloadFile >= 0L) {
                    Log.format(WdActivityTaskManagerImpl.tag, "downloaded=%d, downloadSize=%d, size=%d", downloadFile,
                            mWdActivity.downloadSize, mWdActivity.size);
                }
                // retryCount is the count before this failure and nextCount the count after it.
                // The task gives up once retryCount exceeds 5, which is the seventh failed run.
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
                // Cancellation is checked again because it can be set after the check above.
                if (isCancelled.get()) {
                    Log.w(WdActivityTaskManagerImpl.tag, "4XX error: " + this.mWdActivity.fullPath);
                    this.mWdActivity.errorCode = -1;
                    this.mWdActivity.status = -1;
                    this.mWdActivity.downloadStatus = -1;
                    this.mWdActivity.uploadStatus = -1;
                    WdActivityTaskManagerImpl.this.mWdFileManager.getDatabaseAgent().update(this.mWdActivity);
                    return -1L;
                }
                // Only a first failure without an exception is requeued at once. Every other retry
                // waits nextCount × 5 seconds: a first failure with an error waits 5 s, retryCount
                // 1 waits 10 s, and retryCount 5 waits 30 s.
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
            // The downloaded count is returned even when a retry has been scheduled.
            return downloadFile;
        }
    }

    public class WdActivityUploadTask extends WdActivityTask {

        public WdActivityUploadTask(WdActivity wdActivity, WdProgressBarListener wdProgressBarListener) {
            super(wdActivity, wdProgressBarListener);
        }
    }
}
