package com.selrovik.wd2go.core.impl;

import android.text.TextUtils;
import android.util.Xml;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.UrlConstant;
import com.selrovik.wd2go.core.AvatarDeviceAgent;
import com.selrovik.wd2go.http.WdHttpClient;
import com.selrovik.wd2go.http.WdHttpResponse;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.FirmwareInfo;
import com.selrovik.wd2go.model.MediaServerDatabase;
import com.selrovik.wd2go.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * Agent for Avatar devices. Every public method here reports failure by returning null or false
 * rather than throwing. That covers a null device, no connectivity, no wireless client, a
 * non-success status and any exception.
 */
public class AvatarDeviceAgentImpl extends Orion35GDeviceAgentImpl implements AvatarDeviceAgent {
    private static final String tag = Log.getTag(AvatarDeviceAgentImpl.class);

    /**
     * Reads the media server's database state and then its per-category media counts. Counts are
     * filled by a second request whose failures are not reported to the caller.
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

            httpResponse.getAndCheckStatusCode(2, device.deviceType);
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

            // org.json's getJSONObject and getString throw when the key is missing, so a missing
            // section ends up in the catch below and yields null.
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
            // A blank update time is stored as 0. A non-numeric one makes Long.parseLong throw,
            // which discards the whole result.
            if (timeStr != null && !timeStr.trim().isEmpty()) {
                mediaServerDatabase.setTime(Long.parseLong(timeStr));
            } else {
                mediaServerDatabase.setTime(0);
            }

            // Save update flag
            String scanningStr = mediaServer.getString("scan_in_progress");
            if (scanningStr != null && !scanningStr.trim().isEmpty()) {
                // Boolean.parseBoolean yields true only for "true" in any case; any other text,
                // such as "1" or "yes", is stored as false.
                mediaServerDatabase.setScanning(Boolean.parseBoolean(scanningStr));
            } else {
                mediaServerDatabase.setScanning(false);
            }

            // Save number of photos, musics and videos.
            getMediaSizes(device, mediaServerDatabase);
        } catch (Exception ex) {
            Log.d(tag, "Failed to getMediaServerDatabase" + ex.getMessage());
            // Drop a partly filled object so callers never get a version without a time or scan
            // flag.
            mediaServerDatabase = null;
        } finally {
            if (httpResponse != null) {
                httpResponse.release();
            }
        }

        return mediaServerDatabase;
    }

    /**
     * Fills picture, music and video totals from the media crawler status. Any failure is logged
     * and swallowed, so the caller still returns its object with these counts left as they were.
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

            httpResponse.getAndCheckStatusCode(2, device.deviceType);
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

            // Only the first volume's categories are counted. An empty volume array throws here
            // and is caught, leaving the counts unset.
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

            // Types are matched ignoring case and unknown categories are skipped. If a type
            // repeats, the last total wins.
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
     * Returns the battery as "percent-state", or null when the request fails or no
     * percent_remaining element is read.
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
            // This endpoint uses API 1.0 with no format parameter, and its body is parsed as XML
            // below, not JSON.
            String url = UrlConstant.format(
                    "%s/api/1.0/rest/battery_status?device_user_id=%s&device_user_auth_code=%s",
                    baseAddress, device.deviceUserId, device.deviceUserAuth);
            httpResponse = httpClient.executeGet(url, true);
            if (httpResponse == null) {
                return batteryStatus;
            }

            httpResponse.getAndCheckStatusCode(2, device.deviceType);
            if (!httpResponse.isSuccess()) {
                return batteryStatus;
            }

            // Stop before reading the body if the calling thread was interrupted while the request
            // ran.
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
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(inStream, "UTF-8");

                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT
                        && !Thread.currentThread().isInterrupted()) {
                    // getName is null for text and document events. It is only dereferenced under
                    // START_TAG.
                    String name = parser.getName();
                    switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (name.equals("percent_remaining")) {
                            // nextText consumes the element's text and leaves the parser on its
                            // end tag, so the following next() moves past it.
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
                // For percent_remaining "85" and state "charging" this gives "85-charging". If no
                // state element was read, StringBuffer appends "null", giving "85-null".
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
     * Asks the device to reboot. Returns true only when the device answers with status "success",
     * in any case.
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
            // The reboot is requested with PUT, not GET.
            httpResponse = httpClient.executePut(url, true);
            if (httpResponse == null) {
                return isSuccess;
            }

            httpResponse.getAndCheckStatusCode(2, device.deviceType);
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
            // Any other status, including an empty one, leaves the result false.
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
     * Reads current firmware package details and update availability. The request is built inside
     * a RetryTask, which supplies the client, base address and access-point flag.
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
                    if (device.deviceUserId != null && device.deviceUserAuth != null) {
                        // Avatar devices always use their local address here, ignoring the base
                        // address the task passes in.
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

            httpResponse.getAndCheckStatusCode(2, device.deviceType);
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
            JSONObject currentFirmware = jsonObject.getJSONObject("current_firmware");
            if (currentFirmware != null) {
                JSONObject packInfo = currentFirmware.getJSONObject("package");
                if (packInfo != null) {
                    firmwareInfo.setName(packInfo.getString("name"));
                    firmwareInfo.setVersion(packInfo.getString("version"));
                    firmwareInfo.setDescription(packInfo.getString("description"));
                    // Both times are read as longs. A missing or non-numeric value throws and
                    // discards the whole FirmwareInfo, including fields already set.
                    firmwareInfo.setBuildTime(packInfo.getLong("package_build_time"));
                    firmwareInfo.setUpgradeTime(packInfo.getLong("last_upgrade_time"));
                }
            }

            JSONObject firmwareUpdateAvailable = jsonObject.getJSONObject("firmware_update_available");
            if (firmwareUpdateAvailable != null) {
                // Availability is kept as the device's string value, not converted to a boolean.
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

}
