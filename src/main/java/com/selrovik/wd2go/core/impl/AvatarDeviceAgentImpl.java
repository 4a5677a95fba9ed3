/*
 * Talks to a storage device over its local REST API, mostly one HTTP exchange per public method.
 * It covers storage and media statistics, the device's own access point, its Wi-Fi client
 * connections, date and time, language, EULA, firmware, power, FTP, drive lock and SD-card import
 * jobs. Most methods follow the same path: check the device and connectivity, get the wireless
 * HTTP client, build a URL from the device's local address and its user id and auth code, send the
 * request, check the status, parse one named JSON object and release the response in finally.
 * Several calls first pass through localLogin, which caches a successful login in the Device for
 * an hour. Wi-Fi joins and import jobs are followed by blocking polling loops that sleep between
 * requests.
 */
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
import android.util.Xml;
import com.selrovik.wd2go.model.FirmwareInfo;
import com.selrovik.wd2go.model.MediaServerDatabase;
import java.io.BufferedInputStream;
import java.io.InputStream;
import org.json.JSONArray;
import org.xmlpull.v1.XmlPullParser;
import com.selrovik.wd2go.model.AvatarDateTime;
import com.selrovik.wd2go.model.WiFiClientAccessPoint;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;
import com.selrovik.wd2go.OrionDeviceResponseException;
import com.selrovik.wd2go.core.WdProgressBarListener;
import com.selrovik.wd2go.model.WdActivity;
import java.net.SocketException;
import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import java.net.HttpURLConnection;

/**
 * Device agent that inherits CONNECTION_TYPE, mNetworkManager, mWdFilesApplication, RetryTask,
 * updateTimeout and the HTTP connector getters from Orion35GDeviceAgentImpl, and implements the
 * AvatarDeviceAgent operations on top of them. Its own fields hold fixed values. State that lasts
 * between calls lives in the Device passed in, mainly localAddress and createdDate, and in the
 * inherited HTTP settings that updateTimeout changes.
 */
public class AvatarDeviceAgentImpl extends Orion35GDeviceAgentImpl implements
        AvatarDeviceAgent {

    private static final String tag = Log.getTag(AvatarDeviceAgentImpl.class);

    /**
     * Milliseconds checkWifiConnectionAgain waits before each status poll, also used as that
     * poll's connect and socket timeout. With four polls the sleeping alone adds up to about a
     * minute.
     */
    private static int INTERVAL = 15000;

    private static final int TRY_TIME = 4;

    /**
     * Fallback zone that setAvatarDateTime sends when the supplied AvatarDateTime has no zone
     * name. It is URL-encoded before use, so its slash travels as %2F.
     */
    private final String DEFAULT_TIMEZONE = "US/Pacific";

    private final String NONE = "none";

    public AvatarDeviceAgentImpl() {
        super();
    }

    public AvatarDeviceAgentImpl(WdFilesApplication application) {
        super(application);
    }

    /**
     * Fetches total, used and per-category byte counts from storage_usage. Returns null for a null
     * device, no connectivity, an empty or unsuccessful reply, or an IOException after which no
     * new address turns up. Other failures, JSON errors included, are wrapped in
     * ResponseException. An IOException sets off an address rediscovery and, when that succeeds,
     * one more pass.
     */
    @Override
    public StorageUsage getStorageUsage(final Device device)
            throws ResponseException {
        if (device == null) {
            return null;
        }
        // With no connectivity the whole loop is skipped and the null at the end is returned.
        if (mNetworkManager.hasConnectivity()) {
            boolean isSuccessful = false;
            int retryCount = 0;
            // A pass repeats only when the one before it ended in an IOException and a new address
            // was stored. retryCount caps the loop at two passes: the first ++retryCount gives 1,
            // which is below 2, so it repeats; the second gives 2 and stops.
            do {
                WdHttpResponse wdHttpResponse = null;
                try {
                    // RetryTask supplies the client, a base string and a flag. Avatar devices
                    // replace that string with getLocalAddress, and without both credentials the
                    // URI stays null.
                    wdHttpResponse = new RetryTask(device) {

                        @Override
                        public WdHttpResponse doExecute(WdHttpClient httpClient,
                                Device device, String cookie,
                                boolean addLSauth) throws IOException {
                            String uri = null;
                            if (device.deviceUserId != null && device.deviceUserAuth != null) {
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
                    // The status is run through getAndCheckStatusCode before isSuccess is read,
                    // the same order most requests in this class use.
                    wdHttpResponse.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
                    if (wdHttpResponse.isSuccess()) {
                        String entity = wdHttpResponse.getSimpleString();
                        if (TextUtils.isEmpty(entity)) {
                            Log.w(tag, "JSON string is null!");
                            return null;
                        }
                        if (Log.DEBUG.get()) {
                            Log.d(tag, "JSON: " + entity);
                        }
                        JSONObject jsonObject = new JSONObject(entity);
                        // org.json's getJSONObject and getLong throw JSONException for a missing
                        // key. A reply without storage_usage or any one of its six sizes therefore
                        // ends in the generic catch as ResponseException, not as a null return.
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
                    // The discovery service is opened before the lookups and closed in the inner
                    // finally whether or not an address is found.
                    ScanDeviceService service = null;
                    try {
                        service = ScanDeviceService.getInstance();
                        if (service != null) {
                            service.openDmc(mWdFilesApplication);
                        }
                        int retryGetDD = 0;
                        // Up to four lookups, each preceded by a 5-second sleep. A device that
                        // never reappears costs about 20 seconds before null is returned.
                        while (retryGetDD <= 3) {
                            Thread.sleep(5000);
                            retryGetDD++;
                            String addr = service.getAvatarNewIPAddress(device.localUUID);
                            if (addr != null) {
                                // The new address is written into the Device and persisted through
                                // the file manager, so the repeated pass picks it up through
                                // getLocalAddress, as do later calls.
                                device.localAddress = addr;
                                mWdFilesApplication.getWdFileManager().updateDevice(
                                        device);
                                updated = true;
                                break;
                            }
                        }
                    } catch (Exception ee) {
                        Log.i(tag, ee.getMessage());
                        // Any failure during rediscovery, an interrupted sleep included, is
                        // reported with the earlier IOException as its cause rather than the
                        // rediscovery error.
                        throw new ResponseException(e);
                    } finally {
                        if (service != null) {
                            service.closeDmc();
                        }
                    }
                    if (!updated) {
                        return null;
                    }
                    // Setting this flag is the only thing that lets the do-while run another pass.
                    isSuccessful = true;
                } catch (Exception e) {
                    throw new ResponseException(e);
                } finally {
                    // Releasing here covers every exit from the try, the early returns included.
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
     * Reads the name and security mode of the device's own access point and returns them as a
     * two-element list, ssid at index 0 and security_mode at index 1. With isLogin true it calls
     * localLogin first, throws ResponseException with AVATAR_LOCAL_LOGIN_FAIL if that fails, and
     * then queries without user credentials. Otherwise it sends the device user id and auth code.
     * Missing JSON keys and network errors become ResponseException; an empty or unsuccessful
     * reply gives null.
     */
    @Override
    public List<String> getAvatarSSIDInfo(Device device, boolean isLogin) throws ResponseException {
        if (device == null) {
            return null;
        }
        if (!mNetworkManager.hasConnectivity()) {
            return null;
        }

        if (isLogin) {
            if (!localLogin(device)) {
                throw new ResponseException(GlobalConstant.StatusCodeConstant.AVATAR_LOCAL_LOGIN_FAIL);
            }
        }

        WdHttpResponse wdHttpResponse = null;
        try {
            // This wireless connector is the client used by most local-address requests here. A
            // null client counts as a soft failure and gives null, not an exception.
            WdHttpClient wifiHttpClient = getWirelessHttpConnector();
            if (wifiHttpClient == null) {
                Log.w(tag, "httpClient is NULL!!!");
                return null;
            }
            String uri = UrlConstant.format(
                    "%s/api/2.1/rest/wifi_ap?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                    getLocalAddress(device), device.deviceUserId, device.deviceUserAuth);
            if (isLogin) {
                // The logged-in form drops device_user_id and device_user_auth_code and relies on
                // the localLogin done above.
                uri = UrlConstant.format(
                        "%s/api/2.1/rest/wifi_ap?format=${FORMAT}",
                        getLocalAddress(device));
            }
            wdHttpResponse = wifiHttpClient.executeGet(uri, true);
            if (wdHttpResponse == null) {
                return null;
            }
            wdHttpResponse.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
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
     * Changes the SSID and security settings of the device's access point with a PUT to wifi_ap.
     * Returns true only when the HTTP call succeeds and wifi_ap.status is success. Every failure,
     * exceptions included, gives false.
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

            // Maps the caller's mode name to the device's value by position. A case-insensitive
            // match with SECURITY_TYPE[1] or [2] selects SECURITY_VALUE[1] or [2]; anything else,
            // null included, falls back to SECURITY_VALUE[0].
            String securityValue = GlobalConstant.SECURITY_VALUE[0];
            if (securityMode != null && securityMode.equalsIgnoreCase(GlobalConstant.SECURITY_TYPE[1])) {
                securityValue = GlobalConstant.SECURITY_VALUE[1];
            } else if (securityMode != null && securityMode.equalsIgnoreCase(GlobalConstant.SECURITY_TYPE[2])) {
                securityValue = GlobalConstant.SECURITY_VALUE[2];
            }

            String url = null;
            if (device.deviceUserId != null && device.deviceUserAuth != null) {
                // With credentials, an empty key combined with a non-default security value sends
                // only the SSID and leaves out security_key and security_mode. An empty key with
                // the default value still takes the full form below.
                if (StringUtils.isEmpty(networkKey) && !GlobalConstant.SECURITY_VALUE[0].equals(securityValue)) {
                    url = UrlConstant.format(
                            "%s/api/2.1/rest/wifi_ap?ssid=%s&enabled=true&broadcast=true&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                            getLocalAddress(device), URLEncoder.encode(ssid, "UTF-8"), device.deviceUserId, device.deviceUserAuth);

                } else {
                    // URLEncoder.encode throws NullPointerException for a null key or SSID, and
                    // the catch below turns that into false.
                    url = UrlConstant.format(
                            "%s/api/2.1/rest/wifi_ap?security_key=%s&ssid=%s&enabled=true&broadcast=true&security_mode=%s&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                            getLocalAddress(device), URLEncoder.encode(networkKey, "UTF-8"), URLEncoder.encode(ssid, "UTF-8"),
                            URLEncoder.encode(securityValue, "UTF-8"), device.deviceUserId, device.deviceUserAuth);
                }
            } else {
                // Without stored credentials the request carries no user parameters but always
                // includes the key and the mode.
                url = UrlConstant.format(
                        "%s/api/2.1/rest/wifi_ap?security_key=%s&ssid=%s&enabled=true&broadcast=true&security_mode=%s&format=${FORMAT}",
                        getLocalAddress(device), URLEncoder.encode(networkKey, "UTF-8"), URLEncoder.encode(ssid, "UTF-8"), URLEncoder.encode(securityValue, "UTF-8"),
                        device.deviceUserId, device.deviceUserAuth);

            }


            wdHttpResponse = wifiHttpClient.executePut(url, true);
            if (wdHttpResponse == null) {
                return false;
            }
            wdHttpResponse.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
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
                        // The status comparison ignores case. Any other status, or a missing one,
                        // ends in false.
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
     * Sets a new password for the named user through the users endpoint, sending is_admin=true
     * with it. Returns true only when users.status is success. The user name fills both the
     * username and the user_id parameters, and every failure gives false.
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

            // A null or empty password is sent as an empty new_password value.
            String userPassword = "";
            // Base64-encode the password and drop the trailing newline
            if (!StringUtils.isEmpty(password)) {
                // getBytes uses the platform default charset, which is UTF-8 on Android.
                byte[] entryo = password.getBytes();
                // Base64.DEFAULT ends its output with a newline, which the substring removes
                // before URL encoding. For example the bytes of abc encode to YWJj plus a newline
                // and are sent as YWJj; any = padding is then URL-encoded as %3D.
                byte[] enBytes = Base64.encode(entryo, Base64.DEFAULT);
                String temp = new String(enBytes);
                userPassword = URLEncoder.encode(temp.substring(0, temp.length()-1), "UTF-8");
            }

            // A null user name stays null rather than making URLEncoder throw.
            String encodedUserName = userName == null ? null : URLEncoder.encode(userName, "UTF-8");

            String url = UrlConstant.format(
                    "%s/api/2.1/rest/users?new_password=%s&is_admin=true&username=%s&user_id=%s&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                    getLocalAddress(device), userPassword, encodedUserName, encodedUserName, device.deviceUserId, device.deviceUserAuth);
            wdHttpResponse = wifiHttpClient.executePut(url, true);
            if (wdHttpResponse == null) {
                return false;
            }
            wdHttpResponse.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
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
     * Returns the enable_media_server flag from media_server_configuration. False is also the
     * result of every failure, so a disabled server and an unreachable device look the same to the
     * caller.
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
            wdHttpResponse.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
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
                        // getBoolean accepts a JSON boolean or the text true or false in any case.
                        // Any other value throws and ends in the catch as false.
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
     * Turns the media server on or off and returns true when media_server_configuration.status is
     * success. Every failure, exceptions included, gives false.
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
            wdHttpResponse.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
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


    /**
     * Builds a MediaServerDatabase from two requests: media_server_database for the version, last
     * update time and scan state, then mediacrawler_status through getMediaSizes for the
     * per-category counts. Returns null for no device, no connectivity, or a failed, empty or
     * unparseable first reply. A failure in the second request only leaves the counts unset.
     */
    @Override
    public MediaServerDatabase getMediaServerDatabase(Device device)
            throws ResponseException {
        MediaServerDatabase mediaServerDatabase = null;

        if (device == null) {
            return mediaServerDatabase;
        }

        if (!mNetworkManager.hasConnectivity()) {
            return mediaServerDatabase;
        }

        WdHttpClient httpClient = null;
        WdHttpResponse httpResponse = null;
        try {
            httpClient = getWirelessHttpConnector();
            if (httpClient == null) {
                Log.w(tag, "httpClient is NULL!!!");
                return mediaServerDatabase;
            }

            String baseAddress = getLocalAddress(device);
            String url = UrlConstant.format(
                    "%s/api/2.1/rest/media_server_database?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                    baseAddress, device.deviceUserId, device.deviceUserAuth);
            httpResponse = httpClient.executeGet(url, true);
            if (httpResponse == null) {
                return mediaServerDatabase;
            }

            httpResponse.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
            if (!httpResponse.isSuccess()) {
                return mediaServerDatabase;
            }

            String jsonStr = httpResponse.getSimpleString();
            if (TextUtils.isEmpty(jsonStr)) {
                Log.w(tag, "JSON string is null!");
                return mediaServerDatabase;
            }

            if (Log.DEBUG.get()) {
                Log.d(tag, "JSON: " + jsonStr);
            }

            JSONObject mediaServer = new JSONObject(jsonStr)
                    .getJSONObject("media_server_database");
            if (mediaServer == null) {
                return mediaServerDatabase;
            }

            mediaServerDatabase = new MediaServerDatabase();

            // Save server version
            mediaServerDatabase.setVersion(mediaServer.getString("version"));

            // Save update time
            String timeStr = mediaServer.getString("time_db_update");
            // time_db_update arrives as text. A blank value becomes 0, and a non-numeric one
            // throws NumberFormatException, which makes the whole result null.
            if (timeStr != null && !timeStr.trim().isEmpty()) {
                mediaServerDatabase.setTime(Long.parseLong(timeStr));
            } else {
                mediaServerDatabase.setTime(0);
            }

            // Save update flag
            String scanningStr = mediaServer.getString("scan_in_progress");
            // Boolean.parseBoolean is true only for true in any case, so values such as 1 or yes
            // read as not scanning.
            if (scanningStr != null && !scanningStr.trim().isEmpty()) {
                mediaServerDatabase.setScanning(Boolean.parseBoolean(scanningStr));
            } else {
                mediaServerDatabase.setScanning(false);
            }

            // Save number of photos, musics and videos.
            getMediaSizes(device, mediaServerDatabase);
        } catch (Exception ex) {
            Log.d(tag, "Failed to getMediaServerDatabase" + ex.getMessage());
            // Clearing the result in the catch means a partly filled object is not returned after
            // an exception.
            mediaServerDatabase = null;
        } finally {
            if (httpResponse != null) {
                httpResponse.release();
            }
        }

        return mediaServerDatabase;
    }

    /**
     * Fills the photo, music and video totals of an existing MediaServerDatabase from
     * mediacrawler_status. It returns nothing and logs every exception, so the caller's object
     * keeps whatever counts it already had.
     */
    private void getMediaSizes(Device device, MediaServerDatabase mediaServerDatabase)
            throws ResponseException {

        if (device == null) {
            return;
        }

        if (!mNetworkManager.hasConnectivity()) {
            return;
        }

        WdHttpClient httpClient = null;
        WdHttpResponse httpResponse = null;
        try {
            httpClient = getWirelessHttpConnector();
            if (httpClient == null) {
                Log.w(tag, "httpClient is NULL!!!");
                return;
            }

            String baseAddress = getLocalAddress(device);
            String url = UrlConstant.format(
                    "%s/api/2.1/rest/mediacrawler_status?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                    baseAddress, device.deviceUserId, device.deviceUserAuth);
            httpResponse = httpClient.executeGet(url, true);
            if (httpResponse == null) {
                return;
            }

            httpResponse.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
            if (!httpResponse.isSuccess()) {
                return;
            }

            String jsonStr = httpResponse.getSimpleString();
            if (TextUtils.isEmpty(jsonStr)) {
                Log.w(tag, "JSON string is null!");
                return;
            }

            if (Log.DEBUG.get()) {
                Log.d(tag, "JSON: " + jsonStr);
            }

            JSONObject mediaCrawler = new JSONObject(jsonStr)
                    .getJSONObject("mediacrawler_status");
            if (mediaCrawler == null) {
                return;
            }

            JSONObject jsonValues = mediaCrawler.getJSONObject("volumes");
            if (jsonValues == null) {
                return;
            }

            JSONArray jsonArray = jsonValues.getJSONArray("volume");
            if (jsonArray == null) {
                return;
            }

            // Only the first entry of the volume array is read; counts on further volumes are not
            // added. An empty array makes getJSONObject throw, which ends in the catch.
            JSONObject jsonStat = jsonArray.getJSONObject(0);
            if (jsonStat == null) {
                return;
            }

            JSONObject mediaTypes = jsonStat.getJSONObject("categories");

            JSONArray mediaTypeArray;
            if (mediaTypes != null) {
                mediaTypeArray = mediaTypes.getJSONArray("category");
            } else {
                return;
            }

            // category_type is matched without regard to case. Unknown categories are skipped, and
            // a repeated category overwrites the earlier total.
            for (int i = 0; i < mediaTypeArray.length(); i++) {
                JSONObject item = mediaTypeArray.getJSONObject(i);
                String type = item.getString("category_type");
                if ("photos".equalsIgnoreCase(type)) {
                    mediaServerDatabase.setPictures(item.getLong("total"));
                } else if ("music".equalsIgnoreCase(type)) {
                    mediaServerDatabase.setMusic(item.getLong("total"));
                } else if ("videos".equalsIgnoreCase(type)) {
                    mediaServerDatabase.setVideos(item.getLong("total"));
                }
            }

        } catch (Exception ex) {
            Log.d(tag, "Failed to getMediaServerDatabase" + ex.getMessage());
        } finally {
            if (httpResponse != null) {
                httpResponse.release();
            }
        }

        return;
    }

    /**
     * Reads the battery charge and state through the 1.0 API, which answers in XML and gets no
     * format parameter, and returns them joined by a hyphen. Null means no device, no
     * connectivity, a failed request, an interrupted thread, or no percent_remaining element in
     * the reply.
     */
    @Override
    public String getBatteryStatus(Device device) throws ResponseException {
        String batteryStatus = null;

        if (device == null) {
            return batteryStatus;
        }

        if (!mNetworkManager.hasConnectivity()) {
            return batteryStatus;
        }

        WdHttpClient httpClient = null;
        WdHttpResponse httpResponse = null;
        try {
            httpClient = getWirelessHttpConnector();
            if (httpClient == null) {
                Log.w(tag, "httpClient is NULL!!!");
                return batteryStatus;
            }

            String baseAddress = getLocalAddress(device);
            String url = UrlConstant.format(
                    "%s/api/1.0/rest/battery_status?device_user_id=%s&device_user_auth_code=%s",
                    baseAddress, device.deviceUserId, device.deviceUserAuth);
            httpResponse = httpClient.executeGet(url, true);
            if (httpResponse == null) {
                return batteryStatus;
            }

            httpResponse.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
            if (!httpResponse.isSuccess()) {
                return batteryStatus;
            }

            if (Thread.currentThread().isInterrupted()) {
                // Interrupted by other threads!
                return batteryStatus;
            }

            InputStream responseInputStream = null;
            BufferedInputStream inStream = null;
            StringBuffer percent = null;
            String state = null;
            try {
                responseInputStream = httpResponse.getInputStream();
                inStream = new BufferedInputStream(responseInputStream);
                // Android's Xml pull parser reads the stream as UTF-8. Only START_TAG events are
                // examined, and the loop also stops as soon as the thread is interrupted.
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(inStream, "UTF-8");

                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT
                        && !Thread.currentThread().isInterrupted()) {
                    // getName is called for every event but only used for START_TAG, where it has
                    // a value.
                    String name = parser.getName();
                    switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (name.equals("percent_remaining")) {
                            // nextText consumes the element's text and leaves the parser on its
                            // end tag, so the following next() moves on to the next element.
                            percent = new StringBuffer(parser.nextText());
                        } else if (name.equals("state")) {
                            state = parser.nextText();
                        }
                        break;
                    }
                    eventType = parser.next();
                }
            } catch (NumberFormatException ne) {
                Log.e(tag, ne.getMessage(), ne);
            } catch (Exception e) {
                Log.e(tag, e.getMessage(), e);
            } finally {
                // The response is released here as soon as parsing ends, and errors while closing
                // the streams are ignored.
                httpResponse.release();
                try {
                    if (inStream != null) {
                        inStream.close();
                    }
                    if (responseInputStream != null) {
                        responseInputStream.close();
                    }
                } catch (Exception e1) {
                }
            }

            // Values read before a parse failure are still reported as "percent-state"
            if (percent != null) {
                // StringBuffer.append writes the text null for a null String, so a percent of 85
                // with no state element comes out as 85-null.
                batteryStatus = percent.append("-").append(state).toString();
            }
        } catch (Exception ex) {
            Log.d(tag, "Failed to getMediaServerDatabase" + ex.getMessage());
            batteryStatus = null;
        } finally {
            if (httpResponse != null) {
                httpResponse.release();
            }
        }
        return batteryStatus;
    }

    /**
     * Requests a reboot with a PUT to shutdown?state=reboot and returns true when shutdown.status
     * is success. Any exception gives false.
     */
    @Override
    public boolean rebootAvatar(Device device) throws ResponseException {
        boolean isSuccess = false;

        if (device == null) {
            return isSuccess;
        }

        if (!mNetworkManager.hasConnectivity()) {
            return isSuccess;
        }

        WdHttpClient httpClient = null;
        WdHttpResponse httpResponse = null;
        try {
            httpClient = getWirelessHttpConnector();
            if (httpClient == null) {
                Log.w(tag, "httpClient is NULL!!!");
                return isSuccess;
            }

            String baseAddress = getLocalAddress(device);
            String url = UrlConstant.format(
                    "%s/api/2.1/rest/shutdown?state=reboot&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                    baseAddress, device.deviceUserId, device.deviceUserAuth);
            httpResponse = httpClient.executePut(url, true);
            if (httpResponse == null) {
                return isSuccess;
            }

            httpResponse.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
            if (!httpResponse.isSuccess()) {
                return isSuccess;
            }

            String jsonStr = httpResponse.getSimpleString();
            if (TextUtils.isEmpty(jsonStr)) {
                Log.w(tag, "JSON string is null!");
                return isSuccess;
            }

            if (Log.DEBUG.get()) {
                Log.d(tag, "JSON: " + jsonStr);
            }

            JSONObject shutdown = new JSONObject(jsonStr)
                    .getJSONObject("shutdown");
            if (shutdown == null) {
                return isSuccess;
            }

            String status = shutdown.getString("status");
            if ("success".equalsIgnoreCase(status)) {
                isSuccess = true;
            }
        } catch (Exception ex) {
            Log.d(tag, "Failed to setMediaServerConfiguration" + ex.getMessage());
            isSuccess = false;
        } finally {
            if (httpResponse != null) {
                httpResponse.release();
            }
        }

        return isSuccess;
    }

    /**
     * Reads the current package details, update availability and upgrade message from
     * firmware_info through RetryTask, as getStorageUsage does. Any missing key stops parsing and
     * returns null rather than a partly filled FirmwareInfo.
     */
    @Override
    public FirmwareInfo getFirmwareInfo(Device device) throws ResponseException {
        FirmwareInfo firmwareInfo = null;

        if (device == null) {
            return firmwareInfo;
        }

        if (!mNetworkManager.hasConnectivity()) {
            return firmwareInfo;
        }

        WdHttpResponse httpResponse = null;
        try {
            RetryTask task = new RetryTask(device) {
                @Override
                public WdHttpResponse doExecute(WdHttpClient httpClient, Device device,
                        String baseAddress, boolean isInSelectedAccessPoint) throws IOException {

                    String url = null;
                    // Without both credentials url stays null and is handed to executeGet as it
                    // is.
                    if (device.deviceUserId != null && device.deviceUserAuth != null) {
                        url = UrlConstant.format(
                                "%s/api/2.1/rest/firmware_info?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                                device.isAvatarDevice() ? getLocalAddress(device) : baseAddress,
                                device.deviceUserId, device.deviceUserAuth);
                    }

                    return httpClient.executeGet(url, isInSelectedAccessPoint);
                }
            };

            httpResponse = task.execute();
            if (httpResponse == null) {
                return firmwareInfo;
            }

            httpResponse.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
            if (!httpResponse.isSuccess()) {
                return firmwareInfo;
            }

            String jsonStr = httpResponse.getSimpleString();
            if (TextUtils.isEmpty(jsonStr)) {
                Log.w(tag, "JSON string is null!");
                return firmwareInfo;
            }

            if (Log.DEBUG.get()) {
                Log.d(tag, "JSON: " + jsonStr);
            }

            JSONObject jsonObject = new JSONObject(jsonStr)
                    .getJSONObject("firmware_info");
            if (jsonObject == null) {
                return firmwareInfo;
            }

            firmwareInfo = new FirmwareInfo();
            // getJSONObject throws when current_firmware, firmware_update_available or upgrades is
            // absent, so all three sections must be present for a result.
            JSONObject currentFirmware = jsonObject.getJSONObject("current_firmware");
            if (currentFirmware != null) {
                JSONObject packInfo = currentFirmware.getJSONObject("package");
                if (packInfo != null) {
                    firmwareInfo.setName(packInfo.getString("name"));
                    firmwareInfo.setVersion(packInfo.getString("version"));
                    firmwareInfo.setDescription(packInfo.getString("description"));
                    // The build and upgrade times are read as longs; a non-numeric value throws
                    // and the result becomes null.
                    firmwareInfo.setBuildTime(packInfo.getLong("package_build_time"));
                    firmwareInfo.setUpgradeTime(packInfo.getLong("last_upgrade_time"));
                }
            }

            JSONObject firmwareUpdateAvailable = jsonObject.getJSONObject("firmware_update_available");
            if (firmwareUpdateAvailable != null) {
                // The availability values are stored as the strings the device sent, not turned
                // into booleans.
                firmwareInfo.setUpdateAvailable(firmwareUpdateAvailable.getString("available"));
            }

            JSONObject upgradesInfo = jsonObject.getJSONObject("upgrades");
            if (upgradesInfo != null) {
                firmwareInfo.setUpgradesAvailable(upgradesInfo.getString("available"));
                firmwareInfo.setMessage(upgradesInfo.getString("message"));
            }
        } catch (Exception ex) {
            Log.d(tag, "Failed to getPower" + ex.getMessage());
            firmwareInfo = null;
        } finally {
            if (httpResponse != null) {
                httpResponse.release();
            }
        }

        return firmwareInfo;
    }


	/**
	 * Returns true only when eula_acceptance.accepted equals yes, ignoring case. A failed
	 * localLogin throws ResponseException with AVATAR_LOCAL_LOGIN_FAIL; request and parse errors
	 * are logged and give false. The request itself carries no user credentials.
	 */
	@Override
	public boolean isAvatarEulaAccepted(final Device avatar) throws ResponseException {
		if (avatar == null) {
			return false;
		}
		if (!mNetworkManager.hasConnectivity()) {
			return false;
		}

		// The login check sits before the try, so its exception reaches the caller instead of
		// being logged.
		if (! localLogin(avatar))
			throw new ResponseException(GlobalConstant.StatusCodeConstant.AVATAR_LOCAL_LOGIN_FAIL);
		
		WdHttpResponse resp = null;
		WdHttpClient httpClient;

		try {
			httpClient = getWirelessHttpConnector();
			if (httpClient == null) {
				Log.w(tag, "httpClient is NULL!!!");
				return false;
			}

			final String url = UrlConstant.format("%s/api/2.1/rest/eula_acceptance" + "?format=${FORMAT}", getLocalAddress(avatar));
			resp = httpClient.executeGet(url, true);
			if(null == resp){
				return false;
			}
			resp.getAndCheckStatusCode(CONNECTION_TYPE, avatar.deviceType);
			if (resp.isSuccess()) {
				final String strJSON = resp.getSimpleString();
				if (TextUtils.isEmpty(strJSON)) {
					Log.w(tag, "JSON string is null!");
					return false;
				}
				if (Log.DEBUG.get())
					Log.d(tag, "JSON: " + strJSON);

				final JSONObject eulaAcceptance = new JSONObject(strJSON)
						.getJSONObject("eula_acceptance");
				if (null == eulaAcceptance) {
					return false;
				}
				final String strAccepted = eulaAcceptance.getString("accepted");
				// Any other value, no included, gives false.
				return "yes".equalsIgnoreCase(strAccepted);
			}
		} catch (Exception e) {
			Log.d(tag, "isAvatarEulaAccepted" + e.getMessage());
		} finally {
			if (null != resp) {
				resp.release();
			}
		}

		return false;
	}

	/**
	 * Records acceptance of the EULA with a POST and reports whether eula_acceptance.status is
	 * success. It has the same login requirement and error handling as isAvatarEulaAccepted.
	 */
	@Override
	public boolean acceptEula(final Device avatar) throws ResponseException {
		if (avatar == null) {
			return false;
		}
		if (!mNetworkManager.hasConnectivity()) {
			return false;
		}

		if (! localLogin(avatar))
			throw new ResponseException(GlobalConstant.StatusCodeConstant.AVATAR_LOCAL_LOGIN_FAIL);
		
		WdHttpResponse resp = null;
		WdHttpClient httpClient;

		try {
			httpClient = getWirelessHttpConnector();
			if (httpClient == null) {
				Log.w(tag, "httpClient is NULL!!!");
				return false;
			}

			// rest_method=POST goes in the query as well as the request being sent with
			// executePost.
			final String url = UrlConstant.format("%s/api/2.1/rest/eula_acceptance" + "?accepted=yes"
					+ "&rest_method=POST"
					+ "&format=${FORMAT}", getLocalAddress(avatar));
			resp = httpClient.executePost(url, true);
			if(null == resp){
				return false;
			}
			resp.getAndCheckStatusCode(CONNECTION_TYPE, avatar.deviceType);
			if (resp.isSuccess()) {
				final String strJSON = resp.getSimpleString();
				if (TextUtils.isEmpty(strJSON)) {
					Log.w(tag, "JSON string is null!");
					return false;
				}
				if (Log.DEBUG.get())
					Log.d(tag, "JSON: " + strJSON);

				final JSONObject eulaAcceptance = new JSONObject(strJSON)
						.getJSONObject("eula_acceptance");
				if (null == eulaAcceptance) {
					return false;
				}
				final String strAccepted = eulaAcceptance.getString("status");
				return "success".equalsIgnoreCase(strAccepted);
			}
		} catch (Exception e) {
			Log.d(tag, "Failed to setSecurityKey" + e.getMessage());
		} finally {
			if (null != resp) {
				resp.release();
			}
		}

		return false;
	}
	
	/**
	 * Logs in to the device's local API and records the time of success in device.createdDate.
	 * That field acts as a one-hour login cache for every caller holding the same Device. Returns
	 * true for a cached or fresh success and false otherwise; exceptions are logged, not thrown.
	 */
	boolean localLogin(final Device device) {
		WdHttpResponse resp = null;

		try {
			// Elapsed milliseconds are divided by 3,600,000 in integer division, so anything under
			// a full hour skips the request: 59 minutes is 3,540,000 / 3,600,000 = 0. Math.abs
			// makes a timestamp in the future count the same way.
			if (Math.abs(new Date().getTime() - device.createdDate)/(1000*60*60) < 1) // within 1 hour
				return true;

			WdHttpClient client = getWirelessHttpConnector();
			if (client == null) {
				Log.w(tag, "httpClient is NULL!!!");
				return false;
			}

			// The login sends the fixed user name admin with an empty password and none of the
			// stored credentials.
			final String url = UrlConstant.format("%s/api/1.0/rest/local_login" + "?format=${FORMAT}&username=admin&password=", getLocalAddress(device));
			resp = client.executeGet(url, true);
			if (null == resp) {
				return false;
			}
			resp.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
			if (resp.isSuccess()) {
				// The timestamp is stored before the body is checked. A success reply with an
				// empty body returns false now, but calls within the next hour treat the device as
				// logged in.
				device.createdDate = new Date().getTime();

				final String strJSON = resp.getSimpleString();
				if (TextUtils.isEmpty(strJSON)) {
					Log.w(tag, "JSON string is null!");
					return false;
				}

				if (Log.DEBUG.get())
					Log.d(tag, "JSON: " + strJSON);

				return true;
			}
		} catch (Exception e) {
			Log.d(tag, "Failed to setSecurityKey" + e.getMessage());
		} finally {
			if (null != resp) {
				resp.release();
			}
		}

		return false;
	}
	
	
	/**
	 * Reads date_time_configuration into an AvatarDateTime. datetime and time_zone_name are
	 * required; the NTP servers and the NTP flag are optional. It needs localLogin, and any other
	 * failure, a missing required field included, returns null.
	 */
	@Override
	public AvatarDateTime getAvatarDateTime(final Device avatar) throws ResponseException {
		AvatarDateTime result = null;
		if (avatar == null) {
			return result;
		}
		if (!mNetworkManager.hasConnectivity()) {
			return result;
		}
		
		if (! localLogin(avatar))
			throw new ResponseException(GlobalConstant.StatusCodeConstant.AVATAR_LOCAL_LOGIN_FAIL);

		WdHttpResponse resp = null;
		WdHttpClient httpClient;

		try {
			httpClient = getWirelessHttpConnector();
			if (httpClient == null) {
				Log.w(tag, "httpClient is NULL!!!");
				return result;
			}

			final String url = UrlConstant.format("%s/api/2.1/rest/date_time_configuration" + "?format=${FORMAT}", getLocalAddress(avatar));
			resp = httpClient.executeGet(url, true);
			if (null == resp) {
				return result;
			}
			resp.getAndCheckStatusCode(CONNECTION_TYPE, avatar.deviceType);
			if (resp.isSuccess()) {
				final String strJSON = resp.getSimpleString();
				if (TextUtils.isEmpty(strJSON)) {
					Log.w(tag, "JSON string is null!");
					return result;
				}
				if (Log.DEBUG.get())
					Log.d(tag, "JSON: " + strJSON);

				final JSONObject jobj = new JSONObject(strJSON).getJSONObject("date_time_configuration");
				if (jobj != null) {
					result = new AvatarDateTime();
					long value = jobj.getLong("datetime");
					result.setDatetime(value);
					// The inner try stops at the first missing NTP field, so later NTP fields stay
					// unset even when present. For example, a reply without ntpsrv1 keeps ntpsrv0
					// but never reads ntpsrv_user or ntpservice.
					try {
						result.setNtpsrv0(jobj.getString("ntpsrv0"));
						result.setNtpsrv1(jobj.getString("ntpsrv1"));
						result.setNtpsrvUser(jobj.getString("ntpsrv_user"));
						result.setNtpservice(jobj.getBoolean("ntpservice"));
					} catch (Exception e) {
						// NTP fields are optional
					}
					// This is read after the optional block, so a missing zone name discards the
					// whole result through the outer catch.
					result.setTimeZoneName(jobj.getString("time_zone_name"));
				} 
			}

		} catch (Exception e) {
			Log.d(tag, "Failed to getAvatarTime" + e.getMessage());
			result = null;
		} finally {
			if (null != resp) {
				resp.release();
			}
		}

		return result;
	}

	/**
	 * Writes the date, NTP settings and time zone in a single 2.6 date_time_configuration request.
	 * Korra devices also get time_zone_offset, and for them the ntpservice argument decides
	 * whether the given datetime or the literal none is sent; other devices do not use the
	 * argument. Success means only an HTTP success; the reply body is not parsed. It needs
	 * localLogin.
	 */
	@Override
	public boolean setAvatarDateTime(final Device avatar, final AvatarDateTime inDateTime, final boolean ntpservice) throws ResponseException {
		if (avatar == null) {
			return false;
		}
		if (!mNetworkManager.hasConnectivity()) {
			return false;
		}
		
		if (! localLogin(avatar))
			throw new ResponseException(GlobalConstant.StatusCodeConstant.AVATAR_LOCAL_LOGIN_FAIL);

		WdHttpResponse resp = null;
		WdHttpClient httpClient;

		try {
			httpClient = getWirelessHttpConnector();
			if (httpClient == null) {
				Log.w(tag, "httpClient is NULL!!!");
				return false;
			}
			
			String url = null;
			// A null inDateTime throws here, inside the try, and the method then returns false.
			final String timeZoneName = URLEncoder.encode(inDateTime.getTimeZoneName() != null
					? inDateTime.getTimeZoneName() : DEFAULT_TIMEZONE, "UTF-8");

			if (avatar.isKorraDevice()) {
				// In both Korra branches the ntpservice query value comes from inDateTime; only
				// the datetime slot depends on the argument.
				if (ntpservice) {
					url = UrlConstant.format("%s/api/2.6/rest/date_time_configuration"
							+ "?rest_method=PUT"
							+ "&device_user_id=%s&device_user_auth_code=%s"
							+ "&datetime=%s"
							+ "&ntpservice=%s"
							+ "&ntpsrv0=%s"
							+ "&ntpsrv1=%s"
							+ "&ntpsrv_user=%s"
							+ "&time_zone_name=%s&time_zone_offset=%s"
							+ "&format=${FORMAT}", getLocalAddress(avatar),
							avatar.deviceUserId, avatar.deviceUserAuth,
							inDateTime.getDatetime(),
							inDateTime.getNtpservice(),
							inDateTime.getNtpsrv0(), inDateTime.getNtpsrv1(),
							inDateTime.getNtpsrvUser(),
							timeZoneName,
							inDateTime.getTimeZoneOffset());
				} else {
					url = UrlConstant.format("%s/api/2.6/rest/date_time_configuration"
							+ "?rest_method=PUT"
							+ "&device_user_id=%s&device_user_auth_code=%s"
							+ "&datetime=%s"
							+ "&ntpservice=%s"
							+ "&ntpsrv0=%s"
							+ "&ntpsrv1=%s"
							+ "&ntpsrv_user=%s"
							+ "&time_zone_name=%s&time_zone_offset=%s"
							+ "&format=${FORMAT}", getLocalAddress(avatar),
							avatar.deviceUserId, avatar.deviceUserAuth, "none",
							inDateTime.getNtpservice(),
							inDateTime.getNtpsrv0(), inDateTime.getNtpsrv1(),
							inDateTime.getNtpsrvUser(),
							timeZoneName,
							inDateTime.getTimeZoneOffset());
				}
			} else {
				url = UrlConstant.format("%s/api/2.6/rest/date_time_configuration"
						+ "?rest_method=PUT"
						+ "&device_user_id=%s&device_user_auth_code=%s"
						+ "&datetime=%s"
						+ "&ntpservice=%s"
						+ "&ntpsrv0=%s"
						+ "&ntpsrv1=%s"
						+ "&ntpsrv_user=%s"
						+ "&time_zone_name=%s"
						+ "&format=${FORMAT}", getLocalAddress(avatar),
						avatar.deviceUserId, avatar.deviceUserAuth,
						inDateTime.getDatetime(), inDateTime.getNtpservice(),
						inDateTime.getNtpsrv0(), inDateTime.getNtpsrv1(),
						inDateTime.getNtpsrvUser(),
						timeZoneName);
			}

			// rest_method=PUT is in the query as well as the request being sent with executePut.
			resp = httpClient.executePut(url, true);
			if (null == resp) {
				return false;
			}
			resp.getAndCheckStatusCode(CONNECTION_TYPE, avatar.deviceType);

			return resp.isSuccess();
		} catch (Exception e) {
			Log.d(tag, "Failed to setSecurityKey" + e.getMessage());
		} finally {
			if (null != resp) {
				resp.release();
			}
		}

		return false;
	}

	/**
	 * Sets the device's language and returns true when language_configuration.status is success.
	 * The language is inserted without encoding, so it must already be URL-safe. It needs
	 * localLogin.
	 */
	@Override
	public boolean setAvatarLanguage(final Device avatar, final String language)
			throws ResponseException {
		if (avatar == null) {
			return false;
		}
		if (!mNetworkManager.hasConnectivity()) {
			return false;
		}

		if (! localLogin(avatar))
			throw new ResponseException(GlobalConstant.StatusCodeConstant.AVATAR_LOCAL_LOGIN_FAIL);
		
		WdHttpResponse resp = null;
		WdHttpClient httpClient;

		try {
			httpClient = getWirelessHttpConnector();
			if (httpClient == null) {
				Log.w(tag, "httpClient is NULL!!!");
				return false;
			}

			final String url = UrlConstant.format("%s/api/2.1/rest/language_configuration" + "?language=%s" + "&format=${FORMAT}", getLocalAddress(avatar), language);
			resp = httpClient.executePut(url, true);
			if (null == resp) {
				return false;
			}
			resp.getAndCheckStatusCode(CONNECTION_TYPE, avatar.deviceType);
			if (resp.isSuccess()) {
				final String strJSON = resp.getSimpleString();
				if (TextUtils.isEmpty(strJSON)) {
					Log.w(tag, "JSON string is null!");
					return false;
				}
				if (Log.DEBUG.get())
					Log.d(tag, "JSON: " + strJSON);

				final JSONObject languageConfiguration = new JSONObject(strJSON)
						.getJSONObject("language_configuration");
				if (null == languageConfiguration) {
					return false;
				}
				final String strStatus = languageConfiguration.getString("status");
				return "success".equalsIgnoreCase(strStatus);
			}
		} catch (Exception e) {
			Log.d(tag, "Failed to setLanguage" + e.getMessage());
		} finally {
			if (null != resp) {
				resp.release();
			}
		}

		return false;
	}

	/**
	 * Lists the access points the device can see as a Wi-Fi client and keeps only entries with a
	 * positive signal_strength. Returns an empty list when none qualify and null on any failure.
	 * Credentials are sent only when both are set.
	 */
	@Override
	public List<WiFiClientAccessPoint> getWiFiClientList(final Device avatar)
			throws ResponseException {
		List<WiFiClientAccessPoint> resultList = null;
		if (avatar == null) {
			return resultList;
		}
		if (!mNetworkManager.hasConnectivity()) {
			return resultList;
		}
		
		// scanning for access points takes longer than a normal read
		updateTimeout(15000, 60000);
		WdHttpResponse resp = null;
		WdHttpClient httpClient;

		try {
			httpClient = getWirelessHttpConnector();
			if (httpClient == null) {
				Log.w(tag, "httpClient is NULL!!!");
				return resultList;
			}

			String url = null;
			if (avatar.deviceUserId != null && avatar.deviceUserAuth != null) {
				url = UrlConstant
						.format("%s/api/2.1/rest/wifi_client_access_points" + "?device_user_id=%s" + "&device_user_auth_code=%s"
								+ "&format=${FORMAT}",
								getLocalAddress(avatar),
								avatar.deviceUserId, avatar.deviceUserAuth);
			} else {
				url = UrlConstant.format("%s/api/2.1/rest/wifi_client_access_points" + "?format=${FORMAT}", getLocalAddress(avatar));
			}

			resp = httpClient.executeGet(url, true);
			if (null == resp) {
				return resultList;
			}

			resp.getAndCheckStatusCode(CONNECTION_TYPE, avatar.deviceType);
			if (resp.isSuccess()) {
				final String strJSON = resp.getSimpleString();
				if (TextUtils.isEmpty(strJSON)) {
					Log.w(tag, "JSON string is null!");
					return resultList;
				}
				if (Log.DEBUG.get())
					Log.d(tag, "JSON: " + strJSON);

				// A missing wrapper object or array throws, and the method returns null through
				// the catch.
				final JSONArray jAPs = new JSONObject(strJSON)
						.getJSONObject("wifi_client_access_points")
						.getJSONArray("wifi_ap_client_access_point");
				if (null == jAPs) {
					return resultList;
				}
				resultList = new ArrayList<WiFiClientAccessPoint>();
				for (int i = 0; i < jAPs.length(); i++) {
					JSONObject jobj = jAPs.getJSONObject(i);
					if (null != jobj) {
						final String ssid = jobj.getString("ssid");
						final String mac = jobj.getString("mac");
						final String remembered = jobj.getString("remembered");
						// optLong gives 0 when signal_strength is missing or not numeric, so such
						// entries are built but dropped by the filter below.
						final long signalStrength = jobj
								.optLong("signal_strength");
						final String securityMode = jobj
								.getString("security_mode");
						final WiFiClientAccessPoint ap = new WiFiClientAccessPoint(
								ssid, mac, signalStrength, securityMode,
								remembered);
						// For example, entries with signal strengths 70, 0 and 12 keep the first
						// and the third.
						if(signalStrength > 0){
							resultList.add(ap);
						}
					}
				}

				return resultList;
			}
		} catch (Exception e) {
			Log.d(tag, "Failed to get WiFiClientList" + ", Reason: "
					+ e.getMessage());
			resultList = null;
		} finally {
			if (null != resp) {
				resp.release();
			}
			
			// Restores the normal 15-second values on every exit after the scan started, the early
			// returns inside the try included.
			updateTimeout(15000, 15000);
		}

		return resultList;
	}

    /**
     * Asks the device to join an upstream Wi-Fi network, then polls its connection state with
     * checkWifiConnectionAgain and returns that result. The ssid remembered_network joins an
     * already known network by MAC address alone. Korra devices with credentials use the 2.4.1
     * endpoint, and requests without credentials leave out the user parameters. Every exception, a
     * wrong-key report from the poll included, becomes ResponseException(712). cancel must hold
     * true for polling to go on.
     */
    @Override
    public boolean connectWiFiAccessPoint(Device device, String ssid, String securityMode, String macAddress,
            boolean trusted, AtomicBoolean cancel) throws ResponseException {
        if (device == null || !mNetworkManager.hasConnectivity())
            return false;

        WdHttpResponse response = null;
        boolean result = false;
        try {
            WdHttpClient httpClient = getWirelessHttpConnector();
            if (httpClient == null) {
                Log.w(tag, "httpClient is NULL!!!");
                return result;
            }

            String trustStr = trusted ? "true" : "false";
            String url = null;
            // The comparison ignores case, so any capitalisation of remembered_network takes this
            // branch.
            if ("remembered_network".equalsIgnoreCase(ssid)) {
                url = UrlConstant.format("%s/api/2.1/rest/current_wifi_client_connection?mac_address=%s&trusted=%s&rest_method=POST&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                        getLocalAddress(device), macAddress, trustStr,
                        device.deviceUserId, device.deviceUserAuth);
            }
            else {
                // URLEncoder.encode throws for a null ssid, which surfaces as
                // ResponseException(712).
                String normalSSID = URLEncoder.encode(ssid, "UTF-8");
                if (device.deviceUserId == null || device.deviceUserAuth == null) {
                    // Requests without credentials carry no user id or auth code.
                    url = UrlConstant.format("%s/api/2.1/rest/current_wifi_client_connection?security_key=%s&security_mode=%s&mac_address=%s&trusted=%s&rest_method=POST&format=${FORMAT}",
                            getLocalAddress(device), normalSSID,
                            securityMode, macAddress, trustStr);    //anonymous login
                }
                else {
                    // Korra devices send the same parameters to the 2.4.1 path.
                    if (device.isKorraDevice()) {
                        url = UrlConstant.format("%s/api/2.4.1/rest/current_wifi_client_connection?security_key=%s&security_mode=%s&mac_address=%s&trusted=%s&rest_method=POST&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                                getLocalAddress(device), normalSSID,
                                securityMode, macAddress, trustStr, device.deviceUserId, device.deviceUserAuth);//for user login
                    }
                    else {
                        url = UrlConstant.format("%s/api/2.1/rest/current_wifi_client_connection?security_key=%s&security_mode=%s&mac_address=%s&trusted=%s&rest_method=POST&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                                getLocalAddress(device), normalSSID,
                                securityMode, macAddress, trustStr, device.deviceUserId, device.deviceUserAuth);//for user login
                    }
                }
            }

            // Sent with executePut, while the query names rest_method=POST.
            response = httpClient.executePut(url, true);
            if (response != null) {
                response.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
                if (response.isSuccess()) {
                    // Get the JSON message
                    String jsonStr = response.getSimpleString();
                    if (TextUtils.isEmpty(jsonStr))
                        Log.w(tag, "JSON string is null!");
                    else {
                        if (Log.DEBUG.get()) {
                            Log.d(tag, "JSON: " + jsonStr);
                        }
                        JSONObject objJSON = new JSONObject(jsonStr);
                        JSONObject object = objJSON.getJSONObject("current_wifi_client_connection");
                        if (object != null) {
                            String status = object.getString("status");
                            if ("success".equalsIgnoreCase(status)) {
                                // A second URL reads the connection back. It is built only after
                                // the device accepts the request and follows the same credential
                                // and Korra choices as the request above.
                                url = null;
                                if (device.deviceUserId == null || device.deviceUserAuth == null) {
                                    url = UrlConstant.formatWithSelfPattern("json",
                                            "%s/api/2.1/rest/current_wifi_client_connection?format=${FORMAT}",
                                            getLocalAddress(device), "xml");
                                }
                                else {
                                    if (device.isKorraDevice())
                                        url = UrlConstant.formatWithSelfPattern("json",
                                                "%s/api/2.4.1/rest/current_wifi_client_connection?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                                                getLocalAddress(device), device.deviceUserId, device.deviceUserAuth, "xml");
                                    else
                                        url = UrlConstant.formatWithSelfPattern("json",
                                                "%s/api/2.1/rest/current_wifi_client_connection?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                                                getLocalAddress(device), device.deviceUserId, device.deviceUserAuth, "xml");
                                }

                                // Blocks the calling thread for at least one 15-second interval
                                // and for up to four polls.
                                result = checkWifiConnectionAgain(url, cancel);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // The caught exception is not attached; callers see only the code 712.
            throw new ResponseException(712);
        }
        finally {
            if (response != null)
                response.release();
        }

        return result;
    }
    
    /**
     * Turns off auto-join for the access point with the given MAC through a PUT to
     * wifi_client_access_points, and returns true when its status is success. Network and parse
     * errors become ResponseException(712); an empty or unsuccessful reply gives false.
     */
    @Override
    public boolean resetWiFiAutoJoin(Device device, String macAddress) throws ResponseException {
        if (device == null || !mNetworkManager.hasConnectivity())
            return false;

        WdHttpResponse response = null;
        boolean result = false;
        try {
            WdHttpClient httpClient = getWirelessHttpConnector();
            if (httpClient == null) {
                Log.w(tag, "httpClient is NULL!!!");
                return result;
            }

            // The MAC address is inserted without URL encoding.
            String url = UrlConstant.format("%s/api/2.1/rest/wifi_client_access_points?mac_address=%s&auto_join=false&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                    getLocalAddress(device), macAddress, device.deviceUserId, device.deviceUserAuth);
            response = httpClient.executePut(url, true);
            if (response != null) {
                response.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
                if (response.isSuccess()) {
                    // Get the JSON message
                    String jsonStr = response.getSimpleString();
                    if (TextUtils.isEmpty(jsonStr))
                        Log.w(tag, "JSON string is null!");
                    else {
                        if (Log.DEBUG.get()) {
                            Log.d(tag, "JSON: " + jsonStr);
                        }
                        JSONObject objJSON = new JSONObject(jsonStr);
                        JSONObject object = objJSON.getJSONObject("wifi_client_access_points");
                        if (object != null) {
                            String status = object.getString("status");
                            result = "success".equalsIgnoreCase(status);
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new ResponseException(712);
        }
        finally {
            if (response != null)
                response.release();
        }

        return result;
    }

    /**
     * Returns the device's current upstream Wi-Fi connection as a WiFiClientAccessPoint built from
     * ssid, mac, connected and trusted. Returns null when the reply is empty, the object has no
     * keys, or anything fails; errors are logged, not thrown.
     */
    @Override
    public WiFiClientAccessPoint getCurrentWiFiConnection(Device device) throws ResponseException {
        if (device == null || !mNetworkManager.hasConnectivity())
            return null;

        WdHttpResponse response = null;
        try {
            WdHttpClient httpClient = getWirelessHttpConnector();
            if (httpClient == null) {
                Log.w(tag, "httpClient is NULL!!!");
                return null;
            }

            String url = null;
            // Korra devices read the 2.4.1 endpoint; all other devices use 2.1 with the same
            // parameters.
            if (device.isKorraDevice()) {
                url = UrlConstant.format("%s/api/2.4.1/rest/current_wifi_client_connection?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                        getLocalAddress(device), device.deviceUserId, device.deviceUserAuth);
            }
            else {
                url = UrlConstant.format("%s/api/2.1/rest/current_wifi_client_connection?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                        getLocalAddress(device), device.deviceUserId, device.deviceUserAuth);
            }
            response = httpClient.executeGet(url, true);
            if (response == null)
                return null;
            response.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
            if (response.isSuccess()) {
                // Get the JSON message
                String jsonStr = response.getSimpleString();
                if (TextUtils.isEmpty(jsonStr))
                    Log.w(tag, "JSON string is null!");
                else {
                    if (Log.DEBUG.get()) {
                        Log.d(tag, "JSON: " + jsonStr);
                    }
                    JSONObject objJSON = new JSONObject(jsonStr);
                    JSONObject object = objJSON.getJSONObject("current_wifi_client_connection");
                    // An empty current_wifi_client_connection object is read as no connection and
                    // gives null instead of a parse error on ssid.
                    if (object != null && object.length() != 0) {
                        String ssid = object.getString("ssid");
                        String mac = object.getString("mac");
                        String connected = object.getString("connected");
                        String trusted = object.getString("trusted");
                        return new WiFiClientAccessPoint(ssid, mac, connected, trusted);
                    }
                }
            }
        } catch (Exception e) {
            Log.d(tag, "Failed to getCurrentWiFiConnection, Reason:" + e.getMessage());
        }finally {
            if (response != null)
                response.release();
        }
        
        return null;
    }
    

    /**
     * Drops the device's upstream connection to the access point with the given MAC using an HTTP
     * DELETE. Returns true when the reply status is success; failures are logged and give false.
     */
    @Override
    public boolean disconnectWiFiAccessPoint(Device device, String macAddress) throws ResponseException {
        if (device == null || !mNetworkManager.hasConnectivity())
            return false;

        WdHttpResponse response = null;
        boolean result = false;
        try {
            WdHttpClient httpClient = getWirelessHttpConnector();
            if (httpClient == null) {
                Log.w(tag, "httpClient is NULL!!!");
                return result;
            }

            String url = UrlConstant.format("%s/api/2.4.1/rest/current_wifi_client_connection?mac_address=%s&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                    getLocalAddress(device), macAddress, device.deviceUserId, device.deviceUserAuth);
            // The 2.4.1 endpoint is the default. Only devices that are neither newer avatar
            // versions nor Korra fall back to 2.1.
            if (!device.isNewerAvatarVersion() && !device.isKorraDevice()) {
                url = UrlConstant.format("%s/api/2.1/rest/current_wifi_client_connection?mac_address=%s&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                        getLocalAddress(device), macAddress, device.deviceUserId, device.deviceUserAuth);
            }
            response = httpClient.executeDelete(url, true);
            if (response != null) {
                response.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
                if (response.isSuccess()) {
                    // Get the JSON message
                    String jsonStr = response.getSimpleString();
                    if (TextUtils.isEmpty(jsonStr))
                        Log.w(tag, "JSON string is null!");
                    else {
                        if (Log.DEBUG.get()) {
                            Log.d(tag, "JSON: " + jsonStr);
                        }
                        JSONObject objJSON = new JSONObject(jsonStr);
                        JSONObject object = objJSON.getJSONObject("current_wifi_client_connection");
                        if (object != null) {
                            String status = object.getString("status");
                            result = "success".equalsIgnoreCase(status);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.d(tag, "Failed to disconnectWiFiAccessPoint" + e.getMessage());
        }finally {
            if (response != null)
                response.release();
        }

        return result;
    }

    /**
     * Removes a remembered access point, found by MAC, by sending remember_network=false. Returns
     * true on a success status; failures are logged and give false.
     */
    @Override
    public boolean forgetWiFiAccessPoint(Device device, String macAddress) throws ResponseException {
        if (device == null || !mNetworkManager.hasConnectivity())
            return false;

        WdHttpResponse response = null;
        boolean result = false;
        try {
            WdHttpClient httpClient = getWirelessHttpConnector();
            if (httpClient == null) {
                Log.w(tag, "httpClient is NULL!!!");
                return result;
            }

            //remember_network: false - forget network
            String url = UrlConstant.format("%s/api/2.1/rest/wifi_client_access_points?mac_address=%s&remember_network=false&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                    getLocalAddress(device), macAddress, device.deviceUserId, device.deviceUserAuth);
            response = httpClient.executePut(url, true);
            if (response != null) {
                response.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
                if (response.isSuccess()) {
                    // Get the JSON message
                    String jsonStr = response.getSimpleString();
                    if (TextUtils.isEmpty(jsonStr))
                        Log.w(tag, "JSON string is null!");
                    else {
                        if (Log.DEBUG.get()) {
                            Log.d(tag, "JSON: " + jsonStr);
                        }
                        JSONObject objJSON = new JSONObject(jsonStr);
                        JSONObject object = objJSON.getJSONObject("wifi_client_access_points");
                        if (object != null) {
                            String status = object.getString("status");
                            result = "success".equalsIgnoreCase(status);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.d(tag, "Failed to forgetWiFiAccessPoint" + e.getMessage());
        }finally {
            if (response != null)
                response.release();
        }

        return result;
    }

    /**
     * Reads the configured language. It needs localLogin and returns null on any other failure.
     */
    @Override
    public String getAvatarLanguage(Device device) throws ResponseException {
        if (device == null || !mNetworkManager.hasConnectivity())
            return null;

        if (!localLogin(device))
            throw new ResponseException(GlobalConstant.StatusCodeConstant.AVATAR_LOCAL_LOGIN_FAIL);
        
        WdHttpResponse response = null;
        try {
            WdHttpClient httpClient = getWirelessHttpConnector();
            if (httpClient == null) {
                Log.w(tag, "httpClient is NULL!!!");
                return null;
            }

            String url = UrlConstant.format("%s/api/2.1/rest/language_configuration?format=${FORMAT}", getLocalAddress(device));
            response = httpClient.executeGet(url, true);
            if (response == null)
                return null;
            response.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
            if (response.isSuccess()) {
                // Get the JSON message
                String jsonStr = response.getSimpleString();
                if (TextUtils.isEmpty(jsonStr))
                    Log.w(tag, "JSON string is null!");
                else {
                    if (Log.DEBUG.get()) {
                        Log.d(tag, "JSON: " + jsonStr);
                    }
                    JSONObject objJSON = new JSONObject(jsonStr);
                    JSONObject object = objJSON.getJSONObject("language_configuration");
                    if (object != null) {
                        String lang = object.getString("language");
                        // For example, DEFAULT or default both come back as English; any other
                        // value is returned unchanged.
                        if ("DEFAULT".equalsIgnoreCase(lang))
                            lang = "English";
                        return lang;
                    }
                }
            }
        } catch (Exception e) {
            Log.d(tag, "Failed to getAvatarLanguage, Reason:" + e.getMessage());
        }finally {
            if (response != null)
                response.release();
        }

        return null;
    }

    protected String getLocalAddress(Device device) {
        String address = "http://192.168.0.10";
        if (device != null) {
            if (device.localAddress.startsWith("http://"))
                address = device.localAddress;
            else
                address = "http://" + device.localAddress;
        }

        return address;
    }

    /**
     * Returns machine_name from device_description. Unlike most getters here, errors are rethrown
     * as ResponseException rather than logged.
     */
    @Override
    public String getAvatarName(Device device) throws ResponseException {
        if (device == null || !mNetworkManager.hasConnectivity())
            return null;
        
        WdHttpResponse response = null;
        try {
            WdHttpClient httpClient = getWirelessHttpConnector();
            if (httpClient == null) {
                Log.w(tag, "httpClient is NULL!!!");
                return null;
            }

            String url = UrlConstant.format("%s/api/2.1/rest/device_description?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                    getLocalAddress(device), device.deviceUserId, device.deviceUserAuth);
            response = httpClient.executeGet(url, true);
            if (response == null)
                return null;
            response.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
            if (response.isSuccess()) {
                // Get the JSON message
                String jsonStr = response.getSimpleString();
                if (TextUtils.isEmpty(jsonStr))
                    Log.w(tag, "JSON string is null!");
                else {
                    if (Log.DEBUG.get()) {
                        Log.d(tag, "JSON: " + jsonStr);
                    }
                    JSONObject objJSON = new JSONObject(jsonStr);
                    // A reply without device_description or machine_name throws JSONException,
                    // which reaches the caller as ResponseException.
                    JSONObject object = objJSON.getJSONObject("device_description");
                    if (object != null) {
                        String name = object.getString("machine_name");
                        return name;
                    }
                }
            }
        } catch (Exception e) {
            throw new ResponseException(e);
        }finally {
            if (response != null)
                response.release();
        }
        return null;
    }

    
    /**
     * Reads machine_desc from the same device_description endpoint as getAvatarName, so that
     * setAvatarName can resend the current description when the caller gives none. Errors are
     * thrown as ResponseException; null means no device, no connectivity or an empty reply.
     */
    private String getAvatarMachineDesc(final Device device) throws ResponseException {
        String jsonStr = null;
        WdHttpResponse response = null;

        if (device != null && this.mNetworkManager.hasConnectivity()) {
            try {
                WdHttpClient httpClient = getWirelessHttpConnector();

                if (httpClient == null) {
                    Log.w(tag, "httpClient is NULL!!!");
                    return null;
                }

                response = httpClient.executeGet(UrlConstant.format(
                        "%s/api/2.1/rest/device_description?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                        getLocalAddress(device), device.deviceUserId, device.deviceUserAuth), true);

                if (response == null) {
                    return null;
                }

                response.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
                if (response.isSuccess()) {
                    jsonStr = response.getSimpleString();

                    if (TextUtils.isEmpty(jsonStr)) {
                        Log.w(tag, "JSON string is null!");
                        return null;
                    } else {

                        if (Log.DEBUG.get()) {
                            Log.d(tag, "JSON: " + jsonStr);
                        }

                        JSONObject avatarObj = new JSONObject(jsonStr)
                                .getJSONObject("device_description");

                        if (avatarObj == null) {
                            return null;
                        }

                        return avatarObj
                                .getString("machine_desc");
                    }
                }

            } catch (Exception e) {
                throw new ResponseException(e);
            } finally {
                if (response != null) {
                    response.release();
                }
            }

        }

        return null;
    }

    /**
     * Sets the device name and description together, because the PUT carries both. A null
     * description is first replaced by the one currently stored. Returns true on a success status.
     */
    @Override
    public boolean setAvatarName(final Device device, String machineName, String machineDesc) throws ResponseException {
        boolean ret = false;

        if (device != null && this.mNetworkManager.hasConnectivity()) {
            WdHttpResponse response = null;

            if (machineDesc == null) {
                // This lookup runs outside the try, so its ResponseException reaches the caller
                // instead of becoming false. If it returns null, encoding it below throws and the
                // method returns false.
                machineDesc = getAvatarMachineDesc(device);
            }

            try {
                WdHttpClient httpClient = getWirelessHttpConnector();

                if (httpClient == null) {
                    Log.w(tag, "httpClient is NULL!!!");
                    return false;
                }

                response = httpClient.executePut(UrlConstant.format(
                        "%s/api/2.1/rest/device_description?machine_name=%s&machine_desc=%s&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                        getLocalAddress(device), URLEncoder.encode(machineName, "UTF-8"),
                        URLEncoder.encode(machineDesc, "UTF-8"), device.deviceUserId,
                        device.deviceUserAuth), true);

                if (response != null) {
                    response.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
                    if (response.isSuccess()) {
                        String jsonStr = response.getSimpleString();

                        if (TextUtils.isEmpty(jsonStr)) {
                            Log.w(tag, "JSON string is null!");
                            return false;
                        } else {

                            if (Log.DEBUG.get()) {
                                Log.d(tag, "JSON: " + jsonStr);
                            }

                            JSONObject avatarObj = new JSONObject(jsonStr)
                                    .getJSONObject("device_description");

                            if (avatarObj == null) {
                                return false;
                            }

                            String status = avatarObj.getString("status");
                            ret = "success".equalsIgnoreCase(status);
                        }
                    }
                }

            } catch (Exception e) {
                Log.d(tag, "Failed to setAvatarName" + e.getMessage());
            } finally {
                if (response != null) {
                    response.release();
                }
            }

        }

        return ret;

    }


    /**
     * Returns the profile string from power_profile, or null for no device, no connectivity or any
     * failure, which is logged.
     */
    @Override
    public String getPowerProfile(final Device device) throws ResponseException {
        String jsonStr = null;
        WdHttpResponse response = null;
        if (device != null && this.mNetworkManager.hasConnectivity()) {
            try {
                WdHttpClient httpClient = getWirelessHttpConnector();

                if (httpClient == null) {
                    Log.w(tag, "httpClient is NULL!!!");
                    return null;
                }

                response = httpClient.executeGet(UrlConstant.format(
                        "%s/api/2.1/rest/power_profile?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                        getLocalAddress(device), device.deviceUserId, device.deviceUserAuth), true);

                if (response == null) {
                    return null;
                }

                response.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
                if (response.isSuccess()) {
                    jsonStr = response.getSimpleString();

                    if (TextUtils.isEmpty(jsonStr)) {
                        Log.w(tag, "JSON string is null!");
                        return null;
                    } else {

                        if (Log.DEBUG.get()) {
                            Log.d(tag, "JSON: " + jsonStr);
                        }

                        JSONObject avatarObj = new JSONObject(jsonStr)
                                .getJSONObject("power_profile");

                        if (avatarObj == null) {
                            return null;
                        }

                        return avatarObj
                                .getString("profile");
                    }
                }

            } catch (Exception e) {
                Log.d(tag, "Failed to getAvatarTime" + e.getMessage());
            } finally {
                if (response != null) {
                    response.release();
                }
            }

        }

        return null;
    }
    
    /**
     * Sends the profile string unencoded in a PUT, so it must be URL-safe, and returns true on a
     * success status. Failures are logged and give false.
     */
    @Override
    public boolean setPowerProfile(final Device device, String profile) throws ResponseException {
        boolean ret = false;

        if (device != null && this.mNetworkManager.hasConnectivity()) {
            WdHttpResponse response = null;

            try {
                WdHttpClient httpClient = getWirelessHttpConnector();

                if (httpClient == null) {
                    Log.w(tag, "httpClient is NULL!!!");
                    return false;
                }

                response = httpClient.executePut(UrlConstant.format(
                        "%s/api/2.1/rest/power_profile?profile=%s&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                        getLocalAddress(device), profile, device.deviceUserId, device.deviceUserAuth), true);

                if (response != null) {
                    response.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
                    if (response.isSuccess()) {
                        String jsonStr = response.getSimpleString();

                        if (TextUtils.isEmpty(jsonStr)) {
                            Log.w(tag, "JSON string is null!");
                            return false;
                        } else {

                            if (Log.DEBUG.get()) {
                                Log.d(tag, "JSON: " + jsonStr);
                            }

                            JSONObject avatarObj = new JSONObject(jsonStr)
                                    .getJSONObject("power_profile");

                            if (avatarObj == null) {
                                return false;
                            }

                            String status = avatarObj.getString("status");
                            ret = "success".equalsIgnoreCase(status);
                        }
                    }
                }

            } catch (Exception e) {
                Log.d(tag, "Failed to set power_profile" + e.getMessage());
            } finally {
                if (response != null) {
                    response.release();
                }
            }

        }

        return ret;
    }
    
    /**
     * Returns the 2.6 storage_transfer settings as a two-element list, auto_transfer first and
     * transfer_mode second, or null on any failure.
     */
    @Override
    public List<String> getStorageTransfer(final Device device) throws ResponseException {
        String jsonStr = null;
        WdHttpResponse response = null;
        if (device != null && this.mNetworkManager.hasConnectivity()) {
            try {
                WdHttpClient httpClient = getWirelessHttpConnector();

                if (httpClient == null) {
                    Log.w(tag, "httpClient is NULL!!!");
                    return null;
                }

                response = httpClient.executeGet(UrlConstant.format(
                        "%s/api/2.6/rest/storage_transfer?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                        getLocalAddress(device), device.deviceUserId, device.deviceUserAuth), true);

                if (response == null) {
                    return null;
                }

                response.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
                if (response.isSuccess()) {
                    jsonStr = response.getSimpleString();

                    if (TextUtils.isEmpty(jsonStr)) {
                        Log.w(tag, "JSON string is null!");
                        return null;
                    } else {

                        if (Log.DEBUG.get()) {
                            Log.d(tag, "JSON: " + jsonStr);
                        }

                        JSONObject avatarObj = new JSONObject(jsonStr)
                                .getJSONObject("storage_transfer");

                        if (avatarObj == null) {
                            return null;
                        }

                        // Both values are kept as the strings the device sent; a missing one
                        // throws and the method returns null.
                        String auto_transfer = avatarObj.getString("auto_transfer");
                        String transfer_mode = avatarObj.getString("transfer_mode");
                        List<String> result = new ArrayList<String>();
                        result.add(auto_transfer);
                        result.add(transfer_mode);
                        return result;
                    }
                }

            } catch (Exception e) {
                Log.d(tag, "Failed to get StorageTransfer" + e.getMessage());
            } finally {
                if (response != null) {
                    response.release();
                }
            }

        }

        return null;
    }
    
    /**
     * Writes both storage_transfer settings in one unencoded PUT and returns true when the reply
     * status is success. Failures are logged and give false.
     */
    @Override
    public boolean setStorageTransfer(final Device device, String auto_transfer, String transfer_mode) throws ResponseException {
        boolean ret = false;

        if (device != null && this.mNetworkManager.hasConnectivity()) {
            WdHttpResponse response = null;

            try {
                WdHttpClient httpClient = getWirelessHttpConnector();

                if (httpClient == null) {
                    Log.w(tag, "httpClient is NULL!!!");
                    return false;
                }

                response = httpClient.executePut(UrlConstant.format(
                        "%s/api/2.6/rest/storage_transfer?auto_transfer=%s&transfer_mode=%s&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                        getLocalAddress(device), auto_transfer, transfer_mode, device.deviceUserId,
                        device.deviceUserAuth), true);

                if (response != null) {
                    response.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
                    if (response.isSuccess()) {
                        String jsonStr = response.getSimpleString();

                        if (TextUtils.isEmpty(jsonStr)) {
                            Log.w(tag, "JSON string is null!");
                            return false;
                        } else {

                            if (Log.DEBUG.get()) {
                                Log.d(tag, "JSON: " + jsonStr);
                            }

                            JSONObject avatarObj = new JSONObject(jsonStr)
                                    .getJSONObject("storage_transfer");

                            if (avatarObj == null) {
                                return false;
                            }

                            String status = avatarObj.getString("status");
                            ret = "success".equalsIgnoreCase(status);
                        }
                    }
                }

            } catch (Exception e) {
                Log.d(tag, "Failed to set StorageTransfer" + e.getMessage());
            } finally {
                if (response != null) {
                    response.release();
                }
            }

        }

        return ret;
    }
    
    /**
     * Starts a one-off transfer in the given mode. For non-Korra devices it posts to
     * storage_active_transfer and returns the reported status without following the job.
     */
    @Override
    public boolean startManualStorageTransfer(final Device device, String transfer_mode) throws ResponseException {
        boolean ret = false;

        if (device != null && this.mNetworkManager.hasConnectivity()) {
            WdHttpResponse response = null;
            try {
                // The wireless client is fetched before the Korra check, so a missing client
                // returns false for Korra devices too.
                WdHttpClient httpClient = getWirelessHttpConnector();

                if (httpClient == null) {
                    Log.w(tag, "httpClient is NULL!!!");
                    return false;
                }
                // Korra devices start the transfer through their own agent
                if (device.isKorraDevice()) {
                    return this.mWdFilesApplication.getWdFileManager().getKorraDeviceAgent()
                            .setStorageTransfer(device, "sdcard", "false", transfer_mode);
                }

                // transfer_mode goes into the query without encoding.
                response = httpClient.executePost(UrlConstant.format(
                        "%s/api/2.1/rest/storage_active_transfer?transfer_mode=%s&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                        getLocalAddress(device), transfer_mode, device.deviceUserId, device.deviceUserAuth), true);

                if (response != null) {
                    response.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
                    if (response.isSuccess()) {
                        String jsonStr = response.getSimpleString();

                        if (TextUtils.isEmpty(jsonStr)) {
                            Log.w(tag, "JSON string is null!");
                            return false;
                        } else {

                            if (Log.DEBUG.get()) {
                                Log.d(tag, "JSON: " + jsonStr);
                            }

                            JSONObject avatarObj = new JSONObject(jsonStr)
                                    .getJSONObject("storage_active_transfer");

                            if (avatarObj == null) {
                                return false;
                            }

                            String status = avatarObj.getString("status");
                            ret = "success".equalsIgnoreCase(status);
                        }
                    }
                }

            } catch (Exception e) {
                Log.d(tag, "Failed to start ManualStorageTransfer" + e.getMessage());
            } finally {
                if (response != null) {
                    response.release();
                }
            }

        }

        return ret;
    }

    
    /**
     * Lists only the access points marked remembered=true. Unlike getWiFiClientList it keeps
     * entries of any signal strength but needs signal_strength to be present: one entry without it
     * makes getLong throw and the whole method return null. Returns null for a null device and on
     * any failure.
     */
    @Override
    public List<WiFiClientAccessPoint> getRmbWiFiClientList(Device device) throws ResponseException {
        if (device == null) {
            return null;
        }

        List<WiFiClientAccessPoint> wiFiClientAccessPointList = null;

        if (mNetworkManager.hasConnectivity()) {
            // The wider read timeout is set before the try and restored in finally, which covers
            // each early return inside it.
            updateTimeout(15000, 60000);
            WdHttpResponse response = null;
            try {
                WdHttpClient httpClient = getWirelessHttpConnector();
                if (httpClient == null) {
                    Log.w(tag, "httpClient is NULL!!!");
                    return null;
                }

                String getWiFiClientList = UrlConstant.format("%s/api/2.1/rest/wifi_client_access_points?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                        getLocalAddress(device), device.deviceUserId, device.deviceUserAuth);
                response = httpClient.executeGet(getWiFiClientList, true);
                if (response == null) {
                    return null;
                }

                response.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);

                if (response.isSuccess()) {
                    final String jsonStr = response.getSimpleString();
                    if (TextUtils.isEmpty(jsonStr)) {
                        Log.w(tag, "JSON string is null!");
                        return null;
                    } else if (Log.DEBUG.get()) {
                        Log.d(tag, "JSON: " + jsonStr);
                    }

                    final JSONObject js = new JSONObject(jsonStr);
                    JSONObject accessPointObject = js.getJSONObject("wifi_client_access_points");
                    // getJSONArray throws when wifi_ap_client_access_point is missing. An empty
                    // device list must therefore come as an empty array to give an empty result.
                    JSONArray wiFiClientArray = accessPointObject.getJSONArray("wifi_ap_client_access_point");

                    if (null != wiFiClientArray) {

                        wiFiClientAccessPointList = new ArrayList<WiFiClientAccessPoint>();

                        for (int i = 0; i < wiFiClientArray.length(); i++) {

                            JSONObject wiFiClientObject = wiFiClientArray.getJSONObject(i);

                            if (wiFiClientObject != null) {
                                String remembered = wiFiClientObject.getString("remembered");

                                // Only the text true, in any case, counts as remembered.
                                if (null != remembered && "true".equalsIgnoreCase(remembered)) {
                                    String ssid = wiFiClientObject.getString("ssid");
                                    String mac = wiFiClientObject.getString("mac");
                                    long signal_strength = wiFiClientObject.getLong("signal_strength");
                                    String security_mode = wiFiClientObject.getString("security_mode");

                                    WiFiClientAccessPoint wiFiClientAccessPoint = new WiFiClientAccessPoint(ssid, mac,
                                            signal_strength, security_mode, remembered);
                                    wiFiClientAccessPointList.add(wiFiClientAccessPoint);
                                }

                            }
                        }

                    }

                }
            } catch (Exception e) {
                Log.d(tag, "Failed to get WiFiClientList, Reason: " + e.getMessage());
                return null;
            } finally {
                if (response != null) {
                    response.release();
                }
                updateTimeout(15000, 15000);
            }
        }

        return wiFiClientAccessPointList;
    }

    /**
     * Delegates to forgetWiFiAccessPoint; the value passed in is sent as that method's mac_address
     * parameter.
     */
    @Override
    public boolean removeRmbWiFiAccessPoint(Device device, String ssid) throws ResponseException {        
        return forgetWiFiAccessPoint(device, ssid);
    }
    
    /**
     * Polls a current_wifi_client_connection URL up to four times to learn whether the device
     * joined the requested network. Each attempt first sleeps INTERVAL and then uses it as the
     * connect and socket timeout for the GET. Returns the first connected value it reads. Returns
     * false for an empty URL, cancellation, a null client or response, or unparseable JSON. Throws
     * when the device reports IncorrectKey together with connected false.
     */
    private boolean checkWifiConnectionAgain(String url, AtomicBoolean continueCheckWifiConnectionCanceler) throws Exception {
        boolean result = false;

        if (!StringUtils.isEmpty(url)) {
            int NUM = 4 ;
            int retryCount = 0;
            int timeOut = INTERVAL;
            WdHttpResponse response = null;

            for (int attempt = 0; attempt < NUM; attempt++) {
                try {
                    Thread.sleep(timeOut);

                    // The flag means keep checking. A value of false stops the poll after the
                    // current sleep and returns the result so far; a null flag turns the check
                    // off.
                    if (continueCheckWifiConnectionCanceler != null && !continueCheckWifiConnectionCanceler.get()) {
                        return result;
                    }
                    
                    WdHttpClient httpClient = getWirelessHttpConnector();
                    if (httpClient == null) {
                        Log.w(tag, "httpClient is NULL!!!");
                        return false;
                    }

                    // Each poll's timeout equals the 15-second wait before it.
                    httpClient.setConnectionTimeout(timeOut);
                    httpClient.setSoTimeout(timeOut);

                    response = httpClient.executeGet(url, true);
                    if (response == null) {
                        return false;
                    }

                    // This reply does not go through getAndCheckStatusCode. An unsuccessful reply
                    // simply moves on to the next attempt.
                    if (response.isSuccess()) {
                        final String jsonStr = response.getSimpleString();
                        if (TextUtils.isEmpty(jsonStr)) {
                            Log.w(tag, "JSON string is null!");
                        }
                        if (Log.DEBUG.get()) {
                            Log.d(tag, "JSON: " + jsonStr);
                        }

                        final JSONObject js = new JSONObject(jsonStr);
                        JSONObject currentWifiObject = js.getJSONObject("current_wifi_client_connection");

                        // A reply with no connected value, or a null one, counts as undecided and
                        // leads to another attempt.
                        if (currentWifiObject != null && !currentWifiObject.isNull("connected")) {
                            result = currentWifiObject.getBoolean("connected");
                            
                            if(!result && "IncorrectKey".equalsIgnoreCase(currentWifiObject.optString("message"))) {
                                // Thrown inside the try, this is caught by the generic handler
                                // below and rethrown to the caller.
                                throw new Exception("IncorrectKey");
                            }
                            
                            break;
                        }
                    }

                } catch (JSONException e) {
                    // An empty body also ends here, because new JSONObject on an empty string
                    // throws JSONException.
                    return false;

                } catch (ConnectTimeoutException e) {
                    // Timeouts and socket errors are counted. The connectivity rule after the loop
                    // applies only when all four attempts end this way.
                    retryCount++;
                    Log.e(tag, "checkAgain excepiont " + e.getMessage());
                    continue;

                } catch (SocketException e) {
                    retryCount++;
                    Log.e(tag, "checkAgain excepiont " + e.getMessage());
                    continue;
                    
                } catch (Exception e) {
                    throw e;
                } finally {
                    try {
                        if (response != null) {
                            response.release();
                        }

                    } catch (Exception e) {
                    }
                }

            }
            
            // Every attempt failed on the network and connectivity is gone: treat as connected elsewhere
            if(retryCount >= NUM && !mNetworkManager.hasConnectivity()) {
                result = true;
            }
            
        }

        return result;
    }
    
    /**
     * Follows an SD-card import job until it ends and reports through the listener. With
     * startRWTransfer on an avatar device it starts a new import through
     * startImportAndGetProgress; otherwise it attaches to the first running job the device lists.
     * Returns false when there is nothing to follow or a request fails. A job reported as failed
     * propagates as OrionDeviceResponseException.
     */
    @Override
    public boolean getSDCardProgress(Device device, WdProgressBarListener listener, boolean startRWTransfer) throws ResponseException {
        
        // The null checks in the else branch apply only to that branch; startImportAndGetProgress
        // makes its own checks.
        if (startRWTransfer && device != null && device.isAvatarDevice()) {
            return startImportAndGetProgress(device, listener);
        } else {
            
            if (device == null) {
                return false;
            }

            if (mNetworkManager.hasConnectivity()) {

                if (listener == null) {
                    return false;
                }

                WdHttpResponse response = null;

                try {
                    WdHttpClient httpClient = getWirelessHttpConnector();
                    if (httpClient == null) {
                        Log.w(tag, "httpClient is NULL!!!");
                        return false;
                    }

                    long jobID = 0;

                    String sdCardProgressURL = UrlConstant.format("%s/api/2.1/rest/jobs?status=running&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                            getLocalAddress(device), device.deviceUserId, device.deviceUserAuth);
                    response = httpClient.executeGet(sdCardProgressURL, true);
                    if (response == null) {
                        return false;
                    }

                    response.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
                    if (!response.isSuccess()) {
                        return false;
                    }

                    final String jsonStr = response.getSimpleString();
                    if (TextUtils.isEmpty(jsonStr)) {
                        Log.w(tag, "JSON string is null!");
                        return false;
                    } else if (Log.DEBUG.get()) {
                        Log.d(tag, "JSON: " + jsonStr);
                    }
                    final JSONObject js = new JSONObject(jsonStr);
                    JSONObject jobsObject = js.getJSONObject("jobs");
                    if (jobsObject != null) {
                        JSONArray jobArray = jobsObject.getJSONArray("job");
                        if (jobArray != null && jobArray.length() > 0) {
                            JSONObject jobOject = jobArray.getJSONObject(0);
                            if (jobOject != null) {
                                // optLong gives 0 when job_id is missing, and 0 is treated as no
                                // job.
                                jobID = jobOject.optLong("job_id");
                                if (jobID != 0) {
                                    listener.onProgress(new WdActivity(device.id), 0);
                                    return getSDCardPercentage(jobID, device, new WdActivity(device.id), listener);
                                }
                            }
                        }
                    }

                } catch (Exception e) {
                    // Only the failed-job exception escapes; every other exception is logged and
                    // gives false.
                    if (e instanceof OrionDeviceResponseException) {
                        throw (OrionDeviceResponseException) e;
                    }
                    Log.d(tag, "getSDCardProgress: " + e.getMessage());
                } finally {
                    if (response != null) {
                        response.release();
                    }
                }
            }
        }

        return false;
    }
    
    /**
     * Looks for a running job to show and follows it to the end through getSDCardPercentage,
     * blocking until it finishes. Non-Korra devices take the first listed job; Korra devices take
     * the first job whose source path, minus its first character, starts with path. Errors are
     * logged, except a failed job, which is rethrown.
     */
    @Override
    public void checkOngoingImportJobInfo(Device device, WdProgressBarListener listener, String path) throws ResponseException {
        if (device == null) {
            return;
        }

        if (mNetworkManager.hasConnectivity()) {

            WdHttpResponse response = null;

            try {
                WdHttpClient httpClient = getWirelessHttpConnector();
                if (httpClient == null) {
                    Log.w(tag, "httpClient is NULL!!!");
                    return;
                }

                long jobID = 0;

                String sdCardProgressURL = UrlConstant.format("%s/api/2.1/rest/jobs?status=running&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                        getLocalAddress(device), device.deviceUserId, device.deviceUserAuth);
                response = httpClient.executeGet(sdCardProgressURL, true);

                if (response == null) {
                    return;
                }

                response.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);

                if (response.isSuccess()) {

                    final String jsonStr = response.getSimpleString();
                    if (TextUtils.isEmpty(jsonStr)) {
                        Log.w(tag, "JSON string is null!");
                        return;
                    } else if (Log.DEBUG.get()) {
                        Log.d(tag, "JSON: " + jsonStr);
                    }
                    
                    final JSONObject js = new JSONObject(jsonStr);
                    
                    JSONObject jobsObject = js.getJSONObject("jobs");
                    
                    if (jobsObject != null) {
                        JSONArray jobArray = jobsObject.getJSONArray("job");
                        
                        if (jobArray != null && jobArray.length() > 0) {

                            int numJOBS = jobArray.length();

                            // The loop stops after following one job, because getSDCardPercentage
                            // blocks until that job ends.
                            for (int i = 0; i < numJOBS; i++) {
                                JSONObject jobOject = jobArray.getJSONObject(i);
                                if (jobOject != null) {
                                    jobID = jobOject.getLong("job_id");

                                    JSONArray taskDetailsArray = jobOject.getJSONArray("task_details");
                                    String jobSourcePath = "";
                                    // Only the first task of each job is inspected. A job with an
                                    // empty task_details array throws and ends the whole search in
                                    // the catch.
                                    JSONObject taskDetailsObject = taskDetailsArray.getJSONObject(0);

                                    if (taskDetailsObject != null && taskDetailsObject.getString("src_path") != null) {
                                        // substring(1) drops the first character. For example, a
                                        // src_path of /sdcard/DCIM becomes sdcard/DCIM and matches
                                        // a path of sdcard.
                                        jobSourcePath = taskDetailsObject.getString("src_path").substring(1);
                                    }

                                    WdActivity wdActivity = new WdActivity(device.id);
                                    
                                    if(!device.isKorraDevice()) {
                                        listener.onProgress(wdActivity, 0);
                                        getSDCardPercentage(jobID, device, wdActivity, listener);
                                        break;
                                    }

                                    Log.d(tag, "path:" + path + " src_path:" + jobSourcePath);

                                    // A null path never matches, so on Korra devices nothing is
                                    // followed without one.
                                    if (path != null && jobSourcePath.startsWith(path)) {
                                        listener.onProgress(wdActivity, 0);
                                        getSDCardPercentage(jobID, device, wdActivity, listener);
                                        break;
                                    }
                                }
                            }

                        }
                    }
                }

            } catch (Exception e) {

                Log.e(tag, "Exception in checkOngoingImportJobInfo:" + e + " Message:" + e.getMessage());
                if (e instanceof OrionDeviceResponseException) {
                    throw (OrionDeviceResponseException) e;
                }

            } finally {
                if (response != null) {
                    response.release();
                }
            }

        }

    }
    
    /**
     * Starts an asynchronous storage_active_transfer. When the reply carries a non-zero job_id, it
     * reports 0 progress and follows that job with getSDCardPercentage. Returns false when the
     * listener is null or nothing starts; a failed job is rethrown.
     */
    public boolean startImportAndGetProgress(Device device, WdProgressBarListener listener) throws ResponseException {
        if (device == null) {
            return false;
        }

        if (mNetworkManager.hasConnectivity()) {

            if (listener == null) {
                return false;
            }

            WdHttpResponse response = null;

            try {
                WdHttpClient httpClient = getWirelessHttpConnector();
                if (httpClient == null) {
                    Log.w(tag, "httpClient is NULL!!!");
                    return false;
                }

                long jobID = 0;

                String sdCardProgressURL = UrlConstant.format("%s/api/2.1/rest/storage_active_transfer?device_user_id=%s&device_user_auth_code=%s&rest_method=POST&async=true&format=${FORMAT}", getLocalAddress(device), device.deviceUserId, device.deviceUserAuth);
                response = httpClient.executePost(sdCardProgressURL, true);
                if (response == null) {
                    return false;
                }

                response.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
                if (!response.isSuccess()) {
                    return false;
                }

                final String jsonStr = response.getSimpleString();
                if (TextUtils.isEmpty(jsonStr)) {
                    Log.w(tag, "JSON string is null!");
                    return false;
                } else if (Log.DEBUG.get()) {
                    Log.d(tag, "JSON: " + jsonStr);
                }

                final JSONObject js = new JSONObject(jsonStr);
                JSONObject jobsObject = js.getJSONObject("storage_active_transfer");

                if (jobsObject != null) {

                    if (jobsObject != null) {
                        // The job id is read from the top of storage_active_transfer. A missing id
                        // reads as 0, which ends in false.
                        jobID = jobsObject.optLong("job_id");
                        if (jobID != 0) {
                            WdActivity wdActivity = new WdActivity(device.id);
                            listener.onProgress(wdActivity, 0);
                            return getSDCardPercentage(jobID, device, wdActivity, listener);
                        }
                    }
                }

            } catch (Exception e) {
                if (e instanceof OrionDeviceResponseException) {
                    throw (OrionDeviceResponseException) e;
                }
                Log.d(tag, "getSDCardProgress: " + e.getMessage());
            } finally {
                if (response != null) {
                    response.release();
                }
            }

        }

        return false;
    }


	/**
	 * Polls jobs/{id} once a second and maps the job's status and work counters onto the
	 * WdActivity and the listener until the job completes, is canceled or fails. The loop is left
	 * only through a return, the break on completion or an exception; there is no time limit or
	 * cancel check. A failed job throws OrionDeviceResponseException with HTTP 400.
	 */
	protected boolean getSDCardPercentage(final long jobId, final Device device, final WdActivity activity, final WdProgressBarListener progressBarListener) throws Exception {
		if (device == null) {
			return false;
		}

		WdHttpResponse resp = null;
		try {
			final WdHttpClient httpClient = getWirelessHttpConnector();
			if (httpClient == null) {
				Log.w(tag, "httpClient is NULL!!!");
				return false;
			}
			
			final String migrationID = String.valueOf(jobId);
			// Poll the job until it completes, is canceled or fails
			while (true) {
				// Each new poll first releases the previous response, and the outer finally
				// releases the last one.
				if (resp != null) {
					resp.release();
					resp = null;
				}
				resp = httpClient.executeGet(UrlConstant.format("%s/api/2.1/rest/jobs/%s?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}", 
						getLocalAddress(device), migrationID, device.deviceUserId, device.deviceUserAuth), true);
	
				if (resp == null) {
					return false;
				}
	
				resp.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
				if (resp.isSuccess()) {
					final String text = resp.getSimpleString();
	
					if (TextUtils.isEmpty(text)) {
						Log.w(tag, "JSON string is null!");
						return false;
					}
	
					if (Log.DEBUG.get()) {
						Log.d(tag, "JSON: " + text);
					}
	
					final JSONObject jsonObject = new JSONObject(text);
					// The single-job endpoint still wraps its result as jobs.job, and only the
					// first element is read.
					final JSONObject jsonArray = jsonObject.getJSONObject("jobs");
					if (jsonArray == null) {
						return false;
					}
	
					final JSONArray arr = jsonArray.getJSONArray("job");
					if (arr == null) {
						return false;
					}
	
					final JSONObject jobs = arr.getJSONObject(0);
					if (jobs == null) {
						continue;
					}
	
					// optLong and optString give 0 and an empty string for missing fields. A job
					// without a status matches no branch and relies on the counters below.
					long curSize = jobs.optLong("complete_work");
					long size = jobs.optLong("total_work");
					long finishTime = jobs.optLong("complete_time");
					final String statusStr = jobs.optString("status");
	
					// running only sets the status; progress is still reported by the counter
					// logic after this chain.
					if (TextUtils.equals(statusStr, "running")) {
						activity.status = GlobalConstant.WdActivityStatus.IN_PROGRESS;
					} else if (TextUtils.equals(statusStr, "completed")) {
						// A completed job reporting a total_work of 0 is treated as 100
						if (size == 0) {
							size = 100;
						}
						activity.size = size;
						activity.downloadSize = size;
						activity.activityDate = finishTime;
						activity.status = GlobalConstant.WdActivityStatus.COMPLETED;
						progressBarListener.onCompleted(activity);
						return true;
					} else if (TextUtils.equals(statusStr, "failed")) {
						// Leaves the loop with the response still released by finally. The callers
						// in this class rethrow this type instead of logging it.
						throw new OrionDeviceResponseException(HttpURLConnection.HTTP_BAD_REQUEST);
					} else if (TextUtils.equals(statusStr, "canceled")) {
						// A canceled job is also reported through onCompleted, so listeners tell
						// the two endings apart by activity.status.
						activity.status = GlobalConstant.WdActivityStatus.CANCELED;
						activity.size = size;
						activity.downloadSize = size;
						activity.activityDate = finishTime;
						progressBarListener.onCompleted(activity);
						return true;
					}
	
					// For example, complete_work 30 and total_work 120 report 30 through
					// onProgress. Once complete_work reaches 120 with a complete_time set,
					// onCompleted fires and the loop ends.
					activity.size = size;
					activity.downloadSize = curSize;
	
					if (activity.downloadSize < size) {
						progressBarListener.onProgress(activity, activity.downloadSize);
					} else {
						// Counters at or past the total without a complete_time keep the loop
						// polling.
						if (finishTime > 0) {
							activity.activityDate = finishTime;
							progressBarListener.onCompleted(activity);
							break;
						}
					}
	
					// The one-second pause follows each parsed reply.
					Thread.sleep(1000);
				}
			}
	
			return true;
		} finally {
			if (resp != null) {
				resp.release();
			}
		}
	}

	/**
	 * Reports whether the device's Wi-Fi client mode is enabled, from the 2.4.1
	 * wifi_client_configuration object; false also covers every failure. Credentials are sent only
	 * when both are present.
	 */
	@Override
	public boolean getWiFiUpLinkStatus(final Device device) throws ResponseException {
		boolean enabled = false;
		
		if ((device == null) || !mNetworkManager.hasConnectivity()) {
			return enabled;
		}
		
		WdHttpResponse resp = null;
		try {
			final WdHttpClient client = getWirelessHttpConnector();

			if(null == client){
				Log.w(tag, "httpClient is NULL!!!");
				return enabled;
			}

			final String url;
			//authentication needed
			if (device.deviceUserId != null && device.deviceUserAuth != null){
				url = UrlConstant.format("%s/api/2.4.1/rest/wifi_client_configuration?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
						getLocalAddress(device), device.deviceUserId, device.deviceUserAuth);
			}
			//authentication not needed
			else {
				url = UrlConstant.format("%s/api/2.4.1/rest/wifi_client_configuration?format=${FORMAT}", getLocalAddress(device));
			}

			resp = client.executeGet(url, true);
			if(null == resp){
				return enabled;
			}
			resp.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
			if (resp.isSuccess()) {
				String text = resp.getSimpleString();
				
				if (TextUtils.isEmpty(text)) {
					Log.w(tag, "JSON string is null!");
					return enabled;
				}
				
				if(Log.DEBUG.get()){
					Log.d(tag, "JSON: " + text);
				}
				
				final JSONObject jsonObject = new JSONObject(text);
				JSONObject wifiClientConfig = jsonObject.getJSONObject("wifi_client_configuration");
				if(null == wifiClientConfig)
					return enabled;
			    // The enabled text is compared with true ignoring case; any other text is false.
			    String status = wifiClientConfig.getString("enabled");
			    if(status != null)
			    {
				    if("true".equalsIgnoreCase(status)){
				    	enabled = true;
				    }
				    else{
				    	enabled = false;
				    }
			    }
			}
		}
		catch(Exception ex){
			Log.d(tag, "Failed to getWiFiUpLinkStatus" + ex.getMessage());
			enabled = false;
		}
		finally {
			if (resp != null) {
				resp.release();
			}
		}
		
		return enabled;
	}

	/**
	 * Sends the status string unencoded as the enable parameter and returns true on a success
	 * status; failures give false. The query key is enable, while getWiFiUpLinkStatus reads a
	 * field named enabled.
	 */
	@Override
	public boolean setWiFiUpLinkStatus(final Device device, final String status) throws ResponseException {
		boolean success = false;
		
		if ((device == null) || !mNetworkManager.hasConnectivity()) {
			return success;
		}
		
		WdHttpResponse resp = null;
		try {
			final WdHttpClient client = getWirelessHttpConnector();

			if(null == client){
				Log.w(tag, "httpClient is NULL!!!");
				return success;
			}

			final String url;
			//authentication needed
			if (device.deviceUserId != null && device.deviceUserAuth != null){
				url = UrlConstant.format("%s/api/2.4.1/rest/wifi_client_configuration?enable=%s&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
						getLocalAddress(device), status, device.deviceUserId, device.deviceUserAuth);
			}
			//authentication not needed
			else {
				url = UrlConstant.format("%s/api/2.4.1/rest/wifi_client_configuration?enable=%s&format=${FORMAT}", getLocalAddress(device), status);
			}

			resp = client.executePut(url, true);
			if(null == resp){
				return success;
			}
			resp.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
			if (resp.isSuccess()) {
				String text = resp.getSimpleString();
				
				if (TextUtils.isEmpty(text)) {
					Log.w(tag, "JSON string is null!");
					return success;
				}
				
				if(Log.DEBUG.get()){
					Log.d(tag, "JSON: " + text);
				}
				
				final JSONObject jsonObject = new JSONObject(text);
				JSONObject wifiClientConfig = jsonObject.getJSONObject("wifi_client_configuration");
				if(null == wifiClientConfig)
					return success;
				String putStatus = wifiClientConfig.getString("status");
				if("success".equalsIgnoreCase(putStatus)){
					success = true;
				}
				else{
					success = false;
				}
			}
		}
		catch(Exception ex){
			Log.d(tag, "Failed to set WiFiUpLinkStatus" + ex.getMessage());
			success = false;
		}
		finally{
			if (resp != null) {
				resp.release();
			}
		}
		
		return success; 
	}

	/**
	 * Asks the device whether it has internet connectivity and returns true only for a
	 * connectivity value of true. Unlike most methods here it does not check the phone's
	 * connectivity first and declares no exception, so every error gives false. The request goes
	 * through RetryTask; the client from getHttpConnector is only checked for null.
	 */
	@Override
	public boolean haveInternetAccess(final Device device) {
	    boolean hasInternetAccess = false;
	    
	    if (device == null) {
	        return hasInternetAccess;
	    }
	    
	    WdHttpResponse resp = null;

	    try {
	        final WdHttpClient client = getHttpConnector();
	        
	        if (null == client) {
	            Log.w(tag, "httpClient is NULL!!!");
	            return hasInternetAccess;
	        }

	        // The task uses the client and device it is given but ignores its base string and
	        // flag, using getLocalAddress and true instead. Without both credentials the URL
	        // passed is null.
	        resp = new RetryTask(device) {
	            @Override
	            public WdHttpResponse doExecute(final WdHttpClient client, final Device device, final String url, final boolean dispatch) throws IOException {
	                    // authentication needed; without it there is no URL
	                    return client.executeGet(device.deviceUserId != null && device.deviceUserAuth != null
	                            ? UrlConstant.format("%s/api/2.1/rest/internet_access?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
	                                    AvatarDeviceAgentImpl.this.getLocalAddress(device), device.deviceUserId, device.deviceUserAuth)
	                            : null, true);
	            }       
	        }.execute();
	        
	        if (null == resp) {
	            return hasInternetAccess;
	        }
	        resp.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
	        if (resp.isSuccess()) {
	            String text = resp.getSimpleString();
	            
	            if (TextUtils.isEmpty(text)) {
	                Log.w(tag, "JSON string is null!");
	                return hasInternetAccess;
	            }
	            
	            if (Log.DEBUG.get()) {
	                Log.d(tag, "JSON: " + text);
	            }
	            
	            if (TextUtils.isEmpty(text)) {
	                Log.w(tag, "JSON string is null!");
	                return hasInternetAccess;
	            }
	            
	            if (Log.DEBUG.get()) {
	                Log.d(tag, "JSON: " + text);
	            }
	            
	            final JSONObject jsonObject = new JSONObject(text);
	            JSONObject internetAccessJSON = jsonObject.getJSONObject("internet_access");
	            if(null == internetAccessJSON)
	                return hasInternetAccess;
	            // connectivity is compared with true ignoring case.
	            String resultStr =  internetAccessJSON.getString("connectivity");
	            if ("true".equalsIgnoreCase(resultStr)) {
	                hasInternetAccess = true;
	            } else {
	                hasInternetAccess = false;
	            }
	        }
	    } catch (Exception ex) {
	        Log.d(tag, "Failed to haveInternetAccess" + ex.getMessage());
	        hasInternetAccess = false;
	    }
	    finally {
	        if (resp != null) {
	            resp.release();
	        }
	    }
	    
	    return hasInternetAccess;   
	}

    /* (non-Javadoc)
     * @see com.selrovik.wd2go.core.AvatarDeviceAgent#getDriveLockStatus(com.selrovik.wd2go.model.Device)
     */
    @Override
    public boolean getDriveLockStatus(Device device) throws ResponseException {
        // Reads device_security.locked; errors are rethrown as ResponseException, while an empty
        // or unsuccessful reply gives false.
        boolean enabled = false;
        
        if ((device == null) || !mNetworkManager.hasConnectivity()) {
            return enabled;
        }
        
        WdHttpResponse resp = null;
        try {
            final WdHttpClient client = getWirelessHttpConnector();

            if(null == client){
                Log.w(tag, "get Drive Lock status - httpClient is NULL!!!");
                return enabled;
            }

            //authentication needed
            resp = client.executeGet(UrlConstant.format(
                                    "%s/api/2.6/rest/device_security?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                                    getLocalAddress(device), device.deviceUserId, device.deviceUserAuth), true);
            
            if(null == resp){
                return enabled;
            }
            resp.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
            if (resp.isSuccess()) {
                String text = resp.getSimpleString();
                
                if (TextUtils.isEmpty(text)) {
                    Log.w(tag, "JSON string is null!");
                    return enabled;
                }
                
                if(Log.DEBUG.get()){
                    Log.d(tag, "JSON: " + text);
                }
                
                final JSONObject jsonObject = new JSONObject(text);
                JSONObject deviceSecurity = jsonObject.getJSONObject("device_security");
                if(null == deviceSecurity)
                    return enabled;
                // getString throws for a missing locked field, which surfaces as
                // ResponseException. equals is case-sensitive, so only the exact lowercase true
                // counts as locked.
                enabled = deviceSecurity.getString("locked").equals("true");
            }
        }
        catch(Exception ex){
            throw new ResponseException(ex);
        }
        finally {
            if (resp != null) {
                resp.release();
            }
        }
        
        return enabled;
    }

    /* (non-Javadoc)
     * @see com.selrovik.wd2go.core.AvatarDeviceAgent#setDriveLockState(com.selrovik.wd2go.model.Device, boolean)
     */
    @Override
    public boolean setDriveLockState(Device device, final boolean state) throws ResponseException {
        // Sets device_security.locked to the given boolean and returns true on a success status.
        // Errors are logged and rethrown as ResponseException.
        boolean success = false;
        
        if ((device == null) || !mNetworkManager.hasConnectivity()) {
            return success;
        }
        
        WdHttpResponse resp = null;
        try {
            final WdHttpClient client = getWirelessHttpConnector();

            if(null == client){
                Log.w(tag, "Setting Drive Lock state - httpClient is NULL!!!");
                return success;
            }

            //authentication needed
            resp = client.executePut(UrlConstant.format(
                                    "%s/api/2.6/rest/device_security?locked=%s&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                                    getLocalAddress(device), state, device.deviceUserId, device.deviceUserAuth), true);
            
            if(null == resp){
                return success;
            }
            resp.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
            if (resp.isSuccess()) {
                String text = resp.getSimpleString();
                
                if (TextUtils.isEmpty(text)) {
                    Log.w(tag, "JSON string is null!");
                    return success;
                }
                
                if(Log.DEBUG.get()){
                    Log.d(tag, "JSON: " + text);
                }
                
                final JSONObject jsonObject = new JSONObject(text);
                JSONObject deviceSecurity = jsonObject.getJSONObject("device_security");
                if(null == deviceSecurity)
                    return success;
                String status = deviceSecurity.getString("status");
                success = "success".equalsIgnoreCase(status);
            }
        }
        catch(Exception ex){
            Log.d(tag, "Failed to set Drive Lock state" + ex.getMessage());
            throw new ResponseException(ex);
        }
        finally {
            if (resp != null) {
                resp.release();
            }
        }
        
        return success;
    }

    /* (non-Javadoc)
     * @see com.selrovik.wd2go.core.AvatarDeviceAgent#getFTPAccessStatus(com.selrovik.wd2go.model.Device)
     */
    @Override
    public boolean getFTPAccessStatus(Device device) throws ResponseException {
        // Reads enable_ftp from the 2.6 network_services_configuration. Only the exact lowercase
        // true means enabled, and errors are rethrown as ResponseException.
        boolean enabled = false;
        
        if ((device == null) || !mNetworkManager.hasConnectivity()) {
            return enabled;
        }
        
        WdHttpResponse resp = null;
        try {
            final WdHttpClient client = getWirelessHttpConnector();

            if(null == client){
                Log.w(tag, "get FTP Access status - httpClient is NULL!!!");
                return enabled;
            }

            //authentication needed
            resp = client.executeGet(UrlConstant.format(
                                    "%s/api/2.6/rest/network_services_configuration?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                                    getLocalAddress(device), device.deviceUserId, device.deviceUserAuth), true);
            
            if(null == resp){
                return enabled;
            }
            resp.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
            if (resp.isSuccess()) {
                String text = resp.getSimpleString();
                
                if (TextUtils.isEmpty(text)) {
                    Log.w(tag, "JSON string is null!");
                    return enabled;
                }
                
                if(Log.DEBUG.get()){
                    Log.d(tag, "JSON: " + text);
                }
                
                final JSONObject jsonObject = new JSONObject(text);
                JSONObject networkServicesConfiguration = jsonObject.getJSONObject("network_services_configuration");
                if(null == networkServicesConfiguration)
                    return enabled;
                enabled = networkServicesConfiguration.getString("enable_ftp").equals("true");
            }
        }
        catch(Exception ex){
            throw new ResponseException(ex);
        }
        finally {
            if (resp != null) {
                resp.release();
            }
        }
        
        return enabled;
    }

    /* (non-Javadoc)
     * @see com.selrovik.wd2go.core.AvatarDeviceAgent#setFTPAccessState(com.selrovik.wd2go.model.Device, boolean)
     */
    @Override
    public boolean setFTPAccessState(Device device, boolean state) throws ResponseException {
        // Turns FTP on or off through enable_ftp and returns true on a success status. Errors are
        // logged and rethrown as ResponseException.
        boolean success = false;
        
        if ((device == null) || !mNetworkManager.hasConnectivity()) {
            return success;
        }
        
        WdHttpResponse resp = null;
        try {
            final WdHttpClient client = getWirelessHttpConnector();

            if(null == client){
                Log.w(tag, "Setting FTP Access state - httpClient is NULL!!!");
                return success;
            }

            //authentication needed
            resp = client.executePut(UrlConstant.format(
                                    "%s/api/2.6/rest/network_services_configuration?enable_ftp=%s&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                                    getLocalAddress(device), state, device.deviceUserId, device.deviceUserAuth), true);
            
            if(null == resp){
                return success;
            }
            resp.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
            if (resp.isSuccess()) {
                String text = resp.getSimpleString();
                
                if (TextUtils.isEmpty(text)) {
                    Log.w(tag, "JSON string is null!");
                    return success;
                }
                
                if(Log.DEBUG.get()){
                    Log.d(tag, "JSON: " + text);
                }
                
                final JSONObject jsonObject = new JSONObject(text);
                JSONObject networkServicesConfiguration = jsonObject.getJSONObject("network_services_configuration");
                if(null == networkServicesConfiguration)
                    return success;
                String status = networkServicesConfiguration.getString("status");
                success = "success".equalsIgnoreCase(status);
            }
        }
        catch(Exception ex){
            Log.d(tag, "Failed to set FTP Access state" + ex.getMessage());
            throw new ResponseException(ex);
        }
        finally {
            if (resp != null) {
                resp.release();
            }
        }
        
        return success;
    }

}
