/*
 * Connects the app's device-agent interface to a user's Dropbox account through the Dropbox v2
 * Java SDK. Authentication exchanges an OAuth2 code for a token, or upgrades an older OAuth1 pair,
 * and init turns that token into the single DbxClientV2 in mDbxClient. The file operations share
 * that client: listing, metadata, search, download, chunked upload, copy, move, delete, links,
 * thumbnails and space usage. Collaborators arrive through setters and must be set before use, and
 * login or startAuthentication must build the client first. Three inner parsers walk a remote
 * folder tree and store one activity row per entry for download, save-as, and copy or move jobs.
 */
package com.selrovik.wd2go.core.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;

import com.dropbox.core.DbxAppInfo;
import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxOAuth1AccessToken;
import com.dropbox.core.DbxOAuth1Upgrader;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.NetworkIOException;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.CommitInfo;
import com.dropbox.core.v2.files.DeleteErrorException;
import com.dropbox.core.v2.files.DeletedMetadata;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.GetMetadataError;
import com.dropbox.core.v2.files.GetMetadataErrorException;
import com.dropbox.core.v2.files.GetTemporaryLinkResult;
import com.dropbox.core.v2.files.ListFolderErrorException;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.SearchMatch;
import com.dropbox.core.v2.files.SearchResult;
import com.dropbox.core.v2.files.ThumbnailFormat;
import com.dropbox.core.v2.files.ThumbnailSize;
import com.dropbox.core.v2.files.UploadSessionCursor;
import com.dropbox.core.v2.files.UploadSessionStartUploader;
import com.dropbox.core.v2.files.WriteMode;
import com.dropbox.core.v2.sharing.SharedLinkMetadata;
import com.dropbox.core.v2.users.FullAccount;
import com.dropbox.core.v2.users.SpaceUsage;
import com.selrovik.wd2go.GlobalConstant;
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
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.apache.http.client.HttpResponseException;
import org.json.JSONObject;

public class DropboxDeviceAgentImpl implements OrionDeviceAgent {

	private final static String tag = Log.getTag(DropboxDeviceAgentImpl.class);
	private DatabaseAgent mDatabaseAgent;
	private NetworkManager mNetworkManager;
	private WdFilesApplication mWdFilesApplication;
	/**
	 * Built on first use by getConsumer from the app key and secret resources, and reused after
	 * that.
	 */
	private CommonsHttpOAuthConsumer mConsumer;
	private WdActivityTaskManager mDownloadManager;
	private WdActivityManager mCacheManager;
	/**
	 * The one SDK client behind the remote calls. Null means logged out: logout clears it, init
	 * builds it only while it is null, and startAuthentication nulls it first so a new token
	 * replaces the old client.
	 */
	private DbxClientV2 mDbxClient;

	/**
	 * The four setters below only store collaborators. The methods that use them do not check them
	 * for null, so each must be set first; for example, login and every listing call
	 * mNetworkManager.
	 */
	@Override
	public void setNetworkManager(NetworkManager networkManager) {
		mNetworkManager = networkManager;
	}

	@Override
	public void setDownloadManager(WdActivityTaskManager downloadManager) {
		mDownloadManager = downloadManager;
	}

	@Override
	public void setCacheManager(WdActivityManager cacheManager) {
		mCacheManager = cacheManager;
	}

	@Override
	public void setDatabaseAgent(DatabaseAgent databaseAgent) {
		mDatabaseAgent = databaseAgent;
	}

	/**
	 * Always answers false; no limit is checked here.
	 */
	@Override
	public boolean checkCopyFileLimitation(WdActivity wdActivity)
			throws ResponseException {
		return false;
	}

	/**
	 * Nothing is verified here; login and the listing methods check connectivity through
	 * mNetworkManager instead.
	 */
	@Override
	public void verifyConnection() {

	}

	@Override
	public boolean isInLan(Device device) {
		return false;
	}

	/**
	 * Builds the single cloud-account device with the fixed id "Dropbox" and returns it without
	 * saving the Device itself; only its device type is written.
	 */
	@Override
	public Device generateCloudDevice() {
		// If a device with the fixed id is already stored, the method returns null instead of that
		// device.
		Device device = mDatabaseAgent.getDeviceById("Dropbox");
		if (device != null) {
			return null;
		}
		// The device type is written whether it is new or already stored, so the stored row always
		// matches what generateDeviceType returns now.
		DeviceType deviceType = DeviceType.generateDeviceType("Dropbox");
		if (mDatabaseAgent.getDeviceTypeById(deviceType.id) == null) {
			mDatabaseAgent.insert(deviceType);
		} else {
			mDatabaseAgent.update(deviceType);
		}
		device = new Device();
		device.id = "Dropbox";
		device.deviceType = deviceType;
		device.deviceTypeId = device.deviceType.id;
		device.orionDeviceId = "Dropbox";
		device.deviceName = "Dropbox";
		// deviceUserId and deviceUserAuth start as the "Dropbox" placeholder, and
		// startAuthentication treats either one still equal to it as not yet authenticated.
		device.deviceUserId = "Dropbox";
		device.deviceUserAuth = "Dropbox";
		// createdDate is in seconds; for example, 1,700,000,000,123 ms becomes 1,700,000,000.
		device.createdDate = new Date().getTime() / 1000;
		return device;
	}

	/**
	 * Creates the consumer once and returns the same instance after that. It reads
	 * mWdFilesApplication, so setWdFilesApplication or startAuthentication must run first.
	 */
	private CommonsHttpOAuthConsumer getConsumer() {
		if (mConsumer == null) {
			mConsumer = new CommonsHttpOAuthConsumer(mWdFilesApplication
					.getResources().getString(R.string.dropbox_app_key),
					mWdFilesApplication.getResources().getString(
							R.string.dropbox_app_secret));
		}
		return mConsumer;
	}

	/**
	 * Sends the prepared request, requires HTTP 200, and parses the whole body as one JSON object.
	 * It returns null for a null connection, an interrupted thread or an empty body. Every failure
	 * leaves as a ResponseException.
	 */
	private JSONObject getResponseJson(HttpsURLConnection connection)
			throws ResponseException {
		if (connection == null) {
			return null;
		}
		JSONObject json = null;
		try {
			// An interrupted worker thread gets null before any connection is opened.
			if (Thread.currentThread().isInterrupted()) {
				return null;
			}
			connection.connect();

			int response = connection.getResponseCode();

			// Any status other than 200 is thrown as an HttpResponseException and caught by the
			// handler below, which turns status codes into ResponseException values.
			if (response != HttpURLConnection.HTTP_OK) {
				connection.disconnect();
				throw new HttpResponseException(response,
						connection.getResponseMessage());
			}

			StringBuilder sb = new StringBuilder();
			InputStream urlStream = new BufferedInputStream(
					connection.getInputStream());
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					urlStream));
			String line;
			// Lines are joined without separators, which JSON parsing tolerates. An empty body
			// leaves json null.
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			if (!TextUtils.isEmpty(sb)) {
				json = new JSONObject(sb.toString());
			}
			connection.disconnect();
		} catch (Exception e) {
			Log.e(tag, Log.getStackTraceString(e), e);
			// HttpResponseException is checked before the IOException branch because in Apache
			// HttpClient it extends ClientProtocolException, an IOException, and would otherwise
			// be reported as UNKNOWN_HOST. A 401 carries the localized access_denied message,
			// while 404, 403 and every other code carry only the status.
			if (e instanceof HttpResponseException) {
				HttpResponseException httpResponseException = (HttpResponseException) e;
				if (httpResponseException.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND
						|| httpResponseException.getStatusCode() == HttpURLConnection.HTTP_FORBIDDEN) {
					throw new ResponseException(
							httpResponseException.getStatusCode());
				} else if (httpResponseException.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
					throw new ResponseException(
							HttpURLConnection.HTTP_UNAUTHORIZED,
							mWdFilesApplication
									.getString(R.string.access_denied));
				} else {
					throw new ResponseException(
							httpResponseException.getStatusCode());
				}
			} else if (e instanceof NetworkIOException || e instanceof IOException) {
				throw new ResponseException(GlobalConstant.StatusCodeConstant.UNKNOWN_HOST);
			} else {
				throw new ResponseException(e);
			}
		}
		return json;
	}

	/**
	 * Builds the browser URL for the OAuth2 authorization-code flow, with the app key as client_id
	 * and the app's redirect URI. No request is made here, so the catch mostly sees resource or
	 * parsing failures.
	 */
	@Override
	public String getAuthUrl() throws ResponseException {
		String url = null;
		try {
			url = "https://www.dropbox.com/oauth2/authorize".concat("?")
					.concat("response_type=code").concat("&")
					.concat("client_id=")
					.concat(mWdFilesApplication.getResources().getString(R.string.dropbox_app_key))
					.concat("&")
					.concat("redirect_uri=").concat("https://www.vendor.example/oauth_redirect");
			// Locale.toString gives the language_country form, so Locale.FRANCE appends
			// locale=fr_FR. A default locale equal to Locale.US adds no parameter.
			Locale locale = Locale.getDefault();
			if(!StringUtils.isEmpty(url) && !locale.equals(Locale.US)){
				url = Uri.parse(url).buildUpon().appendQueryParameter("locale", locale.toString()).build().toString();
			}
		} catch (Exception e) {
			Log.i(tag, "getAuthUrl", e);
			if (e instanceof NetworkIOException) {
				throw new ResponseException(GlobalConstant.StatusCodeConstant.UNKNOWN_HOST);
			} else {
				throw new ResponseException(e);
			}
		}
		return url;
	}

	/**
	 * Completes sign-in for a device whose credentials are missing or still the placeholder. It
	 * trades the code for a token, builds the client, reads the account, and saves the device. It
	 * returns the database result, and returns true without a request when the device is already
	 * set up. A null device or code, or a device that is not Dropbox, gives false.
	 */
	@Override
	public boolean startAuthentication(Device device,
			WdFilesApplication wdFilesApplication) throws ResponseException {
		setWdFilesApplication(wdFilesApplication);
		// localUUID is sent as the authorization code in the token request, so it must hold the
		// code from the authorization step before this call.
		String deviceToken = device != null ? device.localUUID : null;
		if (device != null && !StringUtils.isEmpty(deviceToken)) {
			if (device.isDropbox()) {
				// Authentication runs when either credential field is null or still the
				// placeholder. Only when both hold real values does the method return true without
				// any request.
				if ((device.deviceUserId == null ||
							StringUtils.isEquals(device.deviceUserId, "Dropbox")) ||
					(device.deviceUserAuth == null || 
							StringUtils.isEquals(device.deviceUserAuth, "Dropbox"))) {
					Log.i(tag, "device starts to authentication!");
					boolean isAuthenticated = false;
					String email = "Dropbox";
					try {
						String appKey = mWdFilesApplication.getResources().getString(R.string.dropbox_app_key);
						String appSecret = mWdFilesApplication.getResources().getString(R.string.dropbox_app_secret);
						
						// Every token-request parameter, including the app secret, goes in the
						// query string of a POST. The redirect URI is URL-encoded as UTF-8 because
						// it is itself a URL.
						String accessTokenUrl = "https://api.dropboxapi.com/oauth2/token";
						accessTokenUrl = accessTokenUrl.concat("?").concat("grant_type=authorization_code");
						accessTokenUrl = accessTokenUrl.concat("&").concat("client_id=").concat(appKey);
						accessTokenUrl = accessTokenUrl.concat("&").concat("client_secret=").concat(appSecret);
						accessTokenUrl = accessTokenUrl.concat("&").concat("redirect_uri=").concat(URLEncoder.encode("https://www.vendor.example/oauth_redirect", "UTF-8"));
						accessTokenUrl = accessTokenUrl.concat("&").concat("code=").concat(deviceToken);
						URL url = new URL(accessTokenUrl);
						HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
						connection.setRequestMethod("POST");
						connection.setDoOutput(true);
						connection.setRequestProperty("Accept", "application/json; charset=UTF-8");
						JSONObject json = getResponseJson(connection);
						// A response without access_token leaves isAuthenticated false and the
						// device untouched, so the method returns false.
						if(json.has("access_token")) {
							String accessToken = json.getString("access_token");
							// init builds a client only while mDbxClient is null. Clearing it here
							// makes the new token take effect instead of a client left from an
							// earlier login.
							mDbxClient = null;
							init(accessToken, appKey, null);
							if (mDbxClient != null) {
								// getCurrentAccount is the first call made with the new token. An
								// SDK error here goes to the catch blocks below before anything on
								// the device changes.
								FullAccount users = mDbxClient.users().getCurrentAccount();
								if (users != null) {
									if (Log.DEBUG.get()) {
										Log.i(tag, "account info : " + users.getName().getDisplayName());
									}
									if (users.getAccountId() != null) {
										String uid = users.getAccountId();
										if (Log.DEBUG.get()) {
											Log.i(tag, "uid = " + uid);
										}
									}

									if (users.getReferralLink() != null) {
										// helpLink keeps the account's referral link when one is
										// present, and otherwise the "Dropbox" default set above.
										email = users.getReferralLink();
										if (Log.DEBUG.get()) {
											Log.i(tag, "referral_link = " + email);
										}
									}
									device.deviceType.helpLink = email;
									// orionDeviceId now holds the OAuth2 access token, which login
									// later hands to init.
									device.orionDeviceId = accessToken;
								}
							}
							// Overwriting the placeholders with the app key and secret is what makes
							// later calls take the already-authenticated branch, so it happens only
							// once the exchange has returned a token.
							device.deviceUserId = appKey;
							device.deviceUserAuth = appSecret;
							// The result of updateDevice decides the return value, so a failed
							// database write reports failure even though a token was obtained.
							isAuthenticated = mWdFilesApplication.getWdFileManager().updateDevice(device);
						}						
					} catch (IllegalStateException e) {
						Log.i(tag, "Couldn't authenticate with Dropbox:"+ e.getLocalizedMessage());
						throw new ResponseException(e);
					} catch (Exception e) {
						Log.i(tag, "getAuthenticationStatus", e);
						if (e instanceof NetworkIOException) {
							throw new ResponseException(GlobalConstant.StatusCodeConstant.UNKNOWN_HOST);
						} else {
							throw new ResponseException(e);
						}
					} finally {
						if (isAuthenticated) {
							Log.i(tag, "device authentication success!");
						} else {
							Log.i(tag, "device authentication failed!");
						}
					}
					return isAuthenticated;
				} else {
					Log.i(tag, "device has already authentication!");
					return true;
				}
			} else {
				Log.i(tag, "device is not dropbox!");
			}
		} else {
			Log.i(tag, "device is null!");
		}

		return false;
	}

	/**
	 * Makes sure a client exists for the device, choosing between a direct token and the OAuth1
	 * upgrade. It throws DEVICE_OFFLINE when there is no connectivity, and returns false only for
	 * a null device or a failed init.
	 */
	@Override
	public boolean login(Device device) throws ResponseException {
		if (!mNetworkManager.hasConnectivity()) {
			throw new ResponseException(GlobalConstant.StatusCodeConstant.DEVICE_OFFLINE);
		}
		if (device == null) {
			Log.e(tag, "device is NULL!");
			return false;
		} else if (mDbxClient != null || TextUtils.isEmpty(device.orionDeviceId)) {
			return true;
		} else if (device.orionDeviceId.matches("\\d*")) {
			return init(null, device.deviceUserId, device);
		}
		// Otherwise orionDeviceId is the OAuth2 token, and deviceUserId names the client in the
		// SDK request config.
		return init(device.orionDeviceId, device.deviceUserId, null);
	}

	/**
	 * Only drops the local client. Nothing is revoked on the server, and the next login builds a
	 * new client from the stored token.
	 */
	@Override
	public boolean logout(Device device) throws ResponseException {
		mDbxClient = null;
		return true;
	}

	/**
	 * Deleting the device only logs out. No remote call is made and nothing is removed from the
	 * database here.
	 */
	@Override
	public boolean deleteDevice(Device device) throws ResponseException {
		return logout(device);
	}

	@Override
	public void setWdFilesApplication(
			WdFilesApplication wdFilesApplication) {
		mWdFilesApplication = wdFilesApplication;
	}

	/**
	 * Lists one remote folder as WdFile entries, following every page of the listing. Files get a
	 * size, a modified time in seconds and a local cache path, while folders get size 0 and
	 * modifiedDate -1.
	 */
	private ReleasableList<WdFile> getFileList(Device device, String fullPath)
			throws ResponseException {
		String path;
		// Returns null, not an empty list, when the device or path is missing, the network is down
		// or the thread is interrupted, so callers must tell null apart from empty.
		if (device == null ||
				!mNetworkManager.hasConnectivity() ||
						TextUtils.isEmpty(fullPath)) {
			return null;
		}
		path = fullPath;
		ReleasableList<WdFile> wdFileList = new ArrayReleasableList<WdFile>(
				fullPath);
		if (Thread.currentThread().isInterrupted()) {
			return null;
		}

		try {
			// The SDK names the account root with the empty string, so "/" is rewritten. Other
			// paths such as "/Photos" pass through unchanged.
			if (path.equalsIgnoreCase("/")) {
				path = "";
			}

			if (Thread.currentThread().isInterrupted()) {
				return null;
			}
			ListFolderResult result = mDbxClient.files().listFolder(path);
			if (result == null || result.getEntries() == null
					|| result.getEntries().size() <= 0) {
				return wdFileList;
			}
			
			Metadata metadata;
			List<Metadata> entries;
            // Pages are read until hasMore is false, and each listFolderContinue uses the previous
            // page's cursor, so every entry of a large folder is returned.
            while (true) {
            	entries = result.getEntries();
                for (Metadata entry : entries) {
            		metadata = entry;
    				String newFullPath = null;
    				if (!TextUtils.isEmpty(metadata.getPathDisplay())) {
    					newFullPath = metadata.getPathDisplay();
    					Log.DEBUG.get();
    				}
    	
    				String name = null;
    				name = metadata.getName();
    				Log.DEBUG.get();
    	
    				// Calculate other values
    				boolean isFolder = false;
    				// Only FileMetadata supplies a size and a server modified time. The time is
    				// divided by 1000 into seconds, so 1,700,000,000,500 ms is stored as
    				// 1,700,000,000.
    				if (metadata instanceof FolderMetadata) {
    					isFolder = true;
    				}
    	
    				long size = 0;
    				if (!isFolder && metadata instanceof FileMetadata) {
    					FileMetadata fileMetadata = (FileMetadata) metadata;
    					size = fileMetadata.getSize();
    				}
    	
    				long modifiedDate = -1;
    				if (metadata instanceof FileMetadata) {
    					FileMetadata fileMetadata = (FileMetadata) metadata;
    					modifiedDate = fileMetadata.getServerModified().getTime() / 1000;
    				}
    	
    				WdFile wdFile = new WdFile();
    				wdFile.fullPath = newFullPath;
    				wdFile.name = name;
    				wdFile.size = size;
    				wdFile.deleted = false;
    				wdFile.isFolder = isFolder;
    				wdFile.modifiedDate = modifiedDate;
    				wdFile.setDevice(device);
    				wdFile.mDatabaseAgent = mDatabaseAgent;
    				// Files get the local path the cache manager assigns, so a later download of
    				// the same entry writes to that path.
    				if (!wdFile.isFolder && wdFile.downloadPath == null) {
    					File file = mCacheManager.generateCacheFile(wdFile);
    					wdFile.downloadPath = file.getAbsolutePath();
    				}
    				wdFile.buildWdFileItemProp(mWdFilesApplication);
    				wdFileList.add(wdFile);
    			}
                if (!result.getHasMore()) {
                    break;
                }
                result = mDbxClient.files().listFolderContinue(result.getCursor());
            }
		} catch (DbxException e) {
			Log.e(tag, Log.getStackTraceString(e), e);
			// Listing a missing path becomes 404 and a network failure becomes UNKNOWN_HOST. Every
			// other SDK error is wrapped as it is.
			if (e instanceof ListFolderErrorException) {
				if (((ListFolderErrorException) e).errorValue
								.getPathValue().isNotFound()) {
					throw new ResponseException(HttpURLConnection.HTTP_NOT_FOUND);
				}
			} else if (e instanceof NetworkIOException) {
				throw new ResponseException(GlobalConstant.StatusCodeConstant.UNKNOWN_HOST);
			}
			throw new ResponseException(e);
		} catch (Exception e) {
			Log.e(tag, Log.getStackTraceString(e), e);
			throw new ResponseException(e);
		}

		if (!wdFileList.isEmpty() && wdFileList.size() > 0) {
			Log.i(tag, "wdFileList.size() = " + wdFileList.size());
			return wdFileList;
		}
		// check if folder exists.
		WdFile parentWdFile = getFile(device, fullPath);
		if (parentWdFile == null) {
			throw new ResponseException(HttpURLConnection.HTTP_NOT_FOUND);
		}
		return wdFileList;
	}

	/**
	 * Looks up one remote entry and builds a WdFile for it, adding a streaming link for audio and
	 * video and a cache path for files.
	 */
	private WdFile getFile(Device device, String fullPath)
			throws ResponseException {
		String path;
		if (device == null ||
				!mNetworkManager.hasConnectivity() ||
						TextUtils.isEmpty(fullPath)) {
			return null;
		}
		WdFile wdFile = null;
		try {
			if (Thread.currentThread().isInterrupted()) {
				return null;
			}
			// For the root "/", path becomes empty and the lookup is skipped, so the method
			// returns null. uploadFile does not ask for the root.
			if (fullPath.equalsIgnoreCase("/")) {
				path = "";
			} else {
				path = fullPath;
			}
			Log.i(tag, "path = " + fullPath);
			if (!TextUtils.isEmpty(path)) {
				Metadata metadata = null;
				// The lookup uses the trimmed path, while the returned WdFile keeps fullPath as it
				// was given.
				metadata = mDbxClient.files().getMetadata(fullPath.trim());
				if (metadata == null) {
					return null;
				}
				if (Thread.currentThread().isInterrupted()) {
					return null;
				}

				// A deleted entry counts as missing and is reported as 404.
				if (metadata instanceof DeletedMetadata) {
					boolean isDeleted = metadata instanceof DeletedMetadata;
					if (Log.DEBUG.get()) {
						Log.i(tag, "isDeleted = " + isDeleted);
					}
					throw new ResponseException(HttpURLConnection.HTTP_NOT_FOUND);
				}

				String name = null;
				name = metadata.getName();
				if (Log.DEBUG.get()) {
					Log.i(tag, "name = " + name);
				}

				// Calculate other values
				boolean isFolder = false;
				if (metadata instanceof FolderMetadata) {
					isFolder = true;
				}

				long size = 0;
				if (!isFolder && metadata instanceof FileMetadata) {
					FileMetadata fileMetadata = (FileMetadata) metadata;
					size = fileMetadata.getSize();
				}

				long modifiedDate = -1;
				if (metadata instanceof FileMetadata) {
					FileMetadata fileMetadata = (FileMetadata) metadata;
					modifiedDate = fileMetadata.getServerModified().getTime() / 1000;
				}

				if (Thread.currentThread().isInterrupted()) {
					return null;
				}

				wdFile = new WdFile();
				wdFile.fullPath = fullPath;
				wdFile.name = name;
				wdFile.size = size;
				wdFile.deleted = false;
				wdFile.isFolder = isFolder;
				wdFile.modifiedDate = modifiedDate;
				wdFile.setDevice(device);
				wdFile.mDatabaseAgent = mDatabaseAgent;
				// Audio and video files get a temporary streaming link here, which costs one extra
				// request each. Other types get null from getStreamingUrl.
				if(wdFile.streamUrl == null){
					wdFile.streamUrl = getStreamingUrl(wdFile);
				}
				if (!wdFile.isFolder && wdFile.downloadPath == null) {
					File file = mCacheManager.generateCacheFile(wdFile);
					wdFile.downloadPath = file.getAbsolutePath();
				}

				if (Thread.currentThread().isInterrupted()) {
					return null;
				}
			}
		} catch (Exception e) {
			Log.e(tag, Log.getStackTraceString(e), e);
			// Only a not_found path error becomes 404, and a network failure becomes UNKNOWN_HOST.
			// All other exceptions are wrapped.
			if (e instanceof GetMetadataErrorException) {
				if (((GetMetadataErrorException) e).errorValue != null) {
					GetMetadataError errorValue = ((GetMetadataErrorException) e).errorValue;
					if (errorValue != null && errorValue.getPathValue() != null
							&& errorValue.getPathValue().isNotFound()) {
						throw new ResponseException(HttpURLConnection.HTTP_NOT_FOUND);
					}
				}
			} else if (e instanceof NetworkIOException) {
				throw new ResponseException(GlobalConstant.StatusCodeConstant.UNKNOWN_HOST);
			}
			throw new ResponseException(e);
		}
		return wdFile;
	}

	/**
	 * Returns null when offline, when wdFile or its device is missing, or when cancellation is
	 * flagged after the walk. Before walking, it removes the activity's task from the download
	 * manager and calls resetSubClipped on it. DropboxParserSaveAs then builds and stores the
	 * activity tree.
	 */
	@Override
	public WdActivity parseAndGenerateSaveAs(WdFile wdFile,
			Map<String, String> params, String sourceFullPath,
			AtomicBoolean isCancelled) throws ResponseException {
		if (!mNetworkManager.hasConnectivity() || wdFile == null) {
			return null;
		}
		Device device = wdFile.getDevice();
		if (device == null) {
			return null;
		}
		mDownloadManager.removeTask(wdFile.getWdActivity(), false);
		mDatabaseAgent.resetSubClipped(wdFile.getWdActivity());
		WdActivity wdActivity = new DropboxParserSaveAs(device, wdFile, params,
				isCancelled).parser();
		return isCancelled.get() ? null : wdActivity;
	}

	/**
	 * Follows the same steps as the save-as method, but the tree is built by
	 * DropboxParserDownload, which places entries under cache paths from the cache manager.
	 */
	@Override
	public WdActivity parseAndGenerateClipped(WdFile wdFile,
			Map<String, String> params, AtomicBoolean isCancelled, boolean isCut)
			throws ResponseException {
		if (!mNetworkManager.hasConnectivity() || wdFile == null) {
			return null;
		}
		Device device = wdFile.getDevice();
		if (device == null) {
			return null;
		}
		mDownloadManager.removeTask(wdFile.getWdActivity(), false);
		mDatabaseAgent.resetSubClipped(wdFile.getWdActivity());
		WdActivity wdActivity = new DropboxParserDownload(device, wdFile, params, isCancelled)
				.parser();
		return isCancelled.get() ? null : wdActivity;
	}

	/**
	 * Builds the copy or move activity tree with DropboxParserMove after removing the activity's
	 * queued task. It returns null only when move is null or there is no connectivity.
	 */
	@Override
	public WdActivity parseAndGenerateMove(WdActivity move,
			Map<String, String> params, AtomicBoolean isCancelled, boolean isCut)
			throws ResponseException {
		if (move == null) {
			return null;
		}
		if (!mNetworkManager.hasConnectivity()) {
			return null;
		}
		mDownloadManager.removeTask(move, false);
		return new DropboxParserMove(move).parser();
	}

	/**
	 * Returns the activity already attached to the file; no remote call is made.
	 */
	@Override
	public WdActivity getMetaDBSummary(WdFile wdFile) throws ResponseException {
		return wdFile.getWdActivity();
	}

	/**
	 * Returns a temporary direct link for audio or video files, or null for every other type and
	 * for every failure. A null device throws IllegalArgumentException instead.
	 */
	private String getStreamingUrl(Device device, String fullPath)
			throws ResponseException {
		if (device == null) {
			throw new IllegalArgumentException("Device is NULL!");
		}
		// The MIME type comes from MimeTypeUtils for the path. Only audio and video qualify, so an
		// image gets null without a request.
		String mimeType = fullPath != null?MimeTypeUtils.getMimeType(fullPath):"";
		boolean canGetStreamingUrl = MimeTypeUtils.isAudio(mimeType) ||  MimeTypeUtils.isVideo(mimeType);
		if (!canGetStreamingUrl) {
			return null;
		}
		if (mDbxClient != null) {
			try {
				// Every failure, from the SDK or elsewhere, is swallowed and reported as null, so
				// callers cannot tell an error from an unsupported type.
				GetTemporaryLinkResult result = mDbxClient.files().getTemporaryLink(fullPath);
				if (result == null
						|| TextUtils.isEmpty(result.getLink())) {
					return null;
				}
				String streamingUrl = result.getLink();
				if (Log.DEBUG.get()) {
					Log.i(tag, "getStreamingUrl = " + streamingUrl);
				}
				return streamingUrl;
			} catch (DbxException e) {
				return null;
			}catch (Exception e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Downloads one remote file into the activity's local file and returns the bytes written.
	 * Folders and a null activity give 0. After a complete download it also caches a thumbnail.
	 */
	@Override
	public long downloadFile(WdActivity wdActivity,
			WdProgressBarListener listener) throws ResponseException {
		if (wdActivity == null || wdActivity.isFolder) {
			return 0;
		}
		try {
			File cachedFile = wdActivity.getDownloadedFile();
			if (cachedFile == null) {
				Log.w(tag, wdActivity.fullPath + "'s cachedFile is NULL!!!");
				return 0;
			}

			// downloadSize is reset before every attempt, so progress and the completion test in
			// finally count only this run's bytes.
			wdActivity.downloadSize = 0;
			try {
				// Failures to create the directory or the file are only logged. downloadStream
				// then fails on its own when it opens the file.
				if (!cachedFile.getParentFile().exists()) {
					cachedFile.getParentFile().mkdirs();
				}
				if (!cachedFile.exists()) {
					cachedFile.createNewFile();
				}
			} catch (IOException e) {
				Log.e(tag, "createNewFile", e);
			}
			if (Thread.currentThread().isInterrupted()) {
				return wdActivity.downloadSize;
			}
			return downloadStream(wdActivity, cachedFile, listener);
		} catch (ResponseException e) {
			// A local I/O failure is replaced by the status code that checkSDCardSpace returns.
			// Other response errors pass through unchanged.
			if (e.getStatusCode() == GlobalConstant.StatusCodeConstant.LOCAL_IO_EXCEPTION) {
				if (mCacheManager != null) {
					throw new ResponseException(
							mCacheManager.checkSDCardSpace());
				}
			}
			throw e;
		} finally {
			// The finally block also runs after errors, but only a byte count equal to size
			// triggers thumbnail caching, and a zero-byte file matches at once. The thumbnail goes
			// into a disk-cache folder keyed by device id and the MD5 of the parent path, named
			// after the file, and is fetched only when it is not already there.
			if (wdActivity.downloadSize == wdActivity.size && wdActivity.deviceId != null
					&& wdActivity.fullPath != null) {
				File cacheDir = DiskLruCache
						.getDiskCacheDir(mWdFilesApplication,
								wdActivity.deviceId,
								StringUtils.md5(FileUtils.getParent(wdActivity.fullPath)));
				if (!cacheDir.exists()) {
					cacheDir.mkdirs();
				}
				if (cacheDir.isDirectory() && cacheDir.canWrite()
						&& cacheDir != null) {
					File tmpFile = new File(cacheDir, wdActivity.name);
					if (!tmpFile.exists() || !tmpFile.isFile()) {
						// downloadThumbnail returns null without a request for anything that is
						// not an image or a video.
						downloadThumbnail(wdActivity.getWdFile(), tmpFile);
					}
				}
			}
		}
	}

	/**
	 * Streams the remote file into the local file in 8 KB reads. FileOutputStream truncates, so
	 * each call rewrites the file from byte 0. Both the returned count and wdActivity.downloadSize
	 * grow with each read.
	 */
	private long downloadStream(WdActivity wdActivity, File file,
			WdProgressBarListener listener) throws ResponseException {
		long currentDownloadSize = 0;
		FileOutputStream fileOutputStream = null;
		DbxDownloader<FileMetadata> downloader = null;
		InputStream inputStream = null;
		BufferedInputStream bufferedInputStream = null;
		try {
            downloader = mDbxClient.files().download(wdActivity.fullPath);
            fileOutputStream = new FileOutputStream(file);
            inputStream = downloader.getInputStream();
            bufferedInputStream = new BufferedInputStream(inputStream);
            byte[] buffer = new byte[8192];
            int len = -1;
    		WdActivityTaskManagerImpl taskManager = null;
            while ((len = bufferedInputStream.read(buffer)) != -1) {
                fileOutputStream.write(buffer, 0, len);
                currentDownloadSize += len;
				if (Log.DEBUG.get()) {
					Log.i(tag,
							"currentDownloadSize = " + currentDownloadSize);
				}

				wdActivity.downloadSize += len;
				// A WdActivityTaskManagerImpl listener gets fireProgress with the bytes of this
				// read, while any other listener gets onProgress with the running total. After
				// reads of 8192 and 4000 bytes, fireProgress sees 4000 and onProgress sees 12192.
				// A false answer aborts with CancelledException, which carries the bytes written
				// so far.
				if (listener instanceof WdActivityTaskManagerImpl) {
					taskManager = (WdActivityTaskManagerImpl) listener;
				}
				if (taskManager != null) {
					boolean isContinue = taskManager.fireProgress(
							wdActivity, len, "Download");
					if (!isContinue) {
						Log.format(tag,
								">> Cancelled[%s] downloading! <<",
								wdActivity);
						throw new CancelledException(
								currentDownloadSize);
					}
				} else {
					if(listener != null){
						boolean isContinue = listener.onProgress(wdActivity, wdActivity.downloadSize);
						if(!isContinue){
							Log.format(tag,
									">> Cancelled[%s] downloading! <<",
									currentDownloadSize);
							throw new CancelledException(
									currentDownloadSize);
						}
					}
				}
            }
		} catch (IOException e) {
			Log.e(tag, "IOException: " + e);
			throw new ResponseException(e);
		} catch (Exception e) {
			Log.e(tag, Log.getStackTraceString(e), e);
			if (e instanceof DbxException
					&& ((DbxException) e) instanceof NetworkIOException) {
				throw new ResponseException(GlobalConstant.StatusCodeConstant.UNKNOWN_HOST);
			}
			throw new ResponseException(e);
		} finally {
			// Close failures are logged and never replace the result or an exception already in
			// flight.
			try {
				if (fileOutputStream != null) {
					fileOutputStream.close();
				}
				if (bufferedInputStream != null) {
					bufferedInputStream.close();
				}
			} catch (Exception e) {
				Log.e(tag, Log.getStackTraceString(e), e);
			}

		}
		return currentDownloadSize;
	
	}

	/**
	 * Deletes the entry at fullPath. A missing path becomes 404 and a network failure becomes
	 * UNKNOWN_HOST; anything else is logged and wrapped.
	 */
	private void deleteFile(Device device, String fullPath)
			throws ResponseException {
		try {
			Metadata result = mDbxClient.files().delete(fullPath);
			if (result != null) {
				Log.i(tag, "deleteFile : " + result.toString());
			}
		} catch (Exception e) {
			if (e instanceof DbxException) {
				DbxException dbxException = (DbxException) e;
				if (dbxException instanceof DeleteErrorException) {
					if (((DeleteErrorException) dbxException).errorValue
							.getPathLookupValue().isNotFound()) {
						throw new ResponseException(HttpURLConnection.HTTP_NOT_FOUND);
					}
				} else if (dbxException instanceof NetworkIOException) {
					throw new ResponseException(GlobalConstant.StatusCodeConstant.UNKNOWN_HOST);
				}
			}
			Log.e(tag, Log.getStackTraceString(e), e);
			throw new ResponseException(e);
		}
	}

	/**
	 * Copies one entry and returns false only when the SDK returns no metadata. A network failure
	 * becomes UNKNOWN_HOST, and other SDK errors are wrapped.
	 */
	private boolean copyFile(Device device, String toPath, String fromPath) throws ResponseException {
		Metadata result;
		boolean success = true;
		try {
			// copyBuilder takes the source first. The public copyFile passes wdActivity.fullPath
			// as toPath and uploadPath as fromPath, so the copy runs from fullPath to uploadPath.
			// Autorename is off, so an existing entry at the destination makes the call fail
			// instead of taking a new name.
			result = mDbxClient.files().copyBuilder(toPath, fromPath)
					.withAllowSharedFolder(false)
					.withAutorename(false).start();
			if (result != null) {
				if (Log.DEBUG.get()) {
					Log.i(tag, "copyFile : " + result.toString());
				}
			}else{
				success = false;
			}
		} catch (Exception e) {
			if (e instanceof DbxException) {
				DbxException dbxException = (DbxException) e;
				if (dbxException instanceof NetworkIOException) {
					throw new ResponseException(GlobalConstant.StatusCodeConstant.UNKNOWN_HOST);
				}
				throw new ResponseException(dbxException);
			} else {
				Log.e(tag, Log.getStackTraceString(e), e);
				if (e instanceof ResponseException) {
					if (((ResponseException) e).getStatusCode() == HttpURLConnection.HTTP_FORBIDDEN) {
						return success;
					}
				}
				throw new ResponseException(e);
			}
		}
		return success;
	}

	/**
	 * Moves with both paths trimmed, and a null result gives false. A 403 ResponseException is
	 * treated as a completed move: the source is deleted and true is returned.
	 */
	private boolean moveFile(Device device, String fromPath, String toPath) throws ResponseException {
		boolean success = true;
		try {
			Metadata result = mDbxClient.files().move(fromPath.trim(), toPath.trim());

			if (result != null) {
				if (Log.DEBUG.get()) {
					Log.i(tag, "moveFile : " + result.toString());
				}
			}else{
				success = false;
			}
		} catch (Exception e) {
			Log.e(tag, Log.getStackTraceString(e), e);
			if (e instanceof ResponseException) {
				if (((ResponseException) e).getStatusCode() == HttpURLConnection.HTTP_FORBIDDEN) {
					deleteFile(device, fromPath);
					return success;
				}
			}else if (e instanceof DbxException) {
				if (e instanceof NetworkIOException) {
					throw new ResponseException(GlobalConstant.StatusCodeConstant.UNKNOWN_HOST);
				}
			}
			throw new ResponseException(e);
		}
		return success;
	}

	/**
	 * Uploads one local file into the parent folder of uploadPath under wdActivity.name, creating
	 * that folder when needed. An empty file goes in one overwrite request. Any other file goes
	 * through an upload session of fixed-size chunks, with progress reported after each chunk. It
	 * returns false when inputs are missing or the upload is cancelled part-way.
	 */
	@Override
	public boolean uploadFile(WdActivity wdActivity, WdProgressBarListener listener)
			throws ResponseException {
		if(wdActivity == null || wdActivity.downloadPath == null || wdActivity.uploadPath == null){
			if(Log.DEBUG.get()){
				Log.i(tag, "wdActivity, downloadPath or uploadPath is NULL !!!");
			}
			return false;
		}
		FileInputStream inputStream = null;
		String fullPath = wdActivity.fullPath;
		
		
		if(Log.DEBUG.get()){
			Log.i(tag, "downloadPath = " + wdActivity.downloadPath + ", uploadPath = " + wdActivity.uploadPath);
		}
		
		Device device = wdActivity.getUploadDevice();
		String name = wdActivity.name;
		// The local source is wdActivity.fullPath when that file exists on the device, otherwise
		// downloadPath, which covers items first downloaded to the cache.
		String srcFullPath = fullPath;
		File file = new File(srcFullPath);
		if(!file.exists()){
			srcFullPath = wdActivity.downloadPath;
		}
		
		// Only the parent folder of uploadPath is used; the uploaded name comes from
		// wdActivity.name, not from uploadPath.
		String tagetFullPath = FileUtils.getParent(wdActivity.uploadPath);
		Long uploadFileLength = Long.valueOf(-1L);
		try {
			uploadFileLength = Long.valueOf(new File(srcFullPath).length());
		} catch (Exception e) {
			Log.w(tag, "get photo file fact length", e);
			return false;
		}
		boolean isUploadSucceed = false;
		//若上传的根目录不存在，则创建该文件夹
		if(TextUtils.isEmpty(tagetFullPath) || !tagetFullPath.equalsIgnoreCase("/")){
			WdFile wdFile = null;
			try {
				wdFile = getFile(device, tagetFullPath);
			} catch (ResponseException e1) {
				if(e1.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND){
					wdFile = null;
				}else{
					throw e1;
				}
			}
			if(wdFile == null){//不存在，创建
				newFolder(device, tagetFullPath);
			}
		}
		
		// A trailing slash is added before the name is appended, so "/Photos" becomes "/Photos/"
		// and then "/Photos/a.jpg".
		if(tagetFullPath.charAt(tagetFullPath.length() - 1) != '/'){
			tagetFullPath += "/";
		}
		
		// Chunks are 1024 × 250 = 256,000 bytes. A file shorter than one chunk uses its own length
		// as the chunk, so the int cast only sees values below 256,000.
		final int UPLOAD_CHUNK_SIZE = 1024 * 250;
        int maxReadDataLength = (uploadFileLength < UPLOAD_CHUNK_SIZE ? (int)(long)uploadFileLength : UPLOAD_CHUNK_SIZE);
        WdActivityTaskManagerImpl taskManager = null;
        if(listener instanceof WdActivityTaskManagerImpl){
        	taskManager = (WdActivityTaskManagerImpl) listener;
        }

		try {
			file = new File(srcFullPath);
			if (file.exists()) {
				String uploadFullPath = tagetFullPath.concat(name);
	
				// An empty file skips the session API and is sent in one overwrite request.
				// Progress is reported with zero bytes, and true is returned at once.
				if(uploadFileLength == 0){
					inputStream = new FileInputStream(file);
					FileMetadata metadata = mDbxClient
							.files()
							.uploadBuilder(uploadFullPath)
								.withMode(WriteMode.OVERWRITE)
								.withClientModified(new Date(file.lastModified()))
								.uploadAndFinish(inputStream);
					if (metadata != null) {
						if (Log.DEBUG.get()) {
							Log.i(tag, "chunked_upload : "+ metadata.toString());
						}
					}
					wdActivity.uploadSize = 0;
					if(listener != null){
						listener.onCompleted(wdActivity);
					}
					if(taskManager != null){
						taskManager.fireProgress(wdActivity, uploadFileLength, "Upload");
					}
					return true;
				}
	
				if (Thread.currentThread().isInterrupted()) {
					return false;
				}
				wdActivity.uploadSize = 0;
				Log.d(tag, "upload chunk size is " + maxReadDataLength);
				
				if (Thread.currentThread().isInterrupted()) {
					return false;
				}
				
				inputStream = new FileInputStream(file);
				// uploadSize was just set to zero, so this skip moves nothing and every upload
				// starts at the first byte.
				inputStream.skip(wdActivity.uploadSize);
				UploadSessionStartUploader uploadSessionStartUploader = mDbxClient
						.files().uploadSessionStart();
				
				// The session opens with the first chunk. Each uploadAndFinish call with a limit
				// reads only that many bytes from the shared stream, leaving it at the start of
				// the next chunk. The session id ties the later append and finish calls together.
				String sessionId = uploadSessionStartUploader.uploadAndFinish(inputStream, maxReadDataLength).getSessionId();
				wdActivity.uploadSize += maxReadDataLength;
				if(taskManager != null){
					Log.e(tag, "readCount = " + maxReadDataLength);
					// Cancelling after a chunk returns false and leaves the session unfinished, so
					// nothing is committed to the account.
					boolean isContinue = taskManager.fireProgress(wdActivity, maxReadDataLength, "Upload");
					if(!isContinue){
						Log.format(tag, ">> Cancelled[%s] downloading! <<", srcFullPath);
						return false;
					}
				}else if(listener != null){
					Log.e(tag, "wdActivity.uploadSize = " + wdActivity.uploadSize);
					boolean isContinue = listener.onProgress(wdActivity, wdActivity.uploadSize);
					if(!isContinue){
						Log.format(tag, ">> Cancelled[%s] downloading! <<", srcFullPath);
						return false;
					}
				}

				// The cursor offset must equal the bytes already sent, so the cursor is rebuilt
				// from uploadSize after every chunk.
				UploadSessionCursor cursor = new UploadSessionCursor(sessionId, wdActivity.uploadSize);
	            long remainSize = uploadFileLength - wdActivity.uploadSize;
				// A 600,000-byte file sends 256,000 bytes at start, appends 256,000 more, then
				// finishes with 88,000. A 100,000-byte file sends all of it at start and finishes
				// with 0. Exactly 512,000 bytes sends 256,000 at start and 256,000 at finish,
				// because the loop needs more than one chunk left.
				while (remainSize > maxReadDataLength) {
					mDbxClient.files().uploadSessionAppendV2(cursor).uploadAndFinish(inputStream, maxReadDataLength);
					wdActivity.uploadSize += maxReadDataLength;
					if(taskManager != null){
						Log.e(tag, "readCount = " + maxReadDataLength);
						boolean isContinue = taskManager.fireProgress(wdActivity, maxReadDataLength, "Upload");
						if(!isContinue){
							Log.format(tag, ">> Cancelled[%s] downloading! <<", srcFullPath);
							return false;
						}
					}else if(listener != null){
						Log.e(tag, "wdActivity.uploadSize = " + wdActivity.uploadSize);
						boolean isContinue = listener.onProgress(wdActivity, wdActivity.uploadSize);
						if(!isContinue){
							Log.format(tag, ">> Cancelled[%s] downloading! <<", srcFullPath);
							return false;
						}
					}
					cursor = new UploadSessionCursor(sessionId, wdActivity.uploadSize);
					remainSize = uploadFileLength - wdActivity.uploadSize;
				}
	            remainSize = uploadFileLength - wdActivity.uploadSize;
	            // The commit uses ADD, which does not overwrite an existing file at the target,
	            // unlike the OVERWRITE used for empty files. client_modified carries the local
	            // file's timestamp.
	            CommitInfo commitInfo = CommitInfo.newBuilder(uploadFullPath)
	                .withMode(WriteMode.ADD)
	                .withClientModified(new Date(file.lastModified()))
	                .build();
				FileMetadata metadata = mDbxClient
						.files()
						.uploadSessionFinish(cursor, commitInfo)
								.uploadAndFinish(inputStream, remainSize);
				// Only returned metadata marks success. A cancel request after this point still
				// returns true, because the file is already committed.
				if (metadata != null) {
					isUploadSucceed = true;
					wdActivity.uploadSize += remainSize;
					if(taskManager != null){
						boolean isContinue = taskManager.fireProgress(wdActivity, remainSize, "Upload");
						if(!isContinue){
							Log.format(tag, ">> Cancelled[%s] downloading! <<", srcFullPath);
							return true;
						}
					}else if(listener != null){
						boolean isContinue = listener.onProgress(wdActivity, wdActivity.uploadSize);
						if(!isContinue){
							Log.format(tag, ">> Cancelled[%s] downloading! <<", srcFullPath);
							return true;
						}
					}
					
					if (Log.DEBUG.get()) {
						Log.i(tag, "chunked_upload : " + metadata.getPathDisplay());
					}
				}
				if (Thread.currentThread().isInterrupted()) {
					return isUploadSucceed;
				}
			}
		} catch (IOException e) {
			Log.e(tag, "fileUpload()", e);
			throw new ResponseException(e);
		} catch (DbxException e) {
			Log.e(tag, "fileUpload()", e);
			if (e instanceof NetworkIOException) {
				throw new ResponseException(GlobalConstant.StatusCodeConstant.UNKNOWN_HOST);
			}
			throw new ResponseException(e);
		} catch (Exception e) {
			Log.e(tag, "fileUpload()", e);
			throw new ResponseException(e);
		} finally {
			// A failure to close the local stream is also thrown as a ResponseException, even
			// after a successful upload.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					Log.e(tag, "fileUpload()", e);
					throw new ResponseException(e);
				}
			}
		}
		return isUploadSucceed;
	}

	/**
	 * Creates one remote folder after checking that nothing already exists at the path. Errors
	 * leave as ResponseException, with network failures mapped to UNKNOWN_HOST.
	 */
	private String newFolder(Device device, String fullPath)
			throws ResponseException {
		Metadata createFolder = null;
		String newFolderId = null;
		try {
			// A leading double slash is cut to one, so "//New" becomes "/New". A single leading
			// slash is left as it is.
			if (fullPath.startsWith("//")) {
				fullPath = fullPath.substring(1, fullPath.length());
			}
			Metadata folderMetata = null;
			// Any lookup error counts as the path being free. An existing entry of any type leads
			// to a ResponseException with code 1 and the localized dest_file_exist message naming
			// it.
			try {
				folderMetata = mDbxClient.files().getMetadata(fullPath);
			} catch (DbxException e) {
			}
			if (folderMetata != null) {
				String msg = mWdFilesApplication.getString(
						R.string.dest_file_exist, folderMetata.getName());
				throw new ResponseException(1, msg);
			}

			createFolder = mDbxClient.files().createFolder(fullPath);
			if (createFolder != null) {
				Log.i(tag, "createNewFolder : " + createFolder.getPathDisplay());
			}
		} catch (Exception e) {
			if (e instanceof NetworkIOException) {
				throw new ResponseException(GlobalConstant.StatusCodeConstant.UNKNOWN_HOST);
			} else {
				Log.e(tag, Log.getStackTraceString(e), e);
				throw new ResponseException(e);
			}
		}
		return newFolderId;
	}

	/**
	 * Creates a shared link for fullPath with default settings and returns its URL. It returns
	 * null when the SDK gives no link or an empty URL. Network failures map to UNKNOWN_HOST, and
	 * every other error is wrapped.
	 */
	private String getEmailLink(Device device, String fullPath)
			throws ResponseException {
		String url = null;
		try {
			SharedLinkMetadata sharedLink = mDbxClient.sharing()
					.createSharedLinkWithSettings(fullPath);
			if (sharedLink == null) {
				return null;
			}
			if (!TextUtils.isEmpty(sharedLink.getUrl())) {
				url = sharedLink.getUrl();
				if (Log.DEBUG.get()) {
					Log.i(tag, "url = " + url);
				}
			}
		} catch (Exception e) {
			Log.e(tag, Log.getStackTraceString(e), e);
			if (e instanceof NetworkIOException) {
				throw new ResponseException(GlobalConstant.StatusCodeConstant.UNKNOWN_HOST);
			} else {
				throw new ResponseException(e);
			}
		}

		return url;
	}

	/**
	 * Returns the free bytes of the account, computed as the individual allocation minus the space
	 * used.
	 */
	@Override
	public long getUnusedSpace(Device device) throws ResponseException {
		long unusedSpace = -1;
		long allocated = -1;
		long used = -1;
		// Returns -1 when the device is null or not a Dropbox device, when no usage comes back, or
		// when the thread is interrupted.
		if (device != null && device.isDropbox()) {
			try {
				SpaceUsage spaceUsage = mDbxClient
						.users().getSpaceUsage();
				if (spaceUsage == null) {
					unusedSpace = -1;
				} else {
					if (Log.DEBUG.get()) {
						Log.i(tag, "account info : " + spaceUsage);
					}
					if (Thread.currentThread().isInterrupted()) {
						return -1;
					}
					// getIndividualValue works only for an individual allocation. For a team
					// allocation the SDK throws IllegalStateException, which the first catch turns
					// into a ResponseException. For example, 2,147,483,648 bytes allocated and
					// 1,000,000,000 used give 1,147,483,648 free.
					allocated = spaceUsage
							.getAllocation().getIndividualValue().getAllocated();
					used = spaceUsage.getUsed();
					if (allocated > -1) {
						unusedSpace = allocated - used;
					} else {
						unusedSpace = 0;
					}
					if (Log.DEBUG.get()) {
						Log.i(tag, "unusedSpace = "
								+ StringUtils.toFileSize(unusedSpace));
					}
				}
			} catch (IllegalStateException e) {
				Log.i(tag, "Couldn't get unused Space from  Dropbox:"
						+ e.getLocalizedMessage());
				throw new ResponseException(e);
			} catch (Exception e) {
				Log.i(tag, "getUnusedSpace", e);
				if (e instanceof NetworkIOException) {
					throw new ResponseException(GlobalConstant.StatusCodeConstant.UNKNOWN_HOST);
				} else {
					throw new ResponseException(e);
				}
			}
		} else {
			Log.i(tag, "device is null!");
		}
		return unusedSpace;
	}

	/**
	 * getFileList, getFile and getStreamingUrl below take the device and path from the WdFile and
	 * call the private overloads, so wdFile must not be null.
	 */
	@Override
	public ReleasableList<WdFile> getFileList(WdFile wdFile)
			throws ResponseException {
		return getFileList(wdFile.getDevice(), wdFile.fullPath);
	}

	@Override
	public WdFile getFile(WdFile wdFile) throws ResponseException {
		return getFile(wdFile.getDevice(), wdFile.fullPath);
	}

	@Override
	public String getStreamingUrl(WdFile wdFile)
			throws UnsupportedEncodingException, ResponseException {
		return getStreamingUrl(wdFile.getDevice(), wdFile.fullPath);
	}

	/**
	 * Searches below the given folder by name and returns the matches as WdFile entries. A
	 * folder's date comes from a scan of its contents, and audio or video items get streaming
	 * links.
	 */
	@Override
	public ReleasableList<WdFile> getSearchResultList(WdFile wdFile, String name)
			throws ResponseException {
		if (wdFile == null
				|| !mNetworkManager.hasConnectivity()) {
			return null;
		}
		Device device = wdFile.getDevice();
		String fullPath = wdFile.fullPath;
		if (device == null
				|| TextUtils.isEmpty(fullPath)) {
			return null;
		}
		ReleasableList<WdFile> wdFileList = new ArrayReleasableList<WdFile>(
				fullPath);
		if (Thread.currentThread().isInterrupted()) {
			return null;
		}

		SearchResult result;
		try {
			if (fullPath.equalsIgnoreCase("/")) {
				fullPath = "";
			}
			// search takes the folder to search under and the query text. Only the matches in this
			// one response are used.
			result = mDbxClient.files().search(fullPath, name);
			if (Thread.currentThread().isInterrupted()) {
				return null;
			}
			if (result == null) {
				return null;
			}
			// No matches give null rather than an empty list, unlike getFileList, which returns an
			// empty list for an empty folder.
			if (result.getMatches() == null || result.getMatches().size() <= 0) {
				return null;
			}
			
			if (Thread.currentThread().isInterrupted()) {
				return null;
			}
			Metadata metadata;
			String newFullPath;
			for(SearchMatch searchMatch : result.getMatches()){
				if (Thread.currentThread().isInterrupted()) {
					return null;
				}
				if(searchMatch.getMetadata() != null){
					metadata = searchMatch.getMetadata();
					newFullPath = null;
					if (!TextUtils.isEmpty(metadata.getPathDisplay())) {
						newFullPath = metadata.getPathDisplay();
					}

					String newName = null;
					newName = metadata.getName();

					// Calculate other values
					boolean isFolder = false;
					if (metadata instanceof FolderMetadata) {
						isFolder = true;
					}

					long size = 0;
					if (!isFolder && metadata instanceof FileMetadata) {
						FileMetadata fileMetadata = (FileMetadata) metadata;
						size = fileMetadata.getSize();
					}

					long modifiedDate = -1;
					if (metadata instanceof FileMetadata) {
						FileMetadata fileMetadata = (FileMetadata) metadata;
						modifiedDate = fileMetadata.getServerModified()
								.getTime() / 1000;
					} else if (metadata instanceof FolderMetadata) {
						FolderMetadata folderMetadata = (FolderMetadata) metadata;
						// A folder's date comes from a recursive scan of its contents, which costs
						// one listFolder request per nested folder. The milliseconds it returns
						// are turned into seconds here.
						modifiedDate = getFolderModifiedDate(folderMetadata) / 1000;
					}

					WdFile wdFileItem = new WdFile();
					wdFileItem.fullPath = newFullPath;
					wdFileItem.name = newName;
					wdFileItem.size = size;
					wdFileItem.deleted = false;
					wdFileItem.isFolder = isFolder;
					wdFileItem.modifiedDate = modifiedDate;
					wdFileItem.setDevice(device);
					wdFileItem.mDatabaseAgent = mDatabaseAgent;
					if (wdFileItem.streamUrl == null) {
						// Each audio or video match also costs a temporary-link request.
						wdFileItem.streamUrl = getStreamingUrl(wdFileItem);
					}
					wdFileList.add(wdFileItem);
				}
			}
			return wdFileList;
		} catch (Exception e) {
			Log.e(tag, Log.getStackTraceString(e), e);
			if (e instanceof NetworkIOException) {
				throw new ResponseException(GlobalConstant.StatusCodeConstant.UNKNOWN_HOST);
			} else {
				throw new ResponseException(e);
			}
		}
	}

	/**
	 * Shares are answered with the plain folder listing of the same path.
	 */
	@Override
	public ReleasableList<WdFile> getShares(WdFile wdFile)
			throws ResponseException {
		return getFileList(wdFile);
	}

	@Override
	public ReleasableList<WdFile> getReadOnlys(WdFile wdFile)
			throws ResponseException {
		return null;
	}

	/**
	 * Builds mDbxClient from a token, or from an upgraded OAuth1 pair when only a device is given.
	 * When a client already exists it builds nothing, and every failure gives false instead of an
	 * exception.
	 */
	public boolean init(String deviceUserAuth, String deviceUserId,
			Device device) {
		if (mDbxClient == null) {
			try {
				// deviceUserId becomes the SDK client identifier, and requests go through an
				// OkHttp3 requestor built from its default client.
				DbxRequestConfig config = DbxRequestConfig.newBuilder(
						deviceUserId).withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient())).build();
				// With no token but a device, the OAuth1 pair stored in deviceUserId and
				// deviceUserAuth is exchanged for an OAuth2 token. The OAuth1 token is then
				// disabled on the server, and the new token is saved in orionDeviceId through
				// updateDevice before it is used below.
				if (TextUtils.isEmpty(deviceUserAuth) && device != null) {
					String appKey = mWdFilesApplication.getResources()
							.getString(R.string.dropbox_app_key);
					String appSecret = mWdFilesApplication.getResources()
							.getString(R.string.dropbox_app_secret);
					DbxAppInfo dbxAppInfo = new DbxAppInfo(appKey, appSecret);

					DbxOAuth1AccessToken oauth1AccessToken = new DbxOAuth1AccessToken(
							device.deviceUserId, device.deviceUserAuth);
					DbxOAuth1Upgrader dbxOAuth1Upgrader = new DbxOAuth1Upgrader(
							config, dbxAppInfo);
					String upgradedAccessToken = dbxOAuth1Upgrader
							.createOAuth2AccessToken(oauth1AccessToken);
					dbxOAuth1Upgrader.disableOAuth1AccessToken(oauth1AccessToken);
					device.orionDeviceId = upgradedAccessToken;
					mWdFilesApplication.getWdFileManager().updateDevice(device);
					deviceUserAuth = device.orionDeviceId;
				}
				if (!TextUtils.isEmpty(deviceUserAuth)) {
					mDbxClient = new DbxClientV2(config, deviceUserAuth);
				}
			} catch (DbxException e) {
				// Any failure, including a failed upgrade, leaves mDbxClient null when it was null
				// before and returns false.
				return false;
			} catch (Exception e) {
				return false;
			}
		}
		// True only when a client exists and this call had a non-empty token, so an existing
		// client with a null token argument gives false.
		return mDbxClient != null && mDbxClient.users() != null
				&& !TextUtils.isEmpty(deviceUserAuth) ? true : false;
	}

	// Latest server modified time (ms) of the files below the folder, or now if none is found.
	private long getFolderModifiedDate(FolderMetadata folderMetadata) {
		// -1 marks that no file has been found yet, and the recursive overload carries the running
		// maximum down into subfolders. Only the first page of each listing is read, and listing
		// errors are ignored.
		long modifiedDate = -1;
		try {
			ListFolderResult result = mDbxClient.files().listFolder(folderMetadata.getPathDisplay());
			if (result != null && result.getEntries() != null) {
				for (Metadata metadata : result.getEntries()) {
					if (metadata instanceof FolderMetadata) {
						long subModifiedDate = getFolderModifiedDate((FolderMetadata) metadata, modifiedDate);
						if (modifiedDate < subModifiedDate) {
							modifiedDate = subModifiedDate;
						}
					} else if (metadata instanceof FileMetadata) {
						long time = ((FileMetadata) metadata).getServerModified().getTime();
						if (modifiedDate < time) {
							modifiedDate = time;
						}
					}
				}
			}
		} catch (DbxException e) {
		}
		return modifiedDate <= -1 ? System.currentTimeMillis() : modifiedDate;
	}

	/**
	 * Returns the larger of the incoming modifiedDate and every file time below the folder. An
	 * incoming 6000 with files at 5000 and 7000 returns 7000.
	 */
	private long getFolderModifiedDate(FolderMetadata folderMetadata, long modifiedDate) {
		try {
			ListFolderResult result = mDbxClient.files().listFolder(folderMetadata.getPathDisplay());
			if (result != null && result.getEntries() != null) {
				for (Metadata metadata : result.getEntries()) {
					if (metadata instanceof FolderMetadata) {
						long subModifiedDate = getFolderModifiedDate((FolderMetadata) metadata, modifiedDate);
						if (modifiedDate < subModifiedDate) {
							modifiedDate = subModifiedDate;
						}
					} else if (metadata instanceof FileMetadata) {
						long time = ((FileMetadata) metadata).getServerModified().getTime();
						if (modifiedDate < time) {
							modifiedDate = time;
						}
					}
				}
			}
		} catch (DbxException e) {
		}
		return modifiedDate;
	}

	// Entries of a folder listing, including the pages that follow the first one.
	private List<Metadata> getAllEntries(ListFolderResult result) throws DbxException {
		// The first page is copied into a new ArrayList so later pages can be appended to it. Each
		// listFolderContinue uses the latest cursor until hasMore is false.
		List<Metadata> entries = new ArrayList<Metadata>(result.getEntries());
		while (result.getHasMore()) {
			result = mDbxClient.files().listFolderContinue(result.getCursor());
			entries.addAll(result.getEntries());
		}
		return entries;
	}

	/**
	 * Walks a remote folder recursively for a download job and stores one activity row per entry,
	 * placing files under cache paths from the cache manager.
	 */
	private class DropboxParserDownload {
		private Device device;
		private WdFile wdFile;
		private String fullPath;
		private AtomicBoolean isCancelled;

		public DropboxParserDownload(Device fromDevice, WdFile wdFile,
				Map<String, String> params, AtomicBoolean isCancelled) {
			this.device = fromDevice;
			this.wdFile = wdFile;
			this.isCancelled = isCancelled;
		}

		public WdActivity parser() throws ResponseException {
			// The root activity gets parent "root" and an id built from the device id, path and
			// activity type, and children later point to it through parentId. Cancellation is
			// checked only after the whole walk; when set, the stored rows for the path are
			// removed and null is returned.
			fullPath = wdFile.fullPath;
			WdActivity wdActivity = new WdActivity(wdFile);
			wdActivity.parentId = "root";
			wdActivity.id = WdActivity.generateWdActivityId(device.id, fullPath, wdFile.activityType);
			wdActivity.deviceId = device.id;
			wdActivity.activityType = wdFile.activityType;
			wdActivity.startTime = wdFile.modifiedDate;
			parserSubMetadata(wdActivity);
			if(isCancelled.get()){
				mDatabaseAgent.removeClipped(null, fullPath);
				wdActivity = null;
			}
			return wdActivity;
		}

		private void parserSubMetadata(WdActivity wdActivity)
				throws ResponseException {
			ListFolderResult result;
			try {
				result = mDbxClient.files().listFolder(wdActivity.fullPath);
				if (result == null || result.getEntries() == null) {
					return;
				}
				// An empty folder gets a cache path, zero counts and size, and a modified time in
				// milliseconds, unlike the seconds used for entries below. It is written at once.
				if (result.getEntries().size() <= 0) {
					Log.i(tag, "empty directory");
					File file = mCacheManager.generateCacheFile(wdActivity);
					wdActivity.downloadPath = file.getAbsolutePath();
					wdActivity.folderCount = 0;
					wdActivity.fileCount = 0;
					wdActivity.activityDate = wdActivity.modifiedDate = System.currentTimeMillis();
					wdActivity.size = 0;
					mDatabaseAgent.update(wdActivity);
					return;
				}
				int fileCount = 0;

				// getAllEntries reads every page before the loop starts, so large folders are
				// walked completely.
				for (Metadata metadata : getAllEntries(result)) {
					if (metadata == null) {
						continue;
					}
					String fullPath = null;
					if (!TextUtils.isEmpty(metadata.getPathDisplay())) {
						fullPath = metadata.getPathDisplay();
					}

					String name = null;
					if (!TextUtils.isEmpty(metadata.getName())) {
						name = metadata.getName();
					}

					// Calculate other values
					boolean isFolder = false;
					if (metadata instanceof FolderMetadata) {
						isFolder = true;
					}

					long size = 0;
					if (!isFolder && metadata instanceof FileMetadata) {
						FileMetadata fileMetadata = (FileMetadata) metadata;
						size = fileMetadata.getSize();
					}

					long modifiedDate = -1;
					if (metadata instanceof FileMetadata) {
						FileMetadata fileMetadata = (FileMetadata) metadata;
						modifiedDate = fileMetadata.getServerModified()
								.getTime() / 1000;
					} else if (metadata instanceof FolderMetadata) {
						// Folders get the current time, in seconds, as their modified date.
						modifiedDate = System.currentTimeMillis() / 1000;
					}
					WdActivity childWdActivity = new WdActivity();
					childWdActivity.fullPath = fullPath;
					childWdActivity.name = name;
					childWdActivity.size = size;
					childWdActivity.setDeleted(false);
					childWdActivity.setDevice(device);
					childWdActivity.modifiedDate = modifiedDate;
					childWdActivity.isFolder = isFolder;
					childWdActivity.parentId = wdActivity.id;
					// Child ids use the parent's activity type, so the whole tree shares one type.
					childWdActivity.id = WdActivity
							.generateWdActivityId(device.id, fullPath, wdActivity.activityType);
					childWdActivity.activityType = wdActivity.activityType;
					File file = mCacheManager
							.generateCacheFile(childWdActivity);

					// A subfolder is walked before its size is added, so each folder's size sums
					// its whole subtree; a subfolder holding files of 10 and 20 bytes adds 30 to
					// its parent. folderCount counts only direct subfolders, and fileCount only
					// direct files.
					if (childWdActivity.isFolder) {
						childWdActivity.downloadPath = file.getAbsolutePath();
						wdActivity.folderCount++;
						parserSubMetadata(childWdActivity);
						wdActivity.size += childWdActivity.size;
					} else {
						childWdActivity.setDownloadedFile(file);
						fileCount++;
						wdActivity.size += childWdActivity.size;
					}
					// The child row is written first, and the parent row is rewritten after every
					// child with the running counts and size. A walk that stops part-way still
					// leaves the totals reached so far in the database.
					updateDabase(childWdActivity);
					Log.i(tag, "add file: " + childWdActivity);
					wdActivity.fileCount = fileCount;
					updateDabase(wdActivity);
				}
			} catch (DbxException e) {
				Log.e(tag, Log.getStackTraceString(e), e);
				if (e instanceof ListFolderErrorException) {
					if (((ListFolderErrorException) e).errorValue
									.getPathValue().isNotFound()) {
						throw new ResponseException(HttpURLConnection.HTTP_NOT_FOUND);
					}
				} else if (e instanceof NetworkIOException) {
					throw new ResponseException(GlobalConstant.StatusCodeConstant.UNKNOWN_HOST);
				}
				throw new ResponseException(e);
			} catch (Exception e) {
				Log.e(tag, Log.getStackTraceString(e), e);
				throw new ResponseException(e);
			}
		}

		/**
		 * Deleted entries remove stored rows, by path for folders. Otherwise the row keyed by
		 * device id and download path is looked up, and when it is found its id is reused, so the
		 * row is updated instead of duplicated. Every written row is marked IN_PROGRESS with
		 * activityDate in milliseconds.
		 */
		private void updateDabase(WdActivity wdActivity) {
			if (wdActivity.isDeleted()) {// 删除
				if (wdActivity.isFolder) {
					mDatabaseAgent.removeClipped(
							wdActivity.getDevice() != null ? wdActivity.getDevice()
									: device, wdActivity.fullPath);
				} else {
					mDatabaseAgent.delete(wdActivity);
				}
			} else {
				WdActivity existWdActivity = mDatabaseAgent
						.getWdActivityDownload(wdActivity.deviceId, wdActivity.downloadPath);
				wdActivity.activityDate = (new Date()).getTime();
				wdActivity.setDevice(device);
				wdActivity.downloadStatus = GlobalConstant.WdActivityStatus.IN_PROGRESS;
				if (wdActivity.downloadPath == null) {
					wdActivity.downloadPath = mCacheManager.generateCacheFile(
							wdActivity).getAbsolutePath();
				}
				if (existWdActivity == null) {
					mDatabaseAgent.insert(wdActivity);
				} else {
					wdActivity.id = existWdActivity.id;
					mDatabaseAgent.update(wdActivity);
				}
			}
		}

	}

	/**
	 * Runs the same walk as the download parser, but each entry's local path mirrors the remote
	 * tree under the chosen save location, and rows are keyed by remote path plus that local path.
	 */
	private class DropboxParserSaveAs {
		private Device device;
		private WdFile wdFile;
		private String fullPath;
		private AtomicBoolean isCancelled;

		public DropboxParserSaveAs(Device fromDevice, WdFile wdFile,
				Map<String, String> params, AtomicBoolean isCancelled) {
			this.device = fromDevice;
			this.wdFile = wdFile;
			this.isCancelled = isCancelled;
		}

		public WdActivity parser() throws ResponseException {
			fullPath = wdFile.fullPath;
			WdActivity wdActivity = new WdActivity(wdFile);
			wdActivity.parentId = "root";
			wdActivity.deviceId = device.id;
			wdActivity.activityType = wdFile.activityType;
			wdActivity.fullPath = fullPath;
			wdActivity.downloadPath = wdFile.downloadPath;
			// Save-as ids include the download path, so saving the same remote item to two places
			// gives two separate activities.
			wdActivity.id = WdActivity.generateSaveAsWdActivityId(device.id, fullPath, wdActivity.downloadPath, wdFile.activityType);
			wdActivity.startTime = wdFile.modifiedDate;
			parserSubMetadata(wdActivity);
			if(isCancelled.get()){
				mDatabaseAgent.removeSaveAs(null, fullPath, wdFile.downloadPath);
				wdActivity = null;
			}else{
				// Without cancellation, resetAllSaveAs runs for the whole tree after the walk.
				// With cancellation, the save-as rows for this path and location are removed and
				// null is returned.
				mDatabaseAgent.resetAllSaveAs(device, wdFile.activityType, wdFile.fullPath, wdFile.downloadPath);
			}
			return wdActivity;
		}

		private void parserSubMetadata(WdActivity wdActivity)
				throws ResponseException {
			ListFolderResult result;
			try {
				result = mDbxClient.files().listFolder(wdActivity.fullPath);
				if (result == null || result.getEntries() == null) {
					return;
				}
				if (result.getEntries().size() <= 0) {
					Log.i(tag, "empty directory");
					mCacheManager.generateSaveAsFile(wdActivity);
					wdActivity.folderCount = 0;
					wdActivity.fileCount = 0;
					wdActivity.activityDate = wdActivity.modifiedDate = System.currentTimeMillis();
					wdActivity.size = 0;
					mDatabaseAgent.update(wdActivity);
					return;
				}
				int fileCount = 0;

				for (Metadata metadata : getAllEntries(result)) {
					if (metadata == null) {
						continue;
					}
					String fullPath = null;
					if (!TextUtils.isEmpty(metadata.getPathDisplay())) {
						fullPath = metadata.getPathDisplay();
					}

					String name = null;
					if (!TextUtils.isEmpty(metadata.getName())) {
						name = metadata.getName();
					}

					// Calculate other values
					boolean isFolder = false;
					if (metadata instanceof FolderMetadata) {
						isFolder = true;
					}

					long size = 0;
					if (!isFolder && metadata instanceof FileMetadata) {
						FileMetadata fileMetadata = (FileMetadata) metadata;
						size = fileMetadata.getSize();
					}

					long modifiedDate = -1;
					if (metadata instanceof FileMetadata) {
						FileMetadata fileMetadata = (FileMetadata) metadata;
						modifiedDate = fileMetadata.getServerModified()
								.getTime() / 1000;
					} else if (metadata instanceof FolderMetadata) {
						modifiedDate = System.currentTimeMillis() / 1000;
					}
					WdActivity childWdActivity = new WdActivity();
					childWdActivity.fullPath = fullPath;
					// The child's local path is built from the parent's downloadPath and the entry
					// name, which keeps the local layout in step with the remote one.
					childWdActivity.downloadPath = FileUtils.buildFilePath(wdActivity.downloadPath, name);
					childWdActivity.name = name;
					childWdActivity.size = size;
					childWdActivity.setDeleted(false);
					childWdActivity.setDevice(device);
					childWdActivity.modifiedDate = modifiedDate;
					childWdActivity.isFolder = isFolder;
					childWdActivity.parentId = wdActivity.id;
					childWdActivity.id = WdActivity
							.generateSaveAsWdActivityId(device.id, fullPath, childWdActivity.downloadPath, wdActivity.activityType);
					childWdActivity.activityType = wdActivity.activityType;
					File file = mCacheManager
							.generateSaveAsFile(childWdActivity);

					if (childWdActivity.isFolder) {
						wdActivity.folderCount++;
						parserSubMetadata(childWdActivity);
						wdActivity.size += childWdActivity.size;
					} else {
						childWdActivity.setDownloadedFile(file);
						fileCount++;
						wdActivity.size += childWdActivity.size;
					}
					updateDabase(childWdActivity);
					Log.i(tag, "add file: " + childWdActivity);
					wdActivity.fileCount = fileCount;
					updateDabase(wdActivity);
				}
			} catch (DbxException e) {
				Log.e(tag, Log.getStackTraceString(e), e);
				if (e instanceof NetworkIOException) {
					throw new ResponseException(GlobalConstant.StatusCodeConstant.UNKNOWN_HOST);
				}
				throw new ResponseException(e);
			} catch (Exception e) {
				Log.e(tag, Log.getStackTraceString(e), e);
				throw new ResponseException(e);
			}
		}

		/**
		 * Deleted entries are skipped. Otherwise a lookup by device id, remote path and local path
		 * decides between an insert and an update that reuses the existing id.
		 */
		private void updateDabase(WdActivity wdActivity) {
			if (!wdActivity.isDeleted()) {
				WdActivity existWdActivity = mDatabaseAgent
						.getWdActivitySaveAs(device.id, wdActivity.fullPath, wdActivity.downloadPath);
				wdActivity.activityDate = (new Date()).getTime();
				wdActivity.setDevice(device);
				wdActivity.downloadStatus = GlobalConstant.WdActivityStatus.IN_PROGRESS;
				if (wdActivity.downloadPath == null) {
					wdActivity.downloadPath = mCacheManager.generateSaveAsFile(
							wdActivity).getAbsolutePath();
				}
				if (existWdActivity == null) {
					mDatabaseAgent.insert(wdActivity);
				} else {
					wdActivity.id = existWdActivity.id;
					mDatabaseAgent.update(wdActivity);
				}
			}
		}

	}

	/**
	 * Walks the source folder for a copy or move job between a host device and an upload device,
	 * recording for each entry its destination path under subUploadPath.
	 */
	private class DropboxParserMove {
		private String subUploadPath;
		private Device hostDevice;
		private Device uploadDevice;
		private WdFile wdFile;

		public DropboxParserMove(WdActivity wdActivity) {
			this.hostDevice = wdActivity.getDevice();
			this.uploadDevice = wdActivity.getUploadDevice();
			this.wdFile = wdActivity.getWdFile();
			this.subUploadPath = wdActivity.uploadPath;
		}

		public WdActivity parser() throws ResponseException {
			WdActivity wdActivity = new WdActivity(wdFile);
			wdActivity.deviceId = hostDevice.id;
			wdActivity.parentId = "root";
			// Move ids combine both device ids, the source path, the destination root and the
			// activity type.
			wdActivity.id = WdActivity.generateMoveWdActivityId(hostDevice.id, uploadDevice.id, wdFile.fullPath, subUploadPath, wdFile.activityType);
			wdActivity.uploadDeviceId = uploadDevice.id;
			wdActivity.activityType = wdFile.activityType;
			wdActivity.uploadPath = subUploadPath;
			wdActivity.downloadStatus = GlobalConstant.WdActivityStatus.IN_PROGRESS;
			wdActivity.uploadStatus = GlobalConstant.WdActivityStatus.IN_PROGRESS;
			parserSubMetadata(wdActivity);
			return wdActivity;
		}

		private void parserSubMetadata(WdActivity wdActivity)
				throws ResponseException {
			ListFolderResult result;
			try {
				result = mDbxClient.files().listFolder(wdActivity.fullPath);
				if (result == null || result.getEntries() == null) {
					return;
				}
				if (result.getEntries().size() <= 0) {
					Log.i(tag, "empty directory");
					File file = mCacheManager.generateCacheFile(wdActivity);
					wdActivity.downloadPath = file.getAbsolutePath();
					wdActivity.folderCount = 0;
					wdActivity.fileCount = 0;
					wdActivity.activityDate = wdActivity.modifiedDate = System.currentTimeMillis();
					wdActivity.size = 0;
					mDatabaseAgent.update(wdActivity);
					return;
				}
				int fileCount = 0;

				for (Metadata metadata : getAllEntries(result)) {
					if (metadata == null) {
						continue;
					}
					String fullPath = null;
					if (!TextUtils.isEmpty(metadata.getPathDisplay())) {
						fullPath = metadata.getPathDisplay();
					}

					String name = null;
					if (!TextUtils.isEmpty(metadata.getName())) {
						name = metadata.getName();
					}

					// Calculate other values
					boolean isFolder = false;
					if (metadata instanceof FolderMetadata) {
						isFolder = true;
					}

					long size = 0;
					if (!isFolder && metadata instanceof FileMetadata) {
						FileMetadata fileMetadata = (FileMetadata) metadata;
						size = fileMetadata.getSize();
					}

					long modifiedDate = -1;
					if (metadata instanceof FileMetadata) {
						FileMetadata fileMetadata = (FileMetadata) metadata;
						modifiedDate = fileMetadata.getServerModified()
								.getTime() / 1000;
					} else if (metadata instanceof FolderMetadata) {
						modifiedDate = System.currentTimeMillis() / 1000;
					}
					WdActivity childWdActivity = new WdActivity();
					childWdActivity.fullPath = fullPath;
					childWdActivity.name = name;
					childWdActivity.size = size;
					childWdActivity.setDeleted(false);
					childWdActivity.modifiedDate = modifiedDate;
					childWdActivity.isFolder = isFolder;
					
					// uploadPath is the destination root plus the entry's path relative to the
					// job's source folder, with a separator forced in front. If getChildPath
					// yields "B/c.txt", a subUploadPath of "/Dest" gives "/Dest/B/c.txt".
					String subPath = fullPath;
					String totalPath = wdFile.fullPath;
					subPath = FileUtils.getChildPath(subPath, totalPath);
					if(!subPath.startsWith(File.separator)){
						subPath = File.separator + subPath;
					}
					childWdActivity.uploadPath = subUploadPath + subPath;
					childWdActivity.setDevice(hostDevice);
					childWdActivity.setUploadDevice(uploadDevice);
					childWdActivity.parentId = wdActivity.id;
					// Child ids are built from subUploadPath, the destination root, not from the
					// child's own uploadPath.
					childWdActivity.id = WdActivity
							.generateMoveWdActivityId(hostDevice.id, uploadDevice.id, fullPath, subUploadPath, wdActivity.activityType);
					childWdActivity.activityType = wdActivity.activityType;
					File file = mCacheManager
							.generateCacheFile(childWdActivity);
					if (childWdActivity.isFolder) {
						childWdActivity.downloadPath = file.getAbsolutePath();
						wdActivity.folderCount++;
						parserSubMetadata(childWdActivity);
						wdActivity.size += childWdActivity.size;
					} else {
						childWdActivity.setDownloadedFile(file);
						fileCount++;
						wdActivity.size += childWdActivity.size;
					}
					updateDabase(childWdActivity);
					Log.i(tag, "add file: " + childWdActivity);
					wdActivity.fileCount = fileCount;
					updateDabase(wdActivity);
				}
			} catch (DbxException e) {
				Log.e(tag, Log.getStackTraceString(e), e);
				if (e instanceof NetworkIOException) {
					throw new ResponseException(GlobalConstant.StatusCodeConstant.UNKNOWN_HOST);
				}
				throw new ResponseException(e);
			} catch (Exception e) {
				Log.e(tag, Log.getStackTraceString(e), e);
				throw new ResponseException(e);
			}
		}

		private void updateDabase(WdActivity wdActivity) {
			if (!wdActivity.isDeleted()) {// 不是删除
				WdActivity existWdActivity = null;
				// The existing row is looked up only for "Cut" (the move table) and "Copy" (the
				// copy table). For any other activity type it stays null, so a new row is always
				// inserted.
				if("Cut".equalsIgnoreCase(wdFile.activityType)){
					existWdActivity = mDatabaseAgent.getWdActivityMove(
							hostDevice.id,
							uploadDevice.id,
							wdActivity.fullPath, wdActivity.uploadPath);
				}else if("Copy".equalsIgnoreCase(wdFile.activityType)){
					existWdActivity = mDatabaseAgent.getWdActivityCopy(
							hostDevice.id,
							uploadDevice.id, wdActivity.fullPath, wdActivity.uploadPath);
				}
				wdActivity.setDevice(hostDevice);
				wdActivity.setUploadDevice(uploadDevice);
				wdActivity.activityDate = (new Date()).getTime();
				wdActivity.activityType = wdFile.activityType;
				wdActivity.downloadStatus = GlobalConstant.WdActivityStatus.IN_PROGRESS;
				wdActivity.uploadStatus = GlobalConstant.WdActivityStatus.IN_PROGRESS;
				// parentId is filled only when it is missing. The job's source itself becomes
				// "root", and any other entry gets the id derived from its own path.
				if(wdActivity.parentId == null){
					if(wdActivity.fullPath.equals(wdFile.fullPath)){
						wdActivity.parentId = "root";
					}else{
						String subPath = wdActivity.fullPath;
						wdActivity.parentId = WdActivity
								.generateMoveWdActivityId(hostDevice.id, uploadDevice.id, subPath, subUploadPath, wdFile.activityType);
					}
				}
				if (wdActivity.downloadPath == null) {
					wdActivity.downloadPath = mCacheManager.generateCacheFile(
							wdActivity).getAbsolutePath();
				}
				if (existWdActivity == null) {
					mDatabaseAgent.insert(wdActivity);
				} else {
					wdActivity.id = existWdActivity.id;
					mDatabaseAgent.update(wdActivity);
				}
			}
		}
	}

	/**
	 * The destination name must already be part of wdActivity.uploadPath, because the rename runs
	 * as a move from fullPath to uploadPath.
	 */
	@Override
	public void renameFile(WdActivity wdActivity) throws ResponseException {
		 //Rename is same as move in Dropbox API...
		 moveFile(wdActivity);
	}

	/**
	 * The wrappers below take the device and paths from the activity. fullPath is the remote entry
	 * acted on, and uploadPath is the destination for copy and move.
	 */
	@Override
	public void deleteFile(WdActivity wdActivity) throws ResponseException {
		this.deleteFile(wdActivity.getDevice(), wdActivity.fullPath);
	}

	@Override
	public boolean copyFile(WdActivity wdActivity) throws ResponseException {
		return this.copyFile(wdActivity.getDevice(), wdActivity.fullPath, wdActivity.uploadPath);
	}

	@Override
	public boolean moveFile(WdActivity wdActivity) throws ResponseException {
		return this.moveFile(wdActivity.getDevice(), wdActivity.fullPath, wdActivity.uploadPath);
	}

	@Override
	public String newFolder(WdActivity wdActivity) throws ResponseException {
		return this.newFolder(wdActivity.getDevice(), wdActivity.fullPath);
	}

	@Override
	public String getEmailLink(WdActivity wdActivity) throws ResponseException {
		return this.getEmailLink(wdActivity.getDevice(), wdActivity.fullPath);
	}

	/**
	 * Fetches only the start of the file, 1024 × 80 = 81,920 bytes, into a file named after the
	 * activity in the download directory, then parses music tags from it. Errors are only logged,
	 * and parsing still runs on whatever was written.
	 */
	@Override
	public MusicInfo getMusicInfo(WdActivity wdActivity, int modifiedId) {
		long endSize = 1024 * 80;
		MusicInfo musicInfo = null;
		File cacheFile = new File(mCacheManager.getDownloadDir(), wdActivity.name);
		try {
			FileOutputStream fos = new FileOutputStream(cacheFile);
			// downloadStream closes fos in its own finally block, so the stream belongs to that
			// call from here on.
			downloadStream(wdActivity, fos, 0, endSize, null);
			fos.flush();
			fos.close();
		} catch (Exception e) {
			Log.e(tag, Log.getStackTraceString(e), e);
		}
		if (cacheFile.exists()) {
			musicInfo = MP3InfoParserTools.pareseMusicInfo(cacheFile,
					mCacheManager.getDownloadDir(), modifiedId);
		}
		return musicInfo;
	}

	/**
	 * Always 0; no media count is fetched.
	 */
	@Override
	public int getMediaCount(WdFile wdFile, Map<String, String> filter)
			throws ResponseException {
		return 0;
	}

	/**
	 * Copies the remote file into the caller's stream from byte 0 until at least endSize bytes are
	 * written. The size check comes before each read, so up to one buffer more may be written:
	 * with full 8192-byte reads and endSize 81,920, exactly ten reads are made, but short reads
	 * can overshoot by up to 8,191 bytes.
	 */
	@Override
	public long downloadStream(WdActivity wdActivity, OutputStream outputStream,
			long startSize, long endSize, WdProgressBarListener listener)
			throws ResponseException {
		long downloadSize = 0L;
		DbxDownloader<FileMetadata> downloader = null;
		BufferedInputStream bufferedInputStream = null;
		try {
			downloader = mDbxClient.files().download(wdActivity.fullPath);
			InputStream inputStream = downloader.getInputStream();
			bufferedInputStream = new BufferedInputStream(inputStream);			
            byte[] buffer = new byte[8192];
            int len = -1;
            while (endSize > downloadSize && (len = bufferedInputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
                downloadSize += len;
				if (Log.DEBUG.get()) {
					Log.i(tag,
							"currentDownloadSize = " + downloadSize);
				}
				// wdActivity.downloadSize also grows, so an activity that already counted bytes
				// sees these added to its earlier total.
				wdActivity.downloadSize += len;
            }
		} catch (IOException e) {
			Log.e(tag, "IOException: " + e);
			throw new ResponseException(e);
		} catch (Exception e) {
			Log.e(tag, Log.getStackTraceString(e), e);
			if (e instanceof DbxException
					&& ((DbxException) e) instanceof NetworkIOException) {
				throw new ResponseException(GlobalConstant.StatusCodeConstant.UNKNOWN_HOST);
			}
			throw new ResponseException(e);
		} finally {
			try {
				// The caller's output stream is closed here on success and on failure alike, so it
				// cannot be written to after this call.
				if (outputStream != null) {
					outputStream.close();
				}
				if (bufferedInputStream != null) {
					bufferedInputStream.close();
				}
			} catch (Exception e) {
				Log.e(tag, Log.getStackTraceString(e), e);
			}
		}
		return downloadSize;
	}

	/**
	 * Requests a 1024x768 JPEG thumbnail, only for image and video paths, and hands back the SDK's
	 * open stream. The downloader is not closed here, so the caller must read and close the
	 * stream. Any failure gives null.
	 */
	@Override
	public InputStream downloadThumbnailStream(WdFile wdFile) {
		if (wdFile == null || wdFile.fullPath == null) {
			return null;
		}
		DbxDownloader<FileMetadata> downloader = null;
		String mimeType = MimeTypeUtils.getMimeType(wdFile.fullPath);
		if (StringUtils.isEmpty(mimeType)
				|| !(MimeTypeUtils.isImage(mimeType) || MimeTypeUtils
						.isVideo(mimeType))) {
			return null;
		}
		Device device = wdFile.getDevice();
		if (device == null) {
			return null;
		}
		try {
			downloader = mDbxClient
					.files()
					.getThumbnailBuilder(wdFile.fullPath)
					.withFormat(ThumbnailFormat.JPEG)
					.withSize(ThumbnailSize.W1024H768).start();
			return downloader.getInputStream();
		} catch (DbxException e) {
			Log.e(tag, Log.getStackTraceString(e), e);
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Writes the JPEG thumbnail to file and returns that file. On any failure it returns null and
	 * deletes file, so a partial thumbnail does not stay in the cache.
	 */
	@Override
	public File downloadThumbnail(WdFile wdFile, File file) {
		if (wdFile == null || wdFile.fullPath == null
				|| file == null) {
			return null;
		}
		DbxDownloader<FileMetadata> downloader = null;
		OutputStream outputStream = null;
		InputStream inputStream = null;
		boolean isSucess = false;

		String mimeType = MimeTypeUtils.getMimeType(wdFile.fullPath);
		if (StringUtils.isEmpty(mimeType)
				|| !(MimeTypeUtils.isImage(mimeType) || MimeTypeUtils
						.isVideo(mimeType))) {
			return null;
		}
		Device device = wdFile.getDevice();
		if (device == null) {
			return null;
		}
		try {
			downloader = mDbxClient
					.files()
					.getThumbnailBuilder(wdFile.fullPath)
					.withFormat(ThumbnailFormat.JPEG)
					.withSize(ThumbnailSize.W1024H768).start();
			if (downloader != null) {
				if (!file.exists()) {
					file.createNewFile();
				}
				inputStream = downloader.getInputStream();
				outputStream = new BufferedOutputStream(new FileOutputStream(
						file));

				byte[] buffer = new byte[8 * 1024];
				int count = 0;
				while ((count = inputStream.read(buffer)) != -1) {
					outputStream.write(buffer, 0, count);
				}
				isSucess = true;
			}
		} catch (IOException e) {
			Log.e(tag, "IOException: " + e);
		} catch (Exception e) {
			Log.e(tag, Log.getStackTraceString(e), e);
		} finally {
			try {
				if (outputStream != null) {
					outputStream.close();
				}
				if (inputStream != null) {
					final InputStream inputToClose = inputStream;
					// Closing the download stream can block, so it is done off this thread.
					new Thread(new Runnable() {
						public void run() {
							try {
								inputToClose.close();
								Log.i(tag, "close donwload inputstream finished");
							} catch (Exception e) {
								Log.e(tag, "close inputstream error:",e);
							}
						}
					}).start();
				}
	        } catch (Exception e) {
	            Log.e(tag, Log.getStackTraceString(e), e);
			}
			if (!isSucess) {
				if (file != null) {
					try {
						Log.e(tag, "get thumnailFile failed delete local cach file ");
						file.delete();
					} catch (Exception e) {

					}
				}
			}
		}
		return isSucess ? file : null;
	}

	/**
	 * Decodes the thumbnail stream straight into a Bitmap. BitmapFactory gives null for
	 * undecodable data, SDK errors are logged, and the downloader is closed in finally.
	 */
	@Override
	public Bitmap downloadThumbnail(WdFile wdFile) {
		if (wdFile == null || wdFile.fullPath == null) {
			return null;
		}
		DbxDownloader<FileMetadata> downloader = null;
		Bitmap bitmap = null;
		InputStream inputStream = null;
		String mimeType = MimeTypeUtils.getMimeType(wdFile.fullPath);
		if (StringUtils.isEmpty(mimeType)
				|| !(MimeTypeUtils.isImage(mimeType) || MimeTypeUtils
						.isVideo(mimeType))) {
			return null;
		}
		Device device = wdFile.getDevice();
		if (device == null) {
			return null;
		}
		try {
			downloader = mDbxClient
					.files()
					.getThumbnailBuilder(wdFile.fullPath)
					.withFormat(ThumbnailFormat.JPEG)
					.withSize(ThumbnailSize.W1024H768).start();
			
			inputStream = downloader.getInputStream();
			bitmap = BitmapFactory.decodeStream(inputStream);
		} catch (DbxException e) {
			Log.e(tag, "DbxException: " + e);
		} catch (Exception e) {
			Log.e(tag, Log.getStackTraceString(e), e);
		} finally {
			if (downloader != null) {
				downloader.close();
			}
		}
		return bitmap;
	}

	/**
	 * Nothing to release; the client stays in place until logout.
	 */
	@Override
	public void release() {

	}

	/**
	 * This method and the rest below return null, false or nothing for metadata summaries,
	 * firmware, users, registration and sync, and none of them contacts the server.
	 */
	@Override
	public ClippedResultSet getMetaDBInfoList(WdFile wdFile,
			Map<String, String> filter) throws ResponseException {
		return null;
	}

	@Override
	public FirmwareUpdate getFirmwareUpdateStatus(Device device)
			throws ResponseException {
		return null;
	}

	@Override
	public String getNewFirmwareVersion(Device device) {
		return null;
	}

	@Override
	public boolean isDeviceUpgradeFinished(Device device)
			throws ResponseException {
		return false;
	}

	@Override
	public void enableRemoteAccess(Device device) {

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
	public String getConnectionMode(Device device) {
		return null;
	}

	@Override
	public AutoSyncResultSet syncClippedTree(long lastModified,
			WdActivity wdActivity, Map<String, String> params)
			throws ResponseException {
		return null;
	}

	@Override
	public boolean upgradeNewFirmware(Device device, long firmwareSize,
			WdProgressBarListener listener) throws ResponseException {
		return false;
	}

	@Override
	public List<LocalUser> getDeviceUsers(Device device) {
		return null;
	}

	@Override
	public boolean addUser(Device device, String userName, String userPwd,
			String userEmail) {
		return false;
	}

	@Override
	public boolean deleteUser(Device device, String userName) {
		return false;
	}

	@Override
	public boolean registDevice(Device device, Map<String, String> params)
			throws ResponseException {
		return false;
	}
}
