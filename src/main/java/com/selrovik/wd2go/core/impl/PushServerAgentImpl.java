/*
 * Registers, updates and removes this device as a notification recipient on a push server through
 * HTTPS JSON calls, and sends notifications to a list of recipients. setPushServer must run before
 * any of the four remote calls; while the host is null each of them throws
 * IllegalArgumentException. Every remote call builds its own HTTP client, so no connection state
 * is shared between calls. Request and parse failures are logged and turned into a null or false
 * result, not thrown. A recipient ID returned by the server can be kept in the default shared
 * preferences through setRecipientID and read back with getRecipientID.
 */
package com.selrovik.wd2go.core.impl;

import android.content.SharedPreferences;

import com.selrovik.wd2go.Configuration;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.UrlConstant;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.core.IPushServerAgent;
import com.selrovik.wd2go.network.OrionCentralServerHttpClient;
import com.selrovik.wd2go.push.LocalStorage;
import com.selrovik.wd2go.util.Log;

import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The responsibility of this class is to process communication with the push server
 * using the push server agent interface.
 */

public class PushServerAgentImpl implements IPushServerAgent {
	private final static String TAG = PushServerAgentImpl.class.getName();

	/**
	 * Used only by deleteRecipientID, to reach the locally stored registration key.
	 */
	private WdFilesApplication mContext;
	private String mPushServer;

	public PushServerAgentImpl(WdFilesApplication application) {
		mContext = application;
	}

	@Override
	public void setPushServer(final String pushServer) {
		mPushServer = pushServer;
	}

	/**
	 * Posts app_id, device_token, email and platform. On 201 it returns the new ID; on 409 it
	 * reuses the existing ID and refreshes that record. Any other status, a null response or
	 * entity, or any exception gives null.
	 */
	@Override
	public String createRecipientID(final String deviceToken, final String appID, final String platform, final String email) throws ResponseException {
		if (mPushServer == null)
			throw new IllegalArgumentException("Push server must be set before this call");
		OrionCentralServerHttpClient httpclient = this.getHttpConnector();
		if (httpclient == null)
			return null;
		try {
			String url = UrlConstant.format("https://%s/api/1.0/rest/notification_recipient", mPushServer);
			HttpPost httppost = new HttpPost(url);
			httppost.setHeader("Accept", "application/json");
			httppost.setHeader("Content-type", "application/json");
			JSONObject jsonModel = new JSONObject();
			jsonModel.put("app_id", appID);
			jsonModel.put("device_token", deviceToken);
			jsonModel.put("email", email);
			jsonModel.put("platform", platform);
			StringEntity bodyparam = new StringEntity(jsonModel.toString(), "UTF-8");
			httppost.setEntity(bodyparam);
			Log.d(TAG, "createRecipientID, url = " + url);
			HttpResponse response = httpclient.getHttpClient().execute(httppost);
			if (response == null) {
				Log.d(TAG, "createRecipientID Failed for" + email);
				return null;
			}

			int responsecode = response.getStatusLine().getStatusCode();
			if (responsecode == 201) {
				HttpEntity resEntity = response.getEntity();
				if (resEntity == null)
					return null;

				String result = EntityUtils.toString(resEntity);
				if (result == null)
					return null;
				JSONObject resultobj = new JSONObject(result);
				// optString yields an empty string when the body lacks recipient_id, so a 201 can
				// still hand back "" rather than null.
				String recipientID = resultobj.optString("recipient_id");
				Log.d(TAG, "New RecipientID " + recipientID + ", for" + email);
				return recipientID;

			} else {
				// Conflict: the recipient already exists, so update it.
				int code = response.getStatusLine().getStatusCode();
				// On 409 the conflict body supplies the existing ID, and that record is updated
				// with the new token and email. The ID is returned whatever updateRecipientID
				// reports, so a failed update shows only in the log.
				if (code == 409) {
					HttpEntity resEntity = response.getEntity();
					if (resEntity == null)
						return null;

					String result = EntityUtils.toString(resEntity);
					if (result == null)
						return null;
					JSONObject resultobj = new JSONObject(result);
					String recipientID = resultobj.optString("recipient_id");
					Log.d(TAG, "Updated RecipientID " + recipientID + ", for " + email);
					this.updateRecipientID(recipientID, email, deviceToken);
					return recipientID;
				} else {
					code = response.getStatusLine().getStatusCode();
					Log.d(TAG, "createRecipientID Failed with Error code" + code);
					Log.d(TAG, "createRecipientID Failed URL " + url);
					Log.d(TAG, "createRecipientID Failed Body " + jsonModel.toString());
				}
			}
		} catch (Exception e) {
			// JSON parse errors and I/O failures land here as well, so callers see null and never
			// an exception from the request.
			Log.i(TAG, "createRecipientID failed with exception", e);
		}
		return null;
	}

	/**
	 * Sends a PUT to the recipient's own URL with only device_token and email; app_id and platform
	 * are not resent. It counts as success only on 204.
	 */
	@Override
	public boolean updateRecipientID(final String recipientID, final String email, final String deviceToken) throws ResponseException {
		if (mPushServer == null)
			throw new IllegalArgumentException("Push server must be set before this call");
		OrionCentralServerHttpClient httpclient = this.getHttpConnector();
		if (httpclient == null)
			return false;
		try {
			String url = UrlConstant.format("https://%s/api/1.0/rest/notification_recipient", mPushServer) + "/" + recipientID;
			HttpPut httpPut = new HttpPut(url);
			httpPut.setHeader("Accept", "application/json");
			httpPut.setHeader("Content-type", "application/json");
			JSONObject jsonModel = new JSONObject();
			jsonModel.put("device_token", deviceToken);
			jsonModel.put("email", email);
			StringEntity bodyparam = new StringEntity(jsonModel.toString(), "UTF-8");
			httpPut.setEntity(bodyparam);
			Log.d(TAG, "updateRecipientID, url = " + url);
			HttpResponse response = httpclient.getHttpClient().execute(httpPut);
			if (response == null) {
				Log.d(TAG, "updateRecipientID Failed for" + email);
				return false;
			}
			int code = response.getStatusLine().getStatusCode();
			Log.d(TAG, "updateRecipientID Error code" + code);
			if (code == 204)
				return true;

		} catch (Exception e) {
			Log.i(TAG, "updateRecipientID failed with exception", e);
		}
		return false;
	}

	/**
	 * Removes the recipient with a DELETE to its URL and treats only 200 as success.
	 */
	@Override
	public boolean deleteRecipientID(final String recipientID, final String email) throws ResponseException {
		if (mPushServer == null)
			throw new IllegalArgumentException("Push server must be set before this call");
		OrionCentralServerHttpClient httpclient = this.getHttpConnector();
		if (httpclient == null)
			return false;
		try {
			Log.d(TAG, "Current local token: " + LocalStorage.getRegistrationKey(mContext));
			// The local registration key is blanked before the request is sent, so it stays
			// cleared even when the server call throws or returns a non-200 status.
			LocalStorage.setRegistrationKey("", mContext);
			Log.d(TAG, "Local token deleted: " + LocalStorage.getRegistrationKey(mContext));
			String url = UrlConstant.format("https://%s/api/1.0/rest/notification_recipient", mPushServer) + "/" + recipientID;
			HttpDelete httppost = new HttpDelete(url);
			httppost.setHeader("Accept", "application/json");
			httppost.setHeader("Content-type", "application/json");
			HttpResponse response = httpclient.getHttpClient().execute(httppost);
			if (response == null) {
				Log.d(TAG, "deleteRecipientID Failed for" + email);
				return false;
			}
			int code = response.getStatusLine().getStatusCode();
			Log.d(TAG, "deleteRecipientID status code " + code);
			if (code == 200)
				return true;

		} catch (Exception e) {
			Log.i(TAG, "deleteRecipientID failed with exception", e);
		}
		return false;
	}

	/**
	 * Posts one notification to every ID in recipientIDs. Only 201 counts as success.
	 */
	@Override
	public boolean sendPushNotification(final List<String> recipientIDs, final String message, final String aps, final String data) throws ResponseException {
		if (mPushServer == null)
			throw new IllegalArgumentException("Push server must be set before this call");
		OrionCentralServerHttpClient httpclient = this.getHttpConnector();
		if (httpclient == null)
			return false;
		try {
			// Stops only when both arguments are null; with either one present the request goes
			// ahead.
			if (recipientIDs == null && message == null)
				return false;

			String url = UrlConstant.format("https://%s/api/1.0/rest/notification", mPushServer);
			HttpPost httppost = new HttpPost(url);
			httppost.setHeader("Accept", "application/json");
			httppost.setHeader("Content-type", "application/json");
			String recipents = new JSONArray(recipientIDs).toString();
			// The body is built by hand: aps and data are appended as raw text, so each must
			// already be JSON. For example, ["r1","r2"], {"alert":"hi"} and {} give
			// {"destinations":["r1","r2"], "message":{"alert":"hi"}, "payload":{}}. A null string
			// is appended as the literal null. The message argument takes part only in the null
			// check above.
			StringBuffer param = new StringBuffer();
			param.append("{");
			param.append("\"destinations\":").append(recipents);
			param.append(", \"message\":").append(aps);
			param.append(", \"payload\":").append(data);
			param.append("}");
			String jsonParam = param.toString();
			StringEntity bodyparam = new StringEntity(jsonParam, "UTF-8");
			httppost.setEntity(bodyparam);
			HttpResponse response = httpclient.getHttpClient().execute(httppost);
			if (response == null) {
				Log.i(TAG, "sendPushNotification Failed for" + recipientIDs);
				return false;
			}

			int code = response.getStatusLine().getStatusCode();
			if (code == 201) {
				code = response.getStatusLine().getStatusCode();
				Log.i(TAG, "sendPushNotification status " + code);
				return true;
			} else {
				code = response.getStatusLine().getStatusCode();
				Log.i(TAG, "sendPushNotification Failed with Error code" + code);
				Log.i(TAG, "sendPushNotification Failed URL " + url);
				Log.i(TAG, "sendPushNotification Failed Body " + jsonParam);
			}
		} catch (Exception e) {
			Log.i(TAG, "sendPushNotification failed with exception", e);
		}
		return false;
	}

	/**
	 * Creates a new http connector with 60 second timeouts.
	 *
	 * @return the http connector
	 */
	private OrionCentralServerHttpClient getHttpConnector() {
		// Both values are 60 000 ms. Nothing caches the client, so each remote call gets a fresh
		// one.
		return new OrionCentralServerHttpClient(60 * 1000, 60 * 1000);
	}

	/**
	 * Stored under "pref_push_rec_key". apply() writes to disk in the background, but the
	 * in-memory preferences change at once, so getRecipientID sees the value right away.
	 */
	@Override
	public void setRecipientID(String recipientID, Configuration configuration) {
		SharedPreferences sp = configuration.getDefaultSharedPreferences();
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("pref_push_rec_key", recipientID);
		editor.apply();
	}

	@Override
	public String getRecipientID(Configuration configuration) {
		SharedPreferences sp = configuration.getDefaultSharedPreferences();
		// Gives an empty string when no ID has ever been stored.
		return sp.getString("pref_push_rec_key", "");
	}
}
