package com.selrovik.wd2go.core.impl;

import android.text.TextUtils;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.UrlConstant;
import com.selrovik.wd2go.core.ShareLinkingAgent;
import com.selrovik.wd2go.http.WdHttpClient;
import com.selrovik.wd2go.http.WdHttpResponse;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Legacy share posting calls, the user and serial lookups, and the user list upload.
 */
public class ShareLinkingAgentImpl extends Orion35GDeviceAgentImpl implements
		ShareLinkingAgent {

	private static final String tag = Log.getTag(ShareLinkingAgentImpl.class);
	private String legacyUserId;

	
	@Override
	public boolean postLegacyDeviceShare(final Device dev, final String folderId) throws ResponseException{
		// A null device or folder, or no connectivity, returns false without sending anything.
		if(dev == null || !mNetworkManager.hasConnectivity() || folderId == null){
			return false;
		}
		boolean flag = false;
		WdHttpResponse resp = null;
		
		try{
			AbstractOrionDeviceAgent.RetryTask task = new AbstractOrionDeviceAgent.RetryTask(dev){
				@Override
				public WdHttpResponse doExecute(WdHttpClient client,
						Device device, String baseUrl, boolean isAuthRetry)
						throws IOException {

					// The URL is built from the doExecute arguments on each call, so whichever
					// base URL and credentials the task supplies for an attempt are the ones sent.
					String url = UrlConstant.format("%s/api/1.0/rest/shares/%s?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
							baseUrl, folderId, device.deviceUserId, device.deviceUserAuth);
					Map<String, String> data = new HashMap<String, String>(4);
					data.put("public_access", "false");
					data.put("media_serving", "none");
					data.put("share_name", folderId);
					data.put("remote_access", "true");
					
					return client.executePost(url, data, isAuthRetry);
				}
			
			};
			 
			// Interruption is checked before and after the request and returns false rather than
			// throwing, so a cancelled call looks the same as a refused share.
			if(Thread.currentThread().isInterrupted()){
				return false;
			}
			
			resp = task.execute();
			if (resp == null) {
				throw new ResponseException(900);
			}
			 		
			if(Thread.currentThread().isInterrupted()){
				return false;
			}
			
			resp.getAndCheckStatusCode(2, dev.deviceType);
			
			if (!resp.isSuccess()) {
				return false;
			}
			
			final String ret = resp.getSimpleString();
			if (TextUtils.isEmpty(ret)) {
				Log.w(tag, "JSON string is null!");
				throw new ResponseException(668);
			}
			
			JSONObject jsonObject = new JSONObject(ret);
			jsonObject = jsonObject.getJSONObject("shares");
			final String status = jsonObject.getString("status");
			// True only when shares.status is exactly "success". A missing "shares" or "status"
			// key throws and becomes a ResponseException.
			flag = StringUtils.isEquals(status, "success");
		}catch(Exception e){
			// Every failure, including the ResponseException thrown above for a null response or
			// empty body, is wrapped in a new ResponseException, so callers see the original code
			// only as the cause.
			throw new ResponseException(e);
		}finally{
			// The response is released on every path, including the early interrupted and
			// non-success returns inside the try.
			if(resp != null){
				resp.release();
				resp = null;
			}
		}
		return flag;
	}
	
	@Override
	public boolean postLegacyDeviceShareAccess(final Device dev, final String folderId) throws ResponseException{
		if(dev == null || !mNetworkManager.hasConnectivity() || folderId == null){
			return false;
		}
		boolean flag = false;
		WdHttpResponse resp = null;
		
		try{
			AbstractOrionDeviceAgent.RetryTask task = new AbstractOrionDeviceAgent.RetryTask(dev){
				@Override
				public WdHttpResponse doExecute(WdHttpClient client,
						Device device, String baseUrl, boolean isAuthRetry)
						throws IOException {

					String url = UrlConstant.format("%s/api/1.0/rest/share_access/%s?&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
							baseUrl, folderId, device.deviceUserId, device.deviceUserAuth);
					Map<String, String> data = new HashMap<String, String>(2);
					data.put("user_id", legacyUserId);
					data.put("access", "rw");
					
					return client.executePost(url, data, isAuthRetry);
				}
			
			};
			
			if(Thread.currentThread().isInterrupted()){
				return false;
			}
			
			resp = task.execute();
			if (resp == null) {
				throw new ResponseException(900);
			}
			
			if(Thread.currentThread().isInterrupted()){
				return false;
			}
			
			resp.getAndCheckStatusCode(2, dev.deviceType);
			
			if (!resp.isSuccess()) {
				return false;
			}
			final String ret = resp.getSimpleString();
			if (TextUtils.isEmpty(ret)) {
				Log.w(tag, "JSON string is null!");
				throw new ResponseException(668);
			}
			
			JSONObject jsonObject = new JSONObject(ret);
			jsonObject = jsonObject.getJSONObject("share_access");
			final String status = jsonObject.getString("status");
			flag = StringUtils.isEquals(status, "success");

		}catch(Exception e){
			throw new ResponseException(e);
		}finally{
			if(resp != null){
				resp.release();
				resp = null;
			}
		}
		return flag;
	}
	
	public String getUserId(final Device dev, final String name) throws ResponseException{
		if(dev == null || !mNetworkManager.hasConnectivity()){
			return null;
		}
		String userId = null;
		WdHttpResponse resp = null;
		try{
			AbstractOrionDeviceAgent.RetryTask task = new AbstractOrionDeviceAgent.RetryTask(dev){
				@Override
				public WdHttpResponse doExecute(WdHttpClient client,
						Device device, String baseUrl, boolean isAuthRetry)
						throws IOException {
					String url = UrlConstant.format("%s/api/1.0/rest/users?username=%s&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
							baseUrl, name, device.deviceUserId, device.deviceUserAuth);
					return client.executeGet(url, isAuthRetry);
				}
			};
			
			if(Thread.currentThread().isInterrupted()){
				return null;
			}
			
			resp = task.execute();
			if (resp == null) {
				throw new ResponseException(900);
			}
			
			if(Thread.currentThread().isInterrupted()){
				return null;
			}
			
			resp.getAndCheckStatusCode(2, dev.deviceType);
			
			if (!resp.isSuccess()) {
				return null;
			}
			
			final String ret = resp.getSimpleString();
			if (TextUtils.isEmpty(ret)) {
				Log.w(tag, "JSON string is null!");
				throw new ResponseException(668);
			}
			JSONObject jsonObject = new JSONObject(ret);
			jsonObject = jsonObject.getJSONObject("users");
			if(jsonObject == null )
				return null;
			JSONArray array = jsonObject.getJSONArray("user");
			// Only the first entry of "user" is read. An empty array makes getJSONObject(0) throw,
			// which surfaces as a ResponseException rather than a null return.
			JSONObject ja = array.getJSONObject(0);
			if(jsonObject == ja)
				return null;
			// optString gives an empty string, not null, when "user_id" is absent, so callers can
			// get "" as a user id.
			userId = ja.optString("user_id");
		}catch(Exception e){
			throw new ResponseException(e);
		}finally{
			if(resp != null){
				resp.release();
				resp = null;
			}
		}
		return userId;
	}
	
	@Override
	public String getDeviceSerial(final Device dev) throws ResponseException {
		if(dev == null || !mNetworkManager.hasConnectivity()){
			return null;
		}
		String serial = null;
		WdHttpResponse resp = null;
		try{
			AbstractOrionDeviceAgent.RetryTask task = new AbstractOrionDeviceAgent.RetryTask(dev){
				@Override
				public WdHttpResponse doExecute(WdHttpClient client,
						Device device, String baseUrl, boolean isAuthRetry)
						throws IOException {
					String url = UrlConstant.format("%s/api/2.1/rest/device?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
							baseUrl, device.deviceUserId, device.deviceUserAuth);
					return client.executeGet(url, isAuthRetry);
				}
			};
			if(Thread.currentThread().isInterrupted()){
				return null;
			}
			
			resp = task.execute();
			if (resp == null) {
				throw new ResponseException(900);
			}
			
			if(Thread.currentThread().isInterrupted()){
				return null;
			}
			
			resp.getAndCheckStatusCode(2, dev.deviceType);
			
			if (!resp.isSuccess()) {
				return null;
			}
			
			final String ret = resp.getSimpleString();
			if (TextUtils.isEmpty(ret)) {
				Log.w(tag, "JSON string is null!");
				throw new ResponseException(668);
			}
			
			JSONObject jsonObject = new JSONObject(ret);
			jsonObject = jsonObject.getJSONObject("device");
			if(jsonObject == null)
				return null;
			// optString yields "" when "serial_no" is missing, so an empty serial differs from the
			// null returned for no connectivity or interruption.
			serial = jsonObject.optString("serial_no");
		}catch(IOException e){
			throw new ResponseException(e);
		}catch(JSONException e1){
			throw new ResponseException(e1);
		}catch(ResponseException e2){
			// ResponseException is caught before the generic Exception clause, so the 900 and 668
			// codes raised above reach the caller unchanged instead of being wrapped again.
			throw e2;
		}catch(Exception e3){
			throw new ResponseException(e3);
		}finally{
			if(resp != null){
				resp.release();
				resp = null;
			}
		}
		return serial;
	}
	
	/**
	 * Builds {"users":[...]} with one object per entry. Only "email" carries a value and every
	 * other field is an empty string, so two users give a two-element array. An empty list gives
	 * {"users":[]}. Returns null if any put fails.
	 */
	private JSONObject makeJSONMultiUserArray(final List<CreateUser> user) {
		JSONArray endListJson = new JSONArray();
		JSONObject endJSONObject = new JSONObject();
		try {
			for (int i = 0; i < user.size(); i++) {
				JSONObject json = new JSONObject();
				json.put("email", user.get(i).getEmail());
				json.put("username", "");
				json.put("password", "");
				json.put("fullname", "");
				json.put("is_admin", "");
				json.put("group_names", "");
				json.put("first_name", "");
				json.put("last_name", "");
				endListJson.put(json);
			}
			endJSONObject.put("users", endListJson);
		} catch (JSONException e) {
			Log.w(tag, "makeJSONMultiUserArray failed Exception is "
					+ e.toString());
			return null;
		}
		return endJSONObject;
	}
	
	
	@Override
	public boolean postDeviceUserList(final Device dev, final List<CreateUser> user)  throws ResponseException{
		if (dev == null || user == null || !mNetworkManager.hasConnectivity()) {
			return false;
		}
		
		// This call uses the HTTP client directly, without RetryTask. It picks the LAN or WAN URL
		// from the current network state and makes one attempt.
		WdHttpClient httpClient = getHttpConnector();
		if(httpClient == null){
			Log.w(tag, "httpClient is NULL!!!");
			return false;
		}
		try {
			JSONObject json = makeJSONMultiUserArray(user);
			if (json==null)
				return false;
			StringEntity entity = new StringEntity(json.toString(),
					"UTF-8");
			final String lanUrl = dev.getLanUrl();
			String baseUrl = mDeviceStatusMap.getNetworkState(dev).isLan() ? lanUrl
					: dev.getWanUrl();
			final String url = UrlConstant.format("%s/api/2.1/rest/users?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
					baseUrl, dev.deviceUserId, dev.deviceUserAuth);
			HttpPut put = new HttpPut(url);
			put.setEntity(entity);
			put.setHeader("Accept", "application/json");
			put.setHeader("Content-type", "application/json");
			
			HttpResponse response = httpClient.getHttpClient().execute(put);
			if (response == null) {
				return false;
			}
			int statusCode = response.getStatusLine().getStatusCode();
			// Only HTTP 201 counts as success. Every other status ends in false.
			if(statusCode == 201){
				return true;
			}
			statusCode = response.getStatusLine().getStatusCode();
			final String postEntity = EntityUtils.toString(response
					.getEntity());
			if (postEntity == null) {
				return false;
			}
			json = new JSONObject(postEntity);
			json = json.getJSONObject("users");
		} catch (JSONException e) {
			Log.w(tag, "postDeviceUserList failed exception is " + e.toString());
		}catch (IOException e) {
			Log.w(tag, "postDeviceUserList failed exception is " + e.toString());
		}
		return false;
	}
	

}
