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
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.util.FileUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.MimeTypeUtils;
import com.selrovik.wd2go.util.StringUtils;
import com.selrovik.wd2go.util.ThreadPool;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class WdActivityTaskManagerImpl implements WdActivityTaskManager, WdProgressBarListener {

    private static final String    tag                = Log.getTag(WdActivityTaskManagerImpl.class);
    private boolean                mIsTaskRunning     = false;
    private WdActivityManagerImpl  mWdActivityManager;
    private DatabaseAgentImpl      mDatabaseAgent;
    private WdFileManager          mWdFileManager;
    
    /**
     * Uploads one activity. Returns 0 when the activity is handled, dropped or queued again.
     * Returns -1 on cancel, stop or an aborted state, and the getFailed result when the upload is
     * given up as failed.
     */
    public class WdActivityUploadTask extends WdActivityTask {
        @Override
        protected long execTask() {
            try {
                String uploadId = this.mWdActivity.getId();
                Device uploadDevice = this.mWdActivity != null ? this.mWdActivity.getUploadDevice() : null;

                if (uploadDevice != null) {
                    try {
                        // Metrics are not collected for passport devices. Any error here is logged
                        // and never stops the upload.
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
                String sourceName = this.mWdActivity.name;
                WdActivityEvent event = null;
                // true once the upload is verified; no retry is scheduled then
                boolean completed = false;
                // true when an error ended this attempt; the retry is then delayed
                boolean failed = false;

                try {
                    // A device that refuses the activity ends the task with 0 and no retry.
                    if (!mWdFileManager.isWdActivityCanUpload(uploadDevice,
                            this.mWdActivity)) {
                        cancelUploadMetric(uploadId);
                        return 0L;
                    } else if (this.mWdActivity.autoUpload
                            && !canBackupInCurrentDevice(uploadDevice)) {
                        mIsTaskRunning = false;
                        this.mWdActivity.errorCode = -7;
                        this.mWdActivity.status = -7;
                        this.mWdActivity.downloadStatus = -7;
                        this.mWdActivity.uploadStatus = -7;
                        mWdFileManager.getDatabaseAgent().update(this.mWdActivity);

                        WdActivity parentWdActivity = mWdFileManager.getDatabaseAgent()
                                .getWdActivityById(this.mWdActivity.getDevice(),
                                        this.mWdActivity.groupId);
                        if (parentWdActivity != null) {
                            parentWdActivity.errorCode = -7;
                            parentWdActivity.status = -7;
                            parentWdActivity.downloadStatus = -7;
                            parentWdActivity.uploadStatus = -7;

                            mWdFileManager.getDatabaseAgent().update(parentWdActivity);
                        }
                        cancelUploadMetric(uploadId);
                        return -1L;
                    } else {
                        boolean sameUploadPath = false;
                        // On getGoogleDrive() devices the object ids are stripped from both paths
                        // before comparing. Otherwise the raw paths are compared.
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
                        // Folders are not transferred here. An empty folder is created at the
                        // destination, and a failure to create it is only logged. Counts and
                        // status are then refreshed from the stored row before
                        // checkFolderIsComplete.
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
                        event = generateUploadEvent(this);
                        event.onPrepareEvent();
                        if (!this.mWdActivity.isFolder) {
                            // A per-file limit sets errorCode 703 and lack of unused space sets
                            // 704. isSkyDrive() rejects sizes of 104857600 (100 × 1024 × 1024)
                            // bytes and more. isDropbox() rejects 1073741824 (1024³) bytes and
                            // more.
                            boolean hasFileLimitCondition = false;
                            if (uploadDevice.isSkyDrive()) {
                                if (this.mWdActivity.size >= 104857600L) {
                                    this.mWdActivity.errorCode = 703;
                                    hasFileLimitCondition = true;
                                } else if (this.mWdActivity.size > mWdFileManager.getUnusedSpace(uploadDevice)) {
                                    this.mWdActivity.errorCode = 704;
                                    hasFileLimitCondition = true;
                                }
                            } else if (uploadDevice.isDropbox()) {
                                if (this.mWdActivity.size >= 1073741824L) {
                                    this.mWdActivity.errorCode = 703;
                                    hasFileLimitCondition = true;
                                } else if (this.mWdActivity.size > mWdFileManager.getUnusedSpace(uploadDevice)) {
                                    this.mWdActivity.errorCode = 704;
                                    hasFileLimitCondition = true;
                                }
                            } else if (uploadDevice.isBaiduNetdisk()) {
                                if (this.mWdActivity.size > mWdFileManager.getUnusedSpace(uploadDevice)) {
                                    this.mWdActivity.errorCode = 704;
                                    hasFileLimitCondition = true;
                                }
                            } else if(uploadDevice.isBox()) {
                                long unUseSpace = mWdFileManager.getUnusedSpace(uploadDevice);
                                // localUUID must hold a number here. -1 turns the per-file limit
                                // off, and only the space check remains.
                                long fileSizeLimit = Long.valueOf(uploadDevice.localUUID);
                                if (fileSizeLimit != -1 && this.mWdActivity.size >= fileSizeLimit) {
                                    this.mWdActivity.errorCode = 703;
                                    hasFileLimitCondition = true;
                                } else if (this.mWdActivity.size > unUseSpace) {
                                    this.mWdActivity.errorCode = 704;
                                    hasFileLimitCondition = true;
                                }
                            } else if(uploadDevice.isGoogleDrive()) {
                                if (this.mWdActivity.size > mWdFileManager.getUnusedSpace(uploadDevice)) {
                                    this.mWdActivity.errorCode = 704;
                                    hasFileLimitCondition = true;
                                }
                            }else if (hasFileLimit(mWdFileManager, uploadDevice,
                                    this.mWdActivity)) {
                                this.mWdActivity.errorCode = 703;
                                hasFileLimitCondition = true;
                            }
                            // A limit hit raises a warning and deletes the activity row. The task
                            // returns 0 before the retry logic, so it is not attempted again.
                            if (hasFileLimitCondition) {
                                onWarning(mWdActivity);
                                mDatabaseAgent.delete(this.mWdActivity);
                                cancelUploadMetric(uploadId);
                                return 0L;
                            }
                        }
                        OrionDeviceAgent deviceAgent = getDeviceAgent(uploadDevice);
                        // Without an agent for the device the task ends with 0 and no retry.
                        if (deviceAgent == null) {
                            cancelUploadMetric(uploadId);
                            return 0L;
                        }
                        boolean isBaiduNetdisk = uploadDevice.isBaiduNetdisk();
                        // set when an auto upload finds the file already at the destination
                        boolean uploadSuccess = false;
                        // No name probing when uploading onto the source path or to
                        // isBaiduNetdisk() devices.
                        if (!isBaiduNetdisk && !sameUploadPath) {
                            // uploadPath must contain '/'. It is cut back to its parent folder,
                            // e.g. "/a/b/photo.jpg" gives "/a/b". Without a '/', substring(0, -1)
                            // throws and the outer catch treats the attempt as failed.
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
                                    // For an auto upload, a file already at the destination counts
                                    // as done. The transfer is skipped and only progress for the
                                    // full size is reported.
                                    if (mWdActivity.autoUpload) {
                                        uploadSuccess = true;
                                        break;
                                    }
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
                                    // On 404 the current name is kept and probing stops;
                                    // uploadPath is left as it was. Any other error also stops
                                    // probing with the path unchanged.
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
                        // A manual upload of a local file, other than the root, also records a
                        // "Download" activity for the same local file. Its sizes equal size and
                        // its id and parent id come from deviceId, path and type.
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
                                localUploadWdActivity.status = -1;
                                localUploadWdActivity.downloadStatus = 0;
                                localUploadWdActivity.uploadStatus = 0;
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
                        if (uploadSuccess) {
                            this.mWdActivity.uploadSize = this.mWdActivity.size;
                            fireProgress(this.mWdActivity,
                                    this.mWdActivity.uploadSize, "Upload");
                        } else {
                            uploadSuccess = mWdFileManager.getMoveFileSystem(uploadDevice).uploadFile(this.mWdActivity, mWdProgressBarListener);
                        }
                        // Cancellation during the transfer marks every status field -1, saves the
                        // row and returns -1.
                        if (isCancelled.get()) {
                            mIsTaskRunning = false;
                            this.mWdActivity.errorCode = -1;
                            this.mWdActivity.status = -1;
                            this.mWdActivity.downloadStatus = -1;
                            this.mWdActivity.uploadStatus = -1;
                            mWdFileManager.getDatabaseAgent().update(this.mWdActivity);
                            cancelUploadMetric(uploadId);
                            return -1L;
                        }
                        if (checkStopped()) {
                            cancelUploadMetric(uploadId);
                            return -1L;
                        }
                        if (!uploadSuccess) {
                            if (!isCancelled.get()) {
                                cancelUploadMetric(uploadId);
                                return -1L;
                            }
                            mIsTaskRunning = false;
                            cancelUploadMetric(uploadId);
                            return getFailed(this.mWdActivity, 0, event);
                        }
                        // If the activity row is gone from the database after the transfer, the
                        // upload is reported as failed.
                        if (mDatabaseAgent.getWdActivityById(
                                this.mWdActivity.getDevice(),
                                this.mWdActivity.id) == null) {
                            cancelUploadMetric(uploadId);
                            return getFailed(this.mWdActivity, 0, event);
                        }
                        // Besides an exact match of uploadSize and size, there are two more
                        // completion cases. One is a cover-art image that stopped short. The other
                        // is a manual upload whose uploadSize equals the local file length. Both
                        // force uploadSize to size and save the row.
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
                        // The running flag is cleared only when the upload completed or was
                        // cancelled.
                        if (uploadCompleted || isCancelled.get()) {
                            mIsTaskRunning = false;
                        }
                        completed = uploadCompleted && !isCancelled.get();
                        if (completed) {
                            // Source and destination were the same path. On getGoogleDrive()
                            // devices the old file is deleted. Elsewhere, if the upload landed
                            // under another name, the source is deleted and the new file renamed
                            // onto the source path. name and uploadPath then point back to the
                            // original.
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
                            this.mWdActivity.uploadStatus = 0;
                            this.mWdActivity.errorCode = 0;
                            event.onCompletedEvent(this.mWdActivity);
                            mDatabaseAgent.update(this.mWdActivity);
                            long uploadModifiedDate = this.mWdActivity.modifiedDate;
                            long uploadFileSize = this.mWdActivity.size;
                            String uploadStreamUrl = this.mWdActivity.streamUrl != null ? this.mWdActivity.streamUrl
                                    : "";
                            // Refreshes size, date, object id and stream URL from the copy on the
                            // device. If that lookup fails it is only logged, and the values taken
                            // from the local activity stay in effect.
                            try {
                                WdFile newWdFile = this.mWdActivity
                                        .getWdFile();
                                newWdFile.setDevice(uploadDevice);
                                newWdFile.fullPath = this.mWdActivity.uploadPath;
                                newWdFile.parentObjectId = this.mWdActivity.uploadPathObjectId;
                                newWdFile.objectId = null;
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
                                        // Keeps the text up to the last '-' and replaces what
                                        // follows with the new name length. For example "12-8"
                                        // with uploaded name "photo-1.jpg" gives "12-11". With no
                                        // '-', or one at index 0, only the length is stored.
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
                            WdActivity dbActivity = mDatabaseAgent
                                    .getWdActivityDownload(
                                            this.mWdActivity.deviceId,
                                            this.mWdActivity.downloadPath);
                            // The cached download row for the same local path takes the uploaded
                            // size, date and stream URL, but only when uploading onto the source
                            // path. On getGoogleDrive() devices the full path holds the object id,
                            // so the row is deleted and the path rebuilt. The cache file is then
                            // renamed, the id regenerated and the row inserted as new.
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

                            // When the source device isSDCard() and getMoveType() is 717, the
                            // local source is removed after a verified upload.
                            if (this.mWdActivity.getDevice() != null) {
                                if (this.mWdActivity.getDevice().isSDCard() &&
                                        mWdFileManager.getMoveType().get() == 717) {
                                    FileUtils.deleteAll(new File(this.mWdActivity.fullPath));
                                }
                            }

                        } else if (sameUploadPath) {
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
                    // 404 and 403 end the upload as failed with that status code. Status 1 marks
                    // every field -1 and returns -1 with no retry. Other codes fall through to a
                    // delayed retry.
                    if (e.getStatusCode() == 404 || e.getStatusCode() == 403) {
                        cancelUploadMetric(uploadId);
                        return getFailed(this.mWdActivity, e.getStatusCode(), event);
                    } else if (e.getStatusCode() == 1) {
                        this.mWdActivity.errorCode = -1;
                        this.mWdActivity.status = -1;
                        this.mWdActivity.downloadStatus = -1;
                        this.mWdActivity.uploadStatus = -1;
                        mWdFileManager.getDatabaseAgent().update(this.mWdActivity);
                        cancelUploadMetric(uploadId);
                        return -1L;
                    }
                    failed = true;
                } catch (Exception e) {
                    Log.e(tag, e.getMessage(), e);
                    failed = true;
                } finally {
                    // The upload event is released only if the task was not cancelled.
                    if (!isCancelled.get()) {
                        releaseUploadEvent();
                    }
                }
                // retryCount is the counter before the increment. Values 0 to 5 schedule another
                // attempt and a value above 5 gives up through getFailed. The delay uses the
                // counter after the increment: retryCount 2 gives 3 × 5 = 15 seconds.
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
                        this.mWdActivity.status = -1;
                        this.mWdActivity.downloadStatus = -1;
                        this.mWdActivity.uploadStatus = -1;
                        mWdFileManager.getDatabaseAgent().update(this.mWdActivity);
                        cancelUploadMetric(uploadId);
                        return -1L;
                    } else {
                        // A first attempt that ended without an error is queued again at once.
                        // After an error, or from the second retry on, it is queued after the
                        // delay.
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
                // Only reached when no return came earlier. Every early return calls
                // cancelUploadMetric first, so the metric started at the top is closed on every
                // path.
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
                throw rethrow$(thrown);
            }
        }
    }

}
