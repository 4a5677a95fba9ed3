package com.selrovik.wd2go.core.impl;

import android.text.TextUtils;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.UrlConstant;
import com.selrovik.wd2go.core.AvatarDeviceAgent;
import com.selrovik.wd2go.http.WdHttpClient;
import com.selrovik.wd2go.http.WdHttpResponse;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.util.Log;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

/**
 * Agent for device REST calls sent to the device's local address, each signed with the device user
 * id and auth code. Every method follows the same steps: check the device and connectivity, get
 * the wireless client, send the request, check the status, read the JSON object named after the
 * endpoint, and release the response.
 */
public class AvatarDeviceAgentImpl extends Orion35GDeviceAgentImpl implements AvatarDeviceAgent {
    
    private final static String tag = Log.getTag(AvatarDeviceAgentImpl.class);
    
    /**
     * Reads "machine_desc" from the device description. Returns null when the device is null,
     * there is no connectivity or client, the request fails, or the body is empty.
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

                response.getAndCheckStatusCode(2, device.deviceType);
                if (response.isSuccess()) {
                    jsonStr = response.getSimpleString();

                    if (TextUtils.isEmpty(jsonStr)) {
                        Log.w(tag, "JSON string is null!");
                        return null;
                    } else {

                        // The full body is logged only while debug logging is on.
                        if (Log.DEBUG.get()) {
                            Log.d(tag, "JSON: " + jsonStr);
                        }

                        // org.json throws when "device_description" is missing rather than
                        // returning null. That exception goes to the catch below, not to the null
                        // check.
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
                // Unlike the public methods in this class, failures here are not logged and
                // swallowed. Every exception, including a missing JSON key, reaches the caller as
                // a ResponseException.
                throw new ResponseException(e);
            } finally {
                // Runs on every exit once a response exists, including the early returns inside
                // the try.
                if (response != null) {
                    response.release();
                }
            }

        }

        return null;
    }

    @Override
    public boolean setAvatarName(final Device device, String machineName, String machineDesc) throws ResponseException {
        boolean ret = false;

        if (device != null && this.mNetworkManager.hasConnectivity()) {
            WdHttpResponse response = null;

            // The lookup runs outside the try, so its ResponseException leaves this method instead
            // of turning into false. If the lookup returns null, URLEncoder.encode throws on the
            // null description, and the catch below turns that into false.
            if (machineDesc == null) {
                machineDesc = getAvatarMachineDesc(device);
            }

            try {
                WdHttpClient httpClient = getWirelessHttpConnector();

                if (httpClient == null) {
                    Log.w(tag, "httpClient is NULL!!!");
                    return false;
                }

                // Only the name and description are URL-encoded. The id and auth code go into the
                // query unchanged.
                response = httpClient.executePut(UrlConstant.format(
                        "%s/api/2.1/rest/device_description?machine_name=%s&machine_desc=%s&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                        getLocalAddress(device), URLEncoder.encode(machineName, "UTF-8"),
                        URLEncoder.encode(machineDesc, "UTF-8"), device.deviceUserId,
                        device.deviceUserAuth), true);

                if (response != null) {
                    response.getAndCheckStatusCode(2, device.deviceType);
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
                            // The comparison ignores case. A missing "status" key throws and ends
                            // as false.
                            ret = "success".equalsIgnoreCase(status);
                        }
                    }
                }

            } catch (Exception e) {
                // Every failure inside the try ends here and the method returns false. Only the
                // description lookup above can throw.
                Log.d(tag, "Failed to setAvatarName" + e.getMessage());
            } finally {
                if (response != null) {
                    response.release();
                }
            }

        }

        return ret;

    }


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

                response.getAndCheckStatusCode(2, device.deviceType);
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
                    response.getAndCheckStatusCode(2, device.deviceType);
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

                response.getAndCheckStatusCode(2, device.deviceType);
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

                        String auto_transfer = avatarObj.getString("auto_transfer");
                        String transfer_mode = avatarObj.getString("transfer_mode");
                        // Callers depend on this order: index 0 is auto_transfer and index 1 is
                        // transfer_mode.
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
                    response.getAndCheckStatusCode(2, device.deviceType);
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
    
    @Override
    public boolean startManualStorageTransfer(final Device device, String transfer_mode) throws ResponseException {
        boolean ret = false;

        if (device != null && this.mNetworkManager.hasConnectivity()) {
            WdHttpResponse response = null;
            try {
                WdHttpClient httpClient = getWirelessHttpConnector();

                if (httpClient == null) {
                    Log.w(tag, "httpClient is NULL!!!");
                    return false;
                }
                // Korra devices start the transfer through their own agent
                if (device.isKorraDevice()) {
                    // This runs after the connector check, so a Korra device still gets false when
                    // there is no wireless client. The "sdcard" and "false" arguments are fixed
                    // here. The delegate's result is returned as is, and no response is open for
                    // the finally block to release.
                    return this.mWdFilesApplication.getWdFileManager().getKorraDeviceAgent()
                            .setStorageTransfer(device, "sdcard", "false", transfer_mode);
                }

                // The mode goes into the query unchanged. Success is read from the
                // "storage_active_transfer" object in the reply.
                response = httpClient.executePost(UrlConstant.format(
                        "%s/api/2.1/rest/storage_active_transfer?transfer_mode=%s&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                        getLocalAddress(device), transfer_mode, device.deviceUserId, device.deviceUserAuth), true);

                if (response != null) {
                    response.getAndCheckStatusCode(2, device.deviceType);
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
}
