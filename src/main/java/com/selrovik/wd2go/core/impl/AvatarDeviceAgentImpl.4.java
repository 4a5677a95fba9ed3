package com.selrovik.wd2go.core.impl;

import android.text.TextUtils;
import com.selrovik.wd2go.ResponseException;
import com.selrovik.wd2go.UrlConstant;
import com.selrovik.wd2go.core.AvatarDeviceAgent;
import com.selrovik.wd2go.http.WdHttpClient;
import com.selrovik.wd2go.http.WdHttpResponse;
import com.selrovik.wd2go.model.Device;
import com.selrovik.wd2go.model.WiFiClientAccessPoint;
import com.selrovik.wd2go.util.Log;
import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicBoolean;
import org.json.JSONObject;

public class AvatarDeviceAgentImpl extends Orion35GDeviceAgentImpl implements AvatarDeviceAgent {
    private static final String tag = Log.getTag(AvatarDeviceAgentImpl.class);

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
            if ("remembered_network".equalsIgnoreCase(ssid)) {
                url = UrlConstant.format("%s/api/2.1/rest/current_wifi_client_connection?mac_address=%s&trusted=%s&rest_method=POST&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                        getLocalAddress(device), macAddress, trustStr,
                        device.deviceUserId, device.deviceUserAuth);
            }
            else {
                String normalSSID = URLEncoder.encode(ssid, "UTF-8");
                if (device.deviceUserId == null || device.deviceUserAuth == null) {
                    url = UrlConstant.format("%s/api/2.1/rest/current_wifi_client_connection?security_key=%s&security_mode=%s&mac_address=%s&trusted=%s&rest_method=POST&format=${FORMAT}",
                            getLocalAddress(device), normalSSID,
                            securityMode, macAddress, trustStr);    //anonymous login
                }
                else {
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

            response = httpClient.executePut(url, true);
            if (response != null) {
                response.getAndCheckStatusCode(2, device.deviceType);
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

                                result = checkWifiConnectionAgain(url, cancel);
                            }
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

            String url = UrlConstant.format("%s/api/2.1/rest/wifi_client_access_points?mac_address=%s&auto_join=false&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                    getLocalAddress(device), macAddress, device.deviceUserId, device.deviceUserAuth);
            response = httpClient.executePut(url, true);
            if (response != null) {
                response.getAndCheckStatusCode(2, device.deviceType);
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
            response.getAndCheckStatusCode(2, device.deviceType);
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
                    if (object != null && object.length() != 0) {
                        String ssid = object.getString("ssid");
                        String mac = object.getString("mac");
                        String connected = object.getString("connected");
                        String trusted = object.getString("trusted");
                        WiFiClientAccessPoint ap = new WiFiClientAccessPoint(ssid, mac, connected, trusted);
                        return ap;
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
            if (!device.isNewerAvatarVersion() && !device.isKorraDevice()) {
                url = UrlConstant.format("%s/api/2.1/rest/current_wifi_client_connection?mac_address=%s&device_user_id=%s&device_user_auth_code=%s&format=${FORMAT}",
                        getLocalAddress(device), macAddress, device.deviceUserId, device.deviceUserAuth);
            }
            response = httpClient.executeDelete(url, true);
            if (response != null) {
                response.getAndCheckStatusCode(2, device.deviceType);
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
                response.getAndCheckStatusCode(2, device.deviceType);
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

    @Override
    public String getAvatarLanguage(Device device) throws ResponseException {
        if (device == null || !mNetworkManager.hasConnectivity())
            return null;

        if (!localLogin(device))
            throw new ResponseException(714);
        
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
            response.getAndCheckStatusCode(2, device.deviceType);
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
            response.getAndCheckStatusCode(2, device.deviceType);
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

}
