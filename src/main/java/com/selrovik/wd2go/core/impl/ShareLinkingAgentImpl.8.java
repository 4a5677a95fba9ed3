package com.selrovik.wd2go.core.impl;

import android.text.TextUtils;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.UrlConstant;
import com.selrovik.wd2go.core.ShareLinkingAgent;
import com.selrovik.wd2go.core.WdFileManager;
import com.selrovik.wd2go.http.WdHttpClient;
import com.selrovik.wd2go.http.WdHttpResponse;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.model.WdFile;
import com.selrovik.wd2go.util.CryptoUtils;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.MimeTypeUtils;
import com.selrovik.wd2go.util.StringUtils;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Share and user calls against the device REST API, each sent through a RetryTask. Legacy devices
 * use the 1.0 paths and others 2.1. Response bodies are released in finally on every path.
 */
public class ShareLinkingAgentImpl extends Orion35GDeviceAgentImpl implements ShareLinkingAgent {
    private static final String tag = Log.getTag(ShareLinkingAgentImpl.class);
		
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Boolean isUserExists(final Device device, final String email) throws ConnectException, ResponseException {
		try {
			if (!mNetworkManager.hasConnectivity()) {
				throw new ConnectException("No network access available");
			}
			
			WdHttpResponse res = null;
			try {
				AbstractOrionDeviceAgent.RetryTask task = new AbstractOrionDeviceAgent.RetryTask(device) {
					@Override
					public WdHttpResponse doExecute(
							WdHttpClient httpClient, Device device, String baseUrl, boolean https) throws IOException {
						String url = UrlConstant.format(
								device.isLegacyDevice() ? 
										"%s/api/1.0/rest/users?email=%s&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}" : "%s/api/2.1/rest/users?email=%s&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
										baseUrl,
										email == null ? null : URLEncoder.encode(email, "UTF-8"),
										device.deviceUserId,
										device.deviceUserAuth);
						return httpClient.executeGet(url, https);
					}
				};
				
				// An interrupted thread returns null before the request is sent. The check at 67
				// does the same after the response arrives, and finally still releases it.
				if (Thread.currentThread().isInterrupted())
					return null;
							
				res = task.execute();
				if (null == res) {
					// A missing response is an error (900) here, while createShare and
					// updateUserWithEmail return false for it.
					throw new ResponseException(900);
				}
				
				if (Thread.currentThread().isInterrupted())
					return null;
				
				// This must stay ahead of getAndCheckStatusCode so that a 404 maps to FALSE ("no
				// such user") instead of going through the status check.
				if (res.getStatusCode() == 404) {
					// Not found user with this email address
					return Boolean.FALSE;
				}
				
				res.getAndCheckStatusCode(2, device.deviceType);
				
				if (res.isSuccess()) {
					String strJSON = res.getSimpleString();
					if (TextUtils.isEmpty(strJSON)) {
						Log.w(tag, "JSON string is null!");
						throw new ResponseException(668);
					}	
					
					// a non-empty user list means the user exists
					JSONObject json = new JSONObject(strJSON).getJSONObject("users");
					if (null == json)
						return null;
					
					JSONArray userArray = json.getJSONArray("user");
					// A missing "user" key throws JSONException, which is rethrown as a
					// ResponseException rather than returning false.
					return userArray != null && userArray.length() > 0;									
				}
			} catch (IOException e) {
				throw new ResponseException(e);
			} catch (JSONException e) {
				throw new ResponseException(e);
			} catch (ResponseException e) {
				throw e;
			} catch (Exception e) {
				throw new ResponseException(e);
			} finally {
				if (res != null) res.release();
			}		
			return null;
		} catch (Throwable thrown) {
			throw rethrow$(thrown);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean createShare(final Device device, final String shareName) throws ResponseException {
		if (null == device || !mNetworkManager.hasConnectivity()) {
			return false;
		}
				
		WdHttpResponse res = null;
		try {
			AbstractOrionDeviceAgent.RetryTask task = new AbstractOrionDeviceAgent.RetryTask(device) {
				@Override
				public WdHttpResponse doExecute(
						WdHttpClient httpClient, Device device, String baseUrl, boolean https) throws IOException {
					// Without device credentials no request is built, and createShare then sees a
					// null response and returns false.
					if (device.deviceUserId == null || device.deviceUserAuth == null) {
						return null;
					}
					String url = UrlConstant.format(
							"%s/api/2.1/rest/shares/%s?device_user_id=%s&group_names=cloudholders&device_user_auth_code=%s&media_serving=none&format=${FORMAT}",
							baseUrl,
							URLEncoder.encode(shareName, "UTF-8"),
							device.deviceUserId,
							device.deviceUserAuth);
					return httpClient.executePost(url, https);
				}
			};			
			res = task.execute();
			if (null == res) {
				return false;
			}
			res.getAndCheckStatusCode(2, device.deviceType);
			
			if (res.isSuccess()) {
				String strJson = res.getSimpleString();
				JSONObject jsonShares = new JSONObject(strJson);
				JSONObject jsonAdd = jsonShares.getJSONObject("shares");
				String status = jsonAdd.getString("status");
				// This match is exact, while postLegacyDeviceUser compares "success" without
				// regard to case.
				return StringUtils.isEquals(status, "success");
			}
		} catch (Exception e) {
			Log.d(tag, "createShare", e);
			throw new ResponseException(e);
		} finally {
			if (res != null) {
				res.release();
			}
		}
		return false;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean updateUserWithEmail(final Device device, final String userName, final String email) throws ResponseException {
		if (null == device
				|| StringUtils.isEmpty(userName)
				|| !mNetworkManager.hasConnectivity()) {
			return false;
		}

		if (device.isLegacyDevice()) {
			// Legacy devices look up the user id and then post a device user. The result is true
			// only when a Device comes back, which requires status "success".
			String userId = getUserId(device, userName);
			return postLegacyDeviceUser(device, userId, email) != null;
		} else {
			WdHttpResponse res = null;
			try {
				AbstractOrionDeviceAgent.RetryTask task = new AbstractOrionDeviceAgent.RetryTask(device) {
					@Override
					public WdHttpResponse doExecute(
							WdHttpClient httpClient, Device device, String baseUrl, boolean https) throws IOException {
						String url = UrlConstant.format(
								UrlConstant.User.UPDATE_USER_WITH_EMAIL,
								baseUrl,
								URLEncoder.encode(userName, "UTF-8"),
								URLEncoder.encode(email, "UTF-8"),
								device.deviceUserId,
								device.deviceUserAuth);
						return httpClient.executePost(url, https);
					}
				};			
				res = task.execute();
				if (null == res) {
					return false;
				}
				
				int resCode = res.getStatusCode();
				// A 403 returns true before getAndCheckStatusCode runs, so it is never treated as
				// an error here.
				if (resCode == 403) {
					return true;
				} else {
					res.getAndCheckStatusCode(2, device.deviceType);
					if (res.isSuccess()) {
						String strJson = res.getSimpleString();
						
						if (TextUtils.isEmpty(strJson)) {
							Log.w(tag, "JSON string is null!");
							throw new ResponseException(668);
						} 
						
						if(Log.DEBUG.get()) Log.d(tag,"JSON: "+strJson);
							
						if(!TextUtils.isEmpty(strJson)) {
							return true;							
						}
						Log.e(tag, "json string is NULL!", new Exception());
						 
							JSONObject jsonAddUser = new JSONObject(strJson);
							JSONObject jsonAdd = jsonAddUser.getJSONObject("device_user");
						String status = jsonAdd.getString("status");
						return TextUtils.equals(status, "success");
					}
				}
			} catch (Exception e) {
				Log.d(tag, "addUser", e);
				throw new ResponseException(e);
			} finally {
				if (res != null) {
					res.release();
				}
			}		
		}
		return false;
	}
	
	private String getContentURL(Device device, String path, String type) throws Exception {
		String separator = "&";
		String postURL = device.getWanUrl(false);
		
		String baseUrl = UrlConstant.format("%s/api/1.0/rest/file_contents%s?format=${FORMAT}", postURL, UrlConstant.encodePath(path));
		String decodedUrl = URLDecoder.decode(baseUrl, "UTF-8");

		// the request signature is computed over the decoded API path
		String apiPath = decodedUrl.substring(decodedUrl.indexOf("/api/"));
		StringBuffer data = new StringBuffer(device.deviceUserAuth);
		data.append(apiPath).
			 append(separator).
			 append("device_user_id=").append(device.deviceUserId);

		String auth = CryptoUtils.getSHADigestString(data.toString());	
		String completeURL = UrlConstant.appendRequestAuth(baseUrl, device.deviceUserId , auth);
		
		if (!TextUtils.isEmpty(completeURL)) {
			if(MimeTypeUtils.isCoverArtPhotoImage(device, path)) {
				if(MimeTypeUtils.isMediacrawlerSupportedImageThumbnailType(path)) {
					// This is appended after appendRequestAuth, so tn_type is not part of the
					// signed data.
					completeURL += String.format("&tn_type=%s", "tn96s1");
				}
			}
		}
		
		// The whole URL is encoded once more, so ":", "/", "?" and "&" come back as %3A, %2F, %3F
		// and %26. Callers get an encoded string, not a URL they can request directly.
		String fURL = URLEncoder.encode(completeURL, "UTF-8");
		
		Log.d(tag, "MyContentURL " + fURL);	
		return fURL;
	}
	
	/**
	 * Hosts that match none of the stage names fall back to "webfiles".
	 */
	private String getAccessDestination(String baseUrl){
		String accessDest = "webfiles";
		if(baseUrl.contains("jp".equals("defaultFlavor") ? "apia.wd2go.com" : "www.wd2go.com")){
			accessDest = "webfiles";
		} else if(baseUrl.contains("stage7web")){
			accessDest = "stage7webfiles";
		} else if(baseUrl.contains("stage6web")){
			accessDest = "stage6webfiles";
		} else if(baseUrl.contains("stage9web")){
			accessDest = "stage9webfiles";
		} else if(baseUrl.contains("stage10web")){
			accessDest = "stage10webfiles";
		}	
		return accessDest;
	}	
	
	@Override
	public void addToDBActivity(String name, Device device, String shareType, WdFileManager fileManager) {
		try {
			WdFile wdFile = new WdFile();
			wdFile.name = name;
			// The share is modelled as a top-level folder, so "Photos" gets the path "/Photos".
			wdFile.fullPath = "/"+name;
			wdFile.isFolder = true;
			wdFile.setDevice(device);
			wdFile.mDatabaseAgent = mDatabaseAgent;
			// A null shareType throws, and the catch below logs it without inserting anything. Any
			// value other than Public or Collaborative (case-insensitive) is recorded as Private.
			if(shareType.equalsIgnoreCase("Public")) {
				wdFile.shareTypeDescription = "Public";
				wdFile.activityType = "Share_Public";
			} else if (shareType.equalsIgnoreCase("Collaborative")) {
				wdFile.shareTypeDescription = "Collaborative";
				wdFile.activityType = "Share_Collaborative";
			} else {
				wdFile.shareTypeDescription = "Private";
				wdFile.activityType = "Share_Private";
			}
			WdActivity wdActivity = wdFile.getWdActivity();
			fileManager.getDatabaseAgent().insertOrUpdateWdActivity(wdActivity);
		} catch (Exception e) {
			Log.d(tag, "addToDBActivity", e);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String postLegacyCreateUser(final Device device, final String username, final String fullName) throws ResponseException {
		try {
			WdHttpResponse res = null;
			if (null == device || !mNetworkManager.hasConnectivity()
					|| username == null) {
				return null;
			}
			
			try {
				AbstractOrionDeviceAgent.RetryTask task = new AbstractOrionDeviceAgent.RetryTask(device) {
					@Override
					public WdHttpResponse doExecute(
							WdHttpClient httpClient, Device device, String baseUrl, boolean https) throws IOException {
						String url = UrlConstant.format(
								"%s/api/1.0/rest/users?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
								baseUrl,
								device.deviceUserId,
								device.deviceUserAuth);
						Map<String, String> params = new HashMap<String, String>(3);
						params.put("fullname", fullName);
						params.put("username", username);
						params.put("is_admin", "false");
						return httpClient.executePost(url, params, https);
					}
				};
				
				if (Thread.currentThread().isInterrupted())
					return null;
				
				res = task.execute();
				if (null == res) {
					throw new ResponseException(900);
				}
				
				if (Thread.currentThread().isInterrupted())
					return null;
				
				res.getAndCheckStatusCode(2, device.deviceType);
				
				if (res.isSuccess()) {
					String strJson = res.getSimpleString();
					if (TextUtils.isEmpty(strJson)) {
						Log.w(tag, "JSON string is null!");
						throw new ResponseException(668);
					}
					JSONObject obj = new JSONObject(strJson);
					obj = obj.getJSONObject("users");
					
					// This is an empty string when the response has no user_id.
					return obj.optString("user_id");
				}
			} catch (Exception e) {
				throw new ResponseException(e);
			} finally {
				if (res != null) {
					res.release();
				}
			}
			return null;
		} catch (Throwable thrown) {
			throw rethrow$(thrown);
		}
	}
	
	private String legacyUserId;
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Device postLegacyDeviceUser(final Device device, final String userId, final String email) throws ResponseException {
		try {
			if (null == device || !mNetworkManager.hasConnectivity()
					|| userId == null) {
				return null;
			}
			
			// This instance field is overwritten on every call, so concurrent calls share it and
			// the last one wins.
			legacyUserId = userId;
			WdHttpResponse res = null;
			Device ret = null;
			try {
				AbstractOrionDeviceAgent.RetryTask task = new AbstractOrionDeviceAgent.RetryTask(device) {
					@Override
					public WdHttpResponse doExecute(
							WdHttpClient httpClient, Device dev, String baseUrl, boolean https) throws IOException {
						String url = UrlConstant.format(
								"%s/api/1.0/rest/device_user?user_id=%s&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
								baseUrl,
								userId,
								dev.deviceUserId,
								dev.deviceUserAuth);
						Map<String, String> params = new HashMap<String, String>(3);
						params.put("email", email);
						params.put("send_email", "true");
						params.put("user_id", userId);
						return httpClient.executePost(url, params, https);
					}
				};
				
				if (Thread.currentThread().isInterrupted())
					return null;
				
				res = task.execute();
				if (null == res) {
					throw new ResponseException(900);
				}
				
				if (Thread.currentThread().isInterrupted())
					return null;
				
				res.getAndCheckStatusCode(2, device.deviceType);
				
				if (res.isSuccess()) {
					String strJson = res.getSimpleString();
					if (TextUtils.isEmpty(strJson)) {
						Log.w(tag, "JSON string is null!");
						throw new ResponseException(668);
					}				
					JSONObject obj = new JSONObject(strJson);
					obj = obj.getJSONObject("device_user");
					if ("success".equalsIgnoreCase(obj.getString("status"))) {
						// The device is saved first and then reloaded. The new id and auth from
						// the response are set only on the reloaded object after the save, so this
						// method does not persist them.
						mDatabaseAgent.update(device);
						ret = mDatabaseAgent.getDeviceById(device.id);
						
						if (obj.has("device_user_id")) {
							ret.deviceUserId = obj.optString("device_user_id");
							Log.w(tag, "deviceUserId " + ret.deviceUserId);
						}
							
						if (obj.has("device_user_auth")) {
							ret.deviceUserAuth = obj.optString("device_user_auth");
							
							Log.w(tag, "deviceUserAuth updated");
						}
					}
				}
			} catch (Exception e) {
				throw new ResponseException(e);
			} finally {
				if (res != null) {
					res.release();
				}
			}
			return ret;
		} catch (Throwable thrown) {
			throw rethrow$(thrown);
		}
	}
}
