/*
 * Connects the app to a Box cloud account through the Box REST API, using Apache HttpClient for
 * requests and org.json for response bodies. The OAuth state lives on the Device: deviceUserId
 * holds the access token, deviceUserAuth the refresh token, and createdDate the time the tokens
 * were issued, while the literal "Box" fills either token field until real tokens replace it.
 * generateCloudDevice builds that placeholder device, getAuthUrl gives the consent page,
 * startAuthentication exchanges the returned code for tokens, and login refreshes them once they
 * are 55 minutes old or more. File operations send bearer-authenticated requests through
 * getResponseJson, which refreshes the token and retries on a 401, and parseWdFile turns each
 * returned item into a WdFile. The network, cache and database collaborators must be set through
 * their setters before the operations that read them.
 */
package com.selrovik.wd2go.core.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.ui.thumbs.DiskLruCache;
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
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Many OrionDeviceAgent members do nothing for this account type and return null, false, zero or
 * their argument. The working members cover authentication, listing and search, transfers, space
 * lookup and item operations such as copy, move, rename, delete and shared links.
 */
public class BoxDeviceAgentImpl implements OrionDeviceAgent {

    /**
     * 55 * 60 * 1000 = 3,300,000 ms, which is 55 minutes. login divides a token's age by this
     * value and refreshes once the quotient reaches 1.
     */
    private static final long TOKEN_EXPIRED_TIME = 55 * 60 * 1000L;

    private static final String tag = Log.getTag(BoxDeviceAgentImpl.class);

    /**
     * Supplies the string resources holding the API key and secret, and the WdFileManager whose
     * updateDevice persists token changes. Set by setWdFilesApplication, and again by
     * startAuthentication.
     */
    private WdFilesApplication mWdFilesApplication;

    /**
     * Asked for connectivity before login, folder listing, item lookup and search. login throws
     * when there is no connection; the others return null without sending a request.
     */
    private NetworkManager mNetworkManager;

    /**
     * Reads back the stored device with id "Box" to confirm that real tokens were saved, lets
     * generateCloudDevice see whether that device already exists, and is attached to every WdFile
     * that parseWdFile builds.
     */
    private DatabaseAgent mDatabaseAgent;

    /**
     * Gives parsed files their local cache path, gives getMusicInfo its download directory, and
     * supplies the SD card space status that downloadFile throws after a local I/O failure.
     */
    private WdActivityManager mCacheManager;

    @Override
    public void setNetworkManager(NetworkManager networkManager) {
        mNetworkManager = networkManager;
    }

    /**
     * The argument is ignored. Each transfer method reports progress to the listener passed into
     * that call instead.
     */
    @Override
    public void setDownloadManager(WdActivityTaskManager downloadManager) {

    }

    @Override
    public void setCacheManager(WdActivityManager cacheManager) {
        mCacheManager = cacheManager;
    }

    /**
     * Exchanges a one-time authorization code for an access token and a refresh token. A token
     * request is made only for a Box device whose token fields are null or still hold the
     * placeholder. The code comes from device.localUUID, and the client id and secret come from
     * domainAddress and localAddress, the fields generateCloudDevice fills. Returns true only if
     * the device update succeeds and the stored copy read back holds two real tokens. An already
     * authenticated device returns true with no request; a null device, a null code or a device
     * that is not Box returns false.
     */
    @Override
    public boolean startAuthentication(Device device, WdFilesApplication app) throws ResponseException {
        setWdFilesApplication(app);
        boolean result = false;
        boolean verified = true;
        // A null localUUID means there is no authorization code to exchange, so nothing is sent
        // and false is returned.
        if (null != device && null != device.localUUID) {
            if (device.isBox()) {
                // A null or "Box" value in either field marks the account as not yet authorized.
                // Only then is a token request made; otherwise the else branch reports success at
                // once.
                if (null == device.deviceUserId || StringUtils.isEquals(device.deviceUserId, "Box") || null == device.deviceUserAuth || StringUtils.isEquals(device.deviceUserAuth, "Box")) {
                    Log.i(tag, "device starts to authentication!");
                    try {
                        // Both start as the placeholder. If the response carries no token, the
                        // saved device still reads as unauthorized and the verification below sets
                        // verified to false.
                        String accessToken = "Box";
                        String refreshToken = "Box";
                        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
                        // grant_type REQUIRED.
                        // Value MUST be set to "authorization_code".
                        parameters.add(new BasicNameValuePair("grant_type", "authorization_code"));
                        // code REQUIRED.
                        // The authorization code that was returned from the
                        // previous step.
                        parameters.add(new BasicNameValuePair("code", device.localUUID));
                        // client_id REQUIRED.
                        // The client_id of your application.
                        parameters.add(new BasicNameValuePair("client_id", device.domainAddress));
                        // client_secret REQUIRED.
                        // The client_secret of your application.
                        parameters.add(new BasicNameValuePair("client_secret", device.localAddress));
                        if (Log.DEBUG.get()) {
                        }
                        // The device is passed on, so a 401 from this endpoint makes
                        // getResponseJson try refreshAccessToken. With a placeholder refresh token
                        // that refresh returns false, and getResponseJson then throws instead of
                        // retrying.
                        HttpPost postHttpMethod = new HttpPost("https://api.box.com/oauth2/token");
                        postHttpMethod.setEntity(new UrlEncodedFormEntity(parameters, "UTF-8"));
                        JSONObject jsonObject = getResponseJson(postHttpMethod, device);
                        if (null != jsonObject) {
                            if (Log.DEBUG.get()) {
                                Log.i(tag, "account info received");
                            }
                            // An error body ends the exchange. The ResponseException(0) thrown
                            // here is caught by the Exception handler below and rethrown wrapped,
                            // and the finally block logs a failure.
                            if (jsonObject.has("error")) {
                                String error = jsonObject.optString("error");
                                if (Log.DEBUG.get()) {
                                    Log.i(tag, "error = " + error);
                                }
                                // (Optional) Human-readable string explaining
                                // error.
                                if (jsonObject.has("error_description")) {
                                    String error_description = jsonObject.optString("error_description");
                                    if (Log.DEBUG.get()) {
                                        Log.i(tag, "description = " + error_description);
                                    }
                                }
                                throw new ResponseException(0);
                            }

                            // The access token to make authenticated API calls.
                            if (jsonObject.has("access_token")) {
                                accessToken = jsonObject.optString("access_token");
                                if (Log.DEBUG.get()) {
                                    Log.i(tag, "access_token received");
                                }
                            }
                            // How long this token is valid for in seconds.
                            if (jsonObject.has("expires_in")) {
                                String expires_in = jsonObject.optString("expires_in");
                                if (Log.DEBUG.get()) {
                                    Log.i(tag, "expires_in = " + expires_in);
                                }
                            }
                            if (jsonObject.has("token_type")) {
                                String token_type = jsonObject.optString("token_type");
                                if (Log.DEBUG.get()) {
                                    Log.i(tag, "scope = " + token_type);
                                }
                            }
                            // The refresh token that can be used to obtain a
                            // new access_token if it expires.
                            if (jsonObject.has("refresh_token")) {
                                refreshToken = jsonObject.optString("refresh_token");
                                if (Log.DEBUG.get()) {
                                    Log.i(tag, "refresh_token received");
                                }
                            }
                            
                            // The tokens go into the fields that every later request reads:
                            // deviceUserId becomes the Bearer value and deviceUserAuth the refresh
                            // token.
                            device.deviceUserId = accessToken;
                            device.deviceUserAuth = refreshToken;
                            // reset device.localUUID
                            device.localUUID = String.valueOf(-1);
                            // Marks the moment the tokens were issued. login measures token age
                            // from this value.
                            device.createdDate =  System.currentTimeMillis();
                        }
                        
                        // The update runs even when the response was null. In that case the tokens
                        // are still placeholders, and the verification below fails.
                        result = mWdFilesApplication.getWdFileManager().updateDevice(device);
                        // Check results: the stored device must hold real tokens.
                        final Device tempDevice = mDatabaseAgent.getDeviceById("Box");
                        if (null == tempDevice || StringUtils.isEmpty(tempDevice.deviceUserId) || StringUtils.isEmpty(tempDevice.deviceUserAuth)
                                || StringUtils.isEquals(tempDevice.deviceUserId, "Box") || StringUtils.isEquals(tempDevice.deviceUserAuth, "Box")) {
                            verified = false;
                        }
                    } catch (IllegalStateException e) {
                        Log.i(tag, "Couldn't authenticate with Box:" + e.getLocalizedMessage());
                        throw new ResponseException(e);
                    } catch (Exception e) {
                        Log.i(tag, "getAuthenticationStatus", e);
                        throw new ResponseException(e);
                    } finally {
                        // The log reflects only whether the update succeeded. The return value
                        // also requires the verification to pass.
                        if (result) {
                            Log.i(tag, "device authentication success!");
                        } else {
                            Log.i(tag, "device authentication failed!");
                        }
                    }
                } else {
                    Log.i(tag, "device has already authentication!");
                    result = true;
                }
            } else {
                Log.i(tag, "device is not Box!");
            }
        } else {
            Log.i(tag, "device is null!");
        }
        // Both conditions must hold: the device update succeeded and the stored tokens are real.
        return result && verified;
    }

    /**
     * Throws DEVICE_OFFLINE when there is no connectivity, and returns false for a null device.
     * Otherwise it compares the token age with TOKEN_EXPIRED_TIME using integer division. For
     * example, tokens issued 40 minutes ago give 2,400,000 / 3,300,000 = 0, so login returns true
     * without a request; after 60 minutes the quotient is 1 and refreshAccessToken decides the
     * result.
     */
    @Override
    public boolean login(Device device) throws ResponseException {
        // Check if network is available.
        boolean networkAvailable = false;
        networkAvailable = mNetworkManager.hasConnectivity();
        if (!networkAvailable) {
            throw new ResponseException(GlobalConstant.StatusCodeConstant.DEVICE_OFFLINE);
        }
        boolean loginSuccess = false;
        if (null == device) {
            Log.e(tag, "device is NULL!");
        } else {
            // Math.abs measures the distance either way, so a createdDate in the future also
            // counts toward the age.
            long refreshTime = Math.abs(device.createdDate - System.currentTimeMillis()) / TOKEN_EXPIRED_TIME;
            if (refreshTime < 1) {
                return true;
            } else {
                return refreshAccessToken(device);
            }
        }
        return loginSuccess;
    }

    /**
     * Gets a new access token from the stored refresh token. The client id and secret come from
     * string resources, not from the device. A null device, a null or placeholder refresh token,
     * or a device that is not Box gives false without a request. On success the new tokens, key,
     * secret and issue time are saved, and the stored "Box" record is checked just as
     * startAuthentication checks it. getResponseJson and download call this method when a request
     * returns 401.
     */
    private boolean refreshAccessToken(Device device) throws ResponseException{
        boolean result = false;
        boolean verified = true;
        try {
            if (null == device || null == device.deviceUserAuth) {
                Log.i(tag, "device is null!");
            } else if (device.isBox()) {
                if (null == device.deviceUserAuth || StringUtils.isEquals(device.deviceUserAuth, "Box")) {
                    Log.i(tag, "refresh token is invalid!");
                } else {
                    Log.i(tag, "device starts to authentication!");
                    String key = mWdFilesApplication.getResources().getString(R.string.box_api_key);
                    String secret = mWdFilesApplication.getResources().getString(R.string.box_api_secret);
                    String accessToken = "Box";
                    String refreshToken = "Box";
                    List<NameValuePair> parameters = new ArrayList<NameValuePair>();
                    // grant_type REQUIRED.
                    // Value MUST be set to "refresh_token".
                    parameters.add(new BasicNameValuePair("grant_type", "refresh_token"));
                    // refresh_token REQUIRED.
                    // The refresh token stored for the device.
                    parameters.add(new BasicNameValuePair("refresh_token", device.deviceUserAuth));
                    // client_id REQUIRED.
                    // The client_id of your application.
                    parameters.add(new BasicNameValuePair("client_id", key));
                    // client_secret REQUIRED.
                    // The client_secret of your application.
                    parameters.add(new BasicNameValuePair("client_secret", secret));
                    if (Log.DEBUG.get()) {
                    }
                    HttpPost postHttpMethod = new HttpPost("https://api.box.com/oauth2/token");
                    postHttpMethod.setEntity(new UrlEncodedFormEntity(parameters, "UTF-8"));
                    // A null device is passed so that a 401 from the token endpoint makes
                    // getResponseJson throw rather than call this method again, which would
                    // recurse.
                    JSONObject jsonObject = getResponseJson(postHttpMethod,null);
                    if (null != jsonObject) {
                        if (Log.DEBUG.get()) {
                            Log.i(tag, "account info received");
                        }
                        if (jsonObject.has("error")) {
                            String error = jsonObject.optString("error");
                            if (Log.DEBUG.get()) {
                                Log.i(tag, "error = " + error);
                            }
                            // (Optional) Human-readable string explaining
                            // error.
                            if (jsonObject.has("error_description")) {
                                String error_description = jsonObject.optString("error_description");
                                if (Log.DEBUG.get()) {
                                    Log.i(tag, "description = " + error_description);
                                }
                            }
                            // Caught by the Exception handler below and rethrown wrapped; the
                            // finally block logs a failure.
                            throw new ResponseException(0);
                        }

                        // The access token to make authenticated API calls.
                        if (jsonObject.has("access_token")) {
                            accessToken = jsonObject.optString("access_token");
                            if (Log.DEBUG.get()) {
                                Log.i(tag, "access_token received");
                            }
                        }
                        // How long this token is valid for in seconds.
                        if (jsonObject.has("expires_in")) {
                            String expires_in = jsonObject.optString("expires_in");
                            if (Log.DEBUG.get()) {
                                Log.i(tag, "expires_in = " + expires_in);
                            }
                        }
                        if (jsonObject.has("token_type")) {
                            String token_type = jsonObject.optString("token_type");
                            if (Log.DEBUG.get()) {
                                Log.i(tag, "scope = " + token_type);
                            }
                        }
                        // The refresh token that can be used to obtain a
                        // new access_token if it expires.
                        if (jsonObject.has("refresh_token")) {
                            refreshToken = jsonObject.optString("refresh_token");
                            if (Log.DEBUG.get()) {
                                Log.i(tag, "refresh_token received");
                            }
                        }
                       
                        device.deviceUserId = accessToken;
                        device.deviceUserAuth = refreshToken;
                        // The resource key and secret are written back into the device fields,
                        // matching the fields startAuthentication reads as client id and secret.
                        device.domainAddress = key;
                        device.localAddress = secret;
                        device.createdDate =  System.currentTimeMillis();
                    }
                    
                    // Saved first and then read back through mDatabaseAgent, so true means the
                    // stored record holds two real tokens.
                    result = mWdFilesApplication.getWdFileManager().updateDevice(device);
                    // Check results: the stored device must hold real tokens.
                    final Device tempDevice = mDatabaseAgent.getDeviceById("Box");
                    if (null == tempDevice || StringUtils.isEmpty(tempDevice.deviceUserId) || StringUtils.isEmpty(tempDevice.deviceUserAuth)
                            || StringUtils.isEquals(tempDevice.deviceUserId, "Box") || StringUtils.isEquals(tempDevice.deviceUserAuth, "Box")) {
                        verified = false;
                    }
                }
            } else {
                Log.i(tag, "device is not dropbox!");
            }
        } catch (IllegalStateException e) {
            Log.i(tag, "Couldn't authenticate with Box:" + e.getLocalizedMessage());
            throw new ResponseException(e);
        } catch (Exception e) {
            Log.i(tag, "getAuthenticationStatus", e);
            throw new ResponseException(e);
        } finally {
            if (result) {
                Log.i(tag, "device authentication success!");
            } else {
                Log.i(tag, "device authentication failed!");
            }
        }
        
        return result && verified;
    }
    
    /**
     * Sends no request and returns false.
     */
    @Override
    public boolean logout(Device device) throws ResponseException {
        return false;
    }

    @Override
    public void release() {
    }

    /**
     * Returns false for every device; no local network path is checked.
     */
    @Override
    public boolean isInLan(Device device) {
        return false;
    }

    @Override
    public void setWdFilesApplication(WdFilesApplication app) {
        mWdFilesApplication = app;
    }

    @Override
    public boolean registDevice(Device device, Map<String, String> parameters) throws ResponseException {

        return false;
    }

    /**
     * Delegates to logout, so it returns false and sends no request.
     */
    @Override
    public boolean deleteDevice(Device device) throws ResponseException {

        return logout(device);
    }

    @Override
    public ReleasableList<WdFile> getReadOnlys(WdFile wdFile) throws ResponseException {
        return null;
    }

    @Override
    public ClippedResultSet getMetaDBInfoList(WdFile wdFile, Map<String, String> parameters) throws ResponseException {
        return null;
    }

    /**
     * Lists the children of the Box folder objectId and places each one under parentPath. For
     * example, a child named a.jpg in parentPath /Box/Photos gets the path /Box/Photos/a.jpg.
     * Returns null when the device is null, there is no connectivity or parentPath is empty. It
     * also returns null when the thread is interrupted or the response is null. Otherwise it
     * returns a list, which may be empty. Any failure, parsing included, becomes a
     * ResponseException.
     */
    private ReleasableList<WdFile> getFileList(Device device, String parentPath, String objectId) throws ResponseException {
        ReleasableList<WdFile> wdFileList = null;
        if (null == device || !mNetworkManager.hasConnectivity() || TextUtils.isEmpty(parentPath)) {
        } else {
            // The list is tagged with parentPath, the folder it describes.
            wdFileList = new ArrayReleasableList<WdFile>(parentPath);
            // Interruption is checked before the request, after the response and before each
            // entry. Each check returns null rather than a partly filled list.
            if (Thread.currentThread().isInterrupted()) {
                return null;
            }
            String url = null;
            try {
                HttpRequestBase httpRequest = null;
                // The fields list is URL-encoded, so its commas travel as %2C inside the single
                // fields parameter.
                url = UrlConstant.format("https://api.box.com/2.0/folders/%s/items?fields=%s", objectId,
                        URLEncoder.encode("name,created_at,modified_at,size,path_collection,shared_link,parent,item_status,item_collection", "UTF-8"));
                httpRequest = new HttpGet(url);
                // With an empty access token getHttpRequest returns null. getResponseJson then
                // returns null without a network call, and this method returns null.
                httpRequest = getHttpRequest(httpRequest, device.deviceUserId);
                JSONObject jsonObject = getResponseJson(httpRequest,device);
                if (null == jsonObject) {
                    return null;
                }
                if(Log.DEBUG.get()) {
                }
                if (Thread.currentThread().isInterrupted()) {
                    return null;
                }
                if (jsonObject.has("entries")) {
                    JSONArray jsonContents = jsonObject.optJSONArray("entries");
                    for (int i = 0; i < jsonContents.length(); i++) {
                        if (Thread.currentThread().isInterrupted()) {
                            return null;
                        }
                        JSONObject jsonEntry = jsonContents.optJSONObject(i);
                        if (null != jsonEntry) {
                            WdFile wdFile = parseWdFile(jsonEntry, device, parentPath);
                            wdFile.buildWdFileItemProp(mWdFilesApplication);
                            if (null != wdFile) {
                                wdFileList.add(wdFile);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(tag, Log.getStackTraceString(e), e);
                throw new ResponseException(e);
            }
            if (wdFileList.isEmpty() || wdFileList.size() <= 0) {
            }
        }
        return wdFileList;
    }
    
    /**
     * Adds the bearer token header to the request, or returns null without a token.
     */
    private HttpRequestBase getHttpRequest(HttpRequestBase httpRequest, String accessToken) {
        // The header has the form "Bearer <token>", so a token abc gives "Bearer abc". A null
        // request or a null or empty token gives null, which getResponseJson and getHttpResponse
        // treat as no request at all.
        if (null != httpRequest && null != accessToken && accessToken.length() > 0) {
            httpRequest.addHeader("Authorization", UrlConstant.format("Bearer %s", accessToken));
        } else {
            httpRequest = null;
        }
        return httpRequest;
    }
    
    /**
     * Parse a WdFile instance from one JSONObject.
     */
    private WdFile parseWdFile(JSONObject jsonObject, Device device, String parentPath) throws ResponseException {
        // Fields missing from the JSON keep these defaults: not a folder, null id, name and parent
        // id, modifiedDate -1, size 0 and no status.
        WdFile wdFile = null;
        boolean isDir = false;
        String objectId = null;
        String name = null;
        long modifiedDate = -1;
        String modified_at;
        long size = 0L;
        String shared_link_url;
        String download_url;
        String parentId = null;
        String parentType;
        String parentName;
        String item_status = null;
        try {
            String type;
            if (jsonObject.has("type")) {
                type = jsonObject.optString("type");
                // Only the type value "folder" marks a directory; any other value, or a missing
                // type, is treated as a file.
                if (null != type && StringUtils.isEquals(type, "folder")) {
                    isDir = true;
                } else {
                    isDir = false;
                }
                if (Log.DEBUG.get()) {
                    Log.i(tag, "isDir = " + isDir);
                }
            }
            if (jsonObject.has("id")) {
                objectId = jsonObject.optString("id");
                if (Log.DEBUG.get()) {
                    Log.i(tag, "id = " + objectId);
                }
            }
            if (jsonObject.has("name")) {
                name = jsonObject.optString("name");
                if (Log.DEBUG.get()) {
                    Log.i(tag, "name = " + name);
                }
            }
            // Modified date.
            if (jsonObject.has("modified_at")) {
                modified_at = jsonObject.optString("modified_at");
                if (null != modified_at) {
                    modifiedDate = StringUtils.getDateLongForSkyDriver(modified_at);
                }
                if (Log.DEBUG.get()) {
                    Log.i(tag, "modifiedDate = " + modifiedDate);
                }
            }
            if (jsonObject.has("size")) {
                size = jsonObject.optLong("size");
                if (Log.DEBUG.get()) {
                    Log.i(tag, "size = " + size);
                }
            }
            // The shared link and download URLs are only logged and are not stored on the WdFile.
            if (jsonObject.has("shared_link")) {
                JSONObject shared_link = jsonObject.optJSONObject("shared_link");
                if (null != shared_link) {
                    if (shared_link.has("url")) {
                        shared_link_url = shared_link.optString("url");
                        if (Log.DEBUG.get()) {
                            Log.i(tag, "shared_link_url = " + shared_link_url);
                        }
                    }
                    if (shared_link.has("download_url")) {
                        download_url = shared_link.optString("download_url");
                        if (Log.DEBUG.get()) {
                            Log.i(tag, "download_url = " + download_url);
                        }
                    }
                }
                if (Log.DEBUG.get()) {
                    Log.i(tag, "shared_link = " + shared_link);
                }
            }
            // Only the parent id is kept, as parentObjectId; the parent's type and name are only
            // logged.
            if (jsonObject.has("parent")) {
                JSONObject parent = jsonObject.optJSONObject("parent");
                if (null != parent) {
                    if (parent.has("id")) {
                        parentId = parent.optString("id");
                        if (Log.DEBUG.get()) {
                            Log.i(tag, "parentId = " + parentId);
                        }
                    }
                    if (parent.has("type")) {
                        parentType = parent.optString("type");
                        if (Log.DEBUG.get()) {
                            Log.i(tag, "parentType = " + parentType);
                        }
                    }
                    if (parent.has("name")) {
                        parentName = parent.optString("name");
                        if (Log.DEBUG.get()) {
                            Log.i(tag, "parentName = " + parentName);
                        }
                    }
                }
                if (Log.DEBUG.get()) {
                    Log.i(tag, "parent = " + parent);
                }
            }
            if (jsonObject.has("item_status")) {
                item_status = jsonObject.optString("item_status");
                if (Log.DEBUG.get()) {
                    Log.i(tag, "item_status = " + item_status);
                }
            }
            wdFile = new WdFile(); 
            // A slash is added only when missing. Both /Box and /Box/ with name report.pdf give
            // /Box/report.pdf.
            String fullPath = parentPath.endsWith("/") ? parentPath : parentPath + "/";
            wdFile.fullPath = fullPath + name;
            wdFile.name = name;
            wdFile.size = size;
            // A missing status or the status "active" means not deleted. Any other status value,
            // such as "trashed", marks the file deleted.
            wdFile.deleted = null == item_status || StringUtils.isEquals(item_status, "active") ? false : true;
            wdFile.isFolder = isDir;
            wdFile.modifiedDate = modifiedDate;
            wdFile.objectId = objectId;
            wdFile.parentObjectId = parentId;
            wdFile.setDevice(device);
            // Every parsed file gets the shared database agent, so the file can use the same store
            // as the agent.
            wdFile.mDatabaseAgent = mDatabaseAgent;
            // Files get a local cache path from mCacheManager when none is set, which gives later
            // downloads a target. Folders get no cache path.
            if (!wdFile.isFolder && null == wdFile.downloadPath) {
                wdFile.downloadPath = mCacheManager.generateCacheFile(wdFile).getAbsolutePath();
            }
        } catch (Exception e) {
            Log.e(tag, Log.getStackTraceString(e), e);
            throw new ResponseException(e);
        }
        return wdFile;
    }
    
    /**
     * Get the properties of a file or folder by its object id.
     */
    private WdFile getFile(Device device, String parentPath, String objectId, boolean isDir) throws ResponseException {
        WdFile wdFile = null;
        // A null device, no connectivity or an empty parentPath returns null without a request.
        if (null == device || !mNetworkManager.hasConnectivity() || TextUtils.isEmpty(parentPath)) {
        } else {
            if (Thread.currentThread().isInterrupted()) {
                return null;
            }
            try {
                String url = "";
                // isDir chooses between the folders endpoint and the files endpoint for the same
                // id.
                if (isDir) {
                    url = UrlConstant.format("https://api.box.com/2.0/folders/%s", objectId); 
                } else {
                    url = UrlConstant.format("https://api.box.com/2.0/files/%s", objectId);
                }
                
                HttpRequestBase httpRequest = null;
                httpRequest = new HttpGet(url);
                httpRequest = getHttpRequest(httpRequest, device.deviceUserId);
                
                JSONObject jsonObject = getResponseJson(httpRequest,device);
                if (null == jsonObject) {
                    return null;
                }
                if (Log.DEBUG.get()) {
                }
                if (Thread.currentThread().isInterrupted()) {
                    return null;
                }
                // A single item is parsed by the same parser the folder listing uses, so it
                // carries the same fields and cache path.
                wdFile = parseWdFile(jsonObject, device, parentPath);
            } catch (Exception e) {
                Log.e(tag, Log.getStackTraceString(e), e);
                throw new ResponseException(e);
            }
        }
        return wdFile;
    }
    
    @Override
    public WdFile getFile(WdFile wdFile) throws ResponseException {
        WdFile file = null;
        if (null == wdFile.getDevice() || null == wdFile.fullPath) {
        } else if (!mNetworkManager.hasConnectivity()) {
        } else {
            Device device = wdFile.getDevice();
            String parentPath = FileUtils.getParent(wdFile.fullPath);
            String objectId = null;
            if (null == wdFile.objectId) {
                if (null == wdFile.parentObjectId) {
                    file = null;
                } else {
                    file = null;
                }
            } else {
                objectId = wdFile.objectId;
                if (wdFile.isFolder) {
                    // Folders are returned as they are.
                    file = wdFile;
                } else {
                    if (Thread.currentThread().isInterrupted()) {
                        return null;
                    }
                    file = getFile(device, parentPath, objectId, wdFile.isFolder);
                }
            }
        }
        return file;
    }
    
    @Override
    public ReleasableList<WdFile> getFileList(WdFile wdFile) throws ResponseException {
        return getFileList(wdFile.getDevice(), wdFile.fullPath, wdFile.objectId);
    }

    @Override
    public ReleasableList<WdFile> getShares(WdFile wdFile) throws ResponseException {
        return getFileList(wdFile);
    }

    @Override
    public int getMediaCount(WdFile wdFile, Map<String, String> parameters) throws ResponseException {
        return 0;
    }

    @Override
    public boolean checkCopyFileLimitation(WdActivity wdActivity) throws ResponseException {
        return false;
    }

    @Override
    public String getStreamingUrl(WdFile wdFile) throws UnsupportedEncodingException, ResponseException {
        Device device = wdFile.getDevice();
        String url = null;
        // Builds a URL to the loopback server on port 9999. The file path goes in URL-encoded, and
        // deviceId and objectId are query parameters, so the local server resolves the file by
        // these ids. Any missing value gives null.
        if (null != wdFile.fullPath && null != device && null != device.getId() && null != wdFile.objectId) {
            // Points at the loopback server on port 9999.
            url = "http://127.0.0.1:9999" + URLEncoder.encode(wdFile.fullPath, "UTF-8").replace("+", "%20").replace("%2F", "/") + "?deviceId=" + device.getId() + "&objectId=" + wdFile.objectId;
            if (Log.DEBUG.get()) {
                Log.d(tag, "get streamUrl is: " + url);
            }
        }
        return url;
    }

    @Override
    public WdActivity parseAndGenerateClipped(WdFile wdFile, Map<String, String> parameters, AtomicBoolean downloading, boolean reGenerate) throws ResponseException {
        return wdFile.getWdActivity();
    }

    @Override
    public WdActivity parseAndGenerateSaveAs(WdFile wdFile, Map<String, String> parameters, String sdPath, AtomicBoolean downloading) throws ResponseException {
        return null;
    }

    @Override
    public WdActivity parseAndGenerateMove(WdActivity clipped, Map<String, String> parameters, AtomicBoolean moving, boolean local) throws ResponseException {
        return clipped;
    }

    @Override
    public AutoSyncResultSet syncClippedTree(long auoDestSelectedNodeId, WdActivity dest, Map<String, String> parameters) throws ResponseException {
        return null;
    }

    @Override
    public WdActivity getMetaDBSummary(WdFile wdFile) throws ResponseException {
        return wdFile.getWdActivity();
    }

    /**
     * Downloads a file's content into its downloaded file. Returns the bytes written, or 0 for a
     * null activity or a folder. Cancellation returns the bytes written before it. A local I/O
     * failure is replaced by the SD card status from mCacheManager when one is set. Once every
     * byte has arrived, the finally block also caches the item's thumbnail.
     */
    @Override
    public long downloadFile(WdActivity wdActivity, WdProgressBarListener progressBarListener) throws ResponseException {
        long size = 0;
        if (null == wdActivity || wdActivity.isFolder) {
        } else {
            try {
                File localSavePath = wdActivity.getDownloadedFile();
                if (null == localSavePath) {
                    Log.w(tag, wdActivity.fullPath + "'s cachedFile is NULL!!!");
                } else {
                    // Counting restarts from zero because download adds each chunk to
                    // downloadSize, and the completion check in finally compares that total with
                    // size.
                    wdActivity.downloadSize = 0;
                    try {
                        // The results of mkdirs and createNewFile are not checked, and an
                        // IOException is only logged. The download is still attempted, and opening
                        // the output stream will create or truncate the file.
                        if (!localSavePath.getParentFile().exists()) {
                            boolean result = localSavePath.getParentFile().mkdirs();
                        }
                        if (!localSavePath.exists()) {
                            boolean result = localSavePath.createNewFile();
                        }
                    } catch (IOException e) {
                        Log.e(tag, "createNewFile", e);
                    }
                    // An interrupt here returns 0, because downloadSize was just reset and nothing
                    // has been fetched.
                    if (Thread.currentThread().isInterrupted()) {
                        return wdActivity.downloadSize;
                    }
                    size = download(wdActivity, progressBarListener);
                }
            } catch (CancelledException e) {
                // mDownloaded holds the bytes written by download before the listener stopped it;
                // that count becomes the result.
                Log.d(tag, String.format("User stop the downloading[%s].", wdActivity.fullPath));
                size = e.mDownloaded;
            } catch (ResponseException re) {
                // Only LOCAL_IO_EXCEPTION is replaced, and only when mCacheManager is set, by the
                // status code from checkSDCardSpace. Every other ResponseException is rethrown
                // unchanged.
                if (re.getStatusCode() == GlobalConstant.StatusCodeConstant.LOCAL_IO_EXCEPTION) {
                    if (null != mCacheManager) {
                        int errorCode = mCacheManager.checkSDCardSpace();
                        throw new ResponseException(errorCode);
                    }
                }
                throw re;
            } finally {
                // Cache the thumbnail once the file is complete; its file name is the file's name.
                if (wdActivity.downloadSize == wdActivity.size) {
                    // This runs in finally, so cancelled and failed transfers reach it too. The
                    // size check lets through only a file whose every byte arrived, or one whose
                    // recorded size matches the partial count.
                    if (null != wdActivity.deviceId && null != wdActivity.fullPath) {
                        // The cache directory depends on the device id and the MD5 of the parent
                        // path, so files from one folder share a directory and each thumbnail is
                        // named after its file.
                        File cacheDir = DiskLruCache.getDiskCacheDir(mWdFilesApplication, wdActivity.deviceId,
                        		StringUtils.md5(FileUtils.getParent(wdActivity.fullPath)));
                        if (!cacheDir.exists()) {
                            cacheDir.mkdirs();
                        }
                        if (cacheDir.isDirectory() && cacheDir.canWrite()) {
                            if (null != cacheDir) {
                                File thumbnailFile = new File(cacheDir, wdActivity.name);
                                // A thumbnail already on disk is kept. downloadThumbnail deletes
                                // the target again if the fetch fails.
                                if (!thumbnailFile.exists() || !thumbnailFile.isFile()) {
                                    downloadThumbnail(wdActivity.getWdFile(), thumbnailFile);
                                }
                            }
                        }
                    }
                }
            }
        }
        return size;
    }
    
    /**
     * Downloads the content of the file into its downloaded file.
     */
    @SuppressWarnings("resource")
    private long download(WdActivity wdActivity, WdProgressBarListener listener) throws ResponseException, CancelledException {
        WdActivityTaskManagerImpl downloadManager = null;
        // The content endpoint is addressed by the Box object id, not by path.
        String url = UrlConstant.format("https://api.box.com/2.0/files/%s/content", wdActivity.objectId);
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        int count = -1;
        int currentDownloadSize = 0;
        try {
            HttpRequestBase httpRequest = new HttpGet(url);
            httpRequest = getHttpRequest(httpRequest, wdActivity.getDevice().deviceUserId);
            HttpResponse httpResponse = getHttpResponse(httpRequest);
            // On a 401 the token is refreshed once and the same request is sent again. setHeader
            // replaces the old Authorization header rather than adding a second one.
            if (null != httpResponse && httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED
                    && refreshAccessToken(wdActivity.getDevice())) {
                httpRequest.setHeader("Authorization", UrlConstant.format("Bearer %s", wdActivity.getDevice().deviceUserId));
                httpResponse = getHttpResponse(httpRequest);
            }
            // Any status of 400 or above stops the transfer before the file is opened. The
            // exception thrown here is caught by the catch-all below and rethrown wrapped in
            // another ResponseException.
            if (null != httpResponse && httpResponse.getStatusLine().getStatusCode() >= HttpStatus.SC_BAD_REQUEST) {
                throw new ResponseException(httpResponse.getStatusLine().getStatusCode());
            }
            InputStream is = httpResponse.getEntity().getContent();
            bis = new BufferedInputStream(is);
            // FileOutputStream truncates the target, so each download writes from the start,
            // matching the zeroed downloadSize set by downloadFile.
            bos = new BufferedOutputStream(new FileOutputStream(wdActivity.getDownloadedFile()));
            byte[] buffer = new byte[8192];
            while ((count = bis.read(buffer)) != -1) {
                bos.write(buffer, 0, count);
                // currentDownloadSize counts this call only, while wdActivity.downloadSize is the
                // running total the caller reads. A 20,000-byte file read in chunks of 8192, 8192
                // and 3616 brings both to 20,000 when the total started at 0.
                currentDownloadSize += count;
                if (Log.DEBUG.get()) {
                    Log.i(tag, "downloadStreamAdvanced currentDownloadSize = " + currentDownloadSize);
                }
                wdActivity.downloadSize += count;
                // An interrupt returns the running total without throwing; the finally block still
                // closes the streams.
                if (Thread.currentThread().isInterrupted()) {
                    return wdActivity.downloadSize;
                }
                // A WdActivityTaskManagerImpl gets each chunk's byte count through fireProgress.
                // Any other listener gets the cumulative total through onProgress. A false answer
                // from either cancels the transfer with the bytes written by this call.
                if (listener instanceof WdActivityTaskManagerImpl) {
                    downloadManager = (WdActivityTaskManagerImpl) listener;
                }
                if (null != downloadManager) {
                    if (!downloadManager.fireProgress(wdActivity, count, "Download")) {
                        Log.format(tag, ">> Cancelled[%s] downloading! <<", wdActivity);
                        throw new CancelledException(currentDownloadSize);
                    }
                } else if (null != listener) {
                    if (!listener.onProgress(wdActivity, wdActivity.downloadSize)) {
                        Log.format(tag, ">> Cancelled[%s] downloading! <<", currentDownloadSize);
                        throw new CancelledException(currentDownloadSize);
                    }
                }
            }
        } catch (CancelledException e) {
            // Rethrown as it is, so that downloadFile can tell a cancellation from an I/O failure.
            throw e;
        } catch (IOException e) {
            Log.e(tag, "IOException: " + e);
            throw new ResponseException(e);
        } catch (Exception e) {
            Log.e(tag, Log.getStackTraceString(e), e);
            throw new ResponseException(e);
        } finally {
            try {
                // The file stream is closed on this thread, so buffered bytes reach the file
                // before the method returns. The network stream is closed on its own thread, and
                // the method does not wait for that close to finish.
                if (bos != null) {
                    bos.close();
                }
                if (bis != null) {
                    // Close the input stream on a separate thread.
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

    @Override
    public void setDatabaseAgent(DatabaseAgent mDatabaseAgent) {
        this.mDatabaseAgent = mDatabaseAgent;
    }

    /**
     * Does nothing; no connection check is made.
     */
    @Override
    public void verifyConnection() {

    }

    /**
     * Upload a single file into the folder given by wdActivity.uploadPathObjectId.
     * <p><em><strong>Important</strong></em>:<ul>
     * <li>Do not support upload a directory;</li>
     * </ul></p>
     */
    private JSONObject upload(WdActivity wdActivity, WdProgressBarListener progressListener, File localDir) throws ResponseException {
        JSONObject jsonObject = null;
        // A null activity or a null listener returns null with no request. uploadFile passes its
        // own listener here, so a null listener there means nothing is uploaded.
        if (null == wdActivity || null == progressListener) {
        } else {
            final String fileName = wdActivity.name;
            Device device = wdActivity.getUploadDevice();
            // Every value needed for the request must be present: the local file must exist, and
            // the folder id, file name, upload device and access token must be set. Otherwise null
            // is returned.
            if (null == localDir || !localDir.exists() || null == wdActivity.uploadPathObjectId || null == fileName || null == device || null == device.deviceUserId) {
            } else {
                HttpPost postHttpRequest = new HttpPost("https://api.box.com/2.0/files/content");
                postHttpRequest = (HttpPost) getHttpRequest(postHttpRequest, device.deviceUserId);
                try {
                    // Browser-compatible multipart with UTF-8 keeps non-ASCII file names intact in
                    // the form parts.
                    MultipartEntityWithProgressListener httpEntity = new MultipartEntityWithProgressListener(HttpMultipartMode.BROWSER_COMPATIBLE, null, Charset.forName("UTF-8"));
                    // Box V2 API
                    // The file name of the new file. 
                    // The API does not automatically rename on name conflict and will instead return an error with status code 409. 
                    // This parameter MUST be preceded by an @ symbol.
                    httpEntity.addPart("filename", new FileBody(localDir));
                    httpEntity.addPart("filename", new StringBody("@" + fileName, Charset.forName("UTF-8")));
                    // Required parameters
                    // The ID of the parent directory of the file(s)
                    httpEntity.addPart("folder_id", new StringBody(wdActivity.uploadPathObjectId, Charset.forName("UTF-8")));
                    // The entity reports the cumulative bytes sent, and that count is stored in
                    // uploadSize. A WdActivityTaskManagerImpl receives the cumulative count, not a
                    // per-chunk count as in download. A false answer throws CancelledException
                    // from inside the entity write, which ends the request.
                    httpEntity.setProgressListener(new MultipartEntityWithProgressListener.ProgressListener() {
                        @Override
                        public void onTransferred(long num) throws CancelledException {
                            if (Log.DEBUG.get()) {
                                Log.i(tag, "bytesTransferredCumulative : " + num);
                            }
                            wdActivity.uploadSize = num;
                            WdActivityTaskManagerImpl downloadManager = null;
                            if (progressListener instanceof WdActivityTaskManagerImpl) {
                                downloadManager = (WdActivityTaskManagerImpl) progressListener;
                            }
                            if (null != downloadManager) {
                                if (!downloadManager.fireProgress(wdActivity, num, "Upload")) {
                                    Log.format(tag, ">> Cancelled[%s] downloading! <<", wdActivity);
                                    throw new CancelledException(num);
                                }
                            } else if (null != progressListener) {
                                if (!progressListener.onProgress(wdActivity, wdActivity.uploadSize)) {
                                    Log.format(tag, ">> Cancelled[%s] downloading! <<", num);
                                    throw new CancelledException(num);
                                }
                            }
                        }
                    });
                    postHttpRequest.setEntity(httpEntity);
                } catch (Exception e) {
                    Log.e(tag, "upload file : " + e);
                }
                // Sent even when building the entity failed. A 409 with code item_name_in_use
                // makes getResponseJson throw ResponseException(1).
                jsonObject = getResponseJson(postHttpRequest,device);
            }
        }
        return jsonObject;
    }

    @Override
    public long getUnusedSpace(Device device) throws ResponseException {
        long unusedSpace = -1L;
        try {
            if (null != device && null != device.deviceUserId) {
                String url = "https://api.box.com/2.0/users/me";
                HttpRequestBase httpRequest = new HttpGet(url);
                // Add an Authorization header with the OAuth 2.0 token for the user having installed the application.
                httpRequest = getHttpRequest(httpRequest, device.deviceUserId);
                
                JSONObject jsonObject = getResponseJson(httpRequest,device);      
                if (null != jsonObject) {
                    long amount = -1;
                    if (jsonObject.has("space_amount")) {
                        amount = jsonObject.optLong("space_amount");
                        if (Log.DEBUG.get()) {
                            Log.i(tag, "amount = " + StringUtils.toFileSize(amount));
                        }
                    }
                    long used = -1;
                    if (jsonObject.has("space_used")) {
                        used = jsonObject.optLong("space_used");
                        if (Log.DEBUG.get()) {
                            Log.i(tag, "used = " + StringUtils.toFileSize(used));
                        }
                    }
                    if (jsonObject.has("max_upload_size")) {
                        long max_upload_size = jsonObject.optLong("max_upload_size");
                        if (Log.DEBUG.get()) {
                            Log.i(tag, "max_upload_size = " + StringUtils.toFileSize(max_upload_size));
                        }
                        // use it as a local uuid.
                        device.localUUID = String.valueOf(max_upload_size);
                        // The device is saved at once. A failed save throws ResponseException(0),
                        // which the catch below wraps, so no space value is returned.
                        if (mWdFilesApplication.getWdFileManager().updateDevice(device)) {
                        } else {
                            throw new ResponseException(0);
                        }
                    }
                    String status = null;
                    if (jsonObject.has("status")) {
                        status = jsonObject.optString("status");
                        if (Log.DEBUG.get()) {
                            Log.i(tag, "item_status = " + status);
                        }
                    }
                    // Only an "active" account yields a value; any other status leaves the result
                    // at -1.
                    if (null != status && StringUtils.isEquals(status, "active")) {
                        unusedSpace = amount - used;
                        if (Log.DEBUG.get()) {
                            Log.i(tag, "unusedSpace = " + StringUtils.toFileSize(unusedSpace));
                        }
                    }
                }
            } else {
                Log.i(tag, "Check parameter(WdActivity) first.");
            }
        } catch (Exception e) {
            Log.e(tag, Log.getStackTraceString(e), e);
            throw new ResponseException(e);
        }

        return unusedSpace;
    }

    @Override
    public boolean uploadFile(WdActivity wdActivity, WdProgressBarListener progressListener) throws ResponseException {
    	boolean result = false;
        if (null == wdActivity || null == wdActivity.downloadPath || null == wdActivity.uploadPath) {
            if (Log.DEBUG.get()) {
                Log.i(tag, "wdActivity, downloadPath or uploadPath is NULL !!!");
            }
        } else {
            if (Log.DEBUG.get()) {
                Log.i(tag, "downloadPath = " + wdActivity.downloadPath + ", uploadPath = " + wdActivity.uploadPath);
            }
            Device device = wdActivity.getUploadDevice();
            
            String fullPath;
            // Use fullPath if that local file exists, otherwise the downloaded copy.
            if (new File(wdActivity.fullPath).exists()) {
                fullPath = wdActivity.fullPath;
            } else {
                fullPath = wdActivity.downloadPath;
            }
            
            if (null == fullPath || fullPath.length() <= 0) {
                return result;
            }
            File fullPathFile = new File(fullPath);
            String uploadPath = wdActivity.uploadPath;
            Long fileFactSize = -1L;
            // File.length returns 0 for a file that does not exist, so a missing source takes the
            // zero-size branch below.
            try {
                fileFactSize = (Long) fullPathFile.length();
            } catch (Exception e) {
                Log.w(tag, "get photo file fact length", e);
                return result;
            }
            String wdTargetDir = FileUtils.getParent(uploadPath);
            // A trailing slash is added when missing, so /Box/Docs becomes /Box/Docs/.
            wdTargetDir = (wdTargetDir.charAt(wdTargetDir.length() - 1) == '/') ? wdTargetDir : wdTargetDir + "/";
            Long fileSize = fileFactSize;
            boolean isChunked = true;
            // The destination folder is looked up before sending. A ResponseException with status
            // 404 is tolerated, while any other status is rethrown and aborts the upload.
            try {
                WdFile wdFile = getFile(device, FileUtils.getParent(wdTargetDir), wdActivity.uploadPathObjectId, true);
                if (null != wdFile) {
                    isChunked = true;
                }
            } catch (ResponseException e) {
                if (e.getStatusCode() == HttpStatus.SC_NOT_FOUND) {
                    isChunked = false;
                } else {
                    throw e;
                }
            }
            WdActivityTaskManagerImpl downloadManager = null;
            if (progressListener instanceof WdActivityTaskManagerImpl) {
                downloadManager = (WdActivityTaskManagerImpl) progressListener;
            }
            try {
                // The Long is unboxed for the comparison with 0.
                if (fileSize == 0) {
                    JSONObject jsonObject = upload(wdActivity, progressListener, fullPathFile);
                    if (null != jsonObject) {
                        if (Log.DEBUG.get()) {
                            Log.i(tag, "chunked_upload : " + jsonObject.toString());
                        }
                    }
                    // The zero-size path reports success without checking the response. It then
                    // calls onCompleted and sends a progress event with uploadSize 0.
                    result = true;
                    wdActivity.uploadSize = 0;
                    if (progressListener != null) {
                        progressListener.onCompleted(wdActivity);
                    }
                    if (downloadManager != null) {
                        downloadManager.fireProgress(wdActivity, wdActivity.uploadSize, "Upload");
                    }
                } else {      
                    JSONObject jsonObject = upload(wdActivity, progressListener, fullPathFile);
                    if (null != jsonObject) {
                        if (Log.DEBUG.get()) {
                            Log.i(tag, "chunked_upload : " + jsonObject.toString());
                        }
                        WdFile wdFile = parseWdFile(jsonObject, device, FileUtils.getParent(wdActivity.uploadPath));
                        if (Log.DEBUG.get()) {
                            Log.i(tag, "wdFile = " + wdFile);
                        }
                        // Success needs a parsed item and a response type other than "error". The
                        // 400 and 409 bodies that getResponseJson also parses carry the type
                        // "error".
                        if (null != wdFile && !StringUtils.isEquals(jsonObject.optString("type"), "error")) {
                            result = true;
                            // uploadSize is set to the full file size, so the activity shows the
                            // upload as complete.
                            wdActivity.uploadSize = fileSize;
                            return result;
                        }
                    }
                    if (Thread.currentThread().isInterrupted()) {
                        return result;
                    }
                    // From here on the result stays false. Progress is still reported with the
                    // last uploadSize, and a false answer from the listener only changes the log.
                    if (downloadManager != null) {
                        if (!downloadManager.fireProgress(wdActivity, wdActivity.uploadSize, "Upload")) {
                            result = false;
                            Log.format(tag, ">> Cancelled[%s] downloading! <<", fullPath);
                            return result;
                        }
                    } else if (progressListener != null) {
                        Log.e(tag, "wdActivity.uploadSize = " + wdActivity.uploadSize);
                        if (!progressListener.onProgress(wdActivity, wdActivity.uploadSize)) {
                            result = false;
                            Log.format(tag, ">> Cancelled[%s] downloading! <<", fullPath);
                            return result;
                        }
                    }
                    if (Thread.currentThread().isInterrupted()) {
                        return result;
                    }
                }
            } catch (ResponseException e) {
                Log.e(tag, "fileUpload()", e);
                throw e;
            } catch (Exception e) {
                Log.e(tag, "fileUpload()", e);
                throw new ResponseException(e);
            }
        }
        return result;
    }
    
    /**
     * Create a new folder named name inside the folder parentId.
     * @return the object id of the new folder, or null.
     */
    private String newFolder(Device device, String parentId, String name) throws ResponseException {
        // Returns the new folder's id, or null when an argument is missing, the response is null,
        // it has no id, or the thread was interrupted. The body has the form
        // {"name":"Photos","parent":{"id":"12345"}}.
        String objectId = null;
        try {
            if (null != device && null != device.deviceUserId && null != parentId && null != name) {
                HttpPost postHttpRequest = new HttpPost("https://api.box.com/2.0/folders");
                postHttpRequest = (HttpPost) getHttpRequest(postHttpRequest, device.deviceUserId);
                
                // The name and parent folder identifier are required.
                JSONObject paramObject = new JSONObject();
                // name
                // The name of the new folder. 
                // The API does not automatically rename on name conflict and will instead return an error with status code 409.
                paramObject.put("name", name);
                
                // parent
                // The parent folder to create the new folder within.
                JSONObject parentObject = new JSONObject();
                parentObject.put("id", parentId);
                paramObject.put("parent", parentObject);
                
                HttpEntity httpEntity = new StringEntity(paramObject.toString(), "UTF-8");
                postHttpRequest.setEntity(httpEntity);
                
                // A 409 with code item_name_in_use makes getResponseJson throw
                // ResponseException(1), which the catch below wraps.
                JSONObject jsonObject = getResponseJson(postHttpRequest,device);  
                if (null != jsonObject) {
                    if (Log.DEBUG.get()) {
                    }
                    if (Thread.currentThread().isInterrupted()) {
                        return null;
                    }
                    if (jsonObject.has("id")) {
                        objectId = jsonObject.optString("id");
                        if (Log.DEBUG.get()) {
                            Log.i(tag, "objectId = " + objectId);
                        }
                    }
                }
            } else {
                Log.i(tag, "Check parameter(WdActivity) first.");
            }
        } catch (Exception e) {
            Log.e(tag, Log.getStackTraceString(e), e);
            throw new ResponseException(e);
        }
        return objectId;
    }

    /**
     * A new client is made for every request, so no connections or cookies are shared between
     * calls.
     */
    private HttpClient getDefaultHttpClient() {
        HttpClient httpClient = new DefaultHttpClient();
        HttpClientParams.setCookiePolicy(httpClient.getParams(),
                CookiePolicy.BROWSER_COMPATIBILITY);
        return httpClient;
    }
    
    /**
     * Returns null for a null request or an interrupted thread. An HttpResponseException with
     * status 404 or 403 becomes a ResponseException with that status, and other
     * HttpResponseException statuses give null. Any other exception is wrapped. execute without a
     * response handler returns error statuses as responses rather than throwing them, so callers
     * check the status line themselves.
     */
    private HttpResponse getHttpResponse(HttpRequestBase httpRequestBase) throws ResponseException {
        HttpResponse result = null;
        if (null != httpRequestBase) {
            try {
                
                if (Thread.currentThread().isInterrupted()) {
                    return null;
                }
                
                HttpClient client = getDefaultHttpClient();
                result = client.execute(httpRequestBase);
            } catch (Exception e) {
                Log.e(tag, Log.getStackTraceString(e), e);
                if (e instanceof HttpResponseException) {
                    if (((HttpResponseException) e).getStatusCode() == HttpStatus.SC_NOT_FOUND || ((HttpResponseException) e).getStatusCode() == HttpStatus.SC_FORBIDDEN) {
                        throw new ResponseException(((HttpResponseException) e).getStatusCode());
                    }
                } else {
                    // Wrap any failure that is not an HTTP status error.
                    throw new ResponseException(e);
                }
            } 
        }
        return result;
    }
    
    /**
     * Parse the Responsed Json entry.
     */
    private JSONObject getResponseJson(HttpRequestBase httpRequestBase, Device device) throws ResponseException {
        // Returns null for a null request and for any status other than 200, 201, 204, 400 and
        // 409. For those five statuses the body is parsed as JSON, and a missing entity gives
        // null. A 401 refreshes the token and calls this method again with the new header. A
        // failed refresh, or a null device, throws.
        JSONObject result = null;
        if (null != httpRequestBase) {
            HttpResponse httpResponse;
            try {
                httpResponse = getHttpResponse(httpRequestBase);
                if (null != httpResponse && null != httpResponse.getStatusLine()) {
                    if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
                        // Each successful refresh sends the request again through this method. A
                        // null device, as refreshAccessToken itself passes, stops the retry and
                        // throws.
                        if (null != device && refreshAccessToken(device)) {
                            // get the responseJson with the new token.
                            httpRequestBase.setHeader("Authorization", UrlConstant.format("Bearer %s", device.deviceUserId));
                            result = getResponseJson(httpRequestBase, device);
                        } else {
                            // refresh token failed.
                            throw new ResponseException(0);
                        }
                    } else if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_CREATED
                            || httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK
                            || httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_NO_CONTENT
                            || httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_BAD_REQUEST 
                            || httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_CONFLICT) {
                        HttpEntity httpEntity = httpResponse.getEntity();
                        if (null == httpEntity) {
                            return result;
                        } else {
                            String responseInfo = EntityUtils.toString(httpEntity);
                            if (null == responseInfo) {
                                return result;
                            } else {
                                result = new JSONObject(responseInfo);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(tag, Log.getStackTraceString(e), e);
                throw new ResponseException(e);
            }
            
            // This check runs outside the try block, so the ResponseException(1) for a name
            // already in use reaches the caller unwrapped. A 409 with any other code returns its
            // JSON.
            if (null != httpResponse && null != httpResponse.getStatusLine()
                    && httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_CONFLICT) {
                // If a folder or file with the same name already exists at the destination.
                String type = null;
                if (result.has("type")) {
                    type = result.optString("type");
                    if (Log.DEBUG.get()) {
                        Log.i(tag, "type = " + type);
                    }
                }
                int status = -1;
                if (result.has("status")) {
                    status = result.optInt("status");
                    if (Log.DEBUG.get()) {
                        Log.i(tag, "status = " + status);
                    }
                }
                String code = null;
                if (result.has("code")) {
                    code = result.optString("code");
                    if (Log.DEBUG.get()) {
                        Log.i(tag, "code = " + code);
                    }
                }
                if (StringUtils.isEquals(type, "error")
                     && StringUtils.isEquals(code, "item_name_in_use")
                     && status == HttpStatus.SC_CONFLICT) {
                    throw new ResponseException(1);
                }
            }
        }
        return result;
    }
    
    @Override
    public boolean copyFile(WdActivity wdActivity) throws ResponseException {
        boolean result = false;
        try {
            if (null != wdActivity && null != wdActivity.objectId && null != wdActivity.uploadPathObjectId
                && null != wdActivity.getDevice() && null != wdActivity.getDevice().deviceUserId) {
                Device device = wdActivity.getDevice();
                String objectId = wdActivity.objectId;
                String url = "";
                if (wdActivity.isFolder) {
                    url = UrlConstant.format("https://api.box.com/2.0/folders/%s/copy", objectId);
                } else {
                    url = UrlConstant.format("https://api.box.com/2.0/files/%s/copy", objectId);
                }
                JSONObject parentObject = new JSONObject();
                // Required parameter
                // The ID of the destination folder for the copy.
                parentObject.put("id", wdActivity.uploadPathObjectId);
                JSONObject paramObject = new JSONObject();
                paramObject.put("parent", parentObject);
                HttpPost postHttpRequest = new HttpPost(url);
                HttpEntity httpEntity = new StringEntity(paramObject.toString(), "UTF-8");
                postHttpRequest.setEntity(httpEntity);
                
                if (Thread.currentThread().isInterrupted()) {
                    return false;
                }
                // The entity is set before getHttpRequest adds the Authorization header. A null
                // request from an empty token makes getResponseJson return null, and the result is
                // false.
                JSONObject jsonObject = getResponseJson(getHttpRequest(postHttpRequest, device.deviceUserId), device);
                if (null == jsonObject || StringUtils.isEquals(jsonObject.optString("type"), "error")) {
                    return false;
                }
                // The parsed item is used only for the null check and the log; no local list or
                // database record is updated here.
                WdFile wdFile = parseWdFile(jsonObject, device, FileUtils.getParent(wdActivity.fullPath));
                if (Log.DEBUG.get()) {
                    Log.i(tag, "wdFile = " + wdFile);
                }
                if (null != wdFile) {
                    result = true;
                }
            }
        } catch (Exception e) {
            Log.e(tag, Log.getStackTraceString(e), e);
            throw new ResponseException(e);
        }
        return result;
    }

    @Override
    public boolean moveFile(WdActivity wdActivity) throws ResponseException {
        boolean result = false;
        try {
            if (null != wdActivity && null != wdActivity.objectId && null != wdActivity.uploadPathObjectId
                && null != wdActivity.getDevice() && null != wdActivity.getDevice().deviceUserId) {
                Device device = wdActivity.getDevice();
                String objectId = wdActivity.objectId;
                String url = "";
                
                if (wdActivity.isFolder) {
                    url = UrlConstant.format("https://api.box.com/2.0/folders/%s", objectId);
                } else {
                    url = UrlConstant.format("https://api.box.com/2.0/files/%s", objectId);
                }
                JSONObject parentObject = new JSONObject();
                // Required parameter
                // The ID of the destination folder for the move.
                parentObject.put("id", wdActivity.uploadPathObjectId);
                JSONObject paramObject = new JSONObject();
                paramObject.put("parent", parentObject);
                HttpPut postHttpRequest = new HttpPut(url);
                HttpEntity httpEntity = new StringEntity(paramObject.toString(), "UTF-8");
                postHttpRequest.setEntity(httpEntity);
                
                if (Thread.currentThread().isInterrupted()) {
                    return false;
                }
                JSONObject jsonObject = getResponseJson(getHttpRequest(postHttpRequest, device.deviceUserId), device);
                if (null == jsonObject || StringUtils.isEquals(jsonObject.optString("type"), "error")) {
                    return false;
                }
                WdFile wdFile = parseWdFile(jsonObject, device, FileUtils.getParent(wdActivity.fullPath));
                if (Log.DEBUG.get()) {
                    Log.i(tag, "wdFile = " + wdFile);
                }
                if (null != wdFile) {
                    result = true;
                }
            }
        } catch (Exception e) {
            Log.e(tag, Log.getStackTraceString(e), e);
            throw new ResponseException(e);
        }
        return result;
    }

    @Override
    public String newFolder(WdActivity wdActivity) throws ResponseException {
        String objectId = null;
        try {
            if (null != wdActivity && null != wdActivity.parentObjectId && null != wdActivity.getDevice() && null != wdActivity.getDevice().deviceUserId) {
                objectId = newFolder(wdActivity.getDevice(), wdActivity.parentObjectId, wdActivity.name);
            } else {
                Log.i(tag, "Check parameter(WdActivity) first.");
            }
        } catch (Exception e) {
            Log.e(tag, Log.getStackTraceString(e), e);
            throw new ResponseException(e);
        }
        return objectId;
    }

    @Override
    public void renameFile(WdActivity wdActivity) throws ResponseException {
        try {
            if (null != wdActivity && null != wdActivity.objectId && null != wdActivity.getDevice() && null != wdActivity.getDevice().deviceUserId) {
                Device device = wdActivity.getDevice();
                String objectId = wdActivity.objectId;

                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
                
                String url = "";
                if (wdActivity.isFolder) {
                    url = UrlConstant.format("https://api.box.com/2.0/folders/%s", objectId); 
                } else {
                    url = UrlConstant.format("https://api.box.com/2.0/files/%s", objectId);
                }
                
                HttpPut postHttpRequest = new HttpPut(url);
                JSONObject paramObject = new JSONObject();
                paramObject.put("name", wdActivity.name);
                HttpEntity httpEntity = new StringEntity(paramObject.toString(), "UTF-8");
                postHttpRequest.setEntity(httpEntity);
                
                JSONObject jsonObject = getResponseJson(getHttpRequest(postHttpRequest, device.deviceUserId), device);
                if (null == jsonObject) {
                    return;
                }
                WdFile wdFile = parseWdFile(jsonObject, device, wdActivity.fullPath);
                if (Log.DEBUG.get()) {
                    Log.i(tag, "Rename file successfully, wdFile = " + wdFile);
                }
            } else {
                Log.i(tag, "Check parameter(WdActivity) first.");
            }
        } catch (Exception e) {
            Log.e(tag, Log.getStackTraceString(e), e);
            throw new ResponseException(e);
        }
    }

    @Override
    public void deleteFile(WdActivity wdActivity) throws ResponseException {
        try {
            if (null != wdActivity && null != wdActivity.objectId && null != wdActivity.getDevice() && null != wdActivity.getDevice().deviceUserId) {
                String url = "";
                Device device = wdActivity.getDevice();
                String objectId = wdActivity.objectId;
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
                if (wdActivity.isFolder) {
                    // If the folder contains any file or directory, you must provide the query parameter recursive with the value true.
                    url = UrlConstant.format("https://api.box.com/2.0/folders/%s?recursive=true", objectId); 
                } else {
                    url = UrlConstant.format("https://api.box.com/2.0/files/%s", objectId);
                }
                                
                HttpDelete deleteHttpRequest = new HttpDelete(url);
                // If successful, this will return an empty 204 No Content response. 
                getResponseJson(getHttpRequest(deleteHttpRequest, device.deviceUserId), device);
            }
        } catch (Exception e) {
            Log.e(tag, Log.getStackTraceString(e), e);
            throw new ResponseException(e);
        }
    }

    @Override
    public String getEmailLink(WdActivity wdActivity) throws ResponseException {
        String shared_link_url = null;
        try {
            if (null != wdActivity && null != wdActivity.objectId && null != wdActivity.getDevice() && null != wdActivity.getDevice().deviceUserId) {
                Device device = wdActivity.getDevice();
                String objectId = wdActivity.objectId;
                String url = "";
                if (wdActivity.isFolder) {
                    url = UrlConstant.format("https://api.box.com/2.0/folders/%s", objectId); 
                } else {
                    url = UrlConstant.format("https://api.box.com/2.0/files/%s", objectId);
                }
                
                JSONObject paramObject = new JSONObject();
                // To create a shared link to a folder or file, set the access to open.
                paramObject.put("access", "open");
                JSONObject paramObject2 = new JSONObject();
                paramObject2.put("shared_link", paramObject);
                HttpPut postHttpRequest = new HttpPut(url);
                HttpEntity httpEntity = new StringEntity(paramObject2.toString(), "UTF-8");
                postHttpRequest.setEntity(httpEntity);
                
                JSONObject jsonObject = getResponseJson(getHttpRequest(postHttpRequest, device.deviceUserId), device);
                if (null == jsonObject) {
                    return null;
                }
                if (jsonObject.has("shared_link")) {
                    paramObject = jsonObject.optJSONObject("shared_link");
                    if (null != paramObject) {
                        if (paramObject.has("url")) {
                            shared_link_url = paramObject.optString("url");
                            if (Log.DEBUG.get()) {
                                Log.i(tag, "shared_link_url = " + shared_link_url);
                            }
                        }
                        if (paramObject.has("download_url")) {
                            String download_url = paramObject.optString("download_url");
                            if (Log.DEBUG.get()) {
                                Log.i(tag, "download_url = " + download_url);
                            }
                        }
                        // Return the shared link as soon as there is one.
                        if (null != shared_link_url) {
                            return shared_link_url;
                        }
                    }
                    if (Log.DEBUG.get()) {
                        Log.i(tag, "shared_link = " + paramObject);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(tag, Log.getStackTraceString(e), e);
            throw new ResponseException(e);
        }
        return shared_link_url;
    }
    
    /**
     * Searches the account for keyword; results are placed under wdFile.fullPath.
     */
    @Override
    public ReleasableList<WdFile> getSearchResultList(WdFile wdFile, String keyword) throws ResponseException {
        Device device = wdFile.getDevice();
        String parentPath = wdFile.fullPath;
        ReleasableList<WdFile> wdFileList = null;
        if (null == device || !mNetworkManager.hasConnectivity() || TextUtils.isEmpty(parentPath)) {
        } else {
            wdFileList = new ArrayReleasableList<WdFile>(parentPath);
            if (Thread.currentThread().isInterrupted()) {
                return null;
            }
            String url = null;
            try {
                HttpRequestBase httpRequest = null;
                String keyWordParam = URLEncoder.encode(keyword, "UTF-8");
                // limit=100 and offset=0 fetch only the first page, so at most 100 matches are
                // returned.
                url = UrlConstant.format("https://api.box.com/2.0/search?query=%s&limit=100&offset=0", keyWordParam);
                httpRequest = new HttpGet(url);
                httpRequest = getHttpRequest(httpRequest, device.deviceUserId);
                JSONObject jsonObject = getResponseJson(httpRequest,device);
                if (null == jsonObject) {
                    return null;
                }
                if(Log.DEBUG.get()) {
                }
                if (Thread.currentThread().isInterrupted()) {
                    return null;
                }
                if (jsonObject.has("entries")) {
                    JSONArray jsonContents = jsonObject.optJSONArray("entries");
                    for (int i = 0; i < jsonContents.length(); i++) {
                        if (Thread.currentThread().isInterrupted()) {
                            return null;
                        }
                        JSONObject jsonEntry = jsonContents.optJSONObject(i);
                        if (null != jsonEntry) {
                            // Each match is placed directly under the searched path whatever its
                            // real folder. Searching from /Box for a file named a.txt gives
                            // /Box/a.txt.
                            WdFile wdFileTemp = parseWdFile(jsonEntry, device, parentPath);
                            if (null != wdFileTemp) {
                                wdFileList.add(wdFileTemp);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(tag, Log.getStackTraceString(e), e);
                throw new ResponseException(e);
            }
            if (wdFileList.isEmpty() || wdFileList.size() <= 0) {
            } else {
                Log.i(tag, "wdFileList.size() = " + wdFileList.size());
            }
        }
        return wdFileList;
    }

    /*
     * Data transport method list.
     */
    @Override
    public MusicInfo getMusicInfo(WdActivity wdActivity, int selectedPosition) {
        MusicInfo musicInfo = null;
        File file = new File(mCacheManager.getDownloadDir(), wdActivity.name);
        File mp3InfoSrcFile = null;
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(file);
            downloadStream(wdActivity, outputStream, 0, 1024 * 80, null);
            outputStream.flush();
            outputStream.close();
        } catch (Exception e) {
            Log.e(tag, Log.getStackTraceString(e), e);
        }
        mp3InfoSrcFile = file;
        if (mp3InfoSrcFile != null && mp3InfoSrcFile.exists()) {
            musicInfo = MP3InfoParserTools.pareseMusicInfo(mp3InfoSrcFile, mCacheManager.getDownloadDir(), selectedPosition);
        }
        return musicInfo;
    }

    @Override
    public long downloadStream(WdActivity wdActivity, OutputStream outputStream, long startIndex, long endIndex, WdProgressBarListener listener) throws ResponseException {
        WdActivityTaskManagerImpl downloadManager = null;
        String url = UrlConstant.format("https://api.box.com/2.0/files/%s/content", wdActivity.objectId);
        BufferedInputStream bis = null;
        int count = -1;
        int currentDownloadSize = 0;
        try {
            HttpGet httpGet = new HttpGet(url);
            httpGet.setHeader("Connection", "close");
            httpGet.setHeader("Accept-Ranges", "bytes");
            httpGet.setHeader("Range", "bytes=" + startIndex + "-" + endIndex);
            HttpRequestBase httpRequest = httpGet;
            httpRequest = getHttpRequest(httpRequest, wdActivity.getDevice().deviceUserId);
            HttpResponse httpResponse = getHttpResponse(httpRequest);
            InputStream is = httpResponse.getEntity().getContent();
            bis = new BufferedInputStream(is);
            byte[] buffer = new byte[8192];
            while ((count = bis.read(buffer)) != -1) {
                outputStream.write(buffer, 0, count);
                currentDownloadSize += count;
                if (Log.DEBUG.get()) {
                    Log.i(tag, "downloadStreamAdvanced currentDownloadSize = " + currentDownloadSize);
                }
                // As in download, the running total on the activity grows with each chunk, while
                // the listener rules match download.
                wdActivity.downloadSize += count;
                if (Thread.currentThread().isInterrupted()) {
                    return wdActivity.downloadSize;
                }
                if (listener instanceof WdActivityTaskManagerImpl) {
                    downloadManager = (WdActivityTaskManagerImpl) listener;
                }
                if (null != downloadManager) {
                    if (!downloadManager.fireProgress(wdActivity, count, "Download")) {
                        Log.format(tag, ">> Cancelled[%s] downloading! <<", wdActivity);
                        throw new CancelledException(currentDownloadSize);
                    }
                } else if (null != listener) {
                    if (!listener.onProgress(wdActivity, wdActivity.downloadSize)) {
                        Log.format(tag, ">> Cancelled[%s] downloading! <<", currentDownloadSize);
                        throw new CancelledException(currentDownloadSize);
                    }
                }
            }
        } catch (CancelledException e) {
            // Unlike download, a cancellation ends normally and returns the bytes written by this
            // call.
            return e.mDownloaded;
        } catch (IOException e) {
            Log.e(tag, "IOException: " + e);
            throw new ResponseException(e);
        } catch (Exception e) {
            Log.e(tag, Log.getStackTraceString(e), e);
            throw new ResponseException(e);
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
                if (bis != null) {
                    // Close the input stream on a separate thread.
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

    @Override
    public InputStream downloadThumbnailStream(WdFile wdFile) {
        return null;
    }

    @Override
    public File downloadThumbnail(WdFile wdFile, File thumbnailFile) {
        File cachedFile = null;
        boolean isSuccess = false;
        if (null == wdFile || null == wdFile.fullPath || null == thumbnailFile) {
        } else {
            Device device = wdFile.getDevice();
            if (device == null) {
            } else {
                String mimeType = MimeTypeUtils.getMimeType(wdFile.fullPath);
                // The media check uses the type derived from the path, so a file whose name has no
                // recognised media type never reaches the network.
                if(StringUtils.isEmpty(mimeType)||!MimeTypeUtils.isMediaType(mimeType)){
                    return null;
                }
                String url = UrlConstant.format("https://api.box.com/2.0/files/%s/thumbnail.png", wdFile.objectId);
                BufferedInputStream bis = null;
                BufferedOutputStream bos = null;
                int count = -1;
                try {
                    HttpRequestBase httpRequest = new HttpGet(url);
                    httpRequest = getHttpRequest(httpRequest, device.deviceUserId);
                    HttpResponse httpResponse = getHttpResponse(httpRequest);
                    if (null != httpResponse && httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        if (!thumbnailFile.exists()) {
                            thumbnailFile.createNewFile();
                        }
                        InputStream is = httpResponse.getEntity().getContent();
                        bis = new BufferedInputStream(is);
                        bos = new BufferedOutputStream(new FileOutputStream(thumbnailFile));
                        byte[] buffer = new byte[8192];
                        while ((count = bis.read(buffer)) != -1) {
                            bos.write(buffer, 0, count);
                        }
                        isSuccess = true;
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
                        if (bis != null) {
                            // Close the input stream on a separate thread.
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
                        // Any failed attempt deletes the target, even if it existed before the
                        // call. Setting the reference to null makes the method return null.
                        if (!isSuccess) {
                            if (null != thumbnailFile) {
                                try {
                                    Log.e(tag, "get thumnailFile failed delete local cach file ");
                                    thumbnailFile.delete();
                                    thumbnailFile = null;
                                } catch (Exception e) {
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e(tag, Log.getStackTraceString(e), e);
                    }
                }
                cachedFile = thumbnailFile;
            }
        }
        return cachedFile;
    }

    @Override
    public String getConnectionMode(Device device) {

        return null;
    }

    @Override
    public Bitmap downloadThumbnail(WdFile wdFile) {
        Bitmap result = null;
        if (null == wdFile || null == wdFile.fullPath) {
        } else {
            Device device = wdFile.getDevice();
            if (device == null) {
            } else {
                String mimeType = MimeTypeUtils.getMimeType(wdFile.fullPath);
                if(StringUtils.isEmpty(mimeType)||!MimeTypeUtils.isMediaType(mimeType)){
                    return null;
                }
                String url = UrlConstant.format("https://api.box.com/2.0/files/%s/thumbnail.png", wdFile.objectId);
                try {
                    HttpRequestBase httpRequest = new HttpGet(url);
                    httpRequest = getHttpRequest(httpRequest, device.deviceUserId);
                    HttpResponse httpResponse = getHttpResponse(httpRequest);
                    if (null != httpResponse && httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        InputStream is = httpResponse.getEntity().getContent();
                        try {
                            result = BitmapFactory.decodeStream(is);
                        } finally {
                            is.close();
                        }
                    }
                } catch (IOException e) {
                    Log.e(tag, "IOException: " + e);
                } catch (Exception e) {
                    Log.e(tag, Log.getStackTraceString(e), e);
                }
            }
        }
        return result;
    }

    @Override
    public List<LocalUser> getDeviceUsers(Device device) {
        return null;
    }

    @Override
    public boolean deleteUser(Device device, String userName) {
        return false;
    }

    @Override
    public boolean addUser(Device device, String userName, String email, String firstName) {
        return false;
    }

    @Override
    public String getDeviceName(Device device) throws ResponseException {
        return null;
    }

    @Override
    public String getFirmwareVersion(Device device) {
        return null;
    }

    @Override
    public String getNewFirmwareVersion(Device device) {
        return null;
    }

    @Override
    public boolean upgradeNewFirmware(Device device, long freeSpace, WdProgressBarListener progressBarListener) throws ResponseException {
        return false;
    }

    @Override
    public FirmwareUpdate getFirmwareUpdateStatus(Device device) throws ResponseException {
        return null;
    }

    @Override
    public boolean isDeviceUpgradeFinished(Device device) throws ResponseException {
        return false;
    }

    @Override
    public void enableRemoteAccess(Device device) {

    }

    @Override
    public Device generateCloudDevice() {
        Device device = null;
        Device tempDevice = null;
        // Do not create another Box device if one is already stored locally.
        if (null != (tempDevice = mDatabaseAgent.getDeviceById("Box"))) {
        } else {
            String key = mWdFilesApplication.getResources().getString(R.string.box_api_key);
            String secret = mWdFilesApplication.getResources().getString(R.string.box_api_secret);
            DeviceType deviceType = DeviceType.generateDeviceType("Box");
            device = new Device();
            device.id = "Box";
            device.deviceType = deviceType;
            device.deviceTypeId = deviceType.id;
            device.orionDeviceId = "Box";
            device.deviceName = "Box";
            // temp set, create after connected.
            device.deviceUserId = "Box";
            // temp set, create after connected.
            device.deviceUserAuth = "Box";
            device.domainAddress = key;
            device.localAddress = secret;
            device.createdDate =  new Date().getTime();
        }
        return device;
    }

    @Override
    public String getAuthUrl() throws ResponseException {
        String url = UrlConstant.format("https://api.box.com/oauth2/authorize?response_type=code&state=authenticated&client_id=%s&redirect_uri=%s",
                mWdFilesApplication.getResources().getString(R.string.box_api_key), "https://www.vendor.example/oauth_redirect");
        return url;
    }
}
