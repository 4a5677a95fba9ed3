/*
 * Represents one row of the activity table: a single operation such as a download, upload, move,
 * rename or share on a file or folder of a device. An instance is built from a database Cursor,
 * from a WdFile, or from a Device. It is written back through toContentValues and passed between
 * components as a Parcelable. Its string id is derived lazily in getId from the device, the paths
 * and the action type, with md5 hashing. So the type and paths must be set before the id is first
 * read, or reGenerateId must be called after they change. isFileDownloaded compares the stored
 * sizes with the local file at downloadPath and corrects downloadSize as it goes.
 */
package com.selrovik.android.domain.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.selrovik.android.domain.GlobalConstant;
import com.selrovik.android.domain.util.FileUtils;
import com.selrovik.android.domain.util.Log;
import com.selrovik.android.domain.util.MimeTypeUtils;
import com.selrovik.android.domain.util.StringUtils;

import java.io.File;
import java.util.Date;

/**
 * Model class for the activity table (download, upload, move, share... actions on files).
 */
public class WdActivity extends DatabaseBean implements Parcelable {

    
    /**
     * Column names of the activity table. Each name is used as a key both by the Cursor
     * constructor and by toContentValues, so renaming one changes the schema on both sides.
     */
    public static interface ActivityTable {
        String TABLE_NAME="ActivityTable";
        
        String COLUME_ID = "id";
        String COLUME_PARENT_ID = "parentId";
        String COLUME_GROUP_ID = "groupId";
        String COLUME_ROOT_PARENT_ID = "rootParentId";
        String COLUME_FULL_PATH = "fullPath";
        String COLUME_DOWNLOAD_PATH = "downloadPath";
        String COLUME_UPLOAD_PATH = "uploadPath";
        String COLUME_DEVICE_ID = "deviceId";
        String COLUME_UPLOAD_DEVICE_ID = "uploadDeviceId";
        String COLUME_NAME = "name";
        String COLUME_SIZE = "size";
        String COLUME_DOWNLOAD_SIZE = "downloadSize";
        String COLUME_UPLOAD_SIZE = "uploadSize";
        
        String COLUME_CREATED_DATE = "createdDate";
        String COLUME_MODIFIED_DATE = "modifiedDate";
        String COLUME_IS_FOLDER = "isFolder";
        String COLUME_FOLDER_COUNT = "folderCount";
        String COLUME_DOWNLOAD_FOLDER_COUNT = "downloadFolderCount";
        String COLUME_UPLOAD_FOLDER_COUNT = "uploadFolderCount";
        String COLUME_FILE_COUNT = "fileCount";
        String COLUME_DOWNLOAD_FILE_COUNT = "downloadFileCount";
        String COLUME_UPLOAD_FILE_COUNT = "uploadFileCount";
        String COLUME_STATUS = "status";
        String COLUME_DOWNLOAD_STATUS = "downloadStatus";
        String COLUME_UPLOAD_STATUS = "uploadStatus";
        String COLUME_HIT_COUNT = "hitCount";
        String COLUME_START_TIME = "startTime";
        String COLUME_ACTIVITY_DATE = "activityDate";
        String COLUME_ACTIVITY_TYPE = "activityType";
        String COLUME_OBJECT_ID = "objectId";
        String COLUME_PARENT_OBJECT_ID = "parentObjectId";
        String COLUME_UPLOAD_PATHOBJECTID = "uploadPathObjectId";
        String COLUME_ERROR_CODE = "errorCode";
        String COLUME_STREAM_URL = "streamUrl";
        
        //root upload parent objectid
        String COLUME_UPLOAD_ROOT_PARENT_OBJECTID = "uploadRootParentObjectId";
        //root upload parent fullpath
        String COLUME_UPLOAD_ROOT_PARENT_FULLPATH = "uploadRootParentFullpath";
        
        String COLUME_GOOGLE_NAME_LENGTH = "googleNameLength";
        /**
         * Auto upload option
         */
        String COLUME_AUTO_UPLOAD = "autoUpload";
        
        /**
         * Projection listing every column constant above; it leaves out only TABLE_NAME. A new
         * column needs an entry here as well as in the Cursor constructor and toContentValues.
         */
        String[] COLUMES = new String[] {
                
            COLUME_ID,
            COLUME_PARENT_ID,
            COLUME_ROOT_PARENT_ID,
            COLUME_DEVICE_ID, //source device id
            COLUME_UPLOAD_DEVICE_ID, //for upload, move and copy: the destination device id
            
            COLUME_FULL_PATH,
            COLUME_DOWNLOAD_PATH,
            COLUME_UPLOAD_PATH, //for upload, move and copy: the destination path
           
            COLUME_NAME,
            COLUME_SIZE,
            COLUME_DOWNLOAD_SIZE,
            COLUME_UPLOAD_SIZE,
            COLUME_CREATED_DATE,
            COLUME_MODIFIED_DATE,
            COLUME_IS_FOLDER,
            
            COLUME_FOLDER_COUNT,
            COLUME_DOWNLOAD_FOLDER_COUNT,
            COLUME_UPLOAD_FOLDER_COUNT,
            COLUME_FILE_COUNT,
            COLUME_DOWNLOAD_FILE_COUNT,
            COLUME_UPLOAD_FILE_COUNT,

            COLUME_STATUS,
            COLUME_DOWNLOAD_STATUS,
            COLUME_UPLOAD_STATUS,
            COLUME_HIT_COUNT,
            COLUME_START_TIME,
            COLUME_ACTIVITY_DATE,
            COLUME_ACTIVITY_TYPE,
            COLUME_OBJECT_ID,
            COLUME_PARENT_OBJECT_ID,
            COLUME_UPLOAD_PATHOBJECTID,
            COLUME_ERROR_CODE,
            COLUME_STREAM_URL,
            
            COLUME_UPLOAD_ROOT_PARENT_OBJECTID,
            COLUME_UPLOAD_ROOT_PARENT_FULLPATH,
            COLUME_GOOGLE_NAME_LENGTH,
            COLUME_AUTO_UPLOAD,
            COLUME_GROUP_ID
        };
    }
    private static final String tag = Log.getTag(WdActivity.class);

    /**
     * Defaults to "root", which isRoot tests case-insensitively; the Cursor constructor overwrites
     * it with the stored value, even when that is null.
     */
    public String parentId = "root";

    public String rootParentId;

    /**
     * Also defaults to "root", and the Device/action constructor sets it to "root" again
     * explicitly.
     */
    public String groupId = "root";
    
    /**
     * Source device id
     */
    public String deviceId;
    
    /**
     * Upload destination device id
     */
    public String uploadDeviceId;

    /**
     * Remote path of the item; it feeds the hashed id, getName and the MIME lookups. For transfer
     * activities built from a Device and an action, it holds the creation time in milliseconds as
     * text instead.
     */
    public String fullPath;

    /**
     * Local path of the downloaded file.
     */
    public String downloadPath;
    
    /**
     * Destination folder path. For "Upload" the id hashes uploadPath + name, and for "Rename" and
     * "Cut"/"Copy" it hashes uploadPath alone.
     */
    public String uploadPath;

    /**
     * Display name. setWdFile may take it from the WdFile for Google Drive devices;
     * isFileDownloaded uses it to find the hidden "." + name file kept while a download is in
     * progress.
     */
    public String name;

    /**
     * Total size in bytes. isFileDownloaded treats -1 as an unknown size and then skips clamping
     * downloadSize to it.
     */
    public long size;
    
    /**
     * Bytes present locally so far; isFileDownloaded may overwrite it with the real length of the
     * local file.
     */
    public long downloadSize;
    
    public long uploadSize;

    public long createdDate;

    public long modifiedDate;

    public boolean isFolder;

    /**
     * Counts for folder activities; a folder counts as downloaded only when each download count
     * has reached its total.
     */
    public int folderCount;
    
    public int downloadFolderCount;
    
    public int uploadFolderCount;

    public int fileCount;
    
    public int downloadFileCount;
    
    public int uploadFileCount;
    
    /**
     * Overall, download and upload states use GlobalConstant.WdActivityStatus values such as
     * IN_PROGRESS, COMPLETED, CANCELED and FAILED.
     */
    public int status;

    public int downloadStatus;

    public int uploadStatus;
    
    public int hitCount;
    
    /**
     * Read as 0 when the stored column is null.
     */
    public long startTime;

    public long activityDate;

    public String activityType;
    
    public String streamUrl;
    
    public String objectId;
    
    public String parentObjectId;
    
    /**
     * Upload path object id
     */
    public String uploadPathObjectId;
    
    public String uploadRootParentObjectId;
    
    public String uploadRootParentFullpath;
    
    public String googleNameLength; 

    public boolean istranscodeImage = true;
    
    public boolean selectable = true;
    
    public boolean autoUpload = false;
    
    /**
     * Kept only in memory: neither toContentValues nor writeToParcel includes it.
     */
    private boolean deleted = false;

    public int errorCode;
    
    /**
     * Source file set by setWdFile; its device, when present, replaces mDevice and deviceId.
     */
    public WdFile mWdFile;
    

    public WdActivity() {
    }

    /**
     * Rebuilds an activity from the current row of the cursor, reading each column by name through
     * CursorWrap. The caller must position the cursor on a row first.
     */
    public WdActivity(Cursor cursor) {
        CursorWrap wrap = new CursorWrap(cursor);
        id = wrap.getString(ActivityTable.COLUME_ID);
        parentId = wrap.getString(ActivityTable.COLUME_PARENT_ID);
        rootParentId = wrap.getString(ActivityTable.COLUME_ROOT_PARENT_ID);
        groupId = wrap.getString(ActivityTable.COLUME_GROUP_ID);
        deviceId = wrap.getString(ActivityTable.COLUME_DEVICE_ID);
        uploadDeviceId = wrap.getString(ActivityTable.COLUME_UPLOAD_DEVICE_ID);
        fullPath = wrap.getString(ActivityTable.COLUME_FULL_PATH);
        downloadPath = wrap.getString(ActivityTable.COLUME_DOWNLOAD_PATH);
        uploadPath = wrap.getString(ActivityTable.COLUME_UPLOAD_PATH);
        name = wrap.getString(ActivityTable.COLUME_NAME);
        size = wrap.getLong(ActivityTable.COLUME_SIZE);
        downloadSize = wrap.getLong(ActivityTable.COLUME_DOWNLOAD_SIZE);
        uploadSize = wrap.getLong(ActivityTable.COLUME_UPLOAD_SIZE);
        createdDate = wrap.getLong(ActivityTable.COLUME_CREATED_DATE);
        modifiedDate = wrap.getLong(ActivityTable.COLUME_MODIFIED_DATE);
        // Booleans are stored as the text "true" or "false", matching Boolean.toString in
        // toContentValues. parseBoolean yields false for null or any other text.
        isFolder = Boolean.parseBoolean(wrap.getString(ActivityTable.COLUME_IS_FOLDER));
        
        folderCount = wrap.getInt(ActivityTable.COLUME_FOLDER_COUNT);
        downloadFolderCount = wrap.getInt(ActivityTable.COLUME_DOWNLOAD_FOLDER_COUNT);
        uploadFolderCount = wrap.getInt(ActivityTable.COLUME_UPLOAD_FOLDER_COUNT);
        fileCount = wrap.getInt(ActivityTable.COLUME_FILE_COUNT);
        downloadFileCount = wrap.getInt(ActivityTable.COLUME_DOWNLOAD_FILE_COUNT);
        uploadFileCount = wrap.getInt(ActivityTable.COLUME_UPLOAD_FILE_COUNT);
        
        status = wrap.getInt(ActivityTable.COLUME_STATUS);
        downloadStatus = wrap.getInt(ActivityTable.COLUME_DOWNLOAD_STATUS);
        uploadStatus = wrap.getInt(ActivityTable.COLUME_UPLOAD_STATUS);
        
        hitCount = wrap.getInt(ActivityTable.COLUME_HIT_COUNT);
        // getLongObject is read twice, so a null column maps to 0 instead of failing on unboxing.
        startTime = wrap.getLongObject(ActivityTable.COLUME_START_TIME)==null?0:wrap.getLongObject(ActivityTable.COLUME_START_TIME);
        activityDate = wrap.getLong(ActivityTable.COLUME_ACTIVITY_DATE);
        activityType = wrap.getString(ActivityTable.COLUME_ACTIVITY_TYPE);
        objectId = wrap.getString(ActivityTable.COLUME_OBJECT_ID);
        parentObjectId = wrap.getString(ActivityTable.COLUME_PARENT_OBJECT_ID);
        uploadPathObjectId = wrap.getString(ActivityTable.COLUME_UPLOAD_PATHOBJECTID);
        errorCode = wrap.getInt(ActivityTable.COLUME_ERROR_CODE);
        streamUrl = wrap.getString(ActivityTable.COLUME_STREAM_URL);
        
        uploadRootParentObjectId = wrap.getString(ActivityTable.COLUME_UPLOAD_ROOT_PARENT_OBJECTID);
        uploadRootParentFullpath = wrap.getString(ActivityTable.COLUME_UPLOAD_ROOT_PARENT_FULLPATH);
        
        googleNameLength = wrap.getString(ActivityTable.COLUME_GOOGLE_NAME_LENGTH);
        
        // Same text-to-boolean conversion as isFolder.
        autoUpload =  Boolean.parseBoolean(wrap.getString(ActivityTable.COLUME_AUTO_UPLOAD));
    }
    

    /**
     * For transfer, create and manual update
     *
     * @param mDevice
     * @param action
     */
    public WdActivity(Device mDevice, String action) {
        // setDevice ignores a null device or one with an empty id, leaving deviceId unset.
        setDevice(mDevice);
        long date = new Date().getTime();
        // The creation time in milliseconds becomes both fullPath and downloadPath, so each such
        // activity gets its own id. For example, a time of 1000 gives fullPath "1000", and the id
        // is deviceId + "-" + md5("1000") + "-" + md5(action).
        fullPath = String.valueOf(date);
        downloadPath = fullPath;
        status = GlobalConstant.WdActivityStatus.IN_PROGRESS;
        uploadStatus = GlobalConstant.WdActivityStatus.IN_PROGRESS;
        downloadStatus = GlobalConstant.WdActivityStatus.IN_PROGRESS;
        activityType = action;
        activityDate = date;
        modifiedDate = date;
        // The id is fixed here eagerly, so getId keeps returning it until reGenerateId is called.
        id = generateWdActivityId(deviceId, fullPath, activityType);
        parentId = "root";
        groupId = "root";
        
    }

    /**
     * Reads mDevice.id directly, so the device must not be null; no id is computed until getId is
     * called.
     */
    public WdActivity(Device mDevice, String fullPath, String activityType) {
        super();
        this.mDevice = mDevice;
        this.deviceId = mDevice.id;
        this.fullPath = fullPath;
        this.activityType = activityType;
    }

    /**
     * Copies every field from the file through setWdFile; the action type defaults to "Download"
     * when the file has none.
     */
    public WdActivity(WdFile wdFile) {
        setWdFile(wdFile);
    }


    public WdActivity(String deviceId) {
        super();
        this.deviceId = deviceId;
    }
    public WdActivity(int status) {
        this.status = status;
    }
    

    /**
     * Fills id on first use and then returns the cached value. Nothing is computed unless
     * deviceId, activityType and fullPath are all set; action types are matched
     * case-insensitively, and unknown types leave id null. Example for "Upload": uploadDeviceId
     * "D2", downloadPath "/sd/a.jpg", uploadPath "/Public/" and name "a.jpg" give "D2-" +
     * md5("/sd/a.jpg") + "-" + md5("/Public/a.jpg") + "-" + md5("Upload").
     */
    @Override
    public String getId() {
        if (id == null && deviceId != null && activityType != null && fullPath != null) {
            // These single-item actions are keyed only by the source device, the path and the
            // type, so repeating the same action on the same file produces the same id.
            if (activityType.equalsIgnoreCase("Download")
                    || activityType.equalsIgnoreCase("Delete")
                    || activityType.equalsIgnoreCase("View")
                    || activityType.equalsIgnoreCase("EMail")
                    || activityType.equalsIgnoreCase("Share")
                    || activityType.equalsIgnoreCase("Share_Public")
                    || activityType.equalsIgnoreCase("Share_Private")
                    || activityType.equalsIgnoreCase("Share_Collaborative")
                    || activityType.equalsIgnoreCase("New folder")) {
                id = generateWdActivityId(deviceId, fullPath, activityType);
            } else if (activityType.equalsIgnoreCase("Save as")) {
                // Adds the local target path, so saving one file to two places gives two different
                // ids.
                id = generateSaveAsWdActivityId(deviceId, fullPath, downloadPath, activityType);
            } else if (activityType.equalsIgnoreCase("Upload")) {
                // Upload ids start with the destination device and hash the local source path; if
                // any of the four inputs is null, id stays null.
                if (uploadDeviceId != null && downloadPath != null && uploadPath != null && name != null) {
                    id = generateUploadWdActivityId(uploadDeviceId, downloadPath, uploadPath + name,
                            activityType);
                }
            } else if (activityType.equalsIgnoreCase("Cut") || activityType.equalsIgnoreCase("Copy")) {
                // Moves and copies also hash the destination device and path, so the same file
                // copied to two destinations gets two different ids.
                if (uploadDeviceId != null && uploadPath != null) {
                    id = generateMoveWdActivityId(deviceId,this.uploadDeviceId, fullPath, uploadPath,
                            activityType);
                }
            } else if (activityType.equalsIgnoreCase("Rename")) {
                // A rename reuses the upload id format, with uploadPath holding the new path.
                if (uploadPath != null) {
                    id = generateUploadWdActivityId(deviceId, fullPath, uploadPath, activityType);
                }
            }
        } else if (activityType == null) {
            // Logs with a new Exception so the stack trace shows which caller left activityType
            // unset.
            Log.e(tag, "failed to generate id for:" + toString(), new Exception());
        }
        return id;
    }

    /**
     * Clears the cached id so it is derived again from the current fields; call this after
     * changing the device, paths or type.
     */
    public String reGenerateId() {
        id = null;
        return getId();
    }

    /**
     * "Upload", "Cut" and "Copy" report uploadStatus; every other type, including "Download",
     * reports downloadStatus. activityType must be non-null here, since it is dereferenced without
     * a check.
     */
    public boolean isActionDoing() {
        boolean isDownload = downloadStatus == GlobalConstant.WdActivityStatus.IN_PROGRESS;
        boolean isUpload = uploadStatus == GlobalConstant.WdActivityStatus.IN_PROGRESS;
        if (activityType.equalsIgnoreCase("Download")) {
            return isDownload;
        } else if (activityType.equalsIgnoreCase("Upload") || activityType.equalsIgnoreCase("Cut") || activityType.equalsIgnoreCase("Copy")) {
            return isUpload;
        } else {
            return isDownload;
        }
    }
    
    /**
     * Download
     * @param deviceId
     * @param fullPath
     * @param activityType
     * @return
     */
    public static String generateWdActivityId(String deviceId, String fullPath, String activityType) {
        // Joins the raw device id with md5 hashes of the path and the type, separated by '-'. A
        // null argument is hashed in whatever form StringUtils.md5 gives it.
        return deviceId + '-' + StringUtils.md5(fullPath) + '-'
                + StringUtils.md5(activityType);
    }

    /**
     * SaveAs
     * @param deviceId
     * @param fullPath
     * @param downloadPath
     * @param activityType
     * @return
     */
    public static String generateSaveAsWdActivityId(String deviceId, String fullPath, String downloadPath, String activityType) {
        // Same form as generateWdActivityId, with the hash of the local download path inserted
        // before the type.
        return deviceId + '-' + StringUtils.md5(fullPath) + '-'
                + StringUtils.md5(downloadPath) + '-' + StringUtils.md5(activityType);
    }

    /**
     * Upload
     * @param deviceId
     * @param fullPath
     * @param uploadPath
     * @param activityType
     * @return
     */
    public static String generateUploadWdActivityId(String deviceId, String fullPath,
            String uploadPath, String activityType) {
        // The first argument is used raw; the two paths and the type are hashed. getId also uses
        // this format for renames.
        return deviceId + '-' + StringUtils.md5(fullPath) + '-'
                + StringUtils.md5(uploadPath) + '-' + StringUtils.md5(activityType);
    }
    
    public static String generateMoveWdActivityId(String deviceId,String uploadDeviceId, String fullPath,
            String uploadPath, String activityType) {
        // Unlike the other formats, the second device id is hashed as well, giving five parts in
        // all.
        return deviceId + '-' + StringUtils.md5(uploadDeviceId) + '-' + StringUtils.md5(fullPath) + '-'
                + StringUtils.md5(uploadPath) + '-' + StringUtils.md5(activityType);
    }
    @Override
    public ContentValues toContentValues() {
        ContentValues mContentValues = new ContentValues();
        // Calls getId so that an id not yet derived is computed and stored before the row is
        // written.
        mContentValues.put(ActivityTable.COLUME_ID,getId());
        mContentValues.put(ActivityTable.COLUME_PARENT_ID, parentId);
        mContentValues.put(ActivityTable.COLUME_ROOT_PARENT_ID, rootParentId);
        mContentValues.put(ActivityTable.COLUME_GROUP_ID, groupId);
        mContentValues.put(ActivityTable.COLUME_DEVICE_ID, deviceId);
        mContentValues.put(ActivityTable.COLUME_UPLOAD_DEVICE_ID, uploadDeviceId);
        mContentValues.put(ActivityTable.COLUME_FULL_PATH, fullPath);
        mContentValues.put(ActivityTable.COLUME_DOWNLOAD_PATH, downloadPath);
        mContentValues.put(ActivityTable.COLUME_UPLOAD_PATH, uploadPath);
        mContentValues.put(ActivityTable.COLUME_NAME, name);
        mContentValues.put(ActivityTable.COLUME_SIZE, size);
        
        mContentValues.put(ActivityTable.COLUME_DOWNLOAD_SIZE, downloadSize);
        mContentValues.put(ActivityTable.COLUME_UPLOAD_SIZE, uploadSize);
        
        mContentValues.put(ActivityTable.COLUME_CREATED_DATE, createdDate);
        mContentValues.put(ActivityTable.COLUME_MODIFIED_DATE, modifiedDate);
        // Stored as text so the Cursor constructor can read it back with Boolean.parseBoolean.
        mContentValues.put(ActivityTable.COLUME_IS_FOLDER, Boolean.toString(isFolder));
        mContentValues.put(ActivityTable.COLUME_FOLDER_COUNT, folderCount);
        
        mContentValues.put(ActivityTable.COLUME_DOWNLOAD_FOLDER_COUNT, downloadFolderCount);
        mContentValues.put(ActivityTable.COLUME_UPLOAD_FOLDER_COUNT, uploadFolderCount);
        mContentValues.put(ActivityTable.COLUME_FILE_COUNT, fileCount);
        mContentValues.put(ActivityTable.COLUME_DOWNLOAD_FILE_COUNT, downloadFileCount);
        mContentValues.put(ActivityTable.COLUME_UPLOAD_FILE_COUNT, uploadFileCount);
        mContentValues.put(ActivityTable.COLUME_STATUS, status);
        
        mContentValues.put(ActivityTable.COLUME_DOWNLOAD_STATUS, downloadStatus);
        mContentValues.put(ActivityTable.COLUME_UPLOAD_STATUS, uploadStatus);
        mContentValues.put(ActivityTable.COLUME_HIT_COUNT, hitCount);
        mContentValues.put(ActivityTable.COLUME_START_TIME, startTime);
        mContentValues.put(ActivityTable.COLUME_ACTIVITY_DATE, activityDate);
        mContentValues.put(ActivityTable.COLUME_ACTIVITY_TYPE, activityType);
        mContentValues.put(ActivityTable.COLUME_OBJECT_ID, objectId);
        mContentValues.put(ActivityTable.COLUME_PARENT_OBJECT_ID, parentObjectId);
        mContentValues.put(ActivityTable.COLUME_UPLOAD_PATHOBJECTID, uploadPathObjectId);
        mContentValues.put(ActivityTable.COLUME_ERROR_CODE, errorCode);
        mContentValues.put(ActivityTable.COLUME_STREAM_URL, streamUrl);
        
        
        mContentValues.put(ActivityTable.COLUME_UPLOAD_ROOT_PARENT_OBJECTID, uploadRootParentObjectId);
        mContentValues.put(ActivityTable.COLUME_UPLOAD_ROOT_PARENT_FULLPATH, uploadRootParentFullpath);
        mContentValues.put(ActivityTable.COLUME_GOOGLE_NAME_LENGTH, googleNameLength);
        mContentValues.put(ActivityTable.COLUME_AUTO_UPLOAD, Boolean.toString(autoUpload));
        return mContentValues;
    }

    /**
     * Derived from fullPath on every call and independent of the name field, which setWdFile may
     * take from the WdFile instead.
     */
    public String getName() {
        return FileUtils.getName(fullPath);
    }

    /**
     * wdFile must not be null. The device is taken from the file only when the file has one;
     * otherwise any device set earlier is kept. errorCode is reset to 0.
     */
    public synchronized void setWdFile(WdFile wdFile) {
        this.mWdFile = wdFile;
        if (this.mWdFile.mDevice != null) {
            this.mDevice = this.mWdFile.mDevice;
            deviceId = mDevice.id;
        }
        fullPath = this.mWdFile.fullPath;
        // Only Google Drive devices prefer the file's own name, falling back to the last part of
        // the path when that name is empty.
        if(mDevice != null && mDevice.isGoogleDrive()) {
            if(!StringUtils.isEmpty((wdFile.name))) {
                name = wdFile.name;
            } else {
               name = FileUtils.getName(this.mWdFile.fullPath);   
            }
        } else {
            name = FileUtils.getName(this.mWdFile.fullPath);
        }
        isFolder = this.mWdFile.isFolder;
        modifiedDate = this.mWdFile.modifiedDate;
        createdDate = this.mWdFile.createdDate;
        size = (this.mWdFile.size);
        objectId = wdFile.objectId;
        parentObjectId = wdFile.parentObjectId;
        errorCode = 0;
        streamUrl = wdFile.streamUrl;
        if(wdFile.activityType != null) {
           activityType = wdFile.activityType;   
        } else {
           activityType = "Download";
        }
        googleNameLength = this.mWdFile.googleNameLength;
        downloadPath = this.mWdFile.downloadPath;
    }

    /**
     * A folder counts as empty only when both counts and the size are all zero; files are never
     * empty here.
     */
    public boolean isEmptyFolder() {
        return isFolder && fileCount == 0 && folderCount == 0 && size == 0;
    }

    /**
     * Folders are judged from stored counts and states alone. Files are judged against the local
     * file at downloadPath, and downloadSize may be corrected as a side effect.
     */
    public boolean isFileDownloaded() {
        boolean isAlreadyDownloaded = false;
        // Needs a COMPLETED download state, an overall state other than CANCELED or FAILED, and
        // both download counts at or above their totals.
        if (isFolder) {
            //Folders don't have a cache directory...only unzipped files
            if (status != GlobalConstant.WdActivityStatus.CANCELED && status != GlobalConstant.WdActivityStatus.FAILED
                    && downloadStatus == GlobalConstant.WdActivityStatus.COMPLETED
                    && downloadFileCount>= fileCount
                    && downloadFolderCount >= folderCount) {
                return true;
            } else {
                return false;
            }
        } else {
            File downloadedFile = getDownloadedFile();
            // hidden file used while the download is in progress
            File downloadingFile = downloadedFile == null ? null : new File(downloadedFile.getParent(), "." + name);
            // For SkyDrive devices, and for cover-art images, the file only has to exist; other
            // files must also have downloadSize equal to size.
            if((mDevice != null && mDevice.isSkyDrive())) {
                isAlreadyDownloaded = downloadedFile != null && downloadedFile.exists();
            } else if (mDevice!=null && downloadedFile != null && MimeTypeUtils.isCoverArtPhotoImage(mDevice,downloadedFile.getPath())) {
                isAlreadyDownloaded = downloadedFile != null && downloadedFile.exists();
            } else {
                isAlreadyDownloaded = downloadedFile != null && downloadedFile.exists()
                        && (downloadSize == size);
            }
            // Second pass when the first check failed. Example for a non-SkyDrive device: size
            // 1000 and a local file of 1000 bytes while downloadSize is still 0. downloadSize
            // becomes 1000 and the result is true; a 500-byte file sets downloadSize to 500 and
            // the result stays false.
            if (isAlreadyDownloaded==false) {
                if (downloadedFile != null && downloadedFile.exists()) {
                    if(mDevice != null && mDevice.isSkyDrive()) {
                        // SkyDrive does not adopt the file length; both the stored downloadSize
                        // and the real length must equal size.
                        isAlreadyDownloaded = downloadSize == size && (downloadedFile.length() == size);
                    } else {                       
                        downloadSize = downloadedFile.length();
                        if (downloadSize == size) {
                            isAlreadyDownloaded = true;
                        }
                    }
                }else{
                    // With neither the file nor the hidden in-progress file present, the progress
                    // is reset to 0.
                    if(downloadingFile == null || !downloadingFile.exists()){
                        downloadSize = 0;
                    }
                }
                // Clamps a progress larger than the total. For example, downloadSize 1200 with
                // size 1000 becomes 1000 and counts as downloaded; with size -1 nothing is
                // clamped.
                if(downloadSize > size && size != -1) {
                    downloadSize = size;
                    isAlreadyDownloaded = true;
                }
            }
        }
        return isAlreadyDownloaded;
    }

    /**
     * deviceId must not be null. The result is true when the id is "SDCard" or contains "Local",
     * or when the status marks a broken local link.
     */
    public boolean isLocalFile() {
        return deviceId.equals("Local")
                || deviceId.equals("SDCard")
                || (deviceId.contains("Local")) || status == GlobalConstant.WdActivityStatus.LINK_BREAK_LOCAL;
    }

    /**
     * Cached local file; getDownloadedFile and getCurrentCacheFile set it, and setDownloadedFile
     * replaces it.
     */
    private File mFile;

    /**
     * A null file is ignored; otherwise downloadPath follows the file's absolute path, so it
     * survives in the database.
     */
    public void setDownloadedFile(File file) {
        if (file != null) {
            mFile = file;
            downloadPath = (mFile.getAbsolutePath());
        }
    }
    /**
     * Builds the File from downloadPath once and returns the cached one afterwards; returns null
     * when there is no path.
     */
    public File getDownloadedFile() {
        if(mFile == null) {
           if(downloadPath != null) {
              return mFile = new File(downloadPath);
           } else {
              return null;
           }
        }
        return mFile;
    }

    /**
     * Unlike getDownloadedFile, this always rebuilds the File and overwrites size with its length,
     * which is 0 for a missing file. With no downloadPath it returns whatever was cached before,
     * which may be null.
     */
    public File getCurrentCacheFile() {
        if(downloadPath != null)   {
           mFile = new File(downloadPath);
           size = mFile.length();
        }
        return mFile;
    }
    private Device mDevice;

    public Device getDevice() {
        return mDevice;
    }

    /**
     * A null device, or one without an id, is ignored, so earlier values are kept.
     */
    public void setDevice(Device mDevice) {
        if (mDevice != null && !TextUtils.isEmpty(mDevice.id)) {
            this.deviceId = mDevice.id;
            this.mDevice = mDevice;
        } 
    }

    private Device mUploadDevice;
    
    /**
     * Same guard as setDevice, applied to the upload destination.
     */
    public void setUploadDevice(Device uploadDevice) {
        if (uploadDevice != null && !TextUtils.isEmpty(uploadDevice.id)) {
            this.uploadDeviceId = uploadDevice.id;
            this.mUploadDevice = uploadDevice;
        } 
    }
    
    /**
     * Returns false when either argument is null. Folders are compared only by modification date;
     * files also by size.
     */
    public static boolean hasChanged(WdFile wdFile, WdActivity wdActivity) {
        if (wdFile == null || wdActivity == null) {
            return false;
        }
        if (wdActivity.isFolder) {
            return wdFile.modifiedDate != wdActivity.modifiedDate;
        }
        return wdFile.size != wdActivity.size || wdFile.modifiedDate != wdActivity.modifiedDate;
    }

    

    /**
     * In-memory flag; see the field for what it does not reach.
     */
    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    /**
     * Compact debug text: sizes print as downloaded/total, and folders also get file and folder
     * counts in the same form.
     */
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append(tag).append(" ");
        if (isFolder)
            result.append("Folder[");
        else
            result.append("File[");
        result.append("fullPath=").append(fullPath);

        result.append(" ,downloadPath=").append(downloadPath);
        result.append(" ,downloadStatus=").append(downloadStatus);
        
        result.append(" ,size=").append(downloadSize).append("/").append(size);
        if (isFolder) {
            result.append(" ,fileCount=").append(downloadFileCount).append("/")
                    .append(fileCount);
            result.append(" ,folderCount=").append(downloadFolderCount).append("/")
                    .append(folderCount);
        }
        result.append(" ,parentId=").append(parentId);
        result.append(" ,activityType=").append(activityType);
        result.append(", deviceId=").append(deviceId).append("]");

        return result.toString();
    }
    
    /**
     * Identity is the two device ids, the two paths, the folder flag and the action type. Names,
     * states, sizes and id are not compared.
     */
    @Override
    public boolean equals(Object obj) {
        if(this==obj) {
            return true;
        }
        if(obj==null) {
            return false;
        }
        if(getClass()!=obj.getClass()) {
            return false;
        }
          
        WdActivity other = (WdActivity)obj;
        
        // Nullable strings are compared with StringUtils.nullSafeStringComparator, so null fields
        // do not throw here.
        return  (StringUtils.nullSafeStringComparator(deviceId, other.deviceId)==0)&&
                (StringUtils.nullSafeStringComparator(uploadDeviceId, other.uploadDeviceId)==0)&&
                (StringUtils.nullSafeStringComparator(fullPath, other.fullPath)==0)&&
                (StringUtils.nullSafeStringComparator(uploadPath, other.uploadPath)==0)&&
                (isFolder==other.isFolder)&&
                (StringUtils.nullSafeStringComparator(activityType, other.activityType)==0);
       
    }
    

    /**
     * Concatenates the same string fields that equals compares, skipping nulls, then mixes in the
     * folder flag, so objects that are equal hash alike.
     */
    @Override
    public int hashCode() {
        StringBuffer sb = new StringBuffer();
        if(deviceId!=null) {
            sb.append(deviceId);
        }
        if(uploadDeviceId!=null) {
            sb.append(uploadDeviceId);
        }
        if(fullPath!=null) {
            sb.append(fullPath);
        }
        if(uploadPath!=null) {
            sb.append(uploadPath);
        }
        
        if(activityType!=null) {
            sb.append(activityType);
        }
        final int prime = 31;
        int result = 1;
        result = prime * result + sb.toString().hashCode();
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
        result = prime * result + (isFolder ? 1231 : 1237);
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }
    
    /**
     * The write order must match the read order in the Parcel constructor exactly; a field added
     * to one side only would shift every later value.
     */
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
        
        dest.writeInt(isFolder ? 1 :0);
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

    /**
     * Reads the fields back in the same order writeToParcel wrote them.
     */
    protected WdActivity(Parcel in) {
        id = in.readString();
        parentId = in.readString();
        deviceId = in.readString();
        uploadDeviceId = in.readString();
        fullPath = in.readString();
        downloadPath = in.readString();
        uploadPath = in.readString();
        name = in.readString();
        size = in.readLong();
        downloadSize = in.readLong();
        uploadSize = in.readLong();
        createdDate = in.readLong();
        modifiedDate = in.readLong();

        isFolder = in.readInt() == 1;
        folderCount = in.readInt();
        downloadFolderCount = in.readInt();
        uploadFolderCount = in.readInt();

        fileCount = in.readInt();
        downloadFileCount = in.readInt();
        uploadFileCount = in.readInt();

        status = in.readInt();
        downloadStatus = in.readInt();
        uploadStatus = in.readInt();
        hitCount = in.readInt();
        startTime = in.readLong();
        activityDate = in.readLong();
        activityType = in.readString();

        errorCode = in.readInt();
        streamUrl = in.readString();

        uploadRootParentObjectId = in.readString();
        uploadRootParentFullpath = in.readString();
        mediaServing = in.readString();
    }

    /**
     * Required by the Parcelable contract, so that Android can rebuild instances and arrays from a
     * Parcel.
     */
    public static final Parcelable.Creator<WdActivity> CREATOR = new Parcelable.Creator<WdActivity>() {
        @Override
        public WdActivity createFromParcel(Parcel in) {
            return new WdActivity(in);
        }

        @Override
        public WdActivity[] newArray(int size) {
            return new WdActivity[size];
        }
    };
    
    /**
     * Case-sensitive, unlike getId and isActionDoing, which match "Cut" and "Copy" ignoring case.
     */
    public boolean isMove() {
        return StringUtils.isEquals("Cut", activityType)
                || StringUtils.isEquals("Copy", activityType);
    }

    @Override
    public String getTableName() {
        return ActivityTable.TABLE_NAME;
    }
    /**
     * True for the "root" default and for any stored parent id equal to it ignoring case.
     */
    public boolean isRoot(){
        return "root".equalsIgnoreCase(parentId) ;
    }

    /**
     * Media kinds returned by getMemeType.
     */
    public static final int MEDIA_TYPE_NOMEIDA = 10;
    public static final int MEDIA_TYPE_VIDEO = 11;
    public static final int MEDIA_TYPE_MUSIC = 12;
    public static final int MEDIA_TYPE_PHOTO = 13;
    public int memetype = MEDIA_TYPE_NOMEIDA;
    /**
     * Maps the MIME type of fullPath by prefix (video, audio, image) and caches the result in
     * memetype. An empty path, an empty MIME type or any other prefix returns the value cached
     * before.
     */
    public int getMemeType() {
        if(!StringUtils.isEmpty(fullPath)) {
            String  mimeType = MimeTypeUtils.getMimeType(fullPath);
            if( StringUtils.isEmpty(mimeType) ) {
                return memetype;
            }
            if(mimeType.startsWith("video")) {
                return memetype = MEDIA_TYPE_VIDEO;
            }else if(mimeType.startsWith("audio")) {
                return memetype = MEDIA_TYPE_MUSIC;
            }else if(mimeType.startsWith("image")) {
                return memetype = MEDIA_TYPE_PHOTO;
            }
        }
        return memetype;
    }
    /**
     * Checks the MIME type of fullPath on each call and does not touch the cached memetype.
     */
    public boolean isMusic() {
        return MimeTypeUtils.isAudio(MimeTypeUtils.getMimeType(fullPath));
    }
    
    /**
     * Carried through the Parcel as the last string, but not stored in the database row.
     */
    public String mediaServing;

    public String upload_url;
    
    /**
     * Only the three Share_ variants count; a plain "Share" type returns false here.
     */
    public boolean isShare() {
        return activityType != null && (activityType.equalsIgnoreCase("Share_Collaborative") || activityType.equalsIgnoreCase("Share_Private") || activityType.equalsIgnoreCase("Share_Public"));
    }

    public boolean isCollaborativeShare() {
        return activityType != null && activityType.equalsIgnoreCase("Share_Collaborative"); 
    }

    public boolean isPrivateShare() {
        return activityType != null && activityType.equalsIgnoreCase("Share_Private");
    }

    public boolean isPublicShare() {
        return activityType != null && activityType.equalsIgnoreCase("Share_Public");
    }
}
