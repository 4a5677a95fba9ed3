/*
 * Talks to a storage device's local REST interface over HTTP. It lists volumes and USB drives,
 * starts and cancels an import transfer, and ejects a drive. It also reads or changes WiFi access
 * points, internet access status, storage transfer settings and firmware auto-install settings.
 * Most network methods follow one pattern: get a client from getHttpConnector, build a URL from
 * getLocalAddress plus the device's user id and auth code, check the status, parse a JSON object
 * under a fixed top-level key, and release the response in a finally block. ejectStorage first
 * resolves a drive handle through getUSBHandle, and startImportAndGetProgress first picks a share
 * through getVolumes. The only state kept between calls is the static job id, which an import
 * start stores and a cancel reads and clears.
 */
package com.selrovik.wd2go.core.impl;

import android.text.TextUtils;

import com.selrovik.android.domain.GlobalConstant;
import com.selrovik.android.service.config.DeviceConfig;
import com.selrovik.android.service.core.KorraVolume;
import com.selrovik.android.service.core.StorageTransfer;
import com.selrovik.android.service.core.WiFiAP;
import com.selrovik.wd2go.OrionDeviceResponseException;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.UrlConstant;
import com.selrovik.wd2go.core.WdProgressBarListener;
import com.selrovik.wd2go.http.WdHttpClient;
import com.selrovik.wd2go.http.WdHttpResponse;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WdActivity;
import com.selrovik.wd2go.util.Log;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Inherited members such as getHttpConnector, getLocalAddress, localLogin, getSDCardPercentage and
 * CONNECTION_TYPE are used below without being declared here.
 */
public class KorraUtilAgent extends AvatarDeviceAgentImpl {

	private static final String tag = Log.getTag(KorraUtilAgent.class);

	/**
	 * Job id of the last import started by startImportAndGetProgress; zero means none. It is
	 * static, so every instance shares it, and cancelImportTransfer sends it and then resets it to
	 * zero.
	 */
	private static long mJobId = 0;

	/**
	 * Builds a DeviceConfig holding the device's LAN URL as a URI, or returns null when the device
	 * or its LAN URL is null. URI.create throws IllegalArgumentException on a malformed URL, and
	 * nothing here catches it.
	 */
	public static DeviceConfig getDeviceConfigObject(Device device) {

		if (device != null && device.getLanUrl() != null) {
			DeviceConfig deviceConfig = new DeviceConfig();
			deviceConfig.mUri = URI.create(device.getLanUrl());
			// Credentials are copied only as a pair; if either one is null, both stay unset in the
			// config.
			if ((device.deviceUserId != null) && (device.deviceUserAuth != null)) {
				deviceConfig.mUserId = device.deviceUserId;
				deviceConfig.mUserAuth = device.deviceUserAuth;
			}

			return deviceConfig;
		}
		return null;
	}

	/**
	 * Start import transfer and get the progress bar
	 * 
	 * @throws ResponseException
	 */
	public boolean startImportAndGetProgress(Device device, WdProgressBarListener listener, String storageType)
			throws ResponseException {

		if (device == null) {
			return false;
		}

		if (listener == null) {
			return false;
		}

		// Picks the first volume whose storage type matches storageType ignoring case and whose
		// base path starts with "/shares/". The share name is the rest of that path, so
		// "/shares/SDCard" gives "SDCard". If no volume qualifies, or getVolumes returns null, the
		// method returns false before any transfer request is sent.
		String shareName = null;
		String pathUrl = null;
		List<KorraVolume> list = getVolumes(device);
		if ((list != null) && !list.isEmpty()) {
			for (int i = 0; i < list.size(); i++) {
				KorraVolume v = list.get(i);
				if (null != v.getStorageType()) {
					// A null storageType never matches, because equalsIgnoreCase(null) is false.
					if (v.getStorageType().equalsIgnoreCase(storageType)) {
						pathUrl = v.getBasePath();
						// A matching volume whose path lies outside /shares/ does not stop the
						// loop. pathUrl is overwritten by later matches, so after the break it
						// always belongs to the chosen share.
						if ((null != pathUrl) && pathUrl.startsWith("/shares/")) {
							shareName = pathUrl.substring("/shares/".length());
							break;
						}
					}
				}
			}
		}

		if (null == shareName) {
			return false;
		}

		WdHttpClient httpClient = null;
		WdHttpResponse httpResponse = null;
		String json = null;
		
		try {
			httpClient = getHttpConnector(device);
			if (httpClient == null) {
				Log.w(tag, "httpClient is NULL!!!");
				return false;
			}

			// Starts the transfer for that share with an asynchronous POST. The share name goes
			// through UrlConstant.encodeName before it is placed in the path.
			httpResponse = httpClient.executePost(UrlConstant.format("%s/api/2.6/rest/storage_active_transfer/%s?device_user_id=%s&device_user_auth_code=%s"
					+ "&rest_method=POST&async=true&format=${FORMAT}", getLocalAddress(device), UrlConstant.encodeName(shareName), device.deviceUserId, device.deviceUserAuth), true);

			if (httpResponse != null) {

				// The status is checked against the connection type and the device type before any
				// body is read, and only a successful reply is parsed.
				httpResponse.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
				if (httpResponse.isSuccess()) {

					json = httpResponse.getSimpleString();
					if (TextUtils.isEmpty(json)) {
						Log.w(tag, "JSON string is null!");
						return false;
					}
					if (Log.DEBUG.get()) {
						Log.d(tag, "JSON: " + json);
					}
					JSONObject jObject = new JSONObject(json);
					JSONObject object = jObject.getJSONObject("storage_active_transfer");
					if (object != null) {
						if (object != null) {// attribute
							// optLong yields 0 when job_id is missing or not numeric. Zero counts
							// as no job started, and in that case mJobId keeps its previous value.
							long jid = object.optLong("job_id");
							if(jid == 0){
								return false;
							}
							mJobId = jid;
							WdActivity activity = new WdActivity(device.id);
							// Strips "/shares" from the path, so "/shares/SDCard" becomes
							// "/SDCard". replace removes every occurrence, not just the leading
							// one.
							activity.fullPath = pathUrl.replace("/shares", "");
							// Progress 0 is reported first. The job id and activity are then
							// handed to getSDCardPercentage, whose result becomes the return
							// value.
							listener.onProgress(activity, 0);

							boolean result = getSDCardPercentage(jid, device, activity, listener);

							return result;
						}
					}
				}
			}
	    } catch (Exception e) {
	    	// Let OrionDeviceResponseException pass to the caller
			if (e instanceof OrionDeviceResponseException) {
				// Only OrionDeviceResponseException escapes. Any other exception, including a
				// JSONException for a missing storage_active_transfer key, is logged and ends in
				// false.
				throw (OrionDeviceResponseException)e;
			}
	        Log.d(tag, "getSDCardProgress: " + e.getMessage());        
	    } finally {
	        // The finally block runs on every exit after the request, including the early returns
	        // inside the try, so the response is always released.
	        if (httpResponse != null) {
	        	httpResponse.release();
	        }
	    }	
		return false;
    }
	
	/**
	 * Fetches the device's volumes and returns one KorraVolume per entry, in server order, built
	 * from volume_id, base_path and storage_type; optString turns a missing field into an empty
	 * string. Returns null for a null device, no client, an empty body, a failed status or any
	 * exception, so callers must null-check. The list itself may be empty.
	 */
	public List<KorraVolume> getVolumes(Device device) {

		if (device == null) {
			return null;
		}

		WdHttpClient httpClient = null;
		WdHttpResponse httpResponse = null;
		String json = null;

		try {
			httpClient = getHttpConnector(device);
			if (httpClient == null) {
				Log.w(tag, "httpClient is NULL!!!");
				return null;
			}

			httpResponse = httpClient.executeGet(UrlConstant.format("%s/api/2.6/rest/volumes?device_user_id=%s&device_user_auth_code=%s" + "&format=${FORMAT}", getLocalAddress(device),
					device.deviceUserId, device.deviceUserAuth), true);

			if (httpResponse != null) {
				httpResponse.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
				if (httpResponse.isSuccess()) {
					json = httpResponse.getSimpleString();
					if (TextUtils.isEmpty(json)) {
						Log.w(tag, "JSON string is null!");
						return null;
					}
					if (Log.DEBUG.get()) {
						Log.d(tag, "JSON: " + json);
					}
					JSONObject jObject = new JSONObject(json);
					// getJSONObject and getJSONArray throw JSONException when the key is absent. A
					// body without volumes/volume therefore lands in the catch and yields null
					// rather than an empty list.
					JSONObject object = jObject.getJSONObject("volumes");
					if (object != null) {
						List<KorraVolume> volumeList = new ArrayList<KorraVolume>();
						JSONArray array = object.getJSONArray("volume");
						for (int i = 0; i < array.length(); i++) {
							JSONObject childObject = array.getJSONObject(i);
							String id = childObject.optString("volume_id");
							String path = childObject.optString("base_path");
							String type = childObject.optString("storage_type");
							volumeList.add(new KorraVolume(id, path, type));
						}
						return volumeList;
					}
				}
			}
		} catch (Exception e) {
			Log.d(tag, "Failed to getWiFiUpLinkStatus" + e.getMessage());
		} finally {
			if (httpResponse != null) {
				httpResponse.release();
			}
		}
		return null;
	}

	/**
	 * Ejects the USB drive holding a volume of the given storage type. The handle comes from
	 * getUSBHandle, then a DELETE on usb_drive/{handle} counts as done only if the reply's
	 * usb_drive status is "success" in any case. A missing handle returns false, which also covers
	 * a null device, since getUSBHandle returns null for one.
	 */
	public boolean ejectStorage(Device device, String storageType) throws ResponseException {

		String handle = getUSBHandle(device, storageType);
		if (handle == null) {
			return false;
		}

		WdHttpClient httpClient = null;
		WdHttpResponse httpResponse = null;
		String json = null;

		if (device == null) {
			return false;
		}

		try {
			httpClient = getHttpConnector(device);
			if (httpClient == null) {
				Log.w(tag, "httpClient is NULL!!!");
				return false;
			}

			httpResponse = httpClient.executeDelete(UrlConstant.format("%s/api/2.6/rest/usb_drive/%s?device_user_id=%s&device_user_auth_code=%s"
					+ "&format=${FORMAT}", getLocalAddress(device), handle, device.deviceUserId, device.deviceUserAuth), true);

			if (httpResponse != null) {
				httpResponse.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
				if (httpResponse.isSuccess()) {
					json = httpResponse.getSimpleString();
					if (TextUtils.isEmpty(json)) {
						Log.w(tag, "JSON string is null!");
						return false;
					}
					if (Log.DEBUG.get()) {
						Log.d(tag, "JSON: " + json);
					}
					JSONObject jObject = new JSONObject(json);
					JSONObject object = jObject.getJSONObject("usb_drive");
					if (object != null) {
						if ("success".equalsIgnoreCase(object.getString("status"))) {
							return true;
						}
					}
				}
			}
		}

		catch (Exception e) {
			Log.d(tag, "Failed to getWiFiUpLinkStatus" + e.getMessage());
		} finally {
			if (httpResponse != null) {
				httpResponse.release();
			}
		}

		return false;
	}

	/**
	 * Searches each USB drive's volumes in order and returns the handle of the first drive with a
	 * volume whose storage_type equals usbName. The comparison is case-sensitive, unlike the
	 * volume lookup in startImportAndGetProgress. Returns null when nothing matches or on any
	 * exception.
	 */
	public String getUSBHandle(Device device, String usbName) throws ResponseException {

		if (device == null) {
			return null;
		}

		WdHttpClient httpClient = null;
		WdHttpResponse httpResponse = null;
		String json = null;

		try {
			httpClient = getHttpConnector(device);
			if (httpClient == null) {
				Log.w(tag, "httpClient is NULL!!!");
				return null;
			}

			httpResponse = httpClient.executeGet(UrlConstant.format("%s/api/2.6/rest/usb_drives?device_user_id=%s&device_user_auth_code=%s" + "&format=${FORMAT}",
					getLocalAddress(device), device.deviceUserId, device.deviceUserAuth), true);

			if (httpResponse != null) {
				httpResponse.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
				if (httpResponse.isSuccess()) {
					json = httpResponse.getSimpleString();
					if (TextUtils.isEmpty(json)) {
						Log.w(tag, "JSON string is null!");
						return null;
					}
					if (Log.DEBUG.get()) {
						Log.d(tag, "JSON: " + json);
					}
					JSONObject jObject = new JSONObject(json);
					JSONObject object = jObject.getJSONObject("usb_drives");
					if (object != null) {
						JSONArray array = object.getJSONArray("usb_drive");
						for (int i = 0; i < array.length(); i++) {
							JSONObject childObject = array.getJSONObject(i);
							if (childObject != null) {
								// A drive entry without a volumes object or volume array throws
								// JSONException. That aborts the whole search and returns null,
								// even if a later drive would match.
								JSONObject volumeObject = childObject.getJSONObject("volumes");
								JSONArray volumeArray = volumeObject.getJSONArray("volume");
								for (int j = 0; j < volumeArray.length(); j++) {
									JSONObject volumeChildObject = volumeArray.getJSONObject(j);
									if (volumeChildObject != null) {
										if (TextUtils.equals(volumeChildObject.getString("storage_type"), usbName)) {
											// optString gives an empty string if the matching
											// drive has no handle field, and that empty string is
											// returned instead of null.
											String handle = childObject.optString("handle");
											return handle;
										}
									}
								}
							}
						}
					}

				}
			}
		} catch (Exception e) {
			Log.d(tag, "Failed to getWiFiUpLinkStatus" + e.getMessage());
		} finally {
			if (httpResponse != null) {
				httpResponse.release();
			}
		}
		return null;
	}

	/**
	 * This function is use to cancel import transfer operation
	 * 
	 * @throws ResponseException
	 */
	public boolean cancelImportTransfer(Device device) throws ResponseException {

		if (device == null) {
			return false;
		}

		// Without a job id from a previous successful startImportAndGetProgress there is nothing
		// to cancel, so no request is sent.
		if (mJobId == 0) {
			return false;
		}

		WdHttpClient httpClient = null;
		WdHttpResponse httpResponse = null;
		String json = null;

		try {
			httpClient = getHttpConnector(device);
			if (httpClient == null) {
				Log.w(tag, "httpClient is NULL!!!");
				return false;
			}

			String jid = new Long(mJobId).toString();

			// Cancels the stored job with a PUT on jobs/{id} and action=cancel.
			httpResponse = httpClient.executePut(UrlConstant.format("%s/api/2.6/rest/jobs/%s?action=cancel&device_user_id=%s&device_user_auth_code=%s"
					+ "&format=${FORMAT}", getLocalAddress(device), jid, device.deviceUserId, device.deviceUserAuth), true);

			if (httpResponse != null) {

				httpResponse.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
				if (httpResponse.isSuccess()) {

					json = httpResponse.getSimpleString();
					if (TextUtils.isEmpty(json)) {
						Log.w(tag, "JSON string is null!");
						return false;
					}
					if (Log.DEBUG.get()) {
						Log.d(tag, "JSON: " + json);
					}
					JSONObject jObject = new JSONObject(json);
					JSONObject object = jObject.getJSONObject("jobs");
					if (object != null) {
						if (object != null) {// attribute
							// The stored job id is cleared as soon as the reply has a jobs object,
							// before its status is checked. A non-success status therefore still
							// forgets the job, and a later cancel returns false at once.
							mJobId = 0;
							return "success".equalsIgnoreCase(object.getString("status"));
						}
					}
				}
			}
		}
		catch (Exception e) {
			// Let OrionDeviceResponseException pass to the caller
			if (e instanceof OrionDeviceResponseException) {
				throw (OrionDeviceResponseException)e;
			}
			Log.d(tag, "CancelImportTransfer: " + e.getMessage());        
		} finally {
			if (httpResponse != null) {
				httpResponse.release();
			}
		}
		return false;
	}

	/**
	 * This function is use to get WiFi APs information
	 */
	public WiFiAP[] getWifiAps(Device device) {

		// Returns one WiFiAP per wifi_ap entry, in the reply's order; the array is sized to the
		// entry count before it is filled. Any exception, failed status or empty body gives null.
		if (device == null) {
			return null;
		}

		WdHttpClient httpClient = null;
		WdHttpResponse httpResponse = null;
		String json = null;

		try {
			httpClient = getHttpConnector(device);
			if (httpClient == null) {
				Log.w(tag, "httpClient is NULL!!!");
				return null;
			}

			httpResponse = httpClient.executeGet(UrlConstant.format("%s/api/2.6/rest/wifi_aps?device_user_id=%s&device_user_auth_code=%s" + "&format=${FORMAT}",
					getLocalAddress(device), device.deviceUserId, device.deviceUserAuth),
					true);

			if (httpResponse != null) {

				httpResponse.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
				if (httpResponse.isSuccess()) {
					json = httpResponse.getSimpleString();
					if (TextUtils.isEmpty(json)) {
						Log.w(tag, "JSON string is null!");
						return null;
					}
					if (Log.DEBUG.get()) {
						// The response holds the WiFi security keys, so only its size is logged
						Log.d(tag, "JSON length: " + json.length());
					}
					JSONObject jObject = new JSONObject(json);
					JSONObject object = jObject.getJSONObject("wifi_aps");

					JSONArray jArray = object.getJSONArray("wifi_ap");
					if (jArray != null) {
						WiFiAP[] wfaps = new WiFiAP[jArray.length()];
						for (int i = 0; i < wfaps.length; i++) {
							JSONObject passObject = jArray.getJSONObject(i);

							// Item
							if (passObject != null) {
								WiFiAP pass = new WiFiAP();
								pass.setIsmBand(passObject.optString("ism_band"));
								// optBoolean yields false when enabled is missing or not a
								// boolean.
								pass.setEnabled(passObject.optBoolean("enabled"));
								pass.setSsid(passObject.optString("ssid"));
								pass.setSecurityMode(passObject.optString("security_mode"));
								pass.setSecurityKey(passObject.optString("security_key"));
								wfaps[i] = pass;
							}
						}
						return wfaps;
					}
				}
			}
		} catch (Exception e) {
			Log.d(tag, "Failed to getWiFiUpLinkStatus" + e.getMessage());
		} finally {
			if (httpResponse != null) {
				httpResponse.release();
			}
		}
		return null;
	}

	/**
	 * This function is use to set Korra WiFi setting.
	 * 
	 * @param wifiAPs
	 * @throws ResponseException
	 */
	public boolean setKorraWiFiInfo(Device device, WiFiAP[] wifiAPs) throws ResponseException {
		// Sends all access points in one JSON PUT on the underlying HttpClient rather than the
		// WdHttpClient execute helpers. Success is judged only by HTTP 200 plus a wifi_aps status
		// of "success" in any case; everything else, including any exception, gives false.
		if (device == null) {
			return false;
		}

		try {
			WdHttpClient httpClient = getHttpConnector(device);
			if (httpClient == null) {
				Log.w(tag, "httpClient is NULL!!!");
				return false;
			}

			String restUrl = UrlConstant.format("%s/api/2.6/rest/wifi_aps?device_user_id=%s&device_user_auth_code=%s" +
					"&format=${FORMAT}", getLocalAddress(device), device.deviceUserId, device.deviceUserAuth);

			JSONObject postObj = new JSONObject();
			// A null wifiAPs throws NullPointerException here, which the catch turns into false.
			// Each AP becomes an entry keyed by its ISM band, so APs with bands A and B give
			// {"A":{...},"B":{...}}. A second AP with the same band replaces the first, because
			// JSONObject.put overwrites.
			for (WiFiAP wifiAP : wifiAPs) {
				JSONObject obj = new JSONObject();
				obj.put("enabled", wifiAP.isEnabled());
				// An empty SSID or key is left out of the entry rather than sent as an empty
				// string.
				if (!TextUtils.isEmpty(wifiAP.getSsid())) {
					obj.put("ssid", wifiAP.getSsid());
				}
				if (!TextUtils.isEmpty(wifiAP.getSecurityKey())) {
					// Whenever a key is supplied, the security mode is set to
					// GlobalConstant.SECURITY_VALUE[1]; the AP's own securityMode field is not
					// sent.
					obj.put("security_mode", GlobalConstant.SECURITY_VALUE[1]);
					obj.put("security_key", wifiAP.getSecurityKey());
				}
				postObj.put(wifiAP.getIsmBand(), obj);
			}

			String data = postObj.toString();
			StringEntity stringEntity = new StringEntity(data, "UTF-8");

			HttpPut httpPut = new HttpPut(restUrl);
			httpPut.setHeader("Accept", "application/json");
			httpPut.setHeader("Content-type", "application/json;charset=UTF-8");
			httpPut.setEntity(stringEntity);

			// The entity is consumed on both branches below, by EntityUtils.toString on 200 and by
			// consumeContent otherwise. That is how this response is drained, as there is no
			// WdHttpResponse to release.
			HttpResponse response = httpClient.getHttpClient().execute(httpPut);
			if (response == null) {
				return false;
			}

			if (200 == response.getStatusLine().getStatusCode()) {
				HttpEntity httpEntity = response.getEntity();
				if (httpEntity == null) {
					return false;
				}

				String json = EntityUtils.toString(httpEntity);
				if (json == null) {
					return false;
				}
				if (TextUtils.isEmpty(json)) {
					// Logs through com.selrovik.android.domain.util.Log rather than the imported
					// wd2go Log.
					com.selrovik.android.domain.util.Log.w(tag, "JSON string is null!");
					return false;
				}
				if (com.selrovik.android.domain.util.Log.DEBUG.get()) {
					com.selrovik.android.domain.util.Log.d(tag, "JSON: " + json);
				}
				JSONObject jsonObject = new JSONObject(json);
				JSONObject object = jsonObject.getJSONObject("wifi_aps");
				if (object == null) {
					return false;
				}
				return "success".equalsIgnoreCase(object.getString("status"));
			} else {
				HttpEntity errorEntity = response.getEntity();
				if (errorEntity != null) {
					errorEntity.consumeContent();
				}
			}
		} catch (Exception e) {
			Log.d(tag, "Failed to setSecurityKey" + e.getMessage());
		}

		return false;
	}

	/**
	 * This function is use to check Korra WiFi internet access status.
	 */
	@Override
	public boolean haveInternetAccess(Device device) {

		// Queries the 2.1 internet_access resource, not the 2.6 API used elsewhere. Returns true
		// only when connectivity is the string "true" in any case; every failure, including a
		// missing key, gives false.
		if (device == null) {
			return false;
		}

		WdHttpClient httpClient = null;
		WdHttpResponse httpResponse = null;
		String json = null;

		try {
			httpClient = getHttpConnector(device);
			if (httpClient == null) {
				Log.w(tag, "httpClient is NULL!!!");
				return false;
			}

			httpResponse = httpClient.executeGet(UrlConstant.format("%s/api/2.1/rest/internet_access?device_user_id=%s&device_user_auth_code=%s" + "&format=${FORMAT}",
					getLocalAddress(device), device.deviceUserId, device.deviceUserAuth), true);

			if (httpResponse != null) {
				httpResponse.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
				if (httpResponse.isSuccess()) {
					json = httpResponse.getSimpleString();
					if (TextUtils.isEmpty(json)) {
						Log.w(tag, "JSON string is null!");
						return false;
					}
					if (Log.DEBUG.get()) {
						Log.d(tag, "JSON: " + json);
					}
					if (TextUtils.isEmpty(json)) {
						Log.w(tag, "JSON string is null!");
						return false;
					}
					if (Log.DEBUG.get()) {
						Log.d(tag, "JSON: " + json);
					}
					JSONObject jObject = new JSONObject(json);
					JSONObject object = jObject.getJSONObject("internet_access");
					if (object != null) {
						if (object != null) {// attribute
							return "true".equalsIgnoreCase(object.getString("connectivity"));
						}
					}
				}
			}
		} catch (Exception e) {
			Log.d(tag, "Failed to getWiFiUpLinkStatus" + e.getMessage());
		} finally {
			if (httpResponse != null) {
				httpResponse.release();
			}
		}
		return false;
	}

	/**
	 * Reads the auto-transfer settings for the sdcard and usb storage types. When havePermission
	 * is true, a failed localLogin throws ResponseException with AVATAR_LOCAL_LOGIN_FAIL before
	 * any request is made.
	 */
	public List<StorageTransfer> getStorageTransfer(Device device, boolean havePermission) throws ResponseException {

		if (device == null) {
			return null;
		}

		boolean skipApiVerisonCheck = true;


		if (havePermission) {
			if (localLogin(device) == false) {
				throw new ResponseException(GlobalConstant.StatusCodeConstant.AVATAR_LOCAL_LOGIN_FAIL);
			}
		}

		WdHttpClient httpClient = null;
		WdHttpResponse httpResponse = null;
		String json = null;

		try {
			httpClient = getHttpConnector(device);
			if (httpClient == null) {
				Log.w(tag, "httpClient is NULL!!!");
				return null;
			}

			// The device credentials are sent only when both are present; otherwise the request
			// goes out without them.
			if ((null != device.deviceUserId) && (null != device.deviceUserAuth)) {
				httpResponse = httpClient.executeGet(UrlConstant.format("%s/api/2.6/rest/storage_transfer?device_user_id=%s&device_user_auth_code=%s" + "&format=${FORMAT}",
						getLocalAddress(device), device.deviceUserId, device.deviceUserAuth), skipApiVerisonCheck);
			}
			else {
				httpResponse = httpClient.executeGet(UrlConstant.format("%s/api/2.6/rest/storage_transfer?format=${FORMAT}",
						getLocalAddress(device)), skipApiVerisonCheck);
			}

			if (httpResponse != null) {
				// The status is checked with the storage_transfer error key, not with the device
				// type used by the volume and USB methods.
				httpResponse.getAndCheckStatusWithErrorCode(CONNECTION_TYPE, "storage_transfer");
				if (httpResponse.isSuccess()) {
					List<StorageTransfer> storageTransfers = new ArrayList<StorageTransfer>();
					json = httpResponse.getSimpleString();
					if (TextUtils.isEmpty(json)) {
						Log.w(tag, "JSON string is null!");
						return null;
					}
					if (com.selrovik.android.domain.util.Log.DEBUG.get()) {
						Log.d(tag, "JSON: " + json);
					}
					JSONObject jObject = new JSONObject(json);
					JSONObject object = jObject.getJSONObject("storage_transfer");
					if (object != null) {
						// Both sdcard and usb must be present, because getJSONObject throws on a
						// missing key. A successful call therefore returns exactly two entries,
						// with sdcard first.
						JSONObject sdCardJSONObject = object.getJSONObject("sdcard");
						if(sdCardJSONObject != null) {
							StorageTransfer storageTransfer = new StorageTransfer();
							storageTransfer.setStorageType("sdcard");
							storageTransfer.setAutoTransfer(sdCardJSONObject.optString("auto_transfer"));
							storageTransfer.setTransferMode(sdCardJSONObject.optString("transfer_mode"));
							storageTransfers.add(storageTransfer);
						}

						JSONObject usbJSONObject = object.getJSONObject("usb");
						if(usbJSONObject != null) {
							StorageTransfer storageTransfer = new StorageTransfer();
							storageTransfer.setStorageType("usb");
							storageTransfer.setAutoTransfer(usbJSONObject.optString("auto_transfer"));
							storageTransfer.setTransferMode(usbJSONObject.optString("transfer_mode"));
							storageTransfers.add(storageTransfer);
						}

						return storageTransfers;
					}
				}
			}
		} catch (Exception e) {
			// Unlike the boolean methods, every exception here is wrapped in a new
			// ResponseException and thrown. That includes a ResponseException raised by the status
			// check.
			throw new ResponseException(e);
		} finally {

			if (httpResponse != null) {
				httpResponse.release();
			}
		}
		return null;
	}
	/**
	 * This function is use to get Korra WiFi setting.
	 * 
	 * @throws ResponseException
	 */
	public List<WiFiAP> getKorraWiFiInfo(Device device, boolean havePermission) throws ResponseException {

		// Parses the same way as getWifiAps, but returns a list, checks the status with the
		// wifi_aps error key, and throws ResponseException on errors instead of returning null.
		if (device == null) {
			return null;
		}

		boolean skipApiVerisonCheck = true;

		WdHttpClient httpClient = null;
		WdHttpResponse httpResponse = null;
		String json = null;

		try {
			httpClient = getHttpConnector(device);
			if (httpClient == null) {
				Log.w(tag, "httpClient is NULL!!!");
				return null;
			}

			if ((null != device.deviceUserId) && (null != device.deviceUserAuth)) {
			httpResponse = httpClient.executeGet(UrlConstant.format("%s/api/2.6/rest/wifi_aps?device_user_id=%s&device_user_auth_code=%s" + "&format=${FORMAT}",
					getLocalAddress(device), device.deviceUserId, device.deviceUserAuth),
					skipApiVerisonCheck);
			}
			else {
				// Without a stored user id and auth code, the request carries auth_username and
				// auth_password query parameters instead.
				httpResponse = httpClient.executeGet(UrlConstant.format("%s/api/2.6/rest/wifi_aps?format=${FORMAT}&auth_username=admin&auth_password=",
						getLocalAddress(device)),
						skipApiVerisonCheck);
			}

			if (httpResponse != null) {
				httpResponse.getAndCheckStatusWithErrorCode(CONNECTION_TYPE, "wifi_aps");
				if (httpResponse.isSuccess()) {
					json = httpResponse.getSimpleString();
					if (TextUtils.isEmpty(json)) {
						com.selrovik.android.domain.util.Log.w(tag, "JSON string is null!");
						return null;
					}
					if (com.selrovik.android.domain.util.Log.DEBUG.get()) {
						// The response holds the WiFi security keys, so only its size is logged
						com.selrovik.android.domain.util.Log.d(tag, "JSON length: " + json.length());
					}
					JSONObject jObject = new JSONObject(json);
					JSONObject object = jObject.getJSONObject("wifi_aps");
					if (object != null) {
						JSONArray jArray = object.getJSONArray("wifi_ap");
						if (jArray != null) {
							List<WiFiAP> wfaps = new ArrayList<WiFiAP>();
							for (int i = 0; i < jArray.length(); i++) {
								JSONObject passObject = jArray.getJSONObject(i);

								// Item
								if (passObject != null) {
									WiFiAP pass = new WiFiAP();
									pass.setIsmBand(passObject.optString("ism_band"));
									pass.setEnabled(passObject.optBoolean("enabled"));
									pass.setSsid(passObject.optString("ssid"));
									pass.setSecurityMode(passObject.optString("security_mode"));
									pass.setSecurityKey(passObject.optString("security_key"));
									wfaps.add(pass);
								}
							}
							return wfaps;
						}
					}
				}
			}
		} catch (Exception e) {
			throw new ResponseException(e);
		} finally {

			if (httpResponse != null) {
				httpResponse.release();
			}
		}
		return null;
	}

	/**
	 * Sets auto_transfer and transfer_mode for one storage type with a PUT on
	 * storage_transfer/{type}; the three strings are passed to UrlConstant.format as given.
	 * Returns true only for a "success" status. Errors are logged with their stack trace and give
	 * false.
	 */
	public boolean setStorageTransfer(Device device, String storageType, String autoTransfer, String transferMode) throws ResponseException {

		if (device == null) {
			return false;
		}

		WdHttpClient httpClient = null;
		WdHttpResponse httpResponse = null;
		String json = null;

		try {
			httpClient = getHttpConnector(device);
			if (httpClient == null) {
				Log.w(tag, "httpClient is NULL!!!");
				return false;
			}
			String str = "%s/api/2.6/rest/storage_transfer/%s?auto_transfer=%s&transfer_mode=%s&device_user_id=%s&device_user_auth_code=%s" + "&format=${FORMAT}";

			if ((null != device.deviceUserId) && (null != device.deviceUserAuth)) {
				httpResponse = httpClient.executePut(UrlConstant.format(str, getLocalAddress(device),
						storageType, autoTransfer, transferMode,
						device.deviceUserId, device.deviceUserAuth), true);
			}
			else {
				// Without credentials, localLogin runs first. Its boolean result does not change
				// what follows, and the PUT is sent without credential parameters either way.
				localLogin(device);
				httpResponse = httpClient.executePut(UrlConstant.format("%s/api/2.6/rest/storage_transfer/%s?auto_transfer=%s&transfer_mode=%s" + "&format=${FORMAT}",
						getLocalAddress(device), storageType, autoTransfer, transferMode), true);
			}

			if (httpResponse != null) {
				httpResponse.getAndCheckStatusWithErrorCode(CONNECTION_TYPE, "storage_transfer");
				if (httpResponse.isSuccess()) {
					json = httpResponse.getSimpleString();
					if (TextUtils.isEmpty(json)) {
						Log.w(tag, "JSON string is null!");
						return false;
					}
					if (Log.DEBUG.get()) {
						Log.d(tag, "JSON: " + json);
					}
					JSONObject jObject = new JSONObject(json);
					JSONObject object = jObject.getJSONObject("storage_transfer");
					if (object != null) {
						return "success".equalsIgnoreCase(object.getString("status"));
					}

				}
			}
		} catch (Exception e) {
			Log.d(tag, "Failed to setSecurityKey" + e.getMessage(), e);
		} finally {

			if (httpResponse != null) {
				httpResponse.release();
			}
		}
		return false;
	}

	/**
	 * Returns whether firmware auto-install is on: true only when auto_install reads "true" in any
	 * case, and false for any other value or any error.
	 */
	public boolean getFirmwareUpdate(Device device, boolean havePermission) throws ResponseException {

		if (device == null) {
			return false;
		}

		boolean skipApiVerisonCheck = true;

		WdHttpClient httpClient = null;
		WdHttpResponse httpResponse = null;
		String json = null;

		try {
			httpClient = getHttpConnector(device);
			if (httpClient == null) {
				Log.w(tag, "httpClient is NULL!!!");
				return false;
			}

			if ((null != device.deviceUserId) && (null != device.deviceUserAuth)) {
				httpResponse = httpClient.executeGet(UrlConstant.format("%s/api/2.6/rest/firmware_update_configuration?device_user_id=%s&device_user_auth_code=%s" + "&format=${FORMAT}",
						getLocalAddress(device), device.deviceUserId, device.deviceUserAuth), skipApiVerisonCheck);
			}
			else {
				httpResponse = httpClient.executeGet(UrlConstant.format("%s/api/2.6/rest/firmware_update_configuration?format=${FORMAT}&auth_username=admin&auth_password=",
						getLocalAddress(device)), skipApiVerisonCheck);
			}

			if (httpResponse != null) {
				httpResponse.getAndCheckStatusWithErrorCode(CONNECTION_TYPE, "firmware_update_configuration");
				if (httpResponse.isSuccess()) {
					json = httpResponse.getSimpleString();
					// An empty or malformed body makes the JSONObject constructor throw, and the
					// catch turns that into false.
					JSONObject jObject = new JSONObject(json);
					JSONObject object = jObject.getJSONObject("firmware_update_configuration");
					if (object == null) {
						return false;
					}
					return "true".equalsIgnoreCase(object.optString("auto_install"));
				}
			}
		} catch (Exception e) {
			Log.d(tag, "Failed to getFirmwareUpdate" + e.getMessage());
		} finally {
			if (httpResponse != null) {
				httpResponse.release();
			}
		}
		return false;
	}

	/**
	 * Turns firmware auto-install on or off. auto_install_day and auto_install_hour are always
	 * sent as 0, whichever way the flag is set.
	 */
	public boolean setFirmwareUpdate(Device device, Boolean autoInstall) throws ResponseException {

		if (device == null) {
			return false;
		}

		WdHttpClient httpClient = null;
		WdHttpResponse httpResponse = null;
		String json = null;

		try {
			httpClient = getHttpConnector(device);
			if (httpClient == null) {
				Log.w(tag, "httpClient is NULL!!!");
				return false;
			}

			if ((null != device.deviceUserId) && (null != device.deviceUserAuth)) {
				// autoInstall.toString() gives "true" or "false". A null autoInstall throws
				// NullPointerException, which the catch turns into false.
				httpResponse = httpClient.executePut(UrlConstant.format("%s/api/2.6/rest/" +
					"firmware_update_configuration?auto_install=%s&auto_install_day=0&auto_install_hour=0&device_user_id=%s&device_user_auth_code=%s" + "&format=${FORMAT}",
					getLocalAddress(device), autoInstall.toString(), device.deviceUserId, device.deviceUserAuth), true);
			}
			else {
				httpResponse = httpClient.executePut(UrlConstant.format("%s/api/2.6/rest/" +
					"firmware_update_configuration?auto_install=%s&auto_install_day=0&auto_install_hour=0" + "&format=${FORMAT}",
					getLocalAddress(device), autoInstall.toString()), true);
			}

			if (httpResponse != null) {
				httpResponse.getAndCheckStatusWithErrorCode(CONNECTION_TYPE, "firmware_update_configuration");
				if (httpResponse.isSuccess()) {
					json = httpResponse.getSimpleString();
					if (TextUtils.isEmpty(json)) {
						Log.w(tag, "JSON string is null!");
						return false;
					}
					if (Log.DEBUG.get()) {
						Log.d(tag, "JSON: " + json);
					}
					JSONObject jObject = new JSONObject(json);
					JSONObject object = jObject.getJSONObject("firmware_update_configuration");
					if (object != null) {
						// Success is an exact "success" status in any case; an absent status key
						// throws and ends in false.
						return "success".equalsIgnoreCase(object.getString("status"));
					}

				}
			}
		} catch (Exception e) {
			Log.d(tag, "Failed to setSecurityKey" + e.getMessage(), e);
		} finally {

			if (httpResponse != null) {
				httpResponse.release();
			}
		}
		return false;
	}
}
