package com.selrovik.wd2go.core.impl;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.core.DatabaseAgent;
import com.selrovik.wd2go.core.NetworkManager;
import com.selrovik.wd2go.core.OrionDeviceAgent;
import com.selrovik.wd2go.core.WdActivityManager;
import com.selrovik.wd2go.core.WdActivityTaskManager;
import com.selrovik.wd2go.http.WdHttpResponse;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.network.GoogleDriveHttpClient;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class GoogleDriveDeviceAgentImpl implements OrionDeviceAgent {

    private static final String CERTIFICATEEXCEPTION_INFO = "current time";

    private static final String TAG = Log.getTag(GoogleDriveDeviceAgentImpl.class);
    private static final int CHUNK_SIZE = 512 * 1024;
    private static final int DEFAULT_THUMBNAIL_WIDTH = 95;
    private static final int STREAMING_BUFFER_SIZE = 4 * 1024;

    // age after which the stored access_token is refreshed
    private static final int TOKEN_EXPIRED_TIME = 55 * 60 * 1000;

    private static final String UPLOAD_FILE_REST_URL = "https://www.googleapis.com/upload/drive/v2/files?uploadType=resumable";
    private static final String METADATA_CONTENT_TYPE = "application/json; charset=UTF-8";
    private static final String TOKEN_REST_URL = "https://accounts.google.com/o/oauth2/token";
    private static final String OAUTH_REST_URL = "https://accounts.google.com/o/oauth2/auth";
    private static final String ABOUT_REST_URL = "https://www.googleapis.com/drive/v2/about";
    private static final String FILE_REST_URL = "https://www.googleapis.com/drive/v2/files/";
    private static final String FILE_COPY_REST_RUL = "https://www.googleapis.com/drive/v2/files/$fileId/copy";

    private static final String FOLDER_MIMETYPE = "application/vnd.google-apps.folder";
    private static final String GSHEET_MIMETYPE = "application/vnd.google-apps.spreadsheet";
    private static final String GDOC_MIMETYPE = "application/vnd.google-apps.document";
    private static final String GDRAW_MIMETYPE = "application/vnd.google-apps.drawing";
    private static final String GSIDE_MIMETYPE = "application/vnd.google-apps.presentation";
    private static final String DEFAULT_MIMETYPE = "application/octet-stream";
    private static final String UNKONWN_MIMETYPE = "unknown";
    private static final String GSHEET_EXTTYPE = ".gsheet";
    private static final String GDOC_EXTTYPE = ".gdoc";
    private static final String GDRAW_EXTTYPE = ".gdraw";
    private static final String GSIDE_EXTTYPE = ".gslide";
    private NetworkManager mNetworkManager;
    private WdActivityManager mCacheManager;
    private DatabaseAgent mDatabaseAgent;
    private WdFilesApplication mWdFilesApplication;

    private static final int RETRY_TIMES = 3;

    // for google drive api scope
    private static final List<String> SCOPES = Arrays.asList(
            "https://www.googleapis.com/auth/drive.file ",
            "https://www.googleapis.com/auth/drive ",
            "https://www.googleapis.com/auth/userinfo.email ",
            "https://www.googleapis.com/auth/userinfo.profile");

    private GoogleDriveHttpClient normalClient;

    private GoogleDriveHttpClient httpClient;
    private GoogleDriveHttpClient thumbnailClient;

    private String root_folder_id = null;
    private ConcurrentMap<String, String> folder_IdMap = new ConcurrentHashMap<String, String>();

    @Override
    public void setNetworkManager(NetworkManager networkManager) {
        mNetworkManager = networkManager;
    }

    @Override
    public void setDownloadManager(WdActivityTaskManager downloadManager) {
    }

    @Override
    public void setCacheManager(WdActivityManager cacheManager) {
        this.mCacheManager = cacheManager;
    }

    @Override
    public void setWdFilesApplication(WdFilesApplication wdFilesApplication) {
        this.mWdFilesApplication = wdFilesApplication;
    }

    @Override
    public void setDatabaseAgent(DatabaseAgent databaseAgent) {
        this.mDatabaseAgent = databaseAgent;
    }

    @Override
    public boolean startAuthentication(Device device, WdFilesApplication app) throws ResponseException {
        boolean result = false;
        // The authorization code arrives in device.localUUID, so a null device or an empty
        // localUUID is rejected before any request is made.
        String authorization_code = device == null ? null : device.localUUID;
        if (device == null || StringUtils.isEmpty(authorization_code)) {
            throw new ResponseException(908,
                    "device is null or Authorization code should not empty!");
        }
        // The clients are created lazily, so this must run before httpClient is used below.
        buildHttpClient();
        WdHttpResponse response = null;
        try {
            if (Log.DEBUG.get()) {
                Log.d(TAG, "start exchange Authorization code for access_token");
            }
            HttpPost mPost = new HttpPost(TOKEN_REST_URL);
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("code", authorization_code));
            params.add(new BasicNameValuePair("client_id", mWdFilesApplication.getString(R.string.googledrive_app_key)));
            // OAuth 2.0 requires this redirect_uri to match the one used when the authorization
            // code was obtained.
            params.add(new BasicNameValuePair("redirect_uri", "http://localhost"));
            params.add(new BasicNameValuePair("grant_type", "authorization_code"));
            HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
            mPost.setEntity(entity);
            response = httpClient.execute(mPost, null);

            int statusCode = response.getStatusCode();
            String message = response.getSimpleString();
            if (!response.isSuccess()) {
                Log.e(TAG, "start exchange Authorization code for access_token failed. statusCode is: " + statusCode + ",message: " + message);
                throw new ResponseException(statusCode);
            } else {
                if (StringUtils.isEmpty(message)) {
                    throw new ResponseException(908, "get access_token is null");
                }
                JSONObject json = new JSONObject(message);
                // getString throws if a key is absent, so a reply without refresh_token fails the
                // whole exchange and the device is left unchanged.
                String access_token = json.getString("access_token");
                String refresh_token = json.getString("refresh_token");
                String token_type = json.getString("token_type");

                // deviceUserId holds the access token and deviceUserAuth the refresh token.
                // createdDate marks when the access token was issued, and doLogin measures the
                // token's age from it.
                device.id = "GoogleDrive";
                device.deviceTypeId = "GoogleDrive";
                device.deviceName = "Google Drive";
                device.createdDate = System.currentTimeMillis();
                device.deviceUserId = access_token;
                device.deviceUserAuth = refresh_token;

                mWdFilesApplication.getWdFileManager().updateDevice(device);
                result = true;
                if (Log.DEBUG.get()) {
                    Log.d(TAG, "obtain  access_token and refresh_token,token type:" + token_type + " successful");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "start exchange Authorization code exception: " + e);
            // This also catches the ResponseException thrown above and wraps it in a new one.
            throw new ResponseException(e);
        } finally {
            if (response != null) {
                try {
                    response.release();
                } catch (Exception e) {
                    Log.e(TAG, "release response exception: " + e.getMessage());
                }
            }
        }
        return result;
    }

    @Override
    public boolean login(Device device) throws ResponseException {
        // Connectivity is checked before the null test, so with no network this throws 668 even
        // for a null device.
        boolean hasNetWork = mNetworkManager.hasConnectivity();
        if (!hasNetWork) throw new ResponseException(668);

        boolean result = false;
        if (device == null) {
            Log.e(TAG, "device is NULL!");
        } else {
            result = doLogin(device);
        }
        return result;
    }

    /**
     * Each client is built once and then reused. Both constructor arguments are 60 * 1000 = 60,000
     * ms.
     */
    private void buildHttpClient() {
        if (httpClient == null) {
            httpClient = new GoogleDriveHttpClient(60 * 1000, 60 * 1000);
        }
        if (normalClient == null) {
            normalClient = new GoogleDriveHttpClient(60 * 1000, 60 * 1000);
        }
        if (thumbnailClient == null) {
            thumbnailClient = new GoogleDriveHttpClient(60 * 1000, 60 * 1000);
        }
    }

    private boolean doLogin(Device device) throws ResponseException {
        if (device == null) return false;

        buildHttpClient();
        WdHttpResponse response = null;

        // This is never set to false. Failures reach the caller only as exceptions, and a device
        // that is not Google Drive returns true without any request.
        boolean login_result = true;
        if (device.isGoogleDrive()) {
            long create_time = device.createdDate;
            String access_token = device.deviceUserId;
            String refresh_token = device.deviceUserAuth;
            // Both tokens must be present even when the access token is still fresh and no refresh
            // is needed.
            if (StringUtils.isEmpty(access_token) || StringUtils.isEmpty(refresh_token)) {
                Log.e(TAG, "login google drive access_token or refresh_token is null");
                throw new ResponseException(908,
                        "access_token or refresh_token is null");
            }
            // At most RETRY_TIMES (3) attempts, with no delay between them. A fresh token or a
            // successful refresh breaks out on that attempt. A failed HTTP reply or a
            // non-ResponseException error only throws on the last attempt.
            for (int i = 0; i < RETRY_TIMES; i++) {
                try {
                    long current_time = System.currentTimeMillis();
                    // For example, a token stored 56 minutes ago gives 3,360,000 ms, which is at
                    // least 3,300,000 ms, so it is refreshed. create_time is read once, before the
                    // loop.
                    if ((current_time - create_time) >= TOKEN_EXPIRED_TIME) {
                        if (Log.DEBUG.get()) {
                            Log.d(TAG, "this access_token have used 5 days may be is expired so request a new one");
                        }
                        HttpPost mPost = new HttpPost(TOKEN_REST_URL);
                        List<NameValuePair> params = new ArrayList<NameValuePair>();
                        params.add(new BasicNameValuePair("client_id", mWdFilesApplication.getString(R.string.googledrive_app_key)));
                        params.add(new BasicNameValuePair("refresh_token", refresh_token));
                        params.add(new BasicNameValuePair("grant_type", "refresh_token"));
                        HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
                        mPost.setEntity(entity);
                        response = httpClient.execute(mPost, null);
                        String message = response.getSimpleString();
                        int statusCode = response.getStatusCode();

                        if (response.isSuccess() && !StringUtils.isEmpty(message)) {
                            JSONObject commonjson = new JSONObject(message);
                            String newAccessToken = commonjson.getString("access_token");
                            String token_type = commonjson.getString("token_type");
                            if (StringUtils.isEmpty(newAccessToken)) {
                                throw new ResponseException(910);
                            } else {
                                // The age is reset to when this attempt started. The refresh token
                                // is kept as it was, because only the access token is replaced.
                                device.createdDate = current_time;
                                device.deviceUserId = newAccessToken;
                                mDatabaseAgent.update(device);
                                if (Log.DEBUG.get()) {
                                    Log.d(TAG, "obtain a new AccessToken ,token type:" + token_type);
                                }
                                break;
                            }
                        } else {
                            Log.e(TAG, "get new token faile result: " + message);
                            // Earlier failed attempts fall through and the loop tries again. Only
                            // the last one reports the HTTP status.
                            if (i >= RETRY_TIMES - 1) {
                                throw new ResponseException(statusCode);
                            }
                        }
                    } else {
                        break;
                    }
                } catch (ResponseException e) {
                    // A ResponseException, such as 910 for an empty new token, ends the loop at
                    // once without a retry.
                    throw e;
                } catch (Exception e) {
                    Log.e(TAG, "get new access_token exception: " + e);
                    if (i >= RETRY_TIMES - 1) {
                        throw new ResponseException(e);
                    }
                } finally {
                    if (response != null) {
                        try {
                            response.release();
                        } catch (Exception e) {
                            Log.e(TAG, "release response exception: " + e.getMessage());
                        }
                    }
                }
            }
        } else {
            return login_result;
        }
        if (Log.DEBUG.get()) Log.d(TAG, "GoogleDrive login result " + login_result);
        return login_result;
    }

}
