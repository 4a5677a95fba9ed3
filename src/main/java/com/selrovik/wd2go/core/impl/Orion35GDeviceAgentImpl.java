/*
 * Maps the app's file, user, firmware, EULA and sync operations onto HTTP calls to a NAS device
 * and turns the JSON answers into WdFile, WdActivity, LocalUser and result objects. Most calls go
 * down one chain: request calls readJson, readJson calls send, and send builds the URL inside a
 * RetryTask from a pattern whose first %s is the base URL. readJson checks the status and parses
 * the body, and request turns a missing response into a NETWORK_NOT_ACCESS ResponseException.
 * Transfers go through openContents, which adds a Range header for downloads, and through
 * fileUploadInChunks for chunked uploads. FolderParser walks folder trees through getFileList and
 * stores one activity per entry through mDatabaseAgent.
 */
package com.selrovik.wd2go.core.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.OrionDeviceResponseException;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.UrlConstant;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.core.ReleasableList;
import com.selrovik.wd2go.core.WdProgressBarListener;
import com.selrovik.wd2go.http.WdHttpClient;
import com.selrovik.wd2go.http.WdHttpResponse;
import com.selrovik.wd2go.model.AutoSyncResultSet;
import com.selrovik.wd2go.model.ClippedResultSet;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.DeviceType;
import com.selrovik.wd2go.model.FirmwareUpdate;
import com.selrovik.wd2go.model.LocalDevice;
import com.selrovik.wd2go.model.LocalUser;
import com.selrovik.wd2go.model.MusicInfo;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.util.FileUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.MP3InfoParserTools;
import com.selrovik.wd2go.util.MimeTypeUtils;
import com.selrovik.wd2go.util.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The NAS device agent: talks to the device's REST API under /api/1.0/rest (and /api/2.1 where a
 * call names it). Every request goes through RetryTask, which picks the LAN or WAN address, and
 * every method that keeps a response releases it in its finally block. The auth query parameters
 * are appended only when the device has a domainAddress.
 */
public class Orion35GDeviceAgentImpl extends AbstractOrionDeviceAgent {

    private static final String tag = Log.getTag(Orion35GDeviceAgentImpl.class);
    /**
     * Query fragment holding the same tn_type value that downloadFile sends as a parameter for
     * transcoded cover art; it starts with & so it can follow an existing query.
     */
    public static final String transcodedType = "&tn_type=i1024s1";
    /**
     * The tn_type value downloadThumbnailStream asks for.
     */
    private static final String THUMBNAIL_TYPE = "tn96s1";
    /**
     * 1024 * 1024 = 1,048,576 bytes, the most one upload PUT carries; uploadFile allocates one
     * array of the chunk's length for each chunk, and the last chunk is usually smaller.
     */
    private static final int UPLOAD_CHUNK_SIZE = 1024 * 1024;

    /**
     * Selectors for send's switch; any value other than PUT, POST and DELETE, METHOD_GET included,
     * falls to the GET branch.
     */
    private static final int METHOD_GET = 0;
    private static final int METHOD_PUT = 1;
    private static final int METHOD_POST = 2;
    private static final int METHOD_DELETE = 3;

    public Orion35GDeviceAgentImpl() {
        super();
    }

    public Orion35GDeviceAgentImpl(WdFilesApplication application) {
        super(application);
    }

    /**
     * A device with no domainAddress gets the URL as it is, and so does a URL that already carries
     * device_user_auth_code because its pattern took the auth code as an argument; any other URL
     * gets the user id and auth code through UrlConstant.appendAuth. It is static so RetryTask
     * bodies can call it with the device they receive.
     */
    private static String appendAuth(Device device, String url) {
        return TextUtils.isEmpty(device.domainAddress) || url.contains("device_user_auth_code=") ? url
                : UrlConstant.appendAuth(url, device.deviceUserId, device.deviceUserAuth);
    }

    /**
     * Sends one call through RetryTask and returns its response, null when none came. The
     * pattern's first %s is the base URL the task picks, args fill the rest. With asUser the call
     * goes out only when the device has its user id and auth code (args then carry them).
     */
    private WdHttpResponse send(final Device device, final int method, final String pattern,
            final Map<String, String> params, final boolean asUser, final Object... args) throws Exception {
        // The anonymous RetryTask is built and executed at once; doExecute receives the base URL
        // and certificate setting that RetryTask chose for this device.
        return new RetryTask(device) {
            @Override
            public WdHttpResponse doExecute(WdHttpClient client, Device device, String baseUrl,
                    boolean ignoreCertCheck) throws IOException {
                // Returning null makes send, and so sendChecked, readJson and getFirmwareJson,
                // report no response instead of sending a call that lacks credentials.
                if (asUser && (null == device.deviceUserId || null == device.deviceUserAuth)) {
                    return null;
                }
                // The base URL is prepended to the caller's args, so args {a, b} become values
                // {baseUrl, a, b} and the pattern's first %s always takes the base URL.
                Object[] values = new Object[args.length + 1];
                values[0] = baseUrl;
                System.arraycopy(args, 0, values, 1, args.length);
                // The auth pair is appended after formatting, so a pattern that already embeds
                // device_user_auth_code passes through appendAuth unchanged.
                String url = appendAuth(device, UrlConstant.format(pattern, values));
                switch (method) {
                    case METHOD_PUT:
                        return client.executePut(url, params, null, ignoreCertCheck);
                    case METHOD_POST:
                        return client.executePost(url, params, null, ignoreCertCheck);
                    case METHOD_DELETE:
                        return client.executeDelete(url, params, null, ignoreCertCheck);
                    default:
                        return client.executeGet(url, params, null, ignoreCertCheck);
                }
            }
        }.execute();
    }

    /**
     * A call whose answer counts by its status alone: false when no response came, a
     * ResponseException with the device's code when the status is not a success.
     */
    private boolean sendChecked(Device device, int method, String pattern, boolean asUser, Object... args)
            throws Exception {
        // asUser is passed through, so a user call on a device without credentials ends here as
        // false and not as an exception.
        WdHttpResponse response = send(device, method, pattern, null, asUser, args);
        if (response == null) {
            return false;
        }
        try {
            // By readJson's rule a status of 400 or more throws from getAndCheckStatusCode itself;
            // a lower status that is not a success is wrapped here with the code that call
            // returns.
            if (!response.isSuccess()) {
                throw new ResponseException(response.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType));
            }
            return true;
        } finally {
            // Released in finally, so the connection is freed on the success path and on the
            // throwing path alike.
            response.release();
        }
    }

    /**
     * The JSON body of a call, or null when no response came or, unless strict, when the status
     * is below 400 but not a success. A status of 400 or more throws the device's error and an
     * empty body is 668.
     */
    private JSONObject readJson(Device device, int method, String pattern, Map<String, String> params,
            boolean strict, Object... args) throws Exception {
        // asUser is false: callers that need credentials pass them in args and the device judges
        // them.
        WdHttpResponse response = send(device, method, pattern, params, false, args);
        if (response == null) {
            return null;
        }
        try {
            // Called for its side effect: a failing status throws here before the body is read.
            response.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
            // Non-strict callers (the metadb reads) get null for a status below 400 that is not a
            // success; strict callers go on and parse the body anyway.
            if (!strict && !response.isSuccess()) {
                return null;
            }
            String simpleString = response.getSimpleString();
            // An empty body counts as the device being offline, so an empty string is never handed
            // to the JSON parser.
            if (TextUtils.isEmpty(simpleString)) {
                Log.w(tag, "JSON string is null!");
                throw new ResponseException(GlobalConstant.StatusCodeConstant.DEVICE_OFFLINE);
            }
            // The whole body is written to the log only while the runtime DEBUG flag is on.
            if (Log.DEBUG.get()) {
                Log.d(tag, "JSON: " + simpleString);
            }
            // A body that is not a JSON object throws JSONException here; request and the metadb
            // readers wrap it as a ResponseException.
            return new JSONObject(simpleString);
        } finally {
            response.release();
        }
    }

    /**
     * Runs one call and returns the JSON body as readJson (strict) does; a missing response is 900.
     */
    private JSONObject request(final Device device, final int method, final String pattern,
            final Map<String, String> params, final Object... args) throws ResponseException {
        try {
            // strict is true, so a status below 400 that is not a success still has its body
            // parsed and returned.
            JSONObject json = readJson(device, method, pattern, params, true, args);
            // With strict set, readJson returns null only when send got no response, so this case
            // alone becomes NETWORK_NOT_ACCESS.
            if (json == null) {
                throw new ResponseException(GlobalConstant.StatusCodeConstant.NETWORK_NOT_ACCESS);
            }
            return json;
        } catch (ResponseException e) {
            // Rethrown unchanged so the device's status code is kept and not wrapped a second
            // time.
            throw e;
        } catch (Exception e) {
            // IOException, JSONException and any other failure become a ResponseException carrying
            // the cause.
            throw new ResponseException(e);
        }
    }

    /**
     * The device's own report of how it is reached: "communication_status" of the device call.
     */
    @Override
    public String getConnectionMode(Device device) {
        if (device == null) {
            return null;
        }
        try {
            // optString with a null default gives null for a missing communication_status; a
            // missing "device" object throws and lands in the catch, so callers see null for every
            // failure.
            return request(device, METHOD_GET, "%s/api/1.0/rest/device?format=${FORMAT}", null)
                    .getJSONObject("device").optString("communication_status", null);
        } catch (Exception e) {
            Log.w(tag, "getConnectionMode", e);
            return null;
        }
    }

    /**
     * A NAS signs in with its own device user, so it has no web login page.
     */
    @Override
    public String getAuthUrl() throws ResponseException {
        return null;
    }

    @Override
    public boolean startAuthentication(Device device, WdFilesApplication application) throws ResponseException {
        // Stores the application on the agent, then delegates to login; the result is login's.
        setWdFilesApplication(application);
        return login(device);
    }

    /**
     * Users that belong to groups are listed only when one group is "cloudholders".
     */
    @Override
    public List<LocalUser> getDeviceUsers(Device device) throws ResponseException {
        // No connectivity gives null, not an empty list, so callers can tell a call that was not
        // made from a device with no users.
        if (device == null || !mNetworkManager.hasConnectivity()) {
            return null;
        }
        try {
            // This call uses the 2.1 API, unlike most calls here.
            JSONArray userArray = request(device, METHOD_GET, "%s/api/2.1/rest/users?format=${FORMAT}", null)
                    .getJSONObject("users").getJSONArray("user");
            List<LocalUser> users = new ArrayList<LocalUser>();
            for (int i = 0; i < userArray.length(); i++) {
                JSONObject user = userArray.getJSONObject(i);
                // A user with no group_names object is kept; one with groups is kept only when
                // "cloudholders" appears in the JSON text of its group_name array.
                JSONObject groups = user.optJSONObject("group_names");
                if (groups != null && !groups.optJSONArray("group_name").toString().contains("cloudholders")) {
                    continue;
                }
                LocalUser localUser = new LocalUser();
                localUser.user_id = user.getString("user_id");
                localUser.username = user.getString("username");
                localUser.fullname = user.optString("fullname");
                // is_admin is read as text and compared with "true" ignoring case, so a JSON
                // boolean true and the string "TRUE" both count; is_password defaults to false
                // when missing.
                localUser.is_admin = "true".equalsIgnoreCase(user.optString("is_admin"));
                localUser.is_password = user.optBoolean("is_password");
                users.add(localUser);
            }
            return users;
        } catch (JSONException e) {
            throw new ResponseException(e);
        }
    }

    /**
     * The add-user screen gives a user name, an e-mail and a full name, and no password: the user
     * is added with its full name, and the e-mail, when given, is set on it (the device invites it).
     */
    @Override
    public boolean addUser(Device device, String user, String email, String fullName) throws ResponseException {
        // user names the account in the URL, so an empty one sends nothing and returns false.
        if (device == null || TextUtils.isEmpty(user) || !mNetworkManager.hasConnectivity()) {
            return false;
        }
        try {
            // After the base URL the pattern takes the encoded user name, the encoded full name
            // (empty when null, never the text "null"), then the device user id and auth code.
            request(device, METHOD_POST, UrlConstant.User.ADD_USER, null, URLEncoder.encode(user, "UTF-8"),
                    URLEncoder.encode(StringUtils.coalesce(fullName, ""), "UTF-8"), device.deviceUserId, device.deviceUserAuth);
            // The e-mail call runs only after the add succeeded, because request throws on
            // failure; when this second call fails the user exists without an e-mail and the
            // exception still reaches the caller.
            if (!TextUtils.isEmpty(email)) {
                request(device, METHOD_POST, UrlConstant.User.UPDATE_USER_WITH_EMAIL, null, URLEncoder.encode(user, "UTF-8"),
                        URLEncoder.encode(email, "UTF-8"), device.deviceUserId, device.deviceUserAuth);
            }
            return true;
        } catch (UnsupportedEncodingException e) {
            throw new ResponseException(e);
        }
    }

    @Override
    public boolean deleteUser(Device device, String user) throws ResponseException {
        if (device == null || TextUtils.isEmpty(user) || !mNetworkManager.hasConnectivity()) {
            return false;
        }
        try {
            // true means request did not throw; any failure reaches the caller as a
            // ResponseException.
            request(device, METHOD_DELETE, UrlConstant.User.DELETE_USER, null,
                    URLEncoder.encode(user, "UTF-8"), device.deviceUserId, device.deviceUserAuth);
            return true;
        } catch (UnsupportedEncodingException e) {
            throw new ResponseException(e);
        }
    }

    /**
     * Turns remote access on with the local account the device was found with: deviceUserId,
     * deviceUserName and deviceUserAuth still hold that account's id, name and password here.
     */
    @Override
    public void enableRemoteAccess(Device device) throws ResponseException {
        // A null device returns quietly, unlike the methods here that return false.
        if (device == null) {
            return;
        }
        try {
            // Null fields are sent as empty strings, so the URL never carries the text "null".
            request(device, METHOD_POST, UrlConstant.Orion35GUrl.ENABLE_REMOTE_ACCESS, null,
                    URLEncoder.encode(StringUtils.coalesce(device.deviceUserId, ""), "UTF-8"),
                    URLEncoder.encode(StringUtils.coalesce(device.deviceUserName, ""), "UTF-8"),
                    URLEncoder.encode(StringUtils.coalesce(device.deviceUserAuth, ""), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new ResponseException(e);
        }
    }

    public Device generateCloudDevice() {
        return null;
    }

    /**
     * Returns null for a null device, an empty path or no connectivity. Read-only shares are
     * marked from the caller's "access" to them.
     */
    private ReleasableList<WdFile> getShares(Device device, final String fullPath) throws ResponseException {
        if (device == null || TextUtils.isEmpty(fullPath) || !mNetworkManager.hasConnectivity()) {
            return null;
        }
        try {
            // The shares call is made for fullPath, and each share becomes a folder entry under
            // that path.
            JSONArray array = request(device, METHOD_GET, UrlConstant.Orion35GUrl.SHARES, null,
                    UrlConstant.encodePath(fullPath)).getJSONObject("shares").getJSONArray("share");
            // The list carries fullPath as its key.
            ReleasableList<WdFile> list = generateReleasableList(fullPath);
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                WdFile wdFile = new WdFile();
                wdFile.name = json.getString("share_name");
                // Each entry's path is built from the listed path and the share name, not from a
                // path in the answer.
                wdFile.fullPath = FileUtils.packageWdFilePath(fullPath, wdFile.name);
                wdFile.isFolder = true;
                // Only an access value of "RO" in any case marks a share read-only; a missing
                // access counts as writable.
                wdFile.isReadOnly = "RO".equalsIgnoreCase(json.optString("access"));
                wdFile.volume_id = json.optString("volume_id");
                wdFile.setDevice(device);
                wdFile.mDatabaseAgent = mDatabaseAgent;
                list.add(wdFile);
            }
            return list;
        } catch (UnsupportedEncodingException e) {
            throw new ResponseException(e);
        } catch (JSONException e) {
            throw new ResponseException(e);
        }
    }

    /**
     * Lists a folder through the dir call. A file that was downloaded before and has changed since
     * is queued again through checkAndAddTask.
     */
    @Override
    public ReleasableList<WdFile> getFileList(WdFile folder) throws ResponseException {
        Device device = folder.getDevice();
        final String fullPath = folder.fullPath;
        if (device == null || TextUtils.isEmpty(fullPath) || !mNetworkManager.hasConnectivity()) {
            return null;
        }
        try {
            // The dir answer must hold dir.entry; a missing one throws JSONException and the whole
            // listing fails.
            JSONArray entry = request(device, METHOD_GET, UrlConstant.Orion35GUrl.DIR, null,
                    UrlConstant.encodePath(fullPath)).getJSONObject("dir").getJSONArray("entry");
            ReleasableList<WdFile> list = generateReleasableList(fullPath);
            for (int i = 0; i < entry.length(); i++) {
                JSONObject json = entry.getJSONObject(i);
                String name = json.getString("name");
                // is_dir, path and mtime are required for each entry, and size is required for
                // files only; a missing one fails the whole listing.
                boolean isDir = json.getBoolean("is_dir");
                WdFile wdFile = new WdFile();
                wdFile.isFolder = isDir;
                // Each entry's full path is built from its own "path" plus "name", so entries name
                // their parent themselves.
                wdFile.fullPath = FileUtils.packageWdFilePath(json.getString("path"), name);
                wdFile.name = name;
                if (!isDir) {
                    wdFile.size = json.getLong("size");
                }
                wdFile.modifiedDate = json.getLong("mtime");
                // show_is_linked defaults to false when absent.
                wdFile.is_linked = json.optBoolean("show_is_linked");
                wdFile.setDevice(device);
                wdFile.mDatabaseAgent = mDatabaseAgent;
                // Only files are checked for a changed earlier download, and only while a download
                // manager is set.
                if (!isDir && mDownloadManager != null) {
                    checkAndAddTask(wdFile);
                }
                list.add(wdFile);
            }
            return list;
        } catch (UnsupportedEncodingException e) {
            throw new ResponseException(e);
        } catch (JSONException e) {
            throw new ResponseException(e);
        }
    }

    /**
     * Get shares folders
     */
    @Override
    public ReleasableList<WdFile> getShares(WdFile activity) throws ResponseException {
        return this.getShares(activity.getDevice(), activity.fullPath);
    }

    /**
     * The shares under the root, each marked read-only or not.
     */
    @Override
    public ReleasableList<WdFile> getReadOnlys(WdFile root) throws ResponseException {
        // Always lists "/", whatever root's own path is.
        return this.getShares(root.getDevice(), "/");
    }

    @Override
    public WdFile getFile(WdFile wdFile) throws ResponseException {
        return getFile(wdFile.getDevice(), wdFile.fullPath);
    }

    /**
     * Answers by the status of the dir call for the path: true on success, false for a null device
     * or an empty path.
     */
    private boolean isFolderExist(Device device, final String fullPath) throws ResponseException {
        if (device == null || TextUtils.isEmpty(fullPath)) {
            return false;
        }

        try {
            // The NETWORK_NOT_ACCESS thrown here for a missing response is caught by the
            // ResponseException handler below, so it also gives false.
            if (!sendChecked(device, METHOD_GET, UrlConstant.Orion35GUrl.DIR, false, UrlConstant.encodePath(fullPath))) {
                throw new ResponseException(GlobalConstant.StatusCodeConstant.NETWORK_NOT_ACCESS);
            }
        } catch (IOException e) {
            throw new ResponseException(e);
        } catch (ResponseException e) {
            // Any device status code gives false; 404 and other codes differ only in what is
            // logged, and only non-ResponseException failures reach the caller.
            final int code = e.getStatusCode();
            // if target folder is not exist, server response code is 404
            if (code == 404) {
                Log.d(tag, "no such file on server side");
                return false;
            } else {
                Log.d(tag, "upload -> isFolderExist", e);
                return false;
            }
        } catch (Exception e) {
            throw new ResponseException(e);
        }
        return true;
    }

    private ClippedResultSet getMetaDBInfoList(Device device, final String fullPath, final Map<String, String> params)
            throws ResponseException {

        if (device == null || TextUtils.isEmpty(fullPath)) {
            return null;
        }

        try {
            // Non-strict read: a status below 400 that is not a success returns null here instead
            // of throwing.
            JSONObject json = readJson(device, METHOD_GET, UrlConstant.Orion35GUrl.METADB_INFO, params, false,
                    UrlConstant.encodePath(fullPath));
            if (json == null) {
                return null;
            }
            ClippedResultSet clippedResultSet = new ClippedResultSet();
            JSONObject resultObj = json.getJSONObject("metadb_info");

            ArrayList<WdFile> fileInfo = new ArrayList<WdFile>();
            // generated_time is the device's time of this answer; syncClippedTree passes it on as
            // the next start time.
            clippedResultSet.setStartTime(resultObj.getLong("generated_time"));

            JSONArray dir = null;
            // Folder entries come under "dir" or "dirs", and "dir" wins when both are present;
            // folders are added before files, which is what puts folders first in search results.
            if (resultObj.has("dir") || resultObj.has("dirs")) {
                final String key = (resultObj.has("dir") ? "dir" : "dirs");
                dir = resultObj.getJSONArray(key);

                for (int i = 0; i < dir.length(); i++) {
                    JSONObject obj = dir.getJSONObject(i);
                    final String path = obj.getString("path");
                    final String name = obj.getString("name");
                    WdFile file = new WdFile();
                    file.isFolder = true;
                    // The full path is the answer's path, a plain "/" and the name.
                    file.fullPath = path + "/" + name;
                    file.name = name;
                    // deleted is required for each entry; syncClippedTree copies it onto the
                    // activities it builds.
                    file.deleted = obj.getBoolean("deleted");
                    file.is_linked = obj.optBoolean("show_is_linked");
                    file.setDevice(device);
                    fileInfo.add(file);
                }
            }

            // add files to file info list
            JSONArray fileArray = resultObj.getJSONArray("files");
            // The "files" array is required even when folders were listed; a missing one throws
            // JSONException, which is wrapped below.
            for (int i = 0; i < fileArray.length(); i++) {
                JSONObject fileObj = fileArray.getJSONObject(i);

                final String path = fileObj.getString("path");
                final String name = fileObj.getString("name");
                WdFile file = new WdFile();
                file.isFolder = false;
                file.fullPath = path + "/" + name;
                file.name = name;
                file.size = fileObj.getLong("size");
                // Files carry their time as "modified", not the "mtime" of the dir listing.
                file.modifiedDate = fileObj.getLong("modified");
                file.deleted = fileObj.getBoolean("deleted");
                file.is_linked = fileObj.optBoolean("show_is_linked");
                file.setDevice(device);
                fileInfo.add(file);
            }
            clippedResultSet.setFileInfoList(fileInfo);
            return clippedResultSet;
        } catch (ResponseException e) {
            // ResponseException is caught first so it is not wrapped again by the broader catches;
            // only the last catch logs.
            throw e;
        } catch (IOException e) {
            throw new ResponseException(e);
        } catch (JSONException e) {
            throw new ResponseException(e);
        } catch (Exception e) {
            Log.e(tag, "getFileInfo", e);
            throw new ResponseException(e);
        }
    }

    @Override
    public ClippedResultSet getMetaDBInfoList(WdFile activity, Map<String, String> params) throws ResponseException {
        return this.getMetaDBInfoList(activity.getDevice(), activity.fullPath, params);
    }

    /**
     * Files and folders below wdFile whose names contain the keyword, found through the
     * metadb_info search; folders come first.
     */
    @Override
    public ReleasableList<WdFile> getSearchResultList(WdFile wdFile, String keyword) throws ResponseException {
        if (wdFile == null || TextUtils.isEmpty(keyword) || !mNetworkManager.hasConnectivity()) {
            return null;
        }
        Map<String, String> params = new HashMap<String, String>();
        // The keyword goes as search_name; recursive searches the whole tree below the folder and
        // dirs asks for folders as well as files.
        params.put("search_name", keyword);
        params.put("recursive", "true");
        params.put("dirs", "true");
        ClippedResultSet result = getMetaDBInfoList(wdFile.getDevice(), wdFile.fullPath, params);
        // An interrupted thread gets null and not a partial list.
        if (result == null || Thread.currentThread().isInterrupted()) {
            return null;
        }
        ReleasableList<WdFile> list = generateReleasableList(wdFile.fullPath);
        for (WdFile file : result.getFileInfoList()) {
            // Entries from the metadb answer get the database agent here, since getMetaDBInfoList
            // does not set it.
            file.mDatabaseAgent = mDatabaseAgent;
            list.add(file);
        }
        return list;
    }

    /**
     * file_count of the folder's metadb_summary with the caller's filters: 0 when the non-strict
     * read gives null or file_count is missing or not a number; a missing metadb_summary object
     * throws.
     */
    public int getMediaCount(final WdFile file, final Map<String, String> params) throws ResponseException {
    	Device device = file.getDevice();
    	final String fullPath = file.fullPath;
        try {
            JSONObject json = readJson(device, METHOD_GET, UrlConstant.Orion35GUrl.METADB_SUMMARY, params, false,
                    UrlConstant.encodePath(fullPath));
            if (null == json) {
                return 0;
            }
            int sumFileCount=0;
            JSONObject resultObj = json.getJSONObject("metadb_summary");
            try {
                sumFileCount =resultObj.getInt("file_count");
            }catch(Exception e){
                Log.w(tag, "get metadb_summeary file_count exception --> "+e.getMessage());
            }
            return sumFileCount;
        } catch (ResponseException e) {
            throw e;
        } catch (Exception e) {
            throw new ResponseException(e);
        }
    }

    /**
     * The file's activity with the folder's file count and total size from metadb_summary. A
     * missing count or size is stored as 0.
     */
    @Override
    public WdActivity getMetaDBSummary(WdFile wdFile) throws ResponseException {
        // The activity is updated in place and returned; for a null device, an empty path or no
        // connectivity it comes back unchanged.
        WdActivity activity = wdFile.getWdActivity();
        Device device = wdFile.getDevice();
        if (device == null || TextUtils.isEmpty(wdFile.fullPath) || !mNetworkManager.hasConnectivity()) {
            return activity;
        }
        try {
            JSONObject summary = request(device, METHOD_GET, UrlConstant.Orion35GUrl.METADB_SUMMARY, null,
                    UrlConstant.encodePath(wdFile.fullPath)).getJSONObject("metadb_summary");
            // optInt and optLong give 0 for a missing or non-numeric field.
            activity.fileCount = summary.optInt("file_count");
            activity.size = summary.optLong("size");
            return activity;
        } catch (UnsupportedEncodingException e) {
            throw new ResponseException(e);
        } catch (JSONException e) {
            throw new ResponseException(e);
        }
    }

    /**
     * Reads the folder's metadb_summary size; false for a null device, an empty path, a null
     * non-strict answer or a missing size.
     */
    public boolean CheckFileSizeExceededInFolder(Device device,final String fullPath) throws ResponseException {
        if (device == null || TextUtils.isEmpty(fullPath)) {
            return false;
        }

        try {
            JSONObject json = readJson(device, METHOD_GET, UrlConstant.Orion35GUrl.METADB_SUMMARY, null, false,
                    UrlConstant.encodePath(fullPath));
            if (null == json) {
                return false;
            }
            long sumFolderSize=0;
            JSONObject resultObj = json.getJSONObject("metadb_summary");
            try {
                sumFolderSize =resultObj.getLong("size");
            }catch(Exception e){
                Log.w(tag, "get metadb_summeary file_count exception --> "+e.getMessage());
                return false;
            }

            // 1024*1024*1024 = 1,073,741,824 bytes: a size of 1,073,741,825 gives true and exactly
            // 1,073,741,824 gives false. This literal is separate from the ORION_COPY_SIZE_LIMIT
            // used for single files.
            return sumFolderSize>1024*1024*1024;
        } catch (ResponseException e) {
            throw e;
        } catch (Exception e) {
           throw new ResponseException(e);
        }
    }

    /**
     * Firmware from COPY_ALL_SUPPORTED_VERSION on copies any size. Older firmware copies at most
     * ORION_COPY_SIZE_LIMIT bytes, a folder counted by its metadb_summary size.
     */
    @Override
    public boolean checkCopyFileLimitation(WdActivity activity) throws ResponseException {
        Device device = activity.getDevice();
        // A null device or firmware at or above COPY_ALL_SUPPORTED_VERSION returns false before
        // any network call; an empty firmware string counts as old firmware and goes on to the
        // size check.
        if (device == null || (!TextUtils.isEmpty(device.firmwareVersion)
                && StringUtils.versionCompare(device.firmwareVersion, GlobalConstant.COPY_ALL_SUPPORTED_VERSION) >= 0)) {
            return false;
        }
        // A folder costs a network call for its summary size; a file is judged by its local size
        // field alone.
        return activity.isFolder ? CheckFileSizeExceededInFolder(device, activity.fullPath)
                : activity.size > GlobalConstant.ORION_COPY_SIZE_LIMIT;
    }

    /**
     * Returns null on every path: an existing folder sends nothing, otherwise a POST to the dir
     * URL creates it; isFolderExist's false for any device error also leads to the POST.
     */
    private String newFolder(Device device, final String fullPath) throws ResponseException {
        if (isFolderExist(device, fullPath)) {
            return null;
        }
        // sendPath throws on a failing status; a missing response is not reported.
        sendPath(device, METHOD_POST, fullPath, UrlConstant.Orion35GUrl.DIR);
        return null;
    }

    @Override
    public String newFolder(WdActivity activity) throws ResponseException {
        return this.newFolder(activity.getDevice(), activity.fullPath);
    }

    /**
     * DELETE on the dir-delete URL for fullPath.
     */
    public void deleteFolder(Device device, final String fullPath, String parent) throws ResponseException {
        sendPath(device, METHOD_DELETE, fullPath, UrlConstant.Orion35GUrl.DIR_DELETE);
    }

    public void deleteFile(Device device, final String filePath, String fileSize) throws ResponseException {
        // DELETE on the file URL for filePath.
        sendPath(device, METHOD_DELETE, filePath, UrlConstant.Orion35GUrl.FILE);
    }

    /**
     * Sends the call to the url made from urlFormat with the device's address and the encoded
     * path. A null device or empty path sends nothing; a null response returns silently.
     */
    private void sendPath(Device device, int method, String path, String urlFormat) throws ResponseException {
        if (device == null || TextUtils.isEmpty(path)) {
            return;
        }
        try {
            sendChecked(device, method, urlFormat, false, UrlConstant.encodePath(path));
        } catch (ResponseException e) {
            // Failures other than ResponseException, such as the encoding one, are wrapped as
            // ResponseException.
            throw e;
        } catch (Exception e) {
            throw new ResponseException(e);
        }
    }

    @Override
    public void deleteFile(WdActivity downloadedActivity) throws ResponseException {
        // isFolder picks the URL; both calls pass a null third argument.
        if (downloadedActivity.isFolder) {
            this.deleteFolder(downloadedActivity.getDevice(), downloadedActivity.fullPath, null);
        } else {
            this.deleteFile(downloadedActivity.getDevice(), downloadedActivity.fullPath, null);
        }
    }

    /**
     * Puts the file or folder at fullPath to uploadPath, the whole destination path. With copy
     * the source stays.
     */
    private boolean putToNewPath(WdActivity activity, boolean copy) throws ResponseException {
        Device device = activity.getDevice();
        if (device == null || TextUtils.isEmpty(activity.fullPath) || TextUtils.isEmpty(activity.uploadPath)) {
            return false;
        }
        Map<String, String> params = new HashMap<String, String>();
        // new_path goes as a request parameter, not in the URL, and this code does not encode it.
        params.put("new_path", activity.uploadPath);
        if (copy) {
            params.put("copy", "true");
        }
        try {
            // PUT on the source's dir or file URL; isFolder picks both the URL and the key read
            // from the answer.
            JSONObject result = request(device, METHOD_PUT, activity.isFolder ? UrlConstant.Orion35GUrl.DIR
                    : UrlConstant.Orion35GUrl.FILE, params, UrlConstant.encodePath(activity.fullPath));
            JSONObject status = result.optJSONObject(activity.isFolder ? "dir" : "file");
            // No status object, or one with no status field, counts as success; only a status
            // other than "success" in any case gives false. Example: {"file":{"status":"failed"}}
            // gives false, {} gives true.
            return status == null || "success".equalsIgnoreCase(status.optString("status", "success"));
        } catch (UnsupportedEncodingException e) {
            throw new ResponseException(e);
        }
    }

    @Override
    public void renameFile(WdActivity activity) throws ResponseException {
        // The boolean result is dropped here; a failed rename shows only as a ResponseException.
        putToNewPath(activity, false);
    }

    @Override
    public boolean moveFile(WdActivity activity) throws ResponseException {
        return putToNewPath(activity, false);
    }

    @Override
    public boolean copyFile(WdActivity activity) throws ResponseException {
        // copy=true keeps the source in place.
        return putToNewPath(activity, true);
    }

    /**
     * The file_contents URL of the file on the address the device is reached at now, with the
     * auth pair for a device that has a domainAddress, so a player can stream it directly.
     */
    @Override
    public String getStreamingUrl(WdFile wdFile) throws UnsupportedEncodingException, ResponseException {
        Device device = wdFile.getDevice();
        if (null == device) {
            throw new IllegalArgumentException("Device is NULL!");
        }
        // Uses the device's streaming URLs, which are separate from the LAN and WAN URLs of the
        // other calls; LAN or WAN is chosen once, when the URL is built.
        String url = isInLan(device) ? device.getStreamingLanUrl() : device.getStreamingWanUrl();
        return appendAuth(device, UrlConstant.format(UrlConstant.Orion35GUrl.FILE_CONTENT, url,
                UrlConstant.encodePath(wdFile.fullPath)));
    }

    /**
     * Opens the file_contents stream, from offset on when offset is above 0. The caller releases
     * the response.
     */
    private WdHttpResponse openContents(Device device, final String fullPath, final Map<String, String> params,
            final long offset, final long length) throws Exception {
        // CONNECTOR_TYPE_DOWNLOAD picks the download connector for this task; doExecute's third
        // argument, named psk here, is the base URL.
        RetryTask task = new RetryTask(device, CONNECTOR_TYPE_DOWNLOAD) {
            @Override
            public WdHttpResponse doExecute(WdHttpClient client, Device device, String psk,
                    boolean ignoreCertCheck) throws IOException {
                String url = UrlConstant.format(UrlConstant.Orion35GUrl.FILE_CONTENT, psk,
                        UrlConstant.encodePath(fullPath));
                Map<String, String> header = null;
                // Example: offset 100 and length 50 give "bytes=100-149", offset 100 and length 0
                // give "bytes=100-" to the end, offset 0 and length 50 give "bytes=0-49"; with
                // both 0 no Range header is sent and the whole file comes.
                if (offset > 0 || length > 0) {
                    header = new HashMap<String, String>();
                    header.put("Range", "bytes=" + offset + "-" + (length > 0 ? String.valueOf(offset + length - 1) : ""));
                }
                return client.executeGet(appendAuth(device, url), params, header, ignoreCertCheck);
            }
        };
        WdHttpResponse response = task.execute();
        // A missing response throws here, so openContents never returns null.
        if (response == null) {
            throw new ResponseException(GlobalConstant.StatusCodeConstant.NETWORK_NOT_ACCESS);
        }
        try {
            // On a failing status the response is released before rethrowing, because the caller
            // owns only a response that is returned.
            response.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
        } catch (ResponseException e) {
            response.release();
            throw e;
        }
        return response;
    }

    /**
     * Downloads into the hidden "." + name file beside the activity's downloaded file and moves it
     * into place when complete. A partial file whose length matches downloadSize is continued from
     * there. Returns the bytes received by this call.
     */
    @Override
    public long downloadFile(WdActivity activity, WdProgressBarListener listener) throws ResponseException {
        if (activity == null || activity.isFolder || activity.getDevice() == null) {
            return 0;
        }
        // On the first download of an activity the cache manager picks its file and the activity
        // keeps it.
        File target = activity.getDownloadedFile();
        if (target == null) {
            target = mCacheManager.generateCacheFile(activity);
            activity.setDownloadedFile(target);
        }
        // The temp file takes the activity's name with a leading dot, in the same folder as the
        // target.
        File tempFile = new File(target.getParentFile(), "." + activity.getName());
        if (!tempFile.getParentFile().exists()) {
            tempFile.getParentFile().mkdirs();
        }
        // Example: size 1000, downloadSize 300 and a 300-byte temp file give offset 300; a
        // 280-byte temp file, downloadSize 0 or downloadSize equal to size give 0 and a fresh
        // download.
        long offset = (tempFile.exists() && activity.downloadSize > 0 && tempFile.length() == activity.downloadSize
                && activity.downloadSize < activity.size) ? activity.downloadSize : 0;
        Map<String, String> params = null;
        // Transcoding is asked for only when istranscodeImage is set and the file is a cover-art
        // photo; then the tn_type parameter is sent.
        if (!activity.istranscodeImage || !MimeTypeUtils.isCoverArtPhotoImage(activity.getDevice(), activity.fullPath)) {
            params = null;
        } else {
            params = new HashMap<String, String>();
            params.put("tn_type", "i1024s1");
        }
        WdHttpResponse response = null;
        RandomAccessFile out = null;
        long received = 0;
        try {
            response = openContents(activity.getDevice(), activity.fullPath, params, offset, 0);
            // The server honoured the Range only when it answers 206 Partial Content; any other
            // status carries the whole file, so writing restarts at 0.
            if (offset > 0 && response.getStatusCode() != 206) {
                offset = 0;
            }
            out = new RandomAccessFile(tempFile, "rw");
            // setLength cuts off anything past offset (the whole file when offset is 0), so stale
            // bytes from an earlier attempt do not survive.
            out.setLength(offset);
            out.seek(offset);
            // downloadSize counts the bytes on disk, the resumed part included, which is what a
            // later call resumes from.
            activity.downloadSize = offset;
            InputStream in = response.getInputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                received += count;
                activity.downloadSize += count;
                // Checked after each read of at most 8192 bytes: an interrupt or a false answer
                // from the listener leaves through CancelledException, which carries only this
                // call's byte count.
                if (Thread.currentThread().isInterrupted()
                        || (listener != null && !listener.onProgress(activity, activity.downloadSize))) {
                    throw new CancelledException(received);
                }
            }
            // Closed before the size check and the move, and set to null so finally does not close
            // it again.
            out.close();
            out = null;
            // A transcoded image is smaller than the file the listing reported.
            if (params != null) {
                activity.size = activity.downloadSize;
            }
            // Only a complete download is moved into place; a short stream leaves the temp file
            // for a later resume.
            if (activity.downloadSize >= activity.size) {
                updateDownloadFile(activity, tempFile);
            }
        } catch (CancelledException e) {
            Log.d(tag, String.format("User stop the downloading[%s].", activity.fullPath));
            // Cancelling is not an error: the bytes received so far are returned and the temp file
            // stays.
            return e.mDownloaded;
        } catch (ResponseException e) {
            throw e;
        } catch (Exception e) {
            throw new ResponseException(e);
        } finally {
            // Closes the file on the error paths and releases the HTTP response on every path.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e(tag, "downloadFile", e);
                }
            }
            if (response != null) {
                response.release();
            }
        }
        // received leaves out the resumed offset: resuming at 300 of 1000 returns 700 when
        // complete.
        return received;
    }

    /**
     * Writes streamSize bytes from offset into output, or to the end when streamSize is 0 or
     * less. Returns the bytes written.
     */
    @Override
    public long downloadStream(WdActivity request, OutputStream output, long offset, long streamSize,
            WdProgressBarListener listener) throws ResponseException {
        WdHttpResponse response = null;
        long written = 0;
        try {
            // openContents gets the same offset and length, so the server is asked for that range
            // only; the loop still stops at streamSize.
            response = openContents(request.getDevice(), request.fullPath, null, offset, streamSize);
            InputStream in = response.getInputStream();
            byte[] buffer = new byte[8192];
            int count;
            // Example: with streamSize 81920 each read asks for min(8192, 81920 - written) bytes,
            // so no read runs past the limit; with streamSize 0 each read asks for a full buffer
            // until the stream ends.
            while ((streamSize <= 0 || written < streamSize) && (count = in.read(buffer, 0,
                    streamSize <= 0 ? buffer.length : (int) Math.min(buffer.length, streamSize - written))) != -1) {
                output.write(buffer, 0, count);
                written += count;
                // Progress reports the absolute position offset + written; a false answer stops
                // the copy and returns what was written, with no exception.
                if (listener != null && !listener.onProgress(request, offset + written)) {
                    break;
                }
            }
            return written;
        } catch (ResponseException e) {
            throw e;
        } catch (Exception e) {
            throw new ResponseException(e);
        } finally {
            if (response != null) {
                response.release();
            }
        }
    }

    /**
     * Moves the finished temporary download to the activity's downloaded file. An existing
     * file that differs from the download is kept under a timestamped name.
     *
     * @param target
     */
    private void updateDownloadFile(WdActivity target,File tempFile) {
            if (target == null) {
                return;
            }
            
            if (tempFile == null || !tempFile.exists()) {
                return;
            }
            
            final File file= target.getDownloadedFile();
            // No file at the destination yet: the temp file is renamed to it, or copied when
            // renameTo fails (for example across file systems), and then deleted.
            if (file != null && !file.exists()) {
                if (tempFile.renameTo(file)) {
                    if(Log.DEBUG.get())Log.d(tag, "download file successful rename "+tempFile.getName()+" to "+file.getName());
                } else {
                    if(Log.DEBUG.get())Log.d(tag, "download file successful rename "+tempFile.getName()+" failed");
                    FileUtils.copyTo(tempFile, file,new AtomicBoolean(true));
                }
                tempFile.delete();
              return;
            }
   
            // for plain downloads, a non-transcoded cover art image replaces the existing file
            try{
            	// A plain "Download" activity always returns in this branch: a non-transcoded
            	// cover-art image overwrites the existing file, and anything else leaves both the
            	// existing file and the temp file as they are.
            	if(StringUtils.isEquals("Download", target.activityType)){
                    if (MimeTypeUtils.isCoverArtPhotoImage(target.getDevice(), target.fullPath) &&	!target.istranscodeImage) {
                    	 file.delete();   //delete file
                    	 
                    	 if (tempFile.renameTo(file)) {
                             if(Log.DEBUG.get())Log.d(tag, "download HDImage file successful rename "+tempFile.getName()+" to "+file.getName());
                         } else {
                        	 if(Log.DEBUG.get())Log.w(tag, "download HDImage file successful rename "+tempFile.getName()+" failed");
                             FileUtils.copyTo(tempFile, file,new AtomicBoolean(true));
                         }
                     	 tempFile.delete(); 
                    }
                    return;
            	}	
            }catch(Exception e){
            	// An exception in that branch is only logged, and control falls through to the
            	// comparison below.
            	Log.e(tag, "download HDImage finished exception ", e);
            }
            
            RandomAccessFile fileRAF = null;
            RandomAccessFile tempfileRAF = null;
            try {
                boolean isSame=false;
                // Two files count as the same when their lengths match and their last 512 bytes
                // match (all bytes when shorter); nothing else is compared. Example: 2000-byte
                // files are compared on bytes 1488 to 1999.
                if (file.length() == tempFile.length()) {
                    fileRAF = new RandomAccessFile(tempFile, "r");
                    tempfileRAF = new RandomAccessFile(file, "r");

                    byte[] buffer;
                    byte[] tempBuffer;
                    
                    int readLength;
                    long startIndex;
                    if (file.length() < 512) {
                        buffer = new byte[(int) file.length()];
                        tempBuffer = new byte[(int) file.length()];
                        readLength = buffer.length;
                        startIndex=0;
                    } else {
                        buffer = new byte[512];
                        tempBuffer = new byte[512];
                        readLength = buffer.length;
                        startIndex=file.length() - 512;
                    }

                    fileRAF.seek(startIndex);
                    fileRAF.read(buffer, 0, readLength);
                    tempfileRAF.seek(startIndex);
                    tempfileRAF.read(tempBuffer, 0, readLength);

                    isSame = FileUtils.compareByteArray(buffer, tempBuffer);
                    // Same content: the fresh download is dropped and the existing file stays.
                    if (isSame) {
                        tempFile.delete();
                    }
                }
                
               if(!isSame){// size or last bytes differ: keep the existing file under a new name
                    if(Log.DEBUG.get())Log.d(tag, "downloadFile exist then rename it ");
                    File dir = file.getParentFile();
                    // The existing file is renamed to the current time in milliseconds, an
                    // underscore and its name, and the download then takes the original name; when
                    // this first rename fails nothing moves and the temp file stays.
                    if (file.renameTo(new File(dir, System.currentTimeMillis() + "_"
                            + file.getName()))) {
                        if (tempFile.renameTo(file)) {
                            if(Log.DEBUG.get())Log.d(tag, "download file successful rename "+tempFile.getName()+" to "+file.getName());
                        } else {
                            if(Log.DEBUG.get())Log.d(tag, "download file successful rename "+tempFile.getName()+" failed");
                            FileUtils.copyTo(tempFile, file,new AtomicBoolean(true));
                        }
                        tempFile.delete();
                    }
                }
            } catch (Exception e) {
                Log.e(tag, "download file successful rename exception ", e);
            } finally {
                // Both readers are closed whatever happened, and close errors are ignored.
                if (fileRAF != null) {
                    try {
                        fileRAF.close();
                    } catch (IOException e) {
                    }
                }

                if (tempfileRAF != null) {
                    try {
                        tempfileRAF.close();
                    } catch (IOException e) {
                    }
                }
            }
    }

    /**
     * Uploads the local file (fullPath, or downloadPath when that does not exist) to the folder of
     * uploadPath under the activity's name, in chunks of UPLOAD_CHUNK_SIZE, each a PUT with its
     * http_range. The folder is created first when missing. An upload already under way goes on
     * from uploadSize.
     */
    @Override
    public boolean uploadFile(WdActivity activity, WdProgressBarListener listener) throws ResponseException {
        if (activity == null || activity.uploadPath == null) {
            return false;
        }
        // The upload device, when set, is the target, as in a copy between devices; otherwise the
        // activity's own device is used.
        Device device = activity.getUploadDevice();
        if (device == null) {
            device = activity.getDevice();
        }
        // fullPath is tried as a local file first, and downloadPath when that file does not exist;
        // anything that is not a regular file stops the upload with false.
        File file = new File(StringUtils.coalesce(activity.fullPath, ""));
        if (!file.exists() && activity.downloadPath != null) {
            file = new File(activity.downloadPath);
        }
        if (!file.isFile()) {
            Log.w(tag, "upload source is missing: " + file);
            return false;
        }
        // The destination folder is uploadPath's parent and the name comes from the activity or
        // the local file; an empty or "/" parent needs no folder to be created.
        String folder = FileUtils.getParent(activity.uploadPath);
        if (!TextUtils.isEmpty(folder) && !"/".equals(folder)) {
            newFolder(device, folder);
        }
        String name = TextUtils.isEmpty(activity.name) ? file.getName() : activity.name;
        long total = file.length();
        // uploadSize is resumed only when it lies inside the file; 0 or a value at or past the end
        // restarts from 0.
        long offset = (activity.uploadSize > 0 && activity.uploadSize < total) ? activity.uploadSize : 0;
        // Seconds since the epoch, sent with each chunk as the file's mtime.
        String mtime = String.valueOf(file.lastModified() / 1000);
        RandomAccessFile in = null;
        try {
            // LAN or WAN is chosen once for the URL here, while isInLan is asked again for each
            // chunk's call.
            String baseUrl = isInLan(device) ? device.getLanUrl() : device.getWanUrl();
            String url = appendAuth(device, UrlConstant.format(UrlConstant.Orion35GUrl.FILE_CONTENT, baseUrl,
                    UrlConstant.encodePath(FileUtils.packageWdFilePath(folder, name))));
            in = new RandomAccessFile(file, "r");
            // A do-while sends at least one chunk, so a zero-length file still goes out as one PUT
            // with an empty body.
            do {
                int length = (int) Math.min(UPLOAD_CHUNK_SIZE, total - offset);
                byte[] data = new byte[length];
                in.seek(offset);
                in.readFully(data);
                // Example for a 2,500,000-byte file: "bytes=0-1048575/2500000", then
                // "bytes=1048576-2097151/2500000", then a 402,848-byte chunk
                // "bytes=2097152-2499999/2500000".
                String range = "bytes=" + offset + "-" + (offset + length - 1) + "/" + total;
                WdHttpResponse response = fileUploadInChunks(device, url, range,
                        new ByteArrayBody(data, name), mtime, isInLan(device));
                // Each chunk's response is released at once; a failure shows up only as an
                // exception from fileUploadInChunks.
                if (response != null) {
                    response.release();
                }
                offset += length;
                // uploadSize moves on after each chunk, so an interrupted upload resumes at the
                // next chunk boundary.
                activity.uploadSize = offset;
                // An interrupt or a false answer from the listener ends the upload with false
                // after the current chunk, never in the middle of one.
                if (Thread.currentThread().isInterrupted()
                        || (listener != null && !listener.onProgress(activity, offset))) {
                    return false;
                }
            } while (offset < total);
            return true;
        } catch (ResponseException e) {
            throw e;
        } catch (Exception e) {
            throw new ResponseException(e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.e(tag, "uploadFile", e);
                }
            }
        }
    }

    /**
     * Returns the thumbnail body stream, or null on any failure. The caller owns the stream.
     */
    @Override
    public InputStream downloadThumbnailStream(WdFile request) {
        // Folders and entries without a device are not asked for thumbnails.
        if (request == null || request.isFolder || request.getDevice() == null) {
            return null;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("tn_type", THUMBNAIL_TYPE);
        try {
            // openContents throws instead of returning null, so every failure, status errors
            // included, ends in the catch below as null.
            return openContents(request.getDevice(), request.fullPath, params, 0, 0).getInputStream();
        } catch (Exception e) {
            Log.w(tag, "thumbnail of " + request.fullPath, e);
            return null;
        }
    }

    @Override
    public Bitmap downloadThumbnail(WdFile request) {
        InputStream in = downloadThumbnailStream(request);
        if (in == null) {
            return null;
        }
        try {
            // BitmapFactory.decodeStream returns null for data it cannot decode; the stream is
            // closed either way.
            return BitmapFactory.decodeStream(in);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                Log.e(tag, "downloadThumbnail", e);
            }
        }
    }

    @Override
    public File downloadThumbnail(WdFile request, File dest) {
        InputStream in = downloadThumbnailStream(request);
        if (in == null || dest == null) {
            return null;
        }
        try {
            // saveToFile writes the whole stream to dest; an IOException is logged and gives null.
            FileUtils.saveToFile(in, dest);
            return dest;
        } catch (IOException e) {
            Log.w(tag, "downloadThumbnail", e);
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                Log.e(tag, "downloadThumbnail", e);
            }
        }
    }

    /**
     * Reads the first 81920 bytes into a file of the download dir and parses the music tags from
     * it.
     */
    @Override
    public MusicInfo getMusicInfo(WdActivity file, int notification) {
        // The partial copy is named after the file and placed in the download dir.
        File tempFile = new File(mCacheManager.getDownloadDir(), file.getName());
        try {
            FileOutputStream fos = new FileOutputStream(tempFile);
            try {
                // 81920 bytes is 80 KiB; a shorter file is copied whole.
                downloadStream(file, fos, 0, 81920L, null);
            } finally {
                fos.close();
            }
        } catch (Exception e) {
            // Failures are only logged, and any file left at that name is still parsed below.
            Log.e(tag, Log.getStackTraceString(e), e);
        }
        return tempFile.exists() ? MP3InfoParserTools.pareseMusicInfo(tempFile, mCacheManager.getDownloadDir(), notification) : null;
    }

    /**
     * Free bytes of the device storage: storage_usage "size" less "usage".
     */
    @Override
    public long getUnusedSpace(Device device) throws ResponseException {
        // -1 stands for an unknown amount when there is no device or no connectivity.
        if (device == null || !mNetworkManager.hasConnectivity()) {
            return -1L;
        }
        try {
            JSONObject usage = request(device, METHOD_GET, "%s/api/1.0/rest/storage_usage?format=${FORMAT}", null)
                    .getJSONObject("storage_usage");
            // Example: size 2,000,000 and usage 500,000 give 1,500,000 free bytes.
            return usage.getLong("size") - usage.getLong("usage");
        } catch (JSONException e) {
            throw new ResponseException(e);
        }
    }

    @Override
    public String getDeviceName(Device device) throws ResponseException {
        if (device == null || !mNetworkManager.hasConnectivity()) {
            return null;
        }
        try {
            // machine_name is required; a missing one throws JSONException, which is wrapped.
            return request(device, METHOD_GET, UrlConstant.Orion35GUrl.DEVICE_DESCRIPTION, null)
                    .getJSONObject("device_description").getString("machine_name");
        } catch (JSONException e) {
            throw new ResponseException(e);
        }
    }

    /**
     * The firmware the device runs now, from the version call; null on any failure.
     */
    @Override
    public String getFirmwareVersion(Device device) {
        if (device == null) {
            return null;
        }
        try {
            // The pattern takes the device user id and auth code after the base URL; any failure,
            // missing JSON keys included, gives null.
            return request(device, METHOD_GET, UrlConstant.Orion35GUrl.FW_VERSION, null, device.deviceUserId,
                    device.deviceUserAuth).getJSONObject("version").getString("firmware");
        } catch (Exception e) {
            Log.w(tag, "getFirmwareVersion", e);
            return null;
        }
    }

    /**
     * The REST API version the device reports in the X-Orion-Version header of the version call,
     * or the stored deviceOrionVersion when it reports none or cannot be reached.
     */
    public String getOrionVersion(Device device) {
        WdHttpResponse response = null;
        try {
            response = new RetryTask(device) {
                @Override
                public WdHttpResponse doExecute(WdHttpClient client, Device device, String psk,
                        boolean ignoreCertCheck) throws IOException {
                    // The onboarding version call takes no user arguments and goes out without
                    // appendAuth.
                    return client.executeGet(UrlConstant.format(UrlConstant.Orion35GUrl.FW_VERSION_ON_BOARDING, psk),
                            ignoreCertCheck);
                }
            }.execute();
            // Only the last X-Orion-Version header of a successful response counts; no response, a
            // failed status or a missing header fall back to deviceOrionVersion.
            Header header = response != null && response.isSuccess()
                    ? response.getResponse().getLastHeader("X-Orion-Version") : null;
            return header != null ? header.getValue() : device.deviceOrionVersion;
        } catch (Exception e) {
            Log.w(tag, "getOrionVersion", e);
            return device.deviceOrionVersion;
        } finally {
            if (response != null) {
                response.release();
            }
        }
    }

    /**
     * The version of the firmware the device offers to install, or null when none is available.
     */
    @Override
    public String getNewFirmwareVersion(Device device) {
        if (device == null) {
            return null;
        }
        try {
            JSONObject upgrades = request(device, METHOD_GET, UrlConstant.Orion35GUrl.FW_INFO, null,
                    device.deviceUserId, device.deviceUserAuth).getJSONObject("firmware_info").getJSONObject("upgrades");
            // available is compared as text, so the JSON boolean true and the string "true" both
            // count.
            if (!"true".equalsIgnoreCase(upgrades.optString("available"))) {
                return null;
            }
            return upgrades.getJSONObject("upgrade").getString("version");
        } catch (Exception e) {
            Log.w(tag, "getNewFirmwareVersion", e);
            return null;
        }
    }

    /**
     * The image location of the offered upgrade, read as the device user; any failure is logged
     * and gives null, which makes doUpgradeFirmware use the plain upgrade call.
     */
    private String getImagefileLocation(Device device) throws ResponseException {
        try {
            JSONObject object = getFirmwareJson(device, UrlConstant.Orion35GUrl.FW_INFO);
            if (null == object) {
                return null;
            }
            object = object.getJSONObject("firmware_info");
            if (null == object) {
                return null;
            }
            object = object.getJSONObject("upgrades");
            if (null != object) {
                object = object.getJSONObject("upgrade");
                if (null != object) {
                    return object.getString("image");
                }
            }
        } catch (Exception e) {
            Log.e(tag, "getDeviceUpgradePer exception ", e);
        }
        return null;

    }

    /**
     * The JSON of a GET made as the device user (pattern's %s: base URL, user id, auth code), or
     * null when the device lacks those credentials, no response came or the body is empty.
     */
    private JSONObject getFirmwareJson(Device device, String pattern) throws Exception {
        // asUser is true: without deviceUserId and deviceUserAuth send returns null before any
        // request is made.
        WdHttpResponse response = send(device, METHOD_GET, pattern, null, true, device.deviceUserId,
                device.deviceUserAuth);
        if (null == response) {
            return null;
        }
        final String infoString;
        try {
            // The body is read before release, and release runs even when reading throws.
            infoString = response.getSimpleString();
        } finally {
            response.release();
        }
        if (TextUtils.isEmpty(infoString)) {
            Log.w(tag, "JSON string is null!");
            return null;
        }
        if (Log.DEBUG.get()) {
            Log.d(tag, "JSON: " + infoString);
        }
        // The status is not checked here: any non-empty body is parsed.
        return new JSONObject(infoString);
    }

    @Override
    public FirmwareUpdate getFirmwareUpdateStatus(Device device) throws ResponseException {
        FirmwareUpdate firm = new FirmwareUpdate();

        try {
            JSONObject object = getFirmwareJson(device, UrlConstant.Orion35GUrl.UPGRADE_FW);
            // No answer gives FAILED; an empty completion_percent gives IDLE; otherwise
            // "downloading" gives DOWNLOADING and any other state UPGRADING, each with the
            // percent.
            if (null == object) {
                firm.setStatus(FirmwareUpdate.Status.FAILED);
                return firm;
            }
            object = object.getJSONObject("firmware_update");
            String completionPercent = object.getString("completion_percent");
            String state = object.getString("status");

            if (StringUtils.isEmpty(completionPercent)) {
                firm.setStatus(FirmwareUpdate.Status.IDLE);
            } else {
                try {
                    if ("downloading".equalsIgnoreCase(state)) {
                        firm.setStatus(FirmwareUpdate.Status.DOWNLOADING);
                        // Byte.valueOf takes -128 to 127, which holds 0 to 100; a non-numeric
                        // value is logged, leaving the status set and no percent.
                        firm.setCompletionPercent(Byte.valueOf(completionPercent));
                    } else {
                        firm.setStatus(FirmwareUpdate.Status.UPGRADING);
                        firm.setCompletionPercent(Byte.valueOf(completionPercent));
                    }

                } catch (Exception e) {
                    Log.e(tag, "parser " + completionPercent + " exception ", e);
                }
            }

        } catch (Exception e) {
            // Other failures, such as a missing key, are logged and the FirmwareUpdate is returned
            // as built so far.
            Log.e(tag, "getDeviceUpgradePer exception ", e);
        }
        return firm;
    }

    private long getDeviceUpgradePercent(Device device) throws ResponseException {
        long upgradePercent = 0;
        try {
            JSONObject object = getFirmwareJson(device, UrlConstant.Orion35GUrl.UPGRADE_FW);
            if (null == object) {
                // No answer stays at 0, so isDeviceUpgradeFinished reports false while the device
                // cannot be reached.
                return upgradePercent;
            }
            object = object.getJSONObject("firmware_update");
            String completionPercent = object.getString("completion_percent");
            String state = object.getString("status");

            if (StringUtils.isEmpty(completionPercent)) {
                // An empty percent means no update is running, which counts as finished at 100.
                upgradePercent = 100;
            } else {
                try {
                    upgradePercent = Long.parseLong(completionPercent);
                    if ("downloading".equalsIgnoreCase(state)) {
                        // Downloading fills 0 to 50 and upgrading 50 to 100: downloading at 40
                        // gives 20, upgrading at 40 gives 70, upgrading at 100 gives 100; integer
                        // division turns 41 into 20.
                        upgradePercent = upgradePercent / 2;
                    } else {
                        upgradePercent = upgradePercent / 2 + 50;
                    }

                } catch (Exception e) {
                    Log.e(tag, "parser " + completionPercent + " exception ", e);
                }
            }

        } catch (Exception e) {
            Log.e(tag, "getDeviceUpgradePer exception ", e);
        }
        return upgradePercent;
    }

    @Override
    public boolean isDeviceUpgradeFinished(Device device) throws ResponseException {
        // Reaches 100 only when the device reports an empty percent or an upgrade percent of 100.
        return getDeviceUpgradePercent(device) >= 100;
    }

    private boolean doUpgradeFirmware(Device device, final String imagePath) throws ResponseException {
        if (null == device) {
            Log.d(tag, "device, network is null.");
            return false;
        }

        boolean isSuccess;
        try {
            // A null image location uses the plain upgrade URL; otherwise the location is
            // URL-encoded and fills the third argument of PUT_UPGRADE_FW. Both calls need the
            // device user credentials, and without them sendChecked gives false.
            if (null == imagePath) {
                isSuccess = sendChecked(device, METHOD_PUT, UrlConstant.Orion35GUrl.UPGRADE_FW, true,
                        device.deviceUserId, device.deviceUserAuth);
            } else {
                isSuccess = sendChecked(device, METHOD_PUT, UrlConstant.FirmwareUrl.PUT_UPGRADE_FW, true,
                        device.deviceUserId, device.deviceUserAuth, URLEncoder.encode(imagePath, "UTF-8"));
            }
        } catch (ResponseException e) {
            throw e;
        } catch (Exception e) {
            throw new ResponseException(e);
        }
        Log.d(tag, isSuccess ? "response.isSuccess()" : "response == null");
        return isSuccess;
    }

    /**
     * Starts installing the firmware the device offers.
     */
    @Override
    public boolean upgradeNewFirmware(Device device, long unusedSpace, WdProgressBarListener listener) throws ResponseException {
        // The image location is looked up first; a null location falls back to the plain upgrade
        // call.
        return doUpgradeFirmware(device, getImagefileLocation(device));
    }

    public boolean isEulaAccepted(LocalDevice device, DeviceType deviceType) throws ResponseException {
        if (device == null || !mNetworkManager.hasConnectivity()) {
            return false;
        }
        WdHttpResponse response = null;
        try {
            // Reaches the device by its host through getHttpConnector, not through RetryTask, with
            // true for the certificate setting; the caller's deviceType is used for status
            // mapping.
            response = getHttpConnector(device).executeGet(
                    UrlConstant.format(UrlConstant.Orion35GUrl.EULA_ACCEPTED, device.getHost()), true);
            response.getAndCheckStatusCode(CONNECTION_TYPE, deviceType);
            JSONObject eula = new JSONObject(response.getSimpleString()).getJSONObject("eula_acceptance");
            // Only "yes" in any case counts as accepted.
            return "yes".equalsIgnoreCase(eula.optString("accepted"));
        } catch (ResponseException e) {
            throw e;
        } catch (Exception e) {
            throw new ResponseException(e);
        } finally {
            if (response != null) {
                response.release();
            }
        }
    }

    public boolean acceptEula(Device device) throws ResponseException {
        if (device == null || !mNetworkManager.hasConnectivity()) {
            return false;
        }
        // true means request did not throw; the JSON answer is discarded.
        request(device, METHOD_POST, UrlConstant.Orion35GUrl.POST_EULA_ACCEPTED, null);
        return true;
    }

    public boolean updateUser(Device device, String existingUserName, String newFullName, String newUserName,
            boolean isAdmin) throws ResponseException {
        if (device == null || StringUtils.isEmpty(existingUserName) || !mNetworkManager.hasConnectivity()) {
            return false;
        }
        try {
            // A null new user name keeps the existing one and a null full name becomes empty;
            // isAdmin fills the pattern as its boolean text.
            request(device, METHOD_PUT, UrlConstant.User.PUT_USER, null, URLEncoder.encode(existingUserName, "UTF-8"),
                    URLEncoder.encode(StringUtils.coalesce(newFullName, ""), "UTF-8"),
                    URLEncoder.encode(StringUtils.coalesce(newUserName, existingUserName), "UTF-8"), isAdmin);
            return true;
        } catch (UnsupportedEncodingException e) {
            throw new ResponseException(e);
        }
    }

    /**
     * The folder's own activity and one stored activity for each folder and file below it, built
     * from the dir listings, for downloading the folder to the cache.
     */
    @Override
    public WdActivity parseAndGenerateClipped(WdFile wdFile, Map<String, String> filters, AtomicBoolean isCancelled,
            boolean clippedCache) throws ResponseException {
        if (wdFile == null || wdFile.getDevice() == null || !mNetworkManager.hasConnectivity()) {
            return null;
        }
        WdActivity root = new WdActivity(wdFile);
        root.parentId = "root";
        root.deviceId = wdFile.getDevice().id;
        root.activityType = wdFile.activityType;
        // The id is derived from device id, path and type, so clipping the same folder again gives
        // the same id, and its stored rows are reset instead of duplicated.
        root.id = WdActivity.generateWdActivityId(root.deviceId, wdFile.fullPath, root.activityType);
        root.startTime = wdFile.modifiedDate;
        if (mDownloadManager != null) {
            // A running task for the folder and its stored children are cleared before the walk,
            // so the tree is rebuilt from the current listing.
            mDownloadManager.removeTask(root, false);
        }
        mDatabaseAgent.resetSubClipped(root);
        new FolderParser(root, null, isCancelled).parse(root);
        // On cancel the clipped rows under the folder's path are removed and null is returned.
        if (isCancelled.get()) {
            mDatabaseAgent.removeClipped(null, wdFile.fullPath);
            return null;
        }
        return root;
    }

    /**
     * Like parseAndGenerateClipped, for copying or moving the folder to another device: each
     * child's uploadPath is the folder's uploadPath plus the child's path below the folder.
     */
    @Override
    public WdActivity parseAndGenerateMove(WdActivity request, Map<String, String> filters, AtomicBoolean isCancelled,
            boolean clippedCache) throws ResponseException {
        if (request == null || !mNetworkManager.hasConnectivity()) {
            return null;
        }
        WdFile wdFile = request.getWdFile();
        WdActivity root = new WdActivity(wdFile);
        root.parentId = "root";
        root.deviceId = request.getDevice().id;
        root.uploadDeviceId = request.uploadDeviceId;
        root.activityType = wdFile.activityType;
        root.uploadPath = request.uploadPath;
        root.id = WdActivity.generateMoveWdActivityId(root.deviceId, root.uploadDeviceId, wdFile.fullPath,
                root.uploadPath, root.activityType);
        // Both statuses start IN_PROGRESS, as a move both downloads from the source and uploads to
        // the target.
        root.downloadStatus = GlobalConstant.WdActivityStatus.IN_PROGRESS;
        root.uploadStatus = GlobalConstant.WdActivityStatus.IN_PROGRESS;
        if (mDownloadManager != null) {
            mDownloadManager.removeTask(request, false);
        }
        // Passing the upload device makes FolderParser derive each child's uploadPath and move id.
        new FolderParser(root, request.getUploadDevice(), isCancelled).parse(root);
        // Unlike parseAndGenerateClipped, a cancelled walk removes no stored rows here; it only
        // returns null.
        return isCancelled.get() ? null : root;
    }

    /**
     * Like parseAndGenerateClipped, for saving the folder as the local folder it is given: each child's
     * downloadPath is its parent's downloadPath plus its name.
     */
    @Override
    public WdActivity parseAndGenerateSaveAs(WdFile wdFile, Map<String, String> filters, String folder,
            AtomicBoolean isCancelled) throws ResponseException {
        if (wdFile == null || wdFile.getDevice() == null || !mNetworkManager.hasConnectivity()) {
            return null;
        }
        WdActivity root = new WdActivity(wdFile);
        root.parentId = "root";
        root.deviceId = wdFile.getDevice().id;
        // "Save as" is the type FolderParser checks to derive each child's download path.
        root.activityType = "Save as";
        root.downloadPath = folder;
        root.id = WdActivity.generateSaveAsWdActivityId(root.deviceId, wdFile.fullPath, root.downloadPath,
                root.activityType);
        // downloadPath is already set, so parse keeps it and generates no cache path for the root.
        new FolderParser(root, null, isCancelled).parse(root);
        return isCancelled.get() ? null : root;
    }

    /**
     * Walks a folder tree through getFileList and stores one activity for each entry under its
     * parent's id, summing sizes and counts into each folder.
     */
    private class FolderParser {
        /**
         * Holds the root's fullPath and uploadPath, from which every child's uploadPath is
         * derived.
         */
        private final WdActivity mRoot;
        /**
         * The source device, taken from the root and used for every listing and stored row.
         */
        private final Device mDevice;
        private final Device mUploadDevice;
        private final AtomicBoolean mIsCancelled;

        FolderParser(WdActivity root, Device uploadDevice, AtomicBoolean isCancelled) {
            mRoot = root;
            mDevice = root.getDevice();
            mUploadDevice = uploadDevice;
            // A null flag becomes a fresh false flag, so parse needs no null checks; such a walk
            // cannot be cancelled from outside.
            mIsCancelled = isCancelled != null ? isCancelled : new AtomicBoolean(false);
        }

        void parse(WdActivity folder) throws ResponseException {
            // Folders without a download path get a cache path; Save-as folders keep the one their
            // parent gave them.
            if (folder.downloadPath == null) {
                folder.downloadPath = mCacheManager.generateCacheFile(folder).getAbsolutePath();
            }
            WdFile wdFile = new WdFile(folder.fullPath, null);
            wdFile.isFolder = true;
            wdFile.setDevice(mDevice);
            // getFileList also queues changed earlier downloads through checkAndAddTask; no
            // connectivity gives null children, which leaves the folder stored with zero counts.
            ReleasableList<WdFile> children = getFileList(wdFile);
            folder.size = 0;
            folder.fileCount = 0;
            folder.folderCount = 0;
            if (children != null) {
                for (WdFile child : children) {
                    // Checked once per child: a cancelled walk returns before storing the current
                    // folder, so that folder keeps partial counts and is not stored.
                    if (mIsCancelled.get()) {
                        return;
                    }
                    WdActivity activity = new WdActivity();
                    activity.fullPath = child.fullPath;
                    activity.name = child.name;
                    activity.size = child.isFolder ? 0 : child.size;
                    activity.modifiedDate = child.modifiedDate;
                    activity.isFolder = child.isFolder;
                    activity.setDevice(mDevice);
                    activity.parentId = folder.id;
                    activity.activityType = folder.activityType;
                    if (mUploadDevice != null) {
                        activity.setUploadDevice(mUploadDevice);
                        // Example: root /Public/A with uploadPath /Backup/A and child
                        // /Public/A/b/c.jpg gives /Backup/A/b/c.jpg.
                        activity.uploadPath = mRoot.uploadPath + child.fullPath.substring(mRoot.fullPath.length());
                        activity.id = WdActivity.generateMoveWdActivityId(mDevice.id, mUploadDevice.id,
                                activity.fullPath, activity.uploadPath, activity.activityType);
                    } else if (StringUtils.isEquals("Save as", folder.activityType)) {
                        // Each child's local path is its parent's downloadPath plus the child's
                        // name, one level at a time.
                        activity.downloadPath = new File(folder.downloadPath, child.name).getAbsolutePath();
                        activity.id = WdActivity.generateSaveAsWdActivityId(mDevice.id, activity.fullPath,
                                activity.downloadPath, activity.activityType);
                    } else {
                        activity.id = WdActivity.generateWdActivityId(mDevice.id, activity.fullPath,
                                activity.activityType);
                    }
                    // Subfolders are walked depth-first and stored before their parent. Counts
                    // cover direct children only, while size covers the whole subtree: files of 10
                    // and 20 bytes plus a subfolder holding 5 bytes give size 35, fileCount 2,
                    // folderCount 1.
                    if (activity.isFolder) {
                        folder.folderCount++;
                        parse(activity);
                    } else {
                        folder.fileCount++;
                        if (activity.downloadPath == null) {
                            // Only files without a downloadPath, so not Save-as files, get a cache
                            // file.
                            activity.setDownloadedFile(mCacheManager.generateCacheFile(activity));
                        }
                        store(activity);
                    }
                    folder.size += activity.size;
                }
            }
            // Stamped just before storing, after all children were handled.
            folder.activityDate = new Date().getTime();
            store(folder);
        }

        /**
         * Insert when no row with this id is stored for the source device, otherwise update; both
         * statuses are reset to IN_PROGRESS first, the upload status only for moves.
         */
        private void store(WdActivity activity) {
            activity.downloadStatus = GlobalConstant.WdActivityStatus.IN_PROGRESS;
            if (mUploadDevice != null) {
                activity.uploadStatus = GlobalConstant.WdActivityStatus.IN_PROGRESS;
            }
            WdActivity exist = mDatabaseAgent.getWdActivityById(mDevice, activity.id);
            if (exist == null) {
                mDatabaseAgent.insert(activity);
            } else {
                mDatabaseAgent.update(activity);
            }
        }
    }

    /**
     * What changed under the clipped folder since the last sync, from metadb_info with the
     * caller's start_time: each changed or deleted entry as an activity, and the device's time of
     * the answer as the next start time.
     */
    @Override
    public AutoSyncResultSet syncClippedTree(long startTime, WdActivity root, Map<String, String> params)
            throws ResponseException {
        if (root == null || !mNetworkManager.hasConnectivity()) {
            return null;
        }
        // The non-strict read gives null for a status below 400 that is not a success, and that
        // null is returned as it is.
        ClippedResultSet changes = getMetaDBInfoList(root.getDevice(), root.fullPath, params);
        if (changes == null) {
            return null;
        }
        AutoSyncResultSet result = new AutoSyncResultSet();
        // The device's own generated_time is the next start time, so device and phone clocks never
        // have to agree.
        result.setStartTime(changes.getStartTime());
        for (WdFile file : changes.getFileInfoList()) {
            WdActivity activity = new WdActivity(root.getDevice(), file.fullPath, root.activityType);
            activity.name = file.name;
            activity.isFolder = file.isFolder;
            activity.size = file.isFolder ? 0 : file.size;
            activity.modifiedDate = file.modifiedDate;
            activity.setDeleted(file.deleted);
            activity.mDatabaseAgent = mDatabaseAgent;
            activity.id = WdActivity.generateWdActivityId(activity.deviceId, file.fullPath, root.activityType);
            // The parent is found by the id its parent path would have; with no such stored row
            // the entry hangs under root. Example: /Public/A/b/c.jpg looks up the activity of
            // /Public/A/b.
            WdActivity parent = mDatabaseAgent.getWdActivityById(root.getDevice(),
                    WdActivity.generateWdActivityId(activity.deviceId, FileUtils.getParent(file.fullPath), root.activityType));
            activity.parentId = parent != null ? parent.id : root.id;
            // Every changed entry, folders and deleted entries included, gets a cache file path.
            activity.setDownloadedFile(mCacheManager.generateCacheFile(activity));
            result.getClippedFiles().add(activity);
        }
        return result;
    }

    /**
     * A NAS has no public mail link of its own; the manager mails the path instead.
     */
    @Override
    public String getEmailLink(WdActivity activity) throws ResponseException {
    	return null;
    }

    private ReleasableList<WdFile> generateReleasableList(String key) {
        // Each list carries the path it lists as its key.
        return new ArrayReleasableList<WdFile>(key);
    }
}
