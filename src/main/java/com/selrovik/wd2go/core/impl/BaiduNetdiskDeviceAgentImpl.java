/*
 * Connects a cloud netdisk account to the app's device-agent interface, so the rest of the app can
 * browse, search, upload, download, copy, move, rename and delete remote files as if the account
 * were a device. Most operations read the collaborators injected through the setters without null
 * checks, so those setters need to run before the operations. Public operations convert a WdFile
 * or WdActivity into a call on one of the private request builders (list, meta, stream, search,
 * mkdir, copy, move, delete, upload, download), which sign the query with buildParams and send it
 * through getResponseJson or getHttpResponse. The OAuth tokens live on the Device: deviceUserId
 * holds the access token, deviceUserAuth the refresh token, and createdDate the time they were
 * obtained, which login and the error-110 branch of getResponseJson use to refresh them. Two inner
 * parser classes walk a remote folder tree recursively to fill save-as and clipped records in the
 * database.
 */
package com.selrovik.wd2go.core.impl;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ParseException;
import android.text.TextUtils;

import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.UrlConstant;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.core.DatabaseAgent;
import com.selrovik.wd2go.core.NetworkManager;
import com.selrovik.wd2go.core.OrionDeviceAgent;
import com.selrovik.wd2go.core.ReleasableList;
import com.selrovik.wd2go.core.WdActivityManager;
import com.selrovik.wd2go.core.WdActivityTaskManager;
import com.selrovik.wd2go.core.WdProgressBarListener;
import com.selrovik.wd2go.model.AutoSyncResultSet;
import com.selrovik.wd2go.model.ClippedResultSet;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.DeviceType;
import com.selrovik.wd2go.model.FirmwareUpdate;
import com.selrovik.wd2go.model.LocalUser;
import com.selrovik.wd2go.model.MusicInfo;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdChunk;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.ui.thumbs.DiskLruCache;
import com.selrovik.wd2go.util.DisplayUtils;
import com.selrovik.wd2go.util.FileUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.MP3InfoParserTools;
import com.selrovik.wd2go.util.MimeTypeUtils;
import com.selrovik.wd2go.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaiduNetdiskDeviceAgentImpl implements OrionDeviceAgent {
    private static final String tag = Log.getTag(BaiduNetdiskDeviceAgentImpl.class);
    /**
     * Collaborators injected through the setters below (setWdFilesApplication is also called from
     * startAuthentication); most code paths use them without checking for null.
     */
    private WdFilesApplication mWdFilesApplication;
    private DatabaseAgent mDatabaseAgent;
    private WdActivityManager mCacheManager;
    private WdActivityTaskManager mDownloadManager;
    private NetworkManager mNetworkManager;
    /**
     * One day in milliseconds, 24*60*60*1000 = 86,400,000, which fits in an int; login divides the
     * age of the tokens by it to get whole days.
     */
    private final int DAY_TIME = 24 * 60 * 60 * 1000;

    @Override
    public void setNetworkManager(NetworkManager networkManager) {
        this.mNetworkManager = networkManager;
    }

    @Override
    public void setDownloadManager(WdActivityTaskManager downloadManager) {
        this.mDownloadManager = downloadManager;
    }

    @Override
    public void setCacheManager(WdActivityManager cacheManager) {
        this.mCacheManager = cacheManager;
    }

    @Override
    public boolean startAuthentication(final Device device, WdFilesApplication wdFilesApplication) throws ResponseException {
        // Stored first because the app key and secret below are read through this field.
        setWdFilesApplication(wdFilesApplication);
        if (device == null || device.localUUID == null) {
            Log.i(tag, "device is null!");
            return false;
        }

        if (!device.isBaiduNetdisk()) {
            Log.i(tag, "device is not Baidu Netdisk!");
            return false;
        }

        // generateCloudDevice writes the placeholder "BaiduNetdisk" into both token fields; any
        // other non-null pair counts as tokens from an earlier sign-in, so no request is sent.
        if (device.deviceUserId != null && !StringUtils.isEquals(device.deviceUserId, "BaiduNetdisk") && device.deviceUserAuth != null && !StringUtils.isEquals(device.deviceUserAuth,
                "BaiduNetdisk")) {
            Log.i(tag, "device has already authentication!");
            return true;
        }

        Log.i(tag, "device starts to authentication!");
        boolean bResult = false;
        try {
            boolean isAuth = false;
            String appKey = mWdFilesApplication.getResources()
                    .getString(R.string.baidu_netdisk_app_key);
            String appSecret = mWdFilesApplication.getResources().getString(
                    R.string.baidu_netdisk_app_secret);
            // The authorization code goes in as the code parameter, next to the app key and secret
            // from string resources; the redirect URI is the same literal that getAuthUrl sends,
            // as the OAuth code exchange requires.
            String url = UrlConstant.format("https://openapi.baidu.com/oauth/2.0/token?grant_type=authorization_code&code=%s&client_id=%s&client_secret=%s&redirect_uri=%s", device.localUUID, appKey, appSecret,
                    "https://www.vendor.example/oauth_redirect");
            // Each value starts as the placeholder, so a key missing from the response leaves that
            // device field looking unauthenticated to the checks at the top of this method and at
            // its end.
            String accessToken = "BaiduNetdisk";
            String refreshToken = "BaiduNetdisk";
            String sessionKey = "BaiduNetdisk";
            String sessionSecret = "BaiduNetdisk";
            HttpPost post = new HttpPost(url);
            // A null device is passed, so an error 110 on this call cannot start a
            // refresh-and-retry inside getResponseJson; it ends as ResponseException(0).
            JSONObject json = getResponseJson(post, null);
            if (json != null) {
                if ((Boolean) Log.DEBUG.get())
                    Log.i(tag, "account info received");

                if (json.has("access_token")) {
                    accessToken = json.optString("access_token");
                    if ((Boolean) Log.DEBUG.get())
                        Log.i(tag, "access_token received");
                }

                // expires_in and scope are only logged; the age of the tokens is tracked through
                // createdDate instead.
                if (json.has("expires_in")) {
                    String expiresTime = json.optString("expires_in");
                    if ((Boolean) Log.DEBUG.get())
                        Log.i(tag, "expires_in = " + expiresTime);
                }

                if (json.has("refresh_token")) {
                    refreshToken = json.optString("refresh_token");
                    if ((Boolean) Log.DEBUG.get())
                        Log.i(tag, "refresh_token received");
                }

                if (json.has("scope")) {
                    String scope = json.optString("scope");
                    if ((Boolean) Log.DEBUG.get())
                        Log.i(tag, "scope = " + scope);
                }

                if (json.has("session_key")) {
                    sessionKey = json.optString("session_key");
                    if ((Boolean) Log.DEBUG.get())
                        Log.i(tag, "session_key received");
                }

                if (json.has("session_secret")) {
                    sessionSecret = json.optString("session_secret");
                    if ((Boolean) Log.DEBUG.get())
                        Log.i(tag, "session_secret received");
                }

                // The session key and secret are stored in the two address fields of Device;
                // nothing in this class reads them back from there.
                device.deviceUserId = accessToken;
                device.deviceUserAuth = refreshToken;
                device.domainAddress = sessionKey;
                device.localAddress = sessionSecret;
                // createdDate marks when the tokens were issued; login compares it with the
                // current time to decide when to refresh.
                device.createdDate = System.currentTimeMillis();
            }

            // The device is saved even when json was null, in which case it is saved unchanged.
            bResult = mWdFilesApplication.getWdFileManager().updateDevice(device);

            // 检查数据库中Device的token是否有效
            Device old = mDatabaseAgent.getDeviceById("BaiduNetdisk");
            // Success is reported only when the record re-read under id "BaiduNetdisk" holds
            // non-empty, non-placeholder tokens; the method then returns the save result, and
            // otherwise returns isAuth, which is still false at this point.
            if (old != null && !StringUtils.isEmpty(old.deviceUserId)
                    && !StringUtils.isEmpty(old.deviceUserAuth)
                    && !StringUtils.isEquals(old.deviceUserId, "BaiduNetdisk")
                    && !StringUtils.isEquals(old.deviceUserAuth, "BaiduNetdisk")) {
                return bResult;
            }

            return isAuth;
        } catch (IllegalStateException e) {
            Log.i(tag, "Couldn't authenticate with Baidu Netdisk:" + e.getLocalizedMessage());
            // Both catch blocks wrap the failure in a new ResponseException, including a
            // ResponseException already raised by getResponseJson.
            throw new ResponseException(e);
        } catch (Exception e) {
            Log.i(tag, "getAuthenticationStatus", e);
            throw new ResponseException(e);
        } finally {
            // The finally block logs the result of the database save, which can differ from the
            // value returned.
            if (bResult)
                Log.i(tag, "device authentication success!");

            else
                Log.i(tag, "device authentication failed!");
        }
    }

    @Override
    public boolean login(Device device) throws ResponseException {
        if (!mNetworkManager.hasConnectivity()) {
            // 没有网络连接
            throw new ResponseException(GlobalConstant.StatusCodeConstant.DEVICE_OFFLINE);
        }

        if (device == null) {
            Log.e(tag, "device is NULL!");
            return false;
        }

        // Example: with createdDate 21 days in the past, period is about 1,814,400,000 ms, and
        // 1,814,400,000 / 86,400,000 = 21 days, so the refresh runs. Math.abs makes a createdDate
        // in the future count by its distance as well.
        long period = new Date().getTime() - device.createdDate;
        int days = (int) (Math.abs(period) / DAY_TIME);
        if (days >= 20) { // 通过token换取access_token
            return refreshAccessToken(device);
        }

        return true;
    }

    /**
     * Trades the refresh token in deviceUserAuth for a new token set, writes the same four fields
     * and createdDate as startAuthentication, and saves the device. Returns true only when the
     * save succeeded and the database copy of the "BaiduNetdisk" device then holds non-placeholder
     * tokens. Any exception is rethrown as ResponseException. Called by login and by
     * getResponseJson on error 110.
     */
    private boolean refreshAccessToken(Device device) throws ResponseException {
        boolean bResult = false;
        try {
            String appKey = mWdFilesApplication.getResources()
                    .getString(R.string.baidu_netdisk_app_key);
            String appSecret = mWdFilesApplication.getResources().getString(
                    R.string.baidu_netdisk_app_secret);
            String scope = UrlConstant.encodePath("basic netdisk").substring(1);
            String url = UrlConstant.format("https://openapi.baidu.com/oauth/2.0/token?grant_type=refresh_token&refresh_token=%s&client_id=%s&client_secret=%s&scope=%s",
                    device.deviceUserAuth, appKey, appSecret, scope);
            String accessToken = "BaiduNetdisk";
            String refreshToken = "BaiduNetdisk";
            String sessionKey = "BaiduNetdisk";
            String sessionSecret = "BaiduNetdisk";
            HttpPost post = new HttpPost(url);
            // A null device goes in here too, so an error 110 on the refresh request itself ends
            // in ResponseException(0) instead of starting another refresh.
            JSONObject json = getResponseJson(post, null);
            if (json != null) {
                if ((Boolean) Log.DEBUG.get())
                    Log.i(tag, "account info received");

                if (json.has("access_token")) {
                    accessToken = json.optString("access_token");
                    if ((Boolean) Log.DEBUG.get())
                        Log.i(tag, "access_token received");
                }

                if (json.has("expires_in")) {
                    String expiresTime = json.optString("expires_in");
                    if ((Boolean) Log.DEBUG.get())
                        Log.i(tag, "expires_in = " + expiresTime);
                }

                if (json.has("refresh_token")) {
                    refreshToken = json.optString("refresh_token");
                    if ((Boolean) Log.DEBUG.get())
                        Log.i(tag, "refresh_token received");
                }

                if (json.has("scope")) {
                    String s = json.optString("scope");
                    if ((Boolean) Log.DEBUG.get())
                        Log.i(tag, "scope = " + s);
                }

                if (json.has("session_key")) {
                    sessionKey = json.optString("session_key");
                    if ((Boolean) Log.DEBUG.get())
                        Log.i(tag, "session_key received");
                }

                if (json.has("session_secret")) {
                    sessionSecret = json.optString("session_secret");
                    if ((Boolean) Log.DEBUG.get())
                        Log.i(tag, "session_secret received");
                }

                // The placeholder defaults apply again: a reply without refresh_token stores
                // "BaiduNetdisk" as the refresh token, which the database check below treats as
                // not authenticated.
                device.deviceUserId = accessToken;
                device.deviceUserAuth = refreshToken;
                device.domainAddress = sessionKey;
                device.localAddress = sessionSecret;
                device.createdDate = System.currentTimeMillis();
            }

            bResult = mWdFilesApplication.getWdFileManager().updateDevice(device);

            // 检查数据库中Device的token是否有效
            Device old = mDatabaseAgent.getDeviceById("BaiduNetdisk");
            if (old != null && !StringUtils.isEmpty(old.deviceUserId)
                    && !StringUtils.isEmpty(old.deviceUserAuth)
                    && !StringUtils.isEquals(old.deviceUserId, "BaiduNetdisk")
                    && !StringUtils.isEquals(old.deviceUserAuth, "BaiduNetdisk")) {
                return bResult;
            }

            // Reached when the stored device lacks real tokens; bResult is cleared so that the
            // finally block logs a failure.
            bResult = false;
            return bResult;
        } catch (IllegalStateException e) {
            Log.i(tag, "Couldn't authenticate with Baidu Netdisk:" + e.getLocalizedMessage());
            throw new ResponseException(e);
        } catch (Exception e) {
            Log.i(tag, "getAuthenticationStatus", e);
            throw new ResponseException(e);
        } finally {
            if (bResult)
                Log.i(tag, "baidu get new access_token  success!");
            else
                Log.e(tag, "baidu get new access_token  failed!");
        }
    }

    @Override
    public void setWdFilesApplication(WdFilesApplication wdFilesApplication) {

        mWdFilesApplication = wdFilesApplication;
    }

    @Override
    public void setDatabaseAgent(DatabaseAgent databaseAgent) {
        this.mDatabaseAgent = databaseAgent;
    }

    @Override
    public boolean deleteDevice(Device device) throws ResponseException {
        return logout(device);
    }

    @Override
    public ReleasableList<WdFile> getFileList(WdFile wdFile) throws ResponseException {
        if (wdFile == null || wdFile.fullPath == null) {
            return null;
        }

        if (wdFile.fullPath.startsWith("/")) {
            return getAppFileList(wdFile);
        }

        return getStreamFileList(wdFile);
    }

    /**
     * Lists one remote folder and maps each entry to a WdFile bound to the device, preparing a
     * cache download path for files. Returns null when offline, for an empty path, on thread
     * interruption, on a null response or on a response with no keys; other failures are wrapped
     * in ResponseException. A listing that succeeds but is empty is checked again with getFile, so
     * a missing folder surfaces as a 404 instead of an empty list.
     */
    public ReleasableList<WdFile> getAppFileList(WdFile wdFile) throws ResponseException {
        if (wdFile == null || wdFile.getDevice() == null || wdFile.fullPath == null) {
            return null;
        }

        if (!mNetworkManager.hasConnectivity()) {
            // 没有网络连接
            return null;
        }

        if (TextUtils.isEmpty(wdFile.fullPath)) {
            return null;
        }

        Device device = wdFile.getDevice();
        String path = wdFile.fullPath;
        ArrayReleasableList<WdFile> children = new ArrayReleasableList<WdFile>(path);

        // Interruption is checked before the request, after it and on each row, so a cancelled
        // browse returns null rather than a partial list.
        if (Thread.currentThread().isInterrupted()) {
            return null;
        }

        try {
            JSONObject json = list(path, null, null, null, device);
            if (json == null) {
                return null;
            }

            if (Thread.currentThread().isInterrupted()) {
                return null;
            }

            // The response keys are scanned for "list" rather than read directly, so a reply
            // without that key leaves children empty and falls through to the existence check at
            // the end.
            JSONArray jsonTemp = json.names();
            if (jsonTemp != null && jsonTemp.length() > 0) {
                for (int i = 0; i < jsonTemp.length(); i++) {
                    if ("list".equals(jsonTemp.getString(i))) {
                        JSONArray fileList = json.optJSONArray("list");
                        for (int j = 0; j < fileList.length(); j++) {
                            if (Thread.currentThread().isInterrupted()) {
                                return null;
                            }

                            JSONObject row = fileList.optJSONObject(j);
                            if (row != null) {
                                if (row.has("md5")) {
                                    if ((Boolean) Log.DEBUG.get()) {

                                    }
                                }

                                String fullPath = null;
                                if (row.has("path")) {
                                    fullPath = row.optString("path");
                                    // The /apps entry is skipped so the application root folder
                                    // does not show up among the children.
                                    if (StringUtils.isEquals("/apps", fullPath)) {
                                        continue; // 忽略应用的根目录
                                    }

                                    if ((Boolean) Log.DEBUG.get())
                                        Log.i(tag, "path = " + fullPath);
                                }

                                String name = FileUtils.getName(fullPath);
                                if ((Boolean) Log.DEBUG.get()) {

                                }

                                boolean isDir = false;
                                if (row.has("isdir")) {
                                    int type = row.optInt("isdir");
                                    // isdir equal to 1 marks a folder; any other value, or a
                                    // missing key, counts as a file.
                                    isDir = (type == 1) ? true : false;
                                    if ((Boolean) Log.DEBUG.get()) {

                                    }
                                }

                                if (row.has("fs_id")) {
                                    if ((Boolean) Log.DEBUG.get()) {

                                    }
                                }

                                if (row.has("ctime")) {
                                    if ((Boolean) Log.DEBUG.get()) {

                                    }
                                }

                                // Folders keep size 0 even when their row carries a size.
                                long length = 0;
                                if (!isDir && row.has("size")) {
                                    length = row.optLong("size");
                                    if ((Boolean) Log.DEBUG.get()) {

                                    }
                                }

                                // modifiedDate stays -1 when the row has no mtime; the value is
                                // copied as received, with no unit conversion.
                                long modifiedTime = -1;
                                if (row.has("mtime")) {
                                    modifiedTime = row.optLong("mtime");
                                    if ((Boolean) Log.DEBUG.get()) {

                                    }
                                }

                                WdFile wdFileTemp = new WdFile();
                                wdFileTemp.fullPath = fullPath;
                                wdFileTemp.name = name;
                                wdFileTemp.size = length;
                                wdFileTemp.deleted = false;
                                wdFileTemp.isFolder = isDir;
                                wdFileTemp.modifiedDate = modifiedTime;
                                wdFileTemp.setDevice(device);
                                wdFileTemp.mDatabaseAgent = mDatabaseAgent;
                                // Each file gets a local cache path when it is listed, so the item
                                // already carries its download destination; folders get none.
                                if (!wdFileTemp.isFolder && wdFileTemp.downloadPath == null) {
                                    // 设置输出路径
                                    File cachedFile = mCacheManager.generateCacheFile(wdFileTemp);
                                    wdFileTemp.downloadPath = cachedFile.getAbsolutePath();
                                }
                                wdFileTemp.buildWdFileItemProp(mWdFilesApplication);

                                children.add(wdFileTemp);
                            }
                        }
                    }
                }
            } else {
                return null;
            }
        } catch (JSONException e) {
            Log.e(tag, Log.getStackTraceString(e), e);
            throw new ResponseException(e);
        } catch (Exception e) {
            Log.e(tag, Log.getStackTraceString(e), e);
            throw new ResponseException(e);
        }

        // A non-empty list is returned directly. For an empty one, getFile requests the folder's
        // metadata, and a null result becomes ResponseException(404).
        if (!children.isEmpty() && children.size() > 0) {
            return children;
        }

        WdFile file = getFile(device, path);
        if (file == null) {
            throw new ResponseException(404);
        }

        return children;
    }

    /**
     * Builds a folder view for a path that does not start with '/' by merging the doc, audio,
     * video and image stream listings, each of which covers the whole account. Rows directly under
     * the current path become file entries, and rows deeper down collapse into their first-level
     * subfolder, which is added once per path. Files come first in the result, and folders are
     * appended after all four categories are read. A null or key-less response for any one
     * category returns null for the whole listing.
     */
    public ReleasableList<WdFile> getStreamFileList(WdFile wdFile) throws ResponseException {
        // Keyed by folder path, so a subfolder reached through many files or categories appears
        // once; a later put for the same path replaces the earlier entry.
        Map<String, WdFile> cmpFolders = new HashMap<String, WdFile>();
        if (wdFile == null || wdFile.getDevice() == null || wdFile.fullPath == null) {
            return null;
        }

        if (!mNetworkManager.hasConnectivity()) {
            // 没有网络连接
            return null;
        }

        if (TextUtils.isEmpty(wdFile.fullPath)) {
            return null;
        }

        Device device = wdFile.getDevice();
        String path = wdFile.fullPath;
        ArrayReleasableList<WdFile> children = new ArrayReleasableList<WdFile>(path);

        if (Thread.currentThread().isInterrupted()) {
            return null;
        }

        List<String> typeList = new ArrayList<String>();
        typeList.add("doc");
        typeList.add("audio");
        typeList.add("video");
        typeList.add("image");
        for (String type : typeList) {
            try {
                // Each category is fetched with its own request; narrowing to the current folder
                // happens locally in the loop below.
                JSONObject json = stream(type, device);
                if (json == null) {
                    return null;
                }

                if (Thread.currentThread().isInterrupted()) {
                    return null;
                }

                JSONArray jsonTemp = json.names();
                if (jsonTemp != null && jsonTemp.length() > 0) {
                    for (int i = 0; i < jsonTemp.length(); i++) {
                        if ("list".equals(jsonTemp.getString(i))) {
                            JSONArray fileList = json.optJSONArray("list");
                            for (int j = 0; j < fileList.length(); j++) {
                                if (Thread.currentThread().isInterrupted()) {
                                    return null;
                                }

                                JSONObject row = fileList.optJSONObject(j);
                                if (row != null) {
                                    if (row.has("md5")) {
                                        if ((Boolean) Log.DEBUG.get()) {

                                        }
                                    }

                                    String fullPath = null;
                                    if (row.has("path")) {
                                        fullPath = row.optString("path");
                                        // Only rows whose path begins with the current folder's
                                        // path, compared as a plain string prefix, are kept.
                                        if (!fullPath.startsWith(wdFile.fullPath)) {
                                            continue; // 其他子目录下的文件
                                        }

                                        if ((Boolean) Log.DEBUG.get())
                                            Log.i(tag, "path = " + fullPath);
                                    }

                                    String name = FileUtils.getName(fullPath);
                                    if ((Boolean) Log.DEBUG.get()) {

                                    }

                                    boolean isDir = false;
                                    if (row.has("isdir")) {
                                        int type1 = row.optInt("isdir");
                                        isDir = (type1 == 1) ? true : false;
                                        if ((Boolean) Log.DEBUG.get()) {

                                        }
                                    }

                                    if (row.has("fs_id")) {
                                        if ((Boolean) Log.DEBUG.get()) {

                                        }
                                    }

                                    if (row.has("ctime")) {
                                        if ((Boolean) Log.DEBUG.get()) {

                                        }
                                    }

                                    long length = 0;
                                    if (!isDir && row.has("size")) {
                                        length = row.optLong("size");
                                        if ((Boolean) Log.DEBUG.get()) {

                                        }
                                    }

                                    long modifiedTime = -1;
                                    if (row.has("mtime")) {
                                        modifiedTime = row.optLong("mtime");
                                        if ((Boolean) Log.DEBUG.get()) {

                                        }
                                    }

                                    WdFile wdFileTemp = new WdFile();
                                    // fileNameIndex is the position where the entry's own name
                                    // starts inside fullPath: the length of the parent path, plus
                                    // one for the separator unless the parent is the root "/".
                                    int fileNameIndex = wdFile.fullPath.length();
                                    if (!StringUtils.isEquals(wdFile.fullPath, "/")) {
                                        fileNameIndex += 1;
                                    }
                                    // 位于更深一层子目录中的文件，以其所在的直接子目录代替
                                    int index = fullPath.substring(fileNameIndex).indexOf("/");
                                    // indexOf gives -1 when the remainder has no '/', which makes
                                    // index equal to fileNameIndex - 1, so the row is a direct
                                    // child. Example: parent "/a" and row "/a/b/c.txt" give
                                    // fileNameIndex 3, remainder "b/c.txt", a slash at 1 and index
                                    // 4, so the entry becomes the folder "/a/b".
                                    index += fileNameIndex;
                                    if (index > fileNameIndex) {
                                        wdFileTemp.fullPath = fullPath.substring(0, index);
                                        Log.i(tag, "path = " + fullPath + ", fullPath = " + wdFileTemp.fullPath);
                                        wdFileTemp.name = FileUtils.getName(wdFileTemp.fullPath);
                                        // A synthesized folder has size 0 and takes the mtime of
                                        // whichever file produced it.
                                        wdFileTemp.size = 0;
                                        wdFileTemp.isFolder = true;
                                        wdFileTemp.modifiedDate = modifiedTime;
                                    } else {
                                        wdFileTemp.fullPath = fullPath;
                                        wdFileTemp.name = name;
                                        wdFileTemp.size = length;
                                        wdFileTemp.isFolder = false;
                                        wdFileTemp.modifiedDate = modifiedTime;
                                    }

                                    wdFileTemp.deleted = false;
                                    wdFileTemp.setDevice(device);
                                    wdFileTemp.mDatabaseAgent = mDatabaseAgent;
                                    if (!wdFileTemp.isFolder && wdFileTemp.downloadPath == null) {
                                        // 设置输出路径
                                        File cachedFile = mCacheManager.generateCacheFile(wdFileTemp);
                                        wdFileTemp.downloadPath = cachedFile.getAbsolutePath();
                                    }
                                    wdFileTemp.buildWdFileItemProp(mWdFilesApplication);

                                    if (wdFileTemp.isFolder) {
                                        // 文件夹，只添加一次
                                        cmpFolders.put(wdFileTemp.fullPath, wdFileTemp);
                                    } else {
                                        // contains relies on WdFile.equals to decide whether the
                                        // same file was already added from another category.
                                        if (!children.contains(wdFileTemp)) {
                                            children.add(wdFileTemp);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    return null;
                }
            } catch (JSONException e) {
                Log.e(tag, Log.getStackTraceString(e), e);
                throw new ResponseException(e);
            } catch (Exception e) {
                Log.e(tag, Log.getStackTraceString(e), e);
                throw new ResponseException(e);
            }
        }

        // Collected folders are appended after all files, in HashMap iteration order, which is
        // unspecified.
        if (!cmpFolders.isEmpty() && cmpFolders.size() > 0) {
            children.addAll(cmpFolders.values());
        }
        if (!children.isEmpty() && children.size() > 0) {
            return children;
        } else {
            // 如果没有文件返回，则再次发送请求，以获取404异常
            WdFile file = getFile(device, path);
            if (file == null) {
                throw new ResponseException(404);
            }
        }

        return children;
    }

    /**
     * Fetches the metadata of one path and builds a WdFile from it. Returns null when the device
     * is null, when offline, for an empty path, on interruption, or when the response is null or
     * has no "list". Each row of "list" replaces file, so with several rows the last one wins, and
     * the name comes from the requested path, not from the response. The listing methods use it to
     * turn an empty listing into a 404, and uploadFile uses it to test whether the target folder
     * exists.
     */
    private WdFile getFile(Device device, String path) throws ResponseException {
        if (device == null) {
            return null;
        }

        if (!mNetworkManager.hasConnectivity()) {
            // 没有网络连接
            return null;
        }

        if (TextUtils.isEmpty(path)) {
            return null;
        }

        WdFile file = null;
        try {
            if (Thread.currentThread().isInterrupted()) {
                return null;
            }

            JSONObject json = meta(path, device);
            if (json == null) {
                return null;
            }

            if (json.has("list")) {
                JSONArray jsonTemp = json.optJSONArray("list");
                for (int i = 0; i < jsonTemp.length(); i++) {
                    if (Thread.currentThread().isInterrupted()) {
                        return null;
                    }

                    JSONObject row = jsonTemp.optJSONObject(i);

                    String fullPath = path;
                    String name = FileUtils.getName(fullPath);
                    if ((Boolean) Log.DEBUG.get())
                        Log.i(tag, "name = " + name);

                    boolean isDir = false;
                    if (row.has("isdir")) {
                        int type = row.optInt("isdir");
                        isDir = (type == 1) ? true : false;
                        if ((Boolean) Log.DEBUG.get()) {

                        }
                    }

                    long length = 0;
                    if (row.has("ifhassubdir")) {
                        if ((Boolean) Log.DEBUG.get()) {

                        }
                    }

                    // As in the listings, a size is taken only for non-folders; ifhassubdir is
                    // checked but not stored.
                    if (!isDir && row.has("size")) {
                        length = row.optLong("size");
                        if ((Boolean) Log.DEBUG.get()) {

                        }
                    }

                    if (row.has("fs_id")) {
                        if ((Boolean) Log.DEBUG.get()) {

                        }
                    }

                    if (row.has("ctime")) {
                        if ((Boolean) Log.DEBUG.get()) {

                        }
                    }

                    long modifiedTime = -1;
                    if (row.has("mtime")) {
                        modifiedTime = row.optLong("mtime");
                        if ((Boolean) Log.DEBUG.get()) {

                        }
                    }

                    if (Thread.currentThread().isInterrupted()) {
                        return null;
                    }

                    file = new WdFile();
                    file.fullPath = fullPath;
                    file.name = name;
                    file.size = length;
                    file.deleted = false;
                    file.isFolder = isDir;
                    file.modifiedDate = modifiedTime;
                    file.setDevice(device);
                    file.mDatabaseAgent = mDatabaseAgent;
                    // A found file gets a cache download path here as well, but unlike the listing
                    // paths buildWdFileItemProp is not called.
                    if (!file.isFolder && file.downloadPath == null) {
                        // 设置输出路径
                        File cachedFile = mCacheManager.generateCacheFile(file);
                        file.downloadPath = cachedFile.getAbsolutePath();
                    }
                }
            }

            if (Thread.currentThread().isInterrupted()) {
                return null;
            }
        } catch (Exception e) {
            Log.e(tag, Log.getStackTraceString(e), e);
            throw new ResponseException(e);
        }

        return file;
    }

    @Override
    public WdFile getFile(WdFile wdFile) throws ResponseException {

        return getFile(wdFile.getDevice(), wdFile.fullPath);
    }

    @Override
    public ReleasableList<WdFile> getShares(WdFile wdFile) throws ResponseException {

        return getFileList(wdFile);
    }

    @Override
    public ReleasableList<WdFile> getReadOnlys(WdFile wdFile) throws ResponseException {

        return null;
    }

    @Override
    public String getStreamingUrl(WdFile wdFile) throws UnsupportedEncodingException,
            ResponseException {
        if (wdFile == null || wdFile.fullPath == null || wdFile.getDevice() == null
                || wdFile.getDevice().deviceUserId == null) {
            return null;
        }

        Device device = wdFile.getDevice();

        String streamUrl = "http://127.0.0.1:9999" + UrlConstant.encodePath(wdFile.fullPath)
                + "?deviceId=" + device.getId() + "&objectId=" + wdFile.objectId;

        if ((Boolean) Log.DEBUG.get())
            Log.d(tag, "get streamUrl is: " + streamUrl);

        return streamUrl;
    }

    /**
     * Builds a direct download URL for the file endpoint with method=download and the access token
     * in the query, without sending any request. Returns null for a null path or token, or when
     * building the parameters throws.
     */
    private String getLinkUrl(String fullPath, String accessToken) {
        String result = null;
        if (fullPath == null || accessToken == null) {
            return result;
        }

        try {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("path", fullPath));

            String method = "download";
            String extraParams = buildParams(params, method, accessToken);

            result = "https://pcs.baidu.com/rest/2.0/pcs/file?" + extraParams;
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }

        return result;
    }

    @Override
    public void renameFile(WdActivity wdActivity) throws ResponseException {

        moveFile(wdActivity.getDevice(), wdActivity.fullPath, wdActivity.uploadPath);
    }

    @Override
    public void deleteFile(WdActivity wdActivity) throws ResponseException {

        deleteFile(wdActivity.getDevice(), wdActivity.fullPath);
    }

    /**
     * Sends the delete request and only logs the reply; the JSON body is not checked for success.
     * Any exception, including a 404 from getResponseJson, is rethrown as ResponseException.
     */
    private void deleteFile(Device device, String fullPath) throws ResponseException {
        try {
            JSONObject json = delete(fullPath, device);
            if (json != null) {
                Log.i(tag, "deleteFile : " + json.toString());
            }
        } catch (Exception e) {
            Log.e(tag, Log.getStackTraceString(e), e);
            throw new ResponseException(e);
        }
    }

    @Override
    public boolean copyFile(WdActivity wdActivity) throws ResponseException {

        return copyFile(wdActivity.getDevice(), wdActivity.fullPath, wdActivity.uploadPath);
    }

    /**
     * Returns true when the copy request got a JSON reply and false when copy returned null
     * because an argument or the token was missing.
     */
    private boolean copyFile(Device device, String fromPath, String toPath)
            throws ResponseException {
        boolean bResult = true;

        try {
            JSONObject json = copy(fromPath, toPath, device);
            if (json != null) {
                if ((Boolean) Log.DEBUG.get()) {
                    Log.i(tag, "copyFile : " + json
                            .toString());
                }
            } else {
                bResult = false;
            }
        } catch (Exception e) {
            Log.e(tag, Log.getStackTraceString(e), e);

            // A 403 from the server is logged and swallowed, leaving bResult true, so the method
            // reports success in that case; every other failure is rethrown wrapped.
            if (!(e instanceof ResponseException) || ((ResponseException) e).getStatusCode() != 403) {
                throw new ResponseException(e);
            }
        }

        return bResult;
    }

    @Override
    public boolean moveFile(WdActivity wdActivity) throws ResponseException {

        return moveFile(wdActivity.getDevice(), wdActivity.fullPath, wdActivity.uploadPath);
    }

    /**
     * Works like copyFile, but a 403 reply leads to deleting the source path instead of being
     * ignored.
     */
    private boolean moveFile(Device device, String fromPath, String toPath)
            throws ResponseException {
        boolean bResult = true;

        try {
            JSONObject json = move(fromPath, toPath, device);
            if (json != null) {
                if ((Boolean) Log.DEBUG.get()) {
                    Log.i(tag, "moveFile : " + json
                            .toString());
                }
            } else {
                bResult = false;
            }
        } catch (Exception e) {
            Log.e(tag, Log.getStackTraceString(e), e);

            // On 403 the source is deleted and the method then returns true; if that delete fails,
            // its ResponseException propagates.
            if (e instanceof ResponseException && ((ResponseException) e).getStatusCode() == 403) {
                deleteFile(device, fromPath);
            } else {
                throw new ResponseException(e);
            }
        }

        return bResult;
    }

    @Override
    public boolean uploadFile(WdActivity wdActivity, WdProgressBarListener listener)
            throws ResponseException {
        if (wdActivity == null || wdActivity.downloadPath == null || wdActivity.uploadPath == null) {
            if ((Boolean) Log.DEBUG.get()) {
                Log.i(tag, "wdActivity, downloadPath or uploadPath is NULL !!!");
            }
            return false;
        }

        if ((Boolean) Log.DEBUG.get())
            Log.i(tag, "downloadPath = " + wdActivity.downloadPath
                    + ", uploadPath = " + wdActivity.uploadPath);

        boolean bResult = false;

        Device uploadDevice = wdActivity.getUploadDevice();
        String uploadFileName = wdActivity.name;
        String dPath = wdActivity.downloadPath;

        // A local file at fullPath takes precedence over downloadPath as the upload source.
        if (new File(wdActivity.fullPath).exists()) {
            dPath = wdActivity.fullPath; // 本地存在该文件
        }
        if (dPath == null || dPath.length() <= 0) {
            return false;
        }
        File file = new File(dPath);
        String uploadPath = wdActivity.uploadPath;
        long expectedLength = -1L;
        try {
            // File.length() returns 0 for a file that does not exist, so a missing source goes
            // down the empty-file route below.
            expectedLength = file.length();
        } catch (Exception e1) {
            Log.w(tag, "get photo file fact length", e1);
            return false;
        }

        boolean isFound;
        try {
            // A 404 for the parent folder counts as not found and leads to mkdir; any other
            // ResponseException stops the upload.
            WdFile document = getFile(uploadDevice, FileUtils.getParent(uploadPath));
            isFound = (document != null);
        } catch (ResponseException e) {
            if (e.getStatusCode() != 404) {
                throw e;
            }
            isFound = false;
        }

        if (!isFound) {
            newFolder(uploadDevice, FileUtils.getParent(uploadPath));
        }

        String uploadTmpPath = FileUtils.getParent(uploadPath);
        // The parent path, with '/' appended when missing, becomes the dir parameter of the two
        // single-request uploads; the sliced route uses uploadPath itself.
        if (uploadTmpPath.charAt(uploadTmpPath.length() - 1) != '/') {
            uploadTmpPath += "/";
        }

        // Slices start at 3 MiB (3,145,728 bytes) and grow to length/1023 only above roughly 3
        // GiB. Example: 100 MiB (104,857,600 bytes) / 1023 is 102,500, below 3 MiB, so 3 MiB
        // slices are used: 33 full ones plus a last slice of 1,048,576 bytes, 34 in total.
        int sliceSize = 3145728;
        long tempUploadSize = expectedLength / 1023L;
        if (tempUploadSize > sliceSize) {
            sliceSize = (int) tempUploadSize;
        }

        RandomAccessFile raf2 = null;
        try {
            JSONArray array = new JSONArray();
            // One buffer of sliceSize bytes is allocated once and reused for every slice read.
            byte[] b = new byte[sliceSize];
            long currentUploadSize = 0;

            // allUploadSize is only passed to progress reporting; the slice loop works with the
            // long values.
            int allUploadSize = (int) expectedLength;
            List<WdChunk> wdChunks = null;
            WdActivityTaskManagerImpl taskManagerImpl = null;
            // When the listener is the task manager itself, progress goes through fireProgress
            // with per-slice byte counts; any other listener gets onProgress with the running
            // total.
            if (listener instanceof WdActivityTaskManagerImpl) {
                taskManagerImpl = (WdActivityTaskManagerImpl) listener;
            }

            // A zero-length file goes through the plain upload without the overwrite flag and is
            // reported complete whatever the reply contains.
            if (expectedLength == 0) {
                JSONObject json = upload(file, uploadTmpPath, uploadFileName, uploadDevice);
                if (json != null) {
                    if ((Boolean) Log.DEBUG.get()) {
                        Log.i(tag, "chunked_upload : " + json.toString());
                    }
                }

                wdActivity.uploadSize = 0;

                if (listener != null) {
                    listener.onCompleted(wdActivity);
                }

                if (taskManagerImpl != null) {
                    taskManagerImpl.fireProgress(wdActivity, allUploadSize, "Upload");
                }

                return true;
            }

            if (Thread.currentThread().isInterrupted()) {
                return false;
            }

            int readCount = 0;
            // 31,457,280 bytes is 30 MiB; from this size on, the upload is split into slices that
            // can be resumed.
            if (expectedLength >= 31457280L) {
                // The saved slices of an earlier attempt are looked up by a key of the device
                // tokens, the local and remote paths, and the modification date and size of this
                // upload.
                WdChunk wdChunk = new WdChunk(uploadDevice.deviceUserId, uploadDevice.deviceUserAuth,
                        wdActivity.fullPath, wdActivity.uploadPath, wdActivity.modifiedDate,
                        wdActivity.size);
                wdChunks = mDatabaseAgent.getWdChunks(wdChunk);
                // To resume, the first stored chunk gives the slice size, the last stored chunk's
                // offSet gives the position to continue from, and each stored md5 is re-added to
                // the block list in stored order so the final merge names every slice.
                if (wdChunks != null && wdChunks.size() > 0) {
                    WdChunk chunk = wdChunks.get(0);
                    if (chunk != null) {
                        sliceSize = (int) chunk.chunkSize;
                    }

                    chunk = wdChunks.get(wdChunks.size() - 1);
                    if (chunk != null) {
                        currentUploadSize = chunk.offSet;
                    }
                    for (WdChunk chunkTemp : wdChunks) {
                        Log.i(tag, "wdChunk = " + chunkTemp);
                        array.put(chunkTemp.md5);
                    }
                }

                // The condition allows one more pass when the offset equals the length; after the
                // merge that pass reads -1 and breaks out.
                while (currentUploadSize <= expectedLength) {
                    Log.d(tag, "upload chunk size is " + sliceSize);
                    if (Thread.currentThread().isInterrupted()) {
                        return bResult;
                    }

                    readCount = 0;
                    try {
                        if (raf2 == null) {
                            Log.d(tag, "open a local file of " + dPath);
                            raf2 = new RandomAccessFile(dPath, "r");
                        }
                        if (raf2 != null) {
                            // Seeking to the current offset on each pass is what lets a resumed
                            // upload skip the slices already on the server.
                            raf2.seek(currentUploadSize);
                            readCount = raf2.read(b, 0, sliceSize);
                            Log.d(tag, String.format(
                                    "read offset=%d, readData=%d of %s",
                                    currentUploadSize, readCount, dPath));
                        }
                        if (readCount == -1) {
                            break;
                        }
                    } catch (IOException e) {
                        Log.e(tag, "read file error", e);
                        throw new ResponseException(e);
                    } catch (Exception e) {
                        Log.e(tag, "read file error", e);
                    }

                    if (Thread.currentThread().isInterrupted()) {
                        return bResult;
                    }

                    // 分块上传数据
                    byte[] value = null;
                    // A short final read is copied into an array of exactly that size so the slice
                    // carries no leftover bytes from the previous slice; a full read sends the
                    // shared buffer as it is.
                    if (readCount < sliceSize) {
                        value = new byte[readCount];
                        System.arraycopy(b, 0, value, 0, readCount);
                    } else {
                        value = b;
                    }
                    // Each slice goes to the temporary-file upload, and the server's md5 in the
                    // reply is the only handle kept for it.
                    JSONObject json = uploadTmpFile(new ByteArrayBody(value,
                            System.currentTimeMillis() + ""), wdActivity, listener);
                    if (json != null) {
                        if ((Boolean) Log.DEBUG.get()) {
                            Log.i(tag, "chunked_upload : " + json
                                    .toString());

                        }

                        if (json.has("request_id")) {
                            long requestId = json.optLong("request_id");
                            if ((Boolean) Log.DEBUG.get()) {
                                Log.i(tag, "request_id = " + requestId);
                            }
                        }

                        WdChunk wdChunk2 = null;
                        // Progress and the saved offset advance only when the reply carries an
                        // md5, so a slice answered without one is read and sent again on the next
                        // pass.
                        if (json.has("md5")) {
                            String md5 = json.optString("md5");
                            if (md5 != null) {
                                array.put(md5);
                                if ((Boolean) Log.DEBUG.get()) {
                                    Log.i(tag, "md5 = " + md5);
                                }

                                if (Thread.currentThread().isInterrupted()) {
                                    return bResult;
                                }

                                // uploadSize grows by this slice's byte count, starting from
                                // whatever value wdActivity already held on a resumed upload.
                                wdActivity.uploadSize += readCount;
                                if (taskManagerImpl != null) {
                                    Log.e(tag, "readCount = "
                                            + readCount);
                                    // A false return from fireProgress means cancellation; the
                                    // chunks saved so far stay in the database for a later
                                    // attempt.
                                    if (!taskManagerImpl.fireProgress(wdActivity, readCount,
                                            "Upload")) {
                                        Log.format(tag, ">> Cancelled[%s] downloading! <<",
                                                dPath);
                                        return bResult;
                                    }
                                } else if (listener != null) {
                                    Log.e(tag, "wdActivity.uploadSize = "
                                            + wdActivity.uploadSize);
                                    if (!listener.onProgress(wdActivity,
                                            wdActivity.uploadSize)) {
                                        Log.format(tag, ">> Cancelled[%s] downloading! <<",
                                                dPath);
                                        return bResult;
                                    }
                                }

                                // 保存已上传分块的偏移量
                                currentUploadSize += readCount;
                                // Each saved chunk records its md5, the slice length and the
                                // cumulative offset after it; the last row's offset is where a
                                // resume continues.
                                wdChunk2 = new WdChunk(uploadDevice.deviceUserId, uploadDevice.deviceUserAuth,
                                        wdActivity.fullPath, wdActivity.uploadPath, md5,
                                        String.valueOf(wdActivity.modifiedDate),
                                        String.valueOf(wdActivity.size),
                                        String.valueOf(readCount),
                                        String.valueOf(currentUploadSize));

                                wdChunk2.mDatabaseAgent = mDatabaseAgent;
                                mDatabaseAgent.insert(wdChunk2);
                            }
                        }

                        // createSuperFile returns null for fewer than two md5 values; a file of 30
                        // MiB or more yields at least ten 3 MiB slices, so the merge is requested.
                        if (currentUploadSize == expectedLength) { // 合并分块
                            json = createSuperFile(array, uploadPath, uploadDevice);
                            if (json != null) {
                                if ((Boolean) Log.DEBUG.get()) {
                                    Log.i(tag, "chunked_upload : " + json
                                            .toString());
                                }

                                if (json.has("path")) {
                                    String path = json.optString("path");
                                    if ((Boolean) Log.DEBUG.get()) {
                                        Log.i(tag, "path = " + path);
                                    }
                                }

                                if (json.has("size")) {
                                    long size = json.optLong("size");
                                    if ((Boolean) Log.DEBUG.get()) {
                                        Log.i(tag, "size = " + size);
                                    }

                                    // Success requires the merged size to equal the local length;
                                    // only then are the saved chunks for this upload removed,
                                    // using the last chunk written as the key.
                                    if (size == expectedLength) {
                                        bResult = true;
                                        wdActivity.uploadSize = expectedLength;
                                        mDatabaseAgent.deleteWdChunks(wdChunk2);
                                    }
                                }

                                if (json.has("ctime")) {
                                    long ctime = json.optLong("ctime");
                                    if ((Boolean) Log.DEBUG.get()) {
                                        Log.i(tag, "ctime = " + ctime);
                                    }
                                }

                                if (json.has("mtime")) {
                                    long mtime = json.optLong("mtime");
                                    if ((Boolean) Log.DEBUG.get()) {
                                        Log.i(tag, "mtime = " + mtime);
                                    }
                                }

                                if (json.has("md5")) {
                                    String md5 = json.optString("md5");
                                    if ((Boolean) Log.DEBUG.get()) {
                                        Log.i(tag, "md5 = " + md5);
                                    }
                                }

                                if (json.has("fs_id")) {
                                    long intervalId = json.optLong("fs_id");
                                    if ((Boolean) Log.DEBUG.get()) {
                                        Log.i(tag, "fs_id = " + intervalId);
                                    }
                                }

                                if (json.has("request_id")) {
                                    long requestId = json.optLong("request_id");
                                    if ((Boolean) Log.DEBUG.get()) {
                                        Log.i(tag, "request_id = " + requestId);
                                    }
                                }
                            }
                        }
                    }
                }

                // The sliced route returns here, so the final progress event below only follows
                // the single-request upload.
                return bResult;
            } else {
                // Files under 30 MiB go up in one multipart request with ondup=overwrite, with
                // progress reported from inside the entity as the bytes are written.
                JSONObject json = upload(wdActivity, listener, file, uploadTmpPath);
                if (json != null) {
                    if ((Boolean) Log.DEBUG.get()) {
                        Log.i(tag, "chunked_upload : " + json
                                .toString());
                    }

                    if (json.has("md5")) {
                        String md5 = json.optString("md5");
                        if ((Boolean) Log.DEBUG.get()) {
                            Log.i(tag, "md5 = " + md5);
                        }
                    }

                    if (json.has("path")) {
                        String path = json.optString("path");
                        if ((Boolean) Log.DEBUG.get()) {
                            Log.i(tag, "path = " + path);
                        }
                    }

                    if (json.has("fs_id")) {
                        long intervalId = json.optLong("fs_id");
                        if ((Boolean) Log.DEBUG.get()) {
                            Log.i(tag, "fs_id = " + intervalId);
                        }
                    }

                    if (json.has("ctime")) {
                        long ctime = json.optLong("ctime");
                        if ((Boolean) Log.DEBUG.get()) {
                            Log.i(tag, "ctime = " + ctime);
                        }
                    }

                    if (json.has("mtime")) {
                        long mtime = json.optLong("mtime");
                        if ((Boolean) Log.DEBUG.get()) {
                            Log.i(tag, "mtime = " + mtime);
                        }
                    }

                    if (json.has("size")) {
                        long size = json.optLong("size");
                        if ((Boolean) Log.DEBUG.get()) {
                            Log.i(tag, "size = " + size);
                        }

                        if (size == expectedLength) {
                            bResult = true;
                            wdActivity.uploadSize = expectedLength;
                        }
                    }
                }
            }

            if (Thread.currentThread().isInterrupted()) {
                return bResult;
            }

            // One final event reports the whole length to the task manager, or the stored
            // uploadSize to another listener; a false return again means cancellation.
            if (taskManagerImpl != null) {
                Log.e(tag, "readCount = " + allUploadSize);
                if (!taskManagerImpl.fireProgress(wdActivity, allUploadSize, "Upload")) {
                    Log.format(tag, ">> Cancelled[%s] downloading! <<", dPath);
                    return bResult;
                }
            } else if (listener != null) {
                Log.e(tag, "wdActivity.uploadSize = " + wdActivity.uploadSize);
                if (!listener.onProgress(wdActivity, wdActivity.uploadSize)) {
                    Log.format(tag, ">> Cancelled[%s] downloading! <<", dPath);
                    return bResult;
                }
            }
        } catch (ResponseException e) {
            Log.e(tag, "fileUpload()", e);
            throw e;
        } catch (Exception e) {
            Log.e(tag, "fileUpload()", e);
            throw new ResponseException(e);
        } finally {
            // The slice reader is closed on every exit path, including the early returns on
            // cancellation.
            if (raf2 != null) {
                try {
                    raf2.close();
                } catch (IOException e) {
                    Log.e(tag, "upload file excetpion: ", e);
                }
            }
        }

        return bResult;
    }

    @Override
    public String newFolder(WdActivity wdActivity) throws ResponseException {

        return newFolder(wdActivity.getDevice(), wdActivity.fullPath);
    }

    /**
     * Creates the folder through mkdir and logs the reply; the returned string stays null in every
     * case.
     */
    private String newFolder(Device device, String fullPath) throws ResponseException {
        String result = null;

        try {
            JSONObject json = mkdir(fullPath, device);
            if (json != null) {
                Log.i(tag, "createNewFolder : " + json.toString());
            }
        } catch (Exception e) {
            Log.e(tag, Log.getStackTraceString(e), e);
            throw new ResponseException(e);
        }

        return result;
    }

    @Override
    public String getEmailLink(WdActivity wdActivity) throws ResponseException {
        if (wdActivity == null || wdActivity.fullPath == null || wdActivity.getDevice() == null
                || wdActivity.getDevice().deviceUserId == null) {
            return null;
        }

        return getLinkUrl(wdActivity.fullPath, wdActivity.getDevice().deviceUserId);
    }

    @Override
    public AutoSyncResultSet syncClippedTree(long currentSyncId, WdActivity wdActivity,
            Map<String, String> headers) throws ResponseException {
        return null;
    }

    @Override
    public long getUnusedSpace(Device device) throws ResponseException {
        long result = -1;

        try {
            JSONObject json = info(device);
            if (json != null) {
                if ((Boolean) Log.DEBUG.get())
                    Log.i(tag, "getUnusedSpace : " + json
                            .toString());

                long quota = -1;
                if (json.has("quota")) {
                    quota = json.optLong("quota");
                    if ((Boolean) Log.DEBUG.get())
                        Log.i(tag, "quota = " + quota);
                }

                long used = -1;
                if (json.has("used")) {
                    used = json.optLong("used");
                    if ((Boolean) Log.DEBUG.get())
                        Log.i(tag, "used = " + used);
                }

                // A key missing from the reply puts its -1 default into the subtraction; example:
                // quota 2,000 with no used key gives 2,001.
                result = quota - used;
            }
        } catch (IllegalStateException e) {
            Log.i(tag, "Couldn't get unused Space from Baidu Netdisk : " + e.getLocalizedMessage());
            throw new ResponseException(e);
        } catch (Exception e) {
            Log.i(tag, "getUnusedSpace", e);
            throw new ResponseException(e);
        }

        return result;
    }

    @Override
    public boolean checkCopyFileLimitation(WdActivity wdActivity) throws ResponseException {
        return false;
    }

    @Override
    public Device generateCloudDevice() {
        DeviceType deviceType = null;
        Device device = null;
        boolean isDuplicated = true;

        Device old = mDatabaseAgent.getDeviceById("BaiduNetdisk");
        if (old == null) {
            isDuplicated = false;
        }

        if (!isDuplicated) {
            deviceType = DeviceType.generateDeviceType("BaiduNetdisk");

            device = new Device();
            device.id = "BaiduNetdisk";
            device.deviceType = deviceType;
            device.deviceTypeId = deviceType.id;
            device.orionDeviceId = "BaiduNetdisk";
            // Simplified Chinese (zh_CN) and Traditional Chinese (zh_TW) each pick their own name
            // string; every other locale, including plain "zh", falls back to the
            // simplified-Chinese name.
            boolean isCnLocale = false;
            Locale locale = Locale.getDefault();
            if (locale != null) { // 中文
                isCnLocale = (locale.equals(Locale.SIMPLIFIED_CHINESE)
                        || locale.equals(Locale.TRADITIONAL_CHINESE));
            }
            if (isCnLocale) { // 中文
                if (locale.equals(Locale.SIMPLIFIED_CHINESE)) {
                    device.deviceName = mWdFilesApplication
                            .getResources().getString(
                                    R.string.baidu_netdisk_chinese_name); // 简体中文
                } else if (locale.equals(Locale.TRADITIONAL_CHINESE)) {
                    device.deviceName = mWdFilesApplication
                            .getResources().getString(
                                    R.string.baidu_netdisk_chinese_traditional_name); // 繁体中文
                }
            } else { // 其他语言
                device.deviceName = mWdFilesApplication.getResources()
                        .getString(R.string.baidu_netdisk_chinese_name);
            }
            device.deviceUserId = "BaiduNetdisk";
            device.deviceUserAuth = "BaiduNetdisk";
            device.createdDate = System.currentTimeMillis();
        }

        return device;
    }

    @Override
    public boolean addUser(Device device, String user, String password, String dir) {

        return false;
    }

    @Override
    public boolean deleteUser(Device device, String username) {

        return false;
    }

    @Override
    public List<LocalUser> getDeviceUsers(Device device) {

        return null;
    }

    @Override
    public FirmwareUpdate getFirmwareUpdateStatus(Device device) throws ResponseException {

        return null;
    }

    @Override
    public boolean upgradeNewFirmware(Device device, long deviceSize, WdProgressBarListener l)
            throws ResponseException {

        return false;
    }

    @Override
    public boolean isDeviceUpgradeFinished(Device device) throws ResponseException {

        return false;
    }

    @Override
    public int getMediaCount(WdFile wdFile, Map<String, String> headers) throws ResponseException {

        return 0;
    }

    @Override
    public ClippedResultSet getMetaDBInfoList(WdFile wdFile, Map<String, String> headers)
            throws ResponseException {

        return null;
    }

    @Override
    public WdActivity getMetaDBSummary(WdFile wdFile) throws ResponseException {

        // Returns the activity already attached to the file, without sending a request.
        return wdFile.getWdActivity();
    }

    @Override
    public boolean isInLan(Device device) {

        return false;
    }

    @Override
    public boolean logout(Device device) throws ResponseException {

        return true;
    }

    @Override
    public String getConnectionMode(Device device) {

        return null;
    }

    @Override
    public String getNewFirmwareVersion(Device device) {

        return null;
    }

    @Override
    public String getFirmwareVersion(Device device) {

        return null;
    }

    @Override
    public boolean registDevice(Device device, Map<String, String> map) throws ResponseException {

        return false;
    }

    @Override
    public void enableRemoteAccess(Device device) {

    }

    @Override
    public void verifyConnection() {

    }

    @Override
    public String getDeviceName(Device device) throws ResponseException {

        return null;
    }

    @Override
    public void release() {

    }

	@Override
	public WdActivity parseAndGenerateSaveAs(WdFile wdFile,
			Map<String, String> headers, String typeId,
			AtomicBoolean isCancelled) throws ResponseException {
		if(!mNetworkManager.hasConnectivity() || wdFile == null) {
            return null;
        }

		Device device = wdFile.getDevice();

        if(device == null) {
            return null;
        }

        // headers is passed along, but the parser's constructor does not keep it.
        WdActivity wdActivity = new BaiduSaveAsParser(device, wdFile, headers, isCancelled)
                .parser();

        return isCancelled.get() ? null : wdActivity;
	}
	
	/**
	 * Recursive walker that turns a remote folder and all its descendants into save-as WdActivity
	 * rows whose downloadPath mirrors the remote tree under the root's local destination. It holds
	 * the device and root file for one walk; isCancelled is read only after the whole walk, while
	 * thread interruption stops the walk early.
	 */
	private class BaiduSaveAsParser {
        private Device device;
        private WdFile wdFile;
        private String fullPath;
        private AtomicBoolean isCancelled;

        public BaiduSaveAsParser(Device device, WdFile wdFile, Map<String, String> headers, AtomicBoolean isCancelled) {
            this.device = device;
            this.wdFile = wdFile;
            this.isCancelled = isCancelled;
        }

        /**
         * Builds the root record from wdFile with parentId "root" and an id derived from device,
         * path, local destination and activity type, then fills the tree beneath it. Afterwards it
         * removes the save-as rows for this path and destination if cancelled, or calls
         * resetAllSaveAs for them otherwise. The root is returned either way, and the caller turns
         * a cancelled result into null.
         */
        public WdActivity parser() throws ResponseException {
            fullPath = wdFile.fullPath;

            WdActivity parent = new WdActivity(wdFile);
            parent.parentId = "root";
            parent.deviceId = device.id;
            parent.fullPath = fullPath;
            parent.downloadPath = wdFile.downloadPath;
            parent.id = WdActivity.generateSaveAsWdActivityId(device.id, fullPath, wdFile.downloadPath, wdFile.activityType);
            parent.activityType = wdFile.activityType;
            // startTime takes the root's remote modification time.
            parent.startTime = wdFile.modifiedDate;

            parserSubMetadata(parent);

            if(isCancelled.get()){
                mDatabaseAgent.removeSaveAs(null, fullPath, parent.downloadPath);
            } else {
                mDatabaseAgent.resetAllSaveAs(device, wdFile.activityType, wdFile.fullPath, wdFile.downloadPath);
            }

            return parent;
        }

        /**
         * Lists one folder and writes a record for each child, whose local path is the parent's
         * downloadPath plus the child's name, then recurses depth-first into subfolders before
         * adding their totals. The parent's size ends as the sum of all file sizes beneath it,
         * while folderCount and fileCount count direct children only. A null response or an
         * interruption returns early and leaves the parent partly filled.
         */
        private void parserSubMetadata(WdActivity wdActivityParent) throws ResponseException {
            try {
                JSONObject json = BaiduNetdiskDeviceAgentImpl.this.list(wdActivityParent.fullPath, null, null, null, device);
                if (json == null) {
                    return;
                }

                if (Thread.currentThread().isInterrupted()) {
                    return;
                }

                JSONArray tempJson = json.names();
                if (tempJson != null && tempJson.length() > 0) {
                    for (int i = 0; i < tempJson.length(); i++) {
                        if ("list".equals(tempJson.getString(i))) {
                            JSONArray fileList = json.optJSONArray("list");
                            if (fileList.length() == 0) { // empty directory
                                Log.i(tag, "empty directory");
                                // An empty folder still has generateSaveAsFile called for it, and
                                // its zero counts and size are saved through update, not through
                                // updateDabase.
                                mCacheManager.generateSaveAsFile(wdActivityParent);
                                wdActivityParent.folderCount = 0;
                                wdActivityParent.fileCount = 0;
                                wdActivityParent.size = 0;
                                mDatabaseAgent.update(wdActivityParent);
                                return;
                            }
                            List<WdActivity> childrenFolder = new ArrayList<WdActivity>();
                            int fileCount = 0;
                            for (int j = 0; j < fileList.length(); j++) {
                                if (Thread.currentThread().isInterrupted()) {
                                    return;
                                }

                                JSONObject row = fileList.optJSONObject(j);
                                if (row != null) {
                                    if (row.has("md5")) {
                                        if ((Boolean) Log.DEBUG.get()) {

                                        }
                                    }

                                    String fullPath = null;
                                    if (row.has("path")) {
                                        fullPath = row.optString("path");
                                        if ((Boolean) Log.DEBUG.get())
                                            Log.i(tag, "path = " + fullPath);
                                    }

                                    String name = FileUtils.getName(fullPath);
                                    if ((Boolean) Log.DEBUG.get()) {

                                    }

                                    boolean isDir = false;
                                    if (row.has("isdir")) {
                                        int type = row.optInt("isdir");
                                        isDir = (type == 1) ? true : false;
                                        if ((Boolean) Log.DEBUG.get()) {

                                        }
                                    }

                                    if (row.has("fs_id")) {
                                        if ((Boolean) Log.DEBUG.get()) {

                                        }
                                    }

                                    if (row.has("ctime")) {
                                        if ((Boolean) Log.DEBUG.get()) {

                                        }
                                    }

                                    long length = 0;
                                    if (!isDir && row.has("size")) {
                                        length = row.optLong("size");
                                        if ((Boolean) Log.DEBUG.get()) {

                                        }
                                    }

                                    long modifiedTime = -1;
                                    if (row.has("mtime")) {
                                        modifiedTime = row.optLong("mtime");
                                        if ((Boolean) Log.DEBUG.get()) {

                                        }
                                    }

                                    WdActivity wdActivityChildren = new WdActivity();
                                    wdActivityChildren.fullPath = fullPath;
                                    // The child's local path is derived from the parent's, which
                                    // keeps the local tree shaped like the remote one and requires
                                    // the root to carry wdFile.downloadPath.
                                    wdActivityChildren.downloadPath = FileUtils.buildFilePath(wdActivityParent.downloadPath, name);
                                    wdActivityChildren.name = name;
                                    wdActivityChildren.size = length;
                                    wdActivityChildren.setDeleted(false);
                                    wdActivityChildren.setDevice(device);
                                    wdActivityChildren.modifiedDate = modifiedTime;
                                    wdActivityChildren.isFolder = isDir;
                                    String idFullPath = wdActivityChildren.fullPath;
                                    wdActivityChildren.parentId = wdActivityParent.id;
                                    // The id is derived from the device id, the remote path, the
                                    // child's local path and the parent's activity type.
                                    wdActivityChildren.id = WdActivity.generateSaveAsWdActivityId(device.id, idFullPath, wdActivityChildren.downloadPath, wdActivityParent.activityType);
                                    wdActivityChildren.activityType = wdActivityParent.activityType;

                                    // For a file, the generated local file becomes its download
                                    // target; for a folder, the returned File is not stored.
                                    File cachedFile = mCacheManager.generateSaveAsFile(wdActivityChildren);
                                    if (wdActivityChildren.isFolder) { // 文件夹
                                        childrenFolder.add(wdActivityChildren);
                                    } else {
                                        wdActivityChildren.setDownloadedFile(cachedFile);
                                        fileCount++;
                                        // File sizes are added to the parent as they are read, and
                                        // subfolder totals are added after recursion, so the
                                        // parent's total covers every nested file.
                                        wdActivityParent.size += wdActivityChildren.size;
                                    }

                                    updateDabase(wdActivityChildren);

                                    Log.i(tag, "add file: " + wdActivityChildren);
                                }
                            }
                            wdActivityParent.folderCount = childrenFolder.size();
                            wdActivityParent.fileCount = fileCount;
                            // Recursion starts only after all siblings are stored, so each
                            // folder's direct children are saved before any grandchild.
                            for (WdActivity child : childrenFolder) {
                                parserSubMetadata(child);
                            }
                            for (WdActivity child : childrenFolder) {
                                wdActivityParent.size += child.size;
                            }

                            // The parent is written last, so its stored size and counts reflect
                            // the finished subtree.
                            updateDabase(wdActivityParent);
                        }
                    }
                }
            } catch (JSONException e) {
                Log.e(tag, Log.getStackTraceString(e), e);
                throw new ResponseException(e);
            } catch (Exception e) {
                Log.e(tag, Log.getStackTraceString(e), e);
                throw new ResponseException(e);
            }
        }

        /**
         * Upserts a record: an existing save-as row for the same device, remote path and local
         * path keeps its id and is updated, and otherwise the record is inserted. Each write marks
         * the record IN_PROGRESS with the current time as activityDate; records flagged deleted
         * are not written.
         */
        private void updateDabase(WdActivity wdActivity) {
            if (!wdActivity.isDeleted()) {
                WdActivity old = mDatabaseAgent.getWdActivitySaveAs(device.id,
                        wdActivity.fullPath, wdActivity.downloadPath);

                wdActivity.activityDate = new Date().getTime();
                wdActivity.setDevice(device);
                wdActivity.downloadStatus = GlobalConstant.WdActivityStatus.IN_PROGRESS;
                if (wdActivity.downloadPath == null) {
                    // 设置输出路径
                    File cachedFile = mCacheManager.generateSaveAsFile(wdActivity);
                    wdActivity.downloadPath = cachedFile.getAbsolutePath();
                }

                if (old == null) {
                    mDatabaseAgent.insert(wdActivity);
                } else {
                    // Taking the stored id makes the update land on the existing row instead of
                    // the freshly generated id.
                    wdActivity.id = old.id;
                    mDatabaseAgent.update(wdActivity);
                }
            }
        }
    }
	
	@Override
	public WdActivity parseAndGenerateClipped(WdFile wdFile,
			Map<String, String> headers, AtomicBoolean isCancelled,
			boolean isAutoSyncMode) throws ResponseException {
		if(!mNetworkManager.hasConnectivity() || wdFile == null) {
            return null;
        }

        Device device = wdFile.getDevice();

        if(device == null) {
            return null;
        }

        // The task is removed and the sub-records reset before parsing, so the walk below writes
        // into rows that no longer belong to a running task.
        mDownloadManager.removeTask(wdFile.getWdActivity(), false);
        mDatabaseAgent.resetSubClipped(wdFile.getWdActivity());
        WdActivity wdActivity = new BaiduDownloadParser(device, wdFile, headers, isCancelled)
                .parser();

        return isCancelled.get() ? null : wdActivity;
	}
	
	 /**
	  * Same recursive walk as BaiduSaveAsParser, but local paths come from generateCacheFile, ids
	  * leave out the local destination, and records flagged deleted are removed instead of
	  * skipped.
	  */
	 private class BaiduDownloadParser {
	        private Device device;
	        private WdFile wdFile;
	        private String fullPath;
	        private AtomicBoolean isCancelled;

	        public BaiduDownloadParser(Device device, WdFile wdFile, Map<String, String> headers,
	                                  AtomicBoolean isCancelled) {
	            this.device = device;
	            this.wdFile = wdFile;
	            this.isCancelled = isCancelled;
	        }

	        /**
	         * Unlike the save-as parser, the root's id leaves out the download path, and a
	         * cancelled walk removes the clipped rows for this path and returns null itself;
	         * otherwise finishAllClippedInOneDevice runs for the path and activity type.
	         */
	        public WdActivity parser() throws ResponseException {
	            fullPath = wdFile.fullPath;

	            WdActivity parent = new WdActivity(wdFile);
	            parent.parentId = "root";
	            parent.id = WdActivity.generateWdActivityId(device.id, fullPath, wdFile.activityType);
	            parent.deviceId = device.id;
	            parent.activityType = wdFile.activityType;
	            parent.startTime = wdFile.modifiedDate;

	            parserSubMetadata(parent);

	            if(isCancelled.get()){
	                mDatabaseAgent.removeClipped(null, fullPath);
	                parent = null;
	            } else {
	                mDatabaseAgent.finishAllClippedInOneDevice(device, fullPath, parent.activityType);
	            }

	            return parent;
	        }

	        /**
	         * Same traversal and size rules as the save-as walk, except that each child's local
	         * path comes from generateCacheFile rather than from the parent's downloadPath, and an
	         * empty folder gets a cache path of its own before it is saved.
	         */
	        private void parserSubMetadata(WdActivity wdActivityParent) throws ResponseException {
	            try {
	                JSONObject json = list(wdActivityParent.fullPath, null, null, null, device);
	                if (json == null) {
	                    return;
	                }

	                if (Thread.currentThread().isInterrupted()) {
	                    return;
	                }

	                JSONArray tempJson = json.names();
	                if (tempJson != null && tempJson.length() > 0) {
	                    for (int i = 0; i < tempJson.length(); i++) {
	                        if ("list".equals(tempJson.getString(i))) {
	                            JSONArray fileList = json.optJSONArray("list");
	                            if (fileList.length() == 0) { // empty directory
	                                Log.i(tag, "empty directory");
	                                wdActivityParent.folderCount = 0;
	                                wdActivityParent.fileCount = 0;
	                                wdActivityParent.size = 0;
	                                wdActivityParent.downloadPath = mCacheManager.generateCacheFile(
	                                        wdActivityParent).getAbsolutePath();
	                                mDatabaseAgent.update(wdActivityParent);
	                                return;
	                            }
	                            List<WdActivity> childrenFolder = new ArrayList<WdActivity>();
	                            int fileCount = 0;
	                            for (int j = 0; j < fileList.length(); j++) {
	                                if (Thread.currentThread().isInterrupted()) {
	                                    return;
	                                }

	                                JSONObject row = fileList.optJSONObject(j);
	                                if (row != null) {
	                                    if (row.has("md5")) {
	                                        if ((Boolean) Log.DEBUG.get()) {

	                                        }
	                                    }

	                                    String fullPath = null;
	                                    if (row.has("path")) {
	                                        fullPath = row.optString("path");
	                                        if ((Boolean) Log.DEBUG.get())
	                                            Log.i(tag, "path = " + fullPath);
	                                    }

	                                    String name = FileUtils.getName(fullPath);
	                                    if ((Boolean) Log.DEBUG.get()) {

	                                    }

	                                    boolean isDir = false;
	                                    if (row.has("isdir")) {
	                                        int type = row.optInt("isdir");
	                                        isDir = (type == 1) ? true : false;
	                                        if ((Boolean) Log.DEBUG.get()) {

	                                        }
	                                    }

	                                    if (row.has("fs_id")) {
	                                        if ((Boolean) Log.DEBUG.get()) {

	                                        }
	                                    }

	                                    if (row.has("ctime")) {
	                                        if ((Boolean) Log.DEBUG.get()) {

	                                        }
	                                    }

	                                    long length = 0;
	                                    if (!isDir && row.has("size")) {
	                                        length = row.optLong("size");
	                                        if ((Boolean) Log.DEBUG.get()) {

	                                        }
	                                    }

	                                    long modifiedTime = -1;
	                                    if (row.has("mtime")) {
	                                        modifiedTime = row.optLong("mtime");
	                                        if ((Boolean) Log.DEBUG.get()) {

	                                        }
	                                    }

	                                    WdActivity wdActivityChildren = new WdActivity();
	                                    wdActivityChildren.fullPath = fullPath;
	                                    wdActivityChildren.name = name;
	                                    wdActivityChildren.size = length;
	                                    wdActivityChildren.setDeleted(false);
	                                    wdActivityChildren.setDevice(device);
	                                    wdActivityChildren.modifiedDate = modifiedTime;
	                                    wdActivityChildren.isFolder = isDir;
	                                    String idFullPath = wdActivityChildren.fullPath;
	                                    wdActivityChildren.parentId = wdActivityParent.id;
	                                    wdActivityChildren.id = WdActivity.generateWdActivityId(device.id, idFullPath, wdActivityParent.activityType);
	                                    wdActivityChildren.activityType = wdActivityParent.activityType;

	                                    File cachedFile = mCacheManager.generateCacheFile(wdActivityChildren);
	                                    if (wdActivityChildren.isFolder) { // 文件夹
	                                        // Folders store the generated cache path as
	                                        // downloadPath, which updateDabase uses to find an
	                                        // existing row; files get the cache file through
	                                        // setDownloadedFile instead.
	                                        wdActivityChildren.downloadPath = cachedFile.getAbsolutePath();
	                                        childrenFolder.add(wdActivityChildren);
	                                    } else {
	                                        wdActivityChildren.setDownloadedFile(cachedFile);
	                                        fileCount++;
	                                        wdActivityParent.size += wdActivityChildren.size;
	                                    }

	                                    updateDabase(wdActivityChildren);

	                                    Log.i(tag, "add file: " + wdActivityChildren);
	                                }
	                            }
	                            wdActivityParent.folderCount = childrenFolder.size();
	                            wdActivityParent.fileCount = fileCount;
	                            for (WdActivity child : childrenFolder) {
	                                parserSubMetadata(child);
	                            }
	                            for (WdActivity child : childrenFolder) {
	                                wdActivityParent.size += child.size;
	                            }

	                            updateDabase(wdActivityParent);
	                        }
	                    }
	                }
	            } catch (JSONException e) {
	                Log.e(tag, Log.getStackTraceString(e), e);
	                throw new ResponseException(e);
	            } catch (Exception e) {
	                Log.e(tag, Log.getStackTraceString(e), e);
	                throw new ResponseException(e);
	            }
	        }

	        /**
	         * Records flagged deleted are removed: folders through removeClipped on their path,
	         * files by deleting the row. Live records are matched by deviceId and downloadPath,
	         * and this lookup happens before downloadPath gets its cache fallback, so a record
	         * whose downloadPath is still null is looked up with null.
	         */
	        private void updateDabase(WdActivity wdActivity) {
	            if(wdActivity.isDeleted()) {
	                if(wdActivity.isFolder) {
	                    // A deleted folder without its own device falls back to the parser's
	                    // device.
	                    mDatabaseAgent.removeClipped(wdActivity.getDevice() != null ?
	                            wdActivity.getDevice() : device, wdActivity.fullPath);
	                } else {
	                    mDatabaseAgent.delete(wdActivity);
	                }
	            } else {
	                WdActivity old = mDatabaseAgent.getWdActivityDownload(wdActivity.deviceId,
	                        wdActivity.downloadPath);

	                wdActivity.activityDate = new Date().getTime();
	                wdActivity.setDevice(device);
	                wdActivity.downloadStatus = GlobalConstant.WdActivityStatus.IN_PROGRESS;
	                if (wdActivity.downloadPath == null) {
	                    // 设置输出路径
	                    File cachedFile = mCacheManager.generateCacheFile(wdActivity);
	                    wdActivity.downloadPath = cachedFile.getAbsolutePath();
	                }

	                if (old == null) {
	                    mDatabaseAgent.insert(wdActivity);
	                } else {
	                    wdActivity.id = old.id;
	                    mDatabaseAgent.update(wdActivity);
	                }
	            }
	        }
	    }

    @Override
    public WdActivity parseAndGenerateMove(WdActivity wdActivity, Map<String, String> headers,
            AtomicBoolean isCancelled, boolean isAutoSyncMode) throws ResponseException {
        if (wdActivity == null || !mNetworkManager.hasConnectivity()) {
            return null;
        }

        mDownloadManager.removeTask(wdActivity, false);
        return wdActivity;
    }

    @Override
    public long downloadFile(WdActivity wdActivity, WdProgressBarListener l)
            throws ResponseException {
        if (wdActivity == null || wdActivity.isFolder) {
            return 0;
        }

        long downloaded = 0;
        try {
            File cachedFile = wdActivity.getDownloadedFile();
            if (cachedFile == null) {
                Log.w(tag, wdActivity.fullPath + "'s cachedFile is NULL!!!");
                return downloaded;
            }

            try {
                // Parent folders are created up front; a failure here is only logged and then
                // shows up when the temporary file is created.
                File parent = cachedFile.getParentFile();
                if (!parent.exists()) {
                    parent.mkdirs();
                }
            } catch (Exception e) {
                Log.e(tag, "createNewFile", e);
            }

            // An interrupted thread gets back the progress already recorded, and no request is
            // started.
            if (Thread.currentThread().isInterrupted()) {
                return wdActivity.downloadSize;
            }

            downloaded = downloadStreamAdvanced(wdActivity, cachedFile, l);
        } catch (CancelledException e) {
            Log.d(tag, String.format("User stop the downloading[%s].", wdActivity.fullPath));
            downloaded = e.mDownloaded;
        } catch (ResponseException e) {
            // A LOCAL_IO_EXCEPTION is replaced by the status that checkSDCardSpace returns; other
            // statuses are rethrown unchanged.
            if (e.getStatusCode() == GlobalConstant.StatusCodeConstant.LOCAL_IO_EXCEPTION && mCacheManager != null) {
                int status = mCacheManager.checkSDCardSpace();
                throw new ResponseException(status);
            }
            throw e;
        } finally {
            if (wdActivity.downloadSize == wdActivity.size && wdActivity.deviceId != null
                    && wdActivity.fullPath != null) {
                // Thumbnails are cached per device under a folder named by the md5 of the remote
                // parent path, with the file's name as the entry name; a regular file already
                // there is left alone.
                String tempThumnailFolderName = StringUtils.md5(FileUtils
                        .getParent(wdActivity.fullPath));
                File thumnailPath = DiskLruCache.getDiskCacheDir(
                        mWdFilesApplication, wdActivity.deviceId, tempThumnailFolderName);
                if (!thumnailPath.exists()) {
                    thumnailPath.mkdirs();
                }
                if (thumnailPath.isDirectory() && thumnailPath.canWrite()
                        && thumnailPath != null) {
                    File thumnailFile = new File(thumnailPath,
                            wdActivity.name);
                    if (!thumnailFile.exists() || !thumnailFile.isFile()) {
                        downloadThumbnail(wdActivity.getWdFile(), thumnailFile);
                    }
                }
            }
        }

        return downloaded;
    }

    /**
     * Streams the remote file into a hidden sibling file named "." plus the cached file's name,
     * writing at downloadSize so an interrupted transfer resumes through a Range request, then
     * hands the temp file to updateDownloadFile. Returns the size at once when downloadSize
     * already covers it and the cached file has exactly that length; a full downloadSize without
     * such a file restarts from 0. Returns the final offset, or downloadSize when interrupted;
     * cancellation throws CancelledException with this call's byte count.
     */
    private long downloadStreamAdvanced(WdActivity wdActivity, File cachedFile,
            WdProgressBarListener listener) throws ResponseException, CancelledException {
        RandomAccessFile raf2 = null;
        InputStream is = null;
        BufferedInputStream bis = null;
        long currentDownloadSize = wdActivity.downloadSize;
        long allDownloadSize = wdActivity.size;
        File tempfile = new File(cachedFile.getParentFile(), "." + cachedFile.getName());
        try {
            // createNewFile runs first, so the exists() test below is true whenever creation
            // succeeded, and resuming then depends only on downloadSize.
            if (!tempfile.exists()) {
                tempfile.createNewFile();
            }

            if (wdActivity.downloadSize < wdActivity.size) {
                if (tempfile.exists()) {
                    currentDownloadSize = wdActivity.downloadSize;
                } else {
                    wdActivity.downloadSize = 0;
                }
            } else {
                if (cachedFile != null && cachedFile.exists() && cachedFile.length() == wdActivity.size) {
                    return wdActivity.size;
                } else {
                    wdActivity.downloadSize = 0;
                }
            }

            currentDownloadSize = wdActivity.downloadSize;

            // Example: size 1,000 with 400 bytes already written asks for "bytes=400-999", the
            // inclusive range of the remaining 600 bytes.
            String range = "bytes=" + currentDownloadSize + "-" + (allDownloadSize - 1);
            is = downloadAdvanced(wdActivity.fullPath, wdActivity.getDevice(), range);
            bis = new BufferedInputStream(is);
            raf2 = new RandomAccessFile(tempfile, "rw");
            // Writing starts at the resume offset, so the bytes already in the temp file are kept.
            raf2.seek(currentDownloadSize);
            int currentSize = -1;
            byte[] b = new byte[8192];

            int fileLength = 0;
            WdActivityTaskManagerImpl taskManagerImpl = null;
            if (listener instanceof WdActivityTaskManagerImpl) {
                taskManagerImpl = (WdActivityTaskManagerImpl) listener;
            }

            // The end of the stream is what normally ends the loop; the offset test stops it only
            // once the offset has passed size.
            while (currentDownloadSize <= allDownloadSize && (currentSize = bis.read(b)) != -1) {
                raf2.write(b, 0, currentSize);
                fileLength += currentSize;
                currentDownloadSize += currentSize;
                if ((Boolean) Log.DEBUG.get())
                    Log.i(tag, "downloadStreamAdvanced currentDownloadSize = "
                            + currentDownloadSize);

                // downloadSize is updated per chunk, so a later call on the same activity can
                // resume from it after an interruption or failure.
                wdActivity.downloadSize += currentSize;

                if (Thread.currentThread().isInterrupted()) {
                    return wdActivity.downloadSize;
                }

                if (taskManagerImpl != null) {
                    // The task manager receives each chunk's byte count and other listeners the
                    // running total; a false return from either cancels.
                    if (!taskManagerImpl.fireProgress(wdActivity, currentSize, "Download")) {
                        Log.format(tag, ">> Cancelled[%s] downloading! <<", wdActivity);
                        throw new CancelledException(fileLength);
                    }
                } else if (listener != null) {
                    if (!listener.onProgress(wdActivity, wdActivity.downloadSize)) {
                        Log.format(tag, ">> Cancelled[%s] downloading! <<", fileLength);
                        throw new CancelledException(fileLength);
                    }
                }
            }

            // Reached only when the stream ends normally; an interruption returns before the temp
            // file is moved into place.
            updateDownloadFile(wdActivity, tempfile);
        } catch (CancelledException e) {
            throw e;
        } catch (IOException e) {
            Log.e(tag, "IOException: " + e);
            throw new ResponseException(e);
        } catch (Exception e) {
            Log.e(tag, Log.getStackTraceString(e), e);
            throw new ResponseException(e);
        } finally {

            try {
                if (raf2 != null) {
                    raf2.close();
                }

                // The input stream is closed on a separate thread so this method returns without
                // waiting for the close.
                if (bis != null) {
                    final InputStream in = bis;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                in.close();
                                Log.i(tag, "close donwload inputstream finished");
                            } catch (Exception e) {
                                Log.e(tag, "close inputstream error:", e);
                            }
                        }
                    }).start();
                }
            } catch (Exception e) {
                Log.e(tag, Log.getStackTraceString(e), e);
            }
        }

        return currentDownloadSize;
    }

    /**
     * Moves a finished temp download onto the activity's downloaded file. When that file does not
     * exist, the temp file is renamed onto it, or copied if the rename fails. When it exists and
     * the activity type is "Download", a cover-art image is overwritten unless istranscodeImage is
     * set, and other files keep the old copy with the temp file left in place. For other types,
     * the old file is set aside under a timestamped name when its length or last 512 bytes differ
     * from the new file; otherwise the temp file is deleted.
     */
    private void updateDownloadFile(WdActivity wdActivity, File downFile) {
        if (wdActivity == null)
            return;
        if (downFile == null || !downFile.exists())
            return;

        File file = wdActivity.getDownloadedFile();

        if (file != null && !file.exists()) {
            if (downFile.renameTo(file)) {
                if ((Boolean) Log.DEBUG.get())
                    Log.d(tag, "download file successful rename " + downFile.getName() + " to "
                            + file.getName());
            } else {
                if ((Boolean) Log.DEBUG.get())
                    Log.d(tag, "download file successful rename " + downFile.getName() + " failed");
                FileUtils.copyTo(downFile, file, new AtomicBoolean(true));
            }
            // The temp file is deleted after the copy fallback; after a successful rename the
            // delete finds nothing to remove.
            downFile.delete();
        } else {
            // 判断，是否是图库的全图下载，此处是覆盖cover图
            try {
                if (StringUtils.isEquals("Download", wdActivity.activityType)) {
                    boolean isCoverArtPhotoImage = false;
                    isCoverArtPhotoImage = MimeTypeUtils.isCoverArtPhotoImage(wdActivity.getDevice(),
                            wdActivity.fullPath);
                    if (isCoverArtPhotoImage && !wdActivity.istranscodeImage) {
                        // 删除原来的cover图
                        file.delete();

                        // 将下载的图片拷贝到缓存中
                        if (downFile.renameTo(file)) {
                            if ((Boolean) Log.DEBUG.get())
                                Log.d(tag, "download HDImage file successful rename " + downFile.getName() + " to "
                                        + file.getName());

                        } else {
                            if ((Boolean) Log.DEBUG.get())
                                Log.w(tag, "download HDImage file successful rename " + downFile.getName() + " failed");

                            FileUtils.copyTo(downFile, file, new AtomicBoolean(true));
                        }

                        // 删除临时文件
                        downFile.delete();

                    }
                    return;
                }
            } catch (Exception e) {
                Log.e(tag, "download HDImage finished exception ", e);
            }

            RandomAccessFile srcFile = null;
            RandomAccessFile destFile = null;

            try {
                // A length mismatch alone marks the existing file as different; it is renamed to
                // "<millis>_<name>" in the same folder before the new download takes its name.
                if (file.length() != downFile.length()) {
                    if ((Boolean) Log.DEBUG.get())
                        Log.d(tag, "downloadFile exist then rename it ");

                    File shadow = new File(file.getParentFile(), System.currentTimeMillis() + "_"
                            + file.getName());
                    // If the old file cannot be renamed aside, nothing is moved and the temp file
                    // stays on disk.
                    if (file.renameTo(shadow)) {

                        if (downFile.renameTo(file)) {
                            if ((Boolean) Log.DEBUG.get())
                                Log.d(tag, "download file successful rename " + downFile.getName()
                                        + " to " + file.getName());

                        } else {
                            if ((Boolean) Log.DEBUG.get())
                                Log.d(tag, "download file successful rename " + downFile.getName()
                                        + " failed");

                            FileUtils.copyTo(downFile, file, new AtomicBoolean(true));
                        }

                        downFile.delete();
                    }
                } else {
                    // 比较两个文件最后512字节的内容
                    srcFile = new RandomAccessFile(downFile, "r");
                    destFile = new RandomAccessFile(file, "r");
                    long position = 0;

                    int bufferSize = 0;
                    // A file shorter than 512 bytes is compared whole from offset 0; a longer one
                    // by its last 512 bytes, e.g. a 10,000-byte file from position 9,488.
                    if (file.length() < 512) {
                        bufferSize = (int) file.length();
                    } else {
                        position = file.length() - 512;
                        bufferSize = 512;
                    }
                    byte[] srcBuffer = new byte[bufferSize];
                    byte[] destBuffer = new byte[bufferSize];
                    srcFile.seek(position);
                    srcFile.read(srcBuffer, 0, srcBuffer.length);

                    destFile.seek(position);
                    destFile.read(destBuffer, 0, destBuffer.length);

                    // Equal tails are taken as the same content, so the temp copy is discarded and
                    // the existing file is kept.
                    if (!FileUtils.compareByteArray(srcBuffer, destBuffer)) {

                        if ((Boolean) Log.DEBUG.get())
                            Log.d(tag, "downloadFile exist then rename it ");

                        File shadow = new File(file.getParentFile(), System.currentTimeMillis()
                                + "_" + file.getName());
                        if (file.renameTo(shadow)) {

                            if (downFile.renameTo(file)) {
                                if ((Boolean) Log.DEBUG.get())
                                    Log.d(tag, "download file successful rename "
                                            + downFile.getName() + " to " + file.getName());

                            } else {
                                if ((Boolean) Log.DEBUG.get())
                                    Log.d(tag, "download file successful rename "
                                            + downFile.getName() + " failed");

                                FileUtils.copyTo(downFile, file, new AtomicBoolean(true));
                            }

                            downFile.delete();
                        }
                    } else {
                        downFile.delete();
                    }
                }
            } catch (Exception e) {
                Log.e(tag, "download file successful rename exception ", e);
            } finally {
                if (srcFile != null) {
                    try {
                        srcFile.close();
                    } catch (IOException e1) {
                    }
                }
                if (destFile != null) {
                    try {
                        destFile.close();
                    } catch (IOException e1) {
                    }
                }
            }
        }
    }

    @Override
    public InputStream downloadThumbnailStream(WdFile wdFile) {
        if (wdFile == null || wdFile.fullPath == null) {
            return null;
        }

        Device device = wdFile.getDevice();

        if (device == null) {
            return null;
        }

        String subType = MimeTypeUtils.getMimeType(wdFile.fullPath);
        // The mime type is derived from the path alone; files that are not media get no request.
        if (StringUtils.isEmpty(subType) || !MimeTypeUtils.isMediaType(subType)) {
            return null;
        }

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("path", wdFile.fullPath));
        params.add(new BasicNameValuePair("quality", "100"));
        Resources resources = mWdFilesApplication.getResources();
        int width = 96;
        int height = 96;
        if (resources != null) {
            width = resources.getDimensionPixelSize(R.dimen.mplayer_music_icon_width);
            height = resources.getDimensionPixelSize(R.dimen.mplayer_music_icon_height);
        }
        params.add(new BasicNameValuePair("width", String.valueOf(width)));
        params.add(new BasicNameValuePair("height", String.valueOf(height)));
        String method = "generate";
        String extraParams = buildParams(params, method, device.deviceUserId);
        String url = "https://pcs.baidu.com/rest/2.0/pcs/thumbnail?" + extraParams;

        HttpGet get = new HttpGet(url);
        InputStream is = null;

        try {
            HttpResponse response = getHttpResponse(get);
            if (response != null) {
                int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode == 200) {
                    is = response.getEntity().getContent();
                } else if (response.getEntity() != null) {
                    // A non-200 body is consumed so that its connection is released.
                    response.getEntity().consumeContent();
                }
            }
        } catch (IOException e) {
            Log.e(tag, "IOException: " + e);
        } catch (Exception e) {
            Log.e(tag, Log.getStackTraceString(e), e);
        }

        return is;
    }

    @Override
    public Bitmap downloadThumbnail(WdFile wdFile) {
        Bitmap result = null;

        InputStream is = downloadThumbnailStream(wdFile);
        if (is != null) {
            try {
                result = BitmapFactory.decodeStream(is);
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.e(tag, "close inputstream error:", e);
                }
            }
        }

        return result;
    }

    @Override
    public File downloadThumbnail(WdFile wdFile, File cachedFile) {
        if (wdFile == null || wdFile.fullPath == null || cachedFile == null) {
            return null;
        }

        Device device = wdFile.getDevice();

        if (device == null) {
            return null;
        }

        String subType = MimeTypeUtils.getMimeType(wdFile.fullPath);
        if (StringUtils.isEmpty(subType) || !MimeTypeUtils.isMediaType(subType)) {
            return null;
        }

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("path", wdFile.fullPath));
        params.add(new BasicNameValuePair("quality", "100"));
        Resources resources = mWdFilesApplication.getResources();
        int width = 96;
        int height = 96;
        if (resources != null) {
            width = resources.getDimensionPixelSize(R.dimen.mplayer_music_icon_width);
            height = resources.getDimensionPixelSize(R.dimen.mplayer_music_icon_height);
        }
        params.add(new BasicNameValuePair("width", String.valueOf(width)));
        params.add(new BasicNameValuePair("height", String.valueOf(height)));
        String method = "generate";
        String extraParams = buildParams(params, method, device.deviceUserId);
        String url = "https://pcs.baidu.com/rest/2.0/pcs/thumbnail?" + extraParams;

        HttpGet get = new HttpGet(url);
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        InputStream is = null;
        boolean status = false;
        try {
            HttpResponse response = getHttpResponse(get);
            if (response != null && response.getStatusLine().getStatusCode() == 200) {
                if (!cachedFile.exists()) {
                    cachedFile.createNewFile();
                }
                is = response.getEntity().getContent();
                bis = new BufferedInputStream(is);
                bos = new BufferedOutputStream(new FileOutputStream(cachedFile));
                byte[] b = new byte[8192];
                int num = -1;

                while ((num = bis.read(b)) != -1) {
                    bos.write(b, 0, num);
                }
                status = true;
            } else if (response != null && response.getEntity() != null) {
                response.getEntity().consumeContent();
            }
        } catch (IOException e) {
            Log.e(tag, "IOException: " + e);
        } catch (Exception e) {
            Log.e(tag, Log.getStackTraceString(e), e);
        } finally {
            try {
                if (bos != null) {
                    bos.close();
                }

                // The input stream is closed on a helper thread as in downloadStreamAdvanced,
                // while the output stream was already closed above so the file is complete before
                // the method returns.
                final InputStream in = bis;
                if (in != null) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                in.close();
                                Log.i(tag, "close donwload inputstream finished");
                            } catch (Exception e) {
                                Log.e(tag, "close inputstream error:", e);
                            }
                        }
                    }).start();
                }

                if (!status && cachedFile != null) {
                    Log.e(tag, "get thumnailFile failed delete local cach file ");
                    try {
                        cachedFile.delete();
                        cachedFile = null;
                    } catch (Exception e) {
                    }
                }
            } catch (Exception e) {
                Log.e(tag, Log.getStackTraceString(e), e);
            }
        }

        return cachedFile;
    }

    @Override
    public MusicInfo getMusicInfo(WdActivity wdActivity, int orientation) {
        File temp = new File(mCacheManager.getDownloadDir(), wdActivity.name);
        try {
            FileOutputStream fos = new FileOutputStream(temp);
            // end 80*1024 = 81,920 becomes the header "bytes=0-81920", an inclusive range of up to
            // 81,921 bytes; downloadStream closes fos itself.
            downloadStream(wdActivity, fos, 0, 80 * 1024, null);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            Log.e(tag, Log.getStackTraceString(e), e);
        }

        MusicInfo musicInfo = temp.exists() ? MP3InfoParserTools.pareseMusicInfo(temp,
                mCacheManager.getDownloadDir(), orientation) : null;
        return musicInfo;
    }

    @Override
    public long downloadStream(WdActivity wdActivity, OutputStream os, long start, long end,
            WdProgressBarListener l) throws ResponseException {
        InputStream is = null;
        BufferedInputStream bis = null;
        int fileLength = 0;
        try {
            is = downloadAdvanced(wdActivity.fullPath, wdActivity.getDevice(), start, end);
            bis = new BufferedInputStream(is);
            int currentSize = -1;
            byte[] b = new byte[8192];
            while (end > currentSize && (currentSize = bis.read(b)) != -1) {
                os.write(b, 0, currentSize);
                fileLength += currentSize;
                if ((Boolean) Log.DEBUG.get())
                    Log.i(tag, "downloadStreamAdvanced currentDownloadSize = "
                            + fileLength);

                // downloadSize grows with every chunk written here as well, which also counts the
                // bytes of a partial read such as getMusicInfo's.
                wdActivity.downloadSize += currentSize;

                if (Thread.currentThread().isInterrupted()) {
                    return wdActivity.downloadSize;
                }
            }
        } catch (IOException e) {
            Log.e(tag, "IOException: " + e);
            throw new ResponseException(e);
        } catch (Exception e) {
            Log.e(tag, Log.getStackTraceString(e), e);
            throw new ResponseException(e);
        } finally {
            try {
                if (os != null) {

                    os.close();
                }

                final InputStream in = bis;
                if (in != null) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                in.close();
                                Log.i(tag, "close donwload inputstream finished");
                            } catch (Exception e) {
                                Log.e(tag, "close inputstream error:", e);
                            }
                        }
                    }).start();
                }
            } catch (Exception e) {
                Log.e(tag, Log.getStackTraceString(e), e);
            }
        }

        return fileLength;
    }

    /**
     * 百度查看网盘空间配额
     */
    private JSONObject info(Device device) throws ResponseException {
        if (device == null || device.deviceUserId == null) {
            return null;
        }

        List<NameValuePair> params = null;
        String method = "info";
        // With null params, buildParams creates the list itself, holding only method and
        // access_token.
        String extraParams = buildParams(params, method, device.deviceUserId);
        String url = "https://pcs.baidu.com/rest/2.0/pcs/quota?" + extraParams;

        return getResponseJson(new HttpGet(url), device);
    }

    /**
     * 合并文件（把若干已上传的分片文件，合并成新的文件）
     */
    private JSONObject createSuperFile(JSONArray blockList, String path, Device device)
            throws ResponseException, UnsupportedEncodingException {
        // At least two block md5 values are required, so a merge is never requested for a single
        // slice. The list is sent as {"block_list":[...]} in the form field param of a UTF-8
        // urlencoded POST body, while path, method and token stay in the query string.
        if (blockList == null || blockList.length() < 2 || path == null || device == null
                || device.deviceUserId == null) {
            return null;
        }

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("path", path));

        String method = "createsuperfile";
        String extraParams = buildParams(params, method, device.deviceUserId);
        String url = "https://pcs.baidu.com/rest/2.0/pcs/file?" + extraParams;

        HttpPost post = new HttpPost(url);
        Map<String, Object> jsonMapini = new HashMap<String, Object>();
        jsonMapini.put("block_list", blockList);
        JSONObject jsonContent = new JSONObject(jsonMapini);

        List<NameValuePair> nowparams = new ArrayList<NameValuePair>();
        nowparams.add(new BasicNameValuePair("param", jsonContent.toString()));

        post.setEntity(new UrlEncodedFormEntity(nowparams, "UTF-8"));

        return getResponseJson(post, device);
    }

    /**
     * 上传单个分块到临时文件
     */
    private JSONObject uploadTmpFile(ContentBody bab, WdActivity wdActivity,
            WdProgressBarListener listener) throws ResponseException {
        // Posts one slice as the multipart part "uploadedfile" with type=tmpfile to the upload
        // host and returns the server's JSON, whose md5 names the slice for createSuperFile.
        // Returns null without a listener, activity name, upload device or token; the listener
        // itself is not called here.
        if (wdActivity == null || listener == null) {
            return null;
        }
        String fileName = wdActivity.name;
        Device device = wdActivity.getUploadDevice();
        if (fileName == null || device == null || device.deviceUserId == null) {
            return null;
        }
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("type", "tmpfile"));
        params.add(new BasicNameValuePair("ondup", "overwrite"));
        String method = "upload";
        String extraParams = buildParams(params, method, device.deviceUserId);
        String url = "https://c.pcs.baidu.com/rest/2.0/pcs/file?" + extraParams;

        HttpPost post = new HttpPost(url);
        MultipartEntity multiEntity = new MultipartEntity();
        multiEntity.addPart("uploadedfile", bab);
        post.setEntity(multiEntity);

        return getResponseJson(post, device);
    }

    /**
     * 上传文件到指定的目录中
     */
    private JSONObject upload(final WdActivity wdActivity, final WdProgressBarListener listener,
            File f, String dirRemote) throws ResponseException {
        // Single-request upload of f into dirRemote under the activity's name with
        // ondup=overwrite. The entity reports cumulative bytes to the listener as they are
        // written, and a false return there throws CancelledException from inside the request. If
        // building the entity fails, the error is only logged and the POST is sent without a body.
        if (wdActivity == null || listener == null) {
            return null;
        }
        String fileName = wdActivity.name;
        Device device = wdActivity.getUploadDevice();
        if (f == null || !f.exists() || dirRemote == null || fileName == null || device == null
                || device.deviceUserId == null) {
            return null;
        }

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("dir", dirRemote));
        params.add(new BasicNameValuePair("filename", fileName));
        params.add(new BasicNameValuePair("ondup", "overwrite"));
        String method = "upload";
        String extraParams = buildParams(params, method, device.deviceUserId);
        String url = "https://c.pcs.baidu.com/rest/2.0/pcs/file?" + extraParams;

        HttpPost post = new HttpPost(url);
        try {
            MultipartEntityWithProgressListener multiEntity = new MultipartEntityWithProgressListener(
                    HttpMultipartMode.BROWSER_COMPATIBLE,
                    null, Charset.forName("UTF-8"));
            FileBody bab = new FileBody(f);
            multiEntity.addPart("uploadedfile", bab);
            multiEntity.setProgressListener(new MultipartEntityWithProgressListener.ProgressListener() {
                @Override
                public void onTransferred(long bytesTransferredCumulative)
                        throws CancelledException {
                    if ((Boolean) Log.DEBUG.get()) {
                        Log.i(tag, "bytesTransferredCumulative : "
                                + bytesTransferredCumulative);
                    }

                    // uploadSize is set to the cumulative count from the entity, not increased by
                    // it.
                    wdActivity.uploadSize = bytesTransferredCumulative;
                    WdActivityTaskManagerImpl taskManagerImpl = null;
                    if (listener instanceof WdActivityTaskManagerImpl) {
                        taskManagerImpl = (WdActivityTaskManagerImpl) listener;
                    }

                    if (taskManagerImpl != null) {
                        if (!taskManagerImpl.fireProgress(wdActivity, bytesTransferredCumulative,
                                "Upload")) {
                            Log.format(tag, ">> Cancelled[%s] downloading! <<", wdActivity);
                            throw new CancelledException(bytesTransferredCumulative);
                        }
                    } else if (listener != null) {
                        if (!listener.onProgress(wdActivity, wdActivity.uploadSize)) {
                            Log.format(tag, ">> Cancelled[%s] downloading! <<",
                                    bytesTransferredCumulative);
                            throw new CancelledException(bytesTransferredCumulative);
                        }
                    }
                }
            });

            post.setEntity(multiEntity);
        } catch (Exception e) {
            Log.e(tag, "upload file : " + e);
        }

        return getResponseJson(post, device);
    }

    /**
     * Plain multipart upload used for empty files; unlike the variant with progress, it sends no
     * ondup parameter and reports no progress.
     */
    private JSONObject upload(File f, String dirRemote, String fileName, Device device)
            throws ResponseException {
        if (f == null || !f.exists() || dirRemote == null || fileName == null || device == null
                || device.deviceUserId == null) {
            return null;
        }

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("dir", dirRemote));
        params.add(new BasicNameValuePair("filename", fileName));
        String method = "upload";
        String extraParams = buildParams(params, method, device.deviceUserId);
        String url = "https://c.pcs.baidu.com/rest/2.0/pcs/file?" + extraParams;

        MultipartEntity multiEntity = new MultipartEntity();
        FileBody bab = new FileBody(f);
        multiEntity.addPart("uploadedfile", bab);
        HttpPost post = new HttpPost(url);
        post.setEntity(multiEntity);

        return getResponseJson(post, device);
    }

    /**
     * 下载单个文件
     */
    private InputStream downloadAdvanced(String fullPath, Device device, String range)
            throws ResponseException {
        if (fullPath == null || device == null || device.deviceUserId == null) {
            return null;
        }

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("path", fullPath));
        String method = "download";
        String extraParams = buildParams(params, method, device.deviceUserId);
        String url = "https://d.pcs.baidu.com/rest/2.0/pcs/stream?" + extraParams;

        try {
            HttpGet download = new HttpGet(url);
            // The caller's Range header limits the reply to the remaining bytes. Both 200 and 206
            // return the body; any other status consumes the body and throws ResponseException
            // with that status, and a failed request returns null.
            download.addHeader("Range", range);
            HttpResponse response = getHttpResponse(download);
            if (response != null) {
                int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode == 200 || statusCode == 206) {
                    return response.getEntity().getContent();
                }
                if (response.getEntity() != null) {
                    response.getEntity().consumeContent();
                }
                throw new ResponseException(statusCode);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Variant with explicit start and end that asks the server to close the connection after the
     * reply, and returns the body for any status, including error replies; null only when
     * arguments are missing or the request fails.
     */
    private InputStream downloadAdvanced(String fullPath, Device device, long start, long end) {
        if (fullPath == null || device == null || device.deviceUserId == null) {
            return null;
        }

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("path", fullPath));
        String method = "download";

        String extraParams = buildParams(params, method, device.deviceUserId);
        String url = "https://d.pcs.baidu.com/rest/2.0/pcs/stream?" + extraParams;

        try {
            HttpGet download = new HttpGet(url);
            download.setHeader("Connection", "close");
            download.setHeader("Accept-Ranges", "bytes");
            download.setHeader("Range", "bytes=" + start + "-" + end);
            HttpResponse response = getHttpResponse(download);
            if (response != null) {
                return response.getEntity().getContent();
            }
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * POST to the file endpoint with method=mkdir for the given path; returns null without a
     * token.
     */
    private JSONObject mkdir(String fullPath, Device device) throws ResponseException {
        if (fullPath == null || device == null || device.deviceUserId == null) {
            return null;
        }

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("path", fullPath));
        String method = "mkdir";
        String extraParams = buildParams(params, method, device.deviceUserId);
        String url = "https://pcs.baidu.com/rest/2.0/pcs/file?" + extraParams;

        return getResponseJson(new HttpPost(url), device);
    }

    /**
     * GET for one path's metadata; the private getFile reads the reply's "list" array, and an
     * error_code of 31066 becomes ResponseException(404) in getResponseJson.
     */
    private JSONObject meta(String fullPath, Device device) throws ResponseException {
        if (fullPath == null || device == null || device.deviceUserId == null) {
            return null;
        }

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("path", fullPath));
        String method = "meta";
        String extraParams = buildParams(params, method, device.deviceUserId);
        String url = "https://pcs.baidu.com/rest/2.0/pcs/file?" + extraParams;

        return getResponseJson(new HttpGet(url), device);
    }

    /**
     * Lists every item of one media type through the stream endpoint, with filter_path sent empty;
     * getStreamFileList calls it for doc, audio, video and image.
     */
    private JSONObject stream(String type, Device device) throws ResponseException {
        if (type == null || device == null || device.deviceUserId == null) {
            return null;
        }

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("filter_path", ""));
        params.add(new BasicNameValuePair("type", type));

        String method = "list";
        String extraParams = buildParams(params, method, device.deviceUserId);
        String url = "https://pcs.baidu.com/rest/2.0/pcs/stream?" + extraParams;

        return getResponseJson(new HttpGet(url), device);
    }

    /**
     * Lists one folder with optional sorting and paging. by is sent only when it is time, name or
     * size, order only when asc or desc, and limit only when it has the form digits,digits with
     * the first number smaller, e.g. "0,100" is sent and "100,0" or "a,b" is dropped. Every caller
     * in this class passes null for all three.
     */
    private JSONObject list(final String fullPath, final String by, final String order,
            final String limit, final Device device) throws ResponseException {
        if (fullPath == null || device == null || device.deviceUserId == null) {
            return null;
        }

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("path", fullPath));
        if (by != null
                && (by.equals("time")
                || by.equals("name") || by
                .equals("size"))) {
            params.add(new BasicNameValuePair("by", by));
        }
        if (order != null
                && (order.equals("asc") || order
                .equals("desc"))) {
            params.add(new BasicNameValuePair("order", order));
        }
        if (limit != null) {
            String regex = "^\\d+,\\d+$";

            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(limit);
            // The pattern is anchored at both ends, so it matches at most once and limit is added
            // at most once.
            while (matcher.find()) {
                String[] temp = limit.split(",");
                int start = Integer.valueOf(temp[0]);
                int end = Integer.valueOf(temp[1]);
                if (start < end) {
                    params.add(new BasicNameValuePair("limit", limit));
                }
            }
        }
        String method = "list";
        final String extraParams = buildParams(params, method, device.deviceUserId);
        final String url = "https://pcs.baidu.com/rest/2.0/pcs/file?" + extraParams;

        return getResponseJson(new HttpGet(url), device);
    }

    /**
     * POST with from and to; the reply JSON is returned as is, and the callers only log it.
     */
    private JSONObject move(String fromPath, String toPath, Device device) throws ResponseException {
        if (fromPath == null || toPath == null || device == null || device.deviceUserId == null) {
            return null;
        }

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("from", fromPath));
        params.add(new BasicNameValuePair("to", toPath));

        String method = "move";
        String extraParams = buildParams(params, method, device.deviceUserId);
        String url = "https://pcs.baidu.com/rest/2.0/pcs/file?" + extraParams;
        return getResponseJson(new HttpPost(url), device);
    }

    private JSONObject copy(String fromPath, String toPath, Device device) throws ResponseException {
        if (fromPath == null || toPath == null || device == null || device.deviceUserId == null) {
            return null;
        }

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("from", fromPath));
        params.add(new BasicNameValuePair("to", toPath));

        String method = "copy";
        String extraParams = buildParams(params, method, device.deviceUserId);
        String url = "https://pcs.baidu.com/rest/2.0/pcs/file?" + extraParams;
        return getResponseJson(new HttpPost(url), device);
    }

    /**
     * POST with the path to delete; returns null without a token.
     */
    private JSONObject delete(String fullPath, Device device) throws ResponseException {
        if (fullPath == null || device == null || device.deviceUserId == null) {
            return null;
        }

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("path", fullPath));
        String method = "delete";
        String extraParams = buildParams(params, method, device.deviceUserId);
        String url = "https://pcs.baidu.com/rest/2.0/pcs/file?" + extraParams;
        return getResponseJson(new HttpPost(url), device);
    }

    /**
     * Searches under fullPath for names matching wd, with re=1 sent on every call.
     */
    private JSONObject search(String fullPath, String wd, Device device) throws ResponseException {
        if (fullPath == null || device == null || device.deviceUserId == null) {
            return null;
        }

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("path", fullPath));
        params.add(new BasicNameValuePair("wd", wd)); // keyword
        params.add(new BasicNameValuePair("re", "1"));
        String method = "search";
        String extraParams = buildParams(params, method, device.deviceUserId);
        String url = "https://pcs.baidu.com/rest/2.0/pcs/file?" + extraParams;
        return getResponseJson(new HttpPost(url), device);
    }

    @Override
    public ReleasableList<WdFile> getSearchResultList(WdFile wdFile, String keyword)
            throws ResponseException {
        if (wdFile == null || wdFile.getDevice() == null || wdFile.fullPath == null) {
            return null;
        }

        if (!mNetworkManager.hasConnectivity()) {
            // 没有网络连接
            return null;
        }

        if (TextUtils.isEmpty(wdFile.fullPath)) {
            return null;
        }

        Device device = wdFile.getDevice();
        String path = wdFile.fullPath;
        ArrayReleasableList<WdFile> children = new ArrayReleasableList<WdFile>(path);

        if (Thread.currentThread().isInterrupted()) {
            return null;
        }

        try {
            JSONObject json = search(path, keyword, device);
            if (json == null) {
                return null;
            }

            if (Thread.currentThread().isInterrupted()) {
                return null;
            }

            JSONArray jsonTemp = json.names();
            if (jsonTemp != null && jsonTemp.length() > 0) {
                for (int i = 0; i < jsonTemp.length(); i++) {
                    if ("list".equals(jsonTemp.getString(i))) {
                        JSONArray fileList = json.optJSONArray("list");
                        for (int j = 0; j < fileList.length(); j++) {
                            if (Thread.currentThread().isInterrupted()) {
                                return null;
                            }

                            JSONObject row = fileList.optJSONObject(j);
                            if (row != null) {
                                if (row.has("md5")) {
                                    if ((Boolean) Log.DEBUG.get()) {

                                    }
                                }

                                String fullPath = null;
                                if (row.has("path")) {
                                    fullPath = row.optString("path");

                                    if ((Boolean) Log.DEBUG.get())
                                        Log.i(tag, "path = " + fullPath);
                                }

                                String name = FileUtils.getName(fullPath);
                                if ((Boolean) Log.DEBUG.get()) {

                                }

                                boolean isDir = false;
                                if (row.has("isdir")) {
                                    int type = row.optInt("isdir");
                                    isDir = (type == 1) ? true : false;
                                    if ((Boolean) Log.DEBUG.get()) {

                                    }
                                }

                                if (row.has("fs_id")) {
                                    if ((Boolean) Log.DEBUG.get()) {

                                    }
                                }

                                if (row.has("ctime")) {
                                    if ((Boolean) Log.DEBUG.get()) {

                                    }
                                }

                                long length = 0;
                                if (!isDir && row.has("size")) {
                                    length = row.optLong("size");
                                    if ((Boolean) Log.DEBUG.get()) {

                                    }
                                }

                                long modifiedTime = -1;
                                if (row.has("mtime")) {
                                    modifiedTime = row.optLong("mtime");
                                    if ((Boolean) Log.DEBUG.get()) {

                                    }
                                }

                                WdFile wdFileTemp = new WdFile();
                                wdFileTemp.fullPath = fullPath;
                                wdFileTemp.name = name;
                                wdFileTemp.size = length;
                                wdFileTemp.deleted = false;
                                wdFileTemp.isFolder = isDir;
                                wdFileTemp.modifiedDate = modifiedTime;
                                wdFileTemp.setDevice(device);
                                wdFileTemp.mDatabaseAgent = mDatabaseAgent;

                                children.add(wdFileTemp);
                            }
                        }
                    }
                }
            } else {
                return null;
            }
        } catch (JSONException e) {
            Log.e(tag, Log.getStackTraceString(e), e);
            throw new ResponseException(e);
        } catch (Exception e) {
            Log.e(tag, Log.getStackTraceString(e), e);
            throw new ResponseException(e);
        }

        if (!children.isEmpty() && children.size() > 0) {
            return children;
        }

        WdFile file = getFile(device, path);
        if (file == null) {
            throw new ResponseException(404);
        }

        return children;
    }

    /**
     * Appends method and access_token to the given list, which changes the caller's list, and
     * returns the pairs as a UTF-8 application/x-www-form-urlencoded string to follow '?'.
     * Example: [path="/a b"] with method "list" gives
     * "path=%2Fa+b&method=list&access_token=<token>". Returns null when encoding fails.
     */
    private String buildParams(List<NameValuePair> extraParams, String method, String accessToken) {
        try {
            if (extraParams == null) {
                extraParams = new ArrayList<NameValuePair>();
            }
            extraParams.add(new BasicNameValuePair("method", method));
            extraParams.add(new BasicNameValuePair("access_token", accessToken));
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(extraParams, "UTF-8");
            return EntityUtils.toString(entity);
        } catch (UnsupportedEncodingException e) {
            Log.e(tag, Log.getStackTraceString(e), e);
        } catch (ParseException e) {
            Log.e(tag, Log.getStackTraceString(e), e);
        } catch (IOException e) {
            Log.e(tag, Log.getStackTraceString(e), e);
        }

        return null;
    }

    /**
     * Executes the request on a new client and returns the raw response, or null on a protocol or
     * IO failure. The client is not shut down here, so the caller reads the entity while its
     * connection is still open.
     */
    private HttpResponse getHttpResponse(HttpRequestBase method) {
        if (method != null) {
            try {
                HttpClient client = getDefaultHttpClient();
                return client.execute(method);
            } catch (ClientProtocolException e) {
                Log.e(tag, Log.getStackTraceString(e), e);
            } catch (IOException e) {
                Log.e(tag, Log.getStackTraceString(e), e);
            }
        }

        return null;
    }

    /**
     * Builds a new HttpClient on each call with HTTP/1.1, UTF-8 content charset, plain HTTP on
     * port 80, HTTPS on port 443 through SSLSocketFactoryEx, a thread-safe connection manager and
     * the compatibility cookie policy. If any step throws, a default client with only the cookie
     * policy set is returned instead.
     */
    private HttpClient getDefaultHttpClient() {
        try {
            // Create an HTTP protocol parameters
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // An empty keystore is loaded only to satisfy the SSLSocketFactory constructor; the
            // certificates used for TLS come from the platform trust store set up in
            // SSLSocketFactoryEx.
            trustStore.load(null, null);

            SSLSocketFactory sf = new SSLSocketFactoryEx(trustStore);
            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            BasicHttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "UTF-8");
            // Register the HTTP and HTTPS Protocols. For HTTPS, register our
            // custom SSL Factory object.
            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));
            // Create a new connection manager using the newly created registry
            // and then create an HTTP client
            // using this connection manager
            ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(params, registry);
            HttpClient client = new DefaultHttpClient(ccm, params);
            HttpClientParams.setCookiePolicy(client.getParams(), "compatibility");
            return client;
        } catch (Exception e) {
            HttpClient client = new DefaultHttpClient();
            HttpClientParams.setCookiePolicy(client.getParams(), "compatibility");
            return client;
        }
    }

    /**
     * Socket factory that performs the TLS handshake with its own SSLContext initialised from the
     * platform's default trust managers, while keeping the parent's hostname verifier, which
     * getDefaultHttpClient sets to the browser-compatible one.
     */
    public class SSLSocketFactoryEx extends SSLSocketFactory {

        /**
         * Created when the factory is built and initialised in the constructor; both createSocket
         * overrides take their sockets from it.
         */
        SSLContext sslContext = SSLContext.getInstance("TLS");

        public SSLSocketFactoryEx(KeyStore truststore) throws NoSuchAlgorithmException,
                KeyManagementException, KeyStoreException, UnrecoverableKeyException {
            super(truststore);

            // use the platform's trusted certificates
            TrustManagerFactory trustManagerFactory = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);

            sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
                throws IOException, UnknownHostException {
            SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port,
                    autoClose);
            // A layered socket is checked against the host name before it is returned; verify
            // throws on a mismatch, so a socket that fails the check is not handed back.
            getHostnameVerifier().verify(host, sslSocket);
            return sslSocket;
        }

        @Override
        public Socket createSocket() throws IOException {
            // Unconnected sockets come from the same context.
            return sslContext.getSocketFactory().createSocket();
        }
    }

    /**
     * Sends the request on a new client with the User-Agent "JavaPCS", parses the body as JSON,
     * and converts service error codes: 31066 becomes 404, error 6 with the no-permission message
     * becomes 401 with the access-denied text, 110 refreshes the token and resends the request,
     * and other codes become status 0. Returns null when interrupted or when there is no entity or
     * body. An HttpResponseException with 404 or 403 keeps its status, and other exceptions are
     * wrapped.
     */
    private JSONObject getResponseJson(HttpRequestBase method, Device device)
            throws ResponseException {
        if (method == null) {
            return null;
        }

        JSONObject json = null;
        HttpClient client = null;
        try {
            method.addHeader("User-Agent", "JavaPCS");
            if (Thread.currentThread().isInterrupted()) {
                return null;
            }

            client = getDefaultHttpClient();
            HttpResponse response = client.execute(method);
            if (response != null) {
                HttpEntity entity = response.getEntity();
                if (entity == null) {
                    return null;
                }

                // The whole body is read into a string before the finally block shuts the
                // connection manager down, which is why the client can be closed here but not in
                // getHttpResponse.
                String temp = EntityUtils.toString(entity);
                if (temp != null) {
                    json = new JSONObject(temp);
                } else {
                    return null;
                }
            }
        } catch (Exception e) {
            Log.e(tag, Log.getStackTraceString(e), e);

            if (e instanceof HttpResponseException) {
                HttpResponseException lastError = ((HttpResponseException) e);
                if (lastError.getStatusCode() == 404 || lastError.getStatusCode() == 403) {
                    throw new ResponseException(lastError.getStatusCode());
                }
            } else {
                throw new ResponseException(e);
            }
        } finally {
            if (client != null) {
                client.getConnectionManager().shutdown();
            }
        }

        // Any reply that carries error_code is turned into an exception, except error 6 with a
        // different message, which falls through and returns the JSON.
        if (json.has("error_code")) {
            int errorCode = json.optInt("error_code");
            if ((Boolean) Log.DEBUG.get())
                Log.i(tag, "errorCode = " + errorCode);

            switch (errorCode) {
                case 31066:
                    throw new ResponseException(404);
                case 6: // 没有权限
                    String errorMsg = json.optString("error_msg");
                    if (errorMsg != null && errorMsg
                            .equalsIgnoreCase("No permission to access user data")) {
                        throw new ResponseException(401,
                                mWdFilesApplication.getString(R.string.access_denied));
                    }
                    break;
                // The same request object is executed again after a successful refresh, with the
                // new token in place of the old one. A failed refresh, or a call made without a
                // device, ends with status 0 instead of retrying.
                case 110: // 刷新access_token后重试
                    if (device != null) {
                        String oldToken = device.deviceUserId;
                        boolean code = refreshAccessToken(device);
                        if (code) {
                            // Only the access_token value in the URL is replaced:
                            // "...&access_token=OLD" becomes "...&access_token=NEW" and the rest
                            // of the query stays unchanged; a POST body is sent again as it was.
                            method.setURI(java.net.URI.create(method.getURI().toString().replace(
                                    "access_token=" + oldToken, "access_token=" + device.deviceUserId)));
                            return getResponseJson(method, device);
                        } else {
                            throw new ResponseException(0);
                        }
                    } else {
                        throw new ResponseException(0);
                    }
                default:
                    throw new ResponseException(0);
            }
        }

        return json;
    }

    @Override
    public String getAuthUrl() throws ResponseException {
        String forceLogin = null;
        try {
            forceLogin = URLEncoder.encode("basic netdisk", "UTF-8");

            String url = UrlConstant.format("https://openapi.baidu.com/oauth/2.0/authorize?response_type=code&client_id=%s&redirect_uri=%s&scope=%s&display=%s",
                    mWdFilesApplication.getResources().getString(
                            R.string.baidu_netdisk_app_key), "https://www.vendor.example/oauth_redirect", forceLogin,
                    DisplayUtils.isPhone(mWdFilesApplication) ? "mobile" : "pad");
            return url;
        } catch (UnsupportedEncodingException e) {
            Log.e(tag, "getAuthUrl = ", e);
        }

        return null;
    }
}
