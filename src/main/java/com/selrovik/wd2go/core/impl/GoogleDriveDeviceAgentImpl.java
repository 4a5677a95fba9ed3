/*
 * Connects the app's device abstraction to the Google Drive v2 REST API, using OAuth bearer tokens
 * stored on the Device record. startAuthentication trades an authorization code for an access
 * token and a refresh token. doLogin refreshes the access token once it is older than
 * TOKEN_EXPIRED_TIME, and almost every public operation calls doLogin before sending requests
 * through httpClient with an Authorization header built from device.deviceUserId. App paths are
 * turned into Drive object ids by walking path segments from the root and searching by title, and
 * the folder ids found or created along the way are kept in folder_IdMap for uploads and folder
 * creation. Downloads write to a hidden temp file that resumes with Range requests and is then
 * moved into place; uploads open a resumable session and send 512 KiB chunks. The setters must run
 * before any other call, and the HTTP clients only exist once startAuthentication or doLogin has
 * run buildHttpClient.
 */
package com.selrovik.wd2go.core.impl;

import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.UrlConstant;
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
import com.selrovik.wd2go.core.WdProgressBarListener;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.ui.thumbs.DiskLruCache;
import com.selrovik.wd2go.util.FileUtils;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import com.selrovik.wd2go.util.MimeTypeUtils;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import org.apache.http.Header;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import com.selrovik.wd2go.model.DeviceType;
import java.net.URLEncoder;
import java.util.Date;
import org.apache.http.entity.ByteArrayEntity;
import com.selrovik.wd2go.core.ReleasableList;
import java.security.cert.CertificateException;
import javax.net.ssl.SSLException;
import java.util.StringTokenizer;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.client.methods.HttpDelete;
import com.selrovik.wd2go.model.AutoSyncResultSet;
import com.selrovik.wd2go.model.ClippedResultSet;
import com.selrovik.wd2go.model.MusicInfo;
import com.selrovik.wd2go.util.MP3InfoParserTools;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import com.selrovik.wd2go.model.LocalUser;
import java.io.OutputStream;
import com.selrovik.wd2go.model.FirmwareUpdate;

/**
 * GoogleDrive device agent implementation
 */
public class GoogleDriveDeviceAgentImpl implements OrionDeviceAgent {

    /**
     * Text searched for in the lowercased message of a CertificateException. The SSL handlers
     * below use the same literal inline to turn that failure into CERTIFICATE_INVALID instead of
     * retrying.
     */
    private static final String CERTIFICATEEXCEPTION_INFO = "current time";

    private static final String TAG = Log.getTag(GoogleDriveDeviceAgentImpl.class);
    /**
     * 512 * 1024 = 524288 bytes, the same chunk length that the private uploadFile writes as a
     * literal for its read buffer and its partial-chunk test.
     */
    private static final int CHUNK_SIZE = 512 * 1024;
    /**
     * Same value as the cap that reSizeThumbnailUrl writes as a literal when it shrinks an "=sNNN"
     * thumbnail size.
     */
    private static final int DEFAULT_THUMBNAIL_WIDTH = 95;
    /**
     * 4 * 1024 = 4096 bytes, the buffer length that downloadStream writes as a literal.
     */
    private static final int STREAMING_BUFFER_SIZE = 4 * 1024;

    // age after which the stored access_token is refreshed
    private static final int TOKEN_EXPIRED_TIME = 55 * 60 * 1000;

    /**
     * The REST addresses in this group are also written out as literals in the methods below, so a
     * changed endpoint has to be edited in both places.
     */
    private static final String UPLOAD_FILE_REST_URL = "https://www.googleapis.com/upload/drive/v2/files?uploadType=resumable";
    private static final String METADATA_CONTENT_TYPE = "application/json; charset=UTF-8";
    private static final String TOKEN_REST_URL = "https://accounts.google.com/o/oauth2/token";
    private static final String OAUTH_REST_URL = "https://accounts.google.com/o/oauth2/auth";
    private static final String ABOUT_REST_URL = "https://www.googleapis.com/drive/v2/about";
    private static final String FILE_REST_URL = "https://www.googleapis.com/drive/v2/files/";
    /**
     * The "$fileId" marker is swapped for the source object id with String.replace in copyFile.
     * That is a plain text replacement, not a regex.
     */
    private static final String FILE_COPY_REST_RUL = "https://www.googleapis.com/drive/v2/files/$fileId/copy";

    /**
     * parseFile compares item mime types with the same strings written inline: the folder type
     * sets isFolder, and the four native document types get the pseudo extensions listed below.
     */
    private static final String FOLDER_MIMETYPE = "application/vnd.google-apps.folder";
    private static final String GSHEET_MIMETYPE = "application/vnd.google-apps.spreadsheet";
    private static final String GDOC_MIMETYPE = "application/vnd.google-apps.document";
    private static final String GDRAW_MIMETYPE = "application/vnd.google-apps.drawing";
    private static final String GSIDE_MIMETYPE = "application/vnd.google-apps.presentation";
    private static final String DEFAULT_MIMETYPE = "application/octet-stream";
    private static final String UNKONWN_MIMETYPE = "unknown";
    /**
     * Suffixes that parseFile appends to native Drive documents. downloadGoogleFile reads them
     * back to choose the export format, for example ".gsheet" becomes an .xlsx export.
     */
    private static final String GSHEET_EXTTYPE = ".gsheet";
    private static final String GDOC_EXTTYPE = ".gdoc";
    private static final String GDRAW_EXTTYPE = ".gdraw";
    private static final String GSIDE_EXTTYPE = ".gslide";
    /**
     * Used for hasConnectivity checks: login throws DEVICE_OFFLINE, while listing, search and
     * save-as return early when there is no connectivity.
     */
    private NetworkManager mNetworkManager;
    /**
     * Creates the local cache and save-as files, and gives the download directory that
     * getMusicInfo writes into.
     */
    private WdActivityManager mCacheManager;
    /**
     * Persists the refreshed access token in doLogin, looks up the single Google Drive device, and
     * stores or clears save-as activity records.
     */
    private DatabaseAgent mDatabaseAgent;
    /**
     * Supplies the OAuth client id and error strings from resources, plus the file manager that
     * startAuthentication uses to store the authenticated device.
     */
    private WdFilesApplication mWdFilesApplication;

    /**
     * Maximum number of token refresh attempts in doLogin. A ResponseException ends the loop
     * early; other exceptions use up attempts.
     */
    private static final int RETRY_TIMES = 3;

    // for google drive api scope
    private static final List<String> SCOPES = Arrays.asList(
            "https://www.googleapis.com/auth/drive.file ",
            "https://www.googleapis.com/auth/drive ",
            "https://www.googleapis.com/auth/userinfo.email ",
            "https://www.googleapis.com/auth/userinfo.profile");

    private GoogleDriveHttpClient normalClient;

    /**
     * Client for every authenticated API call and for file transfers. It is created lazily by
     * buildHttpClient, so it is null until startAuthentication or doLogin has run.
     */
    private GoogleDriveHttpClient httpClient;
    /**
     * Separate client for thumbnail GETs. Those requests are sent with a null header map, so no
     * bearer token is attached.
     */
    private GoogleDriveHttpClient thumbnailClient;

    /**
     * Drive root folder id. It is only assigned in getRootFolderId and, once set, is returned from
     * that field without another request for as long as this agent instance lives.
     */
    private String root_folder_id = null;
    /**
     * Folder ids found while walking a path, keyed by the path built with
     * FileUtils.buildGoogleDriveFullPath; concurrent because lookups may run on several threads.
     * Maps a folder path to its Drive object id. It is filled whenever a folder is found or
     * created while a path is being resolved.
     * Folder path to Drive object id. Keys are stored without a trailing slash.
     */
    private ConcurrentMap<String, String> folder_IdMap = new ConcurrentHashMap<String, String>();

    @Override
    public void setNetworkManager(NetworkManager networkManager) {
        mNetworkManager = networkManager;
    }

    /**
     * The task manager is not stored. Progress goes through the listener passed to each transfer,
     * which is cast to WdActivityTaskManagerImpl when it is one.
     */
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
        // The one-time authorization code arrives in device.localUUID. A null device or an empty
        // code fails before any network request.
        String authorization_code = device == null ? null : device.localUUID;
        if (device == null || StringUtils.isEmpty(authorization_code)) {
            throw new ResponseException(GlobalConstant.StatusCodeConstant.ILLEGAL_STATE,
                    "device is null or Authorization code should not empty!");
        }
        // On a first sign-in no client exists yet, so the clients are created here before the
        // token request.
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
            // The redirect value must match the one getAuthUrl sent when the code was issued, or
            // the token endpoint rejects the exchange.
            params.add(new BasicNameValuePair("redirect_uri", "http://localhost"));
            params.add(new BasicNameValuePair("grant_type", "authorization_code"));
            HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
            mPost.setEntity(entity);
            response = httpClient.execute(mPost, null);

            int statusCode = response.getStatusCode();
            String message = response.getSimpleString();
            // The ResponseException thrown on a failed status is caught by the generic catch below
            // and wrapped once more. The caller therefore receives a ResponseException whose cause
            // carries the status code.
            if (!response.isSuccess()) {
                Log.e(TAG, "start exchange Authorization code for access_token failed. statusCode is: " + statusCode + ",message: " + message);
                throw new ResponseException(statusCode);
            } else {
                if (StringUtils.isEmpty(message)) {
                    throw new ResponseException(GlobalConstant.StatusCodeConstant.ILLEGAL_STATE, "get access_token is null");
                }
                // getString throws when a key is missing, including a missing refresh_token, and
                // that JSONException is also turned into a ResponseException by the catch.
                JSONObject json = new JSONObject(message);
                String access_token = json.getString("access_token");
                String refresh_token = json.getString("refresh_token");
                String token_type = json.getString("token_type");

                // The device record is reused as token storage: deviceUserId holds the access
                // token, deviceUserAuth the refresh token, and createdDate the issue time in
                // milliseconds, which doLogin compares with TOKEN_EXPIRED_TIME.
                device.id = "GoogleDrive";
                device.deviceTypeId = "GoogleDrive";
                device.deviceName = "Google Drive";
                device.createdDate = System.currentTimeMillis();
                device.deviceUserId = access_token;
                device.deviceUserAuth = refresh_token;

                // The updated device is saved through the file manager before success is reported.
                // A failure there is caught below, so result stays false and an exception is
                // thrown instead.
                mWdFilesApplication.getWdFileManager().updateDevice(device);
                result = true;
                if (Log.DEBUG.get()) {
                    Log.d(TAG, "obtain  access_token and refresh_token,token type:" + token_type + " successful");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "start exchange Authorization code exception: " + e);
            throw new ResponseException(e);
        } finally {
            // The response is released in finally so the connection is returned on success,
            // failure and JSON errors alike.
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
        // Connectivity is checked before the device, so an offline call fails with DEVICE_OFFLINE
        // even when the device is null.
        boolean hasNetWork = mNetworkManager.hasConnectivity();
        if (!hasNetWork) throw new ResponseException(GlobalConstant.StatusCodeConstant.DEVICE_OFFLINE);

        boolean result = false;
        if (device == null) {
            Log.e(TAG, "device is NULL!");
        } else {
            // For a non-null device the result comes from doLogin. That method returns true or
            // throws, so false here only means a null device.
            result = doLogin(device);
        }
        return result;
    }

    /**
     * Creates each of the three clients once, each with 60 000 ms passed as both constructor
     * arguments. Later calls leave existing clients unchanged.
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
        // Callers treat false as "do nothing": downloadFile returns -1, getFileList returns null,
        // and so on.
        if (device == null) return false;

        buildHttpClient();
        WdHttpResponse response = null;

        boolean login_result = true;
        // Devices that are not Google Drive skip token handling and report success without any
        // request.
        if (device.isGoogleDrive()) {
            long create_time = device.createdDate;
            String access_token = device.deviceUserId;
            String refresh_token = device.deviceUserAuth;
            // Both tokens must already be stored by startAuthentication; otherwise the call ends
            // with ILLEGAL_STATE and no request is made.
            if (StringUtils.isEmpty(access_token) || StringUtils.isEmpty(refresh_token)) {
                Log.e(TAG, "login google drive access_token or refresh_token is null");
                throw new ResponseException(GlobalConstant.StatusCodeConstant.ILLEGAL_STATE,
                        "access_token or refresh_token is null");
            }
            // Each pass either ends the loop with break (token still fresh, or refreshed) or
            // retries after a failure. The third failed pass throws.
            for (int i = 0; i < RETRY_TIMES; i++) {
                try {
                    long current_time = System.currentTimeMillis();
                    // Example: TOKEN_EXPIRED_TIME is 55*60*1000 = 3 300 000 ms. A token issued 1
                    // 800 000 ms ago is kept and the loop breaks; one issued 3 360 000 ms ago is
                    // refreshed. A createdDate stored in seconds, as generateCloudDevice writes
                    // it, is far below the current milliseconds and always triggers a refresh.
                    if ((current_time - create_time) >= TOKEN_EXPIRED_TIME) {
                        if (Log.DEBUG.get()) {
                            Log.d(TAG, "this access_token have used 5 days may be is expired so request a new one");
                        }
                        HttpPost mPost = new HttpPost(TOKEN_REST_URL);
                        List<NameValuePair> params = new ArrayList<NameValuePair>();
                        params.add(new BasicNameValuePair("client_id", mWdFilesApplication.getString(R.string.googledrive_app_key)));
                        // The refresh grant sends only the client id and the stored refresh token.
                        // The refresh token itself is kept unchanged on the device.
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
                                // An empty token in a successful reply becomes
                                // ACCESS_TOKEN_EXPIRED. Because it is a ResponseException, the
                                // catch below rethrows it without another attempt.
                                throw new ResponseException(GlobalConstant.StatusCodeConstant.ACCESS_TOKEN_EXPIRED);
                            } else {
                                // The in-memory device is updated and persisted. Later
                                // Authorization headers built by the caller from
                                // device.deviceUserId then carry the new token, and the next login
                                // measures age from current_time.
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
                            // A failed status or empty body retries while attempts remain; on the
                            // third failure the status code is thrown.
                            if (i >= RETRY_TIMES - 1) {
                                throw new ResponseException(statusCode);
                            }
                        }
                    } else {
                        break;
                    }
                } catch (ResponseException e) {
                    // Only non-ResponseException errors, such as I/O or JSON failures, are
                    // retried; API-level errors leave at once.
                    throw e;
                } catch (Exception e) {
                    Log.e(TAG, "get new access_token exception: " + e);
                    if (i >= RETRY_TIMES - 1) {
                        throw new ResponseException(e);
                    }
                } finally {
                    // The response from the pass is released in every case, including the break
                    // and throw paths.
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
        // login_result is never set to false, so this method returns true or throws for any
        // non-null device.
        if (Log.DEBUG.get()) Log.d(TAG, "GoogleDrive login result " + login_result);
        return login_result;
    }

    @Override
    public long downloadFile(WdActivity download, WdProgressBarListener listener) throws ResponseException {
      try {
        Device device = download.getDevice();

        // doLogin returns false only for a null device. That case gives -1 here without touching
        // the file system.
        if ( !doLogin(device) ) {
            return -1;
        }

        File target = download.getDownloadedFile();
        
        try {
        	// exists is ok.
            if(!target.getParentFile().exists() ){
            	target.getParentFile().mkdirs();
            }
        } catch (Exception e) {
        	Log.e(TAG, "createParentDir exception ", e);
        }
        
        // The temp file sits next to the target with a leading dot, for example a.jpg downloads
        // into .a.jpg, so the final renameTo stays within one directory.
        File tempDownloadFile = new File(target.getParentFile(), "." + target.getName());

        // Native Drive documents skip the temp file, because downloadGoogleFile writes the
        // exported file directly under its converted name.
        if ( !FileUtils.isGoogleDocType(download.fullPath) ) {
        	try {
        		if(!tempDownloadFile.exists()){
        			tempDownloadFile.createNewFile();
        		}
			} catch (IOException e) {
				Log.e(TAG,"create TempFile exception ", e);
				throw new ResponseException(e);
			}
        }
        
        String objectId = download.objectId;
        WdActivityTaskManagerImpl downloadManager = null;
        // The task manager receives byte deltas through fireProgress, while any other listener
        // receives the running total through onProgress.
        if ( listener instanceof WdActivityTaskManagerImpl ) {
        	downloadManager = (WdActivityTaskManagerImpl)listener;
        }
        // A download whose recorded size, recorded progress and temp file length all match returns
        // without any request. Native documents fall through and are exported again.
        if ( download.size == download.downloadSize 
        		&& tempDownloadFile.exists() 
        		&& tempDownloadFile.length() == download.size ) { // already downloaded
            if ( !FileUtils.isGoogleDocType(download.fullPath) ) {
                return download.size;
            }
        } else if( download.downloadSize > download.size){
        	// More than the file size was recorded: keep it only if the temp file matches, otherwise start over
        	if(tempDownloadFile.exists()){
        		// Example: size 1000 with downloadSize 1200 and a temp file of 1000 bytes counts
        		// as complete; a temp file of 700 bytes resets progress to 0, so the whole file is
        		// fetched again.
        		if(tempDownloadFile.length() == download.size){
        			download.downloadSize = download.size;
        			return download.size;
        		}else{
        			download.downloadSize = 0;
        		}
        	}else{
        		download.downloadSize = 0;
        	}
        }

        WdHttpResponse response = null;
        // Starts as the recorded size but is replaced at the metadata step by the server's
        // fileSize, which sets the Range end.
        long size = download.size;
        // Resume offset: bytes already in the temp file, written again from this position.
        long byteread = download.downloadSize;
        boolean isSuccess = true;
        RandomAccessFile raf = null;

        InputStream is = null;
        // 16 << 10 = 16384 bytes read per loop pass.
        int bufferSize = 16 << 10;
        byte[] buff = new byte[bufferSize];
        // Starts empty, so the metadata request below always runs to obtain the current
        // downloadUrl.
        String downloadUrl = "";
        if(Log.DEBUG.get()){
        	Log.d(TAG, "start download GoogleDrive file " + download);
        }
        try {
        	Map<String,String> header = new HashMap<String, String>();
        	
        	// Without a stored object id the file is resolved through getFile, which may walk the
        	// path segment by segment.
        	if ( objectId == null ) {
            	WdFile file = getFile(download.getWdFile());
            	objectId = file.objectId;
        	}
            if ( StringUtils.isEmpty(downloadUrl) ) {
            	if(Log.DEBUG.get()){
            		Log.d(TAG, "get download url for " + download);
            	}

            	// Metadata request for the object. Its body supplies fileSize, downloadUrl and,
            	// for native documents, exportLinks.
            	HttpGet method = new HttpGet("https://www.googleapis.com/drive/v2/files/" + objectId);
                header.put("Authorization", "Bearer " + device.deviceUserId);
                response = httpClient.execute(method,header);
                String result = response.getSimpleString();
                if( !response.isSuccess() ){
                	Log.e(TAG,"get download file "+download.fullPath + ","+download.objectId+" downloadurl failed :" + result);
                	throw new ResponseException(response.getStatusCode());
                }
                // The body string has already been read, so the metadata response is released
                // before the same variable is reused for the content request.
                try {
                	response.release();
                }catch (Exception e) {
                	Log.e(TAG,"release response exception");
                }
                if (StringUtils.isEmpty(result) ){
                	Log.e(TAG,"get download file "+download.fullPath + ","+download.objectId+" get download file info empty ");
                	throw new ResponseException(HttpStatus.SC_NOT_FOUND);
                }
                JSONObject obj = new JSONObject(result);
                // optLong yields 0 when fileSize is absent, and optString yields an empty string
                // when downloadUrl is absent, which fails just below for ordinary files.
                size = obj.optLong("fileSize");
                downloadUrl = obj.optString("downloadUrl");
                
                // Native documents have no direct content link and are exported instead; that
                // method writes its own file and returns its length.
                if( FileUtils.isGoogleDocType(download.fullPath) ) {
                	return downloadGoogleFile(download, listener, downloadManager, obj);
                }else{
                	
                	if(StringUtils.isEmpty(downloadUrl)){
                		Log.e(TAG,"get download file "+download.fullPath + ","+download.objectId+" downloadurl empty ");
                		throw new ResponseException(GlobalConstant.StatusCodeConstant.ILLEGAL_STATE, "donwload url is empty");
                	}
                }
            }
            
            HttpGet method = new HttpGet(downloadUrl);
            // The Range end is inclusive. Example: byteread 1048576 and size 5000000 give
            // "bytes=1048576-4999999", the remaining 3 951 424 bytes.
            String range = "bytes=" + byteread + "-" + (size - 1);
            if(Log.DEBUG.get()){
            	Log.d(TAG, "download file url= " + downloadUrl + "+download Range: " + range);
            }
            // The header map is reused, so it is cleared and the token added again before the
            // Range header.
            header.clear();
            header.put("Authorization", "Bearer " + device.deviceUserId);
            header.put("Range", range);
            response = httpClient.execute(method,header);
            
            if( !response.isSuccess() ){
            	Log.e(TAG,"download file failed, result " + response.getSimpleString());
            	throw new ResponseException(response.getStatusCode());
            }

            // Mode "rw" does not truncate, so bytes already on disk stay and writing resumes at
            // byteread after the seek.
            raf = new RandomAccessFile(tempDownloadFile, "rw");
            is = response.getInputStream();
                
            int read = 0;
            raf.seek(byteread);
            // Reads until end of stream. downloadSize and byteread grow by the same amount, so the
            // activity keeps the resume point if the loop stops early.
            while (byteread <= size && (read = is.read(buff)) != -1) {
	            raf.write(buff, 0, read);
	            download.downloadSize += read;
	            byteread += read;
	            if (downloadManager != null) {
	            	// fireProgress returning false means the task was cancelled. The loop stops
	            	// with isSuccess false, and the partial temp file stays for a later resume.
	            	boolean continueDownload = downloadManager.fireProgress(download, read, "Download");
	            	if(Log.DEBUG.get()){
	            		Log.d(TAG, "progress downloading file " + download.name + " downloaded percent : "+computePrecentCompleted( download.size,download.downloadSize) + "%");
	            	}
	            	if (!continueDownload) {
	            		isSuccess = false;
						Log.format(TAG, ">> Cancelled[%s] downloading! <<",
								download);
						break;
	            	}
	            }else if(listener != null){
	            		// A plain listener is told the cumulative byte count and cancels the same
	            		// way by returning false.
	            		boolean continueDownload = listener.onProgress(download, download.downloadSize);
	            		if(Log.DEBUG.get()){
	            			Log.d(TAG, "downloading file " + download.name + " downloaded percent : "+computePrecentCompleted( download.size,download.downloadSize) + "%");
	            		}
	            		if(!continueDownload){
	            			Log.format(TAG, ">> Cancelled[%s] downloading! <<", read);
		            		isSuccess = false;
		            		break;
	            		}
	            }
            }            
            
            // Runs only when the loop was not cancelled. An unknown size (0) takes the downloaded
            // byte count.
            if (isSuccess) {
            	if (download.size == 0) {
            		download.size = download.downloadSize;
            	}
            	// Report the remaining bytes so the progress reaches the full size
            	long remaining = download.size - download.downloadSize;
            	// Example: size 1000 and downloadSize 990 report 10 more bytes; downloadSize 1010
            	// reports 0. downloadSize is then pinned to size either way.
            	if (remaining < 0) {
            		remaining = 0;
            	}
            	download.downloadSize = download.size;
            	// When the listener is the task manager, both this call and the onProgress below
            	// reach the same object.
            	if (downloadManager != null) {
            		downloadManager.fireProgress(download, remaining, "Download");
            	}
            	if (listener != null) {
            		listener.onProgress(download, download.downloadSize);
            	}
            }
            
        } catch (FileNotFoundException ex) {
        	Log.e(TAG, "download file " + download.name + " exception ", ex);
        	throw new ResponseException(ex);
        }catch (SocketTimeoutException e) {
        	Log.e(TAG, "download file " + download.name + " exception ", e);
        	throw new ResponseException(e);
        }catch (SocketException e) {
        	Log.e(TAG, "download file " + download.name + " exception ", e);
        	throw new ResponseException(e);
        } catch (Exception e) {
            Log.e(TAG, "download file " + download.name + " exception ", e);
            throw new ResponseException(e);
        }finally {
        	// The RandomAccessFile is closed before the rename further down, so every written byte
        	// is in the file when it is moved.
        	if (raf != null) {
				try {
					raf.close();
				} catch (IOException e) {
				}
			}
        	
            if (response != null) {
				try {
					response.release();
				} catch (Exception e) {
					Log.e(TAG,"release response exception "+e.getMessage());
				}
            }
            
			// The network stream is closed on its own thread so a slow close does not hold up this
			// finally block.
			if (is != null) {
				final InputStream in = is;
				new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							in.close();
							if(Log.DEBUG.get()){
							       Log.d(TAG, "close download stream");
							}
						} catch (IOException e) {
						}

					}
				}).start();
			}
			
			// Only a complete, non-cancelled download with a device id and path goes on to
			// thumbnail caching and the final move.
			if(isSuccess && download.downloadSize == download.size && download.deviceId != null && download.fullPath != null ) {
				// Strips the name from the end of fullPath to get the folder part; its md5 names
				// the thumbnail cache folder for this device.
				String cacheFolder = download.fullPath.substring(0, download.fullPath.length() - download.name.length());
        	    File thumbFolder = DiskLruCache.getDiskCacheDir(mWdFilesApplication, download.deviceId, StringUtils.md5(cacheFolder));
        	    if(!thumbFolder.exists()){
        	    	thumbFolder.mkdirs();
        	    }
        	    if(thumbFolder.isDirectory() && thumbFolder.canWrite() && thumbFolder != null) {
        	    File thumb = new File(thumbFolder,download.name);
        	    
        	    // A thumbnail is fetched only when none exists yet, so repeated downloads in one
        	    // folder reuse cached images.
        	    if(!thumb.exists() || !thumb.isFile()) {
        	    	WdFile wdFile = download.getWdFile();
        		    downloadThumbnail(wdFile, thumb);
        	    }
            }
        	
              // Still inside finally but gated by the success check, so a failed or cancelled
              // transfer leaves the hidden temp file in place for a resume.
              if(!FileUtils.isGoogleDocType(download.fullPath)) {
                updateDownloadFile(download, tempDownloadFile);
              }
        	}
        }
        // After success this equals the file size; after a cancellation it is the number of bytes
        // stored so far.
        return download.downloadSize;
      } catch (Throwable undeclared) {
        throw undeclared;
      }
    }

	/**
	 * Moves a finished temp file into its final place. A missing target is simply replaced, a
	 * Download activity may overwrite an existing cover-art image, and other activities either
	 * discard the temp file when the end bytes match or move the old file aside.
	 */
	private void updateDownloadFile(WdActivity activity, File data)	{
		if (activity != null && data != null && data.exists()) {
			File downlodFile = activity.getDownloadedFile();
			// Target absent: a rename is tried first, and a copy is used when rename fails, for
			// example across file systems. The temp file is deleted afterwards.
			if (downlodFile != null && !downlodFile.exists()) {
				if (data.renameTo(downlodFile)) {
					if (Log.DEBUG.get())
						Log.d(TAG, "download file successful rename "
								+ data.getName() + " to " + downlodFile.getName());
				} else {
					if (Log.DEBUG.get())
						Log.d(TAG, "download file successful rename "
								+ data.getName() + " failed");
					FileUtils.copyTo(data, downlodFile, new AtomicBoolean(true));
				}
				data.delete();
			} else { // the usage handle cover art for thumbnail/preview
				try {
					if (StringUtils.isEquals("Download", activity.activityType)) {
						if (MimeTypeUtils.isCoverArtPhotoImage(activity.getDevice(), activity.fullPath) && !activity.istranscodeImage) {
							// The existing file is deleted first because renameTo onto an existing
							// file is not reliable on every file system.
							downlodFile.delete();

							if (data.renameTo(downlodFile)) {
								if (Log.DEBUG.get())
									Log.d(TAG, "download HDImage file successful rename " + 
												data.getName() + " to " + downlodFile.getName());
							} 
							else {
								if (Log.DEBUG.get())
									Log.w(TAG, "download HDImage file successful rename " + data.getName() + " failed");
								FileUtils.copyTo(data, downlodFile, new AtomicBoolean(true));
							}
							data.delete();
						}

						return;
					}
				} catch (Exception e) {
					Log.e(TAG, "download HDImage finished exception ", e);
				}

				RandomAccessFile downRaf = null;
				RandomAccessFile rawDownLoadRaf = null;
				try {
					// same size: compare the last bytes to tell whether the files are identical
					if (downlodFile.length() == data.length()) {
						// Example: two 2000-byte files are compared on bytes 1488 to 1999; files
						// under 512 bytes are compared whole. Matching bytes count as the same
						// file, and the temp copy is dropped.
						downRaf = new RandomAccessFile(data, "r");
						rawDownLoadRaf = new RandomAccessFile(downlodFile, "r");
						int compareBtetsLength = 512;
						long postion = 0l;
						byte[] datas1 = null;
						byte[] datas2 = null;
						if (downlodFile.length() < 512) {
							postion = 0;
							datas1 = new byte[(int) downlodFile.length()];
							datas2 = new byte[(int) downlodFile.length()];
							compareBtetsLength = datas1.length;
						} else {
							postion = downlodFile.length() - 512;
							datas1 = new byte[512];
							datas2 = new byte[512];
						}
						downRaf.seek(postion);
						downRaf.read(datas1, 0, compareBtetsLength);

						rawDownLoadRaf.seek(postion);
						rawDownLoadRaf.read(datas2, 0, compareBtetsLength);
						if (FileUtils.compareByteArray(datas1, datas2)) {
							data.delete();
							return;
						}
					}

					if (Log.DEBUG.get())
						Log.d(TAG, "downloadFile exist then rename it ");
					// A different file with the same name is kept by renaming it to "<current
					// millis>_<name>", for example 1234_report.pdf, before the new data takes its
					// place.
					File directory = downlodFile.getParentFile();
					File reNameFile = new File(directory,
							System.currentTimeMillis() + "_"
									+ downlodFile.getName());
					// If the old file cannot be renamed aside, nothing is moved and the temp file
					// is left where it is.
					if (downlodFile.renameTo(reNameFile)) {
						if (data.renameTo(downlodFile)) {
							if (Log.DEBUG.get())
								Log.d(TAG, "download file successful rename "
										+ data.getName() + " to "
										+ downlodFile.getName());
						} else {
							if (Log.DEBUG.get())
								Log.d(TAG, "download file successful rename "
										+ data.getName() + " failed");
							FileUtils.copyTo(data, downlodFile,
									new AtomicBoolean(true));
						}
						data.delete();
					}
				} catch (Exception e) {
					Log.e(TAG, "download file successful rename exception ", e);
				} finally {
					// Both read handles are closed whatever happened above, including the early
					// returns.
					if (downRaf != null) {
						try {
							downRaf.close();
						} catch (IOException e) {
						}
					}
					if (rawDownLoadRaf != null) {
						try {
							rawDownLoadRaf.close();
						} catch (IOException e) {
						}
					}
				}
			}
		}
	}

	/**
	 * Exports a native Drive document to an ordinary format through the exportLinks map in the
	 * metadata. It writes the export next to the target under a converted name and repoints the
	 * activity at that file.
	 */
	private long downloadGoogleFile(WdActivity activity,
			WdProgressBarListener progressListener,
			WdActivityTaskManagerImpl activitTaskManager, JSONObject fileObj)
			throws ResponseException {
		long downloadSize = 0;
		try {

			// optString returns an empty string when exportLinks is missing, and the JSONObject
			// constructor then throws, which ends as a ResponseException.
			String exportLinks = fileObj.optString("exportLinks");
			JSONObject jsonExportLinks = new JSONObject(exportLinks);

			File dlFile = activity.getDownloadedFile();

			String name = dlFile.getPath();
			String newPath = name;

			// The pseudo extension added by parseFile is read back in lowercase to choose the
			// export mime type.
			String extension = FileUtils.getExtName(
					activity.getDownloadedFile().getPath()).toLowerCase(
					Locale.getDefault());

			// PDF is the default for any extension not listed below.
			String docsExtensionType = "application/pdf";

			// Mapping: gdoc to .docx, gsheet to .xlsx, gslide to .pdf, gdraw to .jpeg. The regex
			// is anchored at the end, so "/cache/Notes.gdoc" becomes "/cache/Notes.docx" and an
			// earlier ".gdoc" in the path is left alone.
			if ("gdoc".equalsIgnoreCase(extension)) {
				docsExtensionType = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
				newPath = name.replaceAll("\\.gdoc$",
						".docx");
			} else if ("gsheet"
					.equalsIgnoreCase(extension)) {
				docsExtensionType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
				newPath = name.replaceAll("\\.gsheet$",
						".xlsx");
			} else if ("gslide"
					.equalsIgnoreCase(extension)) {
				docsExtensionType = "application/pdf";
				newPath = name.replaceAll("\\.gslide$",
						".pdf");
			} else if ("gdraw"
					.equalsIgnoreCase(extension)) {
				docsExtensionType = "image/jpeg";
				newPath = name.replaceAll("\\.gdraw$",
						".jpeg");
			}

			// The keys are compared without regard to case, but the link is read with the exact
			// mime string. URL stays null when no key matches.
			Iterator<String> nameItr = jsonExportLinks.keys();
			String URL = null;
			while (nameItr.hasNext()) {
				if (nameItr.next().equalsIgnoreCase(docsExtensionType)) {
					URL = jsonExportLinks.getString(docsExtensionType);
					break;
				}
			}

		    Map<String, String> reqHeaders = new HashMap<String, String>();
			final Device device = activity.getDevice();
			final HttpGet get = new HttpGet(URL);
														
			if (Log.DEBUG.get()) Log.d(TAG, "download google gdoc file url= " + URL);
			reqHeaders.put("Authorization", "Bearer " + device.deviceUserId);
			final WdHttpResponse response = httpClient.execute(get, reqHeaders);
			if (response.isSuccess() == false) {
				Log.e(TAG, "download google gdoc file failed, result "
						+ response.getSimpleString());
				throw new ResponseException(response.getStatusCode());
			}
			File newFile = new File(newPath);
			// setLength(0) below truncates any earlier export with the same name before the new
			// bytes are written.
			RandomAccessFile tmpFile = new RandomAccessFile(newFile, "rw");
			final InputStream is = response.getInputStream();
			try {
				tmpFile.setLength(0);
				byte[] bytes = new byte[16 * 1024];
				int got = 0;
				while ((got = is.read(bytes)) != -1) {
					tmpFile.write(bytes, 0, got);
				}

				// The activity now points at the converted file, and both sizes equal its length,
				// so callers see a finished download.
				activity.setDownloadedFile(newFile);

				activity.size = newFile.length();
				activity.downloadSize = newFile.length();

			} finally {
				if (tmpFile != null) {
					try {
						tmpFile.close();
					} catch (IOException e) {}
				}
				if (response != null) {
					try {
						response.release();
					} catch (Exception ex) {
						Log.e(TAG, "release response exception "
								+ ex.getMessage());
					}
				}
				if (is != null) {
					final InputStream inputStrem = is;

					// The stream is closed on a separate thread so this finally does not wait on
					// the network.
					new Thread(new Runnable() {

						@Override
						public void run() {
							try {
								inputStrem.close();
								if (Log.DEBUG.get()) Log.d(TAG, "close download stream");
							} catch (IOException e) {
							}
						}
					}).start();
				}
			}

			if (activitTaskManager != null) {
				// No byte deltas were reported during the export, so the task manager gets a zero
				// delta to mark completion, and the listener gets the full length.
				activitTaskManager.fireProgress(activity, 0L, "Download");
			}
			if (progressListener != null) {
				progressListener.onProgress(activity, activity.downloadSize);
			}
			// Read again from disk, so the return value is the exported length, not any server
			// fileSize.
			downloadSize = newFile.length();
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			throw new ResponseException(e);
		}
		return downloadSize;
	}

	@Override
	public boolean uploadFile(WdActivity activity, WdProgressBarListener progressListener)
			throws ResponseException {
		 
		boolean determined = false;
		final Device device = activity.getUploadDevice();
		// doLogin returns false only for a null device, which makes the upload report false
		// without a request.
		if (doLogin(device) == false) {
			determined = false;			
		} 
		else {
		  // The folder part of the destination. Example: uploadPath "/Music/Album/song.mp3" with
		  // name "song.mp3" gives "/Music/Album/".
		  String uploadSubPath = activity.uploadPath.substring(0, activity.uploadPath.length() - activity.name.length());
		  String uploadPathId = activity.uploadPathObjectId;

		  if (Log.DEBUG.get()) 
		    Log.d(TAG, "start upload file: " + activity + ",,uploadPathId: "+ activity.uploadPathObjectId + ",upload to :" + uploadSubPath);

		  // The parent id must be resolved when none is stored, or when the upload is not at the
		  // top level under a "root" parent. The cached folder ids are tried first, then
		  // createNewFolderForUpload finds or creates each segment.
		  if (StringUtils.isEmpty(uploadPathId)
		  			|| (
		  				   !StringUtils.isEquals(activity.parentId, "root") 
		  				&& !uploadSubPath.equals("/")
		  			   )
		     ) 
		  {
		     uploadPathId = findCachedObjectId(uploadSubPath);
		     if (StringUtils.isEmpty(uploadPathId)) {
			        uploadPathId = this.createNewFolderForUpload(activity);
			        if (!StringUtils.isEmpty(uploadPathId))
			        	activity.uploadPathObjectId = uploadPathId;
			 } 
			 else 
			        activity.uploadPathObjectId = uploadPathId;
		  }

		  // Without a parent folder id nothing is sent and the upload reports false.
		  if (StringUtils.isEmpty(activity.uploadPathObjectId)) {
		   	   determined = false;
		  } 
		  else {
		  	    // The local source is the activity's downloaded-file path; its length is the byte
		  	    // count the server must end up holding.
		  	    File downFile = activity.getDownloadedFile();
		   		Long downFileLength = downFile.length();
		   		if (downFile != null	 && downFile.exists()) {

		     		WdActivityTaskManagerImpl activitTaskManager = null;
			 		if (progressListener instanceof WdActivityTaskManagerImpl) 
			       		activitTaskManager = (WdActivityTaskManagerImpl) progressListener;
			
			 		// A non-empty upload already counted as complete returns true without
			 		// contacting the server.
			 		if (activity.uploadSize == activity.size && activity.size != 0) {
			    		determined = true;
			 		} 
			 		else if (activity.size == activity.downloadSize && activity.size == 0) {
			   			determined = uploadEmptyFile(activity, 0, progressListener);
			 		} 
			 		else {
			  			long offSet = 0l;
			  			String upload_url = activity.upload_url;
			 			// Earlier progress means a session may exist. Its stored URL is asked how
			 			// much it holds, and an answer equal to the local length finishes at once.
			 			if (activity.uploadSize != 0) {
			     		  if (!StringUtils.isEmpty(upload_url)) {
					       try {     
					            offSet = this.getUploadedRange(upload_url, activity);
					            if (offSet == downFileLength) {
					            	activity.uploadSize = activity.size;
					            	determined = true;
					            	return determined;
					            }
					            else
					            	activity.uploadSize = offSet;
					       } 
					       catch (ResponseException e) {
							   // the uploaded range could not be queried: restart the upload from the beginning
							   upload_url = getUploadUrl(activity, false);
							   // The new session starts from byte 0 because offSet is still 0, and
							   // the progress already shown is withdrawn with a negative delta,
							   // for example fireProgress(-1048576) after 1 MiB.
							   activity.upload_url = upload_url;

							   long reductUpload = activity.uploadSize;
							   activity.uploadSize = 0;
									
							   if (reductUpload != 0 && activitTaskManager != null) {
								  activitTaskManager.fireProgress(activity, -reductUpload, "Upload");
								  Log.e(TAG, "reset clipped upload " + reductUpload);
							   }
					        }
					     } 
					     else {
						   // Progress exists but no session URL was kept, so a new session starts
						   // from 0 and the progress shown is rolled back the same way.
						   Log.d(TAG, "resumable session URI is null  just upload file from begin");
						   upload_url = getUploadUrl(activity, false);
						   activity.upload_url = upload_url;
						   long reductUpload = activity.uploadSize;
						   activity.uploadSize = 0;

						   if (reductUpload != 0 && activitTaskManager != null) {
							activitTaskManager.fireProgress(activity, -reductUpload, "Upload");
							Log.e(TAG, "reset clipped upload " + reductUpload);
						  }
					      }
					} 
					else {
				      // First attempt: the session URL is kept on the activity so a later resume
				      // can query it.
				      upload_url = getUploadUrl(activity, false);
				      activity.upload_url = upload_url;
					}
											
					// Hands over to the private chunk sender, which overloads this name with a
					// long offset parameter.
					determined = uploadFile(activity, offSet, progressListener);
		      	  }
		   	  } 
		  	  else 
			   determined = false; 
		  }
		}
		return determined;
	}


	/**
	 * Requests a resumable upload session URL, retrying on socket errors and server errors.
	 */
	private String getUploadUrl(WdActivity uploadActivity, boolean update) throws ResponseException {
		WdHttpResponse response = null;
		String upload_url = null;
		String mimeType = null;
		int retry_times = 0;
		// Local file length, declared to the session as X-Upload-Content-Length.
		long fileSize = uploadActivity.getDownloadedFile().length();
		final int MAX_RETRY_TIMES = 3;
		// Each pass returns the session URL or throws, or counts one retry. Three passes is the
		// ceiling.
		while(retry_times < MAX_RETRY_TIMES){
			try{
				//init upload url
				mimeType = MimeTypeUtils.getMimeType(uploadActivity.fullPath);
				if(StringUtils.isEmpty(mimeType) || StringUtils.isEquals("unknown", mimeType)){
					mimeType = "application/octet-stream";
				}
				if (Log.DEBUG.get()) {	           	 		 
		        	 Log.d(TAG, "upload file "+uploadActivity.name+",mimeType: "+mimeType);
		         }
				// Metadata body: title, mime type and a one-entry parents array with the
				// destination folder id. An id and a PUT are used only when update is true, and
				// every call shown here passes false.
				JSONObject driveM = new JSONObject();
			    driveM.put("id", uploadActivity.uploadPathObjectId);
			    JSONArray parentsArray = new JSONArray();
			    parentsArray.put(driveM);			    
			    JSONObject contentM = new JSONObject();
			    if(update){			    	
			    	contentM.put("id", uploadActivity.objectId);
			    }
			    contentM.put("title", uploadActivity.name);
			    contentM.put("mimeType", mimeType);
			    contentM.put("parents", parentsArray);
			    
			    HttpEntityEnclosingRequestBase request = null;
			    if(update){
			    	request = new HttpPut("https://www.googleapis.com/upload/drive/v2/files?uploadType=resumable");
			    }else{
			    	request = new HttpPost("https://www.googleapis.com/upload/drive/v2/files?uploadType=resumable");
			    }			    
			    
			    HttpEntity entity = new StringEntity(contentM.toString(), "UTF-8");
			    request.setEntity(entity);
			    
			    Map<String, String> headers = new HashMap<String, String>();
				headers.put("Authorization", "Bearer " + uploadActivity.getUploadDevice().deviceUserId);
				headers.put("Content-Type", "application/json; charset=UTF-8");
				// These two headers announce the type and length of the media that will follow
				// through the session URL.
				headers.put("X-Upload-Content-Type", mimeType);
				headers.put("X-Upload-Content-Length", fileSize+"");
				response = httpClient.execute(request, headers);
				if(response.isSuccess()){
					if (Log.DEBUG.get()) {
			            Log.d(TAG, "init upload url result: "+response.getResponse().getStatusLine().toString());
		            }
					// The session URL comes back in the Location header. A missing or empty value
					// throws ILLEGAL_STATE, which the generic catch wraps with no retry.
					Header locationHeader = response.getResponse().getFirstHeader("Location");
					if(locationHeader != null){
						if (Log.DEBUG.get()){
							Log.d(TAG, "Location: "+locationHeader.getName()+",,"+locationHeader.getValue());
						}
						upload_url = locationHeader.getValue();
						if(StringUtils.isEmpty(upload_url)){
							throw new ResponseException(GlobalConstant.StatusCodeConstant.ILLEGAL_STATE);
						}						
					}else{
						throw new ResponseException(GlobalConstant.StatusCodeConstant.ILLEGAL_STATE);
					}
					return upload_url;
				}else{
					int statusCode = response.getStatusCode();
					Log.e(TAG, "get upload_url with wrong statusCode: "+statusCode);
					// Statuses below 500 fail at once. Server errors retry: counts 0 and 1 loop
					// again, and a failing third pass (count 2) throws.
					if(statusCode<500){
						throw new ResponseException(statusCode);
					}else{
						Log.e(TAG, "get upload_url got server internale error retrytimes: "+retry_times);
						if(retry_times < MAX_RETRY_TIMES - 1){
							retry_times++;
							//retry
						}else{
							throw new ResponseException(statusCode);
						}
					}
				}
			}catch(SocketTimeoutException e){
				Log.e(TAG, "get upload_url SocketTimeoutException retry time "+retry_times);
				if(retry_times < MAX_RETRY_TIMES - 1){
					//retry
					retry_times++;
				}else{
					throw new ResponseException(e);
				}
			}catch(SocketException e){
				Log.e(TAG, "get upload_url SocketException retry time "+retry_times );
				if(retry_times < MAX_RETRY_TIMES - 1){
					//retry
					retry_times++;
				}else{
					throw new ResponseException(e);
				}
			} catch (IOException e) {
				Log.e(TAG, "get upload_url excetpion: ", e);
				throw new ResponseException(e);
			} catch (Exception e) {
				Log.e(TAG, "get upload_url excetpion: ", e);
				throw new ResponseException(e);
			}finally{
				try {
					response.release();
				} catch (Exception e) {
					Log.e(TAG, "release response exception "+e.getMessage());
				}
			}
		}
		return upload_url;
	}
	
	/**
	 * Asks the upload session how many bytes it already holds, so an upload can resume from there.
	 */
	private long getUploadedRange(String upload_url, WdActivity uploadActivity) throws ResponseException {
		// Asks the session how many bytes it already holds. It returns the next byte offset, the
		// full size when the upload is complete, or 0 when the server's answer cannot be read.
		WdHttpResponse response = null;
		int retry_times = 0;
		long fileSize = uploadActivity.getDownloadedFile().length();
		long uploadSize = 0;
		final int MAX_RETRY_TIMES = 3;
		while(retry_times < MAX_RETRY_TIMES){
			try{
				//query uploaded range
				HttpPut request = new HttpPut(upload_url);
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("Authorization", "Bearer " + uploadActivity.getUploadDevice().deviceUserId);
				String content_range = "bytes */"+fileSize;
				headers.put("Content-Range", content_range);
				response = httpClient.execute(request, headers);
				if (Log.DEBUG.get()) {
		            Log.d(TAG, "query uploaded byte  result: "+response.getResponse().getStatusLine().toString());
	            }
				int statusCode =  response.getStatusCode();
				// 308: upload incomplete, the Range header tells the last stored byte
				if(statusCode == 308){					
					Header rangeHeader = response.getResponse().getFirstHeader("Range");
					if(rangeHeader != null){						
						if (Log.DEBUG.get()){
							Log.d(TAG, "uploaded range: "+rangeHeader.getName()+",,"+rangeHeader.getValue());
						}
						String range = rangeHeader.getValue();
						if(!StringUtils.isEmpty(range)){
							// Takes the number after the last dash and adds 1. Example:
							// "bytes=0-524287" gives 524288, the next byte to send; a parsed 0 is
							// returned unchanged.
							String uploadSizeV = range.substring(range.lastIndexOf("-")+1);
							if(!StringUtils.isEmpty(uploadSizeV)){
								try {
									uploadSize = Long.parseLong(uploadSizeV);
									if(uploadSize > 0){
										uploadSize += 1;
									}
								} catch (Exception e) {
									Log.e(TAG, "parser Range: "+range+" exception: so upload from begin ", e);
									uploadSize = 0;
								}
							}else{							
								uploadSize = 0;
							}
						}else{
							uploadSize = 0;
						}
					}else{
						Log.e(TAG, "query uploaded range header is null then upload from begin");
						uploadSize = 0;
					}
					
					return uploadSize;
				}else{
					// Server errors retry up to the third pass. A 404 means the session no longer
					// exists, and the caller reacts to it by starting a new session.
					if(statusCode>=500){
						Log.e(TAG, "query uploaded size server internal error retry time "+retry_times );
						if(retry_times < MAX_RETRY_TIMES - 1){
							//retry
							retry_times++;
						}else{
							throw new ResponseException(statusCode);
						}
					}else if(statusCode==HttpStatus.SC_NOT_FOUND){
						Log.e(TAG, "query uploaded size upload_url session is expired ");
						throw new ResponseException(statusCode);
					}else if(response.isSuccess()){
						if (Log.DEBUG.get()){
							Log.d(TAG, "query uploaded size "+uploadActivity.size+" is completed");
						}
						uploadSize = uploadActivity.size;
						return uploadSize;
					}else{
						throw new ResponseException(statusCode);
					}
				}
			}catch(SocketTimeoutException e){
				Log.e(TAG, "query uploaded size SocketTimeoutException retry time "+retry_times );
				if(retry_times < MAX_RETRY_TIMES - 1){
					//retry
					retry_times++;
				}else{
					throw new ResponseException(e);
				}
			}catch(SocketException e){
				Log.e(TAG, "query uploaded size SocketException retry time "+retry_times );
				if(retry_times < MAX_RETRY_TIMES - 1){
					//retry
					retry_times++;
				}else{
					throw new ResponseException(e);
				}
			} catch (IOException e) {
				Log.e(TAG, "query uploaded size excetpion: ", e);
				throw new ResponseException(e);
			} catch (Exception e) {
				Log.e(TAG, "query uploaded size excetpion: ", e);
				throw new ResponseException(e);
			}finally{
				try {
					response.release();
				} catch (Exception e) {
					Log.e(TAG, "release response exception "+e.getMessage());
				}
			}
		}
		return uploadSize;
	}
    
    /**
     * Creates a Drive file entry holding only metadata with size 0, placed in the folder given by
     * uploadPathObjectId. Returns true once the entry is created; a failed request is logged by the
     * catch below and rethrown as a ResponseException.
     */
    private boolean uploadEmptyFile(WdActivity activity, long offSet, WdProgressBarListener wdProgressBarListener)
            throws ResponseException
    {
    	WdHttpResponse response = null;
    	try {
    		WdActivityTaskManagerImpl mTaskManager = null;
    		if (wdProgressBarListener instanceof WdActivityTaskManagerImpl) {
    			mTaskManager = (WdActivityTaskManagerImpl) wdProgressBarListener;
    		}
    		Device deviceObject = activity.getUploadDevice();
    		String uploadPathObjectId = activity.uploadPathObjectId;
    		String name = activity.name;
    		String mimeType = MimeTypeUtils.getMimeType(activity.fullPath);
    		if(StringUtils.isEmpty(mimeType) || StringUtils.isEquals("unknown", mimeType)) {
    			mimeType = "application/octet-stream";
    		}
    		
    		JSONObject parent = new JSONObject();
    		parent.put("id", uploadPathObjectId);
    		JSONArray parentFolders = new JSONArray();
    		parentFolders.put(parent);
    		JSONObject params = new JSONObject();
            params.put("title", name);
            // The body carries only metadata with a declared size of 0, so no file content is
            // sent.
            params.put("fileSize", 0);
    		params.put("mimeType", mimeType);
    		params.put("parents", parentFolders);
    		
    		// A plain POST to the files collection creates the entry directly, without a resumable
    		// session.
    		HttpPost http = new HttpPost("https://www.googleapis.com/drive/v2/files/");
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("Authorization", "Bearer " + deviceObject.deviceUserId);
			headers.put("Content-Type", "application/json; charset=UTF-8");
			HttpEntity entity = new StringEntity(params.toString(), "UTF-8");
			http.setEntity(entity);
			response = httpClient.execute(http, headers);
			int statusCode = response.getStatusCode();
            String result = response.getSimpleString();
            if (!response.isSuccess()) {
                Log.e(TAG, "upload empty file at: " + activity.uploadPath + " failed: result: " + result);
                throw new ResponseException(statusCode);
            } else {
                Log.d(TAG, "upload empty file at " + activity.uploadPath + " successful");
                if (mTaskManager != null) {
                    // Completion is signalled with a zero delta. A false result, meaning
                    // cancellation, is only logged, and the method still returns true.
                    boolean taskCancelled =  mTaskManager.fireProgress(activity, 0L, "Upload");
                    if (!taskCancelled) {
                        Log.e(TAG, "cancel upload file: " + activity.name);
                    } else if (Log.DEBUG.get()) {
                        Log.d(TAG, "uploading: " + activity.uploadSize);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "upload empty file exception ", e);
            throw new ResponseException(e);
        } finally {
            if (response != null) {
                try {
                    response.release();
                } catch (Exception e) {
                    // ignore
                }
            }
        }
        return true;
	}
	
	/**
	 * Sends the cached file in 512 KiB chunks to the resumable upload URL, starting at offset.
	 * Returns false on early end of file, on cancellation after a 308 or once the retries run out;
	 * network failures and server errors share one counter of three retries for the whole file.
	 */
	private boolean uploadFile(WdActivity activity, long offset, WdProgressBarListener wdProgressBarListener)
			throws ResponseException
	{
		boolean result = true;
		String uploadURL = activity.upload_url;
		long seek = offset;
		// Total length of the local file. It is the denominator in every Content-Range and the
		// point where the loop stops.
		long totalSize = activity.getDownloadedFile().length();
		WdHttpResponse response = null;
		WdActivityTaskManagerImpl mTaskManager = null;
		if (wdProgressBarListener instanceof WdActivityTaskManagerImpl) {
			mTaskManager = (WdActivityTaskManagerImpl) wdProgressBarListener;
		}
		int retry_times = 0;
		
		// One 524288-byte buffer is reused for every chunk.
		byte[] buff = new byte[524288];
		int count = -1;
		byte[] tmp = buff;
		String mimeType = MimeTypeUtils.getMimeType(activity.fullPath);
		if(StringUtils.isEmpty(mimeType) || StringUtils.isEquals("unknown", mimeType)) {
			mimeType = "application/octet-stream";
		}
		RandomAccessFile raf = null;
		try {
			// The local file stays open for the whole upload and is closed in the outer finally.
			raf = new RandomAccessFile(activity.getDownloadedFile(), "r");
		} catch (Exception e0) {
			throw new ResponseException(e0);
		}
		try {
		while (true) {
			// Normal completion leaves through the end-of-file check below, once seek has reached
			// totalSize and read returns -1.
			if(seek > totalSize) {
				break;
			}
			// One retry budget covers the whole file, so three failures anywhere in the upload end
			// it with false.
			if(retry_times >= 3) {
	            result = false;
	            break;
			}
			// a chunk that was read is uploaded below, which releases the response afterwards
			boolean releaseAfterRead = true;
			try {
			    //read block from local cache file
				raf.seek(seek);
				count = raf.read(buff);
				// releaseAfterRead stays true only when the read hit end of file; otherwise the
				// new chunk's request releases its own response.
				releaseAfterRead = (count == -1);
			} catch (SocketTimeoutException e0) {
                Log.e(TAG, "upload SocketTimeoutException retry time " + retry_times);
                if (retry_times < 3) {
                    retry_times++;
                    continue;
                } else {
                    throw new ResponseException(e0);
                }
            } catch (SocketException e0) {
			    Log.e(TAG, "upload SocketException retry time " + retry_times);
			    if (retry_times < 3) {
			        retry_times++;
			        continue;
                } else {
                    throw new ResponseException(e0);
                }
            } catch (IOException e0) {
                Log.e(TAG, "upload file excetpion: ", e0);
			    throw new ResponseException(e0);
			} catch (Exception e0) {
                Log.e(TAG, "upload file excetpion: ", e0);
                throw new ResponseException(e0);
            } finally {
			    if (releaseAfterRead) {
			        try {
			            response.release();
			        } catch (Exception e1) {
			            Log.e(TAG, "release response exception " + e1.getMessage());
			        }
			    }
			}
			
			// End of file while seek is still below totalSize means the local file got shorter
			// during the upload, which is reported as false.
			if(count == -1) {
			    if(seek < totalSize) {
	                //early EOF
	                result = false;
			    }
				break;
			}
			
			// A short last chunk is copied into an array of exactly its length, because
			// ByteArrayEntity sends the whole array.
			if(count < 524288) {
				tmp = new byte[count];
				System.arraycopy(buff, 0, tmp, 0, count);
			} else {
				tmp = buff;
			}
			try {
				HttpPut http = new HttpPut(uploadURL);
				Map<String, String> headers = new HashMap<String, String>();
				Device deviceToken = activity.getUploadDevice();
				headers.put("Authorization", "Bearer " + deviceToken.deviceUserId);
				headers.put("Content-Type", mimeType);
				// Example: seek 524288, count 524288 and a 1200000-byte file give "bytes
				// 524288-1048575/1200000"; the last chunk then sends 151424 bytes as "bytes
				// 1048576-1199999/1200000".
				String content_range = "bytes " + seek + "-"
						+ (count + seek - 1) + "/" + totalSize;
				headers.put("Content-Range", content_range);
				
				HttpEntity entity = new ByteArrayEntity(tmp);
				http.setEntity(entity);
				response = httpClient.execute(http, headers);
				
				if (Log.DEBUG.get()) {
                    String httpStatusLine = response.getResponse().getStatusLine().toString();
                    Log.d(TAG, "chunk upload  result: " + httpStatusLine);
                }
                int statusCode = response.getStatusCode();
				// A 308 means the chunk was stored and more is expected. The offset and progress
				// move on by count, and fireProgress returning false cancels with result false.
				if(statusCode == 308) {
			        Header range = response.getResponse().getFirstHeader("Range");
			        if (range != null) {
			            String upload_range = range.getValue();
	                    if (Log.DEBUG.get()) {
	                        Log.d(TAG, "chunk upload range: " + upload_range);
	                    }
			            seek = seek + count;
			            activity.uploadSize += count;
			            if (mTaskManager != null) {
		                    boolean taskCancelled =  mTaskManager.fireProgress(activity, count, "Upload");
		                    if (!taskCancelled) {
		                        Log.e(TAG, "cancel upload file: " + activity.name);
		                        result = false;
		                        break;
		                    }
		                    if (Log.DEBUG.get()) Log.d(TAG, "uploading: " + activity.uploadSize);
			            }
			        } else {
			            Log.e(TAG, "upload header is null this should't be happened");
			        }
				}else {
		            Log.e(TAG, "chunk upload statusCode: " + statusCode);
		            // A 200 or 201 answers the final chunk. A cancellation seen here ends the loop
		            // but leaves result true, since the file is already complete.
		            if(statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_CREATED) {
                        seek = seek + count;
                        activity.uploadSize += count;
                        if (mTaskManager != null) {
                            boolean taskCancelled =  mTaskManager.fireProgress(activity, count, "Upload");
                            if (!taskCancelled) {
                                Log.e(TAG, "cancel upload file: " + activity.name);
                                break;
                            }
                            if (Log.DEBUG.get()) Log.d(TAG, "uploading: " + activity.uploadSize);
                        }
                    } else if (statusCode >= 500) {
                        Log.e(TAG, "chunk upload server internal error retry times : " + retry_times);
                        if (retry_times < 3) {
                            retry_times++;
                        } else {
                            throw new ResponseException(statusCode);
                        }
                    } else {
                        // Any other status, such as a 4xx, ends the upload with that status code.
                        throw new ResponseException(statusCode);
                    }
		        }
			} catch (SocketTimeoutException e0) {
                Log.e(TAG, "upload SocketTimeoutException retry time " + retry_times);
                if (retry_times < 3) {
                    retry_times++;
                } else {
                    throw new ResponseException(e0);
                }
            } catch (SocketException e0) {
                Log.e(TAG, "upload SocketException retry time " + retry_times);
                if (retry_times < 3) {
                    retry_times++;
                } else {
                    throw new ResponseException(e0);
                }
            } catch (IOException e0) {
                Log.e(TAG, "upload file excetpion: ", e0);
                throw new ResponseException(e0);
            } catch (Exception e0) {
                Log.e(TAG, "upload file excetpion: ", e0);
                throw new ResponseException(e0);
            } finally {
                // Each chunk's response is released after it is handled so the client connection
                // can be reused for the next chunk.
                try {
                    response.release();
                } catch (Exception e1) {
                    Log.e(TAG, "release response exception " + e1.getMessage());
                }
            }
		}
		} finally {
		if (raf != null) {
			try {
				raf.close();
			} catch (IOException e) {
				Log.e(TAG, "upload file excetpion: ", e);
			}
		}
		}
		return result;
	}
	
	
	@Override
	public long getUnusedSpace(Device deviceToken) throws ResponseException {
		boolean loginSuccess = doLogin(deviceToken);
		if(!loginSuccess) {
			// doLogin returns false only for a null device, and that case reports zero free bytes.
			return 0L;
		}
		WdHttpResponse response = null;
		long unusedSpace = 0L;
		try {
			HttpGet http = new HttpGet("https://www.googleapis.com/drive/v2/about");
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("Authorization", "Bearer " + deviceToken.deviceUserId);
			response = httpClient.execute(http, headers);
			
			int statusCode = response.getStatusCode();
			if(!response.isSuccess()) {
				throw new ResponseException(statusCode);
			}
            String result = response.getSimpleString();
			if (StringUtils.isEmpty(result)) {
	            throw new ResponseException(GlobalConstant.StatusCodeConstant.ILLEGAL_STATE, "get about info is empty");
	        }
            JSONObject jsonObject = new JSONObject(result);
            long totlaSize = jsonObject.optLong("quotaBytesTotal");
            long usedSize = jsonObject.optLong("quotaBytesUsed");
            long usedSizeTrash = jsonObject.optLong("quotaBytesUsedInTrash");
            // Free space is total minus used minus trash. Example: 16106127360 - 5000000000 -
            // 100000000 = 11006127360. A missing field reads as 0 through optLong.
            unusedSpace = totlaSize - usedSize - usedSizeTrash;
            if (Log.DEBUG.get()) Log.d(TAG, "total size: " + totlaSize + "," +
            		"usedSize: " + usedSize + "," +
            		",usedSizeTrash: " +usedSizeTrash);
        } catch (Exception e) {
        	// Every failure, including the ResponseException thrown above for a bad status, is
        	// wrapped in a new ResponseException.
        	throw new ResponseException(e);
        } finally {
            if (response != null) {
                try {
                    response.release();
                } catch (Exception e) {
                    Log.e(TAG, "release response exception " + e.getMessage());
                }
            }
        }
        
		return unusedSpace;
	}
	
	@Override
	public Device generateCloudDevice() {
		// Only one Google Drive device is allowed. If one with that id is already stored, nothing
		// new is produced and null is returned.
		Device device = mDatabaseAgent.getDeviceById("GoogleDrive");
		if (device != null) {
			return null;
		}
		DeviceType deviceType = DeviceType.generateDeviceType("GoogleDrive");
		device = new Device();
		device.id = "GoogleDrive";
		device.deviceType = deviceType;
		device.deviceTypeId = deviceType.id;
		device.orionDeviceId = "GoogleDrive";
		device.deviceName = "Google Drive";
		// Both token fields hold the literal "GoogleDrive" until startAuthentication stores the
		// real access and refresh tokens, and createdDate is written in seconds here but in
		// milliseconds there.
		device.deviceUserId = "GoogleDrive";
		device.deviceUserAuth = "GoogleDrive";
		device.createdDate = new Date().getTime() / 1000;
		return device;
	}

	@Override
	public String getFirmwareVersion(Device device) {
		return null;
	}
	
	@Override
	public void enableRemoteAccess(Device deviceObject) {
	}
	
	@Override
	public String getAuthUrl() throws ResponseException {
		String oauth_url = null;
		try {
			StringBuilder urlParam = new StringBuilder();
			urlParam.append("?");
    		urlParam.append("scope=");
    		// Each scope is URL-encoded and the results joined. The trailing spaces on the first
    		// three entries encode as "+", which separates the scopes in the query.
    		for (String scope : SCOPES) {
    			urlParam.append(URLEncoder.encode(scope, "UTF-8"));
    		}
    		urlParam.append("&");
    		// This redirect value has to match the one startAuthentication sends when it trades
    		// the returned code.
    		urlParam.append("redirect_uri=").append(URLEncoder.encode("http://localhost", "UTF-8"));
    		urlParam.append("&");
    		urlParam.append("response_type=code");
    		urlParam.append("&");
    		// Offline access together with a forced consent prompt makes the code exchange return
    		// a refresh_token, which startAuthentication reads with getString.
    		urlParam.append("access_type=offline");
    		urlParam.append("&");
    		urlParam.append("approval_prompt=force");
    		urlParam.append("&");
    		urlParam.append("state=state");
    		urlParam.append("&");
    		urlParam.append("client_id=").append(URLEncoder.encode(mWdFilesApplication.getString(R.string.googledrive_app_key), "UTF-8"));
    		Locale current_locale = Locale.getDefault();
    		// The UI language parameter is added only for non-US locales, using Locale.toString
    		// such as "de_DE".
    		if(!current_locale.equals(Locale.US)) {
    			urlParam.append("&");
        		urlParam.append("hl=").append(current_locale);
    		}
    		String param  = urlParam.toString();
			oauth_url = "https://accounts.google.com/o/oauth2/auth" + param;
			if (Log.DEBUG.get()) Log.d(TAG, "oauth_url: " + oauth_url);
		} catch (Exception e) {
			throw new ResponseException(e);
		} 
		return oauth_url;
	}
	
	/**
	 * Turns one Drive item into a WdFile, or returns null for a trashed item or any parse error.
	 * The full path is built from parentPath plus the name, and a chain of name lengths is kept in
	 * googleNameLength.
	 */
	private WdFile parseFile(JSONObject file,Device device,String parentPath,boolean needParseParentId,String parentPathLeng)  {
		WdFile wdFile = null;
		if (file != null ) {
			try {
				JSONObject labels = file.optJSONObject("labels");
				// Items without a labels object count as not trashed. A labels object without
				// "trashed" makes getBoolean throw, and that item is dropped through the catch.
				if (labels == null  || !labels.getBoolean("trashed")) {
					wdFile = new WdFile();
					wdFile.setDevice(device);
					String objectId = file.getString("id");
					wdFile.objectId = objectId;
					String fileName = file.getString("title");
					String mimieType = file.getString("mimeType");
					
					try {
						String shareUrl = file.optString("webViewLink");
						if (Log.DEBUG.get()) {
							Log.d(TAG,"webViewLink for "+wdFile.fullPath+" is: "+shareUrl);
						}
					} catch (Exception e) {
						Log.e(TAG, "get stream url exception: ",e);
					}
					
					// Folders are marked by their mime type. The four native document types get a
					// pseudo extension, so a spreadsheet titled "Budget" becomes "Budget.gsheet",
					// which download and export code recognise later.
					if (StringUtils.isEquals(mimieType, "application/vnd.google-apps.folder")) {
						wdFile.isFolder = true;
					}else {
						wdFile.isFolder = false;
						if (StringUtils.isEquals(mimieType, "application/vnd.google-apps.document")) {
							fileName += ".gdoc";
						}else if (StringUtils.isEquals(mimieType, "application/vnd.google-apps.presentation")) {
							fileName += ".gslide";
						}else if (StringUtils.isEquals(mimieType, "application/vnd.google-apps.spreadsheet")) {
							fileName += ".gsheet";
						}else if (StringUtils.isEquals(mimieType, "application/vnd.google-apps.drawing")) {
							fileName += ".gdraw";
						}
					}
					wdFile.name = fileName;
					// Dash-joined name lengths along the path. Example: parent chain "6" and name
					// "a.jpg" give "6-5", an empty chain gives "5", and null leaves the field
					// unset.
					if(parentPathLeng!=null){
						if(parentPathLeng.equals("")){
							wdFile.googleNameLength = "" + wdFile.name.length();
						}else
							wdFile.googleNameLength = parentPathLeng+"-"+wdFile.name.length();
					}
					long fileSize = file.optLong("fileSize");
					wdFile.size = fileSize;
					long modifiedDate = StringUtils.getDateLongForSkyDriver(file
							.getString("modifiedDate"));
					wdFile.modifiedDate = modifiedDate;
					// Only callers that fetch by id ask for this. The listing callers already know
					// the parent and set it themselves.
					if (needParseParentId) {
						JSONArray parents = file.getJSONArray("parents");
						if(parents!=null && parents.length()>0){
							JSONObject parent = parents.getJSONObject(0);
							if(parent!=null){
								wdFile.parentObjectId = parent.getString("id");
							}
						}
					}
					
					wdFile.mDatabaseAgent = mDatabaseAgent;
	
					// The plain path comes first and is then rewritten by buildGoogleDriveFullPath
					// with the object id, the same key form used for folder_IdMap.
					wdFile.fullPath = parentPath + fileName;
					wdFile.thumbnailUrl = file.optString("thumbnailLink");
					wdFile.fullPath = FileUtils.buildGoogleDriveFullPath(wdFile.objectId, wdFile.fullPath);
					//generate a cache path for files that do not have a download path yet
					
					if (!wdFile.isFolder && wdFile.downloadPath == null)
						wdFile.downloadPath = mCacheManager.generateCacheFile(wdFile).getAbsolutePath();
				}
				
			}catch (Exception e) {
				// One bad item yields null so list loops skip it instead of failing the whole
				// listing.
				Log.e(TAG,"parser GoogleDrive file exception: " + e);
				wdFile = null;
			}
		}
		return wdFile;
	}
	
	@Override
	public ReleasableList<WdFile> getFileList(WdFile parentFile) throws ResponseException {
		Device device = parentFile.mDevice;
		// Login happens before the device null check below. A null device already returns null
		// here, because doLogin returns false for it.
		if (!doLogin(device)) {
			return null;
		}
		
		ReleasableList<WdFile> fileList = null;
		
		String objectId = parentFile.objectId;
		String fullPath = parentFile.fullPath;
		WdHttpResponse response = null;
		
		if(device == null
				|| !mNetworkManager.hasConnectivity()
				|| StringUtils.isEmpty(fullPath)) {
			return fileList;
		}
		
		if (Log.DEBUG.get()) {
			Log.d(TAG, "load File list fullPath: " + fullPath + ",,ObjectId: " + objectId);
		}
		
		// The root path is used as it is; deeper paths get a trailing slash so child names can be
		// appended directly.
		String parentPath = parentFile.isRoot() ? fullPath : (fullPath + "/");
		// Children of the root start a fresh length chain; deeper children extend the parent's
		// chain.
		String parentPathLenth = parentFile.isRoot()?"":parentFile.googleNameLength;
		fileList = new ArrayReleasableList<WdFile>(fullPath);
		// Up to three passes. An interrupted thread gets null instead of a partial list.
		for (int i = 0; i < 3; ++i) {
			if (Thread.currentThread().isInterrupted()) {
				return null;
			}
			
			// Cleared at the start of every pass so items from a failed pass are not listed twice.
			fileList.clear();
			try {
				// Without an object id the folder is resolved by walking its path from the root;
				// an unresolved path leaves objectId empty and returns the empty list.
				if (StringUtils.isEmpty(objectId) && !StringUtils.isEmpty(fullPath)) {
					WdFile wdFile = getWdFileFromFullPath(device, fullPath);
					if (wdFile != null)
						objectId = wdFile.objectId;
				}
				if (!StringUtils.isEmpty(objectId)) {
					// list the children of the folder
					StringBuilder url = new StringBuilder();
					// One request with maxResults 2000 and the query "'<id>' in parents". Trashed
					// children come back too and are dropped by parseFile.
					url.append("?").append("maxResults=").append(2000);
					url.append("&").append("q=").append(URLEncoder.encode("'" + objectId + "' in parents",
																	"UTF-8"));
					HttpGet httpGet = new HttpGet("https://www.googleapis.com/drive/v2/files/"
							+ url.toString());
					
					Map<String, String> header = new HashMap<String, String>();
					header.put("Authorization", "Bearer " + device.deviceUserId);
					
					response = httpClient.execute(httpGet, header);
					int code = response.getStatusCode();
					String result = response.getSimpleString();
					if (!response.isSuccess()) {
						Log.e(TAG, "query " + fullPath + ",objectId " 
								+ objectId + " failed result: " + result + " response code :" + response.getStatusCode());
						// 404 and 401 end the call at once through the ResponseException rethrow
						// below; other statuses retry until the third pass.
						if(code==HttpStatus.SC_NOT_FOUND){
							throw new ResponseException(HttpStatus.SC_NOT_FOUND);
						}
						if(code==HttpStatus.SC_UNAUTHORIZED){
							throw new ResponseException(HttpStatus.SC_UNAUTHORIZED,mWdFilesApplication.getString(R.string.access_denied));
						}
						if (i >= 2) 
							throw new ResponseException(code);
						Log.e(TAG, "get fileList error statusCode : " + code + " retry_time: " + i);
						continue;
					}
					
					if (!StringUtils.isEmpty(result)) {
						JSONObject jSONObject = new JSONObject(result);
						JSONArray items = jSONObject.getJSONArray("items");
						if (items != null) {
							int length = items.length();
							for (int j = 0; j < length; j++) {
								if (Thread.currentThread().isInterrupted()) {
									return null;
								}
								JSONObject fileJson = items.getJSONObject(j);
								WdFile wdFile = parseFile(fileJson, device, parentPath, false,parentPathLenth);
								if (wdFile != null) {
									// Set explicitly because parseFile was told not to read
									// parents.
									wdFile.parentObjectId = objectId;
									wdFile.buildWdFileItemProp(mWdFilesApplication);
									fileList.add(wdFile);
								}
							}
							return fileList;
						}
					}
					
				}
				return fileList;
			}catch (SSLException e) {
				Throwable t = e.getCause();
				if (t != null && t instanceof CertificateException) {
					String s = t.getMessage();
					if (!StringUtils.isEmpty(s) && s.toLowerCase(Locale.getDefault()).contains("current time")) {
						throw new ResponseException(GlobalConstant.StatusCodeConstant.CERTIFICATE_INVALID);
					}
				}
				if (i >= 2) {
					throw new ResponseException(e);
				} else {
					Log.e(TAG, "get file list SSLException retry time :" + i);
				}
			}catch (ResponseException e) {
				Log.e(TAG, "get fileList responseException ",e);
				throw e;
			}catch (Exception e) {
				if (i >= 2) {
					Log.e(TAG, "get file list exception: " + e.getMessage());
					throw new ResponseException(e);
				} else {
					Log.e(TAG, "get file list exception retry time " + i);
				}
			}finally {
				if (response != null) {
					try {
						response.release();
					} catch (Exception e) {
						Log.e(TAG, "release response exception " + e.getMessage());
					}
				}
			}
			
			
		}
		
		return fileList;
	}


	@Override
	public WdFile getFile(WdFile wdFile) throws ResponseException {
		// Resolves one file either by object id or by title inside a known parent, falling back to
		// a path walk. Each pass of the retry loop is counted in finally, so a continue also uses
		// up an attempt.
		WdFile retWdFile = null;
		Device chDevice = wdFile.mDevice;
		if (doLogin(chDevice)) {
			WdHttpResponse res = null;
			int retry_times = 0;
			String fullPath = wdFile.fullPath;
			String objectId = wdFile.objectId;
			String parentObjectId = wdFile.parentObjectId;
			// The parent's length chain is the file's chain minus its last segment. Example: "6-5"
			// gives "6"; "5" has no dash and gives "".
			String googleLenght = "";
			if (!StringUtils.isEmpty(wdFile.googleNameLength)) {
				int index = wdFile.googleNameLength.lastIndexOf("-");
				if (index <= 0) {
					googleLenght = "";
				} else {
					googleLenght = wdFile.googleNameLength.substring(0, index);
				}
			} else {
				googleLenght = "";
			}
			// An empty name marks a lookup by id alone, used when only the full path is known;
			// then no parent path is derived.
			boolean isRename = StringUtils.isEmpty(wdFile.name);
			String parentPath = null;
			if (!isRename) {
				// Example: "/Photos/a.jpg" with name "a.jpg" gives the parent path "/Photos/".
				parentPath = fullPath.substring(0, fullPath.length() - wdFile.name.length());
			}
			while (retry_times < 3) {

				try {
					if (StringUtils.isEmpty(objectId)) {
						//根据上级floderID来判断文件是否存在
						if (!StringUtils.isEmpty(fullPath) && !StringUtils.isEmpty(parentObjectId)) {
							String name = FileUtils.getName(fullPath);
							name = escapeSingleQuotes(name);
							StringBuilder sb = new StringBuilder();
							sb.append("?").append("maxResults=");
							sb.append(1);
							sb.append("&").append("q=");
							sb.append(URLEncoder.encode("'" + parentObjectId + "' in parents and title='" + name + "'", "UTF-8"));
							HttpGet httppost = new HttpGet("https://www.googleapis.com/drive/v2/files/" + sb.toString());
							Map<String, String> headers = new HashMap<String, String>();
							headers.put("Authorization", "Bearer " + chDevice.deviceUserId);
							res = httpClient.execute(httppost, headers);
							if (res == null) {
								retWdFile = null;
								break;
							}
							int code = res.getStatusCode();
							String result = res.getSimpleString();
							// A success with no matching item leaves retWdFile null, which path
							// walkers and createFolder treat as "not there".
							if (res.isSuccess()) {
								if (!StringUtils.isEmpty(result)) {
									JSONObject json = new JSONObject(result);
									JSONArray items = json.optJSONArray("items");
									if (items != null && items.length() >= 1) {
										JSONObject item = items.getJSONObject(0);
										retWdFile = parseFile(item, chDevice, parentPath, false, googleLenght);
										if (retWdFile != null) {
											retWdFile.parentObjectId = parentObjectId;
											retWdFile.streamUrl = null;
										}
									}
								} else {
									retWdFile = null;
								}
								break;
							} else {
								Log.e(TAG, "get wdFile failed result: " + result);
								if (code == HttpStatus.SC_NOT_FOUND) {
									throw new ResponseException(code);
								} else if (code == HttpStatus.SC_UNAUTHORIZED) {
									throw new ResponseException(code, mWdFilesApplication.getString(R.string.access_denied));
								} else {
									if (retry_times >= 2) {
										throw new ResponseException(code);
									}
									Log.e(TAG, "get wdFile failed response error code= " + code + " retry times: " + retry_times);
									continue;
								}
							}
						} else if (!StringUtils.isEmpty(fullPath)) {
							retWdFile = getWdFileFromFullPath(chDevice, fullPath);
							break;
						} else {
							Log.e(TAG, "get wdFile fullpath is null or parentObjecId is null");
							throw new ResponseException(GlobalConstant.StatusCodeConstant.ILLEGAL_STATE, "get wdFile fullpath is null or parentObjecId is null");
						}
					} else {
						HttpGet httppost = new HttpGet("https://www.googleapis.com/drive/v2/files/" + objectId);
						Map<String, String> headers = new HashMap<String, String>();
						headers.put("Authorization", "Bearer " + chDevice.deviceUserId);
						res = httpClient.execute(httppost, headers);
						int code = res.getStatusCode();
						String result = res.getSimpleString();
						if (res.isSuccess()) {
							if (!StringUtils.isEmpty(result)) {
								JSONObject json = new JSONObject(result);
								retWdFile = parseFile(json, chDevice, parentPath, true,
										googleLenght);
								// For an id-only lookup the returned path is rebuilt from the
								// caller's path without its last character, with the returned id
								// attached.
								if (retWdFile != null && isRename) {
									retWdFile.fullPath = fullPath.substring(0, fullPath.length() - 1);
									retWdFile.fullPath = FileUtils.removeObjectId(retWdFile.fullPath);
									retWdFile.fullPath = FileUtils.buildGoogleDriveFullPath(retWdFile.objectId, retWdFile.fullPath);
								} else if (retWdFile == null || !StringUtils.isEquals(FileUtils.removeObjectId(retWdFile.fullPath), FileUtils.removeObjectId(wdFile.fullPath))) {
									throw new ResponseException(HttpStatus.SC_NOT_FOUND);
								}
							} else {
								retWdFile = null;
							}
							break;
						} else {
							Log.e(TAG, "get wdFile failed result: " + result);
							if (code == HttpStatus.SC_NOT_FOUND) {
								throw new ResponseException(HttpStatus.SC_NOT_FOUND);
							} else if (code == HttpStatus.SC_UNAUTHORIZED) {
								throw new ResponseException(HttpStatus.SC_UNAUTHORIZED, mWdFilesApplication.getString(R.string.access_denied));
							} else {
								if (retry_times >= 2) {
									throw new ResponseException(code);
								}
								Log.e(TAG, "get wdFile failed response error code= " + code + " retry times: " + retry_times);
								continue;
							}
						}
					}

				} catch (SocketTimeoutException ste) {
					Log.e(TAG, "get wdFile SocketTimeoutException retry time " + retry_times);
					if (retry_times >= 2) {
						throw new ResponseException(ste);
					}
				} catch (SocketException se) {
					Log.e(TAG, "get wdFile SocketException retry time " + retry_times);
					if (retry_times >= 2) {
						throw new ResponseException(se);
					}
				} catch (SSLException sslE) {
					Log.e(TAG, "get wdFile SSLException retry time " + retry_times);
					if (retry_times >= 2) {
						throw new ResponseException(sslE);
					}
				} catch (ResponseException reE) {
					Log.e(TAG, "get wdFile responseException ", reE);
					throw reE;
				} catch (Exception e) {
					if (retry_times >= 2) {
						throw new ResponseException(e);
					}
					Log.e(TAG, "get file exception  retry time :" + retry_times);
				} finally {
					// Counting here, rather than in each branch, makes every pass count once
					// whether it ended in continue, a caught error or success.
					retry_times++;
					if (res != null) {
						try {
							res.release();
						} catch (Exception e) {
							Log.e(TAG, "release response exception " + e.getMessage());
						}
					}
				}
			}
		}
		return retWdFile;
	}

	/**
	 * Resolves a slash path to its last item by looking up each segment inside the previous one.
	 * It returns null for "/", for a missing segment or on any lookup error, and records every
	 * folder id it passes in folder_IdMap.
	 */
	private WdFile getWdFileFromFullPath(Device device, String fullPath) {
		if (StringUtils.isEquals("/", fullPath)) {
			return null;
		}
		// a path without any name segment yields an empty file object
		WdFile retWdFile = new WdFile();
		//逐级查询路径下的所有文件
		StringTokenizer tokens = new StringTokenizer(fullPath, "/");
		//云getfiles/获取回来的文件路径都是/代表根目录
		String parentPath = "/";
		// The walk starts from the Drive alias "root", so the first segment is searched among the
		// top-level items.
		String tempParentObjectId = "root";
		if (tokens.countTokens() <= 0) {
			return retWdFile;
		}

		// Example: "/A/B/c.txt" looks up A in root, then B in A's id, then c.txt in B's id, and
		// returns the c.txt entry.
		do {
			String name = tokens.nextToken();
			if (Thread.currentThread().isInterrupted()) {
				return null;
			}

			if (!StringUtils.isEmpty(name)) {
				if (Thread.currentThread().isInterrupted()) {
					return null;
				}
				String tempFullPath = parentPath + name;
				try {
					WdFile wdFile = new WdFile();
					wdFile.setDevice(device);
					wdFile.fullPath = tempFullPath;
					wdFile.parentObjectId = tempParentObjectId;
					wdFile.name = name;
					retWdFile = getFile(wdFile);
					if (retWdFile == null) {
						retWdFile = null;
						break;
					}
				} catch (ResponseException re) {
					Log.e(TAG, "get folder exception :" + re.getMessage(), re);
					retWdFile = null;
					break;
				}
				tempParentObjectId = retWdFile.objectId;
				if (StringUtils.isEmpty(tempParentObjectId)) {
					retWdFile = null;
					break;
				}
				// Folder ids are cached under the same key form that findCachedObjectId later
				// reads.
				if (retWdFile.isFolder) {
					folder_IdMap.put(FileUtils.buildGoogleDriveFullPath(tempParentObjectId, tempFullPath), tempParentObjectId);
				}

				if (parentPath.endsWith("/")) {
					parentPath = parentPath + name
							+ "/";
				} else {
					parentPath = parentPath
							+ "/"
							+ name
							+ "/";
				}

			}
		} while (tokens.hasMoreTokens());
		return retWdFile;
	}

    private String getRootFolderId(Device device) throws ResponseException{
        WdHttpResponse response = null;
        try
        {
            int retry_times = 0;
            // The bound includes 3, so up to four passes are made. A successful fetch does not
            // count, because it continues straight to the pass that returns the cached id.
            while(retry_times<=3)
            {
                try
                {
                    // A cached id skips the request entirely, which the first check of every pass
                    // relies on.
                    if(StringUtils.isEmpty(root_folder_id))
                    {
                        final String targetUrl = "https://www.googleapis.com/drive/v2/about";
                        HttpGet connect = new HttpGet(targetUrl);
                        HashMap<String, String> headers = new HashMap<String, String>();
                        headers.put("Authorization", "Bearer "+device.deviceUserId);
                        response=httpClient.execute(connect, headers);
                        int statusCode=response.getStatusCode();
                        String result=response.getSimpleString();
                        if(response.isSuccess())
                        {
                            if(!StringUtils.isEmpty(result))
                            {
                                JSONObject connect_result=new JSONObject(result);
                                root_folder_id=connect_result.getString("rootFolderId");
                                // the next pass returns the id without counting a retry
                                continue;
                            }
                            else
                            {
                                throw new ResponseException(GlobalConstant.StatusCodeConstant.ILLEGAL_STATE);
                            }
                        }
                        else
                        {
                            // 401 ends at once with the access-denied message; other statuses
                            // retry until the counter reaches 3.
                            if(statusCode==HttpStatus.SC_UNAUTHORIZED)
                                throw new ResponseException(HttpStatus.SC_UNAUTHORIZED,mWdFilesApplication.getString(R.string.access_denied));
                            else if(retry_times>=3)
                            {
                                throw new ResponseException(statusCode);
                            }
                        }
                    }
                    else
                    {
                        break;
                    }
                }
                catch (ResponseException e)
                {
                    Log.e(TAG, "get root folder id responseException ",e);
                    throw e;
                }
                catch(SSLException e){
                    Throwable cause = e.getCause();
                    if(cause!=null && cause instanceof CertificateException){
                        String errorMsg = cause.getMessage();
                        if(!StringUtils.isEmpty(errorMsg) && errorMsg.toLowerCase(Locale.getDefault()).contains("current time")){
                            Log.e(TAG, "get root folder id SSLException ",e);
                            throw new ResponseException(GlobalConstant.StatusCodeConstant.CERTIFICATE_INVALID);
                        }
                    }
                    if(retry_times>=3)
                    {
                        throw new ResponseException(e);
                    }
                    else{
                        Log.e(TAG, "get root folder id SSLException retry time "+retry_times);
                    }
                }
                catch (SocketTimeoutException is) {
                    Log.e(TAG, "get root folder id SocketTimeoutException retry time "+retry_times);
                    if(retry_times>=3)
                    {
                        throw new ResponseException(is);
                    }
                }
                catch (SocketException se) {
                    Log.e(TAG, "get root folder idSocketException retry time "+retry_times);
                    if(retry_times>=3)
                    {
                        throw new ResponseException(se);
                    }
                }
                catch(ConnectTimeoutException cte){
                    Log.e(TAG, "get root folder id ConnectTimeoutException retry time "+retry_times);
                    if(retry_times>=3)
                    {
                        throw new ResponseException(cte);
                    }
                }
                catch (Exception e)
                {
                    if(retry_times>=3)
                    {
                        Log.e(TAG, "get root folder id excetpion: ",e);
                        throw new ResponseException(e);
                    }
                    Log.e(TAG, "get root folder id Exception retry time "+retry_times);
                }
                // Failed passes count here and release their response before the next attempt.
                retry_times++;
                try
                {
                    if (response != null)
                    {
                        response.release();
                    }
                }
                catch(Exception e){
                    Log.e(TAG,"release response exception "+e.getMessage());
                }
            }
        }
        finally
        {
            try
            {
                if (response != null)
                {
                    response.release();
                }
            }
            catch(Exception e){
                Log.e(TAG,"release response exception "+e.getMessage());
            }
        }
        return root_folder_id;
    }
    @Override
    public ReleasableList<WdFile> getShares(WdFile wdFile)
            throws ResponseException {
        Device device = wdFile.getDevice();
        if(!doLogin(device)){
            return null;
        }
        // The passed file is changed so it points at the root folder id before the listing runs.
        wdFile.objectId = getRootFolderId(device);
        return getFileList(wdFile);
    }

    @Override
    public WdActivity parseAndGenerateSaveAs(WdFile wdFile,Map<String, String> params, String sdCardPath,
            AtomicBoolean isCancelled) throws ResponseException {
        if(wdFile==null || !mNetworkManager.hasConnectivity()){
            return null;
        }else{
            Device device = wdFile.getDevice();
            // A missing device or a failed login gives null before any metadata walk starts.
            if(device == null || !doLogin(device)){
                return null;
            }
        }

        WdActivity saveAnsActivity = new GoogleDriverParserSaveAs (wdFile, isCancelled).parser();
        // The flag is checked again after parsing because cancellation may come in while the walk
        // is running.
        if (isCancelled.get())
            saveAnsActivity = null;

        return saveAnsActivity;
    }

    @Override
    public WdActivity parseAndGenerateClipped(WdFile wdFile,Map<String, String> params, AtomicBoolean isContinue, boolean isInOneDevice) throws ResponseException {
        //dummy
        return null;
    }

    /**
     * This is used to rename the target file/folder name to new name
     */
    @Override
    public void renameFile(WdActivity wdActivity) throws ResponseException {
        Device device = wdActivity.getDevice();
        if(!doLogin(device)){
            return;
        }
        final String newName = wdActivity.name;
        final String objectId = wdActivity.objectId;
        final String oldPath = wdActivity.fullPath;
        WdHttpResponse response = null;
        try {
            JSONObject renameJson =  new JSONObject();
            // The body carries only the title, so the update renames in place and leaves the
            // parents unchanged.
            renameJson.put("title", newName);
            final String targetUrl = "https://www.googleapis.com/drive/v2/files/" + objectId;
            HttpPut httpPut = new HttpPut(targetUrl);
            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("Authorization", "Bearer "+device.deviceUserId);
            headers.put("Content-Type", "application/json; charset=UTF-8");
            HttpEntity entity = new StringEntity(renameJson.toString(),"utf-8");
            httpPut.setEntity(entity);
            response=httpClient.execute(httpPut, headers);
            String result=response.getSimpleString();
            if(response.isSuccess()){
                JSONObject renameJonResult = new JSONObject(result);
                if(wdActivity.isFolder){
                    // Cached folder ids under the old path, including those of nested folders,
                    // would point at stale keys, so they are dropped after a folder rename.
                    cleanCachedObjectId(oldPath);
                }
                if(Log.DEBUG.get())Log.d(TAG, "rename file olderName: "+oldPath+" newName: "+renameJonResult.getString("title")+" successful");
            }else{
                Log.e(TAG, "rename failed result: "+result);
                throw new ResponseException(response.getStatusCode());
            }
        }catch(IOException ioe){
            Log.e(TAG, "rename file fullPath:"+oldPath+",to newName: "+newName+",objectId: "+objectId+",exception "+ioe);
            throw new ResponseException(ioe);
        }catch(Exception e){
            Log.e(TAG, "rename file fullPath:"+oldPath+",to newName: "+newName+",objectId: "+objectId+",exception "+e);
            throw new ResponseException(e);
        }finally{
            try{
                if(response!=null){
                    response.release();
                }
            }catch(Exception ignoreException){}
        }
    }


    @Override
    public void deleteFile(WdActivity wdActivity) throws ResponseException {

        Device device = wdActivity.getDevice();
        if (false == doLogin(device)) {
            return;
        }

        WdHttpResponse response = null;
        String objectId = wdActivity.objectId;
        String fullPath = wdActivity.fullPath;

        /*
         * DELETE https://www.googleapis.com/drive/v2/files/fileId
         * Authorization: Bearer B_USER_TOKEN
         */
        final int MAX_RETRY = 3;

        // Up to three attempts. A 404 counts as already deleted, server errors retry until the
        // last attempt, and other statuses throw.
        for (int i = 0; i < MAX_RETRY; i++) {

            try {

                String url = "https://www.googleapis.com/drive/v2/files/" + objectId;
                HttpDelete httpDelete = new HttpDelete(url);
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + device.deviceUserId);
                response = this.httpClient.execute(httpDelete, headers);
                if (response.isSuccess()) {
                    if (Log.DEBUG.get()) {
                        Log.d(TAG, "delete file: " + fullPath + ",objectId: " + objectId + "successful ");
                    }
                    break;
                } else {
                    int statusCode = response.getStatusCode();
                    if (HttpStatus.SC_NOT_FOUND == statusCode) {
                        if (Log.DEBUG.get()) {
                            Log.e(TAG, "delete file: " + fullPath + ",objectId: " + objectId
                                    + "successful and file is not found at server side ");
                        }
                        break;
                    } else {

                        Log.e(TAG, "delete file: " + fullPath + ",objectId: " + objectId + "failed statusCode: "
                                + statusCode);

                        if (statusCode >= 500 && i < (MAX_RETRY - 1)) {
                            continue;
                        }

                        throw new ResponseException(response.getStatusCode());
                    }
                }

            } catch (Exception e) {
                // This catch also receives the ResponseException thrown above for a failed status
                // and wraps it again.
                Log.e(TAG, "delete file: " + fullPath + ",objectId: " + objectId + "exception " + e.getMessage());
                throw new ResponseException(e);
            } finally {
                // Runs in finally on every attempt, so a folder's cached ids are dropped even when
                // the delete fails.
                if (wdActivity.isFolder) {
                    cleanCachedObjectId(fullPath);
                }

                if (response != null) {
                    try {
                        response.release();
                    } catch (Exception e1) {

                    }
                }

            }

        }

    }

    @Override
    public boolean copyFile(WdActivity wdActivity) throws ResponseException {

        Device device = wdActivity.getDevice();
        if (false == doLogin(device)) {
            return false;
        }

        /*
         * post https://www.googleapis.com/drive/v2/files/fileId/copy
         * Authorization: Bearer DEVICE_USER_TOKEN
         * 
         * Create a copy of the input file named: copy_of_input Content-Type:
         * application/json; charset=UTF-8 Content-Length: number { "title" :
         * "copy_of_input" }
         */
    	
    	
        if (wdActivity.isFolder) {
            // Folders are rejected before any request; only single files are copied.
            throw new ResponseException(new IllegalStateException("GoogleDrive only support copy/move file"));
        }
        WdHttpResponse response = null;
    	
        try {
        	
    		wdActivity.mWdFile = null;
    		WdFile originWdFile = getFile(wdActivity.getWdFile());
        	
        	if(null == originWdFile) {
        	    Log.e(TAG, "copy file target file not exist");
                throw new ResponseException(HttpStatus.SC_NOT_FOUND);        		
        	} 
        	
            JSONObject jsonBody = new JSONObject();
            // The server-side copy is first titled "copy_of_<name>", for example "copy_of_a.jpg",
            // then moved to the destination folder and renamed to the activity's name.
            jsonBody.put("title", "copy_of_" + originWdFile.name);
            String url = "https://www.googleapis.com/drive/v2/files/$fileId/copy".replace("$fileId", wdActivity.objectId);
            HttpPost httpPost = new HttpPost(url);
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("Authorization", "Bearer " + device.deviceUserId);
            headers.put("Content-Type", "application/json; charset=UTF-8");
            StringEntity strEntity = new StringEntity(jsonBody.toString(), "utf-8");
            
            httpPost.setEntity(strEntity);
            
            response = this.httpClient.execute(httpPost, headers);
            String responseContent = response.getSimpleString();
            
            if (false == response.isSuccess()) {
                Log.e(TAG, "copy file failed result: " + responseContent);
                int statusCode = response.getStatusCode();
                throw new ResponseException(statusCode);
            }
            
            if(StringUtils.isEmpty(responseContent)) {
                throw new ResponseException(HttpStatus.SC_NOT_FOUND);                       
            }
            
            JSONObject jsonResponse = new JSONObject(responseContent);
            String newObjectId = jsonResponse.getString("id");
            
            // move the copy into the target folder, then rename it
            WdActivity mWdActivity = new WdActivity();
            mWdActivity.setDevice(device);
            mWdActivity.objectId = newObjectId;
            mWdActivity.name = wdActivity.name;
            mWdActivity.fullPath = wdActivity.fullPath;
            mWdActivity.uploadPathObjectId = wdActivity.uploadPathObjectId;
            
            
            // moveFile reports most failures by throwing, which the catch below wraps. The cleanup
            // delete runs only when moveFile returns false, that is when its login fails.
            boolean movSuccess = moveFile(mWdActivity);
            if(movSuccess) {
                
                // The rename sends its own request using the copy's object id and the activity's
                // name.
                renameFile(mWdActivity);
                if(Log.DEBUG.get()) {
                    Log.d(TAG, "copy file " + wdActivity + " successfule");
                }
                
                return true;
            } else {
                deleteFile(mWdActivity);
                return false;
            }
            
        } catch (Exception e) {
            Log.e(TAG, "copy file exception ", e);
            throw new ResponseException(e);
        } finally {
            releaseResponse(response);
        }

        
    }
    
    /**
     * removeParent folder and addParent folder in this function
     */
    @Override
    public boolean moveFile(WdActivity wdActivity) throws ResponseException {
        
        Device device = wdActivity.getDevice();
        if (false == doLogin(device)) {
            return false;
        }
        
        String objectId = wdActivity.objectId;
        String newParentObjectId = wdActivity.uploadPathObjectId;
        
        WdHttpResponse response = null;
        
        /*
         * put https://www.googleapis.com/drive/v2/files/fileId
         * Authorization: Bearer B_USER_TOKEN
         * 
         * Content-Type: application/json; charset=UTF-8
         * Content-Length: number
         * 
         * {
         *   "parents": [
         *     {
         *       "id": "PARENT_ID"
         *     }
         *   ]
         * }
         */
        
        try {
            
            
            // The body lists only the new parent, so the file's parent list becomes that single
            // folder.
            JSONObject jsonParent = new JSONObject();
            jsonParent.put("id", newParentObjectId);
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(jsonParent);
            
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("parents", jsonArray);
            
            String url = "https://www.googleapis.com/drive/v2/files/" + objectId;
            HttpPut httpPut = new HttpPut(url);
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("Authorization", "Bearer " + device.deviceUserId);
            headers.put("Content-Type", "application/json; charset=UTF-8");
            StringEntity strEntity = new StringEntity(jsonBody.toString(), "UTF-8");
            
            httpPut.setEntity(strEntity);
            
            response = this.httpClient.execute(httpPut, headers);
            
            String responeContent = response.getSimpleString();
            
            if (false == response.isSuccess()) {
                Log.e(TAG, "move file failed result: " + responeContent);
                throw new ResponseException(response.getStatusCode());
            } else {
                
                if (Log.DEBUG.get()) {
                    Log.d(TAG, "move file successufl result: " + responeContent);
                }
                
                return true;
            }
            
        } catch (Exception e) {
            Log.e(TAG, "move file  exception: " + e.getMessage());
            throw new ResponseException(e);
        } finally {
            if (response != null) {
                try {
                    response.release();
                } catch (Exception exception) {
                    
                }
            }
            
        }
        
    }
    

    /**
     * Makes sure every folder between the upload root and the destination exists, finding or
     * creating each segment in turn, and returns the deepest folder's id. It returns null when the
     * relative path is empty.
     */
    private String createNewFolderForUpload(WdActivity wdActivity) throws ResponseException {
        
        String uploadFullPath = wdActivity.uploadPath;
        String uploadRootParentFullPath = wdActivity.uploadRootParentFullpath;
        String uploadRootParentObjectId = wdActivity.uploadRootParentObjectId;
        
        /**
         * uploadFullPath: {$root_parent_full_path}/Music/ 
         * uploadRootFullPath: {$root_parent_full_path}
         */
        String parentInwdFile = null;
        // Path relative to the upload root. Example: uploadPath "/Backup/Music/Album/song.mp3"
        // under "/Backup" gives "/Music/Album/song.mp3"; for a file the folder part is taken with
        // FileUtils.getParent.
        String filePath = uploadFullPath.substring(uploadRootParentFullPath.length());
        if(wdActivity.isFolder) {
            parentInwdFile = filePath;
        } else {
            parentInwdFile = FileUtils.getParent(filePath);
        }
        
        if (StringUtils.isEmpty(parentInwdFile)) {
            return null;
        }
               
        StringTokenizer stringTokenizer = new StringTokenizer(parentInwdFile, "/");
        
        Device device = wdActivity.getUploadDevice();
        
        String fullPath = uploadRootParentFullPath;
        String objectId = uploadRootParentObjectId;
        
        if (stringTokenizer.countTokens() > 0) {
            if (Log.DEBUG.get()) {
                Log.d(TAG, "recursively created folder at: " + fullPath);
            }
        
            // Each segment is searched inside the folder found just before it, starting from
            // uploadRootParentObjectId.
            do {
                String needCreadFolderName = stringTokenizer.nextToken();
                if (StringUtils.isEmpty(needCreadFolderName)) {
                    continue;
                }
                
                WdFile newFolder = null;                
                String newFullPath = fullPath + "/" + needCreadFolderName;
                
                try {
                    WdFile folderWdFile = new WdFile();
                    folderWdFile.setDevice(device);
                    folderWdFile.fullPath = fullPath + "/";
                    folderWdFile.objectId = objectId;
                    folderWdFile.name = needCreadFolderName;
                    newFolder = getFolder(folderWdFile);
                } catch (ResponseException e) {
                    // Only a 404 means "create it"; any other lookup error stops the whole chain.
                    if (e.getStatusCode() != HttpStatus.SC_NOT_FOUND) {
                        Log.e(TAG, "get folder exception :" + e.getMessage(), e);
                        throw e;
                    } else {
                        Log.e(TAG, "not found folder then create folder " + newFullPath);
                    }
                    
                }
                
                // create folder
                if (null == newFolder) {
                    // The new id becomes the parent for the next segment, and the path is rebuilt
                    // with it so later keys carry the id.
                    objectId = createFolder(device, newFullPath, objectId, needCreadFolderName);
                    fullPath = FileUtils.buildGoogleDriveFullPath(objectId, FileUtils.removeObjectId(newFullPath));
                    folder_IdMap.put(newFullPath, objectId);
                } else {
                    objectId = newFolder.objectId;
                    fullPath = FileUtils.buildGoogleDriveFullPath(objectId, FileUtils.removeObjectId(newFolder.fullPath));
                    folder_IdMap.put(fullPath, objectId);
                } 
                
            } while (stringTokenizer.hasMoreTokens());
        }
        
        // With no segments this is still the upload root's id.
        return objectId;
    }

    
    private WdFile getFolder(WdFile wdFile) throws ResponseException {
        
        WdFile wdFiles = null;
        Device device = wdFile.mDevice;
        if (false == doLogin(device)) {
            return wdFiles;
        }
        
        WdHttpResponse response = null;
        // Status, socket and SSL failures other than 404 and 401 are logged and retried. After the
        // third such pass the loop ends and null is returned.
        int retry_times = 3;
        String fullPath = wdFile.fullPath;
        String parentObjectId = wdFile.objectId;
        String folderName = wdFile.name;
        
        for (int i = 0; i < retry_times; i++) {
            
            try {
                
                folderName = escapeSingleQuotes(folderName);
                
                StringBuilder params = new StringBuilder();
                params.append("?");
                params.append("maxResults=").append(1);
                params.append("&");
                // The query restricts the match to folders with this exact title in the given
                // parent, and maxResults 1 keeps only the first.
                params.append("q=").append(URLEncoder.encode("'" + parentObjectId + "'" + " in parents and title='"
                        + folderName + "' and mimeType = 'application/vnd.google-apps.folder'", "UTF-8"));
                String url = "https://www.googleapis.com/drive/v2/files/" + params.toString();
                
                HttpGet httpGet = new HttpGet(url);
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + device.deviceUserId);
                response = this.httpClient.execute(httpGet, headers);
                
                if (response == null) {
                    throw new ResponseException(HttpStatus.SC_NOT_FOUND);
                }
                
                int statusCode = response.getStatusCode();
                String responseString = response.getSimpleString();
                if (response.isSuccess()) {
                    if(StringUtils.isEmpty(responseString)) {
                        throw new ResponseException(HttpStatus.SC_NOT_FOUND);                         
                    }
                    JSONObject jsonObject = new JSONObject(responseString);
                    
                    JSONArray jsonArray = jsonObject.optJSONArray("items");
                    // No matching folder is reported as 404, which createNewFolderForUpload takes
                    // as the signal to create one.
                    if (null == jsonArray || jsonArray.length() < 1) {
                        throw new ResponseException(HttpStatus.SC_NOT_FOUND);  
                    }
                    
                    // false: does not need parse parentObjectId
                    wdFiles = parseFile(jsonArray.getJSONObject(0), device, fullPath, false, null);
                    if(null == wdFiles) {
                        throw new ResponseException(HttpStatus.SC_NOT_FOUND);  
                    }
                    
                    wdFiles.parentObjectId = parentObjectId;
                    wdFiles.streamUrl = null;
                    
                    break;
                } else {
                    Log.e(TAG, "get wdFile failed result: " + responseString);
                    if (HttpStatus.SC_NOT_FOUND == statusCode) {
                        throw new ResponseException(statusCode);
                    } else if (HttpStatus.SC_UNAUTHORIZED == statusCode) {
                        throw new ResponseException(HttpStatus.SC_UNAUTHORIZED, mWdFilesApplication.getString(R.string.access_denied));
                    }
                    
                    if (i >= retry_times) {
                        throw new ResponseException(statusCode);
                    } else {
                        Log.e(TAG, "get wdFile failed response error code= " + statusCode + " retry times: " + i);
                    }
                    
                }
            } catch (SocketTimeoutException socketTimeout) {
                Log.e(TAG, "get folder SocketTimeoutException retry time " + i);
                if (i >= retry_times) {
                    throw new ResponseException(socketTimeout);
                }
               
            } catch (SocketException socketException) {
                Log.e(TAG, "get folder SocketException retry time " + i);
                if (i >= retry_times) {
                    throw new ResponseException(socketException);
                } 

            } catch (SSLException sslException) {
                Log.e(TAG, "get folder SSLException retry time " + i);
                if (i >= retry_times) {
                    throw new ResponseException(sslException);
                } 
            } catch (ResponseException responseException) {
                Log.e(TAG, "get folder responseException ");
                throw responseException;
            } catch (Exception e) {
                
                if (i >= retry_times) {
                    throw new ResponseException(e);
                } else {
                    Log.e(TAG, "get folder exception  retry time :" + i);
                }
                // retry
            } finally {
                if (response != null) {
                    try {
                        response.release();
                    } catch (Exception e) {
                    }
                }
            }   
        }
        
        return wdFiles;
    }
    


    @Override
    public String newFolder(WdActivity wdActivity) throws ResponseException {

        Device device = wdActivity.getDevice();
        if (false == doLogin(device)) {
            return null;
        }

        String newObjectId = null;
        
        /**
         * new folder operator at upload.
         */
        if (!StringUtils.isEquals("New folder", wdActivity.activityType)) {
            
            // Any activity type other than "New folder" is handled as an upload target and goes
            // through the find-or-create chain.
            newObjectId = createNewFolderForUpload(wdActivity);
            
        } else {
            
            String parentObjectId = wdActivity.parentObjectId;
            String folderName = wdActivity.name;
            String fullPath = wdActivity.fullPath;
            fullPath = FileUtils.removeObjectId(fullPath);
            
            // Without both a parent id and a name, the folder is built by walking the full path
            // from the root and creating each missing segment.
            if (StringUtils.isEmpty(parentObjectId) || StringUtils.isEmpty(folderName)) {
                
                StringTokenizer stringTokenizer = new StringTokenizer(fullPath, "/");
                
                String newFullPath = "/";
                
                // id of the root folder, parent of the first path segment
                String objectId = getRootFolderId(device);
                
                if (stringTokenizer.countTokens() > 0) {
                    if (Log.DEBUG.get()) {
                        Log.d(TAG, "recursively created folder " + fullPath);
                    }
                
                    // Joins path segments without a double slash. Example: "/A/B" is visited as
                    // "/A" and then "/A/B".
                    boolean isFirst = true;
                    do {
                        String needCreadFolderName = stringTokenizer.nextToken();
                        if (!StringUtils.isEmpty(needCreadFolderName)) {
                        
                            WdFile newFolder = null;
                            
                            String path;
                            if (isFirst) {
                                path = newFullPath + needCreadFolderName;
                            } else {
                                path = newFullPath + "/" + needCreadFolderName;
                            }
                            
                            try {
                                
                                WdFile folderWdFile = new WdFile();
                                folderWdFile.setDevice(device);
                                folderWdFile.fullPath = path;
                                // The first segment is searched in the root; each later one in the
                                // folder resolved on the previous step.
                                folderWdFile.parentObjectId = isFirst ? objectId : newObjectId;
                                newFolder = getFile(folderWdFile);                        
                            } catch (ResponseException e) {                        
                                if (e.getStatusCode() != HttpStatus.SC_NOT_FOUND) {
                                    Log.e(TAG, "get folder exception :" + e.getMessage(), e);
                                    // Errors other than 404 stop the walk early and return the id
                                    // of the last folder resolved.
                                    return newObjectId;
                                } else {
                                    Log.e(TAG, "not found folder then create folder " + path);
                                }
                                
                            }
                            
                            // create folder
                            if (null != newFolder) {
                                newObjectId = newFolder.objectId;
                                folder_IdMap.put(path, newObjectId);
                            } else {
                                
                                try {
                                    // createFolder looks for an existing folder of the same name
                                    // once more before it posts a new one.
                                    newObjectId = createFolder(device, newFullPath, isFirst ? objectId : newObjectId,
                                            needCreadFolderName);
                                    
                                    if(null == newObjectId) {                        
                                        Log.e(TAG, "create folder " + folderName + " at " + fullPath + " objectId: " + (isFirst ? objectId : newObjectId) + " successful but newFolder id is null");
                                        return newObjectId;
                                    }
                                    
                                    folder_IdMap.put(path, newObjectId);
                                    
                                } catch (ResponseException e) {
                                    Log.e(TAG, "create folder exception :" + e.getMessage(), e);
                                    throw new ResponseException(e);
                                } catch (Exception e) {
                                    throw new ResponseException(e);
                                }
                                
                            }
                        }
                        
                        if (isFirst) {
                            newFullPath = newFullPath + needCreadFolderName;
                        } else {
                            newFullPath = newFullPath + "/" + needCreadFolderName;
                        }
                        
                        isFirst = false;
                        
                    } while (stringTokenizer.hasMoreTokens());
                } else if (StringUtils.isEquals(fullPath, "/")) {
                    // A path of just "/" makes the root folder itself the result.
                    newObjectId = objectId;
                }
                
            } else {
                
                // With both parent id and name known, a single create request is enough.
                newObjectId = createFolder(device, fullPath, parentObjectId, folderName);
                
            }
        }
        
        return newObjectId;
    }

    @Override
    public String getEmailLink(WdActivity wda) throws ResponseException {
        Device device = wda.getDevice();
        if (doLogin(device)) {
            String fullPath = wda.fullPath;
            String objectId = wda.objectId;
            String parentObjectId = wda.parentObjectId;
            WdHttpResponse resp = null;
            try {
                // Sharing links are given only for items whose "shared" flag is true; otherwise
                // NO_EMAIL_PERMISSION is raised. Folders use webViewLink, or alternateLink when
                // that is absent, and files use webContentLink.
                if (!StringUtils.isEmpty(objectId)) {
                    HttpGet get = new HttpGet("https://www.googleapis.com/drive/v2/files/" + objectId);

                    Map<String, String> header_map = new HashMap<String, String>();
                    header_map.put("Authorization", "Bearer " + device.deviceUserId);
                    resp = httpClient.execute(get, header_map);

                    int resultCode = resp.getStatusCode();
                    String result = resp.getSimpleString();
                    if (!resp.isSuccess()) {
                        throw new ResponseException(resultCode);
                    }
                    if(StringUtils.isEmpty(result)){
                    	return null;
                    }
                    JSONObject jsonObj = new JSONObject(result);

                    if (jsonObj != null) {
                        if (!jsonObj.getBoolean("shared")) {
                            throw new ResponseException(GlobalConstant.StatusCodeConstant.NO_EMAIL_PERMISSION);
                        }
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
                    // Without an object id the item is found by title inside its parent, the same
                    // way getFile does it.
                    if (!StringUtils.isEmpty(fullPath) && !StringUtils.isEmpty(parentObjectId)) {
                        String name = FileUtils.getName(fullPath);
                        name = escapeSingleQuotes(name);

                        StringBuilder paramsBuilder = new StringBuilder();
                        paramsBuilder.append("?");
                        paramsBuilder.append("maxResults=").append(1);
                        paramsBuilder.append("&").append("q=").append(URLEncoder.encode(
                                "'" + parentObjectId + "' in parents and title='" + name + "'", "UTF-8"));

                        HttpGet get = new HttpGet("https://www.googleapis.com/drive/v2/files/" + paramsBuilder.toString());

                        Map<String, String> header_map = new HashMap<String, String>();
                        header_map.put("Authorization", "Bearer " + device.deviceUserId);
                        resp = httpClient.execute(get, header_map);

                        int resultCode = resp.getStatusCode();
                        // This branch accepts only a 200 status, not every success code.
                        if (resultCode != HttpStatus.SC_OK) {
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
                            	throw new ResponseException(GlobalConstant.StatusCodeConstant.NO_EMAIL_PERMISSION);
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
                // Only the missing-permission case reaches the caller. Any other failure is
                // logged, and null is returned.
                if (e.getStatusCode() == GlobalConstant.StatusCodeConstant.NO_EMAIL_PERMISSION) {
                	throw new ResponseException(e);
                }
            } catch (Exception e) {
                Log.d(TAG, e.toString());
            } finally {
                releaseResponse(resp);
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
        if (wdFile.fullPath != null && device != null && device.getId() != null
        		&& wdFile.objectId != null) {
        	// '&' is replaced with '*' before URL encoding; URLEncoder leaves '*' as it is.
        	// Example: "Rock & Roll.mp3" becomes "Rock+*+Roll.mp3".
        	final String name = URLEncoder.encode(wdFile.name.replace("&", "*"), "UTF-8");
            // The stream URL points at a local HTTP server on the loopback address, port 9999, and
            // passes the device id, object id, length chain and name as query parameters.
            streamUrl = "http://127.0.0.1:9999" + UrlConstant.encodePath(FileUtils.removeObjectId(wdFile.fullPath))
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
        return logout(device);
    }

    /**
     * Creates a folder titled folder_name inside parent_obj_id and returns its id. It first looks
     * for an existing folder of that name and returns that id instead, so repeated calls do not
     * create duplicates.
     */
    private String createFolder(Device device, String fullPath, String parent_obj_id,
            String folder_name) throws ResponseException {
        String folder_id = null;
        WdHttpResponse resp = null;
        try {
            try {
                WdFile preCheckWfile = new WdFile();
                preCheckWfile.setDevice(device);
                preCheckWfile.parentObjectId = parent_obj_id;
                preCheckWfile.fullPath = fullPath;
                preCheckWfile.isFolder = true;
                preCheckWfile.name = folder_name;
                // The pre-check uses getFile's title search. Any error there is logged and
                // ignored, and creation goes ahead.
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
            // A success without a body gives no id, and that is reported as 404.
            if (StringUtils.isEmpty(result)) {
                Log.e(TAG,
                        "create foler at: "
                                + fullPath
                                + " failed: can't get new folder id ");
                throw new ResponseException(HttpStatus.SC_NOT_FOUND);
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
        // Keys are stored without a trailing slash, so "/Music/Album/" is looked up as
        // "/Music/Album". Unknown paths give null.
        if (key.endsWith("/")) {
            key = key.substring(0, key.length() - 1);
        }
        String object_id = folder_IdMap.get(key);
        return object_id;
    }

    private void cleanCachedObjectId(String fullPath) {
        try {
            // Every key starting with the given path is removed, which covers the folder and
            // everything cached beneath it. Removing while iterating is allowed on a
            // ConcurrentHashMap.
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
        // Float division times 100, cut to int. Example: 250 of 1000 gives 25. A total of 0 gives
        // 0 when nothing was copied and Integer.MAX_VALUE otherwise.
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
        // Quotes in the keyword are escaped because the query string encloses it in single quotes.
        String queryKey = escapeSingleQuotes(keyword);

        if (device == null || !mNetworkManager.hasConnectivity() || StringUtils.isEmpty(fullPath)) {
            return null;
        }
        if (Log.DEBUG.get())
            Log.d(TAG, "search File at fullPath: " + fullPath + ",,ObjectId: "
                    + parentObjectId);

        // Result paths are built as folder path plus name, so a trailing slash is added when
        // missing.
        String fullPathWithSlash = fullPath;
        if (!fullPathWithSlash.endsWith("/")) {
            fullPathWithSlash = fullPathWithSlash + "/";
        }

        results = new ArrayReleasableList<WdFile>(fullPath);
        // Only SSL errors other than the clock-related certificate case, and generic exceptions,
        // lead to another pass. After three failed passes the empty list is returned.
        for (int i = 0; i < 3; i++) {
            results.clear();

            WdHttpResponse resp = null;
            try {
                StringBuilder paramsBuilder = new StringBuilder();
                paramsBuilder.append("?");
                paramsBuilder.append("maxResults=").append(2000);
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
                    if (resp.getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
                        throw new ResponseException(HttpStatus.SC_UNAUTHORIZED,
                                mWdFilesApplication.getString(R.string.access_denied));
                    }
                    throw new ResponseException(resp.getStatusCode());
                }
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
                        throw new ResponseException(GlobalConstant.StatusCodeConstant.CERTIFICATE_INVALID);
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
        // Only the last path element is used, so a name with directories cannot place the file
        // outside the download folder. Empty names, "." and ".." are refused.
        String fileName = new File(wdFile.name).getName();
        if (fileName.length() == 0 || ".".equals(fileName) || "..".equals(fileName)) {
            Log.e(TAG, "invalid music file name: " + wdFile.name);
            return musicInfo;
        }
        File musicFile = new File(mCacheManager.getDownloadDir(), fileName);
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(musicFile);
            // Only the byte range 0 to 81920 inclusive, 81921 bytes, is fetched. It is enough for
            // the parser to read the header data, and the whole track is not downloaded.
            downloadStream(wdFile, fileOutputStream, 0, 81920L, null);
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e), e);
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                }
            }
        }

        // Step2 Parse the music file
        if (musicFile != null && musicFile.exists()) {
            musicInfo = MP3InfoParserTools.pareseMusicInfo(musicFile,
                    mCacheManager.getDownloadDir(), thumbDensity);
        }
        return musicInfo;
    }


	@Override
	public long downloadStream(WdActivity wdActivity, final OutputStream outputStream, long startIndex, long endIndex,
			WdProgressBarListener progressBarListener) throws ResponseException {
		// Copies an inclusive byte range of the file into the caller's stream. It returns 0 on
		// success and -1 when login fails, and it does not close outputStream.
		Device device = wdActivity.getDevice();
		if (doLogin(device)){
			final String objectId = wdActivity.objectId;
			String downloadUrl = null;
			WdHttpResponse response = null;
			HttpGet get = null;
			InputStream is = null;
			try {
				if (Log.DEBUG.get()){
					Log.d(TAG, "start download GoogleDrive file "+wdActivity);
				}
				Map<String, String> headers = new HashMap<String, String>();
				// downloadUrl is always empty at this point, so the metadata request always runs
				// to get the current content link.
				if (StringUtils.isEmpty(downloadUrl)){
					if (Log.DEBUG.get()){
						Log.d(TAG, "get download url for " + wdActivity);
					}

					get = new HttpGet("https://www.googleapis.com/drive/v2/files/"+objectId);
					headers.put("Authorization", "Bearer " + device.deviceUserId);
					response = httpClient.execute(get, headers);
					String result = response.getSimpleString();
					if(!response.isSuccess()){
						Log.e(TAG, "get download file "+wdActivity.fullPath+","+wdActivity.objectId + " downloadurl failed :"+result);
						throw new ResponseException(response.getStatusCode());
					}
					try{
						response.release();
					}catch(Exception e){
						Log.e(TAG, "release response exception");
					}
					
					if (StringUtils.isEmpty(result)){
						Log.e(TAG, "get download file "+wdActivity.fullPath+","+wdActivity.objectId + " get download file info empty ");
						throw new ResponseException(HttpStatus.SC_NOT_FOUND);
					}
					JSONObject fileMetaData = new JSONObject(result);

					downloadUrl = fileMetaData.optString("downloadUrl");
					if (StringUtils.isEmpty(downloadUrl)){
						Log.e(TAG, "get download file "+wdActivity.fullPath+","+wdActivity.objectId + " downloadurl empty ");
						throw new ResponseException(GlobalConstant.StatusCodeConstant.ILLEGAL_STATE, "donwload url is empty");
					}

				}
				get = new HttpGet(downloadUrl); 

				// Both ends are inclusive. Example: startIndex 0 and endIndex 81920 ask for 81921
				// bytes.
				String range = "bytes=" + startIndex + "-" + endIndex;
				if(Log.DEBUG.get()){
					Log.d(TAG, "download file url= " + downloadUrl + "+download Range: " + range);
				}
				headers.clear();
				headers.put("Authorization", "Bearer " + device.deviceUserId);
				headers.put("Range", range);
				response = httpClient.execute(get, headers);
				if(!response.isSuccess()){
					Log.e(TAG, "download file failed, result"+response.getSimpleString());
					throw new ResponseException(response.getStatusCode());
				}
				is = response.getInputStream();


				byte[] buff = new byte[4096];
				int count;
				while ((count = is.read(buff)) != -1) {
					outputStream.write(buff, 0, count);
					// Flushing after every 4096-byte block passes data on to the consumer as it
					// arrives.
					outputStream.flush();
				}

			} catch (FileNotFoundException e) {
				Log.e(TAG, "download file " + wdActivity.name + " exception ", e);
				throw new ResponseException(e);
			} catch (SocketTimeoutException e) {
				Log.e(TAG, "download file " + wdActivity.name + " exception ", e);
				throw new ResponseException(e);
			} catch (SocketException e) {
				Log.e(TAG, "download file " + wdActivity.name + " exception ", e);
				throw new ResponseException(e);
			} catch (Exception e) {
				Log.e(TAG, "download file " + wdActivity.name + " exception ", e);
				throw new ResponseException(e);
			}finally{
				try{
					if(response != null){
						response.release();
					}
				}catch(Exception e){
					Log.e(TAG, "release response exception " + e.getMessage());
				}

				// the stream is closed on its own thread so the caller is not held up
				if (is != null){
					final InputStream in = is;
					new Thread(new Runnable() {
						@Override
						public void run() {
							try{
								in.close();
								if(Log.DEBUG.get()){
									Log.d(TAG, "close download stream");
								}
							}catch(IOException e){
							}
						}
					}).start();
				}
			}
			// The return value does not count the bytes written; it only tells success (0) apart
			// from a failed login (-1).
			return 0;
		}else {
			return -1;
		}
	}


	@Override
	public File downloadThumbnail(WdFile wdFile, File cacheFile) {

		boolean success = false;
		WdHttpResponse response =null;
		FileOutputStream fos = null;
		try{

			// Without a target file there is nowhere to write, so null is returned before any
			// login.
			if(cacheFile == null){
				return null;
			}

			if ( wdFile != null ){
				// A null wdFile skips the fetch, so success stays false and the finally block
				// deletes cacheFile.
				if (wdFile.isFolder){
					return null;
				}
				Device device = wdFile.getDevice();
				if (!doLogin(device)){
					return null;
				}
				String fullpath = wdFile.fullPath;
				String mimeType = MimeTypeUtils.getMimeType(fullpath);
				// Thumbnails are tried only for paths that map to image or video mime types, or
				// that are MP3 files.
				if (!StringUtils.isEmpty(mimeType)  && (MimeTypeUtils.isImage(mimeType) || MimeTypeUtils.isVideo(mimeType) || MimeTypeUtils.isMP3(fullpath))){

					String objectId = wdFile.objectId;
					if (StringUtils.isEmpty(objectId)){
						return null;
					}
					// A missing link is fetched through getFile's metadata and used as returned; a
					// stored link is first shrunk by reSizeThumbnailUrl.
					String thumbnailUrl = wdFile.thumbnailUrl;
					if (StringUtils.isEmpty(thumbnailUrl)){
						thumbnailUrl = getFile(wdFile).thumbnailUrl;
						if (StringUtils.isEmpty(thumbnailUrl)){
							return null;
						}
					}else{
						thumbnailUrl = reSizeThumbnailUrl(thumbnailUrl);
					}
					HttpGet get = new HttpGet(thumbnailUrl);
					// Sent through the thumbnail client without headers, so the thumbnail link
					// must work without a bearer token.
					response = thumbnailClient.execute(get, null);
					int code = response.getStatusCode();
					if (!response.isSuccess()){
						Log.e(TAG, "get photo " + fullpath + " response error " + code);
						success = false;
					}else{
						// 50 * 512 = 25600-byte copy buffer.
						byte[] buff = new byte[50*512];  
						InputStream in = response.getInputStream();
						fos = new FileOutputStream(cacheFile);

						int count = 0;
						while ((count = in.read(buff)) != -1) {
							fos.write(buff, 0, count);
						}
						fos.flush();
						success = true;
						Log.i(TAG, "get photo " + fullpath + " thumbnail successful cache path " + cacheFile.getAbsolutePath());
					}                  
				}
			}
		}catch(Exception e){
			Log.e(TAG, "get phote " + wdFile.fullPath + " thumbnail exception " + e.getMessage());
		}finally{
			try{
				if (response != null){
					response.release();
				}
			}catch(Exception e){}
			try{
				if (fos != null){
					fos.close();
				}
			}catch(Exception e){}
			// Any failure, including a bad status, removes the target so a partly written
			// thumbnail is never left in the cache.
			if (!success && cacheFile != null){
				try{
					Log.e(TAG, "get thumnailFile failed delete local cach file ");
					cacheFile.delete();
				}catch(Exception e){}
			}
		}
		return success ? cacheFile : null;
	}


	@Override
	public Bitmap downloadThumbnail(WdFile wdFile) {
		Bitmap bitmap = null;
		InputStream inputStream = null;
		try{
			inputStream = downloadThumbnailStream(wdFile);
			// A null stream or undecodable data gives a null bitmap.
			bitmap = BitmapFactory.decodeStream(inputStream);
		}catch(Exception e){
			Log.e(TAG, "get photo " + wdFile.fullPath + " thumbnail exception " + e.getMessage());
		}finally{
			try{
				if(inputStream != null){
					inputStream.close();
				}
			}catch(Exception e){
				Log.d(TAG, e.getMessage(), e);
			}
		}
		return bitmap;
	}

	@Override
	public InputStream downloadThumbnailStream(WdFile wdFile) {
		// Returns an open stream over the thumbnail body, or null. On success the response is not
		// released here, so the caller owns the stream and must close it.
		InputStream inputStream = null;
		try {
			if (wdFile != null && !wdFile.isFolder){
				Device device = wdFile.getDevice();
				if (!doLogin(device)){
					return null;
				}

				String fullpath = wdFile.fullPath;
				String mimeType = MimeTypeUtils.getMimeType(fullpath);
				if (StringUtils.isEmpty(mimeType)  || (!MimeTypeUtils.isImage(mimeType) && !MimeTypeUtils.isVideo(mimeType) && !MimeTypeUtils.isMP3(fullpath))){
					return null;
				}

				String objectId = wdFile.objectId;
				if (StringUtils.isEmpty(objectId)){
					return null;
				}
				String thumbnailUrl = wdFile.thumbnailUrl;
				if (StringUtils.isEmpty(thumbnailUrl)){
					thumbnailUrl = getFile(wdFile).thumbnailUrl;
					if (StringUtils.isEmpty(thumbnailUrl)){
						return null;
					}
				}else{
					thumbnailUrl = reSizeThumbnailUrl(thumbnailUrl);
				}
				HttpGet get = new HttpGet(thumbnailUrl);
				WdHttpResponse response = thumbnailClient.execute(get, null);
				if (response.isSuccess()){
					inputStream = response.getInputStream();
				} else {
					// A failed status releases the response and returns null.
					releaseResponse(response);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "get phote " + wdFile.fullPath + " thumbnail exception " + e.getMessage());
		}
		return inputStream;
	}

	@Override
	public List<LocalUser> getDeviceUsers(Device device) {
		return null;
	}

	@Override
	public String getConnectionMode(Device device) {
		return null;
	}

	@Override
	public String getDeviceName(Device device) throws ResponseException {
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
	
	/**
	 * Caps a trailing "=sNNN" size at 95. Example: an ending "=s220" becomes "=s95", while "=s64"
	 * and endings that do not start with "s" are returned unchanged; a number that does not parse
	 * is logged and the URL returned as is.
	 */
	private String reSizeThumbnailUrl(String url){
		String result = url;
		try {
	    	int index = url.lastIndexOf("=");
	    	if (index > 0 && index < url.length()-1) {
	    		String urlPrefix = url.substring(0, index);
	    		String sizeParam = url.substring(index + 1);
	    		if (!StringUtils.isEmpty(sizeParam) && sizeParam.startsWith("s")) {
	    			String sizeStr = sizeParam.substring(1);
	    			if (!StringUtils.isEmpty(sizeStr)) {
	    				int size = Integer.parseInt(sizeStr);
	    				// cap the thumbnail size at 95
	    				if (size > 95) {
	    					result = urlPrefix + "=s95";
	    				}
	    			}
	    		}
	    	}
		} catch (Exception e) {
			Log.e(TAG, "reSizeThumbnailUrl" + e.getMessage());
		}
		return result;
	}
	
	// release a response, logging any failure
	private void releaseResponse(WdHttpResponse response) {
		if (response != null) {
			try {
				response.release();
			} catch (Exception e) {
				Log.e(TAG, "release response exception " + e.getMessage());
			}
		}
	}
	
	// prefix every single quote with a backslash
	private String escapeSingleQuotes(String originString) {
		// Example: "it's" becomes "it\'s", so a title can sit inside the single-quoted literals of
		// a Drive query. Strings without a quote are returned unchanged.
		String result = originString;
		if (!StringUtils.isEmpty(originString) && originString.contains("'")) {
			StringBuilder sbBuilder = new StringBuilder();
			char[] cArray = originString.toCharArray();
			for (int i = 0; i < cArray.length; i++) {
				if (cArray[i] == '\'') {
					sbBuilder.append("\\");
				}
				sbBuilder.append(cArray[i]);
			}
			result = sbBuilder.toString();
		}
		return result;
	}
	
	@Override
	public String getNewFirmwareVersion(Device device) {
		return null;
	}
	
	@Override
	public boolean upgradeNewFirmware(Device device, long size, WdProgressBarListener progressBarListener) throws ResponseException {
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
	public ReleasableList<WdFile> getReadOnlys(WdFile wdListFile) throws ResponseException {
		return null;
	}
	
	/**
	 * uses google drive metadata to prepare a save as download
	 */
	private class GoogleDriverParserSaveAs {
		/**
		 * Path of the folder the save-as starts from, set by parser.
		 */
		private String fullPath;
		private Device device;
		/**
		 * current folder(save as) file
		 */
		private WdFile wdFile;
		/**
		 * Shared cancel flag, read after the walk to decide whether the stored records are kept or
		 * removed.
		 */
		private AtomicBoolean isCancelled;
		public GoogleDriverParserSaveAs(WdFile file, AtomicBoolean cancelableTask){
			device = file.getDevice();
			wdFile = file;
			isCancelled = cancelableTask;
		}
		
		/**
		 * Builds the top activity for the folder, walks its whole tree storing one activity per
		 * item, then either removes or resets the stored save-as records depending on
		 * cancellation.
		 */
		public WdActivity parser() throws ResponseException{
			fullPath = wdFile.fullPath;
			WdActivity activity = new WdActivity(wdFile);
			// The top activity gets parentId "root", so its children can refer to it as their
			// parent.
			activity.parentId = "root";
			activity.deviceId = device.id;  
			activity.activityType = wdFile.activityType;
			// The id is derived from the device, path, download path and activity type, the same
			// inputs the children's ids use.
			activity.id = WdActivity.generateSaveAsWdActivityId(device.id, fullPath, wdFile.downloadPath, wdFile.activityType);
			activity.startTime = wdFile.modifiedDate;
			
			// walk the folder tree and cache its metadata
			parserSubMetadata(activity);
			
			// check is cancel
			if (isCancelled.get()) {
				activity = null;
				// drop the save as records
				mDatabaseAgent.removeSaveAs(null, fullPath, wdFile.downloadPath);
			} else {
				// reset all save as records
				mDatabaseAgent.resetAllSaveAs(device, wdFile.activityType, wdFile.fullPath, wdFile.downloadPath);
			}
			return activity;
		}

		/**
		 * Recursively fetches the metadata of all children of the folder
		 * and caches it in the database.
		 * @param parent cached parent folder
		 */
		private void parserSubMetadata(WdActivity parent)throws ResponseException {
			// Lists one folder, stores an activity for each child, recurses into subfolders and
			// then stores the folder with its counts and total size. Errors are logged and
			// swallowed, so the walk goes on with the remaining folders.
			String googleId = parent.objectId;
			String googlePath = parent.fullPath;
			if (device == null || !mNetworkManager.hasConnectivity() || StringUtils.isEmpty(googlePath)) {
				return;
			}
			String parentPath = googlePath + "/";
			try {
				StringBuilder param = new StringBuilder();
				param.append("?").append("maxResults=").append(2000);
				param.append("&").append("q=").append(URLEncoder.encode("'" + googleId + "' in parents","UTF-8"));
				HttpGet httpGet = new HttpGet("https://www.googleapis.com/drive/v2/files/" + param.toString());
				
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("Authorization", "Bearer " + device.deviceUserId);
				// One listing request per folder, released right after its body, status and
				// success flag are read, before any recursion opens more requests.
				WdHttpResponse wdResponse = httpClient.execute(httpGet, headers);
				// check is success
				String resultString = wdResponse.getSimpleString();
				int statusCode = wdResponse.getStatusCode();
				boolean success = wdResponse.isSuccess();
				releaseResponse(wdResponse);
				if (!success) {
					Log.e(TAG, "query " + googlePath + ",objectId " + googleId + " failed result: " + resultString);
					throw new ResponseException(statusCode);
				}

				if (!StringUtils.isEmpty(resultString)) {
					JSONObject json = new JSONObject(resultString);
					JSONArray subFilesArray = json.getJSONArray("items");
					// An empty folder is stored with zero counts and size, and timestamped now.
					if (subFilesArray == null || subFilesArray.length() == 0) {
						Log.i(TAG, "current folder is empty directory");
						// cache the empty folder's metadata
						mCacheManager.generateSaveAsFile(parent);
						parent.folderCount = 0;
						parent.fileCount = 0;
						parent.activityDate = System.currentTimeMillis();
						parent.modifiedDate = parent.activityDate;
						parent.size = 0;
						mDatabaseAgent.insertOrUpdateWdActivity(parent);
					} else {
						List<WdActivity> subFolderActivity = new ArrayList<WdActivity>();
						WdActivity subFileActivity = null;
						WdFile file = null;
						int size = subFilesArray.length();
						int currentFileCount = 0;
						for (int i = 0; i < size; i++) {
							if(Thread.currentThread().isInterrupted()){
								return;
							}
							JSONObject subFileJsonObejct = subFilesArray.getJSONObject(i);
							file = parseFile(subFileJsonObejct, device, parentPath, false, parent.googleNameLength);
							if (file != null) {
								// The local file name is cleaned of invalid characters before it
								// is joined onto the parent's download path.
								String fileName = StringUtils.replaceInvalidCharacter(file.name);
								// set the parent
								file.parentObjectId = googleId;
								subFileActivity = new WdActivity(file);
								// The child's own path becomes the input for its id.
								googlePath = subFileActivity.fullPath;
								subFileActivity.parentId = parent.id;
	                            subFileActivity.downloadPath = FileUtils.buildFilePath(parent.downloadPath, fileName);
								
	                            subFileActivity.id = WdActivity.generateSaveAsWdActivityId(device.id, googlePath, subFileActivity.downloadPath, parent.activityType);
								subFileActivity.activityType = parent.activityType;
								// local file for the saved item
								File currentFile = mCacheManager.generateSaveAsFile(subFileActivity);
								if (subFileActivity.isFolder) {
									subFolderActivity.add(subFileActivity);
								} else {
									// set file path
									subFileActivity.setDownloadedFile(currentFile);
									
									// Only files add to the size here; subfolder sizes are added
									// after their own walk has finished.
									currentFileCount++;
									// add up the folder size
									parent.size += subFileActivity.size;
								}
								updateDabase(subFileActivity);
								Log.i(TAG, "add file: " + subFileActivity);
							}
						}
						parent.folderCount = subFolderActivity.size();
						parent.fileCount = currentFileCount;
						
						// recurse into the subfolders
						for (WdActivity folder : subFolderActivity) {
							// Depth first: all direct children are stored before any subfolder is
							// walked. Each recursive call sets the subfolder's size before it is
							// added below.
							parserSubMetadata(folder);
						}
						
						// add the subfolder sizes
						for (WdActivity folder : subFolderActivity) {
							// Example: files of 10 and 20 bytes plus a subfolder holding 5 bytes
							// give the parent a size of 35.
							parent.size += folder.size;
						}
						updateDabase(parent);
						return;
					}
				}
			} catch (Exception e) {
				// A failed status, thrown as ResponseException above, also ends here. That
				// folder's subtree is skipped without stopping the rest of the walk.
				Log.e(TAG, "parser download skydriver exception: " + e.getMessage(), e);
			}
		}

		/**
		 * insert or update the activity in the db
		 */
		private void updateDabase(WdActivity activity){
			// Activities marked deleted are never written back.
			if (activity.isDeleted()) {
				return;
			}
			
			// An existing record is matched by device, path and download path. Updating it keeps
			// its id, so repeated save-as runs overwrite rows instead of duplicating them.
			WdActivity queryActivity = mDatabaseAgent
					.getWdActivitySaveAs(device.id, activity.fullPath, activity.downloadPath);
			
			activity.activityDate = new Date().getTime();
			activity.setDevice(device);
			// Every stored entry starts as in progress, waiting for the actual download.
			activity.downloadStatus = GlobalConstant.WdActivityStatus.IN_PROGRESS;  

			// set file path
			if (activity.downloadPath == null) {
				File cacheFile = mCacheManager.generateSaveAsFile(activity);
				activity.downloadPath = cacheFile.getAbsolutePath();
			}
			
			if (queryActivity == null) {
				mDatabaseAgent.insert(activity);
			} else {
				activity.id = queryActivity.id;
				mDatabaseAgent.update(activity);
			}
		}
	}

}
