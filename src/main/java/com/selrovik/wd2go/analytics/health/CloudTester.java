/*
 * Reads the device-user record from the cloud server named by mOrionServer and pulls port and
 * local IP values out of it. getDeviceUserJson fetches the record over HTTPS with the device's
 * user id and auth string, caches it, and serves it to the getters here and to
 * ConcreteConnectivityReportManager. A failed fetch leaves the cache null, so the next call sends
 * the request again.
 */
package com.selrovik.wd2go.analytics.health;

import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.UrlConstant;
import com.selrovik.wd2go.http.WdHttpResponse;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.util.Log;

import java.io.IOException;

import org.json.JSONObject;

public class CloudTester extends BaseTester {

    private static final String TAG = Log.getTag(CloudTester.class);

    private Device mDevice;
    private String mOrionServer;

    private JSONObject mCloudDeviceUserJson;

    public CloudTester(Device device, String orionServer) {
        mDevice = device;
        mOrionServer = orionServer;
    }

    /**
     * Returns -1 when the fetch failed or the path device_user.device.http_port is absent. A port
     * sent as a JSON string such as "8080" is parsed to 8080; any other value is unboxed as an
     * Integer.
     */
    public int getDeviceUserHttpPort() {
        JSONObject cloudDeviceUserJson = getDeviceUserJson();

        String[] propertyTree = new String[] {"device_user", "device", "http_port"};
        Object object = findValueInJson(cloudDeviceUserJson, propertyTree);
        if (object == null) {
            return -1;
        }

        if (object instanceof String) {
            return Integer.valueOf((String) object);
        }

        return (Integer) object;
    }

    public int getDeviceUserHttpsPort() {
        JSONObject cloudDeviceUserJson = getDeviceUserJson();

        String[] propertyTree = new String[] {"device_user", "device", "https_port"};
        Object object = findValueInJson(cloudDeviceUserJson, propertyTree);
        if (object == null) {
            return -1;
        }

        if (object instanceof String) {
            return Integer.valueOf((String) object);
        }

        return (Integer) object;
    }

    /**
     * Returns null when the record or the key is missing; the cast assumes the leaf is a String.
     */
    public String getDeviceUserLocalIp() {
        JSONObject cloudDeviceUserJson = getDeviceUserJson();

        String[] propertyTree = new String[] {"device_user", "device", "local_ip"};
        return (String) findValueInJson(cloudDeviceUserJson, propertyTree);
    }

    public JSONObject getDeviceUserJson() {
        // Only a successful fetch is cached; a null from a failed or empty response is not
        // remembered, so each getter may trigger another network request.
        if (mCloudDeviceUserJson == null) {
            fetchDeviceUser();
        }

        return mCloudDeviceUserJson;
    }

    private void fetchDeviceUser() {
        // The three %s slots take, in order, the server host, the device user id and the device
        // user auth. mDevice must be non-null because its fields are read directly.
        final String deviceServerUrlFormat = "https://%s/api/1.0/rest/device_user/%s?format=${FORMAT}&device_user_auth=%s";

        String url = UrlConstant.format(deviceServerUrlFormat, mOrionServer, mDevice.deviceUserId, mDevice.deviceUserAuth);

        WdHttpResponse response = null;
        try {
            response = mHttpClient.executeGet(url, true);
        } catch (IOException e) {
            Log.w(TAG, e.getMessage(), e);
        }

        if (response != null && response.isSuccess()) {
            try {
                mCloudDeviceUserJson = getJsonObjectFromResponse(response);
            } catch (ResponseException e) {
                Log.w(TAG, e.getMessage(), e);
            }
        }
    }

}
