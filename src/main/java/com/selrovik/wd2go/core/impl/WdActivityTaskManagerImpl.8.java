package com.selrovik.wd2go.core.impl;

import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.core.WdActivityTaskManager;
import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.core.WdFileSystem;
import com.selrovik.wd2go.core.WdProgressBarListener;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.util.FileUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

public class WdActivityTaskManagerImpl implements WdActivityTaskManager, WdProgressBarListener {
    private static final String tag = Log.getTag(WdActivityTaskManagerImpl.class);
    
    private WdFileManager mWdFileManager;
    private DatabaseAgentImpl mDatabaseAgent;
    
    /**
     * Runs a Cut or Copy whose source and destination are on the same device. isCanceled is set
     * only when the stored row shows status -1 after the operation, and it selects the branch
     * taken in the ResponseException handler.
     */
    public class WdActivityInOneDeviceTask extends WdActivityTask {
        boolean isCanceled = false;

        public WdActivityInOneDeviceTask(WdActivity wdActivity,
                WdProgressBarListener wpl) {
            super(wdActivity, wpl);
        }

        @Override
        protected long execTask() {
            String toDirPath = null;
            try {
                // A cancel before start marks every status -1 and stores it, so the persisted row
                // records the cancel.
                if(isCancelled.get()) {
                    mWdActivity.status = -1;
                    mWdActivity.downloadStatus = -1;
                    mWdActivity.uploadStatus = -1;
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
                // Only non-Orion devices compare size with free space. Orion devices check the
                // copy-file limit instead. 704 means insufficient space and 705 means the copy
                // limit was hit.
                if(!device.isOrionDevice()){
                    if(mWdActivity.size > mWdFileManager.getUnusedSpace(device)){
                        /** check the capacity of the device */
                        mWdActivity.errorCode = 704;
                        failedForCapacity = true;
                    }
                } else {
                    /** check the copy file limitation */
                    if(fileSystem.checkCopyFileLimitation(mWdActivity)){
                        mWdActivity.errorCode = 705;
                        failedForCapacity = true;
                    } else {
                        mWdFileManager.getUnusedSpace(device);
                    }
                }

                // A failed capacity check deletes the row instead of marking it failed, so it
                // leaves the queue. onWarning reads the reason from errorCode.
                if(failedForCapacity){
                    /** send notification */
                    onWarning(mWdActivity);
                    mDatabaseAgent.delete(mWdActivity);
                    return -1L;
                }

                /** keep the origin name and upload path*/
                String name = mWdActivity.name;
                // uploadPath holds the full destination path, so cutting at the last "/" gives the
                // target folder: "/a/b/f.txt" becomes "/a/b". With no "/" this throws, and the
                // final catch reports a failure with code 0.
                String uploadPath = mWdActivity.uploadPath.substring(0, mWdActivity.uploadPath.lastIndexOf("/"));
                toDirPath = uploadPath;
                /** check the duplicate file name */
                boolean isDupName = true;
                /** set the default duplicate file name suffix*/
                int dupSuffix = 1;
                try {
                    // Tries destination names until one does not exist. Each suffix is built from
                    // the original mWdActivity.name, not the last attempt: "photo.jpg" gives
                    // "photo-1.jpg", then "photo-2.jpg"; "notes" gives "notes-1"; "a.tar.gz" gives
                    // "a.tar-1.gz".
                    while(isDupName) {
                        WdFile srcWdFile = mWdActivity.getWdFile();
                        WdFile destWdFile = new WdFile();
                        srcWdFile.copyTo(destWdFile);
                        // Clears the source id and parents the probe at the destination folder, so
                        // the existence check looks at the target rather than the source.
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
                                // A row with status 0 is re-added directly. Any other status must
                                // be deleted first. If that delete fails, the activity keeps its
                                // original name and uploadPath.
                                int activityStatus = mWdActivity.status;
                                if( (activityStatus == 0) || mDatabaseAgent.delete(mWdActivity) ){
                                    mWdActivity.name = name;
                                    mWdActivity.uploadPath = uploadPath + "/" + name;
                                    // A null id makes addToWdActivity store this as a new record
                                    // instead of the deleted one.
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

                // For folders off an SD card, mWdFile is cleared before verifyAndGenerateMove so
                // the folder tree is rebuilt against the possibly renamed destination.
                if(mWdActivity.isFolder && !device.isSDCard() ){
                    /** verify folder structure for update when destPath change*/
                    mWdActivity.mWdFile = null;
                    mWdFileManager.verifyAndGenerateMove(mWdActivity,
                            isCancelled, true);
                }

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
                if (wdActivityInDB != null && wdActivityInDB.status == -1) {
                    isCanceled = true;
                } else {
                    /** finish activity */
                    int finishStatus = 0;
                    WdActivity wd = wdActivityInDB;
                    if (isSuccess) {
                        /** update the status for those finished activity */
                        if (mWdActivity.isFolder && !device.isSDCard()) {
                            mDatabaseAgent.finishAllMoveInOneDevice(wd.getDevice(), wd.activityType, wd.fullPath, wd.uploadPath);
                        }
                        finishStatus = 0;
                        mWdActivity.downloadStatus = finishStatus;
                        mWdActivity.uploadStatus = finishStatus;
                        mWdActivity.status = finishStatus;
                    } else {
                        // -3 marks the activity as failed.
                        finishStatus = -3;
                        mWdActivity.downloadStatus = finishStatus;
                        mWdActivity.uploadStatus = finishStatus;
                        mWdActivity.status = finishStatus;
                    }
                    mWdFileManager.getDatabaseAgent().update(mWdActivity);
                }

                /** re-add the cut activity with a new id */
                if(isSuccess && StringUtils.isEquals(mWdActivity.activityType,"Cut")){
                    mWdFileManager.unlinkCloudWdActivity(mWdActivity);
                    mWdActivity.activityType = "Cut";
                    mWdActivity.reGenerateId();
                    WdFileSystem wfs = mWdFileManager.getWdFileSystem(mWdActivity.getDevice());
                    wfs.addToWdActivity(mWdActivity);
                }
            } catch (ResponseException ex) {
                Log.e(tag, "WdActivityInOneDeviceTask", ex);

                // On 403, and only if the row can be deleted, the activity is restored to its
                // source name under the target folder and re-added with a new id. Folder children
                // are cancelled, and a failure there is only logged. Either way the status code is
                // reported through getFailed.
                if (isCanceled == false) {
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
                    // A ResponseException after the stored cancel was seen is recorded as failed
                    // (-3) with errorCode -1.
                    mWdActivity.errorCode = -1;
                    mWdActivity.status = -3;
                    mWdActivity.downloadStatus = -3;
                    mWdActivity.uploadStatus = -3;
                    mWdFileManager.getDatabaseAgent().update(mWdActivity);
                    return -1L;
                }
            } catch (Exception e) {
                return getFailed(mWdActivity, 0, null);
            }
            // Returns 0 after success, after a recorded failure (-3) and after a detected cancel.
            // Only the early exits return -1.
            return 0;
        }
    }
    
    /**
     * Prepares a move. It checks write access, expands the tree with verifyAndGenerateMove, checks
     * size limits, then queues the root with status -2.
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
                    mWdActivity.status = -1;
                    mWdActivity.downloadStatus = -1;
                    mWdActivity.uploadStatus = -1;
                    mWdActivity.errorCode = -1;
                    mWdFileManager.getDatabaseAgent().update(mWdActivity);
                    return -1L;
                }

                if(mWdActivity != null){
                    WdFile wdFile = mWdActivity.getWdFile();
                    wdFile.activityType = mWdActivity.activityType;
                    if (wdFile != null) {
                        // For a single file, the stored row is written with size 0 while the
                        // in-memory size is restored for the limit check below.
                        if(!wdFile.isFolder){
                            mWdActivity.size = 0;
                            mWdFileManager.getDatabaseAgent().update(mWdActivity);
                            mWdActivity.size = wdFile.size;
                        }
                        
                        WdFileSystem wdFileSystem = mWdFileManager.getWdFileSystem(mWdActivity.getDevice());
                        
                        /** if this activity is move and also move source is read only, then return*/
                        if (StringUtils.isEquals(mWdActivity.activityType, "Cut") && wdFileSystem.isReadOnly(mWdActivity.fullPath)){
                            throw new ResponseException(403);
                        }
                        
                        if (mWdFileManager.getMoveFileSystem(mWdActivity.getUploadDevice()).isReadOnly(mWdActivity.uploadPath)){
                            throw new ResponseException(403);
                        }
                        
                        // This flag stays true if the early return below is taken.
                        isProcessingParserTree.set(true);
                        WdActivity wdActivity = mWdFileManager.verifyAndGenerateMove(mWdActivity,
                                isCancelled, false);
                        // Stopped, cancelled or nothing generated: returns -1 without changing the
                        // stored row.
                        if (checkStopped() || isCancelled.get() || wdActivity == null) {
                            return -1L;
                        }
                        
                        isProcessingParserTree.set(false);
                        
                        //whether the activity size exceed the device capacity
                        if(isMoveSizeExceedDeviceLimit(wdActivity)){
                            // Returns 0, not -1: the limit check has already warned and removed
                            // the rows.
                            return 0L;
                        }
            
                        // -2 marks the activity as ready to run. rootParentId is set to its own id
                        // so generated children can refer back to it.
                        wdActivity.status = -2;
                        wdActivity.rootParentId = wdActivity.id;
                        wdActivity.objectId = wdFile.objectId;
                        wdActivity.parentObjectId = wdFile.parentObjectId;
                        wdActivity.uploadPathObjectId = wdFile.uploadPathObjectId;
                        /** save to DB and add to run list */
                        mWdFileManager.getDatabaseAgent().update(wdActivity);
                        mWdFileManager.addTask(wdActivity);
                    }
                }
            } catch (ResponseException e) {
                Log.e(tag, "AssignMoveTask", e);
                mWdActivity.errorCode = e.getStatusCode();
                mWdActivity.status = -3;
                mWdActivity.downloadStatus = -3;
                mWdActivity.uploadStatus = -3;
                mWdFileManager.getDatabaseAgent().update(mWdActivity);
                // getFailed's result is not returned; this path falls through to return 0.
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
            boolean ret = false;
            try {
                Device device = wdActivity.getUploadDevice();
                if (device != null) {
                    /** hard code: get the file size limit according to cloud type */
                    if (device.isSkyDrive()) {
                        /** SkyDrive */
                        long sizeLimit = 100 * 1024 * 1024;
                        if (wdActivity.size >= sizeLimit) {
                            wdActivity.errorCode = 703;//file size exceeds limit for this device
                            ret = true;
                        } else {
                            long unusedSpace = mWdFileManager.getUnusedSpace(device);
                            if (wdActivity.size > unusedSpace) {
                                wdActivity.errorCode = 704;//insufficient space at the device
                                ret = true;
                            }
                        }
                    } else if (device.isDropbox()) {
                        /** Dropbox */
                        long sizeLimit = 1024L * 1024 * 1024;
                        if (wdActivity.size >= sizeLimit) {
                            wdActivity.errorCode = 703;//file size exceeds limit for this device
                            ret = true;
                        } else {
                            long unusedSpace = mWdFileManager.getUnusedSpace(device);
                            if (wdActivity.size > unusedSpace) {
                                wdActivity.errorCode = 704;//insufficient space at the device
                                ret = true;
                            }
                        }
                    } else if (device.isBaiduNetdisk()) {
                        /** BaiduNetdisk */
                        long unusedSpace = mWdFileManager.getUnusedSpace(device);
                        if (wdActivity.size > unusedSpace) {
                            wdActivity.errorCode = 704;//insufficient space at the device
                            ret = true;
                        }
                    } else if (device.isBox() || device.isGoogleDrive()) {
                        /** Box or GoogleDrive */
                        long unusedSpace = mWdFileManager.getUnusedSpace(device) ;
                        if (wdActivity.size > unusedSpace) {
                            wdActivity.errorCode = 704;//insufficient space at the device
                            ret = true;
                        }
                    } else if (wdActivity.getDevice().isDropbox() && device.isOrionDevice()
                            && wdActivity.size > 50L * 1024 * 1024 * 10) {
                        /** cross dropbox->orion move
                         * the temp cache size limited to 50*10M*/
                        wdActivity.errorCode = 715;
                        onWarning(wdActivity);
                    } else {
                        /** other devices */
                        if (hasFileLimit(mWdFileManager, device, wdActivity)) {
                            /** file exceeds limit for this file system */
                            wdActivity.errorCode = 703;
                            ret = true;
                        }
                    }

                    if (ret) {
                        /** if failed to move, send notification and remove from quene*/
                        onWarning(wdActivity);
                        // Generated child moves are deleted only if the parent row was deleted.
                        if (mDatabaseAgent.delete(wdActivity)) {
                            mDatabaseAgent.deleteGenerateMoveWdActivity(wdActivity);
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception is logged and the current ret is returned, so a failed check
                // normally lets the move go ahead.
                Log.e(tag, "check move size exception ", e);
            }
            return ret;
        }
    }
    
    /**
     * Prepares an upload. Folders are expanded with verifyAndGenerateFolderUpload, and single
     * files are checked directly. Both are then queued with status -2.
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
                    mWdActivity.status = -1;
                    mWdActivity.downloadStatus = -1;
                    mWdActivity.uploadStatus = -1;
                    mWdActivity.errorCode = -1;
                    mWdFileManager.getDatabaseAgent().update(mWdActivity);
                    return -1L;
                }
                
                if(mWdActivity != null){
                    WdFile wdFile = mWdActivity.getWdFile();
                    // The file is marked as an upload regardless of the activity's own type.
                    wdFile.activityType = "Upload";
                    
                    if (wdFile != null) {
                        String downloadPath = wdFile.downloadPath;
                        if (mWdActivity.isFolder) {
                            isProcessingParserTree.set(true);
                            WdActivity wdActivity = mWdFileManager.verifyAndGenerateFolderUpload(
                                    mWdActivity, downloadPath, isCancelled);
                            if(checkStopped() || isCancelled.get() || wdActivity == null){
                                return -1L;
                            }
                            
                            isProcessingParserTree.set(false);
                            
                            if(isUploadSizeExceedLimit(wdActivity)){
                                return 0L;
                            }
                            /** add the upload activity to DB and ready to be executed*/
                            wdActivity.status = -2;
                            wdActivity.rootParentId = wdActivity.id;
                            mWdFileManager.getDatabaseAgent().update(wdActivity);
                            mWdFileManager.addTask(wdActivity);
                        } else {
                            if(isUploadSizeExceedLimit(mWdActivity)){
                                return 0L;
                            }
                            /** add the upload activity to DB and ready to be executed*/
                            mWdActivity.status = -2;
                            mWdActivity.rootParentId = mWdActivity.id;
                            mWdFileManager.getDatabaseAgent().update(mWdActivity);
                            mWdFileManager.addTask(mWdActivity);
                         }
                    }
                }
            } catch (ResponseException e) {
                Log.e(tag, "AssignUploadTask", e);
                mWdActivity.errorCode = e.getStatusCode();
                mWdActivity.status = -3;
                mWdActivity.downloadStatus = -3;
                mWdActivity.uploadStatus = -3;
                mWdFileManager.getDatabaseAgent().update(mWdActivity);
                // getFailed's result is not returned; this path falls through to return 0L.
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
            boolean ret = false;
            try {
                Device device = wdActivity.getUploadDevice();
                if (device != null) {
                    /** hard code: get the file size limit according to cloud type */
                    if (device.isSkyDrive()) {
                        /** SkyDrive */
                        long sizeLimit = 100 * 1024 * 1024;
                        if (wdActivity.size >= sizeLimit) {
                            wdActivity.errorCode = 703;//file size exceeds limit for this device
                            ret = true;
                        } else {
                            long unusedSpace = mWdFileManager.getUnusedSpace(device);
                            if (wdActivity.size > unusedSpace) {
                                wdActivity.errorCode = 704;//insufficient space at the device
                                ret = true;
                            }
                        }
                    } else if (device.isDropbox()) {
                        /** Dropbox */
                        long sizeLimit = 1024L * 1024 * 1024;
                        if (wdActivity.size >= sizeLimit) {
                            wdActivity.errorCode = 703;//file size exceeds limit for this device
                            ret = true;
                        } else {
                            long unusedSpace = mWdFileManager.getUnusedSpace(device);
                            if (wdActivity.size > unusedSpace) {
                                wdActivity.errorCode = 704;//insufficient space at the device
                                ret = true;
                            }
                        }
                    } else if (device.isBaiduNetdisk()) {
                        /** BaiduNetdisk */
                        long unusedSpace = mWdFileManager.getUnusedSpace(device);
                        if (wdActivity.size > unusedSpace) {
                            wdActivity.errorCode = 704;//insufficient space at the device
                            ret = true;
                        }
                    } else if (device.isBox()) {
                        /** Box */
                        long unusedSpace = mWdFileManager.getUnusedSpace(device);
                        // The Box per-file limit is parsed from localUUID, and -1 means no limit.
                        // Text that is not a number throws, and the check then returns false.
                        long maxUploadSize = Long.valueOf(device.localUUID);
                        if (maxUploadSize != -1L  && wdActivity.size >= maxUploadSize) {
                            mWdActivity.errorCode = 703;// file size exceeds limit for this device
                            ret = true;
                        } else if (wdActivity.size > unusedSpace) {
                            mWdActivity.errorCode = 704;//insufficient space at the device
                            ret = true;
                        }
                    } else if(device.isGoogleDrive()){
                        /** GoogleDrive */
                        long unusedSpace = mWdFileManager.getUnusedSpace(device) ;
                        if (wdActivity.size > unusedSpace) {
                            wdActivity.errorCode = 704;//insufficient space at the device
                            ret = true;
                        }
                    } else {
                        /** other devices */
                        if(hasFileLimit(mWdFileManager, device, wdActivity)) {
                            /** The device has the file size limit*/
                            wdActivity.errorCode = 703;//file size exceeds limit for this device
                            ret = true;
                        }
                    }
                    if (ret) {
                        onWarning(wdActivity);
                        // A rejected upload removes its generated upload rows. Unlike the move
                        // check, the activity row itself is not deleted here.
                        mDatabaseAgent.deleteGenerateUploadWdActivity(wdActivity);
                    }
                }
            } catch (Exception e) {
                Log.e(tag, "check upload size limit exception ", e);
            }
            return ret;
        }
    }
}
