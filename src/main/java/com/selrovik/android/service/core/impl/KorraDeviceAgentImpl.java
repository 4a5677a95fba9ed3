/*
 * Reads and changes settings on a networked device through its local REST API over HTTP: Wi-Fi
 * access points, storage auto-transfer, firmware auto-install, the device's Wi-Fi client
 * connection, and user registration. Each method gets the shared client from getHttpConnector and
 * builds a URL from the device's local base address. Most of them add the device user id and auth
 * code to the query only when both are set. Each then sends one request, checks the HTTP status,
 * and parses a JSON reply whose top-level key names the resource. Readers return parsed values, or
 * null or false on failure, while writers return true only when the reply's status field equals
 * "success" in any letter case. localLogin is the fallback when no credentials are held, and
 * getStorageTransfer and setStorageTransfer depend on it.
 */
package com.selrovik.android.service.core.impl;

import android.text.TextUtils;

import com.selrovik.android.domain.GlobalConstant;
import com.selrovik.android.domain.UrlConstant;
import com.selrovik.android.domain.model.Device;
import com.selrovik.android.domain.model.User;
import com.selrovik.android.domain.util.Log;
import com.selrovik.android.service.config.DeviceConfig;
import com.selrovik.android.service.core.ResponseException;
import com.selrovik.android.service.core.StorageTransfer;
import com.selrovik.android.service.core.WiFiAP;
import com.selrovik.android.service.http.WdHttpClient;
import com.selrovik.android.service.http.WdHttpResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds on AvatarDeviceAgentImpl and overrides localLogin and connectWiFiAccessPoint. Calls to
 * localLogin inside this class therefore reach the override below, not the parent's version.
 */
public class KorraDeviceAgentImpl extends AvatarDeviceAgentImpl {

	/**
	 * Log tag shared by every message this class writes.
	 */
	private static final String tag = Log.getTag(KorraDeviceAgentImpl.class);

	/**
	 * Returns one WiFiAP per entry of the reply's wifi_aps.wifi_ap array, or null when the client,
	 * the response or the body is missing or the status check fails. Any exception, including a
	 * JSON parse error, is wrapped in ResponseException. The login flag is not read here.
	 */
	public List<WiFiAP> getKorraWiFiInfo(DeviceConfig config, boolean login) throws ResponseException {
		if (config == null) {
			return null;
		}
		WdHttpResponse response = null;
		String url = null;
		try {
			WdHttpClient httpClient = getHttpConnector();
			if (httpClient == null) {
				Log.w(tag, "httpClient is NULL!!!");
				return null;
			}
			// Both the id and the auth code must be non-null to use the credentialed URL. If
			// either is null, the request uses the admin query form instead.
			if (config.mUserId != null && config.mUserAuth != null) {
				url = UrlConstant.format(
						"%s/api/2.6/rest/wifi_aps?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
						config.mUri, config.mUserId, config.mUserAuth);
			} else {
				url = UrlConstant.format(
						"%s/api/2.6/rest/wifi_aps?format=${FORMAT}&auth_username=admin&auth_password=", config.mUri);
			}
			response = httpClient.executeGet(url);
			if (response == null) {
				return null;
			}
			response.getAndCheckStatusWithErrorCode(CONNECTION_TYPE, "wifi_aps");
			if (!response.isSuccess()) {
				return null;
			}
			String strJson = response.getSimpleString();
			if (TextUtils.isEmpty(strJson)) {
				Log.w(tag, "JSON string is null!");
				return null;
			}
			if (Log.DEBUG.get()) {
				Log.d(tag, "JSON: " + strJson);
			}
			JSONObject jsonObjs = new JSONObject(strJson);
			// org.json's getJSONObject and getJSONArray throw when the key is absent, so a reply
			// without wifi_aps or wifi_ap ends in the catch below and is raised as
			// ResponseException.
			JSONObject jsonObj = jsonObjs.getJSONObject("wifi_aps");
			if (jsonObj == null) {
				return null;
			}
			JSONArray wifiAPs = jsonObj.getJSONArray("wifi_ap");
			if (wifiAPs == null) {
				return null;
			}
			List<WiFiAP> wifiList = new ArrayList<WiFiAP>();
			for (int i = 0; i < wifiAPs.length(); i++) {
				JSONObject wifiAP = wifiAPs.getJSONObject(i);
				if (wifiAP != null) {
					WiFiAP wap = new WiFiAP();
					// The opt getters fill gaps with defaults: a missing string field becomes ""
					// and a missing enabled flag becomes false, so a partial entry still yields a
					// WiFiAP.
					wap.setIsmBand(wifiAP.optString("ism_band"));
					wap.setEnabled(wifiAP.optBoolean("enabled"));
					wap.setSsid(wifiAP.optString("ssid"));
					wap.setSecurityMode(wifiAP.optString("security_mode"));
					wap.setSecurityKey(wifiAP.optString("security_key"));

					wifiList.add(wap);
				}
			}
			// An empty wifi_ap array gives an empty list, not null. Null is kept for the failure
			// paths above.
			return wifiList;
		} catch (Exception e) {
			throw new ResponseException(e);
		} finally {
			// Runs on every exit from the try, including the early returns, so the response is
			// released even when parsing fails.
			if (response != null) {
				response.release();
			}
		}
	}

	/**
	 * Sends every access point in wifiList as one JSON PUT and returns true only if the reply's
	 * wifi_aps.status is "success". Failures are logged and yield false, so this method does not
	 * raise ResponseException itself.
	 */
	public boolean setKorraWiFiInfo(DeviceConfig config, List<WiFiAP> wifiList) throws ResponseException {
		if (config == null) {
			return false;
		}
		String url = null;
		try {
			WdHttpClient httpClient = getHttpConnector();
			if (httpClient == null) {
				Log.w(tag, "httpClient is NULL!!!");
				return false;
			}
			if (config.mUserId != null && config.mUserAuth != null) {
				url = UrlConstant.format(
						"%s/api/2.6/rest/wifi_aps?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
						config.mUri, config.mUserId, config.mUserAuth);
			} else {
				url = UrlConstant.format(
						"%s/api/2.6/rest/wifi_aps?format=${FORMAT}&auth_username=admin&auth_password=", config.mUri);
			}
			// The body is one object keyed by each AP's ISM band. For example, APs with bands B1
			// and B2 give {"B1":{...},"B2":{...}}. Two APs with the same band leave only the later
			// one, because put replaces the earlier value.
			JSONObject jsonParam = new JSONObject();
			for (WiFiAP wap : wifiList) {
				JSONObject jsonWifiAP = new JSONObject();
				// Every AP sent is marked enabled, whatever its own enabled flag says.
				jsonWifiAP.put("enabled", true);
				String ssid = wap.getSsid();
				jsonWifiAP.put("ssid", ssid);
				String security_key = wap.getSecurityKey();
				// An empty or null key selects SECURITY_VALUE[0] and sends no security_key. Any
				// other key selects SECURITY_VALUE[1] and includes the key.
				if (TextUtils.isEmpty(security_key)) {
					jsonWifiAP.put("security_mode", GlobalConstant.SECURITY_VALUE[0]);
				} else {
					jsonWifiAP.put("security_mode", GlobalConstant.SECURITY_VALUE[1]);
					jsonWifiAP.put("security_key", wap.getSecurityKey());
				}
				jsonParam.put(wap.getIsmBand(), jsonWifiAP);
			}
			String restUrl = jsonParam.toString();
			StringEntity se = new StringEntity(restUrl, "UTF-8");
			HttpPut httpPut = new HttpPut(url);
			httpPut.setHeader("Accept", "application/json");
			httpPut.setHeader("Content-type", "application/json;charset=UTF-8");
			httpPut.setEntity(se);
			// This request bypasses WdHttpClient's executePut and goes straight to the underlying
			// Apache client. That lets it attach the JSON entity and headers, but it also means
			// the WdHttpResponse status checks used elsewhere do not apply.
			HttpResponse response = httpClient.getHttpClient().execute(httpPut);
			if (response == null) {
				return false;
			}
			int httpStatus = response.getStatusLine().getStatusCode();
			// Only an exact 200 is parsed. Any other status falls through to the final return
			// false.
			if (httpStatus == 200) {
				HttpEntity httpEntity = response.getEntity();
				if (httpEntity == null) {
					return false;
				}
				String strJson = EntityUtils.toString(httpEntity);
				if (strJson == null) {
					return false;
				}
				if (TextUtils.isEmpty(strJson)) {
					Log.w(tag, "JSON string is null!");
					return false;
				}
				if (Log.DEBUG.get()) {
					Log.d(tag, "JSON: " + strJson);
				}
				JSONObject jsonObjs = new JSONObject(strJson);
				JSONObject jsonObj = jsonObjs.getJSONObject("wifi_aps");
				if (jsonObj == null) {
					return false;
				}
				return "success".equalsIgnoreCase(jsonObj.getString("status"));
			} else if (response.getEntity() != null) {
				// Consuming the body of a non-200 reply frees the underlying connection so the
				// shared client can reuse it.
				response.getEntity().consumeContent();
			}
		} catch (Exception e) {
			// Every exception ends here, including one from a null wifiList in the loop or a reply
			// lacking wifi_aps. It is logged and the method returns false.
			Log.d(tag, "Failed to setSecurityKey" + e.getMessage(), e);
		}
		return false;
	}

	/**
	 * Returns the sdcard and usb transfer settings, in that order, or null on the soft failures.
	 * Exceptions are raised as ResponseException.
	 */
	public List<StorageTransfer> getStorageTransfer(DeviceConfig config, boolean login) throws ResponseException {
		if (config == null) {
			return null;
		}
		// With login set, a failed localLogin aborts before any request is sent. It throws rather
		// than returning null, so callers can tell a login failure apart.
		if (login) {
			if (!localLogin(config)) {
				throw new ResponseException(GlobalConstant.StatusCodeConstant.AVATAR_LOCAL_LOGIN_FAIL);
			}
		}

		WdHttpResponse response = null;
		String url = null;
		try {
			WdHttpClient httpClient = getHttpConnector();
			if (httpClient == null) {
				Log.w(tag, "httpClient is NULL!!!");
				return null;
			}

			if (config.mUserId != null && config.mUserAuth != null) {
				url = UrlConstant.format(
						"%s/api/2.6/rest/storage_transfer?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
						config.mUri, config.mUserId, config.mUserAuth);
			} else {
				// Unlike the Wi-Fi URLs, the uncredentialed form here adds no auth query
				// parameters.
				url = UrlConstant.format("%s/api/2.6/rest/storage_transfer?format=${FORMAT}", config.mUri);
			}
			response = httpClient.executeGet(url);
			if (response == null) {
				return null;
			}
			response.getAndCheckStatusWithErrorCode(CONNECTION_TYPE, "storage_transfer");
			if (!response.isSuccess()) {
				return null;
			}
			List<StorageTransfer> stList = new ArrayList<StorageTransfer>();
			String strJson = response.getSimpleString();
			if (TextUtils.isEmpty(strJson)) {
				Log.w(tag, "JSON string is null!");
				return null;
			}
			if (Log.DEBUG.get()) {
				Log.d(tag, "JSON: " + strJson);
			}
			JSONObject jsonObjs = new JSONObject(strJson);
			JSONObject jsonObj = jsonObjs.getJSONObject("storage_transfer");
			if (jsonObj == null) {
				return null;
			}
			// getJSONObject throws if sdcard or usb is missing, so the reply must hold both for a
			// list to be returned. Otherwise a ResponseException results.
			JSONObject sdcardTransfer = jsonObj.getJSONObject("sdcard");
			if (sdcardTransfer != null) {
				StorageTransfer transfer = new StorageTransfer();
				transfer.setStorageType("sdcard");
				transfer.setAutoTransfer(sdcardTransfer.optString("auto_transfer"));
				transfer.setTransferMode(sdcardTransfer.optString("transfer_mode"));
				stList.add(transfer);
			}
			JSONObject usbTransfer = jsonObj.getJSONObject("usb");
			if (usbTransfer != null) {
				StorageTransfer transfer = new StorageTransfer();
				transfer.setStorageType("usb");
				transfer.setAutoTransfer(usbTransfer.optString("auto_transfer"));
				transfer.setTransferMode(usbTransfer.optString("transfer_mode"));
				stList.add(transfer);
			}
			return stList;
		} catch (Exception e) {
			throw new ResponseException(e);
		} finally {
			if (response != null) {
				response.release();
			}
		}
	}

	/**
	 * Sends storageType in the path and autoTransfer and transferMode as query values, exactly as
	 * given. Returns true only when storage_transfer.status is "success". Exceptions are logged
	 * and turned into false.
	 */
	public boolean setStorageTransfer(DeviceConfig config, String storageType, String autoTransfer, String transferMode)
			throws ResponseException {
		if (config == null) {
			return false;
		}
		WdHttpResponse response = null;
		String url = null;
		try {
			WdHttpClient httpClient = getHttpConnector();
			if (httpClient == null) {
				Log.w(tag, "httpClient is NULL!!!");
				return false;
			}

			if (config.mUserId != null && config.mUserAuth != null) {
				url = UrlConstant
						.format("%s/api/2.6/rest/storage_transfer/%s?auto_transfer=%s&transfer_mode=%s&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
								config.mUri, storageType, autoTransfer, transferMode, config.mUserId, config.mUserAuth);
			} else {
				// Logs in first when no credentials are held. Its result is ignored, so the PUT is
				// sent whether or not the login succeeded.
				localLogin(config);
				url = UrlConstant.format(
						"%s/api/2.6/rest/storage_transfer/%s?auto_transfer=%s&transfer_mode=%s&format=${FORMAT}",
						config.mUri, storageType, autoTransfer, transferMode);
			}

			response = httpClient.executePut(url);
			if (response == null) {
				return false;
			}
			response.getAndCheckStatusWithErrorCode(CONNECTION_TYPE, "storage_transfer");
			if (!response.isSuccess()) {
				return false;
			}
			String strJson = response.getSimpleString();
			if (TextUtils.isEmpty(strJson)) {
				Log.w(tag, "JSON string is null!");
				return false;
			}
			if (Log.DEBUG.get()) {
				Log.d(tag, "JSON: " + strJson);
			}
			JSONObject jsonObjs = new JSONObject(strJson);
			JSONObject jsonObj = jsonObjs.getJSONObject("storage_transfer");
			if (jsonObj == null) {
				return false;
			}
			return "success".equalsIgnoreCase(jsonObj.getString("status"));
		} catch (Exception e) {
			Log.d(tag, "Failed to setSecurityKey" + e.getMessage(), e);
		} finally {
			if (response != null) {
				response.release();
			}
		}
		return false;
	}

	/**
	 * Returns true only when firmware_update_configuration.auto_install reads "true" in any case.
	 * Every failure also returns false, so false cannot tell "disabled" from "request failed". The
	 * login flag is not read.
	 */
	public boolean getFirmwareUpdate(DeviceConfig config, boolean login) throws ResponseException {
		if (config == null) {
			return false;
		}
		WdHttpResponse response = null;
		String url = null;
		try {
			WdHttpClient httpClient = getHttpConnector();
			if (httpClient == null) {
				Log.w(tag, "httpClient is NULL!!!");
				return false;
			}

			if (config.mUserId != null && config.mUserAuth != null) {
				url = UrlConstant
						.format("%s/api/2.6/rest/firmware_update_configuration?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
								config.mUri, config.mUserId, config.mUserAuth);
			} else {
				url = UrlConstant.format(
						"%s/api/2.6/rest/firmware_update_configuration?format=${FORMAT}&auth_username=admin&auth_password=",
						config.mUri);
			}
			response = httpClient.executeGet(url);
			if (response == null) {
				return false;
			}
			response.getAndCheckStatusWithErrorCode(CONNECTION_TYPE,
					"firmware_update_configuration");
			if (!response.isSuccess()) {
				return false;
			}
			String strJson = response.getSimpleString();

			// There is no empty-body check here. An empty or malformed body makes the JSONObject
			// constructor throw, which the catch turns into false.
			JSONObject jsonObjs = new JSONObject(strJson);
			JSONObject jsonObj = jsonObjs.getJSONObject("firmware_update_configuration");
			if (jsonObj == null) {
				return false;
			}
			return "true".equalsIgnoreCase(jsonObj.optString("auto_install"));
		} catch (Exception e) {
			Log.d(tag, "Failed to getFirmwareUpdate" + e.getMessage());
		} finally {
			if (response != null) {
				response.release();
			}
		}
		return false;
	}

	/**
	 * Turns firmware auto-install on or off and fixes the install day and hour at 0 in both URL
	 * forms. A null autoInstall throws in toString, which is caught and returns false.
	 */
	public boolean setFirmwareUpdate(DeviceConfig config, Boolean autoInstall) throws ResponseException {
		if (config == null) {
			return false;
		}
		WdHttpResponse response = null;
		String url = null;
		try {
			WdHttpClient httpClient = getHttpConnector();
			if (httpClient == null) {
				Log.w(tag, "httpClient is NULL!!!");
				return false;
			}
			if (config.mUserId != null && config.mUserAuth != null) {
				url = UrlConstant
						.format("%s/api/2.6/rest/firmware_update_configuration?auto_install=%s&auto_install_day=0&auto_install_hour=0&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
								config.mUri, autoInstall.toString(), config.mUserId, config.mUserAuth);
			} else {
				url = UrlConstant
						.format("%s/api/2.6/rest/firmware_update_configuration?auto_install=%s&auto_install_day=0&auto_install_hour=0&format=${FORMAT}",
								config.mUri, autoInstall.toString());
			}

			response = httpClient.executePut(url);
			if (response == null) {
				return false;
			}
			response.getAndCheckStatusWithErrorCode(CONNECTION_TYPE,
					"firmware_update_configuration");
			if (!response.isSuccess()) {
				return false;
			}
			String strJson = response.getSimpleString();
			if (TextUtils.isEmpty(strJson)) {
				Log.w(tag, "JSON string is null!");
				return false;
			}
			if (Log.DEBUG.get()) {
				Log.d(tag, "JSON: " + strJson);
			}
			JSONObject jsonObjs = new JSONObject(strJson);
			JSONObject jsonObj = jsonObjs.getJSONObject("firmware_update_configuration");
			if (jsonObj == null) {
				return false;
			}
			return "success".equalsIgnoreCase(jsonObj.getString("status"));
		} catch (Exception e) {
			Log.d(tag, "Failed to setSecurityKey" + e.getMessage(), e);
		} finally {
			if (response != null) {
				response.release();
			}
		}
		return false;
	}

	/**
	 * Calls local_login as admin and returns true when the status passes and the body is
	 * non-empty. The body is logged only, not parsed. A null config throws on config.mUri inside
	 * the try and yields false.
	 */
	@Override
	public boolean localLogin(DeviceConfig config) {
		WdHttpResponse response = null;
		try {
			WdHttpClient httpClient = getHttpConnector();
			if (httpClient == null) {
				Log.w(tag, "httpClient is NULL!!!");
				return false;
			}
			String url = UrlConstant.format("%s/api/1.0/rest/local_login?format=${FORMAT}&username=admin&password=",
					config.mUri);
			response = httpClient.executeGet(url);
			if (response == null) {
				return false;
			}
			response.getAndCheckStatusWithErrorCode(CONNECTION_TYPE, "local_login");
			if (!response.isSuccess()) {
				return false;
			}
			// The timestamp is stored as soon as the status passes, before the body check. A reply
			// with an empty body therefore still updates createdDate even though the method
			// returns false.
			config.createdDate = (new Date()).getTime();
			String strJson = response.getSimpleString();
			if (TextUtils.isEmpty(strJson)) {
				Log.w(tag, "JSON string is null!");
				return false;
			}
			if (Log.DEBUG.get()) {
				Log.d(tag, "JSON: " + strJson);
			}
			return true;
		} catch (Exception e) {
			Log.d(tag, "Failed to setSecurityKey" + e.getMessage(), e);
		} finally {
			if (response != null) {
				response.release();
			}
		}
		return false;
	}

	/**
	 * Asks the device to join a Wi-Fi network as a client. After a "success" reply it hands off to
	 * checkWifiConnectionAgain, which decides the result and receives isCanceled. Any other reply
	 * gives false.
	 */
	@Override
	public boolean connectWiFiAccessPoint(Device device, String security_key, String security_mode, String mac_address,
			boolean remembered, AtomicBoolean isCanceled) throws ResponseException {
		if (device == null) {
			return false;
		}
		WdHttpResponse response = null;
		try {
			WdHttpClient httpClient = getHttpConnector();
			if (httpClient == null) {
				Log.w(tag, "httpClient is NULL!!!");
				return false;
			}

			String mark = "false";
			if (remembered) {
				mark = "true";
			}
			// The literal key "remembered_network" is a marker, not a real key. It selects the
			// remembered-network request on API 2.1, which is a PUT carrying rest_method=POST.
			// That URL always includes deviceUserId and deviceUserAuth, even when they are null.
			if ("remembered_network".equalsIgnoreCase(security_key)) {
				// if the remembered network is selected
				String url = UrlConstant
						.format("%s/api/2.1/rest/current_wifi_client_connection?mac_address=%s&trusted=%s&rest_method=POST&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
								getLocalAddress(device), mac_address, mark, device.deviceUserId, device.deviceUserAuth);
				response = httpClient.executePut(url);
			} else {
				String url = null;
				if (device.deviceUserId != null && device.deviceUserAuth != null) {
					url = UrlConstant
							.format("%s/api/2.6/rest/current_wifi_client_connection?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
									getLocalAddress(device), device.deviceUserId, device.deviceUserAuth);
				} else {
					url = UrlConstant.format("%s/api/2.6/rest/current_wifi_client_connection?format=${FORMAT}",
							getLocalAddress(device));
				}
				// A new network is posted as form fields. remember_network, mac_clone_enable and
				// dhcp_enabled are fixed, while trusted carries the remembered flag as "true" or
				// "false".
				Map<String, String> params = new HashMap<String, String>();
				params.put("security_key", security_key);
				params.put("trusted", mark);
				params.put("mac_address", mac_address);
				params.put("security_mode", security_mode);
				params.put("remember_network", "true");
				params.put("mac_clone_enable", "false");
				params.put("dhcp_enabled", "true");
				response = httpClient.executePost(url, params);
			}
			if (response == null) {
				return false;
			}
			// Unlike the other methods, this status check is keyed by the device's type rather
			// than a resource name.
			response.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
			if (!response.isSuccess()) {
				return false;
			}
			String strJson = response.getSimpleString();
			if (TextUtils.isEmpty(strJson)) {
				Log.w(tag, "JSON string is null!");
				return false;
			}

			if (Log.DEBUG.get()) {
				Log.d(tag, "JSON: " + strJson);
			}
			JSONObject jsonObjs = new JSONObject(strJson);
			JSONObject jsonObj = jsonObjs.getJSONObject("current_wifi_client_connection");
			if (jsonObj == null) {
				return false;
			}
			if ("success".equalsIgnoreCase(jsonObj.getString("status"))) {
				// check wifi connection after sending success feedback
				String url = null;
				// The verification URL goes back to the 2.1 endpoint through
				// formatWithSelfPattern. It keeps the same rule of adding credentials only when
				// both are non-null.
				if (device.deviceUserId != null && device.deviceUserAuth != null) {
					url = UrlConstant
							.formatWithSelfPattern(
									"json",
									"%s/api/2.1/rest/current_wifi_client_connection?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
									getLocalAddress(device), device.deviceUserId, device.deviceUserAuth,
									"xml");
				} else {
					url = UrlConstant.formatWithSelfPattern("json",
							"%s/api/2.1/rest/current_wifi_client_connection?format=${FORMAT}",
							getLocalAddress(device), "xml");
				}
				return checkWifiConnectionAgain(device, url, isCanceled);
			}
		} catch (ResponseException e) {
			throw e;
		} catch (Exception e) {
			throw new ResponseException(712);
		} finally {
			if (response != null) {
				response.release();
			}
		}
		return false;
	}

	/**
	 * Posts the user's name, email and locale to device_registration and returns true only when
	 * its status is "success". A null config or user returns false without a request.
	 */
	public boolean registerDevice(DeviceConfig deviceConfig, User user) throws ResponseException {
		if (deviceConfig == null || user == null) {
			return false;
		}
		WdHttpResponse response = null;
		try {
			WdHttpClient httpClient = getHttpConnector();
			if (httpClient == null) {
				Log.w(tag, "httpClient is NULL!!!");
				return false;
			}

			// There is no uncredentialed branch here. The id and auth code go into the URL as they
			// are, even when null.
			String url = UrlConstant.format(
					"%s/api/2.6/rest/device_registration?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
					getLocalAddress(deviceConfig), deviceConfig.mUserId, deviceConfig.mUserAuth);
			Map<String, String> params = new HashMap<String, String>();
			// Three-letter ISO codes are sent, with the language uppercased; for example, a US
			// English locale gives country "USA" and lang "ENG". A locale without a three-letter
			// code makes the getter throw, which is reported as code 712.
			params.put("country", user.getLocale().getISO3Country());
			params.put("lang", user.getLocale().getISO3Language().toUpperCase());
			params.put("first", user.getFirstName());
			params.put("last", user.getLastName());
			params.put("email", user.getEmail());
			params.put("option", "yes");
			response = httpClient.executePost(url, params);
			if (response == null) {
				return false;
			}

			// Only isSuccess is consulted here, with no prior getAndCheckStatus call as in the
			// other methods.
			if (!response.isSuccess()) {
				return false;
			}
			String strJson = response.getSimpleString();
			if (TextUtils.isEmpty(strJson)) {
				Log.w(tag, "JSON string is null!");
				return false;
			}

			if (Log.DEBUG.get()) {
				Log.d(tag, "JSON: " + strJson);
			}
			JSONObject jsonObjs = new JSONObject(strJson);
			JSONObject jsonObj = jsonObjs.getJSONObject("device_registration");
			if (jsonObj == null) {
				return false;
			}
			return "success".equalsIgnoreCase(jsonObj.getString("status"));
		} catch (Exception e) {
			// Every failure becomes ResponseException 712, including a missing device_registration
			// key and a null locale.
			throw new ResponseException(712);
		} finally {
			if (response != null) {
				response.release();
			}
		}
	}
}
