package com.selrovik.wd2go.core.impl;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.core.NetworkManager;
import com.selrovik.wd2go.core.OrionDeviceAgent;
import com.selrovik.wd2go.core.ReleasableList;
import com.selrovik.wd2go.core.WdActivityManager;
import com.selrovik.wd2go.http.WdHttpResponse;
import com.selrovik.wd2go.model.AutoSyncResultSet;
import com.selrovik.wd2go.model.ClippedResultSet;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.MusicInfo;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.network.GoogleDriveHttpClient;
import com.selrovik.wd2go.util.FileUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.MP3InfoParserTools;
import com.selrovik.wd2go.util.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLException;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * GoogleDrive device agent implementation
 */
public class GoogleDriveDeviceAgentImpl implements OrionDeviceAgent {
    private final static String TAG = Log.getTag(GoogleDriveDeviceAgentImpl.class);

    private WdFilesApplication mWdFilesApplication;
    private WdActivityManager mCacheManager;

    private NetworkManager mNetworkManager;

    private GoogleDriveHttpClient httpClient;

    /**
     * Folder path to Drive object id. Keys are stored without a trailing slash.
     */
    private ConcurrentMap<String, String> folder_IdMap = new ConcurrentHashMap<String, String>();

    @Override
    public String getEmailLink(WdActivity wda) throws ResponseException {
        Device device = wda.getDevice();
        if (doLogin(device)) {
            String fullPath = wda.fullPath;
            String objectId = wda.objectId;
            String parentObjectId = wda.parentObjectId;
            try {
                if (!StringUtils.isEmpty(objectId)) {
                    HttpGet get = new HttpGet("https://www.googleapis.com/drive/v2/files/" + objectId);

                    Map<String, String> header_map = new HashMap<String, String>();
                    // The device's deviceUserId is sent as the OAuth bearer token.
                    header_map.put("Authorization", "Bearer " + device.deviceUserId);
                    WdHttpResponse resp = httpClient.execute(get, header_map);

                    int resultCode = resp.getStatusCode();
                    String result = resp.getSimpleString();
                    if (!resp.isSuccess()) {
                        throw new ResponseException(resultCode);
                    }
                    // A success with an empty body yields null.
                    if(StringUtils.isEmpty(result)){
                    	return null;
                    }
                    JSONObject jsonObj = new JSONObject(result);

                    if (jsonObj != null) {
                        if (!jsonObj.getBoolean("shared")) {
                            // A file that exists but is not shared is reported as
                            // ResponseException 713 rather than as a missing link.
                            throw new ResponseException(713);
                        }
                        // Folders use webViewLink, with alternateLink as the fallback when it is
                        // absent. Files use webContentLink.
                        if (wda.isFolder) {
                            if (jsonObj.has("webViewLink")) {
                                return jsonObj.getString("webViewLink");
                            } else {
                                return jsonObj.getString("alternateLink");
                            }
                        } else {
                            return jsonObj.getString("webContentLink");
                        }
                    }
                } else {
                    // Without an object id, the item is found by title among the children of
                    // parentObjectId. maxResults=1 means only the first match is used.
                    if (!StringUtils.isEmpty(fullPath) && !StringUtils.isEmpty(parentObjectId)) {
                        String name = FileUtils.getName(fullPath);
                        // The name sits inside a single-quoted literal of the Drive query, so its
                        // single quotes are escaped before the query is URL-encoded as UTF-8.
                        name = escapeSingleQuotes(name);

                        StringBuilder paramsBuilder = new StringBuilder();
                        paramsBuilder.append("?");
                        paramsBuilder.append("maxResults=").append(1);
                        paramsBuilder.append("&").append("q=").append(URLEncoder.encode(
                                "'" + parentObjectId + "' in parents and title='" + name + "'", "UTF-8"));

                        HttpGet get = new HttpGet("https://www.googleapis.com/drive/v2/files/" + paramsBuilder.toString());

                        Map<String, String> header_map = new HashMap<String, String>();
                        header_map.put("Authorization", "Bearer " + device.deviceUserId);
                        WdHttpResponse resp = httpClient.execute(get, header_map);

                        int resultCode = resp.getStatusCode();
                        if (resultCode != 200) {
                            throw new ResponseException(resultCode);
                        }
                        String result = resp.getSimpleString();
                        JSONObject obj = new JSONObject(result);

                        JSONArray files = obj.getJSONArray("items");
                        if (files == null) {
                            return null;
                        }
                        JSONObject jfile = files.getJSONObject(0);
                        if (jfile != null) {
                            if (!jfile.getBoolean("shared")) {
                            	throw new ResponseException(713);
                            }
                            if (wda.isFolder) {
                                if (jfile.has("webViewLink")) {
                                    return jfile.getString("webViewLink");
                                } else {
                                    return jfile.getString("alternateLink");
                                }
                            } else {
                                return jfile.getString("webContentLink");
                            }
                        }
                    }
                }
            } catch (ResponseException e) {
                Log.d(TAG, e.toString());
                // Only the 713 "not shared" code reaches the caller. Every other failure,
                // including HTTP errors and JSON parse errors, is logged and the method returns
                // null.
                if (e.getStatusCode() == 713) {
                	throw new ResponseException(e);
                }
            } catch (Exception e) {
                Log.d(TAG, e.toString());
            }
        }
        return null;

    }

    @Override
    public ClippedResultSet getMetaDBInfoList(WdFile wdFile, Map<String, String> optionsMap)
            throws ResponseException {
        return null;
    }

    @Override
    public int getMediaCount(WdFile wdFile, Map<String, String> extras) throws ResponseException {
        return 0;
    }

    @Override
    public boolean checkCopyFileLimitation(WdActivity wdActivity) throws ResponseException {
        return false;
    }

    @Override
    public String getStreamingUrl(WdFile wdFile) throws UnsupportedEncodingException,
    ResponseException {
        Device device = wdFile.getDevice();
        String streamUrl = null;
        // Returns null, and leaves wdFile.streamUrl untouched, when the path, device, device id or
        // object id is missing.
        if (wdFile.fullPath != null && device != null && device.getId() != null
        		&& wdFile.objectId != null) {
        	// The name travels as a query parameter of the stream URL, so '&' is swapped for '*'
        	// to keep it from splitting the query. For example, "a&b.mp3" is sent as "a*b.mp3".
        	final String name = wdFile.name.replace("&", "*");
            // Builds a loopback URL on port 9999. FileUtils.removeObjectId strips the object id
            // from the path, and the id, device and name length are passed as parameters instead.
            streamUrl = "http://127.0.0.1:9999" + FileUtils.removeObjectId(wdFile.fullPath)
                    + "?deviceId=" + device.getId() + "&objectId=" + wdFile.objectId + "&googleNameLength=" + wdFile.googleNameLength + "&name="+name;
            if (Log.DEBUG.get())
                Log.d(TAG, "get streamUrl is: " + streamUrl);
            wdFile.streamUrl = streamUrl;
        }
        return streamUrl;
    }

    @Override
    public boolean registDevice(Device device, Map<String, String> extra) throws ResponseException {
        return false;
    }

    @Override
    public void verifyConnection() {

    }

    @Override
    public WdActivity parseAndGenerateMove(WdActivity fromNode, Map<String, String> fileAttributions,
                                           AtomicBoolean canceled, boolean asSchedule) throws ResponseException {
        return null;
    }

    @Override
    public AutoSyncResultSet syncClippedTree(long cookie, WdActivity localNode,
                                             Map<String, String> extra) throws ResponseException {
        return null;
    }

    @Override
    public WdActivity getMetaDBSummary(WdFile wdFile) throws ResponseException {
        // Answered locally from the file's own activity, without a network request.
        return wdFile.getWdActivity();
    }

    @Override
    public boolean logout(Device device) throws ResponseException {
        return true;
    }

    @Override
    public void release() {

    }

    @Override
    public boolean isInLan(Device device) {
        return false;
    }

    @Override
    public boolean deleteDevice(Device device) throws ResponseException {
        // Deleting is the same as logout, which always returns true here.
        return logout(device);
    }

    private String createFolder(Device device, String fullPath, String parent_obj_id,
            String folder_name) throws ResponseException {
        String folder_id = null;
        WdHttpResponse resp = null;
        try {
            // Looks for a folder of the same name under the parent first, so a repeated call
            // returns the existing id instead of creating a second folder with that title. If this
            // check fails, it is only logged and creation goes ahead.
            try {
                WdFile preCheckWfile = new WdFile();
                preCheckWfile.setDevice(device);
                preCheckWfile.parentObjectId = parent_obj_id;
                preCheckWfile.fullPath = fullPath;
                preCheckWfile.isFolder = true;
                preCheckWfile.name = folder_name;
                WdFile exist_folder_wd = getFile(preCheckWfile);
                if (exist_folder_wd != null && exist_folder_wd.isFolder && StringUtils.isEquals(exist_folder_wd.name, folder_name)) {
                    Log.d(TAG, "folder " + folder_name + " alread exist");
                    return exist_folder_wd.objectId;
                }
            } catch (Exception e) {
                Log.e(TAG, "check folder " + fullPath + " exist before folder exist exception ", e);
            }
            JSONObject parent = new JSONObject();
            parent.put("id", parent_obj_id);
            JSONArray parents = new JSONArray();
            parents.put(parent);

            JSONObject jobj = new JSONObject();
            jobj.put("title", folder_name);
            jobj.put("mimeType", "application/vnd.google-apps.folder");
            jobj.put("parents", parents);

            HttpPost post = new HttpPost("https://www.googleapis.com/drive/v2/files/");
            Map<String, String> header_map = new HashMap<String, String>();
            header_map.put("Authorization", "Bearer " + device.deviceUserId);
            header_map.put("Content-Type", "application/json; charset=UTF-8");

            HttpEntity http_entity = new StringEntity(jobj.toString(), "UTF-8");
            post.setEntity(http_entity);
            resp = httpClient.execute(post, header_map);

            int resultCode = resp.getStatusCode();
            String result = resp.getSimpleString();
            if (!resp.isSuccess()) {
                Log.e(TAG,
                        "create foler at: "
                                + fullPath
                                + " failed: result: "
                                + result);
                throw new ResponseException(resultCode);
            }
            if (StringUtils.isEmpty(result)) {
                Log.e(TAG,
                        "create foler at: "
                                + fullPath
                                + " failed: can't get new folder id ");
                // A success response with an empty body carries no folder id and is reported as
                // 404.
                throw new ResponseException(404);
            }
            JSONObject respObj = new JSONObject(result);
            folder_id = respObj.getString("id");
        } catch (Exception e) {
            Log.e(TAG,
                    "create folder at " + fullPath + " exception: " + e.getMessage());
            throw new ResponseException(e);
        } finally {
            if (resp != null) {
                try {
                    resp.release();
                } catch (Exception e) {
                }
            }
        }
        return folder_id;
    }

    private String findCachedObjectId(String fullPath) {
        String key = fullPath;
        // Drops one trailing slash so "/a/b/" and "/a/b" hit the same key.
        if (key.endsWith("/")) {
            key = key.substring(0, key.length() - 1);
        }
        String object_id = folder_IdMap.get(key);
        return object_id;
    }

    private void cleanCachedObjectId(String fullPath) {
        try {
            // Removes every key that starts with fullPath. For example, "/a/b" removes "/a/b" and
            // "/a/b/c", and also "/a/bc". Removal while iterating is allowed by
            // ConcurrentHashMap's weakly consistent iterator.
            for (Map.Entry<String, String> me : folder_IdMap.entrySet()) {
                if (me.getKey().startsWith(fullPath)) {
                    folder_IdMap.remove(me.getKey());
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * computePrecentCompleted calculate completed percent
     */
    private int computePrecentCompleted(long totalBytes, long totalCopiedBytes) {
        // The float result is truncated, so 512 of 2048 bytes gives 25. With totalBytes 0 the
        // division yields NaN, cast to 0, or Infinity, cast to Integer.MAX_VALUE.
        int percent = (int) ((float) totalCopiedBytes / (float) totalBytes * 100);
        return percent;
    }

    @Override
    public ReleasableList<WdFile> getSearchResultList(WdFile wdActivity, String keyword) throws ResponseException {

        if (wdActivity == null || StringUtils.isEmpty(keyword)) {
            return null;
        }
        Device device = wdActivity.mDevice;
        if (!doLogin(device)) {
            return null;
        }
        ReleasableList<WdFile> results = null;

        String parentObjectId = wdActivity.objectId;
        String fullPath = wdActivity.fullPath;
        String queryKey = escapeSingleQuotes(keyword);

        if (device == null || !mNetworkManager.hasConnectivity() || StringUtils.isEmpty(fullPath)) {
            return null;
        }
        if (Log.DEBUG.get())
            Log.d(TAG, "search File at fullPath: " + fullPath + ",,ObjectId: "
                    + parentObjectId);

        // Child paths are built by appending the name, so the base path must end with "/". For
        // example, "/a" becomes "/a/".
        String fullPathWithSlash = fullPath;
        if (!fullPathWithSlash.endsWith("/")) {
            fullPathWithSlash = fullPathWithSlash + "/";
        }

        results = new ArrayReleasableList<WdFile>(fullPath);
        // Up to three attempts. ResponseException is rethrown at once without a retry. SSL and
        // other exceptions are logged and the loop tries again. After three failures the method
        // returns an empty list, not null.
        for (int i = 0; i < 3; i++) {
            // Each attempt starts from an empty list, so items parsed before a failed attempt
            // broke off are not kept.
            results.clear();

            WdHttpResponse resp = null;
            try {
                StringBuilder paramsBuilder = new StringBuilder();
                paramsBuilder.append("?");
                paramsBuilder.append("maxResults=").append(2000);
                // Matches titles containing the keyword among direct children of the parent only.
                // At most 2000 items come back in one request.
                paramsBuilder.append("&").append("q=").append(URLEncoder.encode(
                        "'" + parentObjectId + "' in parents and title contains '" + queryKey + "'", "UTF-8"));

                HttpGet get = new HttpGet("https://www.googleapis.com/drive/v2/files/"
                        + paramsBuilder.toString());
                Map<String, String> header_map = new HashMap<String, String>();
                header_map.put("Authorization", "Bearer " + device.deviceUserId);

                resp = httpClient.execute(get, header_map);
                String result = resp.getSimpleString();
                if (!resp.isSuccess()) {
                    Log.e(TAG, "query " + fullPath
                            + ",objectId " + parentObjectId
                            + " failed result: " + result + " response code :" + resp.getStatusCode());
                    if (resp.getStatusCode() == 401) {
                        // A 401 carries the localized "access denied" text. Other failing codes
                        // carry only the status code.
                        throw new ResponseException(401,
                                mWdFilesApplication.getString(R.string.access_denied));
                    }
                    throw new ResponseException(resp.getStatusCode());
                }
                // An empty body or a missing "items" array ends the search with the list as it is,
                // which is empty at this point.
                if (StringUtils.isEmpty(result)) {
                    return results;
                }
                JSONObject jo = new JSONObject(result);
                JSONArray files = jo.getJSONArray("items");
                if (files == null) {
                    return results;
                }
                int count = files.length();
                for (int k = 0; k < count; k++) {
                    JSONObject obj = files.getJSONObject(k);
                    WdFile googleDriveFile = parseFile(obj, device, fullPathWithSlash, false, wdActivity.googleNameLength);
                    if (googleDriveFile != null) {
                        googleDriveFile.parentObjectId = parentObjectId;
                        results.add(googleDriveFile);
                    }
                }
                break;
            } catch (SSLException e1) {
                Log.e(TAG, "get file list SSLException ", e1);
                Throwable ex = e1.getCause();
                if (ex != null
                        && ex instanceof CertificateException) {
                    String ex_msg = ex.getMessage();
                    if (!StringUtils.isEmpty(ex_msg)
                            && ex_msg.toLowerCase(Locale.getDefault()).contains(
                                    "current time")) {
                        throw new ResponseException(909);
                    }
                }
            } catch (ResponseException e1) {
                throw e1;
            } catch (Exception e1) {
                Log.e(TAG, "get file list exception: " + e1.getMessage());
            } finally {
                if (resp != null) {
                    try {
                        resp.release();
                    } catch (Exception e1) {
                        Log.e(TAG, "release response exception " + e1.getMessage());
                    }
                }
            }
        }
        return results;
    }

    @Override
    public MusicInfo getMusicInfo(WdActivity wdFile, int thumbDensity) {

        // Step 1 Download the music file
        MusicInfo musicInfo = null;
        // Only the last path element is kept, so the cached copy is written directly inside the
        // download dir. Empty, "." and ".." names are rejected because they do not name a file
        // there.
        String fileName = new File(wdFile.name).getName();
        if (fileName.length() == 0 || ".".equals(fileName) || "..".equals(fileName)) {
            Log.e(TAG, "invalid music file name: " + wdFile.name);
            return musicInfo;
        }
        File musicFile = new File(mCacheManager.getDownloadDir(), fileName);
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(musicFile);
            downloadStream(wdFile, fileOutputStream, 0, 81920L, null);
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e), e);
        }

        // Step2 Parse the music file
        if (musicFile != null && musicFile.exists()) {
            musicInfo = MP3InfoParserTools.pareseMusicInfo(musicFile,
                    mCacheManager.getDownloadDir(), thumbDensity);
        }
        return musicInfo;
    }
}
