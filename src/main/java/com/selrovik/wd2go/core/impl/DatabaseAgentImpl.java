/*
 * Stores and queries the app's SQLite data: devices and their types, activity rows for transfers
 * and file operations, upload chunks, music info and firmware upgrade info. Most public methods
 * wrap their work in an anonymous SqlTask whose doExecute uses the task's db, rawQuery and execSQL
 * members, and whose result comes back from execute(). Query strings carry a [COLUMES] placeholder
 * and pass through getSql with a table's column constant before running. Rows become model objects
 * through their Cursor constructors and usually get a back reference to this agent. Activity rows
 * form trees through parentId, with "root" at the top, and through fullPath prefixes, so many bulk
 * updates run once on the exact path and again on path + "/%" to reach descendants.
 */
package com.selrovik.wd2go.core.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.core.DatabaseAgent;
import com.selrovik.wd2go.model.DatabaseBean;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.DeviceType;
import com.selrovik.wd2go.model.DeviceUpgradeInfo;
import com.selrovik.wd2go.model.MusicInfo;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdChunk;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Overrides openSQLiteDatabase so that whichever open helper is current supplies the database the
 * base class's tasks work on.
 */
public class DatabaseAgentImpl extends AbstractDatabaseAgent implements DatabaseAgent {
    private static final String tag = Log.getTag(DatabaseAgentImpl.class);

    /**
     * Album rows exclude type 'artist' rows. Results are in musicIndex order, which
     * getAlbumChildren keeps as returned.
     */
    private static final String SQL_GET_ALBUM_CHILDREN = "SELECT [COLUMES] FROM MusicInfo WHERE type <> 'artist' AND album = ? ORDER BY musicIndex";

    private static final String SQL_GET_ALBUM_LIST = "SELECT [COLUMES] FROM MusicInfo WHERE type <> 'artist' ORDER BY musicIndex";

    /**
     * The mirror of the album query: artist rows exclude type 'album' rows and are filtered on the
     * artist column.
     */
    private static final String SQL_GET_ARTIST_CHILDREN = "SELECT [COLUMES] FROM MusicInfo WHERE type <> 'album' AND artist = ? ORDER BY musicIndex";

    private static final String SQL_GET_ARTIST_LIST = "SELECT [COLUMES] FROM MusicInfo WHERE type <> 'album' ORDER BY musicIndex";

    /**
     * Matches every Download row whatever its status, so getAllDownloadedFileList also returns
     * cancelled and removed entries.
     */
    private static final String SQL_GET_ALL_DOWNLOADED_NAMES = "SELECT [COLUMES]  FROM ActivityTable WHERE activityType = 'Download'";

    private static final String SQL_GET_DEVICE_BY_DEVICE_TYPE_ID = "SELECT [COLUMES] FROM Device WHERE deviceTypeId = ?";

    /**
     * Rows with deviceTypeId 'Local' are left out, so the local device records made by
     * unlinkDevice never show in device lists. Oldest devices come first.
     */
    private static final String SQL_GET_ALL_DEVICE = "SELECT [COLUMES] FROM Device WHERE deviceTypeId <> 'Local' ORDER BY createdDate";

    /**
     * Same as the unfiltered list plus an isRegularUser match. getAllDevices(false) binds "0"
     * here.
     */
    private static final String SQL_GET_ALL_DEVICE_REGULAR_USER = "SELECT [COLUMES] FROM Device WHERE deviceTypeId <> 'Local' AND isRegularUser = ? ORDER BY createdDate";

    private static final String SQL_GET_ALL_EMAIL_DEVICES = "SELECT [COLUMES] FROM Device WHERE emailAccount = 'true'";

    private static final String SQL_GET_DEVICE_BY_ID = "SELECT [COLUMES] FROM Device WHERE id = ?";

    /**
     * Uses LIKE, so a caller may pass a pattern with % wildcards. A plain address matches only
     * itself, though SQLite's default LIKE ignores ASCII case.
     */
    private static final String SQL_GET_DEVICE_BY_LANIP = "SELECT [COLUMES] FROM Device WHERE localAddress like ?";

    private static final String SQL_GET_DEVICE_BY_ORION_DEVICE_ID = "SELECT [COLUMES] FROM Device WHERE orionDeviceId = ?";

    private static final String SQL_GET_DEVICE_BY_LOCAL_UUID = "SELECT [COLUMES] FROM Device WHERE localUUID = ?";

    /**
     * Counts other devices of the same type that already use this name. The orionDeviceId argument
     * excludes the device being checked, so renaming a device to its own current name is not
     * counted as a clash.
     */
    private static final String SQL_GET_DEVICE_NAME_COUNT = "SELECT COUNT(id) FROM Device WHERE orionDeviceId <> ? AND deviceTypeId = ? AND deviceName = ?";

    private static final String SQL_GET_DEVICE_TYPE_BY_ID = "SELECT [COLUMES] FROM DeviceType WHERE id = ?";

    private static final String SQL_GET_DEVICE_TYPE_BY_TYPE_ID = "SELECT [COLUMES] FROM DeviceType WHERE typeId = ?";

    private static final String SQL_GET_DEVICE_TYPE_BY_TYPE_NAME = "SELECT [COLUMES] FROM DeviceType WHERE typeName = ?";

    private static final String SQL_GET_DEVICE_TYPE_BY_MODEL_NAME = "SELECT [COLUMES] FROM DeviceType WHERE modelName = ?";

    private static final String SQL_GET_DEVICE_TYPE_BY_MODEL_NUMBER = "SELECT [COLUMES] FROM DeviceType WHERE modelNumber = ?";

    private static final String SQL_GET_ALL_DEVICE_TYPE = "SELECT [COLUMES] FROM DeviceType";

    private static final String SQL_GET_ALL_DEVICEUPGRADEINFO = "SELECT [COLUMES] FROM DeviceUpgradeInfo";

    private static final String SQL_GET_DEVICEUPGRADEINFO_BY_ID = "SELECT [COLUMES] FROM DeviceUpgradeInfo WHERE id = ?";

    /**
     * The placeholder order is name, lastCheckTime, declineCheck, firwmareVersion, id.
     * updateDeviceUpgradeInfo passes its arguments in exactly this order.
     */
    private static final String SQL_UPDATE_DEVICEUPGRADEINFO = "UPDATE DeviceUpgradeInfo SET name= ?, lastCheckTime = ?, declineCheck = ? ,firwmareVersion = ? WHERE id = ?";

    private static final String SQL_DELETE_DEVICEUPGRADEINFO_BY_ID = "DELETE FROM DeviceUpgradeInfo WHERE id = ? ";

    private static final String SQL_GET_MUSICINFO_BY_ID = "SELECT [COLUMES] FROM MusicInfo WHERE id = ?";

    private static final String SQL_GET_WDACTIVITY_BY_ID = "SELECT [COLUMES] FROM ActivityTable WHERE id = ?";

    /**
     * Matches only Download rows, so getRootWdActivity's walk up the parent chain stops as soon as
     * a parent is of another type.
     */
    private static final String SQL_GET_ROOT_WDACTIVITY = "SELECT [COLUMES] FROM ActivityTable WHERE id = ? AND activityType = 'Download'";

    private static final String SQL_GET_WDACTIVITY_BY_DEVICEPATH_ACTIVITY_TYPE = "SELECT [COLUMES] FROM ActivityTable WHERE deviceId = ? AND fullPath = ? AND activityType = ?";

    /**
     * The path argument is bound as fullPath + "/%" by getWdActivitiesUnderPath, so the row at the
     * path itself is not returned, only rows beneath it.
     */
    private static final String SQL_GET_WDACTIVITIES_UNDER_PATH = "SELECT [COLUMES] FROM ActivityTable WHERE  deviceId = ? and activityType = ? AND fullPath LIKE ?";

    /**
     * Rows are in activityDate order, so children come back in the order they were recorded rather
     * than by path.
     */
    private static final String SQL_GET_SUB_MOVE_UNDER_PATH = "SELECT [COLUMES] FROM ActivityTable WHERE deviceId = ? and uploadDeviceId= ? AND fullPath LIKE ? and uploadPath LIKE ? and activityType = ? order by activityDate";

    /**
     * Selects rows with status -1 or -6 on every device except the one stored as exactly 'Local'.
     */
    private static final String SQL_GET_CANCELLED_CLIPPEDS = "SELECT [COLUMES] FROM ActivityTable WHERE deviceId <> 'Local' AND (status = -1 or status = -6)";

    /**
     * Root Download rows with downloadstatus 0 on devices whose id does not start with 'Local',
     * excluding statuses -1, -4 and -6.
     */
    private static final String SQL_GET_ROOT_DOWNLOAD = "SELECT [COLUMES] FROM ActivityTable WHERE downloadstatus = 0 AND parentId = 'root' and activityType='Download' and deviceid not like 'Local%' and status <> '-1' and status <> '-4' and status <> '-6'";

    /**
     * isFolder is stored as the text 'true' or 'false'. Because 'true' sorts after 'false', DESC
     * lists folders before files, and each group is then ordered by fullPath.
     */
    private static final String SQL_GET_CLIPPING_BY_DEVICEID_PARENTID = "SELECT [COLUMES] FROM ActivityTable WHERE deviceId = ? AND parentId = ? ORDER BY isFolder DESC, fullPath";

    private static final String SQL_GET_WDACTIVITY_SHARE = "SELECT [COLUMES] FROM ActivityTable WHERE deviceId = ? AND fullPath = ? AND activityType = 'Share'";

    private static final String SQL_GET_WDACTIVITY_DELETE = "SELECT [COLUMES] FROM ActivityTable WHERE deviceId = ? AND fullPath = ? AND activityType = 'Delete'";

    private static final String SQL_GET_WDACTIVITY_EMAIL = "SELECT [COLUMES] FROM ActivityTable WHERE deviceId = ? AND fullPath = ? AND activityType = 'EMail'";

    /**
     * Download rows are keyed by their local downloadPath rather than fullPath, so two remote
     * paths saved to the same local file resolve to one row.
     */
    private static final String SQL_GET_WDACTIVITY_DOWNLOAD = "SELECT [COLUMES] FROM ActivityTable WHERE deviceId = ? AND downloadPath = ? AND activityType = 'Download'";

    private static final String SQL_GET_WDACTIVITY_NEW_FOLDER = "SELECT [COLUMES] FROM ActivityTable WHERE deviceId = ? AND fullPath = ? AND activityType = 'New folder'";

    private static final String SQL_GET_WDACTIVITY_SAVE_AS = "SELECT [COLUMES] FROM ActivityTable WHERE deviceId = ? AND fullPath=? AND downloadPath = ? AND activityType = 'Save as'";

    /**
     * getWdActivityLocal binds "Local%" here, which matches both the plain 'Local' id set by
     * deleteCloudWdActivity and the 'Local-<name>' ids made by unlinkDevice.
     */
    private static final String SQL_GET_WDACTIVITY_LOCAL = "SELECT [COLUMES] FROM ActivityTable WHERE deviceId LIKE ? AND downloadPath = ? AND activityType = 'Download'";

    private static final String SQL_GET_WDACTIVITY_UPLOAD = "SELECT [COLUMES] FROM ActivityTable WHERE uploadDeviceId = ? AND downloadPath = ? AND uploadPath = ? AND activityType = 'Upload'";

    /**
     * The main activity list leaves out the three share types, statuses -1 and -5, and grouped
     * rows (groupId other than 'root'). It is newest first and capped at 256 rows, so older
     * entries drop off the list without being deleted.
     */
    private static final String SQL_GET_WDACTIVITY_LIST = "SELECT [COLUMES] FROM ActivityTable WHERE parentId = ? AND activityType <> 'Share_Public' AND activityType <> 'Share_Collaborative' AND activityType <> 'Share_Private' AND status <> '-1' AND status <> '-5' AND groupId = 'root' ORDER BY activityDate DESC LIMIT 256";

    private static final String SQL_GET_DOWNLOAD_WDACTIVITY_LIST = "SELECT [COLUMES] FROM ActivityTable WHERE parentId =  ? AND activityType = 'Download'  AND status <> '-1' AND status <> '-5' ORDER BY activityDate DESC LIMIT 256";
    
    private static final String SQL_GET_UPLOAD_WDACTIVITY_LIST = "SELECT [COLUMES] FROM ActivityTable WHERE parentId =  ? AND activityType = 'Upload'  AND status <> '-1' AND status <> '-5' ORDER BY activityDate DESC LIMIT 256";

    /**
     * A row shows in the downloads view when its downloadStatus is 0, or more files are counted as
     * downloaded than fileCount, or it is a folder below the root. Download rows with status -3,
     * -6 or -1 are excluded.
     */
    private static final String SQL_GET_WDLOCAL_LIST = "SELECT [COLUMES] FROM ActivityTable WHERE parentId = ? AND ((downloadStatus = 0 or downloadFileCount > fileCount) or (isFolder='true' and parentId <>'root' )) AND activityType = 'Download' and status <> '-3' and status <> '-6' and status <> '-1' ORDER BY activityDate DESC";

    /**
     * Selects the three share types for one device. deleteSharedList removes exactly this set.
     */
    private static final String SQL_GET_SHARED_LIST = "SELECT [COLUMES] FROM ActivityTable WHERE parentId = ? AND ( activityType = 'Share_Public' OR activityType = 'Share_Private' OR activityType = 'Share_Collaborative' )  AND deviceId = ? ORDER BY activityDate DESC";

    private static final String SQL_GET_WDACTIVITY_RENAME = "SELECT [COLUMES] FROM ActivityTable WHERE deviceId = ? AND fullPath = ? AND uploadPath = ? AND activityType = 'Rename'";

    private static final String SQL_GET_WDACTIVITY_COPY = "SELECT [COLUMES] FROM ActivityTable WHERE deviceId = ? AND uploadDeviceId = ? AND fullPath = ? AND uploadPath = ? AND activityType = 'Copy'";

    private static final String SQL_GET_WDACTIVITY_MOVE = "SELECT [COLUMES] FROM ActivityTable WHERE deviceId = ? AND uploadDeviceId = ? AND fullPath = ? AND uploadPath = ? AND activityType = 'Cut'";

    private static final String SQL_GET_WDACTIVITY_VIEW = "SELECT [COLUMES] FROM ActivityTable WHERE downloadPath = ? AND activityType = 'View'";

    private static final String SQL_GET_WDACTIVITY_BY_DOWNLOAD_PATH = "SELECT [COLUMES] FROM ActivityTable WHERE downloadPath = ?";

    private static final String SQL_GET_WDACTIVITY_LIST_BY_GROUP_ID = "SELECT [COLUMES] FROM ActivityTable WHERE groupId = ? ";

    /**
     * Builds the work queue of rows that still need processing. Download and Save as rows qualify
     * while downloadsize < size or downloadStatus is -2. Upload rows qualify while uploadStatus is
     * -2, Cut and Copy while either side is -2, Delete at status -2, and Rename at any non-zero
     * status. Statuses -1, -3 and -6 are skipped throughout, and the oldest rows come first.
     */
    private static final String SQL_GET_WDACTIVITYTASK_LIST = "SELECT [COLUMES] FROM ActivityTable WHERE status != -1 AND status != -3 AND status != -6 and (((downloadsize<size or downloadStatus =-2) and (activityType='Download' or activityType='Save as')) or (uploadStatus=-2 and activityType='Upload') or ((downloadStatus=-2 or uploadStatus=-2) and (activityType='Cut' or activityType='Copy' )) or (status == -2 and activityType='Delete') or (status != 0 and activityType='Rename')) order by activityDate";

    /**
     * A chunk set is identified by six fields together, so a change in modifiedDate or size yields
     * a different, empty set. Ordering by offSet returns the chunks in file order.
     */
    private static final String SQL_GET_WDCHUNK_LIST = "SELECT [COLUMES] FROM WdChunkTable WHERE deviceUserId = ? AND deviceUserAuth = ? AND fullPath = ? AND uploadPath = ? AND modifiedDate = ? AND size = ? ORDER BY offSet";

    private static final String SQL_DELETE_SHARED_FILE_LIST = "DELETE FROM ActivityTable WHERE parentId = ? AND deviceId = ? AND  ( activityType = 'Share_Public' OR activityType = 'Share_Private' OR activityType = 'Share_Collaborative' )";

    private static final String SQL_USER_DELETE_ALL_BY_DEVICE_ID = "DELETE FROM User WHERE device_id = ?";

    private static final String SQL_DELETE_WDCHUNKS = "DELETE FROM WdChunkTable WHERE deviceUserId = ? AND deviceUserAuth = ? AND fullPath = ? AND uploadPath = ? AND modifiedDate = ? AND size = ?";

    /**
     * Selects the rows to cancel by rootParentId instead of by path prefix. cancelClipped uses
     * this when device.isGoogleDrive() is true.
     */
    private static final String SQL_CANCLE_ALL_WDACTIVITIES_FOR_GOOGLEDRIVE = "UPDATE ActivityTable SET status = -1 WHERE deviceId = ? and activityType = ? AND rootParentId= ?";

    /**
     * Sets status -1 on rows under a path pattern. The caller supplies the trailing "/%", so the
     * row at the path itself is untouched.
     */
    private static final String SQL_CANCEL_ALL_WDACTIVITIES = "UPDATE ActivityTable SET status = -1 WHERE deviceId = ? and activityType = ? AND fullPath LIKE ?";

    /**
     * Like the cancel statement, but writes status -5.
     */
    private static final String SQL_UNLINK_ALL_WDACTIVITIES = "UPDATE ActivityTable SET status = -5 WHERE deviceId = ? and activityType = ? AND fullPath LIKE ?";

    /**
     * Marks every root row -5 except rows already at -1 or -5. Child rows keep their status.
     */
    private static final String SQL_DELETE_ALL_WDACTIVITIES = "UPDATE ActivityTable SET status = -5 WHERE parentId = 'root' AND status <> '-1' AND status <> '-5'";

    /**
     * Public, like the two statements after it, and run together by deleteAllWdActivities(true). A
     * root row is marked -5 only when its transfer sides are finished ('0') for its type.
     */
    public static final String SQL_DELETE_ALL_WDACTIVITIES_COMPLETED = "UPDATE ActivityTable SET status = -5 WHERE parentId = 'root' AND status <> '-1' AND status <> '-5' AND ((activityType = 'Upload' AND uploadStatus = '0') OR (activityType = 'Cut' AND downloadStatus = '0' AND uploadStatus = '0') OR (activityType = 'Copy' AND downloadStatus = '0' AND uploadStatus = '0') OR ((activityType = 'Download' OR activityType = 'Save as') AND downloadStatus = '0'))";

    /**
     * Moves root rows with status -3 or -6 to -1, leaving share rows alone.
     */
    public static final String SQL_DELETE_ALL_WDACTIVITIES_FAILED = "UPDATE ActivityTable SET status = -1 WHERE parentId = 'root' AND activityType <> 'Share_Public' AND activityType <> 'Share_Collaborative' AND activityType <> 'Share_Private' AND ( status = '-3' OR status = '-6' )";

    /**
     * Marks -5 the root rows whose type is not a transfer or share type, covering types such as
     * Delete, Rename and View that the completed-rows statement does not reach.
     */
    public static final String SQL_DELETE_ALL_WDACTIVITIES_OTHER = "UPDATE ActivityTable SET status = -5 WHERE parentId = 'root' AND status <> '-1' AND status <> '-5' AND activityType <> 'Copy' AND activityType <> 'Share_Public' AND activityType <> 'Share_Collaborative' AND activityType <> 'Share_Private' AND activityType <> 'Upload' AND activityType <> 'Cut' AND activityType <> 'Save as' AND activityType <> 'Download'";

    /**
     * Deletes rows of any type that point to this local file, not just Download rows.
     */
    private static final String SQL_DELETE_DOWNLOAD_FILE = "DELETE FROM ActivityTable where downloadPath = ?";

    /**
     * The activity type is bound, so a single statement serves both Cut and Copy rows generated
     * under a destination.
     */
    private static final String SQL_DELETE_ALL_GENERATE_MOVE = "DELETE FROM ActivityTable WHERE deviceId = ? AND uploadDeviceId = ? AND activityType=? AND uploadPath LIKE ?";

    private static final String SQL_DELETE_ALL_GENERATE_UPLOAD = "DELETE FROM ActivityTable WHERE deviceId = ? AND uploadDeviceId = ? AND activityType='Upload' AND uploadPath LIKE ?";

    private static final String SQL_RESET_ALL_GENERATE_UPLOAD = "UPDATE ActivityTable SET status = -2 WHERE deviceId = ? AND uploadDeviceId = ? AND activityType = 'Upload'  AND uploadPath LIKE ?";

    /**
     * Puts rows under a path back to status -2 and downloadStatus -2. resetAllCipping runs it once
     * with the exact path and once with path + "/%".
     */
    private static final String SQL_RESET_ALL_CLIPPING = "UPDATE ActivityTable SET status = -2, downloadStatus = -2 WHERE deviceId = ? AND activityType = ? AND fullPath LIKE ?";

    /**
     * The five placeholders are device, upload device, type, source pattern and destination
     * pattern. Both statuses and the overall status go to -2.
     */
    private static final String SQL_RESET_ALL_MOVEING = "UPDATE ActivityTable SET status = -2, downloadStatus = -2, uploadStatus = -2 WHERE deviceId = ? AND uploadDeviceId = ? AND activityType = ? AND fullPath LIKE ? AND uploadPath LIKE ?";

    private static final String SQL_FINISH_ALL_SAVE_AS = "UPDATE ActivityTable SET status = -2, downloadStatus = -2 WHERE deviceId = ? AND activityType = ? AND fullPath LIKE ? AND downloadPath LIKE ?";

    /**
     * Sets status, downloadStatus and uploadStatus to 0. finishAllMoveInOneDevice binds the same
     * id to deviceId and uploadDeviceId.
     */
    private static final String SQL_FINISH_ALL_MOVE_IN_ON_DEVICE = "UPDATE ActivityTable SET status = 0, downloadStatus = 0, uploadStatus = 0 WHERE deviceId = ? AND uploadDeviceId = ? AND activityType = ? AND fullPath LIKE ? AND uploadPath LIKE ?";

    /**
     * Sets status -6 and both transfer statuses 0 for a path and, on the second pass, its
     * descendants.
     */
    private static final String SQL_FINISH_ALL_CLIPPED_IN_ON_DEVICE = "UPDATE ActivityTable SET status = -6, downloadStatus = 0, uploadStatus = 0 WHERE deviceId = ? AND activityType = ? AND fullPath LIKE ?";

    private static final String SQL_REMOVE_ALL_DOWNLOAD = "DELETE FROM ActivityTable WHERE deviceId = ? AND activityType='Download' AND fullPath LIKE ?";

    private static final String SQL_REMOVE_ALL_SAVE_AS = "DELETE FROM ActivityTable WHERE deviceId = ? AND activityType='Save as' AND fullPath LIKE ? AND downloadPath LIKE ?";

    private static final String SQL_REMOVE_ALL_MOVED = "DELETE FROM ActivityTable WHERE deviceId = ? and uploadDeviceId = ? AND activityType = ? AND fullPath LIKE ? and uploadPath LIKE ?";

    /**
     * Resets the progress counters and sizes and sets status -2 for Download rows under a path, so
     * they are counted again from zero when processed.
     */
    private static final String SQL_RESUME_DOWNLOADING_CLIP = "UPDATE ActivityTable SET status = -2,folderCount = 0, downloadFolderCount = 0, fileCount = 0, downloadFileCount = 0, startTime = 0, downloadSize = 0, size = 0  WHERE deviceId = ? AND activityType = 'Download' AND fullPath LIKE ?";

    private static final String SQL_DELETE_DOWNLOAD_ACTIVITY_UNDER_PATH = "DELETE FROM ActivityTable WHERE deviceId = ? AND activityType = 'Download' AND fullPath LIKE ?";

    /**
     * Re-homes Download rows under a path to deviceId 'Local' and clears uploadDeviceId, so the
     * rows are kept after their device goes away.
     */
    private static final String SQL_UPDATE_DOWNLOAD_ACTIVITY_TO_LOCAL_UNDER_PATH = "UPDATE ActivityTable SET deviceId= 'Local',uploadDeviceId=''  WHERE deviceId = ? AND activityType = 'Download' AND fullPath LIKE ?";

    private static final String SQL_UPDATE_DOWNLOAD_ACTIVITY_UNDER_PATH = "UPDATE ActivityTable SET status = -6 WHERE deviceId = ? AND activityType = 'Download' AND fullPath LIKE ?";

    /**
     * Because AND binds tighter than OR, this deletes unfinished Download rows (downloadStatus not
     * 0) and finished ones whose status is outside 0, -2, -5 and -4. Finished rows with those four
     * statuses survive.
     */
    private static final String SQL_DELETE_UNCOMPLETE_DOWNLOADS = "DELETE FROM ActivityTable WHERE activityType = 'Download' AND ((downloadStatus = 0 AND status <> '0' AND  status <> '-2' AND status <> '-5' AND  status <> '-4') or (downloadStatus <> '0'))";

    /**
     * Runs after the unfinished rows are deleted. It marks the surviving root downloads with
     * status -2, -4 or 0 as -5.
     */
    private static final String SQL_UPDATE_DOWNLOADS_AT_ACTIVITYTAB = "UPDATE ActivityTable SET status = '-5' WHERE activityType = 'Download' AND (status ='-2' OR status ='-4' OR status ='0') AND downloadStatus = 0 AND parentId='root'";

    /**
     * Deletes every row where the device is either source or destination, except Download rows
     * that are finished (downloadStatus 0) with status -2, -5 or -4. Unlike the table-wide
     * cleanup, finished rows with status 0 are deleted here.
     */
    private static final String SQL_DELETE_ALL_ACTIVITY_UNDER_DEVICE = "DELETE FROM ActivityTable WHERE (deviceId = ? or uploadDeviceId = ?)  AND ( activityType<>'Download' or (activityType='Download' AND ((downloadStatus = 0 AND status <> '-2' AND status <> '-5' AND  status <> '-4') or (downloadStatus <> '0'))))";

    private static final String SQL_DELETE_ALL_EXCEPT_DOWNLOAD = "DELETE FROM ActivityTable WHERE activityType <> 'Download'";

    /**
     * Finished downloads of one device, excluding statuses -1 and -6. unlinkDevice copies these
     * rows over to the local device.
     */
    private static final String SQL_SELECT_ALL_DOWNLOAD_FINISHED_ACTIVITY_UNDER_DEVICE = "SELECT [COLUMES] FROM ActivityTable WHERE deviceId = ? AND activityType = 'Download' and downloadStatus= '0' AND status <> '-1' AND status <> '-6'";

    /**
     * Marks -5 only the root row for the device and path, and only if it is not already -1 or -5.
     */
    private static final String SQL_DELETE_WDACTIVITIES_BY_DEVICE_FULLPATH = "UPDATE ActivityTable SET status = -5 WHERE deviceId = ? AND fullPath = ? AND parentId = 'root' AND status <> '-1' AND status <> '-5'";

    /**
     * With SQL precedence the filter reads as non-Download rows OR (Download rows with
     * downloadStatus not 0). Finished downloads under the pattern are therefore kept.
     */
    private static final String SQL_DELETE_WDACTIVITY_UNDER_LIKE_FULL_PATH = "DELETE FROM ActivityTable WHERE (deviceId = ? or uploadDeviceId = ?) AND ( activityType<>'Download' or activityType='Download' and downloadStatus<>0) AND fullPath like ?";

    /**
     * Counts root, ungrouped rows with status -2, 0 or 999 whose relevant side is still -2. For
     * Cut, Copy, Delete and Rename either side may be -2.
     */
    private static final String SQL_GET_ROOT_IN_PROGRESS = "SELECT COUNT(*) FROM ActivityTable WHERE (status = -2 or status = 0 or status = 999) AND groupId = 'root' AND parentId = 'root' AND ((downloadStatus=-2 and (activityType='Download' or activityType='Save as')) or (uploadStatus=-2 and activityType='Upload') or ((downloadStatus=-2 or uploadStatus=-2) and (activityType='Cut' or activityType='Copy' or activityType='Delete' or activityType='Rename' )))";

    private static final String SQL_GET_WDACTIVITIES_COUNT = "SELECT COUNT(*) FROM ActivityTable";

    /**
     * Sums downloadSize of Download files whose local path starts with the cache prefix, limited
     * to status -1 with downloadStatus -1, 0 or -3.
     */
    private static final String SQL_GET_DOWNLOAD_CACHE_SIZE1 = "SELECT SUM(downloadSize) FROM ActivityTable "
            + "WHERE deviceId <> 'Local' AND isFolder = 'false' AND activityType ='Download' "
            + "AND downloadPath like ? AND (status = -1 AND (downloadStatus = -1 OR downloadStatus = 0 OR downloadStatus = -3))";

    /**
     * Has no WHERE clause, so it zeroes the counters and sizes on every ActivityTable row.
     */
    private static final String SQL_RESET_ALL_DOWNLOAD = "UPDATE ActivityTable "
            + "SET folderCount = 0, downloadFolderCount = 0, fileCount = 0, downloadFileCount = 0, startTime = 0, downloadSize = 0, size = 0";

    /**
     * Adds up the full size of every remote Download file with a positive size, whatever its
     * status.
     */
    private static final String SQL_SUM_SIZE = "SELECT SUM(size) sumSize FROM ActivityTable WHERE deviceId <> 'Local' AND isFolder = 'false' AND size > 0 AND activityType='Download'";

    /**
     * Adds up the bytes already fetched for finished Download files whose status is 0, -2, -4 or
     * -5.
     */
    private static final String SQL_SUM_DOWNLOAD_SIZE = "SELECT SUM(downloadSize) sumDownloadSize FROM ActivityTable WHERE deviceId <> 'Local' AND isFolder = 'false' AND activityType ='Download' AND downloadStatus = 0 AND (status = 0 or status = -2 or status = -4 or status = -5)";

    /**
     * isFolder is bound as the string "true" or "false", matching how the column is stored. Only
     * status -4 Download rows match.
     */
    private static final String SQL_GET_UNLINK_WDACTIVITY_UNDER_FULL_PATH = "SELECT [COLUMES]  FROM ActivityTable WHERE activityType = 'Download' and fullPath = ? and status= '-4' and isFolder= ? ";

    /**
     * Returns at most 256 downloadPath values from rows of every type, oldest first.
     */
    private static final String SQL_GET_DOWNLOAD_FILE_LIST = "SELECT downloadPath FROM ActivityTable ORDER BY activityDate LIMIT 256";
    
    /**
     * Sums downloadSize for status -1 or -6 file rows of the Download, Cut and Copy types.
     */
    private static final String SQL_SUM_CANCELLED_SIZE= "SELECT SUM(downloadSize) sumDownloadSize FROM ActivityTable WHERE isFolder = 'false' AND (status = -1 OR status = -6) AND (activityType ='Download' OR activityType ='Cut' OR activityType ='Copy')";
    /**
     * Each _1 statement sums the full size of rows still pending, and each _2 statement sums
     * downloadSize for rows whose status is -3. getEffectiveSumCacheSize adds all six together.
     */
    final String SQL_SUM_EFFECTIVE_DOWNLOAD_SIZE_1 = "SELECT SUM(size) sumSize FROM ActivityTable WHERE deviceId <> 'Local' AND isFolder = 'false' AND activityType ='Download' AND ((downloadStatus = 0 AND (status = 0 OR status = -2 OR status = -4 OR status = -5)) OR (downloadStatus = -2 AND (status = 0 OR status = -2)))";
    final String SQL_SUM_EFFECTIVE_DOWNLOAD_SIZE_2 = "SELECT SUM(downloadSize) sumDownloadSize FROM ActivityTable WHERE deviceId <> 'Local' AND isFolder = 'false' AND activityType ='Download' AND downloadStatus = -3";
    /**
     * Counts only copies and moves between different devices, since a move within one device needs
     * no local copy.
     */
    final String SQL_SUM_EFFECTIVE_COPY_SIZE_1 =  "SELECT SUM(size) sumSize FROM ActivityTable WHERE deviceId <> uploadDeviceId AND isFolder = 'false' AND uploadStatus = -2 AND status <> -1 AND (activityType ='Cut' OR activityType ='Copy')";
    final String SQL_SUM_EFFECTIVE_COPY_SIZE_2 =  "SELECT SUM(downloadSize) sumDownloadSize FROM ActivityTable WHERE deviceId <> uploadDeviceId AND isFolder = 'false' AND uploadStatus = -3 AND (activityType ='Cut' OR activityType ='Copy')";
    final String SQL_SUM_EFFECTIVE_VIEW_SIZE_1 =  "SELECT SUM(size) sumSize FROM ActivityTable WHERE isFolder = 'false' AND downloadStatus = -2 AND status <> -1 AND (activityType ='View' OR activityType ='Share')";
    final String SQL_SUM_EFFECTIVE_VIEW_SIZE_2 =  "SELECT SUM(downloadSize) sumDownloadSize FROM ActivityTable WHERE isFolder = 'false' AND downloadStatus = -3 AND (activityType ='View' OR activityType ='Share')";
    /**
     * The cache variants add a downloadPath prefix filter, and _2 widens the statuses to -3 and -1
     * on either the overall or the upload status.
     */
    final String SQL_CACHE_COPY_SIZE_1 = "SELECT SUM(size) sumSize FROM ActivityTable WHERE deviceId <> uploadDeviceId AND isFolder = 'false' AND uploadStatus = -2 AND status <> -1 AND (activityType ='Cut' OR activityType ='Copy') AND downloadPath like ?";
    final String SQL_CACHE_COPY_SIZE_2 =  "SELECT SUM(downloadSize) sumDownloadSize FROM ActivityTable WHERE deviceId <> uploadDeviceId AND isFolder = 'false' AND (uploadStatus = -3 OR status = -1 OR uploadStatus = -1 or status = -3) AND (activityType ='Cut' OR activityType ='Copy') AND downloadPath like ?";
    /**
     * COUNT() with no argument counts matching rows. isWdActivityExist binds device, upload
     * device, type and path in this order.
     */
    final String SQL_GET_UPLOADED_WDACTIVITY_BY_FULLPATH = "SELECT COUNT() FROM ActivityTable WHERE  deviceid=? AND uploadDeviceId =? AND activityType =? AND fullPath = ? ";
    /**
     * Current helper. setDBHelper points it at either of the two helpers below, and every later
     * openSQLiteDatabase call uses it.
     */
    private final Context mContext;
    private DatabaseAgentOpenHelper mHelper;
    private DatabaseAgentOpenHelper mDeviceHelper;
    private DatabaseAgentOpenHelper mDemoHelper;

    /**
     * Builds both helpers up front and starts on the device database. The demo database is used
     * only after setDBHelper(true).
     */
    public DatabaseAgentImpl(Context context) {
        mContext = context;
        initDBHelper();
        mHelper = mDeviceHelper;
    }
    
    /**
     * The demo helper gets its own file name and GlobalConstant.CACHE_DB_VERSION, while the device
     * helper uses the helper's default constructor.
     */
    private void initDBHelper() {
        mDeviceHelper = new DatabaseAgentOpenHelper(mContext);
        mDemoHelper = new DatabaseAgentOpenHelper(mContext, "wd-files-demo-cache.db", GlobalConstant.CACHE_DB_VERSION);
    }
    
    /**
     * Only swaps the reference. Nothing is closed or reopened here, so tasks started afterwards
     * open the newly chosen database.
     */
    @Override
    public void setDBHelper(boolean isDemo) {
      if (isDemo) {
        mHelper = mDemoHelper;
      } else {
        mHelper = mDeviceHelper;
      }
    }

    /**
     * Reports the name of whichever helper is current, so the value changes after setDBHelper.
     */
    @Override
    public String getDatabaseName() {
        return mHelper.getMyDatabaseName();
    }

    /**
     * Each call asks the current helper for a writable database. Reads go through it as well.
     */
    @Override
    protected SQLiteDatabase openSQLiteDatabase() {
        return mHelper.getWritableDatabase();
    }

    /**
     * Runs the raw init_test_database script against the current database through
     * executeSqlScript. An IOException is logged and not rethrown, so a partly applied script is
     * reported only in the log.
     */
    @Override
    public void initTestDb() {
        InputStream isJava = mContext.getResources().openRawResource(R.raw.init_test_database);
        BufferedReader brJava = null;
        SQLiteDatabase MMDB = null;

        try {
            MMDB = openSQLiteDatabase();
            brJava = new BufferedReader(new InputStreamReader(isJava));
            DatabaseAgentOpenHelper.executeSqlScript(MMDB, brJava);
        } catch (IOException e) {
            Log.e(tag, e.getMessage(), e);
        } finally {
            if (MMDB != null) {
                MMDB.close();
            }
            if (isJava != null) {
                try {
                    isJava.close();
                } catch (IOException e) {
                    Log.e(tag, e.getMessage(), e);
                }
            }
            if (brJava != null) {
                try {
                    brJava.close();
                } catch (IOException e) {
                    Log.e(tag, e.getMessage(), e);
                }
            }

        }
    }

    /**
     * The bean is read only inside doExecute, which runs on execute(), so the null check below
     * still happens before the task touches it. Returns true when the insert yields a row id above
     * 0.
     */
    @Override
    public boolean insert(final DatabaseBean bean) {
        final SqlTask<Boolean> task = new SqlTask<Boolean>() {
            @Override
            protected Boolean doExecute() {
                String tableName = bean.getTableName();
                ContentValues values = bean.toContentValues();
                long count = -1L;

                // TextUtils.isEmpty also covers a missing or null id. The generated id is written
                // both to the values and to the bean, so the caller can read the new key.
                if (TextUtils.isEmpty(values.getAsString("id"))) {
                    String uuid = generateId();

                    values.put("id", uuid);
                    bean.setId(uuid);
                }

                // With a null table name count stays -1 and the method reports false without
                // touching the database.
                if (tableName != null) {
                    count = db.insert(tableName, null, values);

                    // Retry with a fresh id when the insert fails.
                    if (count <= 0) {
                        String uuid = generateId();

                        values.put("id", uuid);
                        bean.setId(uuid);
                        count = db.insert(tableName, null, values);
                    }

                    // This is the third and last attempt, each with a newly generated id.
                    // db.insert returns -1 on failure, so three failures give false.
                    if (count <= 0) {
                        String uuid = generateId();

                        values.put("id", uuid);
                        bean.setId(uuid);
                        count = db.insert(tableName, null, values);
                    }

                }

                return count > 0 ? true : false;
            }
        };

        if (bean == null) {
            Log.w(tag, "bean is NULL!", new Exception());
            return false;
        } else {
            return task.execute();
        }
        
    }

    /**
     * Tries a plain insert first and falls back to an update keyed by id. The bean gets a
     * generated id if it has none, the same way insert does.
     */
    @Override
    public boolean insertOrUpdate(final DatabaseBean bean) {
        final SqlTask<Boolean> task = new SqlTask<Boolean>() {
            @Override
            protected Boolean doExecute() {
                String tableName = bean.getTableName();
                ContentValues values = bean.toContentValues();
                long id = -1L;

                if (TextUtils.isEmpty(values.getAsString("id"))) {
                    String uuid = generateId();

                    values.put("id", uuid);
                    bean.setId(uuid);
                }

                if (tableName != null) {
                    // CONFLICT_IGNORE makes insertWithOnConflict return -1 instead of throwing
                    // when a constraint such as the id key already exists.
                    id = db.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_IGNORE);

                    // The row already exists, so update it instead.
                    if (id == -1) {
                        // The update runs as its own task from inside this one, and its boolean
                        // becomes this method's result.
                        return DatabaseAgentImpl.this.update(bean);
                    }
                }

                return id > 0 ? true : false;
            }
        };
        if (bean == null) {
            Log.w(tag, "bean is NULL!", new Exception());
            return false;
        } else {
            return task.execute();
        }
    }

    /**
     * Updates by primary key. It returns false when the values have no id key or no row matched.
     */
    @Override
    public boolean update(final DatabaseBean bean) {
        final SqlTask<Boolean> task = new SqlTask<Boolean>() {
            @Override
            protected Boolean doExecute() {
                String tableName = bean.getTableName();
                ContentValues values = bean.toContentValues();
                int rowCount = -1;

                if (tableName != null && values.containsKey("id")) {
                    String id = values.getAsString("id");
                    // The id is removed from the values so the SET clause does not rewrite the
                    // key. It is still used in the WHERE clause below.
                    values.remove("id");

                    String whereClause = "id = ?";
                    String[] whereArgs = { id };

                    rowCount = db.update(tableName, values, whereClause, whereArgs);
                }

                return rowCount > 0 ? true : false;
            }
        };
        if (bean == null) {
            Log.w(tag, "bean is NULL!", new Exception());
            return false;
        } else {
            return task.execute();
        }
    }

    /**
     * Deletes by id only. Any other fields of the bean are ignored, and an empty id yields false
     * without a query.
     */
    @Override
    public boolean delete(final DatabaseBean bean) {
        final SqlTask<Boolean> task = new SqlTask<Boolean>() {
            @Override
            protected Boolean doExecute() {
                String tableName = bean.getTableName();
                ContentValues values = bean.toContentValues();
                String id = values.getAsString("id");
                int rowCount = -1;

                if (tableName != null && !TextUtils.isEmpty(id)) {
                    String whereClause = "id = ?";
                    String[] whereArgs = { id };

                    rowCount = db.delete(tableName, whereClause, whereArgs);
                }

                return rowCount > 0 ? true : false;
            }
        };
        if (bean == null) {
            Log.w(tag, "bean is NULL!");
            return false;
        } else {
            return task.execute();
        }
    }

    /**
     * Returns an empty list, never null, when the table has no rows.
     */
    @Override
    public List<DeviceType> getAllDeviceTypes() {
        SqlTask<List<DeviceType>> task = new SqlTask<List<DeviceType>>() {
            @Override
            public List<DeviceType> doExecute() {
                List<DeviceType> list = new ArrayList<DeviceType>();
                String sql = getSql(SQL_GET_ALL_DEVICE_TYPE, DeviceTypeTable.COLUMES);
                Cursor c = rawQuery(sql);

                if (c != null && c.moveToFirst()) {
                    do {
                        DeviceType item = new DeviceType(c);
                        item.mDatabaseAgent = DatabaseAgentImpl.this;
                        list.add(item);
                    } while (c.moveToNext());
                }

                return list;
            }
        };

        return task.execute();
    }

    /**
     * Runs its query through the given task's rawQuery, so a caller already inside a task can look
     * up a type without starting another one. Only the first matching row is used.
     */
    private DeviceType getDeviceTypeByTypeName(SqlTask<?> task, String type) {
        DeviceType deviceType = null;
        Cursor c = task.rawQuery(getSql(SQL_GET_DEVICE_TYPE_BY_TYPE_NAME, DeviceTypeTable.COLUMES), type);

        if (c != null && c.moveToFirst()) {
            deviceType = new DeviceType(c);
            deviceType.mDatabaseAgent = this;
        }

        return deviceType;
    }

    @Override
    public DeviceType getDeviceTypeByTypeName(final String typeName) {
        SqlTask<DeviceType> task = new SqlTask<DeviceType>() {
            @Override
            protected DeviceType doExecute() {
                return getDeviceTypeByTypeName(this, typeName);
            }
        };
        return task.execute();
    }

    /**
     * One model name is mapped to another before the lookup. The empty check comes after that
     * mapping, so null or empty input returns null without a query.
     */
    @Override
    public DeviceType getDeviceTypeByModelName(final String modeName) {
        SqlTask<DeviceType> task = new SqlTask<DeviceType>() {
            @Override
            protected DeviceType doExecute() {
                String model = modeName;
                if (StringUtils.isEquals(model, "MyBookLive")) {
                    model = "TwonkyMedia Server";
                }
                if (TextUtils.isEmpty(model)) {
                    return null;
                }

                DeviceType deviceType = null;
                Cursor c = rawQuery(getSql(SQL_GET_DEVICE_TYPE_BY_MODEL_NAME, DeviceTypeTable.COLUMES), model);

                if (c != null && c.moveToFirst()) {
                    deviceType = new DeviceType(c);
                    deviceType.mDatabaseAgent = DatabaseAgentImpl.this;
                }

                return deviceType;
            }
        };
        return task.execute();
    }

    /**
     * Empty model numbers return null without querying.
     */
    @Override
    public DeviceType getDeviceTypeByModelNumber(final String modelNo) {
        SqlTask<DeviceType> task = new SqlTask<DeviceType>() {
            @Override
            protected DeviceType doExecute() {
                if (TextUtils.isEmpty(modelNo)) {
                    return null;
                }

                DeviceType deviceType = null;
                Cursor c = rawQuery(getSql(SQL_GET_DEVICE_TYPE_BY_MODEL_NUMBER, DeviceTypeTable.COLUMES), modelNo);

                if (c != null && c.moveToFirst()) {
                    deviceType = new DeviceType(c);
                    deviceType.mDatabaseAgent = DatabaseAgentImpl.this;
                }

                return deviceType;
            }
        };
        return task.execute();
    }

    /**
     * The numeric typeId is bound as its decimal string, so 3 becomes "3".
     */
    @Override
    public DeviceType getDeviceTypeByTypeId(final long typeId) {
        SqlTask<DeviceType> task = new SqlTask<DeviceType>() {
            @Override
            protected DeviceType doExecute() {
                DeviceType deviceType = null;
                Cursor c = rawQuery(getSql(SQL_GET_DEVICE_TYPE_BY_TYPE_ID, DeviceTypeTable.COLUMES), String.valueOf(typeId));

                if (c != null && c.moveToFirst()) {
                    deviceType = new DeviceType(c);
                    deviceType.mDatabaseAgent = DatabaseAgentImpl.this;
                }

                return deviceType;
            }
        };
        return task.execute();
    }

    /**
     * Public variant that runs inside the caller's task. The device loaders use it as the fallback
     * when the deviceTypeId lookup finds nothing.
     */
    public DeviceType getDeviceTypeByTypeId(SqlTask<?> task, long typeId) {
        DeviceType deviceType = null;
        Cursor c = task.rawQuery(getSql(SQL_GET_DEVICE_TYPE_BY_TYPE_ID, DeviceTypeTable.COLUMES), String.valueOf(typeId));

        if (c != null && c.moveToFirst()) {
            deviceType = new DeviceType(c);
            deviceType.mDatabaseAgent = this;
        }

        return deviceType;
    }

    private DeviceType getDeviceTypeById(SqlTask<?> task, String id) {
        DeviceType deviceType = null;
        Cursor c = task.rawQuery(getSql(SQL_GET_DEVICE_TYPE_BY_ID, DeviceTypeTable.COLUMES), id);

        if (c != null && c.moveToFirst()) {
            deviceType = new DeviceType(c);
            deviceType.mDatabaseAgent = this;
        }

        return deviceType;
    }

    @Override
    public DeviceType getDeviceTypeById(final String id) {
        SqlTask<DeviceType> task = new SqlTask<DeviceType>() {
            @Override
            public DeviceType doExecute() {
                return getDeviceTypeById(this, id);
            }
        };
        return task.execute();
    }

    /**
     * Resolves the device type by deviceTypeId first. If that finds nothing and orionDeviceTypeId
     * is above 0, it retries by typeId. For example, an unknown deviceTypeId with
     * orionDeviceTypeId 3 is looked up as typeId "3".
     */
    @Override
    public Device getDeviceById(final String id) {
        SqlTask<Device> task = new SqlTask<Device>() {
            @Override
            public Device doExecute() {
                Device device = null;
                String sql = getSql(SQL_GET_DEVICE_BY_ID, DeviceTable.COLUMES);
                Cursor c = rawQuery(sql, id);

                if (c != null && c.moveToFirst()) {
                    device = new Device(c);
                    device.deviceType = getDeviceTypeById(this, device.deviceTypeId);

                    if (device.deviceType == null && device.orionDeviceTypeId > 0) {
                        device.deviceType = getDeviceTypeByTypeId(this, device.orionDeviceTypeId);
                    }
                }

                return device;
            }
        };
        return task.execute();
    }

    /**
     * The LIKE query may match several rows, and only the first is returned. Its deviceType is not
     * resolved here.
     */
    @Override
    public Device getDeviceByLanIP(final String lanIP) {
        SqlTask<Device> task = new SqlTask<Device>() {
            @Override
            public Device doExecute() {
                String sql = getSql(SQL_GET_DEVICE_BY_LANIP, DeviceTable.COLUMES);
                Cursor c = rawQuery(sql, lanIP);
                Device device = null;

                if (c != null && c.moveToFirst()) {
                    device = new Device(c);
                }

                return device;
            }
        };
        return task.execute();
    }

    /**
     * Same type resolution as getDeviceById, and it also sets the agent back reference on the
     * device.
     */
    @Override
    public Device getDeviceByOrionDeviceId(final String orionDeviecId) {
        SqlTask<Device> task = new SqlTask<Device>() {
            @Override
            public Device doExecute() {
                Device device = null;
                String sql = getSql(SQL_GET_DEVICE_BY_ORION_DEVICE_ID, DeviceTable.COLUMES);
                Cursor c = rawQuery(sql, orionDeviecId);

                if (c != null && c.moveToFirst()) {
                    device = new Device(c);
                    device.deviceType = getDeviceTypeById(this, device.deviceTypeId);

                    if (device.deviceType == null && device.orionDeviceTypeId > 0) {
                        device.deviceType = getDeviceTypeByTypeId(this, device.orionDeviceTypeId);
                    }

                    device.mDatabaseAgent = DatabaseAgentImpl.this;
                }

                return device;
            }
        };
        return task.execute();
    }

    @Override
    public Device getDeviceByLocalUUID(final String localUUID) {
        SqlTask<Device> task = new SqlTask<Device>() {
            @Override
            public Device doExecute() {
                Device device = null;
                String sql = getSql(SQL_GET_DEVICE_BY_LOCAL_UUID, DeviceTable.COLUMES);
                Cursor c = rawQuery(sql, localUUID);

                if (c != null && c.moveToFirst()) {
                    device = new Device(c);
                    device.deviceType = getDeviceTypeById(this, device.deviceTypeId);

                    if (device.deviceType == null && device.orionDeviceTypeId > 0) {
                        device.deviceType = getDeviceTypeByTypeId(this, device.orionDeviceTypeId);
                    }

                    device.mDatabaseAgent = DatabaseAgentImpl.this;
                }

                return device;
            }
        };
        return task.execute();
    }

    /**
     * Several devices may share a type id. Only the first row the cursor returns is used.
     */
    @Override
    public Device getDeviceByDeviceTypeId(final String deviecTypeId) {
        SqlTask<Device> task = new SqlTask<Device>() {
            @Override
            public Device doExecute() {
                Device device = null;
                String sql = getSql(SQL_GET_DEVICE_BY_DEVICE_TYPE_ID, DeviceTable.COLUMES);
                Cursor c = rawQuery(sql, deviecTypeId);

                if (c != null && c.moveToFirst()) {
                    device = new Device(c);
                    device.deviceType = getDeviceTypeById(this, device.deviceTypeId);

                    if (device.deviceType == null && device.orionDeviceTypeId > 0) {
                        device.deviceType = getDeviceTypeByTypeId(this, device.orionDeviceTypeId);
                    }

                    device.mDatabaseAgent = DatabaseAgentImpl.this;
                }

                return device;
            }
        };
        return task.execute();
    }

    /**
     * Defaults to regular users only, that is isRegularUser "0".
     */
    @Override
    public List<Device> getAllDevices() {
        return getAllDevices(false);
    }

    /**
     * The isAllChildAcc flag picks between the unfiltered query and the isRegularUser = "0" query.
     * In both cases a device is kept only when its type resolves and isCloudStorage() is false.
     */
    @Override
    public List<Device> getAllDevices(final boolean isAllChildAcc) {
        SqlTask<List<Device>> task = new SqlTask<List<Device>>() {
            @Override
            public List<Device> doExecute() {
                List<Device> list = new ArrayList<Device>();
                Cursor c = null;
                if (isAllChildAcc) {
                    c = rawQuery(getSql(SQL_GET_ALL_DEVICE, DeviceTable.COLUMES));
                } else {
                    c = rawQuery(getSql(SQL_GET_ALL_DEVICE_REGULAR_USER, DeviceTable.COLUMES), "0");
                }
                
                if (c != null && c.moveToFirst()) {
                    do {
                        Device device = new Device(c);
                        device.mDatabaseAgent = DatabaseAgentImpl.this;
                        device.deviceType = getDeviceTypeById(this, device.deviceTypeId);
                        if (device.deviceType == null && device.orionDeviceTypeId > 0) {
                            device.deviceType = getDeviceTypeByTypeId(this, device.orionDeviceTypeId);
                        }
                        if (device.deviceType != null && !device.isCloudStorage()) {
                            list.add(device);
                        }

                    } while (c.moveToNext());
                }

                return list;
            }
        };
        return task.execute();
    }

    /**
     * An empty id returns null before any task runs. The device argument is not used in the
     * lookup.
     */
    @Override
	public WdActivity getWdActivityById(Device device, final String id) {
        SqlTask<WdActivity> task = new SqlTask<WdActivity>() {
            @Override
            public WdActivity doExecute() {
                String sql = getSql(SQL_GET_WDACTIVITY_BY_ID, ActivityTable.COLUMES);
                Cursor c = rawQuery(sql, id);
                WdActivity clipped = null;
                if (c != null && c.moveToFirst()) {
                    clipped = new WdActivity(c);
                    clipped.mDatabaseAgent = DatabaseAgentImpl.this;
					clipped.getDevice();
                }
                return clipped;
            }
        };

        if (TextUtils.isEmpty(id)) {
            return null;
        }

        return task.execute();
    }

    /**
     * Starts from the row whose id equals parentId and keeps moving to each row's parent until a
     * parentId of "root" is reached, then returns that topmost row. For rows A (parent "root"), B
     * (parent A) and C (parent B), a call with "C" loads C, B and then A and returns A. If a
     * parent lookup fails, the last row found is returned, or null if the first lookup fails.
     */
    @Override
    public WdActivity getRootWdActivity(final String parentId) {
        SqlTask<WdActivity> task = new SqlTask<WdActivity>() {
            @Override
            public WdActivity doExecute() {
                if (parentId == null) {
                    Log.w(tag, "parentId is NULL!");
                    return null;
                }

                String sql = getSql(SQL_GET_ROOT_WDACTIVITY, ActivityTable.COLUMES);
                Cursor c = null;
                WdActivity clipped = null;
                String id = parentId;
                do {
                    c = rawQuery(sql, id);
                    if (c != null && c.moveToFirst()) {
                        clipped = new WdActivity(c);
                        clipped.mDatabaseAgent = DatabaseAgentImpl.this;
                        id = clipped.parentId;
                    } else {
                        break;
                    }
                } while (!StringUtils.isEquals(id, "root"));

                return clipped;
            }
        };
        return task.execute();
    }

    /**
     * A null device falls back to the host device from DeviceManager. With neither available it
     * returns null, and the query binds the resolved device's id.
     */
    @Override
    public WdActivity getWdActivityByDeviceFullPathType(final Device mdevice, final String fullPath, final String ActivityType) {
        SqlTask<WdActivity> task = new SqlTask<WdActivity>() {
            @Override
            public WdActivity doExecute() {
                WdActivity activity = null;
				Device device = mdevice;
				if (device == null) {
					device = getCurrentDevice();
				}
                if (device == null) {
                    Log.w(tag, "device is NULL!");
                    return null;
                }

                String sql = getSql(SQL_GET_WDACTIVITY_BY_DEVICEPATH_ACTIVITY_TYPE, ActivityTable.COLUMES);
                Cursor c = rawQuery(sql, device.id, fullPath, ActivityType);
                if (c != null && c.moveToFirst()) {
                    activity = new WdActivity(c);
                    activity.mDatabaseAgent = DatabaseAgentImpl.this;
                    if (device != null) {
                        activity.setDevice(device);
                    }
                }

                return activity;
            }
        };
        return task.execute();
    }

    /**
     * The rows are not given a Device here. Callers resolve it through each activity's deviceId.
     */
    @Override
    public List<WdActivity> getWdActivityTaskList() {
        SqlTask<List<WdActivity>> task = new SqlTask<List<WdActivity>>() {

            @Override
            public List<WdActivity> doExecute() {
                List<WdActivity> list = new ArrayList<WdActivity>();

                String sql = getSql(SQL_GET_WDACTIVITYTASK_LIST, ActivityTable.COLUMES);
                Cursor c = rawQuery(sql);

                if (c != null && c.moveToFirst()) {
                    do {
                        WdActivity activity = new WdActivity(c);
                        activity.mDatabaseAgent = DatabaseAgentImpl.this;
                        list.add(activity);
                    } while (c.moveToNext());
                }

                return list;
            }
        };

        return task.execute();
    }

    /**
     * The device argument is not used. Devices are attached after the task finishes, with one
     * extra getDeviceById task per row, and a row whose device no longer exists keeps no Device.
     */
    @Override
    public List<WdActivity> getRootClippeds(final Device mdevice) {
        SqlTask<List<WdActivity>> task = new SqlTask<List<WdActivity>>() {
            @Override
            public List<WdActivity> doExecute() {
                String sql = getSql(SQL_GET_ROOT_DOWNLOAD, ActivityTable.COLUMES);
                final Cursor c = rawQuery(sql);
                List<WdActivity> list = new ArrayList<WdActivity>();
                if (c != null && c.moveToFirst()) {
                    do {
                        WdActivity activity = new WdActivity(c);
                        activity.mDatabaseAgent = DatabaseAgentImpl.this;
                        // Checks the raw deviceId column, so only rows with a deviceId are
                        // returned.
                        if (c.getString(c.getColumnIndex("deviceId")) != null) {
                            list.add(activity);
                        }
                    } while (c.moveToNext());
                }
                return list;
            }
        };

        List<WdActivity> list = task.execute();
        for (WdActivity activity : list) {
			Device device = getDeviceById(activity.deviceId);
            if (device != null) {
                activity.setDevice(device);
            }
        }

        return list;
    }

    /**
     * The host device is the fallback for every method here that accepts a null Device.
     */
    private Device getCurrentDevice() {
        return DeviceManager.getInstance().getHostDevice();
    }

    /**
     * Returns null, not an empty list, when neither the argument nor the host device is available.
     * Otherwise it returns the direct children only, folders first.
     */
    @Override
    public List<WdActivity> getFolderChildrenById(final Device mdevice, final String parentId) {
        SqlTask<List<WdActivity>> task = new SqlTask<List<WdActivity>>() {
            @Override
            public List<WdActivity> doExecute() {

				Device device = mdevice;
				if (device == null) {
					device = getCurrentDevice();
				}
                if (device == null) {
                    Log.w(tag, "device is NULL!");
                    return null;
                }

                List<WdActivity> list = new ArrayList<WdActivity>();
                String sql = getSql(SQL_GET_CLIPPING_BY_DEVICEID_PARENTID, ActivityTable.COLUMES);
                Cursor c = rawQuery(sql, device.id, (parentId));

                if (c != null && c.moveToFirst()) {
                    do {
                        WdActivity activity = new WdActivity(c);
                        activity.setDevice(device);
                        activity.mDatabaseAgent = DatabaseAgentImpl.this;
                        list.add(activity);
                    } while (c.moveToNext());
                }
                return list;
            }
        };
        return task.execute();
    }

    /**
     * Rows are returned without a Device attached.
     */
    @Override
    public List<WdActivity> getCancelledClippeds() {
        SqlTask<List<WdActivity>> task = new SqlTask<List<WdActivity>>() {
            @Override
            public List<WdActivity> doExecute() {
                String sql = getSql(SQL_GET_CANCELLED_CLIPPEDS, ActivityTable.COLUMES);
                Cursor c = rawQuery(sql);
                List<WdActivity> list = new ArrayList<WdActivity>();
                if (c != null && c.moveToFirst()) {
                    do {
                        WdActivity clipped = new WdActivity(c);
                        clipped.mDatabaseAgent = DatabaseAgentImpl.this;
                        list.add(clipped);
                    } while (c.moveToNext());
                }
                return list;
            }
        };
        return task.execute();

    }

    /**
     * Empties ActivityTable, Device, DeviceType and User. WdChunkTable, MusicInfo and
     * DeviceUpgradeInfo are left intact.
     */
    @Override
    public void clearDbData() {
        SqlTask<Object> task = new SqlTask<Object>() {
            @Override
            public Object doExecute() {
                db.delete("ActivityTable", null, null);
                db.delete("Device", null, null);
                db.delete("DeviceType", null, null);
                db.delete("User", null, null);
                return null;
            }
        };
        task.execute();
    }

    /**
     * The order matters. Chunks and all non-Download rows go first, then unfinished downloads are
     * deleted, and only the surviving finished root downloads are marked -5. Only the last
     * statement's outcome is kept, and execute()'s result is discarded.
     */
    @Override
    public void clearWdActivityTable() {
        SqlTask<Object> task = new SqlTask<Object>() {
            @Override
            public Object doExecute() {
                boolean success = true;
                db.delete("WdChunkTable", null, null);
                execSQL(SQL_DELETE_ALL_EXCEPT_DOWNLOAD);
                success = execSQL(SQL_DELETE_UNCOMPLETE_DOWNLOADS);
                success = execSQL(SQL_UPDATE_DOWNLOADS_AT_ACTIVITYTAB);
                return success;
            }
        };
        task.execute();
    }

    /**
     * Any null argument counts as no clash and returns false without querying.
     */
    @Override
    public boolean existDeviceName(final String orionDeviceId, final String deviceTypeId, final String deviceName) {
        SqlTask<Integer> task = new SqlTask<Integer>() {
            @Override
            public Integer doExecute() {
                if (orionDeviceId == null || deviceTypeId == null || deviceName == null) {
                    return 0;
                }
                String sql = SQL_GET_DEVICE_NAME_COUNT;
                Cursor c = rawQuery(sql, orionDeviceId, deviceTypeId, deviceName);
                if (c != null && c.moveToFirst()) {
                    return c.getInt(0);
                } else {
                    return 0;
                }
            }
        };
        return task.execute() > 0;
    }

    /**
     * SUM over no rows yields NULL, which getLong reads as 0, so an empty table gives 0.
     */
    @Override
    public long getSumCacheSize() {
        SqlTask<Long> task = new SqlTask<Long>() {
            @Override
            public Long doExecute() {
                String sql = SQL_SUM_SIZE;
                long result = 0;
                Cursor c = rawQuery(sql);
                if (c != null && c.moveToFirst()) {
                    result = c.getLong(0);
                }

                return result;
            }
        };
        return task.execute();
    }

    /**
     * Adds six partial sums: pending downloads, view and share rows, and cross-device copies at
     * full size, plus the same groups' downloadSize for rows at -3. For example, one pending
     * 100-byte download and one view row at -3 with 40 bytes fetched give 140.
     */
    @Override
    public long getEffectiveSumCacheSize() {
        SqlTask<Long> task = new SqlTask<Long>() {
            @Override
            public Long doExecute() {
                long result = 0;
                String sql = SQL_SUM_EFFECTIVE_DOWNLOAD_SIZE_1;
                Cursor c = rawQuery(sql);
                if (c != null && c.moveToFirst()) {
                    result = c.getLong(0);
                }

                sql = SQL_SUM_EFFECTIVE_DOWNLOAD_SIZE_2;
                c = rawQuery(sql);
                if (c != null && c.moveToFirst()) {
                    result += c.getLong(0);
                }

                sql = SQL_SUM_EFFECTIVE_VIEW_SIZE_1;
                c = rawQuery(sql);
                if (c != null && c.moveToFirst()) {
                    result += c.getLong(0);
                }
                
                sql = SQL_SUM_EFFECTIVE_VIEW_SIZE_2;
                c = rawQuery(sql);
                if (c != null && c.moveToFirst()) {
                    result += c.getLong(0);
                }
                
                sql = SQL_SUM_EFFECTIVE_COPY_SIZE_1;
                c = rawQuery(sql);
                if (c != null && c.moveToFirst()) {
                    result += c.getLong(0);
                }
                
                sql = SQL_SUM_EFFECTIVE_COPY_SIZE_2;
                c = rawQuery(sql);
                if (c != null && c.moveToFirst()) {
                    result += c.getLong(0);
                }

                return result;
            }
        };
        return task.execute();
    }

    @Override
    public long getSumDownloadedSize() {
        SqlTask<Long> task = new SqlTask<Long>() {
            @Override
            public Long doExecute() {
                String sql = SQL_SUM_DOWNLOAD_SIZE;
                long result = 0;
                Cursor c = rawQuery(sql);
                if (c != null && c.moveToFirst()) {
                    result = c.getLong(0);
                }
                return result;
            }
        };
        return task.execute();
    }

    /**
     * The prefix is bound as cachePath + '%'. Appending a char to a String yields a String, so
     * "/cache/" becomes "/cache/%". The download and two copy sums are added together.
     */
    @Override
    public long getSumActiveDownloadedSize(final String cachePath) {
        SqlTask<Long> task = new SqlTask<Long>() {
            @Override
            public Long doExecute() {
                String sql = SQL_GET_DOWNLOAD_CACHE_SIZE1;
                long result = 0;
                Cursor c = rawQuery(sql, new String[] {
                        cachePath + '%'
                });
                if (c != null && c.moveToFirst()) {
                    result = c.getLong(0);
                }
                
                sql = SQL_CACHE_COPY_SIZE_1;
                c = rawQuery(sql, new String[] {
                    cachePath + '%'
                });
                if (c != null && c.moveToFirst()) {
                    result += c.getLong(0);
                }
                
                sql = SQL_CACHE_COPY_SIZE_2;
                c = rawQuery(sql, new String[] {
                    cachePath + '%'
                });
                if (c != null && c.moveToFirst()) {
                    result += c.getLong(0);
                }
                return result;
            }
        };
        return task.execute();
    }

    @Override
    public long getCancelledSize() {
        SqlTask<Long> task = new SqlTask<Long>() {
            @Override
            public Long doExecute() {
                String sql = SQL_SUM_CANCELLED_SIZE;
                long result = 0;
                Cursor c = rawQuery(sql);
                if (c != null && c.moveToFirst()) {
                    result = c.getLong(0);
                }
                return result;
            }
        };
        return task.execute();
    }

    /**
     * Deletes rows outright where the device is either source or destination. SQLite column names
     * ignore case, so uploadDeviceid still refers to uploadDeviceId. Returns true when at least
     * one row was removed.
     */
    @Override
    public boolean clearClippedByDeviceId(final String deviceId) {
        SqlTask<Integer> task = new SqlTask<Integer>() {
            @Override
            public Integer doExecute() {
                String whereClause = "deviceId = ? or uploadDeviceid= ?";
                String[] whereArgs = { deviceId, deviceId };
                return db.delete("ActivityTable", whereClause, whereArgs);
            }
        };

        return task.execute() > 0;
    }

    /**
     * Runs the counter reset on every row, not on one device or path.
     */
    @Override
    public boolean resetAllClipped() {
        SqlTask<Boolean> task = new SqlTask<Boolean>() {
            @Override
            public Boolean doExecute() {
                boolean success = true;
                success = execSQL(SQL_RESET_ALL_DOWNLOAD);
                return success;
            }
        };

        return task.execute();

    }

    /**
     * Returns null when no device is available. Otherwise it returns the download paths of up to
     * 256 rows of all devices and types, oldest first.
     */
    @Override
    public List<String> getClippedFileNameList(final Device mDevice) {
        SqlTask<List<String>> task = new SqlTask<List<String>>() {

            @Override
            public List<String> doExecute() {
				Device device = mDevice;
				if (device == null) {
					device = getCurrentDevice();
				}
                if (device == null) {
                    Log.w(tag, "device is NULL!");
                    return null;
                }

                List<String> list = new ArrayList<String>();
                String sql = SQL_GET_DOWNLOAD_FILE_LIST;
                Cursor c = rawQuery(sql, (String[]) null);
                if (c != null && c.moveToFirst()) {
                    do {
                        list.add(c.getString(0));
                    } while (c.moveToNext());
                    c.close();
                }
                return list;
            }
        };

        return task.execute();

    }

    /**
     * Marks the row itself canceled and saves it first. For a folder it then sets status -1 on the
     * matching descendants. Only the row's own update result is returned, and the folder task's
     * outcome is discarded.
     */
    @Override
    public boolean cancelClipped(final Device mdevice, final WdActivity clipped) {
        SqlTask<Boolean> task = new SqlTask<Boolean>() {
            @Override
            public Boolean doExecute() {
				Device device = mdevice;
				if (device == null) {
					device = getCurrentDevice();
				}
                if (device == null) {
                    Log.w(tag, "device is NULL!");
                    return false;
                }
                String sql = "";

                String deviceId = device.id;
                String name = clipped.fullPath;
                // When device.isGoogleDrive() is true, descendants are selected by rootParentId
                // equal to this row's id. Otherwise they are selected by fullPath under this row's
                // path.
                if (device.isGoogleDrive()) {
                    sql = SQL_CANCLE_ALL_WDACTIVITIES_FOR_GOOGLEDRIVE;                    
                    return execSQL(sql, deviceId, clipped.activityType, clipped.id);
                }else {
                    sql = SQL_CANCEL_ALL_WDACTIVITIES;
                    return execSQL(sql, deviceId, clipped.activityType, name + "/%");
                }
            }
        };
        clipped.status = GlobalConstant.WdActivityStatus.CANCELED;
        boolean success = update(clipped);
        if (clipped.isFolder) {
            task.execute();
        }
        return success;
    }

    /**
     * Uses two tasks. The first marks descendants under the path -5. The second lists status -4
     * Download rows with the same fullPath and folder flag. If that list is empty, the row is
     * marked LINK_BREAK_LOCAL and saved.
     */
    @Override
    public boolean unlinkFileFolder(final Device mdevice, final WdActivity activityItem) {
        SqlTask<Boolean> task = new SqlTask<Boolean>() {
            @Override
            public Boolean doExecute() {
                boolean success = false;
				Device device = mdevice;
				if (device == null) {
					device = getCurrentDevice();
				}
                if (device == null) {
                    Log.w(tag, "device is NULL!");
                    return false;
                }
                String sql = "";

                String deviceId = device.id;
                String name = activityItem.fullPath;
                sql = SQL_UNLINK_ALL_WDACTIVITIES;
                success = execSQL(sql, deviceId, activityItem.activityType, name + "/%");

                return success;
            }
        };
        SqlTask<List<WdActivity>> unlinkTask = new SqlTask<List<WdActivity>>() {
            @Override
            public List<WdActivity> doExecute() {
				Device device = mdevice;
				if (device == null) {
					device = getCurrentDevice();
				}
                if (device == null) {
                    Log.w(tag, "device is NULL!");
                    return null;
                }
                List<WdActivity> list = new ArrayList<WdActivity>();
                String sql = getSql(SQL_GET_UNLINK_WDACTIVITY_UNDER_FULL_PATH, ActivityTable.COLUMES);
                // isFolder + "" yields "true" or "false", matching the stored text.
                Cursor c = rawQuery(sql, activityItem.fullPath, activityItem.isFolder + "");

                if (c != null && c.moveToFirst()) {
                    do {
                        WdActivity activity = new WdActivity(c);
                        list.add(activity);
                    } while (c.moveToNext());
                }
                return list;
            }
        };

        boolean success = false;

        List<WdActivity> unlinkActivities = unlinkTask.execute();
        if (unlinkActivities != null && !unlinkActivities.isEmpty()) {
            // Rows whose deviceId starts with "Local-" plus the device name are skipped. The first
            // other row causes the item to be marked, saved, and the method to return. If every
            // listed row is a local one, nothing is updated and false is returned.
            for (WdActivity activity : unlinkActivities) {
            	if(activity.deviceId.startsWith("Local-" + (mdevice != null ? mdevice : getCurrentDevice()).deviceName)){
            		continue;
            	}
            	activityItem.status = GlobalConstant.WdActivityStatus.LINK_BREAK_LOCAL;
            	success = update(activityItem);
                if (activityItem.isFolder) {
                    task.execute();
                }
                return success;
			}
        } else {
            activityItem.status = GlobalConstant.WdActivityStatus.LINK_BREAK_LOCAL;
            success = update(activityItem);
            if (activityItem.isFolder) {
                task.execute();
            }
        }

        return success;
    }

    /**
     * Sets both the row's status and downloadStatus to IN_PROGRESS and saves it. For a folder it
     * then zeroes the counters of descendant Download rows and sets them to -2, so their progress
     * is counted again from scratch.
     */
    @Override
    public boolean resumeClipped(final Device mdevice, final WdActivity clipped) {
        SqlTask<Boolean> task = new SqlTask<Boolean>() {
            @Override
            public Boolean doExecute() {
				Device device = mdevice;
				if (device == null) {
					device = getCurrentDevice();
				}
                if (device == null) {
                    Log.w(tag, "device is NULL!");
                    return false;
                }
                String sql = SQL_RESUME_DOWNLOADING_CLIP;
                return execSQL(sql, device.id, clipped.fullPath + "/%");
            }
        };
        clipped.downloadStatus = GlobalConstant.WdActivityStatus.IN_PROGRESS;
        clipped.status = GlobalConstant.WdActivityStatus.IN_PROGRESS;

        boolean success = update(clipped);
        if (clipped.isFolder) {
            task.execute();
        }
        return success;
    }
    
    /**
     * Empty ids or paths return false without a query. For folders the "/%" descendants are
     * cleared first, then the exact path, and the exact-path statement's result is returned.
     */
    boolean deletOtherRelevantWdActivity(final String deviceId, final String fullpath, final boolean isfolder){
        if(StringUtils.isEmpty(deviceId) || StringUtils.isEmpty(fullpath)){
            return false;
        }
        SqlTask<Boolean> task = new SqlTask<Boolean>() {
            @Override
            public Boolean doExecute() {
                if(isfolder) {
                    execSQL(SQL_DELETE_WDACTIVITY_UNDER_LIKE_FULL_PATH, deviceId,deviceId, fullpath + "/%");
                }
                return execSQL(SQL_DELETE_WDACTIVITY_UNDER_LIKE_FULL_PATH, deviceId,deviceId, fullpath);
            }
        };
        return task.execute();
    }

    /**
     * Deletes the device's unfinished activity rows first, so only finished downloads remain to be
     * moved. Those are moved onto a device record "Local-" + deviceName, which is created if
     * missing. The local id is returned even when there was nothing to move. A null device or
     * empty id or name returns null.
     */
    @Override
    public String unlinkDevice(final Device device) {
        if (device == null || StringUtils.isEmpty(device.id) || StringUtils.isEmpty(device.deviceName)) {
            return null;
        }
        deleteUnCompleteWdactivity(device.id);
        final String localDeviceId = "Local-" + device.deviceName;

        SqlTask<Boolean> task = new SqlTask<Boolean>() {
            @Override
            public Boolean doExecute() {
                boolean success = false;
                String sql = getSql(SQL_SELECT_ALL_DOWNLOAD_FINISHED_ACTIVITY_UNDER_DEVICE, ActivityTable.COLUMES);
                Cursor c = rawQuery(sql, device.id);

                if (c != null && c.moveToFirst()) {
                    success = true;
                    Device localDevice = new Device(true);
                    localDevice.id = localDeviceId;
                    if (DatabaseAgentImpl.this.getDeviceById(localDevice.id) == null) {
                        DatabaseAgentImpl.this.insert(localDevice);
                    }

                    // Move the finished downloads of this device over to its local copy.
                    do {
                        WdActivity activity = new WdActivity(c);
                        DatabaseAgentImpl.this.delete(activity);
                        activity.deviceId = localDeviceId;

                        // Pattern.quote treats the device id literally even if it holds regex
                        // characters, and Matcher.quoteReplacement stops $ or \ in the new id from
                        // being read as group references. For device id "abc" and name "NAS", an
                        // id starting with "abc" becomes "Local-NAS" followed by the rest.
                        activity.id = activity.id.replaceFirst(Pattern.quote(device.id), Matcher.quoteReplacement(localDeviceId));
                        if(!activity.isRoot()){
                        	activity.parentId = activity.parentId.replaceFirst(Pattern.quote(device.id), Matcher.quoteReplacement(localDeviceId));
                        }
                        if(!StringUtils.isEmpty(activity.downloadPath)){
                        	// In the download path it is the device name, not the id, that is
                        	// replaced by the local device id, and only its first occurrence.
                        	activity.downloadPath = activity.downloadPath.replaceFirst(Pattern.quote(device.deviceName), Matcher.quoteReplacement(localDeviceId));
                        }

                        activity.downloadStatus = GlobalConstant.WdActivityStatus.COMPLETED;
                        activity.status = GlobalConstant.WdActivityStatus.COMPLETED;

                        // Goes through insertOrUpdateWdActivity, which looks up the row by its
                        // type-specific key rather than by id before choosing insert or update.
                        DatabaseAgentImpl.this.insertOrUpdateWdActivity(activity);
                    } while (c.moveToNext());
                }

                return success;
            }
        };

        task.execute();

        return localDeviceId;

    }
    
    /**
     * Deletes every row for the device, either side, except finished Download rows with status -2,
     * -5 or -4.
     */
    private boolean deleteUnCompleteWdactivity(final String deviceId){
       SqlTask<Boolean> task = new SqlTask<Boolean> (){
            @Override
            protected Boolean doExecute() {
                return execSQL(SQL_DELETE_ALL_ACTIVITY_UNDER_DEVICE, deviceId, deviceId);
            }};
       return task.execute();
    }

    /**
     * Finds the Download row at this path and re-homes it to deviceId "Local" with an empty
     * uploadDeviceId. For folders whose update succeeded it then re-homes the descendants too.
     * With no matching row there is nothing to change, and true is returned.
     */
    @Override
    public boolean deleteCloudWdActivity(final WdActivity clipped) {
        SqlTask<Boolean> task = new SqlTask<Boolean>() {
            @Override
            public Boolean doExecute() {
                String sql = "";
                sql = SQL_UPDATE_DOWNLOAD_ACTIVITY_TO_LOCAL_UNDER_PATH;
                return execSQL(sql, clipped.deviceId, clipped.fullPath + "/%");
            }
        };
        WdActivity activity = getWdActivityByDeviceFullPathType(clipped.getDevice(), clipped.fullPath, "Download");
        if(activity!=null) {
            activity.deviceId = "Local";
            activity.uploadDeviceId ="";
            boolean success= update(activity);
            if(success && activity.isFolder) {
                return task.execute();
            }
            return success;
        }

        return true;
    }

    /**
     * Moves the status one step. CANCELED and DELETE_DOWNLOADS stay, DELETE_WDACTIVITY becomes
     * CANCELED, and anything else becomes DELETE_DOWNLOADS. For a folder, descendant Download rows
     * get status -6, and that statement's result replaces the row's own update result.
     */
    @Override
    public boolean deleteLocalWdActivity(final WdActivity clipped) {
        SqlTask<Boolean> task = new SqlTask<Boolean>() {
            @Override
            public Boolean doExecute() {
                String sql = "";
                sql = SQL_UPDATE_DOWNLOAD_ACTIVITY_UNDER_PATH;
                return execSQL(sql, clipped.deviceId, clipped.fullPath + "/%");
            }
        };
        if(clipped.status != GlobalConstant.WdActivityStatus.CANCELED && clipped.status != GlobalConstant.WdActivityStatus.DELETE_DOWNLOADS) {
            if(clipped.status == GlobalConstant.WdActivityStatus.DELETE_WDACTIVITY) {
                clipped.status = GlobalConstant.WdActivityStatus.CANCELED;
            } else {
                clipped.status = GlobalConstant.WdActivityStatus.DELETE_DOWNLOADS;
            }
        }

        boolean success = update(clipped);
        if (clipped.isFolder) {
            return task.execute();
        }
        return success;
    }

    /**
     * Applies the cancel statement (status -1) to every descendant of this row of the same type,
     * using the activity's device or the host device.
     */
    @Override
    public boolean resetSubClipped(final WdActivity wdActivity) {
        SqlTask<Boolean> task = new SqlTask<Boolean>() {
            @Override
            public Boolean doExecute() {
				Device device = wdActivity.getDevice();
				if (device == null) {
					device = getCurrentDevice();
				} else {
					device = wdActivity.getDevice();
				}
                if (device == null) {
                    Log.w(tag, "device is NULL!");
                    return false;
                }

                String sql = SQL_CANCEL_ALL_WDACTIVITIES;

                return execSQL(sql, device.id, wdActivity.activityType, wdActivity.fullPath + "/%");
            }
        };

        return task.execute();

    }

    @Override
    public List<WdActivity> getWdActivitiesUnderPath(final Device mDevice, final String fullPath, final String activityType) {
        SqlTask<List<WdActivity>> task = new SqlTask<List<WdActivity>>() {
            @Override
            public List<WdActivity> doExecute() {
				Device device = mDevice;
				if (device == null) {
					device = getCurrentDevice();
				}
                if (device == null) {
                    Log.w(tag, "device is NULL!");
                    return null;
                }

                List<WdActivity> list = new ArrayList<WdActivity>();
                String sql = getSql(SQL_GET_WDACTIVITIES_UNDER_PATH, ActivityTable.COLUMES);
                Cursor c = rawQuery(sql, device.id, activityType, fullPath + "/%");

                if (c != null && c.moveToFirst()) {
                    do {
                        WdActivity activity = new WdActivity(c);
                        activity.setDevice(device);
                        activity.mDatabaseAgent = DatabaseAgentImpl.this;
                        list.add(activity);
                    } while (c.moveToNext());
                }
                return list;
            }
        };
        return task.execute();
    }

    /**
     * Binds the activity's own deviceId and uploadDeviceId. The resolved device is used only for
     * the null check and to attach to the results. The source pattern is fullPath + "/%", while
     * the destination pattern is uploadPath + "%".
     */
    @Override
    public List<WdActivity> getMoveUnderPath(final WdActivity wdActivity) {
        SqlTask<List<WdActivity>> task = new SqlTask<List<WdActivity>>() {
            @Override
            public List<WdActivity> doExecute() {
				Device device = wdActivity.getDevice();
				if (device == null) {
                    device = getCurrentDevice();
				} else {
                    device = wdActivity.getDevice();
				}
                if (device == null) {
                    Log.w(tag, "device is NULL!");
                    return null;
                }

                List<WdActivity> list = new ArrayList<WdActivity>();
                String sql = getSql(SQL_GET_SUB_MOVE_UNDER_PATH, ActivityTable.COLUMES);
                Log.i(tag,
                        String.format("device:%s, uploaddevice:%s, fullpath:%s, uploadPath:%s", wdActivity.deviceId,
                                wdActivity.uploadDeviceId, wdActivity.fullPath + "/%", wdActivity.uploadPath + "%"));
                Cursor c = rawQuery(sql, wdActivity.deviceId, wdActivity.uploadDeviceId, wdActivity.fullPath + "/%",
                        wdActivity.uploadPath + "%", wdActivity.activityType);

                if (c != null && c.moveToFirst()) {
                    do {
                        WdActivity activity = new WdActivity(c);
                        activity.setDevice(device);
                        activity.mDatabaseAgent = DatabaseAgentImpl.this;
                        list.add(activity);
                    } while (c.moveToNext());
                }
                return list;
            }
        };
        return task.execute();
    }

    /**
     * A null path returns false before any task runs. The exact-path pass runs first, and the
     * descendant pass runs only if execSQL reported success.
     */
    @Override
    public boolean resetAllCipping(final Device mdevice, final Device muploadDevice, final String activityType, final String fullpath) {
        if (fullpath == null) {
            return false;
        }

        SqlTask<Boolean> task = new SqlTask<Boolean>() {
            @Override
            public Boolean doExecute() {
				Device device = mdevice;
				if (device == null) {
					device = getCurrentDevice();
				}
                if (device == null) {
                    Log.w(tag, "device is NULL!");
                    return false;
                }

                String deviceId = device.id;
                
                boolean success = false;
                String sql = SQL_RESET_ALL_CLIPPING;
                success = execSQL(sql, deviceId, activityType, fullpath);
                if (success) {
                    success = execSQL(sql, deviceId, activityType, fullpath + "/%");
                }

                return success;
            }
        };
        return task.execute();
    }

    /**
     * All three strings must be non-null. The upload device's id is read directly from the
     * argument, and both passes bind source and destination patterns as pairs.
     */
    @Override
    public boolean resetAllMoving(final Device mdevice, final Device muploadDevice, final String activityType, final String fullpath, final String uploadPath) {
        if (activityType == null || fullpath == null || uploadPath==null) {
            return false;
        }

        SqlTask<Boolean> task = new SqlTask<Boolean>() {
            @Override
            public Boolean doExecute() {
				Device device = mdevice;
				if (device == null) {
					device = getCurrentDevice();
				}
                if (device == null) {
                    Log.w(tag, "device is NULL!");
                    return false;
                }

                String deviceId = device.id;
                String uploadDeviceId = muploadDevice.id;
                boolean success = false;
                String sql = SQL_RESET_ALL_MOVEING;
                success = execSQL(sql, deviceId, uploadDeviceId, activityType, fullpath, uploadPath);
                if (success) {
                    success = execSQL(sql, deviceId, uploadDeviceId, activityType, fullpath + "/%", uploadPath + "/%");
                }

                return success;
            }
        };
        return task.execute();
    }

    /**
     * Acts only on folders. It deletes rows of this activity's type under uploadPath + "/%", and
     * for a plain file it returns false without running anything.
     */
    public boolean deleteGenerateMoveWdActivity(final WdActivity wdActivity) {
        if (wdActivity == null) {
            return false;
        }

        SqlTask<Boolean> task = new SqlTask<Boolean>() {
            @Override
            public Boolean doExecute() {
                boolean success = false;
                String deviceId = wdActivity.getDevice().id;
                String uploadDeviceId = wdActivity.getUploadDevice().id;
                String activityType = wdActivity.activityType;
                if(wdActivity.isFolder) {
                    success = execSQL(SQL_DELETE_ALL_GENERATE_MOVE, deviceId, uploadDeviceId, activityType, wdActivity.uploadPath + "/%");
                }

                return success;
            }
        };
        return task.execute();
    }

    /**
     * Deletes the Upload row at the root's uploadPath. For folders that succeed it also deletes
     * the rows beneath.
     */
    public boolean deleteGenerateUploadWdActivity(final WdActivity root) {
        if (root == null) {
            return false;
        }

        SqlTask<Boolean> task = new SqlTask<Boolean>() {
            @Override
            public Boolean doExecute() {
                boolean success = false;
                String deviceId = root.getDevice().id;
                String uploadDeviceId = root.getUploadDevice().id;
                success = execSQL(SQL_DELETE_ALL_GENERATE_UPLOAD, deviceId, uploadDeviceId, root.uploadPath);
                if (success&& root.isFolder) {
                    success = execSQL(SQL_DELETE_ALL_GENERATE_UPLOAD, deviceId, uploadDeviceId, root.uploadPath + "/%");
                }

                return success;
            }
        };
        return task.execute();
    }

    /**
     * Puts Upload rows at and, for folders, under the root's uploadPath back to status -2.
     */
    public boolean resetAllUploadActivity(final WdActivity root) {
        if (root == null) {
            return false;
        }

        SqlTask<Boolean> task = new SqlTask<Boolean>() {
            @Override
            public Boolean doExecute() {
                boolean success = false;

                String deviceId = root.getDevice().getId();
                String uploadDeviceId = root.getUploadDevice().id;
                
                success = execSQL(SQL_RESET_ALL_GENERATE_UPLOAD, deviceId, uploadDeviceId, root.uploadPath);
                if (success&& root.isFolder) {
                    success = execSQL(SQL_RESET_ALL_GENERATE_UPLOAD, deviceId, uploadDeviceId, root.uploadPath + "/%");
                }
                return success;
            }
        };
        return task.execute();
    }
    
    /**
     * The uploadPath argument is bound against the downloadPath column, so for Save as the
     * destination is the local download path.
     */
    @Override
    public boolean resetAllSaveAs(final Device mdevice, final String activityType, final String fullpath, final String uploadPath) {
        if (activityType == null || fullpath == null || uploadPath==null) {
            return false;
        }

        SqlTask<Boolean> task = new SqlTask<Boolean>() {
            @Override
            public Boolean doExecute() {
				Device device = mdevice;
				if (device == null) {
					device = getCurrentDevice();
				}
                if (device == null) {
                    Log.w(tag, "device is NULL!");
                    return false;
                }

                String deviceId = device.id;
                
                boolean success = false;
                String sql = SQL_FINISH_ALL_SAVE_AS;
                success = execSQL(sql, deviceId, activityType, fullpath, uploadPath);
                if (success) {
                    success = execSQL(sql, deviceId, activityType, fullpath + "/%", uploadPath + "/%");
                }

                return success;
            }
        };
        return task.execute();
    }

    /**
     * A move within one device has the same id on both sides, so deviceId is bound twice.
     */
    @Override
    public boolean finishAllMoveInOneDevice(final Device mdevice, final String activityType, final String fullpath, final String uploadPath) {
        if (activityType == null || fullpath == null || uploadPath==null) {
            return false;
        }

        SqlTask<Boolean> task = new SqlTask<Boolean>() {
            @Override
            public Boolean doExecute() {
				Device device = mdevice;
				if (device == null) {
					device = getCurrentDevice();
				}
                if (device == null) {
                    Log.w(tag, "device is NULL!");
                    return false;
                }

                String deviceId = device.id;
                
                boolean success = false;
                String sql = SQL_FINISH_ALL_MOVE_IN_ON_DEVICE;
                success = execSQL(sql, deviceId, deviceId, activityType, fullpath, uploadPath);
                if (success) {
                    success = execSQL(sql, deviceId, deviceId, activityType, fullpath + "/%", uploadPath + "/%");
                }

                return success;
            }
        };
        return task.execute();
    }
    /**
     * Writes status -6 with both transfer statuses 0, first for the exact path and then for its
     * descendants.
     */
    @Override
    public boolean finishAllClippedInOneDevice(final Device mdevice, final String fullpath, final String activityType) {
        if (fullpath == null) {
            return false;
        }

        SqlTask<Boolean> task = new SqlTask<Boolean>() {
            @Override
            public Boolean doExecute() {
				Device device = mdevice;
				if (device == null) {
					device = getCurrentDevice();
				}
                if (device == null) {
                    Log.w(tag, "device is NULL!");
                    return false;
                }

                String deviceId = device.id;
                
                boolean success = false;
                String sql = SQL_FINISH_ALL_CLIPPED_IN_ON_DEVICE;
                success = execSQL(sql, deviceId, activityType, fullpath);
                if (success) {
                    success = execSQL(sql, deviceId, activityType, fullpath + "/%");
                }

                return success;
            }
        };
        return task.execute();
    }


    /**
     * Deletes Download rows at the path and, when that statement succeeds, below it.
     */
    @Override
    public boolean removeClipped(final Device mdevice, final String fullpath) {
        if (fullpath == null) {
            return false;
        }

        SqlTask<Boolean> task = new SqlTask<Boolean>() {
            @Override
            public Boolean doExecute() {
				Device device = mdevice;
				if (device == null) {
					device = getCurrentDevice();
				}
                if (device == null) {
                    Log.w(tag, "device is NULL!");
                    return false;
                }

                String deviceId = device.id;
                
                boolean success = false;
                String sql = SQL_REMOVE_ALL_DOWNLOAD;
                success = execSQL(sql, deviceId, fullpath);
                if (success) {
                    success = execSQL(sql, deviceId, fullpath + "/%");
                }

                return success;
            }
        };
        return task.execute();
    }
    
    /**
     * Matches on both the remote path and the local downloadPath, each extended by "/%" in the
     * second pass.
     */
    @Override
    public boolean removeSaveAs(final Device mdevice, final String fullpath, final String uploadPath) {
        if (fullpath == null) {
            return false;
        }

        SqlTask<Boolean> task = new SqlTask<Boolean>() {
            @Override
            public Boolean doExecute() {
				Device device = mdevice;
				if (device == null) {
					device = getCurrentDevice();
				}
                if (device == null) {
                    Log.w(tag, "device is NULL!");
                    return false;
                }

                String deviceId = device.id;
                
                boolean success = false;
                String sql = SQL_REMOVE_ALL_SAVE_AS;
                success = execSQL(sql, deviceId, fullpath,uploadPath);
                if (success) {
                    success = execSQL(sql, deviceId, fullpath + "/%", uploadPath + "/%");
                }

                return success;
            }
        };
        return task.execute();
    }
    
    /**
     * A null upload device also returns false. The second pass appends only "%" to uploadPath, so
     * the pattern covers the destination itself as well.
     */
    @Override
    public boolean removeMoved(final Device mdevice, final Device mUploadDevice, final String activityType, final String fullpath, final String uploadPath) {
        if (fullpath == null) {
            return false;
        }
        SqlTask<Boolean> task = new SqlTask<Boolean>() {
            @Override
            public Boolean doExecute() {
				Device device = mdevice;
				if (device == null) {
					device = getCurrentDevice();
				}
                if (device == null || mUploadDevice==null) {
                    Log.w(tag, "device is NULL!");
                    return false;
                }
                String deviceId = device.id;
                String otherDeviceId = mUploadDevice.id;
                
                Log.i(tag,
                        String.format("device:%s, uploaddevice:%s, fullpath:%s, uploadPath:%s", device.id,
                                mUploadDevice.id, fullpath + "/%", uploadPath + "%"));
                
                boolean success = false;
                String sql = SQL_REMOVE_ALL_MOVED;
                success = execSQL(sql, deviceId, otherDeviceId, activityType,fullpath, uploadPath);
                if (success) {
                    success = execSQL(sql, deviceId, otherDeviceId, activityType,fullpath + "/%", uploadPath + "%");
                }

                return success;
            }
        };
        return task.execute();
    }   

    /**
     * Deletes every row with this downloadPath, whatever its type. A null name returns before any
     * task runs.
     */
    @Override
    public void deleteClippedFileName(final String fileName) {
        if (fileName == null) {
            return;
        }

        SqlTask<Boolean> task = new SqlTask<Boolean>() {
            @Override
            public Boolean doExecute() {
                boolean success = false;
                String sql = SQL_DELETE_DOWNLOAD_FILE;
                success = execSQL(sql, fileName);
                return success;
            }
        };

        task.execute();
    }

    @Override
    public List<WdActivity> getAllDownloadedFileList() {
        SqlTask<List<WdActivity>> task = new SqlTask<List<WdActivity>>() {

            @Override
            public List<WdActivity> doExecute() {

                List<WdActivity> list = new ArrayList<WdActivity>();
                String sql = getSql(SQL_GET_ALL_DOWNLOADED_NAMES, ActivityTable.COLUMES);
                Cursor c = rawQuery(sql);
                if (c != null && c.moveToFirst()) {
                    do {
                        WdActivity name = new WdActivity(c);
                        list.add(name);
                    } while (c.moveToNext());
                }
                return list;
            }
        };

        return task.execute();

    }

	/**
	 * "Sync" is stored as "Download". The existing row is found through the type-specific lookup
	 * and, failing that, through the id from reGenerateId. When one is found, its id is copied
	 * into the activity so update hits that row. Otherwise insert runs and fills in an id if
	 * needed.
	 */
	@Override
	public boolean insertOrUpdateWdActivity(final WdActivity activity) {
		if (StringUtils.isEquals(activity.activityType, "Sync")) {
			activity.activityType = "Download";
		}

		WdActivity dbActivity= getWdActivity(activity);
		if (dbActivity == null) {
			String newId = activity.reGenerateId();
			if (newId != null) {
                dbActivity = getWdActivityById(activity.getDevice(), newId);
			}
		}

		if (dbActivity == null) {
			return insert(activity);

		} else {
			activity.id = dbActivity.id;
			return update(activity);
		}
	}

	/**
	 * Acts only when the row exists by id. Type 0 deletes the Download rows under its path and
	 * leaves the row itself, type 5 delegates to deleteLocalWdActivity, and type 6 changes its
	 * status. Any other type returns false.
	 */
	@Override
	public boolean deleteWdActivity(final WdActivity wdActivity, final int type) {
		if (StringUtils.isEquals(wdActivity.activityType, "Sync") || StringUtils.isEquals(wdActivity.activityType, "")) {
			wdActivity.activityType = "Download";
		}

        final WdActivity dbActivity= getWdActivityById(wdActivity.getDevice(), wdActivity.id);
        boolean success = false;
        if(dbActivity != null){
            switch (type) {
            case 0:
                SqlTask<Boolean> task = new SqlTask<Boolean>() {
                    @Override
                    public Boolean doExecute() {
                        String sql = SQL_DELETE_DOWNLOAD_ACTIVITY_UNDER_PATH;
                        return execSQL(sql, wdActivity.deviceId, wdActivity.fullPath + "/%");
                    }
                    
                };
                success = task.execute();
                break;
                
            case 5:
                success = deleteLocalWdActivity(dbActivity);
                break;
                
            case 6:
                // Type 6 leaves CANCELED alone and turns FAILED or DELETE_DOWNLOADS into CANCELED.
                // Anything else becomes DELETE_WDACTIVITY. A row sent through type 6 and then type
                // 5 therefore ends as CANCELED, in either order.
                if(dbActivity.status != GlobalConstant.WdActivityStatus.CANCELED) {
                    if(dbActivity.status == GlobalConstant.WdActivityStatus.FAILED || dbActivity.status == GlobalConstant.WdActivityStatus.DELETE_DOWNLOADS) {
                        dbActivity.status = GlobalConstant.WdActivityStatus.CANCELED;
                    } else {
                        dbActivity.status = GlobalConstant.WdActivityStatus.DELETE_WDACTIVITY;
                    }
                }
                success = update(dbActivity);
                break;
            }
        }
        return success;

	}

	/**
	 * When isRemoveFailed is set, rows at -3 or -6 go to -1, completed transfers go to -5, and
	 * non-transfer types go to -5, in that order. Without it every root row not at -1 or -5 goes
	 * to -5.
	 */
	@Override
    public void deleteAllWdActivities(final boolean isRemoveFailed) {
		SqlTask<Boolean> task = new SqlTask<Boolean>() {
            @Override
            public Boolean doExecute() {
                if(isRemoveFailed) {
                    execSQL(DatabaseAgentImpl.SQL_DELETE_ALL_WDACTIVITIES_FAILED);
                    execSQL(DatabaseAgentImpl.SQL_DELETE_ALL_WDACTIVITIES_COMPLETED);
                    return execSQL(DatabaseAgentImpl.SQL_DELETE_ALL_WDACTIVITIES_OTHER);
                }
                return execSQL(SQL_DELETE_ALL_WDACTIVITIES);
            }
        };

        task.execute();
    }

    /**
     * Only type 6 is handled, marking the matching root row -5. Any other type does nothing.
     */
    @Override
	public void deleteWdActivitiesByDeviceFullPath(int type, final String deviceId, final String fullPath) {
        switch (type) {
        case 6:
            SqlTask<Boolean> task = new SqlTask<Boolean>() {
                @Override
                public Boolean doExecute() {
                    return execSQL(SQL_DELETE_WDACTIVITIES_BY_DEVICE_FULLPATH, deviceId, fullPath);
                }
                
            };
            task.execute();
            break;

        }

    }

    /**
     * Counts only root-level, ungrouped rows still in progress. Child rows of a running folder are
     * not counted.
     */
    @Override
    public int getWdActivityCountInProgress() {
        SqlTask<Integer> task = new SqlTask<Integer>() {
            @Override
            public Integer doExecute() {
                String sql = getSql(SQL_GET_ROOT_IN_PROGRESS, ActivityTable.COLUMES);
                Cursor c = rawQuery(sql);
                int result = 0;

                if (c != null && c.moveToFirst()) {
                    result = c.getInt(0);
                }
                return result;
            }
        };
        return task.execute();

    }

    @Override
    public int getWdActivitiesCount() {
        SqlTask<Integer> task = new SqlTask<Integer>() {
            @Override
            public Integer doExecute() {
                String sql = getSql(SQL_GET_WDACTIVITIES_COUNT, ActivityTable.COLUMES);
                Cursor c = rawQuery(sql);
                int result = 0;

                if (c != null && c.moveToFirst()) {
                    result = c.getInt(0);
                }
                return result;
            }
        };
        return task.execute();
    }

    /**
     * Rows are keyed by artist in a HashMap, so a later row with the same artist replaces an
     * earlier one. The list order follows the map, not musicIndex. For rows (A, index 1), (A,
     * index 2) and (B, index 3) the result has two entries, with A taken from index 2.
     */
    @Override
    public List<MusicInfo> getArtists() {
        SqlTask<List<MusicInfo>> task = new SqlTask<List<MusicInfo>>() {
            @Override
            public List<MusicInfo> doExecute() {

                List<MusicInfo> list = new ArrayList<MusicInfo>();
                String sql = getSql(SQL_GET_ARTIST_LIST, MusicInfoTable.COLUMES);
                Map<String, MusicInfo> artistHash = new HashMap<String, MusicInfo>();
                Cursor c = rawQuery(sql);
                if (c != null && c.moveToFirst()) {
                    do {
                        MusicInfo artist = new MusicInfo(c);
                        artistHash.put(c.getString(c.getColumnIndex("artist")), artist);
                    } while (c.moveToNext());
                }

                if (artistHash.size() > 0) {
                    for (MusicInfo a : artistHash.values()) {
                        list.add(a);
                    }
                }

                return list;
            }
        };
        return task.execute();
    }

    @Override
    public List<MusicInfo> getArtistChildren(final String artist) {
        SqlTask<List<MusicInfo>> task = new SqlTask<List<MusicInfo>>() {
            @Override
            public List<MusicInfo> doExecute() {

                List<MusicInfo> list = new ArrayList<MusicInfo>();
                String sql = getSql(SQL_GET_ARTIST_CHILDREN, MusicInfoTable.COLUMES);

                Cursor c = rawQuery(sql, artist);
                if (c != null && c.moveToFirst()) {
                    do {
                        MusicInfo object = new MusicInfo(c);
                        list.add(object);
                    } while (c.moveToNext());
                }

                return list;
            }
        };
        return task.execute();
    }

    /**
     * Deduplicated by album the same way, with the last row per album kept and the map's order
     * used.
     */
    @Override
    public List<MusicInfo> getAlbums() {
        SqlTask<List<MusicInfo>> task = new SqlTask<List<MusicInfo>>() {
            @Override
            public List<MusicInfo> doExecute() {
                List<MusicInfo> list = new ArrayList<MusicInfo>();
                String sql = getSql(SQL_GET_ALBUM_LIST, MusicInfoTable.COLUMES);
                Map<String, MusicInfo> albumHash = new HashMap<String, MusicInfo>();
                Cursor c = rawQuery(sql);
                if (c != null && c.moveToFirst()) {
                    do {
                        MusicInfo album = new MusicInfo(c);
                        albumHash.put(c.getString(c.getColumnIndex("album")), album);
                    } while (c.moveToNext());
                }

                if (albumHash.size() > 0) {
                    for (MusicInfo a : albumHash.values()) {
                        list.add(a);
                    }
                }
                return list;
            }
        };
        return task.execute();
    }

    @Override
    public List<MusicInfo> getAlbumChildren(final String album) {
        SqlTask<List<MusicInfo>> task = new SqlTask<List<MusicInfo>>() {
            @Override
            public List<MusicInfo> doExecute() {

                List<MusicInfo> list = new ArrayList<MusicInfo>();
                String sql = getSql(SQL_GET_ALBUM_CHILDREN, MusicInfoTable.COLUMES);

                Cursor c = rawQuery(sql, album);
                if (c != null && c.moveToFirst()) {
                    do {
                        MusicInfo object = new MusicInfo(c);
                        list.add(object);
                    } while (c.moveToNext());
                }

                return list;
            }
        };
        return task.execute();
    }

    @Override
    public void clearMusicInfo() {
        SqlTask<Object> task = new SqlTask<Object>() {
            @Override
            public Object doExecute() {
                db.delete("MusicInfo", null, null);
                return null;
            }
        };
        task.execute();
    }

    @Override
    public MusicInfo getMusicInfoById(final String id) {
        SqlTask<MusicInfo> task = new SqlTask<MusicInfo>() {
            @Override
            public MusicInfo doExecute() {
                String sql = getSql(SQL_GET_MUSICINFO_BY_ID, MusicInfoTable.COLUMES);
                Cursor c = rawQuery(sql, id);
                if (c != null && c.moveToFirst()) {
                    return new MusicInfo(c);
                }
                return null;
            }
        };

        return task.execute();
    }

    @Override
    public List<WdActivity> getWdActivityListByGroupId(final String groupId) {
        SqlTask<List<WdActivity>> task = new SqlTask<List<WdActivity>>() {
            @Override
            public List<WdActivity> doExecute() {
                List<WdActivity> list = new ArrayList<WdActivity>();
                String sql = getSql(SQL_GET_WDACTIVITY_LIST_BY_GROUP_ID, ActivityTable.COLUMES);
                Cursor c = rawQuery(sql, groupId);
                if (c != null && c.moveToFirst()) {
                    do {
                        WdActivity activity = new WdActivity(c);
                        activity.mDatabaseAgent = DatabaseAgentImpl.this;
                        list.add(activity);
                    } while (c.moveToNext());
                }
                return list;
            }
        };
        return task.execute();
    }

    /**
     * A null parent means the top level, "root".
     */
    @Override
    public List<WdActivity> getWdActivityList(final String parentId) {
        SqlTask<List<WdActivity>> task = new SqlTask<List<WdActivity>>() {
            @Override
            public List<WdActivity> doExecute() {
                List<WdActivity> list = new ArrayList<WdActivity>();
                String id = parentId;
                if (id == null) {
                    id = "root";
                }

                String sql = getSql(SQL_GET_WDACTIVITY_LIST, ActivityTable.COLUMES);
                Cursor c = rawQuery(sql, id);
                if (c != null && c.moveToFirst()) {
                    do {
                        WdActivity activity = new WdActivity(c);
                        activity.mDatabaseAgent = DatabaseAgentImpl.this;
                        list.add(activity);
                    } while (c.moveToNext());
                }
                return list;
            }
        };
        return task.execute();
    }
    
    @Override
    public List<WdActivity> getDownloadsList(final String parentId) {
        SqlTask<List<WdActivity>> task = new SqlTask<List<WdActivity>>() {
            @Override
            public List<WdActivity> doExecute() {
                List<WdActivity> list = new ArrayList<WdActivity>();
                String id = parentId;
                if (id == null) {
                    id = "root";
                }

                String sql = getSql(SQL_GET_WDLOCAL_LIST, ActivityTable.COLUMES);
                Cursor c = rawQuery(sql, id);
                if (c != null && c.moveToFirst()) {
                    do {
                        WdActivity activity = new WdActivity(c);
                        activity.mDatabaseAgent = DatabaseAgentImpl.this;
                        list.add(activity);
                    } while (c.moveToNext());
                }
                return list;
            }
        };
        return task.execute();
    }

    
    @Override
    public List<WdActivity> getSharedList(final String parentId, final String deviceId) {
        SqlTask<List<WdActivity>> task = new SqlTask<List<WdActivity>>() {
            @Override
            public List<WdActivity> doExecute() {
                List<WdActivity> list = new ArrayList<WdActivity>();
                String id = parentId;
                if (id == null) {
                    id = "root";
                }

                String sql = getSql(SQL_GET_SHARED_LIST, ActivityTable.COLUMES);
                Cursor c = rawQuery(sql, id, deviceId);
                if (c != null && c.moveToFirst()) {
                    do {
                        WdActivity activity = new WdActivity(c);
                        activity.mDatabaseAgent = DatabaseAgentImpl.this;
                        list.add(activity);
                    } while (c.moveToNext());
                }
                return list;
            }
        };
        return task.execute();
    }
    
    @Override
    public boolean deleteSharedList(final String parentId, final String deviceId) {
        SqlTask<Boolean> task = new SqlTask<Boolean>() {
            @Override
            protected Boolean doExecute() {
                return execSQL(SQL_DELETE_SHARED_FILE_LIST, parentId, deviceId);
            }
        };
        return task.execute();
    }    

    /**
     * The dispatcher it calls runs each type-specific lookup as its own SqlTask inside this one.
     */
    @Override
    public WdActivity getWdActivity(final WdActivity wdActivity) {
        SqlTask<WdActivity> task = new SqlTask<WdActivity>() {
            @Override
            public WdActivity doExecute() {
                return getWdActivity(this, wdActivity);
            }
        };
        return task.execute();
    }

    /**
     * Matches any type by downloadPath and returns only the first row.
     */
    @Override
    public WdActivity getWdActivityByDownloadPath(final String key) {
        SqlTask<WdActivity> task = new SqlTask<WdActivity>() {
            @Override
            public WdActivity doExecute() {
                if (TextUtils.isEmpty(key)) {
                    return null;
                }

                WdActivity activity = null;
                String sql = getSql(SQL_GET_WDACTIVITY_BY_DOWNLOAD_PATH, ActivityTable.COLUMES);
                Cursor c = rawQuery(sql, key);
                if (c != null && c.moveToFirst()) {
                    activity = new WdActivity(c);
                    activity.mDatabaseAgent = DatabaseAgentImpl.this;
                }
                return activity;
            }
        };
        return task.execute();
    }

    @Override
    public WdActivity getWdActivityDownload(final String deviceId, final String downloadPath) {
        SqlTask<WdActivity> task = new SqlTask<WdActivity>() {
            @Override
            public WdActivity doExecute() {
                if (TextUtils.isEmpty(downloadPath)) {
                    return null;
                }

                WdActivity activity = null;
                String sql = getSql(SQL_GET_WDACTIVITY_DOWNLOAD, ActivityTable.COLUMES);
                Cursor c = rawQuery(sql, deviceId, downloadPath);
                if (c != null && c.moveToFirst()) {
                    activity = new WdActivity(c);
                    activity.mDatabaseAgent = DatabaseAgentImpl.this;
                }
                return activity;
            }
        };
        return task.execute();
    }
    
    @Override
    public WdActivity getWdActivitySaveAs(final String deviceId, final String fullPath, final String downloadPath) {
        SqlTask<WdActivity> task = new SqlTask<WdActivity>() {
            @Override
            public WdActivity doExecute() {
                if (TextUtils.isEmpty(downloadPath)) {
                    return null;
                }

                WdActivity activity = null;
                String sql = getSql(SQL_GET_WDACTIVITY_SAVE_AS, ActivityTable.COLUMES);
                Cursor c = rawQuery(sql, deviceId, fullPath,downloadPath);
                if (c != null && c.moveToFirst()) {
                    activity = new WdActivity(c);
                    activity.mDatabaseAgent = DatabaseAgentImpl.this;
                }
                return activity;
            }
        };
        return task.execute();
    }

    @Override
    public WdActivity getWdActivityUpload(final String uploadDeviceId, final String downloadPath, final String uploadPath) {
        SqlTask<WdActivity> task = new SqlTask<WdActivity>() {
            @Override
            public WdActivity doExecute() {
                if (TextUtils.isEmpty(uploadDeviceId) || TextUtils.isEmpty(downloadPath) || TextUtils.isEmpty(uploadPath)) {
                    return null;
                }
                WdActivity activity = null;
                String sql = getSql(SQL_GET_WDACTIVITY_UPLOAD, ActivityTable.COLUMES);
                Cursor c = rawQuery(sql, uploadDeviceId, downloadPath, uploadPath);
                if (c != null && c.moveToFirst()) {
                    activity = new WdActivity(c);
                    activity.mDatabaseAgent = DatabaseAgentImpl.this;
                }
                return activity;
            }
        };
        return task.execute();
    }

    @Override
    public WdActivity getWdActivityMove(final String deviceId, final String uploadDeviceId, final String fullPath, final String uploadPath) {
        SqlTask<WdActivity> task = new SqlTask<WdActivity>() {
            @Override
            public WdActivity doExecute() {
                if (TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(uploadDeviceId) || TextUtils.isEmpty(fullPath) || TextUtils.isEmpty(uploadPath)) {
                    return null;
                }
                WdActivity activity = null;
                String sql = getSql(SQL_GET_WDACTIVITY_MOVE, ActivityTable.COLUMES);
                Cursor c = rawQuery(sql, deviceId, uploadDeviceId, fullPath, uploadPath);
                if (c != null && c.moveToFirst()) {
                    activity = new WdActivity(c);
                    activity.mDatabaseAgent = DatabaseAgentImpl.this;
                }
                return activity;
            }
        };
        return task.execute();
    }

    @Override
    public WdActivity getWdActivityCopy(final String deviceId, final String uploadDeviceId, final String fullPath, final String uploadPath) {
        SqlTask<WdActivity> task = new SqlTask<WdActivity>() {
            @Override
            public WdActivity doExecute() {
                if (TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(uploadDeviceId) || TextUtils.isEmpty(fullPath) || TextUtils.isEmpty(uploadPath)) {
                    return null;
                }
                WdActivity activity = null;
                String sql = getSql(SQL_GET_WDACTIVITY_COPY, ActivityTable.COLUMES);
                Cursor c = rawQuery(sql, deviceId, uploadDeviceId, fullPath, uploadPath);
                if (c != null && c.moveToFirst()) {
                    activity = new WdActivity(c);
                    activity.mDatabaseAgent = DatabaseAgentImpl.this;
                }
                return activity;
            }
        };
        return task.execute();
    }

    @Override
	public WdActivity getWdActivityRename(final String deviceId, final String fullPath, final String uploadPath) {
		SqlTask<WdActivity> task = new SqlTask<WdActivity>() {
			@Override
			public WdActivity doExecute() {
				if (TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(fullPath) || TextUtils.isEmpty(uploadPath)) {
					return null;
				}
				WdActivity activity = null;
				String sql = getSql(SQL_GET_WDACTIVITY_RENAME, ActivityTable.COLUMES);
				Cursor c = rawQuery(sql, deviceId, fullPath, uploadPath);
				if (c != null && c.moveToFirst()) {
					activity = new WdActivity(c);
					activity.mDatabaseAgent = DatabaseAgentImpl.this;
				}
				return activity;
			}
		};
		return task.execute();
	}

    @Override
	public WdActivity getWdActivityView(final String downloadPath) {
		SqlTask<WdActivity> task = new SqlTask<WdActivity>() {
			@Override
			public WdActivity doExecute() {
				if (TextUtils.isEmpty(downloadPath)) {
					return null;
				}
				WdActivity activity = null;
				String sql = getSql(SQL_GET_WDACTIVITY_VIEW, ActivityTable.COLUMES);
				Cursor c = rawQuery(sql, downloadPath);
				if (c != null && c.moveToFirst()) {
					activity = new WdActivity(c);
					activity.mDatabaseAgent = DatabaseAgentImpl.this;
				}
				return activity;
			}
		};
		return task.execute();
	}
    
    @Override
	public WdActivity getWdActivityDelete(final String deviceId, final String fullPath) {
		SqlTask<WdActivity> task = new SqlTask<WdActivity>() {
			@Override
			public WdActivity doExecute() {
				if (TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(fullPath)) {
					return null;
				}
				WdActivity activity = null;
				String sql = getSql(SQL_GET_WDACTIVITY_DELETE, ActivityTable.COLUMES);
				Cursor c = rawQuery(sql, deviceId, fullPath);
				if (c != null && c.moveToFirst()) {
					activity = new WdActivity(c);
					activity.mDatabaseAgent = DatabaseAgentImpl.this;
				}
				return activity;
			}
		};
		return task.execute();
	}

	@Override
	public WdActivity getWdActivityEMail(final String deviceId, final String fullPath) {
		SqlTask<WdActivity> task = new SqlTask<WdActivity>() {
			@Override
			public WdActivity doExecute() {
				if (TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(fullPath)) {
					return null;
				}
				WdActivity activity = null;
				String sql = getSql(SQL_GET_WDACTIVITY_EMAIL, ActivityTable.COLUMES);
				Cursor c = rawQuery(sql, deviceId, fullPath);
				if (c != null && c.moveToFirst()) {
					activity = new WdActivity(c);
					activity.mDatabaseAgent = DatabaseAgentImpl.this;
				}
				return activity;
			}
		};
		return task.execute();
	}

	@Override
	public WdActivity getWdActivityShare(final String deviceId, final String fullPath) {
		SqlTask<WdActivity> task = new SqlTask<WdActivity>() {
			@Override
			public WdActivity doExecute() {
				if (TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(fullPath)) {
					return null;
				}
				WdActivity activity = null;
				String sql = getSql(SQL_GET_WDACTIVITY_SHARE, ActivityTable.COLUMES);
				Cursor c = rawQuery(sql, deviceId, fullPath);
				if (c != null && c.moveToFirst()) {
					activity = new WdActivity(c);
					activity.mDatabaseAgent = DatabaseAgentImpl.this;
				}
				return activity;
			}
		};
		return task.execute();
	}
    
    @Override
    public WdActivity getWdActivityNewFolder(final String deviceId, final String fullPath) {
        SqlTask<WdActivity> task = new SqlTask<WdActivity>() {
            @Override
            public WdActivity doExecute() {
                if (TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(fullPath)) {
                    return null;
                }
                WdActivity activity = null;
                String sql = getSql(SQL_GET_WDACTIVITY_NEW_FOLDER, ActivityTable.COLUMES);
                Cursor c = rawQuery(sql, deviceId, fullPath);
                if (c != null && c.moveToFirst()) {
                    activity = new WdActivity(c);
                    activity.mDatabaseAgent = DatabaseAgentImpl.this;
                }
                return activity;
            }
        };
        return task.execute();
    }

    /**
     * Searches every local device record for a finished Download row with this path.
     */
    @Override
    public WdActivity getWdActivityLocal(final String downloadPath) {
        SqlTask<WdActivity> task = new SqlTask<WdActivity>() {
            @Override
            public WdActivity doExecute() {
                if (TextUtils.isEmpty(downloadPath)) {
                    return null;
                }
                WdActivity activity = null;
                String sql = getSql(SQL_GET_WDACTIVITY_LOCAL, ActivityTable.COLUMES);
                Cursor c = rawQuery(sql, "Local%", downloadPath);
                if (c != null && c.moveToFirst()) {
                    activity = new WdActivity(c);
                    activity.mDatabaseAgent = DatabaseAgentImpl.this;
                }
                return activity;
            }
        };
        return task.execute();
    }

    /**
     * Compares activityType case-insensitively and checks the key fields each type needs before
     * querying. Unknown types return null. For Delete, EMail, Share and New folder only deviceId
     * is checked here, and an empty fullPath makes the called lookup return null.
     */
    private WdActivity getWdActivity(SqlTask<?> task, WdActivity wdActivity) {
        WdActivity activity = null;
        if (wdActivity == null || TextUtils.isEmpty(wdActivity.activityType)) {
            return activity;
        }

        if (wdActivity.activityType.equalsIgnoreCase("Download")) {
            if (TextUtils.isEmpty(wdActivity.deviceId) || TextUtils.isEmpty(wdActivity.downloadPath)) {
                return activity;
            }
            activity = getWdActivityDownload(wdActivity.deviceId, wdActivity.downloadPath);
        } else if (wdActivity.activityType.equalsIgnoreCase("Upload")) {
            if (TextUtils.isEmpty(wdActivity.uploadDeviceId) || TextUtils.isEmpty(wdActivity.downloadPath)
                    || TextUtils.isEmpty(wdActivity.uploadPath)) {
                return activity;
            }
            activity = getWdActivityUpload(wdActivity.uploadDeviceId, wdActivity.downloadPath, wdActivity.uploadPath);
        } else if (wdActivity.activityType.equalsIgnoreCase("Cut")) {
            if (TextUtils.isEmpty(wdActivity.deviceId) || TextUtils.isEmpty(wdActivity.uploadDeviceId)
                    || TextUtils.isEmpty(wdActivity.fullPath) || TextUtils.isEmpty(wdActivity.uploadPath)) {
                return activity;
            }
            activity = getWdActivityMove(wdActivity.deviceId, wdActivity.uploadDeviceId, wdActivity.fullPath,
                    wdActivity.uploadPath);
        } else if (wdActivity.activityType.equalsIgnoreCase("Copy")) {
            // uploadDeviceId is not checked here, but getWdActivityCopy returns null when it is
            // empty.
            if (TextUtils.isEmpty(wdActivity.deviceId) || TextUtils.isEmpty(wdActivity.fullPath)
                    || TextUtils.isEmpty(wdActivity.uploadPath)) {
                return activity;
            }
            activity = getWdActivityCopy(wdActivity.deviceId, wdActivity.uploadDeviceId, wdActivity.fullPath,
                    wdActivity.uploadPath);
        } else if (wdActivity.activityType.equalsIgnoreCase("Rename")) {
			if (TextUtils.isEmpty(wdActivity.deviceId) || TextUtils.isEmpty(wdActivity.fullPath)
					|| TextUtils.isEmpty(wdActivity.uploadPath)) {
				return activity;
			}
			activity = getWdActivityRename(wdActivity.deviceId, wdActivity.fullPath, wdActivity.uploadPath);
		} else if (wdActivity.activityType.equalsIgnoreCase("View")) {
            if (TextUtils.isEmpty(wdActivity.downloadPath)) {
                return activity;
            }
            activity = getWdActivityView(wdActivity.downloadPath);
        } else if (wdActivity.activityType.equalsIgnoreCase("Delete")) {
            if (TextUtils.isEmpty(wdActivity.deviceId)) {
                return activity;
            }
            activity = getWdActivityDelete(wdActivity.deviceId, wdActivity.fullPath);
        } else if (wdActivity.activityType.equalsIgnoreCase("EMail")) {
            if (TextUtils.isEmpty(wdActivity.deviceId)) {
                return activity;
            }
            activity = getWdActivityEMail(wdActivity.deviceId, wdActivity.fullPath);
        } else if (wdActivity.activityType.equalsIgnoreCase("Share")) {
            if (TextUtils.isEmpty(wdActivity.deviceId)) {
                return activity;
            }
            activity = getWdActivityShare(wdActivity.deviceId, wdActivity.fullPath);
        } else if (wdActivity.activityType.equalsIgnoreCase("New folder")) {
            if (TextUtils.isEmpty(wdActivity.deviceId)) {
                return activity;
            }
            activity = getWdActivityNewFolder(wdActivity.deviceId, wdActivity.fullPath);
        }
        
        
        return activity;
    }

    /**
     * Returns null, not an empty list, when the chunk or any of its four text key fields is null.
     * modifiedDate and size are bound as decimal strings.
     */
    @Override
    public List<WdChunk> getWdChunks(final WdChunk wdChunk) {
        SqlTask<List<WdChunk>> task = new SqlTask<List<WdChunk>>() {
            @Override
            public List<WdChunk> doExecute() {
                if (wdChunk == null || wdChunk.deviceUserId == null || wdChunk.deviceUserAuth == null || wdChunk.fullPath == null
                        || wdChunk.uploadPath == null) {
                    return null;
                }

                List<WdChunk> list = new ArrayList<WdChunk>();
                String sql = getSql(SQL_GET_WDCHUNK_LIST, WdChunkTable.COLUMES);
                Cursor c = rawQuery(sql, wdChunk.deviceUserId, wdChunk.deviceUserAuth, wdChunk.fullPath,
                        wdChunk.uploadPath, String.valueOf(wdChunk.modifiedDate), String.valueOf(wdChunk.size));
                if (c != null && c.moveToFirst()) {
                    do {
                        WdChunk chunk = new WdChunk(c);
                        list.add(chunk);
                    } while (c.moveToNext());
                }
                return list;
            }
        };

        return task.execute();
    }

   /**
    * With any key field missing it does nothing and reports nothing.
    */
   @Override
   public void deleteWdChunks(final WdChunk wdChunk) {
       if (wdChunk != null && wdChunk.deviceUserId != null && wdChunk.deviceUserAuth != null
                && wdChunk.fullPath != null && wdChunk.uploadPath != null) {
           SqlTask<Boolean> task = new SqlTask<Boolean>() {
               @Override
               public Boolean doExecute() {
                   return execSQL(
                           SQL_DELETE_WDCHUNKS,
                           wdChunk.deviceUserId,
                           wdChunk.deviceUserAuth,
                           wdChunk.fullPath,
                           wdChunk.uploadPath,
                           String.valueOf(wdChunk.modifiedDate),
                           String.valueOf(wdChunk.size));
               }
           };
           task.execute();
       }
    }

    /**
     * Depth-first: each direct child is marked CANCELED and saved, and folders recurse into their
     * own children, so recursion depth follows folder depth. The return value is false whatever
     * happens.
     */
    @Override
    public boolean cancelAllChildren(WdActivity cloudItem) {
        List<WdActivity> children = getFolderChildrenById(cloudItem.getDevice(), cloudItem.id);
        for (WdActivity child : children) {
            child.status = GlobalConstant.WdActivityStatus.CANCELED;
            update(child);
            if (child.isFolder) {
                cancelAllChildren(child);
            }
        }
        return false;
    }
    
    @Override
    public List<DeviceUpgradeInfo> getAllDeviceUpgradeInfo() {
        SqlTask<List<DeviceUpgradeInfo>> task = new SqlTask<List<DeviceUpgradeInfo>>() {
            @Override
            public List<DeviceUpgradeInfo> doExecute() {
                List<DeviceUpgradeInfo> list = new ArrayList<DeviceUpgradeInfo>();
                String sql = getSql(SQL_GET_ALL_DEVICEUPGRADEINFO, DeviceUpgradeInfoTable.COLUMES);
                Cursor c = rawQuery(sql);

                if (c != null && c.moveToFirst()) {
                    do {
                        DeviceUpgradeInfo item = new DeviceUpgradeInfo(c);
                        list.add(item);
                    } while (c.moveToNext());
                }

                return list;
            }
        };

        return task.execute();
    }

    /**
     * The argument is matched against the id column of DeviceUpgradeInfo.
     */
    @Override
    public DeviceUpgradeInfo getDeviceUpgradeInfoById(final String deviceId) {
        SqlTask<DeviceUpgradeInfo> task = new SqlTask<DeviceUpgradeInfo>() {
            @Override
            public DeviceUpgradeInfo doExecute() {
                String sql = getSql(SQL_GET_DEVICEUPGRADEINFO_BY_ID, DeviceUpgradeInfoTable.COLUMES);
                Cursor c = rawQuery(sql, deviceId);

                if (c != null && c.moveToFirst()) {
                    return new DeviceUpgradeInfo(c);
                }

                return null;
            }
        };

        return task.execute();
    }

    /**
     * lastCheckTime is boxed with Long.valueOf because execSQL takes its arguments as objects.
     */
    @Override
	public boolean updateDeviceUpgradeInfo(final DeviceUpgradeInfo info) {
		SqlTask<Boolean> task = new SqlTask<Boolean>() {
			@Override
			public Boolean doExecute() {
				return execSQL(SQL_UPDATE_DEVICEUPGRADEINFO, info.mName, Long.valueOf(info.mLastCheckTime), info.mDeclineCheck,
						info.mFirmwareVersion, info.id);
			}
		};
		return task.execute();
	}

	/**
	 * Returns true whether or not a row was deleted.
	 */
	@Override
	public boolean deleteDeviceUpgradeInfo(final String id) {
		SqlTask<Boolean> task = new SqlTask<Boolean>() {

			@Override
			public Boolean doExecute() {
				execSQL(SQL_DELETE_DEVICEUPGRADEINFO_BY_ID, id);
				return true;
			}

		};
		return task.execute();
    }

    /**
     * Works on a database the caller passes in rather than through a task. SQLite identifiers
     * ignore case, so Sqlite_master names the schema table. The name is trimmed, and any exception
     * is swallowed and reported as false.
     */
    public boolean isTableExist(SQLiteDatabase db, String tableName) {
        boolean isTableExist = false;
        if (tableName == null || db == null) {
            return false;
        }
        try {
            Cursor cursor = db.rawQuery("select count(*) as c from Sqlite_master  where type ='table' and name =? ",
                    new String[] { tableName.trim() });
            if (cursor.moveToNext()) {
                int count = cursor.getInt(0);
                if (count > 0) {
                    isTableExist = true;
                }
            }
            cursor.close();

        } catch (Exception e) {
        }

        return isTableExist;
    }

    /**
     * Keeps devices flagged emailAccount 'true' whose type resolves. Unlike getAllDevices, cloud
     * storage devices are not filtered out.
     */
    @Override
    public List<Device> getAllEmailDevices() {
        SqlTask<List<Device>> task = new SqlTask<List<Device>>() {
            @Override
            public List<Device> doExecute() {
                List<Device> list = new ArrayList<Device>();
                String sql = getSql(SQL_GET_ALL_EMAIL_DEVICES, DeviceTable.COLUMES);
                Cursor c = rawQuery(sql);

                if (c != null && c.moveToFirst()) {
                    do {
                        Device device = new Device(c);
                        device.mDatabaseAgent = DatabaseAgentImpl.this;
                        device.deviceType = getDeviceTypeById(this, device.deviceTypeId);
                        if (device.deviceType == null && device.orionDeviceTypeId > 0) {
                            device.deviceType = getDeviceTypeByTypeId(this, device.orionDeviceTypeId);
                        }
                        if (device.deviceType != null ) {
                            list.add(device);
                        }

                    } while (c.moveToNext());
                }

                return list;
            }
        };
        return task.execute();
    }
    
    /**
     * Runs db.rawQuery with an explicit argument array and returns true when at least one row
     * matches.
     */
    @Override
    public boolean isWdActivityExist(final String deviceid, final String uploadDeviceId, final String WdActivityType, final String fullPath) {
        SqlTask<Boolean> task = new SqlTask<Boolean>() {
            @Override
            public Boolean doExecute() {
                boolean result = false;
                String sql = SQL_GET_UPLOADED_WDACTIVITY_BY_FULLPATH;
                Cursor c = db.rawQuery(sql, new String[] { deviceid, uploadDeviceId, WdActivityType, fullPath });
                if (c != null && c.moveToFirst()) {
                    if (c.getInt(0) > 0) {
                        result = true;
                    }
                    c.close();
                }
                return result;
            }
        };
        return task.execute();
    }
}
