package com.selrovik.wd2go.core.impl;

import android.text.TextUtils;
import android.util.Base64;

import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.UrlConstant;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.core.AvatarDeviceAgent;
import com.selrovik.wd2go.http.WdHttpClient;
import com.selrovik.wd2go.http.WdHttpResponse;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.StorageUsage;
import com.selrovik.wd2go.service.ScanDeviceService;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

/**
 * Device agent for Avatar devices. It reaches the device's local REST API (2.0 and 2.1) at its
 * local address and passes the device user id and auth code as query parameters. The wireless
 * calls go through the wireless HTTP connector.
 */
public class AvatarDeviceAgentImpl extends Orion35GDeviceAgentImpl implements
        AvatarDeviceAgent {

    private static final String tag = Log.getTag(AvatarDeviceAgentImpl.class);

    private static int INTERVAL = 15000;

    private static final int TRY_TIME = 4;

    private final String DEFAULT_TIMEZONE = "US/Pacific";

    private final String NONE = "none";

    public AvatarDeviceAgentImpl() {
        super();
    }

    public AvatarDeviceAgentImpl(WdFilesApplication application) {
        super(application);
    }

    /**
     * Returns null when the device is null, there is no connectivity, the body is empty or the
     * status is not a success. Malformed JSON, or a missing "storage_usage" object or size field,
     * ends in a ResponseException.
     */
    @Override
    public StorageUsage getStorageUsage(final Device device)
            throws ResponseException {
        if (device == null) {
            return null;
        }
        if (mNetworkManager.hasConnectivity()) {
            boolean isSuccessful = false;
            int retryCount = 0;
            // Runs at most twice. A second pass happens only after an IOException led to a new
            // local address being found. A normal result returns from inside the loop.
            do {
                WdHttpResponse wdHttpResponse = null;
                try {
                    wdHttpResponse = new RetryTask(device) {

                        @Override
                        public WdHttpResponse doExecute(WdHttpClient httpClient,
                                Device device, String cookie,
                                boolean addLSauth) throws IOException {
                            String uri = null;
                            // The request URI is built only when both the device user id and the
                            // auth code are present.
                            if (device.deviceUserId != null && device.deviceUserAuth != null) {
                                // Avatar devices are reached at their local address. Any other
                                // device uses the base passed in as cookie.
                                uri = UrlConstant
                                        .format(
                                                "%s/api/2.0/rest/storage_usage?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                                                device.isAvatarDevice() ? getLocalAddress(device) : cookie,
                                                device.deviceUserId, device.deviceUserAuth);
                            }

                            return httpClient.executeGet(uri, addLSauth);
                        }
                    }.execute();
                    if (wdHttpResponse == null) {
                        return null;
                    }
                    wdHttpResponse.getAndCheckStatusCode(2, device.deviceType);
                    if (wdHttpResponse.isSuccess()) {
                        String entity = wdHttpResponse.getSimpleString();
                        if (TextUtils.isEmpty(entity)) {
                            Log.w(tag, "JSON string is null!");
                            return null;
                        }
                        if (Log.DEBUG.get()) {
                            Log.d(tag, "JSON: " + entity);
                        }
                        // JSONObject.getJSONObject and getLong throw JSONException on a missing
                        // key. The outer catch turns that into a ResponseException.
                        JSONObject jsonObject = new JSONObject(entity);
                        JSONObject storageJson = jsonObject
                                .getJSONObject("storage_usage");
                        if (storageJson != null) {
                            StorageUsage storageUsage = new StorageUsage();
                            storageUsage.setTotalSize(storageJson
                                    .getLong("size"));
                            storageUsage.setUsageSize(storageJson
                                    .getLong("usage"));
                            storageUsage.setPhotosSize(storageJson
                                    .getLong("photos"));
                            storageUsage.setMusicSize(storageJson
                                    .getLong("music"));
                            storageUsage.setVideoSize(storageJson
                                    .getLong("video"));
                            storageUsage.setOtherSize(storageJson
                                    .getLong("other"));
                            return storageUsage;

                        }
                    } else {
                        return null;
                    }
                } catch (IOException e) {
                    // The device may have a new address: look it up and retry once
                    boolean updated = false;
                    ScanDeviceService service = null;
                    try {
                        service = ScanDeviceService.getInstance();
                        if (service != null) {
                            service.openDmc(mWdFilesApplication);
                        }
                        // Polls for a new address up to four times, sleeping 5000 ms before each
                        // check. That can block for about 20 seconds before giving up.
                        int retryGetDD = 0;
                        while (retryGetDD <= 3) {
                            Thread.sleep(5000);
                            retryGetDD++;
                            String addr = service.getAvatarNewIPAddress(device.localUUID);
                            if (addr != null) {
                                device.localAddress = addr;
                                mWdFilesApplication.getWdFileManager().updateDevice(
                                        device);
                                updated = true;
                                break;
                            }
                        }
                    } catch (Exception ee) {
                        // Any failure during the lookup, including an interrupted sleep, is
                        // rethrown wrapping the original IOException, not the lookup error.
                        Log.i(tag, ee.getMessage());
                        throw new ResponseException(e);
                    } finally {
                        // The DMC opened above is closed whether or not an address was found.
                        if (service != null) {
                            service.closeDmc();
                        }
                    }
                    // If no new address was found, the request is not retried and null is
                    // returned.
                    if (!updated) {
                        return null;
                    }
                    // Lets the do-while run one more pass against the updated local address.
                    isSuccessful = true;
                } catch (Exception e) {
                    throw new ResponseException(e);
                } finally {
                    // Releases the response on every exit path, including the early returns inside
                    // the try.
                    if (wdHttpResponse != null) {
                        wdHttpResponse.release();
                        wdHttpResponse = null;
                    }
                }
            } while (++retryCount < 2 && isSuccessful);
        }
        return null;
    }

    /**
     * Returns a two-element list, [ssid, security_mode], read from "wifi_ap". Null means no
     * device, no connectivity, no client, an empty body or a non-success status. Parse and I/O
     * errors are thrown as ResponseException, unlike the setters below, which return false.
     */
    @Override
    public List<String> getAvatarSSIDInfo(Device device, boolean isLogin) throws ResponseException {
        if (device == null) {
            return null;
        }
        if (!mNetworkManager.hasConnectivity()) {
            return null;
        }

        // With isLogin a local login must succeed first. If it fails, the call stops with
        // ResponseException(714) before any request is made.
        if (isLogin) {
            if (!localLogin(device)) {
                throw new ResponseException(714);
            }
        }

        WdHttpResponse wdHttpResponse = null;
        try {
            WdHttpClient wifiHttpClient = getWirelessHttpConnector();
            if (wifiHttpClient == null) {
                Log.w(tag, "httpClient is NULL!!!");
                return null;
            }
            String uri = UrlConstant.format(
                    "%s/api/2.1/rest/wifi_ap?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                    getLocalAddress(device), device.deviceUserId, device.deviceUserAuth);
            // After a local login the request carries no device user id or auth code.
            if (isLogin) {
                uri = UrlConstant.format(
                        "%s/api/2.1/rest/wifi_ap?format=${FORMAT}",
                        getLocalAddress(device));
            }
            wdHttpResponse = wifiHttpClient.executeGet(uri, true);
            if (wdHttpResponse == null) {
                return null;
            }
            wdHttpResponse.getAndCheckStatusCode(2, device.deviceType);
            if (wdHttpResponse.isSuccess()) {
                String entity = wdHttpResponse.getSimpleString();
                if (TextUtils.isEmpty(entity)) {
                    Log.w(tag, "JSON string is null!");
                    return null;
                } else {
                    if (Log.DEBUG.get()) {
                        Log.d(tag, "JSON: " + entity);
                    }
                    JSONObject jsonObject = new JSONObject(entity);
                    JSONObject ssidObject = jsonObject.getJSONObject("wifi_ap");
                    if (ssidObject != null) {
                        String ssid = ssidObject.getString("ssid");
                        String securityModel = ssidObject.getString("security_mode");
                        // Callers read this list by position: index 0 is the SSID, index 1 is the
                        // security mode.
                        List<String> list = new ArrayList<String>();
                        list.add(ssid);
                        list.add(securityModel);
                        return list;
                    }
                }
            } else {
                return null;
            }
        } catch (Exception e) {
            throw new ResponseException(e);
        } finally {
            if (wdHttpResponse != null) {
                wdHttpResponse.release();
                wdHttpResponse = null;
            }
        }
        return null;
    }

    /**
     * Every failure, including a null argument to URLEncoder or a JSON error, is logged and
     * reported as false, never thrown. True only when "wifi_ap.status" equals "success", ignoring
     * case.
     */
    @Override
    public boolean setSecurityInfo(Device device,
            String ssid,
            String networkKey,
            String securityMode)
                throws ResponseException {
        if (device == null) {
            return false;
        }
        if (!mNetworkManager.hasConnectivity()) {
            return false;
        }
        WdHttpResponse wdHttpResponse = null;
        try {
            WdHttpClient wifiHttpClient = getWirelessHttpConnector();
            if (wifiHttpClient == null) {
                Log.w(tag, "httpClient is NULL!!!");
                return false;
            }

            // Maps the caller's security type to the device value, ignoring case. SECURITY_TYPE[1]
            // and [2] map to SECURITY_VALUE[1] and [2]. Anything else, including null, falls back
            // to SECURITY_VALUE[0].
            String securityMode2 = GlobalConstant.SECURITY_VALUE[0];
            if (securityMode != null && securityMode.equalsIgnoreCase(GlobalConstant.SECURITY_TYPE[1])) {
                securityMode2 = GlobalConstant.SECURITY_VALUE[1];
            } else if (securityMode != null && securityMode.equalsIgnoreCase(GlobalConstant.SECURITY_TYPE[2])) {
                securityMode2 = GlobalConstant.SECURITY_VALUE[2];
            }

            String url = null;
            if (device.deviceUserId != null && device.deviceUserAuth != null) {
                // With credentials, an empty key under a non-default mode sends only the SSID,
                // leaving the key and mode unchanged in the request. Otherwise the key, SSID and
                // mode are all sent.
                if (StringUtils.isEmpty(networkKey) && !GlobalConstant.SECURITY_VALUE[0].equals(securityMode2)) {
                    url = UrlConstant.format(
                            "%s/api/2.1/rest/wifi_ap?ssid=%s&enabled=true&broadcast=true&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                            getLocalAddress(device), URLEncoder.encode(ssid, "UTF-8"), device.deviceUserId, device.deviceUserAuth);

                } else {
                    url = UrlConstant.format(
                            "%s/api/2.1/rest/wifi_ap?security_key=%s&ssid=%s&enabled=true&broadcast=true&security_mode=%s&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                            getLocalAddress(device), URLEncoder.encode(networkKey, "UTF-8"), URLEncoder.encode(ssid, "UTF-8"),
                            URLEncoder.encode(securityMode2, "UTF-8"), device.deviceUserId, device.deviceUserAuth);
                }
            } else {
                // Without a device user id and auth code, the URL has no credential parameters.
                url = UrlConstant.format(
                        "%s/api/2.1/rest/wifi_ap?security_key=%s&ssid=%s&enabled=true&broadcast=true&security_mode=%s&format=${FORMAT}",
                        getLocalAddress(device), URLEncoder.encode(networkKey, "UTF-8"), URLEncoder.encode(ssid, "UTF-8"), URLEncoder.encode(securityMode2, "UTF-8"),
                        device.deviceUserId, device.deviceUserAuth);

            }


            wdHttpResponse = wifiHttpClient.executePut(url, true);
            if (wdHttpResponse == null) {
                return false;
            }
            wdHttpResponse.getAndCheckStatusCode(2, device.deviceType);
            if (wdHttpResponse.isSuccess()) {
                String entity = wdHttpResponse.getSimpleString();
                if (TextUtils.isEmpty(entity)) {
                    Log.w(tag, "JSON string is null!");
                    return false;
                } else {
                    if (Log.DEBUG.get()) {
                        Log.d(tag, "JSON: " + entity);
                    }
                    JSONObject jsonObject = new JSONObject(entity);
                    JSONObject ssidObject = jsonObject.getJSONObject("wifi_ap");
                    if (ssidObject != null) {
                        String status = ssidObject.getString("status");
                        if ("success".equalsIgnoreCase(status)) {
                            return true;
                        }
                    }
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            Log.d(tag, "Failed to setSecurityKey" + e.getMessage());
            return false;
        } finally {
            if (wdHttpResponse != null) {
                wdHttpResponse.release();
                wdHttpResponse = null;
            }
        }
        return false;
    }

    /**
     * Sets the password for userName as an admin user. An empty or null password is sent as an
     * empty new_password. True only when "users.status" equals "success", ignoring case.
     */
    @Override
    public boolean setAvatarUserPassword(Device device,
            String userName,
            String password)
                throws ResponseException {
        if (device == null) {
            return false;
        }
        if (!mNetworkManager.hasConnectivity()) {
            return false;
        }
        WdHttpResponse wdHttpResponse = null;
        try {
            WdHttpClient wifiHttpClient = getWirelessHttpConnector();
            if (wifiHttpClient == null) {
                Log.w(tag, "httpClient is NULL!!!");
                return false;
            }

            String userPassword = "";
            // Base64-encode the password and drop the trailing newline
            if (!StringUtils.isEmpty(password)) {
                byte[] entryo = password.getBytes();
                byte[] enBytes = Base64.encode(entryo, Base64.DEFAULT);
                String temp = new String(enBytes);
                // Base64.DEFAULT ends its output with a newline, which is cut off here. The result
                // is then URL-encoded, since Base64 can contain '+', '/' and '='. For example,
                // "abc" encodes to "YWJj\n" and is sent as "YWJj".
                userPassword = URLEncoder.encode(temp.substring(0, temp.length()-1), "UTF-8");
            }

            // The same encoded name is sent as both username and user_id.
            String encodedUserName = userName == null ? null : URLEncoder.encode(userName, "UTF-8");

            String url = UrlConstant.format(
                    "%s/api/2.1/rest/users?new_password=%s&is_admin=true&username=%s&user_id=%s&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                    getLocalAddress(device), userPassword, encodedUserName, encodedUserName, device.deviceUserId, device.deviceUserAuth);
            wdHttpResponse = wifiHttpClient.executePut(url, true);
            if (wdHttpResponse == null) {
                return false;
            }
            wdHttpResponse.getAndCheckStatusCode(2, device.deviceType);
            if (wdHttpResponse.isSuccess()) {
                String entity = wdHttpResponse.getSimpleString();
                if (TextUtils.isEmpty(entity)) {
                    Log.w(tag, "JSON string is null!");
                    return false;
                } else {
                    if (Log.DEBUG.get()) {
                        Log.d(tag, "JSON: " + entity);
                    }
                    JSONObject jsonObject = new JSONObject(entity);
                    JSONObject ssidObject = jsonObject.getJSONObject("users");
                    if (ssidObject != null) {
                        String status = ssidObject.getString("status");
                        if ("success".equalsIgnoreCase(status)) {
                            return true;
                        }
                    }
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            Log.d(tag, "Failed to setAvatarUserPassword(" + e.getMessage());
            return false;
        } finally {
            if (wdHttpResponse != null) {
                wdHttpResponse.release();
                wdHttpResponse = null;
            }
        }
        return false;
    }

    /**
     * Returns the device's "enable_media_server" flag. False also stands for every failure, so a
     * disabled server cannot be told apart from a failed request.
     */
    @Override
    public boolean getMediaServerConfiguration(Device device)
                throws ResponseException {
        if (device == null) {
            return false;
        }
        if (!mNetworkManager.hasConnectivity()) {
            return false;
        }
        WdHttpResponse wdHttpResponse = null;
        try {
            WdHttpClient wifiHttpClient = getWirelessHttpConnector();
            if (wifiHttpClient == null) {
                Log.w(tag, "httpClient is NULL!!!");
                return false;
            }

            String url = UrlConstant.format(
                    "%s/api/2.1/rest/media_server_configuration?&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                    getLocalAddress(device), device.deviceUserId, device.deviceUserAuth);

            wdHttpResponse = wifiHttpClient.executeGet(url, true);
            if (wdHttpResponse == null) {
                return false;
            }
            wdHttpResponse.getAndCheckStatusCode(2, device.deviceType);
            if (wdHttpResponse.isSuccess()) {
                String entity = wdHttpResponse.getSimpleString();
                if (TextUtils.isEmpty(entity)) {
                    Log.w(tag, "JSON string is null!");
                    return false;
                } else {
                    if (Log.DEBUG.get()) {
                        Log.d(tag, "JSON: " + entity);
                    }
                    JSONObject jsonObject = new JSONObject(entity);
                    JSONObject ssidObject = jsonObject.getJSONObject("media_server_configuration");
                    if (ssidObject != null) {
                        boolean isEnabled = ssidObject.getBoolean("enable_media_server");
                        return isEnabled;
                    }
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            Log.d(tag, "Failed to getMediaServerConfiguration " + e.getMessage());
            return false;
        } finally {
            if (wdHttpResponse != null) {
                wdHttpResponse.release();
                wdHttpResponse = null;
            }
        }
        return false;
    }

    /**
     * Sends enable as "true" or "false". True only when "media_server_configuration.status" equals
     * "success", ignoring case. Every failure is reported as false.
     */
    @Override
    public boolean setMediaServerConfiguration(Device device, boolean enable)
                throws ResponseException {
        if (device == null) {
            return false;
        }
        if (!mNetworkManager.hasConnectivity()) {
            return false;
        }
        WdHttpResponse wdHttpResponse = null;
        try {
            WdHttpClient wifiHttpClient = getWirelessHttpConnector();
            if (wifiHttpClient == null) {
                Log.w(tag, "httpClient is NULL!!!");
                return false;
            }
            //=> PUT /api/2.1/rest/media_server_configuration?enable_media_server=true
            String url = UrlConstant.format(
                    "%s/api/2.1/rest/media_server_configuration?enable_media_server=%s&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                    getLocalAddress(device), Boolean.valueOf(enable), device.deviceUserId, device.deviceUserAuth);

            wdHttpResponse = wifiHttpClient.executePut(url, true);
            if (wdHttpResponse == null) {
                return false;
            }
            wdHttpResponse.getAndCheckStatusCode(2, device.deviceType);
            if (wdHttpResponse.isSuccess()) {
                String entity = wdHttpResponse.getSimpleString();
                if (TextUtils.isEmpty(entity)) {
                    Log.w(tag, "JSON string is null!");
                    return false;
                } else {
                    if (Log.DEBUG.get()) {
                        Log.d(tag, "JSON: " + entity);
                    }
                    JSONObject jsonObject = new JSONObject(entity);
                    JSONObject ssidObject = jsonObject.getJSONObject("media_server_configuration");
                    if (ssidObject != null) {
                        String status = ssidObject.getString("status");
                        if ("success".equalsIgnoreCase(status)) {
                            return true;
                        }
                    }
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            Log.d(tag, "Failed to setMediaServerConfiguration" + e.getMessage());
            return false;
        } finally {
            if (wdHttpResponse != null) {
                wdHttpResponse.release();
                wdHttpResponse = null;
            }
        }
        return false;
    }

}
