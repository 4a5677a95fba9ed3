/*
 * Declares the local persistence contract: table and column names for device types, devices,
 * users, transfer activities, upload chunks, music info and firmware upgrade checks, plus the
 * queries and updates run against them. Each nested table interface pairs a TABLE_NAME with column
 * constants and an array that lists each column once, in its own order. Activity rows are looked
 * up mostly by device user id and auth, together with paths, names or group ids. Clipped, moved
 * and save-as rows have matching remove, reset and finish operations. Generic DatabaseBean methods
 * insert, update and delete rows of any type.
 */
package com.selrovik.wd2go.core;

import com.selrovik.wd2go.model.DatabaseBean;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.DeviceType;
import com.selrovik.wd2go.model.DeviceUpgradeInfo;
import com.selrovik.wd2go.model.MusicInfo;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdChunk;

import java.util.List;

public interface DatabaseAgent {
    /**
     * Every table below also names its key column id, and each nested COLUME_ID shadows this
     * constant inside its own interface.
     */
    public static final String COLUME_ID = "id";
    /**
     * Fields of an interface are implicitly public, static and final, and nested interfaces are
     * implicitly public and static, so the explicit modifiers here mean the same as their absence
     * on later tables.
     */
    public interface DeviceTypeTable {
        public static final String TABLE_NAME = "DeviceType";
        public static final String COLUME_ID = "id";
        public static final String COLUME_TYPE = "type";
        public static final String COLUME_VERSION = "version";
        public static final String COLUME_TYPE_NAME = "typeName";
        public static final String COLUME_HELP_LINK = "helpLink";
        public static final String COLUME_ICON_LINK = "iconLink";
        public static final String COLUME_MODEL_NAME = "modelName";
        public static final String COLUME_MODEL_NUMBER = "modelNumber";
        public static final String COLUME_TYPE_ID = "typeId";
        public static final String COLUME_TIPS= "tips";
        public static final String COLUME_ICON_PATH = "iconPath";
        public static final String COLUME_MODIFIED_DATE = "modifiedDate";
        /**
         * Holds all twelve columns, but ICON_LINK, MODEL_NAME, MODEL_NUMBER and TYPE_ID come after
         * MODIFIED_DATE rather than in declaration order, so any read by column position must
         * follow this array.
         */
        public static final String[] COLUMES = {COLUME_ID, COLUME_TYPE, COLUME_VERSION, COLUME_TYPE_NAME, COLUME_HELP_LINK,
                COLUME_TIPS, COLUME_ICON_PATH, COLUME_MODIFIED_DATE, COLUME_ICON_LINK,COLUME_MODEL_NAME,COLUME_MODEL_NUMBER,COLUME_TYPE_ID};
    }

    /**
     * Columns for one stored device: its type, the user and auth values for two accounts, ports
     * and local and remote addresses, per-band WiFi names and passwords, and per-device feature
     * toggles.
     */
    public static interface DeviceTable{

        public static final String TABLE_NAME = "Device";
        public static final String COLUME_ID = "id";
        public static final String COLUME_DEVICE_TYPE_ID = "deviceTypeId";
        public static final String COLUME_CS_DEVICE_USER_ID = "deviceCSUserId";
        public static final String COLUME_CS_DEVICE_USER_AUTH = "deviceCSUserAuth";
        public static final String COLUME_DEVICE_ORION_VERSION = "deviceOrionVersion";
        public static final String COLUME_DEVICE_SERIAL_NUMBER ="deviceSerialNumber";
        public static final String COLUME_DEVICE_NAME = "deviceName";
        public static final String COLUME_DEVICE_USER_ID = "deviceUserId";
        public static final String COLUME_DEVICE_USER_NAME = "deviceUserName";
        public static final String COLUME_DEVICE_USER_AUTH = "deviceUserAuth";
        public static final String COLUME_HTTP_PORT = "httpPort";
        public static final String COLUME_HTTPS_PORT = "httpsPort";
        public static final String COLUME_DOMAIN_ADDRESS = "domainAddress";
        public static final String COLUME_LOCAL_ADDRESS = "localAddress";
        public static final String COLUME_LOCAL_DNS = "localDns";
        public static final String COLUME_LOCAL_UUID= "localUUID";
        public static final String COLUME_ICON_PATH = "iconPath";
        public static final String COLUME_EMAIL_ACCOUNT = "emailAccount";
        public static final String COLUME_REGISTED= "registed";
        public static final String COLUME_CREATED_DATE = "createdDate";
        public static final String COLUME_AUTOUPLOAD_DATE = "autoUploadDate";
        public static final String COLUME_AUTOUPLOAD = "autoUpload";
        public static final String COLUME_AUTOUPLOAD_PATH = "autoUploadPath";
        public static final String COLUME_IS_ADMIN= "isAdmin";
        public static final String COLUME_IS_REGULAR_USER= "isRegularUser";
        public static final String COLUME_ORION_DEVICE_ID= "orionDeviceId";
        /**
         * The constant is named COLUME_TYPE but the stored column name is orionDeviceTypeId, so
         * searching raw SQL for type will not find it.
         */
        public static final String COLUME_TYPE= "orionDeviceTypeId";
        public static final String COLUME_SSID_FREQ_24 = "ssidFreq24";
        public static final String COLUME_SSID_FREQ_5 = "ssidFreq5";
        public static final String COLUME_PASSWORD_FREQ_24= "passwordFreq24";
        public static final String COLUME_PASSWORD_FREQ_5= "passwordFreq5";
        public static final String COLUME_SDCARD_SLURP_ENABLED= "sdcardSlurpEnabled";
        public static final String COLUME_USB_SLURP_ENABLED= "usbSlurpEnabled";
        public static final String COLUME_AUTO_UPDATE_ENABLED= "autoUpdateEnabled";
        public static final String COLUME_HOME_SSID = "homeSsid";
        public static final String COLUME_HOME_PASSWORD= "homePassword";
        public static final String COLUME_IS_EULA_ACCEPTED= "isEulaAccepted";
        /**
         * Lists all 37 columns, in an order unlike the declarations: ORION_DEVICE_ID is third, and
         * TYPE and LOCAL_DNS come last. Positional reads must follow this array.
         */
        public static final String[] COLUMES = {
                COLUME_ID, COLUME_DEVICE_TYPE_ID, COLUME_ORION_DEVICE_ID, COLUME_DEVICE_NAME, COLUME_DEVICE_USER_ID, COLUME_DEVICE_USER_NAME, COLUME_DEVICE_USER_AUTH,
                COLUME_HTTP_PORT, COLUME_HTTPS_PORT, COLUME_DOMAIN_ADDRESS, COLUME_LOCAL_ADDRESS, COLUME_LOCAL_UUID,
                COLUME_ICON_PATH, COLUME_REGISTED, COLUME_CREATED_DATE, COLUME_EMAIL_ACCOUNT, COLUME_AUTOUPLOAD_DATE,
                COLUME_AUTOUPLOAD, COLUME_AUTOUPLOAD_PATH, COLUME_IS_ADMIN, COLUME_CS_DEVICE_USER_ID, COLUME_CS_DEVICE_USER_AUTH, COLUME_DEVICE_ORION_VERSION, COLUME_DEVICE_SERIAL_NUMBER, COLUME_IS_REGULAR_USER,
                COLUME_SSID_FREQ_24,COLUME_SSID_FREQ_5,COLUME_PASSWORD_FREQ_24, COLUME_PASSWORD_FREQ_5, COLUME_SDCARD_SLURP_ENABLED,
                COLUME_USB_SLURP_ENABLED, COLUME_AUTO_UPDATE_ENABLED, COLUME_HOME_SSID,COLUME_HOME_PASSWORD, COLUME_IS_EULA_ACCEPTED, COLUME_TYPE, COLUME_LOCAL_DNS};
    }


    /**
     * Uses COLUMN_ and COLUMNS spellings instead of the COLUME_ prefix the other tables use, so
     * code touching this table needs these exact names.
     */
    interface UserTable{
        public static final String TABLE_NAME = "User";
        public static final String COLUMN_ID = "id";
        public static final String COLUMN_EMAIL = "email";
        public static final String COLUMN_USERNAME = "username";
        public static final String COLUMN_DEVICE_ID= "device_id";
        public static final String[] COLUMNS = {COLUMN_ID, COLUMN_EMAIL, COLUMN_USERNAME, COLUMN_DEVICE_ID};
    }



    /**
     * One row per activity; size, folder count, file count and status each exist in plain,
     * download and upload variants, so one row can carry counters for both directions.
     */
    interface ActivityTable{
        public static final String TABLE_NAME = "ActivityTable";
        public static final String COLUME_ID = "id";
        public static final String COLUME_GOOGLE_NAME_LENGTH = "googleNameLength";
        public static final String COLUME_GROUP_ID = "groupId";
        public static final String COLUME_PARENT_ID = "parentId";
        public static final String COLUME_ROOT_PARENT_ID = "rootParentId";
        public static final String COLUME_DEVICE_ID= "deviceId";
        public static final String COLUME_UPLOAD_DEVICE_ID= "uploadDeviceId";
        public static final String COLUME_FULL_PATH= "fullPath";
        public static final String COLUME_DOWNLOAD_PATH= "downloadPath";
        public static final String COLUME_UPLOAD_PATH= "uploadPath";
        public static final String COLUME_NAME= "name";
        public static final String COLUME_SIZE= "size";
        public static final String COLUME_DOWNLOAD_SIZE= "downloadSize";
        public static final String COLUME_UPLOAD_SIZE= "uploadSize";
        public static final String COLUME_CREATED_DATE= "createdDate";
        public static final String COLUME_MODIFIED_DATE= "modifiedDate";
        public static final String COLUME_IS_FOLDER= "isFolder";
        public static final String COLUME_FOLDER_COUNT= "folderCount";
        public static final String COLUME_DOWNLOAD_FOLDER_COUNT= "downloadFolderCount";
        public static final String COLUME_UPLOAD_FOLDER_COUNT= "uploadFolderCount";
        public static final String COLUME_FILE_COUNT= "fileCount";
        public static final String COLUME_DOWNLOAD_FILE_COUNT= "downloadFileCount";
        public static final String COLUME_UPLOAD_FILE_COUNT= "uploadFileCount";
        public static final String COLUME_STATUS= "status";
        public static final String COLUME_DOWNLOAD_STATUS= "downloadStatus";
        public static final String COLUME_UPLOAD_STATUS= "uploadStatus";
        public static final String COLUME_HIT_COUNT=  "hitCount";
        public static final String COLUME_START_TIME= "startTime";
        public static final String COLUME_ACTIVITY_DATE= "activityDate";
        public static final String COLUME_ACTIVITY_TYPE= "activityType";
        public static final String COLUME_OBJECT_ID= "objectId";
        public static final String COLUME_PARENT_OBJECT_ID= "parentObjectId";
        public static final String COLUME_ERROR_CODE= "errorCode";
        public static final String COLUME_STREAM_URL= "streamUrl";
        public static final String COLUME_UPLOAD_PATHOBJECTID= "uploadPathObjectId";
        public static final String COLUME_UPLOAD_ROOT_PARENT_OBJECTID= "uploadRootParentObjectId";
        public static final String COLUME_UPLOAD_ROOT_PARENT_FULLPATH= "uploadRootParentFullpath";
        public static final String COLUME_AUTO_UPLOAD= "autoUpload";
        /**
         * Contains all 38 columns; GOOGLE_NAME_LENGTH and GROUP_ID are declared near the top but
         * placed near the end here, so index-based access must use this order.
         */
        public static final String[] COLUMES = {
                COLUME_ID, COLUME_PARENT_ID, COLUME_ROOT_PARENT_ID, COLUME_DEVICE_ID, COLUME_UPLOAD_DEVICE_ID, COLUME_FULL_PATH, COLUME_DOWNLOAD_PATH,
                COLUME_UPLOAD_PATH, COLUME_NAME, COLUME_SIZE, COLUME_DOWNLOAD_SIZE, COLUME_UPLOAD_SIZE, COLUME_CREATED_DATE,
                COLUME_MODIFIED_DATE, COLUME_IS_FOLDER, COLUME_FOLDER_COUNT, COLUME_DOWNLOAD_FOLDER_COUNT, COLUME_UPLOAD_FOLDER_COUNT,
                COLUME_FILE_COUNT, COLUME_DOWNLOAD_FILE_COUNT, COLUME_UPLOAD_FILE_COUNT, COLUME_STATUS, COLUME_DOWNLOAD_STATUS, COLUME_UPLOAD_STATUS,
                COLUME_HIT_COUNT, COLUME_START_TIME, COLUME_ACTIVITY_DATE, COLUME_ACTIVITY_TYPE, COLUME_OBJECT_ID, COLUME_PARENT_OBJECT_ID,
                COLUME_UPLOAD_PATHOBJECTID, COLUME_ERROR_CODE,COLUME_STREAM_URL, COLUME_UPLOAD_ROOT_PARENT_OBJECTID,
                COLUME_UPLOAD_ROOT_PARENT_FULLPATH, COLUME_GOOGLE_NAME_LENGTH, COLUME_AUTO_UPLOAD, COLUME_GROUP_ID};
    }


    /**
     * Each row stores an md5, total size, chunk size and offset for one full path and upload path,
     * keyed by device user id and auth.
     */
    interface WdChunkTable{
        public static final String TABLE_NAME = "WdChunkTable";
        public static final String COLUME_ID = "id";
        public static final String COLUME_DEVICE_USER_ID = "deviceUserId";
        public static final String COLUME_DEVICE_USER_AUTH = "deviceUserAuth";
        public static final String COLUME_FULL_PATH= "fullPath";
        public static final String COLUME_MD5= "md5";
        public static final String COLUME_SIZE= "size";
        public static final String COLUME_CHUNK_SIZE= "chunkSize";
        /**
         * The stored column name is offSet, with a capital S.
         */
        public static final String COLUME_OFFSET= "offSet";
        public static final String COLUME_MODIFIED_DATE= "modifiedDate";
        public static final String COLUME_UPLOAD_PATH= "uploadPath";
        /**
         * Ten columns; UPLOAD_PATH and MD5 appear ahead of MODIFIED_DATE and SIZE, unlike in the
         * declarations.
         */
        public static final String[] COLUMES = {COLUME_ID, COLUME_DEVICE_USER_ID, COLUME_DEVICE_USER_AUTH, COLUME_FULL_PATH, COLUME_UPLOAD_PATH,  COLUME_MD5,
                COLUME_MODIFIED_DATE, COLUME_SIZE, COLUME_CHUNK_SIZE, COLUME_OFFSET};
    }

    interface MusicInfoTable{
        public static final String TABLE_NAME = "MusicInfo";
        static final public String COLUME_ID= "id";
        static final public String COLUME_NAME= "name";
        static final public String COLUME_ARTIST= "artist";
        static final public String COLUME_ALBUM= "album";
        static final public String COLUME_TYPE= "type";
        /**
         * Stored under musicIndex rather than a name matching the constant suffix.
         */
        static final public String COLUME_INDEX= "musicIndex";
        public static final String[] COLUMES = {COLUME_ID, COLUME_NAME, COLUME_ARTIST, COLUME_ALBUM, COLUME_TYPE, COLUME_INDEX};
    }

    interface DeviceUpgradeInfoTable{
        public static final String TABLE_NAME = "DeviceUpgradeInfo";
        public static final String COLUME_ID = "id";
        public static final String COLUME_NAME = "name";
        public static final String COLUME_LASTCHECKTIME= "lastCheckTime";
        public static final String COLUME_DECLINECHECK= "declineCheck";
        /**
         * The column string is firwmareVersion, so hand-written SQL must use this exact spelling
         * or go through the constant.
         */
        public static final String COLUME_FIRWMAREVERSION= "firwmareVersion";
        public static final String[] COLUMES = {COLUME_ID, COLUME_NAME, COLUME_LASTCHECKTIME, COLUME_DECLINECHECK, COLUME_FIRWMAREVERSION};
    }

    public void initTestDb();
    /**
     * The single boolean decides how the helper is set up; nothing else is passed.
     */
    public void setDBHelper(boolean mediaServer);

    /**
     * Takes the same four keys as getWdActivityCopy and answers only whether a matching row
     * exists.
     */
    public boolean isWdActivityExist(String deviceUserId, String devieUserAuth,String fullPath, String uploadPath);

    /**
     * These four DatabaseBean methods declare no checked exceptions, so a caller learns the
     * outcome only from the returned boolean.
     */
    public boolean insertOrUpdate(DatabaseBean dbBean);

    public boolean delete(DatabaseBean dbBean);

    public boolean update(DatabaseBean dbBean);

    public boolean insert(DatabaseBean dbBean);

    /**
     * Takes an activity object itself as the lookup argument, unlike the keyed variants below.
     */
    public WdActivity getWdActivity(WdActivity activity);

    /**
     * Each getWdActivity variant returns one activity for one kind of operation, keyed by device
     * user id, mostly with its auth, plus the path or name that operation needs.
     */
    public WdActivity getWdActivityCopy(String deviceUserId, String devieUserAuth, String fullPath, String uploadPath) ;

    public WdActivity getWdActivityDownload(String deviceUserId, String devieUserAuth);

    public WdActivity getWdActivityUpload(String deviceUserId, String devieUserAuth, String uploadPath);

    public WdActivity getWdActivityDelete(String deviceUserId, String devieUserAuth);

    public WdActivity getWdActivityMove(String deviceUserId, String devieUserAuth, String fullPath, String uploadPath) ;

    public WdActivity getWdActivityRename(String deviceUserId, String devieUserAuth,String newName);

    public WdActivity getWdActivityNewFolder(String deviceUserId, String devieUserAuth) ;

    /**
     * Unlike its siblings, takes only the user id, with no auth value.
     */
    public WdActivity getWdActivityView(String deviceUserId);

    public WdActivity getWdActivityEMail(String deviceUserId, String devieUserAuth);

    /**
     * Keyed by a local full path alone, with no user id.
     */
    public WdActivity getWdActivityLocal(String fullPath);

    public WdActivity getWdActivitySaveAs(String deviceUserId, String devieUserAuth,String name);

    public WdActivity getWdActivityShare(String deviceUserId, String devieUserAuth);

    public List<WdActivity> getRootClippeds(Device device);

    /**
     * Keyed by path and name, while deleteSharedList removes shared rows by user id and auth, so
     * the two do not share a key.
     */
    public List<WdActivity> getSharedList(String fullPath, String name);

    public List<WdActivity> getCancelledClippeds();

    public boolean removeClipped(Device device, String file);

    public List<String> getClippedFileNameList(Device device);

    public boolean clearClippedByDeviceId(String deviceId);

    /**
     * Takes both a source and a target device plus the user, auth and path, so it can act on one
     * transfer between two devices.
     */
    public boolean removeMoved(Device device, Device targetDevice, String deviceUserId, String devieUserAuth, String fullPath);

    public boolean removeSaveAs(Device device, String deviceUserId, String devieUserAuth);

    /**
     * resetAllCipping and resetAllMoving take a target device too, while resetAllSaveAs, like
     * removeSaveAs, takes only one.
     */
    public boolean resetAllCipping(Device device, Device targetDevice, String deviceUserId, String devieUserAuth);

    public boolean resetAllClipped();

    public boolean resetAllMoving(Device device, Device targetDevice, String deviceUserId, String devieUserAuth, String fullPath);

    public boolean resetAllSaveAs(Device device, String deviceUserId, String devieUserAuth, String fullPath);

    public boolean resetSubClipped(WdActivity activity);

    public List<WdActivity> getAllDownloadedFileList();

    public List<WdActivity> getDownloadsList(String fullPath);

    /**
     * The size totals return long, and counts such as getWdActivitiesCount return int.
     */
    public long getSumDownloadedSize();

    public long getEffectiveSumCacheSize();

    public long getCancelledSize();

    /**
     * Limited to the given full path, unlike getSumDownloadedSize, which takes no argument.
     */
    public long getSumActiveDownloadedSize(String fullPath);

    public long getSumCacheSize();

    public List<WdActivity> getWdActivityList(String fullPath);

    public List<WdActivity> getWdActivityListByGroupId(String groupId);

    public List<WdActivity> getWdActivityTaskList();

    public int getWdActivitiesCount();

    public int getWdActivityCountInProgress();

    public List<Device> getAllEmailDevices();

    public WdActivity getRootWdActivity(String fullPath);

    public List<Device> getAllDevices();

    /**
     * Overload of getAllDevices; the flag chooses whether private devices are included.
     */
    public List<Device> getAllDevices(boolean needPrivateDevices);

    public List<DeviceType> getAllDeviceTypes();

    public Device getDeviceByOrionDeviceId(String orionDeviceId);

    public DeviceType getDeviceTypeByTypeName(String typeName);

    public Device getDeviceByDeviceTypeId(String deviceTypeId);

    public DeviceType getDeviceTypeByModelName(String modelName);

    /**
     * Two lookups by different keys: this one takes the row id as a String, while
     * getDeviceTypeByTypeId takes the typeId column value as a long.
     */
    public DeviceType getDeviceTypeById(String id);

    public DeviceType getDeviceTypeByTypeId(long typeId);

    public DeviceType getDeviceTypeByModelNumber(String modelNumber);

    public Device getDeviceById(String deviceId);

    public Device getDeviceByLanIP(String lanIP);

    public Device getDeviceByLocalUUID(String localUUID);

    public List<WdChunk> getWdChunks(WdChunk wdchunk);

    public void deleteWdChunks(WdChunk wdchunk);

    /**
     * Returns a String rather than the boolean that most removal methods here return.
     */
    public String unlinkDevice(Device device);

    public boolean unlinkFileFolder( Device device, WdActivity activity);

    /**
     * Takes deviceUserId as an int, unlike the String user ids elsewhere, so a caller holding a
     * String must convert it first.
     */
    public boolean deleteWdActivity(WdActivity wdActivity,int deviceUserId);

    public void deleteClippedFileName(String deviceId);

    /**
     * Cloud and local deletions are separate calls, each taking the activity to remove.
     */
    public boolean deleteCloudWdActivity(WdActivity deleteActivity);

    public boolean deleteLocalWdActivity(WdActivity deleteActivity);

    /**
     * Takes no device or user, so it targets all activities; purgeCache is the only choice the
     * caller makes.
     */
    public void deleteAllWdActivities(boolean purgeCache);

    public WdActivity getWdActivityById(Device device, String id);

    public List<WdActivity> getFolderChildrenById(Device device, String id);

    public boolean resumeClipped(Device device, WdActivity activity);

    public boolean cancelClipped(Device device, WdActivity activity);

    public boolean existDeviceName(String deviceUserId, String devieUserAuth, String deviceName);

    public List<WdActivity> getMoveUnderPath(WdActivity srcWdActivity);

    /**
     * The type string works with the device and path as a filter, as in
     * getWdActivityByDeviceFullPathType.
     */
    public List<WdActivity> getWdActivitiesUnderPath(Device device, String fullPath, String type);

    /**
     * Like deleteWdActivity, takes the user id as an int while auth and path stay strings.
     */
    public void deleteWdActivitiesByDeviceFullPath(int userId,String devieUserAuth,String fullPath);

    public void clearWdActivityTable();

    /**
     * The move variant takes the path after the move; the clipped variant takes only the device
     * and credentials.
     */
    public boolean finishAllMoveInOneDevice(Device trgDevice, String deviceUserId, String devieUserAuth, String afterMovePath);

    public boolean finishAllClippedInOneDevice(Device trgDevice, String deviceUserId, String devieUserAuth);

    public boolean cancelAllChildren(WdActivity parent);

    public boolean insertOrUpdateWdActivity(WdActivity wdActivity);

    public WdActivity getWdActivityByDownloadPath(String fullPath);

    public WdActivity getWdActivityByDeviceFullPathType(Device device, String fullPath, String type);

    public void clearDbData();

    /**
     * Firmware upgrade info rows are keyed by a String id for get and delete, while update takes
     * the whole record.
     */
    public DeviceUpgradeInfo getDeviceUpgradeInfoById(String id);

    public List<DeviceUpgradeInfo> getAllDeviceUpgradeInfo();

    public boolean updateDeviceUpgradeInfo(DeviceUpgradeInfo info);

    public boolean deleteDeviceUpgradeInfo(String id);

    public void clearMusicInfo();

    List<MusicInfo> getAlbums();

    /**
     * Album and artist children are fetched by name strings, while a single track is fetched by
     * its id.
     */
    List<MusicInfo> getAlbumChildren(String albumName);

    List<MusicInfo> getArtists();

    MusicInfo getMusicInfoById(String id);

    List<MusicInfo> getArtistChildren(String artistName);

    /**
     * Removes shared rows by user id and auth and reports the outcome as a boolean.
     */
    boolean deleteSharedList(String deviceUserId, String devieUserAuth);
}
