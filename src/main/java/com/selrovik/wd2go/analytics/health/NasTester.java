/*
 * Queries a NAS device's REST API for the health check and pulls single fields out of the replies.
 * Device and device-user JSON are fetched lazily on first use and cached, so the many field
 * getters share one request each. A failed fetch leaves the cache null, so getters return null or
 * -1 and the next getter retries. Version, shares and login probes are sent fresh on each call,
 * over the LAN or WAN address the caller picks. The fetch helpers need a Device and return early
 * without one.
 */
package com.selrovik.wd2go.analytics.health;

import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.UrlConstant;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.util.Log;
import com.selrovik.wd2go.util.StringUtils;

import org.json.JSONObject;

public class NasTester extends BaseTester {
    private static final String TAG = Log.getTag(NasTester.class);
    
    /**
     * Supplies the LAN and WAN URLs plus the user id and auth code sent with each request; when
     * null, the fetch helpers return nothing.
     */
    private Device mDevice;
    /**
     * Cached replies from fetchDevice and fetchDeviceUser; each stays null until a fetch returns a
     * body.
     */
    private JSONObject mNasDeviceJson;
    private JSONObject mNasDeviceUserJson;
    
    public NasTester(Device device) {
        mDevice = device;
    }
    
    public String getDeviceLocalIp() {
        String nasLocalIp = null;
        // Looks up device.local_ip in the cached device JSON, fetching it first if needed.
        Object nasLocalIpObj = findValueInJson(getDeviceJson(), new String[] { "device", "local_ip" });
        if (nasLocalIpObj != null) {
            nasLocalIp = (String) nasLocalIpObj;
        }
        return nasLocalIp;
    }
    
    public int getDeviceInternalPort() {
        int nasInternalPort = -1;
        Object nasInternalPortObj = findValueInJson(getDeviceJson(), new String[] { "device", "internal_port" });
        if (nasInternalPortObj != null) {
            // The port may arrive as a string or a number: "8080" and 8080 both give 8080, a
            // non-numeric string throws NumberFormatException, and -1 means the field or the reply
            // was missing.
            nasInternalPort = (nasInternalPortObj instanceof String) ?
                    Integer.valueOf((String) nasInternalPortObj) : (Integer) nasInternalPortObj;
        }
        return nasInternalPort;
    }
    
    public int getDeviceInternalSslPort() {
        int nasInternalSslPort = -1;
        Object nasInternalSslPortObj = findValueInJson(getDeviceJson(), new String[] { "device", "internal_ssl_port" });
        if (nasInternalSslPortObj != null) {
            // Same string-or-number handling as the plain port, with -1 when absent.
            nasInternalSslPort = (nasInternalSslPortObj instanceof String) ?
                    Integer.valueOf((String) nasInternalSslPortObj) : (Integer) nasInternalSslPortObj;
        }
        return nasInternalSslPort;
    }
    
    public String getDeviceRemoteAccess() {
        String remoteAccess = null;
        Object remoteAccessObj = findValueInJson(getDeviceJson(), new String[] { "device", "remote_access" });
        if (remoteAccessObj != null) {
            remoteAccess = (String) remoteAccessObj;
        }
        return remoteAccess;
    }
    
    public String getDeviceUserEnableWanAccess() {
        String enableWanAccess = null;
        Object enableWanAccessObj = findValueInJson(getDeviceUserJson(), new String[] { "device_user", "enable_wan_access" });
        if (enableWanAccessObj != null) {
            enableWanAccess = (String) enableWanAccessObj;
        }
        return enableWanAccess;
    }
    
    public String getDeviceUserActive() {
        String active = null;
        Object activeObj = findValueInJson(getDeviceUserJson(), new String[] { "device_user", "active" });
        if (activeObj != null) {
            active = (String) activeObj;
        }
        return active;
    }
    
    public String getDeviceUserId() {
        String deviceUserId = null;
        Object deviceUserIdObj = findValueInJson(getDeviceUserJson(), new String[] { "device_user", "device_user_id" });
        if (deviceUserIdObj != null) {
            deviceUserId = (String) deviceUserIdObj;
        }
        return deviceUserId;
    }
    
    public String getDeviceUserAuthCode() {
        String deviceAuthCode = null;
        Object deviceAuthCodeObj = findValueInJson(getDeviceUserJson(), new String[] { "device_user", "device_user_auth_code" });
        if (deviceAuthCodeObj != null) {
            deviceAuthCode = (String) deviceAuthCodeObj;
        }
        return deviceAuthCode;
    }
    
    public String getDeviceCommunicationStatus() {
        // Unlike the other getters, this casts directly, giving null when the field is missing.
        String commStatus = (String) findValueInJson(getDeviceJson(), new String[] { "device", "communication_status" });
        return commStatus;
    }
    
    public String getDeviceTypeId() {
        String typeId = null;
        // A positive type id already on the Device wins and no request is made, so 5 returns "5".
        // Otherwise device_user.device.type from the device-user reply is turned into a string,
        // whatever its JSON type.
        if (mDevice != null && mDevice.orionDeviceTypeId > 0) {
            typeId = String.valueOf(mDevice.orionDeviceTypeId);
        } else {
            Object typeIdObj = findValueInJson(getDeviceUserJson(), new String[] { "device_user", "device", "type" });
            typeId = (typeIdObj == null) ? null : String.valueOf(typeIdObj);
        }
        return typeId;
    }
    
    public boolean hasInternet() {
        // Asks the NAS over its LAN URL whether it reaches the internet, passing the path
        // internet_access.connectivity and the expected value "true" to executeGetAndCompare.
        return executeGetAndCompare(
                UrlConstant.format("%s/api/2.1/rest/internet_access?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                        mDevice.getLanUrl(), mDevice.deviceUserId, mDevice.deviceUserAuth),
                "true", new String[] { "internet_access", "connectivity" });
    }

    public String getVersion(boolean overWan) {
        String version = null;
        try {
            JSONObject response = fetchVersion(overWan);
            version = (String) findValueInJson(response, new String[] { "version", "firmware" });
        } catch (ResponseException e) {
            Log.w(TAG, e.getMessage(), e);
            // A ResponseException becomes "errorCode,statusCode", so error 5 with status 404 gives
            // "5,404" in place of a firmware version.
            version = String.format("%s,%s", e.getErrorCode(), e.getStatusCode());
        }
        return version;
    }

    public boolean tryShares(boolean overWan) {
        JSONObject response = fetchShares(overWan);
        // Only checks that a reply came back; its contents are not inspected.
        return response != null;
    }

    public boolean tryLogin(boolean overWan) {
        boolean success = false;

        JSONObject response = fetchLogin(overWan);
        if (response != null) {
            Object statusObj = findValueInJson(response, new String[] { "login", "status" });
            // User is validated only when it gets {"login":{"status":"success"}}
            success = StringUtils.isEquals("success", (String) statusObj);
        }
        return success;
    }
    
    public JSONObject getDeviceJson() {
        // Failure is not remembered: a null result means the next call sends the request again.
        if (mNasDeviceJson == null) {
            fetchDevice();
        }
        return mNasDeviceJson;
    }
    
    public JSONObject getDeviceUserJson() {
        // Same lazy fetch and retry as getDeviceJson.
        if (mNasDeviceUserJson == null) {
            fetchDeviceUser();
        }
        return mNasDeviceUserJson;
    }
    
    public boolean isDeviceSupportReporting() {
        // Reporting needs an Orion device whose deviceOrionVersion StringUtils.versionCompare
        // ranks at or above "2.1".
        return mDevice != null && mDevice.isOrionDevice() && StringUtils.versionCompare(mDevice.deviceOrionVersion, "2.1") >= 0;
    }
    
    public boolean isDeviceSupportCloud() {
        // Rules out non-Orion, Avatar and Korra devices; the result decides whether the device
        // fetches may fall back to the WAN URL.
        return mDevice != null && mDevice.isOrionDevice() && !mDevice.isAvatarDevice() && !mDevice.isKorraDevice();
    }
    
    // Tries the LAN address first and falls back to WAN for cloud-capable devices
    private void fetchDevice() {
        if (!isReady()) {
            return;
        }
        mNasDeviceJson = executeGet(
                UrlConstant.format("%s/api/2.1/rest/device?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                        mDevice.getLanUrl(), mDevice.deviceUserId, mDevice.deviceUserAuth));
        // Only a null LAN reply triggers the WAN attempt; if both fail the cache stays null.
        if (mNasDeviceJson == null && isDeviceSupportCloud()) {
            mNasDeviceJson = executeGet(
                    UrlConstant.format("%s/api/2.1/rest/device?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                            mDevice.getWanUrl(), mDevice.deviceUserId, mDevice.deviceUserAuth));
        }
    }
    
    private void fetchDeviceUser() {
        if (!isReady()) {
            return;
        }
        // deviceUserId is used twice, once as the resource path and once as the query parameter;
        // as in fetchDevice, a null LAN reply is retried over WAN only for cloud-capable devices.
        mNasDeviceUserJson = executeGet(
                UrlConstant.format("%s/api/2.1/rest/device_user/%s?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                        mDevice.getLanUrl(), mDevice.deviceUserId, mDevice.deviceUserId, mDevice.deviceUserAuth));
        if (mNasDeviceUserJson == null && isDeviceSupportCloud()) {
            mNasDeviceUserJson = executeGet(
                    UrlConstant.format("%s/api/2.1/rest/device_user/%s?device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                            mDevice.getWanUrl(), mDevice.deviceUserId, mDevice.deviceUserId, mDevice.deviceUserAuth));
        }
    }

    private JSONObject fetchVersion(boolean overWan) throws ResponseException {
        if (!isReady()) {
            return null;
        }

        // overWan picks the WAN base URL instead of the LAN one, and fetchShares and fetchLogin
        // use the same switch.
        return executeGet(
                UrlConstant.format("%s/api/1.0/rest/version?format=${FORMAT}&device_user_id=%s&device_user_auth_code=%s",
                        (overWan ? mDevice.getWanUrl() : mDevice.getLanUrl()), mDevice.deviceUserId, mDevice.deviceUserAuth));
    }

    private JSONObject fetchShares(boolean overWan) {
        if (!isReady()) {
            return null;
        }
        // The extra "/" argument fills the second %s, so the path ends in /rest/shares/ before the
        // query string.
        return executeGet(UrlConstant.format("%s/api/1.0/rest/shares%s?format=${FORMAT}&show_all=false&device_user_id=%s&device_user_auth_code=%s",
                (overWan ? mDevice.getWanUrl() : mDevice.getLanUrl()), "/", mDevice.deviceUserId, mDevice.deviceUserAuth));
    }

    private JSONObject fetchLogin(boolean overWan) {
        if (!isReady()) {
            return null;
        }
        return executeGet(
                UrlConstant.format("%s/api/1.0/rest/login?format=${FORMAT}&device_user_id=%s&device_user_auth_code=%s",
                        (overWan ? mDevice.getWanUrl() : mDevice.getLanUrl()), mDevice.deviceUserId, mDevice.deviceUserAuth));
    }

    /**
     * Only checks that a Device is present; the user id and auth code are not validated.
     */
    private boolean isReady() {
        return mDevice != null;
    }
}
