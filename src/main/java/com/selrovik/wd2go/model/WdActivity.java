/*
 * Models one file operation on a device, such as a download, upload, copy, rename or share, as a
 * row of ActivityTable and as a Parcelable. The constructors fill the record from a device, a
 * database cursor, a local file or a WdFile. getId builds a stable id from the device id, the
 * paths and md5 digests of the activity type, and caches it; toContentValues writes it out with
 * every column the cursor constructor reads back. The Device, WdFile and downloaded File objects
 * are resolved lazily and cached in private fields. isFileDownloaded checks progress against the
 * file on disk and may correct downloadSize as it does so.
 */
package com.selrovik.wd2go.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.core.impl.WdActivityManagerImpl;
import com.selrovik.wd2go.util.FileUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.MimeTypeUtils;
import com.selrovik.wd2go.util.StringUtils;

import java.io.File;
import java.util.Date;

/**
 * Many fields come in plain, download and upload forms: the source side, the local copy and the
 * upload target. The cursor constructor and toContentValues use the same column names, so a column
 * added to one must also be added to the other.
 */
public class WdActivity extends DatabaseBean  implements Parcelable {
  
    private static final String tag = Log.getTag(WdActivity.class);
    private static final String TABLE_NAME = "ActivityTable";
    /**
     * These are the values getMemeType returns. MEDIA_TYPE_NOMEIDA is the starting value of
     * memetype and is kept when the path's MIME type is not video, audio or image.
     */
    public static final int MEDIA_TYPE_NOMEIDA = 10;
    public static final int MEDIA_TYPE_VIDEO = 11;
    public static final int MEDIA_TYPE_MUSIC = 12;
    public static final int MEDIA_TYPE_PHOTO = 13;
    
    /**
     * isRoot compares this value with "root" ignoring case, so a new activity counts as top-level
     * until a parent is assigned.
     */
    public String parentId = "root";    
    public String rootParentId;
    public String deviceId;
    public String uploadDeviceId;
    /**
     * This is the path on the source device. It feeds getId, equals and hashCode, so changing it
     * after the id is cached needs reGenerateId.
     */
    public String fullPath; 
    /**
     * This is the local file path. getDownloadedFile builds and caches a File from it, and
     * getWdFile and setWdFile fill it with a generated cache file when it is null.
     */
    public String downloadPath;     
    public String uploadPath;
    public String name;
    /**
     * This is the expected byte count. isFileDownloaded compares downloadSize against it, and a
     * value of -1 turns off the clamping of an oversized download.
     */
    public long size;
    public long downloadSize;
    public long uploadSize;
    public long createdDate;
    public long modifiedDate;
    public boolean isFolder;
    /**
     * For folders, isFileDownloaded requires downloadFolderCount and downloadFileCount to reach
     * these totals.
     */
    public int folderCount;
    public int downloadFolderCount;
    public int uploadFolderCount;
    public int fileCount;
    public int downloadFileCount;
    public int uploadFileCount;
    /**
     * These fields hold GlobalConstant.WdActivityStatus values. isActionDoing reads uploadStatus
     * for Upload, Copy and Cut, and downloadStatus for every other type.
     */
    public int status;
    public int downloadStatus;
    public int uploadStatus;
    public int hitCount;
    public long startTime;
    /**
     * The constructors fill this from Date.getTime, so it is in milliseconds.
     */
    public long activityDate;
    public String activityType;
    public String objectId;
    public String upload_url;
    public String parentObjectId;
    public String uploadPathObjectId;    
    public int errorCode;
    public String streamUrl;
    public String uploadRootParentObjectId;
    public String uploadRootParentFullpath;   
    public String googleNameLength;
    public String mediaServing;
    public boolean istranscodeImage = true;
    
    /**
     * This is built lazily by getWdFile or supplied by setWdFile. Both methods are synchronized,
     * so they never interleave on one instance.
     */
    public WdFile mWdFile;
    /**
     * The device is resolved on first use from mDatabaseAgent by deviceId, unless setDevice,
     * setWdFile or a constructor has already supplied it.
     */
    private Device mDevice;
    private Device mUploadDevice;
    /**
     * This caches a File for downloadPath. setDownloadedFile keeps the two in step, but assigning
     * downloadPath directly leaves the cache pointing at the old path.
     */
    private File mFile;
    /**
     * This flag exists only in memory; neither toContentValues nor writeToParcel writes it.
     */
    private boolean deleted = false;
    public boolean selectable = true;
    public boolean autoUpload = false;
    public String groupId = "root";
    /**
     * getMemeType caches its last classification here. The value is not persisted.
     */
    public int memetype = MEDIA_TYPE_NOMEIDA;
    
    public WdActivity() {
    }

    /**
     * With deviceId null, getId returns null for this object until the fields it needs are set.
     */
    public WdActivity(int status) {
        this.status = status;
    }

    /**
     * setDevice leaves deviceId null when the device is null or has an empty id, and the id then
     * starts with "null-".
     */
    public WdActivity(Device device, String activityType) {
        setDevice(device);
        Date date = new Date();
        long activity_date = date.getTime();
        // The current time in milliseconds serves as both fullPath and downloadPath. Two
        // activities of the same type on one device therefore get different ids unless they are
        // created in the same millisecond.
        this.fullPath = String.valueOf(activity_date);
        this.downloadPath = fullPath;
        this.status = GlobalConstant.WdActivityStatus.IN_PROGRESS;
        this.uploadStatus = GlobalConstant.WdActivityStatus.IN_PROGRESS;
        this.downloadStatus = GlobalConstant.WdActivityStatus.IN_PROGRESS;
        this.activityType = activityType;
        this.activityDate = activity_date;
        this.modifiedDate = activity_date;
        this.id = generateWdActivityId(deviceId, downloadPath, this.activityType);
        this.parentId = "root";
        this.groupId = "root";
    }
  
    public WdActivity(String deviceId) {
        this.deviceId = deviceId;
    }
    
    /**
     * The fields are read by the same column names toContentValues writes. mediaServing, memetype
     * and the in-memory flags are not columns, so they keep their defaults after a load.
     */
    public WdActivity(Cursor cursor) {
        CursorWrap cursorWrap = new CursorWrap(cursor);

        id = cursorWrap.getString("id");
        parentId = cursorWrap.getString("parentId");
        rootParentId = cursorWrap.getString("rootParentId");
        groupId = cursorWrap.getString("groupId");
        deviceId = cursorWrap.getString("deviceId");
        uploadDeviceId = cursorWrap.getString("uploadDeviceId");
        fullPath = cursorWrap.getString("fullPath");
        downloadPath = cursorWrap.getString("downloadPath");
        uploadPath = cursorWrap.getString("uploadPath");
        name = cursorWrap.getString("name");
        size = cursorWrap.getLong("size");
        downloadSize = cursorWrap.getLong("downloadSize");
        uploadSize = cursorWrap.getLong("uploadSize");
        createdDate = cursorWrap.getLong("createdDate");
        modifiedDate = cursorWrap.getLong("modifiedDate");
        // Booleans are stored as text through Boolean.toString. parseBoolean yields true only for
        // "true" in any case, so a null or unexpected value reads as false.
        isFolder = Boolean.parseBoolean(cursorWrap.getString("isFolder"));
        folderCount = cursorWrap.getInt("folderCount");
        downloadFolderCount = cursorWrap.getInt("downloadFolderCount");
        uploadFolderCount = cursorWrap.getInt("uploadFolderCount");
        fileCount = cursorWrap.getInt("fileCount");
        downloadFileCount = cursorWrap.getInt("downloadFileCount");
        uploadFileCount = cursorWrap.getInt("uploadFileCount");
        status = cursorWrap.getInt("status");
        downloadStatus = cursorWrap.getInt("downloadStatus");
        uploadStatus = cursorWrap.getInt("uploadStatus");
        hitCount = cursorWrap.getInt("hitCount");
        // A NULL column maps to 0 instead of failing on unboxing.
        startTime = (cursorWrap.getLongObject("startTime") == null) ? 0L : cursorWrap.getLongObject("startTime").longValue();
        activityDate = cursorWrap.getLong("activityDate");
        activityType = cursorWrap.getString("activityType");
        objectId = cursorWrap.getString("objectId");
        parentObjectId = cursorWrap.getString("parentObjectId");
        uploadPathObjectId = cursorWrap.getString("uploadPathObjectId");        
        errorCode = cursorWrap.getInt("errorCode");
        streamUrl = cursorWrap.getString("streamUrl");
        uploadRootParentObjectId = cursorWrap.getString("uploadRootParentObjectId");
        uploadRootParentFullpath = cursorWrap.getString("uploadRootParentFullpath");
        googleNameLength = cursorWrap.getString("googleNameLength");
        autoUpload = Boolean.parseBoolean(cursorWrap.getString("autoUpload"));
    }
    
    /**
     * Builds a completed download record for a file already on this device, under the device id
     * "Local".
     */
    public WdActivity(String downloadPath, File file, String activityType, int status) {
        this.deviceId = "Local";
        this.fullPath = downloadPath;
        this.downloadPath = this.fullPath;
        this.name = FileUtils.getName(downloadPath);
        // When exactly two storage roots are reported and the path equals one of them, the name
        // becomes the fixed internal or external label instead of the last path part.
        String[] storages = FileUtils.getSdcards(true, false);
        if (storages.length == 2) {
            if (storages[0].equals(fullPath)) {
                this.name = GlobalConstant.SDCARD_INTERNAL;
            } else if (storages[1].equals(fullPath)){
                this.name = GlobalConstant.SDCARD_EXTERNAL;
            }
        }
        // File.length returns 0 for a missing file, so the size and downloadSize are then 0.
        this.size = file.length();
        this.downloadSize = file.length();
        this.downloadStatus = GlobalConstant.WdActivityStatus.COMPLETED;
        this.activityType = activityType;
        this.status = status;
        Date date = new Date();
        this.activityDate = date.getTime();
        // File.lastModified is in milliseconds, and the division stores whole seconds; for
        // example, 12345678 becomes 12345.
        this.modifiedDate = file.lastModified()/1000;
        this.id = generateWdActivityId(deviceId, this.fullPath, this.activityType);
        this.parentId = "root";
        this.errorCode = 0;
    }
    
    /**
     * device is dereferenced at once, so it must not be null. No id is set here; getId computes it
     * on first call once the type's required fields are present.
     */
    public WdActivity(Device device, String fullPath, String activityType) {
        this.mDevice = device;
        this.deviceId = mDevice.id;
        this.fullPath = fullPath;  
        this.activityType = activityType;
    }

    public WdActivity(WdFile wdFile) {
        setWdFile(wdFile);
    }

    /**
     * The id is computed only while it is null and deviceId, activityType and fullPath are all
     * set. In every other case the current value, which may be null, is returned unchanged. A
     * computed id stays cached until reGenerateId clears it.
     */
    @Override
    public String getId() {
        if (id != null || deviceId == null || activityType == null || fullPath == null) {
            if (activityType == null) {
                // The new Exception only supplies a stack trace for the log entry; nothing is
                // thrown.
                Log.e(tag, "failed to generate id for:" + toString(), new Exception());
            }
            return id;
        }
        
        // These types are keyed only by device, source path and type, and matching ignores case.
        // Two Downloads of the same path on one device therefore share an id.
        if (activityType.equalsIgnoreCase("Download") 
                || activityType.equalsIgnoreCase("Delete")
                || activityType.equalsIgnoreCase("View")
                || activityType.equalsIgnoreCase("EMail")
                || activityType.equalsIgnoreCase("Share")
                || activityType.equalsIgnoreCase("Share_Collaborative")
                || activityType.equalsIgnoreCase("Share_Private")
                || activityType.equalsIgnoreCase("Share_Public")                
                || activityType.equalsIgnoreCase("New folder")) {
            id = generateWdActivityId(deviceId, fullPath, activityType);
        } else if (activityType.equalsIgnoreCase("Save as")) {
            // The target downloadPath is added to the key, so saving one source to two local paths
            // yields two ids.
            id = generateSaveAsWdActivityId(deviceId, fullPath, downloadPath, activityType);
        } else if (activityType.equalsIgnoreCase("Upload")) {
            // The id is keyed by the upload device and the target path formed by joining
            // uploadPath and name; for example, "/a/" and "b.txt" give "/a/b.txt". It is built
            // only when uploadDeviceId and downloadPath are set.
            if (uploadDeviceId != null && downloadPath != null && uploadPath + name != null) {
                id = generateUploadWdActivityId(uploadDeviceId, downloadPath, uploadPath + name, activityType);
            }
        } else if (activityType.equalsIgnoreCase("Cut") 
                || activityType.equalsIgnoreCase("Copy")) {
            // A move is keyed by both devices and both paths, so copying one file to two targets
            // gives two ids. Without uploadDeviceId or uploadPath, the id stays null.
            if (uploadDeviceId != null && uploadPath != null) {
                id = generateMoveWdActivityId(deviceId, uploadDeviceId, fullPath, uploadPath, activityType);
            }
        } else if (activityType.equalsIgnoreCase("Rename")) {
            if (uploadPath != null) {
                // This reuses the upload scheme with the source device, the old fullPath and the
                // new uploadPath. Any type not listed above leaves id null.
                id = generateUploadWdActivityId(deviceId, fullPath, uploadPath, activityType);
            }
        }
        return id;
    }
    
    /**
     * Call this after changing paths, devices or the type. Otherwise getId keeps returning the
     * stale cached id.
     */
    public String reGenerateId() {
        id = null;
        return getId();
    }
    
    /**
     * Returns whether the status relevant to the type is IN_PROGRESS. activityType must be
     * non-null, because equalsIgnoreCase is called on it.
     */
    public boolean isActionDoing() {
        boolean isSuccess = true;
        if (downloadStatus == GlobalConstant.WdActivityStatus.IN_PROGRESS) {
            isSuccess = true;
        } else {
            isSuccess = false;
        }
        
        boolean isUploadSuccess = true;
        if (uploadStatus == GlobalConstant.WdActivityStatus.IN_PROGRESS) {
            isUploadSuccess = true;
        } else {
            isUploadSuccess = false;
        }
        
        boolean returned = true;
        if (activityType.equalsIgnoreCase("Download")) {
            return isSuccess;
        } else if (activityType.equalsIgnoreCase("Upload")
                || activityType.equalsIgnoreCase("Copy")
                || activityType.equalsIgnoreCase("Cut")) {
            returned = isUploadSuccess; 
        } else {
            return isSuccess;
        }
        return returned;
    }
    
    /**
     * The result has three dash-separated parts; for example, device "d1" gives "d1-" followed by
     * the md5 of the path, a dash and the md5 of the type. The same inputs always give the same
     * id, so a repeated operation maps to the same row.
     */
    public static String generateWdActivityId(String deviceId, String fullPath, String activityType) {
        return deviceId + "-" + StringUtils.md5(fullPath) + "-" + StringUtils.md5(activityType);
    }
    
    /**
     * This has four parts: the raw device id, then the digests of the source path, the local
     * target and the type.
     */
    public static String generateSaveAsWdActivityId(String deviceId, String fullPath, String downloadPath, String activityType) {
        return deviceId + "-" + StringUtils.md5(fullPath) + "-" + StringUtils.md5(downloadPath) + "-" + StringUtils.md5(activityType);
    }
    
    /**
     * The upload device id leads the key instead of the source device id, followed by the digests
     * of the local path, the remote target and the type.
     */
    public static String generateUploadWdActivityId(String uploadDeviceId, String downloadPath, String uploadFullPath, String activityType) {
        return uploadDeviceId + "-" +  StringUtils.md5(downloadPath) + "-" +  StringUtils.md5(uploadFullPath) + "-" + StringUtils.md5(activityType);
    }
    
    /**
     * Only the first device id stays raw; the upload device id is hashed like the paths, giving
     * five parts.
     */
    public static String generateMoveWdActivityId(String deviceId, String uploadDeviceId, String fullPath, String uploadPath, String activityType) {
        return deviceId + "-" + StringUtils.md5(uploadDeviceId) + "-" +  StringUtils.md5(fullPath ) + "-" + StringUtils.md5(uploadPath) + "-" + StringUtils.md5(activityType);
    }
    
    @Override
    public String getTableName() {
      return TABLE_NAME;
    }

    @Override
    public ContentValues toContentValues() {
      ContentValues cv = new ContentValues();
      cv.put("id", getId());
      cv.put("parentId", parentId);
      cv.put("rootParentId", rootParentId);
      cv.put("groupId", groupId);
      cv.put("deviceId", deviceId);
      cv.put("uploadDeviceId", uploadDeviceId);
      cv.put("fullPath", fullPath);
      cv.put("downloadPath", downloadPath);
      cv.put("uploadPath", uploadPath);
      cv.put("name", name);
      cv.put("size", size);
      cv.put("downloadSize", downloadSize);
      cv.put("uploadSize", uploadSize);
      cv.put("createdDate", createdDate);
      cv.put("modifiedDate", modifiedDate);
      cv.put("isFolder", Boolean.toString(isFolder));
      cv.put("folderCount", folderCount);
      cv.put("downloadFolderCount", downloadFolderCount);
      cv.put("uploadFolderCount", uploadFolderCount);
      cv.put("fileCount", fileCount);
      cv.put("downloadFileCount", downloadFileCount);
      cv.put("uploadFileCount", uploadFileCount);
      cv.put("status", status);
      cv.put("downloadStatus", downloadStatus);
      cv.put("uploadStatus", uploadStatus);
      cv.put("hitCount", hitCount);
      cv.put("startTime", startTime);
      cv.put("activityDate", activityDate);
      cv.put("activityType", activityType);
      cv.put("objectId", objectId);
      cv.put("parentObjectId", parentObjectId);
      cv.put("uploadPathObjectId", uploadPathObjectId);      
      cv.put("errorCode", errorCode);
      cv.put("streamUrl", streamUrl);
      cv.put("uploadRootParentObjectId", uploadRootParentObjectId);
      cv.put("uploadRootParentFullpath", uploadRootParentFullpath);
      cv.put("googleNameLength", googleNameLength);
      cv.put("autoUpload", Boolean.toString(autoUpload));
      return cv;
    }
    
    /**
     * The result is derived from fullPath and ignores the name field, so a storage-root label set
     * by the local-file constructor is not returned here.
     */
    public String getName() {
        return FileUtils.getName(fullPath);
    }
    
    /**
     * This is a shallow copy: the target shares this object's database agent and Device
     * references. Fields not assigned here, such as groupId, mWdFile and mFile, keep the target's
     * own values. A null target is ignored.
     */
    public void copyTo(WdActivity copyObject) {
        if (copyObject == null) {
            return;
        }
        copyObject.id = this.id;
        copyObject.parentId = this.parentId;
        copyObject.rootParentId =this.rootParentId;
        copyObject.mDatabaseAgent =this.mDatabaseAgent;
        copyObject.mDevice = this.mDevice;
        copyObject.mUploadDevice = this.mUploadDevice;
        copyObject.deviceId = this.deviceId;
        copyObject.uploadDeviceId = this.uploadDeviceId;
        copyObject.fullPath =this.fullPath;
        copyObject.downloadPath =this.downloadPath;
        copyObject.uploadPath =this.uploadPath;
        copyObject.name =this.name;
        copyObject.size =this.size;
        copyObject.downloadSize =this.downloadSize;
        copyObject.uploadSize =this.uploadSize;
        copyObject.createdDate =this.createdDate;
        copyObject.modifiedDate =this.modifiedDate;
        copyObject.isFolder =this.isFolder;
        copyObject.folderCount =this.folderCount;
        copyObject.downloadFolderCount =this.downloadFolderCount;
        copyObject.uploadFolderCount =this.uploadFolderCount;
        copyObject.fileCount =this.fileCount;
        copyObject.downloadFileCount =this.downloadFileCount;
        copyObject.uploadFileCount =this.uploadFileCount;
        copyObject.status =this.status;
        copyObject.downloadStatus =this.downloadStatus;
        copyObject.uploadStatus =this.uploadStatus;
        copyObject.hitCount =this.hitCount;
        copyObject.startTime =this.startTime;
        copyObject.activityDate =this.activityDate;
        copyObject.activityType =this.activityType;
        copyObject.objectId =this.objectId;
        copyObject.parentObjectId =this.parentObjectId;
        copyObject.uploadPathObjectId =this.uploadPathObjectId;
        copyObject.errorCode =errorCode;
        copyObject.streamUrl =streamUrl;
        copyObject.uploadRootParentObjectId =uploadRootParentObjectId;
        copyObject.uploadRootParentFullpath =uploadRootParentFullpath;
        copyObject.googleNameLength =googleNameLength;
        copyObject.mediaServing = this.mediaServing;
        copyObject.autoUpload = this.autoUpload;
    }
    
    /**
     * wdFile must not be null. The device is taken from it only when it carries one; otherwise the
     * current mDevice and deviceId are kept.
     */
    synchronized public void setWdFile(WdFile wdFile) {
       this.mWdFile = wdFile;
       
       if (mWdFile.mDevice != null) {
           mDevice = mWdFile.mDevice;
           deviceId = mDevice.id;           
       }
      
      fullPath = mWdFile.fullPath;
      // For Google Drive devices, the WdFile's own name is preferred when non-empty, and the last
      // path part is used otherwise.
      if ((mDevice != null) && mDevice.isGoogleDrive()) {
         if (!StringUtils.isEmpty(wdFile.name))
         {
            name = wdFile.name;
         }
         else 
         {
            name = FileUtils.getName(mWdFile.fullPath);
         }
      } else {
         name = FileUtils.getName(mWdFile.fullPath);
      }
      isFolder = mWdFile.isFolder;
      modifiedDate = mWdFile.modifiedDate;
      createdDate = mWdFile.createdDate;
      size = mWdFile.size;
      objectId = wdFile.objectId;
      parentObjectId = wdFile. parentObjectId;
      errorCode = 0;
      streamUrl = wdFile.streamUrl;
      if (wdFile.activityType != null) {
          activityType = wdFile.activityType;
      } else {
          // A WdFile with no activity type is treated as a download.
          activityType = "Download";
      }  
      googleNameLength = wdFile.googleNameLength;

      downloadPath = mWdFile.downloadPath;
      try {
          if (downloadPath == null) {    
              // This runs last, after the path, name, device and type have been copied from
              // wdFile. If the manager fails, the error is logged and downloadPath stays null.
              downloadPath = WdActivityManagerImpl.getInstance().generateCacheFile(this).getAbsolutePath();
          }
      } catch (Exception e) {
        Log.e(tag, "setWdFile exception ", e);
      }
    }
    
    /**
     * A folder counts as empty only when its file count, folder count and size are all zero; a
     * file is never an empty folder.
     */
    public boolean isEmptyFolder() {
        if (!isFolder) {
            return false;
        }
        if ((fileCount == 0) && (folderCount ==0) && (size == 0)) {      
            return true;
        }
        return false;
    }
    
    public boolean isFileDownloaded() {
        // A folder is complete when it is not canceled or failed, downloadStatus is COMPLETED, and
        // both download counts have reached their totals.
        if (isFolder) {
            if (status == GlobalConstant.WdActivityStatus.CANCELED || status == GlobalConstant.WdActivityStatus.FAILED) {
                return false;
            }
            return (downloadStatus == GlobalConstant.WdActivityStatus.COMPLETED) && (downloadFileCount >= fileCount) && (downloadFolderCount >= folderCount);
        }
        
        // The first pass accepts mere existence for SkyDrive and cover-art images. Other files
        // must also have the recorded downloadSize equal to size.
        boolean isCompleted = false;
        File downFile = getDownloadedFile();
        // A hidden sibling named "." plus name in the same directory keeps downloadSize from being
        // reset to 0 when the main file is missing.
        File dotFile = downFile != null ? new File(downFile.getParent(), "." + name) : null;
        if (mDevice != null && mDevice.isSkyDrive()) {
            isCompleted = downFile != null && downFile.exists();
        } else if (mDevice != null && downFile != null && MimeTypeUtils.isCoverArtPhotoImage(mDevice, downFile.getPath())) {
            isCompleted = downFile != null && downFile.exists();
        } else {
                isCompleted = downFile != null && downFile.exists() && (downloadSize == size);
        }
        if (!isCompleted) {
            if (downFile != null && downFile.exists()) {
                if (mDevice != null && mDevice.isSkyDrive()) {
                    // For SkyDrive, both the recorded downloadSize and the length on disk must
                    // equal size, and downloadSize is not refreshed from disk.
                    isCompleted = (downloadSize == size) && (downFile.length() == size);
                } else {
                    // The recorded progress is corrected from disk. For example, with size 1000
                    // and a recorded 400 but a 1000-byte file on disk, downloadSize becomes 1000
                    // and the download counts as complete.
                    downloadSize = downFile.length();
                    isCompleted = downloadSize == size;
                }            
            } else {
                if (dotFile == null || !dotFile.exists()) {
                    downloadSize = 0;
                }    
            }      
            // more bytes than expected: clamp and treat as complete
            if ((downloadSize > size) && (size != -1)) {
                // For example, with size 100 and 120 bytes counted, downloadSize becomes 100. The
                // check only runs when the first pass failed.
                downloadSize = size;
                isCompleted = isCompleted | true;
            }
        }   
        
        return isCompleted;
    }
    
    /**
     * Returns false when the manager gives no cache path, or when that path is already
     * downloadPath. Otherwise it switches mFile and downloadPath to the cache file before
     * checking, and the switch remains even if the check fails.
     */
    public boolean isCachedFileDownloaded() {
        File file = WdActivityManagerImpl.getInstance().generateDownloadPathToCacheDir(this);
        if (file == null || file.getAbsolutePath().equals(downloadPath)) {
            return false;
        }
        setDownloadedFile(file);
        return isFileDownloaded();
    }
    
    /**
     * The contains check also covers the exact "Local" id used by the local-file constructor. A
     * LINK_BREAK_LOCAL status counts as local whatever the device id is.
     */
    public boolean isLocalFile() {
        if (deviceId == null) {
            return false;
        }
        if (deviceId.equals("Local") 
                || deviceId.equals("SDCard")
                || deviceId.contains("Local")
                || status == GlobalConstant.WdActivityStatus.LINK_BREAK_LOCAL) {
            return true;
        }
        return false;
    }
    
    /**
     * The WdFile is built once. Later calls refresh only the object ids, stream URL, type, name
     * length and a missing downloadPath, so the path, size and dates reflect the first call.
     */
    synchronized public WdFile getWdFile() {
        if (mWdFile == null) {
            mWdFile = new WdFile();
            mWdFile.id = id;
            mWdFile.fullPath = fullPath;            
            mWdFile.downloadPath = downloadPath;     
            mWdFile.name= getName();
            // getDevice may query the database here, and it logs when no device is found.
            if ((getDevice() != null)  
                    && (getDevice().isGoogleDrive())
                    && !StringUtils.isEmpty(name))
            {
                mWdFile.name = name;
            }
            mWdFile.isFolder = isFolder;
            mWdFile.modifiedDate = modifiedDate;
            mWdFile.createdDate = createdDate;
            mWdFile.size = size;
            mWdFile.mDatabaseAgent = mDatabaseAgent;
            mWdFile.isLocalFile = isLocalFile();
            mWdFile.mDevice = getDevice();
        }
        mWdFile.objectId = objectId;
        mWdFile.parentObjectId = parentObjectId;
        mWdFile.uploadPathObjectId = uploadPathObjectId;
        mWdFile.streamUrl = streamUrl;
        mWdFile.activityType = activityType;
        mWdFile.googleNameLength = googleNameLength;
        if (downloadPath == null) {
            // Unlike in setWdFile, an exception from the manager is not caught here and reaches
            // the caller.
            downloadPath = WdActivityManagerImpl.getInstance().generateCacheFile(this).getAbsolutePath();
            mWdFile.downloadPath = downloadPath;  
        }
       return mWdFile;
    }
    
    /**
     * A null file is ignored, keeping the current file and path.
     */
    public void setDownloadedFile(File file) {
        if (file == null) {
            return;
        }
        mFile = file;
        this.downloadPath = mFile.getAbsolutePath();
    }
    
    public File getDownloadedFile() {
        if (mFile == null) {
            if (downloadPath != null) {
                mFile = new File(downloadPath);
            }
        }
        return mFile;
    }
    
    /**
     * Unlike getDownloadedFile, this always rebuilds the File and overwrites size with its length,
     * which is 0 for a missing file. If downloadPath is null, it returns whatever mFile already
     * held.
     */
    public File getCurrentCacheFile() {
        if (downloadPath != null) {
            mFile = new File(downloadPath);    
            size = mFile.length();
        }
        return mFile;
    }
       
    /**
     * A failed lookup leaves mDevice null, so the next call queries again and logs again. Without
     * a database agent, the result is null unless a device was set directly.
     */
    public Device getDevice() {
        if (mDevice == null) {
            mDevice = mDatabaseAgent != null ? mDatabaseAgent.getDeviceById(deviceId) : null;
            if (mDevice == null) {
                Log.i(tag, fullPath, new Exception());
            }
        }
        return mDevice;
    }
    
    /**
     * The lookup runs only when both the agent and uploadDeviceId exist. Unlike getDevice, it
     * writes no log.
     */
    public Device getUploadDevice() {
        if (mUploadDevice == null) {
            mUploadDevice = mDatabaseAgent != null && uploadDeviceId != null ? mDatabaseAgent.getDeviceById(uploadDeviceId) : null;
        }
        return mUploadDevice;
    }
     
    /**
     * A null device or one with an empty id is ignored, so the previous deviceId and device
     * remain.
     */
    public void setDevice(Device device) {
        if (device == null || TextUtils.isEmpty(device.id)) {
           return;
        }
        deviceId = device.id;
        mDevice = device;
    }
    
    public void setUploadDevice(Device uploadDevice) {
        if (uploadDevice == null || TextUtils.isEmpty(uploadDevice.id)) {
           return;
        }
        uploadDeviceId = uploadDevice.id;
        mUploadDevice = uploadDevice;
    }
        
    /**
     * Folders are compared by modification date only, and files by size or modification date. A
     * null argument yields false.
     */
    public static boolean hasChanged(WdFile wdFile, WdActivity file) {
        if (wdFile == null || file == null) {
            return false;
        }
        if (file.isFolder) {
            if (wdFile.modifiedDate != file.modifiedDate) {
                return true;
               }  
        } else {
            if ((wdFile.size != file.size) || (wdFile.modifiedDate != file.modifiedDate)) {
               return true;
            }                 
         }    
        return false;
    }

    
    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    /**
     * getId's error log prints this. The size is shown as downloaded over total, for example
     * "size=400/1000".
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(tag);
        builder.append(" ");
        if (isFolder) {
            builder.append("Folder[");
        } else {
            builder.append("File[");
        }    
        
        builder.append("fullPath=");
        builder.append(fullPath);
        builder.append(" ,downloadPath=");
        builder.append(downloadPath);
        builder.append(" ,downloadStatus=");
        builder.append(downloadStatus);
        builder.append(" ,size=");
        builder.append(downloadSize);
        builder.append("/");
        builder.append(size);
        if (isFolder) {
            builder.append(" ,fileCount=");
            builder.append(downloadFileCount);
            builder.append("/");
            builder.append(fileCount);
            builder.append(" ,folderCount=");
            builder.append(downloadFolderCount);
            builder.append("/");
            builder.append(folderCount);
        }
        
        builder.append(" ,parentId=");
        builder.append(parentId);
        builder.append(" ,activityType=");
        builder.append(activityType);
        builder.append(", deviceId=");
        builder.append(deviceId);
        builder.append("]");
        
        return builder.toString();
    }
    
    /**
     * The non-null device ids, paths and type are joined into one string, and isFolder is mixed in
     * with 1231 or 1237. Objects equal under equals produce the same joined string, so their
     * hashes match.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        
        StringBuffer sb = new StringBuffer();
        if (deviceId != null)
            sb.append(deviceId);
        if (uploadDeviceId != null)
            sb.append(uploadDeviceId);
        if (fullPath != null)
            sb.append(fullPath);
        if (uploadPath != null)
            sb.append(uploadPath);
        if (activityType != null)
            sb.append(activityType);
            
        String normalizeString = sb.toString();
        result = prime * result + normalizeString.hashCode();
        result = prime * result + (isFolder ? 1231 : 1237);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        WdActivity other = (WdActivity) obj;
        
        if (StringUtils.nullSafeStringComparator(deviceId, other.deviceId) != 0 ||
              StringUtils.nullSafeStringComparator(uploadDeviceId, other.uploadDeviceId) != 0       ||
              StringUtils.nullSafeStringComparator(fullPath, other.fullPath) != 0                   ||
              StringUtils.nullSafeStringComparator(uploadPath, other.uploadPath) != 0               ||
              isFolder != other.isFolder                                                            ||
              StringUtils.nullSafeStringComparator(activityType, other.activityType) != 0)
            return false;
        
        return true;
    }

    /**
     * Cut and Copy are the two types that getId keys with generateMoveWdActivityId.
     */
    public boolean isMove() {
        if (StringUtils.isEquals("Cut", activityType)
                || StringUtils.isEquals("Copy", activityType)) {
            return true;
        }
        return false;
    }
    
    public boolean isRoot(){
        if ("root".equalsIgnoreCase(parentId)){
            return true;
        }
        return false;
    }

    /**
     * The result is cached in memetype. An empty path, an unknown MIME type or a prefix other than
     * video, audio or image returns the previous value; for example, "video/mp4" sets and returns
     * MEDIA_TYPE_VIDEO.
     */
    public int getMemeType() {
        if (StringUtils.isEmpty(fullPath)) {
            return memetype;
        }
          String mimeType = MimeTypeUtils.getMimeType(fullPath);
          if (StringUtils.isEmpty(mimeType)) {
              return memetype;
          }
          if (mimeType.startsWith("video")) {
              memetype = MEDIA_TYPE_VIDEO;
          } else if (mimeType.startsWith("audio")) {
              memetype = MEDIA_TYPE_MUSIC;
          } else  if (mimeType.startsWith("image")) {
              memetype = MEDIA_TYPE_PHOTO;
          }

      return memetype;
  }
    
    public boolean isMusic(){
        return MimeTypeUtils.isAudio(MimeTypeUtils.getMimeType(fullPath));
    }

    /**
     * Only the three Share_ subtypes match, so a plain "Share" activity returns false.
     */
    public boolean isShare(){
        if (activityType != null 
                && (activityType.equalsIgnoreCase("Share_Collaborative")
                || activityType.equalsIgnoreCase("Share_Private")
                || activityType.equalsIgnoreCase("Share_Public"))) {
            return true;
        }
        return false;
    }
    
    public boolean isCollaborativeShare(){
        if (activityType != null 
                && (activityType.equalsIgnoreCase("Share_Collaborative"))) {
            return true;
        }
        return false;
    }
    
    public boolean isPrivateShare(){
        if (activityType != null 
                && (activityType.equalsIgnoreCase("Share_Private"))) {
            return true;
        }
        return false;
    }
    
    public boolean isPublicShare(){
        if (activityType != null 
                && (activityType.equalsIgnoreCase("Share_Public"))) {
            return true;
        }
        return false;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {        
        dest.writeString(id);
        dest.writeString(parentId);
        dest.writeString(deviceId);
        dest.writeString(uploadDeviceId);
        dest.writeString(fullPath);
        dest.writeString(downloadPath);
        dest.writeString(uploadPath);
        dest.writeString(name);
        dest.writeLong(size);
        dest.writeLong(downloadSize);
        dest.writeLong(uploadSize);
        dest.writeLong(createdDate);
        dest.writeLong(modifiedDate);
        dest.writeInt(isFolder ? 1 : 0);
        dest.writeInt(folderCount);
        dest.writeInt(downloadFolderCount);
        dest.writeInt(uploadFolderCount);
        dest.writeInt(fileCount);
        dest.writeInt(downloadFileCount);
        dest.writeInt(uploadFileCount);
        dest.writeInt(status);
        dest.writeInt(downloadStatus);
        dest.writeInt(uploadStatus);
        dest.writeInt(hitCount);
        dest.writeLong(startTime);
        dest.writeLong(activityDate);
        dest.writeString(activityType);
        dest.writeInt(errorCode);
        dest.writeString(streamUrl);
        dest.writeString(uploadRootParentObjectId);
        dest.writeString(uploadRootParentFullpath);
        dest.writeString(mediaServing);
    }

}
