/*
 * Loads media listings from a storage device's metadata REST service and downloads thumbnails and
 * full images for the photo viewer. Each listing method follows the same steps: check
 * connectivity, reuse or expire a JSON file cached under the download directory, otherwise fetch
 * the listing through an anonymous RetryTask and save it to that file, then parse the JSON into
 * WdFileMedia items inside a ReleasableList. getFolders and getFiles are the public entry points,
 * and each picks one of the private fetchers by its grouping arguments. getArtistFolders also
 * records paging state in two fields, which callers read back through the accessors to request the
 * next page. The cache helpers moreThan30Days, deleteFileSet and inStream2String are shared by all
 * the listing methods.
 */
package com.selrovik.wd2go.core.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.UrlConstant;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.core.MediaAgent;
import com.selrovik.wd2go.core.OrionDeviceAgent;
import com.selrovik.wd2go.core.ReleasableList;
import com.selrovik.wd2go.http.WdHttpClient;
import com.selrovik.wd2go.http.WdHttpResponse;
import com.selrovik.wd2go.media.model.WdFileMedia;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.photoviewer.data.DecodeUtils;
import com.selrovik.wd2go.photoviewer.util.ThreadPool;
import com.selrovik.wd2go.util.FileUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.MimeTypeUtils;
import com.selrovik.wd2go.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The cache, network and database managers used below (mCacheManager, mNetworkManager,
 * mDatabaseAgent) are fields this class does not declare itself. Every listing method reads and
 * writes cache files in the directory returned by mCacheManager.getDownloadDir().
 */
public class MediaAgentImpl extends Orion35GDeviceAgentImpl implements MediaAgent {

    /**
     * Log tag shared by every method here, including the anonymous RetryTask subclasses.
     */
    private static final String tag = Log.getTag(MediaAgentImpl.class);
    
    /**
     * Used only by getTitleForUnknownMediaGroup to load string resources, so it must be set before
     * any listing contains a group with a null or empty name.
     */
    private WdFilesApplication mContext;
    
    /**
     * Evaluates to 720 (30 × 24), the expiry window counted in hours. It appears only in the
     * expiry log message, next to the cache file's age in hours; the expiry check itself is done
     * in days by moreThan30Days.
     */
    public static final long day30 = 30*24;
    
    /**
     * Leaves mContext null, so a listing that reaches getTitleForUnknownMediaGroup through an
     * instance built this way throws a NullPointerException.
     */
    public MediaAgentImpl() {}
    
    /**
     * Passes the application to the superclass and also keeps it locally for resource lookups.
     */
    public MediaAgentImpl(WdFilesApplication context) {
        super(context);
        mContext = context;
    }
    
    /**
     * Row offset for the next artist page. getArtistFolders sets it to offset + count after each
     * full page, and callers read it back through getArtistFolderFromCount.
     */
    private int artistFolderFromCount = 0;
    
    /**
     * True once getArtistFolders gets back fewer groups than it asked for, which marks the last
     * page. It stays true until resetArtistFolderFreeze is called or a later full page clears it.
     */
    private boolean isArtistFolderFreeze = false;

    /**
     * Lists group folders such as artists, albums or folders. It goes to
     * getMediaGroupsWithSubgroup only when a subgroup is given without a group name. Otherwise it
     * calls getMediaGroups with the group name URL-encoded, so that spaces and symbols survive
     * inside the query string. Any failure, including an encoding error, comes back as a
     * ResponseException.
     */
    @Override
    public ReleasableList<WdFileMedia> getFolders(String name, boolean refresh,
            Device device, String path, String type, String groupBy,
            String subGroup, String groupName, String order, int offset,
            int count) throws ResponseException {
        try {
            ReleasableList<WdFileMedia> list;
            // Example: subGroup "album" with groupName null lists every group/subgroup pair and
            // merges duplicate names. The same subGroup with groupName "Jazz" lists only the
            // subgroups inside that group.
            if (subGroup != null && groupName == null) {
                list = this.getMediaGroupsWithSubgroup(name, refresh, device, path, type, groupBy, subGroup, groupName, order, offset, count);
            } else {
                // The group name is encoded here because getMediaGroups places it into the URL as
                // it is. A null group name is passed through unchanged.
                list = this.getMediaGroups(name, refresh, device, path, type, groupBy, subGroup, groupName != null ? URLEncoder.encode(groupName,"UTF-8") : groupName, order, offset, count);
            }
            return list;
        } catch (Exception e) {
            throw new ResponseException(e);
        }
    }
    
    /**
     * Fetches one page of groups in the same way as getMediaGroupsWithSubgroup and merges repeated
     * group names into a single folder. It then updates artistFolderFromCount and
     * isArtistFolderFreeze so the caller knows where the next page starts. The result is empty
     * when there is no device, no connectivity, no credentials or no usable JSON.
     */
    @Override
    public ReleasableList<WdFileMedia> getArtistFolders(String name,
            boolean refresh, Device device, String path, String type,
            String groupBy, String subGroup, String order, int offset,
            int count) throws ResponseException {
        ReleasableList<WdFileMedia> list;
        JSONArray jarray ;
        try {
            // A LinkedHashMap keeps the folders in the order the server first returns each name,
            // while still letting a repeated name be found in constant time.
            HashMap<String, WdFileMedia> folderMap = new LinkedHashMap<String, WdFileMedia>();
            // mNetworkManager is dereferenced here before the null check on the next lines, so it
            // must already be set when this method runs.
            if (device == null || !mNetworkManager.hasConnectivity()) {
                list = new ArrayReleasableList<WdFileMedia>("/");
                return list;
            }
            if(this.mNetworkManager != null) {
                setNetworkManager(this.mNetworkManager);
            }
            
            WdHttpResponse response = null;
            try {
                // path1 stays null when external storage is unavailable. In that case nothing is
                // cached and the response body is read directly from the response.
                File path1 = null;
                if (mCacheManager.isExternalStorageAvailable()) {
                    File parentPath = mCacheManager.getDownloadDir();
                    // The cache file name is the caller's name plus ".json", so callers must pass
                    // a distinct name for each query and page. Otherwise different listings would
                    // share one file.
                    path1 = new File(parentPath, name + ".json");

                    // A cached file aged 30 days or more is handled as if the caller had asked for
                    // a refresh, so the next step deletes it and the listing is fetched again.
                    if (path1.exists() && !refresh && moreThan30Days(path1)) {
                        Log.i(tag, "expire content from cache:"
                                + path1.getAbsolutePath());
                        Log.i(tag, String.format("expire content from cache:current=%d lastModi=%d, minus=%d, day30=%d", System.currentTimeMillis(), path1.lastModified(), (System.currentTimeMillis()-path1.lastModified())/(60* 60*1000),day30));
                        refresh = true;
                    }

                    // On refresh, the file and every sibling file with the same name prefix are
                    // removed (see deleteFileSet), so that stale pages of the same listing are not
                    // mixed with new ones.
                    if (path1.exists() && refresh) {
                        path1.delete();
                        Log.i(tag, "delete content from cache:"
                                + path1.getAbsolutePath());
                        // delete all the json sample
                        deleteFileSet(path1.getName());
                    }
                }
                String str = null;
                // A surviving cache file is used as it is; the network is contacted only when no
                // cache file exists.
                if ((path1 != null) && path1.exists()) {
                    InputStream in = new BufferedInputStream(new FileInputStream(
                            path1));
                    str = inStream2String(in);
                    Log.i(tag, "get content from cache:"
                            + path1.getAbsolutePath());
                } else {

                    // The anonymous RetryTask builds the request inside doExecute from the server
                    // address it is handed, and execute() returns its response. doExecute returns
                    // null when the device has no user id or auth token, and that null is handled
                    // just below.
                    response = new RetryTask(device) {

                        @Override
                        public WdHttpResponse doExecute(WdHttpClient httpClient,
                                Device device, String servAddr, boolean retry)
                                throws IOException {
                            if (device.deviceUserId == null
                                    || device.deviceUserAuth == null) {
                                return null;
                            }
                            // The same value is used for both the connection timeout and the
                            // socket read timeout on this client.
                            int timeout = 30000;
                            String url = UrlConstant.appendAuth(
                                    UrlConstant.format("%s/api/1.0/rest/metadb_group%s?category=%s&group_by=%s&subgroup_by=%s&order=%s&row_offset=%s&row_count=%s&format=${FORMAT}",
                                    servAddr, UrlConstant.encodePath(path),
                                    type, groupBy, subGroup, order, String.valueOf(offset), String.valueOf(count)), device.deviceUserId,
                                    device.deviceUserAuth);
                            httpClient.setConnectionTimeout(timeout);
                            httpClient.setSoTimeout(timeout);
                            return httpClient.executeGet(url, null, retry);
                        }
                    }.execute();

                    // A null response, for example when credentials are missing, gives an empty
                    // list instead of an error.
                    if (response == null ) {
                        return new ArrayReleasableList<WdFileMedia>("/");
                    }
                    // Checks the HTTP status for this connection type and device type.
                    // ResponseException is rethrown unchanged by the catch block below, so any
                    // ResponseException this call raises reaches the caller as it is.
                    response.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
                    if (response.isSuccess()) {
                        // The body is written to the cache file first and then read back from that
                        // file. This way the cached copy and the parsed text are the same bytes,
                        // and the next call can be served from the cache.
                        if (path1 != null) {
                            InputStream in = response.getInputStream();
                            FileUtils.saveToFile(in, path1);
                            in.close();
                            Log.i(tag, "put content from cache:" + path1.getAbsolutePath());
                            InputStream in1 = new BufferedInputStream(new FileInputStream( path1));
                            str = inStream2String(in1);
                        } else {
                            str = response.getSimpleString();
                        }
                    }

                }
                
                // A non-success status leaves str null, so the caller gets an empty list rather
                // than an exception.
                if (str == null) {
                    return new ArrayReleasableList<WdFileMedia>("/");
                } else {
                    if (TextUtils.isEmpty(str)) {
                        Log.w(tag, "JSON string is null!");
                        return new ArrayReleasableList<WdFileMedia>("/");
                    } else {
                        if (Log.DEBUG.get()) {
                            Log.d(tag, "JSON: " + str);
                        }
                    }
                    JSONObject json = null;
                    // The expected shape is {"db_group":{"groups":{"group":[...]}}}. If any of
                    // these keys is missing, getJSONObject throws, and the outer catch turns that
                    // into a ResponseException.
                    json = new JSONObject(str)
                            .getJSONObject("db_group").getJSONObject("groups");
                    
                    if (json == null) return new ArrayReleasableList<WdFileMedia>("/");
                    jarray = json.getJSONArray("group");
                    if (jarray == null) return new ArrayReleasableList<WdFileMedia>("/");
                    
                    // Worked example: offset 0 and count 50. If 50 groups come back, the freeze
                    // flag stays false and artistFolderFromCount becomes 50 for the next request.
                    // If only 30 come back, the freeze flag becomes true and artistFolderFromCount
                    // keeps its previous value.
                    this.isArtistFolderFreeze = count > jarray.length();
                    if(!this.isArtistFolderFreeze){
                    	this.artistFolderFromCount = offset + count;
                    }
                    
                    // An empty group array is not kept in the cache, so the next call asks the
                    // server again instead of reusing an empty result.
                    if (jarray.length() == 0) {
                        if (path1 != null && path1.exists()) {
                            path1.delete();
                        }
                    }
                    
                    for (int i = 0; i < jarray.length(); i++) {
                        JSONObject tmp = jarray.getJSONObject(i);
                        
                        // Entries without a name key cannot be keyed or titled, so they are
                        // dropped.
                        if (!tmp.has("name")) {
                            continue;
                        }
                        String groupValue = new String();
                        WdFileMedia wdFileMedia = new WdFileMedia();
                        
                        // A JSON null name is stored under the key "@NULL", so that all unnamed
                        // entries merge into one folder with a localized "unknown" title.
                        if(tmp.isNull("name")) {
                            groupValue = "@NULL";
                            wdFileMedia.setDisplayName(this.getTitleForUnknownMediaGroup(groupBy));
                        }else {
                            groupValue = tmp.getString("name");
                        }
                        // An empty name also gets the localized "unknown" title, but it keeps the
                        // empty string as its key.
                        if(StringUtils.isEmpty(groupValue)) {
                            wdFileMedia.setDisplayName(this.getTitleForUnknownMediaGroup(groupBy));
                        }
                        
                        // Each repeated name adds one to the child count of the first folder with
                        // that name. For example, three entries named "Adele" give a single folder
                        // with a child count of 3.
                        if(folderMap.get(groupValue) != null){
                            WdFileMedia wfFileMediaCache = folderMap.get(groupValue);
                            wfFileMediaCache.setChildCount(wfFileMediaCache.getChildCount()+1);
                            continue;
                        }

                        try {
                            wdFileMedia.fullPath = groupValue;
                            // Only the last path segment is shown for folder groups. For example,
                            // "/Music/Live/Adele" is named "Adele", while fullPath keeps the whole
                            // path.
                            if (groupBy.equals("folder"))
                                groupValue = groupValue.substring(groupValue
                                        .lastIndexOf('/') + 1);
                            wdFileMedia.isFolder = true;
                            wdFileMedia.name = groupValue;
                            // The first occurrence counts as 1; later duplicates increase the
                            // count in the branch above.
                            wdFileMedia.setChildCount(1);
                            // The first example path becomes the folder's sample item, which
                            // downloadMediaThumbnail uses as the folder's thumbnail source.
                            if (tmp.has("examples")) {
                                JSONArray array = tmp.getJSONObject("examples")
                                        .getJSONArray("example");
                                if (array != null && array.length() > 0) {
                                    wdFileMedia.setSampleItem(array.getString(0));
                                }
                            }
                            wdFileMedia.setMediaType(type);
                            wdFileMedia.setDevice(device);
                            wdFileMedia.setDatabaseAgent(mDatabaseAgent);
                            // The key is fullPath, which still holds the untrimmed name, so it
                            // matches the lookup key used for duplicates above.
                            folderMap.put(wdFileMedia.fullPath, wdFileMedia);
                        } catch (Exception e) {
                            Log.w(tag, "getMediaGroups " + e.getMessage());
                        }
                    }

                }
            } catch (ResponseException e) {
                throw e;
            } catch (Exception e) {
                Log.w(tag, "Failed to get  getFolders" + e.getMessage());
                throw new ResponseException(e);
            } finally {
                // The response is released on every exit path after the fetch, including the early
                // returns inside the try block.
                if (response != null) {
                    response.release();
                }
            }  
            // The folders are returned in first-seen order, with root "/" as the list's path.
            list = new ArrayReleasableList<WdFileMedia>("/", folderMap.values());
            return list;
        } catch (Exception e) {
            throw new ResponseException(e);
        }
    }

    /**
     * Read by callers to get the row offset for the next artist page.
     */
    public int getArtistFolderFromCount() {
		return artistFolderFromCount;
	}

	/**
	 * Lets callers move the paging position, for example back to 0 before listing from the start
	 * again.
	 */
	public void setArtistFolderFromCount(int artistFolderFromCount) {
		this.artistFolderFromCount = artistFolderFromCount;
	}

	/**
	 * True when the last getArtistFolders call returned a short page, meaning there is no further
	 * page.
	 */
	public boolean isArtistFolderFreeze() {
		return isArtistFolderFreeze;
	}

	/**
	 * Clears the end-of-list flag so paging can continue, for example after a refresh.
	 */
	public void resetArtistFolderFreeze() {
		this.isArtistFolderFreeze = false;
	}

	/**
	 * Lists files in three ways. "all" lists recursively under the path. "folder" lists only the
	 * direct contents of the path. Any other fileGroup is used as a metadata filter key together
	 * with its value. Group and subgroup values are URL-encoded before they go into the query
	 * string, and null values are passed through unchanged.
	 */
	@Override
    public ReleasableList<WdFileMedia> getFiles(String name, boolean refresh,
            Device device, String path, String type, String fileGroup, String fileGroupName,
            String subGroup, String subGroupName, String sort, String order, int offset,
            int count) throws ResponseException {
        // fileGroup must not be null, because equals is called on it directly.
        if (fileGroup.equals("all")) {
            return getDBInfoFiles(name, refresh, device, path, type, fileGroup,
                    "true", sort, order, offset, count);
        } else if (fileGroup.equals("folder")) {
            return getDBInfoFiles(name, refresh, device, path, type, fileGroup,
                    "false", sort, order, offset, count);
        } else {
            // Example: fileGroup "artist" with fileGroupName "AC/DC" sends the encoded value
            // "AC%2FDC" as artist=… in the query.
            try {
                return this.getDBInfoFilesForGroup(name, refresh, device, path,
                        type, fileGroup, fileGroupName != null ? URLEncoder.encode(fileGroupName,"UTF-8") : fileGroupName, subGroup, subGroupName == null ? subGroupName
                                : URLEncoder.encode(subGroupName, "UTF-8"), sort, order, offset, count);
            } catch (UnsupportedEncodingException e) {
                throw new ResponseException(e);
            }
        }
    }
    
    /**
     * Lists groups with one folder per returned entry, without merging duplicates. It uses the
     * server's count field as the child count and maps subgroup entries to their subname. Caching,
     * expiry and error handling follow the same steps as getArtistFolders.
     */
    private ReleasableList<WdFileMedia> getMediaGroups(String name,
            boolean refresh, Device device, String path, String type, String groupBy,
            String subGroup, String groupName, String order, int offset, int count)
            throws ResponseException {
        // This one list object is returned by every early exit and by the normal path, so callers
        // always receive a list, never null.
        ReleasableList<WdFileMedia> list = new OrionDeviceAgent.ArrayReleasableList<WdFileMedia>(
                "/");
        if (device == null || !mNetworkManager.hasConnectivity()) {
            return list;
        }
        if(this.mNetworkManager != null) {
            setNetworkManager(this.mNetworkManager);
        }
        WdHttpResponse response = null;
        try {
            File path1 = null;
            if (mCacheManager.isExternalStorageAvailable()) {
                File parentPath = mCacheManager.getDownloadDir();
                path1 = new File(parentPath, name + ".json");

                if (path1.exists() && !refresh && moreThan30Days(path1)) {
                    Log.i(tag, "expire content from cache:"
                            + path1.getAbsolutePath());
                    Log.i(tag, String.format("expire content from cache:current=%d lastModi=%d, minus=%d, day30=%d", System.currentTimeMillis(), path1.lastModified(), (System.currentTimeMillis()-path1.lastModified())/(60* 60*1000),day30));
                    refresh = true;
                }

                if (path1.exists() && refresh) {
                    path1.delete();
                    Log.i(tag, "delete content from cache:"
                            + path1.getAbsolutePath());
                    // delete all the json sample
                    deleteFileSet(path1.getName());
                }
            }
            String str = null;
            if ((path1 != null) && path1.exists()) {
                InputStream in = new BufferedInputStream(new FileInputStream(
                        path1));
                str = inStream2String(in);
                Log.i(tag, "get content from cache:"
                        + path1.getAbsolutePath());
            } else {

                response = new RetryTask(device) {

                    @Override
                    public WdHttpResponse doExecute(WdHttpClient httpClient,
                            Device device, String servAddr, boolean retry)
                            throws IOException {
                        if (device.deviceUserId == null
                                || device.deviceUserAuth == null) {
                            return null;
                        }
                        int timeout = 30000;
                        String pathEnc = UrlConstant.encodePath(path);
                        // Without a subgroup only the top-level grouping is requested. With a
                        // subgroup, group_name picks one group, and the caller must already have
                        // URL-encoded it (getFolders does this).
                        String apiUrl = subGroup == null ? UrlConstant
                                .format("%s/api/1.0/rest/metadb_group%s?category=%s&group_by=%s&order=%s&row_offset=%s&row_count=%s&format=${FORMAT}",
                                        servAddr, pathEnc, type, groupBy,
                                        order, String.valueOf(offset), String.valueOf(count))
                                : UrlConstant
                                        .format("%s/api/1.0/rest/metadb_group%s?category=%s&group_by=%s&subgroup_by=%s&group_name=%s&order=%s&row_offset=%s&row_count=%s&format=${FORMAT}",
                                                servAddr, pathEnc,
                                                type, groupBy, subGroup,
                                                groupName, order, String.valueOf(offset)
                                                , String.valueOf(count));

                        String url = UrlConstant.appendAuth(apiUrl,
                                device.deviceUserId, device.deviceUserAuth);
                        httpClient.setConnectionTimeout(timeout);
                        httpClient.setSoTimeout(timeout);
                        return httpClient.executeGet(url, null, retry);
                    }
                }.execute();

                if (response == null ) {
                    return list;
                }
                response.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
                if (response.isSuccess()) {
                    if (path1 != null) {
                        InputStream in = response.getInputStream();
                        FileUtils.saveToFile(in, path1);
                        in.close();
                        Log.i(tag, "put content from cache:"
                                + path1.getAbsolutePath());
                        InputStream in1 = new BufferedInputStream(
                                new FileInputStream(path1));
                        str = inStream2String(in1);
                    } else {
                        str = response.getSimpleString();
                    }
                }

            }

            if (str == null) {
                return list;
            } else {
                if (TextUtils.isEmpty(str)) {
                    Log.w(tag, "JSON string is null!");
                    return list;
                } else {
                    if (Log.DEBUG.get()) {
                        Log.d(tag, "JSON: " + str);
                    }
                }
                JSONObject json = null;
                json = new JSONObject(str).getJSONObject("db_group")
                        .getJSONObject("groups");
                if (json == null)
                    return list;
                JSONArray jarray = json.getJSONArray("group");
                if (jarray == null)
                    return list;
                if (jarray.length() == 0) {
                    if (path1 != null && path1.exists()) {
                        path1.delete();
                    }
                }
                // Each entry is built in its own try block, so an entry with a bad count, subname
                // or examples field is left out while the other entries are still listed.
                for (int i = 0; i < jarray.length(); i++) {
                    WdFileMedia wdFileMedia = null;
                    JSONObject tmp = jarray.getJSONObject(i);

                    if (!tmp.has("name")) {
                        continue;
                    }
                    String groupValue = new String();
                    wdFileMedia = new WdFileMedia();
                    if(tmp.isNull("name")) {
                        groupValue = "@NULL";
                        wdFileMedia.setDisplayName(this.getTitleForUnknownMediaGroup(groupBy));
                    }else {
                        groupValue = tmp.getString("name");
                    }
                    if(StringUtils.isEmpty(groupValue)) {
                        wdFileMedia.setDisplayName(this.getTitleForUnknownMediaGroup(groupBy));
                    }
                    try {
                        // For a subgroup entry, the group name is kept as the parent filter and
                        // the subname becomes the folder's value. A later file query can then
                        // filter by both of them.
                        if (tmp.has("subname")) {
                            wdFileMedia.setParentFilter(groupValue);
                            groupValue = tmp.getString("subname");
                            // Month subnames are numbered from 1, but getMonthString expects a
                            // month index counted from 0. For example, subname "3" becomes index 2
                            // and gives the long name of March in the current locale. A subname
                            // that is not a number throws, and that entry is skipped.
                            if (subGroup != null && subGroup.equals("month")) {
                                wdFileMedia
                                        .setDisplayName(DateUtils
                                                .getMonthString(
                                                        Integer.valueOf(groupValue) - 1,
                                                        DateUtils.LENGTH_LONG));
                            }
                        }
                        wdFileMedia.fullPath = groupValue;
                        // A single trailing slash is removed before the last segment is taken. For
                        // example, "/Music/Live/" becomes "/Music/Live" and then "Live"; without
                        // this step the name would be empty.
                        if (groupBy.equals("folder")) {
                            int len = groupValue.lastIndexOf('/');
                            if (len == groupValue.length() - 1) {
                                groupValue = groupValue.substring(0, len);
                            }

                            groupValue = groupValue.substring(groupValue
                                    .lastIndexOf('/') + 1);
                        }
                        wdFileMedia.isFolder = true;
                        wdFileMedia.name = groupValue;
                        
                        // The child count comes from the server's count field. When the field is
                        // missing, the child count is left as WdFileMedia sets it by default.
                        if (tmp.has("count")) {
                        	wdFileMedia.setChildCount(StringUtils.parseInt(tmp.optString("count")));
                        }
                        if (tmp.has("examples")) {
                            JSONArray array = tmp.getJSONObject("examples")
                                    .getJSONArray("example");
                            if (array != null && array.length() > 0) {
                                wdFileMedia.setSampleItem(array.getString(0));
                            }
                        }
                        wdFileMedia.setMediaType(type);
                        wdFileMedia.setDevice(device);
                        wdFileMedia.setDatabaseAgent(mDatabaseAgent);
                        // Entries are added in server order; duplicates are not merged, unlike in
                        // getMediaGroupsWithSubgroup.
                        list.add(wdFileMedia);
                    } catch (Exception e) {
                        Log.w(tag, "getMediaGroups " + e.getMessage());
                    }
                }

            }
        } catch (ResponseException e) {
            throw e;
        } catch (Exception e) {
            Log.w(tag, "Failed to get  getFolders" + e.getMessage());
            throw new ResponseException(e);
        } finally {
            if (response != null) {
                response.release();
            }
        }
        return list;
    }

    /**
     * Lists group/subgroup pairs and merges entries that share a group name into a single folder,
     * whose child count is the number of merged entries. This is the same parsing as
     * getArtistFolders, except that it does not update the artist paging fields.
     */
    private ReleasableList<WdFileMedia> getMediaGroupsWithSubgroup(String name,
            boolean refresh, Device device, String path, String type, String groupBy,
            String subGroup, String groupName, String order, int offset, int count)
            throws ResponseException {
        ReleasableList<WdFileMedia> list;
        JSONArray jarray ;
        HashMap<String, WdFileMedia> folderMap = new LinkedHashMap<String, WdFileMedia>();
        if (device == null || !mNetworkManager.hasConnectivity()) {
            list = new ArrayReleasableList<WdFileMedia>("/");
            return list;
        }
        if(this.mNetworkManager != null) {
            setNetworkManager(this.mNetworkManager);
        }
        WdHttpResponse response = null;
        try {
            File path1 = null;
            if (mCacheManager.isExternalStorageAvailable()) {
                File parentPath = mCacheManager.getDownloadDir();
                path1 = new File(parentPath, name + ".json");

                if (path1.exists() && !refresh && moreThan30Days(path1)) {
                    Log.i(tag, "expire content from cache:"
                            + path1.getAbsolutePath());
                    Log.i(tag, String.format("expire content from cache:current=%d lastModi=%d, minus=%d, day30=%d", System.currentTimeMillis(), path1.lastModified(), (System.currentTimeMillis()-path1.lastModified())/(60* 60*1000),day30));
                    refresh = true;
                }

                if (path1.exists() && refresh) {
                    path1.delete();
                    Log.i(tag, "delete content from cache:"
                            + path1.getAbsolutePath());
                    // delete all the json sample
                    deleteFileSet(path1.getName());
                }
            }
            String str = null;
            if ((path1 != null) && path1.exists()) {
                InputStream in = new BufferedInputStream(new FileInputStream(
                        path1));
                str = inStream2String(in);
                Log.i(tag, "get content from cache:"
                        + path1.getAbsolutePath());
            } else {

                response = new RetryTask(device) {

                    @Override
                    public WdHttpResponse doExecute(WdHttpClient httpClient,
                            Device device, String servAddr, boolean retry)
                            throws IOException {
                        if (device.deviceUserId == null
                                || device.deviceUserAuth == null) {
                            return null;
                        }
                        int timeout = 30000;
                        // No group_name is sent, so the server returns the pairs for all groups
                        // and the merge below groups them by name.
                        String url = UrlConstant.appendAuth(
                                UrlConstant.format("%s/api/1.0/rest/metadb_group%s?category=%s&group_by=%s&subgroup_by=%s&order=%s&row_offset=%s&row_count=%s&format=${FORMAT}",
                                        servAddr, UrlConstant.encodePath(path),
                                        type, groupBy, subGroup, order, String.valueOf(offset), String.valueOf(count)), device.deviceUserId,
                                        device.deviceUserAuth);
                        httpClient.setConnectionTimeout(timeout);
                        httpClient.setSoTimeout(timeout);
                        return httpClient.executeGet(url, null, retry);
                    }
                }.execute();

                if (response == null ) {
                    return new ArrayReleasableList<WdFileMedia>("/");
                }
                response.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
                if (response.isSuccess()) {
                    if (path1 != null) {
                        InputStream in = response.getInputStream();
                        FileUtils.saveToFile(in, path1);
                        in.close();
                        Log.i(tag, "put content from cache:" + path1.getAbsolutePath());
                        InputStream in1 = new BufferedInputStream(new FileInputStream( path1));
                        str = inStream2String(in1);
                    } else {
                        str = response.getSimpleString();
                    }
                }

            }
            
            if (str == null) {
                return new ArrayReleasableList<WdFileMedia>("/");
            } else {
                if (TextUtils.isEmpty(str)) {
                    Log.w(tag, "JSON string is null!");
                    return new ArrayReleasableList<WdFileMedia>("/");
                } else {
                    if (Log.DEBUG.get()) {
                        Log.d(tag, "JSON: " + str);
                    }
                }
                JSONObject json = null;
                json = new JSONObject(str)
                        .getJSONObject("db_group").getJSONObject("groups");
                
                if (json == null) return new ArrayReleasableList<WdFileMedia>("/");
                jarray = json.getJSONArray("group");
                if (jarray == null) return new ArrayReleasableList<WdFileMedia>("/");
                if (jarray.length() == 0) {
                    if (path1 != null && path1.exists()) {
                        path1.delete();
                    }
                }
                
                for (int i = 0; i < jarray.length(); i++) {
                    JSONObject tmp = jarray.getJSONObject(i);
                    
                    if (!tmp.has("name")) {
                        continue;
                    }
                    String groupValue = new String();
                    WdFileMedia wdFileMedia = new WdFileMedia();
                    
                    if(tmp.isNull("name")) {
                        groupValue = "@NULL";
                        wdFileMedia.setDisplayName(this.getTitleForUnknownMediaGroup(groupBy));
                    }else {
                        groupValue = tmp.getString("name");
                    }
                    if(StringUtils.isEmpty(groupValue)) {
                        wdFileMedia.setDisplayName(this.getTitleForUnknownMediaGroup(groupBy));
                    }
                    
                    // Example: the entries ("Rock", "1990"), ("Rock", "1991") and ("Pop", "1990")
                    // give the folders "Rock" with a child count of 2 and "Pop" with a child count
                    // of 1.
                    if(folderMap.get(groupValue) != null){
                        WdFileMedia wfFileMediaCache = folderMap.get(groupValue);
                        wfFileMediaCache.setChildCount(wfFileMediaCache.getChildCount()+1);
                        continue;
                    }

                    try {
                        wdFileMedia.fullPath = groupValue;
                        if (groupBy.equals("folder"))
                            groupValue = groupValue.substring(groupValue
                                    .lastIndexOf('/') + 1);
                        wdFileMedia.isFolder = true;
                        wdFileMedia.name = groupValue;
                        wdFileMedia.setChildCount(1);
                        if (tmp.has("examples")) {
                            JSONArray array = tmp.getJSONObject("examples")
                                    .getJSONArray("example");
                            if (array != null && array.length() > 0) {
                                wdFileMedia.setSampleItem(array.getString(0));
                            }
                        }
                        wdFileMedia.setMediaType(type);
                        wdFileMedia.setDevice(device);
                        wdFileMedia.setDatabaseAgent(mDatabaseAgent);
                        folderMap.put(wdFileMedia.fullPath, wdFileMedia);
                    } catch (Exception e) {
                        Log.w(tag, "getMediaGroups " + e.getMessage());
                    }
                }

            }
        } catch (ResponseException e) {
            throw e;
        } catch (Exception e) {
            Log.w(tag, "Failed to get  getFolders" + e.getMessage());
            throw new ResponseException(e);
        } finally {
            if (response != null) {
                response.release();
            }
        }  
        list = new ArrayReleasableList<WdFileMedia>("/", folderMap.values());
        return list;
    }
    
    /**
     * Lists the files under a path from the metadata database. The isRecursive string ("true" or
     * "false") becomes the recursive query flag. Each file whose media type matches the requested
     * category becomes a WdFileMedia; audio files also get artist and album, and images also get a
     * direct stream URL. Caching and error handling follow the same steps as the group listings.
     */
    private ReleasableList<WdFileMedia> getDBInfoFiles(String name,
            boolean refresh, Device device, String path, String type, String fileGroup,
            String isRecursive, String sort, String order, int offset, int count)
            throws ResponseException {
        ReleasableList<WdFileMedia> list = new ArrayReleasableList<WdFileMedia>(
                "/");
        if (device == null || !mNetworkManager.hasConnectivity()) {
            return list;
        }
        if(this.mNetworkManager != null) {
            setNetworkManager(this.mNetworkManager);
        }
        WdHttpResponse response = null;
        try {
            File path1 = null;
            if (mCacheManager.isExternalStorageAvailable()) {
                File parentPath = mCacheManager.getDownloadDir();
                path1 = new File(parentPath, name + ".json");

                if (path1.exists() && !refresh && moreThan30Days(path1)) {
                    Log.i(tag, "expire content from cache:"
                            + path1.getAbsolutePath());
                    Log.i(tag, String.format("expire content from cache:current=%d lastModi=%d, minus=%d, day30=%d", System.currentTimeMillis(), path1.lastModified(), (System.currentTimeMillis()-path1.lastModified())/(60* 60*1000),day30));
                    refresh = true;
                }

                if (path1.exists() && refresh) {
                    path1.delete();
                    Log.i(tag, "delete content from cache:"
                            + path1.getAbsolutePath());
                    // delete all the json sample
                    deleteFileSet(path1.getName());
                }
            }
            String str = null;
            if ((path1 != null) && path1.exists()) {
                InputStream in = new BufferedInputStream(new FileInputStream(
                        path1));
                str = inStream2String(in);
                Log.i(tag, "get content from cache:"
                        + path1.getAbsolutePath());
            } else {

                response = new RetryTask(device) {

                    @Override
                    public WdHttpResponse doExecute(WdHttpClient httpClient,
                            Device device, String servAddr, boolean retry)
                            throws IOException {
                        if (device.deviceUserId == null
                                || device.deviceUserAuth == null) {
                            return null;
                        }
                        int timeout = 30000;
                        String pathEnc = UrlConstant.encodePath(path);
                        // Only files are requested (dirs=false), and paging uses the
                        // file_row_offset and file_row_count parameters.
                        String apiUrl = UrlConstant
                                .format("%s/api/1.0/rest/metadb_info%s?dirs=false&files=true&recursive=%s&category=%s&order_by=%s&order=%s&file_row_offset=%s&file_row_count=%s&format=${FORMAT}",
                                        servAddr, pathEnc, isRecursive, type,
                                        sort, order, String.valueOf(offset), String.valueOf(count));
                        String url = UrlConstant.appendAuth(apiUrl,
                                device.deviceUserId, device.deviceUserAuth);
                        httpClient.setConnectionTimeout(timeout);
                        httpClient.setSoTimeout(timeout);
                        return httpClient.executeGet(url, null, retry);
                    }
                }.execute();

                if (response == null ) {
                    return list;
                }
                response.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
                if (response.isSuccess()) {
                    if (path1 != null) {
                        InputStream in = response.getInputStream();
                        FileUtils.saveToFile(in, path1);
                        in.close();
                        Log.i(tag, "put content from cache:"
                                + path1.getAbsolutePath());
                        InputStream in1 = new BufferedInputStream(
                                new FileInputStream(path1));
                        str = inStream2String(in1);
                    } else {
                        str = response.getSimpleString();
                    }
                }

            }

            if (str == null) {
                return list;
            } else {
                if (TextUtils.isEmpty(str)) {
                    Log.w(tag, "JSON string is null!");
                    return list;
                } else {
                    if (Log.DEBUG.get()) {
                        Log.d(tag, "JSON: " + str);
                    }
                }

                // The expected shape is {"metadb_info":{"files":[...]}}. If either key is missing,
                // an exception is thrown and the caller gets a ResponseException.
                JSONObject json = new JSONObject(str)
                        .getJSONObject("metadb_info");
                if (json == null)
                    return list;
                JSONArray jarray = json.getJSONArray("files");
                if (jarray == null)
                    return list;
                if (jarray.length() == 0) {
                    if (path1 != null && path1.exists()) {
                        path1.delete();
                    }
                }
                // json is reused for each file entry, which is safe here because the top-level
                // object is no longer needed after the files array has been read.
                for (int i = 0; i < jarray.length(); i++) {
                    json = jarray.getJSONObject(i);
                    // Every entry must have a boolean deleted field. If it is missing, getBoolean
                    // throws and the whole listing fails. Entries marked as deleted are skipped.
                    if (json.getBoolean("deleted"))
                        continue;
                    String pathName = json.getString("path");
                    String name1 = json.getString("name");
                    String hostMediaType = json.getString("media_type");
                    // optLong returns 0 when size, modified or date is missing, so those fields
                    // then read as 0 instead of causing an error.
                    long size = json.optLong("size");
                    long lastModified = json.optLong("modified");
                    long dateAdded = json.optLong("date");
                    WdFileMedia item = new WdFileMedia();
                    item.setMediaType(hostMediaType);
                    // The stored media type code is mapped back to "video", "audio" or "image" and
                    // compared with the requested category. Any code other than video or music
                    // maps to "image", so an image listing also keeps every entry of another kind.
                    if (!StringUtils.isEmpty(name1)
                            && getMediaString(item.getMediaType()).equals(type)) {
                        item.isFolder = false;
                        // Example: path "/Photos/2019" and name "a.jpg" give the full path
                        // "/Photos/2019/a.jpg".
                        item.fullPath = pathName + "/" + name1;
                        item.name = name1;
                        item.size = size;
                        item.modifiedDate = lastModified;
                        item.createdDate = dateAdded;
                        if (json.has("duration")) {
                            item.setDuration(json.getString("duration"));
                        }
                        // Artist and album are read only for audio listings, before buildMusicInfo
                        // is called on the item.
                        if(type.equals("audio")){
                            if (json.has("artist")) {
                                item.setArtist(json.optString("artist"));
                            }
                            if (json.has("album")) {
                                item.setAlbum(json.optString("album"));
                            }
                            item.buildMusicInfo();
                        }
                        String mimeType = "";
                        if(item.fullPath != null) {
                            mimeType = MimeTypeUtils.getMimeType(item.fullPath);
                        }
                        // The MIME type is taken from the file extension, and only images get a
                        // stream URL. That URL points at the device's LAN address.
                        if (MimeTypeUtils.isImage(mimeType)) {
                            String pathEnc = UrlConstant.encodePath(item.fullPath);
                            String url = UrlConstant.format(
                                    "%s/api/1.0/rest/file_contents%s?format=${FORMAT}",
                                    device.getLanUrl(), pathEnc);
                            String address = device.domainAddress;
                            // Credentials are appended only when the device has a domain address;
                            // otherwise the URL has no auth.
                            if (!TextUtils.isEmpty(address)) {
                                url = UrlConstant.appendAuth(url,
                                        device.deviceUserId,
                                        device.deviceUserAuth);
                            }
                            item.streamUrl = url;
                        }
                        item.setDevice(device);
                        item.setDatabaseAgent(mDatabaseAgent);
                        list.add(item);
                    }
                }

            }
        } catch (ResponseException e) {
            throw e;
        } catch (Exception e) {
            Log.w(tag, "Failed to get  getFolders" + e.getMessage());
            throw new ResponseException(e);
        } finally {
            if (response != null) {
                response.release();
            }
        }
        return list;
    }
    
    /**
     * Returns true when the file's age, in whole days rounded down, is 30 or more. It returns
     * false for a null or missing file.
     */
    boolean moreThan30Days(File file) {
        if(file == null || !file.exists()) {
            return false;
        }
        long time = System.currentTimeMillis() ;
        long lastModi = file.lastModified() ;
        // Example: a file modified 29 days and 23 hours ago gives 29 after the integer division,
        // so it is not expired. At exactly 30 days the result is 30, and the file expires.
        long diff =(time-  lastModi)/(24*60 * 60*1000);
        return diff>=30;
    }
    
    /**
     * Like getDBInfoFiles, but the file query is filtered by one metadata pair and optionally a
     * second one, and images get no stream URL. The group and subgroup values must already be
     * URL-encoded, which getFiles does.
     */
    private ReleasableList<WdFileMedia> getDBInfoFilesForGroup(String name,
            boolean refresh, Device device, String path, String type, String fileGroup,
            String fileGroupVal, String fileSubGroup, String fileSubGroupVal,
            String sort, String order, int offset, int count) throws ResponseException {
        ReleasableList<WdFileMedia> list = new ArrayReleasableList<WdFileMedia>(
                "/");
        if (device == null || !mNetworkManager.hasConnectivity()) {
            return list;
        }
        if(this.mNetworkManager != null) {
            setNetworkManager(this.mNetworkManager);
        }
        WdHttpResponse response = null;
        try {
            File path1 = null;
            if (mCacheManager.isExternalStorageAvailable()) {
                File parentPath = mCacheManager.getDownloadDir();
                path1 = new File(parentPath, name + ".json");

                if (path1.exists() && !refresh && moreThan30Days(path1)) {
                    Log.i(tag, "expire content from cache:"
                            + path1.getAbsolutePath());
                    Log.i(tag, String.format("expire content from cache:current=%d lastModi=%d, minus=%d, day30=%d", System.currentTimeMillis(), path1.lastModified(), (System.currentTimeMillis()-path1.lastModified())/(60* 60*1000),day30));
                    refresh = true;
                }

                if (path1.exists() && refresh) {
                    path1.delete();
                    Log.i(tag, "delete content from cache:"
                            + path1.getAbsolutePath());
                    // delete all the json sample
                    deleteFileSet(path1.getName());
                }
            }
            String str = null;
            if ((path1 != null) && path1.exists()) {
                InputStream in = new BufferedInputStream(new FileInputStream(
                        path1));
                Log.i(tag, "get content from cache:"
                        + path1.getAbsolutePath());
                str = inStream2String(in);
            } else {
                response = new RetryTask(device) {

                    @Override
                    public WdHttpResponse doExecute(WdHttpClient httpClient,
                            Device device, String servAddr, boolean retry)
                            throws IOException {
                        if (device.deviceUserId == null
                                || device.deviceUserAuth == null) {
                            return null;
                        }
                        int timeout = 30000;
                        String pathEnc = UrlConstant.encodePath(path);
                        // An empty or null subgroup sends only fileGroup=fileGroupVal. Otherwise
                        // the subgroup pair is added as well, for example artist=X&album=Y.
                        String apiUrl = StringUtils.isEmpty(fileSubGroup) ? UrlConstant
                                .format("%s/api/1.0/rest/metadb_info%s?category=%s&%s=%s&dirs=false&files=true&order_by=%s&order=%s&file_row_offset=%s&file_row_count=%s&format=${FORMAT}",
                                        servAddr, pathEnc, type, fileGroup,
                                        fileGroupVal, sort, order, String.valueOf(offset), String.valueOf(count))
                                : UrlConstant
                                        .format("%s/api/1.0/rest/metadb_info%s?category=%s&%s=%s&%s=%s&dirs=false&files=true&order_by=%s&order=%s&file_row_offset=%s&file_row_count=%s&format=${FORMAT}",
                                                servAddr, pathEnc, type,
                                                fileGroup, fileGroupVal,
                                                fileSubGroup, fileSubGroupVal,
                                                sort, order, String.valueOf(offset), String.valueOf(count));
                        String url = UrlConstant.appendAuth(apiUrl,
                                device.deviceUserId, device.deviceUserAuth);
                        httpClient.setConnectionTimeout(timeout);
                        httpClient.setSoTimeout(timeout);
                        return httpClient.executeGet(url, null, retry);
                    }
                }.execute();

                if (response == null ) {
                    return list;
                }
                response.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
                if (response.isSuccess()) {
                    if (path1 != null) {
                        InputStream in = response.getInputStream();
                        FileUtils.saveToFile(in, path1);
                        in.close();
                        Log.i(tag, "put content from cache:"
                                + path1.getAbsolutePath());
                        InputStream in1 = new BufferedInputStream(
                                new FileInputStream(path1));
                        str = inStream2String(in1);
                    } else {
                        str = response.getSimpleString();
                    }
                }
            }

            if (str == null) {
                return list;
            } else {
                if (TextUtils.isEmpty(str)) {
                    Log.w(tag, "JSON string is null!");
                    return list;
                } else {
                    if (Log.DEBUG.get()) {
                        Log.d(tag, "JSON: " + str);
                    }
                }
                JSONObject json = new JSONObject(str)
                        .getJSONObject("metadb_info");
                if (json == null)
                    return list;
                JSONArray jarray = json.getJSONArray("files");
                if (jarray == null)
                    return list;
                if (jarray.length() == 0) {
                    if (path1 != null && path1.exists()) {
                        path1.delete();
                    }
                }
                for (int i = 0; i < jarray.length(); i++) {
                    json = jarray.getJSONObject(i);
                    if (json.getBoolean("deleted"))
                        continue;
                    String pathName = json.getString("path");
                    String name1 = json.getString("name");
                    String hostMediaType = json.getString("media_type");
                    long size = json.optLong("size");
                    long lastModified = json.optLong("modified");
                    long dateAdded = json.optLong("date");
                    WdFileMedia item = new WdFileMedia();
                    item.setMediaType(hostMediaType);
                    if (!StringUtils.isEmpty(name1)
                            && getMediaString(item.getMediaType()).equals(
                                    type)) {
                        item.isFolder = false;
                        item.fullPath = pathName + "/" + name1;
                        item.name = name1;
                        item.size = size;
                        item.modifiedDate = lastModified;
                        item.createdDate = dateAdded;
                        if (json.has("duration")) {
                            item.setDuration(json.getString("duration"));
                        }
                        if(type.equals("audio")){
                            if (json.has("artist")) {
                                item.setArtist(json.optString("artist"));
                            }
                            if (json.has("album")) {
                                item.setAlbum(json.optString("album"));
                            }
                            item.buildMusicInfo();
                        }
                        item.setDevice(device);
                        item.setDatabaseAgent(mDatabaseAgent);
                        list.add(item);
                    }
                }

            }
        } catch (ResponseException e) {
            throw e;
        } catch (Exception e) {
            Log.e(tag, "Failed to get  getFolders" + e.getMessage());
            throw new ResponseException(e);
        } finally {
            if (response != null) {
                response.release();
            }
        }
        return list;
    }

    /**
     * Returns an open stream of the thumbnail for a file, or for a folder's sample item. It
     * returns null for no input, a folder without a sample, no device, a MIME type the device
     * cannot render as cover art, a failed request or any exception. On success the caller owns
     * the stream, because the response is not released on that path.
     */
    @Override
    public InputStream downloadMediaThumbnail(WdFileMedia fileIO, String size) throws ResponseException {
        String fileName = null;
        try {
            // A folder can only have a thumbnail if a sample item path was recorded for it while
            // the listing was parsed.
            if (fileIO == null || (fileIO != null && fileIO.isFolder && fileIO.getSampleItem() == null))
                return null;
            
            Device device = fileIO.getDevice();
            if (device == null)
                return null;

            // Only avatar devices honour the requested size; every other device always gets
            // "tn96s1".
            size = device.isAvatarDevice() ? size : "tn96s1";
            // For a folder, the thumbnail of its sample file is requested.
            fileName = fileIO.isFolder ? fileIO.getSampleItem() : fileIO.fullPath;
            String mimeType = MimeTypeUtils.getMimeType(fileName);

            // Unsupported types are rejected before any network traffic.
            if (!device.isOrionMediaCoverArtSupported(mimeType)) {
                return null;
            }

            final String path1 = fileName;
            // The thumbnail size is sent as the tn_type query parameter through the params map,
            // not in the URL template.
            final Map<String, String> params = new HashMap<String, String>();
            params.put("tn_type", size);
            RetryTask retryTask = new RetryTask(device, 3) {
                public WdHttpResponse doExecute(WdHttpClient httpClient, Device d, String servAddr, boolean retry)
                        throws IOException {
                    String url = UrlConstant.orionDeviceFormat(
                            "%s/api/1.0/rest/file_contents%s?format=${FORMAT}", servAddr,
                            UrlConstant.encodePath(path1));
                    // Credentials are added only when the device has a domain address.
                    String address = d.domainAddress;
                    if (!TextUtils.isEmpty(address)) {
                        url = UrlConstant.appendAuth(url, d.deviceUserId,
                                d.deviceUserAuth);
                    }
                    return httpClient.executeGet(url, params, retry);
                }
            };
            // doRetry is set to false before execute is called.
            retryTask.doRetry = false;
            WdHttpResponse response = retryTask.execute();

            // On success the open response stream is returned without release, so it stays
            // readable for the caller.
            if (response != null && response.isSuccess()) {
                return response.getInputStream();
            } else {
                Log.w(tag, "get photo " + fileName + " response error " + response );
                if (response != null) {
                    response.release();
                }
            }
        } catch (Exception ee) {
            Log.e(tag, "get photo "+fileIO.fullPath+" thumbnail exception ", ee);
        }

        return null;
    }
        
    /**
     * Downloads a picture and decodes it into a Bitmap. For a JPEG on a device with cover-art
     * support, it first asks for the "i1024s1" size and falls back to the full file if that size
     * returns 404. A null media item, a folder or a missing device throws. A non-success status
     * throws a ResponseException that carries the status code.
     */
    @Override
    public Bitmap downloadOriginalImage(WdActivity media, ThreadPool.JobContext jc, int options)
            throws Throwable {
        if (media == null || media.isFolder)
            throw new Exception("bad request");
        WdHttpResponse response = null;
        try {
            Device device = media.getDevice();
            if (device == null)
                throw new Exception("device is null");
            
            String fileName = media.fullPath;
            boolean supported = device.isOrionMediaCoverArtSupported(MimeTypeUtils.getMimeType(fileName));
            final String path = fileName;
            // The anonymous RetryTask reads this same map each time it runs. Removing tn_type
            // later therefore changes the second request without building a new task.
            final Map<String, String> params = new HashMap<String, String>();
            
            // if jpg and the device supports cover art, request the i1024s1 size
            if (MimeTypeUtils.isJPGImageType(fileName) && supported) {
                params.put("tn_type", "i1024s1");
            }
            
            RetryTask retryTask = new RetryTask(device, 3) {
                public WdHttpResponse doExecute(WdHttpClient httpClient, Device d, String servAddr, boolean retry)
                        throws IOException {
                    String url = UrlConstant.orionDeviceFormat("%s/api/1.0/rest/file_contents%s?format=${FORMAT}", servAddr, UrlConstant.encodePath(path));
                    String address = d.domainAddress;
                    if (!TextUtils.isEmpty(address)) {
                        url = UrlConstant.appendAuth(url, d.deviceUserId, d.deviceUserAuth);
                    }
                    return httpClient.executeGet(url, params, retry);
                }
            };
            retryTask.doRetry = false;
            // execute() is assumed to return a response here. A null result would throw on the
            // status call, and that exception propagates to the caller.
            response = retryTask.execute();
            int code = response.getStatusCode();
            
            // if the sized image is missing, request the original image instead
            if (!response.isSuccess() && code == 404 && params.get("tn_type") != null) {
                Log.w(tag, "thumbnail does not exist, get original photo");
                params.remove("tn_type");
                // The first response is released before the second request, and the variable is
                // cleared, so the finally block only ever releases the response that is current.
                response.release();
                response = null;
                response = retryTask.execute();
            }
            code = response.getStatusCode();
            if (response.isSuccess()) {
                // ARGB_8888 asks for full colour depth. The caller's options value goes to
                // DecodeUtils along with the JobContext.
                BitmapFactory.Options options1 = new BitmapFactory.Options();
                options1.inPreferredConfig = Bitmap.Config.ARGB_8888;
                // The bitmap is decoded completely before the finally block releases the response,
                // so the stream is still open while it is read.
                return DecodeUtils.requestDecode(jc, response.getInputStream(), options1, options);
            } else {
                Log.e(tag, "get photo " + fileName + " response error " + code);
                throw new ResponseException(code);
            }
        } finally {
            if (response != null) {
                try {
                    response.release();
                } catch (Exception ee) {
                }
            }
        }
    }

    /**
     * Reads the whole stream in 1024-byte chunks and always closes it, even if a read fails.
     * Callers therefore must not reuse the stream afterwards.
     */
    private String inStream2String(InputStream in) throws Exception {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        try {
            while ((len = in.read(buffer)) != -1) {
                bout.write(buffer, 0, len);
            }
        } finally {
            in.close();
        }
        byte[] data = bout.toByteArray();
        // The bytes are decoded with the platform's default charset.
        return new String(data);
    }

    /**
     * Deletes every file in the download directory whose name starts with the given name after its
     * last two dash-separated parts are removed. This clears all cached pages of a listing when
     * one page is refreshed.
     */
    private void deleteFileSet(String name) {

        // drop the last two '-' separated parts to get the prefix shared by the set
        int position = name.lastIndexOf("-");
        final String CACHE_FILENAME_SUFFIX;
        if(position >0 ){
            name = name.substring(0, position);
            position = name.lastIndexOf("-");
        }

        Log.i(tag, "delete content from cache:position=" + position);
        // Example: "music-artist-0-50.json" is first cut to "music-artist-0" and then to the
        // prefix "music-artist", and every file starting with that prefix is deleted. A name with
        // fewer than two dashes, such as "photos-1.json", leaves no prefix, and nothing is
        // deleted.
        if (position > 0) {
            CACHE_FILENAME_SUFFIX = name.substring(0, position);
            Log.i(tag, "delete content from cache:suffix="
                    + CACHE_FILENAME_SUFFIX);
            FilenameFilter file = new FilenameFilter() {

                @Override
                public boolean accept(File dir, String filename) {
                    return filename.startsWith(CACHE_FILENAME_SUFFIX);
                }
            };
            File[] files = mCacheManager.getDownloadDir().listFiles(file);
            Log.i(tag, "delete content from cache:files="
                    + files);
            for (int i = 0; i < files.length; i++) {
                files[i].delete();
                Log.i(tag, "delete set content from cache:"
                        + files[i].getAbsolutePath());
            }
        }
    }
    
    /**
     * Picks the localized "unknown" title for the group kind: artist, genre, year and album each
     * have their own string, and any other grouping, including null, gets the generic unknown
     * name.
     */
    private String getTitleForUnknownMediaGroup(String groupBy) {
        String title = "";
        if(StringUtils.isEquals("artist", groupBy)) {
            title =mContext.getString(R.string.unknown_music_artist);
        }else if(StringUtils.isEquals("genre", groupBy)) {
            title =mContext.getString(R.string.unknown_music_genre);
        }else if(StringUtils.isEquals("year", groupBy)) {
            title =mContext.getString(R.string.unknown_music_year);
        }else if(StringUtils.isEquals("album", groupBy)) {
            title =mContext.getString(R.string.unknown_music_album);
        }else {
            title =mContext.getApplicationContext().getString(R.string.unknownName);
        }
        
        return title;
    }

    /**
     * Maps a media type code back to the category names used in the queries. Video and music have
     * their own names, and every other code, including unknown ones, becomes "image".
     */
    private String getMediaString(int mediaType) {
        if (mediaType == WdFileMedia.MEDIA_TYPE_VIDEO)
            return "video";
        if (mediaType == WdFileMedia.MEDIA_TYPE_MUSIC) {
            return "audio";
        }
        return "image";
    }

}
