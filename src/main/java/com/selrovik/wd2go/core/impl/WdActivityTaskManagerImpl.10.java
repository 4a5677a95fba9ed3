package com.selrovik.wd2go.core.impl;

import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.core.WdActivityTaskManager;
import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.core.WdProgressBarListener;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.util.FileUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class WdActivityTaskManagerImpl implements WdActivityTaskManager,  WdProgressBarListener  {
    
    private static final String tag = Log.getTag(WdActivityTaskManagerImpl.class);
    
    private DatabaseAgentImpl mDatabaseAgent;
    
    private WdFileManager mWdFileManager;
    
    /**
     * Renames a file or folder, checking first for a clashing file, and updates the activities
     * linked to it.
     */
    private class WdActivityRenameTask extends WdActivityTask {
        /**
         * Returns -1 when cancelled and the getFailed result on failures. Otherwise it returns 0,
         * including after warnings and after any exception other than ResponseException, which is
         * only logged.
         */
        @Override
        protected long execTask() {
            WdActivity activity = new WdActivity();
            try {
                // The copy is what gets written for cancel, failure and warning states.
                // mWdActivity itself is rewritten by the rename steps below.
                mWdActivity.copyTo(activity);
                String fullPath = mWdActivity.fullPath;
                String newParentFullpath = mWdActivity.uploadRootParentFullpath;
                String newName = mWdActivity.name;
                String destPath = FileUtils.getPath(fullPath) + newName;
                
                activity.fullPath = destPath;
                activity.name = newName;
                
                // Cancellation is checked once, before any network or database work. All statuses
                // become -1.
                if (isCancelled.get()) {
                    activity.status = -1;
                    activity.errorCode = -1;
                    activity.downloadStatus = -1;
                    activity.uploadStatus = -1;
                    mWdFileManager.getDatabaseAgent().update(activity);
                    return -1L;
                }
                
                try {
                    WdFile oldWdFile = mWdActivity.getWdFile();
                    String oldPath = mWdActivity.downloadPath;
                    
                    Device dstDevice = mWdActivity.getDevice();
                    String parentId = mWdActivity.parentObjectId;
                    
                    // Without connectivity, only SD card devices can go on. Other devices are
                    // marked -3 and failed with 668.
                    if (!mWdFileManager.getNetworkManager().hasConnectivity() && !dstDevice.isSDCard()) {
                        activity.downloadStatus = -3;
                        activity.uploadStatus = -3;
                        activity.status = -3;
                        mWdFileManager.getDatabaseAgent().update(activity);
                        return getFailed(activity, 668, null);
                    }
                    
                    // At least one of downloadPath and fullPath must be set, and the new name must
                    // not be blank.
                    if (((oldPath == null && fullPath == null) || newName == null || newName.trim().length() == 0
                            || dstDevice == null)) {
                        Log.e(tag, "path or name or wdfile or device is null!!!");
                        return  getFailed(activity, 712, null);
                    }
                    
                    // When the new name equals uploadRootParentFullpath, nothing is renamed. The
                    // task only raises warning errorCode 1 and returns 0.
                    if (StringUtils.isEquals(newName, newParentFullpath)) {
                        activity.errorCode = 1;
                        activity.status = -3;
                        activity.downloadStatus = -3;
                        activity.uploadStatus = -3;
                        mDatabaseAgent.update(activity);
                        mWdActivity.errorCode = activity.errorCode;
                        onWarning(mWdActivity);
                        return 0;
                    }
                    
                    boolean isDestFileExist = false;
                    try {
                        // The clash check runs only for non-local devices. A local destination is
                        // always treated as free.
                        if (!isLocalDevice(dstDevice)) {
                            WdFile dstWdFile = new WdFile();
                            dstWdFile.setDevice(dstDevice);
                            dstWdFile.parentObjectId = parentId;
                            dstWdFile.objectId = null;
                            dstWdFile.name = newName;
                            
                            // This avoids a doubled separator. A parent of "/a/" or "/a" both give
                            // "/a/b" for the name "b".
                            if (FileUtils.getPath(fullPath).endsWith("/")) {
                                dstWdFile.fullPath = FileUtils.getPath(fullPath) + newName;
                            } else {
                                dstWdFile.fullPath = FileUtils.getPath(fullPath) + "/" + newName;
                            }
                            // Orion devices get the destination path trimmed before the lookup.
                            if (dstDevice.isOrionDevice()) {
                                dstWdFile.fullPath = dstWdFile.fullPath.trim();
                            }
                            isDestFileExist = mWdFileManager.checkDestFileExist(dstWdFile);
                        }
                    } catch (ResponseException e) {
                        // A Dropbox status 0 or any 404 means no clashing file, so the rename goes
                        // ahead. Network errors fail with 900; any other status fails with that
                        // status code.
                        if (dstDevice != null && dstDevice.isDropbox() && e.getStatusCode() == 0) {
                            Log.i(tag, "There is not a same file in dest folder, you can upload this.");
                            isDestFileExist = false;
                        } else if (e.getStatusCode() != 404) { // Others ResponseException
                            if (e.isNetworkError()) {
                                return getFailed(activity, 900, null);
                            } else {
                                return getFailed(activity, e.getStatusCode(), null);
                            } 
                        } else {
                            Log.i(tag, "There is not a same file in dest folder, you can upload this.");
                            isDestFileExist = false;
                        }
                    }
                    
                    // A clash only raises a warning with errorCode 1 and falls through to return
                    // 0.
                    if (isDestFileExist) {
                        activity.errorCode = 1;
                        activity.status = -3;
                        activity.downloadStatus = -3;
                        activity.uploadStatus = -3;
                        mDatabaseAgent.update(activity);
                        mWdActivity.errorCode = activity.errorCode;
                        onWarning(mWdActivity);
                    } else {
                        try {
                           
                            WdActivity dldWdActivity = oldWdFile.getWdActivityDownload();
                            
                            Map<String, String> childItems = null;
                            // For non-Dropbox folders with no download activity yet, the existing
                            // child download activities are recorded first. Each key is md5 of
                            // name plus size, so "a.jpg" of size 1024 becomes md5("a.jpg1024").
                            // After the rename, the children are matched back by the same key.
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
                                                childItems.put(StringUtils.md5(closw.getName() + closw.size), closw.getName());
                                            }
                                        }
                                        try {
                                            // If generating the download activity fails, this is
                                            // only logged and the rename continues without it. A
                                            // newly generated one starts with status -1.
                                            dldWdActivity = mWdFileManager.verifyAndGenerateClip(oldWdFile,
                                                    new AtomicBoolean(false), true);
                                        } catch (Exception e) {
                                            Log.d(tag, "verifyAndGenerateClip failed" + e.getMessage());
                                        }
                                        if (dldWdActivity != null) {
                                            dldWdActivity.status = -1;
                                        }
                                    }
                                    
                                    if (dldWdActivity != null) {
                                        // The folder's download activity is marked with errorCode
                                        // -5 before the rename.
                                        dldWdActivity.errorCode = -5;
                                        mWdFileManager.getDatabaseAgent().update(dldWdActivity);
                                    }
                                }
                            }
                            
                            // fullPath is switched to destPath only after renameFile, so the
                            // remote rename sees the old path in fullPath and the new path in
                            // uploadPath.
                            mWdActivity.uploadPath = destPath;
                            mWdActivity.name = newName;
                            
                            if (!isLocalDevice(dstDevice)) {
                                // Rename on the remote device
                                mWdFileManager.getWdFileSystem(dstDevice).renameFile(mWdActivity);
                            }
                            
                            mWdActivity.fullPath = destPath;
                            mWdActivity.deviceId = oldWdFile.getDevice().id;
                            mWdActivity.uploadDeviceId = oldWdFile.getDevice().id;
                            mWdActivity.isFolder = oldWdFile.isFolder;
                            // The googleNameLength suffix after the last '-' is replaced with the
                            // new name's length. For example, "12-8" with newName "report.pdf"
                            // becomes "12-10". With no '-', or a '-' at index 0, the whole value
                            // becomes the length.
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
                            // If fetching the renamed file fails, the old modified date is kept.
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
                            // The stored rename activity always sits under "root" with all
                            // statuses at 0.
                            mWdActivity.parentId = "root";
                            mWdActivity.downloadStatus = 0;
                            mWdActivity.uploadStatus = 0;
                            mWdActivity.status = 0;
                            
                            mWdActivity.activityType = "Rename";
                            // The id depends on deviceId, fullPath, uploadPath and activityType,
                            // so these must all hold their Rename values before this call.
                            // downloadPath must also be set before the activity is stored.
                            mWdActivity.id = WdActivity.generateUploadWdActivityId(mWdActivity.deviceId,
                                    mWdActivity.fullPath, mWdActivity.uploadPath, mWdActivity.activityType);
                            mWdActivity.downloadPath = WdActivityManagerImpl.getInstance().generateCacheFile(mWdActivity)
                                    .getAbsolutePath();
                            mWdFileManager.getWdFileSystem(oldWdFile.getDevice()).addToWdActivity(mWdActivity);
                           
                            // Back to the download type and the original path once the rename activity is stored
                            mWdActivity.activityType = "Download";
                            mWdActivity.fullPath = fullPath;
                            // Here the suffix is taken from newParentFullpath's length instead of
                            // newName's, using the same splitting rule.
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
                            // The view record is looked up by that cache path. It is re-added
                            // under the new name and path only if its delete succeeded. Its id is
                            // cleared so addToWdActivity stores it as a new record.
                            WdActivity vectorWdActivity = mWdFileManager.getDatabaseAgent().getWdActivityView(cachePath);
                            if (vectorWdActivity != null) {
                                if (mWdFileManager.getDatabaseAgent().delete(vectorWdActivity)) {
                                    vectorWdActivity.name = newName;
                                    vectorWdActivity.fullPath = destPath;
                                    vectorWdActivity.downloadPath = mWdActivity.downloadPath;
                                    vectorWdActivity.id = null;
                                    mWdFileManager.getWdFileSystem(null).addToWdActivity(vectorWdActivity);
                                }
                            }
                            
                            if (dldWdActivity != null) {
                                WdActivity renamedWdActivity = mWdFileManager.getWdFileSystem(dstDevice)
                                        .changeRenameWdActivity(dldWdActivity, newName);
                                
                                if (childItems != null && !childItems.isEmpty()) {
                                    List<WdActivity> childWdActivity = mDatabaseAgent.getWdActivitiesUnderPath(dldWdActivity.getDevice(),
                                            destPath, "Rename");
                                    for (WdActivity tmp : childWdActivity) {
                                        if (childItems.containsKey(StringUtils.md5(tmp.getName() + tmp.size))) {
                                            String parentFullpath = FileUtils.getParent(tmp.fullPath);
                                            // A child's parent is looked up first as a Rename
                                            // activity, then as a Download activity. The child
                                            // keeps the parent's id only if that parent is a
                                            // folder from the recorded set; otherwise it hangs
                                            // under "root".
                                            WdActivity dldParent = mDatabaseAgent.getWdActivityByDeviceFullPathType(
                                                    dldWdActivity.getDevice(), parentFullpath, "Rename");
                                            if (dldParent == null) {
                                                dldParent = mDatabaseAgent.getWdActivityByDeviceFullPathType(
                                                        dldWdActivity.getDevice(), parentFullpath, "Download");
                                            }
                                            
                                            // Matched children are turned back into Download
                                            // activities with status 0.
                                            tmp.status = 0;
                                            tmp.activityType = "Download";
                                            tmp.downloadStatus = 0;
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
                                // Statuses are reset only when changeRenameWdActivity hands back
                                // an activity of the Rename type.
                                if (renamedWdActivity != null && StringUtils.isEquals(renamedWdActivity.activityType, "Rename")) {
                                    renamedWdActivity.uploadStatus = 0;
                                    renamedWdActivity.downloadStatus = 0;
                                    renamedWdActivity.status = 0;
                                    mWdFileManager.getDatabaseAgent().update(renamedWdActivity);
                                }
                                
                                // The view record follows the renamed activity's path, cache file
                                // and device.
                                if (vectorWdActivity != null && renamedWdActivity != null) {
                                    vectorWdActivity.fullPath = renamedWdActivity.fullPath;
                                    vectorWdActivity.downloadPath = renamedWdActivity.downloadPath;
                                    vectorWdActivity.deviceId = renamedWdActivity.deviceId;
                                    mWdFileManager.getDatabaseAgent().update(vectorWdActivity);
                                }
                            }
                            // mWdActivity is left with the Rename type, but fullPath stays the
                            // original path.
                            mWdActivity.activityType = "Rename";
                        } catch (ResponseException e) {
                            Log.e(tag, e.getMessage(), e);
                            // A Box status of 1 is treated as a warning, not a failure, and is
                            // stored with uploadPath set to the new name. Any other
                            // ResponseException goes to the outer handler and fails with its
                            // status code.
                            if (dstDevice.isBox() && e.getStatusCode() == 1) {
                                //box warning
                                activity.errorCode = 1;
                                activity.status = -3;
                                activity.downloadStatus = -3;
                                activity.uploadStatus = -3;
                                activity.activityType = "Rename";
                                activity.uploadPath = newName;
                                mDatabaseAgent.update(activity);
                                mWdActivity.errorCode = 1;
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
                // Unexpected exceptions are only logged, and the method still returns 0.
                Log.e(tag, "WdActivityRenameTask", exception);
            }
            return 0;
        }
        
    }
}
