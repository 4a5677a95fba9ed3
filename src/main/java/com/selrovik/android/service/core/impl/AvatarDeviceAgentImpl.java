/*
 * Sends REST requests to a device's local HTTP address and turns the JSON or XML replies into
 * model objects, booleans or strings, covering storage, media server, Wi-Fi access points and
 * uplink, firmware, naming, power profile, EULA acceptance and SD card transfer jobs. Most public
 * methods follow one path: reject a null device or config, get a client from getHttpConnector,
 * build a URL carrying device_user_id and device_user_auth_code, execute it, check the status,
 * parse the JSON object named after the resource and compare its status field with "success".
 * Addresses come from getLocalAddressForIP, which adds an http scheme or falls back to a fixed
 * address. Two polling loops, checkWifiConnectionAgain and getSDCardPercentage, repeat GET
 * requests with sleeps until the device reports a final state. The EULA methods call localLogin
 * first, and localLogin records a successful login in config.createdDate and reuses it for one
 * hour.
 */
package com.selrovik.android.service.core.impl;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Xml;

import com.selrovik.android.domain.GlobalConstant;
import com.selrovik.android.domain.UrlConstant;
import com.selrovik.android.domain.model.Device;
import com.selrovik.android.domain.model.FirmwareInfo;
import com.selrovik.android.domain.model.MediaServerDatabase;
import com.selrovik.android.domain.model.StorageUsage;
import com.selrovik.android.domain.model.WdActivity;
import com.selrovik.android.domain.model.WiFiClientAccessPoint;
import com.selrovik.android.domain.util.Log;
import com.selrovik.android.domain.util.StringUtils;
import com.selrovik.android.service.config.DeviceConfig;
import com.selrovik.android.service.core.OrionDeviceResponseException;
import com.selrovik.android.service.core.ResponseException;
import com.selrovik.android.service.http.WdHttpClient;
import com.selrovik.android.service.http.WdHttpResponse;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpStatus;
import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class AvatarDeviceAgentImpl extends Orion35GDeviceAgentImpl {
    
    private static final String tag = Log.getTag(AvatarDeviceAgentImpl.class);
    /**
     * Number of polls made by checkWifiConnectionAgain, and also its threshold: when all 4
     * attempts end in a connect timeout or socket error, the connection is reported as up.
     */
    private static final int TRY_TIME = 4;
    
    /**
     * Milliseconds slept before each poll in checkWifiConnectionAgain, and also the connection and
     * socket timeout set for each of those requests; with TRY_TIME at 4, the sleeps alone add up
     * to 4 × 15 000 = 60 000 ms.
     */
    private static int INTERVAL = 15 * 1000;
    
    /**
     * Fetches storage_usage through RetryTask and copies size, usage, photos, music, video and
     * other into a StorageUsage. Returns null for a null device, a null or unsuccessful response,
     * or an empty body. An IOException raised inside the try falls through to the final null. Any
     * other exception, including a JSONException for a missing key, is rethrown wrapped in
     * ResponseException.
     */
    public StorageUsage getStorageUsage(final Device device) throws ResponseException {
        if (device == null) {
            return null;
        }

        WdHttpResponse resp = null;
        try {
            // The anonymous RetryTask supplies only doExecute, which builds and sends the GET from
            // the client, device and url it is given.
            resp = new RetryTask(device) {
                @Override
                public WdHttpResponse doExecute(WdHttpClient httpClient, Device dev,
                        String url) throws IOException {
                    // When both credentials are set, the URL targets the local address for devices
                    // where isAvatarDevice is true, and otherwise the url passed in. When either
                    // credential is missing, url becomes null and is handed to executeGet as it
                    // is.
                    url = dev.deviceUserId != null && dev.deviceUserAuth != null ? UrlConstant
                            .format("%s/api/2.0/rest/storage_usage?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                                    dev.isAvatarDevice() ? AvatarDeviceAgentImpl.this.getLocalAddress(dev) : url,
                                    dev.deviceUserId, dev.deviceUserAuth) : null;
                    return httpClient.executeGet(url);

                }
            }.execute();
            if (resp == null) {
                return null;
            }

            // getAndCheckStatusCode receives the device type and runs before isSuccess in every
            // Device-based method here. isAvatarEulaAccepted, acceptEula, localLogin,
            // getWiFiClientList and haveInternetAccess skip it, and setWiFiUpLinkStatus uses
            // getAndCheckStatusWithErrorCode instead.
            resp.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
            if (!resp.isSuccess()) {
                return null;
            }

            String jsonStr = resp.getSimpleString();
            if (TextUtils.isEmpty(jsonStr)) {
                Log.w(tag, "JSON string is null!");
                return null;
            } else {
                if (Log.DEBUG.get()) {
                    Log.d(tag, "JSON: " + jsonStr);
                }
            }

            JSONObject jsonObj = new JSONObject(jsonStr);
            // org.json's getJSONObject throws JSONException when the key is absent rather than
            // returning null. A reply without storage_usage therefore reaches the generic catch
            // and becomes a ResponseException; a missing key never reaches the null test below.
            // The same holds for every getJSONObject, getJSONArray, getString and getLong lookup
            // in this class.
            jsonObj = jsonObj.getJSONObject("storage_usage");
            if (jsonObj == null) {
                return null;
            }

            StorageUsage usage = new StorageUsage();
            // getLong accepts a number or a numeric string. Any absent field throws, so a partial
            // reply produces no StorageUsage at all rather than one with some fields filled.
            usage.setTotalSize(jsonObj.getLong("size"));
            usage.setUsageSize(jsonObj.getLong("usage"));
            usage.setPhotosSize(jsonObj.getLong("photos"));
            usage.setMusicSize(jsonObj.getLong("music"));
            usage.setVideoSize(jsonObj.getLong("video"));
            usage.setOtherSize(jsonObj.getLong("other"));

            return usage;

        } catch (IOException e) {

        } catch (Exception e) {
            throw new ResponseException(e);
        } finally {
            // The release in finally runs on every exit from the try, including the early null
            // returns above and the rethrow.
            if (resp != null) {
                resp.release();
            }
        }

        return null;
    }
    
    /**
     * Updates the device's own Wi-Fi access point with a PUT to wifi_ap, always sending
     * enabled=true and broadcast=true along with the ssid. Returns true only when wifi_ap.status
     * equals "success" ignoring case. Every exception is logged and gives false, including a null
     * securityKey or ssid reaching URLEncoder.encode.
     */
    public boolean setSecurityInfo(Device device, String ssid, String securityKey,
            String securityMode) throws ResponseException {
        if (device == null) {
            return false;
        }

        WdHttpResponse resp = null;
        try {
            WdHttpClient httpClient = getHttpConnector();
            if (httpClient == null) {
                Log.w(tag, "httpClient is NULL!!!");
                return false;
            }

            // Normalises securityMode. A case-insensitive match with SECURITY_TYPE[1] or [2] maps
            // to SECURITY_VALUE at the same index; anything else, including null or an unknown
            // name, becomes SECURITY_VALUE[0]. For example, a mode equal to SECURITY_TYPE[2] in
            // different letter case still yields SECURITY_VALUE[2].
            if (securityMode != null
                    && securityMode.equalsIgnoreCase(GlobalConstant.SECURITY_TYPE[1])) {
                securityMode = GlobalConstant.SECURITY_VALUE[1];
            } else if (securityMode != null
                    && securityMode.equalsIgnoreCase(GlobalConstant.SECURITY_TYPE[2])) {
                securityMode = GlobalConstant.SECURITY_VALUE[2];
            } else {
                securityMode = GlobalConstant.SECURITY_VALUE[0];
            }

            String url = null;
            // Without both credentials, the request carries key, ssid and mode but no
            // device_user_id or device_user_auth_code parameters.
            if (device.deviceUserId == null || device.deviceUserAuth == null) {
                url = UrlConstant.format("%s/api/2.1/rest/wifi_ap?security_key=%s&ssid=%s&enabled=true&broadcast=true&security_mode=%s&format=${FORMAT}",
                        getLocalAddress(device), URLEncoder.encode(securityKey, "UTF-8"),
                        URLEncoder.encode(ssid, "UTF-8"), URLEncoder.encode(securityMode, "UTF-8"),
                        device.deviceUserId, device.deviceUserAuth);
            } else {
                // With credentials, an empty key combined with any mode other than
                // SECURITY_VALUE[0] sends only the ssid, leaving key and mode out of the query.
                // Every other combination sends all three, including an empty key with
                // SECURITY_VALUE[0].
                if (StringUtils.isEmpty(securityKey)
                        && !GlobalConstant.SECURITY_VALUE[0].equals(securityMode)) {
                    url = UrlConstant.format(
                            "%s/api/2.1/rest/wifi_ap?ssid=%s&enabled=true&broadcast=true&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                            getLocalAddress(device), URLEncoder.encode(ssid, "UTF-8"),
                            device.deviceUserId, device.deviceUserAuth);
                } else {
                    url = UrlConstant.format("%s/api/2.1/rest/wifi_ap?security_key=%s&ssid=%s&enabled=true&broadcast=true&security_mode=%s&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                            getLocalAddress(device), URLEncoder.encode(securityKey, "UTF-8"),
                            URLEncoder.encode(ssid, "UTF-8"), URLEncoder.encode(securityMode,
                                    "UTF-8"), device.deviceUserId, device.deviceUserAuth);
                }
            }

            resp = httpClient.executePut(url);
            if (resp == null) {
                return false;
            }

            resp.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
            if (resp.isSuccess()) {
                String jsonStr = resp.getSimpleString();
                if (TextUtils.isEmpty(jsonStr)) {
                    Log.w(tag, "JSON string is null!");
                    return false;
                } else {
                    if (Log.DEBUG.get()) {
                        Log.d(tag, "JSON: " + jsonStr);
                    }
                }

                JSONObject jsonObj = new JSONObject(jsonStr);
                jsonObj = jsonObj.getJSONObject("wifi_ap");
                if (jsonObj == null) {
                    return false;
                }

                // Any status value other than "success" ignoring case gives false, with no further
                // detail passed back.
                String status = jsonObj.getString("status");
                if ("success".equalsIgnoreCase(status)) {
                    return true;
                }

                return false;

            } else {
                return false;
            }

        } catch (Exception e) {
            Log.d(tag, "Failed to setSecurityKey" + e.getMessage());
        } finally {
            if (resp != null) {
                resp.release();
            }
        }

        return false;
    }
    
    /**
     * Sets a new password for userName through a PUT to users. The same userName is sent as both
     * username and user_id, and the user is marked is_admin=true. Returns true only for a
     * users.status of "success"; failures, including a null userName reaching URLEncoder.encode,
     * are logged and yield false.
     */
    public boolean setAvatarUserPassword(Device device, String userName, String password)
            throws ResponseException {
        if (device == null) {
            return false;
        }

        WdHttpResponse resp = null;
        try {
            WdHttpClient httpClient = getHttpConnector();
            if (httpClient == null) {
                Log.w(tag, "httpClient is NULL!!!");
                return false;
            }

            // A null or empty password leaves enPwd empty, so new_password is sent with no value.
            String enPwd = "";
            if (!StringUtils.isEmpty(password)) {
                // The password bytes from getBytes use the platform default charset and are
                // Base64-encoded with Base64.DEFAULT, whose output ends in a newline; the
                // substring drops that last character before URL encoding. Example: "abc" encodes
                // to "YWJj" plus a newline, which becomes "YWJj". In longer outputs '+', '/' and
                // '=' become %2B, %2F and %3D. Input over 57 bytes also gets an inner line break,
                // which the substring keeps and URLEncoder turns into %0A.
                byte[] encoded = Base64.encode(password.getBytes(), Base64.DEFAULT);
                String pwd = new String(encoded);
                enPwd = URLEncoder.encode(pwd.substring(0, pwd.length() - 1), "UTF-8");
            }

            String url = UrlConstant.format("%s/api/2.1/rest/users?new_password=%s&is_admin=true&username=%s&user_id=%s&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                    getLocalAddress(device), enPwd, URLEncoder.encode(userName, "UTF-8"),
                    URLEncoder.encode(userName, "UTF-8"), device.deviceUserId,
                    device.deviceUserAuth);
            resp = httpClient.executePut(url);
            if (resp == null) {
                return false;
            }

            resp.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
            if (resp.isSuccess()) {
                String jsonStr = resp.getSimpleString();
                if (TextUtils.isEmpty(jsonStr)) {
                    Log.w(tag, "JSON string is null!");
                    return false;
                } else {
                    if (Log.DEBUG.get()) {
                        Log.d(tag, "JSON: " + jsonStr);
                    }
                }

                JSONObject jsonObj = new JSONObject(jsonStr);
                jsonObj = jsonObj.getJSONObject("users");
                if (jsonObj == null) {
                    return false;
                }

                String status = jsonObj.getString("status");
                if ("success".equalsIgnoreCase(status)) {
                    return true;
                }

                return false;
            } else {
                return false;
            }

        } catch (Exception e) {
            Log.d(tag, "Failed to setAvatarUserPassword(" + e.getMessage());
        } finally {
            if (resp != null) {
                resp.release();
            }
        }

        return false;
    }

    /**
     * Returns media_server_configuration.enable_media_server. false covers both a disabled media
     * server and any failure (null device, missing client, bad status, empty body or parse error),
     * so the return value alone does not tell them apart.
     */
    public boolean getMediaServerConfiguration(Device device) throws ResponseException {
        if (device == null) {
            return false;
        }

        WdHttpResponse resp = null;
        try {
            WdHttpClient httpClient = getHttpConnector();
            if (httpClient == null) {
                Log.w(tag, "httpClient is NULL!!!");
                return false;
            }

            String url = UrlConstant.format("%s/api/2.1/rest/media_server_configuration?&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                    getLocalAddress(device), device.deviceUserId, device.deviceUserAuth);
            resp = httpClient.executeGet(url);
            if (resp == null) {
                return false;
            }

            resp.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
            if (resp.isSuccess()) {
                String jsonStr = resp.getSimpleString();
                if (TextUtils.isEmpty(jsonStr)) {
                    Log.w(tag, "JSON string is null!");
                    return false;
                } else {
                    if (Log.DEBUG.get()) {
                        Log.d(tag, "JSON: " + jsonStr);
                    }
                }

                JSONObject jsonObj = new JSONObject(jsonStr);
                jsonObj = jsonObj.getJSONObject("media_server_configuration");
                if (jsonObj == null) {
                    return false;
                }

                return jsonObj.getBoolean("enable_media_server");

            } else {
                return false;
            }

        } catch (Exception e) {
            Log.d(tag, "Failed to getMediaServerConfiguration " + e.getMessage());
        } finally {
            if (resp != null) {
                resp.release();
            }
        }

        return false;
    }
    
    /**
     * Turns the media server on or off with a PUT. The boolean goes straight into the %s slot for
     * enable_media_server. Succeeds only when media_server_configuration.status equals "success"
     * ignoring case.
     */
    public boolean setMediaServerConfiguration(Device device, boolean isServerEnabled)
            throws ResponseException {
        if (device == null) {
            return false;
        }

        WdHttpResponse resp = null;
        try {
            WdHttpClient httpClient = getHttpConnector();
            if (httpClient == null) {
                Log.w(tag, "httpClient is NULL!!!");
                return false;
            }

            String url = UrlConstant.format("%s/api/2.1/rest/media_server_configuration?enable_media_server=%s&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                    getLocalAddress(device), isServerEnabled, device.deviceUserId,
                    device.deviceUserAuth);
            resp = httpClient.executePut(url);
            if (resp == null) {
                return false;
            }

            resp.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
            if (resp.isSuccess()) {
                String jsonStr = resp.getSimpleString();
                if (TextUtils.isEmpty(jsonStr)) {
                    Log.w(tag, "JSON string is null!");
                    return false;
                } else {
                    if (Log.DEBUG.get()) {
                        Log.d(tag, "JSON: " + jsonStr);
                    }
                }

                JSONObject jsonObj = new JSONObject(jsonStr);
                jsonObj = jsonObj.getJSONObject("media_server_configuration");
                if (jsonObj == null) {
                    return false;
                }

                String status = jsonObj.getString("status");
                if ("success".equalsIgnoreCase(status)) {
                    return true;
                }

                return false;
            } else {
                return false;
            }

        } catch (Exception e) {
            Log.d(tag, "Failed to setMediaServerConfiguration" + e.getMessage());
        } finally {
            if (resp != null) {
                resp.release();
            }
        }

        return false;
    }

    /**
     * Builds a MediaServerDatabase from media_server_database: version, last update time and scan
     * flag. It then fills per-category counts with a second request through getMediaSizes. Returns
     * null on a null device, missing client, bad status, empty body or any exception, which is
     * logged.
     */
    public MediaServerDatabase getMediaServerDatabase(Device device) throws ResponseException {
        if (device == null) {
            return null;
        }

        WdHttpResponse resp = null;
        try {
            WdHttpClient httpClient = getHttpConnector();
            if (httpClient == null) {
                Log.w(tag, "httpClient is NULL!!!");
                return null;
            }

            String url = UrlConstant.format("%s/api/2.1/rest/media_server_database?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                    getLocalAddress(device), device.deviceUserId, device.deviceUserAuth);
            resp = httpClient.executeGet(url);
            if (resp == null) {
                return null;
            }

            resp.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
            if (resp.isSuccess()) {
                String jsonStr = resp.getSimpleString();
                if (TextUtils.isEmpty(jsonStr)) {
                    Log.w(tag, "JSON string is null!");
                    return null;
                } else {
                    if (Log.DEBUG.get()) {
                        Log.d(tag, "JSON: " + jsonStr);
                    }
                }

                JSONObject jsonObj = new JSONObject(jsonStr);
                jsonObj = jsonObj.getJSONObject("media_server_database");
                if (jsonObj == null) {
                    return null;
                }

                MediaServerDatabase mediaDbInfo = new MediaServerDatabase();
                mediaDbInfo.setVersion(jsonObj.getString("version"));
                // time_db_update is read as a string. A blank value becomes 0; otherwise
                // Long.parseLong must succeed, so "1700" gives 1700, while a non-numeric value
                // such as "abc" throws NumberFormatException and the whole method returns null.
                String timeStr = jsonObj.getString("time_db_update");
                if (timeStr != null && !timeStr.trim().isEmpty()) {
                    mediaDbInfo.setTime(Long.parseLong(timeStr));
                } else {
                    mediaDbInfo.setTime(0);
                }

                // Boolean.parseBoolean returns true only for "true" in any case, so values such as
                // "yes" or "1" count as not scanning; a blank value also means false.
                String isScanning = jsonObj.getString("scan_in_progress");
                if (isScanning != null && !isScanning.trim().isEmpty()) {
                    mediaDbInfo.setScanning(Boolean.parseBoolean(isScanning));
                } else {
                    mediaDbInfo.setScanning(false);
                }

                // getMediaSizes logs its own failures instead of throwing them, so the object is
                // still returned when the category totals keep their defaults.
                getMediaSizes(device, mediaDbInfo);

                return mediaDbInfo;

            } else {
                return null;
            }

        } catch (Exception e) {
            Log.d(tag, "Failed to getMediaServerDatabase" + e.getMessage());
        } finally {
            if (resp != null) {
                resp.release();
            }
        }

        return null;
    }
    
    /**
     * Fetches mediacrawler_status and walks volumes.volume[0].categories.category. It sets the
     * pictures, music and videos totals on mediaDbInfo from entries whose category_type is
     * "photos", "music" or "videos", ignoring case. Only the first volume is read and other
     * category types are ignored. Any exception, including one from an empty volume array, is
     * logged and does not reach the caller.
     */
    private void getMediaSizes(Device device, MediaServerDatabase mediaDbInfo) throws ResponseException {
        if (device == null) {
            return;
        }

        WdHttpResponse resp = null;
        try {
            WdHttpClient httpClient = getHttpConnector();
            if (httpClient == null) {
                Log.w(tag, "httpClient is NULL!!!");
                return;
            }

            String url = UrlConstant.format("%s/api/2.1/rest/mediacrawler_status?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                    getLocalAddress(device), device.deviceUserId, device.deviceUserAuth);
            resp = httpClient.executeGet(url);
            if (resp == null) {
                return;
            }

            resp.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
            if (resp.isSuccess()) {
                String jsonStr = resp.getSimpleString();
                if (TextUtils.isEmpty(jsonStr)) {
                    Log.w(tag, "JSON string is null!");
                    return;
                } else {
                    if (Log.DEBUG.get()) {
                        Log.d(tag, "JSON: " + jsonStr);
                    }
                }

                JSONObject jsonObj = new JSONObject(jsonStr);
                jsonObj = jsonObj.getJSONObject("mediacrawler_status");
                if (jsonObj == null) {
                    return;
                }

                jsonObj = jsonObj.getJSONObject("volumes");
                if (jsonObj == null) {
                    return;
                }

                JSONArray jsonArray = jsonObj.getJSONArray("volume");
                if (jsonArray == null) {
                    return;
                }

                jsonObj = jsonArray.getJSONObject(0);
                if (jsonObj == null) {
                    return;
                }

                jsonObj = jsonObj.getJSONObject("categories");
                if (jsonObj == null) {
                    return;
                }

                jsonArray = jsonObj.getJSONArray("category");
                // If two entries share a type, the later one overwrites the earlier total. Totals
                // set before an exception part-way through the array are kept.
                for (int i = 0; i < jsonArray.length(); i++) {
                    jsonObj = jsonArray.getJSONObject(i);
                    String type = jsonObj.getString("category_type");
                    if ("photos".equalsIgnoreCase(type)) {
                        mediaDbInfo.setPictures(jsonObj.getLong("total"));
                    } else if ("music".equalsIgnoreCase(type)) {
                        mediaDbInfo.setMusic(jsonObj.getLong("total"));
                    } else if ("videos".equalsIgnoreCase(type)) {
                        mediaDbInfo.setVideos(jsonObj.getLong("total"));
                    }
                }
            }

        } catch (Exception e) {
            Log.d(tag, "Failed to getMediaServerDatabase" + e.getMessage());
        } finally {
            if (resp != null) {
                resp.release();
            }
        }
    }

    /**
     * Reads battery_status through the 1.0 API. The request has no format parameter, and the reply
     * is parsed as XML rather than JSON. Returns null when no percent_remaining element is seen,
     * on a non-success status and on any outer failure.
     */
    public String getBatteryStatus(final Device device) throws ResponseException {
        if (device == null) {
            return null;
        }

        WdHttpResponse resp = null;
        try {
            WdHttpClient httpClient = getHttpConnector();
            if (httpClient == null) {
                Log.w(tag, "httpClient is NULL!!!");
                return null;
            }

            String url = UrlConstant.format("%s/api/1.0/rest/battery_status?device_user_id=%s&device_user_auth_code=%s",
                    getLocalAddress(device), device.deviceUserId, device.deviceUserAuth);
            resp = httpClient.executeGet(url);
            if (resp == null) {
                return null;
            }

            resp.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
            if (resp.isSuccess()) {
                InputStream is = null;
                // An interrupted thread gets null before the stream is opened. The parse loop
                // below also stops early when the interrupt flag is set, keeping whatever values
                // it has read so far.
                if (Thread.currentThread().isInterrupted()) {
                    return null;
                }
                BufferedInputStream bis = null;
                StringBuffer percent = null;
                String charge = null;
                try {
                    is = resp.getInputStream();
                    bis = new BufferedInputStream(is);

                    XmlPullParser parser = Xml.newPullParser();
                    parser.setInput(bis, "UTF-8");
                    int eventType = parser.getEventType();
                    String tagName;
                    while (eventType != XmlPullParser.END_DOCUMENT
                            && !Thread.currentThread().isInterrupted()) {
                        // getName is read on every event but compared only on START_TAG, where a
                        // name is present; for other events it may be null.
                        tagName = parser.getName();
                        switch (eventType) {
                            case XmlPullParser.START_TAG:
                                // nextText moves the parser to the matching end tag and returns
                                // the element's text. A later element with the same name replaces
                                // the earlier value.
                                if (tagName.equals("percent_remaining")) {
                                    percent = new StringBuffer(parser.nextText());
                                }
                                if (tagName.equals("state")) {
                                    charge = parser.nextText();
                                }
                                break;
                        }
                        eventType = parser.next();
                    }
                } catch (NumberFormatException e) {
                    Log.e(tag, e.getMessage(), e);
                } catch (Exception e) {
                    Log.e(tag, e.getMessage(), e);
                } finally {
                    resp.release();
                    if (bis != null) {
                        try {
                            bis.close();
                        } catch (Exception e) {
                        }
                    }
                    if (is != null) {
                        try {
                            is.close();
                        } catch (Exception e) {
                        }
                    }
                }

                // The two values are joined with a hyphen: percent_remaining 80 and state charging
                // give "80-charging". charge is appended even when no state element was seen, and
                // the null then renders as "80-null".
                if (percent != null) {
                    percent.append("-").append(charge);
                    return percent.toString();
                }
                return null;
            } else {
                return null;
            }

        } catch (Exception e) {
            Log.d(tag, "Failed to getMediaServerDatabase" + e.getMessage());
        } finally {
            if (resp != null) {
                resp.release();
            }
        }

        return null;
    }
    
    /**
     * Asks the device to reboot with a PUT to shutdown with state=reboot. Returns true only if
     * shutdown.status is "success" ignoring case; any failure is logged and gives false.
     */
    public boolean rebootAvatar(Device device) throws ResponseException {
        if (device == null) {
            return false;
        }

        WdHttpResponse resp = null;
        try {
            WdHttpClient httpClient = getHttpConnector();
            if (httpClient == null) {
                Log.w(tag, "httpClient is NULL!!!");
                return false;
            }

            String url = UrlConstant.format("%s/api/2.1/rest/shutdown?state=reboot&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                    getLocalAddress(device), device.deviceUserId, device.deviceUserAuth);
            resp = httpClient.executePut(url);
            if (resp == null) {
                return false;
            }

            resp.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
            if (resp.isSuccess()) {
                String jsonStr = resp.getSimpleString();
                if (TextUtils.isEmpty(jsonStr)) {
                    Log.w(tag, "JSON string is null!");
                    return false;
                } else {
                    if (Log.DEBUG.get()) {
                        Log.d(tag, "JSON: " + jsonStr);
                    }
                }

                JSONObject jsonObj = new JSONObject(jsonStr);
                jsonObj = jsonObj.getJSONObject("shutdown");
                if (jsonObj == null) {
                    return false;
                }

                String status = jsonObj.getString("status");
                if ("success".equalsIgnoreCase(status)) {
                    return true;
                }

                return false;
            } else {
                return false;
            }

        } catch (Exception e) {
            Log.d(tag, "Failed to setMediaServerConfiguration" + e.getMessage());
        } finally {
            if (resp != null) {
                resp.release();
            }
        }

        return false;
    }
    
    /**
     * Requests firmware_info through RetryTask and fills a FirmwareInfo from three nested objects:
     * current_firmware.package (name, version, description, build time and last upgrade time),
     * firmware_update_available.available, and upgrades (available and message). Each of these
     * objects and each listed field must be present, because the lookups throw when a key is
     * missing. When one is missing, the exception is logged and null is returned.
     */
    public FirmwareInfo getFirmwareInfo(final Device device) throws ResponseException {
        if (device == null) {
            return null;
        }

        WdHttpResponse resp = null;
        try {
            resp = new RetryTask(device) {
                @Override
                public WdHttpResponse doExecute(WdHttpClient httpClient, Device dev, String url)
                        throws IOException {

                    // Same URL choice as in getStorageUsage: the local address for isAvatarDevice
                    // devices, the supplied url otherwise, and null when a credential is missing.
                    url = dev.deviceUserId != null && dev.deviceUserAuth != null ? UrlConstant
                            .format("%s/api/2.1/rest/firmware_info?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                                    dev.isAvatarDevice() ? AvatarDeviceAgentImpl.this.getLocalAddress(dev) : url,
                                    dev.deviceUserId, dev.deviceUserAuth) : null;
                    return httpClient.executeGet(url);

                }
            }.execute();

            if (resp == null) {
                return null;
            }
            resp.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
            if (resp.isSuccess()) {
                String jsonStr = resp.getSimpleString();
                if (TextUtils.isEmpty(jsonStr)) {
                    Log.w(tag, "JSON string is null!");
                    return null;
                } else {
                    if (Log.DEBUG.get()) {
                        Log.d(tag, "JSON: " + jsonStr);
                    }
                }

                JSONObject jsonObj = new JSONObject(jsonStr);
                jsonObj = jsonObj.getJSONObject("firmware_info");
                if (jsonObj == null) {
                    return null;
                }
                FirmwareInfo firmwareInfo = new FirmwareInfo();
                JSONObject currentObj = jsonObj
                        .getJSONObject("current_firmware");
                if (currentObj != null) {
                    JSONObject pkObj = currentObj.getJSONObject("package");
                    if (pkObj != null) {
                        firmwareInfo.setName(pkObj.getString("name"));
                        firmwareInfo.setVersion(pkObj.getString("version"));
                        firmwareInfo.setDescription(pkObj
                                .getString("description"));
                        firmwareInfo.setBuildTime(pkObj
                                .getLong("package_build_time"));
                        firmwareInfo.setUpgradeTime(pkObj
                                .getLong("last_upgrade_time"));
                    }
                }

                currentObj = jsonObj.getJSONObject("firmware_update_available");
                if (currentObj != null) {
                    firmwareInfo.setUpdateAvailable(currentObj
                            .getString("available"));
                }

                currentObj = jsonObj.getJSONObject("upgrades");
                if (currentObj != null) {
                    firmwareInfo.setUpgradesAvailable(currentObj
                            .getString("available"));
                    firmwareInfo.setMessage(currentObj.getString("message"));
                }

                return firmwareInfo;
            } else {
                return null;
            }

        } catch (Exception e) {
            Log.d(tag, "Failed to getPower" + e.getMessage());
        } finally {
            if (resp != null) {
                resp.release();
            }
        }

        return null;
    }
    
    /**
     * Reports whether eula_acceptance.accepted equals "yes" in any case. localLogin must succeed
     * first; otherwise ResponseException with AVATAR_LOCAL_LOGIN_FAIL is thrown. The request goes
     * to config.mUri directly, without device credentials.
     */
    public boolean isAvatarEulaAccepted(DeviceConfig config) throws ResponseException {
        if (config == null) {
            return false;
        }

        if (!localLogin(config)) {
            throw new ResponseException(GlobalConstant.StatusCodeConstant.AVATAR_LOCAL_LOGIN_FAIL);
        }

        WdHttpResponse resp = null;
        try {
            WdHttpClient httpClient = getHttpConnector();
            if (httpClient == null) {
                Log.w(tag, "httpClient is NULL!!!");
                return false;
            }

            String url = UrlConstant.format("%s/api/2.1/rest/eula_acceptance?format=${FORMAT}",
                    config.mUri);
            resp = httpClient.executeGet(url);
            if (resp == null) {
                return false;
            }

            // A 404 means false and is checked by raw status code before isSuccess.
            if (resp.getStatusCode() == HttpStatus.SC_NOT_FOUND) {
                return false;
            }

            if (resp.isSuccess()) {
                String jsonStr = resp.getSimpleString();
                if (TextUtils.isEmpty(jsonStr)) {
                    Log.w(tag, "JSON string is null!");
                    return false;
                } else {
                    if (Log.DEBUG.get()) {
                        Log.d(tag, "JSON: " + jsonStr);
                    }
                }

                JSONObject jsonObj = new JSONObject(jsonStr);
                jsonObj = jsonObj.getJSONObject("eula_acceptance");
                if (jsonObj == null) {
                    return false;
                }

                String status = jsonObj.getString("accepted");
                if ("yes".equalsIgnoreCase(status)) {
                    return true;
                }

                return false;
            } else {
                return false;
            }

        } catch (Exception e) {
            Log.d(tag, "Failed to isAvatarEulaAccepted" + e.getMessage());
        } finally {
            if (resp != null) {
                resp.release();
            }
        }

        return false;
    }
    
    /**
     * Records EULA acceptance with a POST whose query also carries rest_method=POST and
     * accepted=yes, after the same localLogin gate as isAvatarEulaAccepted. Returns true when
     * eula_acceptance.status is "success". This method has no separate 404 check.
     */
    public boolean acceptEula(DeviceConfig config) throws ResponseException {
        if (config == null) {
            return false;
        }

        if (!localLogin(config)) {
            throw new ResponseException(GlobalConstant.StatusCodeConstant.AVATAR_LOCAL_LOGIN_FAIL);
        }

        WdHttpResponse resp = null;
        try {
            WdHttpClient httpClient = getHttpConnector();
            if (httpClient == null) {
                Log.w(tag, "httpClient is NULL!!!");
                return false;
            }

            String url = UrlConstant.format("%s/api/2.1/rest/eula_acceptance?accepted=yes&rest_method=POST&format=${FORMAT}",
                    config.mUri);
            resp = httpClient.executePost(url);
            if (resp == null) {
                return false;
            }

            if (resp.isSuccess()) {
                String jsonStr = resp.getSimpleString();
                if (TextUtils.isEmpty(jsonStr)) {
                    Log.w(tag, "JSON string is null!");
                    return false;
                } else {
                    if (Log.DEBUG.get()) {
                        Log.d(tag, "JSON: " + jsonStr);
                    }
                }

                JSONObject jsonObj = new JSONObject(jsonStr);
                jsonObj = jsonObj.getJSONObject("eula_acceptance");
                if (jsonObj == null) {
                    return false;
                }

                String status = jsonObj.getString("status");
                if ("success".equalsIgnoreCase(status)) {
                    return true;
                }

                return false;
            } else {
                return false;
            }

        } catch (Exception e) {
            Log.d(tag, "Failed to setSecurityKey" + e.getMessage());
        } finally {
            if (resp != null) {
                resp.release();
            }
        }

        return false;
    }
    
    /**
     * Skips the login request if the last login is less than an hour old.
     * 
     * @return true if the login succeeded or the last login has not expired yet
     */
    boolean localLogin(DeviceConfig config) {
        WdHttpResponse resp = null;
        try {
            // Time since the stored login, in whole hours. Math.abs makes a createdDate in the
            // future count the same as one in the past. Example: 59 minutes is 3 540 000 ms, which
            // divides by 3 600 000 to 0 and skips the request; 61 minutes gives 1 and logs in
            // again. A createdDate of 0 gives a quotient far above 1, so a login request is made.
            long docuTime = Math.abs(new Date().getTime() - config.createdDate) / (60 * 60 * 1000L);
            if (docuTime < 1) {
                return true;
            }
            WdHttpClient httpClient = getHttpConnector();
            if (httpClient == null) {
                Log.w(tag, "httpClient is NULL!!!");
                return false;
            }

            String url = UrlConstant.format("%s/api/1.0/rest/local_login?format=${FORMAT}&username=admin&password=",
                    config.mUri);
            resp = httpClient.executeGet(url);
            if (resp == null) {
                return false;
            }

            if (resp.isSuccess()) {
                // createdDate is refreshed as soon as the status is a success, before the body
                // check. A success reply with an empty body therefore still restarts the one-hour
                // window, even though this call returns false.
                config.createdDate = new Date().getTime();
                String jsonStr = resp.getSimpleString();
                if (TextUtils.isEmpty(jsonStr)) {
                    Log.w(tag, "JSON string is null!");
                    return false;
                } else {
                    if (Log.DEBUG.get()) {
                        Log.d(tag, "JSON: " + jsonStr);
                    }
                }

                return true;
            } else {
                return false;
            }

        } catch (Exception e) {
            Log.d(tag, "Failed to setSecurityKey" + e.getMessage());
        } finally {
            if (resp != null) {
                resp.release();
            }
        }
        return false;
    }
    
    /**
     * Lists the access points the device reports. Uses the credentials from config when both
     * mUserId and mUserAuth are set, and otherwise the auth_username/auth_password form of the
     * query. Entries with signal_strength of 0 or below are dropped. An entry with a missing or
     * malformed field is logged with its index and ssid and skipped, instead of failing the whole
     * list.
     */
    public List<WiFiClientAccessPoint> getWiFiClientList(DeviceConfig config)
            throws ResponseException {
        if (config == null) {
            return null;
        }

        // The second timeout value is raised to 60 000 ms for this request. The finally block sets
        // both values to 15 000 ms on every exit, including the early returns.
        updateTimeout(15000, 60 * 1000);

        WdHttpResponse resp = null;
        try {
            WdHttpClient httpClient = getHttpConnector();
            if (httpClient == null) {
                Log.w(tag, "httpClient is NULL!!!");
                return null;
            }

            String url;
            if (config.mUserId != null && config.mUserAuth != null) {
                url = UrlConstant.format("%s/api/2.1/rest/wifi_client_access_points?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                        config.mUri, config.mUserId, config.mUserAuth);
            } else {
                url = UrlConstant.format("%s/api/2.1/rest/wifi_client_access_points?auth_username=admin&auth_password=&format=${FORMAT}",
                        config.mUri);
            }

            resp = httpClient.executeGet(url);
            if (resp == null) {
                return null;
            }

            if (resp.isSuccess()) {
                String jsonStr = resp.getSimpleString();
                if (TextUtils.isEmpty(jsonStr)) {
                    Log.w(tag, "JSON string is null!");
                    return null;
                } else {
                    if (Log.DEBUG.get()) {
                        Log.d(tag, "JSON: " + jsonStr);
                    }
                }

                JSONObject jsonObj = new JSONObject(jsonStr);
                // The two chained lookups throw if either key is missing. That ends in the outer
                // catch and a null result, not an empty list.
                JSONArray accessPointObj = jsonObj
                        .getJSONObject("wifi_client_access_points")
                        .getJSONArray("wifi_ap_client_access_point");
                if (accessPointObj == null) {
                    return null;
                }

                List<WiFiClientAccessPoint> wifiClientList = new ArrayList<WiFiClientAccessPoint>();
                for (int i = 0; i < accessPointObj.length(); i++) {
                    JSONObject obj = accessPointObj.getJSONObject(i);
                    if (obj == null) {
                        continue;
                    }
                    try {
                        String ssid = obj.getString("ssid");
                        String mac = obj.getString("mac");
                        String remembered = obj.getString("remembered");
                        String connected = obj.getString("connected");
                        long signalStrength = obj
                                .getLong("signal_strength");
                        String securityMode = obj.getString("security_mode");

                        WiFiClientAccessPoint wifiAp = null;

                        // Each entry is added first and removed again when signal_strength is 0 or
                        // less, so only positive strengths remain. connected is applied through a
                        // setter because this constructor takes ssid, mac, strength, mode and
                        // remembered only.
                        wifiClientList.add(wifiAp = new WiFiClientAccessPoint(ssid, mac,
                                signalStrength, securityMode, remembered));
                        wifiAp.setConnected(connected);

                        if (signalStrength <= 0) {
                            wifiClientList.remove(wifiAp);
                        }
                    } catch (JSONException e) {
                        Log.w(tag, String.format("Unable to parse wifi_ap_client_access_point"
                                + " at index=%d, with SSID=%s", i, obj
                                .optString("ssid")));
                    }
                }

                return wifiClientList;

            } else {
                return null;
            }

        } catch (Exception e) {
            Log.d(tag, "Failed to get WiFiClientList, Reason: " + e.getMessage());
        } finally {
            if (resp != null) {
                resp.release();
            }
            // Runs after the release on every exit, so a failed scan also leaves the timeouts at
            // 15 000 ms.
            updateTimeout(15000, 15000);
        }

        return null;
    }
    
    /**
     * Joins the device to an access point through current_wifi_client_connection, then polls with
     * checkWifiConnectionAgain until the device reports a result. isTrustAP is sent as the trusted
     * query value "true" or "false", and isRunning lets the caller stop the polling. Every
     * exception from the request, the parsing or the polling is replaced by ResponseException with
     * code 712. The poller's 2000 code and IncorrectKey message therefore do not reach the caller.
     */
    public boolean connectWiFiAccessPoint(Device device, String securityKey, String securityMode,
            String macAddress, boolean isTrustAP, AtomicBoolean isRunning) throws ResponseException {
        if (device == null) {
            return false;
        }

        WdHttpResponse resp = null;
        try {
            WdHttpClient httpClient = getHttpConnector();
            if (httpClient == null) {
                Log.w(tag, "httpClient is NULL!!!");
                return false;
            }

            String sec = "false";
            if (isTrustAP) {
                sec = "true";
            }

            String url = null;
            // The literal securityKey "remembered_network" selects a query that names only the MAC
            // address and the trusted flag. That query includes the credential parameters whatever
            // their values.
            if ("remembered_network".equalsIgnoreCase(securityKey)) {
                url = UrlConstant.format("%s/api/2.1/rest/current_wifi_client_connection?mac_address=%s&trusted=%s&rest_method=POST&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                        getLocalAddress(device), macAddress, sec, device.deviceUserId,
                        device.deviceUserAuth);
            } else if (device.deviceUserId == null || device.deviceUserAuth == null) {
                url = UrlConstant.format(
                        "%s/api/2.1/rest/current_wifi_client_connection?security_key=%s&security_mode=%s&mac_address=%s&trusted=%s&rest_method=POST&format=${FORMAT}",
                        getLocalAddress(device),
                        securityKey != null ? URLEncoder.encode(securityKey, "UTF-8") : null,
                        securityMode, macAddress, sec);
            } else {
                url = UrlConstant.format("%s/api/2.1/rest/current_wifi_client_connection?security_key=%s&security_mode=%s&mac_address=%s&trusted=%s&rest_method=POST&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                        getLocalAddress(device),
                        securityKey != null ? URLEncoder.encode(securityKey, "UTF-8") : null,
                        securityMode, macAddress, sec,
                        device.deviceUserId, device.deviceUserAuth);
            }
            resp = httpClient.executePut(url);
            if (resp == null) {
                return false;
            }

            resp.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
            if (resp.isSuccess()) {
                String jsonStr = resp.getSimpleString();
                if (TextUtils.isEmpty(jsonStr)) {
                    Log.w(tag, "JSON string is null!");
                    return false;
                } else {
                    if (Log.DEBUG.get()) {
                        Log.d(tag, "JSON: " + jsonStr);
                    }
                }

                JSONObject returnObj = new JSONObject(jsonStr);
                returnObj = returnObj
                        .getJSONObject("current_wifi_client_connection");
                if (returnObj == null) {
                    return false;
                }

                String status = returnObj.getString("status");
                if ("success".equalsIgnoreCase(status)) {
                    // The follow-up status URL is built with formatWithSelfPattern, passing "json"
                    // and "xml" alongside the pattern. It leaves out the credential parameters
                    // when either one is missing.
                    url = device.deviceUserId != null && device.deviceUserAuth != null ? UrlConstant
                            .formatWithSelfPattern(
                                    "json",
                                    "%s/api/2.1/rest/current_wifi_client_connection?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                                    getLocalAddress(device), device.deviceUserId,
                                    device.deviceUserAuth, "xml") : UrlConstant
                            .formatWithSelfPattern("json",
                                    "%s/api/2.1/rest/current_wifi_client_connection?format=${FORMAT}",
                                    getLocalAddress(device), "xml");
                    // The PUT status only says the request was accepted; the boolean returned
                    // comes from polling. Polling returns true when connected or when every poll
                    // failed on the network, and false on cancellation and on some early exits. It
                    // throws otherwise, and the catch turns that into code 712.
                    return checkWifiConnectionAgain(url, isRunning);
                }

                return false;
            } else {
                return false;
            }

        } catch (Exception e) {
            // The original exception and its message are replaced by code 712.
            throw new ResponseException(712);
        } finally {
            if (resp != null) {
                resp.release();
            }
        }
    }
    
    /**
     * Turns off auto-join for the access point with the given MAC, using a PUT to
     * wifi_client_access_points with auto_join=false. Unlike most methods here, exceptions are not
     * swallowed: each one becomes ResponseException 712, while a non-success status or reply still
     * gives false.
     */
    public boolean resetWiFiAutoJoin(Device device, String macAddress) throws ResponseException {
        if (device == null) {
            return false;
        }

        WdHttpResponse resp = null;
        try {
            WdHttpClient httpClient = getHttpConnector();
            if (httpClient == null) {
                Log.w(tag, "httpClient is NULL!!!");
                return false;
            }

            String url = UrlConstant.format("%s/api/2.1/rest/wifi_client_access_points?mac_address=%s&auto_join=false&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                    getLocalAddress(device), macAddress, device.deviceUserId,
                    device.deviceUserAuth);
            resp = httpClient.executePut(url);
            if (resp == null) {
                return false;
            }

            resp.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
            if (resp.isSuccess()) {
                String jsonStr = resp.getSimpleString();
                if (TextUtils.isEmpty(jsonStr)) {
                    Log.w(tag, "JSON string is null!");
                    return false;
                } else {
                    if (Log.DEBUG.get()) {
                        Log.d(tag, "JSON: " + jsonStr);
                    }
                }

                JSONObject jsonObj = new JSONObject(jsonStr);
                jsonObj = jsonObj.getJSONObject("wifi_client_access_points");
                if (jsonObj == null) {
                    return false;
                }

                String status = jsonObj.getString("status");
                if ("success".equalsIgnoreCase(status)) {
                    return true;
                }

                return false;
            } else {
                return false;
            }

        } catch (Exception e) {
            throw new ResponseException(712);
        } finally {
            if (resp != null) {
                resp.release();
            }
        }
    }
    
    /**
     * Returns the current connection as a WiFiClientAccessPoint built from ssid, mac, connected
     * and trusted, all read as strings. getString throws when any of them is missing; the error is
     * then logged and null is returned, the same as when there is no successful reply.
     */
    public WiFiClientAccessPoint getCurrentWiFiConnection(Device device) throws ResponseException {
        if (device == null) {
            return null;
        }

        WdHttpResponse resp = null;
        try {
            WdHttpClient httpClient = getHttpConnector();
            if (httpClient == null) {
                Log.w(tag, "httpClient is NULL!!!");
                return null;
            }

            String url = UrlConstant.format("%s/api/2.1/rest/current_wifi_client_connection?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                    getLocalAddress(device), device.deviceUserId, device.deviceUserAuth);
            resp = httpClient.executeGet(url);
            if (resp == null) {
                return null;
            }

            resp.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
            if (resp.isSuccess()) {
                String jsonStr = resp.getSimpleString();
                if (TextUtils.isEmpty(jsonStr)) {
                    Log.w(tag, "JSON string is null!");
                    return null;
                } else {
                    if (Log.DEBUG.get()) {
                        Log.d(tag, "JSON: " + jsonStr);
                    }
                }

                JSONObject jsonObj = new JSONObject(jsonStr);
                jsonObj = jsonObj.getJSONObject("current_wifi_client_connection");
                if (jsonObj == null) {
                    return null;
                }

                String ssid = jsonObj.getString("ssid");
                String mac = jsonObj.getString("mac");
                String connected = jsonObj.getString("connected");
                String trusted = jsonObj.getString("trusted");

                return new WiFiClientAccessPoint(ssid, mac, connected, trusted);

            } else {
                return null;
            }
        } catch (Exception e) {
            Log.d(tag, "Failed to getCurrentWiFiConnection, Reason:" + e.getMessage());
        } finally {
            if (resp != null) {
                resp.release();
            }
        }

        return null;
    }
    
    /**
     * Disconnects from the access point identified by macAddress with an HTTP DELETE on
     * current_wifi_client_connection. The two URL forms differ only in the API version in the
     * path; the MAC and credentials are the same. Returns true only for a status of "success".
     */
    public boolean disconnectWiFiAccessPoint(Device device, String macAddress) throws ResponseException {
        if (device == null) {
            return false;
        }

        WdHttpResponse resp = null;
        try {
            WdHttpClient httpClient = getHttpConnector();
            if (httpClient == null) {
                Log.w(tag, "httpClient is NULL!!!");
                return false;
            }

            String apParam = UrlConstant.format(
                    "%s/api/2.1/rest/current_wifi_client_connection?mac_address=%s&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}", getLocalAddress(device),
                    macAddress, device.deviceUserId, device.deviceUserAuth);

            // Newer Avatar versions use the 2.4.1 API to disconnect Wi-Fi
            if (device.isNewerAvatarVersion()) {
                apParam = UrlConstant.format("%s/api/2.4.1/rest/current_wifi_client_connection?mac_address=%s&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                        getLocalAddress(device), macAddress, device.deviceUserId,
                        device.deviceUserAuth);
            }
            resp = httpClient.executeDelete(apParam);
            if (resp == null) {
                return false;
            }

            resp.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
            if (resp.isSuccess()) {
                String jsonStr = resp.getSimpleString();
                if (TextUtils.isEmpty(jsonStr)) {
                    Log.w(tag, "JSON string is null!");
                    return false;
                } else {
                    if (Log.DEBUG.get()) {
                        Log.d(tag, "JSON: " + jsonStr);
                    }
                }

                JSONObject jsonObj = new JSONObject(jsonStr);
                jsonObj = jsonObj.getJSONObject("current_wifi_client_connection");
                if (jsonObj == null) {
                    return false;
                }

                String status = jsonObj.getString("status");
                if ("success".equalsIgnoreCase(status)) {
                    return true;
                }

                return false;
            } else {
                return false;
            }

        } catch (Exception e) {
            Log.d(tag, "Failed to disconnectWiFiAccessPoint" + e.getMessage());
        } finally {
            if (resp != null) {
                resp.release();
            }
        }

        return false;
    }
    
    /**
     * Tells the device to stop remembering the network with the given MAC, using a PUT to
     * wifi_client_access_points with remember_network=false. removeRmbWiFiAccessPoint sends this
     * same request.
     */
    public boolean forgetWiFiAccessPoint(Device device, String macAddress) throws ResponseException {
        if (device == null) {
            return false;
        }

        WdHttpResponse resp = null;
        try {
            WdHttpClient httpClient = getHttpConnector();
            if (httpClient == null) {
                Log.w(tag, "httpClient is NULL!!!");
                return false;
            }

            String url = UrlConstant.format("%s/api/2.1/rest/wifi_client_access_points?mac_address=%s&remember_network=false&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                    getLocalAddress(device), macAddress, device.deviceUserId, device.deviceUserAuth);
            resp = httpClient.executePut(url);
            if (resp == null) {
                return false;
            }

            resp.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
            if (resp.isSuccess()) {
                String jsonStr = resp.getSimpleString();
                if (TextUtils.isEmpty(jsonStr)) {
                    Log.w(tag, "JSON string is null!");
                    return false;
                } else {
                    if (Log.DEBUG.get()) {
                        Log.d(tag, "JSON: " + jsonStr);
                    }
                }

                JSONObject jsonObj = new JSONObject(jsonStr);
                jsonObj = jsonObj.getJSONObject("wifi_client_access_points");
                if (jsonObj == null) {
                    return false;
                }

                String status = jsonObj.getString("status");
                if ("success".equalsIgnoreCase(status)) {
                    return true;
                }

                return false;
            } else {
                return false;
            }

        } catch (Exception e) {
            Log.d(tag, "Failed to forgetWiFiAccessPoint" + e.getMessage());
        } finally {
            if (resp != null) {
                resp.release();
            }
        }

        return false;
    }
    
    protected String getLocalAddress(Device device) {
        // Passes localAddress through getLocalAddressForIP; a null localAddress gets the fixed
        // default address.
        return getLocalAddressForIP(device.localAddress);
    }
    
    protected String getLocalAddress(DeviceConfig config) {
        return config.mUri != null ? getLocalAddressForIP(config.mUri.toString()) : null;
    }
    
    private String getLocalAddressForIP(String ip) {
        String uri = null;
        if (ip != null) {
            uri = ip.startsWith("http://") || ip.startsWith("https://") ? ip
                    : "http://" + ip;
        } else {
            uri = "http://192.168.0.10";
        }

        return uri;
    }
    
    /**
     * Returns device_description.machine_name. Any failure after the early checks, including a
     * missing key, is rethrown as ResponseException rather than turned into null. null still comes
     * back for a null device, a missing client, a null response, an unsuccessful status or an
     * empty body.
     */
    public String getAvatarName(Device device) throws ResponseException {
        if (device == null) {
            return null;
        }

        WdHttpResponse resp = null;
        try {
            WdHttpClient httpClient = getHttpConnector();
            if (httpClient == null) {
                Log.w(tag, "httpClient is NULL!!!");
                return null;
            }

            String url = UrlConstant.format("%s/api/2.1/rest/device_description?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                    getLocalAddress(device), device.deviceUserId, device.deviceUserAuth);
            resp = httpClient.executeGet(url);
            if (resp == null) {
                return null;
            }

            resp.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
            if (resp.isSuccess()) {
                String jsonStr = resp.getSimpleString();
                if (TextUtils.isEmpty(jsonStr)) {
                    Log.w(tag, "JSON string is null!");
                    return null;
                } else {
                    if (Log.DEBUG.get()) {
                        Log.d(tag, "JSON: " + jsonStr);
                    }
                }

                JSONObject jsonObj = new JSONObject(jsonStr);
                jsonObj = jsonObj.getJSONObject("device_description");
                if (jsonObj == null) {
                    return null;
                }

                return jsonObj.getString("machine_name");

            } else {
                return null;
            }

        } catch (Exception e) {
            throw new ResponseException(e);
        } finally {
            if (resp != null) {
                resp.release();
            }
        }

    }
    
    /**
     * Same request as getAvatarName, returning machine_desc instead. setAvatarName uses it to fill
     * in a description the caller did not supply.
     */
    private String getAvatarMachineDesc(Device device) throws ResponseException {
        if (device == null) {
            return null;
        }

        WdHttpResponse resp = null;
        try {
            WdHttpClient httpClient = getHttpConnector();
            if (httpClient == null) {
                Log.w(tag, "httpClient is NULL!!!");
                return null;
            }

            String url = UrlConstant.format("%s/api/2.1/rest/device_description?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                    getLocalAddress(device), device.deviceUserId, device.deviceUserAuth);
            resp = httpClient.executeGet(url);
            if (resp == null) {
                return null;
            }

            resp.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
            if (resp.isSuccess()) {
                String jsonStr = resp.getSimpleString();
                if (TextUtils.isEmpty(jsonStr)) {
                    Log.w(tag, "JSON string is null!");
                    return null;
                } else {
                    if (Log.DEBUG.get()) {
                        Log.d(tag, "JSON: " + jsonStr);
                    }
                }

                JSONObject jsonObj = new JSONObject(jsonStr);
                jsonObj = jsonObj.getJSONObject("device_description");
                if (jsonObj == null) {
                    return null;
                }

                return jsonObj.getString("machine_desc");

            } else {
                return null;
            }

        } catch (Exception e) {
            throw new ResponseException(e);
        } finally {
            if (resp != null) {
                resp.release();
            }
        }

    }
    
    /**
     * Updates machine_name and machine_desc together in one PUT. A null desc is first fetched with
     * getAvatarMachineDesc, so the current description is sent back. That lookup runs outside the
     * try, so its ResponseException reaches the caller. If the lookup returns null,
     * URLEncoder.encode throws and the method returns false; a null name fails the same way.
     */
    public boolean setAvatarName(Device device, String name, String desc) throws ResponseException {
        if (device == null) {
            return false;
        }

        if (desc == null) {
            desc = getAvatarMachineDesc(device);
        }

        WdHttpResponse resp = null;
        try {
            WdHttpClient httpClient = getHttpConnector();
            if (httpClient == null) {
                Log.w(tag, "httpClient is NULL!!!");
                return false;
            }

            String url = UrlConstant.format("%s/api/2.1/rest/device_description?machine_name=%s&machine_desc=%s&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                    getLocalAddress(device), URLEncoder.encode(name, "UTF-8"),
                    URLEncoder.encode(desc, "UTF-8"), device.deviceUserId, device.deviceUserAuth);
            resp = httpClient.executePut(url);
            if (resp == null) {
                return false;
            }

            resp.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
            if (resp.isSuccess()) {
                String jsonStr = resp.getSimpleString();
                if (TextUtils.isEmpty(jsonStr)) {
                    Log.w(tag, "JSON string is null!");
                    return false;
                } else {
                    if (Log.DEBUG.get()) {
                        Log.d(tag, "JSON: " + jsonStr);
                    }
                }

                JSONObject jsonObj = new JSONObject(jsonStr);
                jsonObj = jsonObj.getJSONObject("device_description");
                if (jsonObj == null) {
                    return false;
                }

                String status = jsonObj.getString("status");
                if ("success".equalsIgnoreCase(status)) {
                    return true;
                }

                return false;

            } else {
                return false;
            }

        } catch (Exception e) {
            Log.d(tag, "Failed to setAvatarName" + e.getMessage());
        } finally {
            if (resp != null) {
                resp.release();
            }
        }

        return false;
    }

    /**
     * Returns power_profile.profile as the device reports it; every failure is logged and gives
     * null.
     */
    public String getPowerProfile(Device device) throws ResponseException {
        if (device == null) {
            return null;
        }

        WdHttpResponse resp = null;
        try {
            WdHttpClient httpClient = getHttpConnector();
            if (httpClient == null) {
                Log.w(tag, "httpClient is NULL!!!");
                return null;
            }

            String url = UrlConstant.format("%s/api/2.1/rest/power_profile?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                    getLocalAddress(device), device.deviceUserId, device.deviceUserAuth);
            resp = httpClient.executeGet(url);
            if (resp == null) {
                return null;
            }

            resp.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
            if (resp.isSuccess()) {
                String jsonStr = resp.getSimpleString();
                if (TextUtils.isEmpty(jsonStr)) {
                    Log.w(tag, "JSON string is null!");
                    return null;
                } else {
                    if (Log.DEBUG.get()) {
                        Log.d(tag, "JSON: " + jsonStr);
                    }
                }

                JSONObject jsonObj = new JSONObject(jsonStr);
                jsonObj = jsonObj.getJSONObject("power_profile");
                if (jsonObj == null) {
                    return null;
                }

                return jsonObj.getString("profile");

            } else {
                return null;
            }

        } catch (Exception e) {
            Log.d(tag, "Failed to getAvatarTime" + e.getMessage());
        } finally {
            if (resp != null) {
                resp.release();
            }
        }

        return null;
    }
    
    /**
     * Sets the power profile with a PUT and returns true when power_profile.status is "success".
     * profile is placed in the query without URLEncoder, unlike the name and ssid values in other
     * methods of this class.
     */
    public boolean setPowerProfile(Device device, String profile) throws ResponseException {
        if (device == null) {
            return false;
        }

        WdHttpResponse resp = null;
        try {
            WdHttpClient httpClient = getHttpConnector();
            if (httpClient == null) {
                Log.w(tag, "httpClient is NULL!!!");
                return false;
            }

            String url = UrlConstant.format("%s/api/2.1/rest/power_profile?profile=%s&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                    getLocalAddress(device), profile, device.deviceUserId, device.deviceUserAuth);
            resp = httpClient.executePut(url);
            if (resp == null) {
                return false;
            }

            resp.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
            if (resp.isSuccess()) {
                String jsonStr = resp.getSimpleString();
                if (TextUtils.isEmpty(jsonStr)) {
                    Log.w(tag, "JSON string is null!");
                    return false;
                } else {
                    if (Log.DEBUG.get()) {
                        Log.d(tag, "JSON: " + jsonStr);
                    }
                }

                JSONObject jsonObj = new JSONObject(jsonStr);
                jsonObj = jsonObj.getJSONObject("power_profile");
                if (jsonObj == null) {
                    return false;
                }

                String status = jsonObj.getString("status");
                if ("success".equalsIgnoreCase(status)) {
                    return true;
                }

                return false;

            } else {
                return false;
            }

        } catch (Exception e) {
            Log.d(tag, "Failed to set power_profile" + e.getMessage());
        } finally {
            if (resp != null) {
                resp.release();
            }
        }

        return false;
    }
    

    /**
     * Returns a two-element list in a fixed order: index 0 holds auto_transfer and index 1 holds
     * transfer_mode, both as strings. setStorageTransfer takes the same two values as separate
     * arguments.
     */
    public List<String> getStorageTransfer(Device device) throws ResponseException {
        if (device == null) {
            return null;
        }

        WdHttpResponse resp = null;
        try {
            WdHttpClient httpClient = getHttpConnector();
            if (httpClient == null) {
                Log.w(tag, "httpClient is NULL!!!");
                return null;
            }

            String url = UrlConstant.format("%s/api/2.1/rest/storage_transfer?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                    getLocalAddress(device), device.deviceUserId, device.deviceUserAuth);
            resp = httpClient.executeGet(url);
            if (resp == null) {
                return null;
            }

            resp.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
            if (resp.isSuccess()) {
                String jsonStr = resp.getSimpleString();
                if (TextUtils.isEmpty(jsonStr)) {
                    Log.w(tag, "JSON string is null!");
                    return null;
                } else {
                    if (Log.DEBUG.get()) {
                        Log.d(tag, "JSON: " + jsonStr);
                    }
                }

                JSONObject jsonObj = new JSONObject(jsonStr);
                jsonObj = jsonObj.getJSONObject("storage_transfer");
                if (jsonObj == null) {
                    return null;
                }

                String autoStatus = jsonObj.getString("auto_transfer");
                String transMode = jsonObj.getString("transfer_mode");
                List<String> transferList = new ArrayList<String>();
                transferList.add(autoStatus);
                transferList.add(transMode);
                return transferList;
            } else {
                return null;
            }

        } catch (Exception e) {
            Log.d(tag, "Failed to get StorageTransfer" + e.getMessage());
        } finally {
            if (resp != null) {
                resp.release();
            }
        }

        return null;
    }
    
    /**
     * PUTs auto_transfer and transfer_mode as given, without URL encoding, and reports whether
     * storage_transfer.status is "success".
     */
    public boolean setStorageTransfer(Device device, String autoStatus, String transMode)
            throws ResponseException {
        if (device == null) {
            return false;
        }

        WdHttpResponse resp = null;
        try {
            WdHttpClient httpClient = getHttpConnector();
            if (httpClient == null) {
                Log.w(tag, "httpClient is NULL!!!");
                return false;
            }

            String url = UrlConstant.format("%s/api/2.1/rest/storage_transfer?auto_transfer=%s&transfer_mode=%s&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                    getLocalAddress(device), autoStatus, transMode, device.deviceUserId,
                    device.deviceUserAuth);
            resp = httpClient.executePut(url);
            if (resp == null) {
                return false;
            }

            resp.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
            if (resp.isSuccess()) {
                String jsonStr = resp.getSimpleString();
                if (TextUtils.isEmpty(jsonStr)) {
                    Log.w(tag, "JSON string is null!");
                    return false;
                } else {
                    if (Log.DEBUG.get()) {
                        Log.d(tag, "JSON: " + jsonStr);
                    }
                }

                JSONObject jsonObj = new JSONObject(jsonStr);
                jsonObj = jsonObj.getJSONObject("storage_transfer");
                if (jsonObj == null) {
                    return false;
                }

                String status = jsonObj.getString("status");
                if ("success".equalsIgnoreCase(status)) {
                    return true;
                }

                return false;

            } else {
                return false;
            }

        } catch (Exception e) {
            Log.d(tag, "Failed to set StorageTransfer" + e.getMessage());
        } finally {
            if (resp != null) {
                resp.release();
            }
        }

        return false;
    }
    
    /**
     * Starts a transfer with a POST to storage_active_transfer carrying transfer_mode. It returns
     * as soon as the device answers with a status and does not follow any job.
     * startImportAndGetProgress, by contrast, sends async=true and then polls the job.
     */
    public boolean startManualStorageTransfer(Device device, String tranMode)
            throws ResponseException {
        if (device == null) {
            return false;
        }

        WdHttpResponse resp = null;
        try {
            WdHttpClient httpClient = getHttpConnector();
            if (httpClient == null) {
                Log.w(tag, "httpClient is NULL!!!");
                return false;
            }

            String url = UrlConstant.format(
                    "%s/api/2.1/rest/storage_active_transfer?transfer_mode=%s&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                    getLocalAddress(device), tranMode, device.deviceUserId, device.deviceUserAuth);
            resp = httpClient.executePost(url);
            if (resp == null) {
                return false;
            }

            resp.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
            if (resp.isSuccess()) {
                String jsonStr = resp.getSimpleString();
                if (TextUtils.isEmpty(jsonStr)) {
                    Log.w(tag, "JSON string is null!");
                    return false;
                } else {
                    if (Log.DEBUG.get()) {
                        Log.d(tag, "JSON: " + jsonStr);
                    }
                }

                JSONObject jsonObj = new JSONObject(jsonStr);
                jsonObj = jsonObj.getJSONObject("storage_active_transfer");
                if (jsonObj == null) {
                    return false;
                }

                String status = jsonObj.getString("status");
                if ("success".equalsIgnoreCase(status)) {
                    return true;
                }

                return false;

            } else {
                return false;
            }

        } catch (Exception e) {
            Log.d(tag, "Failed to start ManualStorageTransfer" + e.getMessage());
        } finally {
            if (resp != null) {
                resp.release();
            }
        }

        return false;
    }
    
    /**
     * Lists only the access points whose remembered field equals "true" ignoring case, with the
     * same temporary 60 000 ms timeout as getWiFiClientList. There is no per-entry catch and no
     * signal filter here. A single entry missing remembered, ssid, mac, signal_strength or
     * security_mode makes the whole call log the error and return null.
     */
    public List<WiFiClientAccessPoint> getRmbWiFiClientList(Device device) throws ResponseException {
        if (device == null) {
            return null;
        }

        updateTimeout(15000, 60 * 1000);

        WdHttpResponse resp = null;
        try {
            WdHttpClient httpClient = getHttpConnector();
            if (httpClient == null) {
                Log.w(tag, "httpClient is NULL!!!");
                return null;
            }

            String url = UrlConstant.format("%s/api/2.1/rest/wifi_client_access_points?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                    getLocalAddress(device), device.deviceUserId, device.deviceUserAuth);

            resp = httpClient.executeGet(url);
            if (resp == null) {
                return null;
            }

            resp.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
            if (resp.isSuccess()) {
                String jsonStr = resp.getSimpleString();
                if (TextUtils.isEmpty(jsonStr)) {
                    Log.w(tag, "JSON string is null!");
                    return null;
                } else {
                    if (Log.DEBUG.get()) {
                        Log.d(tag, "JSON: " + jsonStr);
                    }
                }

                JSONObject jsonObj = new JSONObject(jsonStr);
                JSONArray accessPointObj = jsonObj.getJSONObject(
                        "wifi_client_access_points").getJSONArray(
                        "wifi_ap_client_access_point");
                if (accessPointObj == null) {
                    return null;
                }

                List<WiFiClientAccessPoint> wifiClientList = new ArrayList<WiFiClientAccessPoint>();
                for (int i = 0; i < accessPointObj.length(); i++) {
                    JSONObject obj = accessPointObj.getJSONObject(i);
                    if (obj == null) {
                        continue;
                    }

                    String remembered = obj.getString("remembered");
                    if (remembered == null || !"true".equalsIgnoreCase(remembered)) {
                        continue;
                    }

                    String ssid = obj.getString("ssid");
                    String mac = obj.getString("mac");
                    long signalStrength = obj.getLong("signal_strength");
                    String securityMode = obj.getString("security_mode");

                    wifiClientList.add(new WiFiClientAccessPoint(ssid, mac, signalStrength,
                            securityMode, remembered));
                }

                return wifiClientList;

            } else {
                return null;
            }

        } catch (Exception e) {
            Log.d(tag, "Failed to get WiFiClientList, Reason: " + e.getMessage());
        } finally {
            if (resp != null) {
                resp.release();
            }
            updateTimeout(15000, 15000);
        }

        return null;
    }
    
    public boolean removeRmbWiFiAccessPoint(Device device, String macAddress) throws ResponseException {
    	// Removing a remembered access point is the same request as forgetting it.
    	return this.forgetWiFiAccessPoint(device, macAddress);
    }
    
    /**
     * Form with no Device, so a successful check has no Device to copy the reported ip into.
     */
    protected boolean checkWifiConnectionAgain(String url, AtomicBoolean isRunning) throws Exception {
        return checkWifiConnectionAgain(null, url, isRunning);
    }
    
    /**
     * Polls url up to TRY_TIME times until current_wifi_client_connection reports a non-null
     * connected value. connected true returns true and, when a device is given, copies ip into
     * device.domainAddress, keeping the old value if ip is absent. connected false stops polling
     * and throws ResponseException 2000, or a plain Exception carrying IncorrectKey when the
     * message field says so. With four replies lacking connected, the loop ends with isConnected
     * false and failureTime 0, so 2000 is thrown; an empty url throws 2000 directly.
     */
    protected boolean checkWifiConnectionAgain(Device device, String url, AtomicBoolean isRunning)
            throws Exception {

        boolean isConnected = false;
        int failureTime = 0;
        if (!StringUtils.isEmpty(url)) {
            WdHttpResponse resp = null;
            for (int index = 0; index < TRY_TIME; index++) {
                try {
                    // The sleep also comes before the first request, so the earliest answer
                    // arrives about 15 s after the call. An InterruptedException here is not
                    // caught in the loop and leaves the method.
                    Thread.sleep(INTERVAL);
                    // Cancellation is checked after each sleep and returns isConnected without
                    // throwing. isConnected is still false at that point, because a true value
                    // breaks out of the loop.
                    if (isRunning != null && !isRunning.get()) {
                        return isConnected;
                    }
                    WdHttpClient httpClient = getHttpConnector();
                    if (httpClient == null) {
                        Log.w(tag, "httpClient is NULL!!!");
                        return false;
                    }

                    // We will use a small timeout for each request
                    httpClient.setConnectionTimeout(INTERVAL);
                    httpClient.setSoTimeout(INTERVAL);
                    resp = httpClient.executeGet(url);

                    if (resp == null) {
                        return false;
                    }

                    if (resp.isSuccess()) {
                        String jsonStr = resp.getSimpleString();
                        // An empty body is only logged. The JSONObject constructor then throws
                        // JSONException, which returns false from the method immediately.
                        if (TextUtils.isEmpty(jsonStr)) {
                            Log.w(tag, "JSON string is null!");
                        }
                        if (Log.DEBUG.get()) {
                            Log.d(tag, "JSON: " + jsonStr);
                        }

                        JSONObject jsonObj = new JSONObject(jsonStr);
                        jsonObj = jsonObj
                                .getJSONObject("current_wifi_client_connection");
                        // A reply without connected, or with it set to null, neither breaks the
                        // loop nor counts as a failure, so the next attempt runs.
                        if (jsonObj != null && !jsonObj.isNull("connected")) {
                            isConnected = jsonObj.getBoolean("connected");
                            if (isConnected) {
                                if (device != null) {
                                    device.domainAddress = jsonObj.optString(
                                            "ip", device.domainAddress);
                                }
                            } else {
                                if ("IncorrectKey"
                                        .equalsIgnoreCase(jsonObj
                                                .optString("message"))) {
                                    throw new Exception("IncorrectKey");
                                }
                            }
                            break;
                        }
                    }
                } catch (JSONException e) {
                    return false;
                } catch (ConnectTimeoutException e) {
                    failureTime++;
                    Log.e(tag, "checkAgain excepiont " + e.getMessage());
                } catch (SocketException e) {
                    failureTime++;
                    Log.e(tag, "checkAgain excepiont " + e.getMessage());
                } finally {
                    // release the response of each attempt
                    try {
                        if (resp != null) {
                            resp.release();
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }

        // every attempt failed with a network timeout or socket error
        if (failureTime >= TRY_TIME) {
            // Example: four ConnectTimeoutExceptions give failureTime 4, equal to TRY_TIME, so the
            // result is true although no reply was read. Three timeouts and one reply without
            // connected give 3 and end in ResponseException 2000.
            isConnected = true;
        }

        if (!isConnected) {
            throw new ResponseException(2000, null);
        }

        return isConnected;
    }
    
    /**
     * 
     * @param isStartImport true: start "transfer from SD to Avatar" and then get the progress
     */
    public boolean getSDCardProgress(Device device, boolean isStartImport) throws ResponseException{
        // The import path runs before the null check; startImportAndGetProgress makes that check
        // itself.
        if(isStartImport){
            return this.startImportAndGetProgress(device);
        }
        
        if (device == null) {
            return false;
        }

        WdHttpResponse resp = null;
        try {
            WdHttpClient httpClient = getHttpConnector();
            if (httpClient == null) {
                Log.w(tag, "httpClient is NULL!!!");
                return false;
            }

            // Lists running jobs and follows only the first one in the array. A missing jobs or
            // job key ends in the catch. An empty job array, or a job_id of 0 (which is also
            // optLong's default when the key is absent), returns false.
            String url = UrlConstant.format("%s/api/2.1/rest/jobs?status=running&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}", getLocalAddress(device),
                    device.deviceUserId, device.deviceUserAuth);
            resp = httpClient.executeGet(url);
            if (resp == null) {
                return false;
            }

            resp.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
            if (resp.isSuccess()) {
                String jsonStr = resp.getSimpleString();
                if (TextUtils.isEmpty(jsonStr)) {
                    Log.w(tag, "JSON string is null!");
                    return false;
                } else {
                    if (Log.DEBUG.get()) {
                        Log.d(tag, "JSON: " + jsonStr);
                    }
                }

                JSONObject jsonObj = new JSONObject(jsonStr);
                JSONObject jobsObj = jsonObj.getJSONObject("jobs");
                if (jobsObj == null)
                    return false;

                JSONArray jobscontents = jobsObj.getJSONArray("job");
                if (jobscontents != null && jobscontents.length() > 0) {
                    JSONObject jobObj = jobscontents.getJSONObject(0);
                    if (jobObj == null)
                        return false;
                    
                    long jobId = jobObj.optLong("job_id");
                    if(jobId != 0){
                        return getSDCardPercentage(jobId,device,new WdActivity(device.id));
                    }
                }

            } 

        } catch (Exception e) {
            // OrionDeviceResponseException, which getSDCardPercentage throws for a failed job, is
            // rethrown to the caller; every other exception is logged and gives false.
            if(e instanceof OrionDeviceResponseException){
                throw (OrionDeviceResponseException)e;
            }
            Log.d(tag, "getSDCardProgress: " + e.getMessage());
        } finally {
            if (resp != null) {
                resp.release();
            }
        }

        return false;
        
    }
    
    /**
     * Starts an asynchronous storage_active_transfer job with a POST (async=true,
     * rest_method=POST). If the reply carries a non-zero storage_active_transfer.job_id, it blocks
     * in getSDCardPercentage until the job completes, fails or uses up its wait budget. A zero or
     * absent job_id returns false.
     */
    private boolean startImportAndGetProgress(Device device) throws ResponseException {
        if (device == null) {
            return false;
        }
        WdHttpResponse resp = null;

        try {
            WdHttpClient httpClient = getHttpConnector();
            if (httpClient == null) {
                Log.w(tag, "httpClient is NULL!!!");
                return false;
            }

            String url = UrlConstant.format("%s/api/2.1/rest/storage_active_transfer?device_user_id=%s&device_user_auth_code=%s&rest_method=POST&async=true&format=${FORMAT}",
                    getLocalAddress(device), device.deviceUserId, device.deviceUserAuth);

            resp = httpClient.executePost(url);

            if (resp == null) {
                return false;
            }

            resp.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
            if (resp.isSuccess()) {
                String jsonStr = resp.getSimpleString();
                if (TextUtils.isEmpty(jsonStr)) {
                    Log.w(tag, "JSON string is null!");
                    return false;
                } else {
                    if (Log.DEBUG.get()) {
                        Log.d(tag, "JSON: " + jsonStr);
                    }
                }
                JSONObject jsonObj = new JSONObject(jsonStr);
                JSONObject statusObj = jsonObj
                        .getJSONObject("storage_active_transfer");
                if (statusObj == null) {
                    return false;
                }
                if (statusObj == null)
                
                    return false;
                long jobId = statusObj.optLong("job_id");

                if (jobId != 0) {
                    // A new WdActivity keyed by device.id receives size, progress and completion
                    // time during polling.
                    final WdActivity activity = new WdActivity(device.id);
                    return getSDCardPercentage(jobId,device,activity);
                }
                
            }
        } catch (Exception e) {
            if (e instanceof OrionDeviceResponseException) {
                throw (OrionDeviceResponseException) e;
            }
            Log.d(tag, "getSDCardProgress: " + e.getMessage());
        } finally {
            if (resp != null) {
                resp.release();
            }
        }

        return false;
    }
    
    /**
     * Polls jobs/{jobId} until the first job in the reply completes, fails or runs out of counted
     * retries, writing progress into activity as it goes. It declares throws Exception and has no
     * catch, so JSON errors and the OrionDeviceResponseException(400) raised for a failed job
     * reach the caller. The finally block releases only the last response; each earlier one is
     * released at the top of the next pass.
     */
    private boolean getSDCardPercentage(long jobId,Device device,WdActivity activity) throws Exception{
        if (device == null) {
            return false;
        }
        WdHttpResponse resp = null;
        try {
            WdHttpClient httpClient = getHttpConnector();
            if (httpClient == null) {
                Log.w(tag, "httpClient is NULL!!!");
                return false;
            }
            // A budget of 50 counted polls, shared by the waiting state and by running with no
            // progress; the 51st such poll returns false. Waiting sleeps 1 000 ms and an empty
            // running state sleeps 500 ms, so the budget lasts between about 25 and 50 seconds
            // plus request time.
            int retryTime = 50;

            int step = 0;
            while (true) {
                String url = UrlConstant.format("%s/api/2.1/rest/jobs/%s?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                        getLocalAddress(device), jobId, device.deviceUserId, device.deviceUserAuth);
                // Releases the previous pass's response before the variable is reassigned by the
                // next request.
                if (resp != null) {
                    resp.release();
                }
                resp = httpClient.executeGet(url);
                if (resp == null) {
                    return false;
                }

                resp.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
                // A non-success status, or a null first job, skips every sleep and step, so the
                // loop requests again at once.
                if (resp.isSuccess()) {
                    String jsonStr = resp.getSimpleString();
                    if (TextUtils.isEmpty(jsonStr)) {
                        Log.w(tag, "JSON string is null!");
                        return false;
                    } else {
                        if (Log.DEBUG.get()) {
                            Log.d(tag, "JSON: " + jsonStr);
                        }
                    }

                    JSONObject jsonJobs = new JSONObject(jsonStr);
                    JSONObject jobsObj = jsonJobs.getJSONObject("jobs");
                    if (jobsObj == null)
                        return false;

                    JSONArray jobscontent = jobsObj.getJSONArray("job");
                    if (jobscontent == null)
                        return false;

                    JSONObject jobObj = jobscontent.getJSONObject(0);
                    if (jobObj != null) {
                        long completeWork = jobObj.optLong("complete_work");
                        long totalWork = jobObj.optLong("total_work");
                        long completeTime = jobObj.optLong("complete_time");
                        String status = jobObj.optString("status");

                        // waiting: sleep 1 000 ms, count a step and ask again.
                        if (TextUtils.equals(status, "waiting")) {
                            Thread.sleep(1000);

                            if (++step > retryTime) {
                                return false;
                            }

                            continue;
                        } else if (TextUtils.equals(status, "running")) {
                            // no progress reported yet
                            if (completeWork == 0 && totalWork == 0) {
                                if (++step > retryTime) {
                                    return false;
                                }

                                Thread.sleep(500);
                                continue;
                            }
                        } else if (TextUtils.equals(status, "completed")) {
                            // A completed job reporting total_work 0 is recorded as 100 of 100, so
                            // activity shows the job as fully done.
                            if(totalWork == 0){
                                totalWork = 100;
                            }
                            activity.size = totalWork;
                            activity.downloadSize = totalWork;
                            activity.activityDate = completeTime;

                            return true;
                        }else if(TextUtils.equals(status, "failed")){
                            // Not caught here; getSDCardProgress and startImportAndGetProgress
                            // rethrow it to their callers.
                            throw new OrionDeviceResponseException(400);
                            
                        }

                        // Reached for running jobs that report progress and for any status not
                        // named above. Example: complete_work 30 with total_work 120 stores 30 of
                        // 120 and sleeps 1 000 ms. complete_work 120 with complete_time 0 keeps
                        // polling; only 120 of 120 with a positive complete_time returns true.
                        // These passes do not count against retryTime.
                        activity.size = totalWork;
                        activity.downloadSize = completeWork;
                        if (completeWork < totalWork || completeTime <= 0) {
                            Thread.sleep(1000);
                            continue;
                        }

                        activity.activityDate = completeTime;
                        return true;
                    }

                }
            }

        } finally {
            if (resp != null) {
                resp.release();
            }
        }
    }
    
    /**
     * Reads wifi_client_configuration.enabled from the 2.4.1 API and returns true only for "true"
     * in any case. The credential-free URL replaces the first one when either credential is
     * missing. Any failure is logged and reads as false.
     */
    public boolean getWiFiUpLinkStatus(Device device) throws ResponseException{
        if (device == null) {
            return false;
        }

        WdHttpResponse resp = null;
        try {
            WdHttpClient httpClient = getHttpConnector();
            if (httpClient == null) {
                Log.w(tag, "httpClient is NULL!!!");
                return false;
            }

            String url = null;
            url = UrlConstant.format("%s/api/2.4.1/rest/wifi_client_configuration?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                    getLocalAddress(device), device.deviceUserId, device.deviceUserAuth);
            
            if (device.deviceUserId == null || device.deviceUserAuth == null) {
                url = UrlConstant.format("%s/api/2.4.1/rest/wifi_client_configuration?format=${FORMAT}",
                        getLocalAddress(device));
            }

            resp = httpClient.executeGet(url);
            if (resp == null) {
                return false;
            }

            resp.getAndCheckStatusCode(CONNECTION_TYPE, device.deviceType);
            if (resp.isSuccess()) {
                String jsonStr = resp.getSimpleString();
                if (TextUtils.isEmpty(jsonStr)) {
                    Log.w(tag, "JSON string is null!");
                    return false;
                } else {
                    if (Log.DEBUG.get()) {
                        Log.d(tag, "JSON: " + jsonStr);
                    }
                }

                JSONObject jsonObj = new JSONObject(jsonStr);
                jsonObj = jsonObj.getJSONObject("wifi_client_configuration");
                if (jsonObj == null) {
                    return false;
                }

                String status = jsonObj.getString("enabled");
                if(status == null)
                    return false;
                
                return "true".equalsIgnoreCase(status);

            } else {
                return false;
            }

        } catch (Exception e) {
            Log.d(tag, "Failed to getWiFiUpLinkStatus" + e.getMessage());
        } finally {
            if (resp != null) {
                resp.release();
            }
        }

        return false;
    }
    
    /**
     * 
     * @param enable true or false
     * @return true when OK, others false 
     */
    public boolean setWiFiUpLinkStatus(DeviceConfig config, String enable) throws ResponseException {
        // Enables or disables the Wi-Fi client uplink from a DeviceConfig, sending enable exactly
        // as given and dropping the credential parameters when either is null. The status check
        // passes the fixed type "core" to getAndCheckStatusWithErrorCode. true requires
        // wifi_client_configuration.status to equal "success".
        if (config == null) {
            return false;
        }

        WdHttpResponse resp = null;
        try {
            WdHttpClient httpClient = getHttpConnector();
            if (httpClient == null) {
                Log.w(tag, "httpClient is NULL!!!");
                return false;
            }

            String url = UrlConstant.format("%s/api/2.4.1/rest/wifi_client_configuration?enable=%s&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                    getLocalAddress(config), enable, config.mUserId,config.mUserAuth);
            
            if (config.mUserId == null || config.mUserAuth == null) {
                url =  UrlConstant.format("%s/api/2.4.1/rest/wifi_client_configuration?enable=%s&format=${FORMAT}",
                        getLocalAddress(config), enable);
            }

            resp = httpClient.executePut(url);
            if (resp == null) {
                return false;
            }

            resp.getAndCheckStatusWithErrorCode(CONNECTION_TYPE, "core");
            if (resp.isSuccess()) {
                String jsonStr = resp.getSimpleString();
                if (TextUtils.isEmpty(jsonStr)) {
                    Log.w(tag, "JSON string is null!");
                    return false;
                } else {
                    if (Log.DEBUG.get()) {
                        Log.d(tag, "JSON: " + jsonStr);
                    }
                }

                JSONObject jsonObj = new JSONObject(jsonStr);
                jsonObj = jsonObj.getJSONObject("wifi_client_configuration");
                if (jsonObj == null) {
                    return false;
                }

                String status = jsonObj.getString("status");
                if(status == null)
                    return false;
                
                return "success".equalsIgnoreCase(status);

            } else {
                return false;
            }

        } catch (Exception e) {
            Log.d(tag, "Failed to set WiFiUpLinkStatus" + e.getMessage());
        } finally {
            if (resp != null) {
                resp.release();
            }
        }

        return false;
    }
    
    /**
     * Asks the device whether it has internet connectivity, returning true only when
     * internet_access.connectivity is "true" ignoring case. It declares no checked exception:
     * every failure is logged and gives false.
     */
    public boolean haveInternetAccess(DeviceConfig config) {
        if (config == null) {
            return false;
        }

        WdHttpResponse resp = null;
        try {
            WdHttpClient httpClient = getHttpConnector();
            if (httpClient == null) {
                Log.w(tag, "httpClient is NULL!!!");
                return false;
            }

            String url = UrlConstant.format("%s/api/2.1/rest/internet_access?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                    getLocalAddress(config), config.mUserId, config.mUserAuth);

            resp = httpClient.executeGet(url);
            if (resp == null) {
                return false;
            }

            if (resp.isSuccess()) {
                String jsonStr = resp.getSimpleString();
                if (TextUtils.isEmpty(jsonStr)) {
                    Log.w(tag, "JSON string is null!");
                    return false;
                } else {
                    if (Log.DEBUG.get()) {
                        Log.d(tag, "JSON: " + jsonStr);
                    }
                }

                if (TextUtils.isEmpty(jsonStr)) {
                    Log.w(tag, "JSON string is null!");
                    return false;
                } else {
                    if (Log.DEBUG.get()) {
                        Log.d(tag, "JSON: " + jsonStr);
                    }
                }

                JSONObject jsonObj = new JSONObject(jsonStr);
                jsonObj = jsonObj.getJSONObject("internet_access");
                if (jsonObj == null) {
                    return false;
                }

                String status = jsonObj.getString("connectivity");

                return "true".equalsIgnoreCase(status);

            } else {
                return false;
            }

        } catch (Exception e) {
            Log.d(tag, "Failed to getWiFiUpLinkStatus" + e.getMessage());
        } finally {
            if (resp != null) {
                resp.release();
            }
        }

        return false;
    }
}
