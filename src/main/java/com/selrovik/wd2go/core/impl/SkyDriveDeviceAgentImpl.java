/*
 * Connects the app to a cloud drive reached over a JSON REST service, and exposes it through the
 * OrionDeviceAgent interface. The OAuth token exchange stores the access token in
 * Device.deviceUserId and the refresh token in Device.deviceUserAuth. Every later call first
 * passes through doLogin, which refreshes the tokens once they are old enough. Almost all requests
 * go through callRestAPI, which adds the token, retries on network errors and on an expired token,
 * and turns service error codes into ResponseException status codes. Service items are turned into
 * WdFile objects by buileWdFileFromJson. The inner parser classes walk a remote folder tree
 * recursively to build WdActivity records in the database for download, save-as and move tasks.
 * Folder object ids found while walking paths are cached in folder_IdMap and reused by uploads.
 */
package com.selrovik.wd2go.core.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.OrionDeviceResponseException;
import com.selrovik.wd2go.R;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.core.DatabaseAgent;
import com.selrovik.wd2go.core.NetworkManager;
import com.selrovik.wd2go.core.OrionDeviceAgent;
import com.selrovik.wd2go.core.ReleasableList;
import com.selrovik.wd2go.core.WdActivityManager;
import com.selrovik.wd2go.core.WdActivityTaskManager;
import com.selrovik.wd2go.core.WdProgressBarListener;
import com.selrovik.wd2go.http.WdHttpResponse;
import com.selrovik.wd2go.model.AutoSyncResultSet;
import com.selrovik.wd2go.model.ClippedResultSet;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.DeviceType;
import com.selrovik.wd2go.model.FirmwareUpdate;
import com.selrovik.wd2go.model.LocalUser;
import com.selrovik.wd2go.model.MusicInfo;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.network.SkyDriveHttpClient;
import com.selrovik.wd2go.ui.thumbs.DiskLruCache;
import com.selrovik.wd2go.util.FileUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.MP3InfoParserTools;
import com.selrovik.wd2go.util.MimeTypeUtils;
import com.selrovik.wd2go.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLEncoder;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Collaborators arrive only through the setters below. The database agent, cache manager, network
 * manager, download manager and application must all be set before any other method runs, because
 * they are used without null checks. For example, getClientId reads string resources from the
 * application.
 */
public class SkyDriveDeviceAgentImpl implements OrionDeviceAgent {
	private static final String tag = Log.getTag(SkyDriveDeviceAgentImpl.class);

	/**
	 * Base of every resource address. Callers append an object id, or a path such as
	 * "me/skydrive/quota", directly after the trailing slash. Appended parts therefore must not
	 * begin with another slash.
	 */
	private static final String REST_API_URI = "https://apis.live.net/v5.0/";
	/**
	 * AUTHORIZE_REST_URI is used only by getAuthUrl. TOKEN_REST_URI is posted to by both
	 * startAuthentication and checkExpiredAndLogin.
	 */
	private final static String AUTHORIZE_REST_URI = "https://login.live.com/oauth20_authorize.srf"; 
	private final static String TOKEN_REST_URI = "https://login.live.com/oauth20_token.srf";
	/**
	 * Names of fields and type values in the service's JSON. The TYPE_* values are compared with
	 * an item's "type" field to decide folder versus file. ERROR, CODE and MESSAGE locate the
	 * error object that callRestAPI inspects.
	 */
	static final class JsonKeys {
		public static final String DATA = "data";
		public static final String PARENT_ID = "parent_id";
		public static final String ID = "id";
		public static final String NAME = "name";
		public static final String TYPE = "type";
		public static final String TYPE_FOLDER = "folder";
		public static final String TYPE_FILE = "file";
		public static final String SIZE = "size";
		public static final String SOURCE = "source";
		public static final String UPDATED_TIME = "updated_time";
		public static final String LINK = "link";
		public static final String TYPE_ALBUM = "album";
		public static final String CREATED_TIME = "created_time";
		public static final String TYPE_PHOTO = "photo";
		public static final String TYPE_VIDEO = "video";
		public static final String TYPE_AUDIO = "audio";
		public static final String TYPE_NOTEBOOK = "notebook";
		public static final String CODE = "code";
		public static final String MESSAGE = "message";
		public static final String ERROR = "error";
		public static final String EMAIL_HASHES = "email_hashes";
		public static final String FIRST_NAME = "first_name";
		public static final String LAST_NAME = "last_name";
		public static final String IS_DEFAULT = "is_default";
		public static final String LOCALE = "locale";
		public static final String GENDER = "gender";
		public static final String FROM = "from";
		public static final String IS_FRIEND = "is_friend";
		public static final String LOCATION = "location";
		public static final String SUBSCRIPTION_LOCATION = "subscription_location";
		public static final String IS_FAVORITE = "is_favorite";
		public static final String USER_ID = "user_id";
		public static final String PERMISSIONS = "permissions";
		public static final String DESCRIPTION = "description";
	}

	/**
	 * Sent as the Content-Type header only when callRestAPI is asked to add it. That happens for
	 * the JSON bodies of rename, copy, move and folder creation.
	 */
	private static final String METADATA_CONTENT_TYPE = "application/json; charset=UTF-8";

	/**
	 * 3,300,000 ms is 55 minutes. doLogin triggers a token refresh once device.createdDate is at
	 * least this old, provided no refresh has happened yet in this instance.
	 */
	private static int EXPIRED_INTERVAL = 3300000;

	/**
	 * Default client. callRestAPI uses it when isMoving is false, and uploadFile, downloadFile and
	 * downloadStream use it directly.
	 */
	private SkyDriveHttpClient backstageClient;
	/**
	 * Used by callRestAPI only when its isMoving argument is true. This covers the initial token
	 * exchange, listing, rename, search and the shared-link request.
	 */
	private SkyDriveHttpClient receptionClient;
	/**
	 * Serves only the "/picture" requests made by the thumbnail methods.
	 */
	private SkyDriveHttpClient photoThumbnailClient;
	private WdActivityManager mCacheManager;
	private NetworkManager mNetworkManager;
	private WdActivityTaskManager mDownloadManager;
	private WdFilesApplication mWdFilesApplication;
	private DatabaseAgent mDatabaseAgent;

	/**
	 * Becomes true after checkExpiredAndLogin completes. From then on doLogin no longer checks
	 * token age, so later refreshes happen only when callRestAPI sees an expired-token error.
	 */
	private volatile AtomicBoolean isLogin = new AtomicBoolean(false);
	/**
	 * Maps a folder's full path, without trailing slash (for example "/A/B"), to its service
	 * object id. newFolder and getWdFileFromFullPath fill it; uploadFile reads it through
	 * findCachedObjectId.
	 */
	private ConcurrentMap<String, String> folder_IdMap = new ConcurrentHashMap<String, String>();

	/**
	 * Caps the number of attempts callRestAPI makes for one request at three, counting the first
	 * attempt.
	 */
	private static final int MAX_RETRY_COUNT = 3;

	/**
	 * Values of error.code in a service error response that callRestAPI maps to specific
	 * ResponseException status codes. Any other code becomes a generic IllegalStateException
	 * wrapper.
	 */
	private static final String ERROR_CODE_RESOUCE_NOT_FOUND = "resource_not_found";
	private static final String ERROR_CODE_REQUEST_TOKEN_EXPIRED ="request_token_expired";
	private static final String ERROR_CODE_TOKEN_MISSING = "request_token_missing";
	private static final String ERROR_CODE_RESOURCE_ALREADY_EXISTS = "resource_already_exists";

	/**
	 * Lower-case substring searched for in a CertificateException message. A match makes
	 * callRestAPI report CERTIFICATE_INVALID instead of retrying the SSL failure.
	 */
	private static final String CERTIFICATEEXCEPTION_INFO = "current time";

	/**
	 * Real object id of the drive root, fetched lazily by getRootFolderId. copyFile and moveFile
	 * put it in place of the "me/skydrive" alias when it is used as a destination.
	 */
	private String rootFolderId;
	
	 /**
	  * Static, so the value loaded from resources by getClientId is shared by every instance once
	  * set.
	  */
	 private static String sClientId ;
	 private static String sClientSecret ;
	/**
	 * Each scope except the last ends with a space. When getAuthUrl URL-encodes them one by one,
	 * the spaces become "+", so the three are joined into a single scope parameter:
	 * "wl.offline_access+wl.skydrive_update+wl.contacts_photos".
	 */
	private static final String[] SCOPES = new String[] { 
			"wl.offline_access ", 
			"wl.skydrive_update ",
			"wl.contacts_photos" };

	public SkyDriveDeviceAgentImpl() {
	}

	@Override
	public void setNetworkManager(NetworkManager mNetworkManager) {
		this.mNetworkManager = mNetworkManager;
	}

	@Override
	public void setDownloadManager(WdActivityTaskManager downloadManager) {
		this.mDownloadManager = downloadManager;
	}

	@Override
	public void setCacheManager(WdActivityManager cacheManager) {
		this.mCacheManager = cacheManager;
	}

	/**
	 * Builds the browser address for the authorization step: the authorize endpoint with
	 * client_id, the encoded scopes, response_type=code and the desktop redirect address. Any
	 * failure, such as a missing application for the client id, is wrapped in a ResponseException.
	 */
	@Override
	public String getAuthUrl() throws ResponseException{
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(AUTHORIZE_REST_URI);
			sb.append("?client_id=").append(getClientId());
			sb.append("&scope=");
			for (String scope : SCOPES) {
				sb.append(URLEncoder.encode(scope,"UTF-8"));
			}
			sb.append("&response_type=code");
			sb.append("&redirect_uri=").append(URLEncoder.encode("https://login.live.com/oauth20_desktop.srf","UTF-8"));
			return sb.toString();
		} catch (Exception e) {
			 throw new ResponseException(e);
		}
	}
	
	/**
	 * The authorization code from the browser step arrives in device.localUUID. It is exchanged at
	 * the token endpoint for an access token and a refresh token. The device is then filled with
	 * fixed "SkyDrive" ids, the access token in deviceUserId, the refresh token in deviceUserAuth,
	 * and createdDate in milliseconds, and inserted into the database. It returns true or throws;
	 * it never returns false.
	 */
	@Override
	public boolean startAuthentication(Device device, WdFilesApplication app) throws ResponseException {
		if(null == device || StringUtils.isEmpty(device.localUUID)){
			throw new ResponseException(GlobalConstant.StatusCodeConstant.ILLEGAL_STATE,"device is null or Authorization code should not empty!" );
		}
		String authCode = device.localUUID;
		// The HTTP clients must exist before callRestAPI, which dereferences them.
		buildHttpClient();

		try {

			if (Log.DEBUG.get()) {
				Log.d(tag, "start exchange Authorization code for access_token");
			}

			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			parameters.add(new BasicNameValuePair("code", authCode));
			parameters.add(new BasicNameValuePair("client_id", getClientId()));
			parameters.add(new BasicNameValuePair("client_secret", getClientSecret()));
			parameters.add(new BasicNameValuePair("redirect_uri", "https://login.live.com/oauth20_desktop.srf"));
			parameters.add(new BasicNameValuePair("grant_type", "authorization_code"));
			HttpEntity entity = new UrlEncodedFormEntity(parameters, HTTP.UTF_8);
			// The last argument is true, so the request goes through receptionClient.
			// addAccessToken is false because no access token exists yet, and retries on network
			// errors are enabled.
			JSONObject resultValue = callRestAPI(TOKEN_REST_URI, "POST", entity, false, false, true, device, true);
			if (resultValue == null) {
				throw new ResponseException(GlobalConstant.StatusCodeConstant.ILLEGAL_STATE
						,"can not get access token !" );
			}
			// getString throws a JSONException when a field is missing. The generic catch below
			// wraps it as a ResponseException.
			String access_token = resultValue.getString("access_token");
			String refresh_token = resultValue.getString("refresh_token");
			String token_type = resultValue.getString("token_type");
			
			device.id = "SkyDrive";
			device.deviceTypeId = "SkyDrive";
			device.deviceName = "SkyDrive";
			device.createdDate = System.currentTimeMillis();
			device.deviceUserId = access_token;
			device.deviceUserAuth = refresh_token;
			mDatabaseAgent.insert(device);
			if (Log.DEBUG.get()) {
				Log.d(tag, "obtain  access_token and refresh_token,token type:" + token_type + " successful");
			}
			return true;
		} catch (ResponseException e) {
			throw e;
		} catch (Exception e) {
			throw new ResponseException(e);
		}
	}

	/**
	 * Uses the refresh token to obtain a new token pair and persists it, which restarts the
	 * 55-minute window that doLogin checks. If the token endpoint returns no body, the old tokens
	 * stay in place. isLogin is set to true in both of those cases, but not when an exception
	 * escapes.
	 */
	private boolean checkExpiredAndLogin(Device device) throws ResponseException {
		try {
			if (Log.DEBUG.get()) {
				Log.e(tag, "access_token expired need get a new one");
			}
			// older versions kept the refresh token in localAddress
			if(StringUtils.isEquals(device.deviceUserAuth, "SkyDrive")){
				// deviceUserAuth equal to "SkyDrive" is the placeholder that generateCloudDevice
				// writes. In that case the token is moved out of localAddress, which is cleared,
				// and the change is saved before the refresh request is built.
				device.deviceUserAuth = device.localAddress;
				device.localAddress = "";
				mDatabaseAgent.update(device);
			}
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			parameters.add(new BasicNameValuePair("client_id", getClientId()));
			parameters.add(new BasicNameValuePair("client_secret", getClientSecret()));
			parameters.add(new BasicNameValuePair("redirect_uri", "https://login.live.com/oauth20_desktop.srf"));
			parameters.add(new BasicNameValuePair("grant_type", "refresh_token"));
			parameters.add(new BasicNameValuePair("refresh_token", device.deviceUserAuth));
			HttpEntity entity = new UrlEncodedFormEntity(parameters, HTTP.UTF_8);
			// Sent through backstageClient with no access token added. An expired-token reply here
			// would lead callRestAPI back into this method.
			JSONObject resultValue = callRestAPI(TOKEN_REST_URI, "POST", entity, false, false, true, device, false);
			if (resultValue != null) {
				String access_token = resultValue.getString("access_token");
				String refresh_token = resultValue.getString("refresh_token");
				device.createdDate = System.currentTimeMillis();
				device.deviceUserId = access_token;
				device.deviceUserAuth = refresh_token;
				mDatabaseAgent.update(device);
				if (Log.DEBUG.get()) {
					Log.d(tag, "get new access_token successful");
				}
			}else{
				Log.e(tag, "get new access_token is null then will use old access_token");
			}
		} catch (ResponseException e) {
			throw e;
		} catch (Exception e) {
			throw new ResponseException(e);
		}
		isLogin.set(true);
		return true;
	}

	/**
	 * Unlike doLogin, this always performs a refresh, whatever the token age.
	 */
	@Override
	public boolean login(Device device) throws ResponseException {
		buildHttpClient();
		return checkExpiredAndLogin(device);

	}

	@Override
	public boolean logout(Device device) throws ResponseException {
		return true;
	}

	@Override
	public void verifyConnection() {
	}

	/**
	 * Asks the service for the root folder item and caches its "id" in rootFolderId. Returns null,
	 * and leaves the cache unchanged, when the call yields no body.
	 */
	private String getRootFolderId(Device device) throws ResponseException {
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(REST_API_URI);
			sb.append("me/skydrive");
			String url = sb.toString();
			JSONObject resultValue = callRestAPI(url, "GET", null, true, false, true, device, false);
			if (resultValue == null) {
				return null;
			}
			rootFolderId = resultValue.getString("id");
			return rootFolderId;
		} catch (ResponseException e) {
			throw e;
		} catch (Exception e) {
			throw new ResponseException(e);
		}
	}

	@Override
	public void release() {
	}

	@Override
	public boolean isInLan(Device device) {
		return false;
	}

	@Override
	public void setWdFilesApplication(WdFilesApplication app) {
		mWdFilesApplication = app;
	}

	/**
	 * Returns null when a device with id "SkyDrive" is already stored, so at most one such device
	 * is generated. The device type record is inserted or updated. The new device gets "SkyDrive"
	 * placeholders for its user id and auth fields and is not itself written to the database here.
	 */
	@Override
	public Device generateCloudDevice() {
		Device device = mDatabaseAgent.getDeviceById("SkyDrive");
		if (device != null) {
			return null;
		}
		DeviceType deviceType = DeviceType.generateDeviceType("SkyDrive");
		DeviceType deviceTypeResult = mDatabaseAgent.getDeviceTypeById(deviceType.id);
		if (deviceTypeResult == null) {
			this.mDatabaseAgent.insert(deviceType);
		} else {
			this.mDatabaseAgent.update(deviceType);
		}
		device = new Device();
		device.id = "SkyDrive";
		device.deviceType = deviceType;
		device.deviceTypeId = deviceType.id;
		device.orionDeviceId = "SkyDrive";
		device.deviceName = "SkyDrive";
		device.deviceUserId = "SkyDrive";
		device.deviceUserAuth = "SkyDrive";
		// Seconds since the epoch, unlike startAuthentication and checkExpiredAndLogin, which
		// store milliseconds in the same field.
		device.createdDate = new Date().getTime() / 1000;
		return device;
	}

	@Override
	public String getFirmwareVersion(Device device) {
		return null;
	}

	@Override
	public boolean deleteDevice(Device device) throws ResponseException {
		return logout(device);
	}

	@Override
	public boolean registDevice(Device device, Map<String, String> registInfo) throws ResponseException {
		return false;
	}

	@Override
	public void enableRemoteAccess(Device device) throws ResponseException {
	}

	/**
	 * Returns the "available" value from the quota resource. It is 0 when doLogin returns false or
	 * the call yields no body. "quota" is read only for the debug log.
	 */
	@Override
	public long getUnusedSpace(Device device) throws ResponseException {
		long unUsedSpace = 0;
		if (doLogin(device)) {
			try {
				StringBuilder sb = new StringBuilder();
				sb.append(REST_API_URI);
				sb.append("me/skydrive/quota");
				String url = sb.toString();
				JSONObject resultValue = callRestAPI(url, "GET", null, true, false, true, device, false);
				if (resultValue != null) {
					long totalSpace = resultValue.optLong("quota");
					unUsedSpace = resultValue.optLong("available");
					if (Log.DEBUG.get()) {
						Log.d(tag, "skydriver total spaces: " + totalSpace + ",,unusedspace: " + unUsedSpace);
					}
				}
			} catch (ResponseException e) {
				throw e;
			} catch (Exception e) {
				throw new ResponseException(e);
			}
		}
		return unUsedSpace;
	}

	@Override
	public ReleasableList<WdFile> getFileList(WdFile wdFile) throws ResponseException {
		return getFileList(wdFile.getDevice(), wdFile.fullPath, wdFile.objectId);
	}

	/**
	 * Lists a folder's children as WdFile items whose fullPath is the folder path plus the item
	 * name. Returns null when there is no connectivity, when fullPath is empty, when doLogin
	 * fails, when the call yields no body, or when the thread is interrupted while items are being
	 * built.
	 */
	private ReleasableList<WdFile> getFileList(Device device, String fullPath, String objecctId)
			throws ResponseException {
		if (!doLogin(device) || device == null || !mNetworkManager.hasConnectivity() || StringUtils.isEmpty(fullPath)) {
			return null;
		}
		String url = null;
		try {
			StringBuilder sb;
			if (Log.DEBUG.get()) {
				Log.d(tag, "load File list fullPath: " + fullPath + ",,ObjectId: " + objecctId);
			}
			// Without an object id, the path is walked segment by segment from the root to find
			// one. If the walk fails, objecctId stays empty and the root is listed instead.
			if (StringUtils.isEmpty(objecctId) && !StringUtils.isEmpty(fullPath)) {
				WdFile root = getWdFileFromFullPath(device, fullPath);
				if (root != null) {
					objecctId = root.objectId;
				}
			}
			sb = new StringBuilder();
			sb.append(REST_API_URI);
			// For example, an empty id lists REST_API_URI + "me/skydrive/files", and an id lists
			// REST_API_URI + id + "/files".
			if (StringUtils.isEmpty(objecctId)) {
				sb.append("me/skydrive");
			} else {
				sb.append(objecctId);
			}
			sb.append("/files");
			url = sb.toString();
			JSONObject resultValue = callRestAPI(url, "GET", null, true, false, true, device, true);
			if (resultValue != null) {
				ReleasableList<WdFile> wdFileList = new ArrayReleasableList<WdFile>(fullPath);
				String currentPath = null;
				JSONArray dataArray = resultValue.optJSONArray(JsonKeys.DATA);
				// Ensures exactly one slash before each child name, so "/A" and "/A/" both give
				// children such as "/A/x.jpg".
				if (fullPath.endsWith("/")) {
					currentPath = fullPath;
				} else {
					currentPath = fullPath + "/";
				}
				for (int i = 0; i < dataArray.length(); i++) {
					if (Thread.currentThread().isInterrupted()) {
						return null;
					}
					JSONObject jsonValue = dataArray.optJSONObject(i);
					WdFile wdFile = buileWdFileFromJson(device, currentPath, jsonValue);
					if (wdFile != null) {
						// Items rejected by buileWdFileFromJson, such as names containing a slash,
						// are skipped rather than ending the listing.
						wdFile.buildWdFileItemProp(mWdFilesApplication);
						wdFileList.add(wdFile);
					}
				}
				return wdFileList;
			}
		} catch (ResponseException e) {
			throw e;
		} catch (Exception e) {
			throw new ResponseException(e);
		}
		return null;
	}

	/**
	 * Maps one service item to a WdFile under currentPath. Returns null for null input and for
	 * names that are not a single path segment. Folders and albums become folders. File, video and
	 * audio items get a size and a stream URL from "source". Photo and notebook items get only a
	 * size. If a required field is missing, the exception is logged and the partly filled WdFile
	 * is still returned.
	 */
	private WdFile buileWdFileFromJson(Device device, String currentPath, JSONObject jsonValue) {
		if (jsonValue == null) {
			Log.e(tag, "create wdfile from json is  empty");
			return null;
		}
		WdFile wdFile = null;
		try {
			String type = jsonValue.optString(JsonKeys.TYPE);
			wdFile = new WdFile();
			wdFile.name = jsonValue.getString(JsonKeys.NAME);
			if (!isSingleNameSegment(wdFile.name)) {
				Log.e(tag, "skip item with invalid name: " + wdFile.name);
				return null;
			}
			// The path is derived from the listing path, not from the service, which is why the
			// name check above must run first.
			wdFile.fullPath = currentPath + wdFile.name;
			wdFile.objectId = jsonValue.getString(JsonKeys.ID);
			wdFile.parentObjectId = jsonValue.getString(JsonKeys.PARENT_ID);
			wdFile.modifiedDate = StringUtils.getDateLongForSkyDriver(jsonValue.getString(JsonKeys.UPDATED_TIME));
			wdFile.setDevice(device);
			wdFile.mDatabaseAgent = mDatabaseAgent;
			if(StringUtils.isEquals(type, JsonKeys.TYPE_FOLDER)){
				wdFile.isFolder = true;
			}else if(StringUtils.isEquals(type, JsonKeys.TYPE_FILE)){
				wdFile.size = jsonValue.getLong(JsonKeys.SIZE);
				wdFile.streamUrl = jsonValue.getString(JsonKeys.SOURCE);
				wdFile.isFolder = false;
			}else if (StringUtils.isEquals(type, JsonKeys.TYPE_ALBUM)) {
				wdFile.isFolder = true;
			}else if (StringUtils.isEquals(type, JsonKeys.TYPE_PHOTO)) {
				wdFile.size = jsonValue.getLong(JsonKeys.SIZE);
				wdFile.isFolder = false;
			}else if (StringUtils.isEquals(type, JsonKeys.TYPE_VIDEO)) {
				wdFile.isFolder = false;
				wdFile.size = jsonValue.getLong(JsonKeys.SIZE);
				wdFile.streamUrl = jsonValue.getString(JsonKeys.SOURCE);
			}else if (StringUtils.isEquals(type, JsonKeys.TYPE_AUDIO)) {
				wdFile.size = jsonValue.getLong(JsonKeys.SIZE);
				wdFile.isFolder = false;
				wdFile.streamUrl = jsonValue.getString(JsonKeys.SOURCE);
			} else if (StringUtils.isEquals(type, JsonKeys.TYPE_NOTEBOOK)) {
				wdFile.size = jsonValue.getLong(JsonKeys.SIZE);
				wdFile.isFolder = false;
			} else {
				Log.e(tag, "other type result: " + jsonValue);
			}
			// Every non-folder item gets a local cache path chosen by the cache manager. This is
			// the location that download tasks later write to.
			if(!wdFile.isFolder && wdFile.downloadPath == null){
				wdFile.downloadPath = mCacheManager.generateCacheFile(wdFile).getAbsolutePath();
			}
		} catch (Exception e) {
			Log.e(tag, "parser json value to wdFile exception", e);
		}
		return wdFile;
	}

	/**
	 * True only for a single path segment. For example, "photo.jpg" passes, while "a/b", "." and
	 * ".." fail, as does any name containing the platform separator.
	 */
	private static boolean isSingleNameSegment(String name) {
		return name != null && name.indexOf('/') < 0 && name.indexOf(File.separatorChar) < 0
				&& !".".equals(name) && !"..".equals(name);
	}

	@Override
	public WdFile getFile(WdFile wdFile) throws ResponseException {
		return getFile(wdFile.getDevice(), wdFile.fullPath, wdFile.objectId, wdFile.parentObjectId);
	}

	/**
	 * Finds the item at fullPath. With neither id, it walks the whole path. With only
	 * parentObjectId, it lists that parent and picks the child whose built path equals fullPath.
	 * With objectId, it fetches that item directly. Throws a 404 ResponseException when nothing
	 * matches, and returns null only when the call yields no body or doLogin fails.
	 */
	private WdFile getFile(Device device, String fullPath, String objectId, String parentObjectId)
			throws ResponseException {
		if (!doLogin(device)) {
			return null;
		}
		if (StringUtils.isEmpty(objectId) && StringUtils.isEmpty(parentObjectId)) {
			return getWdFileFromFullPath(device, fullPath);
		}
		// The parent path, with a trailing slash, is what buileWdFileFromJson uses to rebuild each
		// child's fullPath for comparison with the requested one.
		String parentPath = FileUtils.getParent(fullPath);
		if (!parentPath.endsWith("/")) {
			parentPath = parentPath + "/";
		}
		String url = null;
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(REST_API_URI);

			if (StringUtils.isEmpty(objectId)) {
				sb.append(parentObjectId);
				sb.append("/files");
			} else {
				sb.append(objectId);
			}
			url = sb.toString();
			JSONObject resultValue = callRestAPI(url, "GET", null, true, false, true, device, false);
			if (resultValue != null) {
				JSONArray dataArray = resultValue.optJSONArray(JsonKeys.DATA);
				// A listing response has a "data" array; a single-item fetch has none, so the
				// whole response is parsed as the item.
				if (dataArray != null) {
					for (int i = 0; i < dataArray.length(); i++) {
						JSONObject jsonValue = dataArray.optJSONObject(i);
						WdFile wdFile = buileWdFileFromJson(device, parentPath, jsonValue);
						if (wdFile != null && StringUtils.isEquals(wdFile.fullPath, fullPath)) {
							return wdFile;
						}
					}
				} else {
					WdFile wdFile = buileWdFileFromJson(device, parentPath, resultValue);
					if (wdFile != null && StringUtils.isEquals(wdFile.fullPath, fullPath)) {
						return wdFile;
					}
				}
				// newFolder catches this 404 to mean "does not exist yet, create it".
				throw new ResponseException(HttpStatus.SC_NOT_FOUND);
			}
		} catch (ResponseException e) {
			throw e;
		} catch (Exception e) {
			throw new ResponseException(e);
		}
		return null;
	}

	@Override
	public ReleasableList<WdFile> getShares(WdFile wdFile) throws ResponseException {
		return getFileList(wdFile);
	}

	@Override
	public ReleasableList<WdFile> getReadOnlys(WdFile wdFile) throws ResponseException {
		return null;
	}

	/**
	 * Builds the save-as task tree for wdFile. Returns null without connectivity, without a
	 * device, when doLogin fails, or when isCancelled became true during parsing.
	 */
	@Override
	public WdActivity parseAndGenerateSaveAs(WdFile wdFile, Map<String, String> executorContext, String sdcardPath,
			AtomicBoolean isCancelled) throws ResponseException {
		if (wdFile == null || !mNetworkManager.hasConnectivity()) {
			return null;
		}
		Device device = wdFile.getDevice();
		if (device == null) {
			return null;
		}
		if (doLogin(device)) {
			WdActivity wdActivity = new SkyDriverParserSaveAs(wdFile, isCancelled).parser();
			if (isCancelled.get()) {
				return null;
			} else {
				return wdActivity;
			}
		}
		return null;
	}

	/**
	 * Drops any queued task for the existing activity and resets its stored sub-items before the
	 * tree is parsed again. This keeps the rebuilt records from mixing with the old ones.
	 */
	@Override
	public WdActivity parseAndGenerateClipped(WdFile wdFile, Map<String, String> executorContext,
			AtomicBoolean isCancelled, boolean isInOneDevice) throws ResponseException {
		if (wdFile == null || !mNetworkManager.hasConnectivity()) {
			return null;
		}
		Device device = wdFile.getDevice();
		if (device == null) {
			return null;
		}
		if (doLogin(device)) {
			mDownloadManager.removeTask(wdFile.getWdActivity(), false);
			mDatabaseAgent.resetSubClipped(wdFile.getWdActivity());
			WdActivity wdActivity = new SkyDriverParserDownload(wdFile, isCancelled).parser();
			if (isCancelled.get()) {
				return null;
			} else {
				return wdActivity;
			}
		}
		return null;
	}

	/**
	 * Removes the queued task for this activity, then builds the move or copy tree. isContinue is
	 * not consulted.
	 */
	@Override
	public WdActivity parseAndGenerateMove(WdActivity activity, Map<String, String> executorContext,
			AtomicBoolean isContinue, boolean isInOneDevice) throws ResponseException {
		if (activity == null || !mNetworkManager.hasConnectivity()) {
			return null;
		}
		Device device = activity.getDevice();
		if (device == null) {
			return null;
		}
		if (doLogin(device)) {
			mDownloadManager.removeTask(activity, false);
			return new SkyDriverParserMove(activity).parser();
		}
		return null;
	}

	/**
	 * Each constant's name is sent as the "type" parameter of a "/picture" request. The thumbnail
	 * methods use "thumbnail" for most media and "normal" for MP3 files.
	 */
	private static enum PhotoType {
		thumbnail, small, album, normal, full
	}

	@Override
	public AutoSyncResultSet syncClippedTree(long lastTime, WdActivity dir, Map<String, String> executorContext)
			throws ResponseException {
		return null;
	}

	/**
	 * Computes sizes and counts for wdFile's remote tree without touching the database. Returns
	 * null when doLogin fails.
	 */
	@Override
	public WdActivity getMetaDBSummary(WdFile wdFile) throws ResponseException {
		WdActivity fileProperties = null;
		if (doLogin(wdFile.getDevice())) {
			fileProperties = new SkyDriverParserMetadata().parser(wdFile);
			Log.i(tag, "get file properties: " + fileProperties);
		}
		return fileProperties;
	}

	@Override
	public ClippedResultSet getMetaDBInfoList(WdFile folder, Map<String, String> executeContext)
			throws ResponseException {
		return null;
	}

	@Override
	public int getMediaCount(WdFile folder, Map<String, String> executeContext) throws ResponseException {
		return 0;
	}

	/**
	 * Checks that the object id, device and path are present before dispatching, because both
	 * private deletes put the object id into the request address.
	 */
	@Override
	public void deleteFile(WdActivity wdActivity) throws ResponseException {
		if (wdActivity == null || wdActivity.objectId == null || wdActivity.getDevice() == null
				|| wdActivity.fullPath == null) {
			Log.i(tag, "Check parameter(WdActivity) first.");
			return;
		}
		if (wdActivity.isFolder) {
			deleteFolder(wdActivity.getDevice(), wdActivity.fullPath, wdActivity.objectId);
		} else {
			deleteFile(wdActivity.getDevice(), wdActivity.fullPath, wdActivity.objectId);
		}
	}

	@Override
	public void renameFile(WdActivity wdActivity) throws ResponseException {
		renameFile(wdActivity.getDevice(), wdActivity.fullPath, wdActivity.objectId, wdActivity.uploadPath,
				wdActivity.name, wdActivity.isFolder);
	}

	/**
	 * Renames by sending PUT to the item's address with the body {"name": newFileName}, using JSON
	 * content type and a bearer token. Returns silently when doLogin fails or objectId is empty.
	 * parentPath and isFolder do not affect the request.
	 */
	private void renameFile(Device device, String currentPath, String objectId, String parentPath, String newFileName,
			boolean isFolder) throws ResponseException {
		if (!doLogin(device)) {
			return;
		}
		// rename skydrive need objectId
		if (StringUtils.isEmpty(objectId)) {
			Log.e(tag, "do rename, skydrive objectId  is null");
			return;
		}
		JSONObject jsonValue = new JSONObject();
		try {
			jsonValue.put(JsonKeys.NAME, newFileName);
			if (StringUtils.isEmpty(objectId) && !StringUtils.isEmpty(currentPath)) {
				WdFile root = getWdFileFromFullPath(device, currentPath);
				if (root != null) {
					objectId = root.objectId;
				}
			}
			StringBuilder sb = new StringBuilder();
			sb.append(REST_API_URI).append(objectId);
			HttpEntity entity = new StringEntity(jsonValue.toString(), HTTP.UTF_8);
			JSONObject resultValue = callRestAPI(sb.toString(), "PUT", entity, true, true, true, device, true);
			if (Log.DEBUG.get()) {
				Log.i(tag, "rename " + currentPath + " to " + newFileName + " successful: " + resultValue.toString());
			}
		} catch (ResponseException e) {
			throw e;
		} catch (Exception e) {
			throw new ResponseException(e);
		}
	}

	@Override
	public boolean copyFile(WdActivity wdActivity) throws ResponseException {
		return copyFile(wdActivity.getDevice(), wdActivity.objectId, wdActivity.uploadPathObjectId);
	}

	/**
	 * Copies fileId into the folder parentPath with overwrite on. A RESOURCE_ALREADY_EXIST error
	 * is logged and counted as success, returning true.
	 */
	private boolean copyFile(Device device, String fileId, String parentPath) throws ResponseException {
		if (!doLogin(device)) {
			return false;
		}
		// The alias is replaced by the real root id, fetched once and then reused from
		// rootFolderId. If the id cannot be fetched, the copy gives up with false.
		if (parentPath.equals("me/skydrive")) {
			if (StringUtils.isEmpty(rootFolderId)) {
				if (StringUtils.isEmpty(parentPath = getRootFolderId(device))) {
					return false;
				}
			} else {
				parentPath = rootFolderId;
			}
		}
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(REST_API_URI).append(fileId);
			JSONObject jsonValue = new JSONObject();
			jsonValue.put("destination", parentPath);
			jsonValue.put("overwrite", true);
			HttpEntity entity = new StringEntity(jsonValue.toString(), HTTP.UTF_8);

			// "COPY" makes callRestAPI build an HttpCopy request carrying the JSON body, a bearer
			// token and the JSON content type.
			JSONObject resultValue = callRestAPI(sb.toString(), "COPY", entity, true, true, true, device, false);
			if (Log.DEBUG.get()) {
				Log.d(tag, "copy successful " + resultValue);
			}
			return true;
		} catch (ResponseException e) {
			if (e.getStatusCode() != GlobalConstant.StatusCodeConstant.RESOURCE_ALREADY_EXIST) {
				throw e;
			} else {
				Log.e(tag, "copy successful " + e.getMessage());
				return true;
			}
		} catch (Exception e) {
			throw new ResponseException(e);
		}
	}

	@Override
	public boolean moveFile(WdActivity wdActivity) throws ResponseException {
		return moveFile(wdActivity.getDevice(), wdActivity.fullPath, wdActivity.objectId, wdActivity.uploadPathObjectId);
	}

	/**
	 * Moves objectId into parentPath, resolving the root alias the same way copyFile does.
	 * Overwrite is requested through the query string here, not the body. Unlike copyFile, an
	 * already-exists error returns false.
	 */
	private boolean moveFile(Device device, String currentPath, String objectId, String parentPath)
			throws ResponseException {
		if (!doLogin(device)) {
			return false;
		}
		if (parentPath.equals("me/skydrive")) {
			if (StringUtils.isEmpty(rootFolderId)) {
				if (StringUtils.isEmpty(parentPath = getRootFolderId(device))) {
					return false;
				}
			} else {
				parentPath = rootFolderId;
			}
		}
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(REST_API_URI).append(objectId).append("?overwrite=true");
			JSONObject jsonValue = new JSONObject();
			jsonValue.put("destination", parentPath);
			HttpEntity entity = new StringEntity(jsonValue.toString(), HTTP.UTF_8);

			JSONObject resultValue = callRestAPI(sb.toString(), "MOVE", entity, true, true, true, device, false);
			if (Log.DEBUG.get()) {
				Log.d(tag, "move successful " + resultValue);
			}
			return true;
		} catch (ResponseException e) {
			if (e.getStatusCode() != GlobalConstant.StatusCodeConstant.RESOURCE_ALREADY_EXIST) {
				throw e;
			} else {
				Log.e(tag, "move successful " + e.getMessage());
				return false;
			}
		} catch (Exception e) {
			throw new ResponseException(e);
		}
	}

	@Override
	public String newFolder(WdActivity wdActivity) throws ResponseException {
		return newFolder(wdActivity.getDevice(), wdActivity.fullPath, wdActivity.parentObjectId, wdActivity.name);
	}

	/**
	 * With both parentId and folderName present, it creates one folder directly. Otherwise it
	 * walks fullPath from the root, reusing each folder that exists and creating each one that
	 * does not, and returns the object id of the last segment. Returns null for a path with no
	 * segments or when a creation yields no id.
	 */
	private String newFolder(Device device, String fullPath, String parentId, String folderName) throws ResponseException {
		if (!doLogin(device)) {
			return null;
		}
		if (!StringUtils.isEmpty(parentId) && !StringUtils.isEmpty(folderName)) {
			return createFolder(parentId, folderName, device);
		}
		parentId = null;
		// reuse each folder on the path when it exists, otherwise create it
		StringTokenizer token = new StringTokenizer(fullPath, "/");
		String currentPath = "/";
		String currentFolderObjectId = "me/skydrive";
		if (token.countTokens() <= 0) {
			return null;
		}
		boolean isFirstFolder = true;
		do {
			String currentFolderName = token.nextToken();
			if (!StringUtils.isEmpty(currentFolderName)) {
				WdFile currentFolder = null;
				String checkedFullPath = null;
				if (isFirstFolder) {
					checkedFullPath = currentPath + currentFolderName;
				} else {
					checkedFullPath = currentPath + "/" + currentFolderName;
				}
				String parentObjectId = isFirstFolder ? currentFolderObjectId : parentId;
				try {
					// A 404 from getFile means the folder is missing and falls through to
					// creation. Any other error stops the whole walk.
					currentFolder = getFile(device, checkedFullPath, null, parentObjectId);
				} catch (ResponseException e) {
					if (e.getStatusCode() == HttpStatus.SC_NOT_FOUND) {
						Log.e(tag, "target folder not exist so create it " + checkedFullPath);
					} else {
						Log.e(tag, "get folder exception :" + e.getMessage(), e);
						throw e;
					}
				}
				if (currentFolder != null) {
					parentId = currentFolder.objectId;
					// Caching each resolved path lets uploadFile skip the walk on later uploads
					// into the same folder.
					folder_IdMap.put(checkedFullPath, parentId);
				} else {
					try {
						// isFirstFolder is still true here for the first segment, so the first
						// folder is created under the root alias.
						parentId = createFolder(isFirstFolder ? currentFolderObjectId : parentId, currentFolderName,
								device);
						if (parentId == null) {
							Log.e(tag, "create folder " + folderName + " at " + fullPath + " objectId: "
									+ (isFirstFolder ? currentFolderObjectId : parentId)
									+ " successful but newFolder id is null");
							return parentId;
						}
						folder_IdMap.put(checkedFullPath, parentId);
					} catch (ResponseException e) {
						Log.e(tag, "create folder exception :" + e.getMessage(), e);
						throw new ResponseException(e);
					} catch (Exception e) {
						throw new ResponseException(e);
					}
				}
			}
			// currentPath tracks the full path of the segment just handled, without a trailing
			// slash, for building the next checked path.
			if (isFirstFolder) {
				isFirstFolder = false;
				currentPath = currentPath + currentFolderName;
			} else {
				currentPath = currentPath + "/" + currentFolderName;
			}
		} while (token.hasMoreTokens());
		return parentId;
	}

	/**
	 * Creates folderName by POSTing {"name": folderName} to the parent's address. Returns the new
	 * item's "id", which is an empty string if the field is absent, or null when the call returns
	 * no body.
	 */
	private String createFolder(String parentId, String folderName, Device device) throws ResponseException {
		// body {"name": "folder name"}
		JSONObject jsonValue = new JSONObject();
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(REST_API_URI).append(parentId);
			jsonValue.put(JsonKeys.NAME, folderName);
			HttpEntity entity = new StringEntity(jsonValue.toString(), HTTP.UTF_8);
			JSONObject resultValue = callRestAPI(sb.toString(), "POST", entity, true, true, true, device, false);
			if (resultValue == null) {
				return null;
			}
			return resultValue.optString("id");
		} catch (ResponseException e) {
			throw e;
		} catch (Exception e) {
			throw new ResponseException(e);
		}
	}

	/**
	 * Deletes one item, resolving its id from currentPath when none is given. A missing path is
	 * ignored. A 404 from the service is treated as already deleted and not reported.
	 */
	private void deleteFile(Device device, String currentPath, String objectId) throws ResponseException {
		if (!doLogin(device)) {
			return;
		}
		try {
			if (StringUtils.isEmpty(objectId) && !StringUtils.isEmpty(currentPath)) {
				WdFile root = getWdFileFromFullPath(device, currentPath);
				if (root == null) {
					return;
				}
				objectId = root.objectId;
			}
			StringBuilder sb = new StringBuilder();
			sb.append(REST_API_URI).append(objectId);
			JSONObject resultValue = callRestAPI(sb.toString(), "DELETE", null, true, false, true, device, false);
			if (Log.DEBUG.get()) {
				Log.d(tag, "delete file " + currentPath + " successful");
			}
		} catch (ResponseException e) {
			if (e.getStatusCode() == HttpStatus.SC_NOT_FOUND) {
				Log.e(tag, "file has alread deleted");
				return;
			}
			throw e;
		} catch (Exception e) {
			throw new ResponseException(e);
		}
	}

	/**
	 * Same as deleteFile but needs an object id, since it never falls back to a path lookup.
	 */
	private void deleteFolder(Device device, String currentPath, String objectId) throws ResponseException {
		if (!doLogin(device)) {
			return;
		}
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(REST_API_URI).append(objectId);
			JSONObject resultValue = callRestAPI(sb.toString(), "DELETE", null, true, false, true, device, false);
			if (Log.DEBUG.get()) {
				Log.d(tag, "delete folder " + currentPath + " successful");
			}
		} catch (ResponseException e) {
			if (e.getStatusCode() == HttpStatus.SC_NOT_FOUND) {
				Log.e(tag, "folder has alread deleted");
				return;
			}
			throw e;
		} catch (Exception e) {
			throw new ResponseException(e);
		}
	}

	@Override
	public String getEmailLink(WdActivity wdActivity) throws ResponseException {
		return getEmailLink(wdActivity.getDevice(), wdActivity.fullPath, wdActivity.objectId);
	}

	/**
	 * Fetches the item's "shared_read_link" resource and returns its "link" field. That is an
	 * empty string if the field is missing, and null when doLogin fails or the call yields no
	 * body.
	 */
	private String getEmailLink(Device device, String currentPath, String objectId) throws ResponseException {
		String link = null;
		if (!doLogin(device)) {
			return link;
		}
		String url = null;
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(REST_API_URI).append(objectId).append("/shared_read_link");
			url = sb.toString();
			JSONObject resultValue = callRestAPI(url, "GET", null, true, false, true, device, true);
			if (resultValue != null) {
				link = resultValue.optString("link");
				if (Log.DEBUG.get()) {
					Log.d(tag, "get SkyDrive link:" + link);
				}
			}
		} catch (ResponseException e) {
			Log.e(tag, "get folder email as link " + currentPath + " exception: " + e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			throw new ResponseException(e);
		}
		return link;
	}

	/**
	 * Uploads the local copy of wdActivity into its target folder with a single PUT. The target
	 * folder id is resolved or created first. Progress is reported through ProgressedInputStream.
	 * Returns false when the folder id is unknown or the local file is missing. Returns true at
	 * once if uploadSize already equals a non-zero size. Throws on HTTP failure or cancellation.
	 */
	@Override
	public boolean uploadFile(WdActivity wdActivity, WdProgressBarListener listener) throws ResponseException {
		Device device = wdActivity.getUploadDevice();
		if (!doLogin(device)) {
			return false;
		}
		UploadStatus uploadStatus = new UploadStatus();
		uploadStatus.uploadexException = null;
		uploadStatus.uploadSuccessful = false;
		uploadStatus.uploadTaskCancled = false;
		String upLoadPath = FileUtils.getParent(wdActivity.uploadPath);
		String objectId = wdActivity.uploadPathObjectId;
		// The stored folder id is used as is only when it exists, the activity is a root task and
		// the target parent is "/". In every other case the parent folder of uploadPath is
		// resolved again, first from folder_IdMap and then by newFolder.
		if (StringUtils.isEmpty(objectId) || !StringUtils.isEquals(wdActivity.parentId, "root")
				|| !upLoadPath.equals("/")) {
			objectId = findCachedObjectId(upLoadPath);
			if (StringUtils.isEmpty(objectId)) {
				objectId = newFolder(device, upLoadPath, null, null);
				if (!StringUtils.isEmpty(objectId)) {
					wdActivity.uploadPathObjectId = objectId;
				}
			} else {
				wdActivity.uploadPathObjectId = objectId;
			}
		}
		if (StringUtils.isEmpty(wdActivity.uploadPathObjectId)) {
			return false;
		}
		File downLoadFile = wdActivity.getDownloadedFile();
		if (downLoadFile != null && downLoadFile.exists()) {
			WdActivityTaskManagerImpl downloadManager = null;
			if (listener instanceof WdActivityTaskManagerImpl) {
				downloadManager = (WdActivityTaskManagerImpl) listener;
			}
			// The PUT always sends the whole file, so a partial count is rolled back. For example,
			// uploadSize 300 of 1000 fires -300 on the task manager and restarts at 0. When the
			// counts match and size is non-zero, nothing is sent.
			if (wdActivity.uploadSize != wdActivity.size || wdActivity.size == 0) {
				long rollbackcount = wdActivity.uploadSize;
				wdActivity.uploadSize = 0;
				if (rollbackcount != 0 && downloadManager != null) {
					downloadManager.fireProgress(wdActivity, -rollbackcount, "Upload");
					Log.e(tag, "reset clipped upload " + rollbackcount);
				}
			} else {
				return true;
			}
			WdHttpResponse response = null;
			InputStream fileInputStream = null;
			try {
				StringBuilder sb = new StringBuilder();
				sb.append(REST_API_URI).append(wdActivity.uploadPathObjectId);
				sb.append("/files/");
				sb.append(URLEncoder.encode(wdActivity.getName(), HTTP.UTF_8));
				// This request bypasses callRestAPI, so the token goes in the query string and no
				// expired-token refresh or retry happens here.
				sb.append("?").append("access_token=").append(device.deviceUserId);
				String url = sb.toString();
				HttpPut put = new HttpPut(url);
				fileInputStream = new ProgressedInputStream(wdActivity, downLoadFile, listener, uploadStatus);
				InputStreamEntity entity = new InputStreamEntity(fileInputStream, downLoadFile.length());
				put.setEntity(entity);
				response = backstageClient.execute(put, null);
				if (response.isSuccess()) {
					String result = response.getSimpleString();
					if (Log.DEBUG.get()) {
						Log.d(tag, "upload file " + wdActivity.fullPath + " to: " + wdActivity.uploadPath
								+ " successfule. " + result);
					}
					if (!StringUtils.isEmpty(result)) {
						JSONObject json = new JSONObject(result);
						String newObjectId = json.optString(JsonKeys.ID);
						// For a move, the activity keeps its original object id.
						if (!wdActivity.isMove()) {
							wdActivity.objectId = newObjectId;
						}
					}
					uploadStatus.uploadexException = null;
					uploadStatus.uploadSuccessful = true;
					uploadStatus.uploadTaskCancled = false;
				} else {
					int statusCode = response.getStatusCode();
					// A non-success status caused by the stream being closed during cancellation
					// is not thrown. The cancellation is reported after the finally block instead.
					if (!uploadStatus.uploadTaskCancled) {
						throw new ResponseException(statusCode);
					}
				}
			} catch (ResponseException e) {
				Log.e(tag, "upload file " + wdActivity.fullPath + " to " + wdActivity.uploadPath + " exception ", e);
				throw e;
			} catch (Exception e) {
				Log.e(tag, "upload file " + wdActivity.fullPath + " to " + wdActivity.uploadPath + " exception ", e);
				// Once the task is cancelled, the I/O error caused by closing the stream is only
				// logged. UploadStatus already holds the CancelledException that is thrown below.
				if (!uploadStatus.uploadTaskCancled) {
					throw new ResponseException(e);
				}
			} finally {
				if (response != null) {
					try {
						response.release();
					} catch (Exception e) {
						Log.e(tag, "release response exception.", e);
					}
				}
				if (fileInputStream != null) {
					try {
						fileInputStream.close();
					} catch (IOException e) {
						Log.e(tag, "close upload inputstream error:", e);
					}
				}
			}
			// Reached when nothing was thrown but the upload did not succeed, which in the shown
			// code means cancellation. The stored CancelledException is wrapped and thrown.
			if (!uploadStatus.uploadSuccessful && uploadStatus.uploadexException != null) {
				throw new ResponseException(uploadStatus.uploadexException);
			}
			return uploadStatus.uploadSuccessful;
		}
		return false;
	}

	@Override
	public long downloadFile(WdActivity wdActivity, WdProgressBarListener listener) throws ResponseException {
		if (!doLogin(wdActivity.getDevice())) {
			return -1;
		}
		final long totalFileSize = wdActivity.size;
		long beginIndex = 0;
		File downloadFile = wdActivity.getDownloadedFile();
		// For a name "song.mp3" the temp file is ".song.mp3" in the target's folder. The dot
		// prefix keeps it apart from the finished file.
		File temp_downloadFile = new File(downloadFile.getParentFile(), "." + new File(wdActivity.name).getName());
		try {
			if (!downloadFile.getParentFile().exists()) {
				downloadFile.getParentFile().mkdirs();
			}
			if (!temp_downloadFile.exists()) {
				temp_downloadFile.createNewFile();
				// A new temp file has no bytes, so the saved progress is reset. This keeps the
				// resume offset in line with what is actually on disk.
				wdActivity.downloadSize = 0;
			}
		} catch (IOException e) {
			Log.e(tag, "createNewFile", e);
			throw new ResponseException(e);
		}
		String objectId = wdActivity.objectId;
		WdActivityTaskManagerImpl downloadManager = null;
		if (listener instanceof WdActivityTaskManagerImpl) {
			downloadManager = (WdActivityTaskManagerImpl) listener;
		}
		// Work is needed when the byte count is short or the finished file is absent. Otherwise
		// the method returns totalFileSize without any request.
		if (wdActivity.size != wdActivity.downloadSize || !downloadFile.exists()) {
			WdHttpResponse response = null;
			InputStream in = null;
			RandomAccessFile raf = null;
			boolean downloadSuccessful = true;
			Exception renameError = null;
			// A count beyond the file size cannot be trusted, so progress is rolled back on the
			// task manager and the download restarts at 0.
			if (wdActivity.downloadSize > wdActivity.size) {
				long rollbackcount = wdActivity.downloadSize;
				wdActivity.downloadSize = 0;
				if (rollbackcount != 0 && downloadManager != null) {
					downloadManager.fireProgress(wdActivity, -rollbackcount, "Download");
					Log.e(tag, "reset clipped download " + rollbackcount);
				}
			}
			beginIndex = wdActivity.downloadSize;
			try {
				// An activity with only a path gets its object id by walking the path. A path that
				// cannot be resolved becomes a 404.
				if (StringUtils.isEmpty(wdActivity.objectId) && !StringUtils.isEmpty(wdActivity.fullPath)) {
					WdFile parent = getWdFileFromFullPath(wdActivity.getDevice(), wdActivity.fullPath);
					if (parent == null) {
						throw new ResponseException(HttpStatus.SC_NOT_FOUND);
					}
					wdActivity.objectId = parent.objectId;
					objectId = parent.objectId;
				}
				StringBuilder sb = new StringBuilder();
				sb.append(REST_API_URI).append(objectId).append("/content");
				sb.append("?").append("access_token=").append(wdActivity.getDevice().deviceUserId);
				String url = sb.toString();
				// For size 1000 with 400 bytes already saved, the header is "bytes=400-999". The
				// server then sends only the rest, which is written from offset 400.
				StringBuilder rangeBuffer = new StringBuilder();
				rangeBuffer.append("bytes=").append(beginIndex);
				rangeBuffer.append("-");
				rangeBuffer.append(totalFileSize - 1);
				Map<String, String> extraHeader = new HashMap<String, String>();
				extraHeader.put("Range", rangeBuffer.toString());
				HttpGet get = new HttpGet(url);
				response = backstageClient.execute(get, extraHeader);
				if (!response.isSuccess()) {
					throw new ResponseException(response.getStatusCode());
				}
				byte[] buff = new byte[BUFFER_SIZE];
				int read = 0;
				in = new BufferedInputStream(response.getInputStream());
				raf = new RandomAccessFile(temp_downloadFile, "rw");
				raf.seek(beginIndex);
				// Each chunk advances both the file offset and downloadSize. A false return from
				// either progress callback marks the download as cancelled and stops the loop.
				while (beginIndex <= totalFileSize && (read = in.read(buff)) != -1) {
					raf.write(buff, 0, read);
					beginIndex += read;
					wdActivity.downloadSize += read;
					// The task manager receives the chunk size as a delta, while a plain listener
					// receives the running total.
					if (downloadManager != null) {
						boolean continueDownload = downloadManager.fireProgress(wdActivity, read, "Download");
						Log.i(tag, "progress downloading file " + wdActivity.name + " downloaded percent : "
								+ computePrecentCompleted(wdActivity.size, wdActivity.downloadSize) + "%");
						if (!continueDownload) {
							Log.format(tag, ">> Cancelled[%s] downloading! <<", wdActivity);
							downloadSuccessful = false;
							break;
						}
					} else if (listener != null) {
						boolean continueDownload = listener.onProgress(wdActivity, wdActivity.downloadSize);
						Log.i(tag, "downloading file " + wdActivity.name + " downloaded percent : "
								+ computePrecentCompleted(wdActivity.size, wdActivity.downloadSize) + "%");
						if (!continueDownload) {
							Log.format(tag, ">> Cancelled[%s] downloading! <<", read);
							downloadSuccessful = false;
							break;
						}
					}
				}
				// A stream that ends before totalFileSize bytes is treated as a failure, so the
				// temp file is kept for a later resume.
				if (downloadSuccessful && beginIndex < totalFileSize) {
					throw new ResponseException(new IOException("download ended before all bytes arrived"));
				}
				if (downloadSuccessful) {
					// Any shortfall between size and downloadSize is reported to the task manager
					// as a final delta, clamped at 0, so its progress ends at the full size.
					long needRollbackSize = wdActivity.size - wdActivity.downloadSize;
					if (needRollbackSize < 0) {
						needRollbackSize = 0;
					}
					wdActivity.downloadSize = wdActivity.size;
					if (downloadManager != null) {
						downloadManager.fireProgress(wdActivity, needRollbackSize, "Download");
					}
					if (listener != null) {
						listener.onProgress(wdActivity, wdActivity.downloadSize);
					}
				}
			} catch (ResponseException e) {
				Log.e(tag, "download exception: " + e.getMessage(), e);
				downloadSuccessful = false;
				throw e;
			} catch (Exception e) {
				Log.e(tag, "download exception: " + e.getMessage(), e);
				downloadSuccessful = false;
				throw new ResponseException(e);
			} finally {
				if (in != null) {
					// Closing runs on a new thread, so this method does not wait for the close to
					// finish.
					final InputStream killer = in;
					try {
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									killer.close();
									Log.i(tag, "close donwload inputstream finished");
								} catch (Exception e2) {
									Log.e(tag, "close inputstream error:", e2);
								}
							}
						}).start();
					} catch (Exception e) {
						Log.e(tag, "close inputstream error:", e);
					}
				}
				if (raf != null) {
					try {
						raf.close();
					} catch (IOException e) {
						Log.e(tag, "close outputstream error:", e);
					}
				}
				// Only a completed download replaces the target. If renaming fails, the file is
				// copied. If both fail, the error is kept in renameError and thrown after the
				// response is released.
				if (downloadSuccessful) {
					try {
						if (downloadFile.exists()) {
							downloadFile.delete();
						}
						if (!temp_downloadFile.renameTo(downloadFile)
								&& !FileUtils.copyTo(temp_downloadFile.getAbsolutePath(), downloadFile.getAbsolutePath())) {
							throw new IOException("downloaded file not created");
						}
						temp_downloadFile.delete();
						Log.d(tag, "download successful rename to normal file");
					} catch (Exception e) {
						Log.e(tag, "rename downloaded file error:", e);
						downloadSuccessful = false;
						renameError = e;
					}
				}
				if (response != null) {
					try {
						response.release();
					} catch (Exception e) {
						Log.e(tag, "release response exception", e);
					}
				}
			}
			if (renameError != null) {
				throw new ResponseException(renameError);
			}
			// After a full download, a thumbnail is fetched once into a disk cache folder. The
			// folder is keyed by device id and the MD5 of the parent path, and the file is named
			// after the item, which must be a single segment.
			if (downloadSuccessful && wdActivity.downloadSize == wdActivity.size && wdActivity.deviceId != null
					&& wdActivity.fullPath != null) {
				File folderCacheDir = DiskLruCache.getDiskCacheDir(mWdFilesApplication, wdActivity.deviceId,
						StringUtils.md5(FileUtils.getParent(wdActivity.fullPath)));
				if (!folderCacheDir.exists()) {
					folderCacheDir.mkdirs();
				}
				File thumnailFile = null;
				if (folderCacheDir.isDirectory() && folderCacheDir.canWrite() && folderCacheDir != null
						&& isSingleNameSegment(wdActivity.name)) {
					thumnailFile = new File(folderCacheDir, wdActivity.name);
				}
				if (thumnailFile != null) {
					if (!thumnailFile.exists() || !thumnailFile.isFile()) {
						downloadThumbnail(wdActivity.getWdFile(), thumnailFile);
					}
				}
			}
			// After a cancellation this is the offset reached so far, not the file size.
			return beginIndex;
		}
		return totalFileSize;
	}

	/**
	 * Returns the live picture stream for a media file, or null on any failure. Pictures use type
	 * "thumbnail" and MP3 files use "normal".
	 */
	@Override
	public InputStream downloadThumbnailStream(WdFile wdFile) {
		if (wdFile == null || wdFile.isFolder) {
			return null;
		}
		WdHttpResponse response = null;
		try {
			Device device = wdFile.getDevice();
			if (!doLogin(device)) {
				return null;
			}
			String fullpath = wdFile.fullPath;
			String mimeType = MimeTypeUtils.getMimeType(fullpath);
			if (StringUtils.isEmpty(mimeType) || !MimeTypeUtils.isMediaType(mimeType)) {
				return null;
			}
			String objectId = wdFile.objectId;
			if (StringUtils.isEmpty(objectId)) {
				return null;
			}
			String type = PhotoType.thumbnail.name();
			if (MimeTypeUtils.isMP3(fullpath)) {
				type = PhotoType.normal.name();
			}
			StringBuilder sb = new StringBuilder();
			sb.append(REST_API_URI).append(objectId).append("/picture");
			sb.append("?type=").append(type);
			sb.append("&access_token=").append(device.deviceUserId);
			String url = sb.toString();
			HttpGet get = new HttpGet(url);
			response = photoThumbnailClient.execute(get, null);
			int statusCode = response.getStatusCode();
			if (response.isSuccess()) {
				InputStream stream = response.getInputStream();
				// Clearing the reference keeps the finally block from releasing the response. The
				// caller now owns the stream and must close it.
				response = null;
				return stream;
			} else {
				Log.e(tag, "get photo " + fullpath + " response error " + statusCode);
			}
		} catch (Exception e) {
			Log.e(tag, "get phote " + wdFile.fullPath + " thumbnail exception " + e.getMessage());
		} finally {
			if (response != null) {
				try {
					response.release();
				} catch (Exception e) {
					Log.e(tag, e.getMessage(), e);
				}
			}
		}
		return null;
	}

	/**
	 * Writes the item's picture into thumnailFile and returns it, or returns null on any failure.
	 * A partly written or failed file is deleted in the finally block, so a leftover file is never
	 * taken for a cached thumbnail.
	 */
	@Override
	public File downloadThumbnail(WdFile wdFile, File thumnailFile) {
		if (thumnailFile == null) {
			return null;
		}
		WdHttpResponse response = null;
		boolean writeSuccessful = false;
		FileOutputStream fos = null;
		try {
			if (wdFile == null || wdFile.isFolder) {
				return null;
			}
			Device device = wdFile.getDevice();
			if (!doLogin(device)) {
				return null;
			}
			String fullpath = wdFile.fullPath;
			String mimeType = MimeTypeUtils.getMimeType(fullpath);
			if (StringUtils.isEmpty(mimeType) || !MimeTypeUtils.isMediaType(mimeType)) {
				return null;
			}
			String objectId = wdFile.objectId;
			if (StringUtils.isEmpty(objectId)) {
				return null;
			}
			String type = PhotoType.thumbnail.name();
			if (MimeTypeUtils.isMP3(fullpath)) {
				type = PhotoType.normal.name();
			}
			StringBuilder sb = new StringBuilder();
			sb.append(REST_API_URI).append(objectId).append("/picture");
			sb.append("?type=").append(type);
			sb.append("&access_token=").append(device.deviceUserId);
			String url = sb.toString();
			HttpGet get = new HttpGet(url);
			response = photoThumbnailClient.execute(get, null);
			int statusCode = response.getStatusCode();
			if (response.isSuccess()) {
				fos = new FileOutputStream(thumnailFile);
				byte[] buff = new byte[BUFFER_SIZE_THUM];
				int read = 0;
				InputStream in = response.getInputStream();
				while ((read = in.read(buff)) != -1) {
					fos.write(buff, 0, read);
				}
				fos.flush();
				writeSuccessful = true;
				Log.i(tag, "get photo " + fullpath + " thumbnail successful cache path " + thumnailFile.getAbsolutePath());
			} else {
				Log.e(tag, "get photo " + fullpath + " response error " + statusCode);
			}
		} catch (Exception e) {
			Log.e(tag, "get phote " + wdFile.fullPath + " thumbnail exception " + e.getMessage());
		} finally {
			if (response != null) {
				try {
					response.release();
				} catch (Exception e2) {
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e1) {
				}
			}
			if (!writeSuccessful && thumnailFile != null) {
				try {
					Log.e(tag, "get thumnailFile failed delete local cach file ");
					thumnailFile.delete();
				} catch (Exception e2) {
				}
			}
		}
		if (writeSuccessful) {
			return thumnailFile;
		} else {
			return null;
		}
	}

	/**
	 * 8 KB chunks for content downloads and 25 KB chunks for thumbnail files.
	 */
	private static final int BUFFER_SIZE = 8 * 1024;
	private static final int BUFFER_SIZE_THUM = 25 * 1024;

	/**
	 * Streams the item's full content into outputStream with no Range header. startIndex is not
	 * used. Returns the byte count written, adds the same amount to downloadSize, and closes
	 * outputStream itself in the finally block.
	 */
	@Override
	public long downloadStream(WdActivity wdActivity, OutputStream outputStream, long startIndex, long endIndex,
			WdProgressBarListener listener) throws ResponseException {
		long beginIndex = 0;
		if (!doLogin(wdActivity.getDevice())) {
			return -1;
		}
		String objectId = wdActivity.objectId;
		WdHttpResponse response = null;
		InputStream in = null;
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(REST_API_URI).append(objectId).append("/content");
			sb.append("?access_token=").append(wdActivity.getDevice().deviceUserId);
			String url = sb.toString();
			HttpGet get = new HttpGet(url);
			response = backstageClient.execute(get, null);
			if (response.isSuccess()) {
				byte[] buff = new byte[BUFFER_SIZE];
				int read = -1;
				in = new BufferedInputStream(response.getInputStream());
				// read starts at -1, so the first test passes for any non-negative endIndex. After
				// that it compares endIndex with the size of the last chunk read.
				while (endIndex > read && (read = in.read(buff)) != -1) {
					outputStream.write(buff, 0, read);
					beginIndex += read;
					wdActivity.downloadSize += read;
				}
			}
		} catch (Exception e) {
			Log.e(tag, "download exception: " + e.getMessage(), e);
			throw new ResponseException(e);
		} finally {
			if (in != null) {
				final InputStream killer = in;
				try {
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								killer.close();
								Log.i(tag, "close donwload inputstream finished");
							} catch (Exception e2) {
								Log.e(tag, "close inputstream error:", e2);
							}
						}
					}).start();
				} catch (Exception e) {
					Log.e(tag, "close inputstream error:", e);
				}
			}
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					Log.e(tag, "close outputstream error:", e);
				}
			}
			if (response != null) {
				try {
					response.release();
				} catch (Exception e) {
					Log.e(tag, "release response exception", e);
				}
			}
		}
		return beginIndex;
	}

	/**
	 * Percentage as an int. For example, 400 of 1000 gives (int)(0.4 * 100) = 40. A total of 0
	 * gives a float infinity, or NaN when both are 0, which the cast turns into Integer.MAX_VALUE
	 * or 0.
	 */
	private int computePrecentCompleted(long totalSize, long completedsize) {
		int downloadPercent = (int) (completedsize / (1.0f * totalSize) * 100);
		return downloadPercent;
	}

	@Override
	public void setDatabaseAgent(DatabaseAgent databaseAgent) {
		this.mDatabaseAgent = databaseAgent;
	}

	@Override
	public String getNewFirmwareVersion(Device device) {
		return null;
	}

	@Override
	public boolean upgradeNewFirmware(Device device, long contentLength, WdProgressBarListener downloadFirmwareObserver)
			throws ResponseException {
		return false;
	}

	@Override
	public boolean checkCopyFileLimitation(WdActivity wdActivity) throws ResponseException {
		return false;
	}

	@Override
	public FirmwareUpdate getFirmwareUpdateStatus(Device device) throws ResponseException {
		return null;
	}

	@Override
	public List<LocalUser> getDeviceUsers(Device device) {
		return null;
	}

	/**
	 * Decodes the item's picture into a Bitmap through the thumbnail client. Returns null for
	 * folders, non-media files, a missing object id, a failed request or any exception.
	 */
	@Override
	public Bitmap downloadThumbnail(WdFile wdFile) {
		if (wdFile == null || wdFile.isFolder) {
			return null;
		}
		WdHttpResponse response = null;
		Bitmap bm = null;
		try {
			Device device = wdFile.getDevice();
			if (!doLogin(device)) {
				return null;
			}
			String fullpath = wdFile.fullPath;
			String mimeType = MimeTypeUtils.getMimeType(fullpath);
			if (StringUtils.isEmpty(mimeType) || !MimeTypeUtils.isMediaType(mimeType)) {
				return null;
			}
			String objectId = wdFile.objectId;
			if (StringUtils.isEmpty(objectId)) {
				return null;
			}
			String type = PhotoType.thumbnail.name();
			if (MimeTypeUtils.isMP3(fullpath)) {
				type = PhotoType.normal.name();
			}
			StringBuilder sb = new StringBuilder();
			sb.append(REST_API_URI).append(objectId).append("/picture");
			sb.append("?type=").append(type);
			sb.append("&access_token=").append(device.deviceUserId);
			String url = sb.toString();
			HttpGet get = new HttpGet(url);
			response = photoThumbnailClient.execute(get, null);
			if (response.isSuccess()) {
				bm = BitmapFactory.decodeStream(response.getInputStream());
			}
		} catch (Exception e) {
			Log.e(tag, "get phote " + wdFile.fullPath + " thumbnail exception " + e.getMessage());
		} finally {
			if (response != null) {
				try {
					response.release();
				} catch (Exception e) {
				}
			}
		}
		return bm;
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
	public boolean addUser(Device device, String userName, String email, String displayName) {
		return false;
	}

	@Override
	public String getConnectionMode(Device device) {
		return null;
	}

	@Override
	public boolean isDeviceUpgradeFinished(Device device) throws ResponseException {
		return false;
	}

	/**
	 * Saves the clip's content into the download directory under its own name, then parses MP3
	 * information from that file. Download errors are only logged, and parsing still runs on
	 * whatever file exists.
	 */
	@Override
	public MusicInfo getMusicInfo(WdActivity clipped, int trackNumber) {
		MusicInfo mInfo = null;
		File file = new File(mCacheManager.getDownloadDir(), clipped.name);
		try {
			FileOutputStream fos = new FileOutputStream(file);
			this.downloadStream(clipped, fos, 0, 80*1024, null);
			fos.flush();
			fos.close();
		} catch (Exception e1) {
			Log.e(tag, Log.getStackTraceString(e1), e1);
		} 
		if (file != null && file.exists()) {
			mInfo = MP3InfoParserTools.pareseMusicInfo(file, mCacheManager.getDownloadDir(), trackNumber);
		}
		return mInfo;
	}

	@Override
	public String getStreamingUrl(WdFile wdFile) throws UnsupportedEncodingException, ResponseException {
		return getStreamingUrl(wdFile.getDevice(), wdFile.fullPath, wdFile.objectId);
	}

	/**
	 * Only audio or video paths qualify. The item is fetched fresh from the service and its
	 * "source" address is returned. Other types, or an item that cannot be fetched, give null.
	 */
	private String getStreamingUrl(Device device, String fullPath, String objectId) throws ResponseException {
		if (device == null) {
			throw new IllegalArgumentException("Device is NULL!");
		}
		String mimeType = fullPath == null ? "" : MimeTypeUtils.getMimeType(fullPath);
		if (MimeTypeUtils.isAudio(mimeType) || MimeTypeUtils.isVideo(mimeType)) {
			try {
				WdFile wdFile = getFile(device, fullPath, objectId, null);
				if (wdFile == null) {
					return null;
				}
				return wdFile.streamUrl;
			} catch (ResponseException e) {
				throw new ResponseException(e);
			} catch (Exception e) {
				throw new ResponseException(e);
			}
		}
		return null;
	}

	/**
	 * Searches the whole drive for keyValue. Only hits whose parent id equals the folder's object
	 * id are kept, so the result lists direct children only. An empty folder id is replaced by the
	 * root alias.
	 */
	@Override
	public ReleasableList<WdFile> getSearchResultList(WdFile wdFile, String keyValue) throws ResponseException {
		if (wdFile == null || StringUtils.isEmpty(keyValue)) {
			return null;
		}
		Device device = wdFile.mDevice;
		String fullPath = wdFile.fullPath;
		String objecctId = wdFile.objectId;
		if (StringUtils.isEmpty(wdFile.objectId))  {
			objecctId = "me/skydrive";
		}
		String url = null;
		ReleasableList<WdFile> wdFileList = null;
		try {
			if (!doLogin(device)) {
				return null;
			}
			StringBuilder sb = new StringBuilder();
			sb.append(REST_API_URI);
			// The token is added here, and addAccessToken is passed as false. The address already
			// has a query string, and callRestAPI would append a second "?".
			sb.append("me/skydrive/search?q=").append(URLEncoder.encode(keyValue, HTTP.UTF_8));
			sb.append("&access_token=").append(device.deviceUserId);
			url = sb.toString();
			JSONObject resultValue = callRestAPI(url, "GET", null, false, false, true, device, true);
			if (resultValue == null) {
				return null;
			}
			wdFileList = new ArrayReleasableList<WdFile>(fullPath);
			JSONArray dataArray = resultValue.optJSONArray(JsonKeys.DATA);
			String currentPath = null;
			if (fullPath.endsWith("/")) {
				currentPath = fullPath;
			} else {
				currentPath = fullPath + "/";
			}
			for (int i = 0; i < dataArray.length(); i++) {
				JSONObject jsonValue = dataArray.optJSONObject(i);
				WdFile file = buileWdFileFromJson(device, currentPath, jsonValue);
				if (file != null) {
					// Filtering by parent id turns the drive-wide search into a search of this one
					// folder.
					if (!StringUtils.isEquals(objecctId, file.parentObjectId)) {
						continue;
					}
					wdFileList.add(file);
				}
			}
			return wdFileList;
		} catch (ResponseException e) {
			Log.e(tag, "search exception ",e);
			throw e;
		} catch (Exception e) {
			Log.e(tag, "search exception ",e);
		}
		return wdFileList;
	}

	/**
	 * Runs a search for the fixed keyword "ttm" and logs every hit. It always returns an empty
	 * list, or null if the thread is interrupted while hits are being logged.
	 */
	private List<WdFile> searchTest(Device device,String folderId) throws ResponseException {
		String keyValue = "ttm";
		List<WdFile> objectList = new ArrayList<WdFile>();
		String url = null;
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(REST_API_URI);
			sb.append("me/skydrive/search?q=").append(URLEncoder.encode(keyValue, HTTP.UTF_8));
			sb.append("&access_token=").append(device.deviceUserId);
			url = sb.toString();
			JSONObject resultValue = callRestAPI(url, "GET", null, false, false, true, device, true);
			if (resultValue == null) {
				Log.e(tag, "query resule is null");
				return objectList;
			} 
			JSONArray dataArray = resultValue.optJSONArray(JsonKeys.DATA);
			for (int i = 0; i < dataArray.length(); i++) {
				if (Thread.currentThread().isInterrupted()) {
					return null;
				}
				JSONObject jsonValue = dataArray.optJSONObject(i);
				Log.d(tag, jsonValue.toString());
			}
		} catch (ResponseException e) {
		} catch (Exception e) {
			Log.e(tag, "skydrive query exception  ",e);
		}
		return objectList;
	}
	/**
	 * Creates each of the three clients on first use, passing 60,000 ms for both constructor
	 * values, and keeps them for the agent's lifetime.
	 */
	private void buildHttpClient() {
		if (backstageClient == null) {
			backstageClient = new SkyDriveHttpClient(60 * 1000, 60 * 1000);
		}
		if (receptionClient == null) {
			receptionClient = new SkyDriveHttpClient(60 * 1000, 60 * 1000);
		}
		if (photoThumbnailClient == null) {
			photoThumbnailClient = new SkyDriveHttpClient(60 * 1000, 60 * 1000);
		}
	}

	/**
	 * Refreshes tokens only if no refresh has happened yet and the token is at least 55 minutes
	 * old. For example, a createdDate 3,400,000 ms in the past triggers checkExpiredAndLogin;
	 * otherwise it returns true with no request.
	 */
	private boolean doLogin(Device device) throws ResponseException {
		buildHttpClient();
		if (!isLogin.get() && (System.currentTimeMillis() - device.createdDate) >= EXPIRED_INTERVAL) {
			return checkExpiredAndLogin(device);
		}
		return true;
	}

	/**
	 * Strips one trailing slash so "/A/B/" and "/A/B" find the same cache entry.
	 */
	private String findCachedObjectId(String fullPath) {
		if (fullPath.endsWith("/")) {
			fullPath = fullPath.substring(0, fullPath.length() - 1);
		}
		String objectId = folder_IdMap.get(fullPath);
		return objectId;
	}

	/**
	 * Resolves fullPath by listing each parent from the root and matching the child by path. Every
	 * folder found is cached in folder_IdMap. Returns the last item, null for "/", null for any
	 * failed segment or interruption, and a blank WdFile when the path has no segments.
	 */
	private WdFile getWdFileFromFullPath(Device device, String fullPath) {
		WdFile currentFolder = new WdFile();
		boolean isFound = true;
		// The root itself is not returned as an item; callers then use the "me/skydrive" alias.
		if (!StringUtils.isEquals("/", fullPath)) {
			StringTokenizer token = new StringTokenizer(fullPath, "/");
			String currentPath = "/";
			String currentFolderObjectId = "me/skydrive";
			if (token.countTokens() <= 0) {
				return currentFolder;
			}
			do {
				String currentFolderName = token.nextToken();
				if (Thread.currentThread().isInterrupted()) {
					return null;
				}
				if (!StringUtils.isEmpty(currentFolderName)) {
					// find this folder objectId from File list by currentPath
					String checkedFullPath = currentPath + currentFolderName;
					try {
						if (Thread.currentThread().isInterrupted()) {
							return null;
						}
						// The first segment is looked up under the root alias. Each later one is
						// looked up under the id of the segment before it.
						currentFolder = getFile(device, checkedFullPath, null, currentFolderObjectId);
						if (currentFolder == null) {
							isFound = false;
							break;
						}
					} catch (ResponseException e) {
						Log.e(tag, "get folder exception :" + e.getMessage(), e);
						isFound = false;
						break;
					}
					currentFolderObjectId = currentFolder.objectId;
					if (StringUtils.isEmpty(currentFolderObjectId)) {
						isFound = false;
						break;
					}
					folder_IdMap.put(checkedFullPath, currentFolderObjectId);
				}
				// Builds the prefix for the next segment with a trailing slash, so "/A" leads to
				// "/A/" and then "/A/B".
				if (currentPath.endsWith("/")) {
					currentPath = currentPath + currentFolderName + "/";
				} else {
					currentPath = currentPath + "/" + currentFolderName + "/";
				}
			} while (token.hasMoreTokens());
		} else {
			isFound = false;
		}
		if (isFound) {
			return currentFolder;
		}
		return null;
	}

	/**
	 * Builds the download task tree for a remote file or folder. Each item becomes a WdActivity
	 * row in the database, marked IN_PROGRESS, with a local cache path, and folders are expanded
	 * recursively.
	 */
	private class SkyDriverParserDownload {
		private Device device;
		private WdFile wdFile;
		private AtomicBoolean isCancelled;
		private String fullPath;

		public SkyDriverParserDownload(WdFile wdFile, AtomicBoolean isCancelled) {
			this.device = wdFile.getDevice();
			this.wdFile = wdFile;
			this.isCancelled = isCancelled;
		}

		/**
		 * Creates the root activity under the id "root" and parses its subtree. If cancelled by
		 * the end, the stored clipped records for the path are removed and null is returned.
		 */
		public WdActivity parser() throws ResponseException {
			this.fullPath = wdFile.fullPath;
			WdActivity wdActivity = new WdActivity(wdFile);
			wdActivity.parentId = "root";
			wdActivity.id = WdActivity.generateWdActivityId(device.id, fullPath, wdFile.activityType);
			wdActivity.deviceId = device.id;
			wdActivity.activityType = "Download";
			wdActivity.startTime = wdFile.modifiedDate;
			parserSubMetadata(wdActivity);
			if (isCancelled.get()) {
				wdActivity = null;
				mDatabaseAgent.removeClipped(null, fullPath);
			}
			return wdActivity;
		}

		/**
		 * Lists parentActivity's children, stores one activity per child, recurses into
		 * subfolders, then stores the parent. Sizes add up from the bottom: files count during the
		 * loop and subfolders after their recursion. For example, files of 10 and 20 plus a
		 * subfolder holding 5 give 35.
		 */
		private void parserSubMetadata(WdActivity parentActivity) throws ResponseException {
			try {
				StringBuilder sb = new StringBuilder();
				sb.append(REST_API_URI).append(parentActivity.objectId).append("/files");
				String url = sb.toString();
				JSONObject resultValue = callRestAPI(url, "GET", null, true, false, true, device, false);
				if (resultValue != null) {
					JSONArray dataArray = resultValue.optJSONArray(JsonKeys.DATA);
					// An empty folder is still recorded with zero counts and a cache path, so it
					// appears in the task tree.
					if (dataArray == null || dataArray.length() == 0) {
						Log.i(tag, "current folder is empty directory");
						parentActivity.folderCount = 0;
						parentActivity.fileCount = 0;
						parentActivity.size = 0;
						File file = mCacheManager.generateCacheFile(parentActivity);
						parentActivity.downloadPath = file.getAbsolutePath();
						mDatabaseAgent.insertOrUpdateWdActivity(parentActivity);
						return;
					}
					String currentPath = null;
					if (parentActivity.fullPath.endsWith("/")) {
						currentPath = parentActivity.fullPath;
					} else {
						currentPath = parentActivity.fullPath + "/";
					}
					List<WdActivity> subFolderActivity = new ArrayList<WdActivity>();
					int folderCount = 0;
					for (int i = 0; i < dataArray.length(); i++) {
						JSONObject jsonValue = dataArray.optJSONObject(i);
						WdFile wdFile = buileWdFileFromJson(device, currentPath, jsonValue);
						if (wdFile != null) {
							WdActivity subActivity = new WdActivity(wdFile);
							String subFullPath = subActivity.fullPath;
							subActivity.parentId = parentActivity.id;
							subActivity.id = WdActivity.generateWdActivityId(device.id, subFullPath,
									parentActivity.activityType);
							subActivity.activityType = parentActivity.activityType;
							File cacheFile = mCacheManager.generateCacheFile(subActivity);
							if (subActivity.isFolder) {
								subActivity.downloadPath = cacheFile.getAbsolutePath();
								subFolderActivity.add(subActivity);
							} else {
								subActivity.setDownloadedFile(cacheFile);
								// Despite its name, this local counts files; the parent's
								// fileCount is set from it.
								folderCount++;
								parentActivity.size += subActivity.size;
							}
							updateDabase(subActivity);
							Log.i(tag, "add file: " + subActivity);
						}
					}
					parentActivity.folderCount = subFolderActivity.size();
					parentActivity.fileCount = folderCount;
					// All subfolders are parsed before their sizes are added, because a
					// subfolder's size is known only after its own recursion.
					for (WdActivity activity : subFolderActivity) {
						parserSubMetadata(activity);
					}
					for (WdActivity activity : subFolderActivity) {
						parentActivity.size += activity.size;
					}
					updateDabase(parentActivity);
				}
			} catch (Exception e) {
				Log.e(tag, "parser download skydriver exception: " + e.getMessage(), e);
			}
		}

		/**
		 * Removes deleted activities. Others are upserted, matched on device id and download path;
		 * a match keeps its stored id, so a re-parse updates the row instead of adding one.
		 */
		private void updateDabase(WdActivity wdActivity) {
			if (wdActivity.isDeleted()) {
				if (wdActivity.isFolder) {
					mDatabaseAgent.removeClipped(wdActivity.getDevice() != null ? wdActivity.getDevice() : device,
							wdActivity.fullPath);
				} else {
					mDatabaseAgent.delete(wdActivity);
				}
			} else {
				WdActivity dbActivity = mDatabaseAgent.getWdActivityDownload(wdActivity.deviceId, wdActivity.downloadPath);
				wdActivity.activityDate = new Date().getTime();
				wdActivity.setDevice(device);
				wdActivity.downloadStatus = GlobalConstant.WdActivityStatus.IN_PROGRESS;
				if (wdActivity.downloadPath == null) {
					wdActivity.downloadPath = mCacheManager.generateCacheFile(wdActivity).getAbsolutePath();
				}
				if (dbActivity == null) {
					mDatabaseAgent.insert(wdActivity);
				} else {
					wdActivity.id = dbActivity.id;
					mDatabaseAgent.update(wdActivity);
				}
			}
		}
	}

	/**
	 * Same tree walk as SkyDriverParserDownload, but for a save-as target. Each child's download
	 * path mirrors its remote name under the parent's save-as folder, and the rows are keyed by
	 * that path as well.
	 */
	private class SkyDriverParserSaveAs {
		private Device device;
		private WdFile wdFile;
		private AtomicBoolean isCancelled;
		private String fullPath;

		public SkyDriverParserSaveAs(WdFile wdFile, AtomicBoolean isCancelled) {
			this.device = wdFile.getDevice();
			this.wdFile = wdFile;
			this.isCancelled = isCancelled;
		}

		public WdActivity parser() throws ResponseException {
			this.fullPath = wdFile.fullPath;
			WdActivity wdActivity = new WdActivity(wdFile);
			wdActivity.parentId = "root";
			wdActivity.deviceId = device.id;
			wdActivity.activityType = wdFile.activityType;
			// The id includes the download path, so saving the same remote item to two places
			// gives two separate records.
			wdActivity.id = WdActivity.generateSaveAsWdActivityId(device.id, fullPath, wdFile.downloadPath,
					wdFile.activityType);
			wdActivity.startTime = wdFile.modifiedDate;
			parserSubMetadata(wdActivity);
			// After a full parse, the stored save-as records for this source and target are reset
			// through resetAllSaveAs. After a cancellation they are removed instead.
			if (isCancelled.get()) {
				wdActivity = null;
				mDatabaseAgent.removeSaveAs(null, fullPath, wdFile.downloadPath);
			} else {
				mDatabaseAgent.resetAllSaveAs(device, wdFile.activityType, wdFile.fullPath, wdFile.downloadPath);
			}
			return wdActivity;
		}

		private void parserSubMetadata(WdActivity parentActivity) throws ResponseException {
			try {
				StringBuilder sb = new StringBuilder();
				sb.append(REST_API_URI).append(parentActivity.objectId).append("/files");
				String url = sb.toString();
				JSONObject resultValue = callRestAPI(url, "GET", null, true, false, true, device, false);
				if (resultValue != null) {
					JSONArray dataArray = resultValue.optJSONArray(JsonKeys.DATA);
					if (dataArray == null || dataArray.length() == 0) {
						Log.i(tag, "current folder is empty directory");
						mCacheManager.generateSaveAsFile(parentActivity);
						parentActivity.folderCount = 0;
						parentActivity.fileCount = 0;
						parentActivity.modifiedDate = parentActivity.activityDate = System.currentTimeMillis();
						parentActivity.size = 0;
						mDatabaseAgent.insertOrUpdateWdActivity(parentActivity);
						return;
					}
					String currentPath = null;
					if (parentActivity.fullPath.endsWith("/")) {
						currentPath = parentActivity.fullPath;
					} else {
						currentPath = parentActivity.fullPath + "/";
					}
					List<WdActivity> subFolderActivity = new ArrayList<WdActivity>();
					int folderCount = 0;
					for (int i = 0; i < dataArray.length(); i++) {
						JSONObject jsonValue = dataArray.optJSONObject(i);
						WdFile wdFile = buileWdFileFromJson(device, currentPath, jsonValue);
						if (wdFile != null) {
							WdActivity subActivity = new WdActivity(wdFile);
							String subFullPath = subActivity.fullPath;
							subActivity.parentId = parentActivity.id;
							// For a parent saved to "/sdcard/X", a child "b.txt" goes to the path
							// FileUtils.buildFilePath gives for that folder and name.
							subActivity.downloadPath = FileUtils.buildFilePath(parentActivity.downloadPath,
									wdFile.name);
							subActivity.id = WdActivity.generateSaveAsWdActivityId(device.id, subFullPath,
									subActivity.downloadPath, parentActivity.activityType);
							subActivity.activityType = parentActivity.activityType;
							File cacheFile = mCacheManager.generateSaveAsFile(subActivity);
							if (subActivity.isFolder) {
								subFolderActivity.add(subActivity);
							} else {
								subActivity.setDownloadedFile(cacheFile);
								folderCount++;
								parentActivity.size += subActivity.size;
							}
							updateDabase(subActivity);
							Log.i(tag, "add file: " + subActivity);
						}
					}
					parentActivity.folderCount = subFolderActivity.size();
					parentActivity.fileCount = folderCount;
					for (WdActivity activity : subFolderActivity) {
						parserSubMetadata(activity);
					}
					for (WdActivity activity : subFolderActivity) {
						parentActivity.size += activity.size;
					}
					updateDabase(parentActivity);
				}
			} catch (Exception e) {
				Log.e(tag, "parser download skydriver exception: " + e.getMessage(), e);
			}
		}

		/**
		 * Deleted activities are skipped, not removed. Others are matched on device id, remote
		 * path and save-as path, and are updated when found or inserted otherwise.
		 */
		private void updateDabase(WdActivity wdActivity) {
			if (!wdActivity.isDeleted()) {
				WdActivity dbActivity = mDatabaseAgent.getWdActivitySaveAs(device.id, wdActivity.fullPath,
						wdActivity.downloadPath);
				wdActivity.activityDate = new Date().getTime();
				wdActivity.setDevice(device);
				wdActivity.downloadStatus = GlobalConstant.WdActivityStatus.IN_PROGRESS;
				if (wdActivity.downloadPath == null) {
					wdActivity.downloadPath = mCacheManager.generateSaveAsFile(wdActivity).getAbsolutePath();
				}
				if (dbActivity == null) {
					mDatabaseAgent.insert(wdActivity);
				} else {
					wdActivity.id = dbActivity.id;
					mDatabaseAgent.update(wdActivity);
				}
			}
		}
	}

	/**
	 * Walks a remote subtree only to total its size and direct folder and file counts. Nothing is
	 * written to the database. A failure in one folder is logged and that folder adds what it had
	 * counted so far.
	 */
	private class SkyDriverParserMetadata {
		public WdActivity parser(WdFile wdFile) throws ResponseException {
			WdActivity fileProperties = new WdActivity(wdFile);
			parserMetadata(fileProperties);
			return fileProperties;
		}

		private void parserMetadata(WdActivity parentActivity) throws ResponseException {
			Device device = parentActivity.getDevice();
			try {
				StringBuilder sb = new StringBuilder();
				sb.append(REST_API_URI).append(parentActivity.objectId).append("/files");
				String url = sb.toString();
				JSONObject resultValue = callRestAPI(url, "GET", null, true, false, true, device, false);
				if (resultValue != null) {
					JSONArray dataArray = resultValue.optJSONArray(JsonKeys.DATA);
					if (dataArray == null || dataArray.length() == 0) {
						Log.i(tag, "current folder is empty directory");
						parentActivity.size = 0;
						return;
					}
					String currentPath = null;
					if (parentActivity.fullPath.endsWith("/")) {
						currentPath = parentActivity.fullPath;
					} else {
						currentPath = parentActivity.fullPath + "/";
					}
					List<WdActivity> subFolderActivity = new ArrayList<WdActivity>();
					int folderCount = 0;
					for (int i = 0; i < dataArray.length(); i++) {
						JSONObject jsonValue = dataArray.optJSONObject(i);
						WdFile wdFile = buileWdFileFromJson(device, currentPath, jsonValue);
						if (wdFile != null) {
							WdActivity subActivity = new WdActivity(wdFile);
							if (subActivity.isFolder) {
								subFolderActivity.add(subActivity);
							} else {
								folderCount++;
								parentActivity.size += subActivity.size;
							}
						}
					}
					parentActivity.folderCount = subFolderActivity.size();
					parentActivity.fileCount = folderCount;
					// Each subfolder's size is added right after its recursive pass, which gives
					// the same total as the two-loop form in the other parsers.
					for (WdActivity activity : subFolderActivity) {
						parserMetadata(activity);
						parentActivity.size += activity.size;
					}
				}
			} catch (Exception e) {
				Log.e(tag, "skydrive parser metadata exception", e);
			}
		}
	}

	/**
	 * Builds a move or copy task tree from a remote source to an upload device. Each child's
	 * upload path is the target path plus the child's path relative to the moved root, and both
	 * sides are marked IN_PROGRESS.
	 */
	private class SkyDriverParserMove {
		private Device hostDevice;
		private WdFile wdFile;
		private String subUploadPath;
		private Device uploadDevice;

		public SkyDriverParserMove(WdActivity wdActivity) {
			this(wdActivity.getDevice(), wdActivity.getWdFile(), wdActivity.getUploadDevice(), wdActivity.uploadPath);
		}

		public SkyDriverParserMove(Device hostDevice, WdFile wdFile, Device uploadDevice, String uploadPath) {
			this.hostDevice = hostDevice;
			this.uploadDevice = uploadDevice;
			this.wdFile = wdFile;
			this.subUploadPath = uploadPath;
		}

		public WdActivity parser() throws ResponseException {
			WdActivity wdActivity = new WdActivity(wdFile);
			wdActivity.parentId = "root";
			wdActivity.id = WdActivity.generateMoveWdActivityId(hostDevice.id, uploadDevice.id, wdFile.fullPath,
					subUploadPath, wdFile.activityType);
			wdActivity.deviceId = hostDevice.id;
			wdActivity.uploadDeviceId = uploadDevice.id;
			wdActivity.activityType = wdFile.activityType;
			wdActivity.uploadPath = subUploadPath;
			wdActivity.downloadStatus = GlobalConstant.WdActivityStatus.IN_PROGRESS;
			wdActivity.uploadStatus = GlobalConstant.WdActivityStatus.IN_PROGRESS;
			parserSubMetadata(wdActivity);
			return wdActivity;
		}

		private void parserSubMetadata(WdActivity parentActivity) throws ResponseException {
			try {
				StringBuilder sb = new StringBuilder();
				sb.append(REST_API_URI).append(parentActivity.objectId).append("/files");
				String url = sb.toString();
				JSONObject resultValue = callRestAPI(url, "GET", null, true, false, true, hostDevice, false);
				if (resultValue != null) {
					JSONArray dataArray = resultValue.optJSONArray(JsonKeys.DATA);
					if (dataArray == null || dataArray.length() == 0) {
						Log.i(tag, "current folder is empty directory");
						parentActivity.folderCount = 0;
						parentActivity.fileCount = 0;
						parentActivity.size = 0;
						parentActivity.setUploadDevice(uploadDevice);
						File file = mCacheManager.generateCacheFile(parentActivity);
						parentActivity.downloadPath = file.getAbsolutePath();
						mDatabaseAgent.insertOrUpdateWdActivity(parentActivity);
						return;
					}
					String currentPath = null;
					if (parentActivity.fullPath.endsWith("/")) {
						currentPath = parentActivity.fullPath;
					} else {
						currentPath = parentActivity.fullPath + "/";
					}
					List<WdActivity> subFolderActivity = new ArrayList<WdActivity>();
					int folderCount = 0;
					for (int i = 0; i < dataArray.length(); i++) {
						JSONObject jsonValue = dataArray.optJSONObject(i);
						WdFile wdFile = buileWdFileFromJson(hostDevice, currentPath, jsonValue);
						if (wdFile != null) {
							WdActivity subActivity = new WdActivity(wdFile);
							String subFullPath = subActivity.fullPath;
							// FileUtils.getChildPath gives the child's path relative to the root
							// being moved. A separator is added in front when missing, before it
							// is appended to the target path.
							String subPath = FileUtils.getChildPath(subFullPath, SkyDriverParserMove.this.wdFile.fullPath);
							if (!subPath.startsWith(File.separator)) {
								subPath = File.separator + subPath;
							}
							subActivity.uploadPath = subUploadPath + subPath;
							subActivity.setDevice(hostDevice);
							subActivity.setUploadDevice(uploadDevice);
							subActivity.parentId = parentActivity.id;
							// Child ids are generated from the root's target path (subUploadPath),
							// not from the child's own upload path.
							subActivity.id = WdActivity.generateMoveWdActivityId(hostDevice.id, uploadDevice.id,
									subFullPath, subUploadPath, parentActivity.activityType);
							subActivity.activityType = parentActivity.activityType;
							File cacheFile = mCacheManager.generateCacheFile(subActivity);
							if (subActivity.isFolder) {
								subActivity.downloadPath = cacheFile.getAbsolutePath();
								subFolderActivity.add(subActivity);
							} else {
								subActivity.setDownloadedFile(cacheFile);
								folderCount++;
								parentActivity.size += subActivity.size;
							}
							updateDabase(subActivity);
							Log.i(tag, "add file: " + subActivity);
						}
					}
					parentActivity.folderCount = subFolderActivity.size();
					parentActivity.fileCount = folderCount;
					for (WdActivity activity : subFolderActivity) {
						parserSubMetadata(activity);
					}
					for (WdActivity activity : subFolderActivity) {
						parentActivity.size += activity.size;
					}
					updateDabase(parentActivity);
				}
			} catch (Exception e) {
				Log.e(tag, "parser download skydriver exception: " + e.getMessage(), e);
			}
		}

		/**
		 * Existing rows are found through the move or copy lookup according to the root's activity
		 * type, matched on both device ids and both paths. Any other type finds none, so a new row
		 * is inserted.
		 */
		private void updateDabase(WdActivity wdActivity) {
			if (!wdActivity.isDeleted()) {
				WdActivity dbActivity = null;
				if ("Cut".equalsIgnoreCase(wdFile.activityType)) {
					dbActivity = mDatabaseAgent.getWdActivityMove(hostDevice.id, uploadDevice.id, wdActivity.fullPath,
							wdActivity.uploadPath);
				} else if ("Copy".equalsIgnoreCase(wdFile.activityType)) {
					dbActivity = mDatabaseAgent.getWdActivityCopy(hostDevice.id, uploadDevice.id, wdActivity.fullPath,
							wdActivity.uploadPath);
				}
				wdActivity.setDevice(hostDevice);
				wdActivity.setUploadDevice(uploadDevice);
				wdActivity.activityDate = new Date().getTime();
				wdActivity.activityType = wdFile.activityType;
				wdActivity.downloadStatus = GlobalConstant.WdActivityStatus.IN_PROGRESS;
				wdActivity.uploadStatus = GlobalConstant.WdActivityStatus.IN_PROGRESS;
				// Activities built here always have parentId set; this fallback covers a missing
				// one. The moved root becomes "root", and anything else gets an id built from its
				// own path.
				if (wdActivity.parentId == null) {
					if (wdActivity.fullPath.equals(wdFile.fullPath)) {
						wdActivity.parentId = "root";
					} else {
						String parentFullPath = wdActivity.fullPath;
						wdActivity.parentId = WdActivity.generateMoveWdActivityId(hostDevice.id, uploadDevice.id,
								parentFullPath, subUploadPath, wdFile.activityType);
					}
				}
				if (wdActivity.downloadPath == null) {
					wdActivity.downloadPath = mCacheManager.generateCacheFile(wdActivity).getAbsolutePath();
				}
				if (dbActivity == null) {
					mDatabaseAgent.insert(wdActivity);
				} else {
					wdActivity.id = dbActivity.id;
					mDatabaseAgent.update(wdActivity);
				}
			}
		}
	}

	/**
	 * Upload body stream that adds every read to activity.uploadSize and reports it to the task
	 * manager, when the listener is one. A refused progress report marks UploadStatus as cancelled
	 * with a CancelledException and closes the stream, which makes the HTTP client's pending read
	 * fail.
	 */
	private class ProgressedInputStream extends FileInputStream {
		private WdActivity activity;
		private WdActivityTaskManagerImpl downloadManager;
		private UploadStatus uploadStatus;

		public ProgressedInputStream(WdActivity activity, File file, WdProgressBarListener downloadManager,
				UploadStatus uploadStatus) throws FileNotFoundException {
			super(file);
			this.activity = activity;
			this.uploadStatus = uploadStatus;
			this.downloadManager = downloadManager instanceof WdActivityTaskManagerImpl ? (WdActivityTaskManagerImpl) downloadManager
					: null;
		}

		private void updateProgress(int numRead) throws IOException {
			activity.uploadSize += numRead;
			if (downloadManager != null) {
				if (!downloadManager.fireProgress(activity, numRead, "Upload")) {
					Log.e(tag, "cancel upload file: " + activity.getName());
					uploadStatus.uploadTaskCancled = true;
					uploadStatus.uploadexException = new CancelledException(activity.uploadSize);
					try {
						this.close();
					} catch (IOException e) {
						Log.e(tag, "when canclled upload task then close inputstream", e);
					}
				} else {
					Log.i(tag, "uploading: " + activity.uploadSize);
				}
			}
		}

		@Override
		public int read() throws IOException {
			int result = super.read();
			// A single-byte read counts as 1, and end of stream passes the negative result through
			// unchanged.
			updateProgress(result < 0 ? result : 1);
			return result;
		}

		@Override
		public int read(byte[] b, int byteOffset, int byteCount) throws IOException {
			int numRead = super.read(b, byteOffset, byteCount);
			updateProgress(numRead);
			return numRead;
		}

		@Override
		public int read(byte[] b) throws IOException {
			int numRead = super.read(b);
			updateProgress(numRead);
			return numRead;
		}
	}

	/**
	 * Mutable result shared between uploadFile and its ProgressedInputStream. The stream records
	 * cancellation here, and uploadFile reads it after the request ends to decide between true,
	 * false or an exception.
	 */
	private class UploadStatus {
		boolean uploadSuccessful = false;
		Exception uploadexException = null;
		boolean uploadTaskCancled = false;
	}

	/**
	 * Request type with a body whose verb is "COPY", built by callRestAPI for copyFile. An address
	 * that java.net.URI cannot parse becomes an IllegalArgumentException.
	 */
	class HttpCopy extends HttpEntityEnclosingRequestBase {
		public final static String METHOD_NAME = "COPY";

		public HttpCopy(final String uri) {
			super();
			try {
				setURI(new URI(uri));
			} catch (Exception e) {
				throw new IllegalArgumentException(e);
			}
		}

		@Override
		public String getMethod() {
			return METHOD_NAME;
		}
	}

	/**
	 * Request type with a body whose verb is "MOVE", built by callRestAPI for moveFile. It has the
	 * same URI handling as HttpCopy.
	 */
	class HttpMove extends HttpEntityEnclosingRequestBase {
		public final static String METHOD_NAME = "MOVE";

		public HttpMove(final String uri) {
			super();
			try {
				setURI(new URI(uri));
			} catch (Exception e) {
				throw new IllegalArgumentException(e);
			}
		}
		
		@Override
		public String getMethod() {
			return METHOD_NAME;
		}
	}

	/**
	 * Sends one request and returns the parsed JSON body. It returns null for a missing response,
	 * status 204 or an empty body. Service error objects become ResponseException codes. Network
	 * failures are retried when isNeedRetry is set, and an expired token triggers a refresh
	 * followed by another attempt. isMoving selects receptionClient over backstageClient.
	 */
	private JSONObject callRestAPI(String url, String method, HttpEntity entity, boolean addAccessToken,
			boolean needAddContentTypeHeader, boolean isNeedRetry, Device device, boolean isMoving)
			throws ResponseException {
		int retryCount = 0;
		WdHttpResponse response = null;
		JSONObject result = null;
		// each try adds the current token to the address anew
		String address = url;
		// At most MAX_RETRY_COUNT attempts: retryCount grows after each failed one, and the loop
		// stops when it reaches 3.
		do {
			url = address;
			String stringResult = null;
			try {
				HttpRequestBase request = null;
				Map<String, String> extraHeader = null;
				// For POST, PUT, MOVE and COPY, the token goes in an Authorization Bearer header
				// and the optional JSON Content-Type header is added. Each of these verbs carries
				// the given entity.
				if (StringUtils.isEquals(HttpPost.METHOD_NAME, method)) {
					if (addAccessToken) {
						extraHeader = new HashMap<String, String>();
						extraHeader.put("Authorization", "Bearer " + device.deviceUserId);
					}
					if (needAddContentTypeHeader) {
						if (extraHeader == null) {
							extraHeader = new HashMap<String, String>();
						}
						extraHeader.put("Content-Type", METADATA_CONTENT_TYPE);
					}
					HttpPost post = new HttpPost(url);
					post.setEntity(entity);
					request = post;
				} else if (StringUtils.isEquals(HttpPut.METHOD_NAME, method)) {
					if (addAccessToken) {
						extraHeader = new HashMap<String, String>();
						extraHeader.put("Authorization", "Bearer " + device.deviceUserId);
					}
					if (needAddContentTypeHeader) {
						if (extraHeader == null) {
							extraHeader = new HashMap<String, String>();
						}
						extraHeader.put("Content-Type", METADATA_CONTENT_TYPE);
					}
					HttpPut put = new HttpPut(url);
					put.setEntity(entity);
					request = put;
				} else if (StringUtils.isEquals(HttpMove.METHOD_NAME, method)) {
					if (addAccessToken) {
						extraHeader = new HashMap<String, String>();
						extraHeader.put("Authorization", "Bearer " + device.deviceUserId);
					}
					if (needAddContentTypeHeader) {
						if (extraHeader == null) {
							extraHeader = new HashMap<String, String>();
						}
						extraHeader.put("Content-Type", METADATA_CONTENT_TYPE);
					}
					HttpMove move = new HttpMove(url);
					move.setEntity(entity);
					request = move;
				} else if (StringUtils.isEquals(HttpCopy.METHOD_NAME, method)) {
					if (addAccessToken) {
						extraHeader = new HashMap<String, String>();
						extraHeader.put("Authorization", "Bearer " + device.deviceUserId);
					}
					if (needAddContentTypeHeader) {
						if (extraHeader == null) {
							extraHeader = new HashMap<String, String>();
						}
						extraHeader.put("Content-Type", METADATA_CONTENT_TYPE);
					}
					HttpCopy copy = new HttpCopy(url);
					copy.setEntity(entity);
					request = copy;
				} else if (StringUtils.isEquals(HttpDelete.METHOD_NAME, method)) {
					if (addAccessToken) {
						url = url + "?access_token=" + device.deviceUserId;
					}
					request = new HttpDelete(url);
				} else {
					if (addAccessToken) {
						url = url + "?access_token=" + device.deviceUserId;
					}
					request = new HttpGet(url);
				}
				if (isMoving) {
					response = receptionClient.execute(request, extraHeader);
				} else {
					response = backstageClient.execute(request, extraHeader);
				}
				if (response == null) {
					return result;
				}
				int statusCode = response.getStatusCode();
				// 204 has no body, so success without content yields null. deleteFile and
				// deleteFolder ignore the result.
				if(statusCode == HttpStatus.SC_NO_CONTENT){
					return result;
				}
				stringResult = response.getSimpleString();
				if (StringUtils.isEmpty(stringResult)) {
					return result;
				}
				result = new JSONObject(stringResult);
				// Bodies with an "error" key are errors even when the status is successful. The
				// OAuth invalid_grant reply for unauthorized or expired scopes, sent with status
				// 400, becomes a 401 with the localized access-denied text.
				if (result.has("error")) {
						 
					 if(result.has("error_description")){
						 String errorContent= result.optString("error");
						 String description = result.optString("error_description");
						 if(statusCode == HttpStatus.SC_BAD_REQUEST && errorContent.equalsIgnoreCase("invalid_grant") && description.equalsIgnoreCase("The request was denied because one or more scopes requested are unauthorized or expired. The user must first sign in and grant the client application access to the requested scope.")
								){
							 throw new ResponseException(HttpStatus.SC_UNAUTHORIZED,mWdFilesApplication.getString(R.string.access_denied));
						 }
						 
					 }
					JSONObject error = result.optJSONObject(JsonKeys.ERROR);
					String errorMessage = error.optString(JsonKeys.MESSAGE);
					String errorCode = error.optString(JsonKeys.CODE);
					Log.e(tag, "get error message : " + errorMessage + ",errorCode: " + errorCode);
					// Maps error.code: resource_not_found becomes 404, request_token_expired
					// becomes ACCESS_TOKEN_EXPIRED (which triggers the refresh path below),
					// request_token_missing becomes 401, and resource_already_exists becomes
					// RESOURCE_ALREADY_EXIST. Anything else becomes a wrapped
					// IllegalStateException.
					if (StringUtils.isEquals(errorCode, ERROR_CODE_RESOUCE_NOT_FOUND)) {
						// the requested file or directory does not exist.
						throw new ResponseException(HttpStatus.SC_NOT_FOUND);
					} else if (StringUtils.isEquals(errorCode, ERROR_CODE_REQUEST_TOKEN_EXPIRED)) {
						throw new ResponseException(GlobalConstant.StatusCodeConstant.ACCESS_TOKEN_EXPIRED,
								errorMessage);
					} else if (StringUtils.isEquals(errorCode, ERROR_CODE_TOKEN_MISSING)) {
						throw new ResponseException(HttpStatus.SC_UNAUTHORIZED,
								OrionDeviceResponseException.getDescription(HttpStatus.SC_UNAUTHORIZED));
					} else if (StringUtils.isEquals(errorCode, ERROR_CODE_RESOURCE_ALREADY_EXISTS)) {
						throw new ResponseException(GlobalConstant.StatusCodeConstant.RESOURCE_ALREADY_EXIST,
								errorMessage);
					} else {
						throw new ResponseException(new IllegalStateException("get File list error " + errorMessage
								+ ",code: " + errorCode));
					}
				}
				// Only statuses from 200 through 206 count as success; anything else with a JSON
				// body becomes a ResponseException with that status.
				if (statusCode < HttpStatus.SC_OK || statusCode > HttpStatus.SC_PARTIAL_CONTENT) {
					throw new ResponseException(statusCode);
				}
				result = new JSONObject(stringResult);
				return result;
			} catch (SocketTimeoutException e) {
				Log.e(tag, "call restAPI SocketTimeoutException ", e);
				if (!isNeedRetry || retryCount >= MAX_RETRY_COUNT) {
					throw new ResponseException(e);
				}
			} catch (SocketException e) {
				Log.e(tag, "call restAPI  SocketException ", e);
				if (!isNeedRetry || retryCount >= MAX_RETRY_COUNT) {
					throw new ResponseException(e);
				}
			} catch (SSLException e) {
				Log.e(tag, "call restAPI SSLException ", e);
				Throwable causeThrowable = e.getCause();
				if (causeThrowable != null) {
					// A certificate failure whose message mentions "current time" is reported as
					// CERTIFICATE_INVALID at once, without retrying. Other SSL failures are
					// retried like network errors.
					if (causeThrowable instanceof CertificateException) {
						String certificateErrorInfo = causeThrowable.getMessage();
						if (!StringUtils.isEmpty(certificateErrorInfo) && certificateErrorInfo.toLowerCase(Locale.getDefault()).contains(CERTIFICATEEXCEPTION_INFO)) {
							throw new ResponseException(GlobalConstant.StatusCodeConstant.CERTIFICATE_INVALID);
						}
					}
				}
				if (!isNeedRetry || retryCount >= MAX_RETRY_COUNT) {
					throw new ResponseException(e);
				}
			} catch (ConnectTimeoutException e) {
				Log.e(tag, "call restAPI ConnectionTimeoutException ", e);
				if (!isNeedRetry || retryCount >= MAX_RETRY_COUNT) {
					throw new ResponseException(e);
				}
			} catch (ResponseException e) {
				// Only the expired-token code is retried. The tokens are refreshed and the next
				// attempt rebuilds the address and headers from the new deviceUserId. All other
				// ResponseExceptions, including the mapped 404, propagate unchanged.
				if (e.getStatusCode() != GlobalConstant.StatusCodeConstant.ACCESS_TOKEN_EXPIRED) {
					throw e;
				}
				Log.e(tag, "call restAPI access_token_expired: retryTime " + retryCount, e);
				if (retryCount >= MAX_RETRY_COUNT) {
					throw e;
				}
				checkExpiredAndLogin(device);
			} catch (Exception e) {
				Log.e(tag, "call restAPI excetpion: ", e);
				throw new ResponseException(e);
			} finally {
				// Each attempt's response is released here, including on early returns, so callers
				// receive only the parsed JSON and never an open response.
				if (response != null) {
					try {
						response.release();
					} catch (Exception e) {
						Log.e(tag, "release response exception", e);
					}
				}
			}
			retryCount++;
			if (Log.DEBUG.get()) {
				Log.e(tag, "retry " + retryCount + " times.");
			}
		} while (isNeedRetry && retryCount < MAX_RETRY_COUNT);
		return result;
	}

	/**
	 * Loads the client id from string resources on first use and caches it in the static field. It
	 * needs the application set through setWdFilesApplication beforehand.
	 */
	public String getClientId() {
		 if(TextUtils.isEmpty(sClientId)){
	    	 sClientId = mWdFilesApplication.getString(R.string.onedrive_client_key);
	     }
		 return sClientId;
	}

	/**
	 * Same lazy loading as getClientId, for the client secret sent in both token requests.
	 */
	public String getClientSecret() {
		 if(TextUtils.isEmpty(sClientSecret)){
	    	 sClientSecret = mWdFilesApplication.getString(R.string.onedrive_client_secret);
	     }
		 return sClientSecret;
	}
}
